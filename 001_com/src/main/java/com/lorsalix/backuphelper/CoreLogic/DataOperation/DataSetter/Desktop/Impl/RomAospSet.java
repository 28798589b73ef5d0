/*
 * Restores backed-up home-screen icon and folder positions into a launcher's SQLite favorites
 * table, then copies that database into the launcher's data directory with root shell commands and
 * kills the launcher process. Restore opens the database, groups backed-up apps that appear more
 * than once (same name and package), restores the single apps first and then each group, and
 * finally removes empty folders. Each app goes through StartRestore, which maps its backed-up
 * screen and cell onto this device's grid, skips cells covered by multi-cell widgets, and then
 * inserts a plain icon, creates a new folder, or joins an existing folder at the target cell.
 * Restore must run before RestartLauncher, because RestartLauncher uses the database name that
 * Restore stores.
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
 * Keeps the grid size, screen map and database name from the last Restore call in inherited
 * fields, so the private helpers and RestartLauncher all read that shared state.
 */
public class RomAospSet extends LauncherSet {

    public RomAospSet(Context context, List<DesktopAppInfo> listAppInfo, List<DesktopFolderInfo> listFolderInfo){
        m_Context = context;
        m_strFileDir = m_Context.getFilesDir().getAbsolutePath();
        // The busybox binary is expected in the app's own files directory; RestartLauncher runs
        // cp, chown and chmod through it.
        m_strBusyboxPath = m_strFileDir + "/busybox";

        m_listAppInfo = listAppInfo;
        m_listFolderInfo = listFolderInfo;

        // Holds one list per backed-up app that occurs more than once; InitBackupTwoMoreAppList
        // fills it during Restore.
        m_listTwoMoreApp = new ArrayList<>();
    }

    @Override
    public boolean Restore(String strDBName, int nCellXCount, int nCellYCount, int[] arrScreenValue, List<Integer> listBelowFolderID)
    {
        m_strDBName = strDBName;
        m_nCellXCount = nCellXCount;
        m_nCellYCount = nCellYCount;
        m_arrScreenValue = arrScreenValue;

        // If the database cannot be opened, nothing is changed and the restore reports failure.
        SQLiteDatabase db = OpenLauncherDatabase();
        if(db == null){
            return false;
        }

        //开始进行App处理
        m_listTempAppInfo = GetAppInfoListDuplicate(m_listAppInfo);

        // An app not yet grouped scans only the entries after it, and HasInTwoMoreAppList compares
        // against each group's first entry, so each name and package pair forms at most one group.
        // Example: entries A, B, A, A at indices 0 to 3 give the group [A2, A3, A0] at i=0, and
        // i=2 and i=3 find A already grouped.
        for(int i = 0; i < m_listTempAppInfo.size(); i++){
            DesktopAppInfo tempApp = m_listTempAppInfo.get(i);
            if( !HasInTwoMoreAppList(tempApp.strAppName, tempApp.strPkgName) ){
                InitBackupTwoMoreAppList(tempApp, i);
            }
        }

        for(int j=0; j < m_listAppInfo.size(); j++){

            DesktopCommon.DesktopAppInfo appLocation = m_listAppInfo.get(j);  //备份的单个App

            // Apps without duplicates first remove any existing icon with a matching intent, then
            // are placed.
            if( !HasInTwoMoreAppList(appLocation.strAppName, appLocation.strPkgName) ){
                //删除与此应用图标同intent的app
                DeleteThisAppIcon(appLocation, db);
                StartRestore(appLocation, db, listBelowFolderID);
            }
        }

        Lg.e("twoMoreAppList.size()=" + m_listTwoMoreApp.size());

        // For a group, the delete runs once before any copy is inserted; a delete between inserts
        // could match and remove copies this loop has already written.
        for(int k = 0; k < m_listTwoMoreApp.size(); k++){
            ArrayList<DesktopAppInfo> applist = m_listTwoMoreApp.get(k);
            //删除与此应用图标同intent的app
            DeleteThisAppIcon(applist.get(0), db);

            for(int m = 0; m < applist.size(); m++){
                DesktopAppInfo appLocation = applist.get(m);
                StartRestore(appLocation, db, listBelowFolderID);
            }
        }

        // Runs after every app has been placed, since moving icons into new folders can leave
        // folders without items.
        LauncherCommon.DeleteEmptyFolder(db);

        // The database is closed here so that RestartLauncher copies a finished file.
        db.close();
        Lg.d("end restore");
        return true;
    }

