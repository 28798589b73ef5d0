/*
 * Restores a backed-up home-screen layout into a MIUI launcher's SQLite database and then installs
 * that database into the launcher's data directory. Restore opens the database, groups backup
 * entries that share a title and package so each such pair is placed once, and runs StartRestore
 * for each entry it places. StartRestore maps each entry's screen and cell onto the current grid.
 * It then places the app directly, nests it into an existing or new folder, or skips it when the
 * target lies under a widget or already holds the app. Folder helpers move rows between containers
 * and collapse a source folder that is left with one item. RestartLauncher must run after Restore:
 * it copies the edited file over the launcher's own database with root and kills the launcher
 * process when its pid is found.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl;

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

// 将备份的桌面布局还原到 MIUI 启动器数据库 (favorites / screens 表)
public class RomMiuiSet extends LauncherSet {
    /**
     * Container ids treated as dock (bottom-bar) folders. Restore stores the caller's list here,
     * and GenFolerLocation appends each dock folder it creates, so later entries and the caller
     * see those new ids too.
     */
    private List<Integer> listBelowFolderID = null;

    /**
     * Keeps the caller's backup lists as given and starts with no duplicate groups. The busybox
     * path points at a binary expected in the app's files directory, which RestartLauncher runs.
     */
    public RomMiuiSet(Context ctx, List<DesktopCommon.DesktopAppInfo> listAppInfo, List<DesktopCommon.DesktopFolderInfo> listFolderLocation) {
        m_Context = ctx;
        m_strFileDir = m_Context.getFilesDir().getAbsolutePath();
        m_strBusyboxPath = m_strFileDir + "/busybox";
        m_listAppInfo = listAppInfo;
        m_listFolderInfo = listFolderLocation;
        m_listTwoMoreApp = new ArrayList<ArrayList<DesktopCommon.DesktopAppInfo>>();
    }

    /**
     * Returns false only when the database cannot be opened. Otherwise it returns true, even if
     * single entries fail inside StartRestore, which logs their exceptions. The grid sizes and
     * screen map are stored first because StartRestore reads them.
     */
    @Override
    public boolean Restore(String strDBName, int nCellXCount, int nCellYCount, int arrScreenValue[], List<Integer> listBelowFolderID) {
        int i, j;
        m_strDBName = strDBName;
        m_nCellXCount = nCellXCount;
        m_nCellYCount = nCellYCount;
        m_arrScreenValue = arrScreenValue;
        this.listBelowFolderID = listBelowFolderID;
        SQLiteDatabase db = OpenLauncherDatabase();
        if (db == null) return false;
        // Duplicate detection scans this copy list. The position i is passed so that
        // InitBackupTwoMoreAppList only looks at later entries.
        m_listTempAppInfo = GetAppInfoListDuplicate(m_listAppInfo);
        DesktopCommon.DesktopAppInfo tempApp;
        for (i = 0; i < m_listTempAppInfo.size(); i++) {
            tempApp = m_listTempAppInfo.get(i);
            // For entries A, B, A, A, the first A builds the group [third A, fourth A, first A].
            // The later A entries then match that group and start no new one, so each title and
            // package pair forms at most one group.
            if (!HasInTwoMoreAppList(tempApp.strAppName, tempApp.strPkgName)) {
                InitBackupTwoMoreAppList(tempApp, i);
            }
        }
        DesktopCommon.DesktopAppInfo appLocation;
        for (j = 0; j < m_listAppInfo.size(); j++) {
            appLocation = m_listAppInfo.get(j);
            // Entries that belong to a duplicate group are held back here and restored once below.
            if (!HasInTwoMoreAppList(appLocation.strAppName, appLocation.strPkgName)) {
                StartRestore(appLocation, db, listBelowFolderID);
            }
        }
        Lg.e("twoMoreAppList.size()=" + m_listTwoMoreApp.size());
        for (int k = 0; k < m_listTwoMoreApp.size(); k++) {
            // Only the first member of each group is placed, which is the earliest repeat after
            // the first occurrence, so an app saved in several spots gets a single position.
            appLocation = m_listTwoMoreApp.get(k).get(0);
            StartRestore(appLocation, db, listBelowFolderID);
        }
        // Runs once, after every entry has been placed.
        LauncherCommon.DeleteEmptyFolder(db);
        db.close();
        Lg.d("end restore");
        return true;
    }

    /**
     * Copies the edited database into the launcher's data directory with root, sets its owner and
     * mode, then kills the launcher. Returns false at the first command that exits non-zero, and
     * true when no pid is found, since the kill is then skipped.
     */
    @Override
    public boolean RestartLauncher(String launcherPackageName) {
        boolean bRet = false;
        // m_strDBName is set by Restore, so Restore must run before this method.
        String launcherDatabaseFilename = Common.LAUNCHER_DB + "databases/" + m_strDBName;

        launcherDatabaseFilename = Helper.CheckAndReplaceEmulatedPath(launcherDatabaseFilename);

        Context context = m_Context;
        int nLauncherAppUid = LauncherCommon.GetAppUid(context, launcherPackageName);
        int nLauncherPid = Helper.GetProcessPid(context, launcherPackageName);

        // 将 emulated/0 路径换成 sdcard0
        if(launcherDatabaseFilename.contains("emulated/0")){
            launcherDatabaseFilename = launcherDatabaseFilename.replace("emulated/0","sdcard0");
        }

        // Order matters: cp must create or replace the file before chown gives it the launcher's
        // uid as both user and group, and before chmod 660 limits access to read-write for that
        // owner and group.
        String arrCmd[] = {
                m_strBusyboxPath + " cp " + launcherDatabaseFilename + " /data/data/" + launcherPackageName + "/databases/" + m_strDBName,
                m_strBusyboxPath + " chown " + nLauncherAppUid + ":" + nLauncherAppUid + " /data/data/" + launcherPackageName + "/databases/" + m_strDBName,
                m_strBusyboxPath + " chmod 660 /data/data/" + launcherPackageName + "/databases/" + m_strDBName
        };

        for (int i = 0; i < arrCmd.length; i++) {
            if(Util.ExeShellCmdByRootForValue(arrCmd[i]) != 0) {
                Lg.e("Error in Utils.ExeShellcmd:" + arrCmd[i]);
                return bRet;
            }
        }

        // A pid of zero or less means the process was not found. This is logged but still counts
        // as success.
        if(nLauncherPid > 0) {
            if(Util.ExeShellCmdByRootForValue("kill -9 " + nLauncherPid) != 0) {
                Lg.e("Error in kill -9");
                return bRet;
            }
        } else {
            Lg.e("get launcher pid :" + nLauncherPid);
        }

        bRet = true;
        return bRet;
    }

    /**
     * Places one backup entry into the open database. listBelowFolderID is the same list object as
     * the field, so dock folders created for earlier entries are recognised here.
     */
    private void StartRestore(DesktopCommon.DesktopAppInfo appLocation, SQLiteDatabase db, List<Integer> listBelowFolderID) {
        boolean screenNotExistflag = false;
        boolean bBackupInFolder = false;
        boolean bBackupInBelowFolder = false;
        boolean bBackupInShortcuts = false;
        int i;
        int j;
        int screen = 0;
        int cellX = 0;
        int cellY = 0;

        // A positive container means the entry sat inside a folder, so its position is taken from
        // that folder's record.
        int container = appLocation.nParentFolderCtnID;
//        处理备份不是在桌面上的
        if (container > 0) {
            Lg.i("备份时在文件夹");
            bBackupInFolder = true;
            // If no folder record matches, screen and cells stay 0 while bBackupInFolder is still
            // true.
            for (i = 0; i < m_listFolderInfo.size(); i++) {
                if (container == m_listFolderInfo.get(i).nContainerID) {
//                    判断备份时是否在底部文件夹中
                    for (j = 0; j < listBelowFolderID.size(); j++) {
                        if (container == listBelowFolderID.get(j)) {
                            Lg.i("且在快捷栏文件夹");
                            bBackupInBelowFolder = true;
                        }
                    }
                    screen = m_listFolderInfo.get(i).nScreen;
                    cellX = m_listFolderInfo.get(i).nCellX;
                    cellY = m_listFolderInfo.get(i).nCellY;
                    break;
                }
            }
        } else {
            Lg.i("备份时是普通图标");
            // -101 is the dock container, the same value the helpers write for dock items.
            if(container == -101){
                bBackupInShortcuts = true;
                Lg.i("备份时是快捷栏图标");
            }
            screen = appLocation.nScreen;
            cellX = appLocation.nCellX;
            cellY = appLocation.nCellY;
        }
//        屏幕对应转换，处理在屏幕上的
        if(!bBackupInShortcuts && !bBackupInBelowFolder){
            screen = SwapScreenData(screen);
            if (cellX >= m_nCellXCount) cellX = m_nCellXCount - 1;
        }
        if (cellY >= m_nCellYCount) cellY = m_nCellYCount - 1;

        // Writes the adjusted position back into the entry, because IsAppLocationInWidget and
        // UpdateAppToNullLocation read the position from there.
        appLocation.nScreen = screen;
        appLocation.nCellX = cellX;
        appLocation.nCellY = cellY;

        Lg.d("此app备份的坐标位置" + ":appName=>" + appLocation.strAppName + " container=>" + container + " relscreen=>" + screen + " cellX=>" + cellX + " cellY=>" + cellY);

        // Any row with this screen number counts as the screen existing. No rows means a screens
        // row is added and the item is placed on that screen.
        String sql1 = "select * from favorites where screen='" + (screen) + "'";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql1, null);
            if (cursor.getCount() == 0) {//目标屏幕不存在,添加一个屏幕。
                screenNotExistflag = true;
                Lg.d("目标屏幕不存在");
                // After the screen is created, a folder entry gets a new folder at its cell, and
                // any other entry goes straight to the cell.
                GenNewScree(db, screen);
                if (bBackupInFolder) {
                    int newContainerID = GenFolderID(db);
                    GenFolerLocation(db, screen, cellX, cellY, newContainerID, false, false);
                    UpdateAppToFolderLocation(appLocation, db, newContainerID);
                } else {
                    UpdateAppToNullLocation(appLocation, db, bBackupInShortcuts);
                }
            }
        } catch (Exception e) {
            Lg.e(e);
        } finally {
            if(cursor != null) cursor.close();
        }

        // The entry was already handled on the new screen, so the occupant checks below are
        // skipped.
        if (screenNotExistflag) return;

