/*
 * Lets a signed-in user change their account password. onCreate wires three password fields to
 * clear icons that show only while their field has text, and wires a submit button that checks
 * connectivity and validates the input locally before any network call. Once the input passes, a
 * working dialog is shown and a ThreadEx worker calls the network driver's changePassword with the
 * stored account. The worker wraps each result in a Notify and routes it through sendNotify to
 * m_h, which shows the matching message. On success the new password is also saved to the user
 * prefs and the screen closes.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.content.Context;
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
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountChangePasswordAct extends ActivityEx {

    /**
     * Handler that receives the Notify objects posted by sendNotify from the worker thread; there
     * is one per activity instance, created along with it.
     */
    private ActCmn.CmnHandler               m_h                         = new ActCmn.CmnHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_account_change_password);

        // Each clear icon empties only its own field. Setting the text to null leaves the field
        // empty, which fires that field's TextWatcher and so hides the icon again.
        ImageView ivClearOldPassword = (ImageView) findViewById(R.id.clearOldPassword);
        ivClearOldPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etOldPassword = (EditText) findViewById(R.id.oldpassword);
                etOldPassword.setText(null);
            }
        });

        ImageView ivClearNewPassword = (ImageView) findViewById(R.id.clearNewPassword);
        ivClearNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etNewPassword = (EditText) findViewById(R.id.newpassword);
                etNewPassword.setText(null);
            }
        });

        // This icon targets the confirm field; the local name etNewPassword is reused here, but
        // the id it looks up is confirmnewpassword.
        ImageView ivClearRepeatPassword = (ImageView) findViewById(R.id.clearRepeatPassword);
        ivClearRepeatPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etNewPassword = (EditText) findViewById(R.id.confirmnewpassword);
                etNewPassword.setText(null);
            }
        });



        EditText etOldPassword = (EditText) findViewById(R.id.oldpassword);
        etOldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher re-reads the field through findViewById instead of using s. The icon
                // is GONE for an empty field and VISIBLE otherwise, so deleting the last character
                // hides it and typing the first one shows it.
                EditText edit = (EditText) findViewById(R.id.oldpassword);
                String content = edit.getText().toString();
                ImageView clearButton = (ImageView) findViewById(R.id.clearOldPassword);
                if (content.length() == 0)
                    clearButton.setVisibility(View.GONE);
                else
                    clearButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        EditText etNewPassword = (EditText) findViewById(R.id.newpassword);
        etNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same show/hide rule as the old-password watcher, applied to the new-password
                // field and its clear icon.
                EditText edit = (EditText) findViewById(R.id.newpassword);
                String content = edit.getText().toString();
                ImageView clearButton = (ImageView) findViewById(R.id.clearNewPassword);
                if (content.length() == 0)
                    clearButton.setVisibility(View.GONE);
                else
                    clearButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        EditText etConfirmNewPassword = (EditText) findViewById(R.id.confirmnewpassword);
        etConfirmNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule again for the confirm field, which drives the clearRepeatPassword
                // icon.
                EditText edit = (EditText) findViewById(R.id.confirmnewpassword);
                String content = edit.getText().toString();
                ImageView clearButton = (ImageView) findViewById(R.id.clearRepeatPassword);
                if (content.length() == 0)
                    clearButton.setVisibility(View.GONE);
                else
                    clearButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        Button btn = (Button)findViewById(R.id.changepassword);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Driver and prefs handles are fetched from the application's LogicControlCenter
                // on every click. usp supplies the account for the request and later stores the
                // new password.
                AppMain                 am      = (AppMain)getApplication();
                LogicControlCenter      lcc     = am.getLCC();
                UserSharedPrefs         usp     = lcc.getUserSharedPerfs();
                NetworkDriver           nwdv    = lcc.GetNetworkDv();
                UIDriver                uidv    = lcc.GetUIDv();

                // 判定网络情况
                ConnectivityManager conn = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                // The click stops with a disconnected message when there is no ConnectivityManager
                // or no active network, or when the active network is not available or not
                // connected. In that case none of the input checks below run.
                if(conn == null || conn.getActiveNetworkInfo() == null ||
                        !conn.getActiveNetworkInfo().isAvailable() ||
                        !conn.getActiveNetworkInfo().isConnected()) {
                    uidv.popSysNotify(AccountChangePasswordAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                    return;
                }

                //
                // 判断输入是否合法
                //
                TextView        tvOldPassword       = (TextView) findViewById(R.id.oldpassword);
                TextView        tvNewPassword       = (TextView)findViewById(R.id.newpassword);
                TextView        tvConfirmNewPassword= (TextView)findViewById(R.id.confirmnewpassword);

                // The texts are captured as final strings so the anonymous worker thread can still
                // read them after the click handler has returned.
                final String            strOldPassword      = tvOldPassword.getText().toString();
                final String            strNewPassword      = tvNewPassword.getText().toString();
                final String            strConfirmPassword  = tvConfirmNewPassword.getText().toString();

                // The checks run in a fixed order and stop at the first failure, so the user sees
                // one message at a time: old empty, new empty, confirm empty, mismatch, unchanged,
                // bad length, then digits-only.
                if(strOldPassword.isEmpty())
                {
                    uidv.popSysNotify(AccountChangePasswordAct.this, getResources().getString(R.string.sysnotify_acc_cmn_oldpasswordisempty));
                    return;
                }

                if( strNewPassword.isEmpty() ) {
                    uidv.popSysNotify(AccountChangePasswordAct.this, getResources().getString(R.string.sysnotify_acc_cmn_newpasswordisempty));
                    return;
                }

                if( strConfirmPassword.isEmpty() ) {
                    uidv.popSysNotify(AccountChangePasswordAct.this, getResources().getString(R.string.sysnotify_acc_cmn_confirmpasswordisempty));
                    return;
                }

                // compareTo != 0 is an exact, case-sensitive inequality, so "Abc123" and "abc123"
                // count as different and are rejected here.
                if( strNewPassword.compareTo(strConfirmPassword) != 0 ) {
                    uidv.popSysNotify(AccountChangePasswordAct.this, getResources().getString(R.string.sysnotify_acc_cmn_passwordsisdifferent));
                    return;
                }

                // Rejects a new password that is identical to the old one, even when the new
                // password and its confirmation agree.
                if( strNewPassword.equals(strOldPassword) ) {
                    uidv.popSysNotify(AccountChangePasswordAct.this, getResources().getString(R.string.sysnotify_acc_cmn_passwordsisequal));
                    return;
                }

                //
                // 判断输入密码格式是否合理
                //
                if( strNewPassword.length()<6 || strNewPassword.length()>16 )
                {
                    // Lengths 6 through 16 inclusive pass. The message format receives the same
                    // bounds, 6 and 16, as its two arguments, so the check and the message must be
                    // changed together.
                    String strFmt = getResources().getString(R.string.sysnotify_acc_cmn_passwordlengthisinvalid);
                    uidv.popSysNotify(AccountChangePasswordAct.this, String.format(strFmt, 6, 16));
                    return;
                }

                // Only 6- or 7-character passwords are tested for being all digits, because
                // matches() must cover the whole string with [0-9]*. So "123456" is rejected,
                // while "12345678" passes this step.
                if( strNewPassword.length()<8 ) {
                    Pattern pat1 = Pattern.compile("[0-9]*");
                    Matcher mat1 = pat1.matcher(strNewPassword);
                    if (mat1.matches()) {
                        uidv.popSysNotify(AccountChangePasswordAct.this, getResources().getString(R.string.sysnotify_acc_cmn_passwordisnumberall));
                        return;
                    }
                }

                // 显示提示框
                showWorkingDlg(getResources().getString(R.string.workingdlg_acc_changingpassword));

                //
                // 发送修改密码请求
                //
                ThreadEx thd = new ThreadEx("ChangePasswordThread") {
                    public void run() {
                        super.run();
                        // The blocking changePassword call runs on the worker thread. It sends the
                        // stored account, the typed old password and the new password.
                        NetworkDriver.CHANGE_PASSWORD_RES res = nwdv.changePassword(usp.getAccount(), strOldPassword, strNewPassword);
                        // Every listed result hides the working dialog inside its own Notify.
                        // Results not listed fall to default, which posts nothing.
                        switch(res) {
                            default:
                                break;
                            case OK: {
                                // On OK the new password is written to usp before finish(). This
                                // keeps AccountChangePhoneAct's comparison against
                                // usp.getPassword() in step with the server.
                                class NotifyImpl extends Notify { public void onNotify() {
                                    uidv.popSysNotify(AccountChangePasswordAct.this, getResources().getString(R.string.sysnotify_acc_changepassword_success));
                                    hideWorkingDlg();
                                    usp.setPassword(strNewPassword);
                                    finish();
                                }}
                                sendNotify( new NotifyImpl() );
                                break;
                            }
                            // NBAD, UNKNOWN, INVALIDACC and PASSWORDERROR only show their message
                            // and hide the dialog. The screen stays open with the fields as typed,
                            // so the user can retry.
                            case NBAD: {
                                class NotifyImpl extends Notify { public void onNotify() {
                                    uidv.popSysNotify(AccountChangePasswordAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                    hideWorkingDlg();
                                }}
                                sendNotify( new NotifyImpl() );
                                break;
                            }
                            case UNKNOWN: {
                                class NotifyImpl extends Notify { public void onNotify() {
                                    uidv.popSysNotify(AccountChangePasswordAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                                    hideWorkingDlg();
                                }}
                                sendNotify( new NotifyImpl() );
                                break;
                            }
                            case INVALIDACC: {
                                class NotifyImpl extends Notify { public void onNotify() {
                                    uidv.popSysNotify(AccountChangePasswordAct.this, getResources().getString(R.string.sysnotify_acc_changepassword_invalidacc));
                                    hideWorkingDlg();
                                }}
                                sendNotify( new NotifyImpl() );
                                break;
                            }
                            case PASSWORDERROR: {
                                class NotifyImpl extends Notify { public void onNotify() {
                                    uidv.popSysNotify(AccountChangePasswordAct.this, getResources().getString(R.string.sysnotify_acc_changepassword_passworderror));
                                    hideWorkingDlg();
                                }}
                                sendNotify( new NotifyImpl() );
                                break;
                            }
                        }
                        // hideWorkingDlg is also called directly from the worker after the switch,
                        // whatever the result, including results that reached the default branch.
                        hideWorkingDlg();
                    }
                };

                // start() launches the request. The click handler returns at once while the
                // working dialog stays up until a Notify or the line after the switch hides it.
                thd.start();
            }
        });
    }

    /**
     * The worker hands its UI steps (popups, dialog hiding, saving, finish) to this method. The
     * Notify travels as the obj of a pooled Message and is sent to m_h.
     */
    private void sendNotify( Notify n ) {
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }

}
