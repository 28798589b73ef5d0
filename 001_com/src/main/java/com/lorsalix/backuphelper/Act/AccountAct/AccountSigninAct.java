/*
 * Sign-in screen that checks an email account and password, then runs the server sign-in and the
 * user key step on a background thread. Field listeners toggle the clear icons and password
 * masking, and two buttons open the reset-password and sign-up screens. The worker calls signin,
 * then requestPublicPrivateKey; on success it saves the account, password, signed-in flags and
 * RC4-processed key bytes in UserSharedPrefs, and when the server has no keys it generates new
 * ones and binds them. Results come back as ActCmn.Notify objects posted through m_h, which show a
 * message, hide the working dialog and, on success, finish with RESULT_OK.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

/**
 * Closes itself with RESULT_OK once sign-in succeeds, once UserSharedPrefs already reports a
 * sign-in on resume, or when a screen started for a result returns RESULT_OK.
 */
public class AccountSigninAct extends ActivityEx {

    /**
     * The handler is built with the activity, so it belongs to the thread that creates it;
     * sendNotify hands Notify objects to it so that result handling leaves SignInThread.
     */
    private ActCmn.CmnHandler m_h = new ActCmn.CmnHandler();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_account_signin);

        // Keeps the soft keyboard closed when the screen opens, even if an EditText takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// 密码明码显示按钮处理
        CheckBox cb = (CheckBox)findViewById(R.id.checkbox);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EditText et = (EditText)findViewById(R.id.password);

                // A checked box selects the masked password type and an unchecked box the
                // visible-password type.
                if (isChecked)
                    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                else
                    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                // 由于替换EditText中的内容后光标会位于开始处，因此执行此操作将光标设置到合适位置
                Editable etable = et.getText();
                Selection.setSelection(etable, etable.length());
            }

        });

		// 用户帐户清空按钮
        ImageView iv = (ImageView)findViewById(R.id.clearAccount);
        iv.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
            	EditText et = (EditText)findViewById(R.id.account);
                // Emptying the field fires the account TextWatcher, which then hides this clear
                // icon.
                et.setText(null);
            }

        });
		
        // 用户密码清楚按钮
        iv = (ImageView)findViewById(R.id.clearPassword);
        iv.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
            	EditText et = (EditText)findViewById(R.id.password);
                // Emptying the field fires the password TextWatcher, which then hides this clear
                // icon.
                et.setText(null);
            }
            
        });

		// 用户账号填写处理
		EditText et = (EditText)findViewById(R.id.account);
		et.addTextChangedListener(new TextWatcher(){
			
			public void beforeTextChanged(CharSequence s, int start, 
					int count, int after) {}
			
			// The field is read again by id rather than from s, and the icon is shown only while
			// text is present: typing the first character shows it, and deleting the last one
			// hides it.
			public void onTextChanged(CharSequence s, int start, 
					int before, int count) {
                EditText et = (EditText)findViewById(R.id.account);
				String content = et.getText().toString();
                ImageView iv = (ImageView)findViewById(R.id.clearAccount);
				
				if (content.length() == 0)
					iv.setVisibility(View.GONE);
				else
					iv.setVisibility(View.VISIBLE);
			}
			
			public void afterTextChanged(Editable s) {}
			
		});
		
		// 密码输入处理
		et = (EditText)findViewById(R.id.password);
		et.addTextChangedListener(new TextWatcher(){
			
			public void beforeTextChanged(CharSequence s, int start, 
					int count, int after)
			{}
			
			// Same rule as the account field: the clear-password icon is GONE for an empty field
			// and VISIBLE otherwise.
			public void onTextChanged(CharSequence s, int start, 
					int before, int count)
			{
                EditText et = (EditText)findViewById(R.id.password);
				String content = et.getText().toString();
                ImageView iv = (ImageView)findViewById(R.id.clearPassword);
				
				if (content.length() == 0)
					iv.setVisibility(View.GONE);
				else
					iv.setVisibility(View.VISIBLE);
			}
			
			public void afterTextChanged(Editable s) {}
			
		});
		
		// 忘记密码按钮
        Button btn = (Button)findViewById(R.id.forgotpassword);
        btn.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                Intent itt = new Intent(AccountSigninAct.this, AccountResetPasswordAct.class);
                // Request code 1 is not checked in onActivityResult, so any RESULT_OK from the
                // reset screen also closes this screen.
                startActivityForResult(itt, 1);
            }
            
        });
        
        // 立即注册按钮
        btn = (Button)findViewById(R.id.signup);
        btn.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                Intent itt = new Intent(AccountSigninAct.this, AccountSignupAct.class);
                // Started without a result, so returning from sign-up reaches onResume, which
                // closes this screen if the signed-in flag was set in the meantime.
                startActivity(itt);
            }
            
        });
        
        // 立即登录按钮
        btn = (Button)findViewById(R.id.signin);
        btn.setOnClickListener(new View.OnClickListener(){
            
            public void onClick(View v) {
                AppMain am = (AppMain)getApplication();
                final LogicControlCenter lcc = am.getLCC();
                final UIDriver uidv = lcc.GetUIDv();
                final NetworkDriver nwdv = lcc.GetNetworkDv();
                ConnectivityManager conn = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                
                // Any one of a missing service, no active network, a network that is not
                // available, or one that is not connected shows the disconnect message and stops
                // before the fields are read.
                if(conn == null || conn.getActiveNetworkInfo() == null || !conn.getActiveNetworkInfo().isAvailable() || 
                    !conn.getActiveNetworkInfo().isConnected())
                {
                    uidv.popSysNotify(AccountSigninAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                    return;
                }
                
            	EditText et = (EditText)findViewById(R.id.account);
            	final String strAccount = et.getText().toString();
            	et = (EditText)findViewById(R.id.password);
            	final String strPassword = et.getText().toString();
                
                // Checks run in order (empty account, invalid email, empty password) and only the
                // first failure is reported.
                if (AlgoString.isEmpty(strAccount)){
                    uidv.popSysNotify(AccountSigninAct.this, 
    					getResources().getString(R.string.sysnotify_acc_cmn_accountisempty));
                    return;
                }
                if (!Util.checkEmail(strAccount)){
                    uidv.popSysNotify(AccountSigninAct.this, 
    					getResources().getString(R.string.sysnotify_acc_cmn_accountisinvalid));
                    return;
                }
            	if (AlgoString.isEmpty(strPassword)){
                    uidv.popSysNotify(AccountSigninAct.this, 
    					getResources().getString(R.string.sysnotify_acc_cmn_passwordisempty));
                    return;
                }

                // The dialog is shown on the UI thread before the worker starts; every outcome
                // below must hide it again.
                showWorkingDlg(getResources().getString(R.string.workingdlg_acc_signining));

                ThreadEx thd = new ThreadEx("SignInThread") {
                    public void run() {
                        super.run();

                        // WorkPreStart is paired with WorkEnd in the finally block, so WorkEnd
                        // runs after each early return in the switches and also if a network call
                        // throws.
                        lcc.WorkPreStart(Common.LOGIC_FUNCTION.SIGN_IN, null);
                        try {
                            // Blocking network call, which is why this runs on SignInThread and
                            // not in the click handler.
                            NetworkDriver.SIGNIN_RES signinres = nwdv.signin(strAccount, strPassword);
                            switch (signinres) {
                            // Each failing sign-in result posts a Notify that shows its message
                            // and hides the dialog, then returns so no key request is made.
                            case INVALIDACC:
                                {
                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify(){
                                            uidv.popSysNotify(AccountSigninAct.this,
                                                    getResources().getString(R.string.sysnotify_acc_signin_accountnotexist));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                    return;
                                }
                            case PASSWORDERROR:
                                {
                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify(){
                                            uidv.popSysNotify(AccountSigninAct.this,
                                                    getResources().getString(R.string.sysnotify_acc_signin_passworderror));
                                            hideWorkingDlg();

                                            // 清空密码栏
                                            EditText et = (EditText)findViewById(R.id.password);
                                            et.setText(null);
                                            et.requestFocus();

                                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
                                            // The keyboard is toggled only when the input method
                                            // manager does not report itself active, so that the
                                            // user can retype the cleared password.
                                            if (!imm.isActive()) { 
                                                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                                            }
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                    return;
                                }
                            case NBAD:
                                {
                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify(){
                                            uidv.popSysNotify(AccountSigninAct.this,
                                                    getResources().getString(R.string.sysnotify_cmn_networkbad));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                    return;
                                }
                            case UNKNOWN:
                                {
                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify(){
                                            uidv.popSysNotify(AccountSigninAct.this,
                                                    getResources().getString(R.string.sysnotify_cmn_unknown));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                    return;
                                }
                            default:
                                // Any sign-in result not listed above goes on to the key request.
                                break;
                            }

                            // Buffers of 16 and 256 bytes are passed in for the key request to
                            // fill; the same sizes are used by the NOTEXIST path and by
                            // generateNewUserDataPublicPrivateKey.
                            final byte[] pubkey = new byte[16];
                            final byte[] prikey = new byte[256];
                            NetworkDriver.REQPPKEY_RES reqppkeyres = nwdv.requestPublicPrivateKey(strAccount, strPassword, pubkey, prikey);
                            switch (reqppkeyres) {
                            case OK:
                                {
                                    // 存储用户的密钥信息
                                    UserSharedPrefs usp = lcc.getUserSharedPerfs();

                                    // These preferences are written on the worker thread before
                                    // the success Notify is posted, so the signed-in state is
                                    // stored even before the screen closes.
                                    usp.setAccount(strAccount);
                                    usp.setPassword(strPassword);
                                    usp.setSignIn(true);
                                    usp.setUserKeyChecked(true);

                                    // Output arrays match the input lengths, so Update processes
                                    // every byte of each key.
                                    byte[] pubkeyfinal = new byte[pubkey.length];
                                    byte[] prikeyfinal = new byte[prikey.length];

                                    // 使用RC4方式加密
                                    RC4Crypter rc4Crpter = new RC4Crypter();
                                    // The key is built from the account bytes in the platform
                                    // default charset, and it is built again before each Update,
                                    // so each array starts from a fresh key state instead of
                                    // continuing from where the previous Update stopped.
                                    rc4Crpter.BuildKey(strAccount.getBytes());
                                    rc4Crpter.Update(pubkey, pubkeyfinal, pubkey.length);
                                    rc4Crpter.BuildKey(strAccount.getBytes());
                                    rc4Crpter.Update(prikey, prikeyfinal, prikey.length);
                                    rc4Crpter.Release();

                                    usp.setPublicKey(pubkeyfinal);
                                    usp.setPrivateKey(prikeyfinal);

                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify(){
                                            TextView tvAccount = (TextView)findViewById(R.id.account);
                                            TextView tvPassword = (TextView)findViewById(R.id.password);
                                            // Disables both fields so nothing can be edited while
                                            // the screen closes.
                                            tvAccount.setEnabled(false);
                                            tvPassword.setEnabled(false);

                                            uidv.popSysNotify(AccountSigninAct.this,
                                                    getResources().getString(R.string.sysnotify_acc_signin_success));
                                            hideWorkingDlg();
                                            AccountSigninAct.this.setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                    // The only case that breaks rather than returns, so it alone
                                    // reaches the hideWorkingDlg after the switch.
                                    break;
                                }
                            case NBAD:
                                {
                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify(){
                                            uidv.popSysNotify(AccountSigninAct.this,
                                                    getResources().getString(R.string.sysnotify_cmn_networkbad));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                    return;
                                }
                            case UNKNOWN:
                                {
                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify(){
                                            uidv.popSysNotify(AccountSigninAct.this,
                                                    getResources().getString(R.string.sysnotify_cmn_unknown));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                    return;
                                }
                            // Same result name as in the sign-in switch, but here it shows the
                            // data-key message instead of the account-not-exist one.
                            case INVALIDACC:
                                {
                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify(){
                                            uidv.popSysNotify(AccountSigninAct.this,
                                                    getResources().getString(R.string.sysnotify_acc_signin_invalidaccfordatakey));
                                            hideWorkingDlg();
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                    return;
                                }
                            // Unlike the other branches, this Notify is run directly by the call
                            // below, so key generation and the bindPublicPrivateKey network call
                            // all happen on SignInThread; only NotifyImplEx is posted to the
                            // handler.
                            case NOTEXIST:
                                {
                                    class NotifyImpl extends ActCmn.Notify{
                                        public void onNotify(){
                                            // 产生新密钥对
                                            final UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                            // Writes the newly generated plain keys into usp, and
                                            // the next lines read them back through
                                            // getPublicKeyInBytes and getPrivateKeyInBytes.
                                            generateNewUserDataPublicPrivateKey(usp);

                                            final byte[] pubkeyfinal = new byte[16];
                                            final byte[] prikeyfinal = new byte[256];

                                            // 使用RC4方式加密
                                            RC4Crypter rc4Crpter = new RC4Crypter();
                                            rc4Crpter.BuildKey(strAccount.getBytes());
                                            // The length passed is pubkeyfinal.length, so only the
                                            // first 16 bytes of the stored public key are
                                            // processed.
                                            rc4Crpter.Update(usp.getPublicKeyInBytes(), pubkeyfinal, pubkeyfinal.length);
                                            rc4Crpter.BuildKey(strAccount.getBytes());
                                            rc4Crpter.Update(usp.getPrivateKeyInBytes(), prikeyfinal, prikeyfinal.length);

                                            // The server receives the processed key bytes, not the
                                            // plain ones held in usp.
                                            NetworkDriver.BINDPPKEY_RES nbindppkeyres = nwdv.bindPublicPrivateKey(strAccount, strPassword, pubkeyfinal, prikeyfinal);
                                            switch (nbindppkeyres) {
                                            case OK:
                                                {
                                                    class NotifyImplEx extends ActCmn.Notify{
                                                        public void onNotify(){
                                                            // Unlike the OK branch of the key request, these
                                                            // preferences are written when the handler runs the
                                                            // posted Notify, not on the worker thread.
                                                            usp.setAccount(strAccount);
                                                            usp.setPassword(strPassword);
                                                            usp.setSignIn(true);
                                                            usp.setUserKeyChecked(true);
                                                            // Replaces the plain generated keys written by
                                                            // generateNewUserDataPublicPrivateKey with the
                                                            // processed bytes, so the stored form matches what
                                                            // the OK branch stores.
                                                            usp.setPublicKey(pubkeyfinal);
                                                            usp.setPrivateKey(prikeyfinal);

                                                            uidv.popSysNotify(AccountSigninAct.this,
                                                                    getResources().getString(R.string.sysnotify_acc_signin_success));
                                                            hideWorkingDlg();

                                                            AccountSigninAct.this.setResult(RESULT_OK);
                                                            finish();
                                                        }
                                                    }
                                                    sendNotify(new NotifyImplEx());
                                                    break;
                                                }
                                            // Any bind result other than OK shows the data-key
                                            // message; the account, password and signed-in flag
                                            // are not set here.
                                            default:
                                                {
                                                    class NotifyImplEx extends ActCmn.Notify{
                                                        public void onNotify(){
                                                            uidv.popSysNotify(AccountSigninAct.this,
                                                                    getResources().getString(R.string.sysnotify_acc_signin_datakeynotexist));
                                                            hideWorkingDlg();
                                                        }
                                                    }
                                                    sendNotify(new NotifyImplEx());
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    new NotifyImpl().onNotify();
                                    // Returns past the hideWorkingDlg below; the dialog is hidden
                                    // by whichever NotifyImplEx was posted.
                                    return;
                                }
                            }

                            // Reached only after the OK branch of the key request.
                            hideWorkingDlg();
                        } finally {
                            // Runs on every path out of the try, including returns from inside the
                            // switch cases.
                            lcc.WorkEnd(Common.LOGIC_FUNCTION.SIGN_IN, null);
                        }
                    }
                };
                thd.start();
            }
            
        });
	}

	@Override
	protected void onResume(){

        // The check runs before super.onResume, so an already signed-in user is sent back with
        // RESULT_OK, including on return from the sign-up screen.
        AppMain am = (AppMain)getApplication();
        LogicControlCenter lcc = am.getLCC();
        UserSharedPrefs usp = lcc.getUserSharedPerfs();

        if (usp.getSignin()) {
			setResult(RESULT_OK);
        	finish();
        }
		
        super.onResume();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // The request code is ignored: any child returning RESULT_OK closes this screen.
        super.onActivityResult(requestCode, resultCode, data);
        
        if(resultCode == RESULT_OK)
            finish();
    }

    /**
     * Message.obtain takes a Message from the shared pool; the Notify travels in obj for m_h to
     * receive on its own thread.
     */
    private void sendNotify(ActCmn.Notify n){
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }

    /**
     * The public key is the byte conversion of one fresh UUID string, and the private key is 256
     * bytes assembled from one fresh UUID per 16-byte block; both are written to usp unprocessed.
     */
    public void generateNewUserDataPublicPrivateKey(UserSharedPrefs usp) {
        AlgoUUID uuidTemp = new AlgoUUID();

        uuidTemp.generate();
        byte[] arrPublicKey = AlgoConv.string2bytes(uuidTemp.toString());
        usp.setPublicKey(arrPublicKey);
        byte[] arrTemp = new byte[16];
        byte[] arrPrivateKey = new byte[256];
        // 256 / 16 gives 16 rounds that fill the whole array; if the lengths ever stopped dividing
        // evenly, the remainder would stay zero (250 / 16 = 15 rounds fills only 240 bytes).
        int nLoopCount = arrPrivateKey.length / arrTemp.length;

        for (int n = 0; n < nLoopCount; n++) {
            uuidTemp.generate();
            // arrTemp is reused each round, so its bytes are copied out before the next UUID
            // overwrites them.
            AlgoConv.string2bytes(uuidTemp.toString(), arrTemp);

            for (int j = 0; j < arrTemp.length; j++) {
                // Round n fills indexes n*16 to n*16+15; for example, n = 2 writes 32 to 47, and n
                // = 15, j = 15 writes the last index, 255.
                arrPrivateKey[n * arrTemp.length + j] = arrTemp[j];
            }
        }
        usp.setPrivateKey(arrPrivateKey);
    }

}
