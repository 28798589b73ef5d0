package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.GridView;

import com.lorsalix.backuphelper.Act.AccountAct.AccountManageAct;
import com.lorsalix.backuphelper.Act.AccountAct.AccountSigninAct;
import com.lorsalix.backuphelper.Act.MainAct;
import com.lorsalix.backuphelper.Act.SettingAct.SettingAutoBackupQuickAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.HostServers;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Act.SettingAct.SettingTransferAct;
import com.lorsalix.backuphelper.Act.WelcomeAct;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASPermissionData;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskDriver;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Act.ImageListAct;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.host.HostData;
import com.lorsalix.backuphelper.host.Screens;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

/**
 * Back up to the cloud (the default types: contacts, calls, messages) and restore
 * the lost calls and messages from it, as a user drives the screens: on Wi-Fi, signed in against
 * the servers stand-in, with the object store stand-in as the cloud, all on free ports. Then jobs
 * 13 and 15: browse that backup and download one of its pictures. And the "only Wi-Fi" refusal
 * off Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudBackupJobTest {

    private static File s_oss;

    @BeforeClass
    public static void startStandIns() throws Exception {
        s_oss = HostServers.startCloudOnFreePorts();
        System.setProperty("wifi", "true");
    }

    @AfterClass
    public static void stopStandIns() {
        System.clearProperty("wifi");
        HostServers.stopCloud();
    }

    @Test
    public void onlyWiFiRefusesTheCloudOnAMobileNetwork() throws Exception {
        // The phone is on a mobile network; the app's "only Wi-Fi" setting is on by default.
        ConnectivityManager cm = (ConnectivityManager) AppMain.GetApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Screens s = new Screens();
        s.open(BackupRestoreAct.class);
        s.click("Back up");
        s.click("btn_cloud");
        assertEquals(s.current().getString(R.string.dlg_text_content_wifinotopen_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(s.current() instanceof BackupRestoreAct);
    }

    @Test
    public void cloudBackupThenRestore() throws Exception {
        // The cloud lock waits this long before it is sure it holds the root; 15 s on a phone.
        ASPermissionData.nDelayTime = 1000;
        AppMain.GetApplication().getLCC().GetNetworkDv().signup("u1@example.com", "secret1");

        Screens s = new Screens();
        s.open(BackupRestoreAct.class);
        s.click("Back up");
        s.click("btn_cloud");
        s.waitFor(AccountSigninAct.class, 3000);
        ((EditText) s.find("account")).setText("u1@example.com");
        ((EditText) s.find("password")).setText("secret1");
        s.click("signin");
        s.waitFor(SettingAutoBackupQuickAct.class, 5000);
        s.click("OK");
        s.waitFor(BackupRestoreAct.class, 3000);
        s.click("btn_cloud");
        s.waitFor(SelectMachineAct.class, 3000);
        s.waitText("robolectric", 20000);
        s.click("robolectric");
        s.waitFor(ContentFilterAct.class, 10000);
        s.waitText("Contacts(2)", 10000);
        // The pictures go too, for the download below.
        s.click("btn_select");
        s.click("Pictures(2)");
        s.click("btn_ok");
        s.click("button");
        s.waitFor(OperationResultAct.class, 60000);
        String result = s.text();
        assertTrue(result, result.contains("Contacts\nSucceeded") && result.contains("Messages\nSucceeded"));
        // The snapshot's packs are on the object store (listed by name: the cloud lock still
        // writes there).
        assertTrue(new File(s_oss, "sample-storage-bucket").list((d, n) -> n.endsWith(".data")).length > 5);

        // The calls and messages go; the restore brings them back (the app is the default SMS app,
        // as Android asks of one that writes messages). The contacts the phone still has as backed
        // up are skipped: the restore compares the phone's own export with the backup's.
        ContentResolver cr = s.current().getContentResolver();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(s.current().getPackageName());
        assertEquals(HostData.SMS.length, cr.delete(Telephony.Sms.CONTENT_URI, null, null));
        assertEquals(HostData.CALLS.length, cr.delete(CallLog.Calls.CONTENT_URI, null, null));
        s.current().onBackPressed();
        s.waitFor(BackupRestoreAct.class, 3000);
        s.click("Restore");
        s.click("btn_cloud");
        s.waitFor(SelectMachineAct.class, 3000);
        s.waitText("robolectric", 20000);
        s.click("robolectric");
        s.waitFor(SelectSnapshotAct.class, 10000);
        GridView snapshots = (GridView) s.find("gridview");
        for (int t = 0; t < 100 && snapshots.getChildCount() == 0; t++) {
            s.pass(50);
        }
        snapshots.getChildAt(0).performClick();
        s.waitFor(ContentFilterAct.class, 10000);
        s.waitText("Messages(2)", 10000);
        s.click("button");
        Dialog mode = ShadowDialog.getLatestDialog();
        mode.findViewById(R.id.replace).performClick();
        mode.findViewById(R.id.btn_ok).performClick();
        s.waitFor(OperationResultAct.class, 60000);
        assertTrue(s.text(), s.text().startsWith("Restore result\n2 items\nRestored\nCall history\nSucceeded\nMessages\nSucceeded\n"));
        try (Cursor c = cr.query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            assertEquals(HostData.CALLS.length, c.getCount());
        }
        Set<String> bodies = new TreeSet<>();
        try (Cursor c = cr.query(Telephony.Sms.CONTENT_URI, new String[] {Telephony.Sms.BODY}, null, null, null)) {
            while (c.moveToNext()) {
                bodies.add(c.getString(0));
            }
        }
        assertEquals(new TreeSet<>(Arrays.asList(HostData.SMS)), bodies);

        // Browse the cloud backup and download one of its pictures.
        s.open(BackupRestoreAct.class);
        s.click("My backups");
        s.click("btn_cloud");
        s.waitFor(SelectMachineAct.class, 3000);
        s.waitText("robolectric", 20000);
        s.click("robolectric");
        s.waitFor(SelectSnapshotAct.class, 10000);
        snapshots = (GridView) s.find("gridview");
        for (int t = 0; t < 100 && snapshots.getChildCount() == 0; t++) {
            s.pass(50);
        }
        snapshots.getChildAt(0).performClick();
        s.waitFor(ContentFilterAct.class, 10000);
        s.waitText("Pictures(2)", 10000);
        assertTrue(s.text(), s.text().contains("Messages(2)"));
        s.click("Pictures(2)");
        s.waitFor(ImageListAct.class, 5000);
        GridView pictures = (GridView) s.find("gridview");
        for (int t = 0; t < 100 && pictures.getChildCount() < 2; t++) {
            s.pass(50);
        }
        pictures.getChildAt(0).findViewById(R.id.checkbox_select).performClick();
        s.click("btn_ok");
        s.waitFor(SettingTransferAct.class, 10000);
        // The transfer runs by itself and may end before the list loads, so the queued picture's
        // row is looked for on the Finished tab once the list has loaded and the task succeeded.
        TransferTaskDriver ttd = AppMain.GetApplication().getLCC().GetTransferTaskDv();
        for (int t = 0; t < 300 && (((SettingTransferAct) s.current()).isShowWorkingBox()
                || ttd.getTransferTasksByTime().get(0).state.workState != TransferTaskCommon.TYPE_STATE.SCUESS); t++) {
            s.pass(50);
        }
        s.click("Finished");
        s.waitText(".jpg", 5000);
        assertTrue(s.text(), s.text().contains("one.jpg") != s.text().contains("two.jpg"));
        // The picture lands in the app's transfer folder as it was.
        String name = s.text().contains("one.jpg") ? "one.jpg" : "two.jpg";
        byte[] picture = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name).toPath());
        // Its row's thumbnail is fetched into the transfer cache.
        File downloaded = new File(Common.TRANSFER_PATH, name);
        File cache = new File(Common.TRANSFER_CACHE_PATH);
        for (int t = 0; t < 300 && (downloaded.length() != picture.length || cache.list() == null || cache.list().length == 0); t++) {
            s.pass(50);
        }
        assertArrayEquals(picture, Files.readAllBytes(downloaded.toPath()));
        File[] thumbs = cache.listFiles();
        assertTrue(Arrays.toString(thumbs), thumbs != null && thumbs.length == 1 && thumbs[0].getName().endsWith(name + ".thum"));

        // Relaunched, the app signs the account in by itself; signing out then leaves the
        // finished download finished.
        s.open(WelcomeAct.class);
        s.waitFor(MainAct.class, 15000);
        s.open(AccountManageAct.class).findViewById(R.id.quit).performClick();
        assertEquals(TransferTaskCommon.TYPE_STATE.SCUESS, ttd.getTransferTasksByAccount("u1@example.com", false, true).get(0).state.workState);
    }
}
