/*
 * Drives the second step of a password reset: it shows which phone or email received a
 * verification code, and it lets the user resend the code, switch between phone and email, and
 * submit the code. The current channel lives in m_bIsVerifyPhone. onCreate sets it from the intent
 * and the switch button flips it, and both network paths read it to pick the phone or email
 * variant. Each network call runs on a ThreadEx worker, and its result becomes a NotifyImpl passed
 * to sendNotify, whose onNotify hides the working dialog shown before the thread started. A
 * successful verification returns RESULT_OK to the caller and closes the activity.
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
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

/**
 * Uses the inherited m_bCanResend, INTERVAL_TIME, updateTimer, TimerThread and m_timerThd to gate
 * resends and run the timer.
 */
public class AccountResetPasswordVerifyAct extends AccountVerifyBaseAct
{
    private String                          m_strAccount;
    /**
     * The new password from the previous screen; it goes with every code request, because the
     * reset request itself is what causes a code to be sent.
     */
    private String                          m_strPassword;
    /**
     * Holds either the phone number or the literal "NotExist" when the account has none;
     * m_strEmailAddress uses the same sentinel.
     */
    private String                          m_strPhoneNumber;
    private String                          m_strEmailAddress;
    /**
     * True while the phone channel is current; it selects the labels, the verify call and the
     * reset call.
     */
    private boolean                         m_bIsVerifyPhone                    = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The extras are compared without null checks, so the caller must always supply
        // PhoneNumber, and must also supply EmailAddress whenever PhoneNumber is a real number,
        // since the way-change check only compares it then.
        m_strAccount                        = getIntent().getStringExtra("Account");
        m_strPassword                       = getIntent().getStringExtra("Password");
        m_strPhoneNumber                    = getIntent().getStringExtra("PhoneNumber");
        m_strEmailAddress                   = getIntent().getStringExtra("EmailAddress");

        // When both a phone and an email exist, the phone is the starting channel.
        if (!m_strPhoneNumber.equals("NotExist"))
            this.m_bIsVerifyPhone            = true;

        // 按照手机或邮箱显示相应的提示信息
        TextView tv                         = (TextView)findViewById(R.id.tips);
        // The three label blocks below test the sentinel rather than m_bIsVerifyPhone; at this
        // point both give the same answer, because the flag was just derived from it.
        if (m_strPhoneNumber.equals("NotExist"))
        {
            tv.setText(R.string.widget_text_acc_verifycode_sended_email);
        }
        else
        {
            tv.setText(R.string.widget_text_acc_verifycode_sended_phone);
        }

        tv                                  = (TextView)findViewById(R.id.receiver);
        if (m_strPhoneNumber.equals("NotExist"))
        {
            tv.setText(m_strEmailAddress);
        }
        else
        {
            tv.setText(m_strPhoneNumber);
        }

        // 根据手机和邮箱标题
        tv                                  = (TextView)findViewById(R.id.customcaptiontext);
        if (m_strPhoneNumber.equals("NotExist"))
        {
            tv.setText(R.string.title_activity_acc_verifyemail);
        }
        else
        {
            tv.setText(R.string.title_activity_acc_verifyphone);
        }

