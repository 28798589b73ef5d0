package com.lorsalix.backuphelper.Act.DebugAct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.CloudStorage.ASCloudStorage;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.CSObject;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.HostServers;
import com.lorsalix.stubs.servers.Servers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The developer screens that work on the cloud storage, against the object store and UBS
 * stand-ins: the on-device unit tests, run from their screen as a user runs them (UnitTest's group,
 * cloud metadata, its lines shown in the log grid), and the backup-data check's two uploads.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h1600dp")
public class DebugCloudTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        HostServers.startCloudOnFreePorts();
    }

    @AfterClass
    public static void stopStandIns() {
        HostServers.stopCloud();
    }

    @Before
    public void pointAtUbs() {
        ANAddress addr = new ANAddress();
        addr.fromString("127.0.0.1:" + Servers.getPort("UBSSvr"));
        SignatureMgr.getInstance().setUBSSvrAddr(addr);
    }

    @Test
    public void unitTestsRunAndShowTheirResults() throws Exception {
        ActivityController<DebugTestCaseAct> act = Robolectric.buildActivity(DebugTestCaseAct.class).setup();
        act.get().findViewById(R.id.buttonfast).performClick();
        List<String> lines = lines(act.get(), 200);
        for (int t = 0; t < 100 && lines.size() < 2; t += 1) {
            lines = lines(act.get(), 100);
        }
        assertEquals("CSMetadata test begin", lines.get(0));
        // Iteration 0 put the folder metadata (0,0) and read it back equal.
        assertEquals("0=(0,0)(0,0", lines.get(1));

        // One run a screen: a second press only says it is running.
        act.get().findViewById(R.id.button).performClick();
        assertEquals(act.get().getString(R.string.sysnotify_cmn_executing), ShadowToast.getTextOfLatestToast());
        act.pause().stop().destroy();
    }

    @Test
    public void backupDataCheckPutsTheTestFileTwice() throws Exception {
        byte[] data = "backup data check".getBytes(StandardCharsets.UTF_8);
        File local = new File(Common.FILE_ROOT + "test.bin");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), data);
        ActivityController<DebugBackupDataCheckupAct> act = Robolectric.buildActivity(DebugBackupDataCheckupAct.class).setup();
        DebugActTest.find(act.get(), "Check stored files").performClick();

        String strRemote = Util.getUserDataCloudRoot(AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount()) + "test.bin";
        CSObject object = null;
        for (int t = 0; t < 50 && object == null; t++) {
            Thread.sleep(100);
            object = new ASCloudStorage().getObject(strRemote);
        }
        assertNotNull(object);
        assertArrayEquals(data, readAll(object.getContent()));
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The lines the log grid shows after ms have passed. */
    static List<String> lines(DebugTestCaseAct act, long ms) throws Exception {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        GridView gv = (GridView) act.findViewById(R.id.loggridview);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < gv.getAdapter().getCount(); i++) {
            lines.add(((TextView) gv.getAdapter().getView(i, null, gv).findViewById(R.id.textview)).getText().toString());
        }
        return lines;
    }
}
