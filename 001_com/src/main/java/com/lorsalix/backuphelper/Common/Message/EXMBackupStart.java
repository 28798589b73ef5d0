/*
 * One payload with a machine name and BAK_METHOD; no reply type is declared.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;

/**
 * 服务通知表现层开始备份
 */
public abstract class EXMBackupStart
{
    public static class Service2Ex
    {
        public String strMachineName;
        public Common.BAK_METHOD eMethod;
    }
}
