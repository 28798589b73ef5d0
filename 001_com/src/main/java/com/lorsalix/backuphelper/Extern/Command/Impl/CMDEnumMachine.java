/*
 * Lists the backed-up machines for one backup method, given as the single parameter. OnCommand
 * works asynchronously: it only queues an EX2CORE_ENUM_MACHINE message to the core under the CMD
 * extern type, and the answer arrives elsewhere. OnCommandEx calls the backup service directly and
 * prints one line per machine plus a total.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMEnumMachine;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.util.Locale;

public class CMDEnumMachine extends Command {
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        boolean bResult = false;

        switch (listParam==null?0:listParam.size()) {
        case 1:
            CLMEnumMachine.Ex2Core clm = new CLMEnumMachine.Ex2Core();

            // The method name is converted with BAK_METHOD.fromString before being sent, so the
            // core receives an enum value, not the raw text.
            clm.eMethod = Common.BAK_METHOD.fromString( listParam.get(0) );

            DataOperationLogic dpl = lcc.GetDataOperationLogic();

            // The message object comes from GetIdleMessage and is filled in before PushMessage
            // hands it to the core.
            CoreLogicMessage msg = dpl.GetIdleMessage( Common.BAK_EXTERD.CMD );
            msg.nMessageID  = MessageID.EX2CORE_ENUM_MACHINE;
            msg.objMsg      = clm;

            dpl.PushMessage(msg);

            bResult = true;
            break;

        default:
            sender.Result("CMDEnumMachine::OnCommand(): UNCATCH PARAM");
        }

        return bResult;
    }

    @Override
    public boolean OnCommandEx(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        boolean bResult = false;

        switch (listParam==null?0:listParam.size()) {
            case 1:
                CLMEnumMachine.Core2Ex clm = lcc.GetBackupDv().enumMachine(Common.BAK_EXTERD.UI, Common.BAK_METHOD.fromString(listParam.get(0)), null);

                // A null result is reported as a failure. A non-null result with an empty list
                // still counts as success, with total 0.
                if( clm != null ) {
                    int nMachineCount = clm.listInfo.size();
                    // The header appears only when at least one machine exists, while the total
                    // line is always printed. With two machines the output is the header, lines
                    // for index 0 and index 1, then "total count: 2".
                    if(nMachineCount > 0) {
                        sender.Result("Follow is machine info:");

                        String strFormat = "\tIndex:%d, Device:%s, SnapshotCount:%d, FirstTime:%s, LastTime:%s, FileCount:%d, DataSize:%d";
                        MachineInfo info;
                        int n;
                        for (n = 0; n < nMachineCount; n++) {
                            info = clm.listInfo.get(n);

                            // Locale.ENGLISH keeps the numeric fields in ASCII digits whatever the
                            // device locale is. Both backup times are printed with their toString.
                            sender.Result( String.format(
                                    Locale.ENGLISH,
                                    strFormat,
                                    n,
                                    info.strMachineName,
                                    info.nBackupCount,
                                    info.timeFirstBackup.toString(),
                                    info.timeLastBackup.toString(),
                                    info.nFileCount,
                                    info.lFileSize
                            ));
                        }
                    }

                    sender.Result(String.format(Locale.ENGLISH, "Enum machine success! total count: %d.", nMachineCount));
                } else {
                    sender.Result("Enum machine fail.");
                }

                bResult = true;
                break;

            default:
                sender.Result("CMDEnumMachine::OnCommandEx(): UNCATCH PARAM");
        }

        return bResult;
    }
}
