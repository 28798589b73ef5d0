/*
 * Request payload with account, email address and password strings plus the method; no reply type
 * is declared.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;

/**
 * @brief 注册
 */
public abstract class CLMSignUp {

    public static class Ex2Core
    {
        public String strAccount;
        public String strEmailAddress;
        public String strPassword;
        public Common.BAK_METHOD eMethod;
    }

}
