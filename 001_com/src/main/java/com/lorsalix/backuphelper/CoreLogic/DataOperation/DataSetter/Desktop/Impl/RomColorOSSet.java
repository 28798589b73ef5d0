/*
 * Restores a backed-up home-screen layout into a ColorOS launcher database, then copies that
 * database back into the launcher's private data. Restore opens the database and groups backed-up
 * apps that share title and package. It places each ungrouped app through StartRestore, then
 * places the groups, and finally tidies folders and the shortcut bar. StartRestore turns a
 * backed-up position into a screenId and clamped cell. It then either appends screens, fills an
 * empty cell, wraps the app and an occupant into a new folder, or adds the app to an existing
 * folder. Each table access picks the singledesktop tables or the favorites/workspacescreens
 * tables by m_bIsColorOSVersion2_0, and RestartLauncher reads m_strDBName, which only Restore
 * sets.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsalix.backuphelper.Common.Common;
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
 *还原ColorOS的桌面
 */
public class RomColorOSSet extends LauncherSet {

    /**
     * Chooses the schema for every query and write: true means the singledesktopitems and
     * singledesktopscreens tables with packageName/className columns, false means favorites and
     * workspacescreens with an intent column.
     */
    private boolean                                                 m_bIsColorOSVersion2_0         = false;

    /**
     * The busybox path is built from this app's files directory and is used only by
     * RestartLauncher. m_listTwoMoreApp starts empty and is filled during Restore.
     */
    public RomColorOSSet(Context context, List<DesktopAppInfo> listAppInfo, List<DesktopFolderInfo> listFoderInfo) {
        m_Context					= context;
        m_strFileDir				= m_Context.getFilesDir().getAbsolutePath();
        m_strBusyboxPath			= m_strFileDir+"/busybox";
        m_listAppInfo				= listAppInfo;
        m_listFolderInfo			= listFoderInfo;
        m_listTwoMoreApp			= new ArrayList<>();

        // Only an exact match with the property value "V2.0.0" selects the 2.0 schema; any other
        // value uses the older one.
        m_bIsColorOSVersion2_0 = LauncherCommon.GetSystemProperty("ro.build.version.opporom").equals("V2.0.0") ? true : false;
    }

    /**
     * Writes straight into the database file that OpenLauncherDatabase opens. Returns false only
     * when that file cannot be opened; errors inside StartRestore are logged and do not change the
     * result.
     */
    @Override
    public boolean Restore(String strDBName, int nCellXCount, int nCellYCount, int[] arrScreenValue, List<Integer> listBelowFolderID) {
        m_strDBName					= strDBName;
        m_nCellXCount				= nCellXCount;
        m_nCellYCount				= nCellYCount;


        // A null handle means openOrCreateDatabase threw; nothing has been written at that point,
        // so returning false here leaves the file untouched.
        SQLiteDatabase db = OpenLauncherDatabase();
        if(db == null){
            return false;
        }

        // restore操作
        m_listTempAppInfo =  GetAppInfoListDuplicate(m_listAppInfo);

        // Groups duplicated entries once, at their first occurrence. For example, with A at 0, B
        // at 1 and A at 3, index 0 builds the group [A(3), A(0)], and index 3 is skipped because A
        // is already grouped. B gets no group.
        for(int i = 0; i < m_listTempAppInfo.size(); i++){
            DesktopAppInfo tempApp = m_listTempAppInfo.get(i);
            if(!HasInTwoMoreAppList(tempApp.strAppName,tempApp.strPkgName)){
                    InitBackupTwoMoreAppList(tempApp,i);
            }
        }

        // Only apps with no duplicate are restored in this pass. Grouped apps are handled in the
        // next loop, so they are not placed twice.
        for(int j = 0; j < m_listAppInfo.size(); j++)
        {
            DesktopAppInfo appLocation = m_listAppInfo.get(j);
            if(!HasInTwoMoreAppList(appLocation.strAppName,appLocation.strPkgName)){

                // Every existing icon for this package and activity is removed first, so the
                // restored icon is the only copy left in the table.
                DeleteThisAppIcon(appLocation,db);
                StartRestore(appLocation,db,listBelowFolderID);
            }
        }

        Lg.e("twoMoreAppList.size()=" + m_listTwoMoreApp.size());
        //处理重复图标
        for(int k=0; k<m_listTwoMoreApp.size(); k++){
            // Existing icons are deleted once per group, using the first entry. Deleting again
            // before each entry would remove the copies just restored by earlier iterations.
            ArrayList<DesktopAppInfo> applist = m_listTwoMoreApp.get(k);
            DeleteThisAppIcon(applist.get(0),db);

            // On the 2.0 schema only one icon per duplicated app is restored. The older schema
            // restores every backed-up copy at its own position.
            if(m_bIsColorOSVersion2_0){
                DesktopAppInfo appLocation = applist.get(0);
                StartRestore(appLocation,db,listBelowFolderID);
            }else{
                for(int m = 0; m < applist.size(); m++){
                    DesktopAppInfo appLocation = applist.get(m);
                    StartRestore(appLocation,db,listBelowFolderID);
                }
            }
        }

        // The cleanup order matters. Empty folders are removed first, then folders left with one
        // child are dissolved into a plain icon, and finally icons on screen 999 are given the
        // shortcut-bar container.
        DeleteNullFolder_oppo(db);
        DeleteFolderHasOneIcon(db);
        Repair(db);
        db.close();
        Lg.e("end restore");
        return true;
    }

