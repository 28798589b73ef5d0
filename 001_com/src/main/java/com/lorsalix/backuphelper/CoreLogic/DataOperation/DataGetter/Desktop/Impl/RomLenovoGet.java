/*
 * Reads a Lenovo launcher's home-screen layout from a root-made copy of its SQLite database.
 * OpenLauncherData must run first: it copies the launcher's databases folder into
 * m_strLauncherDBPath and opens the launcher*.db it finds there as m_DB. QueryScreenParaData then
 * fills the screen list and grid size in the inherited fields. QueryAppInfo and QueryFolderInfo
 * take a screen array, like the one stored in m_arrScreenValue, and pass it to
 * LauncherCommon.SwapScreenData with each raw screen number. QueryAppInfo closes m_DB, so
 * QueryFolderInfo has to be called before it.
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
 * Lenovo variant of LauncherGet: screens are taken only from desktop items, and only 1x1 items are
 * read as apps.
 */
public class RomLenovoGet extends LauncherGet {
	public RomLenovoGet(Context context, String strLauncherDBPath, String strBusyBoxPath) {
		super(context, strLauncherDBPath, strBusyBoxPath);
	}
	
    @Override
    public void OpenLauncherData() throws Exception {
    	// 第一步 将数据库文件移到当前私有目录
    	String strLauncherPackageName = Helper.GetCurLauncherPackageName(m_Context);
    	// Removes any earlier copy first, so cp -r puts a fresh databases folder in place; a
    	// failed delete aborts with a bare Exception before anything is copied.
    	if(!LauncherCommon.DeleteDirectory(m_strLauncherDBPath+"databases/"))
        {
            throw new Exception();
        }
    	String strCmd="";
        // The path is joined by plain concatenation, so m_strLauncherDBPath must end with a
        // separator; the copy then lands at m_strLauncherDBPath + "databases/", which the lines
        // below read. Any nonzero exit status of the root shell command aborts.
        strCmd = m_strBusyBoxPath + " cp -r /data/data/" + strLauncherPackageName + "/databases/ "+ m_strLauncherDBPath;
        if(Util.ExeShellCmdByRootForValue(strCmd) != 0)
        {
            throw new Exception();
        }

        // 第二部 从移动后的私有目录访问数据库文件
        File f = new File(m_strLauncherDBPath + "databases/");
        File[] fs = f.listFiles();
        // Takes the first name that starts with "launcher" and ends in ".db"; a file such as
        // launcher.db-journal fails the suffix test. If several names match, the order listFiles
        // returns decides.
        for(int i =0; i < fs.length; i++) {
            String tmp = (fs[i]).getName();
            if(tmp.startsWith("launcher") && tmp.endsWith(".db")) {
            	m_strDBName = tmp;
                Lg.i("dbName=>" + m_strDBName);
                break;
            }
        } 
        if(m_strDBName == null) {
        	throw new Exception();
        }
        // Opens the copied file, not the launcher's own, so reads here do not touch the running
        // launcher's database.
        m_DB = SQLiteDatabase.openOrCreateDatabase(m_strLauncherDBPath +"databases/"+ m_strDBName, null);
        if(m_DB == null)
        {
            throw new Exception();
        }
    }
    
