/*
 * Shows a tip screen whose text is an HTML asset, asking the user to turn on phone tracking. It
 * has two buttons, and each records a UI statistic and closes the screen. Only the "activate now"
 * button also switches tracking on, through the track driver fetched in onCreate.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.SearchPhoneAct;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Driver.TrackDriver.TrackDriver;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWRRPBtn;

import java.io.InputStream;

public class SearchPhoneActivateTipAct extends ActivityEx {

    private TrackDriver     mTrackDriver = null;

    private TextView        mTipContent = null;

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search_phone_activate_tip);

        mTipContent = (TextView) findViewById(R.id.tip_content);
        // The asset "warm_tips" is decoded as UTF-8 and parsed as HTML. If reading fails, the
        // helper returns an empty string and the tip area stays blank.
        mTipContent.setText(Html.fromHtml(readAssetsTxtFile("warm_tips")));

        mTrackDriver = AppMain.GetApplication().getLCC().getTrackDriver();

        UIWRRPBtn btnActivateLater = (UIWRRPBtn)findViewById(R.id.activate_later);
        btnActivateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry carries a path-like result key and a count of 1. The doubled
                // backslashes in the Java literal become single backslashes in the recorded text.
                AppMain.GetApplication().getLCC().GetStatDriver().record(
                        "msg",
                        "ui",
                        String.format("result=\"%s\" count=\"%d\"","\\open_software\\phonetrackmain\\temporarily_activate",1));

                SearchPhoneActivateTipAct.this.finish();
            }
        });

        UIWRRPBtn btnActivateNow = (UIWRRPBtn)findViewById(R.id.activate_now);
        btnActivateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.GetApplication().getLCC().GetStatDriver().record(
                        "msg",
                        "ui",
                        String.format("result=\"%s\" count=\"%d\"","\\open_software\\phonetrackmain\\activate_now",1));


                SearchPhoneActivateTipAct.this.finish();
                // finish() only schedules the close, so this line still runs after it and tracking
                // is switched on.
                mTrackDriver.setTrackEnabled(true);
            }
        });
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. Any
     * exception while opening or reading leaves the result as the empty string.
     */
    private String readAssetsTxtFile(String fileName){
        String result="";
        try{
            InputStream is=getAssets().open(fileName);
            int lenght=is.available();
            byte[]  buffer=new byte[lenght];
            is.read(buffer);
            is.close();
            result=new String(buffer,"UTF-8");
        }catch(Exception e){
        }
        return result;
    }
}
