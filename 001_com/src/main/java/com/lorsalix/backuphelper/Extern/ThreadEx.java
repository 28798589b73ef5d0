package com.lorsalix.backuphelper.Extern;

/**
 * Thread with a name and the two waits the code uses everywhere: Sleep and Join do not throw,
 * they return false when the wait was interrupted (and keep the interrupt flag set, so a loop
 * that checks them ends).
 */
public class ThreadEx extends Thread
{
    public ThreadEx( String strName )
    {
        super( strName );
    }

    public ThreadEx( String strName, Runnable runnable )
    {
        super( runnable, strName );
    }

    /**
     * Sleeps the current thread.
     * @return true when the whole time passed, false when interrupted.
     */
    public static boolean Sleep( long lMilliSecond )
    {
        try
        {
            Thread.sleep( lMilliSecond );
        }
        catch( InterruptedException e )
        {
            Thread.currentThread().interrupt();
            return false;
        }

        return true;
    }

    /**
     * Waits for this thread to end.
     * @return true when it ended, false when the waiting thread was interrupted.
     */
    public boolean Join()
    {
        try
        {
            join();
        }
        catch( InterruptedException e )
        {
            Thread.currentThread().interrupt();
            return false;
        }

        return true;
    }
}
