/*
 * Restores call history in two phases. First it loads records from the task's data file into a
 * list, then it imports that list using the task's mode, stepGetter and progress callback. A load
 * failure yields FAIL, an import failure yields SUCCESS_EXIST_EXCPETION, and otherwise the result
 * is SUCCESS.
 */
package com.lorsalix.backuphelper.CoreLogic.DataSetter;

import android.content.Context;

import static com.lorsalix.backuphelper.Base.Common.Assert.AST;

import com.lorsalix.backuphelper.Common.Common.BAK_TYPE;
import com.lorsalix.backuphelper.Common.Common.DATA_SET_RESULT;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper.RestoreTaskInfo;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper.RestoreTaskInfoHistoryCall;

import java.util.ArrayList;
import java.util.List;

public class DataSetterHistoryCall extends DataSetter
{
	public DataSetterHistoryCall(Context context)
	{
		super(context);
		m_eType	= BAK_TYPE.HISTORY_CALL;
	}

	@Override public DATA_SET_RESULT SetData(RestoreTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
	{
		super.SetData(info, stepGetter, pgr);

		AST(info instanceof RestoreTaskInfoHistoryCall);
		RestoreTaskInfoHistoryCall taskInfo = (RestoreTaskInfoHistoryCall)info;

		AST(taskInfo.dataFile != null);

		// LoadFromFile fills this list and ImportInfo consumes it. If loading fails, nothing is
		// imported.
		List<HistoryCallCommon.HistoryCallInfo>	listInfos	= new ArrayList<HistoryCallCommon.HistoryCallInfo>();
		if(!HistoryCallCommon.LoadFromFile(taskInfo.dataFile.strTempPathFileName, listInfos, true))
		{
			return DATA_SET_RESULT.FAIL;
		}
		// Problems during import, after a successful load, count as success with errors rather
		// than outright failure.
		if(!HistoryCallCommon.ImportInfo(m_Context, listInfos, taskInfo.eMode, stepGetter, pgr))
		{
			return DATA_SET_RESULT.SUCCESS_EXIST_EXCPETION;
		}
		return  DATA_SET_RESULT.SUCCESS;
	}
}
