/*
 * Requests detail lists either for one snapshot by index or for a combined range ending at
 * nEndSnapshotIndex, plus a request to interrupt a combined query. Both reply types carry the same
 * two lists, app details and picture details.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.AppDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.PictureDetailInfo;
import com.lorsalix.backuphelper.Common.Common;

/**
 * 获取单个或合并快照的详细信息
 */
public abstract class CLMGetBackupDetailInfo
{

    public static class Ex2CoreSingle
    {
        public Common.BAK_METHOD eMethod;
        public String     strMachineName;
        public int        nSnapshotIndex;
    }

    public static class Ex2CoreCombin
    {
        public Common.BAK_METHOD eMethod;
        public String     strMachineName;
        /**
         * Only the end index is given; no start of the combined range is part of the message.
         */
        public int        nEndSnapshotIndex;
    }


    public static class Ex2CoreInterruptCombin
    {
        /**
         * Interrupt carries only the method, so it cannot target one machine or range.
         */
        public Common.BAK_METHOD eMethod;
    }

    public static class Core2ExSingle
    {
        public ArrayListEx<AppDetailInfo>   listAppDetailInfo;
        public ArrayListEx<PictureDetailInfo>  listPictureDetailInfo;
    }

    public static class Core2ExCombin
    {
        public ArrayListEx<AppDetailInfo>   listAppDetailInfo;
        public ArrayListEx<PictureDetailInfo>  listPictureDetailInfo;
    }

}
