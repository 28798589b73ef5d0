/*
 * Request payload holding only a UserBakDesc; no method field is carried.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.BackupInfo.UserBakDesc;

/*!
 *
 * 委托创建一个用户备份管理
 *
 */
public abstract class CLMCreateUserBakMgr
{

    public static class Ex2Core
    {
        public UserBakDesc desc;
    }

}
