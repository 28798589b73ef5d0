/*
 * Runs a two-stage email change: the user first enters a code sent to the current address, then a
 * code sent to the new one, and the activity returns RESULT_OK only after both codes pass. The
 * stage is held in m_bIsVerifyOld, which both the verify button handler and requestVerifyCode
 * read. The first successful verification flips it to false and calls requestVerifyCode at once,
 * which then asks the server to send to m_strNewEmailAddress. Each server call runs on a ThreadEx
 * worker, and each outcome is wrapped in a local ActCmn.Notify class and passed to sendNotify,
 * whose onNotify updates the dialog and views.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.content.Context;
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
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

public class AccountChangeEmailVerifyAct extends AccountVerifyBaseAct {
    /**
     * Masked current address read from UserSharedPrefs; it is only displayed as the first receiver
     * and is never sent to the server.
     */
    private String  m_strOldEmailAddress;
    /**
     * New address supplied by the caller under the "NewEmailAddress" intent extra; it is sent with
     * bindEmailAddress in the second stage and shown masked once the first stage passes.
     */
    private String  m_strNewEmailAddress;
    /**
     * True while the code being checked belongs to the current address; it flips once, on the
     * first successful verification, and both worker paths read it to choose the address and the
     * messages.
     */
    private boolean m_bIsVerifyOld = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Each creation starts at the old-address stage, whatever the field initializer says.
        m_bIsVerifyOld = true;

        UserSharedPrefs     usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
        m_strOldEmailAddress    = usp.getBlurEmailAddress();
        m_strNewEmailAddress    = getIntent().getStringExtra("NewEmailAddress");
        TextView trReceiver     = (TextView) findViewById(R.id.receiver);
        trReceiver.setText(m_strOldEmailAddress);

        TextView trTips         = (TextView) findViewById(R.id.tips);
        trTips.setText(R.string.widget_text_acc_verifycode_sended_email);

        Button trVerifyCodeButton = (Button) findViewById(R.id.verifycode_request);
        trVerifyCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // m_bCanResend is inherited state; taps on the request button are ignored while it
                // is false.
                if(m_bCanResend) {
                    requestVerifyCode();
                }
            }
        });

        Button trVerifyButton = (Button) findViewById(R.id.verify);
        trVerifyButton.setText(R.string.widget_text_acc_changeemail_change);
        trVerifyButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                final AppMain               appMain = (AppMain) getApplication();

                final LogicControlCenter    lcc     = appMain.getLCC();
                final UIDriver              uidv    = lcc.GetUIDv();
                final NetworkDriver         nwdv    = lcc.GetNetworkDv();
                final UserSharedPrefs       usp     = lcc.getUserSharedPerfs();

                //=======================================================================
                //
                //  Check network
                //
                //=======================================================================
                ConnectivityManager trConnectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // A connection counts only if the ConnectivityManager is non-null and has an
                // active network that is both available and connected; otherwise a notice is shown
                // and no worker thread starts.
                if (!(trConnectMgr != null && trConnectMgr.getActiveNetworkInfo() != null &&
                        trConnectMgr.getActiveNetworkInfo().isAvailable() && trConnectMgr.getActiveNetworkInfo().isConnected())) {
                    uidv.popSysNotify(AccountChangeEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                }
                else {
                    TextView trVerifyCode = (TextView) findViewById(R.id.verifycode);

                    // Account and password come from stored prefs, not the screen; they and the
                    // code are captured as finals so the worker thread can read them.
                    final String    strAccount      = usp.getAccount();
                    final String    strPassword     = usp.getPassword();
                    final String    strVerifyCode   = trVerifyCode.getText().toString();

                    // An empty code is rejected locally before the working dialog opens, so there
                    // is no request to send and no dialog to close.
                    if(AlgoString.isEmpty(strVerifyCode)) {
                        uidv.popSysNotify(AccountChangeEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_empty));
                        return;
                    }

                    // The dialog stays up until the Notify for the result runs; each branch of the
                    // switch below calls hideWorkingDlg.
                    showWorkingDlg(getResources().getString(R.string.workingdlg_acc_verifying_email));

                    ThreadEx thd = new ThreadEx("VerifyChangeEmailThread") {
                        public void run() {
                            super.run();

                            // This blocking call runs on the worker thread; the thread never
                            // touches views itself and leaves all UI work to the Notify objects.
                            NetworkDriver.VERIFY_BIND_EMAIL_ADDRESS_RES eRet = nwdv.verifyBindEmailAddress(strAccount, strPassword, strVerifyCode);
                            switch (eRet) {
                                case OK: {
                                     class NotifyVerified extends ActCmn.Notify {
                                        public void onNotify() {
                                            hideWorkingDlg();

                                            // The flag is read when onNotify runs, so the same
                                            // success result means "old address confirmed" the
                                            // first time and "change done" the second time.
                                            if(m_bIsVerifyOld) {

                                                int nIndex;
                                                StringBuilder   trEmailAddressBuilder = new StringBuilder( m_strNewEmailAddress );
                                                nIndex = trEmailAddressBuilder.indexOf("@");

                                                // Mask the local part of the new address, keeping up to two leading and trailing chars
                                                int si, ei;
                                                si = (nIndex>1) ? 2 : 1;
                                                if(nIndex <= 2) {
                                                    ei = 0;
                                                }
                                                else {
                                                    ei = (nIndex<=3) ? 1 : 2;
                                                }

                                                trEmailAddressBuilder.replace(si, nIndex-ei, "****");

                                                TextView    trTextView = (TextView)findViewById(R.id.receiver);
                                                trTextView.setText( trEmailAddressBuilder.toString() );
                                                // The entered code is cleared so the old address's
                                                // code is not resubmitted against the new address.
                                                trTextView = (TextView)findViewById(R.id.verifycode);
                                                trTextView.setText(null);

                                                // Once the old address is verified, the stored
                                                // masked address is overwritten with the literal
                                                // "NotExist".
                                                usp.setBlurEmailAddress("NotExist");
                                                // The flip happens before requestVerifyCode, so that
                                                // call passes m_strNewEmailAddress and its success
                                                // message reports the old address as verified.
                                                m_bIsVerifyOld = !m_bIsVerifyOld;

                                                requestVerifyCode();
                                            }
                                            else {
                                                // Only reached on the second success, after the new
                                                // address's code has passed.
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                        }
                                    }
                                    sendNotify(new NotifyVerified());
                                    break;
                                }

                                // Each failure case shows its message and closes the dialog but
                                // leaves the stage flag and the code field alone, so the user can
                                // correct the code or retry at the same stage.
                                case OVERTIME: {
                                    class NotifyTimeout extends ActCmn.Notify {
                                        public void onNotify() {
                                            uidv.popSysNotify(AccountChangeEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_timeout));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyTimeout());
                                    break;
                                }

                                case INVALID_PARAM: {
                                    class NotifyWrongCode extends ActCmn.Notify {
                                        public void onNotify() {
                                            uidv.popSysNotify(AccountChangeEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_wrong));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyWrongCode());
                                    break;
                                }

                                case NBAD: {
                                    class NotifyNetworkBad extends ActCmn.Notify {
                                        public void onNotify() {
                                            uidv.popSysNotify(AccountChangeEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyNetworkBad());
                                    break;
                                }

                                case UNKNOWN: {
                                    class NotifyUnknown extends ActCmn.Notify {
                                        public void onNotify() {
                                            uidv.popSysNotify(AccountChangeEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyUnknown());
                                    break;
                                }
                            }
                        }
                    };
                    thd.start();
                }
            }
        });


        //=======================================================================
        //
        //  Start request verify code timer
        //
        //=======================================================================
        INTERVAL_TIME = 59;
        // INTERVAL_TIME is set first so it is in place when updateTimer and the timer thread run.
        // No code is requested here; requests come only from the request button or from the first
        // stage's success.
        updateTimer();

        // The thread is kept in the inherited m_timerThd field.
        m_timerThd = new TimerThread("ChangeEmailByAuthcode");
        m_timerThd.start();
    }


    /**
     * Asks the server to send a code, which goes to the current address in the first stage and to
     * m_strNewEmailAddress in the second. Unlike the verify path, it opens no working dialog, but
     * each of its Notify handlers calls hideWorkingDlg.
     */
    private void requestVerifyCode()
    {
        final LogicControlCenter    lcc     = AppMain.GetApplication().getLCC();
        final UIDriver              uidv    = lcc.GetUIDv();
        final NetworkDriver         nwdv    = lcc.GetNetworkDv();
        final UserSharedPrefs       usp     = lcc.getUserSharedPerfs();

        //=======================================================================
        //
        //  Check network
        //
        //=======================================================================
        ConnectivityManager trConnectMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is the same connectivity test as the verify button; on failure only a notice is
        // shown.
        if (!(trConnectMgr != null && trConnectMgr.getActiveNetworkInfo() != null &&
              trConnectMgr.getActiveNetworkInfo().isAvailable() && trConnectMgr.getActiveNetworkInfo().isConnected() ))
        {
            uidv.popSysNotify(this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
        }
        else
        {
            final String strAccount     = usp.getAccount();
            final String strPassword    = usp.getPassword();

            ThreadEx thd = new ThreadEx("ChangeEmailThread") {
                public void run() {
                    super.run();

                    // In the old-address stage no new address is passed (an empty string); once
                    // the flag has flipped, the new address goes out.
                    NetworkDriver.BIND_EMAIL_ADDRESS_RES eRet = nwdv.bindEmailAddress(strAccount, strPassword, (m_bIsVerifyOld)?("") : (m_strNewEmailAddress));
                    switch(eRet) {
                        case OK: {
                            class NotifyCodeSent extends ActCmn.Notify {
                                public void onNotify() {
                                    LogicControlCenter  lcc             = AppMain.GetApplication().getLCC();
                                    UIDriver            uidv            = lcc.GetUIDv();

                                    // The message depends on the flag at delivery time: in the
                                    // second stage, success confirms that the old address passed
                                    // and a code went to the new one.
                                    if(m_bIsVerifyOld) {
                                        uidv.popSysNotify(AccountChangeEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_sended));
                                    }
                                    else {
                                        uidv.popSysNotify(AccountChangeEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_changeemail_oldverified));
                                    }
                                    // updateTimer is called only on this success path; none of the
                                    // failure handlers touch the timer.
                                    updateTimer();
                                    hideWorkingDlg();
                                }
                            };
                            sendNotify( new NotifyCodeSent() );
                            break;
                        }

                        // Each rejection shows its own message and closes the dialog without
                        // changing the stage, so the user can send the request again.
                        case REPEAT_MAILADDRESS: {
                            class NotifyRepeat extends ActCmn.Notify {
                                public void onNotify() {
                                    uidv.popSysNotify(AccountChangeEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_repeat));
                                    hideWorkingDlg();
                                }
                            };
                            sendNotify( new NotifyRepeat() );
                            break;
                        }

                        case INVALID_PARAM: {
                            class NotifyInvalidParam extends ActCmn.Notify {
                                public void onNotify() {
                                    uidv.popSysNotify(AccountChangeEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_invalidparam));
                                    hideWorkingDlg();
                                }
                            };
                            sendNotify( new NotifyInvalidParam() );
                            break;
                        }

                        case INVALID_ACCOUNT: {
                            class NotifyInvalidAccount extends ActCmn.Notify {
                                public void onNotify() {
                                    uidv.popSysNotify(AccountChangeEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_invalidaccount));
                                    hideWorkingDlg();
                                }
                            };
                            sendNotify( new NotifyInvalidAccount() );
                            break;
                        }

                        case NBAD: {
                            class NotifyNetworkBad extends ActCmn.Notify {
                                public void onNotify() {
                                    uidv.popSysNotify(AccountChangeEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                    hideWorkingDlg();
                                }
                            };
                            sendNotify( new NotifyNetworkBad() );
                            break;
                        }

                        // Any result not listed above, including an unknown one, ends here with
                        // the generic message.
                        default: {
                            class NotifyUnknown extends ActCmn.Notify {
                                public void onNotify() {
                                    uidv.popSysNotify(AccountChangeEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                                    hideWorkingDlg();
                                }
                            };
                            sendNotify( new NotifyUnknown() );
                            break;
                        }
                    }
                }
            };
            thd.start();
        }
    }
}
