/*
 * Opens the app's cleaner database through a shared SQLiteOpenHelper and creates the app, junk,
 * cleaner and history tables through their DAOs on first open. getSQLiteHelper keeps one helper
 * behind a weak reference and rebuilds it once that instance has been collected. It also tracks
 * one transaction per thread, so begin, mark successful and end must be called on the same thread
 * in that order.
 */
package com.lorsalix.backuphelper.Cleaner.Tools.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsalix.backuphelper.Cleaner.Tools.database.sqlite.ExtensibleDatabaseContext;

import java.lang.ref.WeakReference;

public class JSSQLiteHelper extends SQLiteOpenHelper
{
	private static final String CLEANER_TOOLS = "cleaner_tools.db";
	public static final String CLEANER_TOOLS_DIR = "/mnt/sdcard/lorsalix/databases";
	private static final int VERSION = 1;
	
	private static WeakReference<JSSQLiteHelper> helperRefer;

	private final ThreadLocal<SQLiteDatabase> databaseSession = new ThreadLocal<>();
	
	private JSAppDao appDao;
	private JSJunkDao junkDao;
	private JSCleanerDao cleanerDao;
	private JSHistoryDao historyDao;

    /**
     * The first check returns a live instance without locking; inside the lock the reference is
     * checked again so two racing threads build only one helper.
     */
    public static JSSQLiteHelper getSQLiteHelper(Context context)
	{
		JSSQLiteHelper helper;
        if (null != helperRefer)
		{
			helper = helperRefer.get();
			if (null != helper)
			{
				return helper;
			}
		}
        
		synchronized (JSSQLiteHelper.class)
		{
			if (null == helperRefer || null == (helper = helperRefer.get()))
			{
				// The wrapping context is given CLEANER_TOOLS_DIR, which becomes the directory for
				// the database.
				ExtensibleDatabaseContext temp = new ExtensibleDatabaseContext(context);
				temp.setExtDatabaseDirPath(JSSQLiteHelper.CLEANER_TOOLS_DIR);

                helper = new JSSQLiteHelper(temp);
				helperRefer = new WeakReference<JSSQLiteHelper>(helper);
			}
		}
		return helper;
	}

	/**
	 * Builds a new helper for the given database name and version; it is not cached and
	 * getSQLiteHelper does not return it.
	 */
	public static JSSQLiteHelper instance(ExtensibleDatabaseContext context, String name, int version)
	{
		return new JSSQLiteHelper(context, name, null, version);
	}
    
    private JSSQLiteHelper(Context context)
	{
        this(context, CLEANER_TOOLS, null, VERSION);
    }

	private JSSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
		appDao = new JSAppDao(this);
		junkDao = new JSJunkDao(this);
		cleanerDao = new JSCleanerDao(this);
		historyDao = new JSHistoryDao(this);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		appDao.createTableIfNotExist(db);
		junkDao.createTableIfNotExist(db);
		cleanerDao.createTableIfNotExist(db);
		historyDao.createTableIfNotExist(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	public JSJunkDao getJSJunkDao()
	{
		return junkDao;
	}

    public JSAppDao getJSAppDao()
	{
		return appDao;
	}

	public JSCleanerDao getJSCleanerDao() {
		return cleanerDao;
	}

	public JSHistoryDao getJSHistoryDao() {
		return historyDao;
	}
	
	/* Database Session | public */
	
	public void beginTransaction(boolean isWrite)
	{
		SQLiteDatabase db = isWrite ? getWritableDatabase() : getReadableDatabase();
		db.beginTransaction();
		databaseSession.set(db);
	}

	/**
	 * Throws NullPointerException when this thread has no transaction open through
	 * beginTransaction.
	 */
	public void setTransactionSuccessful()
	{
		databaseSession.get().setTransactionSuccessful();
	}

	/**
	 * Ends the transaction and clears this thread's slot, so later calls on this thread need a new
	 * beginTransaction.
	 */
	public void endTransaction()
	{
		databaseSession.get().endTransaction();
		databaseSession.remove();
	}

	SQLiteDatabase getTransactionDatabase()
	{
		return this.databaseSession.get();
	}
	
}
