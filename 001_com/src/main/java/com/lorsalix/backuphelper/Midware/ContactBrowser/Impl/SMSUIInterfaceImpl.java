/*
 * Lets the contact browser import SMS records through the shared TelBookUIInterface call, handing
 * all of the work to HistorySMSCommon.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser.Impl;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Interface.TelBookUIInterface;

public class SMSUIInterfaceImpl implements TelBookUIInterface<HistorySMSCommon.SmsInfo> {
    @Override
    public boolean importInfo(Context context, ArrayListEx<HistorySMSCommon.SmsInfo> srcInfos, KeepWorkCallBack kwcb, TaskProgressCallBack taskProgressCallBack){
       // This restores in MERGE_LOCALRESERVE mode with a null last argument and forwards both
       // callbacks. The boolean is true only when ImportInfos reports SUCCESS.
       return (HistorySMSCommon.ImportInfos(context,srcInfos, Common.RESTORE_MODE.MERGE_LOCALRESERVE,kwcb,taskProgressCallBack,null) == Common.DATA_SET_RESULT.SUCCESS);
    }
}
