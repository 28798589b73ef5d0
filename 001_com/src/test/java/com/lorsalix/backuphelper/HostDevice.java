package com.lorsalix.backuphelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.lorsalix.backuphelper.Base.AppUtils.PackageManagerEx;
import com.lorsalix.backuphelper.host.HostProcesses;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's package service as the host keeps it: the installed packages are Robolectric's
 * package manager, and the same list is DEVICE_DIR/packages ("name location system" a line), which
 * the root tools of stubs/bin (su, pm, am, app_process) read and change. What they change they note
 * in DEVICE_DIR/events; sync() applies it to the package manager and broadcasts it as Android does
 * (PACKAGE_ADDED, PACKAGE_REPLACED, PACKAGE_REMOVED). A system app whose file was removed through
 * the root shell is gone too. DEVICE_DIR is ${TMPDIR:-/tmp}/device-PID, PID this JVM's, as su
 * works it out from its caller.
 */
public class HostDevice {

    private static File s_dir;
    private static final Map<String, File> s_systemFiles = new HashMap<>();
    private static int s_logLines = 0;
    /** How much of DEVICE_DIR/events sync() has applied: the tools only append to it. */
    private static int s_eventsRead = 0;

    public static File dir() {
        if (s_dir == null) {
            String tmp = System.getenv("TMPDIR");
            s_dir = new File(tmp != null && !tmp.isEmpty() ? tmp : "/tmp", "device-" + ProcessHandle.current().pid());
        }
        return s_dir;
    }

