/*
 * Reports the current value of one named debug switch and changes nothing. Most keys read static
 * fields of Debug. "PFSCheck" reads the user shared preferences instead. An unknown key produces
 * an "Invalid key" line.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDEnableDebug extends Command {
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        switch (listParam==null?0:listParam.size()) {
        case 1:
            boolean bInvalidKey = false;
            boolean bValue = false;

            // Keys are matched with equals, so they are case-sensitive and must match exactly. For
            // example, "enablelog" is reported as invalid.
            if(listParam.get(0).equals("LogicDebug")) {
                bValue = Debug.bEnableLogicDebug;
            } else if(listParam.get(0).equals("EnableLog")) {
                bValue = Debug.bEnableLog;
            } else if(listParam.get(0).equals("EnableFileLogDev")) {
                bValue = Debug.bEnableFileLogDev;
            } else if(listParam.get(0).equals("EnableFileLogInfo")) {
                bValue = Debug.bEnableFileLogInfo;
            } else if(listParam.get(0).equals("EnableFileLogWar")) {
                bValue = Debug.bEnableFileLogWar;
            } else if(listParam.get(0).equals("EnableFileLogErr")) {
                bValue = Debug.bEnableFileLogErr;
            } else if(listParam.get(0).equals("BackupDataInfoBinMode")) {
                bValue = Debug.bBackupDataFileDumpInBinMode;
            } else if(listParam.get(0).equals("PFSCheck")) {
                bValue = lcc.getUserSharedPerfs().getPFSDataCheck();
            } else {
                bInvalidKey = true;
            }

            if( bInvalidKey ) {
                sender.Result( String.format( "Invalid key %s", listParam.get(0) ) );
            } else {
                // The boolean is printed as the text "true" or "false"; for instance, a key whose
                // flag is set yields "Current key EnableLog valus is true.".
                sender.Result( String.format( "Current key %s valus is %s.", listParam.get(0), bValue? "true":"false" ) );
            }
            break;

        default:
            sender.Result("CMDEnableDebug::OnCommand(): UNCATCH PARAM");
        }

        // The command returns false in every case, including a valid key, so callers cannot tell
        // success from failure by the return value.
        return false;
    }
}
