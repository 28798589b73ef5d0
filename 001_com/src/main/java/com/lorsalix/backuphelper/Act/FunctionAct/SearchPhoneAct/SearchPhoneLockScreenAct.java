/*
 * Full-screen lock notice shown over the keyguard. It reads the stored lock message and phone
 * number from the user shared prefs and displays the message. A button dials the stored number
 * directly.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.SearchPhoneAct;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWRRPBtn;

public class SearchPhoneLockScreenAct extends ActivityEx
{
    private TextView mMessageView = null;
    private UserSharedPrefs mUsp = null;

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search_phone_lock_screen);
        // These flags ask the system to show this window above the lock screen and to dismiss a
        // keyguard that is not secure.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        mUsp = AppMain.GetApplication().getLCC().getUserSharedPerfs();

        mMessageView = (TextView)findViewById(R.id.lock_message);
        mMessageView.setText(mUsp.getLockScreenMessage());

        UIWRRPBtn btnCall = (UIWRRPBtn)findViewById(R.id.lock_call);
        // A lock with no number stores an empty one, and the button is hidden.
        final String tel = mUsp.getLockScreenPhoneNumber();
        if (tel.isEmpty()){
            btnCall.setVisibility(View.INVISIBLE);
        }
        // The label is set even when the button is hidden. For a stored number "555" it reads the
        // call string, a space, then "555".
        btnCall.setText(getResources().getString(R.string.search_phone_text_call) +
                " " + mUsp.getLockScreenPhoneNumber());

        btnCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call without a dialer confirmation and needs the
                // CALL_PHONE permission. tel is the value captured before the button was set up.
                Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+tel));
                SearchPhoneLockScreenAct.this.startActivity(intent);
            }
        });
    }
}