    /**
     * Returns true when the copy, chown and chmod all succeed and the kill step either succeeds or
     * is skipped. A pid of zero or below only logs, so the launcher is not killed yet the result
     * is still true.
     */
    @Override
    public boolean RestartLauncher(String launcherPackageName) {
        String databaseFilename = Common.LAUNCHER_DB + "databases/" + m_strDBName;
        databaseFilename = Helper.CheckAndReplaceEmulatedPath(databaseFilename);

        int user = LauncherCommon.GetAppUid(m_Context,launcherPackageName);
        int pid  = Helper.GetProcessPid(m_Context, launcherPackageName);
        // The three commands copy the edited database over the launcher's own file, hand ownership
        // to the launcher's uid and group, and set mode 660 so the launcher can read and write it.
        String command1 = m_strBusyboxPath + " cp " + databaseFilename + " /data/data/"+launcherPackageName+"/databases/" + m_strDBName;
        String command2 = m_strBusyboxPath + " chown "+user+":" +user+" /data/data/"+launcherPackageName+"/databases/" + m_strDBName;
        String command3 = m_strBusyboxPath + " chmod 660 /data/data/"+launcherPackageName+"/databases/" + m_strDBName;

        boolean availableFlag = false;
        if(StringBuilderCmd(command1,command2,command3)){
            // 杀死桌面进程
            if(pid > 0){
                // kill -9 runs only after the file is in place, so when the launcher restarts it
                // loads the restored layout rather than holding its old copy open.
                if(Util.ExeShellCmdByRootForValue("kill -9 " + pid)!=0){
                    Lg.e("Error in kill -9");
                    return availableFlag;
                }
            }else{
                Lg.e("get launcher pid :"+pid);
            }
            availableFlag = true;
        }else{
            Lg.e("Error in stringBuilderCmd");
        }
        return availableFlag;

    }


