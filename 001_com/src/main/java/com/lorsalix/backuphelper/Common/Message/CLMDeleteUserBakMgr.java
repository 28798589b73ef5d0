/*
 * Request payload carrying only a BAK_METHOD.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;

/**
* 删除用户备份数据
*
*/
public abstract class CLMDeleteUserBakMgr
{

    public static class Ex2Core
    {
        /**
         * Starts as INVALID rather than null when left unset.
         */
        public Common.BAK_METHOD eMethod = Common.BAK_METHOD.INVALID;
    }

}
