package com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

/**
 * The quick junk cleaner as a user runs it, on junk put on the SD card (Robolectric's external
 * storage): APKs at the card's root, a copy of an installed app's package (this app's own, as aapt
 * builds it in target/) and one no one can read, are both junk the quick scan selects.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CleanerJobsTest {

    @Test
    public void quickCleanDeletesApksAtTheCardRoot() throws Exception {
        File dup = new File(Environment.getExternalStorageDirectory(), "copy.apk");
        Files.copy(new File("target/resources.ap_").toPath(), dup.toPath());
        File unknown = junk("unknown.apk", 5000);

        ActivityController<CleanerMainAct> c = Robolectric.buildActivity(CleanerMainAct.class).setup();
        scanned();
        c.get().findViewById(R.id.clean_btn).performClick();
        for (int i = 0; i < 200 && (dup.exists() || unknown.exists()); i++) {
            pass(100);
        }
        assertFalse(dup.exists());
        assertFalse(unknown.exists());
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
