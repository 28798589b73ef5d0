/*
 * Phone number step of the lock flow. It carries the marker id, command and password from its
 * intent and lets the user type a contact number. On next it replaces itself with
 * SearchPhoneLockStep2Act and adds the typed text as the "number" extra. Nothing checks the
 * number, so an empty field goes on as an empty string. Cancel finishes the screen and drops the
 * collected values.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.SearchPhoneAct;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;

public class SearchPhoneLockStep1Act extends ActivityEx
{
    private UIWImagePBtn mBackButton = null;
    private UIWImagePBtn    mNextButton = null;
    private EditText mEditText = null;
    private TextView        mActTitle   = null;
    private String          mMarkerId = "";
    private String          mCommand = "";
    private String          mPassword = "";

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search_phone_lock_step1);
        Intent intent = getIntent();
        mMarkerId = intent.getStringExtra("markerId");
        mCommand = intent.getStringExtra("command");
        // Held only to pass along. This screen neither shows nor checks the password.
        mPassword = intent.getStringExtra("password");

        mEditText = (EditText)findViewById(R.id.search_phone_number);

        mActTitle = (TextView)findViewById(R.id.search_caption_text);
        mActTitle.setText("");

        mBackButton = (UIWImagePBtn)findViewById(R.id.search_btn_back);
        mNextButton = (UIWImagePBtn)findViewById(R.id.search_btn_next);

        mBackButton.setText(R.string.search_phone_text_cancel);
        mBackButton.setBorderColor(0xFFFFFF);
        mBackButton.setHoldColor(0xFF10C020);
        mBackButton.setWaterMarkColor(0x4010FF20);
        mBackButton.setTextColor(0xFFFFFFFF);
        mBackButton.setTextSize(16);

        mNextButton.setText(R.string.search_phone_text_next);
        mNextButton.setBorderColor(0xFFFFFF);
        mNextButton.setHoldColor(0xFF10C020);
        mNextButton.setWaterMarkColor(0x4010FF20);
        mNextButton.setTextColor(0xFFFFFFFF);
        mNextButton.setTextSize(16);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchPhoneLockStep1Act.this.finish();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchPhoneLockStep1Act.this.finish();
                Intent intent = new Intent(SearchPhoneLockStep1Act.this, SearchPhoneLockStep2Act.class);
                intent.putExtra("markerId", mMarkerId);
                intent.putExtra("command", mCommand);
                intent.putExtra("password", mPassword);
                // EditText text converts to a non-null string, so the next step always receives a
                // value, possibly empty.
                intent.putExtra("number", mEditText.getText().toString());
                startActivity(intent);
            }
        });
    }
}
