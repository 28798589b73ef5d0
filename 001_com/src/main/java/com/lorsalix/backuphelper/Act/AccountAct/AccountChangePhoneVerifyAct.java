/*
 * Drives a two-step phone-number change: the user first confirms a code sent to the currently
 * bound phone, then a code sent to the new number passed in the "NewPhoneNumber" intent extra. The
 * m_bIsVerifyOld flag selects the step; onCreate sets it to true, and the verified callback of the
 * verify button flips it once. Each network call runs on a ThreadEx worker, and its result enum is
 * mapped to a small ActCmn.Notify subclass handed to sendNotify, whose onNotify hides the working
 * dialog and then shows a message or moves the flow on. requestVerifyCode asks the server for a
 * code, the verify button checks the typed code, and the activity returns RESULT_OK only after the
 * second successful check.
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
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

/**
 * Adds the two-phase state on top of AccountVerifyBaseAct, whose m_bCanResend, INTERVAL_TIME,
 * updateTimer and TimerThread are used here for the resend countdown.
 */
public class AccountChangePhoneVerifyAct extends AccountVerifyBaseAct {

    /**
     * Read on the worker thread in requestVerifyCode to pick which number to send, and by both
     * success callbacks to pick the message and the next step.
     */
    private boolean m_bIsVerifyOld = false;  // 验证旧手机
    /**
     * Already-masked number taken from preferences; it is used only as the first receiver label
     * and is never sent to the server.
     */
    private String  m_strOldPhoneNumber;
    /**
     * Full new number from the launching intent; bindPhoneNumber receives it in the second phase,
     * and the verified callback masks it for display.
     */
    private String  m_strNewPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ///////////////////////////////////////////////////////////////////////////////////
        // 变量初始化

        m_bIsVerifyOld = true;


        ///////////////////////////////////////////////////////////////////////////////////
        // UI 初始化

        UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();

        m_strOldPhoneNumber = usp.getBlurPhoneNumber();
        m_strNewPhoneNumber = getIntent().getStringExtra("NewPhoneNumber");

        TextView tv = (TextView)findViewById(R.id.receiver);
        // The receiver label starts with the old number and is replaced by the masked new number
        // once the old phone is verified.
        tv.setText(m_strOldPhoneNumber);

        tv = (TextView)findViewById(R.id.tips);
        tv.setText(R.string.widget_text_acc_verifycode_sended_phone);


