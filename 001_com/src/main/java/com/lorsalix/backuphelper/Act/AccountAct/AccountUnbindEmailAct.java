/*
 * Screen where a signed-in user confirms the stored password before an email-unbind request is
 * sent. The clear icon and the text watcher keep the password field's clear button in step with
 * its content. The confirm button checks connectivity and the stored and typed credentials, shows
 * a working dialog and calls NetworkDriver.bindEmailAddress on a ThreadEx. Each result is wrapped
 * in an ActCmn.Notify and posted through m_h, so the dialog, notices and navigation are not
 * handled on the worker thread. On OK it opens AccountUnbindEmailVerifyAct for a result, and a
 * RESULT_OK reply updates the stored email and closes this screen with RESULT_OK.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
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
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

public class AccountUnbindEmailAct extends ActivityEx {

    /**
     * Handler that receives every Notify passed to sendNotify. It is created when the activity
     * instance is constructed, before onCreate runs.
     */
    private ActCmn.CmnHandler m_h = new ActCmn.CmnHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_account_unbind_email);

        // Tapping the clear icon empties the password field. The text watcher below then hides the
        // icon again, because the field's length drops to 0.
        ImageView iv = (ImageView)findViewById(R.id.clearPassword);
        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText et = (EditText)findViewById(R.id.password);
                et.setText(null);
            }

        });


        {   // 说明文字
            TextView tv = (TextView) findViewById(R.id.tips);
            // The notice string resource is parsed as HTML, so markup inside it is rendered rather
            // than shown as literal text.
            tv.setText(Html.fromHtml(getResources().getString(R.string.widget_text_acc_unbindemail_notice)));
        }

        {
            EditText et = (EditText) findViewById(R.id.password);
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Visibility follows the field's whole current text, not the changed span. For
                    // example, typing one character into an empty field gives length 1 and shows
                    // the icon, and deleting it gives 0 and hides it.
                    EditText et = (EditText) findViewById(R.id.password);
                    String content = et.getText().toString();
                    ImageView iv = (ImageView) findViewById(R.id.clearPassword);
                    if (content.length() == 0)
                        iv.setVisibility(View.GONE);
                    else
                        iv.setVisibility(View.VISIBLE);

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        {   // 确定按钮
            Button btn = (Button) findViewById(R.id.button);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                    UIDriver uidv = lcc.GetUIDv();
                    NetworkDriver nwdv = lcc.GetNetworkDv();
                    UserSharedPrefs usp = lcc.getUserSharedPerfs();

                    // Any of four conditions counts as offline: no ConnectivityManager, no active
                    // network, or an active network that is not available or not connected. In
                    // that case a notice is shown and no request is started.
                    ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					if (conn == null || conn.getActiveNetworkInfo() == null || !conn.getActiveNetworkInfo().isAvailable() || !conn.getActiveNetworkInfo().isConnected()) {
                        uidv.popSysNotify(AccountUnbindEmailAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                        return;
                    }

                    // The account and password come from the saved user prefs, not from the
                    // screen. The typed password is used only to confirm the stored one.
                    String strAccount = usp.getAccount();
                    String strPassword = usp.getPassword();
                    final String strEmailAddress = "";
                    {   // 取出界面上相应的东西
                        TextView tv = (TextView)findViewById(R.id.password);
                        String strPasswordConfirm = tv.getText().toString();
                        // Checks run in this order and stop at the first failure. A missing stored
                        // account or stored password gives the not-signed-in notice, then comes an
                        // empty typed password, then a typed password that differs from the stored
                        // one.
                        if (AlgoString.isEmpty(strAccount)) {
                            uidv.popSysNotify(AccountUnbindEmailAct.this, getResources().getString(R.string.sysnotify_acc_unbindemail_notsignin));
                            return;
                        } else if (AlgoString.isEmpty(strPassword)) {
                            uidv.popSysNotify(AccountUnbindEmailAct.this, getResources().getString(R.string.sysnotify_acc_unbindemail_notsignin));
                            return;
                        } else if (AlgoString.isEmpty(strPasswordConfirm)) {
                            uidv.popSysNotify(AccountUnbindEmailAct.this, getResources().getString(R.string.sysnotify_acc_cmn_passwordisempty));
                            return;
					    } else if (strPasswordConfirm.compareTo(strPassword) != 0) {
                            uidv.popSysNotify(AccountUnbindEmailAct.this, getResources().getString(R.string.sysnotify_acc_signin_passworderror));
                            return;
                        }
                    }

					// The working dialog is shown here, before the worker starts. Each result
					// branch's Notify hides it once the result is known.
					showWorkingDlg(getResources().getString(R.string.workingdlg_acc_emailunbinding));
                    ThreadEx thd = new ThreadEx("UnbindEmailThread") {
                        @Override
                        public void run() {
                            super.run();

                            // The network call runs on the worker thread with the stored account,
                            // the stored password and strEmailAddress as the address argument.
                            NetworkDriver.BIND_EMAIL_ADDRESS_RES res = nwdv.bindEmailAddress(strAccount, strPassword, strEmailAddress);
                            switch (res) {
                                // Only OK moves on: it tells the user a verify code was sent and
                                // opens the verify screen with request code 0. That screen's
                                // result arrives in onActivityResult.
                                case OK: {
                                    class NotifyImpl extends ActCmn.Notify { @Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_sended));
                                        hideWorkingDlg();
                                        Intent itt = new Intent(AccountUnbindEmailAct.this, AccountUnbindEmailVerifyAct.class);
                                        startActivityForResult(itt, 0);
                                    } }
                                    sendNotify(new NotifyImpl());
                                } break;
                                case REPEAT_MAILADDRESS: {
                                    class NotifyImpl extends ActCmn.Notify { @Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_repeat));
                                        hideWorkingDlg();
                                    } }
                                    sendNotify(new NotifyImpl());
                                } break;
                                case INVALID_PARAM: {
                                    class NotifyImpl extends ActCmn.Notify {@Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_invalidparam));
                                        hideWorkingDlg();
                                    } }
                                    sendNotify(new NotifyImpl());
                                } break;
                                case INVALID_ACCOUNT: {
                                    class NotifyImpl extends ActCmn.Notify {@Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailAct.this, getResources().getString(R.string.sysnotify_acc_bindemail_invalidaccount));
                                        hideWorkingDlg();
                                    } }
                                    sendNotify(new NotifyImpl());
                                }
                                break; case NBAD: {
                                    class NotifyImpl extends ActCmn.Notify {@Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                        hideWorkingDlg();
                                    } }
                                    sendNotify(new NotifyImpl());
                                } break;
                                // default falls through into UNKNOWN, so any result not listed
                                // above shows the generic unknown-error notice.
                                default:
                                case UNKNOWN: {
                                    class NotifyImpl extends ActCmn.Notify {@Override public void onNotify() {
                                        uidv.popSysNotify(AccountUnbindEmailAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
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

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the verify screen is acted on. Any other result code leaves this
        // screen open and the prefs unchanged.
        if ( resultCode == RESULT_OK ) {

            AppMain am = (AppMain)getApplication();
            LogicControlCenter lcc = am.getLCC();
            UIDriver uidv = lcc.GetUIDv();
            UserSharedPrefs usp = lcc.getUserSharedPerfs();

            uidv.popSysNotify(this, getResources().getString(R.string.sysnotify_acc_unbindemail_success));

            // The stored masked email address is replaced with the fixed value "NotExist" before
            // the screen reports success.
            usp.setBlurEmailAddress("NotExist");

            // RESULT_OK is passed on to the screen that started this one, and then this screen
            // closes.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Wraps a Notify in a pooled Message from Message.obtain and posts it to m_h. This is how
     * every worker result branch in this class hands its work back.
     */
    private void sendNotify(ActCmn.Notify n) {
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }

}
