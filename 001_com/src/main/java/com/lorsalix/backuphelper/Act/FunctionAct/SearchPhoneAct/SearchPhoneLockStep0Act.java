/*
 * Password step of the lock flow: the user types a lock password, and next is enabled only while
 * the text has at least four characters. Next replaces this screen with SearchPhoneLockStep3Act,
 * forwarding the marker id and command and adding the typed text as the "password" extra. Cancel
 * finishes the screen. Unlike the other steps, it extends plain Activity rather than ActivityEx.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.SearchPhoneAct;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;

public class SearchPhoneLockStep0Act extends Activity
{
    private UIWImagePBtn mBackButton = null;
    private UIWImagePBtn    mNextButton = null;
    private EditText mEditText = null;
    private TextView        mActTitle   = null;
    private String mMarkerId = "";
    private String mCommand = "";

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search_phone_lock_step0);

        Intent intent = getIntent();
        mMarkerId = intent.getStringExtra("markerId");
        mCommand = intent.getStringExtra("command");

        EditText edit = (EditText)findViewById(R.id.search_phone_password);
        // The watcher reads mNextButton, which is assigned further down. This works because
        // afterTextChanged fires only when the text changes, after onCreate has finished.
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void afterTextChanged(Editable editable) {
                // Example: with "123" next stays disabled and grey. Typing a fourth character
                // enables it and turns its text white. Deleting back to three characters disables
                // it again.
                if (4 <= editable.length()) {
                    mNextButton.setEnabled(true);
                    mNextButton.setTextColor(0xFFFFFFFF);
                } else {
                    mNextButton.setEnabled(false);
                    mNextButton.setTextColor(0xFF888888);
                }
            }
        });

        mActTitle = (TextView)findViewById(R.id.search_caption_text);
        mActTitle.setText("");

        // Same view as the one the watcher is attached to. This field is what the next handler
        // reads the password from.
        mEditText = (EditText)findViewById(R.id.search_phone_password);
        mBackButton = (UIWImagePBtn)findViewById(R.id.search_btn_back);
        mNextButton = (UIWImagePBtn)findViewById(R.id.search_btn_next);

        mBackButton.setText(R.string.search_phone_text_cancel);
        mBackButton.setBorderColor(0xFFFFFF);
        mBackButton.setHoldColor(0xFF10C020);
        mBackButton.setWaterMarkColor(0x4010FF20);
        mBackButton.setTextColor(0xFFFFFFFF);
        mBackButton.setTextSize(16);

        mNextButton.setText(R.string.search_phone_text_next);
        // Next starts disabled and grey, so nothing can be submitted until the watcher sees four
        // characters.
        mNextButton.setEnabled(false);
        mNextButton.setBorderColor(0xFFFFFF);
        mNextButton.setHoldColor(0xFF10C020);
        mNextButton.setWaterMarkColor(0x4010FF20);
        mNextButton.setTextColor(0xFF888888);
        mNextButton.setEnabled(false);
        mNextButton.setTextSize(16);


        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchPhoneLockStep0Act.this.finish();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is forwarded exactly as typed, at any length of four or more.
                SearchPhoneLockStep0Act.this.finish();
                Intent intent = new Intent(SearchPhoneLockStep0Act.this, SearchPhoneLockStep3Act.class);
                intent.putExtra("markerId", mMarkerId);
                intent.putExtra("command", mCommand);
                intent.putExtra("password", mEditText.getText().toString());
                startActivity(intent);
            }
        });
    }
}
