/*
 * Builds the launcher layout of a CoollifeOS device from a copy of the current launcher's
 * database. OpenLauncherData copies that launcher's databases directory into m_strLauncherDBPath
 * with a root busybox cp, then opens the first launcher*.db it finds as m_DB. QueryScreenParaData
 * reads the screen count from the simplestorage table and fixes the grid at 4x4. QueryFolderInfo
 * and QueryAppInfo turn favorites rows into folder and app records. QueryAppInfo closes m_DB when
 * it finishes, so QueryFolderInfo has to run before it.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.LauncherCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.LauncherGet;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.util.List;

/**
 * CoollifeOS ROM 对应的启动器数据获取方案
 */
public class RomCoollifeOSGet extends LauncherGet
{
	public RomCoollifeOSGet(Context context,String launcherDBPath,String busyBoxPath)
	{
		super(context,launcherDBPath,busyBoxPath);
	}

	// 复制并打开启动器数据库
	@Override
	public void OpenLauncherData() throws Exception
	{
		//获取当前启动器包名
		String strLauncherPackageName = Helper.GetCurLauncherPackageName(m_Context);

		// The old copy is removed first so that the file scan below only sees files from this
		// copy; a failed delete aborts with an exception.
		if(!LauncherCommon.DeleteDirectory(m_strLauncherDBPath + "databases/"))
			throw new Exception();

		// Root is needed because another package's private data directory is read; any non-zero
		// exit code from the shell command aborts.
		if (Util.ExeShellCmdByRootForValue(m_strBusyBoxPath + " cp -r /data/data/" + strLauncherPackageName + "/databases/ " + m_strLauncherDBPath) != 0)
			throw new Exception();

		// The first name that starts with "launcher" and ends with ".db" wins, in whatever order
		// listFiles returns. For example, launcher.db matches but launcher.db-journal does not.
		File[] fs = new File(m_strLauncherDBPath + "databases/").listFiles();
		for (int i = 0; i < fs.length; i++)
		{
			String strTemp = fs[i].getName();
			// 获取官方启动器数据库文件名称
			if (strTemp.startsWith("launcher") && strTemp.endsWith(".db"))
			{
				m_strDBName = strTemp;
				Lg.i("dbName=>" + m_strDBName);
				break;
			}
		}
		// No matching database file means there is no layout to read, so the open fails.
		if (m_strDBName == null)
			throw new Exception();

		// 获取启动器数据
		m_DB = SQLiteDatabase.openOrCreateDatabase(m_strLauncherDBPath + "databases/" + m_strDBName,null);

		if (m_DB == null)
			throw new Exception();
	}

	// 获取Rom官方桌面(CoollifeOS)对应的启动器桌面信息的屏数和格子数信息
	@Override
	public void QueryScreenParaData()
	{
		Lg.i("CoollifeOS ROM");

		// Rom官方启动器获取屏数信息查询语句
		String screenCountsql = "select value from simplestorage where key='screenCount'";

		// Only the first row of the value column is used as the screen count.
		Cursor cursor = m_DB.rawQuery(screenCountsql, null);
		cursor.moveToFirst();
		m_nScreenCount = cursor.getInt(cursor.getColumnIndex("value"));

		// Screens map to themselves. For example, a screenCount of 3 gives {0,1,2}.
		m_arrScreenValue = new int[m_nScreenCount];
		for (int i = 0; i < m_arrScreenValue.length; i++)
		{
			m_arrScreenValue[i] = i;
		}

		if(cursor != null)
			cursor.close();

		// The grid size is not read from the database; it is always 4 columns by 4 rows.
		m_nCellXCount = 4;
		m_nCellYCount = 4;

		Lg.w("screenCount="+ m_nScreenCount);
		for (int i = 0; i < m_arrScreenValue.length; i++)
			Lg.w("screenValue["+i+"]="+ m_arrScreenValue[i]);
		Lg.w("cellXCount="+ m_nCellXCount);
		Lg.w("cellYCount="+ m_nCellYCount);
	}


