/*
 * Backs up a ringtone file. After the base GetData succeeds, the remote path is derived from the
 * local path with a suffix chosen by nRingtoneType. The backup machine then fills the file's
 * state, using a fixed entry of the crypt table.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.RingtoneCommon;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;

/**
 *-------------------------------------------------
 *
 *  功能： 备份铃声
 *
 *-------------------------------------------------
 */

public class DataGetterRingtone extends DataGetter
{
	public DataGetterRingtone(Context context, BakMachine bakMachine)
	{
		super(context, bakMachine);
		// Tags this getter with the ringtone backup type.
		m_eType = Common.BAK_TYPE.RINGTONE;
	}

	@Override
	public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
	{
		// A non-SUCCESS base result is returned without touching the audio file.
		Common.DATA_GET_RESULT eResult = super.GetData(info, stepGetter, pgr);
		if(eResult == Common.DATA_GET_RESULT.SUCCESS)
		{
			Assert.AST(info instanceof BakMachine.BackupTaskInfoRingtone);
			BakMachine.BackupTaskInfoRingtone taskInfo = (BakMachine.BackupTaskInfoRingtone)info;

			Assert.AST(taskInfo.audioFile!=null);
			// The suffix keeps ringtones of different nRingtoneType values apart even when they
			// share one local file.
			taskInfo.audioFile.strRemotePathFileName = LocalPathToRemote(RingtoneCommon.AddSuffix(taskInfo.audioFile.strLocalPathFileName, taskInfo.nRingtoneType), null);
			m_BakMachine.FillFileInfo(taskInfo.audioFile, pgr, Common.BAK_TYPE_BLOCK_CRYPTE[7]);
		}
		
		return eResult;
	}
}
