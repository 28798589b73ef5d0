/*
 * Restores SMS history by handing the whole task info to HistorySMSCommon.ImportFile. That call
 * takes the data file from the task info itself.
 */
package com.lorsalix.backuphelper.CoreLogic.DataSetter;

import android.content.Context;

import static com.lorsalix.backuphelper.Base.Common.Assert.AST;

import com.lorsalix.backuphelper.Common.Common.BAK_TYPE;
import com.lorsalix.backuphelper.Common.Common.DATA_SET_RESULT;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper.RestoreTaskInfo;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper.RestoreTaskInfoHistorySMS;

public class DataSetterHistorySMS extends DataSetter
{
	public DataSetterHistorySMS(Context context)
	{
		super(context);
		m_eType	= BAK_TYPE.HISTORY_SMS;
	}

	@Override public DATA_SET_RESULT SetData(RestoreTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
	{
		super.SetData(info, stepGetter, pgr);

		AST(info instanceof RestoreTaskInfoHistorySMS);
		RestoreTaskInfoHistorySMS taskInfo = (RestoreTaskInfoHistorySMS)info;

		AST(taskInfo.dataFile != null);

		// True means errors occurred and maps to SUCCESS_EXIST_EXCPETION; false maps to SUCCESS.
		// So this setter never returns a FAIL result.
		boolean bExistException = HistorySMSCommon.ImportFile(m_Context, taskInfo, stepGetter, pgr);
		return bExistException ?
				DATA_SET_RESULT.SUCCESS_EXIST_EXCPETION : DATA_SET_RESULT.SUCCESS;
	}
}
