/*
 * Reply-only payload holding a boolean array of existence flags; no request type.
 */
package com.lorsalix.backuphelper.Common.Message;

/**
 * 本地和远程是否存在备份
 */
public abstract class CLMEnumUserBakMgr
{

    public static class Core2Ex
    {
        public boolean[] arrExist;
    }

}
