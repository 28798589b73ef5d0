/*
 * Describes one machine's backup history: its name, how many backups it has, the first and last
 * backup times, the file totals and its latest snapshot index. Clone and copyFrom move the same
 * seven fields. Both copy the two Time values into the receiver's own Time objects rather than
 * sharing them.
 */
package com.lorsalix.backuphelper.Common.SummaryInfo;

import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Common.Time;

/*************************************************************************************************************
* 表示某个机器的备份摘要信息
*************************************************************************************************************/
public class MachineInfo implements Cloneable, Copyable
{
    public String       strMachineName      = new String();             // 机器名字
    public int          nBackupCount        = 0;                        // 备份次数
    public Time         timeFirstBackup     = new Time();               // 最早的备份
    public Time         timeLastBackup      = new Time();               // 最近的备份
    public int          nFileCount          = 0;                        // 备份文件个数
    public long         lFileSize           = 0;                        // 备份文件大小
    public int          lLastSnapshotIndex  = 0;                        // 最近的Snapshot索引

    /**
     * Returns an independent instance whose two Time fields are separate objects, filled through
     * copyFrom.
     */
    public MachineInfo Clone()
    {
        MachineInfo info = new MachineInfo();
        info.strMachineName = strMachineName;
        info.nBackupCount = nBackupCount;
        info.timeFirstBackup.copyFrom(timeFirstBackup);
        info.timeLastBackup.copyFrom(timeLastBackup);
        info.nFileCount = nFileCount;
        info.lFileSize = lFileSize;
        info.lLastSnapshotIndex = lLastSnapshotIndex;
        return info;
    }

    // Copyable intrerface
    //
    public boolean copyFrom(Copyable src)
    {
		// Null returns false and changes nothing; a source of another Copyable type fails the cast
		// below with ClassCastException.
		if (src == null)
			return false;

        MachineInfo pracsrc = (MachineInfo)src;
        strMachineName      = pracsrc.strMachineName;
        nBackupCount        = pracsrc.nBackupCount;
        timeFirstBackup.copyFrom( pracsrc.timeFirstBackup );
        timeLastBackup.copyFrom( pracsrc.timeLastBackup );
        nFileCount          = pracsrc.nFileCount;
        lFileSize            = pracsrc.lFileSize;
        lLastSnapshotIndex  = pracsrc.lLastSnapshotIndex;

        return true;
    }
}
