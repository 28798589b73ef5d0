/*
 * Copies the current launcher's databases directory out of its private data folder with a root
 * busybox cp, opens the first launcher*.db found in the copy, and reads the desktop layout from
 * its favorites table. OpenLauncherData must run first, because every query uses the m_DB it
 * opens. QueryScreenParaData keeps the actual screen numbers in m_arrScreenValue, and QueryAppInfo
 * and QueryFolderInfo remap screen values through the array passed to them. QueryAppInfo closes
 * m_DB when done, so QueryFolderInfo and QueryScreenParaData must be called before it.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl;

import android.content.Context;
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
 * 三星手机获取桌面数据
 */
public class RomSamsungGet extends LauncherGet
{
	public RomSamsungGet(Context context, String launcherDBPath, String busyBoxPath)
	{
		super(context, launcherDBPath, busyBoxPath);
	}
	@Override
	public void OpenLauncherData() throws Exception
	{
		String strLauncherPackageName = Helper.GetCurLauncherPackageName(m_Context);

		// Deleting the previous copy first means the scan below only sees files from this copy; a
		// failed delete aborts with a bare Exception.
		if (!LauncherCommon.DeleteDirectory(m_strLauncherDBPath + "databases/"))
			throw new Exception();

		//通过root将桌面数据库复制到本地目录
		int nResult = Util.ExeShellCmdByRootForValue(m_strBusyBoxPath + " cp -r /data/data/" + strLauncherPackageName +"/databases/ " + m_strLauncherDBPath);
		// Any nonzero exit status aborts. cp -r of the databases/ directory into
		// m_strLauncherDBPath recreates it as m_strLauncherDBPath + databases/, which is where the
		// scan looks.
		if(nResult != 0)
		{
			throw new Exception();
		}

		File fileRoot = new File(m_strLauncherDBPath + "databases/");
		File[] arrFile = fileRoot.listFiles();
		// Takes the first name that starts with launcher and ends with .db, in whatever order
		// listFiles returns; launcher.db would match, launcher.db-journal would not.
		for(int i = 0; i < arrFile.length; i++)
		{
			String strTemp = arrFile[i].getName();
			if(strTemp.startsWith("launcher")&&(strTemp.endsWith(".db")))
			{
				m_strDBName = strTemp;
				Lg.i("dbName=>" + m_strDBName);
				break;
			}
		}

		if(m_strDBName == null)
		{
			throw new Exception();
		}

		// Opens the copied file under the local directory rather than the launcher's own path.
		m_DB = SQLiteDatabase.openOrCreateDatabase(m_strLauncherDBPath + "databases/" + m_strDBName, null);

		if(m_DB == null)
		{
			throw new Exception();
		}
	}
	@Override
	public void QueryScreenParaData()
	{
		int i = 0;
		Lg.i("SAMSUNG ROM");
		String screenCountsql = "select screen from favorites where screen>=0 and container = -100 group by screen";
		String cellXCountsql = "select cellX from favorites where cellX>=0 and container!=-101 and container<0 group by cellX";
		String cellYCountsql = "select cellY from favorites where cellY>=0 and container!=-101 and container<0 group by cellY";

		Cursor cursor1 = m_DB.rawQuery(screenCountsql, null);

		// The count is the number of distinct screens, and the array holds the actual screen
		// numbers in query order: screens {0, 2, 5} give count 3 and values [0, 2, 5]. With no
		// matching rows the count is 0 and the array is empty.
		m_nScreenCount = cursor1.getCount();
		m_arrScreenValue = new int[m_nScreenCount];
		while(cursor1.moveToNext())
		{
			m_arrScreenValue[i] = cursor1.getInt(0);
			i++;
		}
		if(cursor1 != null)
			cursor1.close();

		int nMaxNumber = 0;
		int nTemp;
		Cursor cursor2 = m_DB.rawQuery(cellXCountsql, null);
		while(cursor2.moveToNext())
		{
			nTemp = cursor2.getInt(0);
			if(nMaxNumber < nTemp)
				nMaxNumber = nTemp;
		}
		if(cursor2 != null)
			cursor2.close();
		// Grid width is the largest cellX plus one among rows with a negative container other than
		// -101, e.g. cellX values {0, 1, 3} give 4.
		m_nCellXCount = nMaxNumber+1;
		Cursor cursor3 = m_DB.rawQuery(cellYCountsql, null);
		nMaxNumber = 0;
		while(cursor3.moveToNext())
		{
			nTemp = cursor3.getInt(0);
			if(nMaxNumber < nTemp)
				nMaxNumber = nTemp;
		}
		if(cursor3 != null)
			cursor3.close();

		m_nCellYCount = nMaxNumber+1;

		// Both grid dimensions are raised to at least 4, which also covers an empty table, where
		// each would be 1.
		if(m_nCellXCount < 4)
			m_nCellXCount = 4;
		if(m_nCellYCount < 4)
			m_nCellYCount = 4;

		Lg.d("screenCount=" + m_nScreenCount);
		for(int j = 0; j < m_arrScreenValue.length; j++)
		{
			Lg.d("screenValue[" + j + "]=" + m_arrScreenValue[j]);
		}
		Lg.d("cellXCount=" + m_nCellXCount);
		Lg.d("cellYCount=" + m_nCellYCount);
	}
	@Override
	public List<DesktopCommon.DesktopAppInfo> QueryAppInfo(int[] arrScreenValue, boolean bIsSkipSysApp)
	{
		// Rows with a null title are still read; their name is filled in from the package name
		// further down.
		String sql = "select title,intent,container,screen,cellX,cellY,spanX,spanY from favorites where intent not null";
		Cursor cursor; 
		List<DesktopCommon.DesktopAppInfo> listAppInfo = new ArrayListEx<>();

		cursor = m_DB.rawQuery(sql, null);
		while(cursor.moveToNext())
		{
			String appName = cursor.getString(0);
			String intentStr = cursor.getString(1);
			int container = cursor.getInt(2);
			int screen = cursor.getInt(3);
			int cellX = cursor.getInt(4);
			int cellY = cursor.getInt(5);
			int spanX = cursor.getInt(6);
			int spanY = cursor.getInt(7);

			DesktopCommon.DesktopAppInfo location = new DesktopCommon.DesktopAppInfo();
			location.nParentFolderCtnID = container;
			location.strPkgName = LauncherCommon.SplitPackageName(intentStr);
			location.strActivityName = LauncherCommon.SplitActivity(intentStr);

			// Only container -100 rows have their screen remapped through arrScreenValue, normally
			// the array from QueryScreenParaData; items elsewhere keep the raw value.
			if(container == -100)
				location.nScreen = LauncherCommon.SwapScreenData(screen, arrScreenValue);
			else
				location.nScreen = screen;

			if (appName == null)
				appName = LauncherCommon.GetAppNameByPackageName(m_Context,location.strPkgName);
			location.strAppName = appName;
			location.nCellX = cellX;
			location.nCellY = cellY;
			location.nSpanX = spanX;
			location.nSpanY = spanY;

			IS_SYSTEM_APP eIsSysApp = IS_SYSTEM_APP.NO;
			try
			{
				// The lookup supplies the version name and the FLAG_SYSTEM test; a package the
				// manager can't find is logged and marked EXCEPTION, leaving strAppVersion unset.
				PackageInfo tempInfo = m_PackageMgr.getPackageInfo(location.strPkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
				location.strAppVersion = tempInfo.versionName;
				if ((tempInfo.applicationInfo.flags & tempInfo.applicationInfo.FLAG_SYSTEM) != 0)
					eIsSysApp = IS_SYSTEM_APP.YES;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Lg.e(e);
				eIsSysApp = IS_SYSTEM_APP.EXCEPTION;
			}

			// With skipping on, both system apps and packages that could not be looked up are
			// dropped; with it off, every row is kept.
			if (bIsSkipSysApp)
			{
				if (eIsSysApp == IS_SYSTEM_APP.YES)
					continue;
				if (eIsSysApp == IS_SYSTEM_APP.EXCEPTION)
					continue;
			}

			// For container -101 rows the screen value is stored as nCellX, overwriting the cellX
			// read from the row; this runs only for rows that passed the skip check.
			if(container == -101)
				location.nCellX = screen;

			listAppInfo.add(location);
		}

		for(int i = 0; i < listAppInfo.size(); i++)
		{
			Lg.d("appLocation: appName=>" + listAppInfo.get(i).strAppName + 
					" container=>" + listAppInfo.get(i).nParentFolderCtnID + 
					" pkgName=>" + listAppInfo.get(i).strPkgName + 
					" activity=>" + listAppInfo.get(i).strActivityName + 
					" screen=>" + listAppInfo.get(i).nScreen + 
					" cellX=>" + listAppInfo.get(i).nCellX +
					" cellY=>" + listAppInfo.get(i).nCellY);
		}

		if(cursor != null)
			cursor.close();
		// This closes the shared database, so no query may run on this object afterwards.
		m_DB.close();

		return listAppInfo;
	}
	@Override
	public List<DesktopCommon.DesktopFolderInfo> QueryFolderInfo(int[] arrScreenValue)
	{
		List<DesktopCommon.DesktopFolderInfo> folderList = new ArrayListEx<>();
		m_listBelowFolderID = new ArrayListEx<>();

		// Each distinct non-negative container value is taken as a folder's _id, and the folder's
		// own row gives its position.
		String sql = "select container from favorites where container>=0 group by container";
		Cursor cursor, cursor2;

		cursor = m_DB.rawQuery(sql,null);
		while(cursor.moveToNext())
		{
			int containerID = cursor.getInt(0);

			String sql2 = "select container,screen,cellX,cellY from favorites where _id='"+containerID+"'";
			cursor2 = m_DB.rawQuery(sql2, null);
			// A container id with no matching _id row yields no folder entry.
			if(cursor2.moveToFirst())
			{
				int containter = cursor2.getInt(0);
				int screen = cursor2.getInt(1);
				int cellX = cursor2.getInt(2);
				int cellY = cursor2.getInt(3);

				// Folders under container -101 are recorded in m_listBelowFolderID and, as in
				// QueryAppInfo, take their screen value as cellX; their nScreen stays raw, while
				// every other folder has its screen remapped through arrScreenValue.
				if(containter == -101)
				{
					m_listBelowFolderID.add(containerID);
					cellX = screen;
				}

				Lg.d("FolderPara: containerID=>" + containerID + "container=>" + containter + " screen=>" + screen + 
						" cellX=>" + cellX + " cellY=>" + cellY);

				DesktopCommon.DesktopFolderInfo folder = new DesktopCommon.DesktopFolderInfo();
				folder.nContainerID = containerID;
				if(containter != -101)
					folder.nScreen = LauncherCommon.SwapScreenData(screen, arrScreenValue);
				else
					folder.nScreen = screen;
				folder.nCellX = cellX;
				folder.nCellY = cellY;
				folderList.add(folder);
			}
			if(cursor2 != null)
				cursor2.close();
		}

		if(cursor != null)
			cursor.close();
		for(int j = 0; j < m_listBelowFolderID.size();j++)
		{
			Lg.d("listBelowFolderID[" + j +"]="+String.valueOf(m_listBelowFolderID.get(j)));
		}
		return folderList;
	}
}
