/*
 * Builds two offline exports from the cleaner's junk database and from several bundled SQLite
 * files. GenSuspiciousList keeps stored junk records that sit directly under /mnt/sdcard/ and have
 * no verification of their own type, and writes them as tab-separated UTF-16 text. GenSpecialList
 * first collects APK paths from apk_path.txt. It then merges apps from two path databases,
 * ks_full_info.db and the app history into one deduplicated, package-sorted list, and points each
 * path record at those shared app objects. Finally it loads the AD, CACHE and RESIDUE tables into
 * the SpecialList black trees through LoadKSFullInfo and dumps the result to
 * SpecialList_Export.db. The private loaders fill caller-owned lists and close the cursors and
 * databases they open.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.Tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSAppInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSJunkInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSSQLiteHelper;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSVerifiedInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.SpecialList;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static methods and no fields; each export call opens, uses and ends its own helper
 * transaction and databases.
 */
public class FileGarbageExportTool {

    /**
     * 生成自己分析的可疑列表
     */
    public static void GenSuspiciousList() {

        // The helper's transaction wraps the DAO reads and is ended in the finally block whether
        // or not the export succeeds.
        JSSQLiteHelper sqlitehelper = JSSQLiteHelper.getSQLiteHelper(AppMain.GetApplication());

        // Length of the 12-character prefix, used to cut "/mnt/sdcard/" off each path before
        // splitting it into segments.
        int nSDCardPathLength = "/mnt/sdcard/".length();

        try {
            sqlitehelper.beginTransaction(false);

            List<JSJunkInfo> listJunkInfo = sqlitehelper.getJSJunkDao().listAll();
            ArrayListEx<JSJunkInfo> listTemp = new ArrayListEx<JSJunkInfo>();

            for(JSJunkInfo temp : listJunkInfo){

                if(temp.path.startsWith("/mnt/sdcard/")){

                    // Only entries directly under the prefix survive. "/mnt/sdcard/foo" and
                    // "/mnt/sdcard/foo/" both split to ["foo"], because split drops trailing empty
                    // strings, while "/mnt/sdcard/foo/bar" gives two segments and is skipped.
                    String[] arrTemp = temp.path.substring(nSDCardPathLength).split("/");

                    if(arrTemp==null || arrTemp.length!=1){
                        continue;
                    }

                    // An entry counts as confirmed when any verification record carries the
                    // entry's own junk type; a null verified list counts as unconfirmed.
                    boolean bExist = false;

                    if(temp.verified!=null){

                        for(JSVerifiedInfo tempvi : temp.verified){

                            if(tempvi.junkType==temp.junkType){
                                bExist = true;
                                break;
                            }
                        }
                    }

                    // listTemp ends up holding top-level entries whose own type was never
                    // verified; entries verified only under other types still qualify.
                    if(!bExist){
                        listTemp.add(temp);
                    }
                }
            }

            // The output goes to the SD card root and is truncated below, so each run replaces the
            // previous list.
            String strTempPathFileName = Common.SDCARD_PATH + Common.FOLDER_FLAG + "suspicious_list.xls";
            // 写入文件
            try {

                // Encoded lines are staged in this 1638400-byte buffer and written in blocks;
                // nLength counts the staged bytes.
                byte[] buffer = new byte[1638400];
                int nLength = 0;

                RandomAccessFile file = new RandomAccessFile(strTempPathFileName, "rwd");
                file.setLength(0);

                for (JSJunkInfo temp : listTemp) {

                    // Names of all linked apps, each followed by a space, e.g. "Foo Bar ".
                    String strApps = "";

                    if(temp.apps!=null){

                        for(JSAppInfo app : temp.apps){
                            strApps = strApps + app.name + " ";
                        }
                    }

                    // Codes 1, 2 and 3 map to the ad, cache and uninstall-residue labels; any
                    // other code is written as "INVALID".
                    String strJunkType = "INVALID";

                    switch(temp.junkType){
                        case 1 :
                            strJunkType = "广告";
                            break;
                        case 2 :
                            strJunkType = "缓存";
                            break;
                        case 3 :
                            strJunkType = "卸载残留";
                            break;
                    }

                    // Every verified type is listed in record order, repeats included; verified
                    // codes outside 1 to 3 are left out.
                    String strJunkTypes = "";

                    if(temp.verified!=null){

                        for(JSVerifiedInfo tempvi : temp.verified){

                            switch(tempvi.junkType){
                                case 1 :
                                    strJunkTypes = strJunkTypes + "广告 ";
                                    break;
                                case 2 :
                                    strJunkTypes = strJunkTypes + "缓存 ";
                                    break;
                                case 3 :
                                    strJunkTypes = strJunkTypes + "卸载残留 ";
                                    break;
                            }
                        }
                    }

                    // One row per entry: path, apps, own type and verified types, separated by
                    // tabs and ended with CRLF, so spreadsheet programs read them as columns and
                    // rows.
                    String strLine = String.format("%s\t%s\t%s\t%s\r\n", temp.path, strApps, strJunkType, strJunkTypes);

                    byte[] arrtemp = strLine.getBytes(Charset.forName("utf-16"));

                    // When the next line does not fit, the staged bytes are flushed first. For
                    // example, with 1638000 bytes staged and a 500-byte line, 1638000 bytes are
                    // written and the line is then copied to offset 0.
                    if(buffer.length-nLength<arrtemp.length){
                        file.write(buffer, 0, nLength);
                        nLength = 0;
                    }

                    System.arraycopy(arrtemp, 0, buffer, nLength, arrtemp.length);
                    nLength += arrtemp.length;
                }

                // The last partial block is written only if something is staged, so an empty list
                // yields an empty file.
                if (nLength != 0) {
                    file.write(buffer, 0, nLength);
                }

                file.close();

            } catch (Exception e) {
                // A write failure removes the partial file but is not rethrown, so the transaction
                // is still marked successful and the completion dialog still shows.
                new File(strTempPathFileName).delete();
            }

            sqlitehelper.setTransactionSuccessful();
        } finally {
            sqlitehelper.endTransaction();
        }

        Util.SystemDialog("Generate Complete", null);
    }

