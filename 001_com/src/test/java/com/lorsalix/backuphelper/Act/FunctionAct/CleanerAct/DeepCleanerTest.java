package com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct;

import static com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct.CleanerJobsTest.junk;
import static com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct.CleanerJobsTest.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.MainAct;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgr;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgrAssistant;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Executor.BarrierExecutor;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SimpleClnService;
import com.lorsalix.backuphelper.Cleaner.UI.Activity.ClnDeepActivity;
import com.lorsalix.backuphelper.Cleaner.UI.Activity.ClnStandardActivity;
import com.lorsalix.backuphelper.HostDevice;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.host.Screens;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The deep cleaner as a user runs it, on junk of each kind its rules name put on the SD card: the
 * cache of an installed app, a log, a temporary file, a big file and an empty folder; a photo in
 * DCIM (white list) and a song stay. A tall screen shows every junk class at once. Then the
 * screens of the new cleaner framework, opened by intent.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w400dp-h2000dp")
public class DeepCleanerTest {

    @Test
    public void deepCleanDeletesTheChosenJunkThenTheCleanerSaysItIsDone() throws Exception {
        HostDevice.install("com.example.game", "Game", false, false);
        File[] junk = {
            junk("Android/data/com.example.game/cache/img.dat", 4000),
            junk("game/debug.log", 3000),
            junk("download/upload.qtmp", 2000),
            junk("Movies/big.mkv", 11 * 1024 * 1024),
            new File(Environment.getExternalStorageDirectory(), "EmptyDir"),
        };
        junk[4].mkdirs();
        File photo = junk("DCIM/Cache/photo.jpg", 5000);
        File song = junk("Music/song.mp3", 5000);

        ActivityController<DeepCleanerAct> c = Robolectric.buildActivity(DeepCleanerAct.class).setup();
        CleanerJobsTest.scanned();
        // Found junk starts unselected ("check before deleting"); the user selects each class.
        View root = c.get().getWindow().getDecorView();
        selectClasses(root);
        pass(300);
        c.get().findViewById(R.id.clean_btn).performClick();
        for (int i = 0; i < 100 && !c.get().isFinishing(); i++) {
            pass(100);
        }

        for (File f : junk) {
            assertFalse(f.getPath(), f.exists());
        }
        assertTrue(photo.exists());
        assertTrue(song.exists());
        Intent finished = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(CleanerFinishedAct.class.getName(), finished.getComponent().getClassName());
        assertEquals(11 * 1024 * 1024 + 9000, finished.getLongExtra("_size", 0));

        // All that was found is gone: within a minute the cleaner item opens the "already cleaned" page.
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        GridView gv = main.findViewById(R.id.content_abs_view);
        gv.getChildAt(1).findViewById(R.id.button).performClick();
        assertEquals(main.getString(R.string.item_main_cleanup), ((TextView) gv.getChildAt(1).findViewById(R.id.button)).getText().toString());
        assertEquals(CleanerContinuousFinishedAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deepCleanCountsEachApkAtTheCardsRootOnce() throws Exception {
        File[] apks = {new File(Environment.getExternalStorageDirectory(), "a.apk"), new File(Environment.getExternalStorageDirectory(), "b.apk")};
        for (File f : apks) {
            Files.copy(new File("target/resources.ap_").toPath(), f.toPath());
        }
        long size = apks[0].length() + apks[1].length();

        // Copies of an installed app's package start selected: the button offers them at once.
        Screens s = new Screens();
        s.open(DeepCleanerAct.class);
        String[] offered = CleanerMainAct.getCapacityValueAndUnit(s.current().getResources(), size);
        s.waitText(s.current().getString(R.string.widget_text_clean_clear, offered[0] + offered[1]), 20000);
        s.click("clean_btn");
        Activity done = s.waitFor(CleanerFinishedAct.class, 20000);

        assertFalse(apks[0].exists() || apks[1].exists());
        assertEquals(size, done.getIntent().getLongExtra("_size", 0));
    }

    @Test
    public void cleanerFrameworkScreensOpenWithTheirJunkClasses() throws Exception {
        // The new cleaner is off in this build (Debug.bEnableCleaner); on, its manager is bound
        // first, as its standard screen's presenter starts it.
        Debug.bEnableCleaner = true;
        try {
            ClnMgrAssistant.initialize(RuntimeEnvironment.getApplication());
            // Bound, and its scanner made on the service's own thread (a user opens the screen later).
            for (int i = 0; i < 100 && !(ClnMgrAssistant.isInitialized() && ClnMgrAssistant.getClnMgr().getScanner() != null); i++) {
                pass(50);
            }
            Screens s = new Screens();
            s.open(ClnStandardActivity.class);
            for (int name : new int[] {R.string.widget_text_clean_cache, R.string.widget_text_clean_residual,
                    R.string.widget_text_clean_ad, R.string.widget_text_clean_apk, R.string.widget_text_clean_other}) {
                s.waitText(s.current().getString(name), 5000);
            }
            s.open(ClnDeepActivity.class);
            s.pass(500);
            ViewGroup content = s.current().findViewById(R.id.content);
            assertTrue(content.getChildCount() > 0);
        } finally {
            Debug.bEnableCleaner = false;
        }
    }

    @Test
    public void cleanerServiceDestroysItsManagerAndEndsItsThreadWhenDestroyed() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<SimpleClnService> c = Robolectric.buildService(SimpleClnService.class).create();
        ClnMgr mgr = (ClnMgr) c.get().onBind(new Intent());
        Thread thread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().equals("Cleaner-Service")).findFirst().get();
        c.destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(mgr.isDestroyed());
    }

    /** Cleaner work paused and then cancelled leaves no work thread waiting: a new run's work runs. */
    @Test
    public void workRunsWhenTheBarrierOpensAgainAfterAPauseAndACancel() throws Exception {
        BarrierExecutor executor = new BarrierExecutor(1);
        executor.openBarrier(0);
        executor.pause();
        executor.putMaybeWaitingIfNeed(() -> { });
        // The work thread takes the task and waits in the pause.
        Thread.sleep(200);
        executor.cancel();
        CountDownLatch ran = new CountDownLatch(1);
        executor.openBarrier(0);
        executor.putMaybeWaitingIfNeed(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    /** Ticks the box of every junk class. */
    private static void selectClasses(View v) {
        if (v.getId() == R.id.clean_class_checkbox && v.isShown()) {
            v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                selectClasses(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
