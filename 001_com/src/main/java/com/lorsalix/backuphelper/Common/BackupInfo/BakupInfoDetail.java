/*
 * Empty class with no members; instances carry only their type.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

public class BakupInfoDetail {
};
