/*
 * Replies with the device's IP information from Util.GetAllIPInfoString when called with no
 * arguments, and with a usage message otherwise. It always returns false.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDShowIPInfo extends Command {

    //-----------------------------------------------------------------------------------------
    // 函数：OnCommand()
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        // A null list is treated like an empty one, so the zero-argument form also covers a null
        // list.
        switch(listParam == null ? 0 : listParam.size()) {
            //-----------------------------------------------------------------------------
            case 0:
                sender.Result(Util.GetAllIPInfoString());
                break;
            //-----------------------------------------------------------------------------
            default:
                // This reply covers any argument count except 0.
                sender.Result("CMDSignIn::OnCommand(): UNCATCH PARAM");
        }
        //-------------------------------------------------------------------------------------
        return false;
    }
}
