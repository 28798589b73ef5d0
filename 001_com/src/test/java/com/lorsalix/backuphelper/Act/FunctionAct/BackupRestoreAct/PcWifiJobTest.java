package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.lorsalix.backuphelper.Base.AbstractStorage.ASPermissionData;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgScannerContral;
import com.lorsalix.backuphelper.UIExt.UIWidget.WatchView.UIWWatchView;
import com.lorsalix.backuphelper.HostWifi;
import com.lorsalix.backuphelper.host.Screens;
import com.lorsalix.stubs.pc.WifiPc;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The phone backs up to a PC client (stubs/pc) it finds on its Wi-Fi network; the PC keeps
 * the backup in its own folder.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PcWifiJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The phone finds the PC on its Wi-Fi network and backs up to it. */
    @Test
    public void wifiBackupToFoundPc() throws Exception {
        ASPermissionData.nDelayTime = 1000;
        File dir = tmp.newFolder("pc");
        WifiPc pc = new WifiPc(dir, "StubPC");
        pc.start("127.0.0.2");
        // The phone is on Wi-Fi at 127.0.0.1; its scan reaches 127.0.0.2.
        HostWifi.connect(RuntimeEnvironment.getApplication());
        Screens s = new Screens();
        s.open(BackupRestoreAct.class);
        s.click("Back up");
        s.click("btn_pc");
        ScanAct scan = (ScanAct) s.waitFor(ScanAct.class, 3000);
        s.click("btn_ok");
        for (long t = 0; t < 10000 && scan.listScanRet.isEmpty(); t += 100) {
            s.pass(100);
        }
        assertEquals("StubPC", scan.listScanRet.get(0).strName);
        // The user touches the found PC's mark on the scanner, once a device has drawn it (the PC may
        // have answered before the first draw).
        UIWWatchView w = (UIWWatchView) scan.findViewById(R.id.watchview);
        w.draw(new Canvas(Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888)));
        UIPBkgScannerContral scanner = (UIPBkgScannerContral) w.getCtn().getPresentByName(UIPBkgScannerContral.class.getName(), 0);
        MotionEvent tap = null;
        for (int i = 0; tap == null && i < w.getWidth() * w.getHeight() / 25; i++) {
            MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, i % (w.getWidth() / 5) * 5, i / (w.getWidth() / 5) * 5, 0);
            tap = scanner.onTouchListener(e) != null ? e : null;
        }
        w.dispatchTouchEvent(tap);
        BackupSteps.pickPhone(s, "Contacts(2)");
        BackupSteps.backUp(s, "Contacts(2)", "Messages(2)");
        assertEquals("Backup result\n2 items\nBacked up\nContacts\nSucceeded\nMessages\nSucceeded\n",
                s.text().replace("Back\n", "").replace("Backup Helper\n", ""));
        // The backup is in the PC's folder, and the phone reported its work there.
        assertTrue(new File(dir, "pfs.index").isFile() && new File(dir, "package_0.data").length() > 0);
        assertEquals("start", pc.reports().get(0));
        assertTrue(pc.reports().toString(), pc.reports().contains("end") && pc.reports().toString().contains("success "));
        pc.stop();
    }

    /** The scan, stopped while the user is away from the scanner, runs again on return and finds a PC started meanwhile. */
    @Test
    public void scanRunsAgainWhenTheUserComesBack() throws Exception {
        HostWifi.connect(RuntimeEnvironment.getApplication());
        ActivityController<ScanAct> c = Robolectric.buildActivity(ScanAct.class).setup();
        c.pause().stop();
        WifiPc pc = new WifiPc(tmp.newFolder("pc"), "StubPC");
        pc.start("127.0.0.2");
        c.restart().start().resume();
        for (long t = 0; t < 10000 && c.get().listScanRet.isEmpty(); t += 100) {
            new Screens().pass(100);
        }
        assertEquals("StubPC", c.get().listScanRet.get(0).strName);
        c.pause().stop().destroy();
        pc.stop();
    }
}
