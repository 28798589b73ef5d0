package com.lorsalix.backuphelper.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stands for the storage under Android's own content providers (contacts, call log, SMS,
 * MediaStore): one in-memory SQLite database a provider, one table a path. A subclass gives the
 * tables (with the columns the app reads and writes) and which table a URI reads and writes.
 * A trailing number in the URI selects the row with that _id.
 */
public abstract class HostProvider extends ContentProvider {

    protected SQLiteDatabase m_db;

    /** The CREATE statements of the tables, views and triggers. */
    protected abstract String[] GetSchema();

    /** The table or view a query on uri reads. */
    protected abstract String GetReadTable(Uri uri);

    /** The table an insert, update or delete on uri writes. */
    protected String GetWriteTable(Uri uri) {
        return GetReadTable(uri);
    }

    @Override
    public boolean onCreate() {
        m_db = SQLiteDatabase.create(null);
        for (String sql : GetSchema()) {
            m_db.execSQL(sql);
        }
        return true;
    }

    private static String WithId(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        String byId = "_id = " + last;
        return selection == null || selection.isEmpty() ? byId : "(" + selection + ") and " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = m_db.query(GetReadTable(uri), projection, WithId(uri, selection), selectionArgs, null, null, sortOrder);
        // Android runs the query when it hands the cursor over (the count crosses the binder with
        // it); SQLite's own cursor would run it only at the first move.
        c.getCount();
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = m_db.insert(GetWriteTable(uri), "_id", values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return m_db.update(GetWriteTable(uri), values, WithId(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return m_db.delete(GetWriteTable(uri), WithId(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
