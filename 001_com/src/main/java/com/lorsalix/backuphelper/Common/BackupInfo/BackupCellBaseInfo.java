/*
 * Per-file backup record: local path, path relative to the remote backup root, an optional MD5,
 * remote backup state, size and export flag, with a Clone that copies each field into a new
 * instance.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Common.Common;

public class BackupCellBaseInfo
{
    public String                           strLocalPathFileName;   // 本地绝对路径文件名
    public String                           strRemotePathFileName;  // 相对远程备份根目录的路径文件名
    public AlgoMD5                          md5;
    public Common.FILE_REMOTE_BAK_STATE     eState;                 // 远程备份状态
    public long                             lSize;                  // 文件大小
    public boolean                          bIsExportFile;          // 是否导出文件

    /**
     * Both paths start as empty strings rather than null, and md5 stays null until a checksum is
     * assigned.
     */
    public BackupCellBaseInfo()
    {
        strLocalPathFileName    = "";
        strRemotePathFileName   = "";

        md5                     = null;
        eState                  = Common.FILE_REMOTE_BAK_STATE.NEVER_BAK_YET;
        lSize                   = 0;
        bIsExportFile           = false;
    }

    public BackupCellBaseInfo Clone()
    {
        BackupCellBaseInfo temp = new BackupCellBaseInfo();

        temp.strLocalPathFileName        = strLocalPathFileName;
        temp.strRemotePathFileName       = strRemotePathFileName;

        // md5 is null until set, so clone() is called only when it is present, which avoids a
        // NullPointerException.
        if (md5 != null)
            temp.md5 = md5.clone();
        else
            temp.md5 = null;

        temp.eState                     = eState;
        temp.lSize                      = lSize;
        temp.bIsExportFile              = bIsExportFile;

        return temp;
    }
};
