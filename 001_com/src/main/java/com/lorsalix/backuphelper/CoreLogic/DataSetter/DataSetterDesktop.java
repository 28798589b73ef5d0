/*
 * Restore step for desktop backups. It asserts that the task info is a RestoreTaskInfoDesktop with
 * a data file, then returns FAIL without reading that file.
 */
package com.lorsalix.backuphelper.CoreLogic.DataSetter;

import android.content.Context;

import static com.lorsalix.backuphelper.Base.Common.Assert.AST;

import com.lorsalix.backuphelper.Common.Common.BAK_TYPE;
import com.lorsalix.backuphelper.Common.Common.DATA_SET_RESULT;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper.RestoreTaskInfo;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper.RestoreTaskInfoDesktop;

public class DataSetterDesktop extends DataSetter
{
	public DataSetterDesktop(Context context)
	{
		super(context);
		m_eType	= BAK_TYPE.DESKTOP;
	}

	@Override public DATA_SET_RESULT SetData(RestoreTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
	{
		super.SetData(info, stepGetter, pgr);

		AST(info instanceof RestoreTaskInfoDesktop);
		RestoreTaskInfoDesktop taskInfo = (RestoreTaskInfoDesktop)info;

		AST(taskInfo.dataFile != null);

		// Nothing changes eResult before the return, so every call reports FAIL.
		DATA_SET_RESULT eResult = DATA_SET_RESULT.FAIL;

		return eResult;
	}
}
