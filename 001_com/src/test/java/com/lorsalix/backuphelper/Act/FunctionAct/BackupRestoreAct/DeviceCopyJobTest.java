package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.host.HostData;
import com.lorsalix.backuphelper.host.Screens;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Copying to another phone, as far as it runs on one machine. As the sending phone the app turns Wi-Fi off and
 * exports the chosen data with its menu for the receiver; opening the hotspot needs the hidden
 * WifiManager.setWifiApEnabled, which Android 15 no longer has, so the run then ends and the
 * screen is back at the choice of role.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceCopyJobTest {

    @Test
    public void senderExportsChosenData() throws Exception {
        Screens s = new Screens();
        s.open(BackupRestoreAct.class);
        s.click("Phone to phone");
        s.waitFor(DeviceCopyAct.class, 3000);
        s.click("Send data");
        s.waitFor(ContentFilterAct.class, 3000);
        s.waitText("Contacts(2)", 5000);
        s.click("btn_select");
        s.click("checkbox_all");
        s.click("Contacts(2)");
        s.click("btn_ok");
        s.click("button");
        s.waitFor(DeviceCopyAct.class, 3000);
        s.waitText("Stop", 5000);
        // Android tells the app that Wi-Fi went off, as the sender asked.
        s.pass(300);
        s.current().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        s.waitText("Send data", 8000);

        File dir = new File(Common.FILE_ROOT + "DeviceCopy/2eXp0OrT2/");
        String menu = new String(Files.readAllBytes(new File(dir, "Menu.xml").toPath()), "UTF-8");
        String vcf = new String(Files.readAllBytes(new File(dir, "Contact.vcf").toPath()), "UTF-8");
        assertTrue(menu, menu.contains("<Contact ") && !menu.contains("<HistorySMS"));
        assertTrue(vcf, vcf.contains(HostData.CONTACTS[0]) && vcf.contains(HostData.PHONES[1]));
    }

    /**
     * The receiving phone: it adds the sender's open hotspot "202Backup" to the phone's
     * Wi-Fi networks and waits to join it (here no sender opens one) until the user stops; the
     * screen is then back at the choice of role.
     */
    @Test
    public void receiverLooksForSenderHotspot() throws Exception {
        Screens s = new Screens();
        s.open(BackupRestoreAct.class);
        s.click("Phone to phone");
        s.waitFor(DeviceCopyAct.class, 3000);
        s.click("Receive data");
        s.waitText("Stop", 5000);
        WifiManager wm = (WifiManager) s.current().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean added = false;
        for (long t = 0; t < 5000 && !added; t += 100) {
            s.pass(100);
            for (WifiConfiguration c : wm.getConfiguredNetworks()) {
                added |= c.SSID.equals("\"202Backup\"");
            }
        }
        assertTrue(added);
        s.click("Stop");
        s.click("btn_ok");
        s.waitText("Receive data", 8000);
    }
}
