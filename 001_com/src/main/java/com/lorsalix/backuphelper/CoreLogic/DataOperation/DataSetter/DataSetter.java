/*
 * Base type for restore handlers, one per backup data type. It keeps the Context, the
 * InstallHelper and a BAK_TYPE tag. Subclasses set the tag in their constructors and override
 * SetData, which returns FAIL here.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter;

import android.content.Context;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;

public abstract class DataSetter
{
	protected Context			m_Context;
	/**
	 * Stays INVALID until a subclass constructor or SetType assigns a type.
	 */
	protected Common.BAK_TYPE	m_eType		= Common.BAK_TYPE.INVALID;
	protected InstallHelper     m_helper;

	public DataSetter( Context context , InstallHelper helper )
	{
		m_Context = context;
		m_helper = helper;
	}

	/**
	 * Subclasses call this first and ignore its result, since it only returns FAIL.
	 */
	public Common.DATA_SET_RESULT SetData( InstallHelper.RestoreTaskInfo taskInfo , KeepWorkCallBack kwcb , TaskProgressCallBack pgr )
	{
		return Common.DATA_SET_RESULT.FAIL;
	}

	public void SetType( Common.BAK_TYPE eType )
	{
		m_eType = eType;
	}

	public Common.BAK_TYPE GetType()
	{
		return m_eType;
	}
}
