/*
 * Settings for one automatic backup rule: an identifier, an on/off flag, target machine and user
 * names, a type mask, an app-data flag and a backup method.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Common.Common;

public class AutoBackupParam
{
    public AlgoUUID id = new AlgoUUID();

    public boolean bEnable;

    public String strMachineName;
    public String strUserName;

    public int nBackupTypeMask;

    public boolean bNeedAppData;

    public Common.BAK_METHOD eMethod;

    /**
     * A fresh id is generated for each instance, the method starts as INVALID and both names start
     * as empty strings rather than null.
     */
    public AutoBackupParam()
    {
        id.generate();
        eMethod = Common.BAK_METHOD.INVALID;
        strMachineName = "";
        strUserName = "";
    }

    /**
     * Writes into this object's existing id instead of replacing it; inst must be non-null.
     */
    public void copyFrom(AutoBackupParam inst)
    {
        id.copyFrom(inst.id);

        bEnable             = inst.bEnable;
        eMethod             = inst.eMethod;
        strMachineName      = inst.strMachineName;
        strUserName         = inst.strUserName;
        nBackupTypeMask     = inst.nBackupTypeMask;
        bNeedAppData        = inst.bNeedAppData;
    }
};
