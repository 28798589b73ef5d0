/*
 * Voice-memo getter that tags itself VOICE_MEMO and adds nothing beyond the base GetData.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;

public class DataGetterVoiceMemo extends DataGetter
{
    public DataGetterVoiceMemo(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.VOICE_MEMO;
    }

    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo info, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        // Unlike the other media getters, no remote name is set and FillFileInfo is not called
        // here; whatever the base getter returns is passed straight through.
        return super.GetData(info, kwcb, pgr);
    }
}
