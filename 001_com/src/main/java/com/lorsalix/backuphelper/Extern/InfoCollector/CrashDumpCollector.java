package com.lorsalix.backuphelper.Extern.InfoCollector;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Writes a crash dump (the device, the version, the thread and its stack) to
 * Common.FILE_ROOT + "CrashDump/" for every exception a thread does not catch, then lets the
 * handler that was there before deal with it.
 */
public class CrashDumpCollector implements Thread.UncaughtExceptionHandler
{
    public static final String  CRASH_DUMP_PATH     = Common.FILE_ROOT + "CrashDump/";

    private Thread.UncaughtExceptionHandler m_handlerPrevious = null;

    /**
     * Takes over the uncaught exceptions of the calling thread.
     */
    public void SetUncaughtExceptionHandler()
    {
        Thread thd = Thread.currentThread();
        m_handlerPrevious = thd.getUncaughtExceptionHandler();
        thd.setUncaughtExceptionHandler( this );
    }

    @Override
    public void uncaughtException( Thread thd, Throwable ex )
    {
        Dump( thd, ex );

        if( m_handlerPrevious != null && m_handlerPrevious != this )
            m_handlerPrevious.uncaughtException( thd, ex );
    }

    /**
     * Writes the dump of the exception into its own file.
     * @return true when the file was written.
     */
    public static boolean Dump( Thread thd, Throwable ex )
    {
        Time time = new Time();
        time.fillBySystemTime();
        String strPathFileName = CRASH_DUMP_PATH + "Crash_" + Util.TimeToString( time ) + ".txt";
        if( !Util.MakeSureExistPathAndNoExistFile( strPathFileName ) )
            return false;

        PrintStream ps = null;
        try
        {
            ps = new PrintStream( new FileOutputStream( strPathFileName ), false, "UTF-8" );

            PackageInfo info = Util.GetPackageInfo();
            ps.println( "Time: " + time.toString() );
            ps.println( "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", SDK " + Build.VERSION.SDK_INT );
            if( info != null )
                ps.println( "Version: " + info.versionName + "(" + info.versionCode + ")" );
            ps.println( "Thread: " + thd.getName() + "(id:" + thd.getId() + ")" );
            ps.println();
            ex.printStackTrace( ps );
            ps.flush();
            return !ps.checkError();
        }
        catch( Exception e )
        {
            Lg.e( e );
            return false;
        }
        finally
        {
            if( ps != null )
                ps.close();
        }
    }
}
