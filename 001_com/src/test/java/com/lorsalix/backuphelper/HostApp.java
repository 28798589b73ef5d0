package com.lorsalix.backuphelper;

import android.content.Context;

/**
 * The host's side of the start and the tests: the app's own AppMain, run on a device whose stored
 * settings (the sp_user preferences that UserSharedPrefs reads) point the app's servers at the
 * stand-ins of stubs/servers on this machine. -Dlistsvr=HOST:PORT sets the list server.
 */
public class HostApp extends AppMain {

    @Override
    public void onCreate() {
        getSharedPreferences("sp_user", Context.MODE_PRIVATE).edit()
                .putString("strListSvrAddr", System.getProperty("listsvr", "127.0.0.1:8000"))
                .commit();
        super.onCreate();
    }
}
