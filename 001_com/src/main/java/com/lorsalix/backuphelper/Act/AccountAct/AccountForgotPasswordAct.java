/*
 * Shows the forgot-password screen and attaches a click listener to the reset button whose body is
 * empty. A Handler built when the activity object is created, and so bound to that thread's
 * Looper, runs ActCmn.Notify callbacks that sendNotify wraps in Messages. This gives worker
 * threads a way to run code back on that thread.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.R;

public class AccountForgotPasswordAct extends ActivityEx
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_account_forgotpassword);

        Button btn = (Button)findViewById(R.id.reset);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }



//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////// 以下是用于线程间通信的代码
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private Handler m_h = new Handler()
    {
        // Overriding dispatchMessage rather than handleMessage means every message arrives here;
        // only those whose obj is an ActCmn.Notify are acted on, and the rest are dropped.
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
        Message msg = Message.obtain();
        msg.obj = n;

        m_h.sendMessage(msg);
    }
}
