package com.lorsalix.backuphelper.Act;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The app's open activities, oldest first. ActivityEx adds each one when it is created and
 * removes it when it is destroyed.
 */
public class ActivityStack
{
    private static final ArrayList<Activity>    s_listActivity  = new ArrayList<>();

    public static synchronized void push( Activity act )
    {
        s_listActivity.add( act );
    }

    public static synchronized void remove( Activity act )
    {
        s_listActivity.remove( act );
    }

    public static synchronized int size()
    {
        return s_listActivity.size();
    }

    /**
     * Finishes every open activity, newest first, and empties the stack.
     */
    public static synchronized void finishAllActivity()
    {
        for( int i = s_listActivity.size() - 1; i >= 0; i-- )
        {
            Activity act = s_listActivity.get(i);
            if( !act.isFinishing() )
                act.finish();
        }
        s_listActivity.clear();
    }
}
