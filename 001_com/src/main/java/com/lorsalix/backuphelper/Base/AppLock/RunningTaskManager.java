package com.lorsalix.backuphelper.Base.AppLock;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import java.util.List;

/**
 * Tells which activity is in front, for the app lock. Before Lollipop the running tasks say it;
 * from Lollipop on only the usage statistics do, which need the user's usage access.
 */
public class RunningTaskManager
{
    /**
     * How far back the usage events are read for the last activity that came to the front.
     */
    private static final long   USAGE_EVENT_SPAN    = 60 * 1000;

    /**
     * The activity in front; null when it cannot be told (no usage access, no recent event).
     */
    public static ComponentName getTopActivity( Context context, ActivityManager am )
    {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
        {
            List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks( 1 );
            if( list == null || list.isEmpty() )
                return null;
            return list.get(0).topActivity;
        }

        UsageStatsManager usm = (UsageStatsManager)context.getSystemService( Context.USAGE_STATS_SERVICE );
        if( usm == null )
            return null;

        long lNow = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents( lNow - USAGE_EVENT_SPAN, lNow );
        if( events == null )
            return null;

        ComponentName   top     = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while( events.hasNextEvent() )
        {
            events.getNextEvent( event );
            if( event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getClassName() != null )
                top = new ComponentName( event.getPackageName(), event.getClassName() );
        }
        return top;
    }

    /**
     * Whether the system has the usage access screen where the user can grant it.
     */
    public static boolean isHaveUsageOption( Context context )
    {
        Intent intent = new Intent( Settings.ACTION_USAGE_ACCESS_SETTINGS );
        return intent.resolveActivity( context.getPackageManager() ) != null;
    }

    /**
     * Whether this app may read the usage statistics (always true before Lollipop, which needs
     * none).
     */
    public static boolean isStatAccessPermissionSet( Context context )
    {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            return true;

        AppOpsManager aom = (AppOpsManager)context.getSystemService( Context.APP_OPS_SERVICE );
        if( aom == null )
            return false;

        int nMode = aom.checkOpNoThrow( AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName() );
        return nMode == AppOpsManager.MODE_ALLOWED;
    }
}
