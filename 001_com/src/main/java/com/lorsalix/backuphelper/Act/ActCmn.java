package com.lorsalix.backuphelper.Act;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * What screens and services share to run UI work from their threads: a thread wraps the work in
 * a Notify, puts it in a Message's obj and sends it to a CmnHandler, which runs onNotify on the
 * main thread.
 */
public class ActCmn
{
    /**
     * A piece of work to run on the main thread.
     */
    public static abstract class Notify
    {
        public abstract void onNotify();
    }

    /**
     * Runs every Notify it is sent on the main thread; other messages are ignored.
     */
    public static class CmnHandler extends Handler
    {
        public CmnHandler()
        {
            super( Looper.getMainLooper() );
        }

        @Override
        public void handleMessage( Message msg )
        {
            if( msg.obj == null || !Notify.class.isInstance(msg.obj) )
                return;

            ((Notify)msg.obj).onNotify();
        }
    }
}
