/*
 * Request payload pairing a BAK_METHOD with the PFSDesc of the data area to act on.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Base.PackFileSys.PFSDesc;
import com.lorsalix.backuphelper.Common.Common;

/**
 * @brief 在云盘中销毁用户备份数据区
 */
public abstract class CLMPFSDestroy
{

    public static class Ex2Core
    {
        public Common.BAK_METHOD eMethod;
        public PFSDesc    desc;
    }

}
