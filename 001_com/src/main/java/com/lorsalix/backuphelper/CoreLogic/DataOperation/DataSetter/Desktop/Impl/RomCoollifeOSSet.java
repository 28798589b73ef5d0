/*
 * Restores a backed-up home-screen layout into a launcher's SQLite database, then installs that
 * database into the launcher and restarts the launcher. Restore opens the database copy under
 * Common.LAUNCHER_DB and sorts the backed-up apps into two groups: apps that appear once and apps
 * that appear two or more times under the same name and package. Each app then goes through
 * StartRestore, which remaps the screen, clamps the cell, and places the app directly, into a new
 * folder, or into an existing folder in the favorites table. RestartLauncher reuses the
 * m_strDBName stored by Restore, so Restore must run first. It copies the edited file into the
 * launcher's data directory with root shell commands and kills the launcher process.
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
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon.DesktopFolderInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.LauncherCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.LauncherSet;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Restorer for one launcher layout. It keeps the backed-up app and folder lists from construction,
 * and Restore fills in the grid size, screen map and database name for each run.
 */
public class RomCoollifeOSSet extends LauncherSet
{
    public RomCoollifeOSSet( Context context, List<DesktopAppInfo> listAppInfo, List<DesktopFolderInfo> listFolderInfo )
    {
        m_Context   = context;

        m_strFileDir    = m_Context.getFilesDir().getAbsolutePath();
        m_strBusyboxPath = m_strFileDir + "/busybox";

        m_listAppInfo       = listAppInfo;
        m_listFolderInfo    = listFolderInfo;

        // Each inner list holds every backed-up copy of one app (same title and package). These
        // apps are restored after the single-copy apps.
        m_listTwoMoreApp    = new ArrayList<ArrayList<DesktopAppInfo>>();
    }

    @Override
    public boolean Restore( String strDBName, int nCellXCount, int nCellYCount, int[] arrScreenValue, List<Integer> listBelowFolderID )
    {

        m_strDBName      = strDBName;
        m_nCellXCount       = nCellXCount;
        m_nCellYCount       = nCellYCount;
        m_arrScreenValue    = arrScreenValue;

        // A null result means the open threw; nothing has been changed at that point.
        SQLiteDatabase db = OpenLauncherDatabase();
        if( db == null )
            return false;

        m_listTempAppInfo = GetAppInfoListDuplicate( m_listAppInfo );

        // First pass: builds a group only for the first occurrence of an app. Later copies of that
        // app are skipped because HasInTwoMoreAppList already matches them.
        for( int i = 0; i < m_listTempAppInfo.size(); ++i )
        {
            DesktopCommon.DesktopAppInfo tempApp = m_listTempAppInfo.get(i);
            if( !HasInTwoMoreAppList( tempApp.strAppName, tempApp.strPkgName ) )
                InitBackupTwoMoreAppList( tempApp, i );
        }

        // Second pass: handles apps that have a single backup entry. Apps with several entries are
        // left to the grouped loop below.
        for( int j = 0; j < m_listAppInfo.size(); j++ )
        {
            DesktopCommon.DesktopAppInfo appLocation = m_listAppInfo.get(j);
            if( !HasInTwoMoreAppList( appLocation.strAppName, appLocation.strPkgName ) )
            {
                // Container -101 marks the bar that the logs call the shortcut bar; those entries
                // are not restored.
                if( appLocation.nParentFolderCtnID == -101 ) {
                    Lg.w( appLocation.strAppName + "备份时是快捷栏图标放弃处理" );
                    continue;
                }
                // Existing launcher icons for the same package and activity are removed first, so
                // the restored position replaces them and no duplicate is added.
                DeleteThisAppIcon( appLocation, db );

                StartRestore( appLocation, db, listBelowFolderID );
            }
        }

        //针对备份文件中同一ＡＰＰ有两个及以上图标的解决方案
        Lg.e( "twoMoreAppList.size()="+m_listTwoMoreApp.size() );
        for (int k = 0; k < m_listTwoMoreApp.size(); k++)
        {
            ArrayList<DesktopAppInfo> applist = m_listTwoMoreApp.get(k);
            // Every entry in a group shares a title and package, so the first element stands for
            // the whole group in this check and in the deletion.
            if( applist.get(0).nParentFolderCtnID == -101 ) {
                Lg.w( applist.get(0).strAppName + "备份时是快捷栏图标放弃处理" );
                continue;
            }
            // Deletes once per group, before any copy is inserted. Deleting inside the loop would
            // remove the copies that were just restored.
            DeleteThisAppIcon( applist.get(0), db );
            for( int m = 0; m < applist.size(); m++ )
            {
                DesktopAppInfo appLocation = applist.get(m);
                StartRestore( appLocation, db, listBelowFolderID );
            }
        }

        // Runs after all inserts, so folders that ended up without children (for example after
        // icon deletion) are cleared.
        LauncherCommon.DeleteEmptyFolder( db );

        // Only when the launcher's showTTWindow setting is "true" is everything in the main
        // container on screen 0 removed.
        if( IsStreamOpen( db ) )
            DeleteWhaterverInFirstPage( db );

        db.close();

        Lg.w("end restore");

        return true;
    }

