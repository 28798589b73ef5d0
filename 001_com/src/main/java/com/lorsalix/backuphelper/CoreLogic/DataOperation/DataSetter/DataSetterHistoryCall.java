/*
 * Restores call-log entries for a RestoreTaskInfoHistoryCall through HistoryCallCommon. It imports
 * either a list already held on the task or one loaded from the task's temp file. Both paths are
 * timed with TestPerf.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;

public class DataSetterHistoryCall extends DataSetter
{
	public DataSetterHistoryCall( Context context , InstallHelper helper )
	{
		super( context , helper );

		m_eType = Common.BAK_TYPE.HISTORY_CALL;
	}

	@Override
	public Common.DATA_SET_RESULT SetData( InstallHelper.RestoreTaskInfo i , KeepWorkCallBack kwcb , TaskProgressCallBack pgr )
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin( 1 , "LOGIC::DATA::DataSetterHistoryCall::SetData()" );

		super.SetData( i , kwcb , pgr );

		Assert.AST( i instanceof InstallHelper.RestoreTaskInfoHistoryCall );
		InstallHelper.RestoreTaskInfoHistoryCall info = (InstallHelper.RestoreTaskInfoHistoryCall) i;
		// dataFile is required even when the preloaded list is used and the file is never opened.
		Assert.AST( info.dataFile != null );

		// Starts as FAIL so the result is defined before either branch assigns it.
		Common.DATA_SET_RESULT eResult = Common.DATA_SET_RESULT.FAIL;
		ArrayListEx< HistoryCallCommon.HistoryCallInfo > listInfos;
        
		// A preloaded list is imported as it is, with the task's eMode and both callbacks; the
		// file is not read in that case.
		if( info.listInfo != null )
		{
			listInfos = info.listInfo;
			eResult = HistoryCallCommon.ImportInfo( m_Context , listInfos , info.eMode , kwcb , null , pgr );
		}
		else
		{
			// A fresh list receives the file's entries; if LoadFromFile returns false the result
			// stays FAIL and ImportInfo is never called.
			listInfos = new ArrayListEx<>();
			if( !HistoryCallCommon.LoadFromFile( info.dataFile.strTempPathFileName , listInfos , true ) )
			{
				eResult = Common.DATA_SET_RESULT.FAIL;
			}
			else
			{
				eResult = HistoryCallCommon.ImportInfo( m_Context , listInfos , info.eMode , kwcb , null , pgr );
			}
		}

		if( bTPRet )
			tp.end( 1 , "LOGIC::DATA::DataSetterHistoryCall::SetData()" );

		return eResult;
	}
}
