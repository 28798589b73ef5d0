package com.lorsalix.backuphelper;

import android.content.Context;

import com.lorsalix.backuphelper.host.HostProcesses;
import com.lorsalix.backuphelper.host.HostProviders;
import com.lorsalix.backuphelper.host.HostSdCard;

/**
 * The host's side of the start and the tests: the app's own AppMain, run on a device whose stored
 * settings (the sp_user preferences that UserSharedPrefs reads) point the app's servers at the
 * stand-ins of stubs/servers on this machine. -Dlistsvr=HOST:PORT sets the list server;
 * -Dservers starts the stand-ins in this JVM first (HostServers).
 * strCloudEndpoint points the cloud storage at the object store (ObjectStore), -Dcloudsvr=URL.
 * -Dwifi=true puts the device on Wi-Fi (HostWifi).
 */
public class HostApp extends AppMain {

    static {
        // The app's first classes take the SD card's path when the application is made.
        HostSdCard.boot();
    }

    @Override
    public void onCreate() {
        HostSdCard.boot();
        HostProviders.register(this);
        getSharedPreferences("sp_user", Context.MODE_PRIVATE).edit()
                .putString("strListSvrAddr", System.getProperty("listsvr", "127.0.0.1:8000"))
                .putString("strCloudEndpoint", System.getProperty("cloudsvr", "http://127.0.0.1:9000"))
                .commit();
        // RemoteControl's console (stubs/servers RemoteConsole) on this machine, not its fixed default.
        getSharedPreferences("IP", Context.MODE_PRIVATE).edit().putString("IPS", "127.0.0.1").commit();
        HostServers.startIfAsked(this);
        HostWifi.setIfAsked(this);
        HostDevice.boot(this);
        HostProcesses.boot(this);
        super.onCreate();
    }
}
