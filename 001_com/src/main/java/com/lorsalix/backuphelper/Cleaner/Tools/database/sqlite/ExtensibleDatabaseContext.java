package com.lorsalix.backuphelper.Cleaner.Tools.database.sqlite;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

//
// ExtensibleDatabaseContext is a context, it can provide other database storage location path
//
public class ExtensibleDatabaseContext extends ContextWrapper
{
   
    /**
     * Null or empty leaves the default database location in use; any other value is used as a
     * directory path.
     */
    private String extDatabaseDirPath;  // If extDatabaseDirPath is enable, ExtensibleDatabaseContext will use this path to store db file


    public ExtensibleDatabaseContext( Context base )
    {
        super( base );
    }

    //
    // Set extensible db directory path
    //
    public void setExtDatabaseDirPath( String path )
    {
        extDatabaseDirPath = path;
    }

    // Resolve database file path, inside extDatabaseDirPath when it is set
    @Override
    public File getDatabasePath( String name )
    {
        File dbDir = null;
        File dbFile = null;
        // Every override checks this flag, so changing the path between calls moves later opens to
        // the new directory.
        if( isExtensible() )
        {
            // If in this path, build database in this path
            dbDir = new File( extDatabaseDirPath );
            // Creates missing parent directories so that opening a database under a fresh path can
            // create its file.
            if( !dbDir.exists() )
                dbDir.mkdirs();
            dbFile = new File( dbDir, name );
        }
        else {
            // Default method
            dbFile = super.getDatabasePath( name );
        }
        return dbFile;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase( String name, int mode, SQLiteDatabase.CursorFactory factory )
    {
        SQLiteDatabase result;
        if( isExtensible() )
        {
            // In this branch mode is not used; the file is opened directly by its full path, with
            // no error handler.
            result = SQLiteDatabase.openOrCreateDatabase( getDatabasePath( name ).getPath(), factory, null );
        }
        else
        {
            result = super.openOrCreateDatabase( name, mode, factory );
        }
        return result;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase( String name, int mode, SQLiteDatabase.CursorFactory factory,
                                                DatabaseErrorHandler errorHandler )
    {
        SQLiteDatabase result;
        if( isExtensible() )
        {
            // The caller's errorHandler is passed on here; mode is still not used.
            result = SQLiteDatabase.openOrCreateDatabase( getDatabasePath( name ).getPath(), factory, errorHandler );
        }
        else
        {
            result = super.openOrCreateDatabase( name, mode, factory, errorHandler );
        }
        return result;
    }

    // If extensible function available
    private boolean isExtensible()
    {
        // An empty string counts as unset, like null.
        if( extDatabaseDirPath != null && extDatabaseDirPath.length() > 0 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

}
