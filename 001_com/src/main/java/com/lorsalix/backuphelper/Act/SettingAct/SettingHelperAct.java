package com.lorsalix.backuphelper.Act.SettingAct;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.R;

/**
 * Help screen opened from the Help row of the settings; shows the help text from a string
 * resource.
 */
public class SettingHelperAct extends ActivityEx
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting_helper);

        TextView tv = (TextView)findViewById(R.id.textview);
        // The help text can be longer than the screen, so the view scrolls.
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());

        tv.setText(R.string.setting_helper_content);
    }
}
