/*
 * Handles a two-argument command that selects a machine for a given backup method. OnCommand
 * queues a CLMSelectMachine.Ex2Core message through DataOperationLogic for later processing and
 * sends the caller nothing on success. OnCommandEx calls selectMachine on the backup object
 * directly and reports the outcome. Both methods return false on every path, so the boolean result
 * carries no success information.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMSelectMachine;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDSelectMachine extends Command {
    //-----------------------------------------------------------------------------------------
    // 函数：OnCommand()
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {

        // A null list counts as size 0, so only a list with exactly method and machine name
        // reaches listParam.get.
        switch(listParam == null ? 0 : listParam.size()) {
            //-----------------------------------------------------------------------------
            case 2: {
                // The payload holds the parsed method from index 0 and the raw machine name from
                // index 1.
                CLMSelectMachine.Ex2Core clm = new CLMSelectMachine.Ex2Core();
                clm.eMethod        = Common.BAK_METHOD.fromString(listParam.get(0));
                clm.strMachineName = listParam.get(1);

                DataOperationLogic dpl = lcc.GetDataOperationLogic();
                // The message is tagged with CMD as its origin. Its ID and payload are filled in
                // before the push hands it to the queue.
                CoreLogicMessage msg = dpl.GetIdleMessage(Common.BAK_EXTERD.CMD);
                msg.nMessageID  = MessageID.EX2CORE_SELECT_MACHINE;
                msg.objMsg      = clm;
                // Processing is asynchronous. No reply is sent on this path, so the caller sees no
                // confirmation.
                dpl.PushMessage(msg);

                break;
            }
            //-----------------------------------------------------------------------------
            default:
                // Reply sent for any argument count other than two.
                sender.Result("CMDSelectMachine::OnCommand(): UNCATCH PARAM");
        }
        //-------------------------------------------------------------------------------------
        return false;
    }
    //-----------------------------------------------------------------------------------------
    // 函数：OnCommandEx()
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean OnCommandEx(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        switch(listParam == null ? 0 : listParam.size()) {
            //-----------------------------------------------------------------------------
            case 2: {
                // Synchronous call tagged UI. bSuccess is what selectMachine returned for that
                // method and machine name.
                boolean bSuccess = lcc.GetBackupDv().selectMachine(Common.BAK_EXTERD.UI,
                        Common.BAK_METHOD.fromString(listParam.get(0)), listParam.get(1));
                // Example: a machine name "PC1" that selects successfully produces "Select machine
                // PC1 Success".
                sender.Result(String.format("Select machine %s %s", listParam.get(1), bSuccess ? "Success" : "Fail"));
                break;
            }
            //-----------------------------------------------------------------------------
            default:
                sender.Result("CMDSelectMachine::OnCommandEx(): UNCATCH PARAM");

        }
        //-------------------------------------------------------------------------------------
        return false;
    }
}