    /******************************************************************************
     * Function Name						:StartRestore
     * Description							:针对某个应用的桌面恢复
     * param                                :
     *****************************************************************************/
    private void StartRestore(DesktopAppInfo appLocation,SQLiteDatabase db,List<Integer> listBelowFolderID) {

        // Screen 999 marks a shortcut-bar position throughout this class. screen, cellX and cellY
        // start at 0 and keep that value when a folder item's container matches no entry in
        // m_listFolderInfo.
        boolean screenNotExistflag	= false;
        boolean bBackupInFolder		= false;
        boolean bBackupInBelowFolder = false;
        boolean bBackupInShortcuts   = false;
        int screen    				= 0;
        int cellX      			 	= 0;
        int cellY 					= 0;
        // A positive container means the app was inside a folder, so the folder's screen and cell
        // are used. Zero or a negative value means the app's own position is used.
        int container = appLocation.nParentFolderCtnID;
        if(container>0){
            Lg.i("备份时在文件夹");
            bBackupInFolder		= true;
            for(int i = 0;i<m_listFolderInfo.size();i++)
            {
                if(container == m_listFolderInfo.get(i).nContainerID){
                    screen =m_listFolderInfo.get(i).nScreen;
                    // Matching any id in listBelowFolderID moves the folder's screen to 999. The
                    // loop does not break, so several matches still give the same result.
                    for(int j = 0;j <listBelowFolderID.size();j++){
                        if(container == listBelowFolderID.get(j)){
                            Lg.i("且在快捷栏文件夹");
                            bBackupInBelowFolder = true;
                            screen = 999;
                        }
                    }

                    cellX  = m_listFolderInfo.get(i).nCellX;
                    cellY  = m_listFolderInfo.get(i).nCellY;
                    break;
                }
            }
        }else{
            Lg.i("备份时是普通图标");
            // Container -101 is the shortcut bar, so the screen is forced to 999 whatever screen
            // was backed up.
            if (container == -101){
                bBackupInShortcuts = true;
                Lg.i("备份时是快捷栏图标");
                screen = 999;
            }else{
                screen = appLocation.nScreen;
            }
            cellX = appLocation.nCellX;
            cellY  = appLocation.nCellY;
        }

        // The backed-up screen index is kept before conversion because the screen-creation path
        // needs the index, not the screenId.
        int screenIndex = screen;
        screen =  SwapScreenData(screen,db);
        if(screen == -1){
            screenNotExistflag = true;
        }

        // Cells beyond the current grid are pulled to the last row or column. For example, with
        // m_nCellXCount 4 a backed-up cellX of 5 becomes 3. The x clamp is skipped for the
        // shortcut bar, whose cellX is a slot position rather than a grid column.
        if(container != -101){ //非快捷区的图标
            if(cellX >= m_nCellXCount)
                cellX =m_nCellXCount-1;
        }

        if(cellY >= m_nCellYCount)
            cellY =m_nCellYCount-1;

        // The converted screen and clamped cells are stored back into appLocation, because
        // IsAppLocationInWidget and InsertAppLocationToFavorites read them from there.
        appLocation.nScreen = screen;
        appLocation.nCellX  = cellX;
        appLocation.nCellY  = cellY;

        Lg.d("此app备份的坐标位置:appName=>"+appLocation.strAppName+" container=>"+ container +" relscreen=>"+appLocation.nScreen
                +" cellX=>"+cellX+" cellY=>"+cellY);

        // Short-circuit order means the widget test runs only when the screen exists. An app whose
        // cell lies under a widget is not restored at all.
        if(screenNotExistflag || !IsAppLocationInWidget(appLocation,db,bBackupInBelowFolder,bBackupInShortcuts)){
            if(screenNotExistflag){
                Lg.d("目标屏幕不存在");
                // SwapScreenData found no match, so the screenId that the backed-up screen index
                // will have is computed and GenNewScree creates the screens up to it.
                int [] maxScreenId = GetMaxScreenId(db);
                // With 3 screens whose largest screenId is 5, and a backed-up index of 4, the new
                // screen is 5 + 1 + 4 - 3 = 7.
                screen = maxScreenId[1] + 1 + screenIndex - maxScreenId[0];
                appLocation.nScreen = screen;
                GenNewScree(db,maxScreenId,screen);
                // On a newly created screen the cell is known to be empty, so a folder entry only
                // needs a fresh folder row holding the app.
                if(bBackupInFolder){
                    int newContainerID = GenFolderID(db);
                    GenFolerLocation(db, screen, cellX, cellY, newContainerID, bBackupInBelowFolder, bBackupInShortcuts);
                    InsertAppLocationToFavorites(appLocation, db, newContainerID,bBackupInShortcuts);
                }else{
                    InsertAppLocationToFavorites(appLocation, db, -100,bBackupInShortcuts);}
            }else{
                String sql2 ;

                // Desktop positions are matched by screen and cell among items not in a folder
                // (container below 0). Shortcut-bar positions are matched by cellX alone within
                // container -101.
                if(!bBackupInShortcuts && !bBackupInBelowFolder){
                    if(m_bIsColorOSVersion2_0){
                        sql2 = "select _id,title,packageName,screenId,cellX,cellY from singledesktopitems where screenId="+
                                screen +" and cellX="+cellX+" and cellY="+ cellY +
                                " and container!=-101"+" and container < 0";

                    }else{
                        sql2 = "select _id,title,intent,screenId,cellX,cellY from favorites where screenId="+
                                screen +" and cellX="+cellX+" and cellY="+ cellY +
                                " and container!=-101"+" and container < 0";
                    }
                    Lg.d("目标屏幕存在");
                }else{
                    if(m_bIsColorOSVersion2_0){
                        sql2 = "select _id,title,packageName,screenId,cellX,cellY from singledesktopitems where cellX ="+cellX
                                +" and container = -101";
                    }else{
                        sql2 = "select _id,title,intent,screenId,cellX,cellY from favorites where cellX ="+cellX
                                +" and container = -101";
                    }
                    Lg.d("====》快捷栏《====");
                }

                Lg.d("桌面目标位置坐标查询语句:sql2=>"+sql2);
                Cursor cursor2 = null;

                try{
                    cursor2 = db.rawQuery(sql2, null);
                    // Only the first matching row is used. If several items share the cell, the
                    // rest are left as they are.
                    if(cursor2.moveToFirst()){//返回true
                        Lg.d("目标位置不为空");
                        int nID = cursor2.getInt(0);
                        String sys_title = cursor2.getString(1);
                        String sys_intent = cursor2.getString(2);

                        int sys_screen = cursor2.getInt(3);
                        int sys_cellX = cursor2.getInt(4);
                        int sys_cellY = cursor2.getInt(5);
                        // The third column is intent or packageName depending on schema. A row
                        // with both it and a title is treated as an app icon; anything else is
                        // treated as a folder whose _id becomes the new container.
                        if (sys_intent != null && sys_title != null){
                            Lg.d("目标位置是图标:"+ sys_intent);
                            // The folder takes over the occupant's exact screen and cell. The
                            // restored app is inserted into it, and then the occupant is moved in,
                            // so both end up together.
                            int newContainerID = GenFolderID(db);
                            GenFolerLocation(db,sys_screen,sys_cellX,sys_cellY,newContainerID,bBackupInBelowFolder,bBackupInShortcuts);
                            InsertAppLocationToFavorites(appLocation, db, newContainerID,bBackupInShortcuts);
                            MoveCurrentAppToFolder(db, nID, newContainerID, sys_screen);
                        }else{
                            Lg.d("目标位置是文件夹");

                            InsertAppLocationToFavorites(appLocation,db,nID,bBackupInShortcuts);
                        }
                    }else{
                        Lg.d("目标位置为空");
                        // The cell is free. A folder app still gets a new one-item folder, which
                        // DeleteFolderIfHasOneIcon may later turn back into a plain icon.
                        if(bBackupInFolder){
                            int newContainerID = GenFolderID(db);
                            GenFolerLocation(db, screen, cellX, cellY, newContainerID,bBackupInBelowFolder,bBackupInShortcuts);
                            InsertAppLocationToFavorites(appLocation, db, newContainerID,bBackupInShortcuts);
                        }else{
                            InsertAppLocationToFavorites(appLocation, db, -100,bBackupInShortcuts);
                        }
                    }
                }catch(Exception e) {
                    Lg.e(e);
                } finally {
                    if(cursor2!=null)
                        cursor2.close();
                }
            }
        }else{
            Lg.d("目标位置为Widget,放弃处理...");
        }
    }

