/*
 * A screen for changing the signed-in account's email address: it collects a new address and the
 * current password, checks them locally, then calls the network driver on a worker thread. Each
 * result of that call is wrapped in an ActCmn.Notify and handed to the handler m_h, so the worker
 * thread never touches views itself. On success it opens AccountChangeEmailVerifyAct with the new
 * address. When that screen returns, onActivityResult stores a masked form of the address in the
 * user preferences and closes this screen. The stored account and password come from
 * UserSharedPrefs through the application's LogicControlCenter.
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

/**
 * Holds no state of its own besides the handler; everything else is read from views or preferences
 * at the moment it is needed.
 */
public class AccountChangeEmailAct extends ActivityEx
{
    /**
     * Created when the activity is constructed and shared by every Notify the worker thread sends
     * through sendNotify.
     */
    private ActCmn.CmnHandler                   m_h = new ActCmn.CmnHandler();

    /**
     * Wires the two clear icons, the two text watchers that show or hide those icons, and the
     * confirm button; nothing is sent until the button is pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //////////////////////////////////////////////////////////////////////////
        // Standard code for creating a activity
        //////////////////////////////////////////////////////////////////////////
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_account_change_email);

        final ImageView clearNewEmailIcon = (ImageView)findViewById(R.id.clearNewEmailAddress);
        // Setting the text to null empties the field, and that change fires the watcher below,
        // which then hides this icon again.
        clearNewEmailIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText newEmailEdit = (EditText)findViewById(R.id.newEmailAddress);
                newEmailEdit.setText(null);
            }
        });

        final ImageView clearPasswordIcon = (ImageView)findViewById(R.id.clearPassword);
        clearPasswordIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText passwordEdit = (EditText)findViewById(R.id.password);
                passwordEdit.setText(null);
            }
        });

        EditText newEmailEdit = (EditText)findViewById(R.id.newEmailAddress);
        // The watcher reads the field again rather than using the CharSequence it is given, so the
        // icon state always matches the field's full current text.
        newEmailEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                final EditText newEmailEdit = (EditText) findViewById(R.id.newEmailAddress);

                String  content = newEmailEdit.getText().toString();
                final ImageView clearNewEmailIcon = (ImageView)findViewById(R.id.clearNewEmailAddress);

                // An empty field hides the icon with GONE, so it also gives up its layout space;
                // any other length, even one space, shows it.
                if( content.length() == 0 ) {
                    clearNewEmailIcon.setVisibility( View.GONE );
                } else {
                    clearNewEmailIcon.setVisibility( View.VISIBLE );
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        EditText passwordEdit = (EditText)findViewById(R.id.password);
        // Same show and hide rule as the email field, applied to the password field and its own
        // clear icon.
        passwordEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                final EditText passwordEdit = (EditText) findViewById(R.id.password);

                String  content = passwordEdit.getText().toString();
                final ImageView clearPasswordIcon = (ImageView)findViewById(R.id.clearPassword);

                if( content.length() == 0 ) {
                    clearPasswordIcon.setVisibility( View.GONE );
                } else {
                    clearPasswordIcon.setVisibility( View.VISIBLE );
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        //////////////////////////////////////////////////////////////////////////
        // 确认按钮事件
        //////////////////////////////////////////////////////////////////////////
        final Button btn = (Button) this.findViewById(R.id.button);
        // One press shows at most one message or starts at most one request; the checks below stop
        // at the first failure.
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final LogicControlCenter lcc = AppMain.GetApplication().getLCC();

                final UIDriver uidv = lcc.GetUIDv();
                final NetworkDriver nwdv = lcc.GetNetworkDv();
                final UserSharedPrefs usp = lcc.getUserSharedPerfs();

                // The request is only attempted when a system connectivity service exists and its
                // active network is both available and connected; otherwise the user sees the
                // disconnect message from the else branch.
                ConnectivityManager conn = (ConnectivityManager)AccountChangeEmailAct.this.getSystemService( Context.CONNECTIVITY_SERVICE );
                if( conn != null &&
                    conn.getActiveNetworkInfo() != null &&
                    conn.getActiveNetworkInfo().isAvailable() &&
                    conn.getActiveNetworkInfo().isConnected() ) {
                    // The account and password come from stored preferences, not from the screen;
                    // the password typed on this screen is used only for the local comparison
                    // further down.
                    final String strAccount = usp.getAccount();
                    final String strPassword = usp.getPassword();

                    final TextView newEmailText = (TextView)findViewById(R.id.newEmailAddress);
                    final String strNewEmailAddress = newEmailText.getText().toString();


                    final TextView passwordText = (TextView)findViewById(R.id.password);
                    final String strPasswordConfirm = passwordText.getText().toString();

                    // Checks run in a fixed order: signed in, stored password present, new email
                    // present, new email well formed, typed password present, typed password
                    // matching. The first one that fails picks the message.
                    if( AlgoString.isEmpty( strAccount ) ) {
                        // 用户没有登录
                        uidv.popSysNotify(
                                AccountChangeEmailAct.this,
                                getResources().getString(R.string.sysnotify_acc_changeemail_notsignin)
                        );
                    } else if( AlgoString.isEmpty( strPassword ) ) {
                        // 密码为空
                        uidv.popSysNotify(
                                AccountChangeEmailAct.this,
                                getResources().getString(R.string.sysnotify_acc_changeemail_notsignin)
                        );
                    }
                    // 新的邮箱为空
                    else if( AlgoString.isEmpty( strNewEmailAddress ) ) {
                        uidv.popSysNotify(
                                AccountChangeEmailAct.this,
                                getResources().getString(R.string.sysnotify_acc_cmn_newemailisempty)
                        );
                    }
                    // 邮箱地址无效
                    else if( Util.checkEmail( strNewEmailAddress ) == false ) {
                        uidv.popSysNotify(
                                AccountChangeEmailAct.this,
                                getResources().getString(R.string.sysnotify_acc_cmn_newemailisinvalid)
                        );
                    }
                    // 确认密码为空
                    else if( AlgoString.isEmpty( strPasswordConfirm ) ) {
                        uidv.popSysNotify(
                                AccountChangeEmailAct.this,
                                getResources().getString(R.string.sysnotify_acc_cmn_passwordisempty)
                        );
                    }
                    // 密码错误
                    else if( strPasswordConfirm.compareTo( strPassword ) != 0 ) {
                        uidv.popSysNotify(
                                AccountChangeEmailAct.this,
                                getResources().getString(R.string.sysnotify_acc_signin_passworderror)
                        );
                    }
                    // 正常情况
                    else {
                        // The working dialog is shown before the thread starts, and each branch of
                        // the result switch below hides it again.
                        AccountChangeEmailAct.this.showWorkingDlg(
                                getResources().getString(R.string.workingdlg_acc_emailchanging)
                        );
                        // The network call runs off the UI thread; the fields it needs are copied
                        // into final locals before this point, so the thread reads no views.
                        ThreadEx thd = new ThreadEx( "ChangeEmailThread" ) {
                            @Override
                            public void run()
                            {
                                super.run();
                                // The stored account and password are sent; whatever the driver
                                // returns picks exactly one of the branches below, and unlisted
                                // values fall through to default.
                                NetworkDriver.BIND_EMAIL_ADDRESS_RES res = nwdv.bindEmailAddress(strAccount, strPassword, "");
                                switch (res) {
                                    case OK: {
                                        // Local Notify classes carry the UI work for one result;
                                        // onNotify is the only place in the thread that calls
                                        // views or starts activities.
                                        class NotifyImpl extends ActCmn.Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                uidv.popSysNotify(
                                                        AccountChangeEmailAct.this,
                                                        AccountChangeEmailAct.this.getResources().getString(R.string.sysnotify_acc_verifycode_sended)
                                                );
                                                AccountChangeEmailAct.this.hideWorkingDlg();
                                                Intent intent = new Intent(AccountChangeEmailAct.this, AccountChangeEmailVerifyAct.class);
                                                // The verify screen receives the address read from
                                                // the field at press time under the key
                                                // NewEmailAddress.
                                                intent.putExtra("NewEmailAddress", strNewEmailAddress);
                                                // Request code 0 is passed, and onActivityResult
                                                // does not look at the request code, so any child
                                                // result reaches the same logic.
                                                AccountChangeEmailAct.this.startActivityForResult(intent,0);
                                            }
                                        }
                                        sendNotify(new NotifyImpl());
                                    } break;
                                    // The address is already in use; only the message and hiding
                                    // the dialog happen, and the screen stays open for another
                                    // try.
                                    case REPEAT_MAILADDRESS: {
                                        class NotifyImpl extends ActCmn.Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                uidv.popSysNotify(
                                                        AccountChangeEmailAct.this,
                                                        AccountChangeEmailAct.this.getResources().getString(R.string.sysnotify_acc_bindemail_repeat)
                                                );
                                                AccountChangeEmailAct.this.hideWorkingDlg();
                                            }
                                        }
                                        sendNotify(new NotifyImpl());
                                    } break;
                                    case INVALID_PARAM: {
                                        class NotifyImpl extends ActCmn.Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                uidv.popSysNotify(
                                                        AccountChangeEmailAct.this,
                                                        AccountChangeEmailAct.this.getResources().getString(R.string.sysnotify_acc_bindemail_invalidparam)
                                                );
                                                AccountChangeEmailAct.this.hideWorkingDlg();
                                            }
                                        }
                                        sendNotify(new NotifyImpl());
                                    } break;
                                    case INVALID_ACCOUNT: {
                                        class NotifyImpl extends ActCmn.Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                uidv.popSysNotify(
                                                        AccountChangeEmailAct.this,
                                                        AccountChangeEmailAct.this.getResources().getString(R.string.sysnotify_acc_bindemail_invalidaccount)
                                                );
                                                AccountChangeEmailAct.this.hideWorkingDlg();
                                            }
                                        }
                                        sendNotify(new NotifyImpl());
                                    } break;
                                    // The driver reported a bad network after the local
                                    // connectivity check passed, so this message can still appear
                                    // on a connected device.
                                    case NBAD: {
                                        class NotifyImpl extends ActCmn.Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                uidv.popSysNotify(
                                                        AccountChangeEmailAct.this,
                                                        AccountChangeEmailAct.this.getResources().getString(R.string.sysnotify_cmn_networkbad)
                                                );
                                                AccountChangeEmailAct.this.hideWorkingDlg();
                                            }
                                        }
                                        sendNotify(new NotifyImpl());
                                    } break;
                                    // Any result not listed above gets the generic unknown
                                    // message, so new result values still close the working
                                    // dialog.
                                    default: {
                                        class NotifyImpl extends ActCmn.Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                uidv.popSysNotify(
                                                        AccountChangeEmailAct.this,
                                                        AccountChangeEmailAct.this.getResources().getString(R.string.sysnotify_cmn_unknown)
                                                );
                                                AccountChangeEmailAct.this.hideWorkingDlg();
                                            }
                                        }
                                        sendNotify(new NotifyImpl());
                                    } break;
                                }
                            }
                        };
                        // The thread is started and the click handler returns at once; the result
                        // arrives later through sendNotify.
                        thd.start();
                    }
                } else {
                    uidv.popSysNotify(
                            AccountChangeEmailAct.this,
                            getResources().getString(R.string.sysnotify_cmn_networkdisconnect)
                    );
                }
            }
        }
        );
    }

    //////////////////////////////////////////////////////////////////////////
    // 子activity返回时调用该函数读取返回值
    //////////////////////////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Runs when the verify screen returns; the services are fetched from the application
        // object instead of through AppMain.GetApplication as the click handler does.
        AppMain am = (AppMain)getApplication();
        LogicControlCenter lcc = am.getLCC();
        UIDriver uidv = lcc.GetUIDv();
        UserSharedPrefs usp = lcc.getUserSharedPerfs();

        // On RESULT_OK the new address is taken from the still-filled field, masked, stored, and
        // this screen ends with RESULT_OK as well.
        if( resultCode == RESULT_OK ) {

            uidv.popSysNotify(
                    AccountChangeEmailAct.this,
                    getResources().getString(R.string.sysnotify_acc_changeemail_success)
            );

            // 添加邮箱成功
            String strEmailAddress = ((TextView)findViewById(R.id.newEmailAddress)).getText().toString();
            StringBuilder sb = new StringBuilder(strEmailAddress);
            int nIndex = sb.indexOf("@");
            // 将@之前的中间部分替换为****
            sb.replace(  nIndex>1?2:1, nIndex - (nIndex>2?(nIndex>3?2:1):0), "****" );

            // Only the masked form is saved to preferences; the full new address is not stored by
            // this method.
            usp.setBlurEmailAddress( sb.toString() );

            this.setResult(RESULT_OK);
            finish();

        } else {
            // 添加邮箱失败
            if( usp.getBlurEmailAddress().equals("NotExist") ) {
                // On any other result code, the screen closes with RESULT_OK only when the stored
                // masked address equals the exact text NotExist, after showing the unbind success
                // message; otherwise it stays open with no message.
                uidv.popSysNotify(
                        AccountChangeEmailAct.this,
                        getResources().getString(R.string.sysnotify_acc_unbindemail_success)
                );
                this.setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Lets the worker thread hand a Notify to m_h; the Message carries the Notify in obj and no
     * other fields.
     */
    private void sendNotify(ActCmn.Notify notify)
    {
        // Message.obtain reuses a pooled Message where one is available instead of allocating a
        // new one for each result.
        Message msg = Message.obtain();
        msg.obj = notify;
        m_h.sendMessage(msg);
    }

}
