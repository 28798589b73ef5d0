/*
 * Lets a signed-in user move the account to a new phone number. The submit button checks
 * connectivity and requires a stored account and password. It also requires a non-empty, valid new
 * number and a typed password equal to the stored one. It then shows a working dialog and runs a
 * ThreadEx worker that calls the network driver's bindPhoneNumber, whose results come back through
 * sendNotify to m_h. On OK, the new number is handed to AccountChangePhoneVerifyAct.
 * onActivityResult handles that screen's outcome: it saves the number's blurred form and closes
 * with RESULT_OK.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.app.Activity;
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
import com.lorsalix.backuphelper.Act.ActCmn.Notify;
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

public class AccountChangePhoneAct extends ActivityEx {

    /**
     * Handler that receives the Notify objects the worker thread posts through sendNotify; it is
     * created along with the activity.
     */
    private ActCmn.CmnHandler       m_h                     = new ActCmn.CmnHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_account_change_phone);

        // Clears the new-number field; the emptied field's watcher then hides this icon.
        ImageView ivClearNewPhoneNumber = (ImageView) findViewById(R.id.clearNewPhoneNumber);
        ivClearNewPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etNewPhoneNumber = (EditText) findViewById(R.id.newPhoneNumber);
                etNewPhoneNumber.setText(null);
            }
        });

        ImageView ivClearPassword = (ImageView) findViewById(R.id.clearPassword);
        ivClearPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This icon targets the password field; the local name etNewPhoneNumber is reused
                // here, but the id it looks up is password.
                EditText etNewPhoneNumber = (EditText) findViewById(R.id.password);
                etNewPhoneNumber.setText(null);
            }
        });

        EditText etNewPhoneNumber = (EditText) findViewById(R.id.newPhoneNumber);
        etNewPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The icon is GONE while the new-number field is empty and VISIBLE once it holds
                // at least one character.
                EditText edit = (EditText) findViewById(R.id.newPhoneNumber);
                String content = edit.getText().toString();
                ImageView clearButton = (ImageView) findViewById(R.id.clearNewPhoneNumber);
                if (content.length() == 0)
                    clearButton.setVisibility(View.GONE);
                else
                    clearButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        EditText etPassword = (EditText) findViewById(R.id.password);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same show/hide rule for the password field and its clear icon.
                EditText edit = (EditText) findViewById(R.id.password);
                String content = edit.getText().toString();
                ImageView clearButton = (ImageView) findViewById(R.id.clearPassword);
                if (content.length() == 0)
                    clearButton.setVisibility(View.GONE);
                else
                    clearButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button btn = (Button)findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The LogicControlCenter comes from the static AppMain.GetApplication() rather
                // than from getApplication(). The same driver and prefs getters are used either
                // way.
                LogicControlCenter  lcc     = AppMain.GetApplication().getLCC();
                UIDriver            uidv    = lcc.GetUIDv();
                NetworkDriver       nwdv    = lcc.GetNetworkDv();
                UserSharedPrefs     usp     = lcc.getUserSharedPerfs();

                //
                // 判定网络情况
                //
                ConnectivityManager conn = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing ConnectivityManager, no active network, or a network that is not
                // available or not connected shows the disconnected message. No checks or requests
                // follow.
                if(conn == null || conn.getActiveNetworkInfo() == null ||
                        !conn.getActiveNetworkInfo().isAvailable() ||
                        !conn.getActiveNetworkInfo().isConnected()) {
                    uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                    return;
                }

                //
                // 判定输入是否合法
                //
                final String            strAccount = usp.getAccount();
                final String            strPassword = usp.getPassword();
                TextView                tvNewPhoneNumber    = (TextView)findViewById(R.id.newPhoneNumber);
                final String            strNewPhoneNumber   = tvNewPhoneNumber.getText().toString();
                TextView                tvPassword          = (TextView)findViewById(R.id.password);
                final String            strPasswordConfirm  = tvPassword.getText().toString();
                if(AlgoString.isEmpty(strAccount))
                {
                    uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_acc_changephone_notsignin));
                    return;
                }

                if(AlgoString.isEmpty(strPassword))
                {
                    uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_acc_changephone_notsignin));
                    return;
                }

                // The new number is checked first for emptiness, then with Util.checkPhoneNumber;
                // each failure has its own message.
                if(AlgoString.isEmpty(strNewPhoneNumber))
                {
                    uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_acc_cmn_newphonenumberisempty));
                    return;
                }

                if(!Util.checkPhoneNumber(strNewPhoneNumber))
                {
                    uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_acc_cmn_newphonenumberisinvalid));
                    return;
                }

                if(AlgoString.isEmpty(strPasswordConfirm))
                {
                    uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_acc_cmn_passwordisempty));
                    return;
                }

                // The typed password must match the stored one exactly. A mismatch shows the
                // sign-in password-error message, and no request is sent.
                if(strPasswordConfirm.compareTo(strPassword)!=0)
                {
                    uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_acc_signin_passworderror));
                    return;
                }

                // 显示提示框
                showWorkingDlg(getResources().getString(R.string.workingdlg_acc_phonechanging));

                //
                // 发送更换手机请求
                //
                ThreadEx thd = new ThreadEx("ChangePhoneThread") {
                    public void run() {
                        super.run();

                        // The blocking bindPhoneNumber call runs on the worker with the stored
                        // account and password; its result decides which Notify is posted.
                        NetworkDriver.BIND_PHONE_NUMBER_RES    res = nwdv.bindPhoneNumber(strAccount, strPassword, "");

                        switch(res) {
                            // Results not listed below post the unknown-error message and hide the
                            // dialog. So every outcome, listed or not, clears the dialog through
                            // the handler.
                            default: {
                                class NotifyImpl extends Notify { public void onNotify() {
                                    uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                                    hideWorkingDlg();
                                }}
                                sendNotify( new NotifyImpl() );
                                break;
                            }

                            // On OK, the verify screen starts for a result with request code 0,
                            // and the typed number goes in the "NewPhoneNumber" extra. This
                            // activity stays open until onActivityResult handles the outcome.
                            case OK: {
                                class NotifyImpl extends Notify { public void onNotify() {
                                    uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_sended));
                                    hideWorkingDlg();
                                    Intent intent = new Intent(AccountChangePhoneAct.this, AccountChangePhoneVerifyAct.class);
                                    intent.putExtra("NewPhoneNumber", strNewPhoneNumber);
                                    startActivityForResult(intent, 0);
                                }}
                                sendNotify( new NotifyImpl() );
                                break;
                            }

                            // The repeat-number, invalid-parameter, invalid-account and
                            // network-bad results only show their message and hide the dialog,
                            // leaving the input for a retry.
                            case REPEAT_PHONENUMBER: {
                                class NotifyImpl extends Notify { public void onNotify() {
                                    uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_acc_bindphone_repeat));
                                    hideWorkingDlg();
                                }}
                                sendNotify( new NotifyImpl() );
                                break;
                            }



                            case INVALID_PARAM: {
                                class NotifyImpl extends Notify { public void onNotify() {
                                    uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_acc_bindphone_invalidparam));
                                    hideWorkingDlg();
                                }}
                                sendNotify( new NotifyImpl() );
                                break;
                            }

                            case INVALID_ACCOUNT: {
                                class NotifyImpl extends Notify { public void onNotify() {
                                    uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_acc_bindphone_invalidaccount));
                                    hideWorkingDlg();
                                }}
                                sendNotify( new NotifyImpl() );
                                break;
                            }

                            case NBAD: {
                                class NotifyImpl extends Notify { public void onNotify() {
                                    uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                    hideWorkingDlg();
                                }}
                                sendNotify( new NotifyImpl() );
                                break;
                            }
                        }
                    }
                };

                thd.start();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AppMain             am      = (AppMain)getApplication();
        LogicControlCenter  lcc     = am.getLCC();
        UIDriver            uidv    = lcc.GetUIDv();
        UserSharedPrefs     usp     = lcc.getUserSharedPerfs();

        // requestCode is not checked, because 0 is the only request this activity starts.
        if(resultCode == Activity.RESULT_OK)
        {
            uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_acc_changephone_success));
            // The number is re-read from the field, not taken from the value passed in the Intent,
            // so it reflects the field's text when the verify screen returns.
            String strPhoneNumber = ((TextView)findViewById(R.id.newPhoneNumber)).getText().toString();
            // Only the blurred form returned by Util.getBlurPhoneNumber is stored in the prefs,
            // not the full number.
            usp.setBlurPhoneNumber(Util.getBlurPhoneNumber(strPhoneNumber));

            // RESULT_OK is passed on to whichever screen started this one, so it can react to the
            // changed number.
            setResult(Activity.RESULT_OK);
            finish();
        }
        else
        {
            // On any other result, the activity closes with RESULT_OK only if the stored blurred
            // number equals the literal "NotExist". It then shows the unbind-success message;
            // otherwise it stays open for another attempt.
            if(usp.getBlurPhoneNumber().equals("NotExist"))
            {
                uidv.popSysNotify(AccountChangePhoneAct.this, getResources().getString(R.string.sysnotify_acc_unbindphone_success));

                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    /**
     * The worker hands its UI steps to this method. The Notify travels as the obj of a pooled
     * Message and is sent to m_h.
     */
    private void sendNotify( Notify n ) {
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }
}
