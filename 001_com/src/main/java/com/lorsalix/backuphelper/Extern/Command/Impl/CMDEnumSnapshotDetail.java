/*
 * Lists the files recorded in one backup snapshot. The three parameters are a backup method, a
 * machine name and a snapshot index. OnCommand queues an EX2CORE_ENUM_SNAPSHOT_DETAIL request to
 * the core under the CMD extern type. OnCommandEx queries the backup service directly and prints
 * every file entry, with its inherit flag and path, grouped by type slot.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupSnapshotInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMEnumSnapshotDetail;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDEnumSnapshotDetail extends Command {
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        boolean bResult = false;

        switch (listParam==null?0:listParam.size()) {
        case 3:
            CLMEnumSnapshotDetail.Ex2Core clm = new CLMEnumSnapshotDetail.Ex2Core();

            clm.eMethod         = Common.BAK_METHOD.fromString( listParam.get(0) );
            clm.strMachineName  = listParam.get(1);
            // Integer.valueOf throws NumberFormatException for non-numeric text such as "first".
            // Nothing here catches it, so the exception leaves OnCommand.
            clm.nSnapshotIndex  = Integer.valueOf( listParam.get(2) );

            DataOperationLogic dpl = lcc.GetDataOperationLogic();

            CoreLogicMessage msg = dpl.GetIdleMessage( Common.BAK_EXTERD.CMD );
            msg.nMessageID  = MessageID.EX2CORE_ENUM_SNAPSHOT_DETAIL;
            msg.objMsg      = clm;

            // Only the request is sent here. The detail itself arrives from the core elsewhere,
            // and the returned true means "queued".
            dpl.PushMessage(msg);

            bResult = true;
            break;

        default:
            sender.Result("CMDEnumSnapshotDetail::OnCommand(): UNCATCH PARAM");
        }

        return bResult;
    }

    @Override
    public boolean OnCommandEx(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        boolean bResult = false;

        switch (listParam==null?0:listParam.size()) {
            case 3:
                // The snapshot index is parsed inline with Integer.valueOf, so a non-numeric third
                // parameter throws before the backup service is called.
                CLMEnumSnapshotDetail.Core2Ex clm = lcc.GetBackupDv().enumDetail(
                        Common.BAK_EXTERD.UI,
                        Common.BAK_METHOD.fromString(listParam.get(0)),
                        listParam.get(1),
                        Integer.valueOf(listParam.get(2))
                );

                if( clm != null ) {
                    sender.Result("Follow is snapshot detail info:");

                    BackupSnapshotInfo.BackupFileInfo infoFile;
                    int n, i, nSize;
                    // Type slots 1 through 15 of arrSingleTypeInfo are visited in order, and slot
                    // 0 is never read. A null slot is skipped, so only types present in the
                    // snapshot produce output.
                    for (n = 1; n < 16; n++) {
                        if( clm.info.arrSingleTypeInfo[n] == null ) {
                            continue;
                        }

                        nSize = clm.info.arrSingleTypeInfo[n].listFileInfo.size();
                        for( i = 0; i < nSize; i++ ) {
                            infoFile = clm.info.arrSingleTypeInfo[n].listFileInfo.get(i);
                            // Each file line prints bInherit as "true" or "false" next to its
                            // path. Files appear in list order within each slot, with no separate
                            // per-type heading.
                            sender.Result( String.format(
                                    "\t\tinherit:%s Path:%s.",
                                    infoFile.bInherit ? "true" : "false",
                                    infoFile.strPathFileName
                            ) );
                        }
                    }

                    // The success line is printed whenever the result is non-null, even if no slot
                    // held any files.
                    sender.Result("Enum backup snapshot detail success!");
                } else {
                    sender.Result("Enum backup snapshot detail fail!");
                }

                bResult = true;
                break;

            default:
                sender.Result("CMDEnumSnapshotDetail::OnCommandEx(): UNCATCH PARAM");
        }

        return bResult;
    }
}
