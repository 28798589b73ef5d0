package com.lorsalix.backuphelper.Act.TestAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.DebugAct.DebugActTest;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.ProgressBar.UIWCircleProgressBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

/**
 * The widget test screens, which nothing in the app opens: started by intent as a developer does.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TestActTest {

    @Test
    public void progressBarScreensOpenInTurnAndTheCircleMoves() {
        ActivityController<MainTestAct> main = Robolectric.buildActivity(MainTestAct.class).setup();
        // Only the progress bar entry has a screen.
        DebugActTest.find(main.get(), "Push button").performClick();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        DebugActTest.find(main.get(), "Progress bar").performClick();
        ActivityController<T1ProgressBarAct> t1 = DebugActTest.open(main.get(), T1ProgressBarAct.class);
        DebugActTest.find(t1.get(), "Progress circle").performClick();
        ActivityController<T2ProgressBarStaticCircleAct> t2 = DebugActTest.open(t1.get(), T2ProgressBarStaticCircleAct.class);

        // One step each 100 ms, the first as it comes to the front.
        UIWCircleProgressBar bar = (UIWCircleProgressBar) t2.get().findViewById(R.id.progressbar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
        assertEquals(10, bar.getProgress());
        // Paused, it stands still.
        t2.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(10, bar.getProgress());
    }

    @Test
    public void appManagerOpensWithoutItsTestPackages() {
        ActivityController<AppManagerAct> act = Robolectric.buildActivity(AppManagerAct.class, new Intent()).setup();
        act.get().findViewById(R.id.install).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // No test apk on the SD card: nothing installed, nothing reported.
        assertEquals(0, ((ProgressBar) act.get().findViewById(R.id.progressbar)).getProgress());
        assertEquals("", ((TextView) act.get().findViewById(R.id.progressText)).getText().toString());
    }
}