    /**
     *  导出特殊列表
     */
    public static void GenSpecialList()
    {
        // Order matters here: m_listAppInfo and m_listAppPath must be complete before
        // LoadKSFullInfo runs, because it looks up owning paths and merged apps in both.
        JSSQLiteHelper sqlitehelper = JSSQLiteHelper.getSQLiteHelper(AppMain.GetApplication());

        SpecialList sl = new SpecialList();

        // Both trees are created fresh with the same comparator; plain paths go to the first and
        // paths holding "//" go to the Regular one.
        sl.m_listBlackTree = new TreeSetEx<SpecialList.BlackTreeNode>(SpecialList.s_cmpBlackTreeNodeI);
        sl.m_listBlackTreeRegular = new TreeSetEx<SpecialList.BlackTreeNode>(SpecialList.s_cmpBlackTreeNodeI);

        try
        {
            sqlitehelper.beginTransaction(false);


            /*** -----------------------------------------------------------------------------------
             * ---------------------------------- 读取apk_path.txt ---------------------------------
             */
            File file = new File(Common.FILE_ROOT+"apk_path.txt");

            try
            {
                RandomAccessFile rafile = new RandomAccessFile(file, "rw");
                byte[] arrBuffer = new byte[1638400];

                // The file is read with a single call, so only its first 1638400 bytes are parsed.
                // An empty file returns here with nothing exported, and the helper transaction
                // ends without being marked successful.
                int nLength = rafile.read(arrBuffer, 0, arrBuffer.length);

                if(nLength<=0){
                    return ;
                }

                // Scans for '\r' or '\n'; nStartPos marks where the current line starts and
                // nEndPos where its break begins, so the break bytes never enter a path.
                int nStartPos = 0;
                int n = 0;
                while(n<nLength){

                    if(arrBuffer[n] != '\n' && arrBuffer[n] != '\r'){
                        n++;
                        continue;
                    }

                    int nEndPos = n;
                    n++;

                    // a line break may be two characters (\r\n)
                    if(n<nLength && (arrBuffer[n] == '\n' || arrBuffer[n] == '\r')){
                        n++;
                    }

                    // Bytes are decoded as GBK. For "ab\r\ncd" this yields "ab", and nStartPos
                    // moves to 4, past both break bytes.
                    String strPath = new String(arrBuffer, nStartPos, nEndPos-nStartPos, "GBK");
                    sl.m_listApkPath.add(strPath);

                    nStartPos = n;
                }

                // A trailing line without a break is added only when at least two bytes remain
                // after the last break; in the example "cd" is added because 4 < 5.
                if(nStartPos<nLength-1){

                    String strPath = new String(arrBuffer, nStartPos, nLength-nStartPos, "GBK");
                    sl.m_listApkPath.add(strPath);

                }

                rafile.close();

            }catch (Exception e)
            {
                Lg.e(e);
            }

            /*** -----------------------------------------------------------------------------------
             * ------------------------------Load other app info -------------------------------
             */
            ArrayListEx<SpecialList.AppSimpleInfo> listKSAppInfo = new ArrayListEx<SpecialList.AppSimpleInfo>();
            ArrayListEx<SpecialList.AppSimpleInfo> listAppSimpleInfo = new ArrayListEx<SpecialList.AppSimpleInfo>();
            ArrayListEx<SpecialList.PathRecord> listPathRecord = new ArrayListEx<SpecialList.PathRecord>();

            // Both path databases append to the same two lists, so an app or path found in both
            // appears twice until the deduplication below.
            LoadOtherAppInfoDB(Common.FILE_ROOT+"clearpath2.db", listAppSimpleInfo, listPathRecord);

            LoadOtherAppInfoDB(Common.FILE_ROOT+"filepath.db", listAppSimpleInfo, listPathRecord);

            // 读取全特征库
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Common.FILE_ROOT+"ks_full_info.db", null);

            // A null handle ends the export before anything is dumped.
            if(db==null)
                return;

            try
            {
                db.beginTransaction();

                Cursor cursor = db.rawQuery("SELECT id, pkg_name, app_name FROM APP_INFO", null); // 打开表

                int nIndexID = cursor.getColumnIndex("id");
                int nIndexSoftName = cursor.getColumnIndex("app_name");
                int nIndexPackageName = cursor.getColumnIndex("pkg_name");

                while(cursor.moveToNext()){

                    SpecialList.AppSimpleInfo info = new SpecialList.AppSimpleInfo();

                    // The id column is read as text and parsed, so a non-numeric id throws out of
                    // the export.
                    info.nID = Integer.parseInt(cursor.getString(nIndexID));
                    info.strAppName = cursor.getString(nIndexSoftName);
                    info.strPackageName = cursor.getString(nIndexPackageName);

                    listKSAppInfo.add(info);
                }

                cursor.close();

                // Sorted by table ID so that LoadKSFullInfo can binary-search the app_info_id_list
                // values in this list.
                Collections.sort(listKSAppInfo, SpecialList.s_cmpAppSimpleInfoByID);

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
                db.close();
            }

            // load history app info
            List<JSAppInfo> listHistoryApp = sqlitehelper.getJSAppDao().listAll();

            // History apps carry only a name and a package name; their IDs are assigned in the
            // fill step below.
            for(JSAppInfo temp : listHistoryApp){

                SpecialList.AppSimpleInfo si = new SpecialList.AppSimpleInfo();

                si.strAppName = temp.name;
                si.strPackageName = temp.packageName;

                listAppSimpleInfo.add(si);
            }


            // fill
            String strLastOne = null;

            sl.m_listAppInfo.clear();

            // Sorted by package name for the search below, which uses AppSimpleInfo's natural
            // ordering because no comparator is passed.
            Collections.sort(listAppSimpleInfo, SpecialList.s_cmpAppSimpleInfoByPackageName);

            ArrayListEx<SpecialList.AppSimpleInfo> listAppNoExist = new ArrayListEx<SpecialList.AppSimpleInfo>();

            SpecialList.AppSimpleInfo finder = new SpecialList.AppSimpleInfo();

            for(int n=0;n<listKSAppInfo.size();n++){

                SpecialList.AppSimpleInfo temp = listKSAppInfo.get(n);

                finder.strPackageName = temp.strPackageName;

                // A negative index means no collected app has this package name.
                int nIndex = Collections.binarySearch(listAppSimpleInfo, finder);

                // Entries in listKSAppInfo keep their table IDs and ID order; LoadKSFullInfo maps
                // them to the merged objects by package name. A missing app is merged as a copy.
                if(nIndex<0) {
                    SpecialList.AppSimpleInfo copy = new SpecialList.AppSimpleInfo();
                    copy.strAppName = temp.strAppName;
                    copy.strPackageName = temp.strPackageName;
                    listAppNoExist.add(copy);
                }
            }

            // The copies are appended after the search loop so that the list is not changed while
            // it is being binary-searched.
            for(SpecialList.AppSimpleInfo temp : listAppNoExist){
                listAppSimpleInfo.add(temp);
            }

            // Re-sorting brings equal package names next to each other, which the deduplication
            // below depends on.
            Collections.sort(listAppSimpleInfo, SpecialList.s_cmpAppSimpleInfoByPackageName);

            // Keeps the first object of each run of equal package names. For example, sorted
            // packages a, a, b yield a with nID 0 and b with nID 1, and the second a is dropped.
            for(SpecialList.AppSimpleInfo temp : listAppSimpleInfo){

                if(AlgoString.isEqual(temp.strPackageName, strLastOne)){
                    continue;
                }

                strLastOne = temp.strPackageName;

                // nID becomes the object's position in m_listAppInfo, replacing any earlier value;
                // m_listAppInfo stays sorted by package name with each name once.
                temp.nID = sl.m_listAppInfo.size();

                sl.m_listAppInfo.add(temp);
            }

            // fill
            strLastOne = null;

            // Sorting places duplicate paths next to each other, so the case-insensitive check
            // below keeps only the first record of each path.
            Collections.sort(listPathRecord, SpecialList.s_cmpPathRecordI);

            for(SpecialList.PathRecord pr : listPathRecord){

                if(AlgoString.isEqualIgnoreCase(pr.strPath, strLastOne)){
                    continue;
                }

                strLastOne = pr.strPath;

                // Each app of a kept record is swapped for the merged object with the same package
                // name, so path records share app instances; an app that is not found keeps its
                // own object.
                for(int n=0;n<pr.listApp.size();n++){

                    SpecialList.AppSimpleInfo temp = pr.listApp.get(n);

                    int nIndex = Collections.binarySearch(sl.m_listAppInfo, temp, SpecialList.s_cmpAppSimpleInfoByPackageName);

                    if(nIndex>=0){
                        pr.listApp.set(n, sl.m_listAppInfo.get(nIndex));
                    }
                }

                sl.m_listAppPath.add(pr);
            }


            /*** -----------------------------------------------------------------------------------
             * ------------------------------ 添加全特征库数据 --------------------------------------
             */

            db = SQLiteDatabase.openOrCreateDatabase(Common.FILE_ROOT+"ks_full_info.db", null);

            // The full-info database is opened a second time, this time for the three junk tables.
            if(db==null)
                return;

            try
            {
                db.beginTransaction();

                // The tables load in the order AD, CACHE, RESIDUE, and every row goes to
                // UpdateBlackTreeSet with that table's node type.
                LoadKSFullInfo(listKSAppInfo, db, sl, "SELECT dirs, desc, clean_type, app_info_id_list FROM AD", FileGarbageCommon.NODE_TYPE.OFFICIAL_AD);

                LoadKSFullInfo(listKSAppInfo, db, sl, "SELECT dirs, desc, clean_type, app_info_id_list FROM CACHE", FileGarbageCommon.NODE_TYPE.OFFICIAL_CACHE);

                LoadKSFullInfo(listKSAppInfo, db, sl, "SELECT dirs, desc, clean_type, app_info_id_list FROM RESIDUE", FileGarbageCommon.NODE_TYPE.OFFICIAL_RESIDUE);

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
                db.close();
            }

            // Reached only when every step above finished without an early return or an exception.
            sqlitehelper.setTransactionSuccessful();
        }
        finally
        {
            sqlitehelper.endTransaction();
        }

