/*
 * Lets the user confirm removing the phone number from their account by entering a code, on top of
 * the code field and resend countdown in AccountVerifyBaseAct. Each button first checks the
 * network and shows a working dialog. It then runs its request on a ThreadEx, and that thread only
 * calls NetworkDriver and hands a Notify to sendNotify, so the dialog and message work happens in
 * the Notify. The resend button obeys m_bCanResend, which updateTimer clears and the base
 * countdown sets again at zero. A verify result of OK ends the screen with RESULT_OK.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

/**
 * Adds no fields and reuses the base layout, timer and sendNotify, so the subclass work is setting
 * the text and wiring the two buttons.
 */
public class AccountUnbindPhoneVerifyAct extends AccountVerifyBaseAct 
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		// The base onCreate calls setContentView, so it must run before any findViewById below or
		// those lookups find nothing.
		super.onCreate(savedInstanceState);
		
		LogicControlCenter lcc = AppMain.GetApplication().getLCC();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();
		
		TextView tv = (TextView)findViewById(R.id.receiver);
		// The receiver line shows the stored phone number as usp.getBlurPhoneNumber returns it,
		// not the raw account value.
		tv.setText(usp.getBlurPhoneNumber());
		
		tv = (TextView)findViewById(R.id.tips);
		tv.setText(R.string.widget_text_acc_verifycode_sended_phone);
		
		// This button's label is also rewritten about once a second by the base TimerThread, so
		// text set here is overwritten.
		Button btn = (Button)findViewById(R.id.verifycode_request);
		btn.setOnClickListener( 
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// m_bCanResend stays false from updateTimer until the countdown reaches
						// zero, so clicks during that span are dropped without any message.
						if (!m_bCanResend) {
							// 重发间隔未到，不处理
						} else {
							final LogicControlCenter lcc       		= AppMain.GetApplication().getLCC();
							final UIDriver uidv               	= lcc.GetUIDv();
							final NetworkDriver nwdv				= lcc.GetNetworkDv();
							final UserSharedPrefs usp			= lcc.getUserSharedPerfs();
							ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
							// The request is sent only if an active network exists and reports
							// both available and connected; otherwise the disconnect notice is
							// shown and no dialog or thread is started.
							if (!(conn != null && conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isAvailable() && conn.getActiveNetworkInfo().isConnected())) {
								uidv.popSysNotify(AccountUnbindPhoneVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
							} else {
								// Account and password are read here and captured as finals so the
								// worker thread does not read the prefs itself.
								final String strAccount = usp.getAccount();
								final String strPassword = usp.getPassword();
								
								// The working dialog stays up until the request thread below posts
								// its result, which hides it.
								showWorkingDlg(getResources().getString(R.string.workingdlg_acc_phoneunbinding));
								
								// The network call blocks, so it runs on its own thread, and every
								// result branch goes back through sendNotify instead of touching
								// views.
								ThreadEx thd = new ThreadEx("UnbindPhoneThread") 
								{
									@Override
									public void run()
									{
										super.run();
										
										// A new code is requested through bindPhoneNumber with an
										// empty string as the phone argument, and the returned
										// enum selects the message below.
										NetworkDriver.BIND_PHONE_NUMBER_RES res = nwdv.bindPhoneNumber(strAccount, strPassword, "");
                                        switch (res) {
                                            case OK:
                                            {
												// Only on OK is "code sent" shown and the countdown
												// restarted, so the resend wait counts from the
												// server reply; failures leave resend allowed.
												sendNotify( new ActCmn.Notify()
												{
													@Override
													public void onNotify() 
													{
														hideWorkingDlg();
														uidv.popSysNotify(AccountUnbindPhoneVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_sended));
														updateTimer();
													}
												});
                                                break;
                                            }
                                            // Each failure branch shows its own string and hides
                                            // the dialog. Because updateTimer is not called, the
                                            // button label keeps its last countdown or resend
                                            // text.
                                            case INVALID_ACCOUNT:
                                            {
                                                sendNotify(new ActCmn.Notify() {
                                                    @Override
                                                    public void onNotify() {
                                                        uidv.popSysNotify(AccountUnbindPhoneVerifyAct.this,
                                                                getResources().getString(R.string.sysnotify_acc_bindphone_invalidaccount));
                                                        hideWorkingDlg();
                                                    }
                                                });
                                                break;
                                            }
                                            case INVALID_PARAM:
                                            {
                                                sendNotify(new ActCmn.Notify() {
                                                    @Override
                                                    public void onNotify() {
                                                        uidv.popSysNotify(AccountUnbindPhoneVerifyAct.this,
                                                                getResources().getString(R.string.sysnotify_acc_bindphone_invalidparam));
                                                        hideWorkingDlg();
                                                    }
                                                });
                                                break;
                                            }
                                            case REPEAT_PHONENUMBER:
                                            {
                                                sendNotify(new ActCmn.Notify() {
                                                    @Override
                                                    public void onNotify() {
                                                        uidv.popSysNotify(AccountUnbindPhoneVerifyAct.this,
                                                                getResources().getString(R.string.sysnotify_acc_bindphone_repeat));
                                                        hideWorkingDlg();
                                                    }
                                                });
                                                break;
                                            }
                                            case NBAD:
                                            {
                                                sendNotify(new ActCmn.Notify() {
                                                    @Override
                                                    public void onNotify() {
                                                        uidv.popSysNotify(AccountUnbindPhoneVerifyAct.this,
                                                                getResources().getString(R.string.sysnotify_cmn_networkbad));
                                                        hideWorkingDlg();
                                                    }
                                                });
                                                break;
                                            }
                                            // Any result without its own case, new enum values
                                            // included, falls here and gets the generic unknown
                                            // message.
                                            default:
                                            {
                                                sendNotify(new ActCmn.Notify() {
                                                    @Override
                                                    public void onNotify() {
                                                        uidv.popSysNotify(AccountUnbindPhoneVerifyAct.this,
                                                                getResources().getString(R.string.sysnotify_cmn_unknown));
                                                        hideWorkingDlg();
                                                    }
                                                });
                                                break;
                                            }
                                        }
									}
								};
								thd.start();
							}
						}
					}
				}
		);
		
		// Submits the typed code; unlike the resend button, it has no m_bCanResend gate and can be
		// pressed at any time.
		btn = (Button)findViewById(R.id.verify);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AppMain am = (AppMain)getApplication();
				final LogicControlCenter lcc       		= am.getLCC();
				final UIDriver uidv               	= lcc.GetUIDv();
				final NetworkDriver nwdv				= lcc.GetNetworkDv();
				final UserSharedPrefs usp			= lcc.getUserSharedPerfs();
				
				ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // Same connectivity test as the resend button; without a connected network, the
                // field is not read and nothing is sent.
                if (!(conn != null && conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isAvailable() && conn.getActiveNetworkInfo().isConnected())) {
                    uidv.popSysNotify(AccountUnbindPhoneVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkdisconnect));
                } else {
                    TextView tv 						= (TextView)findViewById(R.id.verifycode);
                    
                    final String strAccount = usp.getAccount();
                  	final String strPassword = usp.getPassword();
                  	// The code is taken as typed from the base layout's verifycode field.
                  	final String strVerifyCode        = tv.getText().toString();
                   
                  	// An empty code is rejected locally, so no dialog is shown and no request is
                  	// made.
                  	if (AlgoString.isEmpty(strVerifyCode)) {
                        uidv.popSysNotify(AccountUnbindPhoneVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_empty));
                   	} else {
                        showWorkingDlg(getResources().getString(R.string.workingdlg_acc_verifying_phone));
                        
                        ThreadEx thd = new ThreadEx("VerifyUnbindPhoneThread") {
                            @Override
                            public void run() {
                                super.run();
                                
                                // The verify call gets the same account and password as the resend
                                // request plus the typed code.
                                NetworkDriver.VERIFY_BIND_PHONE_NUMBER_RES res = nwdv.verifyBindPhoneNumber(strAccount, strPassword, strVerifyCode);
                                switch (res) {
                                    case OK:
                                    {
										// Each case declares its own local NotifyImpl inside its
										// own block, so the same class name does not clash between
										// cases.
										class NotifyImpl extends ActCmn.Notify {
											@Override
											public void onNotify() {
												hideWorkingDlg();
												// setResult comes before finish so that RESULT_OK is
												// what the launching activity receives.
												setResult(RESULT_OK);
												AccountUnbindPhoneVerifyAct.this.finish();
											}
										}
										sendNotify(new NotifyImpl());

										break;
                                    }
                                    // OVERTIME shows the verify-code timeout string and leaves the
                                    // screen open for a new attempt.
                                    case OVERTIME: {
										class NotifyImpl extends ActCmn.Notify {
											@Override
											public void onNotify() {
												uidv.popSysNotify(AccountUnbindPhoneVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_timeout));
												hideWorkingDlg();
											}
										}
                                        sendNotify(new NotifyImpl());
                                        break;
                                    }
                                    // INVALID_PARAM from verification is reported to the user as a
                                    // wrong code.
                                    case INVALID_PARAM: {
										class NotifyImpl extends ActCmn.Notify {
											@Override
											public void onNotify() {
												uidv.popSysNotify(AccountUnbindPhoneVerifyAct.this, getResources().getString(R.string.sysnotify_acc_verifycode_wrong));
												hideWorkingDlg();
											}
										}
                                        sendNotify(new NotifyImpl());
                                        break;
                                    }
                                    case NBAD: {
										class NotifyImpl extends ActCmn.Notify {
											@Override
											public void onNotify() {
												uidv.popSysNotify(AccountUnbindPhoneVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_networkbad));
												hideWorkingDlg();
											}
										}
                                        sendNotify(new NotifyImpl());
                                        break;
                                    }
                                    case UNKNOWN: {
										class NotifyImpl extends ActCmn.Notify {
											@Override
											public void onNotify() {
												uidv.popSysNotify(AccountUnbindPhoneVerifyAct.this, getResources().getString(R.string.sysnotify_cmn_unknown));
												hideWorkingDlg();
											}
										}
                                        sendNotify(new NotifyImpl());
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        };
                        thd.start();
                   	}
                }
			}
		});
		
		// INTERVAL_TIME must be set before updateTimer, which copies it into m_nInterval and
		// blocks resend. With 59, the label shows 59 at once, drops to 58 after about a second,
		// and resend unlocks on the 59th tick.
		INTERVAL_TIME = 59;
		updateTimer();
		
		// The timer starts only after updateTimer has set the counter. The base onDestroy stops
		// and joins it.
		m_timerThd = new TimerThread("BindPhoneByAuthcode");
		m_timerThd.start();
    }
}
