/*
 * Handles a three-argument command that changes a machine's work state: backup method, machine
 * name, and target state, in that order. OnCommand only queues the change. It fills a
 * CLMWork.Ex2CoreSetState payload, wraps it in an idle message taken from DataOperationLogic and
 * pushes it, so the state is applied later by whatever consumes that queue. OnCommandEx instead
 * calls the backup object from LogicControlCenter directly and reports success or failure to the
 * sender at once.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMWork;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDRestoreSetWorkState extends Command {
    //-----------------------------------------------------------------------------------------
    // 函数：OnCommand()
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        // Starts false so that every argument count other than three returns false.
        boolean bResult = false;

        // A null list is treated as size 0 and falls to the default branch, so listParam.get is
        // only reached when exactly three entries exist.
        switch(listParam == null ? 0 : listParam.size()) {
            //-----------------------------------------------------------------------------
            case 3: {
                CLMWork.Ex2CoreSetState clm = new CLMWork.Ex2CoreSetState();
                // The order is fixed: index 0 is the method, index 1 the machine name and index 2
                // the state.
                clm.eMethod         = Common.BAK_METHOD.fromString(listParam.get(0));
                clm.strMachineName  = listParam.get(1);
                clm.eState          = Common.WORK_STATE.fromString(listParam.get(2));

                DataOperationLogic dpl = lcc.GetDataOperationLogic();
                // The message is taken from DataOperationLogic's idle pool and tagged with
                // CMD_BACKUP as its origin, unlike the other queued commands here, which use CMD.
                // Its ID and payload must be set before PushMessage.
                CoreLogicMessage msg = dpl.GetIdleMessage(Common.BAK_EXTERD.CMD_BACKUP);
                msg.nMessageID  = MessageID.EX2CORE_WORK_SET_STATE;
                msg.objMsg      = clm;

                // After the push the message belongs to the queue. True here means only that the
                // request was queued, not that the state changed.
                dpl.PushMessage(msg);

                bResult = true;
                break;
            }
            //-----------------------------------------------------------------------------
            default:
                // This reply is the only feedback on a wrong argument count. bResult is still
                // false.
                sender.Result("CMDSelectMachine::OnCommand(): UNCATCH PARAM");
        }
        //-------------------------------------------------------------------------------------
        return bResult;
    }
    //-----------------------------------------------------------------------------------------
    // 函数：OnCommandEx()
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean OnCommandEx(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        boolean bResult;

        switch(listParam == null ? 0 : listParam.size()) {
            //-----------------------------------------------------------------------------
            case 3: {
                // The direct path runs synchronously with UI as the origin tag, so bSuccess is the
                // real outcome of setWorkState.
                boolean bSuccess = lcc.GetBackupDv().setWorkState(Common.BAK_EXTERD.UI,
                        Common.BAK_METHOD.fromString(listParam.get(0)), listParam
                                .get(1),
                        Common.WORK_STATE.fromString(listParam.get(2)));
                // Example: if method parses to X and state to Y for machine "PC1", the reply reads
                // "[X] PC1 Machine set work state Y Success", or "Fail" when setWorkState returned
                // false.
                sender.Result(String.format("[%s] %s Machine set work state %s %s",
                        Common.BAK_METHOD.fromString(listParam.get(0)).toString(), listParam.get(1),
                        Common.WORK_STATE.fromString(listParam.get(2)).toString(),
                        bSuccess ? "Success" : "Fail"));
                bResult = true;
                break;
            }
            //-----------------------------------------------------------------------------
            default:
                sender.Result("CMDSelectMachine::OnCommandEx(): UNCATCH PARAM");
                // Set explicitly because bResult has no initial value, so every path must assign
                // it before the return.
                bResult = false;
        }
        //-------------------------------------------------------------------------------------
        return bResult;
    }
}
