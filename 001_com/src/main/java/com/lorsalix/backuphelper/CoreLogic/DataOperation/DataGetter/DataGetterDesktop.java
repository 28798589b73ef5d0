/*
 * Getter for the DESKTOP type. The constructor sets m_eType to DESKTOP and creates a
 * GetLauncherData from the same context.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.GetLauncherData;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;

public class DataGetterDesktop extends DataGetter
{
    private GetLauncherData m_LaunCherData;
    public DataGetterDesktop(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.DESKTOP;
        m_LaunCherData = new GetLauncherData(context);
    }

    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo taskInfo, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::DATA::DataGetterDesktop::GetData()");

        Common.DATA_GET_RESULT eResult = Common.DATA_GET_RESULT.FAIL;

        // end is called only when begin returned true, so a refused begin is never closed.
        if(bTPRet == true)
            tp.end(1, "LOGIC::DATA::DataGetterDesktop::GetData()");
        return eResult;
    }
}
