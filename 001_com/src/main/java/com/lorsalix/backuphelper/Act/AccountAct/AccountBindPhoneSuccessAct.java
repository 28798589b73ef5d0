/*
 * Shows the result of a finished phone-number or invitation-code binding. onCreate plays a
 * one-shot animation on the hook image, picks the tip text from the BINDINVITATIONCODE extra, and
 * wires three buttons. Two of those buttons, the back key, and a RESULT_OK coming back from the
 * invite-friend screen all close this screen with RESULT_OK, so the caller sees success whichever
 * way the user leaves. The share button instead opens SettingInviteFriendAct and waits for its
 * result.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.SettingAct.SettingInviteFriendAct;
import com.lorsalix.backuphelper.R;

public class AccountBindPhoneSuccessAct extends ActivityEx
{

    private ImageView m_Img ;
    private TextView m_tv ;
    private AnimationDrawable m_dwa ;
    private boolean m_bindInvitationCode ;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acc_account_bind_phone_success);

        // getExtras() is used without a check, so the activity expects to be started with an
        // extras bundle; a missing key reads as false and shows the phone message.
        m_bindInvitationCode = getIntent().getExtras().getBoolean("BINDINVITATIONCODE");
        m_Img = (ImageView)this.findViewById(R.id.hook_image);
        m_Img.setBackgroundResource(R.drawable.loading_animation);
        // The background is cast to AnimationDrawable, so loading_animation has to be an
        // animation-list drawable; setOneShot(true) makes it play once and stay on its last frame.
        m_dwa = (AnimationDrawable)m_Img.getBackground();
        m_dwa.setOneShot(true);
        m_dwa.start();
        m_tv = (TextView)this.findViewById(R.id.success_info_tips);
        if( m_bindInvitationCode )
        {
            m_tv.setText(getResources().getString(R.string.success_info_tips_invitation_code));
        }
        else
        {
            m_tv.setText(getResources().getString(R.string.success_info_tips_phone));
        }
        
        findViewById(R.id.custombtnback).setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                    );
        findViewById(R.id.we_will_see).setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                    );
        findViewById(R.id.share_now).setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            Bundle bundle = new Bundle();
                                            // The flag value "1" is handed on to
                                            // SettingInviteFriendAct, which gives it its meaning.
                                            bundle.putString("flag", "1");
                                            Intent intent = new Intent(AccountBindPhoneSuccessAct.this, SettingInviteFriendAct.class);
                                            intent.putExtras(bundle);
                                            // Request code 0 is not checked in onActivityResult,
                                            // which looks only at the result code.
                                            startActivityForResult(intent,0);
                                        }
                                    }
                                    );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is turned into a success result before the base handler runs, so pressing it
        // reports RESULT_OK just as the two close buttons do.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // RESULT_OK from the invite screen closes this one too and passes success further up; any
        // other result leaves this screen showing.
        if(resultCode == RESULT_OK )
        {
            setResult(RESULT_OK);
            finish();
        }
    }
}
