package com.lorsalix.backuphelper.Base.CloudStorage.Model;

/**
 * Result of a successful append. A failed one throws instead.
 */
public class AppendObjectResult
{
}
