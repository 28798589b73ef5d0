package com.lorsalix.backuphelper.host;

import android.net.Uri;

/** Stands for Android's SMS provider (authority sms): the sms table with Telephony.Sms's columns. */
public class SmsProvider extends HostProvider {

    public static final String AUTHORITY = "sms";

    @Override
    protected String[] GetSchema() {
        return new String[] {
            "create table sms (_id integer primary key autoincrement, thread_id integer, address text, person integer,"
                + " date integer, date_sent integer, protocol integer, read integer default 0, status integer default -1,"
                + " type integer, reply_path_present integer, subject text, body text, service_center text,"
                + " locked integer default 0, error_code integer default 0, seen integer default 0)",
        };
    }

    @Override
    protected String GetReadTable(Uri uri) {
        return "sms";
    }
}
