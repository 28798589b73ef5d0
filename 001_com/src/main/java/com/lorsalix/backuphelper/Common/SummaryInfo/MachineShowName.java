/*
 * Maps a device's machine name and machine code to the name shown for it, with a validity check
 * and copy helpers for that triple.
 */
package com.lorsalix.backuphelper.Common.SummaryInfo;

import com.lorsalix.backuphelper.Base.Common.Copyable;

/*************************************************************************************************************
* 设备机器名和展示名字的映射关系
*************************************************************************************************************/
public class MachineShowName implements Copyable
{
    public String strMachineName;       // 设备机器名
    public String strShowName;          // 展示机器名
    public String strMachineCode;       // 设备机器码

    /**
     * True only when all three strings are set. The fields have no initializers, so a fresh
     * instance is invalid until each one is assigned, while empty strings still pass.
     */
    public boolean IsValid()            { return strMachineName != null && strShowName != null && strMachineCode != null; }

    public MachineShowName Clone()
    {
        MachineShowName info = new MachineShowName();
        info.strMachineName = strMachineName;
        info.strShowName = strShowName;
        info.strMachineCode = strMachineCode;
        return info;
    }

    // Copyable intrerface
    //
    public boolean copyFrom(Copyable src)
    {
		// Null returns false; otherwise the three references are taken from the source as they
		// are.
		if (src == null)
			return false;

        MachineShowName pracsrc = (MachineShowName)src;
        strMachineName = pracsrc.strMachineName;
        strShowName = pracsrc.strShowName;
        strMachineCode = pracsrc.strMachineCode;

        return true;
    }
}