	@Override
	public void QueryScreenParaData() {
		Lg.i("LENOVO ROM");
		// Screens are counted only from items placed directly on the desktop (container -100).
		// Grid size comes from items in negative containers other than -101, so dock items and
		// folder members (container 0 or more) do not widen it.
		String strScreenCountsql = "select screen from favorites where screen>=0 and container =-100 group by screen";
		String strCellXCountsql = "select cellX from favorites where cellX>=0 and container!=-101 and container<0 group by cellX";
		String strCellYCountsql = "select cellY from favorites where cellY>=0 and container!=-101 and container<0 group by cellY";
		int i = 0;

		// 查询当前总screen个数
		Cursor cur = m_DB.rawQuery(strScreenCountsql, null);
		// The array is sized from getCount before reading, so it holds the distinct screen numbers
		// in the order the grouped query returns them; items on screens 0, 2 and 5 give count 3
		// and [0, 2, 5].
		m_nScreenCount = cur.getCount();
		m_arrScreenValue = new int[m_nScreenCount];		
		while(cur.moveToNext()) {			
			m_arrScreenValue[i++] = cur.getInt(0);
		}
        if(cur != null)
            cur.close();
		
        // 查询当前cellXCount
        cur = m_DB.rawQuery(strCellXCountsql, null);
        int typeValue;
        int max = 0;
        while(cur.moveToNext()) {
        	typeValue = cur.getInt(0);
        	if(max < typeValue)
        		max = typeValue;
        }
        if(cur != null)
            cur.close();
        // Count is highest index plus one, so cells 0..3 give 4. Since max starts at 0, no rows
        // give 1, which the floor below raises to 4.
        m_nCellXCount = max+1;

        // 查询当前cellYCount
        cur = m_DB.rawQuery(strCellYCountsql, null);
        max = 0;
        while(cur.moveToNext()) {
        	typeValue = cur.getInt(0);
        	if(max < typeValue)
        		max = typeValue;
        }
        if(cur != null)
            cur.close();
        m_nCellYCount = max+1;
        
        // 如果当前CellX和CellY小于4，全部认为是4
		if (m_nCellXCount < 4)
			m_nCellXCount = 4;
		if (m_nCellYCount < 4)
			m_nCellYCount = 4;

		Lg.d("screenCount="+m_nScreenCount);
		for(i = 0; i<m_arrScreenValue.length; i++) {
			Lg.d("screenValue["+i+"]="+m_arrScreenValue[i]);
		}
		Lg.d("cellXCount="+m_nCellXCount);
		Lg.d("cellYCount="+m_nCellYCount);
	}

