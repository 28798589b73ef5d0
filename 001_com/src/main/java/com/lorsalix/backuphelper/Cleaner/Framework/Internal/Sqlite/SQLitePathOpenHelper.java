package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Sqlite;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

/**
 * Works like SQLiteOpenHelper but opens a database at an explicit directory path instead of the
 * app's database folder.
 */
public class SQLitePathOpenHelper {
    private static final String TAG = SQLitePathOpenHelper.class.getSimpleName();


    private final String                        path;
    private final String                        dirPath;
    private final String                        name;
    private final SQLiteDatabase.CursorFactory  factory;
    private final DatabaseErrorHandler          errorHandler;
    private final int                           newVersion;

    private SQLiteDatabase  database;
    private boolean         isReadonly;
    private volatile boolean initializing;



    /**
     * * 创建只读数据库实例
     *
     * @param dirPath 创建数据库的目录
     * @param name Name of the database file, must not be empty
     * @param factory to use for creating cursor objects, or null for default
     */
    public SQLitePathOpenHelper(String dirPath, String name, SQLiteDatabase.CursorFactory factory) {
        // In read-only mode the version is 0 and no create, upgrade or version write is ever done.
        this(dirPath, name, factory, 0, true, null);
    }


    /**
     * * 创建可读可写数据库实例
     *
     * @param dirPath 创建数据库的目录
     * @param name of the database file, must not be empty
     * @param factory to use for creating cursor objects, or null for default
     * @param version number of the database (starting at 1); if the database is older,
     * {@link #onUpgrade} will be used to upgrade the database; if the database is
     * newer, {@link #onDowngrade} will be used to downgrade the database
     */
    public SQLitePathOpenHelper(String dirPath, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this(dirPath, name, factory, version, false, null);
    }


    /**
     * * 创建数据库实例
     *
     * @param dirPath 创建数据库的目录
     * @param name Name of the database file, must not be empty
     * @param factory to use for creating cursor objects, or null for default
     * @param version number of the database (starting at 1); if the database is older,
     * {@link #onUpgrade} will be used to upgrade the database; if the database is
     * newer, {@link #onDowngrade} will be used to downgrade the database
     * @param isReadonly true 为只读打开，false 为可读写打开
     * @param errorHandler Callback to invoke if sqlite database corruption is
     * detected.
     */
    public SQLitePathOpenHelper(String dirPath, String name, SQLiteDatabase.CursorFactory factory, int version,
                                boolean isReadonly, DatabaseErrorHandler errorHandler) {

        if (null == dirPath || dirPath.length() == 0
                || null == name || name.length() == 0) {
            throw new IllegalArgumentException(String.format("The dirPath or name can not is empty.dirPath[%s], name[%s]", dirPath, name));
        }

        // Avoids a doubled separator: for example, "/a/" + "b.db" and "/a" + "b.db" both give
        // "/a/b.db".
        if (dirPath.endsWith(File.separator)) {
            this.path = String.format("%1$s%2$s", dirPath, name);
        } else {
            this.path = String.format("%1$s%2$s%3$s", dirPath, File.separator, name);
        }

        this.dirPath = dirPath;
        this.name = name;
        this.factory = factory;
        this.errorHandler = errorHandler;
        this.newVersion = version;
        this.isReadonly = isReadonly;

    }







    /**
     * * 获取数据库实例
     */
    public synchronized SQLiteDatabase getDatabase() {
        return getDatabaseLocked();
    }


    /**
     * * 获取数据库实例
     */
    private SQLiteDatabase getDatabaseLocked() {

        // The cached instance is reused only while it is open; a closed one is dropped and opened
        // again.
        if (this.database != null) {
            if (!this.database.isOpen()) {
                // The database was closed elsewhere; reopen it.
                this.database = null;
            } else {
                return this.database;
            }
        }

        // Guards against a callback such as onCreate calling getDatabase and re-entering setup.
        if (this.initializing) {
            throw new IllegalStateException("getDatabase called recursively");
        }

        SQLiteDatabase db = null;

        try {
            this.initializing = true;

            try {

                int openFlags = !this.isReadonly ? SQLiteDatabase.CREATE_IF_NECESSARY
                        : SQLiteDatabase.OPEN_READONLY;
                db = SQLiteDatabase.openDatabase(this.path, this.factory, openFlags, this.errorHandler);

            } catch (SQLiteException ex) {

                // A failed writable open is rethrown; the read-only retry below runs only when
                // read-only was already requested, so it does not change the mode.
                if (!this.isReadonly) {
                    throw ex;
                }

                Log.e(TAG, String.format("Couldn't open %s for writing (will try read-only):", path), ex);
                db = SQLiteDatabase.openDatabase(this.path, this.factory, SQLiteDatabase.OPEN_READONLY, this.errorHandler);
                this.isReadonly = true;
            }

            onConfigure(db);

            // Version handling runs in one transaction, so a failed create or upgrade leaves the
            // stored version as it was.
            if (!this.isReadonly) {

                int version = db.getVersion();
                db.beginTransaction();

                try {

                    // Version 0 means the file has never been initialized, so onCreate runs
                    // instead of an upgrade.
                    if (version == 0) {
                        onCreate(db);
                    } else {

                        if (version > this.newVersion) {
                            onDowngrade(db, version, this.newVersion);
                        } else {
                            onUpgrade(db, version, this.newVersion);
                        }

                    }

                    // This is also reached when the version already equals the target, after a
                    // no-op onUpgrade call.
                    db.setVersion(this.newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

            }

            onOpen(db);

            if (this.isReadonly) {
                Log.w(TAG, String.format("Opened %s in read-only mode", this.path));
            }

            this.database = db;
            return db;

        } finally {

            this.initializing = false;

            // Any handle opened but not cached, for example because a callback threw, is closed
            // here.
            if (db != null && db != this.database) {
                db.close();
            }

        }

    }


    /**
     * Close any open database object.
     */
    public void close() {

        // This check runs outside the lock, so it only catches close being called from a callback
        // during initialization.
        if (this.initializing) {
            throw new IllegalStateException("Closed during initialization");
        }

        synchronized (this) {

            if(this.database != null && this.database.isOpen()){
                this.database.close();
                this.database = null;
            }

        }

    }

    /**
     * 默认回调方法
     */
    public void onOpen(SQLiteDatabase db) {}
    public void onConfigure(SQLiteDatabase db) {}
    public void onCreate(SQLiteDatabase db) {}
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Called when the database needs to be downgraded.
     * <p>
     * The default implementation throw an exception, it causes the open to fail.
     * </p>
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The exception propagates out of the transaction, so the open fails and the stored
        // version stays unchanged.
        throw new SQLiteException(String.format("Can't downgrade database from version %d to %d.", oldVersion, newVersion));
    }


    public String getName() {
        return name;
    }


    /**
     * Gets the directory path database file was created.
     *
     * @return 路径
     */
    public String getDirPath() {
        return dirPath;
    }


    /**
     * Gets the full path of the database file.
     *
     * @return 路径
     */
    public String getPath() {
        return path;
    }


    /**
     * 获取数据库版本号
     *
     * @return 版本号
     */
    public int getVersion() {
        // Returns the requested target version, not the version stored in the file.
        return newVersion;
    }


    /**
     * * 获取数据库是否只读
     *
     * @return true 只读， false 可写
     */
    public boolean isReadonly() {
        return isReadonly;
    }


}
