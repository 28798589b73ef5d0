package com.lorsalix.backuphelper.host;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for /proc on the device, as android-processes reads it: this machine's /proc lists no
 * Android app, so the running app processes are the host's (HostProcesses).
 */
@Implements(AndroidProcesses.class)
public class ShadowAndroidProcesses {

    @Implementation
    protected static List<AndroidAppProcess> getRunningAppProcesses() {
        return HostProcesses.appProcesses();
    }
}
