/*
 * Second confirmation step for a lock password. It receives a marker id, a command and a first
 * password as intent extras, and lets the user continue only after typing the same password again.
 * A text watcher on the confirmation field controls the Next button and the mismatch tip. Next
 * closes this screen and opens SearchPhoneLockStep1Act with the marker id, the command and the
 * confirmed password. Back just closes the screen.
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

public class SearchPhoneLockStep3Act extends Activity
{
    // UI
    private UIWImagePBtn                        mBackButton     = null;
    private UIWImagePBtn                        mNextButton     = null;
    private EditText                            mEditText       = null;
    private TextView                            mActTitle       = null;
    private TextView                            mInputResultTip = null;

    // Other
    private String                              mMarkerId       = "";
    private String                              mCommand        = "";
    private String                              mPassword       = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search_phone_lock_step3);

        final Intent intent = getIntent();
        mMarkerId        = intent.getStringExtra("markerId");
        mCommand         = intent.getStringExtra("command");
        mPassword        = intent.getStringExtra("password");

        EditText edit=(EditText)this.findViewById(R.id.search_phone_password_confirm);
        // The watcher reads mEditText, mNextButton and mInputResultTip, which are assigned further
        // down in onCreate, so it depends on no text change arriving before those assignments.
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing is compared until at least four characters are typed. With a first
                // password of "1234": "123" keeps Next grey and disabled, "1235" keeps it disabled
                // and shows the tip, and "1234" enables it in white and hides the tip.
                if(s.length()>=4)
                {
                    if(mPassword.equals(mEditText.getText().toString()))
                    {
                        mNextButton.setEnabled(true);
                        mNextButton.setTextColor(0xffffffff);
                        mInputResultTip.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        mNextButton.setEnabled(false);
                        mNextButton.setTextColor(0xff888888);
                        mInputResultTip.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Below four characters the tip's visibility is left as it was, so a mismatch
                    // tip stays shown while the user deletes back.
                    mNextButton.setEnabled(false);
                    mNextButton.setTextColor(0xff888888);
                }
            }
        });

        // UI
        mActTitle           = (TextView)findViewById(R.id.search_caption_text);
        mActTitle.setText("");
        mEditText           = (EditText)findViewById(R.id.search_phone_password_confirm);
        mInputResultTip     = (TextView)findViewById(R.id.search_phone_input_result_tip);

        mBackButton         = (UIWImagePBtn)findViewById(R.id.search_btn_back);
        mNextButton         = (UIWImagePBtn)findViewById(R.id.search_btn_next);

        mBackButton.setText(R.string.search_phone_text_cancel);
        mBackButton.setBorderColor(0x00ffffff);
        mBackButton.setHoldColor(0xff10c020);
        mBackButton.setWaterMarkColor(0x4010ff20);
        mBackButton.setTextColor(0xffffffff);
        mBackButton.setTextSize(16.0f);
        mNextButton.setText(R.string.search_phone_text_next);
        // Next starts disabled and grey so it cannot be pressed until the watcher sees a matching
        // entry.
        mNextButton.setEnabled(false);
        mNextButton.setBorderColor(0x00ffffff);
        mNextButton.setHoldColor(0xff10c020);
        mNextButton.setWaterMarkColor(0x4010ff20);
        mNextButton.setTextColor(0xff888888);
        mNextButton.setEnabled(false);
        mNextButton.setTextSize(16.0f);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only marks this activity to close, so the intent below can still be
                // built and started from it, and pressing Back on step 1 will not return to this
                // screen.
                finish();
                Intent intent = new Intent(SearchPhoneLockStep3Act.this, SearchPhoneLockStep1Act.class);
                intent.putExtra("markerId", mMarkerId);
                intent.putExtra("command",  mCommand);
                // The typed text is passed on, and it equals mPassword whenever Next is enabled.
                intent.putExtra("password", mEditText.getText().toString());
                startActivity(intent);
            }
        });


    }
}
