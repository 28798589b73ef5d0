package com.lorsalix.backuphelper.Extern.InfoCollector;

/**
 * The app-wide crash handler: made once with the application, it becomes the default handler of
 * uncaught exceptions of every thread, writes a crash dump (CrashDumpCollector.Dump) and then
 * hands the exception to the system's handler, which ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private Thread.UncaughtExceptionHandler m_handlerDefault;

    public CrashHandler()
    {
        m_handlerDefault = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler( this );
    }

    @Override
    public void uncaughtException( Thread thd, Throwable ex )
    {
        CrashDumpCollector.Dump( thd, ex );

        if( m_handlerDefault != null )
            m_handlerDefault.uncaughtException( thd, ex );
    }
}
