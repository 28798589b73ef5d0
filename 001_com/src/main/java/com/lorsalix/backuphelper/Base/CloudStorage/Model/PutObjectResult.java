package com.lorsalix.backuphelper.Base.CloudStorage.Model;

/**
 * Result of a successful upload. A failed one throws instead, so the callers read nothing from it.
 */
public class PutObjectResult
{
}
