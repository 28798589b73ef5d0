/*
 * Lets the contact browser import call-history records through the shared TelBookUIInterface call,
 * handing all of the work to HistoryCallCommon.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser.Impl;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Interface.TelBookUIInterface;

public class HistoryCallUIInterfaceImpl implements TelBookUIInterface<HistoryCallCommon.HistoryCallInfo> {
    @Override
    public boolean importInfo(Context context, ArrayListEx<HistoryCallCommon.HistoryCallInfo> srcInfos, KeepWorkCallBack kwcb, TaskProgressCallBack taskProgressCallBack){
        // This uses MERGE_LOCALRESERVE mode, a null last argument and the caller's keep-work and
        // progress callbacks. Only DATA_SET_RESULT.SUCCESS maps to true, so callers see just pass
        // or fail.
        return (HistoryCallCommon.ImportInfo(context,srcInfos, Common.RESTORE_MODE.MERGE_LOCALRESERVE,kwcb,taskProgressCallBack,null) == Common.DATA_SET_RESULT.SUCCESS);
    }
}
