/*
 * Restores backed-up app icons into a launcher's SQLite favorites table, then installs the edited
 * database for the launcher. Restore opens the database and groups backup entries that share app
 * name and package. It deletes each app's current icons and places every entry through
 * StartRestore. StartRestore clamps the backed-up position, skips cells covered by a widget, and
 * puts the icon into an empty cell, an existing folder, or a new folder built around the icon
 * already there. Folders left with one icon are dissolved afterwards. RestartLauncher uses the
 * database name that Restore stores, so it must run after Restore; it copies the file into the
 * launcher's data directory as root and kills the launcher process.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl;

import android.content.ContentValues;
import android.content.Context;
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
 * Launcher setter whose state lives in fields inherited from LauncherSet; the constructor sets the
 * lists and paths, and Restore sets the database name, grid size and screen values.
 */
public class RomHwEmotionSet extends LauncherSet
{
    /**
     * Keeps the backed-up app and folder lists and builds the busybox path from the app's private
     * files directory, which RestartLauncher uses for its root commands.
     */
    public RomHwEmotionSet ( Context context,List<DesktopAppInfo> listAppInfo, List<DesktopFolderInfo> listFolderInfo)
    {
        m_Context = context;
        m_strFileDir = m_Context.getFilesDir().getAbsolutePath();
        m_strBusyboxPath = m_strFileDir + "/busybox";
        this.m_listAppInfo = listAppInfo;
        this.m_listFolderInfo = listFolderInfo;
        // Holds groups of backup entries that have the same app name and package; Restore fills it
        // before any icon is written.
        this.m_listTwoMoreApp = new ArrayList<ArrayList<DesktopCommon.DesktopAppInfo>>();
    }

    /**
     * Returns false only when the database can't be opened; every other path returns true.
     * nCellXCount and nCellYCount bound the positions, and listBelowFolderID lists the container
     * IDs that StartRestore treats as below folders.
     */
    @Override
    public boolean Restore (String strDBName, int nCellXCount, int nCellYCount, int[] arrScreenValue,List<Integer> listBelowFolderID )
    {
        this.m_strDBName = strDBName;
        this.m_nCellXCount = nCellXCount;
        this.m_nCellYCount = nCellYCount;
        this.m_arrScreenValue = arrScreenValue;
        SQLiteDatabase db = OpenLauncherDatabase();
        if( db == null )
            return false;
        // Duplicate groups are built from this list, so the entries restored from groups come from
        // here rather than from m_listAppInfo.
        this.m_listTempAppInfo = GetAppInfoListDuplicate(m_listAppInfo);

        // Only the first occurrence of a repeated name and package starts a group, because
        // HasInTwoMoreAppList already finds later occurrences. Example: entries A, B, A, A at
        // indexes 0 to 3 give one group holding indexes 2, 3, then 0.
        for (int i = 0; i < this.m_listTempAppInfo.size();i++)
        {
            DesktopAppInfo tempApp = m_listTempAppInfo.get(i);
            if( !HasInTwoMoreAppList(tempApp.strAppName,tempApp.strPkgName) )
                InitBackupTwoMoreAppList( tempApp,i );
        }

        // Entries outside every group are restored one at a time; the app's current icons are
        // deleted first so it does not appear twice.
        for (int j = 0; j < this.m_listAppInfo.size();j++) 
        {
            DesktopAppInfo appLocation = m_listAppInfo.get(j);
            if(  !HasInTwoMoreAppList(appLocation.strAppName,appLocation.strPkgName) )
            {
                DeleteThisAppIcon(appLocation,db);
                StartRestore(appLocation,db,listBelowFolderID);
            }
        }
        Lg.e("twoMoreAppList.size()="+m_listTwoMoreApp.size());
        // Each group is restored once, from its first element; in the example above that is the
        // entry at index 2, and the other positions of that app are not written.
        for (int j = 0; j < m_listTwoMoreApp.size();j++) 
        {
            ArrayList<DesktopAppInfo> applist = m_listTwoMoreApp.get(j);
            DeleteThisAppIcon(applist.get(0),db);
            DesktopAppInfo appLocation = applist.get(0);
            StartRestore(appLocation,db,listBelowFolderID);
        }

        // Cleanup runs after every insert, so it sees the final folder contents; the database is
        // closed before RestartLauncher copies the file.
        LauncherCommon.DeleteEmptyFolder(db);
        DeleteFolderHasOneIcon(db);
        db.close();
        Lg.d("end restore");
        return true;
    }