	@Override
	public List<DesktopCommon.DesktopAppInfo> QueryAppInfo(int[] arrScreenValue,boolean bIsSkipSysApp)
	{
		// The column order here fixes the getInt/getString indexes read below. Only rows with an
		// intent become app entries.
		String sql="select title,intent,container,screen,cellX,cellY,spanX,spanY from favorites where intent not null";

		List<DesktopCommon.DesktopAppInfo> listAppInfo=new ArrayListEx<DesktopCommon.DesktopAppInfo>();

		String appName;
		String intentStr;
		int container;
		int screen;
		int cellX;
		int cellY;
		int spanX;
		int spanY;

		// 布局参数
		DesktopCommon.DesktopAppInfo location;
		IS_SYSTEM_APP eIsSysApp;

		//查询游标
		Cursor cursor=m_DB.rawQuery(sql,null);
		while (cursor.moveToNext())
		{
			// 获取附属信息
			appName=cursor.getString(0);
			intentStr=cursor.getString(1);
			container=cursor.getInt(2);
			screen=cursor.getInt(3);
			cellX=cursor.getInt(4);
			cellY=cursor.getInt(5);
			spanX=cursor.getInt(6);
			spanY=cursor.getInt(7);

			location=new DesktopCommon.DesktopAppInfo();
			location.nParentFolderCtnID=container;
			location.strPkgName= LauncherCommon.SplitPackageName(intentStr);
			location.strActivityName=LauncherCommon.SplitActivity(intentStr);

			// Only container -100 rows have their screen passed through SwapScreenData with
			// arrScreenValue; rows in a folder or in container -101 keep the raw value.
			if(container==-100)
				location.nScreen=LauncherCommon.SwapScreenData(screen,arrScreenValue);
			else
				location.nScreen=screen;

			// A null title falls back to the label looked up from the package name.
			if(appName==null)
				appName=LauncherCommon.GetAppNameByPackageName(m_Context,location.strPkgName);

			location.strAppName=appName;
			location.nCellX=cellX;
			location.nCellY=cellY;
			location.nSpanX=spanX;
			location.nSpanY=spanY;

			eIsSysApp= LauncherGet.IS_SYSTEM_APP.NO;
			try
			{
				// A package that can't be resolved throws NameNotFoundException, which is recorded
				// as EXCEPTION rather than stopping the loop.
				PackageInfo tempInfo=m_PackageMgr.getPackageInfo(location.strPkgName,PackageManager.GET_UNINSTALLED_PACKAGES);
				location.strAppVersion=tempInfo.versionName;
				if((tempInfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)!=0)
					eIsSysApp= LauncherGet.IS_SYSTEM_APP.YES;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Lg.e(e);
				eIsSysApp= LauncherGet.IS_SYSTEM_APP.EXCEPTION;
			}

			// When skipping, unresolved packages are dropped together with system ones. This
			// happens before the -101 adjustment below.
			if (bIsSkipSysApp
					&& (eIsSysApp == LauncherGet.IS_SYSTEM_APP.YES || eIsSysApp == LauncherGet.IS_SYSTEM_APP.EXCEPTION))
			{
				continue;
			}

			// For container -101, screens 3 and 4 move down by one, and cellX is set to that same
			// number. For example, screen 4 gives nScreen 3 and nCellX 3, while other screens keep
			// their stored values.
			if(container==-101)
			{
				if(screen==3||screen==4)
				{
					//取原屏数，第三屏为第二屏，第四屏为第三屏
					location.nScreen=screen-1;
					location.nCellX=screen-1;
				}
			}

			listAppInfo.add(location);
		}

		for(int i=0;i<listAppInfo.size();i++)
			Lg.w("appLocation: appName=>"+listAppInfo.get(i).strAppName+
					" container=>"+listAppInfo.get(i).nParentFolderCtnID+
					" pkgName=>"+listAppInfo.get(i).strPkgName+
					" activity=>"+listAppInfo.get(i).strActivityName+
					" screen=>"+listAppInfo.get(i).nScreen+
					" cellX=>"+listAppInfo.get(i).nCellX+
					" cellY=>"+listAppInfo.get(i).nCellY);

		if(cursor != null)
			cursor.close();

		// m_DB is closed here, so later queries on this object need the database opened again.
		m_DB.close();

		return listAppInfo;
	}


	@Override
	public List<DesktopCommon.DesktopFolderInfo> QueryFolderInfo(int[] arrScreenValue)
	{
		List<DesktopCommon.DesktopFolderInfo> folderList=new ArrayListEx<DesktopCommon.DesktopFolderInfo>();
		// The list is rebuilt on each call and filled only with folders that sit in container
		// -101.
		m_listBelowFolderID=new ArrayListEx<Integer>();

		DesktopCommon.DesktopFolderInfo folder;

		// Each distinct container id of 0 or more is a folder id. The folder's own row is the one
		// whose _id equals that id.
		String sql="select container from favorites where container>=0 group by container";

		Cursor cursor=m_DB.rawQuery(sql,null);

		while (cursor.moveToNext())
		{
			int containerID=cursor.getInt(0);

			String sql2="select container,screen,cellX,cellY from favorites where _id='"+containerID+"'";

			Cursor cursor2=m_DB.rawQuery(sql2,null);
			// If no row has that _id, the container is skipped and no folder is added.
			if(cursor2.moveToFirst())
			{
				int containter=cursor2.getInt(0);
				int screen=cursor2.getInt(1);
				int cellX=cursor2.getInt(2);
				int cellY=cursor2.getInt(3);

				Lg.w("FolderPara: containerID=>"+containerID
						+"containter=>"+containter
						+" screen=>"+screen
						+" cellX=>"+cellX
						+" cellY=>"+cellY);

				if (containter == -101)
					m_listBelowFolderID.add(containerID);

				folder=new DesktopCommon.DesktopFolderInfo();
				folder.nContainerID=containerID;

				// This uses the same screen rules as the apps: SwapScreenData for all containers
				// except -101, where screens 3 and 4 shift down and cellX takes the shifted value.
				if (containter != -101)
					folder.nScreen = LauncherCommon.SwapScreenData(screen, arrScreenValue);
				else
				{
					folder.nScreen=screen;
					if (screen == 3 || screen == 4)
					{
						//取原屏数，第三屏为第二屏，第四屏为第三屏
						folder.nScreen = screen - 1;
						cellX = screen - 1;
					}
				}
				folder.nCellX=cellX;
				folder.nCellY=cellY;

				folderList.add(folder);
			}
			// The inner cursor is closed on every pass, whether or not a row was found.
			if(cursor2 != null)
				cursor2.close();
		}

		if(cursor != null)
			cursor.close();

		for (int i = 0; i < m_listBelowFolderID.size(); i++)
			Lg.w("listBelowFolderID[" + i + "]=" + String.valueOf(m_listBelowFolderID.get(i)));

		return folderList;
	}
}
