/*
 * Request and reply payloads for reading call history from one snapshot or from unpacked files;
 * the reply holds the records as an ArrayListEx of HistoryCallInfo.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;

/**
 * 表现层数据浏览通话记录模块
 */
public abstract class CLMBrowserHistoryCall
{
    public static class Ex2CoreGetHistoryCallInfoForSnapshot
    {
        public Common.BAK_METHOD eMethod;
        public int nSnapshotIndex;
        public String strMachineName;
        /**
         * The receiver can call CheckNeedKeepWorking on this callback while reading.
         */
        public KeepWorkCallBack kwcb;
    }

    /**
     * Same fields as the snapshot request except the index.
     */
    public static class Ex2CoreGetHistoryCallInfoForUnpackedFile
    {
        public Common.BAK_METHOD eMethod;
        public String strMachineName;
        public KeepWorkCallBack kwcb;
    }

    public static class Core2ExGetHistoryCallInfo
    {
        public ArrayListEx<HistoryCallCommon.HistoryCallInfo> listInfo;
    }
}
