/*
 * Base type for restore steps that each write one kind of backed-up data back to the device. Each
 * subclass sets m_eType in its constructor and overrides SetData. The caller passes SetData a task
 * info object whose concrete class matches that type.
 */
package com.lorsalix.backuphelper.CoreLogic.DataSetter;

import android.content.Context;

import com.lorsalix.backuphelper.Common.Common.BAK_TYPE;
import com.lorsalix.backuphelper.Common.Common.DATA_SET_RESULT;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper.RestoreTaskInfo;

public abstract class DataSetter
{
	protected Context		m_Context;
	protected BAK_TYPE		m_eType				= BAK_TYPE.INVALID;	// 备份类型

	public DataSetter(Context context)
	{
		m_Context       = context;
	}

	/**
	 * Default result is FAIL. Every override calls this first and discards the value.
	 */
	public DATA_SET_RESULT SetData(RestoreTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
	{
		return  DATA_SET_RESULT.FAIL;
	}

	public void SetType(BAK_TYPE eType)
	{
		m_eType	= eType;
	}

	public BAK_TYPE GetType()
	{
		return m_eType;
	}
}
