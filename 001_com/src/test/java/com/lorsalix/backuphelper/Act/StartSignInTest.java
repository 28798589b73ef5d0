package com.lorsalix.backuphelper.Act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.HostServers;
import com.lorsalix.backuphelper.R;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start signs in the stored account silently, against the account server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartSignInTest {

    private static final String ACC = "someone@example.com";
    private static final String PWD = "secret12";

    private UserSharedPrefs m_usp;

    @Before
    public void setUp() throws Exception {
        AppMain app = AppMain.GetApplication();
        m_usp = app.getLCC().getUserSharedPerfs();
        // No self-update check: its result needs a screen, and none is open while the servers start.
        m_usp.setAutoSelfUpdate(false);
        HostServers.startOnFreePorts(app);
        app.getLCC().GetNetworkDv().signup(ACC, PWD);
        m_usp.setAccount(ACC);
        m_usp.setSignIn(true);
        m_usp.setUserKeyChecked(true);
        // The app is in the foreground, as when the user starts it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, WelcomeAct.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        HostServers.stop();
    }

    private Intent start() throws Exception {
        WelcomeAct act = Robolectric.setupActivity(WelcomeAct.class);
        assertTrue(HostServers.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null
                && shadowOf(act).peekNextStartedActivity().getComponent() != null
                && shadowOf(act).peekNextStartedActivity().getComponent().getClassName().equals(MainAct.class.getName())));
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void storedAccountSignsInSilently() throws Exception {
        m_usp.setPassword(PWD);
        start();
        assertTrue(m_usp.getSignin());
        assertEquals(ACC, m_usp.getAccount());
    }

    /** Signed in but no password stored: signed out, and the splash still goes on to MainAct. */
    @Test
    public void emptyStoredPasswordGoesOnToMain() throws Exception {
        start();
        assertFalse(m_usp.getSignin());
    }

    /** A password changed elsewhere: signed out, with the message the splash shows. */
    @Test
    public void wrongStoredPasswordSignsOut() throws Exception {
        m_usp.setPassword("oldpass12");
        start();
        assertFalse(m_usp.getSignin());
        assertEquals(AppMain.GetApplication().getString(R.string.sysnotify_setting_wel_tips_signin_error_pwd),
                ShadowToast.getTextOfLatestToast());
    }
}