    /******************************************************************************
     * Function Name						:GetMaxScreenId
     * Description							:获取当前系统的屏幕数，最大的屏幕ID号
     * param                                :
     *****************************************************************************/
    private int[] GetMaxScreenId(SQLiteDatabase db) {

        // Returns a pair: index 0 is the number of screen rows and index 1 is the largest
        // screenId. Because the maximum starts at 0, an empty table or all-negative ids give 0.
        String sql;
        if(m_bIsColorOSVersion2_0){
            sql = "select screenId from singledesktopscreens";
        }else{
            sql = "select screenId from workspacescreens";
        }
        Cursor cursor    = db.rawQuery(sql, null);
        int screenCount   = 0;
        int maxScreenId   = 0;
        int screenId      = 0;
        screenCount = cursor.getCount();
        int [] screenValue = new int[2];
        while(cursor.moveToNext()){
            screenId = cursor.getInt(0);
            if(maxScreenId < screenId)
                maxScreenId = screenId;
        }

        if(cursor!=null)
            cursor.close();
        screenValue[0] = screenCount;
        screenValue[1] = maxScreenId;
        Lg.d("screenValue[0]:"+screenValue[0]+" screenValue[1]"+screenValue[1]);

        return screenValue;
    }

    /******************************************************************************
     * Function Name						:GenNewScree
     * Description							:创建新屏幕
     * param                                :
     *****************************************************************************/
    private boolean GenNewScree(SQLiteDatabase db,int[] maxScreenId,int screen)
    {
        Lg.d("genNewScree");
        // Inserts every screenId from one above the current maximum up to screen. For example,
        // with maximum 5, count 3 and screen 7, it inserts (6, screenNum 3) and (7, screenNum 4).
        int values = maxScreenId[1]+1;
        for(int i = values;i<screen+1;i++){
            ContentValues cv = new ContentValues();
            cv.put("screenId", i);
            // The post-increment changes the caller's array, so after the call its count entry is
            // one past the last screenNum written.
            cv.put("screenNum", maxScreenId[0]++);
            if(m_bIsColorOSVersion2_0){
                db.insert("singledesktopscreens",null,cv);
            }else{
                db.insert("workspacescreens",null,cv);
            }

        }
        return true;
    }

    /******************************************************************************
     * Function Name						:DeleteThisAppIcon
     * Description							:删除恢复时，备份应用的初始坐标上原有的图标
     * param                                :
     *****************************************************************************/
    private  void DeleteThisAppIcon(DesktopAppInfo  appLocation,SQLiteDatabase db) {
        // Finds rows by LIKE matches on both the activity fragment and the package, then deletes
        // each row by _id. If no row matches, nothing is deleted.
        String pkgName 		= appLocation.strPkgName;
        String actName 		= appLocation.strActivityName;

        Lg.d("deleteAppIcon=>"+pkgName);
        // Removes the package prefix so the two patterns differ. For example, package com.a.b with
        // activity com.a.b.Main gives the fragment .Main.
        if(actName.contains(pkgName)){
            actName = actName.replace(pkgName, "");
        }

        String sql ;
        if(m_bIsColorOSVersion2_0){
            sql = "select _id from singledesktopitems where className like ? and packageName like ?";
        }else{
            sql = "select _id from favorites where intent like ? and intent like ?";
        }

        Cursor cursor    = db.rawQuery(sql, new String[] { "%"+actName+"%", "%"+pkgName+"%" });

        while(cursor.moveToNext()){
            int nID = cursor.getInt(0);
            DeleteIdInFavorites(nID,db);
            Lg.d("----deleteAppIcon----");
        }
        if(cursor!=null)
            cursor.close();
    }

