/*
 * Restores a backed-up desktop layout into a launcher's SQLite favorites table, then installs the
 * edited database in the launcher's private data directory. Restore opens the database and groups
 * backup entries that share app name and package. It then places each single-copy app and the
 * first entry of each group through StartRestore, and finally removes empty folders. StartRestore
 * maps a backup position onto the current grid. It then either moves the installed icon to that
 * cell, merges it with whatever already occupies the cell into a new or existing folder, or gives
 * up when the screen is missing or a widget covers the cell. RestartLauncher belongs after
 * Restore: it copies the database named there using root shell commands and kills the launcher so
 * it rereads the file.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.LauncherCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.LauncherSet;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Working state lives in inherited fields. The constructor sets the context, paths and backup
 * lists, and Restore sets the database name, grid size and screen map that StartRestore and
 * RestartLauncher read later.
 */
public class RomLenovoSet extends LauncherSet {

    public RomLenovoSet(Context context,
                        List<DesktopCommon.DesktopAppInfo> listAppInfo,
                        List<DesktopCommon.DesktopFolderInfo> listFolderInfo
    ) {
        m_Context = context;
        m_strFileDir = m_Context.getFilesDir().getAbsolutePath();
        // Every shell command in RestartLauncher is prefixed with this path, so busybox has to sit
        // in the app's own files directory.
        m_strBusyboxPath = m_strFileDir + "/busybox";

        m_listAppInfo = listAppInfo;
        m_listFolderInfo = listFolderInfo;

        // Holds groups of backup entries sharing app name and package. It must start empty,
        // because HasInTwoMoreAppList scans it while Restore is filling it.
        m_listTwoMoreApp = new ArrayList<ArrayList<DesktopCommon.DesktopAppInfo>>();//初始化
    }

    /**
     * 供外部调用的还原入口函数
     *
     * @param strDBName        db数据库名称
     * @param nCellXCount
     * @param nCellYCount
     * @param arrScreenValue
     * @param listBelowFolderID
     * @return true表示还原结束
     */
    @Override
    public boolean Restore(
            String strDBName,
            int nCellXCount, int nCellYCount, int [] arrScreenValue, List<Integer> listBelowFolderID
    ){
        // StartRestore clamps cells to these grid counts and maps screens through arrScreenValue;
        // RestartLauncher copies the database by this name.
        m_strDBName = strDBName;
        m_nCellXCount = nCellXCount;
        m_nCellYCount = nCellYCount;
        m_arrScreenValue = arrScreenValue;

        // A null database from a failed open ends the restore.
        SQLiteDatabase db = OpenLauncherDatabase();
        if (db == null) {
            return false;
        }

        // Groups are built from the list returned here, while the single-copy pass below iterates
        // m_listAppInfo instead.
        m_listTempAppInfo = GetAppInfoListDuplicate(m_listAppInfo);

        for (int i = 0; i < m_listTempAppInfo.size(); i++) {
            DesktopCommon.DesktopAppInfo tempApp = m_listTempAppInfo.get(i);
            // An entry already grouped was collected when an earlier occurrence was scanned, so
            // skipping it builds each group once. Example: entries at indices 0, 3 and 5 share
            // name and package; index 0 builds the group [3, 5, 0], and indices 3 and 5 are
            // skipped.
            if (HasInTwoMoreAppList(tempApp.strAppName, tempApp.strPkgName) == false)
                InitBackupTwoMoreAppList(tempApp, i);
        }
        //--------------------//保存了多副本app的list链表(Lenovo款机还原时需要用到)--------------------//


        for (int j = 0; j < m_listAppInfo.size(); j++) {                //恢复只有一个副本的app
            DesktopCommon.DesktopAppInfo appLocation = m_listAppInfo.get(j);

            // Apps belonging to any group are left for the second pass, so a duplicated app is
            // handled once rather than once per copy.
            if (HasInTwoMoreAppList(
                    appLocation.strAppName, appLocation.strPkgName) == false)
                StartRestore(appLocation, db, listBelowFolderID);
        }
        //--------------------//处理二副本及以上的app及folder--------------------//
        Lg.e("twoMoreAppList.size()=" + m_listTwoMoreApp.size());
        // Only element 0 of each group gets a StartRestore call. Given the grouping order, that is
        // the second occurrence in the backup list (index 3 in the example above).
        for (int k = 0; k < m_listTwoMoreApp.size(); k++) {

            DesktopCommon.DesktopAppInfo
                    appLocation = (m_listTwoMoreApp.get(k)).get(0);
            StartRestore(appLocation, db, listBelowFolderID);
        }

        // Runs after every placement, because StartRestore moves icons out of folders and can
        // leave some with no children.
        LauncherCommon.DeleteEmptyFolder(db);
        db.close();

        Lg.d("end restore");
        return true;
    }

