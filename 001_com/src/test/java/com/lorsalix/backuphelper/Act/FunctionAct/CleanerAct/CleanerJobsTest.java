package com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.MainAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CollectParam;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CollectResult;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.GarbageFileInfo;
import com.lorsalix.backuphelper.HostDevice;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.host.Screens;
import com.privetix.recycler.RecyclerViewWrapper;
import com.privetix.recycler.StickyHeadersRecyclerViewAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The quick junk cleaner as a user runs it, on junk put on the SD card (Robolectric's external
 * storage): APKs at the card's root, a copy of an installed app's package (this app's own, as aapt
 * builds it in target/), which the quick scan selects, and one no one can read, which it finds but
 * leaves unselected; then the hourly automatic check and its overlay.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CleanerJobsTest {

    @Test
    public void quickCleanDeletesTheCopyOfAnInstalledAppOnly() throws Exception {
        File dup = new File(Environment.getExternalStorageDirectory(), "copy.apk");
        Files.copy(new File("target/resources.ap_").toPath(), dup.toPath());
        File unknown = junk("unknown.apk", 5000);
        File kept = junk("notes.txt", 5000);

        ActivityController<CleanerMainAct> c = Robolectric.buildActivity(CleanerMainAct.class).setup();
        scanned();
        c.get().findViewById(R.id.clean_btn).performClick();
        for (int i = 0; i < 200 && dup.exists(); i++) {
            pass(100);
        }
        assertFalse(dup.exists());
        // A package no one can read is kept unless the user selects it, and the folder stays.
        assertTrue(unknown.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void quickCleanShowsTheFreedSizeOnItsResultPage() throws Exception {
        File dup = new File(Environment.getExternalStorageDirectory(), "copy2.apk");
        Files.copy(new File("target/resources.ap_").toPath(), dup.toPath());

        Screens s = new Screens();
        s.open(CleanerMainAct.class);
        String[] freed = CleanerMainAct.getCapacityValueAndUnit(s.current().getResources(), dup.length());
        s.waitText(s.current().getString(R.string.widget_text_clean_clear, freed[0] + freed[1]), 20000);
        s.click("clean_btn");
        Activity done = s.waitFor(CleanerFinishedAct.class, 20000);
        assertEquals(freed[0], ((TextView) done.findViewById(R.id.cleanup_finish_size_value_txtv)).getText().toString());
        assertEquals(freed[1], ((TextView) done.findViewById(R.id.cleanup_finish_size_units_txtv)).getText().toString());
    }

    @Test
    public void hourlyCheckOffersTheCleanupOnTheHomeScreenThenShowsWhatWasFreed() throws Exception {
        // A copy of an installed app's package, and 1 GB (a sparse file) in a package no one can
        // read: together enough for the check to offer a cleanup, which leaves the second alone.
        File dup = new File(Environment.getExternalStorageDirectory(), "copy.apk");
        Files.copy(new File("target/resources.ap_").toPath(), dup.toPath());
        File unknown = new File(Environment.getExternalStorageDirectory(), "big.apk");
        try (RandomAccessFile f = new RandomAccessFile(unknown, "rw")) {
            f.setLength(1L << 30);
        }
        Robolectric.buildActivity(MainAct.class).setup().pause().stop();
        home();

        // The hour passes: the repeating alarm the home screen set goes off (Robolectric runs a
        // wall-clock alarm only when told to).
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm hourly = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, hourly.getType());
        assertEquals(60 * 60 * 1000, hourly.getIntervalMs());
        alarms.fireAlarm(hourly);
        View offer = null;
        for (int i = 0; i < 200 && (offer = overlay(R.id.clearup_bt)) == null; i++) {
            pass(100);
        }
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(c.getString(R.string.autocleaner_scan_garbageinfo, "1.00GB"),
                ((TextView) offer.getRootView().findViewById(R.id.collect_garbage_size_tips)).getText().toString());

        long size = dup.length();
        offer.performClick();
        View done = null;
        for (int i = 0; i < 200 && (done = overlay(R.id.automatic_cleaner_finish_garbageinfo)) == null; i++) {
            pass(100);
        }
        assertFalse(dup.exists());
        assertTrue(unknown.exists());
        String[] freed = AutomaticCleanerReceiver.getCapacityValueAndUnit(c.getResources(), size);
        assertEquals(c.getString(R.string.autocleaner_cleanup_result, freed[0] + freed[1]), ((TextView) done).getText().toString());
        // The offer gave way to the result, which closes itself after 2 s.
        assertFalse(offer.isAttachedToWindow());
        pass(2500);
        assertFalse(done.isAttachedToWindow());
    }

    /** A quick scan given a folder to look into also scans that folder by the rules, which find its log. */
    @Test
    public void quickScanOfAGivenFolderFindsTheJunkInIt() throws Exception {
        File log = junk("game/debug.log", 3000);
        assertTrue(quickScan(log.getParent()).stream().anyMatch(g -> g.strPath.startsWith(log.getParent())));
    }

    /** The rules find a file in a folder named temp as junk. */
    @Test
    public void quickScanOfAGivenFolderFindsAFileInATempFolder() throws Exception {
        File part = junk("download/Temp/part.dat", 3000);
        assertTrue(quickScan(part.getParentFile().getParent()).stream().anyMatch(g -> g.strPath.startsWith(part.getParent())));
    }

    /** The junk that a quick scan given this one folder collects. */
    static ArrayListEx<GarbageFileInfo> quickScan(String folder) throws Exception {
        CollectResult res = new CollectResult();
        res.listGarbageFile = new ArrayListEx<>();
        CollectParam param = new CollectParam();
        param.nCollectMaxFileCount = -1;
        param.lCollectMaxFileSize = -1;
        ArrayListEx<String> paths = new ArrayListEx<>();
        paths.add(folder);
        assertTrue(AppMain.GetApplication().getLCC().getCleanDriver().BeginCollect(param, paths, FileGarbageCommon.SCAN_TYPE.QUICK, res));
        scanned();
        return res.listGarbageFile;
    }

    /** A sticky-header list whose scroll listener was cleared (null) still lays out and scrolls. */
    @Test
    public void listWithItsScrollListenerClearedStillScrolls() {
        RecyclerViewWrapper list = new RecyclerViewWrapper(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(new StickyHeadersRecyclerViewAdapter<RecyclerView.ViewHolder>() {
            @Override public int getItemCount() { return 3; }
            @Override protected RecyclerView.ViewHolder onCreateBodyViewHolder(ViewGroup parent, int viewType) { return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {}; }
            @Override protected void onBindBodyViewHolder(RecyclerView.ViewHolder holder, int position) {}
            @Override public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) { return null; }
            @Override public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {}
        });
        list.setOnScrollListener((RecyclerViewWrapper.OnScrollListener) null);
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);
        assertEquals(3, list.getChildCount());
    }

    /** The user is on the home screen: the launcher's process is in the foreground, the app's not. */
    private static void home() {
        Context c = RuntimeEnvironment.getApplication();
        HostDevice.install("com.example.launcher", "Launcher", true, false);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.launcher";
        ri.activityInfo.name = "com.example.launcher.Home";
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), ri);
        ActivityManager.RunningAppProcessInfo launcher = new ActivityManager.RunningAppProcessInfo("com.example.launcher", 3000, new String[] {"com.example.launcher"});
        launcher.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(c.getPackageName(), android.os.Process.myPid(), new String[] {c.getPackageName()});
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(java.util.Arrays.asList(launcher, app));
    }

    /** The view with that id on a window the app shows over the screen, or null. */
    private static View overlay(int id) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.isAttachedToWindow() && v.findViewById(id) != null) {
                return v.findViewById(id);
            }
        }
        return null;
    }

    static void scanned() throws Exception {
        for (int i = 0; i < 100 && AppMain.GetApplication().getLCC().getCleanDriver().IsCollecting(); i++) {
            pass(100);
        }
        // The screen then sorts what was found on a task of its own.
        pass(2500);
    }

    static File junk(String path, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    static void pass(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
