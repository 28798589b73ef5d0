/*
 * Stores junk entries in the SQLite table junks and links each entry to app rows kept by
 * JSAppTable, with the links held as a comma-separated list of app ids in the app_ids column.
 * Reads go through list, which maps each cursor row to a JSJunkInfo and resolves its app ids into
 * JSAppInfo objects, caching each app looked up during that one query. Writes go through create
 * and update, which run in one transaction per batch, first store or resolve the entry's apps so
 * they have ids, then bind the entry's fields with bindParams. create skips an entry whose app ids
 * and path already match a stored row, and revives that row instead when it is marked not valid.
 */
package com.lorsalix.backuphelper.Cleaner.Tools.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSUtils;

import java.util.ArrayList;
import java.util.List;

public class JSJunkTable
{
    /**
     * 1-based positions of the ? placeholders in SQL_INSERT; positions 1 to 13 also match
     * SQL_UPDATE, which binds id at 14 where the insert binds create_at.
     */
    private static final int INSERT_OR_UPDATE_INDEX_JUNK_TYPE = 1;
    private static final int INSERT_OR_UPDATE_INDEX_FILE_TYPE = 2;
    private static final int INSERT_OR_UPDATE_INDEX_DATA_TYPE = 3;
    private static final int INSERT_OR_UPDATE_INDEX_CLEAN_TYPE = 4;
    private static final int INSERT_OR_UPDATE_INDEX_PATH = 5;
    private static final int INSERT_OR_UPDATE_INDEX_NAME = 6;
    private static final int INSERT_OR_UPDATE_INDEX_DESCRIPTION = 7;
    private static final int INSERT_OR_UPDATE_INDEX_COMMENT = 8;
    private static final int INSERT_OR_UPDATE_INDEX_IS_VALID = 9;
    private static final int INSERT_OR_UPDATE_INDEX_FLAGS = 10;
    private static final int INSERT_OR_UPDATE_INDEX_CORRECT_JUNK_TYPE = 11;
    private static final int INSERT_OR_UPDATE_INDEX_APP_IDS = 12;
    private static final int INSERT_OR_UPDATE_INDEX_UPDATE_AT = 13;
    private static final int INSERT_OR_UPDATE_INDEX_CREATE_AT = 14;
	
	// create
    public static final String SQL_CREATE_TABLE_IF_NOT_EXISTS =
        "CREATE TABLE IF NOT EXISTS junks( id INTEGER  PRIMARY KEY AUTOINCREMENT, " +
        "junk_type INTEGER NOT NULL, " +
        "file_type INTEGER, " +
        "data_type INTEGER, " +
        "clean_type INTEGER, " +
        "path TEXT NOT NULL, " +
        "name TEXT, " +
        "description TEXT, " +
        "comment TEXT, " +
        "is_valid INTEGER, " +
        "flags INTEGER, " +
        "correct_junk_type INTEGER, " +
        "app_ids TEXT," +
        "update_at INTEGER, "+
        "create_at INTEGER)";
	
    private final static String SQL_INSERT =
        "INSERT INTO junks(junk_type, file_type, data_type, clean_type, " +
        "path, name, description, comment, is_valid, flags, correct_junk_type, app_ids, update_at, create_at)" +
        " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
    private final static String SQL_UPDATE =
        "UPDATE junks SET junk_type=?, file_type=?, data_type=?, clean_type=?, " +
        "path=?, name=?, description=?, comment=?, is_valid=?, flags=?, correct_junk_type=?, app_ids=?, update_at=?" +
        " WHERE id=?";
	
	private final static String SQL_SELECT_ALL = 
	    "SELECT id, junk_type, file_type, data_type, clean_type, path, name, " +
	    "description, comment, is_valid, flags, correct_junk_type, app_ids, update_at, create_at " +
	    "FROM junks ";
	
	private static final String TAG = "Table";
	private SQLiteOpenHelper helper;
	private JSAppTable appTable;

    /**
     * The helper supplies every database handle; the JSAppTable made here is shared by reads and
     * writes and is always given the database to use.
     */
    public JSJunkTable(SQLiteOpenHelper helper) {
        this.helper = helper;
        appTable = new JSAppTable();
    }

    public List<JSAppInfo> listAllApps() {
        return appTable.listAll(helper.getReadableDatabase());
    }

    public List<JSJunkInfo> listAll() {
        // Only rows whose is_valid column is 1 are returned; the three methods below add a
        // junk_type filter of 1, 2 or 3.
        String sql = new StringBuilder(SQL_SELECT_ALL).append(" WHERE is_valid=?").toString();
        String[] args = {Integer.toString(1)};
        return list(sql, args);
    }