    /**
     * Copies the edited database from Common.LAUNCHER_DB into the launcher's databases directory,
     * gives it the launcher's uid and mode 660, then kills the launcher process.
     */
    @Override
    public boolean RestartLauncher(String launcherPackageName)
    {
        boolean result = false;

        String databaseFilename = Common.LAUNCHER_DB  + "databases/" + m_strDBName;
        databaseFilename = Helper.CheckAndReplaceEmulatedPath( databaseFilename );

        int uid = LauncherCommon.GetAppUid(m_Context,launcherPackageName);
        int pid = Helper.GetProcessPid(m_Context,launcherPackageName);
        String command1 = m_strBusyboxPath + " cp "+databaseFilename+" /data/data/"+launcherPackageName+"/databases/"+m_strDBName;
        String command2 = m_strBusyboxPath + " chown "+uid+":"+uid+" /data/data/"+launcherPackageName+"/databases/"+m_strDBName;
        String command3 = m_strBusyboxPath + " chmod 660 /data/data/"+launcherPackageName+"/databases/"+m_strDBName;
        String[] commands = {
                command1,
                command2,
                command3
        };
        // Stops at the first command with a non-zero exit value and returns false, so a failed
        // copy is never chowned or chmodded and the launcher is not killed.
        for(int i =0;i<commands.length;i++)
        {
            if ( Util.ExeShellCmdByRootForValue( commands[i] ) != 0 )
            {
                Lg.e("Error in Utils.ExeShellcmd:" + commands[i] );
                return result;
            }
        }

        // A pid of zero or less is only logged, and the method still returns true.
        if( pid>0 ) {
            command1 = "kill -9 " + pid;
            if (Util.ExeShellCmdByRootForValue(command1) != 0) {
                Lg.e("Error in kill -9");
                return result;
            }
        } else {
            Lg.e("get launcher pid :"+pid);
        }
        result = true;
        return result;
    }

