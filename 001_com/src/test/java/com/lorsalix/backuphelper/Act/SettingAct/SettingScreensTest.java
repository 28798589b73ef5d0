package com.lorsalix.backuphelper.Act.SettingAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.MainAct;
import com.lorsalix.backuphelper.Act.PopupObsAct;
import com.lorsalix.backuphelper.Base.PopSys.PopWindowUtils;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AppLock.AppLockUtil;
import com.lorsalix.backuphelper.Driver.MessagePushDriver.MessagePushDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.HostServers;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.Service.AppLockService;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.UIWGesturePwdView;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.UIWGestureThumView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The settings screens of the account and security side: gesture password, app lock, language,
 * invite friends.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingScreensTest {

    private final UserSharedPrefs m_usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();

    static String str(int id) {
        return AppMain.GetApplication().getString(id);
    }

    static GesturePwdAct gesture(String action) {
        Intent intent = new Intent(AppMain.GetApplication(), GesturePwdAct.class).putExtra("action", action);
        GesturePwdAct act = Robolectric.buildActivity(GesturePwdAct.class, intent).setup().get();
        // The screen is drawn once, as Android does before the user can touch it.
        View root = act.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return act;
    }

    /** Drags a finger over the dots (0..8, row by row) as the pad lays them out, then lets the pad settle. */
    static void draw(Activity act, int... dots) {
        draw(act.getWindow().getDecorView(), dots);
    }

    static void draw(View root, int... dots) {
        UIWGesturePwdView v = root.findViewById(R.id.gesturesView);
        float side = Math.min(v.getWidth(), v.getHeight());
        float left = (v.getWidth() - side) / 2;
        float top = (v.getHeight() - side) / 2;
        long t = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < dots.length; i++) {
            x = left + side / 3 * (dots[i] % 3 + 0.5f);
            y = top + side / 3 * (dots[i] / 3 + 0.5f);
            v.onTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String tips(Activity act) {
        return ((TextView) act.findViewById(R.id.text_tips)).getText().toString();
    }

    /** Set a gesture password (drawn twice), then pass the check with it. */
    @Test
    public void gestureSetThenCheck() {
        GesturePwdAct set = gesture(GesturePwdAct.ACTSET);
        draw(set, 0, 1, 2, 5, 8);
        assertEquals(str(R.string.widget_text_gesturepwd_inputnewpwdSecond), tips(set));
        draw(set, 0, 1, 2, 5, 8);
        assertEquals("0,1,2,5,8", m_usp.getGesturePwd());
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());

        GesturePwdAct check = gesture(GesturePwdAct.ACTVERFY);
        draw(check, 0, 1, 2, 5, 8);
        assertTrue(check.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
    }

    /** The pattern rules: at least 4 dots, the second drawing must match, a wrong one costs an attempt. */
    @Test
    public void gestureRules() {
        GesturePwdAct set = gesture(GesturePwdAct.ACTSET);
        draw(set, 0, 1, 2);
        assertEquals(str(R.string.widget_text_gesturepwd_setpwd_atlest4_point), tips(set));
        draw(set, 0, 1, 2, 5);
        draw(set, 0, 3, 6, 7);
        assertEquals(str(R.string.widget_text_gesturepwd_not_confirm), tips(set));
        assertEquals("", m_usp.getGesturePwd());
        assertFalse(set.isFinishing());

        m_usp.setGesturePwd("0,1,2,5");
        m_usp.setGesturePwdRemain(5);
        GesturePwdAct check = gesture(GesturePwdAct.ACTVERFY);
        draw(check, 8, 7, 6, 3);
        assertEquals(4, m_usp.getGesturePwdRemain());
        assertEquals(String.format(str(R.string.widget_text_gesturepwd_inputpwd_reamin), 4), tips(check));
        assertFalse(check.isFinishing());
    }

    /**
     * The gesture password on the security screen: "change" takes the old pattern, then the new one twice;
     * switching the password off asks for it first and then clears it.
     */
    @Test
    public void securityChangeThenTurnOff() {
        m_usp.setGesturePwd("0,1,2,5");
        SettingSecurityAct sec = Robolectric.setupActivity(SettingSecurityAct.class);
        row(sec, R.string.widget_text_gesturepwd_change).performClick();
        Intent intent = shadowOf(sec).getNextStartedActivityForResult().intent;
        assertEquals(GesturePwdAct.ACTSET, intent.getStringExtra("action"));
        GesturePwdAct set = gesture(GesturePwdAct.ACTSET);
        draw(set, 0, 1, 2, 5);
        draw(set, 2, 4, 6, 7);
        draw(set, 2, 4, 6, 7);
        assertEquals("2,4,6,7", m_usp.getGesturePwd());
        shadowOf(sec).receiveResult(intent, Activity.RESULT_OK, null);

        row(sec, R.string.widget_text_gesturepwd_on_off).findViewById(R.id.button).performClick();
        intent = shadowOf(sec).getNextStartedActivityForResult().intent;
        assertEquals(GesturePwdAct.ACTVERFY, intent.getStringExtra("action"));
        GesturePwdAct check = gesture(GesturePwdAct.ACTVERFY);
        draw(check, 2, 4, 6, 7);
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        shadowOf(sec).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("", m_usp.getGesturePwd());
    }

    /** A pattern shown in the thumbnail after a delayed clear was asked for stays shown. */
    @Test
    public void gestureThumbnailKeepsAPatternShownAfterADelayedClear() throws Exception {
        UIWGestureThumView thumb = gesture(GesturePwdAct.ACTSET).findViewById(R.id.gesturesthumView);
        thumb.fromString("0,4,8");
        thumb.clearPassword();
        thumb.fromString("1,4,7");
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Bitmap> dots = new ArrayList<>();
        thumb.draw(new Canvas(Bitmap.createBitmap(thumb.getWidth(), thumb.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bmp, float left, float top, Paint paint) {
                dots.add(bmp);
            }
        });
        // Dots 1, 4 and 7 drawn checked, the other six not.
        assertEquals(3, Collections.frequency(dots, dots.get(1)));
    }

    /** A pattern set on a new thumbnail before it is first drawn shows when it is drawn. */
    @Test
    public void gestureThumbnailShowsAPatternSetBeforeItsFirstDraw() {
        UIWGestureThumView thumb = new UIWGestureThumView(RuntimeEnvironment.getApplication());
        thumb.fromString("1,4,7");
        thumb.layout(0, 0, 150, 150);
        List<Bitmap> dots = new ArrayList<>();
        thumb.draw(new Canvas(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bmp, float left, float top, Paint paint) {
                dots.add(bmp);
            }
        });
        // Dots 1, 4 and 7 drawn checked, the other six not.
        assertEquals(3, Collections.frequency(dots, dots.get(1)));
    }

    /** Pick an app to lock; leaving the screen starts the lock service. */
    @Test
    public void appLockList() throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.game";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.name = "Game";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);

        ActivityController<SettingAppLockAct> ctl = Robolectric.buildActivity(SettingAppLockAct.class).setup();
        SettingAppLockAct act = ctl.get();
        ListView list = act.findViewById(R.id.app_list);
        assertTrue(HostServers.waitFor(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0));
        list.getChildAt(0).findViewById(R.id.app_switch).performClick();
        assertTrue(AppLockUtil.getInstance(act).getLockedList().contains("com.example.game"));

        ctl.pause();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (service != null && !AppLockService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(service);
    }

    /** The lock service stopped (the lock switched off) takes its watch loop with it. */
    @Test
    public void appLockServiceStopsWatching() throws Exception {
        ServiceController<AppLockService> ctl = Robolectric.buildService(AppLockService.class).create().startCommand(0, 1);
        assertTrue(HostServers.waitFor(() -> watcher() != null));
        Thread loop = watcher();
        ctl.destroy();
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    private static Thread watcher() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("IntentService[AppLockService]")) {
                return t;
            }
        }
        return null;
    }

    /** The lock modes and how long each leaves an unlocked app open. */
    @Test
    public void lockModeTimeouts() {
        AppLockUtil lock = AppLockUtil.getInstance(AppMain.GetApplication());
        assertEquals(AppLockUtil.LOCK_MODE.AT_EXIT_IMMEDIATELY, lock.getLockMode());
        long[] expected = {0, 0, 5 * 60000, 15 * 60000, 30 * 60000, 60 * 60000};
        for (AppLockUtil.LOCK_MODE mode : AppLockUtil.LOCK_MODE.values()) {
            lock.setLockMode(mode);
            assertEquals(mode, lock.getLockMode());
            assertEquals(expected[mode.getValue()], lock.getTimeToLock());
        }
    }

    /** Pick Chinese and confirm; the setting is kept, the main screen opens anew and the screens speak Chinese. */
    @Test
    public void languageSwitch() {
        SettingSelectLanguageAct act = Robolectric.setupActivity(SettingSelectLanguageAct.class);
        GridView grid = act.findViewById(R.id.gridview);
        grid.getChildAt(1).performClick();
        act.findViewById(R.id.btn_confirm).performClick();
        assertEquals("zh", m_usp.getLanguage());
        Intent main = shadowOf(act).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), main.getComponent().getClassName());
        assertFalse(main.getBooleanExtra("checkGespwd", true));
        SettingAct after = Robolectric.setupActivity(SettingAct.class);
        assertEquals("安全", ((TextView) row(after, R.string.setting_button_security).findViewById(R.id.name)).getText().toString());
    }

    /**
     * A locked app comes to the top; the service's broadcast puts the gesture overlay over
     * it, and the right pattern lifts it and leaves the app unlocked.
     */
    @Test
    public void lockOverlayUnlocks() {
        AppMain app = AppMain.GetApplication();
        m_usp.setGesturePwd("0,1,2,5");
        AppLockUtil lock = AppLockUtil.getInstance(app);
        lock.insertLockInfo("com.example.game", true);
        lock.setCurLockedApp("com.example.game");

        new PopupObsAct.PopSignalReceiver().onReceive(app, new Intent(PopupObsAct.PopSignalReceiver.POP_ACTION_APP_LOCK));
        assertTrue(PopWindowUtils.isPopShown(PopWindowUtils.PopId.LOCK_GST));
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        View overlay = views.get(views.size() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));

        draw(overlay, 8, 7, 6, 3);
        assertTrue(PopWindowUtils.isPopShown(PopWindowUtils.PopId.LOCK_GST));
        assertEquals(str(R.string.widget_text_gesturepwd_app_lock_wrong_readjust),
                ((TextView) overlay.findViewById(R.id.text_tips)).getText().toString());
        draw(overlay, 0, 1, 2, 5);
        assertFalse(PopWindowUtils.isPopShown(PopWindowUtils.PopId.LOCK_GST));
        assertFalse(lock.isRightNowLockNeeded("com.example.game"));
    }

    /** The settings row showing that text (the screen is tall enough to lay out every row). */
    static View row(Activity act, int stringId) {
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = act.findViewById(R.id.gridview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.name);
            if (name != null && str(stringId).contentEquals(name.getText())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(str(stringId));
    }

    /** Switch off "keep screen on"; reset settings, once confirmed, restores the defaults. */
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void keepScreenOnThenReset() {
        m_usp.setLanguage("zh");
        m_usp.setAutoSelfUpdate(false);
        SettingAct act = Robolectric.setupActivity(SettingAct.class);
        CheckBox screenOn = row(act, R.string.setting_button_keepalivewhenworking).findViewById(R.id.button);
        assertTrue(screenOn.isChecked());
        screenOn.performClick();
        assertFalse(m_usp.getScreenOn());

        row(act, R.string.setting_button_resetsetting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals("zh", m_usp.getLanguage());
        row(act, R.string.setting_button_resetsetting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals("system", m_usp.getLanguage());
        assertTrue(m_usp.getAutoSelfUpdate());
        assertTrue(m_usp.getScreenOn());
        assertTrue(((CheckBox) row(act, R.string.setting_button_keepalivewhenworking).findViewById(R.id.button)).isChecked());
    }

    /** Feedback is sent (an empty one is refused); Help shows its text. */
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void feedbackAndHelp() {
        SettingAct settings = Robolectric.setupActivity(SettingAct.class);
        row(settings, R.string.setting_button_feedback).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        SettingFeedBackAct feedback = Robolectric.buildActivity(SettingFeedBackAct.class, intent).setup().get();
        View send = ((ViewGroup) feedback.findViewById(R.id.customLayRight)).getChildAt(0);
        send.performClick();
        assertEquals(str(R.string.sysnotify_setting_feedback_feedbackisempty), ShadowToast.getTextOfLatestToast());
        EditText text = feedback.findViewById(R.id.text_feedbackcontent);
        text.setText("Backup stops at 50%");
        send.performClick();
        assertEquals(str(R.string.sysnotify_setting_feedback_feedbackhadbeensent), ShadowToast.getTextOfLatestToast());
        assertEquals("", text.getText().toString());

        row(settings, R.string.setting_button_helper).performClick();
        intent = shadowOf(settings).getNextStartedActivity();
        SettingHelperAct help = Robolectric.buildActivity(SettingHelperAct.class, intent).setup().get();
        assertEquals(str(R.string.setting_helper_content), ((TextView) help.findViewById(R.id.textview)).getText().toString());
    }

    /** A pushed message becomes a status-bar notice; tapping it shows the text in a dialog. */
    @Test
    public void messagePushNotice() throws Exception {
        AppMain.GetApplication().getLCC().getMessagePushDriver().record("Auto backup is off");
        NotificationManager nm = (NotificationManager) AppMain.GetApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(HostServers.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Auto backup is off", shadowOf(notice).getContentText().toString());

        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        NoticeBarDialogAct act = Robolectric.buildActivity(NoticeBarDialogAct.class, tap).setup().get();
        assertEquals("Auto backup is off", ((TextView) act.findViewById(R.id.text)).getText().toString());
        act.findViewById(R.id.button).performClick();
        assertTrue(act.isFinishing());
    }

    /** The reminder rule of pushed notices: three days after the first launch with no auto backup set up, a notice says so. */
    @Test
    public void autoBackupReminderAfterThreeDays() throws Exception {
        m_usp.setMsgPush_AppLauncherFirst(true);
        m_usp.setAutoBackuTypeMask(0);
        m_usp.setMsgPush_WatchAutoBakStartTime(System.currentTimeMillis() - 3L * 24 * 3600 * 1000 - 60000);
        MessagePushDriver push = new MessagePushDriver(AppMain.GetApplication().getLCC());
        push.initialize();
        try {
            NotificationManager nm = (NotificationManager) AppMain.GetApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(HostServers.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
            assertEquals(str(R.string.notify_msgpush_autobak_inactive),
                    shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
            assertFalse(m_usp.getMsgPush_AppLauncherFirst());
        } finally {
            push.release();
        }
    }

    /**
     * The invite screen as onCreate builds it (oldMethod): the download link goes to the
     * clipboard. Its sharing through the SDKs (initializedUI) has no caller.
     */
    @Test
    public void inviteCopiesLink() {
        Intent intent = new Intent(AppMain.GetApplication(), SettingInviteFriendAct.class).putExtra("flag", "");
        SettingInviteFriendAct act = Robolectric.buildActivity(SettingInviteFriendAct.class, intent).setup().get();
        act.findViewById(R.id.button1).performClick();
        ClipboardManager cbm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://downloads.example/app/Release/app.apk", cbm.getPrimaryClip().getItemAt(0).getUri().toString());
        assertEquals(str(R.string.sysnotify_setting_invitefriend_hascopytoclipboard), ShadowToast.getTextOfLatestToast());
    }
}
