/*
 * Restores one application from a RestoreTaskInfoApp, which carries an optional APK and an
 * optional data archive. When the package is already installed, the APK step consults eMode. It
 * then tries a silent pm install and falls back to the system installer activity. The data step
 * clears the app's data, then as root untars the archive at / and runs the restore binary from the
 * files directory with the package's uid. A do/while(false) block lets any step break out to the
 * shared timing end and return.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;

public class DataSetterApp extends DataSetter
{

	public DataSetterApp( Context context , InstallHelper helper )
	{
		super( context , helper );

		m_eType = Common.BAK_TYPE.APP;
	}

	@Override
	public Common.DATA_SET_RESULT SetData( InstallHelper.RestoreTaskInfo i , KeepWorkCallBack kwcb , TaskProgressCallBack pgr )
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin( 1 , "LOGIC::DATA::DataSetterApp::SetData()" );

		super.SetData( i , kwcb , pgr );

		Assert.AST( i instanceof InstallHelper.RestoreTaskInfoApp );
		InstallHelper.RestoreTaskInfoApp info = (InstallHelper.RestoreTaskInfoApp) i;

		Common.DATA_SET_RESULT eResult = Common.DATA_SET_RESULT.SUCCESS;
		// Captured before any uninstall or install, so the data step's MERGE_LOCALRESERVE check
		// reflects whether the app existed before restore began.
		boolean bLocalInstalled = AppCommon.IsAppInstalled( m_Context , info.strPackageName );

		do
		{
			if( info.apkFile != null )
			{
				if( AppCommon.IsAppInstalled( m_Context , info.strPackageName ) )
				{
					// REPLACE and MERGE_LOCALDISCARD uninstall the existing app before installing;
					// MERGE_LOCALRESERVE keeps it and marks the result as skipped.
					switch( info.eMode )
					{
						case REPLACE:
						case MERGE_LOCALDISCARD:
							AppCommon.UninstallApp( m_Context , info.strPackageName );
							break;
						case MERGE_LOCALRESERVE:
							eResult = Common.DATA_SET_RESULT.SUCCESS_SKIP_LOCAL_FILE;
							break;
						default:
							Assert.AST( false );
							break;
					}
				}
				// Breaking out of the do/while(false) also skips the data archive, so a kept local
				// app keeps its local data too.
				if( eResult == Common.DATA_SET_RESULT.SUCCESS_SKIP_LOCAL_FILE )
					break;

                // -r permits reinstalling; the path goes through CheckAndReplaceEmulatedPath and
                // is single-quoted so spaces survive the shell.
                String strCommond = "pm install -r '" + Helper.CheckAndReplaceEmulatedPath( info.apkFile.strTempPathFileName ) + "'" ;

                // On a non-zero result the APK is opened with ACTION_VIEW for a manual install;
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context.
                if( Helper.ExeInstallCmd(strCommond) != 0 )
                {
                    File file = new File( info.apkFile.strTempPathFileName );
                    Intent intent = new Intent();
                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.intent.action.VIEW");
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    m_Context.startActivity(intent);

                    // Whatever the dialog reports becomes the result; anything other than SUCCESS
                    // makes the data step below do nothing.
                    eResult = m_helper.ShowApkInstallResultDialog();
                }
                else
                {
                    eResult = Common.DATA_SET_RESULT.SUCCESS;
                }
			}

			if( info.dataFile != null )
			{
				// Only MERGE_LOCALRESERVE with an app present before restore skips the data; the
				// other two modes overwrite it.
				switch( info.eMode )
				{
					case REPLACE:
					case MERGE_LOCALDISCARD:
						break;
					case MERGE_LOCALRESERVE:
						if( bLocalInstalled )
							eResult = Common.DATA_SET_RESULT.SUCCESS_SKIP_LOCAL_FILE;
						break;
					default:
						Assert.AST( false );
						break;
				}

				// Also false when the APK step ended in anything but SUCCESS, so data is restored
				// only after a successful install or with no APK at all.
				if( eResult == Common.DATA_SET_RESULT.SUCCESS )
				{
					// Existing data is cleared before extraction so old files do not mix with
					// restored ones.
					AppCommon.ClearAppData( info.strPackageName );
					String strInputFilePathName = info.dataFile.strTempPathFileName;

					String strFileDir = m_Context.getFilesDir().getAbsolutePath();
					String strBusyBoxPath = "\"" + strFileDir + "/busybox" + "\"";
					String strRestorePath = "\"" + strFileDir + "/restore" + "\"";
					// -1 marks an unresolved uid; the restore command needs the package's uid as
					// its second argument.
					int uid = -1;

					ApplicationInfo appInfo = null;
					try
					{
						appInfo = m_Context.getPackageManager().getApplicationInfo( info.strPackageName , 1 );
						if( appInfo != null )
							uid = appInfo.uid;
					}
					catch( PackageManager.NameNotFoundException e )
					{
						Lg.e( e );
					}

					// Without a uid the task fails, and break skips the extraction and the rest of
					// the block.
					if( uid == -1 )
					{
						eResult = Common.DATA_SET_RESULT.FAIL;
						break;
					}

					// -1 by default and -2 for a missing archive; like any non-zero shell result,
					// these only downgrade the result to SUCCESS_EXIST_EXCEPTION, not FAIL.
					int nValue = -1;
					File file = new File( strInputFilePathName );
					if( !file.exists() )
					{
						nValue = -2;
					}
					else
					{
						StringBuilder sb = new StringBuilder();
						// tar -C / unpacks entries at their stored paths under root; the next line
						// then runs restore with the package name, uid and busybox path, both in
						// one root shell call.
						sb.append( strBusyBoxPath ).append( " tar zxf " )
						  .append( "\"" + Helper.CheckAndReplaceEmulatedPath( strInputFilePathName ) + "\"" )
						  .append( " -C /" );
						sb.append( "\n" );
						sb.append( strRestorePath ).append( " " ).append( info.strPackageName ).append( " " ).append( uid ).append( " " ).append( strBusyBoxPath );
						String strCmd = sb.toString();

						nValue = Util.ExeShellCmdByRootForValue( strCmd );
					}

					if( nValue != 0 )
						eResult = Common.DATA_SET_RESULT.SUCCESS_EXIST_EXCEPTION;
				}
			}
		}
		while(false);

		// Timing ends only when begin returned true, pairing with the same id and label.
		if( bTPRet )
			tp.end( 1 , "LOGIC::DATA::DataSetterApp::SetData()" );

		return eResult;
	}
}
