package com.lorsalix.backuphelper.Base.AppUtils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.lang.reflect.Method;

/**
 * Root access and app-op permissions of this app. Until requestRootAccess asks su again (which
 * shows the root manager's prompt), root is what the control center found at start.
 */
public class PermissonManagerEx
{
    private static PermissonManagerEx   s_instance          = null;

    private static final String[]       APP_OP_MODE_NAME    = { "allow", "ignore", "deny", "default" };

    private boolean                     m_bRootChecked      = false;
    private boolean                     m_bRootEnabled      = false;

    public synchronized static PermissonManagerEx getInstance()
    {
        if( s_instance == null )
            s_instance = new PermissonManagerEx();

        return s_instance;
    }

    /**
     * The uid this app runs as.
     */
    public static int getUid()
    {
        return Process.myUid();
    }

    public synchronized boolean isRootAccessEnabled()
    {
        if( !m_bRootChecked )
            return AppMain.GetApplication().getLCC().IsRoot();

        return m_bRootEnabled;
    }

    /**
     * Runs su once, so the root manager asks the user, and notes whether root was granted.
     */
    public synchronized void requestRootAccess()
    {
        String strResult = Util.ExeShellCmdByRootForResult( "id" );
        m_bRootEnabled  = strResult != null && strResult.contains( "uid=0" );
        m_bRootChecked  = true;
    }

    /**
     * Sets the mode (AppOpsManager.MODE_ALLOWED, ...) of the app op (its number) for this app.
     * The hidden AppOpsManager.setMode is tried first; where it is refused, root runs appops.
     */
    public void setMode( int nOp, int nUid, int nMode )
    {
        Context context = AppMain.GetApplication();
        try
        {
            AppOpsManager aom = (AppOpsManager)context.getSystemService( Context.APP_OPS_SERVICE );
            Method method = AppOpsManager.class.getMethod( "setMode", int.class, int.class, String.class, int.class );
            method.invoke( aom, nOp, nUid, context.getPackageName(), nMode );
            return;
        }
        catch( Exception e )
        {
            Lg.e( e );
        }

        if( isRootAccessEnabled() && nMode >= 0 && nMode < APP_OP_MODE_NAME.length )
            Util.ExeShellCmdByRootForValue( "appops set " + context.getPackageName() + " " + nOp + " " + APP_OP_MODE_NAME[nMode] );
    }
}