    /******************************************************************************
     * Function Name						:HasInTwoMoreAppList
     * Description							:判断是否是重复的图标
     * param                                :
     *****************************************************************************/
    private boolean HasInTwoMoreAppList(String strAppName, String strPkgName) {

        // Compares against the first entry of each group. All entries in a group share title and
        // package, so any entry would give the same answer.
        boolean flag = false;
        for(int i=0; i<m_listTwoMoreApp.size(); i++){
            ArrayList<DesktopAppInfo> applist = m_listTwoMoreApp.get(i);

            if(applist.get(0).strAppName.equals(strAppName) && applist.get(0).strPkgName.equals(strPkgName)) {
                flag = true;
                break;
            }

        }
        return flag;
    }

    /**
     * Deletes the row with this _id from the schema's item table and always returns true.
     */
    private boolean DeleteIdInFavorites(int nID,SQLiteDatabase db) {

        if(m_bIsColorOSVersion2_0){

            db.delete("singledesktopitems", "_id = ?", new String[] { String.valueOf(nID) });
        }else{
            db.delete("favorites", "_id = ?", new String[] { String.valueOf(nID) });
        }

        return true;
    }

    /******************************************************************************
     * Function Name						:IsAppLocationInWidget
     * Description							:判断此图标在Widget下
     * param                                :
     *****************************************************************************/
    private boolean IsAppLocationInWidget(DesktopAppInfo appLocation, SQLiteDatabase db,boolean bBackupInBelowFolder,boolean bBackupInShortcuts) {
        // Returns true when the cell lies inside any item spanning more than one cell on the same
        // screenId. A screen with no such items gives false.
        boolean flag = false;

        // Shortcut-bar and below-folder items are never tested, so they always count as free of
        // widgets.
        if(bBackupInBelowFolder || bBackupInShortcuts){ //此时应保存在快捷区，不存在widget重合

        }else{
            int screen = appLocation.nScreen;
            int cellX  = appLocation.nCellX;
            int cellY  = appLocation.nCellY;

            String sql;
            if(m_bIsColorOSVersion2_0){
                sql = "select cellX,cellY,spanX,spanY from singledesktopitems where (spanX>1 or spanY>1) and screenId="+screen;
            }else{
                sql = "select cellX,cellY,spanX,spanY from favorites where (spanX>1 or spanY>1) and screenId="+screen;
            }

            Cursor cursor    = db.rawQuery(sql, null);

            while(cursor.moveToNext()){
                int tempcellX = cursor.getInt(0);
                int tempcellY = cursor.getInt(1);
                int tempspanX = cursor.getInt(2);
                int tempspanY = cursor.getInt(3);

                // Inclusive bounds test of the cell against each widget's span. For example, a
                // widget at (1,1) with span 2x2 covers cells x 1..2 and y 1..2. Only items
                // spanning more than one cell count as widgets here.
                if(cellX <= tempcellX+tempspanX-1 && cellX >= tempcellX && cellY <= tempcellY+tempspanY-1 && cellY >= tempcellY){
                    flag = true;
                    break;
                }

            }
            if(cursor!=null)
                cursor.close();

        }
        return flag;
    }

    /******************************************************************************
     * Function Name						:InitBackupTwoMoreAppList
     * Description							:重复图标(视为文件夹下的应用)恢复到集合
     ****************************************************************************/

    private void InitBackupTwoMoreAppList(DesktopAppInfo infoApp, int nSelfID) {

        // Looks only at later indexes, so each pair is found once from its earlier member. The
        // group is recorded only when at least one later match exists.
        boolean bFlag = false;
        ArrayList<DesktopAppInfo> temp = new ArrayList<>();
        for(int i = nSelfID+1; i<m_listTempAppInfo.size(); i++){

            DesktopAppInfo comPareApp = m_listTempAppInfo.get(i);
            if(infoApp.strPkgName.equals(comPareApp.strPkgName) && infoApp.strAppName.equals(comPareApp.strAppName)){
                bFlag = true;
                temp.add(comPareApp);

            }
        }
        // The app itself is appended last. For example, the group for index 0 with matches at 3
        // and 5 is [3, 5, 0], so the first entry is a later duplicate.
        if(bFlag) {
            temp.add(infoApp);
            m_listTwoMoreApp.add(temp);
        }
    }

