/*
 * Single request payload pairing a BakMachineDesc with the BAK_METHOD it is created under.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.BackupInfo.BakMachineDesc;
import com.lorsalix.backuphelper.Common.Common;

/**
 * 委托创建一台机器
 */
public abstract class CLMCreateMachine
{

    public static class Ex2Core
    {
        public BakMachineDesc descMachine;
        public Common.BAK_METHOD eMethod;
    }

}
