/*
 * Builds the launcher layout of a FuntouchOS device from a copy of the current launcher's
 * database. OpenLauncherData copies that launcher's databases directory with a root busybox cp and
 * opens the first launcher*.db found as m_DB. QueryScreenParaData takes the screen ids from the
 * screens table and works out the grid size from the largest cellX and cellY used, with a floor of
 * 4x4. QueryFolderInfo and QueryAppInfo map favorites rows to folder and app records. Because
 * QueryAppInfo closes m_DB, folder info has to be queried first.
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
 * FuntouchOS ROM 对应的启动器数据获取方案
 */
public class RomFuntouchOSGet extends LauncherGet
{
	public RomFuntouchOSGet(Context context,String launcherDBPath,String busyBoxPath)
	{
		super(context,launcherDBPath,busyBoxPath);
	}

	// 复制并打开启动器数据库
	@Override
	public void OpenLauncherData() throws Exception
	{
		//获取当前启动器包名
		String strLauncherPackageName = Helper.GetCurLauncherPackageName(m_Context);

		// Clearing the previous copy keeps stale files out of the launcher*.db scan; a failed
		// delete aborts.
		if(!LauncherCommon.DeleteDirectory(m_strLauncherDBPath + "databases/"))
			throw new Exception();

		// Reading another package's data directory needs root; any non-zero exit code throws.
		if (Util.ExeShellCmdByRootForValue(m_strBusyBoxPath + " cp -r /data/data/" + strLauncherPackageName + "/databases/ " + m_strLauncherDBPath) != 0)
			throw new Exception();

		// The scan takes the first file, in listFiles order, that starts with "launcher" and ends
		// with ".db". For example, launcher.db is accepted and launcher.db-journal is not.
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
		if (m_strDBName == null)
			throw new Exception();

		// 获取启动器数据
		m_DB = SQLiteDatabase.openOrCreateDatabase(m_strLauncherDBPath + "databases/" + m_strDBName,null);

		if (m_DB == null)
			throw new Exception();
	}

	// 获取Rom官方桌面(Fun Touch OS)对应的启动器桌面信息的屏数和格子数信息
	@Override
	public void QueryScreenParaData()
	{
		Lg.i("FuntouchOS ROM");

		//步步高启动器获取屏数信息查询语句
		String screenCountsql = "select _id from screens";
		//步步高启动器获取Cellx列数查询语句
		String cellXCountsql = "select cellX from favorites where cellX>=0 and container!=-101 and container<0 " +
				"group by cellX";
		//步步高启动器获取Celly行数查询语句
		String cellYCountsql = "select cellY from favorites where cellY>=0 and container!=-101 and container<0 " +
				"group by cellY";

		// 根据数据库内容判断屏数、格子数
		Cursor cursor = m_DB.rawQuery(screenCountsql, null);

		// The screen count is the number of rows, and m_arrScreenValue keeps each _id in cursor
		// order. For example, ids 5 and 7 give a count of 2 and the values {5,7}.
		m_nScreenCount = cursor.getCount();
		m_arrScreenValue = new int[m_nScreenCount];

		for (int i = 0; cursor.moveToNext(); i++)
		{
			m_arrScreenValue[i] = cursor.getInt(0);
		}

		if(cursor != null)
			cursor.close();

		// 计算Cellx
		Cursor cursor2=m_DB.rawQuery(cellXCountsql,null);

		// The column count is the largest cellX among rows whose container is below 0 and not
		// -101, plus one. For example, values 0 to 3 give 4; no rows give 0+1.
		int temp=0;
		int cellXCount=0;
		while (cursor2.moveToNext())
		{
			//获取的Cellx列数比实际列数下标少1
			temp=cursor2.getInt(0);
			if(cellXCount<temp)
				cellXCount=temp;
		}

		if(cursor2 != null)
			cursor2.close();

		m_nCellXCount=cellXCount+1;

		// 计算Celly
		Cursor cursor3=m_DB.rawQuery(cellYCountsql,null);

		// The row count is worked out the same way as the column count, from cellY.
		temp=0;
		int cellYCount=0;
		while (cursor3.moveToNext())
		{
			//获取的Celly行数比实际行数下标少1
			temp=cursor3.getInt(0);
			if(cellYCount<temp)
				cellYCount=temp;
		}

		if(cursor3 != null)
			cursor3.close();

		// The floor below then raises small grids. For example, a largest cellY of 1 gives 2,
		// which becomes 4; a largest of 5 gives 6, which stays.
		m_nCellYCount=cellYCount+1;

		// 行列数至少按4*4布局计算
		if(m_nCellXCount<4)
			m_nCellXCount=4;
		if(m_nCellYCount<4)
			m_nCellYCount=4;

		Lg.d("screenCount="+ m_nScreenCount);
		for (int i = 0; i < m_arrScreenValue.length; i++)
			Lg.d("screenValue["+i+"]="+ m_arrScreenValue[i]);
		Lg.d("cellXCount="+ m_nCellXCount);
		Lg.d("cellYCount="+ m_nCellYCount);
	}


