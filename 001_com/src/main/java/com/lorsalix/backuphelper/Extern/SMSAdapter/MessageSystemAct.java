package com.lorsalix.backuphelper.Extern.SMSAdapter;

import android.os.Bundle;

import com.lorsalix.backuphelper.Act.ActivityEx;

public class MessageSystemAct extends ActivityEx
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Finishing inside onCreate means this screen closes at once and shows nothing.
        this.finish();
    }


}
