/*
 * Restore handler for BLUE_TOOTH data: it checks that the task is a RestoreTaskInfoBlueTooth and
 * returns FAIL without restoring anything.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;

public class DataSetterBlueTooth extends DataSetter
{

	public DataSetterBlueTooth( Context context , InstallHelper helper )
	{
		super( context , helper );

		m_eType = Common.BAK_TYPE.BLUE_TOOTH;
	}

	@Override
	public Common.DATA_SET_RESULT SetData( InstallHelper.RestoreTaskInfo i , KeepWorkCallBack kwcb , TaskProgressCallBack pgr )
	{
		super.SetData( i , kwcb , pgr );

		// The type assertion is the only check made; the task's contents are never read.
		Assert.AST( i instanceof InstallHelper.RestoreTaskInfoBlueTooth );

		return Common.DATA_SET_RESULT.FAIL;
	}
}
