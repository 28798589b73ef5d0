/*
 * Stores junk rules in the SQLite table junks and rebuilds them, with their linked apps and
 * verification entries, from rows. Writes use one compiled statement that is reused for every
 * entity: bindParams fills the 18 columns both writes share, and create or update then binds
 * placeholder 19 (create_at or the row id). Linked apps are saved through JSAppDao before each
 * junk row. Their ids are kept as a comma-joined string in app_ids, which list turns back into
 * JSAppInfo objects. The verified column holds cleaner id and junk type pairs, written by
 * transfVerified and read by convertVerified.
 */
package com.lorsalix.backuphelper.Cleaner.Tools.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSJunkDao extends Dao<JSJunkInfo>{

    /**
     * Schema of junks. id is assigned by AUTOINCREMENT, and path is the only required text column.
     * is_valid and is_regex hold INT_BOOLEAN_TRUE or INT_BOOLEAN_FALSE. Running it against an
     * existing table does nothing.
     */
    public static final String SQL_CREATE_TABLE_IF_NOT_EXISTS = new StringBuilder(1500)
            .append("CREATE TABLE IF NOT EXISTS junks(")
            .append(" id INTEGER  PRIMARY KEY AUTOINCREMENT")
            .append(", junk_type INTEGER NOT NULL")
            .append(", file_type INTEGER")
            .append(", data_type INTEGER")
            .append(", clean_type INTEGER")
            .append(", path TEXT NOT NULL")
            .append(", match_path TEXT")
            .append(", js_path TEXT")
            .append(", name TEXT")
            .append(", description TEXT")
            .append(", comment TEXT")
            .append(", is_valid INTEGER")
            .append(", flags INTEGER")
            .append(", correct_junk_type INTEGER")
            .append(", is_regex INTEGER")
            .append(", frm INTEGER")
            .append(", verified TEXT")
            .append(", app_ids TEXT")
            .append(",update_at INTEGER")
            .append(", create_at INTEGER")
            .append(")")
            .toString();

    /**
     * The trailing space lets remove append its WHERE clause directly.
     */
    private static final String SQL_DELETE = "DELETE FROM junks ";

    /**
     * Leaves out id so the database assigns it. The 19 placeholders follow the column order: 1 to
     * 18 are filled by bindParams and 19 (create_at) by create.
     */
    private static final String SQL_INSERT = new StringBuilder(128)
            .append("INSERT INTO junks(")
            .append("junk_type, file_type, data_type, clean_type, path, match_path, js_path, name, description, comment, is_valid, flags, correct_junk_type, is_regex, frm, verified, app_ids, update_at, create_at")
            .append(") VALUES(")
            .append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?")
            .append(")")
            .toString();


    /**
     * Ends with a space after the table name, so list can append a caller's clause such as " WHERE
     * path=?". list reads columns by name, so their order here does not matter.
     */
    private static final String SQL_SELECT_ALL = new StringBuilder(128)
            .append("SELECT id, junk_type, file_type, data_type, clean_type, path, match_path, js_path, name, description, comment, is_valid, flags, correct_junk_type, is_regex, frm, verified, app_ids, update_at, create_at ")
            .append("FROM junks ")
            .toString();

    /**
     * Sets the same 18 columns as bindParams, in the same order, so placeholders 1 to 18 line up.
     * create_at is never touched, and placeholder 19 is the row id.
     */
    private static final String SQL_UPDATE = new StringBuilder(128)
            .append("UPDATE junks ")
            .append("SET junk_type=?, file_type=?, data_type=?, clean_type=?, path=?, match_path=?, js_path=?, name=?, description=?, comment=?, is_valid=?, flags=?, correct_junk_type=?, is_regex=?, frm=?, verified=?, app_ids=?, update_at=? ")
            .append("WHERE id=?")
            .toString();

    /**
     * Supplies the database and the JSAppDao used to store linked apps.
     */
    private JSSQLiteHelper helper;

    JSJunkDao(JSSQLiteHelper helper){ this.helper = helper; }

    @Override protected void createTableIfNotExist(SQLiteDatabase db) { db.execSQL(SQL_CREATE_TABLE_IF_NOT_EXISTS); }

    /**
     * Inserts the entities whose path has no row yet and returns how many rows were inserted or
     * revived. A null or empty collection returns 0 without touching the database.
     */
    @Override
    public int create(Collection<JSJunkInfo> entities) {

        if(null == entities ||  0 ==entities.size()){
            return 0;
        }

        int affectRowCount = 0;

        SQLiteDatabase db = helper.getTransactionDatabase();
        // Compiled once and rebound for every new entity.
        SQLiteStatement statement = db.compileStatement(SQL_INSERT);
        try {

            JSAppDao appDao = this.helper.getJSAppDao();

            for(JSJunkInfo junkInfo : entities){

                JSAppInfo[] apps = junkInfo.apps;
                // Each linked app is created, or updated when create reports false, before the
                // junk row is written. bindParams stores the app ids in app_ids, and list throws
                // if an id there has no app row.
                if(null != apps && 0 < apps.length){
                    for(JSAppInfo app : apps) {
                        if (!appDao.create(app)) {
                            appDao.update(app);
                        }
                    }
                }


                // 检查是否已经存在相同路径的数据  存在则跳过(无效的置为有效)  不存在再创建新的
                JSJunkInfo existJunkInfo = findSelf(junkInfo);
                // A matching row counts only when it was invalid and is revived through the
                // inherited single-entity update. A valid match is skipped: it is not counted and
                // its id is not copied onto the entity. Example: three entities, one with a new
                // path, one matching an invalid row and one matching a valid row, return 2.
                if(null != existJunkInfo){
                    if(!existJunkInfo.isValid){
                        existJunkInfo.isValid = true;
                        update(existJunkInfo);
                        affectRowCount++;
                    }

                    continue;
                }


                bindParams(junkInfo, statement);
                // bindParams fills 1 to 18, so create_at goes into the last placeholder, 19.
                statement.bindLong(19, junkInfo.createAt);
                long junkRowId = statement.executeInsert();

                // executeInsert returns -1 when the row could not be inserted. The throw then
                // stops the loop, so the rest of the collection is not processed.
                if(-1 == junkRowId){
                    throw new IllegalStateException(String.format("The JSJunkInfo:%s be created failed.", junkInfo.toString()));
                }

                ++affectRowCount;
                // Stores the new row id back on the entity, so a later update can target its row.
                junkInfo.id = junkRowId;
            }
        } finally {
            // Closes the statement even when an insert or app write throws.
            if(null != statement) statement.close();
        }
        return affectRowCount;
    }

    /**
     * Looks up rows by exact path through list, which also loads their apps. With several matches,
     * the first row the query returns is used.
     */
    private JSJunkInfo findSelf(JSJunkInfo junkInfo) {
        String path = junkInfo.path;
        List<JSJunkInfo> list = list(" WHERE path=?", new String[]{path});
        return 0 == list.size() ? null : list.get(0);
    }

    /**
     * Rewrites each entity's row by id and counts one per entity processed, whether or not a row
     * with that id exists. Null or empty input returns 0.
     */
    @Override
    public int update(Collection<JSJunkInfo> entities) {
        if(null == entities || 0 == entities.size()){
            return 0;
        }

        int affectRowCount = 0;

        SQLiteDatabase db = helper.getTransactionDatabase();
        SQLiteStatement statement = db.compileStatement(SQL_UPDATE);
        try{

            JSAppDao appDao = this.helper.getJSAppDao();

            for(JSJunkInfo junkInfo : entities){

                JSAppInfo[] apps = junkInfo.apps;
                if(null != apps && 0 < apps.length){
                    for(int i = 0; i < apps.length; ++i){
                        JSAppInfo appInfo = apps[i];
                        boolean success;
                        // Apps with a positive id are treated as already stored and updated; all
                        // others are created. Unlike create, a failed app write throws instead of
                        // falling back.
                        if(0 < appInfo.id){
                            success = appDao.update(appInfo);
                        }else{
                            success = appDao.create(appInfo);
                        }

                        if(!success){
                            throw new IllegalStateException(String.format("Update Or Create JSAppInfo failed. %s", appInfo.toString()));
                        }
                    }
                }

                // bindParams returns 18, so the id lands in placeholder 19, matching WHERE id=? in
                // SQL_UPDATE.
                int lastIndex = bindParams(junkInfo, statement);

                statement.bindLong(lastIndex + 1, junkInfo.id);

                statement.executeUpdateDelete();

                ++affectRowCount;
            }

        }finally {
            if(null != statement) statement.close();
        }
        return affectRowCount;
    }

    /**
     * Deletes every listed id with one statement built from the ids. For example, ids 4 and 9 give
     * " WHERE id in(4,9)".
     */
    @Override
    public int remove(Collection<JSJunkInfo> entities) {
        int affectRowCount = 0;

        StringBuilder builder = new StringBuilder(32);
        for (JSJunkInfo junkInfo : entities) {
            builder.append(Long.toString(junkInfo.id)).append(",");
        }

        // Drops the trailing comma left by the loop.
        String ids = builder.substring(0, builder.length() - 1);

        String sql = new StringBuilder(64)
                .append(SQL_DELETE)
                .append(" WHERE id in(").append(ids).append(")")
                .toString();

        SQLiteDatabase db = helper.getTransactionDatabase();
        SQLiteStatement statement = null;

        try{
            statement = db.compileStatement(sql);
            statement.executeUpdateDelete();
        }finally {
            if(null != statement) statement.close();
        }

        return affectRowCount;
    }

    /**
     * Runs SQL_SELECT_ALL with the where text appended verbatim, so that text must carry its own
     * WHERE keyword; whereArgs bind its ? placeholders. Each row becomes a JSJunkInfo whose app
     * ids are resolved to full JSAppInfo objects.
     */
    @Override
    public List<JSJunkInfo> list(String where, String[] whereArgs) {

        String sql;
        if(null == where){
            sql = SQL_SELECT_ALL;
        }else{
            sql = new StringBuilder(128)
                    .append(SQL_SELECT_ALL)
                    .append(where)
                    .toString();
        }

        SQLiteDatabase db = helper.getTransactionDatabase();
        Cursor cursor = db.rawQuery(sql, whereArgs);

        ArrayList<JSJunkInfo> list;

        try{

            // A null cursor or zero rows gives an empty list, and the finally block still closes
            // the cursor.
            int cursorCount = null == cursor ? 0 : cursor.getCount();
            if(0 == cursorCount){
                list = new ArrayList<>(0);
                return list;
            }

            list = new ArrayList<>(cursorCount);


            // Column positions are looked up once by name; getColumnIndexOrThrow throws if a
            // column is missing.
            int idIndex             =   cursor.getColumnIndexOrThrow("id");
            int junkTypeIndex       =   cursor.getColumnIndexOrThrow("junk_type");
            int fileTypeIndex       =   cursor.getColumnIndexOrThrow("file_type");
            int dataTypeIndex       =   cursor.getColumnIndexOrThrow("data_type");
            int cleanTypeIndex      =   cursor.getColumnIndexOrThrow("clean_type");
            int pathIndex           =   cursor.getColumnIndexOrThrow("path");
            int matchPathIndex      =   cursor.getColumnIndexOrThrow("match_path");
            int jsPathIndex         =   cursor.getColumnIndexOrThrow("js_path");
            int nameIndex           =   cursor.getColumnIndexOrThrow("name");
            int descriptionIndex    =   cursor.getColumnIndexOrThrow("description");
            int commentIndex        =   cursor.getColumnIndexOrThrow("comment");
            int isValidIndex        =   cursor.getColumnIndexOrThrow("is_valid");
            int flagsIndex          =   cursor.getColumnIndexOrThrow("flags");
            int correctJunkTypeIndex = cursor.getColumnIndexOrThrow("correct_junk_type");
            int isRegexIndex        =   cursor.getColumnIndexOrThrow("is_regex");
            int fromIndex           =   cursor.getColumnIndexOrThrow("frm");
            int verifiedIndex       =   cursor.getColumnIndexOrThrow("verified");
            int appIdIndex          =   cursor.getColumnIndexOrThrow("app_ids");
            int createAtIndex       =   cursor.getColumnIndexOrThrow("create_at");
            int updateAtIndex       =   cursor.getColumnIndexOrThrow("update_at");

            // Cache for this call, keyed by app id, so an app shared by many rows is read from
            // JSAppDao only once.
            SparseArray<JSAppInfo> appInfoSparseArray = new SparseArray<>(cursorCount);
            JSAppDao appDao = this.helper.getJSAppDao();

            while(cursor.moveToNext()){

                long    id =                cursor.getLong(idIndex);
                int     junkType =          cursor.getInt(junkTypeIndex);
                int     fileType =          cursor.getInt(fileTypeIndex);
                int     dataType =          cursor.getInt(dataTypeIndex);
                int     cleanType =         cursor.getInt(cleanTypeIndex);
                String  path =              cursor.getString(pathIndex);
                String  matchPath =         cursor.getString(matchPathIndex);
                String  jsPath =            cursor.getString(jsPathIndex);
                String  name =              cursor.getString(nameIndex);
                String  description =       cursor.getString(descriptionIndex);
                String  comment =           cursor.getString(commentIndex);
                // Any stored value other than INT_BOOLEAN_TRUE reads as false.
                boolean isValid =           JSJunkInfo.INT_BOOLEAN_TRUE == cursor.getInt(isValidIndex);
                int     flags =             cursor.getInt(flagsIndex);
                int     correctJunkType =   cursor.getInt(correctJunkTypeIndex);
                boolean isRegex =           JSJunkInfo.INT_BOOLEAN_TRUE == cursor.getInt(isRegexIndex);
                int     from =              cursor.getInt(fromIndex);
                String  verified =          cursor.getString(verifiedIndex);
                String  appIds =            cursor.getString(appIdIndex);
                long createAt =             cursor.getLong(createAtIndex);
                long updateAt =             cursor.getLong(updateAtIndex);

                JSJunkInfo junkInfo = new JSJunkInfo(id);
                junkInfo.junkType = junkType;
                junkInfo.fileType = fileType;
                junkInfo.dataType = dataType;
                junkInfo.cleanType = cleanType;
                junkInfo.path = path;
                junkInfo.matchPath = matchPath;
                junkInfo.jsPath = jsPath;
                junkInfo.name = name;
                junkInfo.description = description;
                junkInfo.comment = comment;
                junkInfo.isValid = isValid;
                junkInfo.flags = flags;
                junkInfo.correctJunkType = correctJunkType;
                junkInfo.isRegex = isRegex;
                junkInfo.from = from;
                junkInfo.verified = convertVerified(verified);
                junkInfo.createAt = createAt;
                junkInfo.updateAt = updateAt;

                // An empty or NULL app_ids leaves apps null rather than an empty array.
                if(null != appIds && 0 < appIds.length()){

                    String[] strs = JSUtils.PATTERN_COMMA.split(appIds);
                    final int appLength = null == strs ? 0 : strs.length;
                    if(0 < appLength){

                        ArrayList<JSAppInfo> appList = new ArrayList<>(appLength);

                        for(int i = 0; i < appLength; ++i){
                            // Each piece must be a decimal int, or parseInt throws
                            // NumberFormatException. An id with no app row throws
                            // IllegalStateException. Either way, one bad row fails the whole list
                            // call.
                            int value = Integer.parseInt(strs[i]);
                            JSAppInfo appInfo = appInfoSparseArray.get(value);
                            if(null == appInfo){
                                appInfo = appDao.findById(value);
                                if(null == appInfo){
                                    throw new IllegalStateException(String.format("Can not found app, appId:%d, JSJunkInfo:%s", value, junkInfo.toString()));
                                }
                                appInfoSparseArray.put(value, appInfo);
                            }

                            appList.add(appInfo);
                        }

                        junkInfo.apps = appList.toArray(new JSAppInfo[appList.size()]);
                    }
                }

                list.add(junkInfo);
            }

            list.trimToSize();

        }finally {
            if(null != cursor && !cursor.isClosed()){
                cursor.close();
            }
        }

        return list;
    }


    /**
     * Binds placeholders 1 to 18, shared by SQL_INSERT and SQL_UPDATE, and returns the last index
     * used so callers can bind the next one. path must not be null, because bindString rejects
     * null, which fits its NOT NULL column. The other nullable strings are stored as empty
     * strings, so list gives them back as "" rather than null.
     */
    private static int bindParams(JSJunkInfo junkInfo, SQLiteStatement statement) {
        statement.bindLong(1, junkInfo.junkType);
        statement.bindLong(2, junkInfo.fileType);
        statement.bindLong(3, junkInfo.dataType);
        statement.bindLong(4, junkInfo.cleanType);
        statement.bindString(5, junkInfo.path);

        statement.bindString(6, null == junkInfo.matchPath ? "" : junkInfo.matchPath);
        statement.bindString(7, null == junkInfo.jsPath ? "" : junkInfo.jsPath);

        statement.bindString(8, null == junkInfo.name ? "" : junkInfo.name);
        statement.bindString(9, null == junkInfo.description ? "" : junkInfo.description);
        statement.bindString(10, null == junkInfo.comment ? "" : junkInfo.comment);
        statement.bindLong(11, junkInfo.isValid ? JSJunkInfo.INT_BOOLEAN_TRUE : JSJunkInfo.INT_BOOLEAN_FALSE);
        statement.bindLong(12, junkInfo.flags);
        statement.bindLong(13, junkInfo.correctJunkType);
        statement.bindLong(14, junkInfo.isRegex ? JSJunkInfo.INT_BOOLEAN_TRUE : JSJunkInfo.INT_BOOLEAN_FALSE);
        statement.bindLong(15, junkInfo.from);
        statement.bindString(16, transfVerified(junkInfo));
        statement.bindString(17, transfAppId(junkInfo));
        statement.bindLong(18, junkInfo.updateAt);

        return 18;
    }

   /**
    * Joins app ids with commas: apps with ids 3 and 7 give "3,7", and null or empty apps give "".
    * list parses each piece with parseInt, so the ids must fit in an int.
    */
   public static String transfAppId(JSJunkInfo junkInfo) {
        String appIds = "";
        JSAppInfo[] apps = junkInfo.apps;
        if(null != apps && apps.length > 0){
            StringBuilder builder = new StringBuilder(apps.length << 3);
            for(JSAppInfo appInfo : apps){
                builder.append(Long.toString(appInfo.id)).append(",");
            }

            appIds = builder.substring(0, builder.length() - 1);
        }
        return appIds;
    }

   /**
    * Writes each entry as cleaner id, a colon and junk type, joined by commas. For example,
    * cleaner 5 with type 2 and cleaner 8 with type 1 give "5:2,8:1"; null or empty gives "". Every
    * entry needs a non-null cleanerInfo.
    */
   public static String transfVerified(JSJunkInfo junkInfo) {

        JSVerifiedInfo[] verifiedArray = junkInfo.verified;
        int verifiedCount = null == verifiedArray ? 0 : verifiedArray.length;
        String verifyIds = "";
        if(0 < verifiedCount){
            StringBuilder builder = new StringBuilder(16);
            for(JSVerifiedInfo verifiedInfo : verifiedArray){
                builder.append(verifiedInfo.cleanerInfo.id).append(":").append(verifiedInfo.junkType).append(",");
            }

            verifyIds = builder.substring(0, builder.length() - 1);
        }

        return verifyIds;
    }

   /**
    * Parses the verified column back into entries that hold only a cleaner id and a junk type.
    * Null or blank input gives JSVerifiedInfo.EMPTY_ARRAY.
    */
   public static JSVerifiedInfo[] convertVerified(String value) {
        JSVerifiedInfo[] verifiedInfoArray;

        if(null == value || 0 == value.trim().length()){
            verifiedInfoArray = JSVerifiedInfo.EMPTY_ARRAY;
            return verifiedInfoArray;
        }

        String[] ids = JSUtils.PATTERN_COMMA.split(value);
        int idsLength = null == ids ? 0 : ids.length;


        if(0 == idsLength){
            verifiedInfoArray = JSVerifiedInfo.EMPTY_ARRAY;
        }else{

            verifiedInfoArray = new JSVerifiedInfo[idsLength];

            int index = 0;
            for(int i = 0; i < idsLength; ++i){
                String id = ids[i];

                String[] pair = JSUtils.PATTERN_PAIR.split(id);
                int pairsLength = null == pair ? 0 : pair.length;


                // Pieces that do not split into exactly two parts are skipped, and the array is
                // then cut down to the entries kept. For example, three pieces with one skipped
                // give length 2. A part that is not a number throws NumberFormatException.
                if(pairsLength != 2){
                    continue;
                }

                long cleanerId = Long.parseLong(pair[0]);
                int junkType = Integer.parseInt(pair[1]);

                JSVerifiedInfo verifiedInfo = new JSVerifiedInfo();
                // Only the id is set on this JSCleanerInfo; its other fields keep their defaults.
                JSCleanerInfo cleanerInfo = new JSCleanerInfo();
                cleanerInfo.id = cleanerId;
                verifiedInfo.cleanerInfo = cleanerInfo;
                verifiedInfo.junkType = junkType;

                verifiedInfoArray[index++] = verifiedInfo;
            }

            if(index < verifiedInfoArray.length){

                JSVerifiedInfo[] temp = new JSVerifiedInfo[index];

                System.arraycopy(verifiedInfoArray, 0, temp, 0, index);
                verifiedInfoArray = temp;
            }
        }

        return verifiedInfoArray;
    }



}
