package com.lorsalix.backuphelper.Act.FunctionAct.AppMgrAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.backuphelper.Base.AppUtils.PackageManagerEx;
import com.lorsalix.backuphelper.HostDevice;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.Service.NotificationManageService;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgBubble;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentContainer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppMgrActTest {

    /** Lets the app's threads, the device and the main looper run until done() or 10 s. */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            HostDevice.sync();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }

    /** The shown view with that text, or null. */
    static View text(View v, String text) {
        if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = text(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Opens the app manager and, from it, the screen of that item. */
    static Activity open(String item) {
        Activity main = Robolectric.buildActivity(AppMgrMainAct.class).setup().get();
        click(text(main.getWindow().getDecorView(), item));
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the view, or the nearest clickable view holding it, as a finger would. */
    static void click(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    static boolean installed(String packageName) {
        return PackageManagerEx.getInstance().isAppInstalled(packageName);
    }

    @Test
    public void uninstallRemovesTheUserApp() throws Exception {
        HostDevice.install("com.example.notes", "Notes", false, false);
        HostDevice.install("com.example.maps", "Maps", false, false);
        Activity act = open("Uninstall apps");
        assertTrue(until(() -> text(act.getWindow().getDecorView(), "Notes") != null));
        View row = (View) text(act.getWindow().getDecorView(), "Notes").getParent();
        click(text(row, "Uninstall"));
        assertTrue(until(() -> !installed("com.example.notes")));
        assertTrue(installed("com.example.maps"));
        assertTrue(until(() -> text(act.getWindow().getDecorView(), "Notes") == null));
    }

    @Test
    public void moveTakesTheAppToTheSdCard() throws Exception {
        HostDevice.install("com.example.notes", "Notes", false, false);
        HostDevice.install("com.example.maps", "Maps", false, false);
        Activity act = open("Move apps");
        assertTrue(until(() -> text(act.getWindow().getDecorView(), "Notes") != null));
        View row = (View) text(act.getWindow().getDecorView(), "Notes").getParent();
        click(text(row, "Move"));
        assertTrue(until(() -> PackageManagerEx.getInstance().getAppInfo("com.example.notes").mInstallLocation == PackageManagerEx.APP_LOCATION_EXTERNAL));
        assertEquals(PackageManagerEx.APP_LOCATION_INTERNAL, PackageManagerEx.getInstance().getAppInfo("com.example.maps").mInstallLocation);
        assertTrue(until(() -> text(act.getWindow().getDecorView(), "Notes") == null));
        assertNotNull(text(act.getWindow().getDecorView(), "Maps"));
    }
    /**
     * With notification access granted, switching an app off cancels the notification
     * it shows and each one it posts after; another app's stays.
     */
    @Test
    @Config(qualifiers = "h740dp")
    public void notificationBlockingCancelsTheAppsNotifications() throws Exception {
        HostDevice.install("com.example.notes", "Notes", false, false);
        HostDevice.install("com.example.maps", "Maps", false, false);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationManageService.class).flattenToString());
        NotificationManageService service = Robolectric.buildService(NotificationManageService.class).create().get();
        post(service, "com.example.notes");
        post(service, "com.example.maps");

        Activity act = open("Notification access(Android 4.3 or later)");
        assertTrue(until(() -> text(act.getWindow().getDecorView(), "Notes") != null));
        View row = (View) text(act.getWindow().getDecorView(), "Notes").getParent();
        row.findViewById(R.id.app_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getActiveNotifications().length);
        assertEquals("com.example.maps", service.getActiveNotifications()[0].getPackageName());

        post(service, "com.example.notes");
        assertEquals(1, service.getActiveNotifications().length);
    }

    /** The bubble background, its camera moving forward through the bubbles, gets new ones in front. */
    @Test
    public void bubblesPassedByTheCameraComeBackInFront() {
        UIPBkgBubble bubbles = new UIPBkgBubble();
        bubbles.setCtn(new UIPresentContainer(new View(RuntimeEnvironment.getApplication())));
        bubbles.setSpeed(100);
        bubbles.setDeltaTime(1);
        int[] drawn = new int[1];
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                drawn[0]++;
            }
        };
        // The camera starts 100 before the bubbles and moves 100 a frame, past them by the third.
        for (int i = 0; i < 4; i++) {
            drawn[0] = 0;
            bubbles.draw(canvas, new Paint());
        }
        assertEquals(5, drawn[0]);
    }

    /** An app shows a notification: the system lists it and tells the listener. */
    static void post(NotificationManageService service, String pkg) {
        String key = shadowOf(service).addActiveNotification(pkg, 1, new Notification());
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) {
                service.onNotificationPosted(sbn);
            }
        }
    }
}
