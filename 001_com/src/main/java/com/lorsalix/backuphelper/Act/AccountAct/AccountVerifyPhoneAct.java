/*
 * Verifies a phone-binding code when the verify button is clicked, using the account and password
 * saved in the user preferences plus the code typed in the field, and rejects any empty value with
 * a system notification. Otherwise it shows a working dialog and calls
 * NetworkDriver.verifyBindPhoneNumber on a ThreadEx, so the network call runs off the UI thread.
 * The thread turns each result into an ActCmn.Notify and posts it through sendNotify to m_h. The
 * handler's dispatchMessage runs it on the thread that created the handler, where the dialog is
 * hidden and the outcome is shown.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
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

public class AccountVerifyPhoneAct extends ActivityEx
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_account_verifyphone);

        Button btn = (Button)findViewById(R.id.verify);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The drivers and preferences come from the LogicControlCenter held by the
                // application object; they are final so the worker thread and the notify callbacks
                // can capture them.
                AppMain am = (AppMain)getApplication();
                LogicControlCenter lcc = am.getLCC();
                final UIDriver uidv = lcc.GetUIDv();
                final NetworkDriver nwdv = lcc.GetNetworkDv();
                final UserSharedPrefs usp = lcc.getUserSharedPerfs();

                TextView tv = (TextView)findViewById(R.id.verifycode);
                // The account and password are whatever was saved to the preferences at the time
                // of the click; only the verification code is read from this screen.
                final String strAccount = usp.getAccount();
                final String strPassword = usp.getPassword();
                final String strVerifyCode = tv.getText().toString();

                // A missing account and a missing password give the same not-signed-in message,
                // and both are checked before the code, so the user is told to sign in first.
                if(AlgoString.isEmpty(strAccount))
                {
                    uidv.popSysNotify(AccountVerifyPhoneAct.this,
                        getResources().getString(R.string.sysnotify_bindphone_notsignin));
                }
                else if(AlgoString.isEmpty(strPassword))
                {
                    uidv.popSysNotify(AccountVerifyPhoneAct.this,
                                      getResources().getString(R.string.sysnotify_bindphone_notsignin));
                }
                else if(AlgoString.isEmpty(strVerifyCode))
                {
                    uidv.popSysNotify(AccountVerifyPhoneAct.this,
                                      getResources().getString(R.string.sysnotify_bindphone_verifycodeisempty));
                }
                else
                {
                    // The dialog is shown before the thread starts, and each of the four result
                    // cases below hides it again.
                    showWorkingDlg(getResources().getString(R.string.workingdlg_phonebinding));

                    ThreadEx thd;
                    thd = new ThreadEx("VerifyPhoneThread") {
                        public void run() {
                            super.run();

                            // The result is computed on the worker thread, but every UI step it
                            // leads to is posted back through sendNotify, because views must not
                            // be touched from this thread.
                            NetworkDriver.VERIFY_BIND_PHONE_NUMBER_RES res = nwdv.verifyBindPhoneNumber(strAccount, strPassword, strVerifyCode);

                            switch (res)
                            {
                            // Only success closes the activity, after the notification is shown
                            // and the dialog is hidden; the failure cases leave the screen open so
                            // the code can be entered again.
                            case OK:
                                sendNotify(new ActCmn.Notify() {
                                    @Override
                                    public void onNotify()
                                    {
                                        uidv.popSysNotify(AccountVerifyPhoneAct.this, getResources().getString(R.string.sysnotify_verifyphone_success));
                                        hideWorkingDlg();
                                        finish();
                                    }
                                });
                                break;
                            // INVALID_PARAM is reported as a failed verification, NBAD as a
                            // network problem, and UNKNOWN with a generic message.
                            case INVALID_PARAM:
                                sendNotify(new ActCmn.Notify() {
                                    @Override
                                    public void onNotify()
                                    {
                                        uidv.popSysNotify(AccountVerifyPhoneAct.this, getResources().getString(R.string.sysnotify_verifyphone_failed));
                                        hideWorkingDlg();
                                    }
                                });
                                break;
                            case NBAD:
                                sendNotify(new ActCmn.Notify() {
                                    @Override
                                    public void onNotify()
                                    {
                                        uidv.popSysNotify(AccountVerifyPhoneAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                        hideWorkingDlg();
                                    }
                                });
                                break;
                            case UNKNOWN:
                                sendNotify(new ActCmn.Notify() {
                                    @Override
                                    public void onNotify()
                                    {
                                        uidv.popSysNotify(AccountVerifyPhoneAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                                        hideWorkingDlg();
                                    }
                                });
                                break;
                            }
                        }
                    };

                    // The click handler returns right away, and the results arrive later through
                    // m_h.
                    thd.start();
                }
            }
        });
    }



//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////// 以下是用于线程间通信的代码
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private Handler m_h = new Handler()
    {
        // Only messages carrying an ActCmn.Notify are run; any other message is ignored.
        public void dispatchMessage(Message msg)
        {
            if(msg.obj != null && ActCmn.Notify.class.isInstance(msg.obj))
            {
                ActCmn.Notify n = (ActCmn.Notify)msg.obj;
                n.onNotify();
            }
        }
    };

    private void sendNotify(ActCmn.Notify n)
    {
        // Message.obtain takes a Message from the shared pool instead of allocating a new one; the
        // Notify rides in obj and is unpacked by dispatchMessage.
        Message msg = Message.obtain();
        msg.obj = n;

        m_h.sendMessage(msg);
    }

}
