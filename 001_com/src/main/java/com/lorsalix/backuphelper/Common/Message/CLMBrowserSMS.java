/*
 * Request and reply payloads for reading SMS records from one snapshot or from unpacked files; the
 * reply holds them as an ArrayListEx of SmsInfo.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;

public abstract class CLMBrowserSMS
{
    public static class Ex2CoreSMSInfoForSnapshot
    {
        public Common.BAK_METHOD eMethod;
        public String strMachineName;
        /**
         * The receiver can call CheckNeedKeepWorking on this callback while reading.
         */
        public KeepWorkCallBack kwcb;
        public int nSnapshotIndex;
    }

    public static class Ex2CoreSMSInfoForUnpackedFile
    {
        public Common.BAK_METHOD eMethod;
        public String strMachineName;
        public KeepWorkCallBack kwcb;
    }

    public static class Core2ExGetSMSInfo
    {
        public ArrayListEx<HistorySMSCommon.SmsInfo> listInfo;
    }
}