        Lg.e("#Debug# Add history info complete");

        // FILE_ROOT is placed on the white list in its transformed form.
        sl.m_listWhite.add(FileGarbageCommon.TransPath(Common.FILE_ROOT));

        // The collected app paths go into the black tree as well, with type OFFICIAL_RESIDUE and no description.
        for(SpecialList.PathRecord temp : sl.m_listAppPath){

            // These calls run after all full-info rows have been inserted and pass false for the
            // critical-data flag.
            SpecialList.UpdateBlackTreeSet(sl.m_listBlackTree, true, temp.strPath, null, temp.listApp, FileGarbageCommon.NODE_TYPE_OFFICIAL_RESIDUE, false);
        }


        Util.MakeSureExistPathAndNoExistFile(Common.FILE_ROOT+"SpecialList_Export.db");

        try{

            Context ctx = AppMain.GetApplication();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            // The last argument is true when the installed package's versionCode is at least
            // 33554691. Exceptions from the lookup or the dump are swallowed, and then no
            // completion dialog appears.
            SpecialList.DumpToDB(sl, Common.FILE_ROOT+"SpecialList_Export.db", pi.versionCode>=33554691);

            Util.SystemDialog("Generate Complete", null);

        }catch(Exception e){

        }

    }

    /**
     * Reads one junk table row by row and inserts each directory into a black tree of sl. listApp
     * must be the ID-sorted full-info app list, and sl.m_listAppInfo and sl.m_listAppPath must
     * already be filled and sorted as GenSpecialList leaves them.
     */
    private static void LoadKSFullInfo(
            ArrayListEx<SpecialList.AppSimpleInfo> listApp,
            SQLiteDatabase db,
            SpecialList sl,
            String strSQL,
            FileGarbageCommon.NODE_TYPE eNodeType)
    {
        Cursor cursor = null;

        try{

            SpecialList.AppSimpleInfo finder = new SpecialList.AppSimpleInfo();
            // finder is reused for every ID lookup; only its nID is set.
            cursor = db.rawQuery(strSQL, null); // 打开表

            int nIndexDir = cursor.getColumnIndex("dirs");
            int nIndexDesc = cursor.getColumnIndex("desc");
            int nIndexCleanType = cursor.getColumnIndex("clean_type");
            int nIndexIDList = cursor.getColumnIndex("app_info_id_list");

            while(cursor.moveToNext()){

                String strPath = cursor.getString(nIndexDir);
                String strDesc = cursor.getString(nIndexDesc);
                // clean_type 1 marks a row as non-critical; every other value, including 0, sets
                // the critical flag.
                boolean bCriticalData = cursor.getInt(nIndexCleanType)!=1;
                String strIDList = cursor.getString(nIndexIDList);

                // Strips one leading separator and appends a trailing one if it is missing, so
                // "/a/b" becomes "a/b/"; the other loaders apply the same rule so their paths
                // compare alike.
                if(strPath.startsWith(Common.FOLDER_FLAG)){
                    strPath = strPath.substring(1);
                }

                if(!strPath.endsWith(Common.FOLDER_FLAG)){
                    strPath = strPath + Common.FOLDER_FLAG;
                }

                TreeSetEx<SpecialList.BlackTreeNode> list = null;

                // "//" routes a path to the regular tree, and each occurrence is rewritten to
                // "/|", so "a//b/" becomes "a/|b/".
                if(strPath.contains("//")){

                    list = sl.m_listBlackTreeRegular;
                    strPath = strPath.replaceAll("//", "/|");

                }else{
                    list = sl.m_listBlackTree;
                }

                ArrayListEx<SpecialList.AppSimpleInfo> listSimpleInfo = null;

                // Apps of a path record that owns this directory take precedence over the row's
                // own ID list.
                int nIndex = FileGarbageCommon.BelongApp(sl.m_listAppPath, strPath);

                if(nIndex>=0){
                    listSimpleInfo = sl.m_listAppPath.get(nIndex).listApp;
                }

                // The ID list is used only when no path record supplied apps; if the record's list
                // exists but is empty, the apps found below are added into that same shared list.
                if((listSimpleInfo==null || listSimpleInfo.isEmpty()) && !AlgoString.isEmpty(strIDList)){

                    String[] arrID = strIDList.split(",");

                    for(String strID : arrID)
                    {
                        // For example, "12,40" looks up IDs 12 and 40; IDs missing from listApp
                        // are skipped, and a non-numeric entry throws out of the export.
                        finder.nID = Integer.parseInt(strID);

                        nIndex = Collections.binarySearch(listApp, finder, SpecialList.s_cmpAppSimpleInfoByID);

                        if(nIndex>=0){

                            if(listSimpleInfo==null){
                                listSimpleInfo = new ArrayListEx<SpecialList.AppSimpleInfo>();
                            }

                            SpecialList.AppSimpleInfo app = listApp.get(nIndex);
                            // The table's app object is replaced by the merged object with the
                            // same package name when one exists, so tree nodes share instances
                            // with m_listAppInfo.
                            int nAppIndex = Collections.binarySearch(sl.m_listAppInfo, app, SpecialList.s_cmpAppSimpleInfoByPackageName);
                            listSimpleInfo.add(nAppIndex>=0 ? sl.m_listAppInfo.get(nAppIndex) : app);
                        }
                    }
                }

                // listSimpleInfo can still be null here when neither source produced an app.
                SpecialList.UpdateBlackTreeSet(list, true, strPath, strDesc, listSimpleInfo, eNodeType.toInteger(), bCriticalData);
            }

        }finally{

            // The cursor is closed even when parsing throws; the database stays open because the
            // caller owns it.
            if(cursor!=null){
                cursor.close();
            }
        }
    }

    /**
     * Reads softdetail rows into caller-owned lists: each row adds its app entries to listAppInfo
     * and one PathRecord to listPath. Returns false only for a null handle; errors inside
     * propagate after the cursor and database are closed.
     */
    private static boolean LoadOtherAppInfoDB(
            String strPathFileName,
            ArrayListEx<SpecialList.AppSimpleInfo> listAppInfo,
            ArrayListEx<SpecialList.PathRecord> listPath)
    {
        boolean bRet = false;

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(strPathFileName, null);

        if(db!=null)
        {
            // The reads run in a transaction that is marked successful only after the cursor loop
            // completes.
            db.beginTransaction();

            Cursor cursor = null;

            try{

                try{

                    cursor = db.rawQuery("SELECT softChinesename, apkname, filepath FROM softdetail", null); // 打开表

                    int nIndexSoftName = cursor.getColumnIndex("softChinesename");
                    int nIndexPackageName = cursor.getColumnIndex("apkname");
                    int nIndexFilePath = cursor.getColumnIndex("filepath");

                    while(cursor.moveToNext()){

                        String strAppName = cursor.getString(nIndexSoftName);
                        String strPackageName = cursor.getString(nIndexPackageName);
                        String strPath = cursor.getString(nIndexFilePath);

                        if(strPath.startsWith(Common.FOLDER_FLAG)){
                            strPath = strPath.substring(1);
                        }

                        if(!strPath.endsWith(Common.FOLDER_FLAG)){
                            strPath = strPath + Common.FOLDER_FLAG;
                        }

                        // A package field may join several packages with '+'. For example,
                        // "com.a+com.b" becomes two entries that share the row's app name, both
                        // linked to one path record.
                        if(strPackageName.contains("+")){

                            SpecialList.PathRecord pr = new SpecialList.PathRecord();

                            pr.strPath = strPath;
                            pr.listApp = new ArrayListEx<SpecialList.AppSimpleInfo>();

                            // '+' is escaped because split takes a regular expression.
                            String[] arrPackageName = strPackageName.split("\\+");

                            for(String strTemp : arrPackageName)
                            {
                                SpecialList.AppSimpleInfo info = new SpecialList.AppSimpleInfo();

                                info.strAppName = strAppName;
                                info.strPackageName = strTemp;

                                listAppInfo.add(info);

                                pr.listApp.add(info);
                            }

                            listPath.add(pr);

                        }else{

                            // A single package yields one app entry and a one-app path record, and
                            // the same object is stored in both lists.
                            SpecialList.AppSimpleInfo info = new SpecialList.AppSimpleInfo();

                            info.strAppName = strAppName;
                            info.strPackageName = strPackageName;

                            listAppInfo.add(info);

                            SpecialList.PathRecord pr = new SpecialList.PathRecord();

                            pr.strPath = strPath;
                            pr.listApp = new ArrayListEx<SpecialList.AppSimpleInfo>();

                            pr.listApp.add(info);

                            listPath.add(pr);
                        }

                    }

                }finally{

                    if(cursor!=null){
                        cursor.close();
                    }

                }

                // Set only after the cursor has been fully read and closed.
                bRet = true;
                db.setTransactionSuccessful();

            }finally{
                db.endTransaction();
                db.close();
            }
        }

        return bRet;
    }

    /**
     * Follows the same open, transaction and close pattern as LoadOtherAppInfoDB, but reads only
     * the dirs column of path_dir_ and appends each normalized directory to listCache. It returns
     * false only for a null handle, and query errors propagate.
     */
    private static boolean LoadCacheDB(String strPathFileName, ArrayListEx<String> listCache){

        boolean bRet = false;

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(strPathFileName, null);

        if(db!=null)
        {
            db.beginTransaction();

            Cursor cursor = null;

            try{

                try{

                    cursor = db.rawQuery("SELECT dirs FROM path_dir_", null); // 打开表

                    int nIndexDir = cursor.getColumnIndex("dirs");

                    while(cursor.moveToNext()){

                        String strPath = cursor.getString(nIndexDir);

                        if(strPath.startsWith(Common.FOLDER_FLAG)){
                            strPath = strPath.substring(1);
                        }

                        if(!strPath.endsWith(Common.FOLDER_FLAG)){
                            strPath = strPath + Common.FOLDER_FLAG;
                        }

                        listCache.add(strPath);
                    }

                }finally{

                    if(cursor!=null){
                        cursor.close();
                    }

                }

                bRet = true;
                db.setTransactionSuccessful();

            }finally{
                db.endTransaction();
                db.close();
            }
        }

        return bRet;
    }
}