    @Override
    public boolean RestartLauncher(String launcherPackageName)
    {
        // Built the same way as the path OpenLauncherDatabase opens, then passed through
        // Helper.CheckAndReplaceEmulatedPath before the shell copy.
        String databaseFilename = Common.LAUNCHER_DB + "databases/" + m_strDBName;
        databaseFilename = Helper.CheckAndReplaceEmulatedPath(databaseFilename);

        ActivityManager activityManager = (ActivityManager) m_Context.getSystemService("activity");
        int     nUid            = LauncherCommon.GetAppUid(m_Context, launcherPackageName);
        int     nPid            = Helper.GetProcessPid(m_Context, launcherPackageName);

        // The commands run in order: copy over the launcher's database file, make the launcher's
        // uid its owner and group, then set mode 660 so that uid can read and write it.
        String  cmdCopy         = m_strBusyboxPath + " cp " + databaseFilename + " /data/data/" + launcherPackageName + "/databases/" + m_strDBName;
        String  cmdChown        = m_strBusyboxPath + " chown " + nUid + ":" + nUid + " /data/data/" + launcherPackageName + "/databases/" + m_strDBName;
        String  cmdChmod        = m_strBusyboxPath + " chmod 660 /data/data/" + launcherPackageName + "/databases/" + m_strDBName;

        String  cmdList[]       = {cmdCopy, cmdChown, cmdChmod};

        for( int i=0; i<cmdList.length; ++i ) {
            // Any nonzero exit status stops the sequence and returns false, leaving later commands
            // unrun and the launcher process alive.
            if(Util.ExeShellCmdByRootForValue(cmdList[i])!=0) {
                Lg.e("Error in Utils.ExeShellcmd:" + cmdList[i]);
                return false;
            }
        }

        //结束Launcher进程，使其重新加载数据库
        if (nPid > 0) {
            // The kill happens only when a pid was found; without one, the method still returns
            // true after a successful copy.
            activityManager.killBackgroundProcesses(launcherPackageName);
        } else {
            Lg.e("Error pid = " + nPid + " @ LENOVO, Try killBackgroundProcesses");
        }
        return  true;
    }