    /**
     * Works out where one backed-up app goes and writes it there. A folder member takes its
     * folder's position and any other entry keeps its own. The final position is written back into
     * appLocation, which InsertAppLocationToFavorites reads.
     */
    private void StartRestore(DesktopAppInfo appLocation, SQLiteDatabase db, List<Integer> listBelowFolderID)
    {
        int screen = 0, cellX = 0, cellY = 0;
        boolean bBackupInFolder = false;
        boolean bBackupInBelowFolder = false;
        boolean bBackupInShortcuts = false;
        int container = appLocation.nParentFolderCtnID;
        // A positive container is a folder ID, and the position comes from the m_listFolderInfo
        // entry with that ID; if no entry matches, screen and cells stay 0.
        if(container > 0){
            Lg.i("备份时在文件夹");
            bBackupInFolder=true;
            for (int i = 0; i < m_listFolderInfo.size(); i++) {
                if(container == m_listFolderInfo.get(i).nContainerID){
                    for(int j =0;j < listBelowFolderID.size();j++){//再判断是否在快捷栏文件夹
                        if(container == listBelowFolderID.get(j)){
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
        }else {
            Lg.i("备份时是普通图标");
            // Container -101 sets bBackupInShortcuts, which skips the cellY clamp, the screen
            // limit and the widget test below.
            if(container==-101){
                bBackupInShortcuts=true;
                Lg.i("备份时是快捷栏图标");
            }
            screen = appLocation.nScreen;
            cellX = appLocation.nCellX;
            cellY = appLocation.nCellY;
        }
        // Clamps to the grid; for example nCellXCount 4 and a backed-up cellX of 5 give cellX 3.
        if( cellX >= m_nCellXCount ) {
            cellX = m_nCellXCount - 1;
        }
        if( !bBackupInBelowFolder && !bBackupInShortcuts ) {
            if ( cellY >= m_nCellYCount ) {
                cellY = m_nCellYCount - 1;
            }
        }
        appLocation.nScreen = screen;
        appLocation.nCellX = cellX;
        appLocation.nCellY = cellY;
        Lg.d("此app备份的坐标位置:appName=>" + appLocation.strAppName + " container=>" + container + 
                " relscreen=>" + screen + " cellX=>" + cellX + " cellY=>" + cellY);
        //目标屏幕超出已有的最大屏幕时，改放到最大屏幕
        if(!bBackupInBelowFolder && !bBackupInShortcuts) {
            try {
                // Grouping by screen returns each used screen once among container -100 rows, and
                // the largest becomes the limit. For example, screens 0, 1, 2 and a target of 4
                // give screen 2. With no such rows the limit stays 0.
                String screenCountsql = "select screen from favorites where screen>=0 and container =-100 group by screen";
                Cursor cursor1 = db.rawQuery(screenCountsql, null);
                int max = 0;
                while (cursor1.moveToNext()) {
                    int temp = cursor1.getInt(0);
                    if (max < temp) {
                        max = temp;
                    }
                }
                if (appLocation.nScreen > max) {
                    Lg.d("目标屏幕不存在");
                    appLocation.nScreen = max;
                }
            }catch (Exception e){
                Lg.e(e);
            }
        }
        // When a widget covers the target cell, the app is not inserted at all.
        if( IsAppLocationInWidget( appLocation, db, bBackupInBelowFolder, bBackupInShortcuts ) )
        {
            Lg.d("目标位置为Widget,放弃处理...");
        }
        else
        {
            String sql2;
            sql2 = "select _id,title,intent,screen,cellX,cellY from favorites where screen=" + appLocation.nScreen 
                    + " and cellX=" + cellX + " and cellY=" + cellY + " "+" and container =-100";

            // Shortcut and below-folder entries are looked up among container -101 rows by cellX
            // alone.
            if( bBackupInShortcuts || bBackupInBelowFolder ){
                sql2 = "select _id,title,intent,screen,cellX,cellY from favorites where cellX =" + cellX + " and container = -101";
                Lg.d("====》快捷栏《====");
            }else {
                Lg.d("目标屏幕存在");
            }
            Lg.d("桌面目标位置坐标查询语句:sql2=>"+sql2);

            Cursor cursor2 = null;
            try {
                cursor2 = db.rawQuery(sql2, null);
                if ( cursor2.moveToFirst() )
                {
                    Lg.d("目标位置不为空");

                    int nID = cursor2.getInt(0);
                    String sys_title = cursor2.getString(1);
                    String sys_intent = cursor2.getString(2);
                    int sys_screen = cursor2.getInt(3);
                    int sys_cellX = cursor2.getInt(4);
                    int sys_cellY = cursor2.getInt(5);
                    // A row with both intent and title counts as an app icon; any other row is
                    // used as the folder to insert into.
                    if( sys_intent != null && sys_title != null )
                    {

                        Lg.d("目标位置是图标："+sys_title);

                        // Order matters. The folder row is created at the occupant's place and the
                        // restored app is inserted into it before the occupant moves in.
                        // MoveCurrentAppToFolder therefore counts one child and gives the occupant
                        // cellX 1.
                        int newContainerID = GenFolderID(db);
                        GenFolerLocation(db, sys_screen,sys_cellX, sys_cellY, newContainerID,bBackupInBelowFolder,bBackupInShortcuts);
                        InsertAppLocationToFavorites(appLocation, db, newContainerID,bBackupInShortcuts); 
                        MoveCurrentAppToFolder(db, nID, newContainerID, sys_screen, sys_cellX, sys_cellY);
                    }
                    else
                    {
                        Lg.d("目标位置是文件夹");
                        InsertAppLocationToFavorites(appLocation, db, nID,bBackupInShortcuts);
                    }
                }
                else
                {
                    Lg.d("目标位置为空");

                    // An app that was in a folder at backup time gets a new folder at the target
                    // cell even when that cell is empty; DeleteFolderHasOneIcon later dissolves
                    // such a one-child folder.
                    if( bBackupInFolder )
                    {
                        int newContainerID = GenFolderID(db);
                        GenFolerLocation(db, appLocation.nScreen, cellX, cellY, newContainerID,bBackupInBelowFolder,bBackupInShortcuts);
                        InsertAppLocationToFavorites(appLocation, db, newContainerID,bBackupInShortcuts);
                    }
                    else 
                    {
                        // -100 is not a positive folder ID, so InsertAppLocationToFavorites stores
                        // appLocation.nParentFolderCtnID as the container.
                        InsertAppLocationToFavorites(appLocation, db, -100,bBackupInShortcuts);
                    }
                }
            } 
            catch (Exception e) 
            {
                Lg.e( e );
            }
            finally
            {
                if (cursor2 != null) 
                    cursor2.close();
            }
        }
    }

    /**
     * Compares against only the first element of each group, matching on both app name and
     * package.
     */
    private boolean HasInTwoMoreAppList( String AppName, String pkgName )
    {
        boolean result = false;
        for(int i = 0 ; i < m_listTwoMoreApp.size() ;i++ )
        {
            ArrayList<DesktopAppInfo> applist = m_listTwoMoreApp.get(i);
            DesktopAppInfo tempApp = applist.get(0);
            if( tempApp.strAppName.equals(AppName) && tempApp.strPkgName.equals(pkgName) )
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns true when the app's cell lies inside any widget's span on the same screen, with
     * inclusive bounds; a widget at cellX 1 with spanX 2 covers cellX 1 and 2. Returns false for
     * shortcut and below-folder entries.
     */
    private boolean IsAppLocationInWidget(DesktopAppInfo appLocation, SQLiteDatabase db,
            boolean bBackupInBelowFolder, boolean bBackupInShortcuts) 
    {
        boolean flag = false;
        if(!bBackupInBelowFolder && !bBackupInShortcuts )
        {
            int screen = appLocation.nScreen;
            int cellX = appLocation.nCellX;
            int cellY = appLocation.nCellY;
            String sql = "select cellX,cellY,spanX,spanY from favorites where spanX>=1 and spanY>=1 and appWidgetId>0"
                    + " and screen="+ screen;
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                int tempcellX = cursor.getInt(0);
                int tempcellY = cursor.getInt(1);
                int tempspanX = cursor.getInt(2);
                int tempspanY = cursor.getInt(3);

                if( (cellX <= (tempcellX + tempspanX - 1)) && (cellX >= tempcellX)
                        && (cellY <= (tempcellY + tempspanY - 1)) && (cellY >= tempcellY) )
                {
                    flag = true;
                    break;
                }
            }
            if (cursor != null)
                cursor.close();
        }
        return flag;
    }

    /**
     * Scans only the entries after selfId and appends the entry itself last, after its later
     * matches. No group is added when nothing matches.
     */
    private void InitBackupTwoMoreAppList(DesktopAppInfo backupApp, int selfId)
    {
        boolean flag = false;

        ArrayList<DesktopAppInfo> temp = new ArrayList<DesktopAppInfo>();

        for(int i = selfId +1 ; i < m_listTempAppInfo.size() ;i++ )
        {
            DesktopAppInfo comPareApp = m_listTempAppInfo.get(i);
            if( backupApp.strPkgName.equals(comPareApp.strPkgName) && backupApp.strAppName.equals(comPareApp.strAppName) )
            {
                flag = true;
                temp.add(comPareApp);
            }
        }

        if(flag)
        {
            temp.add(backupApp);
            m_listTwoMoreApp.add(temp);
        }
    }

    /**
     * Visits each distinct container ID of zero or more, meaning each folder that still has
     * children, and dissolves those with exactly one.
     */
    private boolean DeleteFolderHasOneIcon(SQLiteDatabase db)
    {
        String sql = "select container from favorites where container>=0 group by container";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            int containerID = cursor.getInt(0);
            DeleteFolderIfHasOneIcon(containerID,db);
        }
        return true;
    }

    /**
     * The single child takes over the folder's container, screen and cells, and the folder row
     * whose _id equals container is deleted. Expects at least one child row and the folder row to
     * exist; DeleteFolderHasOneIcon passes only IDs taken from existing children.
     */
    private boolean DeleteFolderIfHasOneIcon( int container ,SQLiteDatabase db)
    {
        String sql2 = "select _id from favorites where container="+ container;
        Cursor cursor2 = db.rawQuery(sql2, null);
        cursor2.moveToFirst();
        // The first child's _id is read before counting and is used only when the count is 1.
        int updateId = cursor2.getInt(0);
        int count1 = cursor2.getCount();
        if(cursor2 != null)
            cursor2.close();
        if (count1 == 1)
        {
            String sql3 = "select container,screen,cellX,cellY from favorites where _id="+ container;
            Cursor cursor3 = db.rawQuery(sql3, null);
            cursor3.moveToFirst();
            int flodercontainer = cursor3.getInt(0);
            int screen = cursor3.getInt(1);
            int cellX = cursor3.getInt(2);
            int cellY = cursor3.getInt(3);
            if(cursor3 != null)
                cursor3.close();
            db.delete("favorites", "_id = ?", new String[] {String.valueOf(container)});
            ContentValues cv = new ContentValues();
            cv.put("container", flodercontainer);
            cv.put("screen", screen);
            cv.put("cellX", cellX);
            cv.put("cellY", cellY);
            db.update("favorites", cv, "_id = ?", new String[] {String.valueOf(updateId)});
        }
        return true;
    }

    /**
     * Counts the rows whose container is containerid, which are the children now in that folder.
     */
    private int InFolderAppCount( int containerid ,SQLiteDatabase db)
    {
        String sql = "select * from favorites where container="+ containerid;
        Cursor cursor = db.rawQuery(sql, null);
        int count = cursor.getCount();
        if(cursor != null)
            cursor.close();
        return count;
    }

    /**
     * Moves row nID into the folder at screen 0 and cellY 0, with cellX equal to the current child
     * count, so it lands after the children already there.
     */
    private boolean MoveCurrentAppToFolder(SQLiteDatabase db, int nID, int container,
            int screen, int cellX, int cellY)
    {
        Lg.d("moveCurrentAppToFolder");
        int folderAppCount = InFolderAppCount( container,db );
        ContentValues cv = new ContentValues();
        cv.put("_id", nID);
        cv.put("container", container);
        cv.put("screen", 0);
        cv.put("cellX", folderAppCount);
        cv.put("cellY", 0);
        cv.put("spanX", 1);
        cv.put("spanY", 1);
        db.update("favorites", cv, "_id = ?", new String[] {String.valueOf(nID)});
        return true;
    }

    /**
     * Takes the _id of the last row returned and adds one; a last _id of 57 gives 58, and an empty
     * table gives 0. The loop runs at most once because of the break.
     */
    private int GenFolderID(SQLiteDatabase db) 
    {
        String sql = "select _id from favorites";
        Cursor cursor = db.rawQuery(sql, null);
        int container = 0;
        while (cursor.moveToLast()) 
        {
            container = cursor.getInt(0);
            container = container + 1;
            break;
        }
        if( cursor != null )
            cursor.close();

        return container;
    }

    /**
     * Inserts a 1x1 folder row (itemType 2) with the given _id at the given cell. It goes into
     * container -101 when either flag is set, otherwise into -100.
     */
    private boolean GenFolerLocation(SQLiteDatabase db, int screen, int cellX,
            int cellY, int conID, boolean bbelowFolder, boolean bBackupInShortcuts )
    {
        Lg.d("genFolerLocation");
        Lg.d("genFolerLocation position"+" screen=>"+screen+"cell=>"+cellX+"cellY=>"+cellY);
        ContentValues cv = new ContentValues();
        cv.put("_id", conID);
        cv.put("title", "文件夹");
        if(!bbelowFolder && !bBackupInShortcuts)
            cv.put("container", -100);
        else
            cv.put("container", -101);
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
     * Builds an intent string from the package, Common.FOLDER_FLAG and the activity name, then
     * inserts a 1x1 app row (itemType 0). A positive insertToFolderFlag becomes the container;
     * zero or negative falls back to the backed-up parent container.
     */
    private boolean InsertAppLocationToFavorites(DesktopAppInfo appLocation, SQLiteDatabase db,
            int insertToFolderFlag, boolean bBackupInShortcuts) 
    {
        boolean result = false;

        String appName = appLocation.strAppName;
        String pkgName = appLocation.strPkgName;
        int screen = appLocation.nScreen, cellX = appLocation.nCellX, cellY = appLocation.nCellY;
        String act = appLocation.strActivityName;
        Lg.d("act:"+act);
        
        String dbIntent = "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;launchFlags=0x10200000;component="+
                pkgName + Common.FOLDER_FLAG + act + ";end";

        ContentValues cv = new ContentValues();
        cv.put("title", appName);
        cv.put("intent", dbIntent);

        if (!bBackupInShortcuts)
        {
            cv.put("screen", screen);
        }
        else
        {
            cv.put("screen", screen);
        }
        if(insertToFolderFlag > 0){
            cv.put("container", insertToFolderFlag);
            Lg.d("container-insertToFolderFlag："+insertToFolderFlag);
        }
        else{
            cv.put("container", appLocation.nParentFolderCtnID);
        }
        cv.put("cellX", cellX);
        cv.put("cellY", cellY);
        cv.put("spanX", 1);
        cv.put("spanY", 1);
        cv.put("itemType", 0);
        cv.put("appWidgetId", -1);
        db.insert("favorites", null, cv);

        result = true;
        return result;
    }

    /**
     * Deletes every row whose intent contains both the package and the activity name with the
     * package removed. For example, package com.a with activity com.a.Main searches for com.a and
     * .Main.
     */
    private void DeleteThisAppIcon( DesktopAppInfo appLocation, SQLiteDatabase db) 
    {
        String pkgName = appLocation.strPkgName;
        String actName = appLocation.strActivityName;
        if(actName.contains(pkgName))
            actName = actName.replace(pkgName,"");
        Lg.d("deleteAppIcon=>" + pkgName);
        String sql = "select _id from favorites where intent like ? and intent like ?";
        Cursor cursor = db.rawQuery(sql, new String[] { "%" + actName + "%", "%" + pkgName + "%" });
        while (cursor.moveToNext()) 
        {
            DeleteIdInFavorites(cursor.getInt(0), db);
            Lg.d("----deleteAppIcon----");
        }
        if (cursor != null)
            cursor.close();
    }

    private boolean DeleteIdInFavorites(int nID, SQLiteDatabase db) 
    {
        db.delete("favorites", "_id = ?", new String[] { String.valueOf(nID) });
        return true;
    }

    /**
     * Opens the file under Common.LAUNCHER_DB, which RestartLauncher later copies into the
     * launcher's own directory.
     */
    private SQLiteDatabase OpenLauncherDatabase()
    {
        SQLiteDatabase database = null;
        try
        {
            String dbPath = Common.LAUNCHER_DB + "databases/" + m_strDBName;
            // Returns null if opening fails; Restore then returns false.
            database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            
        }
        catch( Exception e )
        {
            Lg.e(e);
        }
        return database;
    }
}
