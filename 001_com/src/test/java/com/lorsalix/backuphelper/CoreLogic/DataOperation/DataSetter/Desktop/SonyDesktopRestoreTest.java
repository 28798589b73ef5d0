package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl.RomSonySet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Restore of desktop items into the launcher's desktop.xml.
@RunWith(RobolectricTestRunner.class)
public class SonyDesktopRestoreTest {

    // A desktop item of com.example.notes on screen 0, row 0, at that column.
    private static String notesAt(int cellX) {
        return "<com.sonyericsson.storage.externalfactories.ValueObject version=\"1\">"
                + "<com.sonyericsson.home.layer.desktop.DesktopItem version=\"1\">"
                + "<com.sonyericsson.home.layer.desktop.DesktopRect spanx=\"1\" spany=\"1\" cellx=\"" + cellX + "\" celly=\"0\" pane=\"0\" version=\"1\"/>"
                + "<com.sonyericsson.home.data.ActivityInfo name=\"Main\" packagename=\"com.example.notes\" version=\"1\"/>"
                + "</com.sonyericsson.home.layer.desktop.DesktopItem></com.sonyericsson.storage.externalfactories.ValueObject>";
    }

    @Test
    public void restoredAppReplacesBothOfItsAdjacentCopies() throws Exception {
        File desktop = new File(Common.LAUNCHER_DB + "files/desktop.xml");
        desktop.getParentFile().mkdirs();
        Files.write(desktop.toPath(), ("<java.util.ArrayList>" + notesAt(0) + notesAt(1) + "</java.util.ArrayList>").getBytes(StandardCharsets.UTF_8));
        DesktopCommon.DesktopAppInfo app = new DesktopCommon.DesktopAppInfo();
        app.strPkgName = "com.example.notes";
        app.strActivityName = "Main";
        app.nCellX = 2;
        new RomSonySet(RuntimeEnvironment.getApplication(), new ArrayList<>(Collections.singletonList(app)), new ArrayList<>())
                .Restore("", 4, 4, new int[] { 0 }, new ArrayList<>());

        // One copy, at the backup's place.
        String xml = new String(Files.readAllBytes(desktop.toPath()), StandardCharsets.UTF_8);
        assertEquals(xml, 1, xml.split("packagename=\"com.example.notes\"", -1).length - 1);
        assertTrue(xml, xml.contains("cellx=\"2\""));
    }
}
