/*
 * Reads the current launcher's home-screen layout from a copy of its database so that the layout
 * can be backed up. OpenLauncherData copies the launcher's databases folder as root into
 * m_strLauncherDBPath and opens the first launcher*.db file there in m_DB. QueryScreenParaData
 * fills the screen count and screen values and sets a fixed 4x4 grid. QueryFolderInfo collects
 * folders and m_listBelowFolderID. QueryAppInfo collects shortcuts and then closes m_DB, so it has
 * to be called last.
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

public class RomHtcSenseGet extends LauncherGet {

    public RomHtcSenseGet(Context context, String launcherDBPath, String busyboxPath) {
        super(context, launcherDBPath, busyboxPath);
    }

    @Override
    public void OpenLauncherData() throws Exception
    {
        // The package name decides which app's /data/data databases folder is copied below.
        String strLauncherPackageName = Helper.GetCurLauncherPackageName(m_Context);

        //删除软件内DB文件夹
        if (!LauncherCommon.DeleteDirectory(m_strLauncherDBPath + "databases/")) {
            // A failure to clear the local databases folder stops the open here. Clearing it means
            // the name search below sees only files from this copy, not ones left from an earlier
            // run.
            throw new Exception();
        }

        //拷贝启动器数据库文件到指定的DB专属目录
        int nRet = Util.ExeShellCmdByRootForValue(m_strBusyBoxPath + " cp -r /data/data/"
                + strLauncherPackageName + "/databases/ " + m_strLauncherDBPath);
        // The copy ran as root through the tool at m_strBusyBoxPath, and any nonzero exit code
        // counts as a failure.
        if (nRet != 0)
            throw new Exception();

        //得到DB名字
        File root = new File(m_strLauncherDBPath + "databases/");
        File[] fs = root.listFiles();
        // The first name matching launcher*.db wins. File.listFiles returns names in no set order,
        // so if several files match, which one is picked is not fixed.
        for (int i= 0; i < fs.length; i++) {
            String strTemp = fs[i].getName();
            if (strTemp.startsWith("launcher") && strTemp.endsWith(".db")) {
                m_strDBName = strTemp;
                Lg.i("dbName=>"+m_strDBName);
                break;
            }
        }

        if (m_strDBName == null)
            throw new Exception();

        //打开launcher数据库文件
        m_DB = SQLiteDatabase.openOrCreateDatabase(m_strLauncherDBPath + "databases/" + m_strDBName, null);

        // The database is opened from the local copy, so nothing read here touches the launcher's
        // own files.
        if (m_DB == null) {
            throw new Exception();
        }
    }

    /***
     * 屏幕数取自workspaceConfig的pageCount，网格固定为4x4
     */
    @Override
    public void QueryScreenParaData() {
        Lg.i("HtcSense6.0OS ROM");

        String screenCountsql = "select pageCount from workspaceConfig";

        // Only the first row of workspaceConfig is read. A pageCount of 5 gives m_nScreenCount 5
        // and screen values [0,1,2,3,4].
        Cursor cursor1 =  m_DB.rawQuery(screenCountsql,null);
        cursor1.moveToFirst();
        m_nScreenCount = cursor1.getInt(0);
        m_arrScreenValue = new int[m_nScreenCount];
        for (int i = 0; i < m_arrScreenValue.length; i++) {
            m_arrScreenValue[i] = i;
        }
        if(cursor1 != null){
            cursor1.close();
        }

        // The grid size is fixed here rather than derived from the positions stored in favorites.
        m_nCellXCount = 4;
        m_nCellYCount = 4;

        Lg.i("screenCount=" + m_nScreenCount);
        for (int i = 0; i < m_arrScreenValue.length; i++) {
            Lg.i("screenValue[" + i + "]=" + m_arrScreenValue[i]);
        }
        Lg.i("cellXCount=" + m_nCellXCount);
        Lg.i("cellYCount=" + m_nCellYCount);
    }

    @Override
    public List<DesktopCommon.DesktopAppInfo> QueryAppInfo(int[] arrScreenValue, boolean bIsSkipSysApp) {

        // Rows without an intent are dropped by the query, so every row that is kept can be split
        // into a package and an activity.
        String sql = "select title,intent,container,screen,cellX,cellY,spanX,spanY,itemType from favorites where intent not null";

        List<DesktopCommon.DesktopAppInfo> listAppInfo = new ArrayListEx<DesktopCommon.DesktopAppInfo>();

        Cursor cursor = m_DB.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String appName = cursor.getString(0);
            String intentStr = cursor.getString(1);
            int container = cursor.getInt(2);
            int screen = cursor.getInt(3);
            int cellX = cursor.getInt(4);
            int cellY = cursor.getInt(5);
            int spanX = cursor.getInt(6);
            int spanY = cursor.getInt(7);
            int itemtype = cursor.getInt(8);
            //跳过itemType为3或4的项
            if (itemtype == 3 || itemtype == 4) continue;

            DesktopCommon.DesktopAppInfo location = new DesktopCommon.DesktopAppInfo();
            location.nParentFolderCtnID = container;
            location.strPkgName = LauncherCommon.SplitPackageName(intentStr);
            location.strActivityName = LauncherCommon.SplitActivity(intentStr);

            // Only rows in container -100 have their screen passed through SwapScreenData with
            // arrScreenValue. Rows in other containers keep the raw screen value.
            if (container == -100) {
                location.nScreen = LauncherCommon.SwapScreenData(screen, arrScreenValue);
            } else {
                location.nScreen = screen;
            }

            // When the title is null, the name is looked up from the package instead.
            if(null != appName){
                location.strAppName = appName;
            }else{
               location.strAppName  = LauncherCommon.GetAppNameByPackageName(m_Context, location.strPkgName);
            }

            location.nCellX = cellX;
            location.nCellY = cellY;
            location.nSpanX = spanX;
            location.nSpanY = spanY;

            //设置App版本信息
            IS_SYSTEM_APP eIsSysApp = IS_SYSTEM_APP.NO;
            // GET_UNINSTALLED_PACKAGES also matches packages that were uninstalled but kept their
            // data. A package that is not found at all is marked EXCEPTION, and when bIsSkipSysApp
            // is set it is skipped just like a system app.
            try {
                PackageInfo tempInfo = m_PackageMgr.getPackageInfo(location.strPkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
                location.strAppVersion = tempInfo.versionName;

                if ((tempInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    eIsSysApp = IS_SYSTEM_APP.YES;

            } catch (PackageManager.NameNotFoundException e) {
                Lg.e(e);
                eIsSysApp = IS_SYSTEM_APP.EXCEPTION;
            }

            //处理系统应用
            if ( bIsSkipSysApp && (eIsSysApp == IS_SYSTEM_APP.YES || eIsSysApp == IS_SYSTEM_APP.EXCEPTION))
                continue;

            // For container -101, screen 3 or 4 is moved down by one and cellX is set to the same
            // value: screen 4 gives nScreen 3 and nCellX 3.
            if (container == -101 && (screen ==3 || screen ==4)) {
                location.nScreen = screen - 1;
                location.nCellX = screen - 1;
            }

            listAppInfo.add(location);
        }

        for (int i = 0; i < listAppInfo.size(); i++) {
            Lg.i("appLocation: appName=>" + listAppInfo.get(i).strAppName + " container=>"
                    + listAppInfo.get(i).nParentFolderCtnID + " pkgName=>" + listAppInfo.get(i).strPkgName + " activity=>" + listAppInfo.get(i).strActivityName + " screen=>"
                    + listAppInfo.get(i).nScreen + " cellX=>" + listAppInfo.get(i).nCellX + " cellY=>" + listAppInfo.get(i).nCellY);
        }

        if(cursor != null){
            cursor.close();
        }
        // m_DB is closed here, so QueryScreenParaData and QueryFolderInfo must be called before
        // this method on the same open.
        m_DB.close();

        return listAppInfo;
    }

    @Override
    public List<DesktopCommon.DesktopFolderInfo> QueryFolderInfo(int[] arrScreenValue) {

        List<DesktopCommon.DesktopFolderInfo> folderList = new ArrayListEx<DesktopCommon.DesktopFolderInfo>();
        // The list is replaced on each call, so it holds only the ids found in this run.
        m_listBelowFolderID = new ArrayListEx<Integer>();
        //只取出文件夹的id
        String sql = "select container from favorites where container>=0 group by container";

        // Each distinct container value of 0 or more is taken as a folder id.
        Cursor cursor = m_DB.rawQuery(sql, null);
        while(cursor.moveToNext()){
            int containerID = cursor.getInt(0);

            //通过文件夹的id查找出所有符合的条件的文件夹
            String sql2 = "select container,screen,cellX,cellY from favorites where _id='" + containerID + "'";
            // The folder's own placement comes from the favorites row whose _id equals that id. If
            // there is no such row, the id yields no folder.
            Cursor cursor2 = m_DB.rawQuery(sql2,null);
            if (cursor2.moveToFirst()){
                int containter = cursor2.getInt(0);
                int screen = cursor2.getInt(1);
                int cellX = cursor2.getInt(2);
                int cellY = cursor2.getInt(3);
                // Folders whose own container is -101 are recorded in m_listBelowFolderID and keep
                // their raw screen value instead of going through SwapScreenData.
                if(containter == -101)
                    m_listBelowFolderID.add(containerID);

                DesktopCommon.DesktopFolderInfo folder = new DesktopCommon.DesktopFolderInfo();
                folder.nContainerID = containerID;

                if (containter != -101){
                    folder.nScreen =  LauncherCommon.SwapScreenData(screen, arrScreenValue);
                }else{
                    folder.nScreen = screen;
                    // This is the same remapping used for shortcuts in QueryAppInfo: screen 3
                    // gives nScreen 2 and cellX 2.
                    if (screen == 3 || screen == 4){
                        folder.nScreen = screen - 1;
                        cellX = screen - 1;
                    }
                }
                folder.nCellX = cellX;
                folder.nCellY = cellY;

                Lg.i("FolderPara: containerID=>" + folder.nContainerID + "containter=>" + containter + " screen=>" + folder.nScreen + " cellX=>" + folder.nCellX + " cellY=>" + folder.nCellY);
                folderList.add(folder);
            }
            if(cursor2 != null){
                cursor2.close();
            }
        }
        if(cursor != null){
            cursor.close();
        }

        for (int j = 0; j < m_listBelowFolderID.size(); j++) {
            Lg.i("listBelowFolderID["+ j + "]=" + m_listBelowFolderID.get(j));
        }

        return folderList;
    }
}
