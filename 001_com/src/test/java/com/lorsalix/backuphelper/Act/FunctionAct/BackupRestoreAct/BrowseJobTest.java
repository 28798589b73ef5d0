package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.lorsalix.backuphelper.HostDevice;
import com.lorsalix.backuphelper.Midware.AVBrowser.Act.AVListAct;
import com.lorsalix.backuphelper.Midware.AppBrowser.Act.AppListAct;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.ContactBroswerAct;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Act.ImageListAct;
import com.lorsalix.backuphelper.host.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** Jobs 13 and 14: browse local backups and the items in them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseJobTest {

    @Test
    public void browseLocalBackup() throws Exception {
        Screens s = new Screens();
        s.open(BackupRestoreAct.class);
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
        s.click("Messages(2)");
        s.click("btn_ok");
        s.click("button");
        s.waitFor(OperationResultAct.class, 15000);
        s.back();
        s.waitFor(BackupRestoreAct.class, 3000);
        s.pass(300);

        s.click("My backups");
        s.click("btn_local");
        s.waitFor(SelectMachineAct.class, 3000);
        s.waitText("1 backups", 5000);
        s.click("robolectric");
        s.waitFor(SelectSnapshotAct.class, 3000);
        s.waitText("files", 5000);
        ((ViewGroup) s.find("gridview")).getChildAt(0).performClick();
        s.waitFor(ContentFilterAct.class, 3000);
        // What the snapshot holds: the contacts and messages backed up, nothing else.
        s.waitText("Contacts(2)", 8000);
        assertTrue(s.text(), s.text().contains("Local backups") && s.text().contains("Messages(2)") && s.text().contains("Call history(0)"));
        s.click("Contacts(2)");
        s.waitFor(ContactBroswerAct.class, 5000);
        s.waitText("Alice Example", 3000);
        assertTrue(s.text(), s.text().contains("Bob Example"));
    }

    /** Job 14's other browsers: the phone's apps, and the songs, videos and pictures of a local backup. */
    @Test
    public void mediaAndAppBrowsers() throws Exception {
        Screens s = new Screens();
        s.open(BackupRestoreAct.class);
        HostDevice.install("com.example.notes", "Notes", false, false);
        HostDevice.install("com.example.clock", "Clock", false, false);
        s.click("Back up");
        s.click("btn_local");
        s.waitFor(SelectMachineAct.class, 3000);
        s.waitText("robolectric", 5000);
        s.click("robolectric");
        s.waitFor(ContentFilterAct.class, 3000);
        s.waitText("Apps(2)", 8000);
        s.click("Apps(2)");
        s.waitFor(AppListAct.class, 5000);
        s.waitText("Notes", 5000);
        assertTrue(s.text(), s.text().contains("Clock"));
        s.back();
        s.waitFor(ContentFilterAct.class, 3000);
        s.click("btn_select");
        s.click("checkbox_all");
        s.click("Pictures(2)");
        s.click("Music(2)");
        s.click("Videos(2)");
        s.click("btn_ok");
        s.click("button");
        s.waitFor(OperationResultAct.class, 20000);
        assertTrue(s.text(), s.text().contains("Videos\nSucceeded") && !s.text().contains("Failed"));
        s.back();
        s.waitFor(BackupRestoreAct.class, 3000);
        s.pass(300);

        s.click("My backups");
        s.click("btn_local");
        s.waitFor(SelectMachineAct.class, 3000);
        s.waitText("1 backups", 5000);
        s.click("robolectric");
        s.waitFor(SelectSnapshotAct.class, 3000);
        s.waitText("files", 5000);
        ((ViewGroup) s.find("gridview")).getChildAt(0).performClick();
        s.waitFor(ContentFilterAct.class, 3000);
        s.waitText("Music(2)", 8000);
        s.click("Music(2)");
        s.waitFor(AVListAct.class, 5000);
        s.waitText("song.mp3", 5000);
        assertTrue(s.text(), s.text().contains("tune.mp3"));
        s.back();
        s.waitFor(ContentFilterAct.class, 3000);
        s.click("Videos(2)");
        s.waitFor(AVListAct.class, 5000);
        s.waitText("clip.mp4", 5000);
        assertTrue(s.text(), s.text().contains("walk.mp4"));
        s.back();
        s.waitFor(ContentFilterAct.class, 3000);
        s.click("Pictures(2)");
        s.waitFor(ImageListAct.class, 5000);
        s.pass(500);
        assertEquals(2, ((ViewGroup) s.find("gridview")).getChildCount());
        // Leaving the snapshot lets go of the backup.
        s.back();
        s.waitFor(ContentFilterAct.class, 3000);
        s.back();
        s.waitFor(SelectSnapshotAct.class, 5000);
    }
}