//        目标屏幕存在
        if (IsAppLocationInWidget(appLocation, db, bBackupInBelowFolder, bBackupInShortcuts)) {
            Lg.d("目标位置为Widget,放弃处理...");
        } else {
            String sql2;
            if(!bBackupInShortcuts && !bBackupInBelowFolder){
                // Desktop lookup: rows at the same screen and cell whose container is negative but
                // not the dock, so items inside folders are excluded.
                sql2 = "select _id,title,intent,screen,cellX,cellY from favorites where screen=" + screen + " and cellX=" + cellX + " and cellY=" + cellY + " and container!=-101 and container < 0";
                Lg.d("目标屏幕存在");
            } else {
                // Dock lookup matches by cellX alone within the dock container, since dock slots
                // form one row.
                sql2 = "select _id,title,intent,screen,cellX,cellY from favorites where cellX =" + cellX + " and container = -101";
                Lg.d("====》快捷栏《====");
            }
            Lg.d("桌面目标位置坐标查询语句:sql2=>" + sql2);
            cursor = null;
            try {
                cursor = db.rawQuery(sql2, null);
                if (cursor.moveToFirst()) {
                    Lg.d("目标位置不为空");
                    int nid = cursor.getInt(0);
                    String sys_title = cursor.getString(1);
                    String sys_intent = cursor.getString(2);
                    int sys_screen = cursor.getInt(3);
                    int sys_cellX = cursor.getInt(4);
                    int sys_cellY = cursor.getInt(5);
                    // A row with both a title and an intent is treated as an app icon; anything
                    // else is treated as a folder.
                    if (sys_intent != null && sys_title != null) {
                        Lg.d("目标位置是图标");
                        boolean isMyself = TheLocationIsMyself(appLocation, sys_title, sys_intent);
                        // A different app, or this app when it was backed up inside a folder, gets
                        // a new folder at the occupant's cell. If the occupant is this same app
                        // and it was not in a folder, the layout already matches.
                        if (!isMyself || bBackupInFolder) {
                            int newContainerID = GenFolderID(db);
                            GenFolerLocation(db, sys_screen, sys_cellX, sys_cellY, newContainerID, bBackupInBelowFolder, bBackupInShortcuts);
                            UpdateAppToFolderLocation(appLocation, db, newContainerID);
                            if (isMyself && bBackupInFolder) {
                                Lg.d("目标位置是本身,备份时在文件夹, 需要将其放入文件夹");
                            } else {
                                Lg.d("目标位置不是本身");
                                // Only a different occupant is moved in, so the new folder ends up
                                // holding both apps.
                                MoveCurrentAppToFolder(db, nid, newContainerID, sys_screen, sys_cellX, sys_cellY);
                            }
                        } else {
                            Lg.d("目标位置是本身,备份时不在文件夹, 不需要还原");
                        }
                    } else {
                        Lg.d("目标位置是文件夹");
                        // Adds the app to the existing folder unless a row inside it already
                        // matches the app's title and package.
                        if (IsAppInFolder(appLocation, db, nid)) {
                            Lg.d("此app已经在文件夹中");
                        } else {
                            Lg.d("此app没有在文件夹中");
                            UpdateAppToFolderLocation(appLocation, db, nid);
                        }
                    }
                } else {
                    Lg.d("目标位置为空");
                    // Empty target: a folder entry gets a fresh folder at the cell, and any other
                    // entry is moved straight there.
                    if (bBackupInFolder) {
                        int newContainerID = GenFolderID(db);
                        GenFolerLocation(db, screen, cellX, cellY, newContainerID, bBackupInBelowFolder, bBackupInShortcuts);
                        UpdateAppToFolderLocation(appLocation, db, newContainerID);
                    } else {
                        UpdateAppToNullLocation(appLocation, db, bBackupInShortcuts);
                    }
                }
            } catch (Exception e) {
                Lg.e(e);
            } finally {
                if(cursor != null) cursor.close();
            }
        }
    }

    /**
     * Checks only the first member of each group, since every member of a group shares the same
     * title and package.
     */
    private boolean HasInTwoMoreAppList(String AppName, String pkgName) {
        for (int i = 0; i < m_listTwoMoreApp.size(); i++) {
            ArrayList<DesktopCommon.DesktopAppInfo> applist = m_listTwoMoreApp.get(i);
            if (applist.get(0).strAppName.equals(AppName) && applist.get(0).strPkgName.equals(pkgName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports whether the item's desktop cell falls inside a widget of more than one cell on that
     * screen. Spans are inclusive, so a widget at cellX 1 with spanX 3 covers cellX 1 to 3. Dock
     * items are never checked.
     */
    private boolean IsAppLocationInWidget(DesktopCommon.DesktopAppInfo appLocation, SQLiteDatabase db, boolean bBackupInBelowFolder, boolean bBackupInShortcuts) {
        boolean flag = false;
       if(bBackupInBelowFolder || bBackupInShortcuts)   return flag;
        int screen = appLocation.nScreen;
        int cellX = appLocation.nCellX;
        int cellY = appLocation.nCellY;
        String sql = "select cellX,cellY,spanX,spanY from favorites where (spanX>1 or spanY>1) and " + "appWidgetId>0 and screen=" + screen;
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            int tempcellX = cursor.getInt(0);
            int tempcellY = cursor.getInt(1);
            int tempspanX = cursor.getInt(2);
            int tempspanY = cursor.getInt(3);
            if (cellX <= (tempcellX + tempspanX - 1) && cellX >= tempcellX) {
                if (cellY <= (tempcellY + tempspanY - 1) && cellY >= tempcellY) {
                    flag = true;
                    break;
                }
            }
        }
        if(cursor != null) cursor.close();

        return flag;
    }


    /**
     * Collects entries after selfId that have the same package and title. The starting entry is
     * appended last, and only when at least one match exists, so an app that appears once creates
     * no group.
     */
    private void InitBackupTwoMoreAppList(DesktopCommon.DesktopAppInfo backupApp, int selfId) {
        DesktopCommon.DesktopAppInfo comPareApp;
        boolean flag = false;
        ArrayList<DesktopCommon.DesktopAppInfo> temp = new ArrayList<DesktopCommon.DesktopAppInfo>();
        for (int i = selfId+1; i < m_listTempAppInfo.size(); i++) {
            comPareApp = m_listTempAppInfo.get(i);
            if (backupApp.strPkgName.equals(comPareApp.strPkgName) && backupApp.strAppName.equals(comPareApp.strAppName)) {
                flag = true;
                temp.add(comPareApp);
            }
        }
        if (flag) {
            temp.add(backupApp);
            m_listTwoMoreApp.add(temp);
        }
    }

    /**
     * Adds a screens row whose screenOrder is one less than the screen number; for example, screen
     * 5 gives screenOrder 4. Always returns true.
     */
    private boolean GenNewScree(SQLiteDatabase db, int newScreen) {
        Lg.d("genNewScree");
        ContentValues cv = new ContentValues();
        cv.put("title", "");
        cv.put("screenOrder", newScreen - 1);
        db.insert("screens", null, cv);
        return true;
    }

    /**
     * Uses the same match rule as TheLocationIsMyself: an equal title and an intent string that
     * contains the package name.
     */
    private boolean IsAppInFolder(DesktopCommon.DesktopAppInfo appLocation, SQLiteDatabase db, int conID) {
        Lg.d("isAppInFolder");
        String appName;
        String pkgNameIntent;
        String sql;
        boolean flag = false;
        sql = "select title,intent from favorites where container=" + conID;
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            appName = cursor.getString(0);
            pkgNameIntent = cursor.getString(1);
            if (appLocation.strAppName.equals(appName) && pkgNameIntent.contains(appLocation.strPkgName)) {
                flag = true;
                break;
            }
        }
        if(cursor != null) cursor.close();
        return flag;
    }


    /**
     * Maps a backed-up screen index to a current screen value through m_arrScreenValue. An index
     * past the end, or a negative one, gets one more than the last value. With {3, 5, 7}, screen 1
     * gives 5 and screen 4 gives 8. The fallback reads the last element, so the array must not be
     * empty.
     */
    private int SwapScreenData(int screen) {
        int realScreen = -1;
        int i;
        for (i = 0; i < m_arrScreenValue.length; i++) {
            if (screen == i) {
                realScreen = m_arrScreenValue[i];
                break;
            }
        }
        if (realScreen == -1) {
            realScreen = m_arrScreenValue[i - 1] + 1;
        }
        return realScreen;
    }

    /**
     * Matches on an exact title and on the package name appearing anywhere in the stored intent
     * text.
     */
    private boolean TheLocationIsMyself(DesktopCommon.DesktopAppInfo appLocation, String sys_title, String sys_intent) {
        if (appLocation.strAppName.equals(sys_title) && sys_intent.contains(appLocation.strPkgName)) {
            Lg.d("theLocationIsMyself");
            return true;
        }
        return false;
    }

    /**
     * Counts the rows inside a container. Callers use the count as the next free cellX slot, so a
     * folder holding 2 items gives the new item cellX 2.
     */
    private int InFolderAppCount(int containerid, SQLiteDatabase db) {
        int count;
        String sql = "select * from favorites where container=" + containerid;
        Cursor cursor = db.rawQuery(sql, null);
        count = cursor.getCount();
        if(cursor != null) cursor.close();
        return count;
    }

    /**
     * Moves the existing occupant row into the folder with screen -1, cellY 0 and cellX set to the
     * next free slot, and resets both spans to 1.
     */
    private boolean MoveCurrentAppToFolder(SQLiteDatabase db, int nid, int container, int screen, int cellX, int cellY) {
        Lg.d("moveCurrentAppToFolder");
        int folderAppCount = InFolderAppCount(container, db);
        int screen1 = -1;
        int spanX = 1;
        int spanY = 1;
        int cellX1 = folderAppCount;
        int cellY1 = 0;
        ContentValues cv = new ContentValues();
        cv.put("_id", nid);
        cv.put("container", container);
        cv.put("screen", screen1);
        cv.put("cellX", cellX1);
        cv.put("cellY", cellY1);
        cv.put("spanX", spanX);
        cv.put("spanY", spanY);
        db.update("favorites", cv, "_id = ?", new String[]{String.valueOf(nid)});
        return true;
    }

    /**
     * Returns the _id of the last row the query yields plus one, or 0 when favorites is empty.
     * Callers use the result as both the folder row's _id and its children's container id, so it
     * must be taken before that row is inserted.
     */
    private int GenFolderID(SQLiteDatabase db) {
        String sql;
        int container = 0;
        sql = "select _id from favorites";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToLast()) {
            container = cursor.getInt(0) + 1;
        }
        if(cursor != null) cursor.close();
        return container;
    }

    /**
     * Inserts a one-cell folder row (itemType 2, no intent) with the given id. A dock folder uses
     * container -101 and its id is added to listBelowFolderID, so later entries and
     * UpdateAppToFolderLocation treat it as a dock folder.
     */
    private boolean GenFolerLocation(SQLiteDatabase db, int screen, int cellX, int cellY, int conID, boolean bBackupInBelowFolder, boolean bBackupInShortcuts) {
        Lg.d("genFolerLocation");
        Lg.d("genFolerLocation" + "  screen=>" + screen + "cell=>" + cellX + "cellY=>" + cellY);
        String nullValue = null;
        ContentValues cv = new ContentValues();
        cv.put("_id", conID);
        cv.put("title", "文件夹");
        cv.put("intent", nullValue);
        if(!bBackupInBelowFolder && !bBackupInShortcuts) {
            cv.put("container", -100);
        } else {
            cv.put("container", -101);
            listBelowFolderID.add(conID);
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
     * Moves the installed app's row into folder conID at the next free slot. If the app was in
     * another folder, it then collapses that folder when one item remains. The update comes first
     * so that the old folder's count already excludes the moved app.
     */
    private boolean UpdateAppToFolderLocation(DesktopCommon.DesktopAppInfo appLocation, SQLiteDatabase db, int conID) {
        Lg.d("updateAppToFolderLocation");
        boolean needHandle = false;
        boolean isbelowFoldflag = false;
        int containerid;
        String appName = appLocation.strAppName;
        String pkgName = appLocation.strPkgName;
        int container = conID;
        int spanX = appLocation.nSpanX;
        int spanY = appLocation.nSpanY;
        int nid = GetInstallAppID(appName, pkgName, db);
        int j;
        // Reads the app's current container before it changes, using the first row that matches
        // the title and package.
        String sql = "select container from favorites where title=? and intent like ?";
        Cursor cursor = db.rawQuery(sql, new String[]{appName, "%" + pkgName + "%"});
        cursor.moveToFirst();
        containerid = cursor.getInt(0);
        if(cursor != null) cursor.close();
        if(containerid > 0){
            for (j = 0; j < listBelowFolderID.size(); j++) {
                // This compares the app's previous container against the dock folder list. The
                // result decides whether a collapsed source folder goes to the dock.
                if (containerid == listBelowFolderID.get(j)) {
                    Lg.i("还原前在快捷栏文件夹");
                    isbelowFoldflag= true;
                }
            }
            needHandle = true;
        }
        // The count is taken before the update, so the app's slot index equals the folder's
        // current size.
        int folderAppCount = InFolderAppCount(container, db);
        int screen1 = -1;
        int cellX1 = folderAppCount;
        int cellY1 = 0;
        int intent = 0;
        ContentValues cv = new ContentValues();
        cv.put("_id", nid);
        cv.put("title", appName);
        cv.put("container", container);
        cv.put("screen", screen1);
        cv.put("cellX", cellX1);
        cv.put("cellY", cellY1);
        cv.put("spanX", spanX);
        cv.put("spanY", spanY);
        // itemType 0 is written for every app moved into a folder.
        cv.put("itemType", intent);
        cv.put("appWidgetId", -1);
        db.update("favorites", cv, "_id = ?", new String[]{String.valueOf(nid)});
        if (needHandle) DeleteFolderIfHasOneIcon(containerid, db, isbelowFoldflag);
        return true;
    }

    /**
     * When a folder holds exactly one child, deletes the folder row and puts that child at the
     * folder's screen and cell: in the dock container if the flag is set, otherwise on the
     * desktop. A folder with any other child count is left unchanged.
     */
    private boolean DeleteFolderIfHasOneIcon(int container, SQLiteDatabase db, boolean bBackupInShortcuts) {
        Lg.d("deleteFolderIfHasOneIcon");
        String sql2 = "select _id from favorites where container=" + container;
        int counts;
        int updateId;
        Cursor cursor2 = db.rawQuery(sql2, null);
        cursor2.moveToFirst();
        // Keeps the first child's _id, which is the only child whenever the count is 1.
        updateId = cursor2.getInt(0);
        counts = cursor2.getCount();
        if(cursor2 != null) cursor2.close();
        if (counts == 1) {
            // A folder's own row has an _id equal to its container id, so its position is read by
            // that id before the row is deleted.
            String sql3 = "select screen,cellX,cellY from favorites where _id=" + container;
            Cursor cursor3 = db.rawQuery(sql3, null);
            cursor3.moveToFirst();
            int screen = cursor3.getInt(0);
            int cellX = cursor3.getInt(1);
            int cellY = cursor3.getInt(2);
            if(cursor3 != null) cursor3.close();
            db.delete("favorites", "_id = ?", new String[]{String.valueOf(container)});
            ContentValues cv = new ContentValues();
            if(!bBackupInShortcuts){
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
     * Moves the installed app's row to the entry's adjusted screen and cell, on the dock or the
     * desktop depending on bBackupInShortcuts, and leaves itemType and spans unchanged. Like the
     * folder variant, it then collapses the folder the app came from.
     */
    private boolean UpdateAppToNullLocation(DesktopCommon.DesktopAppInfo appLocation, SQLiteDatabase db, boolean bBackupInShortcuts) {
        Lg.d("updateAppToNullLocation");
        boolean needHandle = false;
        boolean isbelowFoldflag = false;
        String appName = appLocation.strAppName;
        String pkgName = appLocation.strPkgName;
        int screen = appLocation.nScreen;
        int cellX = appLocation.nCellX;
        int cellY = appLocation.nCellY;
        String sql = "select container from favorites where title=? and intent like ?";
        Cursor cursor = db.rawQuery(sql, new String[]{appName, "%" + pkgName + "%"});
        cursor.moveToFirst();
        int container = cursor.getInt(0);
        if(cursor != null) cursor.close();
        // A positive container means the app currently sits in a folder, which may need collapsing
        // once the app leaves it.
        if(container > 0){
            for(int i = 0; i < listBelowFolderID.size(); i++){
                if(container == listBelowFolderID.get(i)){
                    Lg.i("且在快捷栏文件夹");
                    isbelowFoldflag = true;
                }
            }
            needHandle = true;
        }
        int nid = GetInstallAppID(appName, pkgName, db);
        ContentValues cv = new ContentValues();
        cv.put("_id", nid);
        if(!bBackupInShortcuts) {
            cv.put("container", -100);
        } else {
            cv.put("container", -101);
        }
        cv.put("screen", screen);
        cv.put("cellX", cellX);
        cv.put("cellY", cellY);
        db.update("favorites", cv, "_id = ?", new String[]{String.valueOf(nid)});
        if (needHandle) {
            DeleteFolderIfHasOneIcon(container, db, isbelowFoldflag);
        }
        return true;
    }

    /**
     * Returns the _id of the first favorites row whose title equals the app name and whose intent
     * contains the package name. The % on both sides of the LIKE pattern gives the substring
     * match.
     */
    private int GetInstallAppID(String appName, String pkgName, SQLiteDatabase db) {
        int nid;

        String sql = "select * from favorites where title=? and intent like ?";
        Cursor cursor = db.rawQuery(sql, new String[]{appName, "%" + pkgName + "%"});
        cursor.moveToFirst();
        nid = cursor.getInt(cursor.getColumnIndex("_id"));
        if(cursor != null) cursor.close();
        return nid;
    }

    /**
     * Opens the working copy under Common.LAUNCHER_DB, creating it if absent. An exception is
     * logged and yields null, which makes Restore return false.
     */
    private SQLiteDatabase OpenLauncherDatabase() {
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openOrCreateDatabase(Common.LAUNCHER_DB + "databases/" + m_strDBName, null);
        } catch (Exception e) {
            Lg.e(e);
        }
        return database;
    }
}
