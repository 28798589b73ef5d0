package com.lorsalix.backuphelper.Extern.SMSAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

// The app has the four components Android asks of a default SMS app, and an SMS it is
// handed (SMS_DELIVER) goes into the phone's SMS store unread.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SMSReceiverTest {

    private static ComponentInfo ours(List<ResolveInfo> list) {
        for (ResolveInfo info : list) {
            ComponentInfo ci = info.activityInfo != null ? info.activityInfo : info.serviceInfo;
            if (ci.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                return ci;
            }
        }
        throw new AssertionError("none of ours in " + list);
    }

    // A GSM SMS-DELIVER from +15551234567: "hello".
    private static byte[] pdu() {
        String hex = "00040B915155214365F7000052102060000000" + "05E8329BFD06";
        byte[] arr = new byte[hex.length() / 2];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return arr;
    }

    @Test
    public void qualifiesAsDefaultSmsAppAndStoresIncomingSms() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ComponentInfo sms = ours(pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), 0));
        assertEquals(SMSReceiver.class.getName(), sms.name);
        assertEquals(android.Manifest.permission.BROADCAST_SMS, ((android.content.pm.ActivityInfo) sms).permission);
        ComponentInfo mms = ours(pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message"), 0));
        assertEquals(MMSReceiver.class.getName(), mms.name);
        assertEquals(android.Manifest.permission.BROADCAST_WAP_PUSH, ((android.content.pm.ActivityInfo) mms).permission);
        assertEquals(MessageSystemAct.class.getName(),
                ours(pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234")), 0)).name);
        ComponentInfo respond = ours(pm.queryIntentServices(
                new Intent(android.telephony.TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5551234")), 0));
        assertEquals(MessageSystemService.class.getName(), respond.name);
        assertEquals(android.Manifest.permission.SEND_RESPOND_VIA_MESSAGE, ((android.content.pm.ServiceInfo) respond).permission);

        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setPackage(app.getPackageName()).putExtra("pdus", new Object[] {pdu()}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[] {"body", "read"},
                "address = ?", new String[] {"+15551234567"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("hello", c.getString(0));
            assertEquals(0, c.getInt(1));
            assertEquals(1, c.getCount());
        }
    }
}