    @Override
    public boolean RestartLauncher(String strLauncherPackageName) {
        boolean bRes = false;
        String databaseFilename = Common.LAUNCHER_DB + "databases/" + m_strDBName;
        // The same path OpenLauncherDatabase opened, adjusted by the helper before it is used in
        // shell commands.
        databaseFilename = Helper.CheckAndReplaceEmulatedPath(databaseFilename);

        // The uid is used by chown so the launcher process can open the copied file; the pid is
        // used for the kill step.
        int uid = LauncherCommon.GetAppUid(m_Context,strLauncherPackageName); //获取Launcher的uid
        int pid = Helper.GetProcessPid(m_Context,strLauncherPackageName);

        String command1 = m_strBusyboxPath + " cp "+ databaseFilename +" /data/data/"+strLauncherPackageName+"/databases/" + m_strDBName; //拷贝
        String command2 = m_strBusyboxPath + " chown "+ uid +":"+ uid +" /data/data/"+strLauncherPackageName+"/databases/" + m_strDBName; //文件所有者改为Launcher的uid
        String command3 = m_strBusyboxPath + " chmod 660 /data/data/"+strLauncherPackageName+"/databases/" + m_strDBName; //文件权限改为660

        String commands[] = new String[]{command1, command2, command3};
        // Commands run in order and the first non-zero exit code returns false, so a failed copy
        // is never followed by chown or chmod.
        for(int i=0; i<commands.length; ++i) {
            int nRet = Util.ExeShellCmdByRootForValue(commands[i]);
            if (nRet != 0) {
                Lg.e("Error in Utils.ExeShellcmd:"+commands[i]);
                return bRes;
            }
        }

        // When no positive pid is found the launcher is not killed, yet the method still returns
        // true after logging.
        if( pid > 0 )
        {
            int nRet = Util.ExeShellCmdByRootForValue("kill -9 " + pid);
            if(nRet!=0){
                Lg.e("Error in kill -9");
                return bRes;
            }
        }
        else
        {
            Lg.e("get launcher pid :" + pid);
        }

        bRes = true;

        return bRes;
    }