    @Override
    public boolean RestartLauncher( String launcherPackageName )
    {
        boolean flag            = false;
        // Rebuilds the path of the database edited by Restore; m_strDBName is only set there.
        String databaseFilename = Common.LAUNCHER_DB + "databases/" + m_strDBName;
        databaseFilename        = Helper.CheckAndReplaceEmulatedPath( databaseFilename );

        int uid                 = LauncherCommon.GetAppUid( m_Context, launcherPackageName );
        int pid                 = Helper.GetProcessPid( m_Context, launcherPackageName );

        // The three commands copy the edited database over the launcher's own file, give it to the
        // launcher's uid (used as both user and group), and set mode 660 so the launcher can read
        // and write it.
        String command1         = m_strBusyboxPath + " cp " + databaseFilename + " /data/data/" + launcherPackageName + "/databases/" + m_strDBName;
        String command2         = m_strBusyboxPath + " chown " + uid + ":" + uid + " /data/data/" + launcherPackageName + "/databases/" + m_strDBName;
        String command3         = m_strBusyboxPath + " chmod " + 660 + " /data/data/" + launcherPackageName + "/databases/" + m_strDBName;

        if (!StringBuilderCmd(command1, command2, command3))
        {
            Lg.e("Error in stringBuilderCmd");
        }
        else
        {
            // The launcher is force-killed so it reloads the replaced database. If no pid is
            // found, the copy still counts as success and the method returns true.
            if( pid > 0 )
            {
                if (Util.ExeShellCmdByRootForValue("kill -9 " + pid) != 0)
                {
                    Lg.e("Error in kill -9");
                    return flag;
                }
            }
            else
            {
                Lg.e("get launcher pid :" + pid);
            }
            flag = true;
        }

        return flag;
    }

