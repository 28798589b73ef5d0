package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.lorsalix.backuphelper.Act.SettingAct.SettingOperationHistoryAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.HostServers;
import com.lorsalix.backuphelper.host.HostData;
import com.lorsalix.backuphelper.host.Screens;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Local backup, restore and browsing as a user drives the screens, on the host's phone data (host/HostData): back up
 * contacts, calls and messages to this phone, lose them, then browse the snapshot and restore it
 * in REPLACE mode.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupJobTest {

    private Set<Thread> m_threadsBefore;

    @Before
    public void noteThreads() {
        m_threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /**
     * A case can end on the result page while the display's worker still closes the backup space;
     * the next case's app wipes the SD card that space is on, so that worker ends first.
     */
    @After
    public void workerEnds() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("UIBRThread".equals(t.getName()) && !m_threadsBefore.contains(t)) {
                HostServers.waitFor(() -> !t.isAlive());
            }
        }
    }

    @Test
    public void localBackupThenRestore() throws Exception {
        Screens s = new Screens();
        ContentResolver cr = s.open(BackupRestoreAct.class).getContentResolver();
        BackupSteps.openLocalContent(s, "Contacts(2)");
        // The content screen counts what the phone holds.
        assertTrue(s.text(), s.text().contains("Call history(2)") && s.text().contains("Messages(2)") && s.text().contains("Pictures(2)"));
        // The user keeps contacts, calls and messages only.
        BackupSteps.backUp(s, "Contacts(2)", "Call history(2)", "Messages(2)");
        assertEquals("Backup result\n3 items\nBacked up\nContacts\nSucceeded\nCall history\nSucceeded\nMessages\nSucceeded\n", results(s));

        // The phone loses them; the app is the default SMS app.
        cr.delete(CallLog.Calls.CONTENT_URI, null, null);
        cr.delete(Telephony.Sms.CONTENT_URI, null, null);
        cr.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(s.current().getPackageName());
        BackupSteps.openLocalSnapshot(s, "Restore", "1 backups", "Contacts(2)");
        // The snapshot's contents, read back from the backup.
        assertTrue(s.text(), s.text().contains("Call history(2)") && s.text().contains("Messages(2)") && s.text().contains("Pictures(0)"));
        s.click("button");
        s.click("replace");
        s.click("btn_ok");
        s.waitFor(OperationResultAct.class, 15000);
        assertEquals("Restore result\n3 items\nRestored\nContacts\nSucceeded\nCall history\nSucceeded\nMessages\nSucceeded\n", results(s));
        assertEquals(sorted(HostData.CONTACTS), column(cr, ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME));
        assertEquals(sorted(HostData.PHONES), column(cr, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER));
        assertEquals(sorted(HostData.CALLS), column(cr, CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER));
        assertEquals(sorted(HostData.SMS), column(cr, Telephony.Sms.CONTENT_URI, Telephony.Sms.BODY));
    }

    /**
     * The restore's merge modes on the call log. Since the backup the first call's length changed on the
     * phone, the second call went and a new one came: "use backup data" takes the backup's copy of
     * a call both hold, "keep phone data" the phone's; both bring back the missing call and keep the
     * new one, with no call twice.
     */
    @Test
    public void mergeRestoreModes() throws Exception {
        Screens s = new Screens();
        ContentResolver cr = s.open(BackupRestoreAct.class).getContentResolver();
        BackupSteps.openLocalContent(s, "Call history(2)");
        BackupSteps.backUp(s, "Call history(2)");

        changeCalls(cr, 99);
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, "5550299");
        v.put(CallLog.Calls.DATE, 1700000300000L);
        v.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        v.put(CallLog.Calls.DURATION, 5);
        cr.insert(CallLog.Calls.CONTENT_URI, v);
        restore(s, "mergelocaldiscard");
        assertEquals(Arrays.asList("5550201:30", "5550202:31", "5550299:5"), calls(cr));

        changeCalls(cr, 77);
        restore(s, "mergelocalreserve");
        assertEquals(Arrays.asList("5550201:77", "5550202:31", "5550299:5"), calls(cr));
    }

    /** A call from a formatted number, restored using the backup's data, is on the phone once. */
    @Test
    public void mergeDiscardRestoreReplacesACallFromAFormattedNumber() throws Exception {
        Screens s = new Screens();
        ContentResolver cr = s.open(BackupRestoreAct.class).getContentResolver();
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, "+86 138-0013-8000");
        v.put(CallLog.Calls.DATE, 1700000900000L);
        v.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        v.put(CallLog.Calls.DURATION, 5);
        cr.insert(CallLog.Calls.CONTENT_URI, v);
        BackupSteps.openLocalContent(s, "Call history(3)");
        BackupSteps.backUp(s, "Call history(3)");

        // Since the backup the call's length changed on the phone.
        ContentValues d = new ContentValues();
        d.put(CallLog.Calls.DURATION, 99);
        cr.update(CallLog.Calls.CONTENT_URI, d, CallLog.Calls.NUMBER + "=?", new String[] { "+86 138-0013-8000" });
        BackupSteps.openLocalSnapshot(s, "Restore", "backups", "Call history(3)");
        s.click("button");
        s.click("mergelocaldiscard");
        s.click("btn_ok");
        s.waitFor(OperationResultAct.class, 15000);
        assertEquals(Arrays.asList("13800138000:5", "5550201:30", "5550202:31"), calls(cr));
    }

    /**
     * A message from a formatted number is backed up as it reads; a merge restore that
     * keeps the phone's data (after another message went) leaves it once, its number unchanged.
     */
    @Test
    public void mergeRestoreKeepsFormattedSmsAddress() throws Exception {
        Screens s = new Screens();
        ContentResolver cr = s.open(BackupRestoreAct.class).getContentResolver();
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.ADDRESS, "+86 138-0013-8000");
        v.put(Telephony.Sms.DATE, 1700000900000L);
        v.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        v.put(Telephony.Sms.BODY, "Formatted");
        cr.insert(Telephony.Sms.CONTENT_URI, v);
        BackupSteps.openLocalContent(s, "Messages(3)");
        BackupSteps.backUp(s, "Call history(2)", "Messages(3)");

        cr.delete(Telephony.Sms.CONTENT_URI, Telephony.Sms.BODY + "=?", new String[] { HostData.SMS[1] });
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(s.current().getPackageName());
        restore(s, "mergelocalreserve");
        assertEquals(Arrays.asList("+86 138-0013-8000", HostData.PHONES[0], HostData.PHONES[1]), column(cr, Telephony.Sms.CONTENT_URI, Telephony.Sms.ADDRESS));
    }

    /** Ticking only a type the phone holds none of leaves nothing to back up: no backup runs. */
    @Test
    public void backupOfNothingDoesNotStart() throws Exception {
        Screens s = new Screens();
        s.open(BackupRestoreAct.class);
        BackupSteps.openLocalContent(s, "Apps(0)");
        s.click("btn_select");
        s.click("checkbox_all");
        s.click("Apps(0)");
        s.click("btn_ok");
        s.click("button");
        s.pass(5000);
        // Still the backup screen, no result page.
        assertTrue(s.current().getClass().getSimpleName(), s.current() instanceof BackupRestoreAct);
    }

    /**
     * Back on the working box as the picked phone has just opened (its worker held at its last
     * step) cancels it: the phone list stays.
     */
    @Test
    public void backAsThePhoneOpensStaysOnTheList() throws Exception {
        Screens s = new Screens();
        s.open(BackupRestoreAct.class);
        s.click("Back up");
        s.click("btn_local");
        s.waitFor(SelectMachineAct.class, 5000);
        s.waitText("robolectric", 10000);
        CountDownLatch held = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            synchronized (SignatureMgr.getInstance()) {
                held.countDown();
                ThreadEx.Sleep(3000);
            }
        });
        holder.start();
        held.await();
        s.find("robolectric").performClick();
        Thread.sleep(1500);
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        s.pass(2000);
        assertTrue(s.current().getClass().getSimpleName(), s.current() instanceof SelectMachineAct);
    }

    /** The result page made again, as when the phone turns, goes back to the backup screen. */
    @Test
    public void resultPageMadeAgainGoesBack() throws Exception {
        Screens s = new Screens();
        s.open(BackupRestoreAct.class);
        BackupSteps.openLocalContent(s, "Call history(2)");
        BackupSteps.backUp(s, "Call history(2)");
        s.current().recreate();
        s.waitFor(BackupRestoreAct.class, 3000);
    }

    /** The operation history lists a local backup and a restore, newest first, and opens each on its result page. */
    @Test
    public void historyListsBackupAndRestore() throws Exception {
        Screens s = new Screens();
        ContentResolver cr = s.open(BackupRestoreAct.class).getContentResolver();
        BackupSteps.openLocalContent(s, "Call history(2)");
        BackupSteps.backUp(s, "Call history(2)");
        cr.delete(CallLog.Calls.CONTENT_URI, null, null);
        restore(s, "replace");
        // Newest first.
        String[] titles = { "Restore result", "Backup result" };
        for (int i = 0; i < titles.length; i++) {
            s.open(SettingOperationHistoryAct.class);
            s.pass(100);
            ViewGroup grid = (ViewGroup) s.find("gridview");
            assertEquals(2, grid.getChildCount());
            grid.getChildAt(i).performClick();
            s.waitFor(OperationResultAct.class, 3000);
            assertTrue(s.text(), s.text().contains(titles[i] + "\n1 items") && s.text().contains("Call history\nSucceeded"));
        }
    }

    /** Backup and restore of the wallpaper: the one backed up comes back in place of a later one. */
    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi") // the wallpaper row shows on a phone's height
    public void wallpaperBackupThenRestore() throws Exception {
        Screens s = new Screens();
        WallpaperManager wm = WallpaperManager.getInstance(s.open(BackupRestoreAct.class));
        wm.setBitmap(plain(Color.RED));
        BackupSteps.openLocalContent(s, "Wallpaper(1)");
        BackupSteps.backUp(s, "Wallpaper(1)");
        assertTrue(s.text(), s.text().contains("Wallpaper\nSucceeded"));

        wm.setBitmap(plain(Color.BLUE));
        BackupSteps.openLocalSnapshot(s, "Restore", "1 backups", "Wallpaper(1)");
        s.click("button");
        s.click("replace");
        s.click("btn_ok");
        s.waitFor(OperationResultAct.class, 15000);
        assertTrue(s.text(), s.text().contains("Wallpaper\nSucceeded"));
        assertEquals(Color.RED, ((BitmapDrawable) wm.getDrawable()).getBitmap().getPixel(5, 5));
    }

    /** A wallpaper that could not be exported is backed up by the next backup, not taken as already backed up. */
    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi") // the wallpaper row shows on a phone's height
    public void wallpaperBackedUpAfterAFailedExport() throws Exception {
        Screens s = new Screens();
        WallpaperManager.getInstance(s.open(BackupRestoreAct.class)).setBitmap(plain(Color.RED));
        BackupSteps.openLocalContent(s, "Wallpaper(1)");
        PathTransformer pt = new PathTransformer(AppMain.GetApplication().getLCC().GetShareDv().getCurrentMachineUniqueName());
        pt.SetType(Common.BAK_TYPE.WALL_PAPER);
        File export = new File(pt.GetExportPathFileName(null));
        // A folder where the exported picture goes makes the export fail.
        assertTrue(new File(export, "in_the_way").mkdirs());
        BackupSteps.backUp(s, "Contacts(2)", "Wallpaper(1)");
        assertTrue(s.text(), s.text().contains("Contacts\nSucceeded") && s.text().contains("Wallpaper\nFailed"));

        new File(export, "in_the_way").delete();
        export.delete();
        s.back();
        s.waitFor(BackupRestoreAct.class, 3000);
        s.pass(300);
        BackupSteps.openLocalContent(s, "Wallpaper(1)");
        BackupSteps.backUp(s, "Wallpaper(1)");
        assertTrue(s.text(), s.text().contains("1 items") && s.text().contains("Wallpaper\nSucceeded"));
    }

    private static Bitmap plain(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The all-in-one backup screen, opened by intent, backs up what the user ticks. */
    @Test
    public void allInOneScreenBacksUp() throws Exception {
        Screens s = new Screens();
        s.open(BackupMainAct.class);
        s.waitText("robolectric", 5000);
        // The first row's "all": the contacts.
        s.click("text_all");
        s.waitText("(1 items)", 3000);
        s.click("Start backup");
        s.waitFor(OperationResultAct.class, 15000);
        assertEquals("Backup result\n1 items\nBacked up\nContacts\nSucceeded\n", results(s));
    }

    /** While the app is the default SMS app, an SMS the phone receives goes to the inbox. */
    @Test
    public void deliveredSmsIsStored() throws Exception {
        Screens s = new Screens();
        Activity act = s.open(BackupRestoreAct.class);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(act.getPackageName());
        // An SMS-DELIVER PDU from +31641600986: "How are you?".
        byte[] pdu = new BigInteger("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07", 16).toByteArray();
        act.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("pdus", new Object[] { pdu }));
        s.pass(100);
        List<String> bodies = column(act.getContentResolver(), Telephony.Sms.CONTENT_URI, Telephony.Sms.BODY);
        assertTrue(bodies.toString(), bodies.contains("How are you?") && bodies.size() == HostData.SMS.length + 1);
    }

    /** The phone's first call gets that length, the second call is deleted. */
    private static void changeCalls(ContentResolver cr, int duration) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.DURATION, duration);
        cr.update(CallLog.Calls.CONTENT_URI, v, CallLog.Calls.NUMBER + "=?", new String[] { HostData.CALLS[0] });
        cr.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + "=?", new String[] { HostData.CALLS[1] });
    }

    /** From the result page: restores the newest local snapshot whole in that mode. */
    private static void restore(Screens s, String mode) throws Exception {
        BackupSteps.openLocalSnapshot(s, "Restore", "backups", "Call history(2)");
        s.click("button");
        s.click(mode);
        s.click("btn_ok");
        s.waitFor(OperationResultAct.class, 15000);
    }

    /** The calls as number:duration, sorted. */
    private static List<String> calls(ContentResolver cr) {
        List<String> list = new ArrayList<>();
        try (Cursor c = cr.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DURATION }, null, null, null)) {
            while (c.moveToNext()) {
                list.add(c.getString(0) + ":" + c.getLong(1));
            }
        }
        Collections.sort(list);
        return list;
    }

    /** The result page without its title bar. */
    private static String results(Screens s) {
        return s.text().replace("Back\n", "").replace("Backup Helper\n", "");
    }

    private static List<String> sorted(String[] values) {
        List<String> list = new ArrayList<>(Arrays.asList(values));
        Collections.sort(list);
        return list;
    }

    private static List<String> column(ContentResolver cr, Uri uri, String column) {
        List<String> list = new ArrayList<>();
        try (Cursor c = cr.query(uri, new String[] { column }, null, null, null)) {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        }
        Collections.sort(list);
        return list;
    }
}
