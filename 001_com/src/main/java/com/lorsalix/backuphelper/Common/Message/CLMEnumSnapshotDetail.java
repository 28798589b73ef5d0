/*
 * Asks for one snapshot by machine, method and index; the reply returns a BackupSnapshotInfo and
 * repeats the index so it can be matched to its request.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.BackupInfo.BackupSnapshotInfo;
import com.lorsalix.backuphelper.Common.Common;

/**
 * @brief 获取某份备份的详细信息
 */
public abstract class CLMEnumSnapshotDetail
{
    public static class Ex2Core
    {
        public Common.BAK_METHOD eMethod;
        public String     strMachineName;
        public int        nSnapshotIndex;
    }

    public static class Core2Ex
    {
        public BackupSnapshotInfo info;
        public int                nSnapshotIndex;
    }

}
