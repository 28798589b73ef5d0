/*
 * First screen of the remote lock flow. It takes the marker id and command from the launching
 * intent and shows green cancel and "lock now" buttons. On "lock now" it replaces itself with
 * SearchPhoneLockStep0Act and forwards both extras unchanged. Cancel finishes the activity and
 * ends the flow.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.SearchPhoneAct;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWRRPBtn;

public class SearchPhoneLockMainAct extends ActivityEx
{
    private UIWImagePBtn    mBackButton = null;
    private UIWImagePBtn    mNextButton = null;
    private TextView        mActTitle   = null;
    private String          mMarkerId = "";
    private String          mCommand = "";

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search_phone_lock_main);

        Intent intent = getIntent();
        mMarkerId = intent.getStringExtra("markerId");
        mCommand = intent.getStringExtra("command");

        mNextButton = (UIWImagePBtn)findViewById(R.id.search_btn_next);
        mNextButton.setVisibility(View.GONE);
        mActTitle = (TextView)findViewById(R.id.search_caption_text);
        mActTitle.setText("");

        mBackButton = (UIWImagePBtn)findViewById(R.id.search_btn_back);
        mBackButton.setText(R.string.search_phone_text_cancel);
        mBackButton.setBorderColor(0xFFFFFF);
        mBackButton.setHoldColor(0xFF10C020);
        mBackButton.setWaterMarkColor(0x4010FF20);
        mBackButton.setTextColor(0xFFFFFFFF);
        mBackButton.setTextSize(16);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchPhoneLockMainAct.this.finish();
            }
        });

        // The lock_now button, styled in the same greens as the other lock steps.
        UIWRRPBtn btnCall = (UIWRRPBtn)findViewById(R.id.lock_now);
        btnCall.setNormalColor(0xFF10A020);
        btnCall.setHoldColor(0xFF10C020);
        btnCall.setWaterMarkColor(0x4010FF20);
        btnCall.setText(R.string.search_phone_text_lock_now);

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing before starting the next step keeps this screen off the back stack, so
                // pressing back from the password step does not return here.
                SearchPhoneLockMainAct.this.finish();
                Intent intent = new Intent(SearchPhoneLockMainAct.this, SearchPhoneLockStep0Act.class);
                intent.putExtra("markerId", mMarkerId);
                intent.putExtra("command", mCommand);
                startActivity(intent);
            }
        });
    }

}
