/*
 * Exports the call history for backup. After the base space check, it sets a local export file and
 * its remote name, dumps the task's listInfo through HistoryCallCommon into that file, and
 * registers the file with BakMachine. The dump's item count is kept on the task, and -1 turns the
 * result into FAIL_EXPORT_FILE.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;

public class DataGetterHistoryCall extends DataGetter
{
    public DataGetterHistoryCall(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.HISTORY_CALL;
    }

    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo taskInfo, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::DATA::DataGetterHistoryCall::GetData()");

        Common.DATA_GET_RESULT eResult = super.GetData(taskInfo, kwcb, pgr);
        if(eResult == Common.DATA_GET_RESULT.SUCCESS)
        {
            Assert.AST(taskInfo instanceof BakMachine.BackupTaskInfoHistoryCall);
            BakMachine.BackupTaskInfoHistoryCall taskInfoHistoryCall = (BakMachine.BackupTaskInfoHistoryCall)taskInfo;
            // dataFile must come from the caller; this method fills only its two path fields.
            Assert.AST(taskInfoHistoryCall.dataFile != null);

            taskInfoHistoryCall.dataFile.strLocalPathFileName = GetExportPathFileName(null);
            taskInfoHistoryCall.dataFile.strRemotePathFileName = LocalPathToRemote(taskInfoHistoryCall.dataFile.strLocalPathFileName, null);

            // kwcb is passed through to the dump, and the fourth argument is null. A count of 0
            // still gives SUCCESS and the file is still registered.
            taskInfoHistoryCall.nItemCount = HistoryCallCommon.DumpToFile(taskInfoHistoryCall.dataFile.strLocalPathFileName, taskInfoHistoryCall.listInfo, kwcb, null, pgr);
            if(taskInfoHistoryCall.nItemCount == -1)
                eResult = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;
            else
                eResult = Common.DATA_GET_RESULT.SUCCESS;

            if(eResult == Common.DATA_GET_RESULT.SUCCESS)
            {
                // Registered with true, no share callback, and entry 2 of BLOCK_CRYPTE. A failed
                // dump skips this step, but the paths stay set on dataFile.
                m_BakMachine.FillFileInfo(Common.BAK_TYPE.HISTORY_CALL, true, null, ((BakMachine.BackupTaskInfoHistoryCall)taskInfo).dataFile, pgr, Common.BAK_TYPE.BLOCK_CRYPTE[2]);
            }
        }
        if(bTPRet == true)
            tp.end(1, "LOGIC::DATA::DataGetterHistoryCall::GetData()");
        return eResult;
    }
}
