package com.lorsalix.backuphelper.Extern.SMSAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessageSystemService extends Service
{
    
    @Override
    public IBinder onBind(Intent intent) 
    {
        // Returning null means clients that bind receive no interface.
        return null;
    }
    
    
}
