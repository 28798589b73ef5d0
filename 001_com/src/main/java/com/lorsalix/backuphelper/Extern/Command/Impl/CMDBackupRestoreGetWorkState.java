/*
 * Asks for the work state of a backup or restore, selected by method and machine name from the two
 * parameters. OnCommand pushes an EX2CORE_WORK_GET_STATE message to the data-operation logic
 * tagged BAK_EXTERD.CMD and returns true without waiting, so this class never receives the reply.
 * OnCommandEx queries the backup driver synchronously under the UI tag and reports the returned
 * state, or failure when the driver returns null. Any count other than two parameters reports an
 * error and returns false.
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

public class CMDBackupRestoreGetWorkState extends Command {
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        switch (listParam == null ? 0 : listParam.size()) {
        case 2: {
            CLMWork.Ex2CoreGetState clm = new CLMWork.Ex2CoreGetState();
            clm.eMethod = Common.BAK_METHOD.fromString(listParam.get(0));
            clm.strMachineName = listParam.get(1);

            DataOperationLogic dpl = lcc.GetDataOperationLogic();
            CoreLogicMessage msg = dpl.GetIdleMessage(Common.BAK_EXTERD.CMD);
            // request for the current work state
            msg.nMessageID = MessageID.EX2CORE_WORK_GET_STATE;
            msg.objMsg = clm;
            dpl.PushMessage(msg);
            // True means only that the request was queued, not that any state has been read yet.
            return true;
            }
        default:
            sender.Result("CMDBackupRestoreGetWorkState::OnCommand(): UNCATCH PARAM");
        }
        return false;
    }

    @Override
    public boolean OnCommandEx(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        switch (listParam == null ? 0 : listParam.size()) {
        case 2: {
            // A null result is treated as failure. Otherwise the state's eState is printed.
            CLMWork.Core2ExGetState clm = lcc.GetBackupDv().getWorkState(Common.BAK_EXTERD.UI,
                    Common.BAK_METHOD.fromString(listParam.get(0)), listParam.get(1));
            if (clm != null) {
                sender.Result("Get Backup-Restore state success! state is:" + clm.eState);
            } else {
                sender.Result("Get Backup-Restore state fail!");
            }
            // Returns true whether the query succeeded or failed, because both results have been
            // reported to the sender.
            return true;
        }
        default:
            sender.Result("CMDBackupRestoreGetWorkState::OnCommandEx(): UNCATCH PARAM");
        }
        return false;
    }
}
