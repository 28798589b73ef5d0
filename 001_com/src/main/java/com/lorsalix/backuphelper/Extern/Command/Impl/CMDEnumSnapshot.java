/*
 * Lists the backup snapshots of one machine. The two parameters are a backup method and a machine
 * name. OnCommand queues an EX2CORE_ENUM_SNAPSHOT request to the core under the CMD extern type
 * and returns at once. OnCommandEx queries the backup service synchronously and prints each
 * snapshot's index and backup time, followed by a total.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMEnumSnapshot;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.util.Locale;

public class CMDEnumSnapshot extends Command {
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        boolean bResult = false;

        switch (listParam==null?0:listParam.size()) {
        case 2:
            CLMEnumSnapshot.Ex2Core clm = new CLMEnumSnapshot.Ex2Core();

            clm.eMethod         = Common.BAK_METHOD.fromString( listParam.get(0) );
            // The machine name is passed through unchanged, so it must match the stored name
            // exactly as the core expects it.
            clm.strMachineName  = listParam.get(1);

            DataOperationLogic dpl = lcc.GetDataOperationLogic();

            CoreLogicMessage msg = dpl.GetIdleMessage( Common.BAK_EXTERD.CMD );
            msg.nMessageID  = MessageID.EX2CORE_ENUM_SNAPSHOT;
            msg.objMsg      = clm;

            dpl.PushMessage(msg);

            bResult = true;
            break;

        default:
            sender.Result("CMDEnumSnapshot::OnCommand(): UNCATCH PARAM");
        }

        return bResult;
    }

    @Override
    public boolean OnCommandEx(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        boolean bResult = false;

        switch (listParam==null?0:listParam.size()) {
            case 2:
                CLMEnumSnapshot.Core2Ex clm = lcc.GetBackupDv().enumSnapshot(
                        Common.BAK_EXTERD.UI,
                        Common.BAK_METHOD.fromString(listParam.get(0)),
                        listParam.get(1)
                );

                // The header is printed whenever the result is non-null, even if the snapshot list
                // is empty. In that case the output is the header followed by "total count: 0".
                if( clm != null ) {
                    sender.Result("Follow is snapshot info:");

                    for( BackupSimpleInfo temp : clm.listInfo ) {
                        // Each line shows the snapshot's own nSnapshotIndex, not its position in
                        // the list, so gaps or unordered indexes appear exactly as stored.
                        sender.Result( String.format(
                                Locale.ENGLISH,
                                "\tSnapshot index: %d, backup in %s.",
                                temp.nSnapshotIndex,
                                temp.timeBackup.toString()
                        ) );
                    }

                    sender.Result(String.format(Locale.ENGLISH, "Enum backup snapshot success! total count: %d.", clm.listInfo.size()));
                } else {
                    sender.Result("Enum backup snapshot fail.");
                }

                bResult = true;
                break;

            default:
                sender.Result("CMDEnumSnapshot::OnCommandEx(): UNCATCH PARAM");
        }

        return bResult;
    }
}
