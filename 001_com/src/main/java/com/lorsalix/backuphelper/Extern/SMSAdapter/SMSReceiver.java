package com.lorsalix.backuphelper.Extern.SMSAdapter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SMSReceiver extends BroadcastReceiver
{
    public String strPdus = "pdus";
    
    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        ContentResolver cr = context.getContentResolver();
        Bundle bundle = intent.getExtras();
        // The "pdus" extra holds an array in which each element is one raw PDU byte array. A
        // missing bundle or extra throws here.
        Object[] pdus = (Object[]) bundle.get(strPdus);
        SmsMessage[] msgs = new SmsMessage[pdus.length];
        for (int i=0; i < msgs.length; i++) 
        {
            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        }
        // Each PDU becomes its own row, so a message that arrives in several parts is stored as
        // several rows.
        for (SmsMessage currentSMS : msgs) 
        {
            ContentValues values = new ContentValues();
            values.put("address", currentSMS.getOriginatingAddress());
            values.put("person", currentSMS.getDisplayOriginatingAddress());
            values.put("date", currentSMS.getTimestampMillis());
            // A value of 0 stores the message as unread.
            values.put("read", 0);
            values.put("body", currentSMS.getDisplayMessageBody());
            values.put("protocol", currentSMS.getProtocolIdentifier());
            values.put("status", currentSMS.getStatus());
            // Each row goes into the system SMS inbox provider through the receiving context's
            // resolver.
            cr.insert(Telephony.Sms.CONTENT_URI, values);
        }
    }

}
