/*
 * Restore handler for DESKTOP data. SetData checks that the task is a RestoreTaskInfoDesktop with
 * a dataFile, records timing and returns FAIL, making no launcher changes itself.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;

public class DataSetterDesktop extends DataSetter
{
	public DataSetterDesktop( Context context , InstallHelper helper )
	{
		super( context , helper );

		m_eType = Common.BAK_TYPE.DESKTOP;
	}

	@Override
	public Common.DATA_SET_RESULT SetData( InstallHelper.RestoreTaskInfo i , KeepWorkCallBack kwcb , TaskProgressCallBack pgr )
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin( 1 , "LOGIC::DATA::DataSetterDesktop::SetData()" );

		super.SetData( i , kwcb , pgr );

		Assert.AST( i instanceof InstallHelper.RestoreTaskInfoDesktop );
		InstallHelper.RestoreTaskInfoDesktop info = (InstallHelper.RestoreTaskInfoDesktop) i;
		// dataFile is asserted non-null but is not read afterwards.
		Assert.AST( info.dataFile != null );

		// eResult stays FAIL on every path, so callers always see a failed desktop restore.
		Common.DATA_SET_RESULT eResult = Common.DATA_SET_RESULT.FAIL;

		if( bTPRet )
			tp.end( 1 , "LOGIC::DATA::DataSetterDesktop::SetData()" );

		return eResult;
	}
}