    /**
     * 恢复routine
     *
     * @param appLocation 要恢复的app
     * @param db
     */
    private void StartRestore(DesktopCommon.DesktopAppInfo appLocation, SQLiteDatabase db, List<Integer> listBelowFolderID) {
        // bBackupInBelowFolder marks an app that sat in a folder on the bottom shortcut bar, and
        // bBackupInShortcuts one sitting directly on that bar. Together they choose the SQL, the
        // folder container and whether the widget check runs.
        boolean bBackupInFolder = false;
        boolean bBackupInBelowFolder = false;
        boolean bBackupInShortcuts = false;

        int nBackupScreen = 0;
        int nBackupCellX = 0;
        int nBackupCellY = 0;

        // A positive value is the id of the folder the app was in; otherwise it is the app's own
        // container, where -101 means the shortcut bar.
        int nBackupContainer = appLocation.nParentFolderCtnID;

        //--------------------//获取备份时的坐标--------------------//
        if (nBackupContainer > 0) {
            Lg.i("备份时在文件夹");
            bBackupInFolder = true;
            // The folder's own cell becomes the app's position; if no folder matches, screen and
            // cells stay 0.
            for (int i = 0; i < m_listFolderInfo.size(); i++) {
                if (nBackupContainer == m_listFolderInfo.get(i).nContainerID) {
                    for (int j = 0; j < listBelowFolderID.size(); j++)
                    {
                        if (nBackupContainer == listBelowFolderID.get(j))
                        {
                            Lg.i("且在快捷栏文件夹");
                            bBackupInBelowFolder = true;
                        }
                    }
                    nBackupScreen = m_listFolderInfo.get(i).nScreen;
                    nBackupCellX = m_listFolderInfo.get(i).nCellX;
                    //--------------------//对lenovo特殊处理--------------------//
                    if (true == bBackupInBelowFolder && 4 == nBackupCellX)
                    {
                        // Only a shortcut-bar folder at cellX 4 on screen 4 is moved, to screen 3,
                        // cellX 3; the icon branch below applies the same remap to shortcut-bar
                        // icons.
                        if (4 == nBackupScreen)
                        {
                            nBackupScreen = 3;
                            nBackupCellX = 3;
                        }
                    }
                    nBackupCellY = m_listFolderInfo.get(i).nCellY;
                    break;
                }
            }

        } else {
            Lg.i("备份时是普通图标");
            if (nBackupContainer == -101) {
                bBackupInShortcuts = true;
                Lg.i("备份时是快捷栏图标");
            }
            nBackupScreen = appLocation.nScreen;
            nBackupCellX = appLocation.nCellX;
            //--------------------//对lenovo特殊处理--------------------//

            if (true == bBackupInShortcuts && 4 == nBackupCellX)
            {
                if (4 == nBackupScreen)
                {
                    nBackupScreen = 3;
                    nBackupCellX = 3;
                }
            }
            nBackupCellY = appLocation.nCellY;
        }
        // Example: with arrScreenValue {0, 2, 5} and a 4x4 grid, a backup at screen 1, cell (6, 2)
        // becomes screen 2, cell (3, 2). Shortcut-bar positions also go through this mapping.
        nBackupScreen = SwapScreenData(nBackupScreen);
        if (nBackupCellX >= m_nCellXCount) nBackupCellX = m_nCellXCount - 1;
        if (nBackupCellY >= m_nCellYCount) nBackupCellY = m_nCellYCount - 1;
        // The mapped and clamped position is written back into the backup entry, and
        // IsAppLocationInWidget, UpdateAppToFolderLocation and UpdateAppToNullLocation read it
        // from there.
        appLocation.nScreen = nBackupScreen;
        appLocation.nCellX = nBackupCellX;
        appLocation.nCellY = nBackupCellY;
        Lg.d("此app备份的坐标位置:appName=>" + appLocation.strAppName + " container=>" + nBackupContainer + " relscreen=>" + nBackupScreen + " cellX=>" + nBackupCellX + " cellY=>" + nBackupCellY);


        //--------------------//查询所要还原的位置在当前桌面是否存在--------------------//
        String sql = "select * from favorites where screen='" + nBackupScreen + "' and container!=-101";
        Cursor cursor = null;
        try {
            // The screen counts as present if any row outside the shortcut bar uses it. An
            // exception here is only logged, and the restore continues.
            cursor = db.rawQuery(sql, null);        //所有屏信息
            if (cursor.getCount() == 0) {            //当前桌面不存在，放弃恢复。。。
                Lg.d("目标屏幕不存在,放弃处理");
                return;
            }
        } catch (Exception e) {
            Lg.e(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        //--------------------//判断这一个app的应该放的位置是否是widget所占地方--------------------//
        if (true == IsAppLocationInWidget(appLocation, db,
                bBackupInBelowFolder, bBackupInShortcuts)) {
            Lg.d("目标位置为Widget,放弃处理...");
            return;
        }

        //--------------------//得到目标坐标的图标信息(系统)--------------------//
        String sql2 = "select _id,title,intent,screen,cellX,cellY from favorites where screen=" + nBackupScreen + " and cellX=" + nBackupCellX + " and cellY=" + nBackupCellY + "  and container =-100";
        // Shortcut-bar targets are looked up by cellX alone among -101 rows, ignoring screen and
        // cellY. Desktop targets need an exact screen and cell among -100 rows.
        if (true == bBackupInShortcuts || true == bBackupInBelowFolder)
        {//快捷栏的app/备份时在快捷栏中的app，当他在文件夹中，特殊处理
            sql2 = "select _id,title,intent,screen,cellX,cellY from favorites where cellX =" + nBackupCellX + " and container = -101";
            Lg.d("====》快捷栏《====");
        }
        else
        {
            Lg.d("目标屏幕存在");
        }
        Lg.d("桌面目标位置坐标查询语句:sql2=>" + sql2);
        //-------------------查询所要还原的位置放的是文件夹还是图标-------------------//
        Cursor cursor2 = null;
        try {
            cursor2 = db.rawQuery(sql2, null);
            if (cursor2.moveToFirst()) {
                Lg.d("目标位置不为空");

                // Only the first matching row is used. A row with both title and intent is handled
                // as an icon, and a row lacking either is handled as a folder.
                int nID = cursor2.getInt(0);                      //目标位置图标id
                String sys_title = cursor2.getString(1);              //title
                String sys_intent = cursor2.getString(2);             //intent(含包名)
                int sys_screen = cursor2.getInt(3);               //屏
                int sys_cellX = cursor2.getInt(4);                //cellX
                int sys_cellY = cursor2.getInt(5);                //cellY

                //目标位置是图标
                if (sys_intent != null && sys_title != null) {
                    Lg.d("目标位置是图标");

                    boolean isMyself = TheLocationIsMyself(appLocation, sys_title, sys_intent);
                    //--------------------//当目标位置是本身,而且进来之前的app放在普通位置--------------------//
                    if (true == isMyself && false == bBackupInFolder) {
                        Lg.d("目标位置是本身,备份时不在文件夹, 不需要还原");
                        return;
                    }
                    //--------------------//生成文件夹ID--------------------//
                    int newContainerID = GenFolderID(db);
                    //----------------//生成文件夹的位置,并生成文件夹--------------------//
                    GenFolerLocation(db, sys_screen, sys_cellX, sys_cellY, newContainerID, bBackupInBelowFolder, bBackupInShortcuts);
                    //--------------------//进来的app放在生成文件夹上--------------------//
                    UpdateAppToFolderLocation(appLocation, db, newContainerID);
                    //--------------------//当目标位置是本身,而且进来之前的app也在文件夹中--------------------//
                    if (true == isMyself &&
                            true == bBackupInFolder
                            ) {
                        // The occupied cell held this same app and the backup had it inside a
                        // folder, so the app is wrapped into a one-icon folder at its own cell.
                        Lg.d("目标位置是本身,备份时在文件夹, 需要将其放入文件夹");
                        return;
                    }
                    // Otherwise the icon already occupying the cell joins the new folder as well,
                    // so the cell ends up holding a two-icon folder.
                    Lg.d("目标位置不是本身");
                    //--------------------//移动目标位置的图标到新生成的文件中--------------------//
                    MoveCurrentAppToFolder(db, nID, newContainerID, sys_screen, sys_cellX, sys_cellY);
                    return;
                } else {//目标位置是文件夹
                    Lg.d("目标位置是文件夹");
                    //--------------------//np本来就在文件夹中--------------------//
                    if (IsAppInFolder(appLocation, db, nID) == true) {
                        // The app is already a child of this folder, so no move is needed; the
                        // folder is still collapsed if it has only one icon.
                        Lg.d("此app已经在文件夹中");
                        DeleteFolderIfHasOneIcon(nID, db, bBackupInShortcuts);    //删除只剩一个图标的旧文件夹//
                        return;
                    }
                    //--------------------//np本来不在文件夹中--------------------//
                    else {
                        Lg.d("此app没有在文件夹中");
                        // The folder is the one already at the target cell; inside it, the app
                        // keeps the backup cellX and cellY with screen 0.
                        UpdateAppToFolderLocation(appLocation, db, nID);        //不在文件中，将图标a（要还原的app）放到文件夹中//
                        DeleteFolderIfHasOneIcon(nID, db, bBackupInShortcuts);    //删除只剩一个图标的旧文件夹//
                        return;
                    }
                }
            }
            //--------------------//所要还原的位置为空--------------------//
            else    //目标位置为空
            {
                Lg.d("目标位置为空");

                // With an empty target, a folder backup recreates a folder in that cell holding
                // only this app, while a plain backup moves the icon there directly.
                if (true == bBackupInFolder) {
                    //--------------------//生成文件夹ID--------------------//
                    int newContainerID = GenFolderID(db);
                    //----------------//记录生成文件夹的位置,并生成文件夹--------------------//
                    GenFolerLocation(db, nBackupScreen, nBackupCellX, nBackupCellY, newContainerID, bBackupInBelowFolder, bBackupInShortcuts);
                    //--------------------//进来的app放在生成的文件夹上--------------------//
                    UpdateAppToFolderLocation(appLocation, db, newContainerID);
                } else {
                    //--------------------//更新目标图标信息到空上--------------------//
                    UpdateAppToNullLocation(appLocation, db, bBackupInShortcuts);
                }
                return;
            }
        } catch (Exception e) {
            Lg.e(e);
        } finally {
            if (null != cursor2) {
                cursor2.close();
            }
        }
    }


    /**
     * 判断该app的包名是否在二副本及以上list中
     *
     * @param AppName 判断的app名
     * @param pkgName 判断的pkg名
     * @return true表示在，false表示不在
     */
    private boolean HasInTwoMoreAppList(String AppName, String pkgName) {
        boolean bIsIn = false;

        // Only element 0 of each group is compared, which is enough because every member of a
        // group has equal name and package.
        for (int i = 0; i < m_listTwoMoreApp.size(); i++) {
            ArrayList<DesktopCommon.DesktopAppInfo>
                    appList = m_listTwoMoreApp.get(i);

            if (appList.get(0).strAppName.equals(AppName) &&
                    appList.get(0).strPkgName.equals(pkgName)) {
                bIsIn = true;
                break;
            }
        }
        return bIsIn;
    }

    /**
     * 判断这一个appInfo是否应该放在当前screen的widget应该占的地方上
     *
     * @param appLocation 这个app备份的地点
     * @param db
     * @param bBackupInBelowFolder 备份时是否在底部快捷栏里的文件夹中
     * @param bBackupInShortcuts 备份时是否在底部快捷栏里
     * @return true表示在，false表示不在
     */
    private boolean IsAppLocationInWidget(DesktopCommon.DesktopAppInfo appLocation,
                                           SQLiteDatabase db, boolean bBackupInBelowFolder, boolean bBackupInShortcuts) {
        boolean isAppLocationInWidget = false;

        // Shortcut-bar items skip the check and always get false.
        if ((bBackupInBelowFolder == false) && (bBackupInShortcuts == false)) {
            int screen = appLocation.nScreen;
            int cellX = appLocation.nCellX;
            int cellY = appLocation.nCellY;

            // Every widget on the screen is checked, whatever its span.
            String sqlWidget = "select cellX,cellY,spanX,spanY from favorites where appWidgetId>0 and screen=" + screen;
            Cursor cursor = db.rawQuery(sqlWidget, null);
            while (cursor.moveToNext()) {
                int tempcellX = cursor.getInt(0);
                int tempcellY = cursor.getInt(1);
                int tempspanX = cursor.getInt(2);
                int tempspanY = cursor.getInt(3);

                // Inclusive rectangle test. Example: a widget at (1, 0) with span 2x2 covers cellX
                // 1-2 and cellY 0-1, so an app at (2, 1) is inside and one at (3, 1) is not.
                if ((cellX <= (tempcellX + tempspanX - 1)) && (cellX >= tempcellX) &&
                        (cellY <= (tempcellY + tempspanY - 1)) && (cellY >= tempcellY)) {
                    isAppLocationInWidget = true;
                    break;
                }

            }
            if ((cursor != null)) {
                cursor.close();
            }
        }

        return isAppLocationInWidget;
    }

    /**
     * 初始化二副本及以上list
     *
     * @param backupApp 要备份的app
     * @param selfId 要备份的appId
     */
    private void InitBackupTwoMoreAppList(DesktopCommon.DesktopAppInfo backupApp, int selfId) {
        boolean isAdd = false;
        ArrayList<DesktopCommon.DesktopAppInfo>
                temp = new ArrayList<DesktopCommon.DesktopAppInfo>();
        // Only entries after selfId are compared, so the first occurrence starts the group and is
        // appended last, after its later copies. A group is stored only when at least one later
        // copy exists.
        for (int i = selfId + 1; i < m_listTempAppInfo.size(); i++) {
            DesktopCommon.DesktopAppInfo comPareApp = m_listTempAppInfo.get(i);
            if (backupApp.strPkgName.equals(comPareApp.strPkgName) && backupApp.strAppName.equals(comPareApp.strAppName)) {
                isAdd = true;
                temp.add(comPareApp);
            }
        }
        if (isAdd == true) {
            temp.add(backupApp);
            m_listTwoMoreApp.add(temp);
        }
    }

    /**
     * 判断要处理的app是否已经在文件夹里
     *
     * @param appLocation 要处理的app
     * @param db
     * @param conID 当前文件夹ID（判断用）
     * @return true表示在，false表示不在
     */
    private boolean IsAppInFolder(DesktopCommon.DesktopAppInfo appLocation, SQLiteDatabase db, int conID) {
        Lg.d("isAppInFolder");
        boolean isAppInFolder = false;

        String sqlIsAppInFolder = "select title,intent from favorites where container=" + conID;
        Cursor cursor = db.rawQuery(sqlIsAppInFolder, null);

        while (cursor.moveToNext()) {
            String appName = cursor.getString(0);
            String pkgNameIntent = cursor.getString(1);

            // The title must equal the app name exactly, while the package only has to appear
            // somewhere inside the stored intent string.
            if ((appLocation.strAppName.equals(appName)) && (pkgNameIntent.contains(appLocation.strPkgName))) {
                isAppInFolder = true;
                break;
            }
        }
        if ((cursor != null)) {
            cursor.close();
        }

        return isAppInFolder;
    }

    /**
     * 交换这一followApp地点的screen数据
     *
     * @param nBackupScreen 这一followApp的screen值
     * @return SwapScree 这一followApp要放到桌面上的screen值
     */
    private int SwapScreenData(int nBackupScreen) {
        int SwapScreen = -1;
        int i = 0;
        // The loop hits only when nBackupScreen lies in 0..length-1; any other value, including
        // negatives, maps to one past the last mapped screen. Example: with {0, 2, 5}, screen 1
        // maps to 2 and screen 7 maps to 6.
        for (; i < m_arrScreenValue.length; i++) {
            if (nBackupScreen == i) {
                SwapScreen = m_arrScreenValue[i];
                break;
            }
        }
        if (SwapScreen == -1)
            SwapScreen = m_arrScreenValue[i - 1] + 1;

        return SwapScreen;
    }


    /**
     * 该应用的坐标位置是否是本身
     *
     * @param appLocation 当前该应用的坐标状态及数据库中的改图标id
     * @param sys_title 目标位置的title
     * @param sys_intent 目标位置的包名
     * @return isMyselfLocation true表示是本身，false表示不是本身
     */
    private boolean TheLocationIsMyself(DesktopCommon.DesktopAppInfo appLocation, String sys_title, String sys_intent) {
        boolean isMyselfLocation = false;
        if (appLocation.strAppName.equals(sys_title) && sys_intent.contains(appLocation.strPkgName)) {
            Lg.d("theLocationIsMyself");
            isMyselfLocation = true;
        }
        return isMyselfLocation;
    }


    /**
     * 移动当前应用到新生成的文件夹中
     *
     * @param db
     * @param nID
     * @param container 目标文件夹ID
     * @param screen
     * @param cellX
     * @param cellY
     * @return true表示成功
     */
    private boolean MoveCurrentAppToFolder(SQLiteDatabase db,int nID, int container, int screen, int cellX, int cellY) {

        Lg.d("moveCurrentAppToFolder");

        ContentValues cv = new ContentValues();
        cv.put("_id", nID);
        cv.put("container", container);
        // Inside the folder, the moved icon gets screen 0 and keeps the desktop cell it occupied
        // before; the row is matched by nID.
        cv.put("screen", 0);
        cv.put("cellX", cellX);
        cv.put("cellY", cellY);
        cv.put("spanX", 1);
        cv.put("spanY", 1);
        db.update("favorites", cv, "_id = ?", new String[]{String.valueOf(nID)});

        return true;
    }


    /**
     * 生成文件夹ID返回
     */
    private int GenFolderID(SQLiteDatabase db) {
        int container = 0;
        String sqlContainer = "select _id from favorites";
        Cursor cursor = db.rawQuery(sqlContainer, null);
        // The new id is one more than the _id of the last row returned by a query with no ORDER
        // BY, or 0 when favorites is empty. It is read before GenFolerLocation inserts the row, so
        // these calls must stay in that order.
        if (cursor.moveToLast()) {
            container = cursor.getInt(0) + 1;
        }

        if (cursor != null) {
            cursor.close();
        }
        return container;
    }

    /**
     * 生成文件夹的位置，并生成文件夹
     *
     * @param db
     * @param screen
     * @param cellX
     * @param cellY
     * @param conID 要生成的文件夹id
     * @param bBackupInBelowFolder 备份时是否在底部快捷栏里的文件夹中
     * @param bBackupInShortcuts 备份时是否在底部快捷栏里
     * @return true表示成功
     */
    private boolean GenFolerLocation(SQLiteDatabase db,int screen, int cellX, int cellY, int conID, boolean bBackupInBelowFolder, boolean bBackupInShortcuts) {
        Lg.d("genFolerLocation");
        Lg.d("genFolerLocation position screen=>" + screen + "cell=>" + cellX + "cellY=>" + cellY);

        ContentValues cv = new ContentValues();
        cv.put("_id", conID);
        cv.put("title", "文件夹");
        // The folder joins the shortcut bar when the app came from it or from a folder on it, and
        // otherwise goes on the desktop.
        if ((bBackupInBelowFolder == true) || (bBackupInShortcuts == true)) {
            cv.put("container", -101);
        } else {
            cv.put("container", -100);
        }
        cv.put("screen", screen);
        cv.put("cellX", cellX);
        cv.put("cellY", cellY);
        cv.put("spanX", 1);
        cv.put("spanY", 1);
        cv.put("itemType", 2);
        cv.put("appWidgetId", -1);

        db.insert("favorites", null, cv);
        return true;
    }


    /**
     * 更新该app图标信息到文件夹上
     *
     * @param appLocation 进来的app的坐标信息
     * @param db
     * @param conID 生成文件夹id
     * @return true表示成功
     */
    private boolean UpdateAppToFolderLocation(DesktopCommon.DesktopAppInfo appLocation, SQLiteDatabase db, int conID) {
        Lg.d("updateAppToFolderLocation");

        String appName = appLocation.strAppName;
        String pkgName = appLocation.strPkgName;
        int container = conID;
        int cellX = appLocation.nCellX;
        int cellY = appLocation.nCellY;
        int spanX = appLocation.nSpanX;
        int spanY = appLocation.nSpanY;

        // The row moved is the installed icon found by title and package, not a backup row; its
        // cell inside the folder comes from the clamped backup position.
        int nID = GetInstallAppID(appName, pkgName, db);

        ContentValues cv = new ContentValues();
        cv.put("_id", nID);
        cv.put("container", container);
        cv.put("screen", 0);
        cv.put("cellX", cellX);
        cv.put("cellY", cellY);
        cv.put("spanX", spanX);
        cv.put("spanY", spanY);
        cv.put("itemType", 0);
        cv.put("appWidgetId", -1);
        cv.put("iconType", 0);
        db.update("favorites", cv, "_id = ?", new String[]{String.valueOf(nID)});

        return true;
    }

    /**
     * 文件夹中只剩一个图标时删除该文件夹，并把剩下的图标放回文件夹原来的位置
     *
     * @param container 文件夹id
     * @param db
     * @param bBackupInShortcuts 备份时是否在底部快捷栏里
     * @return true表示成功
     */
    private boolean DeleteFolderIfHasOneIcon(int container, SQLiteDatabase db, boolean bBackupInShortcuts) {
        Lg.d("deleteFolderIfHasOneIcon");

        // The first child's _id is kept, because it is the survivor that takes the folder's place
        // when only one child remains.
        String sqlDeleteFolder = "select _id from favorites where container=" + container;
        Cursor cursor = db.rawQuery(sqlDeleteFolder, null);

        cursor.moveToFirst();
        int updateId = cursor.getInt(0);
        int count = cursor.getCount();
        if ((cursor != null)) {
            cursor.close();
        }


        // With exactly one child, the folder row is deleted and the child inherits the folder's
        // screen and cell. The child stays on the shortcut bar if the folder was there. With more
        // children, nothing changes.
        if (count == 1) {
            //查找cellXY
            String sqlCellXY = "select screen,cellX,cellY,container from favorites where _id=" + container;
            Cursor cursor2 = db.rawQuery(sqlCellXY, null);
            cursor2.moveToFirst();
            int screen = cursor2.getInt(0);
            int cellX = cursor2.getInt(1);
            int cellY = cursor2.getInt(2);
            int folderContainer = cursor2.getInt(3);
            if ((cursor2 != null)) {
                cursor2.close();
            }
            //删除该文件夹
            db.delete("favorites", "_id = ?", new String[]{String.valueOf(container)});

            //还原到普通位置
            ContentValues cv = new ContentValues();
            if (folderContainer != -101) {
                cv.put("container", -100);
            } else {
                cv.put("container", -101);
            }
            cv.put("screen", screen);
            cv.put("cellX", cellX);
            cv.put("cellY", cellY);

            db.update("favorites", cv, "_id = ?", new String[]{String.valueOf(updateId)});
        }
        return true;
    }


    /**
     * 更新该app备份图标信息到现有位置上
     *
     * @param appLocation 当前app
     * @param db
     * @param bBackupInShortcuts 备份时是否在底部快捷栏里
     * @return true表示成功
     */
    private boolean UpdateAppToNullLocation(DesktopCommon.DesktopAppInfo appLocation,SQLiteDatabase db,boolean bBackupInShortcuts) {
        Lg.d("updateAppToNullLocation");

        boolean bHandleFolder = false;
        String appName = appLocation.strAppName;
        String pkgName = appLocation.strPkgName;
        int screen = appLocation.nScreen;
        int cellX = appLocation.nCellX;
        int cellY = appLocation.nCellY;

        int nID = GetInstallAppID(appName, pkgName, db);

        // The container is read before the update, so it names the folder the icon is leaving; a
        // positive value means that folder may need collapsing afterwards.
        String sql = "select container from favorites where title=? and intent like ?";
        Cursor cursor = db.rawQuery(sql, new String[]{appName, "%" + pkgName + "%"});
        cursor.moveToFirst();
        int container = cursor.getInt(0);
        if ((cursor != null)) {
            cursor.close();
        }
        if (container > 0) bHandleFolder = true;

        //BelowFolder
        ContentValues cv = new ContentValues();
        cv.put("_id", nID);
        // Only an app that sat directly on the shortcut bar is put back there; apps from
        // shortcut-bar folders never reach this method, since folder backups take the other branch
        // in StartRestore.
        if (bBackupInShortcuts == false) {
            cv.put("container", -100);
        } else {
            cv.put("container", -101);
        }
        cv.put("screen", screen);
        cv.put("cellX", cellX);
        cv.put("cellY", cellY);
        db.update("favorites", cv, "_id = ?", new String[]{String.valueOf(nID)});

        //原来所在的文件夹只剩一个图标时删除该文件夹
        if (bHandleFolder == true) {
            DeleteFolderIfHasOneIcon(container, db, bBackupInShortcuts);
        }

        return true;
    }

    /**
     * 查询当前已安装的app的id值
     * @param appName 应用名
     * @param pkgName 包名
     * @return 当前已安装的app的id值
     */
    private int GetInstallAppID(String appName, String pkgName, SQLiteDatabase db) {

        String sql = "select * from favorites where title=? and intent like ?";

        // The match is the first row whose title equals the app name and whose intent contains the
        // package, via LIKE with % on both sides. When several rows match, the returned _id
        // follows the query's row order.
        Cursor cursor = db.rawQuery(sql, new String[]{appName, "%" + pkgName + "%"});
        cursor.moveToFirst();
        int nID = cursor.getInt(cursor.getColumnIndex("_id"));
        if ((cursor != null)) {
            cursor.close();
        }
        return nID;
    }


    /**
     *  打开Launcher数据库
     *
     * @return 打开的数据库，失败时为null
     */
    private SQLiteDatabase OpenLauncherDatabase() {
        SQLiteDatabase     db = null;
        try {
            // openOrCreateDatabase creates an empty database when no file exists at the path, so
            // only an exception leaves db null.
            db = SQLiteDatabase.openOrCreateDatabase(Common.LAUNCHER_DB + "databases/" + m_strDBName, null);
        } catch (Exception e) {
            Lg.e(e);
        }

        return db;
    }
}
