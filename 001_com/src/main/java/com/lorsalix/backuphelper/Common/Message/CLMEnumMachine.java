/*
 * Request and reply for listing machines; the reply repeats the requested machine name and method
 * next to a list of MachineInfo, so it can be paired with its request.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;

/**
 * 获取当前用户下所有的机器名
 */
public abstract class CLMEnumMachine
{

    public static class Ex2Core
    {
        public String strSpecifyMachineName;
        public Common.BAK_METHOD eMethod;
    }

    public static class Core2Ex
    {
        public String strSpecifyMachineName;
        public ArrayListEx<MachineInfo> listInfo;
        public Common.BAK_METHOD eMethod;

    }

}
