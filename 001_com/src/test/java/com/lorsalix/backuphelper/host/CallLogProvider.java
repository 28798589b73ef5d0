package com.lorsalix.backuphelper.host;

import android.net.Uri;

/** Stands for Android's call log provider (authority call_log): the calls table. */
public class CallLogProvider extends HostProvider {

    public static final String AUTHORITY = "call_log";

    @Override
    protected String[] GetSchema() {
        return new String[] {
            "create table calls (_id integer primary key autoincrement, number text, date integer,"
                + " duration integer, type integer, new integer default 1, name text)",
        };
    }

    @Override
    protected String GetReadTable(Uri uri) {
        return "calls";
    }
}
