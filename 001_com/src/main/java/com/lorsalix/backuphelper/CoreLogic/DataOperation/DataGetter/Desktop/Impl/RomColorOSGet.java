/*
 * Reads the home layout from a ColorOS launcher database copied out with root. The
 * m_bIsColorOSVersion_2_0 flag, set from a system property when the object is built, picks between
 * two schemas: singledesktopitems/singledesktopscreens, or favorites/workspacescreens. The calls
 * are meant to run in order. OpenLauncherData fills m_DB. QueryScreenParaData builds the screen
 * table and grid size. QueryFolderInfo records hotseat folder ids in m_listBelowFolderID.
 * QueryAppInfo uses those ids to place folder apps and then closes m_DB. Hotseat items use their
 * cellX as the screen index, and apps in hotseat folders are put on screen 0.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl;

import android.annotation.SuppressLint;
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

public class RomColorOSGet extends LauncherGet
{
    // 是否为 ColorOS v2.0.0 版本
    private boolean m_bIsColorOSVersion_2_0 = LauncherCommon.GetSystemProperty("ro.build.version.opporom").equals("V2.0.0");

    public RomColorOSGet(Context context,String strLauncherDBPath,String strBusyboxPath)
    {
        super(context, strLauncherDBPath,strBusyboxPath);
    }

    @Override
    public void OpenLauncherData() throws Exception
    {
        // 获取当前的启动器的包名
        String strLauncherPackageName = Helper.GetCurLauncherPackageName(m_Context);
        // 删除之前保存的数据库
        if (!LauncherCommon.DeleteDirectory(m_strLauncherDBPath + "databases/"))
        {
            throw new Exception();
        }

        // 以 root 权限复制启动器的数据库目录
        if (0 != Util.ExeShellCmdByRootForValue(m_strBusyBoxPath + " cp -r /data/data/" + strLauncherPackageName + "/databases/ " + m_strLauncherDBPath))
        {
            throw new Exception();
        }

        // 检查本地是否有数据库存在
        File root = new File(m_strLauncherDBPath + "databases/");
        File[] fs = root.listFiles();
        // File.listFiles returns files in no set order. When several launcher*.db files exist, the
        // one picked is not fixed.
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

    @SuppressLint("UseSparseArrays")
    @Override
    public void QueryScreenParaData()
    {
        String sql;
        String cellXCountsql;
        String cellYCountsql;

        // Both schemas use the same filters. Only the table names differ between the two versions.
        if (m_bIsColorOSVersion_2_0)
        {
            Lg.i("ColorOS v2.0.0 ROM");
            sql = "select screenId,screenNum from singledesktopscreens";
            cellXCountsql = "select cellX from singledesktopitems where cellX>=0 and container!=-101 and container<0 group by cellX";
            cellYCountsql = "select cellY from singledesktopitems where cellY>=0 and container!=-101 and container<0 group by cellY";
        }
        else
        {
            Lg.i("ColorOS ROM");
            sql = "select screenId,screenNum from workspacescreens";
            cellXCountsql = "select cellX from favorites where cellX>=0 and container!=-101 and container<0 group by cellX";
            cellYCountsql = "select cellY from favorites where cellY>=0 and container!=-101 and container<0 group by cellY";
        }

        Cursor cursor = m_DB.rawQuery(sql, null);
        // The array is sized by the row count, and each screenNum is used as an index. Every
        // screenNum must lie in 0..count-1, or the assignment throws. For example, rows (screenId
        // 7, screenNum 0) and (screenId 3, screenNum 1) give [7, 3].
        m_nScreenCount = cursor.getCount();    // 屏幕总数
        m_arrScreenValue = new int[m_nScreenCount];
        // 新的屏幕顺位
        while (cursor.moveToNext())
        {
            int screenId = cursor.getInt(0);
            int screenNum = cursor.getInt(1);
            m_arrScreenValue[screenNum] = screenId;
        }
        if (cursor != null)
        {
            cursor.close();
        }

        // 默认值为 4
        cursor = m_DB.rawQuery(cellXCountsql, null);
        int max = 0;
        while (cursor.moveToNext())
        {
            int temp = cursor.getInt(0);
            if (max < temp)
            {
                max = temp;
            }
        }
        if (cursor != null)
        {
            cursor.close();
        }
        // For example, distinct cellX values 0 to 3 give max 3 and 4 columns. No matching rows
        // give max 0 and 1 column, which the floor below raises to 4.
        m_nCellXCount = max + 1;

        // 默认值为 4
        cursor = m_DB.rawQuery(cellYCountsql, null);
        max = 0;
        while (cursor.moveToNext())
        {
            int temp = cursor.getInt(0);
            if (max < temp)
            {
                max = temp;
            }
        }
        if (cursor != null)
        {
            cursor.close();
        }
        m_nCellYCount = max + 1;

        // A floor of 4 keeps the grid at least 4 by 4, even when the workspace uses fewer cells.
        if (m_nCellXCount < 4) m_nCellXCount = 4;

        if (m_nCellYCount < 4) m_nCellYCount = 4;

        Lg.d("screenCount=" + m_nScreenCount);
        for (int j = 0; j < m_arrScreenValue.length; j++)
            Lg.d("screenValue[" + j + "]=" + m_arrScreenValue[j]);
        Lg.d("cellXCount=" + m_nCellXCount);
        Lg.d("cellYCount=" + m_nCellYCount);
    }

    @Override
    public List<DesktopCommon.DesktopAppInfo> QueryAppInfo(int[] arrScreenValue,boolean bIsSkipSysApp)
    {
        List<DesktopCommon.DesktopAppInfo> listAppInfo = new ArrayListEx<>();
        String sql;
        Cursor cursor;

        if (m_bIsColorOSVersion_2_0)
        {
            // The v2 schema stores the package and class in their own columns, so no intent
            // parsing is needed. The title is used as the display name unchanged.
            sql = "select title,packageName,className,container,screenId,cellX,cellY,spanX,spanY from singledesktopitems where packageName not null and className not null";
            cursor = m_DB.rawQuery(sql, null);
            while (cursor.moveToNext())
            {
                DesktopCommon.DesktopAppInfo location = new DesktopCommon.DesktopAppInfo();

                location.strAppName = cursor.getString(0);
                location.strPkgName = cursor.getString(1);
                location.strActivityName = cursor.getString(2);
                int container = cursor.getInt(3);
                int screen = cursor.getInt(4);
                int cellX = cursor.getInt(5);
                int cellY = cursor.getInt(6);
                int spanX = cursor.getInt(7);
                int spanY = cursor.getInt(8);

                location.nParentFolderCtnID = container;

                // 交换屏幕数据
                if(container == -100)
                {
                    location.nScreen = LauncherCommon.SwapScreenData(screen,arrScreenValue);
                }
                else
                {
                    location.nScreen = screen;
                }

                location.nCellX = cellX;
                location.nCellY = cellY;
                location.nSpanX = spanX;
                location.nSpanY = spanY;

                LauncherGet.IS_SYSTEM_APP eIsSysApp = LauncherGet.IS_SYSTEM_APP.NO;
                try
                {
                    PackageInfo tempInfo = m_PackageMgr.getPackageInfo(location.strPkgName,PackageManager.GET_UNINSTALLED_PACKAGES);
                    location.strAppVersion = tempInfo.versionName;
                    if((tempInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                        eIsSysApp = LauncherGet.IS_SYSTEM_APP.YES;
                }
                catch(PackageManager.NameNotFoundException e)
                {
                    Lg.e(e);
                    eIsSysApp = LauncherGet.IS_SYSTEM_APP.EXCEPTION;
                }
                // Packages the manager cannot find count as EXCEPTION and are dropped with system
                // apps when skipping is on.
                if(bIsSkipSysApp==true
                        && (eIsSysApp == LauncherGet.IS_SYSTEM_APP.YES || eIsSysApp == LauncherGet.IS_SYSTEM_APP.EXCEPTION))
                    continue;

                // A container of 0 or more is a folder id. Apps in a hotseat folder get screen 0,
                // so they group with that folder. Apps in other folders keep their raw screen
                // value.
                if (container >= 0)
                {
                    // 快捷栏文件夹中的应用的位置都定义在屏幕 0
                    for (int j = 0; j < m_listBelowFolderID.size(); j++)
                    {
                        if (m_listBelowFolderID.get(j) == container)
                        {
                            location.nScreen = 0;
                            break;
                        }
                    }
                }
                else if (container == -101)
                {
                    // 快捷栏中的应用以 cellX 作为屏幕索引
                    location.nScreen = cellX;
                }
                listAppInfo.add(location);
            }
        }
        else
        {
            // The legacy schema needs both a title and an intent. The package and activity are
            // parsed from the intent string.
            sql = "select title,intent,container,screenId,cellX,cellY,spanX,spanY from favorites where title not null and intent not null";
            cursor = m_DB.rawQuery(sql, null);
            while (cursor.moveToNext())
            {
                String appName = cursor.getString(0);
                // Rows titled "MainMenu" are skipped and never become app entries.
                if (appName.equals("MainMenu")) continue;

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

                // 交换屏幕数据
                if(container == -100)
                {
                    location.nScreen = LauncherCommon.SwapScreenData(screen,arrScreenValue);
                }
                else
                {
                    location.nScreen = screen;
                }

                location.nCellX = cellX;
                location.nCellY = cellY;
                location.nSpanX = spanX;
                location.nSpanY = spanY;

                // For containers below zero, hotseat apps (-101) are always added. Workspace apps
                // are added unless they are system apps and skipping is on.
                if (container < 0)
                {
                    // 快捷栏容器
                    if (container == -101)
                    {
                        // 快捷栏中的应用以 cellX 作为屏幕索引
                        location.nScreen = cellX;
                        listAppInfo.add(location);
                        continue;
                    }
                    // In this branch, hotseat apps skip the system app check entirely, as shown
                    // above. For workspace apps, only a result of NO from
                    // DesktopCommon.IsSystemApp keeps the entry when skipping is on.
                    if(bIsSkipSysApp==false || DesktopCommon.IsSystemApp(m_Context.getPackageManager(),location.strPkgName) == LauncherGet.IS_SYSTEM_APP.NO)
                    {
                        // 加入列表
                        listAppInfo.add(location);
                    }
                }
                else
                {
                    // For apps inside folders, apps in hotseat folders are always added. Other
                    // folder apps are added unless they are system apps and skipping is on.
                    if (bIsSkipSysApp)
                    {
                        boolean isappinbelowfolder = false;
                        // Folder ids in m_listBelowFolderID are distinct, because QueryFolderInfo
                        // groups by container. So an app is added at most once here.
                        for (int j = 0; j < m_listBelowFolderID.size(); j++)
                        {
                            if (m_listBelowFolderID.get(j) == container)
                            {
                                isappinbelowfolder = true;
                                listAppInfo.add(location);
                            }
                        }
                        if(isappinbelowfolder==false && DesktopCommon.IsSystemApp(m_Context.getPackageManager(),location.strPkgName) == LauncherGet.IS_SYSTEM_APP.NO)
                        {
                            // 加入列表
                            listAppInfo.add(location);
                        }
                    }
                    else
                    {
                        listAppInfo.add(location);
                    }
                }
            }
        }

        for(int i=0; i < listAppInfo.size(); i++)
        {
            Lg.d("appLocation: appName=>"+listAppInfo.get(i).strAppName+" container=>"+listAppInfo.get(i).nParentFolderCtnID
                    +" pkgName=>"+listAppInfo.get(i).strPkgName+" activity=>"+listAppInfo.get(i).strActivityName
                    +" screen=>"+listAppInfo.get(i).nScreen+" cellX=>"+listAppInfo.get(i).nCellX+" cellY=>"+listAppInfo.get(i).nCellY);
        }

        // The cursor from whichever branch ran is closed, then the database. Any query made after
        // this point needs OpenLauncherData to run again.
        if(cursor != null)
        {
            cursor.close();
        }
        m_DB.close();
        return listAppInfo;
    }

    @Override
    public List<DesktopCommon.DesktopFolderInfo> QueryFolderInfo(int[] arrScreenValue)
    {
        List<DesktopCommon.DesktopFolderInfo> folderList = new ArrayListEx<>();
        m_listBelowFolderID = new ArrayListEx<>();

        String sql;
        // Grouping by container yields each folder id once. Empty folders are not listed.
        if (m_bIsColorOSVersion_2_0)
            sql = "select container from singledesktopitems where container>=0 group by container";
        else
            sql = "select container from favorites where container>=0 group by container";

        Cursor cursor = m_DB.rawQuery(sql, null);

        while (cursor.moveToNext())
        {
            int containerID = cursor.getInt(0);

            String sql2;
            if (m_bIsColorOSVersion_2_0)
                sql2 = "select container,screenId,cellX,cellY from singledesktopitems where _id='" + containerID + "'";  // 寻找文件夹信息
            else
                sql2 = "select container,screenId,cellX,cellY from favorites where _id='" + containerID + "'";   // 寻找文件夹信息
            Cursor cursor2 = m_DB.rawQuery(sql2, null);
            // The folder's own row is found by _id. If it is missing, the folder is skipped, and
            // its id is not recorded even if its apps reference it.
            if (cursor2.moveToFirst())
            {
                int containter = cursor2.getInt(0);
                int screen = cursor2.getInt(1);
                int cellX = cursor2.getInt(2);
                int cellY = cursor2.getInt(3);
                if (containter == -101)
                {
                    m_listBelowFolderID.add(containerID);
                }

                DesktopCommon.DesktopFolderInfo folder = new DesktopCommon.DesktopFolderInfo();
                folder.nContainerID = containerID;

                if (containter != -101)
                {
                    // 交换屏幕数据
                    folder.nScreen = LauncherCommon.SwapScreenData(screen,arrScreenValue);
                }
                else
                {
                    // 快捷栏中的文件夹以 cellX 作为屏幕索引
                    folder.nScreen = cellX;
                }

                // cellX is stored unchanged. For hotseat folders it therefore equals nScreen.
                folder.nCellX = cellX;
                folder.nCellY = cellY;

                folderList.add(folder);

                Lg.d("FolderPara: containerID=>" + folder.nContainerID+"container=>" + containter + " screen=>" + folder.nScreen+" cellX=>" + folder.nCellX + " cellY=>" + folder.nCellY);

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
            Lg.d("listBelowFolderID[" + j + "]=" + String.valueOf(m_listBelowFolderID.get(j)));

        return folderList;
    }
}
