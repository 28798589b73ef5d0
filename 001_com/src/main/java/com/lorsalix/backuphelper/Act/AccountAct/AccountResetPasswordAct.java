/*
 * Lets a user reset a forgotten password. The screen checks the entered email account and the new
 * password, typed twice, on the UI thread. A background thread then asks NetworkDriver for the
 * account's blur phone number and blur email address, and requests a reset by phone when a phone
 * is bound, otherwise by email. The worker reaches the screen only through sendNotify, which posts
 * an ActCmn.Notify to the CmnHandler, so dialogs and notices are handled there. The two looked-up
 * values go from UserSharedPrefs through two fields into AccountResetPasswordVerifyAct; when that
 * screen returns RESULT_OK, this one hands the account and password back to its caller and
 * finishes.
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

import java.util.regex.Pattern;

/**
 * Screen for entering an account and a new password twice. Its member state is limited to the
 * handler and the two values fetched by the reset thread.
 */
public class AccountResetPasswordAct extends ActivityEx
{
    /**
     * Receives Messages whose obj is an ActCmn.Notify. Every UI change requested from the reset
     * thread goes through it via sendNotify.
     */
    private ActCmn.CmnHandler	m_h	= new ActCmn.CmnHandler();
    /**
     * Blur phone number read from UserSharedPrefs by the reset thread. The literal "NotExist"
     * makes the reset go by email, and the value is passed on to the verify screen.
     */
    private String m_strPhoneNumber;
    /**
     * Blur email address read from UserSharedPrefs by the reset thread and passed on to the verify
     * screen in the "EmailAddress" extra.
     */
    private String m_strEmailAddress;

