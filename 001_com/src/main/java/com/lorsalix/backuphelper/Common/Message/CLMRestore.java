/*
 * Payloads for a restore run: a begin request with machine, method and RestoreBaseParam, then
 * replies for the task list, progress and the final DataSetResult. CLMDeviceCopy subclasses the
 * begin, notify and progress types for its client side.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.DataSetResult;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;

public abstract class CLMRestore
{

    public static class Ex2CoreBegin
    {
        public Common.BAK_METHOD       eMethod;
        public String           strMachineName;
        public RestoreBaseParam param;
    }

    public static class Core2ExNotify
    {
        /**
         * The task list is an ArrayListEx of RestoreFileInfo entries.
         */
        public ArrayListEx<RestoreFileInfo> listTask;
    }

    public static class Core2ExProgress
    {
        public ProgressParam pp;
    }

    public static class Core2ExEnd
    {
        public DataSetResult result;
    }

}
