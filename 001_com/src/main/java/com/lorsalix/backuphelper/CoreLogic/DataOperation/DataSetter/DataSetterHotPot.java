/*
 * Restore handler for HOT_POT data: it checks that the task is a RestoreTaskInfoHotPot and returns
 * FAIL without restoring anything.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;

public class DataSetterHotPot extends DataSetter
{

	public DataSetterHotPot( Context context , InstallHelper helper )
	{
		super( context , helper );

		m_eType = Common.BAK_TYPE.HOT_POT;
	}

	@Override
	public Common.DATA_SET_RESULT SetData( InstallHelper.RestoreTaskInfo i , KeepWorkCallBack kwcb , TaskProgressCallBack pgr )
	{
		// The base SetData result is ignored; this override returns FAIL on its own after the type
		// assertion.
		super.SetData( i , kwcb , pgr );

		Assert.AST( i instanceof InstallHelper.RestoreTaskInfoHotPot );

		return Common.DATA_SET_RESULT.FAIL;
	}
}
