/*
 * Reads and writes JSAppInfo rows in the apps table through a SQLiteDatabase the caller passes on
 * each call, with the same SQL and column mapping as JSAppDao. Lookups by package version, by id
 * or by a list of ids build a SELECT with placeholders and hand it to the private list method,
 * which maps cursor rows into records. Writes compile one statement per batch and rebind it per
 * record; unlike JSAppDao.create, create here inserts every record without checking for an
 * existing package version.
 */
package com.lorsalix.backuphelper.Cleaner.Tools.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class JSAppTable {
    private static final String TAG = "Table";
    /**
     * Ends with a space so WHERE clauses can follow directly.
     */
    private static final String SQL_SELECT_ALL = "SELECT id, package_name, "
            + "version_code, version_name, name, description, comment, flags "
            + "FROM apps ";
    private static final String SQL_INSERT = "INSERT INTO apps("
            + "package_name, version_code, version_name, name, description, comment, flags) "
            + "VALUES(?,?,?,?,?,?,?) ";
    private static final String SQL_UPDATE = "UPDATE apps SET "
            + "version_code=?, version_name=?, name=?, description=?, comment=?, flags=? "
            + "WHERE id=? ";

    /**
     * One-based placeholder positions in SQL_INSERT; they must follow its column order.
     */
    private static final int INSERT_INDEX_PACKAGE = 1;
    private static final int INSERT_INDEX_VERSION_CODE = 2;
    private static final int INSERT_INDEX_VERSION_NAME = 3;
    private static final int INSERT_INDEX_NAME = 4;
    private static final int INSERT_INDEX_DESCRIPTION = 5;
    private static final int INSERT_INDEX_COMMENT = 6;
    private static final int INSERT_INDEX_FLAGS = 7;

    /**
     * Public so the code that opens the database can create the table before any query;
     * package_name may not be null.
     */
    public static final String SQL_CREATE_TABLE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS apps("
            + " id INTEGER  PRIMARY KEY AUTOINCREMENT, package_name TEXT NOT NULL,"
            + " version_code INTEGER, version_name TEXT, name TEXT, description TEXT, comment TEXT,"
            + " flags INTEGER"
            + ")";

    /**
     * Returns the first row matching both version code and package name, or null; the two values
     * are bound as strings in the order of the WHERE placeholders.
     */
    public JSAppInfo findByPackage(SQLiteDatabase readDatabase, String packageName, int versionCode) {
        StringBuilder builder = new StringBuilder(SQL_SELECT_ALL);
        builder.append(" WHERE version_code=? AND package_name=?");
        String sql = builder.toString();
        String[] args = new String[]{
                Integer.toString(versionCode), packageName
        };
        List<JSAppInfo> list = list(readDatabase, sql, args);
        return 0 == list.size() ? null : list.get(0);
    }

    /**
     * Wraps the id in a one-element list and keeps the first match, or null when no row has that
     * id.
     */
    public JSAppInfo findById(SQLiteDatabase readDatabase, int id) {
        List<Integer> ids = new ArrayList<>(0);
        ids.add(id);
        List<JSAppInfo> list = listByIds(readDatabase, ids);
        return 0 == list.size() ? null : list.get(0);
    }

    /**
     * Ids [4, 9] give " WHERE id in(?,?)" with arguments "4" and "9"; a null or empty list returns
     * an empty list without querying.
     */
    public List<JSAppInfo> listByIds(SQLiteDatabase readDatabase, List<Integer> ids) {
        int count = null == ids ? 0 : ids.size();
        List<JSAppInfo> list;
        if (0 == count) {
            list = new ArrayList<>(0);
        } else {
            StringBuilder builder = new StringBuilder(SQL_SELECT_ALL);
            builder.append(" WHERE id in(");
            // one placeholder per id
            String[] args = new String[count];
            int index = 0;
            for (int id : ids) {
                // The first id gets a bare ? and later ones a leading comma, so no trailing comma
                // needs trimming.
                builder.append(0 == index ? "?" : ",?");
                args[index++] = Integer.toString(id);
            }
            builder.append(")");
            String sql = builder.toString();
            list = list(readDatabase, sql, args);
        }
        return list;
    }

    /**
     * Passes no arguments since the plain SELECT has no placeholders.
     */
    public List<JSAppInfo> listAll(SQLiteDatabase readDatabase) {
        return list(readDatabase, SQL_SELECT_ALL, null);
    }

    /**
     * Column indexes are resolved once, and getColumnIndexOrThrow fails if the query lacks a
     * column, so every query must start from SQL_SELECT_ALL; the cursor is closed in finally even
     * when mapping throws.
     */
    private List<JSAppInfo> list(SQLiteDatabase readDatabase, String query, String[] selectionArgs) {
        Cursor cursor = readDatabase.rawQuery(query, selectionArgs);
        try {
            int count = null == cursor ? 0 : cursor.getCount();
            ArrayList<JSAppInfo> list;
            // An empty result returns an empty list without resolving columns.
            if (0 == count) {
                list = new ArrayList<>(0);
            } else {
                list = new ArrayList<>(count);
                final int indexId = cursor.getColumnIndexOrThrow("id");
                final int indexPackageName = cursor.getColumnIndexOrThrow("package_name");
                final int indexVersionCode = cursor.getColumnIndexOrThrow("version_code");
                final int indexVersionName = cursor.getColumnIndexOrThrow("version_name");
                final int indexName = cursor.getColumnIndexOrThrow("name");
                final int indexDescription = cursor.getColumnIndexOrThrow("description");
                final int indexComment = cursor.getColumnIndexOrThrow("comment");
                final int indexFlags = cursor.getColumnIndexOrThrow("flags");
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(indexId);
                    String packageName = cursor.getString(indexPackageName);
                    int versionCode = cursor.getInt(indexVersionCode);
                    String versionName = cursor.getString(indexVersionName);
                    String name = cursor.getString(indexName);
                    String description = cursor.getString(indexDescription);
                    String comment = cursor.getString(indexComment);
                    int flags = cursor.getInt(indexFlags);

                    JSAppInfo appInfo = new JSAppInfo(id);
                    appInfo.packageName = packageName;
                    appInfo.versionCode = versionCode;
                    appInfo.versionName = versionName;
                    appInfo.name = name;
                    appInfo.description = description;
                    appInfo.comment = comment;
                    appInfo.flags = flags;
                    list.add(appInfo);
                }
                // Drops spare capacity in case fewer rows were read than getCount reported.
                list.trimToSize();
            }
            return list;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * True only when the batch inserted exactly one row; the batch method also sets the record's
     * id.
     */
    public boolean create(SQLiteDatabase writeDatabase, JSAppInfo appInfo) {
        List<JSAppInfo> list = new ArrayList<>(1);
        list.add(appInfo);
        int count = create(writeDatabase, list);
        return 1 == count;
    }


    /**
     * Null or empty input returns 0 without compiling a statement.
     */
    public int create(SQLiteDatabase writeDatabase, List<JSAppInfo> appList) {
        if (null == appList || 0 == appList.size()) {
            return 0;
        }
        int result = 0;
        SQLiteStatement statement = writeDatabase.compileStatement(SQL_INSERT);
        try {
            for (JSAppInfo info : appList) {
                // All seven placeholders are rebound for each record so nothing carries over; null
                // strings are stored as empty strings because bindString does not accept null,
                // while packageName is bound as is.
                statement.bindString(INSERT_INDEX_PACKAGE, info.packageName);
                statement.bindLong(INSERT_INDEX_VERSION_CODE, info.versionCode);
                statement.bindString(INSERT_INDEX_VERSION_NAME, null == info.versionName ? "" : info.versionName);
                statement.bindString(INSERT_INDEX_NAME, null == info.name ? "" : info.name);
                statement.bindString(INSERT_INDEX_DESCRIPTION, null == info.description ? "" : info.description);
                statement.bindString(INSERT_INDEX_COMMENT, null == info.comment ? "" : info.comment);
                statement.bindLong(INSERT_INDEX_FLAGS, info.flags);

                // A -1 row id means the insert failed and ends the batch with an exception;
                // earlier rows of the batch stay inserted unless the caller rolls back a
                // surrounding transaction.
                long id = statement.executeInsert();
                if (-1 == id) {
                    throw new IllegalStateException("The JSAppInfo" + String.format("%s be created failed.", info.toString()));
                }
                info.id = id;
                result++;
            }
        } finally {
            if (null != statement) {
                statement.close();
            }
        }
        return result;
    }

    /**
     * For a single record the batch count is 1 whenever no exception occurs, whether or not a row
     * matched the id.
     */
    public boolean update(SQLiteDatabase writeDatabase, JSAppInfo appInfo) {
        List<JSAppInfo> list = new ArrayList<>(1);
        list.add(appInfo);

        int count = update(writeDatabase, list);
        return 1 == count;
    }

    /**
     * Rows are matched by info.id and package_name is left unchanged; the result counts records
     * processed, not rows changed.
     */
    public int update(SQLiteDatabase writeDatabase, List<JSAppInfo> appList) {
        int result = 0;
        SQLiteStatement statement = writeDatabase.compileStatement(SQL_UPDATE);
        try {
            for (JSAppInfo info : appList) {
                statement.bindLong(1, info.versionCode);
                statement.bindString(2, null == info.versionName ? "" : info.versionName);
                statement.bindString(3, null == info.name ? "" : info.name);
                statement.bindString(4, null == info.description ? "" : info.description);
                statement.bindString(5, null == info.comment ? "" : info.comment);
                statement.bindLong(6, info.flags);
                statement.bindLong(7, info.id);

                statement.executeUpdateDelete();
                result++;
            }
        } finally {
            if (null != statement) {
                statement.close();
            }
        }
        return result;
    }

}
