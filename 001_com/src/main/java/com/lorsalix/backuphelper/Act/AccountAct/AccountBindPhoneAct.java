/*
 * Collects a phone number, the current password and an optional invitation code, checks them
 * locally and asks the server to bind the number to the signed-in account. The bind click
 * validates on the UI thread, then runs bindPhoneNumber on a ThreadEx and returns each outcome as
 * an ActCmn.Notify posted through sendNotify to m_h. On success it opens AccountBindPhoneVerifyAct
 * with the number and the code. When that screen returns RESULT_OK, onActivityResult saves a
 * blurred copy of the number and finishes with RESULT_OK in turn. Each clear icon is visible only
 * while its field holds text.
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

public class AccountBindPhoneAct extends ActivityEx
{
    /**
     * The bind worker hands every result to this handler through sendNotify instead of touching
     * views itself.
     */
    private ActCmn.CmnHandler       m_h         = new ActCmn.CmnHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_account_bind_phone);

        // The skip button is made visible only when the caller passes ShowNextTime as true; a
        // missing extra counts as false.
        if(getIntent().getBooleanExtra("ShowNextTime",false))
        {
            Button btnNextTime = (Button)findViewById(R.id.nexttime);
            btnNextTime.setVisibility(View.VISIBLE);
        }

        ImageView ivClearPhoneNumber = (ImageView) findViewById(R.id.clearPhoneNumber);
        ivClearPhoneNumber.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                EditText et = (EditText)findViewById(R.id.phonenumber);
                // Setting null empties the field, which fires that field's TextWatcher below; the
                // watcher then hides this icon because the text is now empty.
                et.setText(null);
            }
        });
        ImageView ivClearPassword = (ImageView) findViewById(R.id.clearPassword);
        ivClearPassword.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                EditText et = (EditText)findViewById(R.id.password);
                et.setText(null);
            }
        });
        ImageView ivClearInvitationCode = (ImageView) findViewById(R.id.clearinvitation_code);
        ivClearInvitationCode.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                EditText et = (EditText)findViewById(R.id.invitation_code);
                et.setText(null);
            }
        });

        EditText etPhoneNumber = (EditText) findViewById(R.id.phonenumber);
        etPhoneNumber.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The watcher looks up the field again instead of using s. Any non-empty content
                // shows the clear icon and an empty field hides it, so the icon tracks typing,
                // pasting and clearing alike.
                EditText etPhoneNumber = (EditText)findViewById(R.id.phonenumber);
                String content = etPhoneNumber.getText().toString();
                ImageView ivClearPhoneNumber = (ImageView)findViewById(R.id.clearPhoneNumber);
                if(content.length()==0)
                {
                    ivClearPhoneNumber.setVisibility(View.GONE);
                }
                else
                {
                    ivClearPhoneNumber.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s){}
        });
        EditText etPassword = (EditText) findViewById(R.id.password);
        etPassword.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Same rule as the phone field: the password clear icon is visible exactly while
                // the field holds at least one character.
                EditText etPassword = (EditText)findViewById(R.id.password);
                String content = etPassword.getText().toString();
                ImageView ivClearPassword = (ImageView)findViewById(R.id.clearPassword);
                if(content.length()==0)
                {
                    ivClearPassword.setVisibility(View.GONE);
                }
                else
                {
                    ivClearPassword.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s){}
        });
        EditText etInvitationCode = (EditText) findViewById(R.id.invitation_code);
        etInvitationCode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Same rule again for the optional invitation code field and its clear icon.
                EditText editText = (EditText)findViewById(R.id.invitation_code);
                String content = editText.getText().toString();
                ImageView ivClearInvitationCode = (ImageView)findViewById(R.id.clearinvitation_code);
                if(content.length()==0)
                {
                    ivClearInvitationCode.setVisibility(View.GONE);
                }
                else
                {
                    ivClearInvitationCode.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s){}
        });

        Button btnNextTime = (Button) findViewById(R.id.nexttime);
        btnNextTime.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Skipping finishes without calling setResult, so the caller receives
                // RESULT_CANCELED instead of RESULT_OK.
                finish();
            }
        });

        Button btnBind = (Button) findViewById(R.id.bind);
        btnBind.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                AppMain         am      = (AppMain)getApplication();
                LogicControlCenter      lcc     = am.getLCC();
                final UIDriver          uidv    = lcc.GetUIDv();
                final NetworkDriver     nwdv    = lcc.GetNetworkDv();
                final UserSharedPrefs   usp     = lcc.getUserSharedPerfs();

                ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing ConnectivityManager, no active network or one that is unavailable or
                // not connected stops the click here with a notice, before any validation runs.
                if((conn == null) || (conn.getActiveNetworkInfo() == null) || !conn.getActiveNetworkInfo().isAvailable() || !conn.getActiveNetworkInfo().isConnected())
                {
                    uidv.popSysNotify(AccountBindPhoneAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                    return;
                }

                // Account and password come from the saved login, not from this screen. The
                // password field only confirms that the user knows the saved password.
                final String strAccount = usp.getAccount();
                final String strPassword = usp.getPassword();
                TextView tv = (TextView)findViewById(R.id.phonenumber);
                final String strPhoneNumber = tv.getText().toString();
                TextView tv1 = (TextView)findViewById(R.id.password);
                String strPasswordConfirm = tv1.getText().toString();
                TextView tv2 = (TextView)findViewById(R.id.invitation_code);
                final String strInvitation_Code = tv2.getText().toString();

                // Checks run in order and stop at the first failure. A missing saved account or
                // password means not signed in. Next, the phone number must be non-empty and pass
                // Util.checkPhoneNumber. Last, the typed password must be non-empty and equal the
                // saved one.
                if(AlgoString.isEmpty(strAccount))
                {
                    uidv.popSysNotify(AccountBindPhoneAct.this, getResources().getString(R.string.sysnotify_acc_bindphone_notsignin));
                }
                else if(AlgoString.isEmpty(strPassword))
                {
                    uidv.popSysNotify(AccountBindPhoneAct.this, getResources().getString(R.string.sysnotify_acc_bindphone_notsignin));
                }
                else if(AlgoString.isEmpty(strPhoneNumber))
                {
                    uidv.popSysNotify(AccountBindPhoneAct.this, getResources().getString(R.string.sysnotify_acc_cmn_phonenumberisempty));
                }
                else if(!Util.checkPhoneNumber(strPhoneNumber))
                {
                    uidv.popSysNotify(AccountBindPhoneAct.this, getResources().getString(R.string.sysnotify_acc_cmn_phonenumberisinvalid));
                }
                else if(AlgoString.isEmpty(strPasswordConfirm))
                {
                    uidv.popSysNotify(AccountBindPhoneAct.this, getResources().getString(R.string.sysnotify_acc_cmn_passwordisempty));
                }
                else if(strPasswordConfirm.compareTo(strPassword)!=0)
                {
                    uidv.popSysNotify(AccountBindPhoneAct.this, getResources().getString(R.string.sysnotify_acc_signin_passworderror));
                }
                else
                {
                    showWorkingDlg(getResources().getString(R.string.workingdlg_acc_phonebinding));
                    ThreadEx thd = new ThreadEx("BindPhoneThread")
                    {
                        @Override
                        public void run()
                        {
                            super.run();

                            // Only the account, password and number are sent at this step. The
                            // invitation code is not sent here; it is carried forward to the
                            // verify screen instead.
                            NetworkDriver.BIND_PHONE_NUMBER_RES res = nwdv.bindPhoneNumber(strAccount, strPassword, strPhoneNumber);
                            switch (res)
                            {
                                case OK:
                                    class NotifyImpl extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify(AccountBindPhoneAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_sended));
                                            hideWorkingDlg();

                                            Bundle bundle = new Bundle();
                                            bundle.putString("PhoneNumber", strPhoneNumber);
                                            // Both branches yield the typed code, so an empty
                                            // field passes an empty string and any other input
                                            // passes through unchanged.
                                            bundle.putString("Invitation_code", strInvitation_Code.equals("")?"":strInvitation_Code);
                                            Intent itt = new Intent(AccountBindPhoneAct.this, AccountBindPhoneVerifyAct.class);
                                            itt.putExtras(bundle);
                                            // onActivityResult does not check the request code 0;
                                            // this is the only startActivityForResult call in this
                                            // class.
                                            startActivityForResult(itt, 0);
                                        }
                                    };
                                    sendNotify(new NotifyImpl());
                                    break;
                                case REPEAT_PHONENUMBER:
                                    class NotifyImpl1 extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify(AccountBindPhoneAct.this, getResources().getString(R.string.sysnotify_acc_bindphone_repeat));
                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify(new NotifyImpl1());
                                    break;
                                case NBAD:
                                    class NotifyImpl2 extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify(AccountBindPhoneAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify(new NotifyImpl2());
                                    break;
                                // Any result other than OK, REPEAT_PHONENUMBER and NBAD gets the
                                // generic unknown-error notice, and the dialog is hidden as in
                                // every other branch.
                                default:
                                    class NotifyImpl3 extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify(AccountBindPhoneAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify(new NotifyImpl3());
                                    break;
                            }
                        }
                    };

                    thd.start();
                }
            }
        });
    }

    /**
     * Acts only on RESULT_OK from the verify screen. Any other result leaves this screen open with
     * its fields intact, so the user can retry or skip.
     */
    protected void onActivityResult(int requestCode, int resultCode,Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            AppMain         am      = (AppMain)getApplication();
            LogicControlCenter      lcc     = am.getLCC();
            final UIDriver          uidv    = lcc.GetUIDv();
            final UserSharedPrefs   usp     = lcc.getUserSharedPerfs();

            uidv.popSysNotify(AccountBindPhoneAct.this, getResources().getString(R.string.sysnotify_acc_bindphone_success));

            // The number is read from the field at return time. The verify screen covered this one
            // meanwhile, so the field still holds the number that was sent. Only its blurred form
            // from Util.getBlurPhoneNumber is passed to the prefs.
            String strPhoneNumber = ((TextView) findViewById(R.id.phonenumber)).getText().toString();
            usp.setBlurPhoneNumber(Util.getBlurPhoneNumber(strPhoneNumber));

            // Passes success up, so the activity that opened this screen also receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Message.obtain takes a Message from the shared pool instead of allocating a new one. The
     * Notify travels in obj, and m_h receives it for handling. This method is the only place in
     * the class that sends to m_h.
     */
    private void sendNotify(ActCmn.Notify notify)
    {
        Message msg = Message.obtain();

        msg.obj = notify;

        m_h.sendMessage(msg);
    }
}
