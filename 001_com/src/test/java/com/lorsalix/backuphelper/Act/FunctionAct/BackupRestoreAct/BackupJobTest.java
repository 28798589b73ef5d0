package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.ViewGroup;

import com.lorsalix.backuphelper.host.HostData;
import com.lorsalix.backuphelper.host.Screens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Jobs 9, 12 and 13 as a user drives the screens, on the host's phone data (host/HostData): back up
 * contacts, calls and messages to this phone, lose them, then browse the snapshot and restore it
 * in REPLACE mode.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupJobTest {

    @Test
    public void localBackupThenRestore() throws Exception {
        Screens s = new Screens();
        ContentResolver cr = s.open(BackupRestoreAct.class).getContentResolver();
        s.click("Back up");
        s.click("btn_local");
        s.waitFor(SelectMachineAct.class, 3000);
        s.waitText("robolectric", 5000);
        s.click("robolectric");
        s.waitFor(ContentFilterAct.class, 3000);
        // The content screen counts what the phone holds.
        s.waitText("Contacts(2)", 5000);
        assertTrue(s.text(), s.text().contains("Call history(2)") && s.text().contains("Messages(2)") && s.text().contains("Pictures(2)"));
        // The user keeps contacts, calls and messages only.
        s.click("btn_select");
        s.click("checkbox_all");
        s.click("Contacts(2)");
        s.click("Call history(2)");
        s.click("Messages(2)");
        s.click("btn_ok");
        s.click("button");
        s.waitFor(OperationResultAct.class, 15000);
        assertEquals("Backup result\n3 items\nBacked up\nContacts\nSucceeded\nCall history\nSucceeded\nMessages\nSucceeded\n", results(s));

        // The phone loses them; the app is the default SMS app (job 19).
        cr.delete(CallLog.Calls.CONTENT_URI, null, null);
        cr.delete(Telephony.Sms.CONTENT_URI, null, null);
        cr.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(s.current().getPackageName());
        s.back();
        s.waitFor(BackupRestoreAct.class, 3000);
        s.pass(300);
        s.click("Restore");
        s.click("btn_local");
        s.waitFor(SelectMachineAct.class, 3000);
        s.waitText("1 backups", 5000);
        s.click("robolectric");
        s.waitFor(SelectSnapshotAct.class, 3000);
        s.waitText("files", 5000);
        ((ViewGroup) s.find("gridview")).getChildAt(0).performClick();
        s.waitFor(ContentFilterAct.class, 3000);
        // The snapshot's contents, read back from the backup.
        s.waitText("Contacts(2)", 8000);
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
