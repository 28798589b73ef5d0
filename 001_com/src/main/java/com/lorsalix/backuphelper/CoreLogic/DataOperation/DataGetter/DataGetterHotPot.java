/*
 * Getter for the HOT_POT type. GetData only runs the base free-space check for that type and
 * returns its result, so nothing is exported or registered here.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;

public class DataGetterHotPot extends DataGetter
{
    public DataGetterHotPot(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        // This must be set before GetData is called, because the base space check reads m_eType.
        m_eType = Common.BAK_TYPE.HOT_POT;
    }

    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo taskInfo, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        return super.GetData(taskInfo, kwcb, pgr);
    }
}
