/*
 * Exports contacts for backup. After the base space check, it sets a local export file and its
 * remote name, dumps the contacts listed in the task into that file, and registers the file with
 * BakMachine. The dump's item count is stored on the task, and -1 marks failure.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;

public class DataGetterContact extends DataGetter
{
    public DataGetterContact(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.CONTACT;
    }

    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo taskInfo, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::DATA::DataGetterContact::GetData()");

        Common.DATA_GET_RESULT eResult = super.GetData(taskInfo, kwcb, pgr);
        if(eResult == Common.DATA_GET_RESULT.SUCCESS)
        {
            Assert.AST(taskInfo instanceof BakMachine.BackupTaskInfoContact);
            BakMachine.BackupTaskInfoContact taskInfoContact = (BakMachine.BackupTaskInfoContact)taskInfo;
            // The caller must supply dataFile; only its two path fields are filled here.
            Assert.AST(taskInfoContact.dataFile != null);
            taskInfoContact.dataFile.strLocalPathFileName  = GetExportPathFileName(null);
            taskInfoContact.dataFile.strRemotePathFileName = LocalPathToRemote(taskInfoContact.dataFile.strLocalPathFileName, null);

            // The dump returns the number of items written, or -1. A count of 0 still gives
            // SUCCESS, and that file is still registered.
            taskInfoContact.nItemCount = ContactCommon.DumpToFile(m_Context, taskInfoContact.dataFile.strLocalPathFileName, taskInfoContact.listInfo, pgr);
            if(taskInfoContact.nItemCount == -1)
                eResult = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;
            else
                eResult = Common.DATA_GET_RESULT.SUCCESS;

            if(eResult == Common.DATA_GET_RESULT.SUCCESS)
            {
                // Registered with true, no share callback, and entry 1 of BLOCK_CRYPTE; taskInfo
                // is the same object as taskInfoContact.
                m_BakMachine.FillFileInfo(Common.BAK_TYPE.CONTACT, true, null, ((BakMachine.BackupTaskInfoContact)taskInfo).dataFile, pgr, Common.BAK_TYPE.BLOCK_CRYPTE[1]);
            }
        }
        if(bTPRet == true)
            tp.end(1, "LOGIC::DATA::DataGetterContact::GetData()");
        return eResult;
    }
}
