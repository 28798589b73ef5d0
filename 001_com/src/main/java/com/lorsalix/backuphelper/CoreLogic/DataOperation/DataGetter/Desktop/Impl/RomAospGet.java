/*
 * Copies the default launcher's database directory out of its private data folder using a root
 * shell, then reads the home screen layout from the copied launcher*.db. The caller opens the data
 * first. QueryScreenParaData fills the grid size and screen table. QueryFolderInfo lists folders
 * and records which ones sit in the hotseat. QueryAppInfo lists app icons and closes the database,
 * so it has to be the last query. All reads go through the shared m_DB, m_strDBName and grid
 * fields inherited from LauncherGet.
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

public class RomAospGet extends LauncherGet {

    public RomAospGet(Context context,String strLauncherDBPath,String strBusyboxPath)
    {
        super(context,strLauncherDBPath,strBusyboxPath);
    }

    @Override
    public void OpenLauncherData() throws Exception
    {
        // 删除之前保存的数据库
        if (!LauncherCommon.DeleteDirectory(m_strLauncherDBPath + "databases/"))
        {
            throw new Exception();
        }

        // 以 root 权限复制启动器的数据库目录
        if (0 != Util.ExeShellCmdByRootForValue(m_strBusyBoxPath + " cp -r /data/data/" + Helper.GetCurLauncherPackageName(m_Context) + "/databases/ " + m_strLauncherDBPath))
        {
            // A non-zero exit status from the root shell means the copy failed. cp -r places the
            // databases folder inside m_strLauncherDBPath, and the path is joined with
            // "databases/" with no separator, so m_strLauncherDBPath must end with one.
            throw new Exception();
        }

        // 检查本地是否有数据库存在
        File root = new File(m_strLauncherDBPath + "databases/");
        File[] fs = root.listFiles();
        // Takes the first file named launcher*.db. File.listFiles gives no guaranteed order, so if
        // several files match, which one is chosen is not defined.
        for (int i = 0; i < fs.length; i++)
        {
            String strTemp = fs[i].getName();
            if (strTemp.startsWith("launcher") && strTemp.endsWith(".db"))
            {
                m_strDBName = strTemp;
                Lg.i("dbName=>" + m_strDBName);
                break;
            }
        }
        if (m_strDBName == null)
        {
            throw new Exception();
        }
        else
        {
            // 打开数据库
            m_DB = SQLiteDatabase.openOrCreateDatabase(m_strLauncherDBPath + "databases/" + m_strDBName, null);
            if (m_DB == null)
            {
                throw new Exception();
            }
        }

    }

    @Override
    public void QueryScreenParaData()
    {
        Lg.i("AOSP ROM");
        m_nScreenCount = 5;
        m_arrScreenValue = new int[m_nScreenCount];
        for (int i = 0; i < m_arrScreenValue.length; i++)
            m_arrScreenValue[i] = i;

        m_nCellXCount = 4;

        // The filter keeps workspace items only: non-negative rows, containers below zero, and the
        // hotseat (-101) excluded. Rows of apps inside folders (container >= 0) are excluded too.
        String sqlCellYCount = "select cellY from favorites where cellY>=0 and container!=-101 and container<0 group by cellY";
        Cursor cursor = m_DB.rawQuery(sqlCellYCount, null);
        int nMax = 0;
        while (cursor.moveToNext())
        {
            int nTemp = cursor.getInt(0);
            if (nMax < nTemp)
                nMax = nTemp;
        }
        if (cursor != null)
        {
            cursor.close();
        }
        // The count is the highest row index plus one. For example, distinct cellY values 0, 2 and
        // 4 give nMax 4 and 5 rows. An empty result gives 1.
        m_nCellYCount = nMax + 1;

        Lg.d("screenCount=" + m_nScreenCount);
        for (int j = 0; j < m_arrScreenValue.length; j++)
            Lg.d("screenValue[" + j + "]=" + m_arrScreenValue[j]);
        Lg.d("cellXCount=" + m_nCellXCount);
        Lg.d("cellYCount=" + m_nCellYCount);
    }

    @Override
    public List<DesktopCommon.DesktopAppInfo> QueryAppInfo(int[] arrScreenValue,boolean bIsSkipSysApp)
    {
        String sql = "select title,intent,container,screen,cellX,cellY,spanX,spanY from favorites where intent not null";
        List<DesktopCommon.DesktopAppInfo> listAppInfo = new ArrayListEx<>();

        Cursor cursor = m_DB.rawQuery(sql,null);
        while (cursor.moveToNext())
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

            // A container of -100 or -101 marks the workspace or the hotseat. A value of 0 or more
            // is the _id of a folder row, which matches nContainerID from QueryFolderInfo.
            location.nParentFolderCtnID = container;

            location.strPkgName = LauncherCommon.SplitPackageName(intentStr);
            location.strActivityName = LauncherCommon.SplitActivity(intentStr);

            // 交换屏幕数据
            if(container == -100)
            {
                location.nScreen = LauncherCommon.SwapScreenData(screen,arrScreenValue);
            }
            else
            {
                location.nScreen = screen;
            }

            if (appName == null)
            {
                LauncherCommon.GetAppNameByPackageName(m_Context,location.strPkgName);
            }

            location.strAppName = LauncherCommon.GetAppNameByPackageNameandactivity(m_Context, location.strPkgName,LauncherCommon.SplitActivity(intentStr));

            location.nCellX = cellX;
            location.nCellY = cellY;
            location.nSpanX = spanX;
            location.nSpanY = spanY;

            LauncherGet.IS_SYSTEM_APP eIsSysApp = LauncherGet.IS_SYSTEM_APP.NO;
            try
            {
                // GET_UNINSTALLED_PACKAGES lets the lookup also find packages that were removed
                // but still have data. The version name is taken from the result, and FLAG_SYSTEM
                // marks a system app.
                PackageInfo tempInfo = m_PackageMgr.getPackageInfo(location.strPkgName,PackageManager.GET_UNINSTALLED_PACKAGES);
                location.strAppVersion = tempInfo.versionName;
                if ((tempInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    eIsSysApp = LauncherGet.IS_SYSTEM_APP.YES;
            }
            catch(PackageManager.NameNotFoundException e)
            {
                Lg.e(e);
                eIsSysApp = LauncherGet.IS_SYSTEM_APP.EXCEPTION;
            }
            // A package the manager cannot find is counted as EXCEPTION and dropped the same way
            // as a system app when skipping is on.
            if(bIsSkipSysApp==true
                    && (eIsSysApp == LauncherGet.IS_SYSTEM_APP.YES || eIsSysApp == LauncherGet.IS_SYSTEM_APP.EXCEPTION))
                continue;
            // 快捷栏中屏幕 3、4 的应用前移一位
            if(container == -101 && (screen == 3 || screen == 4))
            {
                location.nScreen = screen-1;
                location.nCellX = screen-1;
            }
            listAppInfo.add(location);
        }

        for(int i=0; i < listAppInfo.size(); i++)
        {
            Lg.d("appLocation: appName=>"+listAppInfo.get(i).strAppName+" container=>"+listAppInfo.get(i).nParentFolderCtnID
                    +" pkgName=>"+listAppInfo.get(i).strPkgName+" activity=>"+listAppInfo.get(i).strActivityName
                    +" screen=>"+listAppInfo.get(i).nScreen+" cellX=>"+listAppInfo.get(i).nCellX+" cellY=>"+listAppInfo.get(i).nCellY);
        }

        if(cursor != null)
        {
            cursor.close();
        }
        // The database is closed here, so QueryFolderInfo and QueryScreenParaData must run before
        // this call.
        m_DB.close();
        return listAppInfo;
    }

    @Override
    public List<DesktopCommon.DesktopFolderInfo> QueryFolderInfo(int[] arrScreenValue)
    {
        List<DesktopCommon.DesktopFolderInfo> folderList = new ArrayListEx<>();
        m_listBelowFolderID = new ArrayListEx<>();
        // Grouping by container gives each folder id once. A folder with no items never appears in
        // this result, so it is not listed.
        String sql = "select container from favorites where container>=0 group by container";
        Cursor cursor = m_DB.rawQuery(sql, null);

        while (cursor.moveToNext())
        {
            int containerID = cursor.getInt(0);

            // The folder's own position is the row whose _id equals the container id. If no such
            // row exists, the folder is skipped.
            String sql2 = "select container,screen,cellX,cellY from favorites where _id='" + containerID + "'";
            Cursor cursor2 = m_DB.rawQuery(sql2, null);
            if (cursor2.moveToFirst())
            {
                int containter = cursor2.getInt(0);
                int screen = cursor2.getInt(1);
                int cellX = cursor2.getInt(2);
                int cellY = cursor2.getInt(3);
                Lg.d("FolderPara: containerID=>" + containerID + "container=>" + containter + " screen=>" + screen + " cellX=>" + cellX + " cellY=>" + cellY);

                if (containter == -101)
                {
                    // 记录位于快捷栏中的文件夹
                    m_listBelowFolderID.add(containerID);
                }

                DesktopCommon.DesktopFolderInfo folder = new DesktopCommon.DesktopFolderInfo();
                folder.nContainerID = containerID;

                // 交换屏幕数据
                if (containter != -101)
                    folder.nScreen = LauncherCommon.SwapScreenData(screen, arrScreenValue);
                else
                {
                    folder.nScreen = screen;
                    if (screen == 3 || screen == 4)
                    {
                        folder.nScreen = screen - 1;
                        cellX = screen - 1;
                    }
                }
                folder.nCellX = cellX;
                folder.nCellY = cellY;

                folderList.add(folder);
            }

            if (cursor2 != null)
            {
                cursor2.close();
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        for (int j = 0; j < m_listBelowFolderID.size(); j++)
            Lg.d("m_listBelowFolderID[" + j + "]=" + String.valueOf(m_listBelowFolderID.get(j)));

        return folderList;
    }
}
