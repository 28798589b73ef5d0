/*
 * Holds the summary of one backup snapshot: its version, time, user description, index, the files
 * it changed, and running totals of files added and removed, with a separate set of supplementary
 * totals. Clone and copyFrom both move every field, so a field added to the class must be added to
 * both. The Time is copied into the receiver's own Time instance, while the String is shared by
 * reference.
 */
package com.lorsalix.backuphelper.Common.SummaryInfo;

import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Common.Time;

/*************************************************************************************************************
* Snapshot对应的摘要信息
*************************************************************************************************************/
public class BackupSimpleInfo implements Cloneable, Copyable
{
    /**
     * Defaults to -1, as nSnapshotIndex does, so a newly built object holds -1 in both until they
     * are assigned.
     */
    public int         nVersionCode           = -1;                   // 备份版本号
    public Time        timeBackup             = new Time();           // 备份时间
    public String      strUserDescription     = "";                   // 用户描述
    public int         nSnapshotIndex         = -1;                   // Snapshot索引

    public int         nFileCountModify       = 0;                    // 新增文件个数
    public long        lFileSizeModify        = 0;                    // 新增文件大小
    public boolean     bPartFail              = false;                // 是否是部分失败

    public int         nFileInCount           = 0;                    // 总文件增加个数
    public long        lFileInSize            = 0;                    // 总文件增加体积
    public int         nFileDeCount           = 0;                    // 总文件删除个数
    public long        lFileDeSize            = 0;                    // 总文件删除体积
    public int         nAdditionFileInCount   = 0;                    // 总文件增加个数（补充）
    public long        lAdditionFileInSize    = 0;                    // 总文件增加体积（补充）
    public int         nAdditionFileDeCount   = 0;                    // 总文件删除个数（补充）
    public long        lAdditionFileDeSize    = 0;                    // 总文件删除体积（补充）

    /**
     * Builds a new instance instead of calling Object.clone, so it never throws
     * CloneNotSupportedException; the new object's own Time, created by its field initializer,
     * receives the copy.
     */
    public BackupSimpleInfo Clone()
    {
        BackupSimpleInfo info = new BackupSimpleInfo();
        info.nVersionCode           = nVersionCode;
        info.timeBackup.copyFrom(timeBackup);
        info.strUserDescription     = strUserDescription;
        info.nSnapshotIndex         = nSnapshotIndex;

        info.nFileCountModify       = nFileCountModify;
        info.lFileSizeModify        = lFileSizeModify;
        info.bPartFail              = bPartFail;

        info.nFileInCount           = nFileInCount;
        info.lFileInSize            = lFileInSize;
        info.nFileDeCount           = nFileDeCount;
        info.lFileDeSize            = lFileDeSize;
        info.nAdditionFileInCount   = nAdditionFileInCount;
        info.lAdditionFileInSize    = lAdditionFileInSize;
        info.nAdditionFileDeCount   = nAdditionFileDeCount;
        info.lAdditionFileDeSize    = lAdditionFileDeSize;
        return info;
    }

    // Copyable intrerface
    //
    public boolean copyFrom(Copyable src)
    {
		// A null source returns false and leaves every field as it was.
		if (src == null)
			return false;

        // A source of any other Copyable type makes this cast throw ClassCastException before any
        // field is changed.
        BackupSimpleInfo pracsrc = (BackupSimpleInfo)src;

        nVersionCode                = pracsrc.nVersionCode;
        // Copies into the Time this object already holds instead of taking the source's reference,
        // so the two objects keep separate Time instances.
        timeBackup.copyFrom(pracsrc.timeBackup);
        strUserDescription          = pracsrc.strUserDescription;
        nSnapshotIndex              = pracsrc.nSnapshotIndex;

        nFileCountModify            = pracsrc.nFileCountModify;
        lFileSizeModify             = pracsrc.lFileSizeModify;
        bPartFail                   = pracsrc.bPartFail;

        nFileInCount                = pracsrc.nFileInCount;
        lFileInSize                 = pracsrc.lFileInSize;
        nFileDeCount                = pracsrc.nFileDeCount;
        lFileDeSize                 = pracsrc.lFileDeSize;
        nAdditionFileInCount        = pracsrc.nAdditionFileInCount;
        lAdditionFileInSize         = pracsrc.lAdditionFileInSize;
        nAdditionFileDeCount        = pracsrc.nAdditionFileDeCount;
        lAdditionFileDeSize         = pracsrc.lAdditionFileDeSize;

        return true;
    }
}
