/*
 * Confirms a remote wipe of a tracked device. The target's marker id comes from the launching
 * intent, and the screen shows a red caption bar and a cancel button. On "erase now" it closes
 * itself, sends a "Destroy" command for that marker on a SearchPhoneSummaryAct.SendCommandThread
 * and records a "phonetrackwipe" statistic. Cancel only finishes the activity.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.SearchPhoneAct;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWRRPBtn;

public class SearchPhoneEraseMainAct extends ActivityEx
{
    private UIWImagePBtn    mBackButton = null;
    private UIWImagePBtn    mNextButton = null;
    private TextView        mActTitle   = null;
    private String          mMarkerId = "";
    private String          mCommand = "";

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search_phone_erase_main);

        Intent intent = getIntent();
        // getStringExtra returns null for an absent key, so these fields hold whatever the caller
        // supplied, null included.
        mMarkerId = intent.getStringExtra("markerId");
        mCommand = intent.getStringExtra("command");

        mNextButton = (UIWImagePBtn)findViewById(R.id.search_btn_next);
        // The caption's next button is hidden, so this screen offers only cancel and erase.
        mNextButton.setVisibility(View.GONE);
        mActTitle = (TextView)findViewById(R.id.search_caption_text);
        mActTitle.setText("");

        View title = findViewById(R.id.search_caption);
        // A left-to-right gradient with three stops, going from lighter to darker red across the
        // caption bar.
        GradientDrawable bGd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFC23232, 0xFFAD3434, 0xFF7A1111});
        title.setBackgroundDrawable(bGd);

        mBackButton = (UIWImagePBtn)findViewById(R.id.search_btn_back);
        mBackButton.setText(R.string.search_phone_text_cancel);
        mBackButton.setBorderColor(0xFFFFFF);
        mBackButton.setHoldColor(0xFFE5002B);
        mBackButton.setWaterMarkColor(0xF0FF0033);
        mBackButton.setTextColor(0xFFFFFFFF);
        mBackButton.setTextSize(16);


        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchPhoneEraseMainAct.this.finish();
            }
        });

        UIWRRPBtn btnErase = (UIWRRPBtn)findViewById(R.id.erase_now);
        btnErase.setNormalColor(0xFFD5002B);
        btnErase.setHoldColor(0xFFE5002B);
        btnErase.setWaterMarkColor(0xF0FF0033);
        btnErase.setText(R.string.search_phone_text_erase_now);

        btnErase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchPhoneEraseMainAct.this.finish();
                // The command word is fixed as "Destroy" rather than taken from the intent, and no
                // extra payload is sent. The string passed to the constructor only names the
                // thread.
                SearchPhoneSummaryAct.SendCommandThread t =  new SearchPhoneSummaryAct.SendCommandThread("SendEraseCommand");
                t.send(mMarkerId, "Destroy", null);

                AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "phonetrackwipe", "");
            }
        });
    }

}
