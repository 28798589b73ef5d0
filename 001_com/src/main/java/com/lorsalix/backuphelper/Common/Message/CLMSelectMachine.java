/*
 * Request payload only: a BAK_METHOD and a machine name, with no reply type declared.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;

/**
 * @brief 通知后台当前目标机器名
 */
public abstract class CLMSelectMachine
{

    public static class Ex2Core
    {
        public Common.BAK_METHOD eMethod;
        public String     strMachineName;
    }

}
