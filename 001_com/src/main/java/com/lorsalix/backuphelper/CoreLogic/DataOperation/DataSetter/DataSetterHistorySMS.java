/*
 * Restores SMS history for a RestoreTaskInfoHistorySMS through HistorySMSCommon, with the call
 * timed by TestPerf.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;

public class DataSetterHistorySMS extends DataSetter
{
	public DataSetterHistorySMS( Context context , InstallHelper helper )
	{
		super( context , helper );

		m_eType = Common.BAK_TYPE.HISTORY_SMS;
	}

	@Override
	public Common.DATA_SET_RESULT SetData( InstallHelper.RestoreTaskInfo i , KeepWorkCallBack kwcb , TaskProgressCallBack pgr )
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin( 1 , "LOGIC::DATA::DataSetterHistorySMS::SetData()" );

		super.SetData( i , kwcb , pgr );

		Assert.AST( i instanceof InstallHelper.RestoreTaskInfoHistorySMS );
		InstallHelper.RestoreTaskInfoHistorySMS info = (InstallHelper.RestoreTaskInfoHistorySMS) i;
		// dataFile is required even when listInfo is the one imported.
		Assert.AST( info.dataFile != null );

		Common.DATA_SET_RESULT eResult;

		// A preloaded listInfo is imported with the task's eMode; otherwise the whole task info,
		// not a file path and mode, is passed to ImportFile.
		if( info.listInfo != null )
		{
			eResult = HistorySMSCommon.ImportInfos( m_Context , info.listInfo , info.eMode , kwcb , null , pgr );
		}
		else
		{
			eResult = HistorySMSCommon.ImportFile( m_Context , info , kwcb , null , pgr );
		}

		if( bTPRet )
			tp.end( 1 , "LOGIC::DATA::DataSetterHistorySMS::SetData()" );

		return eResult;
	}
}
