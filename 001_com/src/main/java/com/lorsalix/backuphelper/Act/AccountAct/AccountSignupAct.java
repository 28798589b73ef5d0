/*
 * Runs the account sign-up screen and registers a new account with the server. Listeners on the
 * account and password fields toggle password masking and show a clear icon only while a field has
 * text. The sign-up button checks connectivity, the licence box and the credentials on the UI
 * thread, then starts a worker thread that calls NetworkDriver.signup. On success the worker
 * creates a fresh key pair, RC4-encrypts both keys with the account bytes and binds them to the
 * account. Every outcome is handed back to the UI as an ActCmn.Notify through sendNotify, so views
 * and the working dialog are only touched in onNotify.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoConv;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.RC4Crypter;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

import java.util.regex.Pattern;

/**
 * Sign-up activity; on a full success it stores the credentials in UserSharedPrefs and moves on to
 * the phone-binding screen.
 */
public class AccountSignupAct extends ActivityEx
{
    // ------------------------ 消息机制 ------------------------
    private ActCmn.CmnHandler m_h = new ActCmn.CmnHandler();

    // ------------------------ 生命周期 ------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_account_signup);

        CheckBox cb = (CheckBox)findViewById(R.id.checkbox);
        // Checked masks the password (TYPE_TEXT_VARIATION_PASSWORD); unchecked shows it as plain
        // text.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                EditText et = (EditText) findViewById(R.id.password);
                if (isChecked)
                    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                else
                    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // setInputType can move the cursor, so it is put back after the last character;
                // for the text "abc" the selection becomes position 3.
                Editable etable = et.getText();
                Selection.setSelection(etable, etable.length());
            }
        });

        // Setting null empties the field, which fires the account TextWatcher below and hides this
        // same icon.
        ImageView iv = (ImageView)findViewById(R.id.clearAccount);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ((EditText) findViewById(R.id.account)).setText(null);
            }
        });

        iv = (ImageView)findViewById(R.id.clearPassword);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ((EditText) findViewById(R.id.password)).setText(null);
            }
        });

        EditText et = (EditText)findViewById(R.id.account);
        // Shows the clear icon only while the account field holds text; the icon's first state
        // before any edit comes from the layout, since the watcher reacts only to changes.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                EditText et = (EditText)findViewById(R.id.account);
                String content = et.getText().toString();
                ImageView iv = (ImageView)findViewById(R.id.clearAccount);
                if( content.length()==0 )
                    iv.setVisibility(View.GONE);
                else
                    iv.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        et = (EditText)findViewById(R.id.password);
        // Same rule as the account watcher, for the password field and its clear icon.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                EditText et = (EditText)findViewById(R.id.password);
                String content = et.getText().toString();
                ImageView iv = (ImageView)findViewById(R.id.clearPassword);
                if( content.length()==0 )
                    iv.setVisibility(View.GONE);
                else
                    iv.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        Button btn = (Button)findViewById(R.id.signup);
        // Checks run in a fixed order and the first failure shows one notice and returns: network,
        // licence, empty account, email format, empty password, length, then the all-digits rule.
        // The network request starts only if every check passes.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AppMain am = (AppMain) getApplication();
                final LogicControlCenter lcc = am.getLCC();

                final UIDriver uidv = lcc.GetUIDv();
                final NetworkDriver nwdv = lcc.GetNetworkDv();
                ConnectivityManager conn = (ConnectivityManager) AccountSignupAct.this.getSystemService(Context.CONNECTIVITY_SERVICE); //获取网络服务
                // The active network is read up to three times, so a missing, unavailable or
                // unconnected network all end in the same "disconnected" notice before any field
                // is read.
                if(    null == conn
                    || null == conn.getActiveNetworkInfo()
                    || !conn.getActiveNetworkInfo().isAvailable()
                    || !conn.getActiveNetworkInfo().isConnected())
                {
                    uidv.popSysNotify(AccountSignupAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                    return;
                }

                TextView tv = (TextView)findViewById(R.id.account);
                TextView tvPassword = (TextView)findViewById(R.id.password);
                CheckBox cb = (CheckBox)findViewById(R.id.acceptlicence);
                final String strAccount = tv.getText().toString();
                final String strPassword = tvPassword.getText().toString();
                boolean bAcceptLicence = cb.isChecked();

                // The licence box is checked before the fields, so with both the box unticked and
                // an empty account, only the licence notice appears.
                if( !bAcceptLicence )
                {
                    uidv.popSysNotify(AccountSignupAct.this, getResources().getString(R.string.sysnotify_acc_signup_mustacceptlicence));
                    return;
                }

                if( AlgoString.isEmpty(strAccount) )
                {
                    uidv.popSysNotify(AccountSignupAct.this, getResources().getString(R.string.sysnotify_acc_cmn_accountisempty));
                    return;
                }

                // Runs only on non-empty text, so the format notice never covers an empty account.
                if( !Util.checkEmail(strAccount) )
                {
                    uidv.popSysNotify(AccountSignupAct.this, getResources().getString(R.string.sysnotify_acc_cmn_accountisinvalid));
                    return;
                }

                if( AlgoString.isEmpty(strPassword) )
                {
                    uidv.popSysNotify(AccountSignupAct.this, getResources().getString(R.string.sysnotify_acc_cmn_passwordisempty));
                    return;
                }

                // Passwords must be 6 to 16 characters inclusive; the same bounds fill the format
                // string, so changing them means changing both the test and the format arguments.
                if( strPassword.length()<6 || strPassword.length()>16 )
                {
                    String format = getResources().getString(R.string.sysnotify_acc_cmn_passwordlengthisinvalid);
                    uidv.popSysNotify(AccountSignupAct.this, String.format(format, 6, 16));
                    return;
                }

                Pattern pattern = Pattern.compile("[0-9]*");
                // matches() needs the whole string to be digits. "1234567" (7 digits) is rejected,
                // "12345678" (8 digits) passes, and "abc12" was already rejected by the length
                // test. An empty string would match, but it never gets here.
                if( strPassword.length()<8 && pattern.matcher(strPassword).matches() )
                {
                    uidv.popSysNotify(AccountSignupAct.this, getResources().getString(R.string.sysnotify_acc_cmn_passwordisnumberall));
                }
                else
                {
                    // The dialog is shown before the thread starts; every notice in the worker
                    // hides it again.
                    showWorkingDlg(getResources().getString(R.string.workingdlg_acc_signuping));
                    // Network calls block, so they run on this worker thread. It reads only the
                    // final copies of the account, password and drivers captured above.
                    ThreadEx thd = new ThreadEx("SignupThread")
                    {
                        @Override
                        public void run()
                        {
                            super.run();

                            // Only NBAD, REPEAT and UNKNOWN count as failures here; any other
                            // result goes to default and is treated as a created account.
                            NetworkDriver.SIGNUP_RES signupres = nwdv.signup(strAccount, strPassword);
                            switch(signupres)
                            {
                                case NBAD:
                                {
                                    ActCmn.Notify n = new ActCmn.Notify()
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify(AccountSignupAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify(n);
                                    break;
                                }

                                case REPEAT:
                                {
                                    ActCmn.Notify n = new ActCmn.Notify()
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify(AccountSignupAct.this, getResources().getString(R.string.sysnotify_acc_signup_accountrepeat));
                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify(n);
                                    break;
                                }

                                case UNKNOWN:
                                {
                                    ActCmn.Notify n = new ActCmn.Notify()
                                    {
                                        @Override
                                        public void onNotify()
                                        {
                                            uidv.popSysNotify(AccountSignupAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
                                            hideWorkingDlg();
                                        }
                                    };
                                    sendNotify(n);
                                    break;
                                }

                                // The account now exists on the server. Keys are made and bound
                                // right away with the same account and password.
                                default:
                                {
                                    final UserSharedPrefs usp = lcc.getUserSharedPerfs();

                                    // 1. 生成公、私钥
                                    generateNewUserDataPublicPrivateKey(usp);
                                    // 2. 加密公、私钥
                                    byte[] pubkeyfinal = new byte[16];
                                    // The output buffers fix the stored sizes at 16 bytes for the
                                    // public key and 256 bytes for the private key, whatever
                                    // lengths the prefs return.
                                    byte[] prikeyfinal = new byte[256];
                                    // The RC4 key is built from the account bytes, not the
                                    // password, so the same account always decrypts these blobs.
                                    RC4Crypter rc4 = new RC4Crypter();
                                    rc4.BuildKey(strAccount.getBytes());
                                    rc4.Update(usp.getPublicKeyInBytes(), pubkeyfinal, pubkeyfinal.length);
                                    // The key is rebuilt before the private key, so this Update
                                    // starts from a freshly built key instead of carrying on from
                                    // the state the public-key Update left.
                                    rc4.BuildKey(strAccount.getBytes());
                                    rc4.Update(usp.getPrivateKeyInBytes(), prikeyfinal, prikeyfinal.length);
                                    rc4.Release();
                                    // 3. 绑定公、私钥
                                    NetworkDriver.BINDPPKEY_RES bindppkeyres = nwdv.bindPublicPrivateKey(strAccount, strPassword, pubkeyfinal, prikeyfinal);
                                    // At this point the account is already registered, so every
                                    // failure below leaves an account without bound keys. The
                                    // notices for NBAD and UNKNOWN ask the user to sign in later.
                                    switch(bindppkeyres)
                                    {
                                        // Only this branch marks the user as signed in; the
                                        // failure branches leave the prefs untouched apart from
                                        // the new keys written by
                                        // generateNewUserDataPublicPrivateKey.
                                        case OK:
                                        {
                                            ActCmn.Notify n = new ActCmn.Notify()
                                            {
                                                @Override
                                                public void onNotify()
                                                {
                                                    // 1. 设置已经登陆标志
                                                    lcc.WorkPreStart(Common.LOGIC_FUNCTION.SIGN_IN, null);

                                                    // The prefs are written between WorkPreStart and
                                                    // WorkEnd for SIGN_IN, so the refresh in WorkEnd
                                                    // sees the new account and signed-in flags.
                                                    usp.setAccount(strAccount);
                                                    usp.setPassword(strPassword);
                                                    usp.setSignIn(true);
                                                    usp.setUserKeyChecked(true);

                                                    // 3. 刷新界面相关状态
                                                    lcc.WorkEnd(Common.LOGIC_FUNCTION.SIGN_IN, null);

                                                    uidv.popSysNotify(AccountSignupAct.this, getResources().getString(R.string.sysnotify_acc_signup_success));

                                                    hideWorkingDlg();
                                                    // finish() only schedules closing, so the
                                                    // startActivity call below still runs from this
                                                    // activity.
                                                    finish();

                                                    // 2. 进入手机绑定界面
                                                    Intent itt = new Intent(AccountSignupAct.this, AccountBindPhoneAct.class);
                                                    // The phone-binding screen receives ShowNextTime as
                                                    // true.
                                                    itt.putExtra("ShowNextTime", true);
                                                    startActivity(itt);
                                                }
                                            };
                                            sendNotify(n);
                                            break;
                                        }

                                        // The account exists, but the key binding failed on the
                                        // network side.
                                        case NBAD:
                                        {
                                            ActCmn.Notify n = new ActCmn.Notify()
                                            {
                                                @Override
                                                public void onNotify()
                                                {
                                                    uidv.popSysNotify(AccountSignupAct.this, getResources().getString(R.string.sysnotify_acc_signup_handlesignin));
                                                    hideWorkingDlg();
                                                }
                                            };
                                            sendNotify(n);
                                            return ;
                                        }

                                        // The server rejected the account for the data key even
                                        // though signup just succeeded.
                                        case INVALIDACC:
                                        {
                                            ActCmn.Notify n = new ActCmn.Notify()
                                            {
                                                @Override
                                                public void onNotify()
                                                {
                                                    uidv.popSysNotify(AccountSignupAct.this, getResources().getString(R.string.sysnotify_acc_signup_invalidaccfordatakey));
                                                    hideWorkingDlg();
                                                }
                                            };
                                            sendNotify(n);
                                            return ;
                                        }

                                        // A key pair is already bound to this account.
                                        case REPEAT:
                                        {
                                            ActCmn.Notify n = new ActCmn.Notify()
                                            {
                                                @Override
                                                public void onNotify()
                                                {
                                                    uidv.popSysNotify(AccountSignupAct.this, getResources().getString(R.string.sysnotify_acc_signup_repeatdatakey));
                                                    hideWorkingDlg();
                                                }
                                            };
                                            sendNotify(n);
                                            return ;
                                        }

                                        case UNKNOWN:
                                        {
                                            ActCmn.Notify n = new ActCmn.Notify()
                                            {
                                                @Override
                                                public void onNotify()
                                                {
                                                    uidv.popSysNotify(AccountSignupAct.this, getResources().getString(R.string.sysnotify_acc_signup_handlesignin));
                                                    hideWorkingDlg();
                                                }
                                            };
                                            sendNotify(n);
                                            return ;
                                        }
                                    }

                                    // Reached after the OK branch's break, or for a bind result
                                    // not listed above; the failure branches return before this
                                    // line.
                                    hideWorkingDlg();
                                    return ;
                                }
                            }
                        }
                    };
                    thd.start();
                }
            }
        });

        // Opens the service agreement screen without closing this one, so ticking the licence box
        // afterwards still works.
        Button btn1 = (Button)findViewById(R.id.looklicence);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent itt = new Intent(AccountSignupAct.this, AccountServiceAgreementAct.class);
                startActivity(itt);
            }
        });
    }

    /**
     * Whatever the request or result codes, this activity reports RESULT_OK to its caller and
     * closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Wraps the callback as the message's obj and queues it on m_h, so the worker thread passes UI
     * work on instead of calling views itself. Message.obtain reuses pooled messages.
     */
    private void sendNotify(ActCmn.Notify n)
    {
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }

    /**
     * Creates new key material and stores it in usp straight away, so it replaces any earlier keys
     * even if the later binding fails.
     */
    public void generateNewUserDataPublicPrivateKey(UserSharedPrefs usp)
    {
        AlgoUUID uuidTemp = new AlgoUUID();

        uuidTemp.generate();
        // The public key is the byte form of one UUID's string text.
        byte[] arrPublicKey = AlgoConv.string2bytes(uuidTemp.toString());
        usp.setPublicKey(arrPublicKey);

        // arrTemp is reused for every UUID; each round overwrites it before its 16 bytes are
        // copied out.
        byte[] arrTemp = new byte[16];
        byte[] arrPrivateKey  = new byte[256];

        // private key 256Bytes: 16 UUIDs of 16Bytes each
        {
            int nLoopCount = 16;
            // 16 rounds of 16 bytes fill all 256 bytes. For example, round n=3 writes indexes 48
            // to 63, so j=5 lands at index 53. Each round uses a new UUID, and only the first 16
            // bytes of its converted string are copied.
            for (int n = 0; n < nLoopCount; n++)
            {
                uuidTemp.generate();

                AlgoConv.string2bytes(uuidTemp.toString(), arrTemp);

                for (int j = 0; j < 16; j++)
                    arrPrivateKey[n * 16 + j] = arrTemp[j];
            }
        }

        // The whole 256-byte array is stored in one call, after every slot has been filled.
        usp.setPrivateKey(arrPrivateKey);
    }
}