    //将单个应用恢复到数据库中的桌面位置
    private void StartRestore(DesktopCommon.DesktopAppInfo infoApp, SQLiteDatabase db, List<Integer> listBelowFolderID)
    {
        // Places one backed-up app: resolves its position from its folder or its own record, fits
        // it into this grid, checks for widgets, and writes rows; it also overwrites the screen
        // and cell fields of infoApp.
        boolean screenNotExistflag = false;   //备份的screen在本ROM不存在

        boolean bBackupInFolder = false;      //此应用原位于文件夹

        boolean bBackupInBelowFolder = false; //文件夹位于快捷栏

        boolean bBackupInShortcuts = false;

        int screen = 0;

        int cellX = 0;

        int cellY = 0;

        // A positive container is the id of the folder the app was in, -101 marks the hotbar, and
        // any other value is treated as a desktop icon.
        int container = infoApp.nParentFolderCtnID;

        if(container > 0){
            Lg.i("备份时在文件夹");
            bBackupInFolder = true;
            // The app takes its folder's screen and cell; if no backed-up folder has this id,
            // screen and cells stay 0.
            for(int i=0; i<m_listFolderInfo.size(); i++){
                if(container == m_listFolderInfo.get(i).nContainerID){

                    for(int j=0; j<listBelowFolderID.size(); j++){
                        if( container == listBelowFolderID.get(j) ){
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

        }else{
            Lg.i("备份时是普通图标");
            if(container == -101){
                bBackupInShortcuts = true;
                Lg.i("备份时是快捷栏图标");
            }
            screen = infoApp.nScreen;
            cellX = infoApp.nCellX;
            cellY = infoApp.nCellY;

        }

        //处理容量变化导致的异常数据
        if( !bBackupInBelowFolder && !bBackupInShortcuts ){
            // Only desktop positions are remapped through the screen table; hotbar items keep
            // their screen value.
            screen =  SwapScreenData(screen);
        }
        // Clamps into the grid: with 4 columns a backed-up cellX of 5 becomes 3. Hotbar items are
        // not clamped in X, but every item is clamped in Y.
        if( (container != -101) && (cellX >= m_nCellXCount) ){       //桌面
            cellX = m_nCellXCount - 1;
        }
        if( cellY >= m_nCellYCount ){
            cellY = m_nCellYCount - 1;
        }
        // Hotbar entries at cellX 2 or 3 are moved one step right and their screen raised by one,
        // so cellX 2 on screen 2 becomes cellX 3 on screen 3.
        if( (bBackupInBelowFolder || bBackupInShortcuts) && ((cellX == 2) || (cellX == 3)) ){    //文件夹内或快捷栏内
            cellX += 1;
            screen +=1;
        }

        // Written back so IsAppLocationInWidget and InsertAppLocationToFavorites read the adjusted
        // position.
        infoApp.nScreen = screen;
        infoApp.nCellX = cellX;
        infoApp.nCellY = cellY;

        Lg.d("此app备份的坐标位置:appName=>" + infoApp.strAppName + " container=>" + container + " relscreen=>"
                + screen + " cellX=>" + cellX + " cellY=>" + cellY);

        boolean bFlag = IsAppLocationInWidget(infoApp, db, bBackupInBelowFolder, bBackupInShortcuts);

        if(bFlag){
            Lg.d("目标位置为Widget,放弃处理...");
        }else {

            // Screens above 4 are treated as missing: the item goes to screen 4 at the same cell
            // without checking whether that cell is taken, and apps from folders get a freshly
            // created folder there.
            if(4 < screen){  //屏幕不存在：
                screenNotExistflag = true;

                try{
                    Lg.d("目标屏幕不存在");
                    infoApp.nScreen = 4;

                    if(bBackupInFolder){
                        int newContainerID = GenFolderID(db);
                        GenFolerLocation(db, infoApp.nScreen, cellX, cellY, newContainerID, bBackupInBelowFolder);
                        InsertAppLocationToFavorites(infoApp, db, newContainerID, bBackupInShortcuts);
                    }else{
                        InsertAppLocationToFavorites(infoApp, db, -100, bBackupInShortcuts);  //直接插入屏幕
                    }

                }catch (Exception e){
                    Lg.e(e);
                }
            }

            if(screenNotExistflag == false){ //屏幕存在

                String sql2;
                Cursor cursor2 = null;

                // Desktop items look for a non-hotbar row with negative container at the exact
                // cell; hotbar items match only on cellX among hotbar rows.
                if(!bBackupInShortcuts && !bBackupInBelowFolder){
                    //目标位置查询
                    sql2 = "select _id,title,intent,screen,cellX,cellY from favorites" + " where screen=" + screen +
                            " and cellX=" + cellX + " and cellY=" + cellY + " and container!=-101" + " and container < 0";
                    Lg.d("目标屏幕存在");
                }else{
                    sql2 = "select _id,title,intent,screen,cellX,cellY from favorites" + " where cellX =" + cellX
                            + " and container = -101";   //快捷栏
                    Lg.d("====》快捷栏《====");
                }
                Lg.d("桌面目标位置坐标查询语句:sql2=>" + sql2);
                try{
                    cursor2 = db.rawQuery(sql2, null);

                    // Only the first matching row decides how the app is placed.
                    if( cursor2.moveToFirst() ){ //目标位置不为空
                        Lg.d("目标位置不为空");

                        int nID = cursor2.getInt(0);
                        String sys_title = cursor2.getString(1);
                        String sys_intent = cursor2.getString(2);
                        int sys_screen = cursor2.getInt(3);
                        int sys_cellX = cursor2.getInt(4);
                        int sys_cellY = cursor2.getInt(5);

                        // A row with both title and intent is an icon: a new folder takes its
                        // place, the restored app goes into it, and the existing icon is moved in
                        // after it. Any other row is treated as a folder and its _id becomes the
                        // container.
                        if( sys_intent != null && sys_title != null ){  //目标位置是图标

                            Lg.d("目标位置是图标");
                            int newContainerID = GenFolderID(db);
                            GenFolerLocation(db, sys_screen, sys_cellX, sys_cellY, newContainerID, bBackupInBelowFolder || bBackupInShortcuts);
                            InsertAppLocationToFavorites(infoApp, db, newContainerID, bBackupInShortcuts);
                            MoveCurrentAppToFolder(db, nID, newContainerID);

                        }else{  //目标位置是文件夹
                            Lg.d("目标位置是文件夹");
                            InsertAppLocationToFavorites(infoApp, db, nID, bBackupInShortcuts);
                        }

                    }else{  //目标位置为空

                        Lg.d("目标位置为空");
                        // On an empty cell, apps backed up inside a folder get a new folder there,
                        // and the rest go straight onto the desktop with container -100.
                        if(bBackupInFolder){

                            int newContainerID = GenFolderID(db);
                            GenFolerLocation(db, screen, cellX, cellY, newContainerID, bBackupInBelowFolder);
                            InsertAppLocationToFavorites(infoApp, db, newContainerID, bBackupInShortcuts);
                        }else{
                            InsertAppLocationToFavorites(infoApp, db, -100, bBackupInShortcuts);  //直接插入屏幕
                        }
                    }
                }catch (Exception e){
                    Lg.e(e);
                }finally {
                    if(cursor2 != null){
                        cursor2.close();
                    }
                }
            }
        }
    }

    //删除要恢复的同Intent图标
    private void DeleteThisAppIcon(DesktopCommon.DesktopAppInfo infoApp, SQLiteDatabase db){

        String pkgName = infoApp.strPkgName;
        String actName = infoApp.strActivityName;
        // Strips the package prefix from the activity name. Example: package com.a.b and activity
        // com.a.b.Main give ".Main", so rows whose intent contains both com.a.b and .Main are
        // deleted.
        if( actName.contains(pkgName) ){
            actName = actName.replace(pkgName, "");
        }
        String sql = "select _id from favorites where intent like ? and intent like ?";
        Cursor cursor = db.rawQuery(sql, new String[]{"%" + pkgName + "%", "%" + actName + "%"});
        while( cursor.moveToNext() )
        {
            int queryId = cursor.getInt(0);
            //从系统中删除queryId
            DeleteIdInFavorites(queryId, db);
        }

        if(cursor != null){
            cursor.close();
        }
    }

    //判断此应用是否已在列表中
    private boolean HasInTwoMoreAppList(String strAppName, String strPackageName){

        boolean flag = false;

        for(int i=0; i<m_listTwoMoreApp.size(); i++){

            ArrayList<DesktopAppInfo> applist = m_listTwoMoreApp.get(i);

            // Only the first entry is checked, since every entry in a group shares the same name
            // and package.
            if( (applist.get(0).strAppName.equals(strAppName)) && (applist.get(0).strPkgName.equals(strPackageName)) ){
                flag = true;
                return flag;
            }
        }

        return flag;
    }

    private boolean DeleteIdInFavorites(int nID, SQLiteDatabase db){
        // Deletes by primary key and returns true whether or not a row matched.
        db.delete("favorites","_id = ?", new String[]{String.valueOf(nID)});
        return true;
    }

    //判断当前应用位置是否在Widget位置上
    private boolean IsAppLocationInWidget(DesktopCommon.DesktopAppInfo infoApp, SQLiteDatabase db,
                                          boolean bbBackupInBelowFolder, boolean bbBackupInShortcuts){

        boolean bFlag = false;

        // Hotbar items and hotbar folders skip the check and are never reported as covered.
        if(!bbBackupInBelowFolder && !bbBackupInShortcuts){
            int screen = infoApp.nScreen;
            int cellX = infoApp.nCellX;
            int cellY = infoApp.nCellY;

            // Reads only multi-cell widget rows on the same screen as the app.
            String sql = "select cellX,cellY,spanX,spanY from favorites where (spanX>1 or spanY>1) and " +
                    "appWidgetId>0 and screen=" + screen;

            Cursor cursor = db.rawQuery(sql, null);

            while (cursor.moveToNext() )
            {
                int tempcellX = cursor.getInt(0);
                int tempcellY = cursor.getInt(1);
                int tempspanX = cursor.getInt(2);
                int tempspanY = cursor.getInt(3);

                // The cell counts as covered when it lies inside the widget's span, with both ends
                // inclusive. A widget at x 1 spanning 3 columns covers x 1 to 3. Only widgets
                // spanning more than one cell are considered.
                if( (cellX <= (tempcellX + tempspanX -1)) && (cellX >= tempcellX) && (cellY <= (tempcellY + tempspanY -1)) && (cellY >= tempcellY) ){
                    bFlag = true;
                    break;
                }
            }

            if(cursor != null){
                cursor.close();
            }
        }

        return bFlag;
    }

    //将备份时同一ROM有重复图标放在一个列表,每个列表最后一个为自身
    private void InitBackupTwoMoreAppList(DesktopCommon.DesktopAppInfo infoApp, int nSelfId){
        boolean bFlag = false;

        ArrayList<DesktopAppInfo> temp = new ArrayList<>();

        // Only later indices are scanned, so each duplicate set is collected once, from its first
        // occurrence.
        for(int i = (nSelfId+1); i < m_listTempAppInfo.size(); i++){
            DesktopAppInfo comPareApp = m_listTempAppInfo.get(i);

            if(infoApp.strPkgName.equals(comPareApp.strPkgName) && infoApp.strAppName.equals(comPareApp.strAppName)){
                bFlag = true;
                temp.add(comPareApp);
            }
        }

        // A group is created only when at least one later match exists; the app itself is appended
        // last, so duplicates at 0, 2 and 3 give [2, 3, 0].
        if(bFlag == true){  //此App有重复
            temp.add(infoApp);
            m_listTwoMoreApp.add(temp);
        }
    }

    //根据Package的启动Intent构建intent字段并插入favorites表
    private boolean InsertAppLocationToFavorites(DesktopCommon.DesktopAppInfo infoApp, SQLiteDatabase db, int nInsertToFolderFlag, boolean bBackupInShortcuts)
    {

        String appName = infoApp.strAppName;
        String pkgName = infoApp.strPkgName;
        int screen = infoApp.nScreen;
        int cellX = infoApp.nCellX;
        int cellY = infoApp.nCellY;
        String className = "";

        PackageManager pm = m_Context.getPackageManager();
        // The stored intent is built from the package's current launch component, not from the
        // backed-up activity name.
        Intent intent = pm.getLaunchIntentForPackage(pkgName);
        className = intent.getComponent().getClassName();

        String dbIntent = "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;launchFlags=0x10200000;component="+ pkgName + Common.FOLDER_FLAG + className + ";end";

        ContentValues cv = new ContentValues();
        cv.put("title", appName);
        cv.put("intent", dbIntent);
        // Apps going into a folder or onto the desktop use the given container (folder id or
        // -100); hotbar apps outside a folder get -101. Both branches write the same screen and
        // cellX.
        if(!bBackupInShortcuts || nInsertToFolderFlag > 0){
            cv.put("container", nInsertToFolderFlag);
            cv.put("screen", screen);
            cv.put("cellX", cellX);
        }else{
            cv.put("container", -101);
            // Hotbar slots 2 and 3 were already shifted in StartRestore, so the values are
            // written as they are.
            cv.put("screen", screen);
            cv.put("cellX", cellX);

        }
        // Every inserted row is a single-cell app icon, itemType 0, with no widget id.
        cv.put("cellY", cellY);
        cv.put("spanX", 1);
        cv.put("spanY", 1);
        cv.put("itemType", 0);
        cv.put("appWidgetId", -1);

        db.insert("favorites", null, cv);

        return true;
    }

    //对应备份与本机Screen位置不同问题
    private int SwapScreenData(int screen){
        // Maps a backed-up screen index through m_arrScreenValue. With {0, 1, 2}, screen 1 gives
        // 1; screen 5 or a negative screen leaves the loop with i=3 and gives the last entry, 2.
        int realScreen = -1;

        int i = 0;
        for(; i<m_arrScreenValue.length; i++){
            if( screen == i ){
                realScreen = m_arrScreenValue[i];
                break;
            }
        }
        if( realScreen == -1 ){
            realScreen = m_arrScreenValue[i-1];
        }

        return realScreen;
    }

    //统计文件夹内应用
    private int InFolderAppCount(int containerid, SQLiteDatabase db){
        // Counts every row whose container is this id; the count serves as the next free cellX
        // inside the folder.
        String sql = "select * from favorites where container=" + containerid;
        Cursor cursor = db.rawQuery(sql,null);
        int count = cursor.getCount();
        if(cursor != null){
            cursor.close();
        }

        return count;
    }

    //把当前APP移动到新文件夹
    private boolean MoveCurrentAppToFolder(SQLiteDatabase db, int nID, int container){
        Lg.d("moveCurrentAppToFolder");

        // StartRestore inserts the restored app into the new folder before calling this, so the
        // count is 1 and the moved icon gets cellX 1.
        int folderAppCount = InFolderAppCount(container, db);

        ContentValues cv = new ContentValues();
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

    private int GenFolderID(SQLiteDatabase db){
        // Uses the _id of the last row the query returns plus one as the new folder id; an empty
        // table gives 0.
        int container = 0;
        String sql = "select _id from favorites";
        Cursor cursor = db.rawQuery(sql,null);
        if( cursor.moveToLast() ){
            container = cursor.getInt(0) + 1;
        }
        if(cursor != null){
            cursor.close();
        }

        return container;
    }

    //在指定位置生成文件夹记录，快捷栏文件夹插入快捷栏
    private boolean GenFolerLocation(SQLiteDatabase db, int screen, int cellX, int cellY, int conID, boolean bBackupInBelowFolder){
        Lg.d("genFolerLocation");

        Lg.d("genFolerLocation " + "  screen=>" + screen + "cell=>" + cellX + "cellY=>" + cellY);

        ContentValues cv = new ContentValues();

        // The explicit _id lets app rows inserted next use this id as their container.
        cv.put("_id", conID);
        cv.put("title", "文件夹");
        // Desktop folders keep the given cellY with container -100; hotbar folders get container
        // -101 and cellY 0. Both are stored as single-cell rows with itemType 2.
        if(!bBackupInBelowFolder){
            cv.put("container", -100);
            cv.put("cellY", cellY);
        }else{
            cv.put("container", -101);
            cv.put("cellY", 0);
        }
        cv.put("screen", screen);
        cv.put("cellX", cellX);
        cv.put("spanX", 1);
        cv.put("spanY", 1);
        cv.put("itemType", 2);
        cv.put("appWidgetId", -1);

        db.insert("favorites", null, cv);

        return true;
    }

    private SQLiteDatabase OpenLauncherDatabase()
    {
        // Opens the database named in Restore under Common.LAUNCHER_DB; openOrCreateDatabase
        // creates an empty file when none exists.
        SQLiteDatabase database = null;
        try {
            // On failure this returns null, and Restore then reports failure.
            database = SQLiteDatabase.openOrCreateDatabase(Common.LAUNCHER_DB + "databases/" + m_strDBName, null);
        }catch (Exception e){
            Lg.e(e);
        }
        return database;
    }
}
