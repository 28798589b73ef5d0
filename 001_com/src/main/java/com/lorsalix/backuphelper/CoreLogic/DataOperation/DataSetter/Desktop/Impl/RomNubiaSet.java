/*
 * Restores a backed-up home-screen layout into a launcher's SQLite database, then puts that
 * database in place of the running launcher's copy. Restore opens the database file and groups
 * backup entries that share both app name and package. For each app it deletes the existing rows
 * for its package and activity, then hands the entry to StartRestore, restoring one entry per
 * duplicate group. StartRestore clamps the saved position to the current grid and checks for
 * widgets and occupied cells. It then inserts a plain icon, drops the app into an existing folder,
 * or builds a new folder. RestartLauncher reads m_strDBName, which Restore sets, copies the file
 * with root shell commands and kills the launcher process.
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

public class RomNubiaSet extends LauncherSet
{
    /**
     * True when the current launcher package equals the literal tested in the constructor; it is
     * read only in StartRestore's branch for a missing target screen.
     */
    private boolean                                         ordUiFlag               =false;
    /**
     * Stores the context and the two backup lists in the inherited fields and expects the busybox
     * binary in the app's own files directory; m_listTwoMoreApp starts empty and Restore fills it.
     */
    public RomNubiaSet( Context context , List<DesktopCommon.DesktopAppInfo> listAppInfo , List<DesktopCommon.DesktopFolderInfo> listFolderInfo )
    {
        m_Context           =context;
        m_strFileDir        =m_Context.getFilesDir().getAbsolutePath();
        m_strBusyboxPath    =m_strFileDir+"/busybox";
        m_listAppInfo       =listAppInfo;
        m_listFolderInfo    =listFolderInfo;
        ordUiFlag            = Helper.GetCurLauncherPackageName( m_Context ).equals( "com.ztemt.launcher" );
        m_listTwoMoreApp    = new ArrayList<>();
    }

    @Override
    public  boolean Restore( String strDBName , int nCellXCount , int nCellYCount , int[] arrScreenValue , List<Integer> listBelowFolderID )
    {
        // These values are kept in fields so later calls can read them: StartRestore clamps
        // against the cell counts, and RestartLauncher builds its paths from m_strDBName.
        m_strDBName         =strDBName;
        m_nCellXCount       =nCellXCount;
        m_nCellYCount       =nCellYCount;
        m_arrScreenValue    =arrScreenValue;

        SQLiteDatabase  db      =OpenLauncherDatabase();
        // OpenLauncherDatabase has already logged the failure; Restore returns false before
        // touching any backup list.
        if( db == null )
        {
            return  false;
        }

        m_listTempAppInfo=GetAppInfoListDuplicate( m_listAppInfo );

        //多个重复名称的app
        for( int i=0;i<m_listTempAppInfo.size();i++ )
        {
            DesktopCommon.DesktopAppInfo tempApp=m_listTempAppInfo.get( i );
            // Skipping pairs already grouped prevents a second group for them: with matching
            // entries at indices 0, 2 and 5, index 0 builds the group [2, 5, 0], and indices 2 and
            // 5 are then skipped.
            if( HasInTwoMoreAppList( tempApp.strAppName , tempApp.strPkgName ) == false )
            {
                InitBackupTwoMoreAppList( tempApp,i );
            }
        }

        for( int j=0 ; j<m_listAppInfo.size(); j++ )
        {
            DesktopCommon.DesktopAppInfo    appLocation=m_listAppInfo.get(j);

            // Entries with a unique name and package are restored here, each after every current
            // row matching its package and activity has been deleted, so the inserted icon does
            // not sit beside an old copy.
            if( HasInTwoMoreAppList( appLocation.strAppName , appLocation.strPkgName ) == false )
            {
                DeleteThisAppIcon( appLocation,db );
                StartRestore( appLocation, db ,listBelowFolderID );
            }
        }

        Lg.e("twoMoreAppList.size()="+m_listTwoMoreApp.size());
        // Each duplicate group is restored once, through its first element, which is the first
        // later duplicate rather than the entry that started the group; the other members are
        // never inserted.
        for( int k=0;k<m_listTwoMoreApp.size();k++ )
        {
            ArrayList<DesktopCommon.DesktopAppInfo> applist=m_listTwoMoreApp.get( k );
            DeleteThisAppIcon(  applist.get( 0 ),db );

            DesktopCommon.DesktopAppInfo    appLocation=applist.get(0);
            StartRestore( appLocation, db , listBelowFolderID);
        }

        // Cleanup runs only after all inserts: LauncherCommon.DeleteEmptyFolder first, then
        // DeleteFolderHasOneIcon dissolves any folder left with a single item.
        LauncherCommon.DeleteEmptyFolder( db );

        //删除只有一个icon的文件夹
        DeleteFolderHasOneIcon( db );

        db.close();
        Lg.d( "end restore" );
        return  true;
    }

    @Override
    public  boolean RestartLauncher( String launcherPackageName )
    {
        boolean     result  =false;

        // The source is the file Restore edited under Common.LAUNCHER_DB, and its path passes
        // through Helper.CheckAndReplaceEmulatedPath before it goes into the shell commands.
        String  databaseFilename    =Common.LAUNCHER_DB+"databases/"+m_strDBName;
        databaseFilename            =Helper.CheckAndReplaceEmulatedPath( databaseFilename );
        // uid and pid are looked up before the copy, so the process killed later is the one
        // running at this point.
        int     uid                 =LauncherCommon.GetAppUid( m_Context , launcherPackageName );
        int     pid                 =Helper.GetProcessPid( m_Context , launcherPackageName );
        String  cmdCp               =m_strBusyboxPath+" cp "+databaseFilename+" /data/data/"+launcherPackageName+"/databases/"+m_strDBName;
        String  cmdChown            =m_strBusyboxPath+" chown "+uid+":"+uid+" /data/data/"+launcherPackageName+"/databases/"+m_strDBName;
        String  cmdChmod            =m_strBusyboxPath+" chmod 660 /data/data/"+launcherPackageName+"/databases/"+m_strDBName;
        String  cmdKill             ="";
        // Order matters: the copy must exist before chown and chmod run, and these give the file
        // the launcher's uid and mode 660 inside the launcher's data directory.
        String[]    cmds            =
            {
                cmdCp ,
                cmdChown ,
                cmdChmod ,
            };

        for( int i=0;i<cmds.length;i++ )
        {
            // Stops at the first command with a nonzero exit value and returns false, leaving the
            // later commands and the kill unrun.
            if( Util.ExeShellCmdByRootForValue(cmds[i]) != 0 )
            {
                Lg.e( "Error in Utils.ExeShellcmd:"+cmds[i] );
                return( result );
            }
        }

        // A pid of zero or less is only logged; the method still returns true even though the
        // launcher was not killed.
        if( pid > 0 )
        {
            cmdKill="kill -9 "+pid;
            if( Util.ExeShellCmdByRootForValue( cmdKill ) != 0 )
            {
                Lg.e( "Error in kill -9" );
                return( result );
            }
        }
        else
        {
            Lg.e( "get launcher pid :"+pid );
        }

        result  =true;

        return result;
    }

    /**
     * Works out the target screen and cell for one backup entry, writes them back into
     * appLocation, and inserts the app according to what already occupies that cell.
     */
    private void StartRestore( DesktopCommon.DesktopAppInfo appLocation , SQLiteDatabase db , List<Integer> listBelowFolderID )
    {
        boolean         bBackupInFolder         = false;
        boolean         bBackupInBelowFolder    = false;
        boolean         bBackupInShortcuts      = false;
        int             screen                  = 0;
        int             cellX                   = 0;
        int             cellY                   = 0;

        // A positive container means the app was saved inside a folder, so the folder's saved
        // position from m_listFolderInfo is used instead of the app's own.
        int container = appLocation.nParentFolderCtnID;           //获得该app所在文件夹id
        if (container > 0) {
            Lg.i("备份时在文件夹");
            bBackupInFolder = true;

            //查找该ID所对应的文件夹
            for (int i = 0; i < m_listFolderInfo.size(); i++) {
                if (container == m_listFolderInfo.get(i).nContainerID) {
                    // Marks the folder as a hotbar folder when its ID appears in
                    // listBelowFolderID; the scan continues after a match, but that has no further
                    // effect.
                    for (int j = 0; j < listBelowFolderID.size(); j++) {
                        if (container == listBelowFolderID.get(j)) {
                            Lg.i("且在快捷栏文件夹");
                            bBackupInBelowFolder = true;
                        }
                    }

                    screen = m_listFolderInfo.get(i).nScreen;
                    cellX = m_listFolderInfo.get(i).nCellX;

                    // For hotbar folders, a saved screen 4 and cellX 4 become screen 3 and cellX
                    // 3; all other values pass unchanged.
                    if (bBackupInBelowFolder)
                        if (cellX == 4 && screen == 4) {
                            screen = 3;
                            cellX = 3;
                        }

                    cellY = m_listFolderInfo.get(i).nCellY;

                    break;                  //跳出循环
                }
            }
        } else {
            Lg.i("备份时是普通图标");

            // -101 is the hotbar container, the same value GenFolerLocation writes for hotbar
            // folders; hotbar icons get the same 4,4 to 3,3 mapping below.
            if (container == -101) {
                bBackupInShortcuts = true;
                Lg.i("备份时是快捷栏图标");
            }

            screen = appLocation.nScreen;           //未在文件夹screen
            cellX = appLocation.nCellX;

            if (bBackupInShortcuts)
                if (cellX == 4 && screen == 4) {
                    screen = 3;
                    cellX = 3;
                }

            cellY = appLocation.nCellY;
        }

        // Clamping keeps the position on the current grid: with m_nCellXCount 4, a saved cellX of
        // 5 becomes 3. The screen is not clamped here.
        if (cellX >= m_nCellXCount)        //此app所在文件夹的cellX值>当前设备cellX值
        {
            cellX = m_nCellXCount - 1;       //将其直接放到当前界面X的最大值
        }
        if (cellY >= m_nCellYCount)        //此app所在文件夹的cellY值>当前设备cellY值
        {
            cellY = m_nCellYCount - 1;       //将其直接放到当前界面Y的最大值
        }
        // The position is written back because IsAppLocationInWidget and
        // InsertAppLocationToFavorites read it from appLocation, not from these locals.
        appLocation.nScreen = screen;            //此app备份的屏幕
        appLocation.nCellX = cellX;
        appLocation.nCellY = cellY;

        Lg.d("此app备份的坐标位置:appName=>" + appLocation.strAppName + " container=>" + container + " relscreen=>" + screen + " cellX=>" + cellX + " cellY=>" + cellY);

        if (!bBackupInBelowFolder) {
            if (!bBackupInShortcuts) {
                //判断此app备份的屏幕位置是否存在
                String screenCountsql = "select screen from favorites where screen>=0 and container =-100 group by screen";
                Cursor cursor11 = null;
                try {
                    cursor11 = db.rawQuery(screenCountsql, null);
                    int max = 0;
                    while (cursor11.moveToNext()) {
                        int temp = cursor11.getInt(0);
                        if (max < temp) {
                            max = temp;
                        }
                    }
                    // A target past that screen is moved onto it: with desktop rows on screens 0
                    // to 2, a saved screen 5 becomes 2. If there are no desktop rows, max stays 0.
                    if (appLocation.nScreen > max) {
                        Lg.d("目标屏幕不存在");
                        if (ordUiFlag) {
                            if (screen > 3) {
                                appLocation.nScreen = 3;
                            }
                        }
                        appLocation.nScreen = max;
                    }
                } catch (Exception e) {
                    Lg.e(e);
                }


            }
        }

        // The widget check uses the possibly moved nScreen; when a widget covers the cell, the app
        // is skipped and inserted nowhere.
        if (IsAppLocationInWidget(appLocation, db, bBackupInBelowFolder, bBackupInShortcuts))     //若该位置为Widget，放弃处理
        {
            Lg.d("目标位置为Widget,放弃处理...");
            return;
        } else                //若为图标
        {
            String sql2;               //衡量此app备份的屏幕位置是否存在文件夹
            if (bBackupInShortcuts || bBackupInBelowFolder)            //如果app是快捷栏的.
            {
                // Hotbar targets match on cellX alone inside container -101, because screen and
                // cellY are not in this query; desktop targets must match screen, cellX and cellY.
                sql2 = "select _id,title,intent,screen,cellX,cellY from favorites where cellX =" + cellX + " and container = -101";
                Lg.d("====》快捷栏《====");
            } else {                                                                    //若为普通图标
                sql2 = "select _id,title,intent,screen,cellX,cellY from favorites where screen=" + appLocation.nScreen + " and cellX=" + cellX + " and cellY=" + cellY + "  and container =-100";
                Lg.d("目标屏幕存在");
            }
            Lg.d("桌面目标位置坐标查询语句:sql2=>" + sql2);
            Cursor cursor2 = null;
            try {
                cursor2 = db.rawQuery(sql2, null);

                if (cursor2.moveToFirst())                     //若该位置存在
                {
                    Lg.d("目标位置不为空");
                    int nID = cursor2.getInt(0);
                    String sys_title = cursor2.getString(1);
                    String sys_intent = cursor2.getString(2);
                    int sys_screen = cursor2.getInt(3);
                    int sys_cellX = cursor2.getInt(4);
                    int sys_cellY = cursor2.getInt(5);

                    // A row with both a title and an intent is treated as an icon; any other row
                    // is treated as a folder, and the app goes straight into it by that row's _id.
                    if (sys_intent != null && sys_title != null)       //若是图标
                    {
                        Lg.d("目标位置是图标");
                        // A collision with an icon turns the cell into a new folder holding both
                        // items. The folder row is inserted first, then the restored app, then the
                        // existing icon is moved in; InFolderAppCount then counts one item, so the
                        // moved icon gets cellX 1.
                        int newContainerID = GenFolderID(db);
                        GenFolerLocation(db, sys_screen, sys_cellX, sys_cellY, newContainerID, bBackupInBelowFolder, bBackupInShortcuts);   //生成文件夹
                        InsertAppLocationToFavorites(appLocation, db, newContainerID, bBackupInShortcuts);
                        MoveCurrentAppToFolder(db, nID, newContainerID, sys_screen, sys_cellX, sys_cellY);
                    } else {                                         //若是文件夹
                        Lg.d("目标位置是文件夹");
                        InsertAppLocationToFavorites(appLocation, db, nID, bBackupInShortcuts);
                    }
                } else {                                            //若该位置不存在
                    Lg.d("目标位置为空");
                    if (bBackupInFolder)                           //若在备份时在文件夹
                    {
                        // An app saved in a folder that lands on an empty cell gets a fresh folder
                        // at that cell, instead of being placed loose on the desktop.
                        int newContainerID = GenFolderID(db);        //获取最后一条_id + 1
                        GenFolerLocation(db, screen, cellX, cellY, newContainerID, bBackupInBelowFolder, bBackupInShortcuts);    //生成文件夹
                        InsertAppLocationToFavorites(appLocation, db, newContainerID, bBackupInShortcuts);
                    } else                                            //若在备份时在普通图标
                    {
                        // -100 is not positive, so InsertAppLocationToFavorites stores the
                        // backed-up nParentFolderCtnID as the container instead.
                        InsertAppLocationToFavorites(appLocation, db, -100, bBackupInShortcuts);  //插入普通图标
                    }
                }
            } catch (Exception e) {
                Lg.e(e);
            } finally {
                if (cursor2 != null) {
                    cursor2.close();
                }
            }
        }

    }

    //查找此AppName和包名的应用是否存在于重复应用列表中
    private boolean HasInTwoMoreAppList( String AppName,String pkgName )
    {
        // Only the first element of each group is compared, since InitBackupTwoMoreAppList puts
        // only entries with the same name and package into a group.
        boolean result=false;
        for( int i=0;i<m_listTwoMoreApp.size();i++ )
        {
            ArrayList<DesktopCommon.DesktopAppInfo> applist=m_listTwoMoreApp.get( i );
            if( applist.get( 0 ).strAppName.equals( AppName ) && applist.get( 0 ).strPkgName.equals( pkgName ) )
            {
                result=true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns true when the desktop cell falls inside a widget of more than one cell on the same
     * screen. Hotbar targets always return false.
     */
    private boolean IsAppLocationInWidget( DesktopCommon.DesktopAppInfo appLocation , SQLiteDatabase db , boolean bBackupInBelowFolder , boolean bBackupInShortcuts )
    {
        boolean     flag    =false;
        if( !bBackupInBelowFolder)
        {
            if( !bBackupInShortcuts )
            {
                int         screen              =appLocation.nScreen;
                int         cellX               =appLocation.nCellX;
                int         cellY               =appLocation.nCellY;
                // Only rows with an appWidgetId above zero that span more than one cell on the
                // target screen are checked.
                String      sql                 ="select cellX,cellY,spanX,spanY from favorites where (spanX>1 or spanY>1) and appWidgetId>0 and screen="+screen;
                Cursor      cursor              =db.rawQuery( sql , null);

                while( cursor.moveToNext() )
                {
                    int tempcellX   =cursor.getInt( 0 );
                    int tempcellY   =cursor.getInt( 1 );
                    int tempspanX   =cursor.getInt( 2 );
                    int tempspanY   =cursor.getInt( 3 );

                    // Inclusive range test: a widget at cellX 1, cellY 0 with spanX 2 and spanY 2
                    // covers x 1 to 2 and y 0 to 1, so cell (2, 1) hits and cell (3, 1) does not.
                    if( cellX <= tempspanX+tempcellX-1 && cellX>=tempcellX && cellY <= tempspanY+tempcellY-1 && cellY>=tempcellY )
                    {
                        flag    =true;
                        break;
                    }
                }

                if( cursor != null )
                {
                    cursor.close();
                }

                if( flag )
                    return( true );
                else
                    return( false );
            }
            else{
                if( flag )
                    return( true );
                else
                    return( false );
            }
        }else{
            if( flag )
                return( true );
            else
                return( false );
        }
    }

    /**
     * Scans only the entries after selfId, so earlier matches are not collected. A group is
     * created only when at least one later match exists, and the starting entry is appended last,
     * after its matches.
     */
    private void InitBackupTwoMoreAppList(DesktopCommon.DesktopAppInfo backupApp , int selfId )
    {
        boolean                             flag    =false;
        ArrayList<DesktopCommon.DesktopAppInfo>     temp    =new ArrayList<>();

        for( int i=selfId+1;i<m_listTempAppInfo.size();i++ )
        {
            DesktopCommon.DesktopAppInfo    comPareApp=m_listTempAppInfo.get(i);

            if( backupApp.strPkgName.equals( comPareApp.strPkgName ) && backupApp.strAppName.equals( comPareApp.strAppName ) )
            {
                flag=true;

                temp.add( comPareApp );
            }
        }

        if( flag == true )
        {
            temp.add( backupApp );
            m_listTwoMoreApp.add( temp );
        }
    }

    /**
     * Visits each distinct non-negative container, meaning each folder ID that holds at least one
     * row, and collapses the folders that hold exactly one item; the method returns true in every
     * case.
     */
    private boolean DeleteFolderHasOneIcon( SQLiteDatabase db )
    {
        String  sql ="select container from favorites where container>=0 group by container";

        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext())
        {
            int containerID=cursor.getInt(0);
            DeleteFolderIfHasOneIcon( containerID , db );
        }

        return true;
    }

    private boolean DeleteFolderIfHasOneIcon( int container , SQLiteDatabase db )
    {
        // Reads the first _id in the folder together with the row count; when the count is 1, that
        // _id is the folder's sole item.
        String sql2			="select _id from favorites where container="+container;
        Cursor cursor2 		=db.rawQuery(sql2, null);
        cursor2.moveToFirst();
        int updateId 		=cursor2.getInt(0);
        int count    		=cursor2.getCount();       //计数此文件夹中Icon的数量

        if( cursor2 != null )
        {
            cursor2.close();
        }

        if( count == 1 )
        {
            // The folder's own row, found by using the container as an _id, supplies the parent
            // container, screen and cell that the sole item takes over once the folder row is
            // deleted.
            String sql3="select container,screen,cellX,cellY from favorites where _id="+container;
            Cursor cursor3 =db.rawQuery(sql3, null);
            cursor3.moveToFirst();
            int flodercontainer=cursor3.getInt(0);
            int screen=cursor3.getInt(1);
            int cellX=cursor3.getInt(2);
            int cellY=cursor3.getInt(3);

            if( cursor3 != null )
            {
                cursor3.close();
            }

            db.delete("favorites","_id = ?", new String[]{ String.valueOf( container )});

            ContentValues   cv  =new ContentValues();

            cv.put("container", flodercontainer);
            cv.put( "screen",      screen );
            cv.put( "cellX",       cellX );
            cv.put( "cellY",       cellY );

            db.update( "favorites" , cv , "_id = ?" , new String[]{ String.valueOf( updateId ) } );
        }

        return( true );
    }

    //计算文件夹中app数量
    private int InFolderAppCount( int containerid ,SQLiteDatabase db)
    {
        String sql="select * from favorites where container="+containerid;
        Cursor cursor = db.rawQuery(sql, null);
        int count=cursor.getCount();
        if( cursor != null )
        {
            cursor.close();
        }

        return count;
    }

    //将当前app放入有图标的文件夹
    private boolean MoveCurrentAppToFolder( SQLiteDatabase db , int nID ,  int container ,  int screen , int cellX , int cellY )
    {
        Lg.d("moveCurrentAppToFolder");
        int folderAppCount=InFolderAppCount( container ,  db );

        ContentValues cv=new ContentValues();

        // Inside a folder the item sits on screen 0, cellY 0, at a cellX equal to the number of
        // items already present, with a 1 by 1 span.
        cv.put("_id", nID);
        cv.put("container",   container);
        cv.put("screen",      0);
        cv.put("cellX",       folderAppCount);
        cv.put("cellY",       0);
        cv.put("spanX",       1);
        cv.put("spanY",       1);

        db.update("favorites", cv, "_id = ?", new String[]{String.valueOf( nID )});

        return true;
    }

    /**
     * Returns the _id of the last row this query yields, plus one: a last _id of 57 gives 58, and
     * an empty table gives 0.
     */
    private int GenFolderID( SQLiteDatabase db )
    {
        int         container       =0;
        String      sql             ="select _id from favorites";
        int         nID;
        Cursor      cursor          =db.rawQuery(sql,null);

        if( cursor.moveToLast() )
        {
            nID             =cursor.getInt(0);
            container       =nID+1;
        }

        if( cursor != null )
        {
            cursor.close();
        }

        return  container;
    }

    /**
     * Inserts a folder row (itemType 2) with the given ID and position and a fixed title, using
     * container -100 on the desktop and -101 when either hotbar flag is set.
     */
    private boolean GenFolerLocation( SQLiteDatabase db , int screen , int cellX , int cellY ,int conID ,  boolean bBackupInBelowFolder , boolean bBackupInShortcuts )
    {
        Lg.d("genFolerLocation");
        Lg.d("genFolerLocation position screen=>"+screen+"cell=>"+cellX+"cellY=>"+cellY);

        ContentValues cv = new ContentValues();
        cv.put( "_id"               , conID );
        cv.put( "title"             , "文件夹" );

        if( !bBackupInBelowFolder&&!bBackupInShortcuts )
        {
            cv.put( "container" ,       -100 );
        }else {
            cv.put( "container"   ,       -101 );
        }

        cv.put( "screen"            , screen );
        cv.put( "cellX"             , cellX );
        cv.put( "cellY"             , cellY );
        cv.put( "spanX"             , 1 );
        cv.put( "spanY"             , 1 );
        cv.put( "itemType"          , 2 );
        cv.put( "appWidgetId"       , -1 );

        db.insert( "favorites" , null , cv );

        return true;

    }

    /**
     * Builds a launcher intent string from the package and activity, joined by Common.FOLDER_FLAG,
     * and inserts an itemType 0 row at the position held in appLocation.
     */
    private boolean InsertAppLocationToFavorites(DesktopCommon.DesktopAppInfo appLocation, SQLiteDatabase db , int insertToFolderFlag , boolean bBackupInShortcuts )
    {
        String appName  = appLocation.strAppName;
        String pkgName  = appLocation.strPkgName;
        int    screen   = appLocation.nScreen;
        int    cellX    = appLocation.nCellX;
        int    cellY    = appLocation.nCellY;
        String actName  = appLocation.strActivityName;

        String dbIntent = "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;launchFlags=0x10200000;component=" + pkgName + Common.FOLDER_FLAG+actName +";end";

        ContentValues cv = new ContentValues();
        cv.put( "title" ,           appName );
        cv.put( "titleResID"  ,     -1 );
        cv.put( "intent",           dbIntent );

        if( !bBackupInShortcuts )
        {
            cv.put( "screen",           screen );
        }else{
            cv.put( "screen",           screen );
        }
        // A positive insertToFolderFlag becomes the container; zero or a negative value falls back
        // to the backed-up container, so passing -100 does not by itself write -100.
        if( insertToFolderFlag > 0 )
        {
            cv.put( "container",    insertToFolderFlag );
        }
        else
        {
            cv.put( "container",    appLocation.nParentFolderCtnID );   //增加系统保存的实际文件夹id
        }
        cv.put( "cellX",            cellX );
        cv.put( "cellY",            cellY );
        cv.put( "spanX",            1 );
        cv.put( "spanY",            1 );
        cv.put( "itemType",         0 );
        cv.put( "appWidgetId",      -1 );
        cv.put( "iconType",         0 );

        db.insert( "favorites", null, cv );

        return true;
    }

    private void DeleteThisAppIcon( DesktopCommon.DesktopAppInfo appLocation , SQLiteDatabase db )
    {
        String  pkgName = appLocation.strPkgName;
        String  actName = appLocation.strActivityName;

        // Removing the package from the activity name shortens the second pattern: package a.b
        // with activity a.b.Main searches for .Main, and both patterns must appear in the intent.
        if( actName.contains( pkgName ) )
            actName     = actName.replace( pkgName,"" );

        Lg.d("deleteAppIcon=>"+pkgName);

        String sql2="select _id from favorites where intent like ? and intent like ?";

        // LIKE with % on both sides matches substrings, so every row whose intent contains both
        // strings is deleted, including rows inside folders.
        Cursor cursor2 =db.rawQuery(sql2, new String[]{ "%"+pkgName+"%" , "%"+actName+"%" });
        while(cursor2.moveToNext())
        {
            int nID =cursor2.getInt(0);
            DeleteIdInFavorites( nID , db );
            Lg.d("----deleteAppIcon----");
        }

        if( cursor2 != null )
        {
            cursor2.close();
        }
    }

    private boolean DeleteIdInFavorites( int nID , SQLiteDatabase db )
    {
        db.delete("favorites", "_id = ?", new String[]{ String.valueOf( nID )});
        return true;
    }

    /**
     * Opens the file under Common.LAUNCHER_DB, creating it if absent; any exception is logged and
     * null is returned, which Restore turns into false.
     */
    private SQLiteDatabase OpenLauncherDatabase()
    {
        SQLiteDatabase  database    =null;

        try
        {
            database    =SQLiteDatabase.openOrCreateDatabase( Common.LAUNCHER_DB+"databases/"+m_strDBName , null );
        }
        catch (Exception e)
        {
            Lg.e( e );
        }

        return database;
    }
}
