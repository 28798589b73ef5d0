package com.lorsalix.backuphelper.Service;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AppUtils.PackageManagerEx;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;

import java.util.List;

/**
 * Accessibility service that goes through the system installer's screens by itself when the app
 * manager installs or uninstalls apps without root: it presses the installer's confirm and done
 * buttons, and a progress layer covers the screen meanwhile.
 */
public class AutoCompleteService extends AccessibilityService
{
    /**
     * The packages of the system installer whose screens are completed.
     */
    private static final String[]   INSTALLER_PACKAGES  =
    {
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
    };

    /**
     * The installer's buttons pressed, by view id (without the package), in the order tried.
     */
    private static final String[]   BUTTON_IDS          =
    {
        "ok_button",
        "done_button",
        "button1",
    };

    private static FrameLayout      s_viewProgressLayer = null;

    //-----------------------------------------------------------
    // 公　有
    //-----------------------------------------------------------
    /**
     * The first time the app manager installs or uninstalls without this service, the
     * accessibility settings are opened so the user can turn it on.
     * @return true when the settings were opened (the caller stops there).
     */
    public static boolean checkFirstUseAppManagement( Activity act )
    {
        UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
        if( !usp.getFirstUseAppManager() )
            return false;

        usp.setFirstUseAppManager( false );
        if( isEnabled( act ) )
            return false;

        act.startActivity( new Intent( Settings.ACTION_ACCESSIBILITY_SETTINGS ) );
        return true;
    }

    /**
     * Covers the screen with the progress layer while the installer's screens are gone through;
     * a second call while it is shown does nothing.
     */
    public static void showProgressLayer( Context context )
    {
        if( s_viewProgressLayer != null )
            return;

        Context ctx = context.getApplicationContext();
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays( ctx ) )
            return;

        FrameLayout layer = new FrameLayout( ctx );
        layer.setBackgroundColor( 0x80000000 );
        ProgressBar pb = new ProgressBar( ctx );
        layer.addView( pb, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER ) );

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT );

        try
        {
            WindowManager wm = (WindowManager)ctx.getSystemService( Context.WINDOW_SERVICE );
            wm.addView( layer, lp );
            s_viewProgressLayer = layer;
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
    }

    public static void hideProgressLayer( Context context )
    {
        if( s_viewProgressLayer == null )
            return;

        try
        {
            WindowManager wm = (WindowManager)context.getApplicationContext().getSystemService( Context.WINDOW_SERVICE );
            wm.removeView( s_viewProgressLayer );
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        s_viewProgressLayer = null;
    }

    /**
     * Whether the user has turned this service on in the accessibility settings.
     */
    public static boolean isEnabled( Context context )
    {
        String strServices = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES );
        if( strServices == null )
            return false;

        ComponentName cn = new ComponentName( context, AutoCompleteService.class );
        for( String strService : strServices.split( ":" ) )
        {
            ComponentName cnEnabled = ComponentName.unflattenFromString( strService );
            if( cn.equals( cnEnabled ) )
                return true;
        }
        return false;
    }

    //-----------------------------------------------------------
    // AccessibilityService
    //-----------------------------------------------------------
    @Override
    public void onAccessibilityEvent( AccessibilityEvent event )
    {
        if( event.getPackageName() == null )
            return;

        String strPackageName = event.getPackageName().toString();
        if( !isInstaller( strPackageName ) )
        {
            // Another window in front: the installer is done with.
            if( event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED )
                hideProgressLayer( this );
            return;
        }
        // Only the installs and removals the app manager has started are gone through.
        if( !PackageManagerEx.isChangingPackages() )
            return;

        AccessibilityNodeInfo root = getRootInActiveWindow();
        if( root == null )
            return;

        showProgressLayer( this );
        for( String strId : BUTTON_IDS )
        {
            if( clickById( root, strPackageName + ":id/" + strId ) || clickById( root, "android:id/" + strId ) )
                break;
        }
        root.recycle();
    }

    @Override
    public void onInterrupt()
    {
        hideProgressLayer( this );
    }

    @Override
    public void onDestroy()
    {
        hideProgressLayer( this );
        super.onDestroy();
    }

    //-----------------------------------------------------------
    // 私　有
    //-----------------------------------------------------------
    private static boolean isInstaller( String strPackageName )
    {
        for( String strInstaller : INSTALLER_PACKAGES )
        {
            if( strInstaller.equals( strPackageName ) )
                return true;
        }
        return false;
    }

    private static boolean clickById( AccessibilityNodeInfo root, String strViewId )
    {
        List<AccessibilityNodeInfo> list = root.findAccessibilityNodeInfosByViewId( strViewId );
        if( list == null )
            return false;

        boolean bClicked = false;
        for( AccessibilityNodeInfo node : list )
        {
            if( !bClicked && node.isEnabled() && node.isClickable() )
                bClicked = node.performAction( AccessibilityNodeInfo.ACTION_CLICK );
            node.recycle();
        }
        return bClicked;
    }
}
