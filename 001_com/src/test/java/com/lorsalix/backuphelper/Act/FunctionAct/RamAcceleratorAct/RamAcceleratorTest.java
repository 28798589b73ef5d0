package com.lorsalix.backuphelper.Act.FunctionAct.RamAcceleratorAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.DummyAct.CleanProcessDummyAct;
import com.lorsalix.backuphelper.Base.AppUtils.ProcessManagerEx;
import com.lorsalix.backuphelper.HostDevice;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.host.HostProcesses;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Memory release on the host's running processes (HostProcesses): the RAM accelerator screen and
 * the one-tap release of the home shortcut, and which processes they may kill.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RamAcceleratorTest {

    @Test
    public void accelerateKillsTheChosenBackgroundProcesses() throws Exception {
        run("com.example.game", "Game", false, 30 * 1024);
        run("com.example.mail", "Mail", false, 20 * 1024);
        run("com.example.maps", "Maps", false, 10 * 1024);
        RamAcceleratorMainAct act = Robolectric.buildActivity(RamAcceleratorMainAct.class).setup().get();
        TextView count = act.findViewById(R.id.process_count);
        ViewGroup list = act.findViewById(R.id.process_listview);
        assertTrue(until(() -> "3".contentEquals(count.getText()) && row(list, "Game") != null));

        // Every process starts selected, the largest first; the user keeps Game.
        row(list, "Game").findViewById(R.id.checkbox).performClick();
        act.findViewById(R.id.clean_btn).performClick();

        assertTrue(until(() -> !HostProcesses.running("com.example.mail") && act.isFinishing()));
        assertFalse(HostProcesses.running("com.example.maps"));
        assertTrue(HostProcesses.running("com.example.game"));
        Intent result = shadowOf(act).getNextStartedActivity();
        assertEquals(RamAccelerateFinishedAct.class.getName(), result.getComponent().getClassName());
        assertEquals("30.0MB", result.getStringExtra("freeMemSizeString"));
    }

    @Test
    public void oneTapReleaseStopsBackgroundAppsThenWaitsTenSeconds() throws Exception {
        run("com.example.video", "Video", true, 50 * 1024);
        run("com.example.mail", "Mail", false, 20 * 1024);
        Robolectric.buildActivity(CleanProcessDummyAct.class).setup();
        assertTrue(until(() -> ShadowToast.getTextOfLatestToast() != null));
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(c.getString(R.string.accr_text_toast, 1, 20), ShadowToast.getTextOfLatestToast());
        assertTrue(HostProcesses.running("com.example.video"));
        assertFalse(HostProcesses.running("com.example.mail"));

        // A second tap at once is refused.
        ShadowToast.reset();
        Robolectric.buildActivity(CleanProcessDummyAct.class).setup();
        assertTrue(until(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(c.getString(R.string.accr_text_toast_tip1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theListLeavesOutTheAppItselfAndLaunchersAndSplitsBySystemFlag() throws Exception {
        run("com.example.game", "Game", false, 30 * 1024);
        run("com.example.launcher", "Home", false, 10 * 1024);
        HostDevice.install("com.example.phone", "Phone", true, false);
        HostProcesses.start("com.example.phone", false, 5 * 1024);

        assertEquals(List.of("com.example.game:30.0MB", "com.example.phone:5.0MB"), names(ProcessManagerEx.PROCESS_ALL));
        assertEquals(List.of("com.example.game:30.0MB"), names(ProcessManagerEx.PROCESS_USER));
        assertEquals(List.of("com.example.phone:5.0MB"), names(ProcessManagerEx.PROCESS_SYSTEM));
    }

    private static List<String> names(int flag) {
        List<String> names = new ArrayList<>();
        for (ProcessManagerEx.ProcessInfo p : ProcessManagerEx.getInstance().getRunningProcess(flag, null)) {
            names.add(p.mPackageName + ":" + ProcessManagerEx.getInstance().getMemorySizeDesc(p.mMemoryUsage));
        }
        return names;
    }

    private static void run(String packageName, String label, boolean foreground, int pssKb) {
        HostDevice.install(packageName, label, false, false);
        HostProcesses.start(packageName, foreground, pssKb);
    }

    /** The list row showing that name, or null. */
    private static View row(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.name);
            if (tv != null && name.contentEquals(tv.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Lets the app's threads, the device and the main looper run until done() or 10 s. */
    private static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            HostDevice.sync();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }
}
