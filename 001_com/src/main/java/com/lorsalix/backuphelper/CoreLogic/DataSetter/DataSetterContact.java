/*
 * Restores contacts by passing the task's extracted data file, the restore mode and the progress
 * callback to ContactCommon.ImportFile. Its result is returned unchanged.
 */
package com.lorsalix.backuphelper.CoreLogic.DataSetter;

import android.content.Context;

import static com.lorsalix.backuphelper.Base.Common.Assert.AST;

import com.lorsalix.backuphelper.Common.Common.BAK_TYPE;
import com.lorsalix.backuphelper.Common.Common.DATA_SET_RESULT;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper.RestoreTaskInfo;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper.RestoreTaskInfoContact;

public class DataSetterContact extends DataSetter
{
	public DataSetterContact(Context context)
	{
		super(context);
		m_eType	= BAK_TYPE.CONTACT;
	}

	@Override public DATA_SET_RESULT SetData(RestoreTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
	{
		super.SetData(info, stepGetter, pgr);

		AST(info instanceof RestoreTaskInfoContact);
		RestoreTaskInfoContact taskInfo = (RestoreTaskInfoContact)info;

		// A contact task must carry a data file; its temporary path is what gets imported.
		AST(taskInfo.dataFile != null);

		// Unlike the history setters, this one does not pass stepGetter on.
		return ContactCommon.ImportFile(m_Context, taskInfo.dataFile.strTempPathFileName, taskInfo.eMode, pgr);
	}
}
