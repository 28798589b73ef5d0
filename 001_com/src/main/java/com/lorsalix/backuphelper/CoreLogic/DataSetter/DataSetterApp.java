/*
 * Restores one app from a backup. It may reinstall the app's APK, then unpack the app's data
 * archive with root and run a restore helper with the app's uid. The restore mode decides whether
 * the local install is removed first or kept. The outcome is success, a skip, a failure, or
 * success with errors.
 */
package com.lorsalix.backuphelper.CoreLogic.DataSetter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import static com.lorsalix.backuphelper.Base.Common.Assert.AST;

import com.lorsalix.backuphelper.Common.Common.BAK_TYPE;
import com.lorsalix.backuphelper.Common.Common.DATA_SET_RESULT;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.Helper;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper.RestoreTaskInfo;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper.RestoreTaskInfoApp;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;

public class DataSetterApp extends DataSetter
{
	public DataSetterApp(Context context)
	{
		super(context);
		m_eType	= BAK_TYPE.APP;
	}

	@Override public DATA_SET_RESULT SetData(RestoreTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
	{
		super.SetData(info, stepGetter, pgr);

		AST(info instanceof RestoreTaskInfoApp);
		RestoreTaskInfoApp taskInfo = (RestoreTaskInfoApp)info;

		DATA_SET_RESULT eResult	= DATA_SET_RESULT.SUCCESS;
		// Read before any uninstall below, so the data step sees whether the app was installed
		// when this restore began.
		boolean bLocalInstalled = AppCommon.IsAppInstalled(m_Context, taskInfo.strPackageName);

		if (taskInfo.apkFile != null)
		{
			// 先将应用程序删除
			if (AppCommon.IsAppInstalled(m_Context, taskInfo.strPackageName))
			{
				// REPLACE and MERGE_LOCALDISCARD uninstall the local app, which also removes its
				// data. MERGE_LOCALRESERVE keeps the install and marks a skip.
				switch (taskInfo.eMode)
				{
					case REPLACE:
					case MERGE_LOCALDISCARD:
						/*此处一定要break, 删除本地安装包后, 会将数据一并删除*/

						AppCommon.UninstallApp(m_Context, taskInfo.strPackageName);
						break;
					case MERGE_LOCALRESERVE:
						/*包存在, 数据也算存在*/
						/*此处不删除本地包*/

						eResult	= DATA_SET_RESULT.SUCCESS_SKIP_LOCAL_FILE;
						break;
					default:
						AST(false);
				}
			}

			// A skip returns at once. So when an APK is present and the app is installed,
			// MERGE_LOCALRESERVE restores no data either.
			if (eResult == DATA_SET_RESULT.SUCCESS_SKIP_LOCAL_FILE)
				return eResult;

			// The -r flag lets pm reinstall over an existing package. The path is single-quoted
			// for the shell.
			String strCommond = "pm install -r '"
					+ Helper.CheckAndReplaceEmulatedPath(taskInfo.apkFile.strTempPathFileName) + "'";
			int nRet = Helper.ExeInstallCmd(strCommond);
			// A nonzero exit opens the system package installer instead. startActivity does not
			// wait for it, so eResult stays SUCCESS and the data step still runs.
			if (0 != nRet)
			{
				File file = new File(taskInfo.apkFile.strTempPathFileName);
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				m_Context.startActivity(intent);
			}
		}

		if (taskInfo.dataFile != null)
		{
			// Only MERGE_LOCALRESERVE skips data, and only when the app was installed before this
			// call. Because of the early return above, this case is reached only when the task has
			// no APK.
			switch (taskInfo.eMode)
			{
				case REPLACE:
				case MERGE_LOCALDISCARD:
					break;
				case MERGE_LOCALRESERVE:
					if (bLocalInstalled)
						eResult	= DATA_SET_RESULT.SUCCESS_SKIP_LOCAL_FILE;
					break;
				default:
					AST(false);
			}

			if (eResult == DATA_SET_RESULT.SUCCESS)
			{
				// Existing app data is cleared before the archive is unpacked over it.
				AppCommon.ClearAppData(taskInfo.strPackageName);

				String strFileDir = m_Context.getFilesDir().getAbsolutePath();
				String strBusyBoxPath = "\"" + strFileDir + "/busybox\"";
				String strRestorePath = "\"" + strFileDir + "/restore\"";
				// -1 means no uid was found. This happens when the package is not installed, for
				// example because the install above failed or there was no APK. It leads to FAIL.
				int uid = -1;
				try
				{
					ApplicationInfo ai = m_Context.getPackageManager().getApplicationInfo(taskInfo.strPackageName, PackageManager.GET_ACTIVITIES);
					if (ai != null)
					{
						uid = ai.uid;
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
				if(uid == -1)
				{
					eResult = DATA_SET_RESULT.FAIL;
				}
				else
				{
					File file = new File(taskInfo.dataFile.strTempPathFileName);
					int nValue = 0;
					// A missing archive gets a nonzero value. Like any nonzero script result, it
					// yields SUCCESS_EXIST_EXCPETION rather than FAIL.
					if (!file.exists())
					{
						nValue = -2;
					}
					else
					{
						// Two-line root script. First, busybox extracts the gzip tar relative to
						// /, so archive paths land at absolute locations. Second, the restore
						// helper runs with the package name, the uid and the busybox path, e.g.
						// restore com.example.app 10123 busybox.
						StringBuilder sb = new StringBuilder();
						sb.append(strBusyBoxPath).append(" tar zxf ").append("\""
								+ Helper.CheckAndReplaceEmulatedPath(taskInfo.dataFile.strTempPathFileName) + "\"").append(" -C /");
						sb.append("\n");
						sb.append(strRestorePath).append(" ").append(taskInfo.strPackageName).append(" ").append(uid).append(" ").append(strBusyBoxPath);
						nValue = Util.ExeShellCmdByRootForValue(sb.toString());
					}

					if(nValue != 0)
					{
						eResult = DATA_SET_RESULT.SUCCESS_EXIST_EXCPETION;
					}
				}
			}
		}

		return eResult;
	}
}