    /** Starts the device for the app: a fresh state, the packages installed so far, the watcher. */
    static void boot(Application app) {
        File dir = dir();
        dir.mkdirs();
        for (String name : new String[] {"packages", "events", "log"}) {
            new File(dir, name).delete();
        }
        s_systemFiles.clear();
        s_logLines = 0;
        s_eventsRead = 0;
        for (PackageInfo pi : app.getPackageManager().getInstalledPackages(0)) {
            write(pi.packageName + " 1 " + (isSystem(pi) ? 1 : 0));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir)));
        // A device always has a home screen app.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher3";
        home.activityInfo.name = "com.android.launcher3.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // Its Settings app has the usage access page (Android 5 and later).
        ResolveInfo usage = new ResolveInfo();
        usage.activityInfo = new ActivityInfo();
        usage.activityInfo.packageName = "com.android.settings";
        usage.activityInfo.name = "com.android.settings.Settings$UsageAccessSettingsActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), usage);
        // The device's id (anti-theft knows a phone by it), its GPS fix and its alarm sound, a
        // file its player opens.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.3975);
        fix.setLatitude(39.9087);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // -Ddevice.apps=PKG:LABEL[:system][:sd],... installs those apps as well (for the start).
        for (String one : System.getProperty("device.apps", "").split(",")) {
            String[] w = one.split(":");
            if (w.length >= 2) {
                String more = one.substring(w[0].length() + w[1].length() + 1);
                install(w[0], w[1], more.contains(":system"), more.contains(":sd"));
            }
        }
        // A new app process: the app's package manager helper starts again with this application.
        try {
            java.lang.reflect.Field f = PackageManagerEx.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The manifest's package receiver, with its data scheme (Robolectric registers manifest
        // receivers with their actions only, which match no intent that carries data).
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction("com.lorsalix.backuphelper.ACTION_INSTALL_PACKAGE_ERROR");
        filter.addDataScheme("package");
        app.registerReceiver(new PackageManagerEx.PackageChangedReceiver(), filter);
        final Handler main = new Handler(Looper.getMainLooper());
        Thread watcher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                if (new File(dir, "events").exists() || new File(dir, "log").length() > 0) {
                    main.post(HostDevice::sync);
                }
            }
        }, "HostDevice");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Installs a package on the device, as a user or system app, on internal storage or the SD card. */
    public static PackageInfo install(String packageName, String label, boolean system, boolean external) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.versionName = "1.0";
        pi.versionCode = 1;
        // Declared installLocation="auto", so the user may move it.
        pi.installLocation = PackageInfo.INSTALL_LOCATION_AUTO;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.flags = (system ? ApplicationInfo.FLAG_SYSTEM : 0) | (external ? ApplicationInfo.FLAG_EXTERNAL_STORAGE : 0);
        File apk = new File(dir(), (system ? "system/app/" : "data/app/") + packageName + ".apk");
        apk.getParentFile().mkdirs();
        try {
            apk.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pi.applicationInfo.sourceDir = apk.getPath();
        pi.applicationInfo.publicSourceDir = apk.getPath();
        if (system) {
            s_systemFiles.put(packageName, apk);
        }
        shadowOf(pm()).installPackage(pi);
        write(packageName + " " + (external ? 2 : 1) + " " + (system ? 1 : 0));
        return pi;
    }

    /** Applies what the root tools did to the package manager, and broadcasts it. */
    public static synchronized void sync() {
        // The file stays where the tools append to it: one taken away (renamed, deleted) while a
        // tool has it open but has not yet written loses that tool's line. The lines read are
        // the whole ones after those applied before.
        try {
            byte[] events = Files.readAllBytes(new File(dir(), "events").toPath());
            int end = events.length;
            while (end > s_eventsRead && events[end - 1] != '\n') {
                end--;
            }
            if (end > s_eventsRead) {
                String lines = new String(events, s_eventsRead, end - s_eventsRead, StandardCharsets.UTF_8);
                s_eventsRead = end;
                for (String line : lines.split("\n")) {
                    apply(line.split(" "));
                }
            }
        } catch (NoSuchFileException e) {
            // No events yet.
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<String, File> e : new HashMap<>(s_systemFiles).entrySet()) {
            if (!e.getValue().exists()) {
                s_systemFiles.remove(e.getKey());
                shadowOf(pm()).removePackage(e.getKey());
                broadcast(Intent.ACTION_PACKAGE_REMOVED, e.getKey());
            }
        }
        try {
            List<String> log = Files.readAllLines(new File(dir(), "log").toPath(), StandardCharsets.UTF_8);
            for (; s_logLines < log.size(); s_logLines++) {
                System.out.println("[device] " + log.get(s_logLines));
            }
        } catch (IOException e) {
            // No log yet.
        }
    }

    private static void apply(String[] w) {
        switch (w[0]) {
            case "removed":
                shadowOf(pm()).removePackage(w[1]);
                broadcast(Intent.ACTION_PACKAGE_REMOVED, w[1]);
                break;
            case "added": {
                boolean replaced = installed(w[1]) != null;
                PackageInfo pi = pm().getPackageArchiveInfo(w[2], 0);
                pi.applicationInfo.sourceDir = w[2];
                pi.applicationInfo.publicSourceDir = w[2];
                shadowOf(pm()).installPackage(pi);
                broadcast(replaced ? Intent.ACTION_PACKAGE_REPLACED : Intent.ACTION_PACKAGE_ADDED, w[1]);
                break;
            }
            case "moved": {
                PackageInfo pi = installed(w[1]);
                if (w[2].equals("2")) {
                    pi.applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
                } else {
                    pi.applicationInfo.flags &= ~ApplicationInfo.FLAG_EXTERNAL_STORAGE;
                }
                shadowOf(pm()).installPackage(pi);
                break;
            }
            case "stopped":
                HostProcesses.stop(w[1]);
                break;
            default:
                break;
        }
    }

    private static PackageInfo installed(String packageName) {
        try {
            return pm().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void broadcast(String action, String packageName) {
        AppStart.app().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                delete(c);
            }
        }
        f.delete();
    }

    private static boolean isSystem(PackageInfo pi) {
        return pi.applicationInfo != null && (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private static PackageManager pm() {
        return AppStart.app().getPackageManager();
    }

    private static void write(String line) {
        try (FileWriter w = new FileWriter(new File(dir(), "packages"), true)) {
            w.write(line + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
