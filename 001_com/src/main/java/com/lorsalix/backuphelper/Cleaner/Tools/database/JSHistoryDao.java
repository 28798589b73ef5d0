/*
 * Stores JSHistoryInfo records in the SQLite table histories, each holding a path, a flag, a junk
 * id, a cleaner id and a create_at value. Insert, update and select follow the same pattern as the
 * cleaners table: statements are compiled on helper.getTransactionDatabase(), and generated ids
 * are written back on create. Deletion also accepts a free where clause, and removing by entities
 * is turned into such a clause. listOptima reads the table sorted by path and keeps top-level
 * entries with flag 1 or 2 and junk id 0, dropping paths that lie inside one already kept.
 */
package com.lorsalix.backuphelper.Cleaner.Tools.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSHistoryDao extends Dao<JSHistoryInfo>
{
    private JSSQLiteHelper  helper;
    /**
     * path is the only required column. flag, junk_id, cleaner_id and create_at are bound as
     * numbers on every insert and update.
     */
    private static final String SQL_CREATE_TABLE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS histories(" +
            " id INTEGER  PRIMARY KEY AUTOINCREMENT," +
            " path TEXT NOT NULL," +
            " flag INTEGER," +
            " junk_id INTEGER," +
            " cleaner_id INTEGER," +
            " create_at INTEGER)";

    private static final String SQL_INSERT = "INSERT INTO histories" +
            "(path, flag, junk_id, cleaner_id, create_at) " +
            "VALUES(?,?,?,?,?) ";
    private static final int INSERT_INDEX_PATH = 1;
    private static final int INSERT_INDEX_FLAG = 2;
    private static final int INSERT_INDEX_JUNK_ID = 3;
    private static final int INSERT_INDEX_CLEANER_ID = 4;
    private static final int INSERT_INDEX_CREATE_AT = 5;

    private static final String SQL_DELETE = "DELETE FROM histories ";
    private static final String SQL_UPDATE = "UPDATE histories SET " +
            "path=?, flag=?, junk_id=?, cleaner_id=?, create_at=? WHERE id=? ";
    private static final String SQL_SELECT_ALL = "SELECT " +
            "id, path, flag, junk_id, cleaner_id, create_at " +
            "FROM histories ";

    JSHistoryDao(JSSQLiteHelper helper)
    {
        this.helper = helper;
    }

    @Override
    protected void createTableIfNotExist(SQLiteDatabase database)
    {
        database.execSQL(SQL_CREATE_TABLE_IF_NOT_EXISTS);
    }

    /**
     * Null or empty input returns 0. The compiled statement is reused for every entity with all
     * five positions rebound each time, and the generated row id is written into each entity.
     */
    @Override
    public int create(Collection<JSHistoryInfo> entities)
    {
        if(entities == null || entities.size() == 0){
            return 0;
        }

        int createCount = 0;
        SQLiteStatement preparedStatement = helper.getTransactionDatabase().compileStatement(SQL_INSERT);
        try {
            for(JSHistoryInfo historyInfo : entities){

                // bindString rejects null, so every history needs a path, which matches the NOT
                // NULL column.
                preparedStatement.bindString(INSERT_INDEX_PATH, historyInfo.path);
                preparedStatement.bindLong(INSERT_INDEX_FLAG, historyInfo.flag);
                preparedStatement.bindLong(INSERT_INDEX_JUNK_ID, historyInfo.junkId);
                preparedStatement.bindLong(INSERT_INDEX_CLEANER_ID, historyInfo.cleanerId);
                preparedStatement.bindLong(INSERT_INDEX_CREATE_AT, historyInfo.createAt);

                long newRowId = preparedStatement.executeInsert();
                if(-1 == newRowId) {
                    throw new IllegalStateException(String.format("The JSAppInfo%s be created failed.", historyInfo.toString()));
                }
                historyInfo.id = newRowId;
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
     * Rewrites every column except id, which is matched through position 6. A null collection
     * throws NullPointerException, and the returned count is of entities processed, not of rows
     * changed.
     */
    @Override
    public int update(Collection<JSHistoryInfo> entities)
    {
        int updateCount = 0;
        SQLiteStatement preparedStatement = helper.getTransactionDatabase().compileStatement(SQL_UPDATE);
        try {
            for(JSHistoryInfo historyInfo:entities){
                preparedStatement.bindString(1, historyInfo.path);
                preparedStatement.bindLong(2, historyInfo.flag);
                preparedStatement.bindLong(3, historyInfo.junkId);
                preparedStatement.bindLong(4, historyInfo.cleanerId);
                preparedStatement.bindLong(5, historyInfo.createAt);
                preparedStatement.bindLong(6, historyInfo.id);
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
     * Writes the ids into a where clause and hands it to the clause-based remove with no
     * arguments. For example, ids 4 and 9 give " WHERE id in(4,9)". An empty collection makes
     * substring(0, -1) throw, so at least one entity is needed.
     */
    @Override
    public int remove(Collection<JSHistoryInfo> entities)
    {
        StringBuilder stringBuilder = new StringBuilder(32);
        for(JSHistoryInfo historyInfo : entities){
            stringBuilder.append(Long.toString(historyInfo.id)).append(",");
        }
        String ids = stringBuilder.substring(0, stringBuilder.length()-1);
        stringBuilder = new StringBuilder(64);
        stringBuilder
                .append(" WHERE id in(")
                .append(ids)
                .append(")");
        return remove(stringBuilder.toString(), null);
    }

    /**
     * whereClause is appended right after "DELETE FROM histories ", so it starts with its own
     * keyword, for example "WHERE cleaner_id=?" with whereArgs {"5"}. bindAllArgsAsStrings binds
     * each argument as text to positions 1, 2 and onward.
     */
    @Override
    public int remove(String whereClause, String[] whereArgs)
    {
        StringBuilder stringBuilder = new StringBuilder(64);
        stringBuilder.append(SQL_DELETE).append(whereClause);
        int deletedCount = 0;
        SQLiteDatabase db = helper.getTransactionDatabase();
        SQLiteStatement preparedStatement = null;
        try {
            preparedStatement = db.compileStatement(stringBuilder.toString());
            preparedStatement.bindAllArgsAsStrings(whereArgs);
            preparedStatement.executeUpdateDelete();
        }finally{
            if(preparedStatement != null) {
                preparedStatement.close();
            }
        }
        return deletedCount;
    }

    /**
     * selection follows "FROM histories " and must carry its own WHERE or ORDER BY, while null
     * lists all rows. An empty result returns an empty list without looking up any columns.
     */
    @Override
    public List<JSHistoryInfo> list(String selection, String[] selectionArgs)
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
            cursorCount = cursor==null?0:cursor.getCount();
            ArrayList<JSHistoryInfo>    historyInfos;
            if(cursorCount == 0) {
                historyInfos = new ArrayList<>(0);
            }else{
                historyInfos = new ArrayList<>(cursorCount);
                int idIdx = cursor.getColumnIndexOrThrow("id");
                int pathIdx = cursor.getColumnIndexOrThrow("path");
                int flagIdx = cursor.getColumnIndexOrThrow("flag");
                int junkIdIdx = cursor.getColumnIndexOrThrow("junk_id");
                int cleanerIdIdx = cursor.getColumnIndexOrThrow("cleaner_id");
                int createAtIdx = cursor.getColumnIndexOrThrow("create_at");
                // junk_id, cleaner_id and create_at are read with getLong to fill long fields, and
                // flag is read with getInt.
                while(cursor.moveToNext()){
                    long id = cursor.getLong(idIdx);
                    String path = cursor.getString(pathIdx);
                    int flag = cursor.getInt(flagIdx);
                    long junkId = cursor.getLong(junkIdIdx);
                    long cleanerId = cursor.getLong(cleanerIdIdx);
                    long createAt = cursor.getLong(createAtIdx);
                    JSHistoryInfo historyInfo = new JSHistoryInfo();
                    historyInfo.id = id;
                    historyInfo.path = path;
                    historyInfo.flag = flag;
                    historyInfo.junkId = junkId;
                    historyInfo.cleanerId = cleanerId;
                    historyInfo.createAt = createAt;

                    historyInfos.add(historyInfo);
                }
                historyInfos.trimToSize();
            }
            return historyInfos;
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Returns light entries that hold only path, flag and junkId. id, cleanerId and createAt stay
     * 0, so these results cannot identify rows for update or remove. Rows are filtered one by one
     * as they stream from the path-sorted cursor.
     */
    public List<JSHistoryInfo> listOptima()
    {
        ArrayList<JSHistoryInfo> listHistory = new ArrayList<JSHistoryInfo>();
        SQLiteDatabase db = helper.getTransactionDatabase();
        String sql = "SELECT path, flag, junk_id FROM histories ORDER BY path";
        Cursor cursor = db.rawQuery(sql, null);
        try {
            int pathIdx = cursor.getColumnIndexOrThrow("path");
            int flagIdx = cursor.getColumnIndexOrThrow("flag");
            int junkIdIdx = cursor.getColumnIndexOrThrow("junk_id");
            // Holds the last path added, so a run of identical paths, which sit next to each other
            // after sorting, collapses to one entry before the scan of listed paths.
            String strLastOne = null;
            while (cursor.moveToNext()) {
                int flag = cursor.getInt(flagIdx);
                // Only flags 1 and 2 pass; a row with any other flag is skipped.
                if(flag != 1&&flag != 2) {
                    continue;
                }
                long junkId = cursor.getLong(junkIdIdx);
                // Rows with a non-zero junk id are skipped, so only rows reading as 0 are kept.
                if(junkId != 0) {
                    continue;
                }
                // A listed "/a/b" hides only itself and "/a/b/..." entries, not "/a/bc".
                String path = cursor.getString(pathIdx);
                // Paths are sorted, so entries under an already listed path are skipped
                if(AlgoString.isEqual(strLastOne, path) ||
                        isUnderListed(listHistory, path)) {
                    continue;
                }
                strLastOne = path;
                JSHistoryInfo info = new JSHistoryInfo();
                info.flag = flag;
                info.junkId = junkId;
                info.path = path;
                listHistory.add(info);
            }
        } finally {
            cursor.close();
        }
        return listHistory;
    }

    /**
     * True when path equals a listed path or lies below one. With parent "/a/b", the path "/a/b/c"
     * matches because the character at index 4 is '/', while "/a/bc" fails there with 'c'. A
     * parent "/a/" matches "/a/x" through the endsWith branch. Each call scans every listed entry,
     * so the whole pass grows with the number of rows times the number of kept entries.
     */
    private static boolean isUnderListed(List<JSHistoryInfo> listed, String path)
    {
        for(JSHistoryInfo info : listed) {
            String parent = info.path;
            if(path.startsWith(parent) && (parent.endsWith("/") ||
                    path.length() == parent.length() || path.charAt(parent.length()) == '/')) {
                return true;
            }
        }
        return false;
    }
}