    /**
     * Wires three clear icons and three watchers that show each icon only while its field has
     * text. Also wires the reset button, whose handler does all validation before it starts the
     * worker thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_account_reset_password);

        // Each clear icon empties its own field. setText(null) leaves the field empty, which fires
        // that field's watcher and hides the icon again.
        ImageView	iv	= (ImageView)this.findViewById(R.id.clearAccount);
        iv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((EditText)findViewById(R.id.account)).setText(null);
            }
        });

        iv	= (ImageView)this.findViewById(R.id.clearNewPassword);
        iv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((EditText)findViewById(R.id.password)).setText(null);
            }
        });

        iv	= (ImageView)this.findViewById(R.id.clearRepeatPassword);
        iv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((EditText)findViewById(R.id.password_repeat)).setText(null);
            }
        });

        EditText    et  = (EditText)this.findViewById(R.id.account);
        et.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

                // Reads the field again instead of using charSequence. An empty field sets the
                // icon to GONE so it takes no space; any text makes it VISIBLE.
                EditText    et  = (EditText)findViewById(R.id.account);
                String      str = et.getText().toString();
                ImageView   iv  = (ImageView)findViewById(R.id.clearAccount);
                if( str.length() == 0 )
                {
                    iv.setVisibility(View.GONE);
                }
                else
                {
                    iv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        // Same pattern for the new password field and its clearNewPassword icon.
        et  = (EditText)this.findViewById(R.id.password);
        et.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

                EditText    et  = (EditText)findViewById(R.id.password);
                String      str = et.getText().toString();
                ImageView   iv  = (ImageView)findViewById(R.id.clearNewPassword);
                if( str.length() == 0 )
                {
                    iv.setVisibility(View.GONE);
                }
                else
                {
                    iv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        // Same pattern for the repeat field and its clearRepeatPassword icon.
        et  = (EditText)this.findViewById(R.id.password_repeat);
        et.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

                EditText    et  = (EditText)findViewById(R.id.password_repeat);
                String      str = et.getText().toString();
                ImageView   iv  = (ImageView)findViewById(R.id.clearRepeatPassword);
                if( str.length() == 0 )
                {
                    iv.setVisibility(View.GONE);
                }
                else
                {
                    iv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        // Validation runs on the UI thread in a fixed order and stops at the first failure with a
        // single notice. The working dialog and the thread start only after every check passes.
        Button  vBtnReset   = (Button)this.findViewById( R.id.reset );
        vBtnReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // These are final so the worker thread and the Notify classes declared inside it
                // can use them.
                final AppMain			    am 	        = (AppMain)AccountResetPasswordAct.this.getApplication();
                final LogicControlCenter    lcc         = am.getLCC();
                final UIDriver			    uidv        = lcc.GetUIDv();
                final NetworkDriver         nwdv        = lcc.GetNetworkDv();
                final UserSharedPrefs       usp         = lcc.getUserSharedPerfs();

                // 检查手机是否可以联网
                ConnectivityManager                 conn    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // Treats any of these as offline and stops before reading the fields: a null
                // ConnectivityManager, no active network, or a network that is not available or
                // not connected.
                if( !( conn!=null && conn.getActiveNetworkInfo()!=null && conn.getActiveNetworkInfo().isAvailable() && conn.getActiveNetworkInfo().isConnected() ) )
                {
                    uidv.popSysNotify(AccountResetPasswordAct.this,
                            AccountResetPasswordAct.this.getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                    return;
                }

                // Text is used exactly as entered, with no trimming, so spaces count towards the
                // length and the equality checks.
                EditText    et          = (EditText)findViewById(R.id.account);
                final String        strAccount  = et.getText().toString();

                et  = (EditText)findViewById(R.id.password);
                final String        strPwdNew   = et.getText().toString();

                et  = (EditText)findViewById(R.id.password_repeat);
                final String        strPwdRepeat= et.getText().toString();

                // 账号为空
                if( AlgoString.isEmpty(strAccount) )
                {
                    // The empty account is checked before the email format, so the user gets the
                    // more specific notice.
                    uidv.popSysNotify(AccountResetPasswordAct.this,
                            AccountResetPasswordAct.this.getResources().getString(R.string.sysnotify_acc_cmn_accountisempty));
                    return;
                }

                // 检查账号是否是邮箱格式
                if( !Util.checkEmail(strAccount) )
                {
                    // Only accounts that Util.checkEmail accepts as email-shaped get past this
                    // point.
                    uidv.popSysNotify(AccountResetPasswordAct.this,
                            AccountResetPasswordAct.this.getResources().getString(R.string.sysnotify_acc_cmn_accountisinvalid));
                    return;
                }

                // 检查新密码是否为空
                if( AlgoString.isEmpty(strPwdNew) )
                {
                    uidv.popSysNotify(AccountResetPasswordAct.this,
                            AccountResetPasswordAct.this.getResources().getString(R.string.sysnotify_acc_cmn_newpasswordisempty));
                    return;
                }

                // 检查确认密码是否为空
                if( AlgoString.isEmpty(strPwdRepeat) )
                {
                    uidv.popSysNotify(AccountResetPasswordAct.this,
                            AccountResetPasswordAct.this.getResources().getString(R.string.sysnotify_acc_cmn_confirmpasswordisempty));
                    return;
                }

                // 密码和确认密码不相同
                if( !strPwdNew.equals( strPwdRepeat ) )
                {
                    // The mismatch is tested only after both fields are known to be non-empty.
                    uidv.popSysNotify(AccountResetPasswordAct.this,
                            AccountResetPasswordAct.this.getResources().getString(R.string.sysnotify_acc_cmn_passwordsisdifferent));
                    return;
                }

                // 检查密码长度是否合法 小于6大于16
                if( strPwdNew.length()<6 || strPwdNew.length()>16 )
                {
                    // Length must be 6 to 16 inclusive. The format string receives both limits, so
                    // the notice can show them.
                    String	format	= getResources().getString(R.string.sysnotify_acc_cmn_passwordlengthisinvalid);
                    uidv.popSysNotify(AccountResetPasswordAct.this,
                            String.format( format, 6, 16));
                    return;
                }
                // 纯数字密码，其长度必须不小于8
                if( strPwdNew.length()>=8 ) {}
                // 数字和字母混合密码
                else if( !Pattern.compile( "[0-9]*" ).matcher( strPwdNew ).matches() ) {}
                else
                {
                    // Reached only for a password of 6 or 7 characters made of digits alone:
                    // length 8 or more takes the first branch, and any non-digit takes the second.
                    // For example, "123456" is rejected here, while "abc123" and "12345678" go on
                    // to the reset.
                    uidv.popSysNotify(AccountResetPasswordAct.this,
                            AccountResetPasswordAct.this.getResources().getString(R.string.sysnotify_acc_cmn_passwordisnumberall));
                    return;
                }

                // Shown before the thread starts. Each notice the worker sends also hides it again
                // inside its Notify.
                AccountResetPasswordAct.this.showWorkingDlg( AccountResetPasswordAct.this.getResources().getString(R.string.workingdlg_acc_passwordfinding) );
                // Network calls run on this thread, not the UI thread. There are three stages: the
                // phone lookup, the email lookup and the reset request. A failure in the first two
                // stages ends run() right after its notice is queued.
                final Thread thd = new ThreadEx( "ResetPasswordThread" )
                {
                    @Override
                    public void run()
                    {
                        // ThreadEx.run is called first, before any request is made.
                        super.run();

                        // 执行操作前，先取得绑定的手机号和邮箱号
                        NetworkDriver.REQUEST_PHONE_NUMBER_RES      resPhone;
                        NetworkDriver.REQUEST_EMAIL_ADDRESS_RES     resEmail;
                        // OK and NOT_EXIST both continue. The number is then read from
                        // UserSharedPrefs rather than taken from the request result, so the stored
                        // value decides the reset route later.
                        resPhone = nwdv.requestBlurPhoneNumber( strAccount );
                        switch(resPhone)
                        {
                        case OK:
                        case NOT_EXIST:
                            AccountResetPasswordAct.this.m_strPhoneNumber = usp.getBlurPhoneNumber();
                            break;
                        case NBAD:
                        {
                            // Local Notify classes capture the final locals. Their onNotify is
                            // handed to the handler, so popSysNotify and hideWorkingDlg are not
                            // called directly from this thread.
                            class  NotifyImpl extends ActCmn.Notify
                            {
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountResetPasswordAct.this,
                                            getResources().getString(R.string.sysnotify_cmn_networkbad) );

                                    AccountResetPasswordAct.this.hideWorkingDlg();
                                }
                            };
                            // Queued before the return, so the notice still appears after the
                            // thread has ended.
                            AccountResetPasswordAct.this.sendNotify(new NotifyImpl());
                            return;
                        }
                        case UNKNOWN:
                        {
                            class  NotifyImpl extends ActCmn.Notify
                            {
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountResetPasswordAct.this,
                                            getResources().getString(R.string.sysnotify_cmn_unknown) );

                                    AccountResetPasswordAct.this.hideWorkingDlg();
                                }
                            };
                            AccountResetPasswordAct.this.sendNotify(new NotifyImpl());
                            return;
                        }
                        case INVALID_ACCOUNT:
                        {
                            class  NotifyImpl extends ActCmn.Notify
                            {
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountResetPasswordAct.this,
                                            getResources().getString(R.string.sysnotify_acc_forgotpassword_invalidacc) );

                                    AccountResetPasswordAct.this.hideWorkingDlg();
                                }
                            };
                            AccountResetPasswordAct.this.sendNotify(new NotifyImpl());
                            return;
                        }
                        }

                        // The email lookup runs only when the phone stage continued, so
                        // m_strPhoneNumber is already set by the time NOT_EXIST is checked below.
                        resEmail = nwdv.requestBlurEmailAddress( strAccount );
                        switch(resEmail)
                        {
                        case OK:
                            // On OK the address is read from UserSharedPrefs, like the phone
                            // number, rather than from the request result.
                            AccountResetPasswordAct.this.m_strEmailAddress = usp.getBlurEmailAddress();
                            break;
                        case NBAD:
                        {
                            class  NotifyImpl extends ActCmn.Notify
                            {
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountResetPasswordAct.this,
                                            getResources().getString(R.string.sysnotify_cmn_networkbad) );

                                    AccountResetPasswordAct.this.hideWorkingDlg();
                                }
                            };
                            AccountResetPasswordAct.this.sendNotify(new NotifyImpl());
                            return;
                        }
                        case UNKNOWN:
                        {
                            class  NotifyImpl extends ActCmn.Notify
                            {
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountResetPasswordAct.this,
                                            getResources().getString(R.string.sysnotify_cmn_unknown) );

                                    AccountResetPasswordAct.this.hideWorkingDlg();
                                }
                            };
                            AccountResetPasswordAct.this.sendNotify(new NotifyImpl());
                            return;
                        }
                        case INVALID_ACCOUNT:
                        {
                            class  NotifyImpl extends ActCmn.Notify
                            {
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountResetPasswordAct.this,
                                            getResources().getString(R.string.sysnotify_acc_forgotpassword_invalidacc) );

                                    AccountResetPasswordAct.this.hideWorkingDlg();
                                }
                            };
                            AccountResetPasswordAct.this.sendNotify(new NotifyImpl());
                            return;
                        }
                        case NOT_EXIST:
                        {
                            // 如果既没有绑定手机也没有绑定邮箱，则报错
                            if (AlgoString.isEmpty(AccountResetPasswordAct.this.m_strPhoneNumber)) {
                                // NOT_EXIST with an empty phone number leaves neither route, so
                                // the reset stops with the not-bound notice.
                                class  NotifyImpl extends ActCmn.Notify
                                {
                                    public void onNotify()
                                    {
                                        uidv.popSysNotify(AccountResetPasswordAct.this,
                                                getResources().getString(R.string.sysnotify_acc_forgotpassword_notbindphoneemail) );

                                        AccountResetPasswordAct.this.hideWorkingDlg();
                                    }
                                };
                                AccountResetPasswordAct.this.sendNotify(new NotifyImpl());
                                return;
                            }
                            else
                            {
                                // A phone number is present, so the email prefs value is still
                                // read and passed on, even though the email request reported
                                // NOT_EXIST.
                                AccountResetPasswordAct.this.m_strEmailAddress = usp.getBlurEmailAddress();
                            }
                        }
                        }

                        boolean     bExistPhone;
                        // Only a stored phone value equal to the literal "NotExist" sends the
                        // reset by email; every other value chooses resetPasswordByPhone.
                        if (!AccountResetPasswordAct.this.m_strPhoneNumber.equals("NotExist")) {
                            bExistPhone = true;
                        }
                        else {
                            bExistPhone = false;
                        }

                        NetworkDriver.RESET_PASSWORD_RES	res;
                        if( bExistPhone )
                        {
                            res = nwdv.resetPasswordByPhone( strAccount, strPwdNew );
                        }
                        else
                        {
                            res = nwdv.resetPasswordByEmail( strAccount, strPwdNew );
                        }
                        // The reset result uses its own enum, with INVALIDACC and NOT_BINDED in
                        // place of the lookup codes. Each listed case queues one notice that also
                        // hides the dialog.
                        switch( res )
                        {
                        case OK :
                        {
                            class  NotifyImpl extends ActCmn.Notify
                            {
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountResetPasswordAct.this,
                                            getResources().getString(R.string.sysnotify_acc_verifycode_sended) );

                                    AccountResetPasswordAct.this.hideWorkingDlg();

                                    // Built inside onNotify, so the verify screen is started on
                                    // the handler's side after the dialog has been hidden.
                                    Intent	itt	= new Intent( AccountResetPasswordAct.this, AccountResetPasswordVerifyAct.class );
                                    // Carries the account, the new password and both blur values.
                                    // Request code 0 is not checked in onActivityResult.
                                    itt.putExtra( "Account", strAccount );
                                    itt.putExtra( "Password", strPwdNew );
                                    itt.putExtra( "PhoneNumber", AccountResetPasswordAct.this.m_strPhoneNumber);
                                    itt.putExtra( "EmailAddress", AccountResetPasswordAct.this.m_strEmailAddress);
                                    AccountResetPasswordAct.this.startActivityForResult( itt, 0 );
                                }
                            };
                            AccountResetPasswordAct.this.sendNotify(new NotifyImpl());
                            break;
                        }
                        case INVALIDACC :
                        {
                            class  NotifyImpl extends ActCmn.Notify
                            {
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountResetPasswordAct.this,
                                            getResources().getString(R.string.sysnotify_acc_forgotpassword_invalidacc) );

                                    AccountResetPasswordAct.this.hideWorkingDlg();
                                }
                            };
                            AccountResetPasswordAct.this.sendNotify(new NotifyImpl());
                            break;
                        }
                        case NOT_BINDED :
                        {
                            class  NotifyImpl extends ActCmn.Notify
                            {
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountResetPasswordAct.this,
                                            getResources().getString(R.string.sysnotify_acc_forgotpassword_notbindphoneemail) );

                                    AccountResetPasswordAct.this.hideWorkingDlg();
                                }
                            };
                            AccountResetPasswordAct.this.sendNotify(new NotifyImpl());
                            break;
                        }
                        case NBAD :
                        {
                            class  NotifyImpl extends ActCmn.Notify
                            {
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountResetPasswordAct.this,
                                            getResources().getString(R.string.sysnotify_cmn_networkbad) );

                                    AccountResetPasswordAct.this.hideWorkingDlg();
                                }
                            };
                            AccountResetPasswordAct.this.sendNotify(new NotifyImpl());
                            break;
                        }
                        case UNKNOWN :
                        {
                            class  NotifyImpl extends ActCmn.Notify
                            {
                                public void onNotify()
                                {
                                    uidv.popSysNotify(AccountResetPasswordAct.this,
                                            getResources().getString(R.string.sysnotify_cmn_unknown) );

                                    AccountResetPasswordAct.this.hideWorkingDlg();
                                }
                            };
                            AccountResetPasswordAct.this.sendNotify(new NotifyImpl());
                            break;
                        }
                        }
                    }
                };
                thd.start();
            }
        });
    }

    /**
     * Clears both blur values in UserSharedPrefs before the base teardown, so a later lookup does
     * not start with this screen's values.
     */
    @Override
    protected void onDestroy()
    {
        AppMain	am	= (AppMain)getApplication();
        LogicControlCenter	lcc	= am.getLCC();
        UserSharedPrefs	usp	= lcc.getUserSharedPerfs();

        usp.setBlurPhoneNumber(null);
        usp.setBlurEmailAddress(null);

        super.onDestroy();
    }

