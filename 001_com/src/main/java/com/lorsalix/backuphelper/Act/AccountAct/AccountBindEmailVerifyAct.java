/*
 * Shows a masked form of the email address passed in the EmailAddress extra, and lets the
 * signed-in user ask for a binding code for that address and then submit it. Both buttons first
 * check connectivity on the UI thread and read the account and password from UserSharedPrefs. They
 * then show a working dialog and run the blocking NetworkDriver call on a ThreadEx. Each outcome
 * is wrapped in an ActCmn.Notify subclass and passed to sendNotify, and its onNotify pops a notice
 * and hides the dialog. A successful verify sets RESULT_OK and finishes, so the caller learns of
 * the binding through its activity result.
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

public class AccountBindEmailVerifyAct extends AccountVerifyBaseAct
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // This class never calls setContentView, so super.onCreate must run first: the receiver,
        // tips, button and verifycode views looked up below come from the layout set there.
        super.onCreate(savedInstanceState);

        // The EmailAddress extra is required: if the bundle or the value is missing, getString
        // yields null or the bundle call fails, and the StringBuilder constructor throws
        // NullPointerException.
        final Bundle bundle = getIntent().getExtras();
        String strEmailAddress = bundle.getString("EmailAddress");
        StringBuilder sb = new StringBuilder(strEmailAddress);
        int nIndex = sb.indexOf("@");
        // Masking happens only when '@' sits past the first character; an address starting with
        // '@' (index 0) or lacking one (-1) is shown unchanged.
        if(nIndex>0)
        {
            // Keeps up to two leading and up to two trailing characters of the local part, based
            // on where '@' falls: index 1 keeps one in front, index 2 keeps none behind, index 3
            // keeps one and index 4 or more keeps two.
            int nKeepPrefix = nIndex > 1 ? 2 : 1;
            int nKeepSuffix = 0;

            if(nIndex>2)
            {
                if(nIndex>3) nKeepSuffix = 2;
                else nKeepSuffix = 1;
            }

            sb.replace(nKeepPrefix,nIndex-nKeepSuffix,"****");
        }
        // 收件人邮箱模糊化
        TextView tvReceiver = (TextView)findViewById(R.id.receiver);
        tvReceiver.setText(sb);
        // 提示语
        TextView tvTips = (TextView)findViewById(R.id.tips);
        tvTips.setText(R.string.widget_text_acc_verifycode_sended_email);

        Button btnRequestCode = (Button) findViewById(R.id.verifycode_request);
        btnRequestCode.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // m_bCanResend is not set in this class; while it is false, clicks on the resend
                // button do nothing.
                if(!m_bCanResend) return;

                AppMain         am      = (AppMain)getApplication();
                LogicControlCenter      lcc     = am.getLCC();
                final NetworkDriver     nwdv = lcc.GetNetworkDv();
                final UIDriver          uidv = lcc.GetUIDv();
                final UserSharedPrefs usp     = lcc.getUserSharedPerfs();

                ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // Connectivity is checked before any dialog or thread starts, so an offline click
                // only pops a notice. A null ConnectivityManager or active network counts as
                // offline.
                if((conn == null) || (conn.getActiveNetworkInfo() == null) || !conn.getActiveNetworkInfo().isAvailable() || !conn.getActiveNetworkInfo().isConnected())
                {
                    uidv.popSysNotify(AccountBindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                    return;
                }

                final String strAccount = usp.getAccount();
                final String strPassword = usp.getPassword();
                // The address is read again from the intent rather than from the masked builder,
                // so the server receives the full address.
                final String strEmailAddress = getIntent().getExtras().getString("EmailAddress");

                // The dialog is shown on the UI thread before the worker starts. Every branch of
                // the switch below hides it again inside onNotify, so each result must go through
                // sendNotify.
                showWorkingDlg(getResources().getString(R.string.workingdlg_acc_requesting_verifycode));
                ThreadEx thd = new ThreadEx("BindEmailThread")
                {
                    @Override
                    public void run()
                    {
                        super.run();

                        // This blocking call runs on the worker so the UI thread stays responsive.
                        // The returned enum selects which Notify subclass is sent back; the worker
                        // itself never touches views or dialogs.
                        NetworkDriver.BIND_EMAIL_ADDRESS_RES res = nwdv.bindEmailAddress(strAccount, strPassword, strEmailAddress);
                        switch (res)
                        {
                        case OK:
                            class NotifyImpl extends ActCmn.Notify
                            {
                                @Override
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountBindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_sended));
                                    hideWorkingDlg();

                                    // 启动计时器
                                    updateTimer();
                                }
                            };
                            sendNotify(new NotifyImpl());
                            break;
                        case REPEAT_MAILADDRESS:
                            class NotifyImpl1 extends ActCmn.Notify
                            {
                                @Override
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountBindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_repeat));
                                    hideWorkingDlg();
                                }
                            };
                            sendNotify(new NotifyImpl1());
                            break;
                        case INVALID_PARAM:
                            class NotifyImpl2 extends ActCmn.Notify
                            {
                                @Override
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountBindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_invalidparam));
                                    hideWorkingDlg();
                                }
                            };
                            sendNotify(new NotifyImpl2());
                            break;
                        case INVALID_ACCOUNT:
                            class NotifyImpl3 extends ActCmn.Notify
                            {
                                @Override
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountBindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_invalidaccount));
                                    hideWorkingDlg();
                                }
                            };
                            sendNotify(new NotifyImpl3());
                            break;
                        case NBAD:
                            class NotifyImpl4 extends ActCmn.Notify
                            {
                                @Override
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountBindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                    hideWorkingDlg();
                                }
                            };
                            sendNotify(new NotifyImpl4());
                            break;
                        // Any result value not named above gets the generic unknown-error notice,
                        // so the dialog is still hidden.
                        default:
                            class NotifyImpl5 extends ActCmn.Notify
                            {
                                @Override
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountBindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                                    hideWorkingDlg();
                                }
                            };
                            sendNotify(new NotifyImpl5());
                            break;
                        }
                    }
                };

                thd.start();
            }
        });

        Button btnVerify = (Button) findViewById(R.id.verify);
        btnVerify.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                AppMain         am      = (AppMain)getApplication();
                LogicControlCenter      lcc     = am.getLCC();
                final UIDriver          uidv    = lcc.GetUIDv();
                final NetworkDriver     nwdv    = lcc.GetNetworkDv();
                final UserSharedPrefs   usp     = lcc.getUserSharedPerfs();

                ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if((conn == null) || (conn.getActiveNetworkInfo() == null) || !conn.getActiveNetworkInfo().isAvailable() || !conn.getActiveNetworkInfo().isConnected())
                {
                    uidv.popSysNotify(AccountBindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                    return;
                }

                TextView tv = (TextView)findViewById(R.id.verifycode);
                final String strAccount = usp.getAccount();
                final String strPassword = usp.getPassword();
                // The typed code goes to the server as entered; the only local check is
                // AlgoString.isEmpty, with no format or length test.
                final String strVerifyCode = tv.getText().toString();

                if(AlgoString.isEmpty(strVerifyCode))
                {
                    uidv.popSysNotify(AccountBindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_empty));
                }
                else
                {
                    showWorkingDlg(getResources().getString(R.string.workingdlg_acc_verifying_email));

                    ThreadEx thd = new ThreadEx("VerifyEmailThread")
                    {
                        @Override
                        public void run()
                        {
                            super.run();

                            NetworkDriver.VERIFY_BIND_EMAIL_ADDRESS_RES res = nwdv.verifyBindEmailAddress(strAccount, strPassword, strVerifyCode);
                            switch (res)
                            {
                                case OK:
                                    class NotifyImpl extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            hideWorkingDlg();
                                            // RESULT_OK tells the calling activity that the email
                                            // is now bound. The other outcomes keep this screen
                                            // open for another attempt with a new or corrected
                                            // code.
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    };
                                    sendNotify(new NotifyImpl());
                                    break;
                                case OVERTIME:
                                    class NotifyImpl1 extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify(AccountBindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_timeout));
                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify(new NotifyImpl1());
                                    break;
                                case INVALID_PARAM:
                                    class NotifyImpl2 extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify(AccountBindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_wrong));
                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify(new NotifyImpl2());
                                    break;
                                case NBAD:
                                    class NotifyImpl3 extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify(AccountBindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify(new NotifyImpl3());
                                    break;
                                case UNKNOWN:
                                    class NotifyImpl4 extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify(AccountBindEmailVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify(new NotifyImpl4());
                                    break;
                            }
                        }
                    };

                    thd.start();
                }
            }
        });

        // INTERVAL_TIME is assigned before the first updateTimer call, so the countdown shown when
        // the screen opens already uses this value.
        INTERVAL_TIME = 59;
        updateTimer();

        // The timer thread starts last, after both listeners and the initial countdown are in
        // place.
        m_timerThd = new TimerThread("VerifyEmailByAuthcode");
        m_timerThd.start();
    }
}
