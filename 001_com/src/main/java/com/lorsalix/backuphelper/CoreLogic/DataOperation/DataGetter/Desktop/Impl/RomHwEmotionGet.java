/*
 * Reads the current launcher's home-screen layout from a copy of its database for backup, and
 * derives the grid size from the stored items. OpenLauncherData copies the launcher's databases
 * folder as root and opens the first launcher*.db file in m_DB. QueryScreenParaData takes the
 * screens used by container -100 items, and takes the column and row counts from the largest cellX
 * and cellY. QueryFolderInfo gathers folders and fills m_listBelowFolderID. QueryAppInfo gathers
 * 1x1 shortcuts and then closes m_DB, so it must run after the other queries.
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

public class RomHwEmotionGet extends LauncherGet {

    public RomHwEmotionGet(Context context, String launcherDBPath, String busyboxPath) {
        super(context, launcherDBPath, busyboxPath);
    }

    @Override
    public String GetDbName(){
        return m_strDBName;
    }

    @Override
    public void OpenLauncherData() throws Exception
    {
        String strLauncherPackageName = Helper.GetCurLauncherPackageName(m_Context);

        //删除软件内DB文件夹
        if (!LauncherCommon.DeleteDirectory(m_strLauncherDBPath + "databases/")) {
            // Clearing the local databases folder first keeps files from an earlier copy out of
            // the name search below, and a failure to clear it aborts the open.
            throw new Exception();
        }

        //拷贝启动器数据库文件到指定的DB专属目录
        int nRet = Util.ExeShellCmdByRootForValue(m_strBusyBoxPath + " cp -r /data/data/"
                + strLauncherPackageName + "/databases/ " + m_strLauncherDBPath);
        // The copy ran as root through the tool at m_strBusyBoxPath, and any nonzero exit code
        // aborts the open.
        if (nRet != 0)
            throw new Exception();

        //得到DB名字
        File root = new File(m_strLauncherDBPath + "databases/");
        File[] fs = root.listFiles();
        // The first file named launcher*.db is used. File.listFiles returns names in no set order,
        // so with several matches the choice is not fixed.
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

        // The opened database is the local copy under m_strLauncherDBPath, and all later queries
        // read from it.
        if (m_DB == null) {
            throw new Exception();
        }
    }

    /**
     * HUAWEI Emotion ROM查询数据库中 屏幕总数 屏幕值 X数 Y数
     */
    @Override
    public void QueryScreenParaData() {
        int i = 0;
        Lg.i("HUAWEI Emotion ROM");

        //获得屏幕数量：通过SQL语句遍历screen的基数，然后转化为数组。数组的下标就是屏幕数量
        String screenCountsql = "select screen from favorites where screen>=0 and container =-100 group by screen";
        //获得cellX的各个取值，最大值加1即为列数
        String cellXCountsql = "select cellX from favorites where cellX>=0 and container!=-101 and container<0 group by cellX";
        //获得cellY的各个取值，最大值加1即为行数
        String cellYCountsql = "select cellY from favorites where cellY>=0 and container!=-101 and container<0 group by cellY";

        // Each distinct screen of 0 or more among container -100 rows becomes one entry. Screens
        // 0, 2 and 5 in use give m_nScreenCount 3 and values [0,2,5].
        Cursor cursor1 =  m_DB.rawQuery(screenCountsql,null);
        m_nScreenCount = cursor1.getCount();
        m_arrScreenValue = new int[m_nScreenCount];

        // getCount has already sized the array, and this loop fills it in the order the query
        // returns rows.
        while(cursor1.moveToNext()) {
        m_arrScreenValue[i] = cursor1.getInt(0);
            i++;
        }

        if(cursor1 != null){
            cursor1.close();
        }

        int cellXValue = 0;
        Cursor cursor2 = m_DB.rawQuery(cellXCountsql, null);
        int temp = 0;
        // The loop keeps the largest cellX among rows whose container is below 0 and is not -101.
        while (cursor2.moveToNext()) {
            cellXValue = cursor2.getInt(0);
            if (temp < cellXValue) {
                temp = cellXValue;
            }
        }

        if(cursor2 != null){
            cursor2.close();
        }
        // The column count is the largest index plus one, so a largest cellX of 4 gives 5. With no
        // rows, temp stays 0 and gives 1, which the floor below raises to 4.
        m_nCellXCount = temp + 1;

        int cellYValue = 0;
        Cursor cursor3 = m_DB.rawQuery(cellYCountsql, null);
        temp = 0;
        while (cursor3.moveToNext()) {
            cellYValue = cursor3.getInt(0);
            if (temp < cellYValue) {
                temp = cellYValue;
            }
        }

        if(cursor3 != null){
            cursor3.close();
        }
        // The row count works the same way, using cellY.
        m_nCellYCount = temp + 1;

        //列数和行数至少为4
        if (m_nCellXCount < 4) {
            // A grid read as fewer than 4 columns is widened to 4; for example, a largest cellX of
            // 2 gives 3, which becomes 4.
            m_nCellXCount = 4;
        }
        if (m_nCellYCount < 4) {
            m_nCellYCount = 4;
        }

       Lg.d("screenCount=" + m_nScreenCount);
        for (int m = 0; m < m_arrScreenValue.length; m++) {
           Lg.d("screenValue[" + m + "]=" + m_arrScreenValue[m]);
        }
       Lg.d("cellXCount=" + m_nCellXCount);
       Lg.d("cellYCount=" + m_nCellYCount);
    }

    @Override
    public List<DesktopCommon.DesktopAppInfo> QueryAppInfo(int[] arrScreenValue, boolean bIsSkipSysApp){

        // Only rows with a title, an intent and a span of exactly 1x1 are read. Larger items are
        // left out by the query, and the title never needs a fallback lookup.
        String sql = "select title,intent,container,screen,cellX,cellY,spanX,spanY from favorites where title not null and intent not null  and spanX==1 and spanY==1";

        List<DesktopCommon.DesktopAppInfo> listAppInfo = new ArrayListEx<DesktopCommon.DesktopAppInfo>();

        Cursor cursor = m_DB.rawQuery(sql,null);
        while (cursor.moveToNext()) {
            String appName = cursor.getString(0);
            String intentStr = cursor.getString(1);
            int container = cursor.getInt(2);
            int screen = cursor.getInt(3);
            int cellX = cursor.getInt(4);
            int cellY = cursor.getInt(5);
            int spanX = cursor.getInt(6);
            int spanY = cursor.getInt(7);

            DesktopCommon.DesktopAppInfo location = new DesktopCommon.DesktopAppInfo();
            location.strAppName = appName;
            location.nParentFolderCtnID = container;
            location.strPkgName = LauncherCommon.SplitPackageName(intentStr);
            location.strActivityName = LauncherCommon.SplitActivity(intentStr);

            // Only container -100 rows have their screen passed through SwapScreenData. Rows in
            // other containers keep the raw value.
            if (container == -100) {
                location.nScreen = LauncherCommon.SwapScreenData(screen, arrScreenValue);
            } else {
                location.nScreen = screen;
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

            listAppInfo.add(location);
        }

        for (int i = 0; i < listAppInfo.size(); i++) {
            Lg.d("appLocation: appName=>" + listAppInfo.get(i).strAppName + " container=>"
                    + listAppInfo.get(i).nParentFolderCtnID + " pkgName=>" + listAppInfo.get(i).strPkgName + " activity=>" + listAppInfo.get(i).strActivityName + " screen=>"
                    + listAppInfo.get(i).nScreen + " cellX=>" + listAppInfo.get(i).nCellX + " cellY=>" + listAppInfo.get(i).nCellY);
        }

        if(cursor != null){
            cursor.close();
        }
        // m_DB is closed once the shortcuts are read, so QueryScreenParaData and QueryFolderInfo
        // must be called before this method.
        m_DB.close();

        return listAppInfo;
    }

    @Override
    public List<DesktopCommon.DesktopFolderInfo> QueryFolderInfo(int[] arrScreenValue){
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
            // The folder's own row is the favorites entry whose _id equals that id. When that row
            // is missing, the id yields no folder.
            Cursor cursor2 = m_DB.rawQuery(sql2,null);
            if (cursor2.moveToFirst()){
                int containter = cursor2.getInt(0);
                int screen = cursor2.getInt(1);
                int cellX = cursor2.getInt(2);
                int cellY = cursor2.getInt(3);
                Lg.d("FolderPara: containerID=>" + containerID + "container=>" + containter + " screen=>" + screen + " cellX=>" + cellX + " cellY=>" + cellY);

                // A folder whose own container is -101 is recorded in m_listBelowFolderID and
                // keeps its raw screen. Other folders have their screen mapped through
                // SwapScreenData.
                if(containter == -101)
                m_listBelowFolderID.add(containerID);

                DesktopCommon.DesktopFolderInfo folder = new DesktopCommon.DesktopFolderInfo();
                folder.nContainerID = containerID;

                if (containter != -101){
                    folder.nScreen =  LauncherCommon.SwapScreenData(screen, arrScreenValue);
                }else{
                    folder.nScreen = screen;
                }
                folder.nCellX = cellX;
                folder.nCellY = cellY;
                folderList.add(folder);
            };
            if(cursor2 != null){
                cursor2.close();
            }
        }
        if(cursor != null){
            cursor.close();
        }

        for (int j= 0; j < m_listBelowFolderID.size(); j++) {
            Lg.d("listBelowFolderID["+ j + "]=" + m_listBelowFolderID.get(j));
        }

        return folderList;
    }
}
