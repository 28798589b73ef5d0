/*
 * Prepares one ringtone for backup. Once the base getter succeeds, it sets the audio file's remote
 * name and lets BakMachine fill its backup info; no extra files are produced.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.RingtoneCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;

public class DataGetterRingtone extends DataGetter
{
    public DataGetterRingtone(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.RINGTONE;
    }

    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo info, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::DATA::DataGetterRingtone::GetData()");

        // Nothing ringtone-specific runs unless the base getter succeeds.
        Common.DATA_GET_RESULT eResult = super.GetData(info, kwcb, pgr);

        if(eResult == Common.DATA_GET_RESULT.SUCCESS)
        {
            Assert.AST(info instanceof BakMachine.BackupTaskInfoRingtone);
            BakMachine.BackupTaskInfoRingtone taskInfo =  (BakMachine.BackupTaskInfoRingtone)info;

            Assert.AST(taskInfo.audioFile != null);
            // The remote name is built from the local path after RingtoneCommon.AddSuffix applies
            // nRingtoneType, with a null level. The ringtone type therefore shapes only the remote
            // name; strLocalPathFileName itself is left unchanged.
            taskInfo.audioFile.strRemotePathFileName = LocalPathToRemote(RingtoneCommon.AddSuffix(taskInfo.audioFile.strLocalPathFileName, taskInfo.nRingtoneType), null);
            // Fills the audio file's backup info. The result returned by GetData does not depend
            // on what this records.
            m_BakMachine.FillFileInfo(Common.BAK_TYPE.RINGTONE, true, null, taskInfo.audioFile, pgr,  Common.BAK_TYPE.BLOCK_CRYPTE[7]);
        }

        if(bTPRet) tp.end(1, "LOGIC::DATA::DataGetterRingtone::GetData()");
        return eResult;
    }
}
