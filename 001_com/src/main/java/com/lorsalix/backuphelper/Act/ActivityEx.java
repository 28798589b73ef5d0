package com.lorsalix.backuphelper.Act;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.AccountAct.AccountSigninAct;
import com.lorsalix.backuphelper.Act.SettingAct.GesturePwdAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

import java.util.Locale;

/**
 * Base of every screen of the app. It keeps the activity stack and the UI driver's current
 * activity up to date, applies the language chosen in the settings, shows the working dialog,
 * and asks for the gesture password when the app comes back to the front.
 */
public class ActivityEx extends Activity
{
    private static final int    REQUEST_CODE_GESTURE_PWD    = 0x7F01;
    private static final int    REQUEST_CODE_FORCE_SIGNIN   = 0x7F02;

    /**
     * Started activities of the app; 0 means the app is in the background.
     */
    private static int          s_nStartedCount             = 0;
    /**
     * Set when the last started activity stops, so the next start is a return to the front.
     */
    private static boolean      s_bBackground               = false;

    private boolean             m_bMainAct                  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        applyLanguage();
        super.onCreate(savedInstanceState);

        ActivityStack.push(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Coming back from the background asks for the gesture password again; the gesture screen
        // itself does not ask.
        if( s_nStartedCount == 0 && s_bBackground && !(this instanceof GesturePwdAct) )
        {
            s_bBackground = false;
            checkGesturePassword();
        }
        s_nStartedCount++;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AppMain.GetApplication().getLCC().GetUIDv().setCurrentAct(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A screen rebuilt for a configuration change (rotation) does not send the app back.
        s_nStartedCount--;
        if( s_nStartedCount <= 0 )
        {
            s_nStartedCount = 0;
            s_bBackground   = !isChangingConfigurations();
        }
    }

    @Override
    protected void onDestroy()
    {
        if( DialogEx.s_dlg != null && DialogEx.s_dlg.getOwnerActivity() == this )
            hideWorkingDlg();

        ActivityStack.remove(this);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == REQUEST_CODE_GESTURE_PWD )
        {
            // RESULT_CANCELED also comes back when no password is stored; only a password that
            // was not entered closes the app.
            UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
            if( resultCode != RESULT_OK && !AlgoString.isEmpty(usp.getGesturePwd()) )
                AppMain.GetApplication().exit();
        }
        else if( requestCode == REQUEST_CODE_FORCE_SIGNIN )
        {
            if( resultCode != RESULT_OK )
                finish();
        }
    }

    //-----------------------------------------------------------
    // 工作对话框
    //-----------------------------------------------------------
    /**
     * Shows the one working dialog (DialogEx.s_dlg) with the text; an earlier one is closed first.
     */
    public boolean showWorkingDlg( String strText )
    {
        return showWorkingDlgInner( strText, null );
    }

    /**
     * Like showWorkingDlg, but the keys pressed on the dialog, such as Back, go to listener.
     */
    public boolean showCancelAbleWorkingDlg( String strText, DialogInterface.OnKeyListener listener )
    {
        return showWorkingDlgInner( strText, listener );
    }

    public boolean hideWorkingDlg()
    {
        if( DialogEx.s_dlg == null )
            return false;

        DialogEx.s_dlg.cancel();
        DialogEx.s_dlg = null;
        return true;
    }

    public boolean isShowWorkingBox()
    {
        if( DialogEx.s_dlg == null )
            return false;

        return DialogEx.s_dlg.isShowing();
    }

    private boolean showWorkingDlgInner( String strText, DialogInterface.OnKeyListener listener )
    {
        if( isFinishing() )
            return false;

        hideWorkingDlg();

        DialogEx dlg        = new DialogEx(this);
        LayoutInflater inf  = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlgview        = inf.inflate( R.layout.dialog_working, null, false );
        dlg.setContentView(dlgview);
        dlg.setCancelable(false);
        dlg.setOwnerActivity(this);
        if( listener != null )
            dlg.setOnKeyListener(listener);

        TextView tv         = (TextView)dlg.getContentView().findViewById( R.id.textview );
        if( tv != null )
            tv.setText( strText );

        DialogEx.s_dlg      = dlg;
        dlg.show();
        return true;
    }

    //-----------------------------------------------------------
    // 公　有
    //-----------------------------------------------------------
    public void setMainAct( boolean bMainAct )
    {
        m_bMainAct = bMainAct;
    }

    public boolean getMainAct()
    {
        return m_bMainAct;
    }

    /**
     * The view given to setContentView.
     */
    public View getRootView()
    {
        ViewGroup content = (ViewGroup)findViewById(android.R.id.content);
        if( content == null || content.getChildCount() == 0 )
            return null;

        return content.getChildAt(0);
    }

    /**
     * Says whether the screen may close now: not while the working dialog is up. Leaving the main
     * screen leaves the app.
     * @return true when the caller may finish.
     */
    public boolean tryToExit()
    {
        if( isShowWorkingBox() )
            return false;

        if( m_bMainAct )
            AppMain.GetApplication().exit();

        return true;
    }

    /**
     * Asks for the gesture password when one is stored; a wrong or abandoned entry closes the app
     * (see onActivityResult).
     */
    public void checkGesturePassword()
    {
        UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
        if( AlgoString.isEmpty(usp.getGesturePwd()) )
            return;

        Intent itt = new Intent( this, GesturePwdAct.class );
        itt.putExtra( "action", GesturePwdAct.ACTVERFY );
        startActivityForResult( itt, REQUEST_CODE_GESTURE_PWD );
    }

    /**
     * Screens that need an account send the user to sign in; without it they close.
     */
    public void checkForceSignin()
    {
        UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
        if( usp.getSignin() )
            return;

        Intent itt = new Intent( this, AccountSigninAct.class );
        startActivityForResult( itt, REQUEST_CODE_FORCE_SIGNIN );
    }

    /**
     * The device's language ("zh", "en", ...), whatever the app shows.
     */
    public String getSystemLanguage()
    {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    //-----------------------------------------------------------
    // 私　有
    //-----------------------------------------------------------
    /**
     * Applies the language saved in the settings; "system" follows the device.
     */
    private void applyLanguage()
    {
        UserSharedPrefs usp         = AppMain.GetApplication().getLCC().getUserSharedPerfs();
        String          strLanguage = usp.getLanguage();
        Resources       res         = getResources();
        Configuration   cfg         = res.getConfiguration();

        if( strLanguage.compareTo("system") == 0 )
            cfg.locale = Resources.getSystem().getConfiguration().locale;
        else
            cfg.locale = new Locale( strLanguage );

        res.updateConfiguration( cfg, res.getDisplayMetrics() );
    }
}
