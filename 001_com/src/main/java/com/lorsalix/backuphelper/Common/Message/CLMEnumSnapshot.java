/*
 * Request names a machine and BAK_METHOD; the reply is only a list of BackupSimpleInfo and does
 * not repeat which machine it answers.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;

/**
 * 获取某台机器的所有备份的简单信息
 */
public abstract class CLMEnumSnapshot
{

    public static class Ex2Core
    {
        public Common.BAK_METHOD eMethod;
        public String strMachineName;
    }

    public static class Core2Ex
    {
        public ArrayListEx<BackupSimpleInfo> listInfo;
    }

}
