package com.lorsalix.backuphelper.Act.AccountAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorsalix.backuphelper.Act.SettingAct.SettingInviteFriendAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.HostServers;
import com.lorsalix.backuphelper.R;
import com.lorsalix.stubs.servers.Servers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screens as a user works them, against the account server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountScreensTest {

    private static final String ACC = "someone@example.com";
    private static final String PWD = "secret12";

    private UserSharedPrefs m_usp;
    private NetworkDriver m_nwdv;

    @Before
    public void setUp() throws Exception {
        HostServers.startOnFreePorts(AppMain.GetApplication());
        m_usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
        m_nwdv = AppMain.GetApplication().getLCC().GetNetworkDv();
    }

    @After
    public void tearDown() {
        HostServers.stop();
    }

    static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String str(int id) {
        return AppMain.GetApplication().getString(id);
    }

    private void signedIn() {
        m_nwdv.signup(ACC, PWD);
        m_usp.setAccount(ACC);
        m_usp.setPassword(PWD);
        m_usp.setSignIn(true);
    }

    /** Sign up on the screen, go on to phone binding; sign out on the manage screen. */
    @Test
    public void signUpThenSignOut() throws Exception {
        AccountSignupAct act = Robolectric.setupActivity(AccountSignupAct.class);
        type(act, R.id.account, ACC);
        type(act, R.id.password, PWD);
        ((CheckBox) act.findViewById(R.id.acceptlicence)).setChecked(true);
        act.findViewById(R.id.signup).performClick();

        assertTrue(HostServers.waitFor(() -> act.isFinishing()));
        assertTrue(m_usp.getSignin());
        assertEquals(ACC, m_usp.getAccount());
        assertEquals(NetworkDriver.SIGNIN_RES.OK, m_nwdv.signin(ACC, PWD));
        assertEquals(AccountBindPhoneAct.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        AccountManageAct manage = Robolectric.setupActivity(AccountManageAct.class);
        manage.findViewById(R.id.quit).performClick();
        assertFalse(m_usp.getSignin());
        assertTrue(manage.isFinishing());
        manage.finish();
    }

    /** Sign in on the screen; a wrong password first is refused and clears the field. */
    @Test
    public void signInAfterWrongPassword() throws Exception {
        m_nwdv.signup(ACC, PWD);
        AccountSigninAct act = Robolectric.setupActivity(AccountSigninAct.class);
        type(act, R.id.account, ACC);
        type(act, R.id.password, "wrongpass");
        act.findViewById(R.id.signin).performClick();
        assertTrue(HostServers.waitFor(() -> str(R.string.sysnotify_acc_signin_passworderror).equals(toast())));
        assertEquals("", ((EditText) act.findViewById(R.id.password)).getText().toString());
        assertFalse(m_usp.getSignin());

        type(act, R.id.password, PWD);
        act.findViewById(R.id.signin).performClick();
        assertTrue(HostServers.waitFor(() -> act.isFinishing()));
        assertTrue(m_usp.getSignin());
        assertEquals(ACC, m_usp.getAccount());
    }

    /** Change the password on the screen; the server takes the new one. */
    @Test
    public void changePassword() throws Exception {
        signedIn();
        AccountChangePasswordAct act = Robolectric.setupActivity(AccountChangePasswordAct.class);
        type(act, R.id.oldpassword, PWD);
        type(act, R.id.newpassword, "newpass12");
        type(act, R.id.confirmnewpassword, "newpass12");
        act.findViewById(R.id.changepassword).performClick();

        assertTrue(HostServers.waitFor(() -> act.isFinishing()));
        assertEquals(NetworkDriver.SIGNIN_RES.OK, m_nwdv.signin(ACC, "newpass12"));
        assertEquals("newpass12", m_usp.getPassword());
    }

    /** Bind a phone number with the code the server printed. */
    @Test
    public void bindPhoneWithPrintedCode() throws Exception {
        signedIn();
        AccountBindPhoneAct act = Robolectric.setupActivity(AccountBindPhoneAct.class);
        type(act, R.id.phonenumber, "13812345678");
        type(act, R.id.password, PWD);
        act.findViewById(R.id.bind).performClick();
        assertTrue(HostServers.waitFor(() -> shadowOf(act).peekNextStartedActivityForResult() != null));
        Intent verify = shadowOf(act).getNextStartedActivityForResult().intent;

        AccountBindPhoneVerifyAct ver = Robolectric.buildActivity(AccountBindPhoneVerifyAct.class, verify).setup().get();
        type(ver, R.id.verifycode, Servers.getLastVerificationCode());
        ver.findViewById(R.id.verify).performClick();
        assertTrue(HostServers.waitFor(() -> ver.isFinishing()));
        assertEquals(NetworkDriver.REQUEST_PHONE_NUMBER_RES.OK, m_nwdv.requestBlurPhoneNumber(ACC));
        assertEquals("138****5678", m_usp.getBlurPhoneNumber());
    }

    /** A forgotten password is reset through the phone bound to the account. */
    @Test
    public void resetPasswordByPhone() throws Exception {
        m_nwdv.signup(ACC, PWD);
        m_nwdv.bindPhoneNumber(ACC, PWD, "13812345678");
        m_nwdv.verifyBindPhoneNumber(ACC, PWD, Servers.getLastVerificationCode());
        AccountResetPasswordAct act = Robolectric.setupActivity(AccountResetPasswordAct.class);
        type(act, R.id.account, ACC);
        type(act, R.id.password, "newpass12");
        type(act, R.id.password_repeat, "newpass12");
        act.findViewById(R.id.reset).performClick();
        assertTrue(HostServers.waitFor(() -> shadowOf(act).peekNextStartedActivityForResult() != null));

        Intent verify = shadowOf(act).getNextStartedActivityForResult().intent;
        AccountResetPasswordVerifyAct ver = Robolectric.buildActivity(AccountResetPasswordVerifyAct.class, verify).setup().get();
        type(ver, R.id.verifycode, Servers.getLastVerificationCode());
        ver.findViewById(R.id.verify).performClick();
        assertTrue(HostServers.waitFor(() -> ver.isFinishing()));
        assertEquals(NetworkDriver.SIGNIN_RES.OK, m_nwdv.signin(ACC, "newpass12"));
    }

    /** Bind an e-mail address with the code the server printed. */
    @Test
    public void bindEmailWithPrintedCode() throws Exception {
        signedIn();
        AccountBindEmailAct act = Robolectric.setupActivity(AccountBindEmailAct.class);
        type(act, R.id.email, "mail@example.org");
        type(act, R.id.password, PWD);
        act.findViewById(R.id.bind).performClick();
        assertTrue(HostServers.waitFor(() -> shadowOf(act).peekNextStartedActivityForResult() != null));

        Intent verify = shadowOf(act).getNextStartedActivityForResult().intent;
        AccountBindEmailVerifyAct ver = Robolectric.buildActivity(AccountBindEmailVerifyAct.class, verify).setup().get();
        type(ver, R.id.verifycode, Servers.getLastVerificationCode());
        ver.findViewById(R.id.verify).performClick();
        assertTrue(HostServers.waitFor(() -> ver.isFinishing()));
        assertEquals(NetworkDriver.REQUEST_EMAIL_ADDRESS_RES.OK, m_nwdv.requestBlurEmailAddress(ACC));
    }

    /**
     * The account screens nothing in the app opens come up when started by intent; the
     * "phone bound" screen's "share now" goes on to inviting friends.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void screensOpenedByIntent() {
        Class<?>[] screens = {AccountChangePhoneAct.class, AccountUnbindEmailAct.class, AccountForgotPasswordAct.class,
            AccountLookLicence.class, AccountVerifyPhoneAct.class, AccountUnbindEmailVerifyAct.class};
        for (Class<?> c : screens) {
            assertFalse(c.getSimpleName(), Robolectric.setupActivity((Class<Activity>) c).isFinishing());
        }
        Intent intent = new Intent(AppMain.GetApplication(), AccountBindPhoneSuccessAct.class).putExtra("BINDINVITATIONCODE", false);
        AccountBindPhoneSuccessAct done = Robolectric.buildActivity(AccountBindPhoneSuccessAct.class, intent).setup().get();
        done.findViewById(R.id.share_now).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(SettingInviteFriendAct.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    /** What the screens check before asking the server: empty or malformed fields, no licence accepted. */
    @Test
    public void fieldChecks() {
        AccountSigninAct signin = Robolectric.setupActivity(AccountSigninAct.class);
        signin.findViewById(R.id.signin).performClick();
        assertEquals(str(R.string.sysnotify_acc_cmn_accountisempty), toast());
        type(signin, R.id.account, "not-a-mail");
        signin.findViewById(R.id.signin).performClick();
        assertEquals(str(R.string.sysnotify_acc_cmn_accountisinvalid), toast());

        AccountSignupAct signup = Robolectric.setupActivity(AccountSignupAct.class);
        type(signup, R.id.account, ACC);
        type(signup, R.id.password, PWD);
        signup.findViewById(R.id.signup).performClick();
        assertEquals(str(R.string.sysnotify_acc_signup_mustacceptlicence), toast());
        ((CheckBox) signup.findViewById(R.id.acceptlicence)).setChecked(true);
        type(signup, R.id.password, "12345");
        signup.findViewById(R.id.signup).performClick();
        assertEquals(String.format(str(R.string.sysnotify_acc_cmn_passwordlengthisinvalid), 6, 16), toast());
        type(signup, R.id.password, "1234567");
        signup.findViewById(R.id.signup).performClick();
        assertEquals(str(R.string.sysnotify_acc_cmn_passwordisnumberall), toast());
    }

    /** Unknown account on sign-in; a phone number that is already taken. */
    @Test
    public void unknownAccountAndTakenPhone() throws Exception {
        AccountSigninAct act = Robolectric.setupActivity(AccountSigninAct.class);
        type(act, R.id.account, "nobody@example.com");
        type(act, R.id.password, PWD);
        act.findViewById(R.id.signin).performClick();
        assertTrue(HostServers.waitFor(() -> str(R.string.sysnotify_acc_signin_accountnotexist).equals(toast())));

        m_nwdv.signup("other@example.com", PWD);
        m_nwdv.bindPhoneNumber("other@example.com", PWD, "13812345678");
        m_nwdv.verifyBindPhoneNumber("other@example.com", PWD, Servers.getLastVerificationCode());
        signedIn();
        AccountBindPhoneAct bind = Robolectric.setupActivity(AccountBindPhoneAct.class);
        type(bind, R.id.phonenumber, "13812345678");
        type(bind, R.id.password, PWD);
        bind.findViewById(R.id.bind).performClick();
        assertTrue(HostServers.waitFor(() -> str(R.string.sysnotify_acc_bindphone_repeat).equals(toast())));
    }

    /** Resending the unbind code when the server refuses: no "code sent", resend stays allowed. */
    @Test
    public void unbindPhoneResendRefused() throws Exception {
        signedIn();
        AccountUnbindPhoneVerifyAct act = Robolectric.setupActivity(AccountUnbindPhoneVerifyAct.class);
        act.m_bCanResend = true;
        act.findViewById(R.id.verifycode_request).performClick();
        assertTrue(HostServers.waitFor(() -> str(R.string.sysnotify_cmn_unknown).equals(toast())));
        assertFalse(ShadowToast.showedToast(str(R.string.sysnotify_acc_verifycode_sended)));
        assertTrue(act.m_bCanResend);
    }

    /** Leaving the manage screen while a slow account server has not answered yet: it closes at once. */
    @Test
    public void manageScreenClosesWhileTheServerIsSlow() throws Exception {
        signedIn();
        try (DatagramSocket slow = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            slow.setSoTimeout(20000);
            m_usp.setAccSvrAddr("127.0.0.1:" + slow.getLocalPort());
            ActivityController<AccountManageAct> c = Robolectric.buildActivity(AccountManageAct.class).setup();
            DatagramPacket asked = new DatagramPacket(new byte[65536], 65536);
            slow.receive(asked);
            new Thread(() -> {
                try {
                    Thread.sleep(5000);
                    slow.send(new DatagramPacket(new byte[1], 1, asked.getSocketAddress()));
                } catch (Exception e) {
                    // the test is over
                }
            }).start();
            long start = System.currentTimeMillis();
            c.pause().stop().destroy();
            assertTrue(System.currentTimeMillis() - start < 4000);
        }
    }
}
