/*
 * Second step of binding a phone number: the user receives a verification code, may ask for it
 * again, and submits it. Both buttons take the same path: check connectivity on the UI thread,
 * read the account and password from UserSharedPrefs, show a working dialog, then call
 * NetworkDriver on a ThreadEx and map the returned enum to a Notify handed to sendNotify, whose
 * onNotify shows the message and hides the dialog. Resend is gated by the inherited m_bCanResend
 * flag and by the countdown state driven by updateTimer and a TimerThread, with the interval set
 * to 59 at the end of onCreate. A correct code finishes the activity with RESULT_OK.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

/**
 * Views looked up here are not inflated in this class, so they come from the content set up by the
 * superclass chain during super.onCreate; the working dialog, resend flag, timer and sendNotify
 * are inherited as well.
 */
public class AccountBindPhoneVerifyAct extends AccountVerifyBaseAct
{
    private String m_strInvitationCode;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both extras are read without a null check on getExtras(), so the caller must pass a
        // bundle holding PhoneNumber; Invitation_code reads as null when absent.
        String strPhoneNumber = this.getIntent().getExtras().getString("PhoneNumber");
        m_strInvitationCode = this.getIntent().getExtras().getString("Invitation_code");

        TextView tv;
        tv = (TextView)this.findViewById(R.id.receiver);
        // The receiver label shows the number through Util.getBlurPhoneNumber, not the raw string
        // that is later sent to the server.
        tv.setText(Util.getBlurPhoneNumber(strPhoneNumber));
        tv = (TextView)this.findViewById(R.id.tips);
        tv.setText(R.string.widget_text_acc_verifycode_sended_phone);

        Button btn;
        btn = (Button)this.findViewById(R.id.verifycode_request);
        btn.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            // While the inherited flag is false a tap does nothing
                                            // at all, not even the connectivity check below.
                                            if( !m_bCanResend )
                                                return;

                                            // Drivers and prefs are taken from the
                                            // LogicControlCenter held by AppMain, fetched again on
                                            // every tap.
                                            AppMain am = (AppMain)getApplication();
                                            LogicControlCenter lcc = am.getLCC();
                                            NetworkDriver nwdv = lcc.GetNetworkDv();
                                            UIDriver uidv = lcc.GetUIDv();
                                            UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                            
                                            ConnectivityManager conn = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                                            // Each of the four conditions (no service, no active
                                            // network, network not available, not connected) gives
                                            // the same disconnect message and returns before any
                                            // dialog or thread is started.
                                            if(    conn == null 
                                                || conn.getActiveNetworkInfo() == null
                                                || !conn.getActiveNetworkInfo().isAvailable()
                                                || !conn.getActiveNetworkInfo().isConnected()) 
                                            {
                                                uidv.popSysNotify(   AccountBindPhoneVerifyAct.this,
                                                                     getResources().getString(
                                                                                R.string.sysnotify_cmn_networkdisconnect));
                                                return;
                                            }

                                            // Credentials come from the stored user prefs and the
                                            // phone number from the intent extras again; they are
                                            // final so the anonymous thread below can capture
                                            // them.
                                            final String strAccount = usp.getAccount();
                                            final String strPassword = usp.getPassword();
                                            final String strPhoneNumber =getIntent().getExtras().getString("PhoneNumber");

                                            // The dialog stays up until a Notify calls
                                            // hideWorkingDlg; every branch of the switch below,
                                            // default included, does so.
                                            showWorkingDlg(getResources().getString(
                                                                R.string.workingdlg_acc_requesting_verifycode));

