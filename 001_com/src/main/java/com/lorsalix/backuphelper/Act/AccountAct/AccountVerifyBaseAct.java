/*
 * Provides the shared screen for entering a verification code: a code field with a clear icon,
 * plus a resend countdown on the request button. Subclasses set INTERVAL_TIME, call updateTimer,
 * then create and start m_timerThd. TimerThread waits about a second per loop and posts a Notify
 * that lowers m_nInterval, rewrites the button label and sets m_bCanResend once it reaches zero.
 * Worker threads hand their UI work to m_h through sendNotify. onDestroy stops and joins the
 * timer.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.R;

public class AccountVerifyBaseAct extends ActivityEx
{
    /**
     * Created along with the activity; each message it gets carries an ActCmn.Notify in obj, as
     * set by sendNotify.
     */
    private ActCmn.CmnHandler   m_h                 = new ActCmn.CmnHandler();     // 本页面的发送消息hanlder

    /**
     * These are public so subclasses can set INTERVAL_TIME, start the timer and read m_bCanResend
     * directly.
     */
    public TimerThread          m_timerThd;                                 // 计时器线程
    public int                  INTERVAL_TIME;                              // 验证码重发间隔时间(单位为秒)，可用于显示
    public int                  m_nInterval;                                // 重发间隔时间(单位为秒)
    public boolean              m_bCanResend;                               // 能否申请验证码

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_account_verify_base);

        // Clearing the field fires the watcher below, which then hides this icon.
        ImageView iv = (ImageView) findViewById(R.id.clearVerifyCode);
        iv.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                EditText et = (EditText) findViewById(R.id.verifycode);
                et.setText(null);
            }
        });

        EditText et = (EditText) findViewById(R.id.verifycode);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) 
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
                EditText et = (EditText)findViewById(R.id.verifycode);
                String content = et.getText().toString();
                ImageView iv = (ImageView)findViewById(R.id.clearVerifyCode);
                // The icon is visible only while the field holds text, so an empty field shows no
                // clear button.
                if (content.length() == 0) {
                    iv.setVisibility(View.INVISIBLE);
                } else {
                    iv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) 
            {

            }
        });
    }
    
    /** 计时器线程 */
    class TimerThread extends ThreadEx
    {
        /**
         * Checked between the short sleeps and again before each tick is posted, so stopThd takes
         * effect within about 10 ms.
         */
        private boolean m_bIsStop = false;
        
        public TimerThread(String strThreadName) 
        {
            super(strThreadName);
        }
        
        @Override
        public void run()
        {
            super.run();
            
            while (true)
            {
                if ( !m_bIsStop )
                {
                    // 分100次每次等待10ms，共约1秒
                    for (int i = 0; i < 100; i++ )
                    {
                        // A false return from Sleep stops the thread the same way stopThd does.
                        if ( !Sleep(10) )
                        {
                            stopThd();
                            break;
                        }
                    }
        
                    // Rechecked after the wait so that no tick is posted once stopThd has been
                    // called during that second.
                    if (!m_bIsStop) {
                        sendNotify(new ActCmn.Notify() {
                            @Override
                            public void onNotify() {
                                // The decrement runs inside the Notify handled by m_h, not on the
                                // timer thread. The timer never halts on its own: after zero the
                                // counter keeps going negative and the resend label is reapplied
                                // each tick.
                                --m_nInterval;
                                String strResend;
                                if (m_nInterval <= 0) {
                                    m_bCanResend = true;
                                    strResend = getResources().getString(R.string.widget_text_acc_verifycode_countover);
                                    strResend = String.format("<font color=\"#0080FF\">%s</font>", strResend);
        
                                    Button btn = (Button) findViewById(R.id.verifycode_request);
                                    btn.setText(Html.fromHtml(strResend));
                                } else {
                                    String strCountDown = getResources().getString(R.string.widget_text_acc_verifycode_countdown);
        
                                    Button btn = (Button) findViewById(R.id.verifycode_request);
                                    // The remaining seconds are wrapped in a blue font tag,
                                    // formatted into the countdown resource string, then rendered
                                    // with Html.fromHtml.
                                    btn.setText(Html.fromHtml(String.format(strCountDown, String.format("<font color=\"#0080FF\">%s</font>", m_nInterval))));
                                }
                            }
                        });
                    } else {
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
        }
        
        public void stopThd()
        {
            m_bIsStop = true;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Stopping and joining ends the thread before the activity is destroyed. Clearing the
        // field makes a second pass skip this block.
        if ( m_timerThd != null )
        {
            m_timerThd.stopThd();
            m_timerThd.Join();
            m_timerThd = null;
        }
        
        super.onDestroy();
    }
    
    
    /** 更新计时器 */
    public void updateTimer()
    {
        // Sets the full-interval label right away, because the first timer tick only arrives about
        // a second later.
        String strCountDown = getResources().getString(R.string.widget_text_acc_verifycode_countdown);
        
        Button btn = (Button)findViewById(R.id.verifycode_request);
        btn.setText(Html.fromHtml(String.format(strCountDown, String.format("<font color=\"#0080FF\">%s</font>", INTERVAL_TIME))));
        m_nInterval = INTERVAL_TIME;
        // Resetting m_nInterval and m_bCanResend together restarts the countdown; the running
        // TimerThread picks up the new value on its next tick.
        m_bCanResend = false;
    }

    public void sendNotify(ActCmn.Notify n)
    {
        // The Notify travels in obj, and m_h is the only place these messages are delivered.
        Message m = Message.obtain();
        m.obj = n;
        m_h.sendMessage(m);
    }
    
    /** Child Activity结束的返回 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A child returning RESULT_OK closes this screen with RESULT_OK as well. Other result
        // codes, and the request code, are ignored, so the screen stays open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            this.finish();
        }
    }
}
