/*
 * Verify-code step of unbinding an email, started for a result by AccountUnbindEmailAct and built
 * on AccountVerifyBaseAct. It uses the inherited m_bCanResend flag, updateTimer, timer thread,
 * working dialog and sendNotify. It shows the stored masked address, lets the user ask for a new
 * code through the same bindEmailAddress call the previous screen made, and submits the typed code
 * with verifyBindEmailAddress. Both requests run on ThreadEx workers and report back by posting an
 * ActCmn.Notify through sendNotify. A verified code ends the screen with RESULT_OK, which the
 * starting screen treats as a finished unbind.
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

public class AccountUnbindEmailVerifyAct extends AccountVerifyBaseAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This class sets no layout itself, so super.onCreate must run first for the views looked
        // up below to exist.
        super.onCreate(savedInstanceState);

        {
            LogicControlCenter lcc = AppMain.GetApplication().getLCC();
            UserSharedPrefs usp = lcc.getUserSharedPerfs();
           TextView tv = (TextView)findViewById(R.id.receiver);
            // The receiver line shows the masked address saved in user prefs, not anything typed
            // on the previous screen.
            tv.setText(usp.getBlurEmailAddress());
           ((TextView) findViewById(R.id.tips)).setText(R.string.widget_text_acc_verifycode_sended_email);
        }

        {   // 重新请求验证码按钮
            Button btn = (Button) findViewById(R.id.verifycode_request);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Resend taps are ignored while the inherited m_bCanResend flag is false.
                    if (!m_bCanResend) {
                        return;
                    }

                    LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                    final UIDriver uidv = lcc.GetUIDv();
                    final NetworkDriver nwdv = lcc.GetNetworkDv();
                    UserSharedPrefs usp = lcc.getUserSharedPerfs();

                    // This uses the same four-way offline test as the verify button. If the device
                    // is offline, a notice is shown and no request starts.
                    ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (conn == null || conn.getActiveNetworkInfo() == null || !conn.getActiveNetworkInfo().isAvailable() || !conn.getActiveNetworkInfo().isConnected()) {
                        uidv.popSysNotify(AccountUnbindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                        return;
                    }

                    final String strAccount = usp.getAccount();
                    final String strPassword = usp.getPassword();
                    // These are the same account, password and address arguments that
                    // AccountUnbindEmailAct used for its first request, so a resend repeats that
                    // request.
                    final String strEmailAddress = "";

                    showWorkingDlg(getResources().getString(R.string.workingdlg_acc_emailunbinding));
                    ThreadEx thd = new ThreadEx("UnbindEmailThread") {
                        @Override
                        public void run() {
                            super.run();

                            NetworkDriver.BIND_EMAIL_ADDRESS_RES res = nwdv.bindEmailAddress(strAccount, strPassword, strEmailAddress);
                            switch (res) {
                                // On a successful resend the dialog is hidden before the notice is
                                // shown, and then updateTimer is called again.
                                case OK: {
                                    class NotifyImpl extends ActCmn.Notify { @Override public void onNotify() {
                                        hideWorkingDlg();
                                        uidv.popSysNotify(AccountUnbindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_sended));
                                        updateTimer();
                                    } }
                                    sendNotify(new NotifyImpl());
                                } break;
                                case REPEAT_MAILADDRESS: {
                                    class NotifyImpl extends ActCmn.Notify { @Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_repeat));
                                        hideWorkingDlg();
                                    } }
                                    sendNotify(new NotifyImpl());
                                }
                                break; case INVALID_PARAM: {
                                    class NotifyImpl extends ActCmn.Notify { @Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_invalidparam));
                                        hideWorkingDlg();
                                    } }
                                    sendNotify(new NotifyImpl());
                                }
                                break; case INVALID_ACCOUNT: {
                                    class NotifyImpl extends ActCmn.Notify { @Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_invalidaccount));
                                        hideWorkingDlg();
                                    } }
                                    sendNotify(new NotifyImpl());
                                }
                                break; case NBAD: {
                                    class NotifyImpl extends ActCmn.Notify { @Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                        hideWorkingDlg();
                                    } }
                                    sendNotify(new NotifyImpl());
                                } break;
                                // Results not listed above fall through into UNKNOWN and show the
                                // generic notice.
                                default:
                                case UNKNOWN: {
                                    class NotifyImpl extends ActCmn.Notify { @Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                                        hideWorkingDlg();
                                    } }
                                    sendNotify(new NotifyImpl());
                                } break;
                            }

                        }
                    };
                    thd.start();


                }
            });
        }

        {   // 下一步按钮
            Button btn = (Button) findViewById(R.id.verify);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppMain am = (AppMain) getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    final UIDriver uidv = lcc.GetUIDv();
                    final NetworkDriver nwdv = lcc.GetNetworkDv();
                    UserSharedPrefs usp = lcc.getUserSharedPerfs();

                    ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    // If the device is offline, the typed code is not even read and no request
                    // starts.
                    if (conn == null || conn.getActiveNetworkInfo() == null || !conn.getActiveNetworkInfo().isAvailable() || !conn.getActiveNetworkInfo().isConnected()) {
                    uidv.popSysNotify(AccountUnbindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                    return;
                }

                    TextView tv = (TextView) findViewById(R.id.verifycode);
                    String strAccount = usp.getAccount();
                    String strPassword = usp.getPassword();
                    // The code is taken exactly as typed, with no trimming. The only local check
                    // before the request is for emptiness.
                    final String strVerifyCode = tv.getText().toString();
                    {   // 取出界面上相应的东西
                        if (AlgoString.isEmpty(strVerifyCode)) {
                            uidv.popSysNotify(AccountUnbindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_empty));
                            return;
                        }
				    }

                    showWorkingDlg(getResources().getString(R.string.workingdlg_acc_verifying_email));
                    ThreadEx thd = new ThreadEx("VerifyUnbindEmailThread") {
                        @Override
                        public void run() {
                            super.run();

                            // Verification sends the stored account and password together with the
                            // typed code, on the worker thread.
                            NetworkDriver.VERIFY_BIND_EMAIL_ADDRESS_RES res = nwdv.verifyBindEmailAddress(strAccount, strPassword, strVerifyCode);
                            switch (res) {
                                // Success returns RESULT_OK to AccountUnbindEmailAct. Its
                                // onActivityResult then shows the success notice, updates the
                                // stored address and closes that screen too.
                                case OK: {
                                    class NotifyImpl extends ActCmn.Notify { @Override public void onNotify() {

                                            hideWorkingDlg();
                                            setResult(RESULT_OK);
                                            finish();

                                    } }
                                    sendNotify(new NotifyImpl());
                                } break;
                                // OVERTIME shows the code-timeout notice. The user can then use
                                // the resend button once m_bCanResend allows it.
                                case OVERTIME: {
                                    class NotifyImpl extends ActCmn.Notify { @Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_timeout));
                                        hideWorkingDlg();
                                    } }
                                    sendNotify(new NotifyImpl());
                                } break;
                                // INVALID_PARAM is shown to the user as a wrong verify code.
                                case INVALID_PARAM: {
                                    class NotifyImpl extends ActCmn.Notify { @Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_wrong));
                                        hideWorkingDlg();
                                    } }
                                    sendNotify(new NotifyImpl());
                                } break;
                                case NBAD: {
                                    class NotifyImpl extends ActCmn.Notify { @Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                        hideWorkingDlg();
                                    } }
                                    sendNotify(new NotifyImpl());
                                } break;
                                case UNKNOWN: {
                                    class NotifyImpl extends ActCmn.Notify {@Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                                        hideWorkingDlg();
                                    } }
                                    sendNotify(new NotifyImpl());
                                } break;
                                default: {

                                }break;
                            }

                        }
                    };
                    thd.start();

                }
            });
        }

        // The interval is assigned before updateTimer is called and before the timer thread
        // starts. The thread is started here once, when the screen is created.
        INTERVAL_TIME = 59;
        updateTimer();
        m_timerThd = new TimerThread("BindEmailByAuthcode");
        m_timerThd.start();

    }

}
