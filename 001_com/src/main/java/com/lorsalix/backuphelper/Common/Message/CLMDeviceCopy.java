/*
 * Payloads for copying data between two devices, split into server-side and client-side messages.
 * Discovery replies report a peer's name and IP, choice requests carry a yes or no, and each side
 * gets progress, IP-change and end messages, with the end carrying a DEVICE_COPY_END_REASON.
 * Client begin, progress and notify types subclass the CLMRestore ones, so they carry the same
 * fields as a restore.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.DataSetResult;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;

public class CLMDeviceCopy
{
    public static class Ex2CoreChoiceClient
    {
        public boolean bChoice;
    }

    public static class Ex2CoreChoiceServer
    {
        public boolean bChoice;
    }


    public static class Core2ExFindClient
    {
        public String strName;
        public String strIP;
    }

    public static class Core2ExFindServer
    {
        public String strName;
        public String strIP;
    }

    public static class Core2ExClientAccept
    {
        public boolean bAccept;
    }

    public static class Core2ExServerProgress
    {
        public ProgressParam pp;
    }

    public static class Core2ExServerEnd
    {
        public Common.DEVICE_COPY_END_REASON eReason;
    }


    public static class Ex2CoreServerStart
    {
        public String strMyName;
        public DeviceCopyServerDesc desc;
    }

    public static class Core2ExServerChangeIP
    {
        public String strIP;
    }

    // 客户端
    public static class Ex2CoreClientStart extends CLMRestore.Ex2CoreBegin
    {
        /**
         * Added to the inherited machine, method and restore parameters: this device's own name.
         */
        public String strMyName;
    }


    /**
     * Adds no fields; it has the fields of CLMRestore.Core2ExProgress but is a distinct type.
     */
    public static class Core2ExClientProgress extends CLMRestore.Core2ExProgress
    {

    }

    public static class Core2ExClientChangeIP
    {
        public String strIP;
    }


    public static class Core2ExClientNotify extends CLMRestore.Core2ExNotify
    {

    }

    public static class Ex2CoreClientSuspendResume
    {
        /**
         * Suspend and resume share one message; the WORK_STATE value says which.
         */
        public Common.WORK_STATE eState;
    }

    public static class Core2ExClientGetState
    {
        public Common.WORK_STATE eState;
    }

    public static class Core2ExClientEnd
    {
        public Common.DEVICE_COPY_END_REASON eReason;
        /**
         * The client end adds a DataSetResult, while the server end carries only the reason.
         */
        public DataSetResult result;
    }
}