    public List<JSJunkInfo> listAd() {
        String sql = new StringBuilder(SQL_SELECT_ALL).append(" WHERE is_valid=? AND junk_type=?").toString();
        String[] args = {Integer.toString(1), Integer.toString(1)};
        return list(sql, args);
    }

    public List<JSJunkInfo> listCache() {
        String sql = new StringBuilder(SQL_SELECT_ALL).append(" WHERE is_valid=? AND junk_type=?").toString();
        String[] args = {Integer.toString(1), Integer.toString(2)};
        return list(sql, args);
    }

    public List<JSJunkInfo> listExtData() {
        String sql = new StringBuilder(SQL_SELECT_ALL).append(" WHERE is_valid=? AND junk_type=?").toString();
        String[] args = {Integer.toString(1), Integer.toString(3)};
        return list(sql, args);
    }

    /**
     * Runs the query on the readable database and turns each row into a JSJunkInfo, so every
     * caller's SQL must select all columns named below or getColumnIndexOrThrow throws. Returns an
     * empty list on no rows. A stored app id that cannot be found throws IllegalStateException,
     * and a token that is not an integer throws NumberFormatException. The cursor is closed in
     * every case.
     */
    private List<JSJunkInfo> list(String sql, String[] args) {
        ArrayList<JSJunkInfo> re;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            int size = 0;
            if (null != cursor) {
                size = cursor.getCount();
            }
            if (0 == size) {
                re = new ArrayList<>(0);
                return re;
            }
            re = new ArrayList<>(size);
            int cId = cursor.getColumnIndexOrThrow("id");
            int cJunkType = cursor.getColumnIndexOrThrow("junk_type");
            int cFileType = cursor.getColumnIndexOrThrow("file_type");
            int cDataType = cursor.getColumnIndexOrThrow("data_type");
            int cCleanType = cursor.getColumnIndexOrThrow("clean_type");
            int cPath = cursor.getColumnIndexOrThrow("path");
            int cName = cursor.getColumnIndexOrThrow("name");
            int cDescription = cursor.getColumnIndexOrThrow("description");
            int cComment = cursor.getColumnIndexOrThrow("comment");
            int cIsValid = cursor.getColumnIndexOrThrow("is_valid");
            int cFlags = cursor.getColumnIndexOrThrow("flags");
            int cCorrectJunkType = cursor.getColumnIndexOrThrow("correct_junk_type");
            int cAppIds = cursor.getColumnIndexOrThrow("app_ids");
            int cCreateAt = cursor.getColumnIndexOrThrow("create_at");
            int cUpdateAt = cursor.getColumnIndexOrThrow("update_at");
            // Per-call cache from app id to JSAppInfo, so rows sharing an app query the app table
            // only once; for example, app_ids "3,7" on one row and "7" on the next looks up app 7
            // a single time.
            SparseArray<JSAppInfo> appMap = new SparseArray<>(size);
            JSAppTable appTable = this.appTable;
            while(cursor.moveToNext()) {
                // 数据字段
                long id = cursor.getLong(cId);
                int junkType = cursor.getInt(cJunkType);
                int fileType = cursor.getInt(cFileType);
                int dataType = cursor.getInt(cDataType);
                int cleanType = cursor.getInt(cCleanType);
                String path = cursor.getString(cPath);
                String name = cursor.getString(cName);
                String description = cursor.getString(cDescription);
                String comment = cursor.getString(cComment);
                boolean isValid = (1==cursor.getInt(cIsValid));
                int flags = cursor.getInt(cFlags);
                int correctJunkType = cursor.getInt(cCorrectJunkType);
                String appIds = cursor.getString(cAppIds);
                long createAt = cursor.getLong(cCreateAt);
                long updateAt = cursor.getLong(cUpdateAt);

                JSJunkInfo junkInfo = new JSJunkInfo(id);
                junkInfo.junkType = junkType;
                junkInfo.fileType = fileType;
                junkInfo.dataType = dataType;
                junkInfo.cleanType = cleanType;
                junkInfo.path = path;
                junkInfo.name = name;
                junkInfo.description = description;
                junkInfo.comment = comment;
                junkInfo.isValid = isValid;
                junkInfo.flags = flags;
                junkInfo.correctJunkType = correctJunkType;
                junkInfo.createAt = createAt;
                junkInfo.updateAt = updateAt;

                // 关联数据app_ids
                if (null != appIds && appIds.length() > 0) {

                    // Splits with the same separator that transfAppId writes, so "3,7" yields the
                    // ids 3 and 7 in stored order.
                    String[] arrAppIds = JSUtils.PATTERN_COMMA.split(appIds);
                    int lenArrayId = null == arrAppIds ? 0 : arrAppIds.length;
                    if (lenArrayId > 0) {
                        ArrayList<JSAppInfo> apps = new ArrayList<>(lenArrayId);
                        for (int i = 0; i < lenArrayId; ++i) {
                            int appId = Integer.parseInt(arrAppIds[i]);
                            JSAppInfo appInfo = appMap.get(appId);
                            if (null == appInfo) {
                                appInfo = appTable.findById(db, appId);
                                if (null == appInfo) {
                                    throw new IllegalStateException(String.format("Can not found app, " +
                                        "appId:%d, JSJunkInfo:%s", appId, junkInfo.toString()));
                                }
                                if (null != appInfo) {
                                    appMap.put(appId, appInfo);
                                }
                            }
                            if (null != appInfo) {
                                apps.add(appInfo);
                            }
                        }

                        junkInfo.apps = apps.toArray(new JSAppInfo[apps.size()]);
                    }
                }

                re.add(junkInfo);
            }
            // Capacity was sized from getCount, so this drops any spare slots.
            re.trimToSize();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return re;
    }

