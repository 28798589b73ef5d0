/*
 * Groups a backup method, an arbitrary user object, a server address and a root path. The
 * constructor starts every field unset, with the method INVALID.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Common.Common;

public class UserBakDesc
{
    public Common.BAK_METHOD        eMethod;
    public Object                   userObj;
    public ANAddress                serverAddr;
    public String                   strRootPath;

    public UserBakDesc()
    {
        eMethod     = Common.BAK_METHOD.INVALID;
        userObj     = null;
        serverAddr  = null;
        strRootPath = null;
    }
}
