/*
 * Stores JSAppInfo records in the apps table through the database the helper's
 * getTransactionDatabase returns. Each write batch reuses one compiled statement and rebinds it
 * per record, and list turns a WHERE-style suffix into a full SELECT and maps each cursor row back
 * into a JSAppInfo. Before inserting, create looks for a row with the same package name and
 * version code and, on a match, copies its id into the record instead, so a package version is
 * stored once. createTableIfNotExist must have run before the other calls.
 */
package com.lorsalix.backuphelper.Cleaner.Tools.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSAppDao extends Dao<JSAppInfo> {

  /**
   * Source of the database every operation runs against; the package-private constructor means
   * instances are made within this package.
   */
  private final JSSQLiteHelper helper;

  JSAppDao(JSSQLiteHelper helper) {
    this.helper = helper;
  }

  /**
   * Ends with a space so a suffix such as " WHERE id=?" can be appended directly in list.
   */
  private static final String SQL_SELECT_ALL = "SELECT id, package_name, "
      + "version_code, version_name, name, description, comment, flags "
      + "FROM apps ";
  private static final String SQL_INSERT = "INSERT INTO apps("
      + "package_name, version_code, version_name, name, description, comment, flags) "
      + "VALUES(?,?,?,?,?,?,?) ";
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
   * Parameters 1 to 6 are the editable columns and 7 is the id; package_name is never changed by
   * an update.
   */
  private static final String SQL_UPDATE = "UPDATE apps SET "
      + "version_code=?, version_name=?, name=?, description=?, comment=?, flags=? "
      + "WHERE id=? ";

  private static final String SQL_DELETE = "DELETE FROM apps ";

  private static final String SQL_CREATE_TABLE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS apps("
      + " id INTEGER  PRIMARY KEY AUTOINCREMENT, package_name TEXT NOT NULL,"
      + " version_code INTEGER, version_name TEXT, name TEXT, description TEXT, comment TEXT,"
      + " flags INTEGER"
      + ")";

  @Override
  protected void createTableIfNotExist(SQLiteDatabase transactionDB) {
    transactionDB.execSQL(SQL_CREATE_TABLE_IF_NOT_EXISTS);
  }

  @Override
  public int create(Collection<JSAppInfo> collection) {
    // Null or empty input does no database work and reports zero rows.
    if (null == collection || 0 == collection.size()) {
      return 0;
    }
    int result = 0;
    SQLiteDatabase transactionDatabase = helper.getTransactionDatabase();
    SQLiteStatement statement = transactionDatabase.compileStatement(SQL_INSERT);
    try {
      for (JSAppInfo info : collection) {
        // The lookup goes through list; a match means the record is already stored, so it takes
        // the stored id and is not counted in the result.
        StringBuilder suffix = new StringBuilder(32);
        suffix.append(" WHERE version_code=? AND package_name=?");
        String[] bindArgs = new String[]{Integer.toString(info.versionCode), info.packageName};
        JSAppInfo exist = findBy(suffix.toString(), bindArgs);
        if (null != exist) {
          info.id = exist.id;
          continue;
        }
        // Every placeholder is rebound on each pass, so no value carries over from the previous
        // record; null strings become empty strings because bindString does not accept null.
        statement.bindString(INSERT_INDEX_PACKAGE, info.packageName);
        statement.bindLong(INSERT_INDEX_VERSION_CODE, info.versionCode);
        statement.bindString(INSERT_INDEX_VERSION_NAME,
            null == info.versionName ? "" : info.versionName);
        statement.bindString(INSERT_INDEX_NAME, null == info.name ? "" : info.name);
        statement.bindString(INSERT_INDEX_DESCRIPTION,
            null == info.description ? "" : info.description);
        statement.bindString(INSERT_INDEX_COMMENT, null == info.comment ? "" : info.comment);
        statement.bindLong(INSERT_INDEX_FLAGS, info.flags);

        // A -1 row id means the insert failed and aborts the batch with an exception; rows
        // inserted earlier in the loop are not undone here.
        long id = statement.executeInsert();
        if (-1 == id) {
          throw new IllegalStateException("The JSAppInfo"
              + String.format("%s be created failed.", info.toString()));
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

  @Override
  public int update(Collection<JSAppInfo> collection) {
    int result = 0;
    SQLiteDatabase transactionDatabase = helper.getTransactionDatabase();
    SQLiteStatement statement = transactionDatabase.compileStatement(SQL_UPDATE);
    try {
      // Rows are matched by info.id, so each record needs the id given by create or list.
      for (JSAppInfo info : collection) {
        statement.bindLong(1, info.versionCode);
        statement.bindString(2, null == info.versionName ? "" : info.versionName);
        statement.bindString(3, null == info.name ? "" : info.name);
        statement.bindString(4, null == info.description ? "" : info.description);
        statement.bindString(5, null == info.comment ? "" : info.comment);
        statement.bindLong(6, info.flags);
        statement.bindLong(7, info.id);

        // The result counts records processed, not rows the UPDATE changed.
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

  @Override
  public int remove(Collection<JSAppInfo> collection) {
    int result = 0;
    StringBuilder builder = new StringBuilder(32);
    // Ids 3 and 7 give "3,7,", and cutting the last character leaves "3,7" for " WHERE id
    // in(3,7)"; the collection must hold at least one record for that cut to work.
    for (JSAppInfo info : collection) {
      builder.append(Long.toString(info.id)).append(",");
    }
    String ids = builder.substring(0, builder.length() - 1);
    StringBuilder sqlBuilder = new StringBuilder(SQL_DELETE.length() + 32);
    sqlBuilder.append(SQL_DELETE)
        .append(" WHERE id in(").append(ids).append(")");
    String sql = sqlBuilder.toString();

    SQLiteDatabase transactionDatabase = helper.getTransactionDatabase();
    SQLiteStatement statement = null;
    try {
      statement = transactionDatabase.compileStatement(sql);
      // Returns the number of rows actually deleted, which is lower than the collection size when
      // some ids are not stored.
      result = statement.executeUpdateDelete();
    } finally {
      if (null != statement) {
        statement.close();
      }
    }
    return result;
  }

  @Override
  public List<JSAppInfo> list(String suffix, String[] bindArgs) {
    String query;
    // A null suffix selects every row, as listAll relies on; otherwise bindArgs fill the suffix's
    // placeholders in order.
    if (null == suffix) {
      // 查询所有
      query = SQL_SELECT_ALL;
    } else {
      StringBuilder builder = new StringBuilder(SQL_SELECT_ALL.length() + 64);
      builder.append(SQL_SELECT_ALL).append(suffix);
      query = builder.toString();
    }
    SQLiteDatabase transactionDatabase = helper.getTransactionDatabase();
    Cursor cursor = transactionDatabase.rawQuery(query, bindArgs);
    try {
      int count = null == cursor ? 0 : cursor.getCount();
      ArrayList<JSAppInfo> list;
      if (0 == count) {
        list = new ArrayList<>(0);
      } else {
        list = new ArrayList<>(count);
        // Column indexes are resolved once per query rather than per row; getColumnIndexOrThrow
        // fails if the SELECT lacks a column.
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
        // Releases spare capacity in case fewer rows were read than getCount reported.
        list.trimToSize();
      }
      return list;
    } finally {
      if (null != cursor) {
        cursor.close();
      }
    }
  }
}
