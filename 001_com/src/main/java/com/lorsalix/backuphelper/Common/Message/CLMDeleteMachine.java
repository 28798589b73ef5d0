/*
 * Request payload: one machine name plus BAK_METHOD, with no reply type declared.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;

/**
 * 删除一台机器的所有相关备份数据
 */
public abstract class CLMDeleteMachine
{

    // Ex -> Core
    public static class Ex2Core
    {
        public Common.BAK_METHOD   eMethod;
        public String       strMachineName;
    }

}