	@Override
	public List<DesktopCommon.DesktopAppInfo> QueryAppInfo(int[] arrScreenValue, boolean bIsSkipSysApp) {	
		int containter = -101;
		int screen = -101;
		int cellX = -101;
		int cellY = -101;
		int spanX = -101;
		int spanY = -101;	
		DesktopCommon.DesktopAppInfo location;
		List<DesktopCommon.DesktopAppInfo> listAppInfo = null;
		
		// Only 1x1 items that have both a title and an intent are read, so widgets and larger
		// items never reach the list.
		String appsql = "select title,intent,container,screen,cellX,cellY,spanX,spanY from favorites where title not null and intent not null "+
						" and spanX==1 and spanY==1";
		
		listAppInfo = new ArrayListEx<DesktopCommon.DesktopAppInfo>();		
		// 查询全部应用
		Cursor cur = m_DB.rawQuery(appsql, null);
		while(cur.moveToNext()) {
			String appName   = cur.getString(0);
			String appIntent = cur.getString(1);
			containter       = cur.getInt(2);
			screen			 = cur.getInt(3);
			cellX            = cur.getInt(4);
			cellY		     = cur.getInt(5);
			spanX            = cur.getInt(6);
			spanY			 = cur.getInt(7);
			location = new DesktopCommon.DesktopAppInfo();
			location.strAppName = appName;
			location.nParentFolderCtnID = containter;
			location.strPkgName = LauncherCommon.SplitPackageName(appIntent);
			location.strActivityName = LauncherCommon.SplitActivity(appIntent);
            // Only desktop items (container -100) have their screen remapped through
            // arrScreenValue; dock items and folder members keep the raw value.
            if(containter == -100)
                location.nScreen = LauncherCommon.SwapScreenData(screen, arrScreenValue);
			else
			    location.nScreen = screen;
			location.nCellX = cellX;
			location.nCellY = cellY;
			location.nSpanX = spanX;
			location.nSpanY = spanY;
			// 如果是系统预装应用，则跳过
            LauncherGet.IS_SYSTEM_APP eIsSysApp = LauncherGet.IS_SYSTEM_APP.NO;
            try {
                // A package that cannot be found is marked EXCEPTION and gets no strAppVersion
                // from here.
                PackageInfo tempInfo = m_PackageMgr.getPackageInfo(location.strPkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
                location.strAppVersion = tempInfo.versionName;    // 版本
                if((tempInfo.applicationInfo.flags & 0x0001) != 0) {   // 系统预装
                    eIsSysApp = LauncherGet.IS_SYSTEM_APP.YES;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Lg.e(e);
                eIsSysApp = LauncherGet.IS_SYSTEM_APP.EXCEPTION;
            }
            // With bIsSkipSysApp set, both system apps and packages not found are dropped; without
            // it every row is kept.
            if(bIsSkipSysApp && (eIsSysApp == LauncherGet.IS_SYSTEM_APP.YES
                    || eIsSysApp == LauncherGet.IS_SYSTEM_APP.EXCEPTION)) {
                continue;
            }
            listAppInfo.add(location);
		}
		// test print
		for(int i = 0; i<listAppInfo.size(); i++) {
			Lg.d("appLocation: appName=>" + listAppInfo.get(i).strAppName
						+ " container=>" +listAppInfo.get(i).nParentFolderCtnID
						+ " pkgName=>" +listAppInfo.get(i).strPkgName
						+ " activity=>" +listAppInfo.get(i).strActivityName
						+ " screen=>" +listAppInfo.get(i).nScreen
						+ " cellX=>" +listAppInfo.get(i).nCellX
						+ " cellY=>" +listAppInfo.get(i).nCellY);
		}		
		if(cur != null)
		    cur.close();
		// Closes m_DB, so every other query on it must run before this method.
		m_DB.close();
		return listAppInfo;
	}

	@Override
	public List<DesktopCommon.DesktopFolderInfo> QueryFolderInfo(int[] arrScreenValue) {
		int containter = -101;
		int screen = -101;
		int cellX = -101;
		int cellY = -101;
		List<DesktopCommon.DesktopFolderInfo> folderList = null;
		DesktopCommon.DesktopFolderInfo folder;
		
		folderList = new ArrayListEx<DesktopCommon.DesktopFolderInfo>();
		m_listBelowFolderID = new ArrayListEx<Integer>();
		// 查询当前container包含的参数，1 获得ID列表  2 对于每个ID去查询它的参数
		String sql1 = "select container from favorites where container>=0 group by container";		
		Cursor cur1 = m_DB.rawQuery(sql1, null);
		while(cur1.moveToNext()) {
			int containerID = cur1.getInt(0);
			String sql2 = "select container,screen,cellX,cellY from favorites where _id='"+containerID+"'";
			Cursor cur2 = m_DB.rawQuery(sql2, null);
			// A folder id with no matching row is skipped and gets no list entry.
			if(cur2.moveToFirst()) {
				// 获取数据				
				containter = cur2.getInt(0);
				screen     = cur2.getInt(1);
				cellX      = cur2.getInt(2);
				cellY      = cur2.getInt(3);
				Lg.d("FolderPara: containerID=>" +containerID	+
					  "container=>" +containter	+
					  " screen=>" +screen	+
					  " cellX=>" +cellX		+
					  " cellY=>" +cellY );
				// 记录位于dock栏(-101)下的文件夹ID
				if(containter == -101) {
					// m_listBelowFolderID is rebuilt on each call and holds only dock folders; a
					// folder row with container -101 and _id 12 adds 12.
					m_listBelowFolderID.add(containerID);
				}
				
				folder = new DesktopCommon.DesktopFolderInfo();
				folder.nContainerID = containerID;
                // The test is != -101, so folders in any non-dock container are remapped; dock
                // folders keep the raw screen value.
                if(containter != -101)
                    folder.nScreen = LauncherCommon.SwapScreenData(screen, arrScreenValue);
				else
				    folder.nScreen = screen;
				folder.nCellX = cellX;
				folder.nCellY = cellY;
				folderList.add(folder);
			}
			if(cur2 != null)
			    cur2.close();
		}
		if(cur1 != null)
		    cur1.close();
		for(int i = 0; i<m_listBelowFolderID.size(); i++) {
			Lg.d("listBelowFolderID["+i+"]="+String.valueOf(m_listBelowFolderID.get(i)));
		}
		return folderList;
	}

}
