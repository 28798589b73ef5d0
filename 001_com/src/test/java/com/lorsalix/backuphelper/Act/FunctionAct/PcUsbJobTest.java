package com.lorsalix.backuphelper.Act.FunctionAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.WelcomeAct;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASPermissionData;
import com.lorsalix.backuphelper.host.HostData;
import com.lorsalix.backuphelper.host.Screens;
import com.lorsalix.stubs.pc.UsbPc;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowTelephony;

/**
 * A PC client (stubs/pc) joined over USB drives a backup to its own folder and a restore
 * from it; a restore of a machine it holds no backup of fails.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PcUsbJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The PC tool starts the app with a port and drives a backup over it, then a restore. */
    @Test
    public void usbBackupAndRestoreDrivenByPc() throws Exception {
        ASPermissionData.nDelayTime = 1000;
        File dir = tmp.newFolder("pc");
        Screens s = new Screens();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        String types = "CONTACT|HISTORY_CALL|HISTORY_SMS";
        String[] info = new String[1];
        UsbPc pc = new UsbPc(dir);
        assertEquals("true", usb(s, WelcomeAct.class, pc, () -> {
            info[0] = pc.requestInfo(types);
            return pc.work("BACKUP", "StubPC", types);
        }));
        assertEquals("{\"result\":\"success\",\"summary\":[{\"type\":\"CONTACT\",\"count\":2},{\"type\":\"HISTORY_CALL\",\"count\":2},{\"type\":\"HISTORY_SMS\",\"count\":2}]}", info[0]);
        assertEquals("start", pc.reports().get(0));
        assertTrue(pc.reports().toString(), pc.reports().contains("end") && pc.reports().get(pc.reports().size() - 2).startsWith("success "));
        assertTrue(new File(dir, "pfs.index").isFile() && new File(dir, "package_0.data").length() > 0);
        assertEquals("Done", ((TextView) s.find("text_operation_detail")).getText().toString());

        // The phone loses them; the PC, still joined, starts the app again on another port and has
        // the newest backup put back (the app is the default SMS app).
        cr.delete(CallLog.Calls.CONTENT_URI, null, null);
        cr.delete(Telephony.Sms.CONTENT_URI, null, null);
        cr.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(s.current().getPackageName());
        UsbPc again = new UsbPc(dir);
        assertEquals("true", usb(s, PerfectFlashAct.class, again, () -> again.work("RESTORE", "StubPC", types)));
        assertEquals(HostData.CONTACTS.length, count(cr, ContactsContract.Contacts.CONTENT_URI));
        assertEquals(HostData.CALLS.length, count(cr, CallLog.Calls.CONTENT_URI));
        assertEquals(HostData.SMS.length, count(cr, Telephony.Sms.CONTENT_URI));

        // A machine the PC holds no backup of: no snapshot to restore, and the phone reports it.
        UsbPc none = new UsbPc(dir);
        usb(s, PerfectFlashAct.class, none, () -> none.work("RESTORE", "OtherPC", types));
        assertTrue(none.reports().toString(), none.reports().get(none.reports().size() - 2).startsWith("fail "));
        assertEquals(HostData.CONTACTS.length, count(cr, ContactsContract.Contacts.CONTENT_URI));
        none.close();
        again.close();
        pc.close();
    }

    /** Starts the screen as the PC tool does, with a free port, and runs the PC's side there. */
    private static String usb(Screens s, Class<? extends Activity> screen, UsbPc pc, Callable<String> work) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        s.open(screen, "Port", "" + port);
        s.waitFor(PerfectFlashAct.class, 3000);
        return run(s, () -> {
            pc.connect(port, 10000);
            return work.call();
        });
    }

    private static int count(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Runs the PC's side on its own thread while the app's main looper turns. */
    private static <T> T run(Screens s, Callable<T> pcSide) throws Exception {
        FutureTask<T> task = new FutureTask<>(pcSide);
        new Thread(task, "pc").start();
        for (long t = 0; t < 90000 && !task.isDone(); t += 100) {
            s.pass(100);
        }
        return task.get();
    }
}
