/*
 * Request payload: a BAK_METHOD and one path-and-file name; no reply type is declared.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;

/**
 * @brief 转储云盘中的备份数据信息
 */
public abstract class CLMPFSDump
{

    public static class Ex2Core
    {
        public Common.BAK_METHOD eMethod;
        public String     strPathFileName;
    }

}