        Button btn = (Button)findViewById(R.id.verifycode_request);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while the inherited m_bCanResend flag is false, so a code
                // cannot be requested again inside that window.
                if( m_bCanResend ) {
                    requestVerifyCode();
                }
            }
        });

        btn = (Button)findViewById(R.id.verify);
        // One button serves both phases; only the state of m_bIsVerifyOld decides what a
        // successful check leads to.
        btn.setText(R.string.widget_text_acc_changephone_change);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppMain am           = (AppMain)getApplication();
                LogicControlCenter lcc = am.getLCC();
                UIDriver uidv        = lcc.GetUIDv();
                NetworkDriver nwdv	 = lcc.GetNetworkDv();
                UserSharedPrefs usp  = lcc.getUserSharedPerfs();

                ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                // The connectivity check runs on the UI thread before any worker starts, so an
                // offline device gets an immediate message and no working dialog appears.
                if( conn == null
                        || conn.getActiveNetworkInfo() == null
                        || !conn.getActiveNetworkInfo().isAvailable()
                        || !conn.getActiveNetworkInfo().isConnected() )
                {
                    uidv.popSysNotify(AccountChangePhoneVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                    return;
                }

                final TextView tv       = (TextView)findViewById(R.id.verifycode);
                final String strAccount = usp.getAccount();
                final String strPassword= usp.getPassword();
                final String strVerifyCode = tv.getText().toString();

                // An empty code is rejected locally, with no dialog and no request.
                if( AlgoString.isEmpty(strVerifyCode) ){
                    uidv.popSysNotify(AccountChangePhoneVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_empty));
                    return;
                }

                // The dialog is shown before the worker starts; every Notify below hides it again.
                showWorkingDlg(getResources().getString(R.string.workingdlg_acc_verifying_phone));

                ThreadEx thd = new ThreadEx("VerifyChangePhoneThread") {
                    @Override
                    public void run() {
                        super.run();
                        // Blocking call on the worker thread; both phases send the same account,
                        // password and typed code, so the phase itself is not part of this
                        // request.
                        NetworkDriver.VERIFY_BIND_PHONE_NUMBER_RES res = nwdv.verifyBindPhoneNumber(strAccount, strPassword, strVerifyCode);
                        // The worker does no UI work itself; each handled result becomes a Notify
                        // object whose onNotify performs the UI update.
                        switch( res ) {
                            case OK: {
                                VerifiedNotify noti = new VerifiedNotify();
                                sendNotify(noti);
                            } break;
                            case OVERTIME: {
                                TimeoutNotify noti = new TimeoutNotify();
                                sendNotify(noti);
                            } break;
                            case INVALID_PARAM: {
                                WrongCodeNotify noti = new WrongCodeNotify();
                                sendNotify(noti);
                            } break;
                            case NBAD: {
                                NetworkBadNotify noti = new NetworkBadNotify();
                                sendNotify(noti);
                            } break;
                            case UNKNOWN: {
                                UnknownNotify noti = new UnknownNotify();
                                sendNotify(noti);
                            } break;
                        }
                    }
                    class VerifiedNotify extends ActCmn.Notify {
                        @Override
                        public void onNotify() {
                            hideWorkingDlg();

                            // True here means the code just accepted belonged to the old phone.
                            if( m_bIsVerifyOld ) {

                                // 若是验证旧手机，则将新手机号抹去中间4位后显示在UI上，再重新申请验证码并设置为对“NewPhoneNumber”
                                // 的验证
                                StringBuilder strNewNumber = new StringBuilder(m_strNewPhoneNumber);
                                // Masks the four characters around the middle: for "13812345678"
                                // (length 11, half 5) indices 3 to 6 are replaced, giving
                                // "138****5678". The extra must be non-null and at least four
                                // characters long for these bounds to be valid.
                                strNewNumber.replace(m_strNewPhoneNumber.length()/2-2, m_strNewPhoneNumber.length()/2+2, "****");

                                TextView tv = (TextView)findViewById(R.id.receiver);
                                tv.setText(strNewNumber.toString());
                                tv = (TextView)findViewById(R.id.verifycode);
                                // Clears the old phone's code so the field is empty for the code
                                // that is about to be sent to the new phone.
                                tv.setText(null);

                                // 清空本地记录的手机号
                                usp.setBlurPhoneNumber("NotExist");

                                // Must be flipped before requestVerifyCode, because that request
                                // reads the flag to decide whether to send an empty number or
                                // m_strNewPhoneNumber; in the wrong order the next code would go
                                // to the old phone again.
                                m_bIsVerifyOld = !m_bIsVerifyOld;

                                requestVerifyCode();

                            } else {

                                // The only path that returns RESULT_OK, reached after the new
                                // phone's code has also been accepted.
                                setResult(RESULT_OK);
                                finish();

                            }
                        }
                    }
                    // On each failure result the phase and the typed code are kept, so the user
                    // can correct the code or retry.
                    class TimeoutNotify extends ActCmn.Notify {
                        @Override
                        public void onNotify() {
                            uidv.popSysNotify(AccountChangePhoneVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_timeout));
                            hideWorkingDlg();
                        }
                    }
                    class WrongCodeNotify extends ActCmn.Notify {
                        @Override
                        public void onNotify() {
                            uidv.popSysNotify(AccountChangePhoneVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_wrong));
                            hideWorkingDlg();
                        }
                    }
                    class NetworkBadNotify extends ActCmn.Notify {
                        @Override
                        public void onNotify() {
                            uidv.popSysNotify(AccountChangePhoneVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                            hideWorkingDlg();
                        }
                    }
                    class UnknownNotify extends ActCmn.Notify {
                        @Override
                        public void onNotify() {
                            uidv.popSysNotify(AccountChangePhoneVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                            hideWorkingDlg();
                        }
                    }
                };
                thd.start();
            }
        });


        ///////////////////////////////////////////////////////////////////////////////////
        // 验证码重发计时


        INTERVAL_TIME = 59;
        // INTERVAL_TIME is set before updateTimer and the timer thread start, so both run with the
        // value 59.
        updateTimer();
        m_timerThd = new TimerThread("ChangePhoneByAuthcode");
        m_timerThd.start();
    }

    /**
     * Asks the server to send a verification code to the phone of the current phase. It uses the
     * stored account and password and reports the outcome through the Notify classes below; it is
     * called from the resend button and after the old phone is verified.
     */
    private void requestVerifyCode(){

        // ---------------------------------- 初始化 ----------------------------------------
        LogicControlCenter lcc = AppMain.GetApplication().getLCC();
        UIDriver uidv          = lcc.GetUIDv();
        NetworkDriver nwdv	   = lcc.GetNetworkDv();
        UserSharedPrefs usp    = lcc.getUserSharedPerfs();

        // ----------------------------------- 检查网络 -------------------------------------
        ConnectivityManager conn = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        if( conn == null
                || conn.getActiveNetworkInfo() == null
                || !conn.getActiveNetworkInfo().isAvailable()
                || !conn.getActiveNetworkInfo().isConnected() )
        {
            uidv.popSysNotify(AccountChangePhoneVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
            return;
        }

        // ----------------------------------- 请求验证码 -------------------------------------
        final String strAccount  = usp.getAccount();
        final String strPassword = usp.getPassword();

        // Dialog shown only after the network check passes; each Notify of this request hides it.
        showWorkingDlg(getResources().getString(R.string.workingdlg_acc_phonechanging));

        ThreadEx thd = new ThreadEx("ChangePhoneThread") {

            @Override
            public void run() {

                super.run();

                // An empty string is sent while the old phone is being verified, and the new
                // number only in the second phase.
                NetworkDriver.BIND_PHONE_NUMBER_RES ret = nwdv.bindPhoneNumber(strAccount, strPassword, (m_bIsVerifyOld ? "" : m_strNewPhoneNumber));

                // The default branch covers every result not listed, so each outcome produces
                // exactly one Notify.
                switch( ret ) {
                    case OK: {
                        CodeSentNotify noti = new CodeSentNotify();
                        sendNotify(noti);
                    } break;
                    case REPEAT_PHONENUMBER: {
                        RepeatPhoneNotify noti = new RepeatPhoneNotify();
                        sendNotify(noti);
                    } break;
                    case INVALID_PARAM: {
                        InvalidParamNotify noti = new InvalidParamNotify();
                        sendNotify(noti);
                    } break;
                    case INVALID_ACCOUNT: {
                        InvalidAccountNotify noti = new InvalidAccountNotify();
                        sendNotify(noti);
                    } break;
                    case NBAD: {
                        NetworkBadNotify noti = new NetworkBadNotify();
                        sendNotify(noti);
                    } break;
                    default: {
                        UnknownNotify noti = new UnknownNotify();
                        sendNotify(noti);
                    } break;
                }

            }

            // Handles a successful send: the message depends on the phase, and in the second phase
            // it also confirms that the old phone was verified.
            class CodeSentNotify extends ActCmn.Notify {
                @Override
                public void onNotify() {
                    hideWorkingDlg();

                    LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                    UIDriver uidv          = lcc.GetUIDv();

                    // 若是验证旧手机，则显示验证码已发送完毕；若是验证新手机则给出验证旧手机
                    // 已验证完毕的信息，等待用户输入收到的新手机验证码
                    if( m_bIsVerifyOld ) {
                        uidv.popSysNotify(AccountChangePhoneVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_sended));
                    } else {
                        uidv.popSysNotify(AccountChangePhoneVerifyAct.this, getResources().getString(R.string.sysnotify_acc_changephone_oldverified));
                    }
                    // The countdown is refreshed only after a code was actually sent; failure
                    // callbacks leave it as it was.
                    updateTimer();
                }
            }
            class RepeatPhoneNotify extends ActCmn.Notify {
                @Override
                public void onNotify() {
                    uidv.popSysNotify(AccountChangePhoneVerifyAct.this, getResources().getString(R.string.sysnotify_acc_bindphone_repeat));
                    hideWorkingDlg();
                }
            }
            class InvalidParamNotify extends ActCmn.Notify {
                @Override
                public void onNotify() {
                    uidv.popSysNotify(AccountChangePhoneVerifyAct.this, getResources().getString(R.string.sysnotify_acc_bindphone_invalidparam));
                    hideWorkingDlg();
                }
            }
            class InvalidAccountNotify extends ActCmn.Notify {
                @Override
                public void onNotify() {
                    uidv.popSysNotify(AccountChangePhoneVerifyAct.this, getResources().getString(R.string.sysnotify_acc_bindphone_invalidaccount));
                    hideWorkingDlg();
                }
            }
            class NetworkBadNotify extends ActCmn.Notify {
                @Override
                public void onNotify() {
                    hideWorkingDlg();
                    uidv.popSysNotify(AccountChangePhoneVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                }
            }
            class UnknownNotify extends ActCmn.Notify{
                @Override
                public void onNotify() {
                    hideWorkingDlg();
                    uidv.popSysNotify(AccountChangePhoneVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                }
            }

        };
        // Returns immediately; the result arrives later through sendNotify.
        thd.start();
    }
}
