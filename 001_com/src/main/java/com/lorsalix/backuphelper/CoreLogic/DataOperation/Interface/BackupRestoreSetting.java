/*
 * Declares four yes/no setting queries that backup and restore work reads; each implementer
 * supplies the answers.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Interface;

public interface BackupRestoreSetting {

    public boolean IsNeedDeepCheck();
    public boolean IsPFSDataCheck();
    public boolean IsScreanOn();
    public boolean IsWorkOnlyUnderWifi();

}
