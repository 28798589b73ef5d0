/*
 * Lets a signed-in user bind an email address to their account, confirmed by re-entering the
 * stored password. Each text field shows its clear icon only while it holds text. The bind button
 * first checks connectivity, then validates the inputs in a fixed order, then runs the network
 * call on a worker thread that reports each result back through sendNotify and m_h instead of
 * touching views itself. On success it opens AccountBindEmailVerifyAct for a result. When that
 * returns RESULT_OK, a masked copy of the address is saved in UserSharedPrefs and this screen
 * finishes with RESULT_OK.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

public class AccountBindEmailAct extends ActivityEx {
    /**
     * Handler that receives the Notify objects queued by sendNotify; the bind thread reaches the
     * UI only through it.
     */
    private ActCmn.CmnHandler   m_h = new ActCmn.CmnHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_account_bind_email);

        // Clearing the email with setText(null) also fires the email TextWatcher below, which then
        // hides this icon again.
        ImageView iv = (ImageView) findViewById(R.id.clearEmail);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText et = (EditText) findViewById(R.id.email);
                et.setText(null);
            }
        });

        // Same pattern for the password field and its clear icon.
        iv = (ImageView) findViewById(R.id.clearPassword);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText et = (EditText) findViewById(R.id.password);
                et.setText(null);
            }
        });


        // Keeps the email clear icon in step with the field: GONE when the text is empty, VISIBLE
        // otherwise. The text is re-read from the view rather than taken from s.
        EditText et = (EditText)findViewById(R.id.email);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EditText et = (EditText) findViewById(R.id.email);
                String content = et.getText().toString();
                ImageView iv = (ImageView) findViewById(R.id.clearEmail);
                if (content.length() == 0) {
                    iv.setVisibility(View.GONE);
                } else {
                    iv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Mirror of the email watcher for the password field and its clear icon.
        et = (EditText) findViewById(R.id.password);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EditText et      = (EditText) findViewById(R.id.password);
                String content   = et.getText().toString();
                ImageView iv = (ImageView) findViewById(R.id.clearPassword);
                if (content.length() == 0) {
                    iv.setVisibility(View.GONE);
                } else {
                    iv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        Button btn = (Button)findViewById(R.id.bind);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drivers and prefs are looked up on each click from the application's
                // LogicControlCenter rather than cached in fields.
                AppMain             am                  = (AppMain)getApplication();
                LogicControlCenter  lcc                 = am.getLCC();
                UIDriver            uidv                = lcc.GetUIDv();
                NetworkDriver       nwdv                = lcc.GetNetworkDv();
                UserSharedPrefs     usp                 = lcc.getUserSharedPerfs();

                ConnectivityManager conn                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                // Binding is attempted only when a ConnectivityManager exists and the active
                // network is both available and connected; every other case, including no active
                // network, falls through to the disconnect notice in the else branch.
                if ( conn != null && conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isAvailable() && conn.getActiveNetworkInfo().isConnected() )
                {
                    // The account and password come from stored prefs; the password typed on this
                    // screen is only compared to the stored one, and the stored values are what
                    // get sent.
                    String strAccount               = usp.getAccount();
                    String strPassword              = usp.getPassword();
                    TextView tv                     = (TextView) findViewById(R.id.email);
                    final String strEmailAddress    = tv.getText().toString();
                    tv                              = (TextView) findViewById(R.id.password);
                    String strPasswordConfirm       = tv.getText().toString();

                    // The checks run in order and only the first failure is reported. For example,
                    // with an empty stored password and an empty email, the user sees only the
                    // "not signed in" notice.
                    if ( AlgoString.isEmpty(strAccount) )
                    {
                        uidv.popSysNotify(AccountBindEmailAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_notsignin));
                    }
                    else if ( AlgoString.isEmpty(strPassword) )
                    {
                        uidv.popSysNotify(AccountBindEmailAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_notsignin));
                    }
                    else if ( AlgoString.isEmpty(strEmailAddress) )
                    {
                        uidv.popSysNotify(AccountBindEmailAct.this, getResources().getString(R.string.sysnotify_acc_cmn_emailisempty));
                    }
                    else if ( Util.checkEmail(strEmailAddress) == false )
                    {
                        uidv.popSysNotify(AccountBindEmailAct.this, getResources().getString(R.string.sysnotify_acc_cmn_emailisinvalid));
                    }
                    else if ( AlgoString.isEmpty(strPasswordConfirm) )
                    {
                        uidv.popSysNotify(AccountBindEmailAct.this, getResources().getString(R.string.sysnotify_acc_cmn_passwordisempty));
                    }
                    else if ( strPasswordConfirm.compareTo(strPassword) != 0 )
                    {
                        uidv.popSysNotify(AccountBindEmailAct.this, getResources().getString(R.string.sysnotify_acc_signin_passworderror));
                    }
                    else
                    {
                        // The working dialog opens before the thread starts, and every result
                        // branch below hides it again inside its Notify.
                        showWorkingDlg(getResources().getString(R.string.workingdlg_acc_emailbinding));
                        // The bind runs off the UI thread; strAccount, strPassword and
                        // strEmailAddress are captured by the anonymous thread class, so they must
                        // stay effectively final.
                        final ThreadEx thd = new ThreadEx("BindEmailThread") {
                            public void run()
                            {
                                super.run();
                                // Blocking network call; its enum result picks exactly one notice
                                // below.
                                NetworkDriver.BIND_EMAIL_ADDRESS_RES res = nwdv.bindEmailAddress(strAccount, strPassword, strEmailAddress);
                                switch ( res )
                                {
                                // On OK the user is told a verification code was sent, and
                                // AccountBindEmailVerifyAct opens with the address under the key
                                // "EmailAddress" and request code 0. Its outcome comes back in
                                // onActivityResult.
                                case OK:
                                {
                                    // Each case declares its own local NotifyImpl; the case braces
                                    // keep the identical class names from clashing.
                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify() {
                                            uidv.popSysNotify(AccountBindEmailAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_sended));

                                            hideWorkingDlg();

                                            Bundle  bundle  = new Bundle();
                                            bundle.putString("EmailAddress", strEmailAddress);

                                            Intent itt      = new Intent(AccountBindEmailAct.this, AccountBindEmailVerifyAct.class);
                                            itt.putExtras(bundle);

                                            startActivityForResult(itt, 0);
                                        }
                                    }
                                    sendNotify( new NotifyImpl() );
                                    break;
                                }
                                case REPEAT_MAILADDRESS:
                                {
                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify() {
                                            uidv.popSysNotify(AccountBindEmailAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_repeat));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify( new NotifyImpl() );
                                    break;
                                }
                                case INVALID_PARAM:
                                {
                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify() {
                                            uidv.popSysNotify(AccountBindEmailAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_invalidparam));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify( new NotifyImpl() );
                                    break;
                                }
                                case INVALID_ACCOUNT:
                                {
                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify() {
                                            uidv.popSysNotify(AccountBindEmailAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_invalidaccount));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                    break;
                                }
                                case NBAD:
                                {
                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify() {
                                            uidv.popSysNotify(AccountBindEmailAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify( new NotifyImpl() );
                                    break;
                                }
                                // Any result not listed above gets the generic unknown-error
                                // notice, so the dialog is still hidden.
                                default:
                                {
                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify() {
                                            uidv.popSysNotify(AccountBindEmailAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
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
                else
                {
                    uidv.popSysNotify(AccountBindEmailAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                }
            }
        });
    }

    /**
     * Only RESULT_OK from the verify screen has any effect; requestCode is not checked, and any
     * other result leaves this screen open for another try.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( resultCode == RESULT_OK ) {
            AppMain                am  = (AppMain)getApplication();
            LogicControlCenter     lcc = am.getLCC();
            UIDriver               uidv = lcc.GetUIDv();
            UserSharedPrefs        usp = lcc.getUserSharedPerfs();

            uidv.popSysNotify(AccountBindEmailAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_success));

            // The address is read again from the email field and then masked before it is stored.
            String strEmailAddress = ((TextView) findViewById(R.id.email)).getText().toString();
            StringBuilder sb = new StringBuilder(strEmailAddress);
            int nIndex = sb.indexOf("@");
            if ( nIndex > 0 ) {
                sb.replace(nIndex > 1 ? 2 : 1, nIndex - (nIndex > 2 ? (nIndex > 3 ? 2 : 1) : 0), "****");
            }
            usp.setBlurEmailAddress(sb.toString());

            // The result is set before finish so the caller that opened this screen sees
            // RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Wraps the Notify as msg.obj and queues it on m_h. Message.obtain draws from Android's
     * message pool instead of allocating a new Message each time.
     */
    private void sendNotify(ActCmn.Notify n)
    {
        Message msg = Message.obtain();
        msg.obj     = n;

        m_h.sendMessage(msg);
    }
}
