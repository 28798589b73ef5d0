/*
 * Writes backed-up icon and folder positions into a launcher's SQLite favorites database, then
 * copies that database into the launcher's data directory as root and kills the launcher process.
 * Restore must run before RestartLauncher, because Restore stores the database name that
 * RestartLauncher copies. Restore first groups entries that share an app name and package. It
 * removes each app's existing icons, then StartRestore places each app. StartRestore remaps its
 * screen, creates missing screens and folders, and merges icons that collide into new folders.
 * Afterwards, empty folders and folders holding only one icon are cleaned up.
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

public class RomFuntouchOSSet extends LauncherSet
{
    /**
     * The busybox binary is expected in the app's files directory. m_listTwoMoreApp starts empty
     * and Restore only adds to it, so a second Restore call on the same instance starts with the
     * groups from the first call.
     */
    public RomFuntouchOSSet(Context context, List<DesktopCommon.DesktopAppInfo> listAppInfo, List<DesktopCommon.DesktopFolderInfo> listFolderInfo)
    {
        m_Context                       = context;
        m_strFileDir                    = m_Context.getFilesDir().getAbsolutePath();
        m_strBusyboxPath                = m_strFileDir + "/busybox";
        m_listAppInfo                   = listAppInfo;
        m_listFolderInfo                = listFolderInfo;
        m_listTwoMoreApp                = new ArrayList<>();
    }

    /**
     * Runs three passes over one open database and closes it at the end. It returns false only
     * when the database cannot be opened, so a true result does not mean every icon was placed.
     */
    @Override
    public boolean Restore(String strDBName, int nCellXCount, int nCellYCount, int[] arrScreenValue, List<Integer>listBelowFolderID)
    {
        m_strDBName                     = strDBName;          //桌面文件名字
        m_nCellXCount                   = nCellXCount;        //桌面列数
        m_nCellYCount                   = nCellYCount;        //桌面单屏行数
        m_arrScreenValue                = arrScreenValue;     //桌面信息序列

        SQLiteDatabase db               = OpenLauncherDatabase();
        if (db == null)
            return false;
        m_listTempAppInfo               = GetAppInfoListDuplicate(m_listAppInfo);

        // In the first pass, an app whose name and package already head a group is skipped, so
        // each name and package pair forms at most one group, starting from its first occurrence.
        for(int i=0;i<m_listTempAppInfo.size();i++)
        {
            DesktopCommon.DesktopAppInfo tempApp = m_listTempAppInfo.get(i);
            if (HasInTwoMoreAppList(tempApp.strAppName,tempApp.strPkgName))
                continue;

            // For entries A(0), B(1), A(2), A(3), the call at i=0 builds the group [A2, A3, A0].
            // Entries 2 and 3 are then skipped, and B forms no group.
            InitBackupTwoMoreAppList(tempApp,i);
        }

        // The second pass handles apps that appear only once. Any icon already in the database for
        // the app is deleted before placing it, so the backed-up position replaces the current
        // one.
        for(int i=0;i<m_listAppInfo.size();i++)
        {
            DesktopCommon.DesktopAppInfo appLocation = m_listAppInfo.get(i); //单个app的位置结构体
            if (HasInTwoMoreAppList(appLocation.strAppName,appLocation.strPkgName))
                continue;

            DeleteThisAppIcon(appLocation, db);  //删除目标图标
            StartRestore(appLocation, db, listBelowFolderID);
        }

        Lg.e("twoMoreAppList.size()="+m_listTwoMoreApp.size());
        // The third pass places only element 0 of each group, which is the first later duplicate
        // (A2 in the example). The other copies of that app are not inserted.
        for(int i=0;i<m_listTwoMoreApp.size();i++)
        {
            ArrayList<DesktopCommon.DesktopAppInfo> applist = m_listTwoMoreApp.get(i);
            DeleteThisAppIcon(applist.get(0), db);  //删除目标图标
            DesktopCommon.DesktopAppInfo appLocation = applist.get(0);
            StartRestore(appLocation, db, listBelowFolderID);
        }

        // Empty folders are removed before single-child folders are collapsed, so every folder the
        // second step sees still has at least one child.
        LauncherCommon.DeleteEmptyFolder(db);
        DeleteFolderHasOneIcon(db);  //如果删除后一个文件夹的子项只剩一个，把这个子项移出来，删掉这个文件夹

        db.close();
        Lg.d("end restore");
        return true;
    }

    /**
     * Builds the source path from m_strDBName, which Restore sets. The three busybox commands copy
     * the file over the launcher's database, then restore its owner to the launcher's uid and its
     * mode to 660.
     */
    @Override
    public boolean RestartLauncher(String launcherPackageName)
    {
        boolean result                  = false;
        String strDbName                = Common.LAUNCHER_DB + "databases/" + m_strDBName;

        String newName                  = Helper.CheckAndReplaceEmulatedPath(strDbName);
        int    luid                     = LauncherCommon.GetAppUid(m_Context, launcherPackageName);
        int    lpid                     = Helper.GetProcessPid(m_Context, launcherPackageName);

        //恢复我们修改的文件
        String cmd1                     = m_strBusyboxPath + " cp " + newName + " /data/data/" + launcherPackageName + "/databases/" + m_strDBName;	//拷贝数据库原始文件
        String cmd2                     = m_strBusyboxPath + " chown " + luid + ":" + luid + " /data/data/" + launcherPackageName + "/databases/" + m_strDBName;	//恢复文件权限
        String cmd3                     = m_strBusyboxPath + " chmod 660 /data/data/" + launcherPackageName + "/databases/" + m_strDBName;					//恢复文件权限

        String[] strExeCmdArray         = new String[] { cmd1, cmd2, cmd3 };

        // The commands run in order and stop at the first non-zero exit code, returning false. A
        // failed copy therefore leaves ownership and mode unchanged.
        for (int cnt = 0; cnt < strExeCmdArray.length; cnt++)
        {
            if (Util.ExeShellCmdByRootForValue(strExeCmdArray[cnt])!= 0)
            {
                Lg.e("Error in Utils.ExeShellcmd:" + strExeCmdArray[cnt]);
                return result;
            }
        }
        // If no launcher pid is found, there is nothing to kill. The method logs this and still
        // returns true, so the launcher picks up the new database only when it restarts by some
        // other means.
        if (lpid>0 )
        {
            if(Util.ExeShellCmdByRootForValue("kill -9 " + lpid) != 0)
            {
                Lg.e("Error in kill -9");
                return result;
            }
        }
        else
            Lg.e("get launcher pid :" + lpid);
        result = true;
        return result;
    }

    /**
     * 建立整套的桌面关系，开始恢复logic
     *
     * @param appLocation
     * @param db
     */
    private void StartRestore(DesktopCommon.DesktopAppInfo appLocation, SQLiteDatabase db, List<Integer> listBelowFolderID)
    {
        // Places one app. It resolves the target position from either the app or its backed-up
        // folder, adjusts the position for this device, and then either fills a new screen, skips
        // a widget cell, merges into an existing icon or folder, or inserts into an empty cell.
        boolean		    screenNotExistflag          = false;
        boolean 		bBackupInFolder             = false;                    //备份时,桌面app是否是在文件夹中
        boolean 		bBackupInBelowFolder        = false;                    //备份时,桌面app是否在快捷一栏的文件夹中
        boolean         bBackupInShortcuts          = false;                    //备份时,桌面app是否在快捷栏中
        int 			screen                      = 0;
        int 			cellX                       = 0;
        int 			cellY                       = 0;
        // The code treats container values as follows: greater than 0 is a folder id, -101 is the
        // shortcut bar, and any other value is a plain desktop icon.
        int				container                   = appLocation.nParentFolderCtnID;                   //备份时,目标桌面app上一层文件夹ID

        //如果备份时图标在文件夹中
        if ( container>0 )
        {
            Lg.i("备份时在文件夹");
            bBackupInFolder             = true;
            // If no folder info has this container id, screen, cellX and cellY stay 0, and the app
            // is placed at that position.
            for ( int i=0; i<m_listFolderInfo.size();i++ )
            {
                if ( container == m_listFolderInfo.get(i).nContainerID )            //container为文件夹分离后的id
                {
                    // Marks the folder as sitting in the shortcut bar when its id appears in
                    // listBelowFolderID. The loop keeps scanning after a match, but the flag only
                    // ever becomes true.
                    for (int j=0; j<listBelowFolderID.size();j++ )
                    {
                        if ( container == listBelowFolderID.get(j) )
                        {
                            Lg.i("且在快捷栏文件夹");
                            bBackupInBelowFolder = true;
                        }
                    }
                    screen				= m_listFolderInfo.get(i).nScreen;          //该备份项目标的screen值
                    cellX				= m_listFolderInfo.get(i).nCellX;           //该备份项目标的x值
                    cellY				= m_listFolderInfo.get(i).nCellY;           //该备份项目标的y值
                    break;
                }
            }
        }
        else //如果如是常规图标
        {
            Lg.i("备份时是普通图标");
            if ( container==-101 )
            {
                bBackupInShortcuts = true;
                Lg.i("备份时是快捷栏图标");
            }
            screen				= appLocation.nScreen;                              //该备份项目标的screen值
            cellX				= appLocation.nCellX;                               //该备份项目标的x值
            cellY				= appLocation.nCellY;                               //该备份项目标的y值
        }

        //如果该应用图标不在快捷栏或快捷栏中的文件夹,就修改坐标
        if (!bBackupInShortcuts && !bBackupInBelowFolder)
        {
            // Only desktop positions are remapped and clamped. For example, with m_nCellXCount = 4
            // and a backed-up cellX of 5, cellX becomes 3. Shortcut-bar positions keep their raw
            // values.
            screen                      = SwapScreenData(screen);
            if (cellX >= m_nCellXCount)     cellX = m_nCellXCount - 1;
            if (cellY >= m_nCellYCount)     cellY = m_nCellYCount - 1;
        }
        // The resolved position is written back into the shared list entry, because
        // InsertAppLocationToFavorites reads the screen and cells from appLocation rather than
        // from these locals.
        appLocation.nScreen             = screen;
        appLocation.nCellX              = cellX;
        appLocation.nCellY              = cellY;

        Lg.d("此app备份的坐标位置:" + "appName=>" + appLocation.strAppName + " container=>" + container +
                " relscreen=>" + screen + " cellX=>" + cellX + " cellY=>" + cellY);

        //判断目标屏幕是否存在,不存在就新建,插入修改过坐标的app图标
        if ( !bBackupInShortcuts && !bBackupInBelowFolder )
        {
            // A screen counts as existing only if it has at least one desktop row (container
            // -100). A screen holding only widgets or folder children with other containers is
            // treated as missing.
            String sql                  = "select * from favorites where container = -100 and screen='" + screen + "'";
            Cursor cursor               = null;
            try {
                cursor                  = db.rawQuery(sql, null);
                if (0 == cursor.getCount())                                                         //如果有0条这个screen的记录,就说明不存在这个screen
                {
                    screenNotExistflag  = true;
                    Lg.d("目标屏幕不存在");
                    // On a missing screen, the app or its new folder is placed directly, because
                    // nothing can occupy that cell.
                    GenNewScree(db, screen);

                    if ( bBackupInFolder )
                    {
                        int newContainerID = GenFolderID(db);
                        GenFolerLocation(db, screen, cellX, cellY, newContainerID,
                                false, false);       //生成备份图标文件夹
                        InsertAppLocationToFavorites(appLocation, db, newContainerID, bBackupInShortcuts);   //建立适配多显示屏的数据库
                    } else
                    {
                        InsertAppLocationToFavorites(appLocation, db, -100, bBackupInShortcuts);
                    }
                }
            } catch (Exception e) {
                Lg.e(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // After a new screen has been filled, the widget and occupancy checks below are
            // skipped.
            if (screenNotExistflag)
                return;
        }




        //判断目标位置是否Widget(快捷栏及快捷栏文件夹不判断),是Widget就跳过;不是则判断目标位置是不是图标,
        //是图标则先建立文件夹,把备份图标插入文件夹,再把原图标移入文件夹;是文件夹则插入该文件夹;为空则直接插入图标
        if ( IsAppLocationInWidget( appLocation, db, bBackupInBelowFolder, bBackupInShortcuts) )
        {
            // The cell is covered by a multi-cell widget, so no row is inserted for this app.
            Lg.d("目标位置为Widget,放弃处理...");
        }
        else
        {
            String sql;
            if ( !bBackupInShortcuts && !bBackupInBelowFolder )
            {
                // Desktop lookup. The condition container < 0 and != -101 excludes shortcut-bar
                // rows and all folder children, whose containers are positive.
                sql = "select _id,title,intent,screen,cellX,cellY from favorites where screen=" + screen + " and cellX=" + cellX
                        + " and cellY=" + cellY + " and container!=-101 and container < 0";               //查找是否有目标位置图标
                Lg.d("目标屏幕存在");
            }
            else
            {
                // Shortcut-bar slots are matched by cellX alone, since shortcut-bar rows here use
                // cellY 0.
                sql = "select _id,title,intent,screen,cellX,cellY from favorites where cellX =" + cellX
                        + " and container = -101";               //查找是否有目标位置图标
                Lg.d("====》快捷栏《====");
            }
            Lg.d("桌面目标位置坐标查询语句:sql2=>" + sql);
            Cursor cursor                       = null;
            try
            {
                cursor                          = db.rawQuery(sql, null);
                if (cursor.moveToFirst())                                          //如果有目标位置图标
                {
                    Lg.d("目标位置不为空");
                    int nID                     = cursor.getInt(0);               //查询到的目标位置图标ID
                    String sys_title            = cursor.getString(1);            //查询到目标位置的观察用信息
                    String sys_intent           = cursor.getString(2);
                    int sys_screen              = cursor.getInt(3);
                    int sys_cellX               = cursor.getInt(4);
                    int sys_cellY               = cursor.getInt(5);

                    //判断如果目标位置是实在的图标,就进行此步骤;若为文件夹,则跳过此步骤
                    if ( sys_intent!=null && sys_title!=null )
                    {
                        Lg.d("目标位置是图标:" + sys_intent);

                        // When an icon occupies the target cell, a new folder takes its place. The
                        // backup app is inserted into the folder first, then the original icon is
                        // moved in after it.
                        int newContainerID      = GenFolderID(db);
                        GenFolerLocation(db, sys_screen, sys_cellX, sys_cellY, newContainerID, bBackupInBelowFolder, bBackupInShortcuts);            //生成备份图标文件夹

                        InsertAppLocationToFavorites(appLocation, db, newContainerID, bBackupInShortcuts);        //备份文件插入新建的的文件夹
                        MoveCurrentAppToFolder(db, nID, newContainerID, sys_screen, sys_cellX, sys_cellY);      //将原图标移入新建文件夹,最后三参数其实没用
                    }
                    else
                    {
                        Lg.d("目标位置是文件夹");
                        // The target is a folder, so its own _id becomes the container for the
                        // backup app.
                        InsertAppLocationToFavorites(appLocation, db, nID, bBackupInShortcuts);
                    }
                }
                else   //目标位置为空，直接插入
                {
                    Lg.d("目标位置为空");
                    if ( bBackupInFolder )
                    {
                        int newContainerID = GenFolderID(db);
                        GenFolerLocation(db, screen, cellX, cellY, newContainerID,
                                bBackupInBelowFolder, bBackupInShortcuts);       //生成备份图标文件夹
                        InsertAppLocationToFavorites(appLocation, db, newContainerID, bBackupInShortcuts);   //建立适配多显示屏的数据库
                    }
                    else
                    {
                        // Because -100 is not greater than 0, InsertAppLocationToFavorites uses
                        // the app's own backed-up container instead: -100 for a desktop icon, or
                        // -101 for a shortcut-bar icon.
                        InsertAppLocationToFavorites(appLocation, db, -100, bBackupInShortcuts);
                    }
                }
            }
            catch (Exception e)
            {
                Lg.e(e);
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Returns true when a group's first element has the same name and package. Because every
     * member of a group shares that pair, checking only element 0 is enough.
     */
    private boolean HasInTwoMoreAppList(String AppName,String pkgName)
    {
        for(int i=0;i<m_listTwoMoreApp.size();i++)
        {
            ArrayList<DesktopCommon.DesktopAppInfo> applist = m_listTwoMoreApp.get(i);
            if (applist.get(0).strAppName.equals(AppName) && applist.get(0).strPkgName.equals(pkgName))
                return true;
        }
        return false;
    }

    /**
     * The shortcut bar and its folders are never checked and always return false.
     */
    private boolean IsAppLocationInWidget(DesktopCommon.DesktopAppInfo appLocation, SQLiteDatabase db, boolean bBackupInBelowFolder, boolean bBackupInShortcuts)
    {
        boolean flag = false;

        if ( bBackupInBelowFolder || bBackupInShortcuts )
        {
            return false;
        }

        int screen          = appLocation.nScreen;
        int cellX 	        = appLocation.nCellX;
        int cellY 	        = appLocation.nCellY;

        // Only widgets spanning more than one cell in either direction are considered, so a 1x1
        // widget never blocks a cell here.
        String sql                  =   "select cellX,cellY,spanX,spanY from favorites where (spanX>1 or spanY>1) and appWidgetId>0 and screen="+screen;
        Cursor cursor               =   db.rawQuery(sql, null);

        while (cursor.moveToNext())
        {
            int tempcellX           =   cursor.getInt(0);
            int tempcellY           =   cursor.getInt(1);
            int tempspanX           =   cursor.getInt(2);
            int tempspanY           =   cursor.getInt(3);
            // The bounds are inclusive. A widget at cellX 1 with spanX 2 covers cells 1 and 2, so
            // an app at cellX 2 matches while one at cellX 3 does not.
            if ( cellX<=tempcellX+tempspanX-1 &&  cellX>=tempcellX )
            {
                if ( cellY <= tempcellY + tempspanY - 1 && cellY >= tempcellY )
                {
                    flag        =   true;
                    break;
                }
            }
        }

        if (cursor!=null)
        {
            cursor.close();
        }

        return flag;
    }

    /**
     * Scans only the entries after selfId for the same package and name. If any match is found, a
     * group is added, and it always holds at least two entries.
     */
    private void InitBackupTwoMoreAppList(DesktopCommon.DesktopAppInfo backupApp, int selfId)
    {
        ArrayList<DesktopCommon.DesktopAppInfo> temp = new ArrayList<DesktopCommon.DesktopAppInfo>();
        boolean flag        =   false;

        for (int i=selfId+1;i<m_listTempAppInfo.size();i++)
        {
            DesktopCommon.DesktopAppInfo comPareApp = m_listTempAppInfo.get(i);

            if (backupApp.strPkgName.equals(comPareApp.strPkgName) && backupApp.strAppName.equals(comPareApp.strAppName))
            {
                flag    =   true;
                temp.add(comPareApp);
            }
        }

        if (flag)
        {
            // The entry itself is appended last, so element 0 of the group is its first later
            // duplicate.
            temp.add(backupApp);
            m_listTwoMoreApp.add(temp);
        }
    }

    /**
     * 添加新桌面（新screen）记录到数据库
     *
     * @param db
     * @param newScreen
     * @return
     */
    private boolean GenNewScree(SQLiteDatabase db, int newScreen)
    {
        // Sets both _id and screen_order to the screen number. The insert result is not checked,
        // and the method always returns true.
        Lg.d("genNewScree");
        ContentValues cv = new ContentValues();
        cv.put("_id", newScreen);
        cv.put("screen_order", newScreen);
        db.insert("screens", null, cv);
        return true;
    }

    /**
     * 返回此app在此手机上所应有的屏幕编号
     *
     * @param screen
     * @return
     */
    private int SwapScreenData(int screen)
    {
        // Treats the backed-up screen as an index into m_arrScreenValue. With {3, 5, 8}, screen 1
        // maps to 5.
        int i, realScreen           =   -1;

        for(i=0; i<m_arrScreenValue.length; i++)
        {
            if (screen ==  i)
            {
                realScreen = m_arrScreenValue[i];
                break;
            }
        }

        // For a screen outside the array, i ends at the array length, so the fallback is the last
        // value plus one. With {3, 5, 8}, screens 3 and 7 both map to 9. This fallback reads the
        // last element, so the array needs at least one entry.
        if ( realScreen == -1 )  //当目标桌面不存在时，使用原有最后一个桌面之后的编号。
        {
            realScreen = 1 + m_arrScreenValue[i-1];
        }

        return realScreen;
    }


    /**
     * 查找目标文件夹中应用的个数
     *
     * @param containerid
     * @param db
     * @return
     */
    private int InFolderAppCount(int containerid, SQLiteDatabase db)
    {
        // Counts every row whose container equals the id, including both icons and any nested
        // rows.
        String sql                  = "select * from favorites where container=" + containerid;
        Cursor cursor               = db.rawQuery(sql, null);
        int count                   = cursor.getCount();

        if (cursor != null)     cursor.close();
        return count;
    }

    /**********************************************************************************************************
     *
     * 将现有图标移入指定文件夹,排在文件夹现有子项之后
     *
     *********************************************************************************************************
     *
     * @param db SQLiteDatabase db
     * @return Return:true if successful, boolean
     */
    private boolean MoveCurrentAppToFolder(SQLiteDatabase db, int nID, int container, int screen, int cellX, int cellY)
    {
        Lg.d("moveCurrentAppToFolder");
        // The count already includes the backup app inserted just before, so the original icon
        // normally gets cellX 1 and sits after it.
        int folderAppCount          = InFolderAppCount(container, db);
        ContentValues cv            = new ContentValues();

        cv.put("_id", nID);
        cv.put("container", container);
        cv.put("screen", 0);
        cv.put("cellX", folderAppCount);
        cv.put("cellY", 0);
        cv.put("spanX", 1);
        cv.put("spanY", 1);
        db.update("favorites", cv, "_id = ?", new String[]{String.valueOf(nID)});
        return true;
    }


    /**
     * 生成文件夹应该具有的ID
     *
     * @param db
     * @return
     */
    private int GenFolderID(SQLiteDatabase db)
    {
        // Takes the _id of the last row the query returns and adds one, so a last row of 57 yields
        // 58. An empty favorites table yields 0.
        int container               =   0;
        String sql                  =   "select _id from favorites";
        Cursor cursor               =   db.rawQuery(sql, null);

        if (cursor.moveToLast())
        {
            container               =   cursor.getInt(0) + 1;
        }

        if ( cursor != null)    cursor.close();
        return container;
    }

    /**
     * 生成文件夹的该有的容器和位置参数
     *
     * @param db
     * @param screen
     * @param cellX
     * @param cellY
     * @param conID
     * @return
     */
    private boolean GenFolerLocation(SQLiteDatabase db, int screen, int cellX, int cellY, int conID, boolean bBackupInBelowFolder, boolean bBackupInShortcuts)
    {
        // Inserts the folder row under the explicit id from GenFolderID, so children inserted with
        // that container point at it.
        Lg.d("genFolerLocation");
        Lg.d("genFolerLocation  screen=>" + screen + "cell" + "=>" + cellX + "cellY" + "=>" + cellY);

        ContentValues cv            =   new ContentValues();

        cv.put("_id",conID);
        cv.put("title","文件夹");
        cv.put("cellX", cellX);
        // A desktop folder keeps its screen and both cells. A shortcut-bar folder keeps only cellX
        // as its slot and uses screen 0 and cellY 0, which matches the cellX-only lookup in
        // StartRestore.
        if ( !bBackupInBelowFolder && !bBackupInShortcuts )
        {
            cv.put("container",  -100);
            cv.put("screen",  screen);
            cv.put("cellY", cellY);
        }
        else
        {
            cv.put("container",  -101);
            cv.put("screen",  0);
            cv.put("cellY", 0);
        }

        cv.put("spanX",1);
        cv.put("spanY",1);
        // Folder rows use itemType 40 and app rows use itemType 30. No intent is stored for
        // folders, which is how StartRestore tells them apart from icons.
        cv.put("itemType",40);
        cv.put("appWidgetId",-1);

        db.insert("favorites",null,cv);

        return true;
    }


    /**
     * 将图标插入新屏幕
     *
     * @param db
     * @param appLocation
     * @return
     */
    private boolean InsertAppLocationToFavorites(DesktopCommon.DesktopAppInfo appLocation, SQLiteDatabase db, int insertToFolderFlag, boolean bBackupInShortcuts)
    {
        String title                =   appLocation.strAppName;
        String packageName          =   appLocation.strPkgName;
        int 	screen              =   appLocation.nScreen;
        int 	cellX		        =   appLocation.nCellX;
        int 	cellY		        =   appLocation.nCellY;
        String classNmae            =   appLocation.strActivityName;

        // The intent is built as package + Common.FOLDER_FLAG + activity. DeleteThisAppIcon later
        // matches intents by these package and activity fragments.
        String intent               =  packageName + Common.FOLDER_FLAG  + classNmae;

        //向favorites添加内容，id自增
        ContentValues cv            =   new ContentValues();

        cv.put("title",  title);
        cv.put("intent",  intent);
        // Shortcut-bar icons always go on screen 0, whatever screen value appLocation holds.
        if ( !bBackupInShortcuts )      cv.put("screen",  screen);
        else 						    cv.put("screen", 0);
        // Any positive flag is used as a folder id. Zero or a negative value falls back to the
        // backed-up parent container.
        if ( insertToFolderFlag > 0 )   cv.put("container", insertToFolderFlag);
        else    						cv.put("container", appLocation.nParentFolderCtnID);
        cv.put("cellX", cellX);
        cv.put("cellY", cellY);
        cv.put("spanX", 1);
        cv.put("spanY", 1);
        cv.put("itemType", 30);
        cv.put("appWidgetId", -1);

        // No _id is set, so SQLite assigns the next row id.
        db.insert("favorites",null,cv);

        return true;
    }

    // 如果一个文件夹中只有一个子项，就将这个子项独立移出此文件夹，然后文件夹移除。
    private boolean DeleteFolderHasOneIcon(SQLiteDatabase db)
    {
        // Grouping on container >= 0 yields each folder id that has at least one child.
        // DeleteFolderIfHasOneIcon is called once per folder id.
        String sql1                 =   "select container from favorites where container>=0 group by container";
        Cursor cursor               =   db.rawQuery(sql1, null);

        while (cursor.moveToNext())
        {
            int containerID         =   cursor.getInt(0);
            DeleteFolderIfHasOneIcon(containerID, db);
        }

        if ( cursor != null )        cursor.close();
        return true;
    }

    // 如果一个文件夹中只有一个子项，就将这个子项独立移出此文件夹，然后文件夹移除。
    private boolean DeleteFolderIfHasOneIcon(int container, SQLiteDatabase db)
    {
        // Every id passed in comes from a group with at least one row, so moveToFirst finds a row
        // and updateId is that row's id.
        String sql2                 = "select _id from favorites where container=" + container;
        Cursor cursor2              = db.rawQuery(sql2, null);

        cursor2.moveToFirst();
        int updateId                = cursor2.getInt(0);

        int count                   = cursor2.getCount();

        if ( cursor2 != null )   cursor2.close();

        // For example, if folder 58 sits at screen 2, cell (3,1) on container -100 and holds only
        // row 60, then row 60 takes container -100, screen 2 and cell (3,1), and folder 58 is
        // deleted.
        if (count==1)
        {
            String sql3              = "select container,screen,cellX,cellY from favorites where _id=" + container;
            Cursor cursor3           = db.rawQuery(sql3, null);
            cursor3.moveToFirst();
            int flodercontainer      = cursor3.getInt(0);
            int screen               = cursor3.getInt(1);
            int cellX                = cursor3.getInt(2);
            int cellY                = cursor3.getInt(3);

            if (cursor3!=null)	cursor3.close();

            // The folder row is removed before its child moves into the freed cell. Span values of
            // the child are not changed.
            db.delete("favorites", "_id = ?", new String[]{String.valueOf(container)});

            ContentValues cv        = new ContentValues();
            cv.put("container", flodercontainer);
            cv.put("screen", screen);
            cv.put("cellX", cellX);
            cv.put("cellY", cellY);

            db.update("favorites",cv,"_id = ?",new String[]{String.valueOf(updateId)});
        }

        return true;
    }

    /**********************************************************************************************************
     *
     * 如果应用图标已存在，将图标删除
     *
     *********************************************************************************************************
     *
     * @param db SQLiteDatabase db
     */
    private void DeleteThisAppIcon(DesktopCommon.DesktopAppInfo appLocation, SQLiteDatabase db)
    {
        // Removes every existing icon of this app, wherever it sits (desktop, shortcut bar or
        // inside a folder), before the backed-up copy is inserted.
        String pkgName              =  appLocation.strPkgName;
        String actName              =  appLocation.strActivityName;

        // Strips the package prefix from the activity name. For package com.a.b with activity
        // com.a.b.Main, the fragment becomes .Main. If the activity name equals the package, the
        // fragment becomes empty and only the package pattern filters rows.
        if ( actName.contains(pkgName) )
        {
            actName                 = actName.replace(pkgName,"");
        }

        Lg.d("deleteAppIcon=>" + pkgName);
        // Both fragments may appear anywhere in the intent, and every matching row is deleted
        // through DeleteIdInFavorites.
        String sql                  = "select _id from favorites where intent like ? and intent like ?";
        Cursor cursor               = db.rawQuery(sql, new String[]{"%" + actName + "%", "%" + pkgName + "%"});

        while (cursor.moveToNext())
        {
            DeleteIdInFavorites(cursor.getInt(0), db);
            Lg.d("----deleteAppIcon----");
        }

        if ( cursor != null )        cursor.close();
    }

    /**
     * 删除制定ID
     *
     * @param nID
     * @param db
     * @return
     */
    private boolean DeleteIdInFavorites(int nID, SQLiteDatabase db)
    {
        // Deletes at most the one row with this _id. Its children, if it is a folder, are not
        // touched.
        db.delete("favorites", "_id = ?", new String[]{String.valueOf(nID)});
        return true;
    }

    /**
     * 打开桌面数据库
     *
     * @return
     */
    private SQLiteDatabase OpenLauncherDatabase()
    {
        // Opens the copy under Common.LAUNCHER_DB that RestartLauncher later copies into the
        // launcher's data directory. openOrCreateDatabase creates the file if it does not exist.
        SQLiteDatabase database =   null;
        try
        {
            // Returns null if the open fails; Restore checks for it and returns false.
            database =  	SQLiteDatabase.openOrCreateDatabase(Common.LAUNCHER_DB + "databases/" + m_strDBName, null);
        }catch (Exception e)
        {
            Lg.e(e);
        }
        return database;
    }


}
