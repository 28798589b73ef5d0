/*
 * Runs the screen where a signed-in user confirms their password before removing the phone number
 * bound to their account. Tapping the button checks connectivity and compares the typed password
 * with the one held in UserSharedPrefs. It then shows a working dialog and calls
 * NetworkDriver.bindPhoneNumber with an empty phone number on a ThreadEx worker. Each result is
 * wrapped in an ActCmn.Notify and sent through the shared handler m_h, and every branch hides the
 * dialog. On success AccountUnbindPhoneVerifyAct is started, and its RESULT_OK finishes this
 * activity with RESULT_OK.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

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

public class AccountUnbindPhoneAct extends ActivityEx
{
    /**
     * Shared by every worker result path: sendNotify posts Notify objects to this handler, which
     * is created when the activity is constructed, so the worker never touches views itself.
     */
    private ActCmn.CmnHandler	m_h		= new ActCmn.CmnHandler();

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.act_account_unbind_phone );

        // Clear icon beside the password field; the watcher below shows it only while the field
        // holds text.
        ImageView iv = (ImageView)findViewById( R.id.clearPassword );
        iv.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // 清除密码
                EditText et = (EditText)findViewById( R.id.password );
                // Setting null leaves the field empty, which fires onTextChanged and so hides this
                // icon again.
                et.setText( null );
            }
        } );

        TextView tv = (TextView)findViewById( R.id.tips );
        // The notice string is parsed as HTML so markup inside the resource is rendered, not shown
        // literally.
        tv.setText( Html.fromHtml( getResources().getString( R.string.widget_text_acc_unbindphone_notice ) ) );

        EditText et = (EditText)findViewById( R.id.password );
        et.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
                EditText et = (EditText)findViewById( R.id.password );
                String content = et.getText().toString();

                // 更新密码旁的清空键显示状态
                ImageView iv = (ImageView)findViewById( R.id.clearPassword );

                // Empty text hides the clear icon entirely (GONE frees its space); any character,
                // even one, shows it.
                if( content.length() == 0 )
                {
                    iv.setVisibility( View.GONE );
                }
                else
                {
                    iv.setVisibility( View.VISIBLE );
                }

            }

            @Override
            public void afterTextChanged( Editable s )
            {
            }
        } );

        // 点击确定按钮响应
        Button btn = (Button)findViewById( R.id.button );

        btn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                final LogicControlCenter				lcc		= AppMain.GetApplication().getLCC();
                final UIDriver                          uidv    = lcc.GetUIDv();
                final NetworkDriver                     nwdv    = lcc.GetNetworkDv();
                final UserSharedPrefs                   usp     = lcc.getUserSharedPerfs();
                // Looked up on each click so the check reflects the network state at the moment of
                // the tap.
                final ConnectivityManager               conn    = (ConnectivityManager)getSystemService( CONNECTIVITY_SERVICE );

                // Any missing piece (no service, no active network, or one not available or not
                // connected) stops here before any dialog or thread is started.
                if( conn == null
                    || conn.getActiveNetworkInfo() == null
                    || conn.getActiveNetworkInfo().isAvailable() == false
                    || conn.getActiveNetworkInfo().isConnected() == false )
                {
                    // 当前没有联网
                    uidv.popSysNotify( AccountUnbindPhoneAct.this,
                                       getResources().getString(R.string.sysnotify_cmn_networkdisconnect) );
                    return;
                }

                // Account and password come from the stored sign-in, not from this screen; only
                // the confirmation is typed by the user.
                final String strAccount             = usp.getAccount();
                final String strPassword            = usp.getPassword();
                // The password field is read as a TextView, which works because EditText is a
                // subclass of it.
                TextView tv = (TextView)findViewById( R.id.password );
                final String strPasswordConfirm     = tv.getText().toString();

                // Checks run in order and only the first failure is reported: a missing account or
                // a missing stored password both give the not-signed-in message, then an empty
                // entry, then a mismatch.
                if( AlgoString.isEmpty( strAccount ) )
                {
                    uidv.popSysNotify( AccountUnbindPhoneAct.this,
                                       getResources().getString( R.string.sysnotify_acc_unbindphone_notsignin ) );
                }
                else if( AlgoString.isEmpty( strPassword ) )
                {
                    uidv.popSysNotify( AccountUnbindPhoneAct.this,
                                       getResources().getString( R.string.sysnotify_acc_unbindphone_notsignin ) );
                }
                else if( AlgoString.isEmpty( strPasswordConfirm ) )
                {
                    uidv.popSysNotify( AccountUnbindPhoneAct.this,
                                       getResources().getString( R.string.sysnotify_acc_cmn_passwordisempty ) );
                }
                else if( strPasswordConfirm.compareTo( strPassword ) != 0 )
                {
                    // compareTo is an exact, case-sensitive match, so "Abc" typed against a stored
                    // "abc" is rejected here without any network call.
                    uidv.popSysNotify( AccountUnbindPhoneAct.this,
                                       getResources().getString( R.string.sysnotify_acc_signin_passworderror ) );
                }
                else
                {

                    String workingDlgStr = getResources().getString( R.string.workingdlg_acc_phoneunbinding );
                    // The dialog stays up until the worker's notify callback runs hideWorkingDlg,
                    // which every result branch does.
                    showWorkingDlg( workingDlgStr );

                    // The request runs off the UI thread; the final locals above are captured so
                    // the thread needs no other state from the click.
                    ThreadEx thd = new ThreadEx( "UnbindPhoneThread" )
                    {
                        @Override
                        public void run()
                        {
                            super.run();

                            // Unbinding is sent as bindPhoneNumber with an empty phone number and
                            // the stored credentials; only the returned enum decides what the user
                            // sees.
                            final NetworkDriver.BIND_PHONE_NUMBER_RES res = nwdv.bindPhoneNumber( strAccount, strPassword, "" );

                            // Each case builds its own local NotifyImpl because the callback must
                            // run on the handler's thread, where popSysNotify, the dialog and
                            // activity start are touched.
                            switch( res )
                            {
                            case OK:    // 成功
                                {
                                    class NotifyImpl extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify( AccountUnbindPhoneAct.this,
                                                               getResources().getString( R.string.sysnotify_acc_verifycode_sended ) );

                                            hideWorkingDlg();
                                            // Request code 0 is the only one this activity starts;
                                            // onActivityResult does not check it and reacts to any
                                            // RESULT_OK.
                                            Intent itt = new Intent( AccountUnbindPhoneAct.this, AccountUnbindPhoneVerifyAct.class );
                                            startActivityForResult( itt, 0 );
                                        }
                                    };
                                    sendNotify( new NotifyImpl() );
                                }
                                break;
                            // Shown with the bind-phone repeat message; the dialog is hidden and
                            // the user stays on this screen.
                            case REPEAT_PHONENUMBER:  // 号码重复
                                {
                                    class NotifyImpl extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify( AccountUnbindPhoneAct.this,
                                                               getResources().getString( R.string.sysnotify_acc_bindphone_repeat ) );

                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify( new NotifyImpl() );
                                }
                                break;
                            case INVALID_PARAM:         // 参数错误
                                {
                                    class NotifyImpl extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify( AccountUnbindPhoneAct.this,
                                                               getResources().getString( R.string.sysnotify_acc_bindphone_invalidparam ) );

                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify( new NotifyImpl() );
                                }
                                break;
                            case INVALID_ACCOUNT:       // 账号无效
                                {
                                    class NotifyImpl extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify( AccountUnbindPhoneAct.this,
                                                               getResources().getString( R.string.sysnotify_acc_bindphone_invalidaccount ) );

                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify( new NotifyImpl() );
                                }
                                break;
                            // A network failure reported by the driver differs from the earlier
                            // connectivity check: the device was connected but the request itself
                            // failed.
                            case NBAD:              // 网络错误
                                {
                                    class NotifyImpl extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify( AccountUnbindPhoneAct.this,
                                                               getResources().getString( R.string.sysnotify_cmn_networkbad ) );

                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify( new NotifyImpl() );
                                }
                                break;
                            // Any other result, including values added to the enum later, falls
                            // here and shows the generic unknown message.
                            default:
                                {
                                    class NotifyImpl extends ActCmn.Notify
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify( AccountUnbindPhoneAct.this,
                                                               getResources().getString( R.string.sysnotify_cmn_unknown ) );

                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify( new NotifyImpl() );
                                }
                                break;
                            }
                        }
                    };
                    // Started once per valid tap; nothing here prevents a second tap from starting
                    // another thread while the dialog is shown.
                    thd.start();
                }
            }
        } );
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Only RESULT_OK from the verify screen completes the unbind; a cancel or any other code
        // leaves this activity open with the stored phone number unchanged.
        if( resultCode == RESULT_OK )
        {
            AppMain                  am   = (AppMain)getApplication();
            LogicControlCenter       lcc  = am.getLCC();
            UIDriver                 uidv = lcc.GetUIDv();
            UserSharedPrefs          usp  = lcc.getUserSharedPerfs();

            uidv.popSysNotify( this, getResources().getString( R.string.sysnotify_acc_unbindphone_success ) );
            // The stored blurred phone number is replaced with the literal "NotExist" so other
            // screens reading it see no bound number.
            usp.setBlurPhoneNumber( "NotExist" );
            // Passes success back to whichever activity started this one before closing.
            setResult( RESULT_OK );
            finish() ;
        }
    }

    // ---------------------------------------------------------------------
    /**
     * 发送通知到主线程
     * 
     */
	private void sendNotify( ActCmn.Notify n )
    {
        // Message.obtain takes a message from the system pool instead of allocating one; the
        // Notify rides in obj for m_h to handle.
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage( msg );
    }
}
