/*
 * Rebuilds a launcher home-screen layout from backed-up app and folder records by writing rows
 * into the launcher's SQLite favorites table, then uses root shell commands to copy that database
 * into the launcher's data directory. Restore must run before RestartLauncher, because it stores
 * the database name and grid size that RestartLauncher and the placement helpers read. Restore
 * groups backed-up apps that share a name and package, clears the existing icons of each app, and
 * passes every record to StartRestore. StartRestore picks the target cell and decides whether the
 * app goes on the desktop, the shortcut bar (container -101), or into an existing or new folder.
 * All helpers share one open database handle and take new row ids from the table's last _id, so
 * each row must be inserted before the next id is taken.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon.DesktopAppInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.LauncherCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.LauncherSet;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.util.ArrayList;
import java.util.List;

public class RomSamsungSet extends LauncherSet
{
    /**
     * Keeps references to the caller's lists rather than copies of them; StartRestore writes
     * clamped coordinates back into the DesktopAppInfo objects it receives.
     */
    public RomSamsungSet(Context context, List<DesktopCommon.DesktopAppInfo> listAppInfo, List<DesktopCommon.DesktopFolderInfo> listFolderInfo)
    {
        m_Context = context;
        m_strFileDir = m_Context.getFilesDir().getAbsolutePath();
        // The busybox binary is expected in the app's files directory; RestartLauncher runs it as
        // root for cp, chown and chmod.
        m_strBusyboxPath = m_strFileDir + "/" + "busybox";

        m_listAppInfo = listAppInfo;
        m_listFolderInfo = listFolderInfo;
        m_listTwoMoreApp = new ArrayList<ArrayList<DesktopCommon.DesktopAppInfo>>();
    }

    /*@description:恢复三星ROM桌面图标
        strDBName          ROM桌面图标数据库名;
        nCellXCount        桌面列数;
        nCellYCount        桌面行数;
        listBelowFolderID  快捷栏文件夹ID列表;
    * @return:true;
    */
    @Override
    public boolean Restore(String strDBName, int nCellXCount, int nCellYCount, int[] arrScreenValue, List<Integer> listBelowFolderID)
    {
        // Stored before OpenLauncherDatabase runs, because the database path is built from
        // m_strDBName; RestartLauncher reads the same field later, so it only works after Restore.
        m_strDBName = strDBName;
        m_nCellXCount = nCellXCount;
        m_nCellYCount = nCellYCount;

        SetScreenValue(arrScreenValue);

        // Null means the open failed; the method returns false before touching any row.
        SQLiteDatabase db = OpenLauncherDatabase();
        if (db == null)
        {
            return false;
        }

        m_listTempAppInfo = GetAppInfoListDuplicate(m_listAppInfo);

        // Builds groups of same-name, same-package apps. With entries A0, B, A1, A2: i=0 creates
        // the group [A1, A2, A0]; at i=2 and i=3 A is already a group head, so no nested groups
        // form; B stays single.
        for (int i = 0; i < m_listTempAppInfo.size(); i++) {
            DesktopAppInfo tempApp = m_listTempAppInfo.get(i);
            if (!HasInTwoMoreAppList(tempApp.strAppName, tempApp.strPkgName)) {   //不存在于m_twoMoreAppList
                //检查i以后的app列表，是否有同名
                InitBackupTwoMoreAppList(tempApp, i);
            }
        }
        // Apps that belong to no group are cleared and restored one at a time.
        for (int j = 0; j < m_listAppInfo.size(); j++) {
            DesktopAppInfo appLocation = m_listAppInfo.get(j);
            if (!HasInTwoMoreAppList(appLocation.strAppName, appLocation.strPkgName)) {
                // Removes every current favorites row for this package and activity, so the
                // restore does not leave a second icon beside an old one.
                DeleteThisAppIcon(appLocation, db);   //触发恢复前清理同名应用
                StartRestore(appLocation, db, listBelowFolderID);
            }
        }

        //恢复两个以上的同名应用
        Lg.e("twoMoreAppList.size()=" + m_listTwoMoreApp.size());
        for (int k = 0; k < m_listTwoMoreApp.size(); k++) {
            ArrayList<DesktopAppInfo> applist = m_listTwoMoreApp.get(k);
            // The old icons are deleted only once per group, before its first member is placed.
            // Deleting again would erase the copies already restored from the same group.
            DeleteThisAppIcon(applist.get(0), db);   //触发恢复前清理同名应用
            for (int m = 0; m < applist.size(); m++) {
                DesktopAppInfo appLocation = applist.get(m);
                StartRestore(appLocation, db, listBelowFolderID);
            }
        }
        // Runs after all placements, because any new folder that never received an app is left
        // behind by the steps above.
        LauncherCommon.DeleteEmptyFolder(db);

        db.close();

        Lg.d("end restore");
        return true;
    }

    @Override
    public boolean RestartLauncher(String launcherPackageName)
    {
        boolean result = false;

        // Source is the working copy that Restore edited; the emulated-storage helper adjusts the
        // path before it goes into a shell command.
        String databaseFilename = Common.LAUNCHER_DB + "databases/" + m_strDBName;
        databaseFilename = Helper.CheckAndReplaceEmulatedPath(databaseFilename);

        // The uid feeds chown so the launcher owns the copied file; the pid is read before the
        // copy so the running process can be killed afterwards.
        int uid = LauncherCommon.GetAppUid(m_Context, launcherPackageName);

        int pid = Helper.GetProcessPid(m_Context, launcherPackageName);
        String command1 = m_strBusyboxPath + " " + "cp" + " " + databaseFilename + " /data/data/" + launcherPackageName + "/databases/" + m_strDBName;
        String command2 = m_strBusyboxPath + " " + "chown" + " " + uid + ":" + uid + " /data/data/" + launcherPackageName + "/databases/" + m_strDBName;
        String command3 = m_strBusyboxPath + " " + "chmod" + " " + "660" + " " + "/data/data/" + launcherPackageName + "/databases/" + m_strDBName;

        String[] commands = {command1, command2, command3};

        // The three commands run in order: copy, then chown, then chmod 660. The first non-zero
        // exit code stops the sequence and returns false, so a failed copy is never chowned.
        for (int i = 0; i < commands.length; i++)
        {
            if (Util.ExeShellCmdByRootForValue(commands[i]) != 0)
            {
                Lg.e("Error in Utils.ExeShellcmd:" + commands[i]);
                return result;
            }
        }

        // Killing the process only after the file is in place ends the launcher that still holds
        // the old database open.
        if (pid > 0)
        {
            if (Util.ExeShellCmdByRootForValue("kill -9 " + pid) != 0)
            {
                Lg.e("Error in kill -9");
                return result;
            }
        }
        else
        {
            // No pid is only logged; the method still returns true because the file was installed.
            Lg.e("get launcher pid :" + pid);
        }

        result = true;
        return result;
    }

    /*@description:开始恢复应用
      @param appLocation  每个应用图标信息；
      @param db ROM桌面图标数据库;
      @param listBelowFolderID 快捷栏文件夹ID列表;
    */
    private void StartRestore(DesktopAppInfo appLocation, SQLiteDatabase db, List<Integer> listBelowFolderID)
    {
        boolean bBackupInFolder = false;      //备份时是否在文件夹
        boolean bBackupInBelowFolder = false; //备份时是否在快捷栏文件夹
        boolean bBackupInShortcuts = false;   //备份时是否是快捷栏图标

        //从应用信息列表，得到应用容器ID,用此ID在文件夹列表中，得到文件夹所在屏幕位置
        int screen = 0;
        int cellX = 0;
        int cellY = 0;
        // Positive values are the id of the folder the app sat in at backup time. Zero or negative
        // values mean a top-level icon, and -101 means the shortcut bar.
        int container = appLocation.nParentFolderCtnID;       //父文件夹id  >0 备份时在普通文件夹     <=0　备份时是普通图标；
        if (container > 0)
        {
            Lg.i("\u5907\u4efd\u65f6\u5728\u6587\u4ef6\u5939");
            bBackupInFolder = true;   //在文件夹中

            // If no folder record matches the container id, screen, cellX and cellY stay 0 while
            // the app is still treated as a folder member.
            for (int i = 0; i < m_listFolderInfo.size(); i++)
            {
                if (container == m_listFolderInfo.get(i).nContainerID) //比对文件夹ID是否与当前容器ID一致
                {
                    // A folder whose id appears in listBelowFolderID was on the shortcut bar. The
                    // app is then placed relative to that folder's position, not its own.
                    for (int j = 0; j < listBelowFolderID.size(); j++)
                    {
                        if (container == listBelowFolderID.get(j))  //将文件夹ID与快捷栏文件夹进行比对
                        {
                            Lg.i("\u4e14\u5728\u5feb\u6377\u680f\u6587\u4ef6\u5939");
                            bBackupInBelowFolder = true; //在快捷栏文件夹中
                        }
                    }

                    //从文件夹信息列表，得到文件夹所在位置
                    screen = m_listFolderInfo.get(i).nScreen;
                    cellX = m_listFolderInfo.get(i).nCellX;
                    cellY = m_listFolderInfo.get(i).nCellY;
                    break;
                }
            }
        }
        else
        {
            Lg.i("\u5907\u4efd\u65f6\u662f\u666e\u901a\u56fe\u6807");
            //普通位置：从应用信息列表，得到图标所在屏幕号
            if (container == -101)    //(快捷栏)
            {
                bBackupInShortcuts = true;

                Lg.i("\u5907\u4efd\u65f6\u662f\u5feb\u6377\u680f\u56fe\u6807");
            }
            screen = appLocation.nScreen;
            cellX = appLocation.nCellX;
            cellY = appLocation.nCellY;
        }

        //处理桌面屏幕问题(兼容高低分辨率)
        if (cellX >= m_nCellXCount) cellX = m_nCellXCount - 1;
        // Clamps to the current grid when the backup came from a larger layout. For example, cellX
        // 4 on a 4-column grid becomes 3. Only the upper bound is checked.
        if (cellY >= m_nCellYCount) cellY = m_nCellYCount - 1;

        // Written back because IsAppLocationInWidget and InsertAppLocationToFavorites read the
        // position from appLocation, not from these locals.
        appLocation.nScreen = screen;
        appLocation.nCellX = cellX;
        appLocation.nCellY = cellY;

        Lg.d("\u6b64app\u5907\u4efd\u7684\u5750\u6807\u4f4d\u7f6e:"
            + "appName=>" + appLocation.strAppName
            + " container=>" + container
            + " relscreen=>" + screen
            + " cellX=>" + cellX
            + " cellY=>" + cellY);

        boolean screenNotExistflag = false;            //目标屏幕是否存在
        String sql2 = "";

        // When the target cell lies under a multi-cell widget, the app is not restored at all.
        if (IsAppLocationInWidget(appLocation, db,bBackupInBelowFolder,bBackupInShortcuts))
        {
            Lg.d("\u76ee\u6807\u4f4d\u7f6e\u4e3aWidget,\u653e\u5f03\u5904\u7406...");
        }
        else
        {    //应用不在Widget上
            //-------------------------判断桌面是否存在------------------------------
            if (6 < screen)
            {
                // Screens above 6 are moved to screen 6 without checking whether that cell is
                // occupied. The query branch below is skipped through screenNotExistflag.
                screenNotExistflag = true;  //目标屏幕不存在
                try
                {
                    Lg.d("\u76ee\u6807\u5c4f\u5e55\u4e0d\u5b58\u5728");

                    int newContainerID = 0;

                    //-----------------------目标屏幕不存在,将其放入第6屏--------------------------------
                    appLocation.nScreen = 6;

                    // A folder member recreates its folder at the clamped cell on screen 6 and is
                    // added to it as the first entry.
                    if (bBackupInFolder)  //备份时在文件夹中
                    {
                        newContainerID = GenFolderID(db);
                        GenFolerLocation(db, appLocation.nScreen, cellX, cellY, newContainerID, bBackupInBelowFolder,bBackupInShortcuts);
                        UpdateAppToFolderLocation(appLocation, db, newContainerID);
                    }
                    else
                    {
                        // When bBackupInShortcuts is true, the insert uses container -101 instead
                        // of -100.
                        InsertAppLocationToFavorites(appLocation, db, -100, bBackupInShortcuts);
                    }
                }
                catch (Exception e1)
                {
                    Lg.e(e1);
                }
            }//if
            //目标屏幕存在，才能走下面
            if (!screenNotExistflag)
            {
                //备份时是普通图标 --恢复 普通图标
                //备份时是快捷栏图标--恢复 快捷栏图标
                //备份时是文件夹中图标  以文件夹位置为坐标进行操作
                if (bBackupInShortcuts || bBackupInBelowFolder)   //快捷栏或快捷栏文件夹
                {
                    // Shortcut-bar items are looked up only by screen among container -101 rows,
                    // because GenFolerLocation stores a shortcut-bar item's position in screen
                    // (and cellX).
                    sql2 = "select _id,title,intent,screen,cellX,cellY from favorites "
                            + "where screen =" + screen
                            + " and container = -101";
                    Lg.d("====\u300b\u5feb\u6377\u680f\u300a====");
                }
                else
                {
                    // Matches only top-level desktop rows at the exact cell. Container < 0
                    // excludes items inside folders, and != -101 excludes the shortcut bar.
                    sql2 = "select _id,title,intent,screen,cellX,cellY from favorites "
                            + "where screen=" + screen + " and cellX=" + cellX + " and cellY=" + cellY
                            + " and container!=-101 and container < 0";
                    Lg.d("\u76ee\u6807\u5c4f\u5e55\u5b58\u5728");
                }
                Cursor cursor2 = null;
                Lg.d("\u684c\u9762\u76ee\u6807\u4f4d\u7f6e\u5750\u6807\u67e5\u8be2\u8bed\u53e5:sql2=>" + sql2);
                try
                {
                    // Any exception from here on, including a failed launch-intent lookup in the
                    // insert helpers, is logged in the catch. The current app is then left
                    // unrestored, while rows already inserted stay.
                    cursor2 = db.rawQuery(sql2, null);
                    //判断查询桌面位置是否为空
                    if (cursor2.moveToFirst())
                    {  //当前位置不为空
                        Lg.d("\u76ee\u6807\u4f4d\u7f6e\u4e0d\u4e3a\u7a7a, \u5df2\u88ab\u5360\u636e");
                        int nID = cursor2.getInt(0);
                        String sys_title = cursor2.getString(1);
                        String sys_intent = cursor2.getString(2);
                        int sys_screen = cursor2.getInt(3);
                        int sys_cellX = cursor2.getInt(4);
                        int sys_cellY = cursor2.getInt(5);
                        Lg.d("sys_title=>" + sys_title
                                + " sys_intent=>" + sys_intent);
                        // Folder rows are written with a null intent (see GenFolerLocation), so a
                        // null intent marks the occupant as a folder.
                        if (sys_intent == null)   //文件夹
                        {
                            Lg.d("\u76ee\u6807\u4f4d\u7f6e\u662f\u6587\u4ef6\u5939");
                            //定位到文件夹容器_id:nID，判断此应用是否在容器文件夹里

                            if (IsAppInFolder(appLocation, db, nID))   //目标文件夹此应用已存在
                            {
                                Lg.d("\u6b64app\u5df2\u7ecf\u5728\u6587\u4ef6\u5939\u4e2d");
                                // Both branches add a new row for this app inside folder nID. This
                                // branch then also checks whether the folder holds a single row.
                                UpdateAppToFolderLocation(appLocation, db, nID);     //直接向文件夹中添加应用
                                DeleteFolderIfHasOneIcon(nID, db);//如果容器中只有一个图标，直接将其放入桌面
                            }
                            else    //不存在此应用
                            {
                                Lg.d("\u6b64app\u6ca1\u6709\u5728\u6587\u4ef6\u5939\u4e2d");
                                //将其放入此文件夹中
                                UpdateAppToFolderLocation(appLocation, db, nID);
                            }
                        }
                        else
                        {
                            Lg.d("\u76ee\u6807\u4f4d\u7f6e\u662f\u56fe\u6807");
                            //定位到应用位置screen，cellX，cellY  判断此位置应用是否是本身
                            //不是本身:移动此应用到新建文件夹中
                            int newContainerID = 0;
                            // The occupant counts as this app when its title equals the app name
                            // and its intent contains the package name.
                            boolean isMyself = TheLocationIsMyself(appLocation, sys_title, sys_intent);
                            // The same app already sits at its backed-up top-level cell, so
                            // nothing is inserted; the early return still runs the finally block.
                            if (isMyself && !bBackupInFolder)     //此位置是本身,且备份时不在文件夹中,那么就不恢复
                            {
                                Lg.d("\u76ee\u6807\u4f4d\u7f6e\u662f\u672c\u8eab,\u5907\u4efd\u65f6\u4e0d\u5728\u6587\u4ef6\u5939, \u4e0d\u9700\u8981\u8fd8\u539f");
                                return;
                            }
                            //在目标位置新建文件夹，并把本身放入文件夹中
                            newContainerID = GenFolderID(db);
                            // The new folder takes over the occupant's cell. The folder row is
                            // inserted before UpdateAppToFolderLocation calls GenFolderID, so the
                            // app row receives a different _id.
                            GenFolerLocation(db, sys_screen, sys_cellX, sys_cellY, newContainerID, bBackupInBelowFolder,bBackupInShortcuts);
                            // Order sets the in-folder slots: the restored app gets screen 0 in
                            // the empty folder, and the displaced occupant, moved next, gets
                            // screen 1.
                            UpdateAppToFolderLocation(appLocation, db, newContainerID);//将其放入新生成的文件夹中
                            if (isMyself && bBackupInFolder)     //是本身,且备份时在文件夹中
                            {
                                Lg.d("\u76ee\u6807\u4f4d\u7f6e\u662f\u672c\u8eab,\u5907\u4efd\u65f6\u5728\u6587\u4ef6\u5939, \u9700\u8981\u5c06\u5176\u653e\u5165\u6587\u4ef6\u5939");
                            }
                            else //不是本身,将目标位置的应用移入文件夹
                            {
                                Lg.d("\u76ee\u6807\u4f4d\u7f6e\u4e0d\u662f\u672c\u8eab");
                                // The occupant row keeps its _id and is re-parented into the new
                                // folder. When the occupant is this app itself, it is not moved.
                                MoveCurrentAppToFolder(db, nID, newContainerID, sys_screen, sys_cellX, sys_cellY);
                            }
                        }
                    }
                    else
                    {   //当前位置为空
                        Lg.d("\u76ee\u6807\u4f4d\u7f6e\u4e3a\u7a7a");
                        //判断备份时是否在文件夹中
                        int newContainerID = 0;
                        // An empty target for a folder member creates a new folder at the
                        // backed-up folder cell, holding this app only.
                        if (bBackupInFolder)
                        {
                            newContainerID = GenFolderID(db);
                            GenFolerLocation(db, screen, cellX, cellY, newContainerID, bBackupInBelowFolder,bBackupInShortcuts);
                            UpdateAppToFolderLocation(appLocation, db, newContainerID);//将其放入新生成的文件夹中
                        }
                        else
                        {//备份时不在文件夹中
                            // A top-level or shortcut-bar app is inserted directly at its own
                            // coordinates.
                            InsertAppLocationToFavorites(appLocation, db, -100, bBackupInShortcuts);
                            return;
                        }
                    }
                }
                catch (Exception e)
                {
                    Lg.e(e);
                }
                finally
                {
                    // Closes the cursor on every path, including the early returns above.
                    if (cursor2 != null)
                    {
                        cursor2.close();
                    }
                }
            }//if
        }//else
    }

    //应用是否在此文件夹中
    private boolean IsAppInFolder(DesktopAppInfo appLocation, SQLiteDatabase db, int conID)
    {
        Lg.d("entry isAppInFolder");
        //根据文件夹ID查询
        String sql = "select title,intent from favorites where container=" + conID;
        String appName;
        String pkgNameIntent;
        boolean flag = false;    //文件夹中默认无此图标
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext())
        {
            appName = cursor.getString(0);
            pkgNameIntent = cursor.getString(1);
            Lg.d("appName=>" + appName + " pkgNameIntent=>" + pkgNameIntent);
            if (appLocation.strAppName.equals(appName)
                    && pkgNameIntent.contains(appLocation.strPkgName))
            {
                Lg.d("App is InFolder");
                flag = true;
                break;
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }
        return flag;
    }

    //如果文件夹容器中只有一个图标，直接删除掉文件夹将应用放入桌面
    private boolean DeleteFolderIfHasOneIcon(int container, SQLiteDatabase db)
    {
        Lg.d("deleteFolderIfHasOneIcon");
        //查询当前个数，如果为1删除文件夹图标，应用位置修改到文件夹位置上
        String sql2 = "select _id from favorites where container=" + container;
        Cursor cursor2 = null;
        cursor2 = db.rawQuery(sql2, null);
        cursor2.moveToFirst();
        int updateId = cursor2.getInt(0);
        int count = cursor2.getCount();
        if (cursor2 != null)
        {
            cursor2.close();
        }
        // With exactly one child, the folder row is deleted and that child moves to container -100
        // at the folder's screen, cellX and cellY.
        if (count == 1)
        {
            //删除文件夹，将应用放入文件夹位置中
            String sql3 = "select screen,cellX,cellY from favorites where _id=" + container;
            Cursor cursor3 = null;
            cursor3 = db.rawQuery(sql3, null);
            cursor3.moveToFirst();
            int screen = cursor3.getInt(0);
            int cellX = cursor3.getInt(1);
            int cellY = cursor3.getInt(2);
            if (cursor3 != null)
            {
                cursor3.close();
            }

            //删除文件夹id:container
            db.delete("favorites", "_id = ?", new String[]{String.valueOf(container)});

            ContentValues cv = new ContentValues();
            cv.put("container", -100);
            cv.put("screen", screen);
            cv.put("cellX", cellX);
            cv.put("cellY", cellY);
            db.update("favorites", cv, "_id = ?", new String[]{String.valueOf(updateId)});
        }
        return true;
    }

    //移动到文件夹后, screen＝文件夹中应用个数
    private boolean MoveCurrentAppToFolder(SQLiteDatabase db, int nID, int container, int screen, int cellX, int cellY)
    {
        Lg.d("moveCurrentAppToFolder");

        //--------------------查询文件夹中应用个数------------------------------------
        int folderAppCount = InFolderAppCount(container, db);
        ContentValues cv = new ContentValues();
        cv.put("_id", nID);
        cv.put("container", container);
        // Inside a folder, screen holds the item's order: the current number of rows in the folder
        // becomes the next slot index, and cellX and cellY are reset to 0.
        cv.put("screen", folderAppCount);//文件夹中的位置序号
        cv.put("cellX", 0);
        cv.put("cellY", 0);
        cv.put("spanX", 1);
        cv.put("spanY", 1);
        db.update("favorites", cv, "_id = ?", new String[]{String.valueOf(nID)});
        return true;
    }

    /**
     * Match rule used for the occupant of a target cell: equal title and intent containing the
     * package. A null intent would throw, and the caller only calls this for non-null intents.
     */
    private boolean TheLocationIsMyself(DesktopAppInfo appLocation, String sys_title, String sys_intent)
    {
        boolean result = false;
        if (appLocation.strAppName.equals(sys_title)
                && sys_intent.contains(appLocation.strPkgName))
        {
            Lg.d("theLocationIsMyself");
            return true;
        }
        return result;
    }

    //触发恢复前清理同名应用
    private void DeleteThisAppIcon(DesktopAppInfo appLocation, SQLiteDatabase db)
    {
        String pkgName = appLocation.strPkgName;
        String actName = appLocation.strActivityName;
        // Removes the package prefix so the second pattern matches either full or short component
        // forms. Example: package com.x.mail with activity com.x.mail.Main leaves .Main, and the
        // patterns become %com.x.mail% and %.Main%.
        if (actName.contains(pkgName))
        {
            actName = actName.replace(pkgName, "");
        }
        // Values are bound as arguments. SQLite LIKE treats '_' as a one-character wildcard and
        // ignores ASCII case, so matching is slightly looser than exact text.
        String sql = "select _id from favorites where intent like ? and intent like ?";
        Cursor cursor = null;
        cursor = db.rawQuery(sql, new String[]{"%" + pkgName + "%", "%" + actName + "%"});
        while (cursor.moveToNext())
        {
            int nID = cursor.getInt(0);
            DeleteIdInFavorites(nID, db);
        }
        if (cursor != null)
        {
            cursor.close();
        }
    }

    /**
     * Checks only the first entry of each group, which shares its name and package with every
     * other entry in that group.
     */
    private boolean HasInTwoMoreAppList(String AppName, String pkgName)
    {
        boolean result = false;
        for (int i = 0; i < m_listTwoMoreApp.size(); i++)
        {
            ArrayList<DesktopAppInfo> applist = m_listTwoMoreApp.get(i);
            if (applist.get(0).strAppName.equals(AppName)
                    && applist.get(0).strPkgName.equals(pkgName))
            {
                result = true;
                return result;
            }
        }
        return result;
    }

    //删除图标
    private boolean DeleteIdInFavorites(int nID, SQLiteDatabase db)
    {
        db.delete("favorites", "_id = ?", new String[]{String.valueOf(nID)});
        return true;
    }

    //取最后一条记录的_id加1作为新ID
    private int GenFolderID(SQLiteDatabase db)
    {
        String sql = "select _id from favorites";
        int container = 0;
        Cursor cursor = null;
        cursor = db.rawQuery(sql, null);
        // Takes the _id of the last row returned and adds 1. For example, a last _id of 57 gives
        // 58, and an empty table gives 0. Two calls without an insert in between return the same
        // id.
        if (cursor.moveToLast())
        {
            container = cursor.getInt(0) + 1;
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return container;
    }

    //判断应用位置是否在Widget上
    private boolean IsAppLocationInWidget(DesktopAppInfo appLocation, SQLiteDatabase db,
                                          boolean bBackupInBelowFolder, boolean bBackupInShortcuts)
    {
        //将应用放入桌面前，判断此位置是否占据了Widget位置
        //备份时在快捷栏或快捷栏文件夹中，跳过判断
        boolean flag = false;

        // Shortcut-bar and shortcut-bar-folder items are never checked against widgets.
        if (bBackupInBelowFolder || bBackupInShortcuts)
        {
            return flag;
        }
        else
        {
            int screen = appLocation.nScreen;
            int cellX = appLocation.nCellX;
            int cellY = appLocation.nCellY;
            // Every widget spanning more than one cell is considered, a 4x1 widget included.
            String sql = "select cellX,cellY,spanX,spanY from favorites"
                    + " where (spanX>1 or spanY>1) and appWidgetId>0 and"
                    + " screen=" + screen;

            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext())
            {
                int tempcellX = cursor.getInt(0);
                int tempcellY = cursor.getInt(1);
                int tempspanX = cursor.getInt(2);
                int tempspanY = cursor.getInt(3);
                // A widget covers cells cellX..cellX+spanX-1 and cellY..cellY+spanY-1. A widget at
                // (0,1) with span 4x2 covers x 0-3 and y 1-2, so an app at (2,2) is reported as
                // covered.
                if (cellX <= ((tempcellX + tempspanX) - 1) && cellX >= tempcellX && cellY <= ((tempcellY + tempspanY) - 1) && cellY >= tempcellY)
                {
                    flag = true;
                    break;
                }
            }

            if (cursor != null)
            {
                cursor.close();
            }
            return flag;
        }

    }


    //新的文件夹，位置是备份文件夹的位置   _id =conID
    private boolean GenFolerLocation(SQLiteDatabase db, int screen, int cellX, int cellY, int conID, boolean bBackupInBelowFolder, boolean bBackupInShortcuts)
    {
        Lg.d("genFolerLocation");
        Lg.d("genFolerLocation position screen=>" + screen + "cell=>" + cellX + "cellY=>" + cellY);
        String intentValue = null;
        ContentValues cv = new ContentValues();
        cv.put("_id", conID);
        cv.put("title", "\u6587\u4ef6\u5939");
        // The null intent is what StartRestore uses to recognise this row as a folder.
        cv.put("intent", intentValue);
        // On the shortcut bar, the position index passed as screen is written to both screen and
        // cellX. Desktop folders keep the given cellX.
        if (bBackupInBelowFolder || bBackupInShortcuts)
        {
            cv.put("container", -101);                    //container=-101;快捷栏
            cv.put("cellX", screen);
        }
        else
        {
            cv.put("container", -100);                    //container=-100;桌面
            cv.put("cellX", cellX);
        }

        cv.put("screen", screen);
        cv.put("cellY", cellY);
        cv.put("spanX", 1);                        //占有位置
        cv.put("spanY", 1);
        cv.put("itemType", 2);                    //FOLDER
        cv.put("appWidgetId", -1);                    //代表没有widget
        db.insert("favorites", null, cv);
        return true;
    }

    //初始化此应用之后是否有同名的备份
    private void InitBackupTwoMoreAppList(DesktopAppInfo backupApp, int selfId)
    {
        boolean flag = false;

        ArrayList<DesktopAppInfo> temp = new ArrayList<DesktopAppInfo>();
        DesktopAppInfo comPareApp;
        // Scans only entries after selfId, so each pair of duplicates is found once, from its
        // earliest entry.
        for (int i = selfId + 1; i < m_listTempAppInfo.size(); i++)
        {
            comPareApp = m_listTempAppInfo.get(i);
            if (backupApp.strPkgName.equals(comPareApp.strPkgName) && backupApp.strAppName.equals(comPareApp.strAppName))
            {
                flag = true;
                temp.add(comPareApp);
            }
        }
        if (flag)
        {
            // The entry that started the search is appended last, so the group head is its first
            // later duplicate.
            temp.add(backupApp);
            m_listTwoMoreApp.add(temp);
        }
    }

    //插入item到文件夹    屏幕位置改成相对于文件夹坐标
    private boolean UpdateAppToFolderLocation(DesktopAppInfo appLocation, SQLiteDatabase db, int conID)
    {
        Lg.d("updateAppToFolderLocation");
        String appName = appLocation.strAppName;
        String pkgName = appLocation.strPkgName;
        int spanX = appLocation.nSpanX;
        int spanY = appLocation.nSpanY;
        // Inserts a new row rather than updating an existing one. The id comes from the last _id
        // plus 1, so the folder row must already be inserted.
        int nID = GenFolderID(db);
        PackageManager pm = m_Context.getPackageManager();

        // Returns null for a package without a launcher activity. The following dereference then
        // throws, and StartRestore's catch logs the exception.
        Intent intent = pm.getLaunchIntentForPackage(pkgName);
        String className = intent.getComponent().getClassName();
        String dbIntent = "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;launchFlags=0x10200000;component="
                + pkgName + Common.FOLDER_FLAG + className + ";end";

        // Counted before the insert, so with two apps already in the folder this one gets screen
        // 2.
        int folderAppCount = InFolderAppCount(conID, db);
        int screen = folderAppCount;//文件夹中的位置序号
        Lg.d("_id=>" + nID
                + " title=>" + appName
                + " intent=>" + dbIntent
                + " container=>" + conID
                + " screen=>" + screen
                + " spanX=>" + spanX
                + " spanY" + spanY);
        ContentValues cv = new ContentValues();
        cv.put("_id", nID);
        cv.put("title", appName);
        cv.put("intent", dbIntent);
        cv.put("container", conID);                    //container=文件夹id
        cv.put("screen", screen);
        cv.put("cellX", 0);
        cv.put("cellY", 0);
        cv.put("spanX", spanX);                        //占有位置
        cv.put("spanY", spanY);
        cv.put("itemType", 0);                    //NORMAL
        cv.put("appWidgetId", -1);                    //代表没有widget

        db.insert("favorites", null, cv);

        return true;
    }

    //查询文件夹容器中，应用图标个数
    private int InFolderAppCount(int containerid, SQLiteDatabase db)
    {
        int count;
        // Counts every row whose container is this id, folders and apps alike; this count is also
        // used as the next in-folder slot index.
        String sql = "select * from favorites where container=" + containerid;
        Cursor cursor = db.rawQuery(sql, null);
        count = cursor.getCount();
        if (cursor != null)
        {
            cursor.close();
        }
        return count;
    }

	/*插入图标到--文件夹或桌面--
     * InsertToFolderFlag 值可以是-100，
	 * 也可以是文件夹id,视此应用备份时所在的位置决定
	 * bBackupInShortcuts 为true时插入快捷栏
	 */

    private boolean InsertAppLocationToFavorites(DesktopAppInfo appLocation, SQLiteDatabase db, int insertToFolderFlag, boolean bBackupInShortcuts)
    {
        String appName = appLocation.strAppName;
        String pkgName = appLocation.strPkgName;
        int screen = appLocation.nScreen;
        int cellX = appLocation.nCellX;
        int cellY = appLocation.nCellY;
        // Each insert takes a fresh _id from the current last row, so inserts in sequence do not
        // collide.
        int nID = GenFolderID(db);
        PackageManager pm = m_Context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(pkgName);

        String className = intent.getComponent().getClassName();
        String dbIntent = "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;launchFlags=0x10200000;component="
                + pkgName + Common.FOLDER_FLAG + className + ";end";

        //联系人使用PeopleActivity
        if (appName.equals("\u8054\u7cfb\u4eba"))
        {
            // The override is chosen by title, not by package, and is applied after the
            // launch-intent lookup, so that lookup still has to succeed.
            dbIntent = "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;launchFlags=0x10200000;component="
                    + pkgName + "/.activities.PeopleActivity;end";
        }
        Lg.d("_id=>" + nID
                + " title=>" + appName
                + " intent=>" + dbIntent
                + " container=>" + insertToFolderFlag
                + " screen=>" + screen
                + " cellx=>" + cellX
                + " celly" + cellY);
        ContentValues cv = new ContentValues();
        cv.put("_id", nID);
        cv.put("title", appName);
        cv.put("intent", dbIntent);
        // The shortcut-bar flag takes precedence over insertToFolderFlag.
        if (!bBackupInShortcuts)
        {
            cv.put("container", insertToFolderFlag);    //文件夹或桌面
        }
        else
        {
            cv.put("container", -101);                    //container快捷栏
        }
        cv.put("screen", screen);
        cv.put("cellX", cellX);
        cv.put("cellY", cellY);
        cv.put("spanX", 1);
        cv.put("spanY", 1);
        cv.put("itemType", 0);                    //NORMAL
        cv.put("appWidgetId", -1);                    //代表没有widget
        db.insert("favorites", null, cv);

        return true;
    }

    private SQLiteDatabase OpenLauncherDatabase()
    {
        SQLiteDatabase database = null;
        try
        {
            String databaseFilename = Common.LAUNCHER_DB + "databases/" + m_strDBName;
            // Opens the working copy under Common.LAUNCHER_DB, which RestartLauncher later copies
            // into the launcher's directory. Failures are logged and null is returned.
            database = SQLiteDatabase.openOrCreateDatabase(databaseFilename, null);
        }
        catch (Exception e1)
        {
            Lg.e(e1);
        }
        return database;
    }

    /**
     * Returns the array Restore passed to SetScreenValue.
     */
    public int[] GetScreenValue()
    {
        return m_arrScreenValue;
    }

    public void SetScreenValue(int[] arrScreenValue)
    {
        m_arrScreenValue = arrScreenValue;
    }
}
