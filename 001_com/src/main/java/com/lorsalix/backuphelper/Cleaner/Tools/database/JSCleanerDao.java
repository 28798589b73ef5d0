/*
 * Stores JSCleanerInfo records in the SQLite table cleaners, using statements compiled on the
 * database returned by helper.getTransactionDatabase(). create inserts each entity and writes the
 * generated row id back into it. update and remove then find rows by that id, so the objects
 * passed to them should come from create or list. list builds objects from a SELECT that can take
 * an optional caller clause. Null versionName, name and description are stored as empty strings,
 * so list returns "" rather than null for rows written here.
 */
package com.lorsalix.backuphelper.Cleaner.Tools.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSCleanerDao extends Dao<JSCleanerInfo>
{
    private JSSQLiteHelper  helper;
    /**
     * id is assigned by SQLite through AUTOINCREMENT and package_name must be non-null. The other
     * columns accept NULL, but create and update bind a value for every column they write.
     */
    private static final String SQL_CREATE_TABLE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS cleaners(" +
            " id INTEGER  PRIMARY KEY AUTOINCREMENT," +
            " package_name TEXT NOT NULL," +
            " version_code INTEGER," +
            " version_name TEXT," +
            " name TEXT," +
            " description TEXT," +
            " flags INTEGER)";

    private static final String SQL_INSERT = "INSERT INTO cleaners" +
            "(package_name, version_code, version_name, name, description, flags) " +
            "VALUES(?,?,?,?,?,?) ";
    /**
     * Parameter positions 1 to 6 follow the column order in SQL_INSERT, so reordering that column
     * list means renumbering these constants.
     */
    private static final int INSERT_INDEX_PACKAGE = 1;
    private static final int INSERT_INDEX_VERSION_CODE = 2;
    private static final int INSERT_INDEX_VERSION_NAME = 3;
    private static final int INSERT_INDEX_NAME = 4;
    private static final int INSERT_INDEX_DESCRIPTION = 5;
    private static final int INSERT_INDEX_FLAGS = 6;
    private static final String SQL_DELETE = "DELETE FROM cleaners ";
    /**
     * Only name, description and flags are rewritten. The package and version columns keep the
     * values they had at insertion.
     */
    private static final String SQL_UPDATE = "UPDATE cleaners SET " +
            "name=?, description=?, flags=? WHERE id=? ";
    private static final String SQL_SELECT_ALL = "SELECT " +
            "id, package_name, version_code, version_name, name, description, flags " +
            "FROM cleaners ";

    JSCleanerDao(JSSQLiteHelper helper)
    {
        this.helper = helper;
    }

    @Override
    protected void createTableIfNotExist(SQLiteDatabase database)
    {
        database.execSQL(SQL_CREATE_TABLE_IF_NOT_EXISTS);
    }

    /**
     * Returns 0 at once for null or empty input. One compiled statement is reused for every
     * entity, and each pass rebinds all six positions, so no value carries over from the previous
     * entity.
     */
    @Override
    public int create(Collection<JSCleanerInfo> entities)
    {
        if(entities == null || entities.size() == 0){
            return 0;
        }

        int createCount = 0;
        SQLiteStatement preparedStatement = helper.getTransactionDatabase().compileStatement(SQL_INSERT);
        try {
            for(JSCleanerInfo cleanerInfo : entities){

                // bindString rejects null, so packageName must be set, which matches the NOT NULL
                // column.
                preparedStatement.bindString(INSERT_INDEX_PACKAGE, cleanerInfo.packageName);
                preparedStatement.bindLong(INSERT_INDEX_VERSION_CODE, cleanerInfo.versionCode);
                preparedStatement.bindString(INSERT_INDEX_VERSION_NAME, cleanerInfo.versionName==null?"":cleanerInfo.versionName);
                preparedStatement.bindString(INSERT_INDEX_NAME, cleanerInfo.name==null?"":cleanerInfo.name);
                preparedStatement.bindString(INSERT_INDEX_DESCRIPTION, cleanerInfo.description==null?"":cleanerInfo.description);
                preparedStatement.bindLong(INSERT_INDEX_FLAGS, cleanerInfo.flags);

                // executeInsert returns -1 when no row was inserted. Entities handled before the
                // exception already carry their new ids.
                long newRowId = preparedStatement.executeInsert();
                if(-1 == newRowId) {
                    throw new IllegalStateException(String.format("The JSAppInfo%s be created failed.", cleanerInfo.toString()));
                }
                // Writing the row id back is what lets update and remove target this row later.
                cleanerInfo.id = newRowId;
                createCount++;
            }
        }finally{
            if(preparedStatement != null){
                preparedStatement.close();
            }
        }

        return createCount;
    }

    /**
     * There is no null check here: a null collection throws NullPointerException when iterated,
     * and an empty one returns 0. The count is of entities processed, because the row count from
     * executeUpdateDelete is not used.
     */
    @Override
    public int update(Collection<JSCleanerInfo> entities)
    {
        int updateCount = 0;
        SQLiteStatement preparedStatement = helper.getTransactionDatabase().compileStatement(SQL_UPDATE);
        try {
            for(JSCleanerInfo cleanerInfo : entities){
                preparedStatement.bindString(1, cleanerInfo.name==null?"":cleanerInfo.name);
                preparedStatement.bindString(2, cleanerInfo.description==null?"":cleanerInfo.description);
                preparedStatement.bindLong(3, cleanerInfo.flags);
                // Position 4 is the WHERE id. An entity whose id is still 0 matches no row, since
                // AUTOINCREMENT ids start at 1.
                preparedStatement.bindLong(4, cleanerInfo.id);
                preparedStatement.executeUpdateDelete();
                updateCount++;
            }
        }finally{
            if(preparedStatement != null){
                preparedStatement.close();
            }
        }
        return updateCount;
    }

    /**
     * Builds one DELETE with the ids written into the SQL. For example, ids 3 and 7 give "DELETE
     * FROM cleaners  WHERE id in(3,7)". The trailing comma is cut with substring, so an empty
     * collection makes substring(0, -1) throw StringIndexOutOfBoundsException and callers need at
     * least one entity.
     */
    @Override
    public int remove(Collection<JSCleanerInfo> entities)
    {
        StringBuilder stringBuilder = new StringBuilder(32);
        for(JSCleanerInfo cleanerInfo : entities){
            stringBuilder.append(Long.toString(cleanerInfo.id)).append(",");
        }
        String ids = stringBuilder.substring(0, stringBuilder.length()-1);
        stringBuilder = new StringBuilder(64);
        stringBuilder.append(SQL_DELETE)
                .append(" WHERE id in(").
                append(ids)
                .append(")");
        int deletedCount = 0;
        SQLiteDatabase db = helper.getTransactionDatabase();
        SQLiteStatement preparedStatement = null;
        try {
            preparedStatement = db.compileStatement(stringBuilder.toString());
            preparedStatement.executeUpdateDelete();
        }finally{
            if(preparedStatement != null) {
                preparedStatement.close();
            }
        }
        return deletedCount;
    }

    /**
     * selection is appended right after "FROM cleaners ", so it must carry its own keyword.
     * Examples are "WHERE package_name=?" with selectionArgs {pkg}, or "ORDER BY name". A null
     * selection lists every row.
     */
    @Override
    public List<JSCleanerInfo> list(String selection, String[] selectionArgs)
    {
        String sql;
        if(selection == null ){
            sql = SQL_SELECT_ALL;
        }else{
            StringBuilder strBuider = new StringBuilder(128);
            sql = strBuider.append(SQL_SELECT_ALL).append(selection).toString();
        }
        SQLiteDatabase db = helper.getTransactionDatabase();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        int cursorCount = 0;
        try {
            // With no rows, the column lookups and the loop are skipped and an empty list is
            // returned. Otherwise getColumnIndexOrThrow fails fast if the SELECT lacks an expected
            // column.
            cursorCount = cursor==null?0:cursor.getCount();
            ArrayList<JSCleanerInfo> cleanerInfos;
            if(cursorCount == 0) {
                cleanerInfos = new ArrayList<>(0);
            }else{
                cleanerInfos = new ArrayList<>(cursorCount);
                int idIdx = cursor.getColumnIndexOrThrow("id");
                int packageNameIdx = cursor.getColumnIndexOrThrow("package_name");
                int versionCodeIdx = cursor.getColumnIndexOrThrow("version_code");
                int versionNameIdx = cursor.getColumnIndexOrThrow("version_name");
                int nameIdx = cursor.getColumnIndexOrThrow("name");
                int descriptionIdx = cursor.getColumnIndexOrThrow("description");
                int flagsIdx = cursor.getColumnIndexOrThrow("flags");
                // Each row becomes a new JSCleanerInfo whose id can be fed back into update or
                // remove.
                while(cursor.moveToNext()){
                    long id = cursor.getLong(idIdx);
                    String packageName = cursor.getString(packageNameIdx);
                    int versionCode = cursor.getInt(versionCodeIdx);
                    String versionName = cursor.getString(versionNameIdx);
                    String name = cursor.getString(nameIdx);
                    String description = cursor.getString(descriptionIdx);
                    int flags = cursor.getInt(flagsIdx);
                    JSCleanerInfo cleanerInfo = new JSCleanerInfo();
                    cleanerInfo.id = id;
                    cleanerInfo.packageName = packageName;
                    cleanerInfo.versionCode = versionCode;
                    cleanerInfo.versionName = versionName;
                    cleanerInfo.name = name;
                    cleanerInfo.description = description;
                    cleanerInfo.flags = flags;

                    cleanerInfos.add(cleanerInfo);
                }
                cleanerInfos.trimToSize();
            }
            return cleanerInfos;
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
    }
}
