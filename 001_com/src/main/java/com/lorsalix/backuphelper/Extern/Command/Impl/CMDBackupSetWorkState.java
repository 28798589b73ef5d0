/*
 * Changes the work state of a backup or restore, selected by method and machine name, to the state
 * named in the third parameter. OnCommand sends an EX2CORE_WORK_SET_STATE message tagged
 * BAK_EXTERD.CMD_BACKUP through the data-operation logic and returns true once it is queued, so
 * the outcome is not seen here. OnCommandEx calls the backup driver's setWorkState under the UI
 * tag and reports the requested state together with the boolean the driver returns. Any count
 * other than three parameters gets an error result and returns false.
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

public class CMDBackupSetWorkState extends Command {
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        switch (listParam == null ? 0 : listParam.size()) {
        case 3: {
            CLMWork.Ex2CoreSetState clm = new CLMWork.Ex2CoreSetState();
            clm.eMethod = Common.BAK_METHOD.fromString(listParam.get(0));
            clm.strMachineName = listParam.get(1);
            clm.eState = Common.WORK_STATE.fromString(listParam.get(2));

            DataOperationLogic dpl = lcc.GetDataOperationLogic();
            // This uses the CMD_BACKUP tag, the same one CMDBackup registers its handler under,
            // and not the plain CMD tag used by the get-state command.
            CoreLogicMessage msg = dpl.GetIdleMessage(Common.BAK_EXTERD.CMD_BACKUP);
            // request to change the work state
            msg.nMessageID = MessageID.EX2CORE_WORK_SET_STATE;
            msg.objMsg = clm;
            dpl.PushMessage(msg);
            // True only confirms that the message was pushed. Whether the state changed is
            // reported by the core, not by this method.
            return true;
            }
        default:
            sender.Result("CMDBackupSetWorkState::OnCommand(): UNCATCH PARAM");
        }
        return false;
    }

    @Override
    public boolean OnCommandEx(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        boolean bRet = false;
        switch (listParam == null ? 0 : listParam.size()) {
        case 3: {
            boolean bSuccess = lcc.GetBackupDv().setWorkState(Common.BAK_EXTERD.UI,
                    Common.BAK_METHOD.fromString(listParam.get(0)), listParam.get(1),
                    Common.WORK_STATE.fromString(listParam.get(2)));
            // The state string is parsed a second time for the message. If fromString returns
            // null, the toString call here throws.
            sender.Result(String.format("Set state[%s] %s",
                    Common.WORK_STATE.fromString(listParam.get(2)).toString(), String.valueOf(bSuccess)));
            // bRet becomes true for any three-parameter call, even when bSuccess is false, because
            // that result is already in the message sent.
            bRet = true;
            }break;
        default:
            sender.Result("CMDBackupSetWorkState::OnCommandEx(): UNCATCH PARAM");
        }

        return bRet;
    }
}
