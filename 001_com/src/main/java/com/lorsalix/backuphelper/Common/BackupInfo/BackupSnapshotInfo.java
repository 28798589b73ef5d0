/*
 * Path information of one snapshot: an index plus one slot per backup type, each holding a total
 * size and per-file entries with an inherit flag.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;

// 该类记录了一次备份的每个文件的路径信息
public class BackupSnapshotInfo
{
    public static class BackupFileInfo
    {
        public String   strPathFileName;
        public boolean  bInherit;
    };

    public static class BackupSingleTypeInfo
    {
        public long                                 lTotalSize;
        public ArrayListEx<BackupFileInfo>          listFileInfo;
    };

    public int                                      nSnapshotIndex;
    public BackupSingleTypeInfo[]                   arrSingleTypeInfo;

    public BackupSnapshotInfo()
    {
        nSnapshotIndex = -1;
        // Starts at -1; only the 16-slot array is allocated, and every slot stays null until
        // filled.
        arrSingleTypeInfo = new BackupSingleTypeInfo[16];
    }
};