    /******************************************************************************
     * Function Name						:InsertAppLocationToFavorites
     * Description							:恢复后插入图标
     * param                                :
     ******************************************************************************/
    private boolean InsertAppLocationToFavorites(DesktopAppInfo appLocation, SQLiteDatabase db,int insertToFolderFlag,boolean bBackupInShortcuts) {
        // Returns false without writing when the package has no launch intent. Otherwise it
        // inserts a single 1x1 application row, with itemType 0 and appWidgetId -1, at the
        // position already stored in appLocation.
        String appName					= appLocation.strAppName;
        String pkgName 					= appLocation.strPkgName;
        int screen 						= appLocation.nScreen;
        int cellX  						= appLocation.nCellX;
        int cellY  						= appLocation.nCellY;

        PackageManager pm = m_Context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(pkgName);
        // Packages that are not installed or have no launcher activity are skipped, as
        // getLaunchIntentForPackage returns null for them.
        if(intent == null){
            return false;
        }
        String className = intent.getComponent().getClassName();

        // For the app titled 相机, the class comes from the backed-up activity instead of the launch
        // intent. For example, package com.x.cam with activity com.x.cam.Main gives .Main.
        if(appName.equals("相机")){
            //相机使用备份的Activity名作为类名
            String activty = appLocation.strActivityName;
            className = activty.substring(activty.indexOf(pkgName)+pkgName.length());
        }
        // The stored intent names the package and class joined by Common.FOLDER_FLAG, inside a
        // MAIN/LAUNCHER intent string with fixed launch flags.
        String dbIntent = "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;launchFlags=0x10200000;component="
                +pkgName+Common.FOLDER_FLAG+className+";end";

        ContentValues cv = new ContentValues();
        cv.put("title", appName);
        cv.put("intent", dbIntent);
        // The 2.0 schema matches apps by its packageName and className columns, so both are
        // filled. The older schema relies on the intent column and gets an empty className.
        if(m_bIsColorOSVersion2_0){
            cv.put("className", className);
            cv.put("packageName", pkgName);
        }else{
            cv.put("className", "");
        }

        if(!bBackupInShortcuts){
            cv.put("screenId", screen);
        }else{ /*************** 快捷栏处理 *************/
            cv.put("screenId", 999);
        }
        // A value of zero or below, such as the -100 that callers pass, falls back to the
        // backed-up nParentFolderCtnID rather than being written as given.
        if(insertToFolderFlag>0)
            cv.put("container", insertToFolderFlag);
        else
            cv.put("container", appLocation.nParentFolderCtnID);
        cv.put("cellX", cellX);
        cv.put("cellY", cellY);

        cv.put("spanX", 1);
        cv.put("spanY", 1);

        cv.put("itemType", 0);
        cv.put("appWidgetId", -1);

        if(m_bIsColorOSVersion2_0){
            db.insert("singledesktopitems",null,cv);
        }else{
            db.insert("favorites",null,cv);
        }

        return true;
    }

    /******************************************************************************
     * Function Name						:SwapScreenData
     * Description							:把屏幕序号转换为screenId，屏幕不存在时返回-1
     * param                                :
     *****************************************************************************/
    private int SwapScreenData(int screen,SQLiteDatabase db) {

        // Maps a backed-up screen index to the current screenId by looking up the row whose
        // screenNum equals the index. The value 999 is returned unchanged.
        if(screen != 999){
            String sql;
            if(m_bIsColorOSVersion2_0){
                sql = "select screenId,screenNum from singledesktopscreens";
            }else{
                sql = "select screenId,screenNum from workspacescreens";
            }
            Cursor cursor    = db.rawQuery(sql, null);
            int screenId      = 0;
            int screenNum	  = 0;
            int[] screenValue = new int [cursor.getCount()];
            while(cursor.moveToNext()){
                screenId = cursor.getInt(0);
                screenNum = cursor.getInt(1);
                // screenNum is used as an array index, so it must lie between zero and the row
                // count minus one.
                screenValue [screenNum]= screenId;

            }
            if(cursor!=null)
                cursor.close();

            int notFound = -1;
            // With rows (screenId 5, screenNum 0) and (screenId 8, screenNum 1), index 1 returns
            // 8, and index 2 returns -1 because it is past the array.
            for(int i = 0 ;i<screenValue.length;i++)
            {
                if(screen == i)
                {
                    return screenValue[i];
                }
            }
            return notFound;
        }else{
            return screen;
        }

    }

    /******************************************************************************
     * Function Name						:InFolderAppCount
     * Description							:获取文件夹下包含的图标数
     * param                                :
     *****************************************************************************/
    private int InFolderAppCount(int containerid, SQLiteDatabase db) {

        // Counts every row whose container equals the id, whatever its type. A folder with no
        // children gives 0.
        int appCount = 0;

        String sql ;
        if(m_bIsColorOSVersion2_0){
            sql = "select * from singledesktopitems where container="+containerid;
        }else{
            sql = "select * from favorites where container="+containerid;
        }

        Cursor cursor = db.rawQuery(sql, null);

        appCount = cursor.getCount();
        if(cursor!=null)
            cursor.close();
        return appCount;
    }

