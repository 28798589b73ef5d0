package com.lorsalix.backuphelper.Extern.SMSAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MMSReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        // Reads the extras only; nothing is stored or forwarded.
        intent.getExtras();
    }

}
