/*
 * Last step of the lock flow: the user types an optional message and presses complete. If the
 * marker id names another device, the password, number and message are joined into one
 * "|"-separated payload and sent with the command through SearchPhoneSummaryAct.SendCommandThread.
 * If the marker id equals this device's machine id and tracking is enabled, the device locks
 * itself through the track driver and stores the number and message for SearchPhoneLockScreenAct.
 * With tracking off, the local case does nothing beyond closing.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.SearchPhoneAct;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Driver.TrackDriver.TrackDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;

public class SearchPhoneLockStep2Act extends ActivityEx
{
    private UIWImagePBtn mBackButton = null;
    private UIWImagePBtn    mNextButton = null;
    private TextView        mActTitle   = null;
    private EditText        mMsgText    = null;
    private String          mMakerId = "";
    private String          mCommand = "";
    private String          mPhoneNumber = "";
    private String          mPassword = "";
    private TrackDriver mTrackDriver = null;
    private UserSharedPrefs mUsp    =null;

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search_phone_lock_step2);

        mTrackDriver = AppMain.GetApplication().getLCC().getTrackDriver();
        mUsp = AppMain.GetApplication().getLCC().getUserSharedPerfs();

        mMsgText = (EditText)findViewById(R.id.search_phone_lock_step2_edit);

        Intent intent = getIntent();
        mPhoneNumber = intent.getStringExtra("number");
        mMakerId = intent.getStringExtra("markerId");
        mCommand = intent.getStringExtra("command");
        mPassword = intent.getStringExtra("password");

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

        mNextButton.setText(R.string.search_phone_text_complete);
        mNextButton.setBorderColor(0xFFFFFF);
        mNextButton.setHoldColor(0xFF10C020);
        mNextButton.setWaterMarkColor(0x4010FF20);
        mNextButton.setTextColor(0xFFFFFFFF);
        mNextButton.setTextSize(16);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchPhoneLockStep2Act.this.finish();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchPhoneLockStep2Act.this.finish();
                SearchPhoneSummaryAct.SendCommandThread t =  new SearchPhoneSummaryAct.SendCommandThread("SendLockCommand");
                // Empty values become the literal "null", so each of the three payload fields is
                // non-empty.
                if (mPhoneNumber.isEmpty())
                    mPhoneNumber = "null";
                String msg = mMsgText.getText().toString();
                if (msg == null || msg.isEmpty())
                    msg = "null";

                // Example: password "1234", an empty number and the message "Call me" give
                // "1234|null|Call me".
                String addtion = mPassword + "|" + mPhoneNumber + "|" + msg;
                // Remote devices get the command; the local device locks itself directly
                if (mMakerId.equals(AppMain.GetApplication().getLCC().getTrackDriver().getMachineId()) == false){
                    t.send(mMakerId, mCommand, addtion);
                }
                else if(mUsp.isTrackEnabled()){
                    mTrackDriver.lock(mPassword);
                    // Stored as typed (empty, not "null") for SearchPhoneLockScreenAct, which
                    // shows the message and call button.
                    mUsp.setLockScreenPhoneNumber(getIntent().getStringExtra("number"));
                    mUsp.setLockScreenMessage(mMsgText.getText().toString());

                    // This statistic is recorded only for a local lock, not when a command is sent
                    // to another device.
                    AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "phonetracklock", "");
                }

            }
        });
    }
}