                                            ThreadEx thd = new ThreadEx("BindPhoneThread")
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    super.run();
                                                    NetworkDriver.BIND_PHONE_NUMBER_RES res;
                                                    // The blocking network call runs on this worker
                                                    // thread, and its enum result alone decides which
                                                    // message the UI shows.
                                                    res = nwdv.bindPhoneNumber( strAccount,
                                                            strPassword, strPhoneNumber);
                                                    switch( res )
                                                    {
                                                        case OK:
                                                        {
                                                            // Each case declares its own local NotifyImpl inside
                                                            // braces, which keeps the same-named classes in
                                                            // separate scopes; its onNotify holds the UI work
                                                            // for that result and the instance goes to
                                                            // sendNotify.
                                                            class NotifyImpl extends ActCmn.Notify
                                                            {
                                                                @Override
                                                                public void onNotify()
                                                                {
                                                                    uidv.popSysNotify(
                                                                            AccountBindPhoneVerifyAct.this,
                                                                            getResources().getString(
                                                                              R.string.sysnotify_acc_verifycode_sended));
                                                                    hideWorkingDlg();
                                                                    // Only a successful send calls updateTimer again; a
                                                                    // repeated number, bad network or unknown error
                                                                    // leave the resend state as it was.
                                                                    updateTimer();
                                                                }
                                                            }
                                                            sendNotify(new NotifyImpl());
                                                        }
                                                        break;
                                                                
                                                        // A number the server reports as already in use gets
                                                        // its own message instead of the generic error.
                                                        case REPEAT_PHONENUMBER:
                                                        {
                                                            class NotifyImpl extends ActCmn.Notify
                                                            {
                                                                @Override
                                                                public void onNotify()
                                                                {
                                                                    uidv.popSysNotify(
                                                                            AccountBindPhoneVerifyAct.this,
                                                                            getResources().getString(
                                                                              R.string.sysnotify_acc_bindphone_repeat));
                                                                    hideWorkingDlg();
                                                                }
                                                            }
                                                            sendNotify(new NotifyImpl());
                                                        }           
                                                        break;
                                                                
                                                        // NBAD maps to the bad-network message, distinct
                                                        // from the disconnect check done before the thread
                                                        // started, which catches a missing connection rather
                                                        // than a failed request.
                                                        case NBAD:
                                                        {
                                                            class NotifyImpl extends ActCmn.Notify
                                                            {
                                                                @Override
                                                                public void onNotify()
                                                                {
                                                                    uidv.popSysNotify(
                                                                            AccountBindPhoneVerifyAct.this,
                                                                            getResources().getString(
                                                                               R.string.sysnotify_cmn_networkbad));
                                                                    hideWorkingDlg();
                                                                }
                                                            }
                                                            sendNotify(new NotifyImpl());
                                                        }           
                                                        break;
                                                                
                                                        // Every other result value shows the generic unknown
                                                        // message, so this switch always ends with the
                                                        // dialog hidden.
                                                        default:
                                                        {
                                                            class NotifyImpl extends ActCmn.Notify
                                                            {
                                                                @Override
                                                                public void onNotify()
                                                                {
                                                                    uidv.popSysNotify(
                                                                            AccountBindPhoneVerifyAct.this,
                                                                            getResources().getString(
                                                                                R.string.sysnotify_cmn_unknown));
                                                                    hideWorkingDlg();
                                                                }
                                                        }   
                                                        sendNotify(new NotifyImpl());
                                                        break; 
                                                        }
                                                    }
                                                }
                                            };
                                            // The click handler returns right after starting the
                                            // thread; the outcome reaches the user only through
                                            // the Notify.
                                            thd.start();
                                        }   
                                    }
                            );       

        btn = (Button)this.findViewById(R.id.verify);
        btn.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            // Unlike the resend button, verify has no m_bCanResend
                                            // gate and works at any time while the screen is
                                            // shown.
                                            AppMain am = (AppMain)getApplication();
                                            LogicControlCenter lcc = am.getLCC();
                                            // uidv and nwdv are declared final here because the
                                            // thread and the Notify classes capture them; the
                                            // resend handler captures its own copies as
                                            // effectively final instead.
                                            final UIDriver uidv = lcc.GetUIDv();
                                            final NetworkDriver nwdv = lcc.GetNetworkDv();
                                            UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                            
                                            ConnectivityManager conn = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                                            if(    conn == null 
                                                || conn.getActiveNetworkInfo() == null
                                                || !conn.getActiveNetworkInfo().isAvailable()
                                                || !conn.getActiveNetworkInfo().isConnected()) 
                                            {
                                                uidv.popSysNotify(   AccountBindPhoneVerifyAct.this,
                                                                     getResources().getString(
                                                                                R.string.sysnotify_cmn_networkdisconnect));
                                                return;
                                            }

                                            // The code is read from the verifycode field on the UI
                                            // thread, before the worker starts, so later edits to
                                            // the field do not affect the running request.
                                            TextView tv = (TextView)AccountBindPhoneVerifyAct.this.findViewById(
                                                                                    R.id.verifycode);
                                            final String strAccount = usp.getAccount();
                                            final String strPassword = usp.getPassword();
                                            final String strVerifyCode = tv.getText().toString();

                                            // Empty input is rejected locally, after the
                                            // connectivity check and before any dialog or request;
                                            // for example an empty field shows the empty-code
                                            // message and nothing is sent.
                                            if( AlgoString.isEmpty(strVerifyCode) )
                                            {
                                                uidv.popSysNotify(   AccountBindPhoneVerifyAct.this,
                                                                     getResources().getString(
                                                                                R.string.sysnotify_acc_verifycode_empty));
                                                return;
                                            }

                                            showWorkingDlg(getResources().getString(
                                                    R.string.workingdlg_acc_verifying_phone));

                                            ThreadEx thd = new ThreadEx("VerifyBindPhoneThread")
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    super.run();
                                                    // This switch names five results (OK, OVERTIME,
                                                    // INVALID_PARAM, NBAD, UNKNOWN) and has no default
                                                    // branch, unlike the resend switch above.
                                                    switch( nwdv.verifyBindPhoneNumber( strAccount,strPassword,
                                                                    strVerifyCode ) )
                                                    {
                                                        case OK:
                                                        {
                                                            class NotifyImpl extends ActCmn.Notify
                                                            {
                                                                @Override
                                                                public void onNotify()
                                                                {
                                                                    // Success hides the dialog and sets RESULT_OK before
                                                                    // finish so the launching screen receives the
                                                                    // result; this is the only path in the file that
                                                                    // closes the activity.
                                                                    hideWorkingDlg();
                                                                    setResult(RESULT_OK);
                                                                    finish();
                                                                }
                                                            }
                                                            sendNotify(new NotifyImpl());
                                                        }
                                                        break;
                                                                
                                                        // A timed-out code shows the timeout message and
                                                        // keeps the screen open, so the user can ask for a
                                                        // new code once resend is allowed.
                                                        case OVERTIME:
                                                        {
                                                            class NotifyImpl extends ActCmn.Notify
                                                            {
                                                                @Override
                                                                public void onNotify()
                                                                {
                                                                    uidv.popSysNotify(
                                                                            AccountBindPhoneVerifyAct.this,
                                                                            getResources().getString(
                                                                                R.string.sysnotify_acc_verifycode_timeout));
                                                                    hideWorkingDlg();
                                                                }
                                                            }
                                                            sendNotify(new NotifyImpl());
                                                        }           
                                                        break;
                                                                
                                                        // INVALID_PARAM is shown as a wrong verification
                                                        // code; the screen stays open so the user can
                                                        // correct the entry and tap verify again.
                                                        case INVALID_PARAM:
                                                        {
                                                            class NotifyImpl extends ActCmn.Notify
                                                            {
                                                                @Override
                                                                public void onNotify()
                                                                {
                                                                    uidv.popSysNotify(
                                                                            AccountBindPhoneVerifyAct.this,
                                                                            getResources().getString(
                                                                               R.string.sysnotify_acc_verifycode_wrong));
                                                                    hideWorkingDlg();
                                                                }
                                                            }
                                                            sendNotify(new NotifyImpl());
                                                        }           
                                                        break;
                                                                
                                                        case NBAD:
                                                        {
                                                            class NotifyImpl extends ActCmn.Notify
                                                            {
                                                                @Override
                                                                public void onNotify()
                                                                {
                                                                    uidv.popSysNotify(
                                                                            AccountBindPhoneVerifyAct.this,
                                                                            getResources().getString(
                                                                               R.string.sysnotify_cmn_networkbad));
                                                                    hideWorkingDlg();
                                                                }
                                                            }
                                                            sendNotify(new NotifyImpl());
                                                        }           
                                                        break;
                                                                
                                                        // UNKNOWN shows the same generic message the resend
                                                        // switch uses for its default branch.
                                                        case UNKNOWN:
                                                        {
                                                            class NotifyImpl extends ActCmn.Notify
                                                            {
                                                                @Override
                                                                public void onNotify()
                                                                {
                                                                    uidv.popSysNotify(
                                                                            AccountBindPhoneVerifyAct.this,
                                                                            getResources().getString(
                                                                                R.string.sysnotify_cmn_unknown));
                                                                    hideWorkingDlg();
                                                                }
                                                            }
                                                            sendNotify(new NotifyImpl());
                                                        }   
                                                        break; 
                                                    }
                                                    
                                                }
                                            };
                                            // As with resend, the thread is started and the
                                            // handler returns at once; the dialog shown above
                                            // blocks further input until a Notify hides it.
                                            thd.start();
                                        }  
                                    }
                            );

        // The inherited interval is set to 59 before updateTimer runs and before the TimerThread
        // is started, so this value is already in place when they use it.
        INTERVAL_TIME = 59;
        updateTimer();
        // m_timerThd is inherited and assigned here; the thread named BindPhoneByAuthcode is
        // started last in onCreate, after both click listeners are installed.
        m_timerThd = new TimerThread("BindPhoneByAuthcode");
        m_timerThd.start();
    }
}
