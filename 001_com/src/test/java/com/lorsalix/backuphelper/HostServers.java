package com.lorsalix.backuphelper;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.lorsalix.backuphelper.Base.Algo.AlgoConv;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.stubs.servers.ObjectStore;
import com.lorsalix.stubs.servers.Servers;
import com.lorsalix.stubs.servers.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of the start with its servers: with -Dservers (README's start), HostApp starts
 * the stand-ins of stubs/servers in the app's own JVM before the app boots, on their usual ports,
 * the object store on 9000 (a temporary folder), and the self-update stand-in on 8080 with a
 * release one version newer than the app and a resource list (Desc.zip) with one module.
 */
public class HostServers {

    private static boolean s_bStarted;

    /** The resource module the update stand-in lists in its Desc.zip. */
    public static final String RES_MODEL = "rules";
    public static final String RES_FILE = "rules_1.dat";
    public static final byte[] RES_DATA = "rule set 1\n".getBytes(java.nio.charset.StandardCharsets.UTF_8);

    static void startIfAsked(Context context) {
        if (System.getProperty("servers") == null || s_bStarted) {
            return;
        }
        try {
            Servers.start();
            ObjectStore.start(Files.createTempDirectory("oss").toFile(), ObjectStore.PORT);
            File dir = Files.createTempDirectory("update").toFile();
            publishNewer(context, dir);
            UpdateServer.publishResource(dir, RES_MODEL, RES_FILE, RES_DATA);
            new UpdateServer(dir).start(8080);
            // The app asks the list server for no resource address; the device's setting points at it.
            context.getSharedPreferences("sp_user", Context.MODE_PRIVATE).edit()
                    .putString("ResUpdateAddr", Servers.UPDATE_URL + "resource/").commit();
            s_bStarted = true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For a test: the stand-ins on free ports (the usual ones may be held by another JVM) with
     * the self-update stand-in serving a release one version newer, and the app pointed at them
     * once its own list-server update at boot is over. stop() ends them.
     */
    public static UpdateServer startOnFreePorts(Context context) throws Exception {
        File dir = Files.createTempDirectory("update").toFile();
        publishNewer(context, dir);
        UpdateServer.publishResource(dir, RES_MODEL, RES_FILE, RES_DATA);
        UpdateServer update = new UpdateServer(dir);
        update.start(0);
        Servers.start(0, 0, 0, 0, 0, 0, update.getUrl());
        s_update = update;
        // The boot's update waits on the host's clock, which only the main looper moves on.
        java.util.concurrent.FutureTask<Object> boot = new java.util.concurrent.FutureTask<>(
                () -> AppMain.GetApplication().getLCC().GetNetworkDv().getAccSvrAddr());
        new Thread(boot).start();
        waitFor(boot::isDone);
        UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
        usp.setListSvrAddr("127.0.0.1:" + Servers.getPort("ListSvr"));
        usp.setAccSvrAddr("127.0.0.1:" + Servers.getPort("AccSvr"));
        usp.setLogicAddr("127.0.0.1:" + Servers.getPort("LogicSvr"));
        usp.setUBSSvrAddr("127.0.0.1:" + Servers.getPort("UBSSvr"));
        usp.setStatSvrAddr("127.0.0.1:" + Servers.getPort("StatSvr"));
        usp.setTimeSvrAddr("127.0.0.1:" + Servers.getPort("TimeSvr"));
        usp.setUpdateSvrAddr(update.getUrl());
        usp.setResUpdateAddr(update.getUrl() + "resource/");
        return update;
    }

    /**
     * For a cloud test, before the app boots: the stand-ins and the object store on free ports,
     * with HostApp told where (`listsvr`, `cloudsvr`). Returns the store's folder; stopCloud()
     * ends them.
     */
    public static File startCloudOnFreePorts() throws Exception {
        Servers.start(0, 0, 0, 0, 0, 0, Servers.UPDATE_URL);
        File oss = Files.createTempDirectory("oss").toFile();
        ObjectStore.start(oss, 0);
        System.setProperty("listsvr", "127.0.0.1:" + Servers.getPort("ListSvr"));
        System.setProperty("cloudsvr", "http://127.0.0.1:" + ObjectStore.getPort());
        return oss;
    }

    public static void stopCloud() {
        ObjectStore.stop();
        Servers.stop();
    }

    public static void stop() {
        Servers.stop();
        if (s_update != null) {
            s_update.stop();
        }
        s_update = null;
    }

    private static UpdateServer s_update;

    /** Lets ms of real time pass for the app's threads, and as much for its main looper. */
    public static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Lets the app's threads and its main looper run (the host's clock moves with the looper)
     * until done holds; false after 20 s of real time.
     */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }

    /** Writes into dir a release one version above the installed one, signed as it is. */
    public static String publishNewer(Context context, File dir) throws Exception {
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // The certificate's MD5 as CheckUpdateThread makes it.
        byte[] cert = Util.getCertificateInfo(context);
        AlgoMD5 md5 = new AlgoMD5();
        md5.reset();
        md5.update(cert, 0, cert.length);
        return UpdateServer.publish(dir, pi.versionCode + 1, pi.versionName + ".1", pi.versionCode, pi.versionName,
                AlgoConv.bytes2HexString(md5.getResult()), "fixes");
    }
}
