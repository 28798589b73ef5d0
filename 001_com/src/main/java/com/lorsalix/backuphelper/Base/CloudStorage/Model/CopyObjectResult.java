package com.lorsalix.backuphelper.Base.CloudStorage.Model;

/**
 * Result of a successful copy. A failed one throws instead.
 */
public class CopyObjectResult
{
}
