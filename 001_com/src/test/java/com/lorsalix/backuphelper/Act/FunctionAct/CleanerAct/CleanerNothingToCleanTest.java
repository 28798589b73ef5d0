package com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsalix.backuphelper.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The harmless mistake the quick cleaner checks for: "Clean" on a card with no junk (one JVM a test
 * class, so the app starts on a card of its own).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CleanerNothingToCleanTest {

    @Test
    public void cleanOnACleanCardSaysThereIsNothingToClean() throws Exception {
        File kept = CleanerJobsTest.junk("Music/song.mp3", 5000);
        ActivityController<CleanerMainAct> c = Robolectric.buildActivity(CleanerMainAct.class).setup();
        CleanerJobsTest.scanned();
        c.get().findViewById(R.id.clean_btn).performClick();
        CleanerJobsTest.pass(300);
        assertEquals(c.get().getString(R.string.widget_text_cleanup_no_data), ShadowToast.getTextOfLatestToast());
        assertTrue(kept.exists());
    }

}
