package com.lorsalix.backuphelper.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Process;

import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.lorsalix.backuphelper.Base.AppUtils.ProcessManagerEx;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's running app processes as the host keeps them, for the two places the app reads them:
 * Android's ActivityManager (Robolectric's: running app processes, each one's memory through
 * HostActivityManager, and the device's memory figures from this machine's /proc/meminfo) and the
 * /proc listing that android-processes reads (ShadowAndroidProcesses). The app's own process runs
 * from the start; -Ddevice.processes=PKG[:fg],... starts more (for the start; the packages must be
 * installed, see HostDevice). A process ends when its package is killed (killBackgroundProcesses)
 * or force-stopped through the root shell (am's "stopped", which HostDevice applies).
 */
public class HostProcesses {

    private static class Proc {
        String name;
        int pid;
        int uid;
        boolean foreground;
        int pssKb;
    }

    private static final List<Proc> s_procs = new ArrayList<>();
    private static Context s_context;
    private static int s_nextPid;

    /** A fresh device: only the app's own process runs, then those of -Ddevice.processes. */
    public static synchronized void boot(Context context) {
        s_context = context;
        s_procs.clear();
        s_nextPid = 2000;
        add(context.getPackageName(), Process.myPid(), true, 40 * 1024);
        for (String one : System.getProperty("device.processes", "").split(",")) {
            if (!one.isEmpty()) {
                start(one.split(":")[0], one.endsWith(":fg"), 30 * 1024);
            }
        }
        publish();
        // A new app process: the app's process helper starts again with this application.
        try {
            java.lang.reflect.Field f = ProcessManagerEx.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a process of an installed package, using pssKb of memory. */
    public static synchronized void start(String name, boolean foreground, int pssKb) {
        add(name, s_nextPid++, foreground, pssKb);
        publish();
    }

    /** Ends every process of the package. */
    public static synchronized void stop(String packageName) {
        s_procs.removeIf(p -> p.name.split(":")[0].equals(packageName));
        publish();
    }

    public static synchronized boolean running(String packageName) {
        for (Proc p : s_procs) {
            if (p.name.split(":")[0].equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /** The processes as android-processes lists them from /proc. */
    static synchronized List<AndroidAppProcess> appProcesses() {
        List<AndroidAppProcess> list = new ArrayList<>();
        for (Proc p : s_procs) {
            // The library's own parcel form: name, pid, foreground, uid.
            Parcel parcel = Parcel.obtain();
            parcel.writeString(p.name);
            parcel.writeInt(p.pid);
            parcel.writeByte((byte) (p.foreground ? 1 : 0));
            parcel.writeInt(p.uid);
            parcel.setDataPosition(0);
            list.add(AndroidAppProcess.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
        return list;
    }

    /** The proportional set size of a running process in kB, 0 for no such process. */
    static synchronized int pss(int pid) {
        for (Proc p : s_procs) {
            if (p.pid == pid) {
                return p.pssKb;
            }
        }
        return 0;
    }

    private static void add(String name, int pid, boolean foreground, int pssKb) {
        Proc p = new Proc();
        p.name = name;
        p.pid = pid;
        p.foreground = foreground;
        p.pssKb = pssKb;
        try {
            p.uid = s_context.getPackageManager().getApplicationInfo(name.split(":")[0], 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            p.uid = Process.myUid();
        }
        s_procs.add(p);
    }

    /** Hands the list and the machine's memory figures to Robolectric's activity manager. */
    private static void publish() {
        List<ActivityManager.RunningAppProcessInfo> infos = new ArrayList<>();
        for (Proc p : s_procs) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(p.name, p.pid, new String[] {p.name.split(":")[0]});
            info.uid = p.uid;
            info.importance = p.pid == Process.myPid() ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    : p.foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                    : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            infos.add(info);
        }
        ActivityManager am = (ActivityManager) s_context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(infos);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = meminfo("MemTotal") * 1024;
        mi.availMem = meminfo("MemAvailable") * 1024;
        mi.threshold = mi.totalMem / 10;
        mi.lowMemory = mi.availMem < mi.threshold;
        shadowOf(am).setMemoryInfo(mi);
    }

    /** One figure of /proc/meminfo, in kB. */
    private static long meminfo(String key) {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
                String[] w = line.split("\\s+");
                if (w[0].equals(key + ":")) {
                    return Long.parseLong(w[1]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }
}
