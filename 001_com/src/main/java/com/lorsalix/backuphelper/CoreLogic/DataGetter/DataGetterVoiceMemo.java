/*
 * Backs up a voice memo purely through the base DataGetter logic, adding only the VOICE_MEMO type
 * tag.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;

/**
 *-------------------------------------------------
 *
 *  功能： 备份录音
 *
 *-------------------------------------------------
 */

public class DataGetterVoiceMemo extends DataGetter
{
	public DataGetterVoiceMemo(Context context, BakMachine bakMachine)
	{
		super(context, bakMachine);
		// This type tag is the only way this getter differs from the base.
		m_eType = Common.BAK_TYPE.VOICE_MEMO;
	}

	@Override
	public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
	{
		// Adds nothing to the base result.
		return super.GetData(info, stepGetter, pgr);
	}
}