    /**
     * Only RESULT_OK from the verify screen is handled. Any other result leaves this screen open
     * with its fields as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( resultCode == RESULT_OK ) {
            AppMain am = (AppMain) getApplication();
            LogicControlCenter lcc = am.getLCC();
            UIDriver uidv = lcc.GetUIDv();

            uidv.popSysNotify(AccountResetPasswordAct.this, getResources().getString(R.string.sysnotify_acc_forgotpassword_success));

            // The account and password are read from the fields again rather than from the extras
            // sent to the verify screen, so they match what this screen shows.
            String strAccount = ((EditText) this.findViewById(R.id.account)).getText().toString();
            String strPassword = ((EditText) this.findViewById(R.id.password)).getText().toString();

            // The caller gets the same "Account" and "Password" extra keys that were sent to the
            // verify screen.
            Intent it = new Intent();
            it.putExtra( "Account", strAccount );
            it.putExtra( "Password", strPassword );
            this.setResult( RESULT_OK, it );

            // Finishing leads to onDestroy, which clears the blur values in UserSharedPrefs.
            AccountResetPasswordAct.this.finish();
        }
    }

    /**
     * Lets the worker thread ask for UI work: the Notify travels in Message.obj. Message.obtain
     * takes a Message from the platform pool rather than building a new one each time.
     */
    private void	sendNotify( ActCmn.Notify n )
    {
        Message	msg	= Message.obtain();
        msg.obj	= n;
        m_h.sendMessage(msg);
    }
}