    /******************************************************************************
     * Function Name						:MoveCurrentAppToFolder
     * Description							:把NewApp放到已存在的文件夹下
     * param                                :
     *****************************************************************************/
    private boolean MoveCurrentAppToFolder(SQLiteDatabase db, int nID, int container, int screen) {
        Lg.d("moveCurrentAppToFolder");
        // The count is taken before the move. For a folder that holds only the just-inserted app
        // it is 1, so the moved icon gets cellX 1 and cellY 0.
        int folderAppCount = InFolderAppCount(container,db);

        ContentValues cv = new ContentValues();
        // The _id is written with its own value, so the update only changes the row's placement
        // fields.
        cv.put("_id", nID);
        cv.put("container", container);
        cv.put("screenId", screen);
        //cellX的值用文件夹里的图标数来算
        cv.put("cellX", folderAppCount);
        cv.put("cellY", 0);

        cv.put("spanX", 1);
        cv.put("spanY", 1);


        if(m_bIsColorOSVersion2_0){

            db.update("singledesktopitems", cv, "_id = ?", new String[] { String.valueOf(nID) });
        }else{
            db.update("favorites", cv, "_id = ?", new String[] { String.valueOf(nID) });
        }

        return true;

    }

    /******************************************************************************
     * Function Name						:GenFolderID
     * Description							:查询id，生成最大的 +1id
     * param                                :
     *****************************************************************************/
    private int GenFolderID(SQLiteDatabase db) {
        // Takes the _id of the last row the query returns and adds one. An empty table gives 0.
        int container = 0;
        String sql;
        if(m_bIsColorOSVersion2_0){
            sql = "select _id from singledesktopitems";
        }else{
            sql = "select _id from favorites";
        }

        Cursor cursor  = db.rawQuery(sql, null);
        // The id must be taken before the folder row is inserted, because GenFolerLocation writes
        // the folder with this explicit _id and children point to it by container.
        if(cursor.moveToLast()){
            container = cursor.getInt(0)+1;
        }

        if(cursor!=null)
            cursor.close();
        return container;
    }

    /******************************************************************************
     * Function Name						:GenFolerLocation
     * Description							:生成文件夹的坐标位置
     * param                                :
     *****************************************************************************/
    private boolean GenFolerLocation(SQLiteDatabase db, int screen, int cellX, int cellY, int conID,boolean bBackupInBelowFolder,boolean bBackupInShortcuts) {

        Lg.d("genFolerLocation");
        Lg.d("genFolerLocation  screen=>"+screen+"cellX=>"+cellX+"cellY=>"+cellY);
        // Writes a 1x1 folder row (itemType 3) whose _id is conID. Callers then insert children
        // with container set to conID.
        ContentValues cv = new ContentValues();
        cv.put("_id", conID);
        cv.put("title", "文件夹");


        // Folders for the shortcut bar or a below folder are placed in container -101 on screen
        // 999. Any other folder goes on the desktop, container -100, at the given screen.
        if(bBackupInBelowFolder || bBackupInShortcuts){
            cv.put("container", -101);
            cv.put("screenId", 999);
        }else{
            cv.put("container", -100);
            cv.put("screenId",screen);
        }
        cv.put("cellX", cellX);
        cv.put("cellY", cellY);

        cv.put("spanX", 1);
        cv.put("spanY", 1);
        //创建文件夹
        cv.put("itemType", 3);
        cv.put("appWidgetId", -1);

        if(m_bIsColorOSVersion2_0){
            db.insert("singledesktopitems", null, cv);
        }else{
            db.insert("favorites", null, cv);
        }

        return true;
    }

