/*
 * Holds a machine name, empty by default, and an optional time getter, null by default.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

import com.lorsalix.backuphelper.Base.PackFileSys.PFSDesc;

public class BakMachineDesc {
    public String strMachineName;
    public PFSDesc.TimeGetter timeGetter;
    public BakMachineDesc()
    {
        strMachineName = "";
        timeGetter = null;
    }
}
