/*
 * Test command that changes the work-under-Wi-Fi setting by queueing an
 * EX2CORE_SETTING_CHANGE_WORK_UNDER_WIFI message whose payload carries one boolean. The setting is
 * applied later by whatever consumes the DataOperationLogic queue. The reply only confirms that
 * the message was queued and says nothing about the new setting.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMSettingChangeWorkUnderWifi;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDTestSetWorkUnderWifi extends Command {
    //-----------------------------------------------------------------------------------------
    // 函数：OnCommand()
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        // Stays false for every argument count except 1.
        boolean bResult = false;

        switch(listParam == null ? 0 : listParam.size()) {
            //-----------------------------------------------------------------------------
            case 1: {
                CLMSettingChangeWorkUnderWifi.Ex2Core clm = new CLMSettingChangeWorkUnderWifi.Ex2Core();
                // Boolean.valueOf gives true only for "true", ignoring case. Any other text, such
                // as "1" or "on", sets false rather than being rejected.
                clm.bWorkUnderWifi = Boolean.valueOf(listParam.get(0)); // 获取参数

                DataOperationLogic dpl = lcc.GetDataOperationLogic();
                // The idle message is tagged CMD. Its ID and payload are set before the push hands
                // it to the queue.
                CoreLogicMessage msg = dpl.GetIdleMessage(Common.BAK_EXTERD.CMD);
                msg.nMessageID = MessageID.EX2CORE_SETTING_CHANGE_WORK_UNDER_WIFI;
                msg.objMsg = clm;
                dpl.PushMessage(msg);

                // Sent right after queueing, so it confirms the push only, not that the setting
                // took effect.
                sender.Result("Message send.");
                bResult = true;
                break;
            }
            //-----------------------------------------------------------------------------
            default:
                // Reply for any argument count other than 1. The method then returns false.
                sender.Result(  "CMDTestSetWorkUnderWifi::OnCommand(): UNCATCH PARAM");
        }
        //-------------------------------------------------------------------------------------
        return bResult;
    }
}