    /**
     * Opens, or creates if absent, the launcher database copy under Common.LAUNCHER_DB. On an
     * exception it logs and returns null, which makes Restore return false.
     */
    private SQLiteDatabase OpenLauncherDatabase()
    {
        SQLiteDatabase db		= null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(Common.LAUNCHER_DB + "databases/"  + m_strDBName, null);
        } catch (Exception e) {
            Lg.e(e);
        }
        return db;
    }

    /**
     * Joins the three commands with newlines into one root shell run. Returns true only when that
     * run yields 0, so the caller cannot tell which command failed.
     */
    private boolean StringBuilderCmd(String command1, String command2, String command3){
        StringBuilder command = new StringBuilder(command1);
        command.append("\n");
        command.append(command2);
        command.append("\n");
        command.append(command3);
        return Util.ExeShellCmdByRootForValue(command.toString()) == 0;

    }

    /******************************************************************************
     * Function Name						:DeleteFolderHasOneIcon
     * Description							:处理只含一个图标的文件夹
     * param                                :
     *****************************************************************************/
    private boolean DeleteFolderHasOneIcon(SQLiteDatabase db){

        // GROUP BY yields each container id of zero or more that holds at least one item. Each id
        // is then checked on its own for a single child.
        String sql;
        if(m_bIsColorOSVersion2_0){
            sql = "select container from singledesktopitems where container>=0 group by container";
        }else{
            sql = "select container from favorites where container>=0 group by container";
        }

        Cursor cursor = db.rawQuery(sql, null);
        int containerID;

        while(cursor.moveToNext()){
            containerID = cursor.getInt(0);
            DeleteFolderIfHasOneIcon(containerID,db);
        }
        return true;
    }

    /******************************************************************************
     * Function Name						:DeleteFolderIfHasOneIcon
     * Description							:删除含一个图标的文件夹
     * param                               :
     *****************************************************************************/
    private boolean DeleteFolderIfHasOneIcon(int container, SQLiteDatabase db) {

        // Counts the folder's children. When there is exactly one, the folder row is deleted and
        // the child takes the folder's screen and cell outside any folder.
        String sql2;
        if(m_bIsColorOSVersion2_0){
            sql2  = "select _id from singledesktopitems where container="+ container;
        }else{
            sql2  = "select _id from favorites where container="+ container;
        }
        Cursor cursor2  = db.rawQuery(sql2,null);
        // The caller passes only containers that have at least one child, so the first row exists
        // and uId is that child's _id.
        cursor2.moveToFirst();
        int uId 	= cursor2.getInt(0);
        int count   = cursor2.getCount();

        if(cursor2!=null)
            cursor2.close();

        // The folder row is read before it is deleted, and a folder row with _id equal to the
        // container must exist for these reads.
        if(count == 1){
            String sql3;
            if(m_bIsColorOSVersion2_0){
                sql3  = "select screenId,cellX,cellY from singledesktopitems where _id="+ container;
            }else{
                sql3  = "select screenId,cellX,cellY from favorites where _id="+ container;
            }

            Cursor cursor3  = db.rawQuery(sql3,null);
            cursor3.moveToFirst();
            int screen = cursor3.getInt(0);
            int cellX  = cursor3.getInt(1);
            int cellY  = cursor3.getInt(2);
            if(cursor3!=null)
                cursor3.close();
            //删除单图标的文件夹
            if(m_bIsColorOSVersion2_0){
                db.delete("singledesktopitems", "_id = ?", new String[] { String.valueOf(container) });
            }else{
                db.delete("favorites", "_id = ?", new String[] { String.valueOf(container) });
            }

            ContentValues cv = new ContentValues();
            // Screen 999 means the folder sat in the shortcut bar, so the freed icon goes to
            // container -101. Any other screen means the desktop, container -100.
            if(screen==999)
                cv.put("container", -101);
            else
                cv.put("container", -100);
            cv.put("screenId", screen);
            cv.put("cellX", cellX);
            cv.put("cellY", cellY);
            if(m_bIsColorOSVersion2_0){
                db.update("singledesktopitems", cv, "_id = ?", new String[] { String.valueOf(uId) });
            }else{
                db.update("favorites", cv, "_id = ?", new String[] { String.valueOf(uId) });
            }

        }
        return true;
    }


    /******************************************************************************
     * Function Name						:DeleteNullFolder_oppo
     * Description							:删除空文件夹
     * param                                :
     *****************************************************************************/
    private boolean DeleteNullFolder_oppo(SQLiteDatabase db){
        // Selects folder-like rows: on 2.0, rows with a packageName but no className; on the older
        // schema, rows with a title but no intent. Any such row with no children is deleted.
        Lg.d("deleteNullFolder");
        String sql;
        if(m_bIsColorOSVersion2_0) {
            sql = "select _id from singledesktopitems where packageName not null and className is null";
        }else{
            sql = "select _id from favorites where title not null and intent is null";
        }
        Cursor cursor	= db.rawQuery(sql, null);
        while(cursor.moveToNext()){
            int conID = cursor.getInt(0);
            // The child lookup queries the same table as the outer query.
            String sql2;
            if(m_bIsColorOSVersion2_0){
                sql2 = "select * from singledesktopitems where container="+conID;
            }else{
                sql2 = "select * from favorites where container="+conID;
            }
            Cursor cursor2	= db.rawQuery(sql2, null);

            // Only a count of zero deletes the row. Folders with one child are left for
            // DeleteFolderHasOneIcon, which runs next.
            if(cursor2.getCount()==0){
                Lg.i("有空文件夹");
                DeleteIdInFavorites(conID,db);
            }
            if(cursor2!=null)
                cursor2.close();

        }
        if(cursor!=null)
            cursor.close();
        return true;
    }

    /******************************************************************************
     * Function Name						:Repair
     * Description							:保证在只有一个图标的快捷区文件夹下的图标处于快捷栏中
     * param                                :
     *****************************************************************************/
    private void Repair(SQLiteDatabase db){
        // Any item left on the desktop container while its screenId is 999, the shortcut-bar
        // marker, is given container -101 so it appears in the shortcut bar.
        String splString = "select _id from singledesktopitems where container = -100 and screenId = 999";
        if(!m_bIsColorOSVersion2_0){
            splString = "select _id from favorites where container = -100 and screenId = 999";
        }
        Cursor cursor = db.rawQuery(splString, null);
        while (cursor.moveToNext()){
            int conID = cursor.getInt(0);
            Lg.d("repair _id:" + conID );
            ContentValues cv = new ContentValues();
            cv.put("container", -101);
            db.update(m_bIsColorOSVersion2_0 ? "singledesktopitems" : "favorites", cv, "_id = ?", new String[] { String.valueOf(conID) });
        }

    }
}
