/*
 * Launch screen that decides where the app goes at startup. It finishes at once when brought to
 * the front of an existing task, restarts the app if a UI already existed in this process, and
 * forwards to PerfectFlashAct when started with a "Port" extra. Otherwise it shows the version.
 * When the stored sign-in flag is set, it signs in again on a worker thread; when the flag is
 * clear, it records a failed AUTO_SIGN_IN with LogicControlCenter. Either way, once the splash
 * time is up it opens MainAct if the app's task is on top, or exits the app. Each onResume also
 * starts the self-update service.
 */
package com.lorsalix.backuphelper.Act;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.FunctionAct.PerfectFlashAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.UserKeyCheck;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.SelfUpdate.SelfUpdate;

import java.util.List;

public class WelcomeAct extends ActivityEx {
    /**
     * Splash time in milliseconds. The auto sign-in path subtracts the time it spent, and every
     * postDelayed clamps the result at 0. For example, a 1200 ms sign-in leaves a 1800 ms delay,
     * while a 3500 ms sign-in gives -500, so there is no delay.
     */
    private int                 m_lSplashTime = 3000;

    /**
     * Receives Notify messages from the auto sign-in thread so its view changes and delayed
     * navigation are queued through this handler.
     */
    private ActCmn.CmnHandler   m_h = new ActCmn.CmnHandler();

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        Intent intent = getIntent();
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            /**
             *  If the Activity is brought to the front of an existing task, we don't create anything.
             *  The user can not see the Welcome page.
             */
            finish();
            return;
        }

        /**
         *  1. Restart the APP if its UI already existed.
         */
        if ( AppMain.GetApplication().bUIExisted ) {
            // bUIExisted is set straight after this check, so any later creation of this screen in
            // the same process takes the restart path.
            Util.RestartApp();
        }
        AppMain.GetApplication().bUIExisted = true;

        // A non-empty "Port" extra sends the user to PerfectFlashAct and returns before any
        // layout, version text or sign-in work happens here.
        String strAddr = intent.getStringExtra("Port");
        Lg.i("WelComeAct::oncrete str is " + strAddr);
        if (AlgoString.isEmpty(strAddr) == false) {
            Intent itt = new Intent(this, PerfectFlashAct.class);
            itt.putExtra("Port", strAddr);
            startActivity(itt);
            return;
        }
        setContentView(R.layout.act_welcome);
        setAppVersionInfo();

        LogicControlCenter lcc      = AppMain.GetApplication().getLCC();
        UserSharedPrefs    usp      = lcc.getUserSharedPerfs();

        /**
         *  2. Start auto sign in thread.
        */
        if (usp.getSignin() == true) {
            // The tips text stays visible while sign-in runs; each Notify posted below hides it
            // again.
            TextView tv = (TextView) findViewById(R.id.tips);
            tv.setVisibility(View.VISIBLE);
            final ThreadEx thd = new ThreadEx("AutoSigninThread") {
                public void run() {
                    super.run();
                    // The user key check runs only if it has not been done yet and both account
                    // and password are stored.
                    if (!usp.hasUserKeyChecked() && !AlgoString.isEmpty(usp.getAccount()) && !AlgoString.isEmpty(usp.getPassword())) {
                        UserKeyCheck.check();
                    }
                    boolean bSignResult = false;
                    // WorkPreStart is paired with WorkEnd at the end of run(), which reports
                    // bSignResult; the no-credentials branch reports false.
                    lcc.WorkPreStart(Common.LOGIC_FUNCTION.AUTO_SIGN_IN , null);
                    // Start time taken after WorkPreStart; the Notify subtracts the time elapsed
                    // since then from the splash time.
                    long lTimeStart = System.currentTimeMillis();

                    NetworkDriver   nwdv = lcc.GetNetworkDv();
                    ShareDriver     shdv = lcc.GetShareDv();

                    /// When user sign in succeed before, and has not signout, we try login automatically
                    if (AlgoString.isEmpty(usp.getAccount()) == false && AlgoString.isEmpty(usp.getPassword()) == false) {
                        // On any result other than OK, the user is signed out and a message is
                        // left in ShareDriver under "AutoSignInErrorMsg". The delayed runnable
                        // below fetches that message and shows it. A password error gets its own
                        // text; every other failure shares one generic text.
                        NetworkDriver.SIGNIN_RES res = nwdv.signin(usp.getAccount(), usp.getPassword());
                        synchronized (usp) {
                            if (res != NetworkDriver.SIGNIN_RES.OK) {
                                usp.doSignout();
                                if (res == NetworkDriver.SIGNIN_RES.PASSWORDERROR) {
                                    shdv.putShareData("AutoSignInErrorMsg", getResources().getString(R.string.sysnotify_setting_wel_tips_signin_error_pwd));
                                }
                                else {
                                    shdv.putShareData("AutoSignInErrorMsg", getResources().getString(R.string.sysnotify_setting_wel_tips_signin_error_unknown));
                                }
                            }
                            else {
                                bSignResult = true;
                            }

                            class NotifyImpl extends ActCmn.Notify {
                                public void onNotify() {
                                    TextView tv = (TextView) findViewById(R.id.tips);
                                    tv.setVisibility(View.INVISIBLE);
                                    // The time spent signing in is taken out of the splash time,
                                    // so the total wait stays close to 3000 ms no matter how long
                                    // the network call took.
                                    m_lSplashTime -= (System.currentTimeMillis() - lTimeStart);
                                    (new Handler()).postDelayed(new Runnable() {
                                        public void run() {
                                            LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                                            lcc.getUserSharedPerfs();
                                            UIDriver uidv = lcc.GetUIDv();
                                            ShareDriver shdv =  lcc.GetShareDv();

                                            String strShareData = (String)shdv.popShareData("AutoSignInErrorMsg");
                                            if (AlgoString.isEmpty(strShareData) == false) {
                                                uidv.popSysNotify(WelcomeAct.this, strShareData);
                                            }

                                            // The app moves to MainAct only while its task is on
                                            // top; if the user has left the app during the splash,
                                            // the app exits instead.
                                            if (isAppForeground()) {
                                                startActivity(new Intent(WelcomeAct.this, MainAct.class));
                                            } else {
                                                AppMain.GetApplication().exit();
                                            }
                                        }
                                    }, m_lSplashTime < 0 ? 0 : m_lSplashTime);
                                }
                            }

                            sendNotify(new NotifyImpl());
                        }
                    } 
                    else {
                        // The sign-in flag was set but no credentials are stored. The keys and
                        // flag are cleared so the next launch takes the plain branch. Here the
                        // full splash time is used, because nothing is subtracted.
                        usp.setPublicKey(null);
                        usp.setPrivateKey(null);
                        usp.setSignIn(false);
                        sendNotify(new ActCmn.Notify() {
                            public void onNotify() {
                                findViewById(R.id.tips).setVisibility(View.INVISIBLE);
                                (new Handler()).postDelayed(new Runnable() {
                                    public void run() {
                                        if (isAppForeground()) {
                                            startActivity(new Intent(WelcomeAct.this, MainAct.class));
                                        } else {
                                            AppMain.GetApplication().exit();
                                        }
                                    }
                                }, m_lSplashTime < 0 ? 0 : m_lSplashTime);
                            }
                        });
                    }

                    lcc.WorkEnd(Common.LOGIC_FUNCTION.AUTO_SIGN_IN,bSignResult);
                }
            };
            thd.start();
        }

        else {
            // Not signed in: AUTO_SIGN_IN is opened and closed as failed right away, and
            // navigation waits for the full splash time. onCreate runs on the main thread, so this
            // Handler posts to the main looper.
            lcc.WorkPreStart(Common.LOGIC_FUNCTION.AUTO_SIGN_IN, null);
            lcc.WorkEnd(Common.LOGIC_FUNCTION.AUTO_SIGN_IN,false);
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    if (isAppForeground()) {
                        startActivity(new Intent(WelcomeAct.this, MainAct.class));
                    } else {
                        AppMain.GetApplication().exit();
                    }
                }
            }, m_lSplashTime < 0 ? 0 : m_lSplashTime);
        }
    }

    /**
     * Same wrapping as in the other screens: the Notify becomes msg.obj and is queued on m_h.
     */
    public void sendNotify(ActCmn.Notify n)
    {
        Message msg = Message.obtain();
        msg.obj     = n;
        m_h.sendMessage(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppMain         am          = (AppMain)getApplication();
        LogicControlCenter lcc      = am.getLCC();

        SelfUpdate      selfUpdate  = lcc.GetSelfUpdate();

        /**
         *  start update service
         */
        selfUpdate.initUpdateService();
    }

    /**
     * Looks only at the single most recent task from getRunningTasks(1). Returns true when that
     * task's top activity belongs to this package; an empty list gives false.
     */
    private boolean isAppForeground(){
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if(!tasks.isEmpty()){
            ComponentName topActivity = tasks.get(0).topActivity;
            if(topActivity.getPackageName().equals(getPackageName())){
                return true;
            }
        }
        return false;
    }


    /**
     * Shows versionName in the version view. In debug builds a fixed "(5)" is appended, so "1.2"
     * becomes "1.2(5)". Any exception is swallowed and leaves the view as the layout set it.
     */
    private void setAppVersionInfo() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),0);
            if (pi != null) {
                TextView tv = (TextView) findViewById(R.id.version);
                String strContent = pi.versionName;
                if (Debug.bEnableDebug) {
                    strContent += String.format("(%d)", 5);
                }
                tv.setText(strContent);
            }
        } catch (Exception e) {

        }
    }
}
