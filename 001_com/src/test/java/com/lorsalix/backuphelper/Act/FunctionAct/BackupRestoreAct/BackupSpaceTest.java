package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lorsalix.backuphelper.host.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowStatFs;

/** The harmless mistake a local backup checks for: an SD card too small for the data. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupSpaceTest {

    @Test
    public void backupToFullCardFailsEachItem() throws Exception {
        Screens s = new Screens();
        s.open(BackupRestoreAct.class);
        // A card of one 4 KB block.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1, 0, 0);
        s.click("Back up");
        s.click("btn_local");
        s.waitFor(SelectMachineAct.class, 3000);
        s.waitText("robolectric", 5000);
        s.click("robolectric");
        s.waitFor(ContentFilterAct.class, 3000);
        s.waitText("Contacts(2)", 5000);
        s.click("btn_select");
        s.click("checkbox_all");
        s.click("Contacts(2)");
        s.click("Music(1)");
        s.click("btn_ok");
        s.click("button");
        s.waitFor(OperationResultAct.class, 15000);
        String text = s.text();
        assertTrue(text, text.contains("0 items") && text.contains("Contacts\nFailed") && !text.contains("Succeeded"));
    }
}
