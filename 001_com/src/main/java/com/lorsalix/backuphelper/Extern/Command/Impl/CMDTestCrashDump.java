/*
 * Test command with two ways to crash, selected by one boolean argument. With "true" it raises an
 * exception on the calling thread. With any other value it queues an EX2CORE_TEST_CRASH_DUMP
 * message so the crash happens in the message-processing side. It returns true once either path
 * has been taken.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDTestCrashDump extends Command {
    //-----------------------------------------------------------------------------------------
    // 函数：OnCommand()
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        boolean bResult = false;
        switch(listParam == null ? 0 : listParam.size()) {
            //-----------------------------------------------------------------------------
            case 1: {
                // Boolean.valueOf is true only for "true", ignoring case. Any other text,
                // including "1" or "yes", selects the queued path.
                boolean bFlags = Boolean.valueOf(listParam.get(0));
                if (bFlags) {
                    // With bFlags true, GetMap returns null, so the entrySet call on the next line
                    // throws the NullPointerException quoted here. Nothing in this method catches
                    // it.
                    TreeMapEx<String, String> map = GetMap(bFlags); // java.lang.NullPointerException: Attempt to call virtual method 'java.util.HashMap com.lorsalix.backuphelper.Base.Container.TreeMapEx.entrySet()' on a null object reference
                    map.entrySet();
                } else {
                    DataOperationLogic dpl = lcc.GetDataOperationLogic();
                    // The queued message carries only its ID, tagged CMD. This method sets no
                    // payload.
                    CoreLogicMessage msg = dpl.GetIdleMessage(Common.BAK_EXTERD.CMD);
                    msg.nMessageID  = MessageID.EX2CORE_TEST_CRASH_DUMP;
                    dpl.PushMessage(msg);
                }

                bResult = true;
                break;
            }
            //-----------------------------------------------------------------------------
            default:
                // Reply for any argument count other than 1. The method then returns false.
                sender.Result(  "CMDCrypterTest::OnCommand(): UNCATCH PARAM");
        }
        //-------------------------------------------------------------------------------------
        return bResult;
    }

    /**
     * Returns null when bEmpty is true and a new empty map otherwise. The call above passes true,
     * so the result there is always null.
     */
    private TreeMapEx<String, String> GetMap(boolean bEmpty) {
        TreeMapEx<String, String> map = new TreeMapEx<>();
        return bEmpty ? null : map;
    }
}