    /**
     * Returns true only when the entry was inserted or revived; an entry that already exists and
     * is valid counts 0, so this returns false for it.
     */
    public boolean create(JSJunkInfo junkInfo) {
	    List<JSJunkInfo> list = new ArrayList<>(1);
	    list.add(junkInfo);
        return 1 == create(list);
    }

    /**
     * Inserts a batch inside one transaction and returns how many entries were inserted or
     * revived; any exception leaves the transaction unmarked, so endTransaction rolls back the
     * whole batch. The statement is compiled once and rebound for each entry.
     */
    public int create(List<JSJunkInfo> junkList) {
        if (null == junkList || 0 == junkList.size()) {
            return 0;
        }
        int re = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(SQL_INSERT);
        try {
            db.beginTransaction();

            // 先将所有的app数据插入表
            JSAppTable appTable = this.appTable;
            // Apps must have database ids before the entry is bound, because transfAppId writes
            // app ids into app_ids and findSelf matches on that text.
            for (JSJunkInfo junkInfo : junkList) {
                JSAppInfo[] apps = junkInfo.apps;
                if (null != apps && apps.length > 0) {
                    for (int i = 0; i < apps.length; ++i) {
                        JSAppInfo appInfo = apps[i];
                        // An app is matched by package name and version code; on a match the
                        // stored instance replaces the caller's in the array, so the entry takes
                        // on the stored id.
                        JSAppInfo temp = appTable.findByPackage(db, appInfo.packageName, appInfo.versionCode);
                        if (null == temp) {
                            // A failed create is still accepted when the app already carries a
                            // non-zero id.
                            if (appTable.create(db, appInfo) || 0 != appInfo.id) {
                                temp = appInfo;
                            } else {
                                throw new IllegalStateException(String.format("Create JSAppInfo failed. %s", junkInfo.toString()));
                            }
                        }
                        apps[i] = temp;
                    }
                }

                // 如果目录已经存在就不再插入
                JSJunkInfo temp = this.findSelf(junkInfo);
                if (null == temp) {
                    JSJunkTable.bindParams(junkInfo, statement);
                    // create_at is bound apart from bindParams because SQL_UPDATE has no create_at
                    // column and bindParams serves both statements.
                    statement.bindLong(INSERT_OR_UPDATE_INDEX_CREATE_AT, junkInfo.createAt);

                    // executeInsert returns the new row id, or -1 on failure, which aborts the
                    // batch.
                    long id = statement.executeInsert();
                    if (-1 != id) {
                        re++;
                        junkInfo.id = id;
                    } else {
                        throw new IllegalStateException(String.format("The JSJunkInfo:%s be created failed.", junkInfo.toString()));
                    }
                } else {
                    // A stored but invalid copy is marked valid through update, which begins a
                    // nested transaction on the same database; a valid copy is left as is and is
                    // not counted.
                    if (!temp.isValid) {
                        temp.isValid = true;
                        this.update(temp);
                        re++;
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (null != statement) {
                statement.close();
            }
        }
        return re;
    }

    public boolean update(JSJunkInfo junkInfo) {
        List<JSJunkInfo> list = new ArrayList<>(1);
        list.add(junkInfo);
        return 1 == update(list);
    }

    /**
     * Rewrites each entry by id inside one transaction and returns the number of statements run,
     * not the number of rows changed; an entry whose id matches no row still counts 1. Each app
     * with a positive id is updated and any other app is created, and a failure throws and rolls
     * back the batch.
     */
    public int update(List<JSJunkInfo> junkList) {
        if (null == junkList || 0 == junkList.size()) {
            return 0;
        }

        int re = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(SQL_UPDATE);
        try {
            db.beginTransaction();

            // 先将所有的app数据插入表
            for (JSJunkInfo junkInfo : junkList) {
                JSAppInfo[] apps = junkInfo.apps;
                if (null != apps && apps.length > 0) {
                    for (int i = 0; i < apps.length; ++i) {

                        JSAppInfo appInfo = apps[i];
                        boolean successful;
                        if (0 < appInfo.id) {
                            successful = appTable.update(db, appInfo);
                        } else {
                            successful = appTable.create(db, appInfo);
                        }

                        if (!successful) {
                            throw new IllegalStateException(String.format("Update Or Create JSAppInfo failed. %s", appInfo.toString()));
                        }
                    }
                }

                // bindParams returns 13, its last bound position, so the id goes to 14, the WHERE
                // id=? placeholder.
                int index = JSJunkTable.bindParams(junkInfo, statement);
                statement.bindLong(index + 1, junkInfo.id);
                statement.executeUpdateDelete();
                re++;
            }
            db.setTransactionSuccessful();
        } finally {
            if (null != statement) {
                statement.close();
            }
            db.endTransaction();
        }

        return re;
    }

	/**
	 * Returns the first stored row, valid or not, with the same app_ids text and path, or null;
	 * the app ids are built from junkInfo.apps exactly as bindParams writes them.
	 */
	public JSJunkInfo findSelf(JSJunkInfo junkInfo) {
	    String sql = new StringBuilder(SQL_SELECT_ALL).append(" WHERE app_ids=? AND path=?").toString();
	    String appIds = JSJunkTable.transfAppId(junkInfo);
	    String[] args = {appIds, junkInfo.path};
        List<JSJunkInfo> list = list(sql, args);
        int len = null == list ? 0 : list.size();
        return 0 == len ? null : list.get(0);
	}

	/**
	 * Binds positions 1 to 13, whose order matches the column lists of both SQL_INSERT and
	 * SQL_UPDATE. Null name, description and comment are stored as empty strings because
	 * bindString rejects null, while path is bound as is and so must not be null. Returns the last
	 * position bound.
	 */
	private static int bindParams(JSJunkInfo junkInfo, SQLiteStatement statement) {
	    int anchor = INSERT_OR_UPDATE_INDEX_JUNK_TYPE;
        statement.bindLong(anchor, junkInfo.junkType); // 1
        statement.bindLong(++anchor, junkInfo.fileType); // 2
        statement.bindLong(++anchor, junkInfo.dataType); // 3
        statement.bindLong(++anchor, junkInfo.cleanType); // 4
        statement.bindString(++anchor, junkInfo.path); // 5
        statement.bindString(++anchor, null == junkInfo.name ? "" : junkInfo.name); // 6
        statement.bindString(++anchor, null == junkInfo.description ? "" : junkInfo.description); // 7
        statement.bindString(++anchor, null == junkInfo.comment ? "" : junkInfo.comment); // 8
        statement.bindLong(++anchor, junkInfo.isValid ? 1L : 0L); // 9
        statement.bindLong(++anchor, junkInfo.flags); // 10
        statement.bindLong(++anchor, junkInfo.correctJunkType); // 11

        String appIds = transfAppId(junkInfo);
        statement.bindString(++anchor, appIds); // 12
        statement.bindLong(++anchor, junkInfo.updateAt); // 13 time

        return anchor;
    }

    /**
     * Joins app ids with commas in array order, e.g. ids 3 and 7 give "3,7"; with no apps the
     * result is an empty string. The trailing comma added in the loop is cut by the substring.
     */
    public static String transfAppId(JSJunkInfo junkInfo) {
        String appIds = "";
        JSAppInfo[] apps = junkInfo.apps;
        if (null != apps && apps.length > 0) {

            StringBuilder temp = new StringBuilder(apps.length * 8);
            for (JSAppInfo app : apps) {
                temp.append(Long.toString(app.id)).append(",");
            }
            appIds = temp.substring(0, temp.length() - 1);
        }
        return appIds;
    }
}
