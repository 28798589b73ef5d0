/*
 * Exports SMS history for backup. After the base space check, it sets a local export file and its
 * remote name, dumps the task's listInfo through HistorySMSCommon into that file, and registers
 * the file with BakMachine. The dump's item count is kept on the task, and -1 turns the result
 * into FAIL_EXPORT_FILE.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;

public class DataGetterHistorySMS extends DataGetter
{
    public DataGetterHistorySMS(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.HISTORY_SMS;
    }

    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo taskInfo, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::DATA::DataGetterHistorySMS::GetData()");

        Common.DATA_GET_RESULT eResult = super.GetData(taskInfo, kwcb, pgr);
        if(eResult == Common.DATA_GET_RESULT.SUCCESS)
        {
            Assert.AST(taskInfo instanceof BakMachine.BackupTaskInfoHistorySMS);
            BakMachine.BackupTaskInfoHistorySMS taskInfoHistorySMS = (BakMachine.BackupTaskInfoHistorySMS)taskInfo;
            // dataFile must come from the caller; this method fills only its two path fields.
            Assert.AST(taskInfoHistorySMS.dataFile != null);

            taskInfoHistorySMS.dataFile.strLocalPathFileName = GetExportPathFileName(null);
            taskInfoHistorySMS.dataFile.strRemotePathFileName = LocalPathToRemote(taskInfoHistorySMS.dataFile.strLocalPathFileName, null);

            // kwcb is passed through to the dump, and the fourth argument is null. A count of 0
            // still gives SUCCESS and the file is still registered.
            taskInfoHistorySMS.nItemCount = HistorySMSCommon.DumpToFile(taskInfoHistorySMS.dataFile.strLocalPathFileName, taskInfoHistorySMS.listInfo, kwcb, null, pgr);
            if(taskInfoHistorySMS.nItemCount == -1)
                eResult = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;
            else
                eResult = Common.DATA_GET_RESULT.SUCCESS;

            if(eResult == Common.DATA_GET_RESULT.SUCCESS)
            {
                // Registered with true, no share callback, and entry 3 of BLOCK_CRYPTE. A failed
                // dump skips this step, but the paths stay set on dataFile.
                m_BakMachine.FillFileInfo(Common.BAK_TYPE.HISTORY_SMS, true, null, ((BakMachine.BackupTaskInfoHistorySMS)taskInfo).dataFile, pgr, Common.BAK_TYPE.BLOCK_CRYPTE[3]);
            }
        }
        if(bTPRet == true)
            tp.end(1, "LOGIC::DATA::DataGetterHistorySMS::GetData()");
        return eResult;
    }
}