        // 给按钮注册事件响应函数
        Button btnResend                    = (Button)findViewById(R.id.verifycode_request);
        btnResend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A resend tap is ignored while the inherited m_bCanResend is false.
                if(true == m_bCanResend)
                {
                    requestVerifyCode();
                }
            }
        });

        Button btnVerify                    = (Button)findViewById(R.id.verify);
        btnVerify.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppMain             am                  = (AppMain)getApplication();
                LogicControlCenter  lcc                 = am.getLCC();
                UIDriver            uidv                = lcc.GetUIDv();
                NetworkDriver       nwdv                = lcc.GetNetworkDv();
                ConnectivityManager conn                = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

                // 网络不可用
                if (conn == null || conn.getActiveNetworkInfo() == null || (!conn.getActiveNetworkInfo().isAvailable()) || (!conn.getActiveNetworkInfo().isConnected()))
                    uidv.popSysNotify(AccountResetPasswordVerifyAct.this,getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                else
                {
                    // 验证码为空
                    final TextView tv                   = (TextView)findViewById(R.id.verifycode);
                    final String   strVerifyCode        = tv.getText().toString();
                    // An empty code is rejected here, before any dialog is shown or thread
                    // started.
                    if(AlgoString.isEmpty(strVerifyCode))
                    {
                        uidv.popSysNotify(AccountResetPasswordVerifyAct.this,getResources().getString(R.string.sysnotify_acc_verifycode_empty));
                    }
                    else
                    {
                        // 显示工作模态窗口
                        if (m_bIsVerifyPhone)
                        {
                            showWorkingDlg(getResources().getString(R.string.workingdlg_acc_verifying_phone));
                        }
                        else
                        {
                            showWorkingDlg(getResources().getString(R.string.workingdlg_acc_verifying_email));
                        }

                        // The network call runs on a worker thread, and strVerifyCode is final so
                        // the anonymous thread can capture it; m_bIsVerifyPhone is read when run
                        // executes, not when the button was pressed.
                        ThreadEx thd = new ThreadEx("VerifyResetPasswordThread")
                        {
                            @Override
                            public void run()
                            {
                                super.run();

                                NetworkDriver.VERIFY_RESET_PASSWORD_RES res;
                                // 手机验证
                                if (m_bIsVerifyPhone)
                                {
                                    res = nwdv.verifyResetPasswordByPhone(m_strAccount,strVerifyCode);
                                }
                                // 邮件验证
                                else
                                {
                                    res = nwdv.verifyResetPasswordByEmail(m_strAccount, strVerifyCode);
                                }

                                // Maps results to outcomes: OK closes the screen, OVERTIME shows
                                // the timeout notice, INVALIDSERIALNO the wrong-code notice, NBAD
                                // the bad-network notice, and anything else the unknown-error
                                // notice.
                                switch (res)
                                {
                                case OK:
                                {
                                    // Each case declares its own local NotifyImpl; the braces give
                                    // every case a separate scope, so the repeated class name does
                                    // not clash.
                                    class NotifyImpl extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            hideWorkingDlg();
                                            // RESULT_OK tells the starting activity that the code
                                            // was accepted, and finish then closes this screen.
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                    break;
                                }
                                case OVERTIME:
                                {
                                    class NotifyImpl extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            // The failure branches leave the activity open with
                                            // the entered code still in place, so the user can
                                            // correct it or request a new one.
                                            uidv.popSysNotify(AccountResetPasswordVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_timeout));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                    break;
                                }
                                case INVALIDSERIALNO:
                                {
                                    class NotifyImpl extends ActCmn.Notify {
                                        @Override
                                        public void onNotify() {
                                            uidv.popSysNotify(AccountResetPasswordVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_wrong));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                    break;
                                }
                                case NBAD:
                                {
                                    class NotifyImpl extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify(AccountResetPasswordVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                    break;
                                }
                                // Any result not named above, including values added to the enum
                                // later, gets the generic unknown-error notice.
                                default:
                                {
                                    class NotifyImpl extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify(AccountResetPasswordVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                    break;
                                }
                                }
                            }
                        };
                        thd.start();
                    }
                }
            }
        });

        Button wayChangeButton              = (Button)findViewById(R.id.verifyway_change);
        // The switch button is only made visible when both a phone and an email exist; otherwise
        // its visibility is left as the layout sets it.
        if (!m_strPhoneNumber.equals("NotExist") && !m_strEmailAddress.equals("NotExist"))
        {
            wayChangeButton.setVisibility(View.VISIBLE);
        }
        wayChangeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 按照手机或邮箱显示相应的提示信息
                TextView tv                     = (TextView)findViewById(R.id.tips);
                // The labels are set from the flag before it is flipped, so each branch names the
                // other channel: with the phone current, the screen switches to the email texts
                // and address.
                if(m_bIsVerifyPhone)
                {
                    tv.setText(R.string.widget_text_acc_verifycode_sended_email);
                }
                else
                {
                    tv.setText(R.string.widget_text_acc_verifycode_sended_phone);
                }

                tv                              = (TextView)findViewById(R.id.receiver);
                if (m_bIsVerifyPhone)
                {
                    tv.setText(m_strEmailAddress);
                }
                else
                {
                    tv.setText(m_strPhoneNumber);
                }

                // 按照手机和邮箱切换标题
                tv                              = (TextView)findViewById(R.id.customcaptiontext);
                if(m_bIsVerifyPhone)
                {
                    tv.setText(R.string.title_activity_acc_verifyemail);
                }
                else
                {
                    tv.setText(R.string.title_activity_acc_verifyphone);
                }

                // The flip comes after the labels. The requestVerifyCode call that follows then
                // uses the new channel, and this path does not check m_bCanResend.
                m_bIsVerifyPhone                = !m_bIsVerifyPhone;

                // 手机号码或邮箱切换时请求一次验证码
                requestVerifyCode();
            }
        });

        // The inherited interval is set to 59 before updateTimer() and the timer thread are
        // started, in that order.
        INTERVAL_TIME               = 59;
        updateTimer();

        m_timerThd                  = new TimerThread("VerifyPassByAuthcode");
        m_timerThd.start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    // 请求重置密码验证码
    private void requestVerifyCode()
    {
        // Asks the server to start the reset for m_strAccount with m_strPassword over the current
        // channel. An OK result means a code was sent. It runs from the resend button and after
        // each channel switch, not when the screen first opens.
        AppMain             am              = (AppMain)getApplication();
        LogicControlCenter  lcc             = am.getLCC();
        NetworkDriver       nwdv            = lcc.GetNetworkDv();
        UIDriver            uidv            = lcc.GetUIDv();
        ConnectivityManager conn            = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // 网络不可用
        if(conn==null || conn.getActiveNetworkInfo()==null || (!conn.getActiveNetworkInfo().isAvailable()) || (!conn.getActiveNetworkInfo().isConnected()))
        {
            uidv.popSysNotify(this,getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
        }
        else
        {
            // The working dialog is shown before the thread starts, and every result branch below
            // hides it.
            showWorkingDlg(getResources().getString(R.string.workingdlg_acc_requesting_verifycode));

            // 网络IO线程
            ThreadEx thd = new ThreadEx("ResetPasswordThread") {
                @Override
                public void run() {
                    super.run();

                    NetworkDriver.RESET_PASSWORD_RES res;
                    if (m_bIsVerifyPhone) {
                        res = nwdv.resetPasswordByPhone(m_strAccount, m_strPassword);
                    }
                    else
                    {
                        res = nwdv.resetPasswordByEmail(m_strAccount, m_strPassword);
                    }

                    // INVALIDACC reports an unknown account, NOT_BINDED reports that no phone or
                    // email is bound, NBAD reports a bad network, and any other value gets the
                    // unknown-error notice.
                    switch (res)
                    {
                    case OK:
                    {
                        class NotifyImpl extends ActCmn.Notify
                        {
                            @Override
                            public void onNotify()
                            {
                                uidv.popSysNotify(AccountResetPasswordVerifyAct.this,getResources().getString(R.string.sysnotify_acc_verifycode_sended));
                                hideWorkingDlg();
                                // updateTimer is only called after a successful send, so a failed
                                // request does not restart it.
                                updateTimer();
                            }
                        }
                        sendNotify(new NotifyImpl());
                        break;
                    }
                    case INVALIDACC:
                    {
                        class NotifyImpl extends ActCmn.Notify
                        {
                            @Override
                            public void onNotify()
                            {
                                uidv.popSysNotify(AccountResetPasswordVerifyAct.this,getResources().getString(R.string.sysnotify_acc_forgotpassword_invalidacc));
                                hideWorkingDlg();
                            }
                        }
                        sendNotify(new NotifyImpl());
                        break;
                    }
                    case NOT_BINDED:
                    {
                        class NotifyImpl extends ActCmn.Notify {
                            @Override
                            public void onNotify() {
                                uidv.popSysNotify(AccountResetPasswordVerifyAct.this, getResources().getString(R.string.sysnotify_acc_forgotpassword_notbindphoneemail));
                                hideWorkingDlg();
                            }
                        }
                        sendNotify(new NotifyImpl());
                        break;
                    }
                    case NBAD:
                    {
                        class NotifyImpl extends ActCmn.Notify
                        {
                            @Override
                            public void onNotify()
                            {
                                uidv.popSysNotify(AccountResetPasswordVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                hideWorkingDlg();
                            }
                        }
                        sendNotify(new NotifyImpl());
                        break;
                    }
                    default:
                    {
                        class NotifyImpl extends ActCmn.Notify {
                            @Override
                            public void onNotify() {
                                uidv.popSysNotify(AccountResetPasswordVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                                hideWorkingDlg();
                            }
                        }
                        sendNotify(new NotifyImpl());
                        break;
                    }
                    }
                }
            };
            thd.start();
        }
    }
}