    /**
     * Places one backed-up app. It works out the target screen and cell, which comes from the
     * enclosing folder when the app was inside one. It skips cells covered by a widget and handles
     * three cases: the target screen is missing, the target cell is occupied, or the target cell
     * is empty.
     */
    private void StartRestore( DesktopAppInfo appLocation, SQLiteDatabase db, List<Integer> listBelowFolderID )
    {
        int screen      = 0;
        int cellX       = 0;
        int cellY       = 0;
        int container   = 0;

        boolean bBackupInFolder         = false;
        boolean bBackupInBelowFolder    = false;
        boolean screenNotExistflag      = false;

        container = appLocation.nParentFolderCtnID;
        // A positive container is the id of a backed-up folder. The app takes that folder's screen
        // and cell, and the values stay 0 if no folder matches.
        if( container > 0 )
        {
            Lg.w( "备份时在文件夹" );
            bBackupInFolder = true;
            for( int i = 0; i < m_listFolderInfo.size(); i++ )
            {
                if( container == m_listFolderInfo.get(i).nContainerID )
                {
                    for( int j = 0; j < listBelowFolderID.size(); j++ )
                    {
                        // Membership in listBelowFolderID marks the folder as sitting in the
                        // shortcut bar. Such positions keep their raw coordinates and skip the
                        // remapping below.
                        if( container == listBelowFolderID.get(j) )
                        {
                            Lg.w("且在快捷栏文件夹");
                            bBackupInBelowFolder = true;
                        }
                    }

                    screen  = m_listFolderInfo.get(i).nScreen;
                    cellX   = m_listFolderInfo.get(i).nCellX;
                    cellY   = m_listFolderInfo.get(i).nCellY;
                    break;
                }
            }
        }
        else
        {
            Lg.w( "备份时是图标" );
            screen  = appLocation.nScreen;
            cellX   = appLocation.nCellX;
            cellY   = appLocation.nCellY;
        }

        if( !bBackupInBelowFolder )
        {
            // Maps the backed-up screen index to the target screen and clamps the cell to the
            // grid. Example: with 4 columns, a cellX of 5 becomes 3. The X clamp is skipped for
            // container -101.
            screen  = SwapScreenData( screen );
            if( container != -101 && cellX >= m_nCellXCount )
                cellX = m_nCellXCount - 1;
            if( cellY >= m_nCellYCount )
                cellY = m_nCellYCount - 1;
        }

        // The final coordinates are written back into appLocation because IsAppLocationInWidget
        // and InsertAppLocationToFavorites read them from there.
        appLocation.nScreen = screen;
        appLocation.nCellX  = cellX;
        appLocation.nCellY  = cellY;

        Lg.w( "此app备份的坐标位置:" + "appName=>" + appLocation.strAppName + " relscreen=>" + screen + " cellX=>" + cellX + " cellY=>" + cellY );

        if( IsAppLocationInWidget( appLocation, db, bBackupInBelowFolder ) )
        {
            Lg.w( "目标位置为Widget,放弃处理..." );
            return;
        }

        String sql1 = "select * from favorites where screen='" + screen + "'";
        Cursor cursor1 = null;
        try
        {
            cursor1 = db.rawQuery( sql1, null );
            // No favorites row on the target screen means the screen is treated as missing. The
            // screen count is raised, the app is placed, and the method returns before the cell
            // lookup.
            if( cursor1.getCount() == 0 )
            {
                screenNotExistflag = true;

                Lg.w( "目标屏幕不存在" );
                GenNewScree( db, screen );
                if( bBackupInFolder )
                {
                    //创建ID
                    int newContainerID = GenFolderID( db );
                    //生成文件夹
                    GenFolerLocation( db, screen, cellX ,cellY, newContainerID, bBackupInBelowFolder );
                    //把app指定到新文件夹里面
                    InsertAppLocationToFavorites( appLocation, db, newContainerID );
                }
                else
                {
                    //备份时的此位置是Apps，直接插入到此放置
                    InsertAppLocationToFavorites( appLocation, db, -100 );
                }
            }
        }
        catch( Exception e )
        {
            Lg.e(e);
        }
        finally
        {
            if( cursor1 != null )
                cursor1.close();
        }

        if( screenNotExistflag )
            return;

        String sql2;
        // A shortcut-bar folder backed up in column 3 is matched against whatever occupies column
        // 4 of the -101 bar, not its own column.
        if( cellX == 3 && bBackupInBelowFolder )
        {//快捷栏文件夹位于第3列时，查找快捷栏第4列的位置
            sql2 = "select _id,title,intent,screen,cellX,cellY from favorites where cellX =4 and container = -101";
            Lg.d( "====》快捷栏位置《====" );
        }
        else
        {
            // The cell lookup only looks at negative containers other than -101, so items inside
            // folders, which have positive containers, never count as occupying the cell.
            sql2 = "select _id,title,intent,screen,cellX,cellY from favorites where screen=" + screen + " and cellX=" + cellX
                    + " and cellY=" + cellY + " and container!=-101 and container < 0";
            Lg.d( "目标屏幕存在" );
        }
        Lg.d( "桌面目标位置坐标查询语句:sql2=>" + sql2 );

        Cursor cursor2 = null;
        try
        {
            cursor2 = db.rawQuery( sql2, null );
            if( cursor2.moveToFirst() )
            {
                Lg.w( "目标位置不为空" );
                //判断是否是文件夹
                int nID             = cursor2.getInt(0);
                String  sys_title   = cursor2.getString(1);
                String  sys_intent  = cursor2.getString(2);
                int     sys_screen  = cursor2.getInt(3);
                int     sys_cellX   = cursor2.getInt(4);
                int     sys_cellY   = cursor2.getInt(5);

                // A row with both a title and an intent is treated as an app icon. Any other row
                // is treated as a folder and receives the app directly.
                if( sys_intent!=null && sys_title!=null )
                {
                    Lg.w( "目标位置是图标" );
                    //生成文件夹
                    int newContainerID = GenFolderID( db );
                    GenFolerLocation( db, sys_screen, sys_cellX, sys_cellY ,newContainerID, bBackupInBelowFolder );

                    //把app指定到新文件夹里面
                    InsertAppLocationToFavorites( appLocation, db, newContainerID );
                    MoveCurrentAppToFolder( db, nID, newContainerID );
                }
                else
                {
                    Lg.w( "目标位置是文件夹" );
                    //把此APP移动到此目录下
                    InsertAppLocationToFavorites( appLocation, db, nID );
                }
            }
            else
            {
                //目标位置为空
                Lg.w( "目标位置为空" );
                if( bBackupInFolder )
                {
                    //创建ID
                    int newContainerID = GenFolderID( db );
                    //生成文件夹
                    GenFolerLocation( db, screen, cellX,cellY,newContainerID, bBackupInBelowFolder );
                    //把app指定到新文件夹里面
                    InsertAppLocationToFavorites( appLocation, db, newContainerID );
                }
                else
                {
                    //备份时的此位置是Apps，直接插入到此放置
                    InsertAppLocationToFavorites( appLocation, db, -100 );
                }
            }
        }
        catch( Exception e )
        {
            Lg.e(e);
        }
        finally
        {
            if( cursor2 != null )
                cursor2.close();
        }
    }