	@Override
	public List<DesktopCommon.DesktopAppInfo> QueryAppInfo(int[] arrScreenValue,boolean bIsSkipSysApp)
	{
		// Rows are read only when both the title and the intent are present, so no name lookup by
		// package is needed. The column order fixes the cursor indexes used below.
		String sql="select title,intent,container,screen,cellX,cellY,spanX,spanY from favorites where title not null" +
				" and intent not null";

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
			location.strAppName=appName;
			location.nParentFolderCtnID=container;
			// The package and activity are parsed with the FuntouchOS-specific split helpers
			// rather than the generic ones.
			location.strPkgName= LauncherCommon.SplitFuntouchOSPackageName(intentStr);
			location.strActivityName=LauncherCommon.SplitFuntouchOSActivity(intentStr);

			// Only container -100 rows are remapped through SwapScreenData with arrScreenValue;
			// folder rows keep their raw screen value.
			if(container==-100)                     //当容器属性值为-100时，是应用安装在屏幕桌面上。screen为应用所在屏幕数
				location.nScreen=LauncherCommon.SwapScreenData(screen,arrScreenValue);
			else
				location.nScreen=screen;
			location.nCellX=cellX;                  //cellX,cellY为应用的位置所在
			location.nCellY=cellY;
			location.nSpanX=spanX;
			location.nSpanY=spanY;

			eIsSysApp= LauncherGet.IS_SYSTEM_APP.NO;
			try
			{
				// An unresolved package is marked EXCEPTION instead of failing the whole query.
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

			// 不备份系统应用
			if (bIsSkipSysApp
					&& (eIsSysApp == LauncherGet.IS_SYSTEM_APP.YES || eIsSysApp == LauncherGet.IS_SYSTEM_APP.EXCEPTION))
			{
				continue;
			}

			// This runs after the skip check and overrides the screen set above.
			if(container==-101)                     //当容器属性值为-101时，直接取CellX值作为屏幕值
				location.nScreen=cellX;

			listAppInfo.add(location);
		}

		for(int i=0;i<listAppInfo.size();i++)
			Lg.d("appLocation: appName=>"+listAppInfo.get(i).strAppName+
					" container=>"+listAppInfo.get(i).nParentFolderCtnID+
					" pkgName=>"+listAppInfo.get(i).strPkgName+
					" activity=>"+listAppInfo.get(i).strActivityName+
					" screen=>"+listAppInfo.get(i).nScreen+
					" cellX=>"+listAppInfo.get(i).nCellX+
					" cellY=>"+listAppInfo.get(i).nCellY);

		if(cursor != null)
			cursor.close();

		// m_DB is closed after the app pass, which is why QueryFolderInfo must come first.
		m_DB.close();

		return listAppInfo;
	}


	@Override
	public List<DesktopCommon.DesktopFolderInfo> QueryFolderInfo(int[] arrScreenValue)
	{
		List<DesktopCommon.DesktopFolderInfo> folderList=new ArrayListEx<DesktopCommon.DesktopFolderInfo>();
		// The list is reset on each call and gathers the ids of folders whose own container is
		// -101.
		m_listBelowFolderID=new ArrayListEx<Integer>();

		DesktopCommon.DesktopFolderInfo folder;

		// Every distinct container of 0 or more is a folder id, and its own row is found by
		// matching _id.
		String sql="select container from favorites where container>=0 group by container";

		Cursor cursor=m_DB.rawQuery(sql,null);

		while (cursor.moveToNext())
		{
			int containerID=cursor.getInt(0);               //因为容器属性值，其实就是文件夹，所以我们先找到它对应的文件夹

			String sql2="select container,screen,cellX,cellY from favorites where _id='"+containerID+"'";      //按容器ID查找文件夹自身的位置信息

			Cursor cursor2=m_DB.rawQuery(sql2,null);
			// A container id with no matching row yields no folder.
			if(cursor2.moveToFirst())
			{
				int containter=cursor2.getInt(0);
				int screen=cursor2.getInt(1);
				int cellX=cursor2.getInt(2);
				int cellY=cursor2.getInt(3);

				if (containter == -101)
					m_listBelowFolderID.add(containerID);

				folder=new DesktopCommon.DesktopFolderInfo();
				folder.nContainerID=containerID;

				// This matches the app rules: SwapScreenData for ordinary containers, while for
				// -101 the folder's cellX becomes its screen and also stays as its cellX.
				if (containter != -101)
					folder.nScreen = LauncherCommon.SwapScreenData(screen, arrScreenValue);
				else
					folder.nScreen=cellX;
				folder.nCellX=cellX;
				folder.nCellY=cellY;

				Lg.i("FolderPara: containerID=>"+folder.nContainerID
						+"containter=>"+containter
						+" screen=>"+folder.nScreen
						+" cellX=>"+folder.nCellX
						+" cellY=>"+folder.nCellY);

				folderList.add(folder);
			}
			// The per-folder cursor is closed on every iteration.
			if(cursor2 != null)
				cursor2.close();
		}

		if(cursor != null)
			cursor.close();

		for (int i = 0; i < m_listBelowFolderID.size(); i++)
			Lg.d("listBelowFolderID[" + i + "]=" + String.valueOf(m_listBelowFolderID.get(i)));

		return folderList;
	}
}
