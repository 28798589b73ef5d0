package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.SettingAct.SettingAct;
import com.lorsalix.backuphelper.Act.SettingAct.SettingAutoBackupAct;
import com.lorsalix.backuphelper.Act.SettingAct.SettingBackupRestoreAct;
import com.lorsalix.backuphelper.Act.SettingAct.SettingOperationHistoryAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.host.Screens;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowStatFs;

/** The harmless mistake a local backup checks for (an SD card too small for the data), and the backup settings and cache. */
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
        BackupSteps.openLocalContent(s, "Contacts(2)");
        BackupSteps.backUp(s, "Contacts(2)", "Music(2)");
        String text = s.text();
        assertTrue(text, text.contains("0 items") && text.contains("Contacts\nFailed") && !text.contains("Succeeded"));
    }

    /** The backup settings store the user's switches, also those of automatic backup, and show the history. */
    @Test
    public void backupSettings() throws Exception {
        Screens s = new Screens();
        s.open(BackupRestoreAct.class);
        UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
        s.click("setting");
        s.waitFor(SettingBackupRestoreAct.class, 3000);
        boolean wifiOnly = usp.getOnlyWiFiBackupRestore();
        rowSwitch(s, "Back up and restore only on Wi-Fi").performClick();
        assertEquals(!wifiOnly, usp.getOnlyWiFiBackupRestore());
        s.click("Automatic backup");
        s.waitFor(SettingAutoBackupAct.class, 3000);
        int mask = usp.getAutoBackuTypeMask();
        rowSwitch(s, "Pictures").performClick();
        assertEquals(mask ^ Common.BAK_TYPE.MASK[Common.BAK_TYPE.PICTURE.toInteger()], usp.getAutoBackuTypeMask());
        s.back();
        s.waitFor(SettingBackupRestoreAct.class, 3000);
        s.click("Operation history");
        s.waitFor(SettingOperationHistoryAct.class, 3000);
    }

    /** Clearing the cache deletes the app's work files and keeps the backups and the history. */
    @Test
    public void clearCacheKeepsBackups() throws Exception {
        File export = new File(Common.FILE_ROOT + "DeviceCopy/2eXp0OrT2/Menu.xml");
        File backup = new File(Common.FILE_ROOT + "PFS/kept");
        File history = new File(Common.FILE_ROOT + "OperationHistory/kept");
        for (File f : new File[] { export, backup, history }) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        Screens s = new Screens();
        s.open(SettingAct.class);
        s.click("Clear cache");
        s.click("btn_ok");
        s.pass(500);
        assertFalse(new File(Common.FILE_ROOT + "DeviceCopy").exists());
        assertTrue(backup.exists() && history.exists());
    }

    /** The switch on the settings row with that name. */
    private static View rowSwitch(Screens s, String name) {
        ViewGroup grid = (ViewGroup) s.find("gridview");
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView tv = grid.getChildAt(i).findViewById(R.id.name);
            if (tv != null && name.contentEquals(tv.getText())) {
                return grid.getChildAt(i).findViewById(R.id.button);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