    /**
     * Removes every favorites row whose intent contains both the package name and the activity
     * name. The package prefix is removed from the activity name first, so "com.a.b" with
     * "com.a.b.Main" matches on ".Main".
     */
    private void DeleteThisAppIcon( DesktopAppInfo appLocation, SQLiteDatabase db )
    {
        String  pkgName = appLocation.strPkgName;
        String  actName = appLocation.strActivityName;
        if( actName.contains( pkgName) )
            actName = actName.replace( pkgName, "" );

        String sql1 = "select _id from favorites where intent like ? and intent like ?";
        Cursor cursor1 = db.rawQuery( sql1, new String[] { "%" + pkgName + "%", "%" + actName + "%" } );

        while( cursor1.moveToNext() )
        {
            DeleteIdInFavorites( cursor1.getInt(0), db );
            Lg.w("deleteThisAppIcon:" + pkgName);
        }

        if( cursor1 != null )
            cursor1.close();

    }

    /**
     * Sets the launcher's screenCount to one past the given index. Example: restoring onto screen
     * 4 stores 5.
     */
    private boolean GenNewScree( SQLiteDatabase db, int newScreen )
    {
        Lg.w( "genNewScree" );
        ContentValues cv = new ContentValues();
        cv.put("value", newScreen + 1 );
        String whereClause = "key=?";
        String[] whereArgs = {"screenCount"};
        db.update("simplestorage", cv, whereClause, whereArgs);

        return true;
    }

    /**
     * Returns true when a duplicate group already exists for this title and package. The match
     * compares the group's first element.
     */
    private boolean HasInTwoMoreAppList( String AppName, String pkgName )
    {
        for( int i=0; i<m_listTwoMoreApp.size(); i++ )
        {
            ArrayList<DesktopAppInfo> applist = m_listTwoMoreApp.get(i);
            if( applist.get(0).strAppName.equals( AppName ) && applist.get(0).strPkgName.equals( pkgName ) )
                return true;
        }
        return false;
    }

    private boolean DeleteIdInFavorites( int nID, SQLiteDatabase db )
    {
        db.delete("favorites", "_id = ?", new String[] {String.valueOf(nID)});
        return true;
    }

    /**
     * Returns true when the app's cell falls inside the span of any widget row on its screen.
     * Example: a widget at cellX 1 with spanX 2 covers columns 1 to 2, so an app at cellX 2 is
     * inside. Shortcut-bar positions are never checked.
     */
    private boolean IsAppLocationInWidget( DesktopAppInfo appLocation, SQLiteDatabase db, boolean bBackupInBelowFolder )
    {
        boolean flag = false;
        if( !bBackupInBelowFolder )
        {
            int screen = appLocation.nScreen;
            int cellX = appLocation.nCellX;
            int cellY = appLocation.nCellY;

            String sql = "select cellX,cellY,spanX,spanY from favorites where spanX>0 and spanY>0 and appWidgetId>0 and screen="+screen;
            Cursor cursor = db.rawQuery(sql, null);
            while( cursor.moveToNext() )
            {
                int tempcellX = cursor.getInt(0);
                int tempcellY = cursor.getInt(1);
                int tempspanX = cursor.getInt(2);
                int tempspanY = cursor.getInt(3);

                if (cellX <= tempspanX + tempcellX - 1 && cellX >= tempcellX && cellY <= tempspanY + tempcellY - 1 && cellY >= tempcellY)
                {
                    flag = true;
                    break;
                }
            }

            if( cursor != null )
                cursor.close();
        }

        return flag;
    }

