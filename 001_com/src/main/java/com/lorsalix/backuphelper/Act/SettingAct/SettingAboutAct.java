/*
 * Shows the app's version name on an about screen and lets repeated taps on its image switch the
 * static Debug.bEnableDebug flag. Each switch pops a system notice and rewrites the version line,
 * which gains a bracketed suffix while debug is on.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.R;

public class SettingAboutAct extends ActivityEx {

    /**
     * Counts taps for the whole life of the screen and is never reset, so switches fall on taps 5,
     * 10, 15 and so on.
     */
    private int m_nDebugClickTimes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting_about);

        ImageView iv;
        iv=(ImageView)findViewById(R.id.imageview);
        // Every fifth tap on the image toggles debug mode
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_nDebugClickTimes++;
                UIDriver uidv = AppMain.GetApplication().getLCC().GetUIDv();
                if( (m_nDebugClickTimes % 5) == 0){
                    // Odd multiples of 5 enable and even ones disable: tap 5 gives 5 % 2 = 1 and
                    // turns debug on, tap 10 gives 0 and turns it off, and tap 15 turns it on
                    // again.
                    if( (m_nDebugClickTimes % 2) == 1){
                        uidv.popSysNotify(SettingAboutAct.this,getResources().getString(R.string.sysnotify_debugmode_enable));
                        Debug.bEnableDebug = true;
                    }else{
                        uidv.popSysNotify(SettingAboutAct.this,getResources().getString(R.string.sysnotify_debugmode_disable));
                        Debug.bEnableDebug = false;
                    }
                    setAppVersionInfo();
                }
            }
        });

        setAppVersionInfo();
    }

    /**
     * Looks up this package's info and writes its versionName into the version text; if the lookup
     * throws, the text keeps its previous value.
     */
    private void   setAppVersionInfo()
    {
        try{
            PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
            if(pi!=null){
                TextView tv;
                tv=(TextView)findViewById(R.id.version);
                String strContent = pi.versionName;
                if( Debug.bEnableDebug )
                    strContent += String.format("(%d)",5);
                tv.setText(strContent);
            }
        }catch(Exception e){}
    }
}
