/*
 * Request and reply payloads for reading contacts from one snapshot or from unpacked files; the
 * reply holds the records as an ArrayListEx of ContactInfo.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;

/**
 * 表现层数据浏览联系人模块
 */
public abstract class CLMBrowserContact
{
    public static class Ex2CoreGetContactInfoForSnapshot
    {
        public Common.BAK_METHOD eMethod;
        public int nSnapshotIndex;
        public String strMachineName;
        /**
         * The receiver can call CheckNeedKeepWorking on this callback while the read is under way.
         */
        public KeepWorkCallBack kwcb;
    }

    public static class Ex2CoreGetContactInfoForUnpackedFile
    {
        public Common.BAK_METHOD eMethod;
        public String strMachineName;
        public KeepWorkCallBack kwcb;
    }

    public static class Core2ExGetContactInfo
    {
        public ArrayListEx<ContactCommon.ContactInfo> listInfo;
    }
}