    /**
     * Collects all later entries of m_listTempAppInfo that have this app's package and title, then
     * adds the app itself last. A group is stored only when at least one later match exists.
     * Example: entries [A, B, A] from index 0 give the group [A(2), A(0)].
     */
    private void InitBackupTwoMoreAppList( DesktopAppInfo backupApp, int selfId )
    {
        boolean flag = false;
        ArrayList<DesktopAppInfo> temp = new ArrayList<DesktopAppInfo>();
        for (int i = selfId + 1; i < m_listTempAppInfo.size(); i++)
        {
            DesktopAppInfo comPareApp = m_listTempAppInfo.get(i);
            if( backupApp.strPkgName.equals( comPareApp.strPkgName ) && backupApp.strAppName.equals( comPareApp.strAppName ) )
            {
                flag = true ;
                temp.add( comPareApp );
            }
        }
        if( flag )
        {
            temp.add( backupApp );
            m_listTwoMoreApp.add( temp );
        }

    }

    /**
     * Inserts a 1x1 app row at appLocation's coordinates under the given container. The component
     * class comes from the package's current launch intent, not from the backed-up activity name.
     */
    private boolean InsertAppLocationToFavorites( DesktopAppInfo appLocation, SQLiteDatabase db, int insertToFolderFlag )
    {
        String appName      = appLocation.strAppName;
        String pkgName      = appLocation.strPkgName;
        int screen          = appLocation.nScreen;
        int cellX           = appLocation.nCellX;
        int cellY           = appLocation.nCellY;

        String className;
        String dbIntent ="";
        PackageManager pm = m_Context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage( pkgName );
        className = intent.getComponent().getClassName();

        dbIntent = "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;launchFlags=0x10200000;component="
                + pkgName + Common.FOLDER_FLAG + className + ";end";

        ContentValues cv = new ContentValues();

        cv.put("title",        appName);
        cv.put("intent",       dbIntent);
        cv.put("container",    insertToFolderFlag);
        cv.put("screen",       screen);
        cv.put("cellX",        cellX);
        cv.put("cellY",        cellY);
        cv.put("spanX",        1);
        cv.put("spanY",        1);
        cv.put("itemType",     0);
        cv.put("appWidgetId",  -1);

        db.insert("favorites", null, cv);

        return true;
    }

    /**
     * Looks up the target screen for a backed-up index in m_arrScreenValue. An index past the end
     * uses the last entry. Example: with {3, 1, 2}, screen 1 gives 1 and screen 5 gives 2.
     */
    private int SwapScreenData( int screen )
    {
        int realScreen = -1;
        int i;
        for( i = 0; i < m_arrScreenValue.length; i++ )
        {
            if( screen == i )
            {
                realScreen = m_arrScreenValue[i];
                break;
            }
        }
        if( realScreen == -1 )
            realScreen = m_arrScreenValue[i - 1];

        return realScreen;
    }

    /**
     * Counts the rows whose container is the given id, which gives the number of items already in
     * that folder.
     */
    private int InFolderAppCount( int containerid, SQLiteDatabase db )
    {
        String sql1 = "select * from favorites where container=" + containerid;
        Cursor cursor1 = db.rawQuery(sql1, null);
        int count =  cursor1.getCount();

        if ( cursor1 != null )
            cursor1.close();

        return count;
    }

    /**
     * Moves an existing row into a folder. Its cellX is the folder's current item count, so when
     * it is called right after the restored app is inserted, the moved icon gets slot 1.
     */
    private boolean MoveCurrentAppToFolder( SQLiteDatabase db, int nID, int container )
    {
        Lg.w( "moveCurrentAppToFolder" );
        int folderAppCount = InFolderAppCount( container, db );

        ContentValues cv = new ContentValues();

        cv.put("_id",           nID);
        cv.put("container",     container);
        cv.put("screen",        0);
        cv.put("cellX",         folderAppCount);
        cv.put("cellY",         0);
        cv.put("spanX",         1);
        cv.put("spanY",         1);

        db.update("favorites", cv, "_id = ?", new String[] {String.valueOf(nID)});

        return true;
    }

    /**
     * New ids are one more than the _id of the last row the unordered query returns, or 0 when the
     * table is empty.
     */
    private int GenFolderID( SQLiteDatabase db )
    {
        int container = 0;

        String sql1 = "select _id from favorites";
        Cursor cursor1 = db.rawQuery(sql1, null);

        if (cursor1.moveToLast())
            container = cursor1.getInt(0) + 1;

        if ( cursor1 != null )
            cursor1.close();

        return container;
    }

    /**
     * Inserts a folder row (itemType 2) with the given id. It goes under container -100, or under
     * -101 when the folder belonged to the shortcut bar.
     */
    private boolean GenFolerLocation( SQLiteDatabase db, int screen, int cellX, int cellY, int conID, boolean bBackupInBelowFolder )
    {
        Lg.w("genFolerLocation");

        ContentValues cv = new ContentValues();

        cv.put("_id",           conID);
        cv.put("title",         "文件夹");
        if( !bBackupInBelowFolder )
            cv.put("container", -100);
        else
            cv.put("container", -101);
        cv.put("screen",        screen);
        cv.put("cellX",         cellX);
        cv.put("cellY",         cellY);
        cv.put("spanX",         1);
        cv.put("spanY",         1);
        cv.put("itemType",      2);
        cv.put("appWidgetId",   -1);

        db.insert("favorites", null, cv);

        return true;
    }

    /**
     * Opens the database file at the staged path, creating it if needed. Any exception is logged
     * and reported as null.
     */
    private SQLiteDatabase OpenLauncherDatabase()
    {
        SQLiteDatabase database = null;
        try
        {
            String databasePath = Common.LAUNCHER_DB+"databases/"+m_strDBName;
            database = SQLiteDatabase.openOrCreateDatabase( databasePath, null );
        }
        catch ( Exception e )
        {
            Lg.e(e);
        }

        return database;
    }

    /**
     * Joins the three commands with newlines and runs them in one root shell call. Only an exit
     * value of 0 counts as success.
     */
    private boolean StringBuilderCmd(String command1, String command2, String command3)
    {
        StringBuilder cmdBuilder = new StringBuilder(command1);
        cmdBuilder.append("\n").append(command2).append("\n").append(command3);

        return Util.ExeShellCmdByRootForValue(cmdBuilder.toString()) == 0;
    }

    /**
     * Clears screen 0 of the main container. App rows (with an intent) are deleted directly. Rows
     * without an intent are treated as folders: their children are deleted first, then the folder
     * row itself.
     */
    private boolean DeleteWhaterverInFirstPage( SQLiteDatabase db )
    {
        Lg.w( "删除第0页东西" );
        String sql1 = "select _id from favorites where container = -100 and screen = 0 and intent not null";
        Cursor cursor1 = db.rawQuery(sql1, null);
        while ( cursor1.moveToNext() )
            DeleteIdInFavorites( cursor1.getInt(0), db );

        String sql2 = "select _id from favorites where container = -100 and screen = 0 and intent is null";
        Cursor cursor2 = db.rawQuery(sql2, null);

        while ( cursor2.moveToNext() )
        {
            int nID = cursor2.getInt(0);

            String sql3 = "select _id from favorites where container = " + nID;
            Cursor cursor3 = db.rawQuery(sql3, null);

            while ( cursor3.moveToNext() )
                DeleteIdInFavorites( cursor3.getInt(0), db );

            DeleteIdInFavorites( nID, db );
        }

        return true;
    }

    /**
     * Reads the showTTWindow entry from simplestorage. Only the exact string "true" gives true; a
     * missing row or any other value gives false.
     */
    private boolean IsStreamOpen( SQLiteDatabase db )
    {
        boolean flag = false;
        String splString = "select value from simplestorage where key='showTTWindow'";
        Cursor cursor = db.rawQuery(splString, null);
        String value = null;
        if( cursor.moveToFirst() )
            value = cursor.getString(cursor.getColumnIndex("value"));
        cursor.close();

        Lg.w("isStreamOpen:" + value);
        if( "true".equals(value) )
        {
            flag = true;
        }
        return flag;
    }

}
