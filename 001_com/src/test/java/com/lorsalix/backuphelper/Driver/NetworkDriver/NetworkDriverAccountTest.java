package com.lorsalix.backuphelper.Driver.NetworkDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.HostServers;
import com.lorsalix.stubs.servers.Servers;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * NetworkDriver's server addresses and account calls, as the start and the account screens make
 * them, against the stand-ins of stubs/servers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDriverAccountTest {

    private static final String ACC = "someone@example.com";
    private static final String PWD = "secret1";

    private NetworkDriver m_nwdv;
    private UserSharedPrefs m_usp;

    @Before
    public void setUp() throws Exception {
        HostServers.startOnFreePorts(AppMain.GetApplication());
        m_nwdv = AppMain.GetApplication().getLCC().GetNetworkDv();
        m_usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
    }

    @After
    public void tearDown() {
        HostServers.stop();
    }

    /** The addresses of every server come from the list server. */
    @Test
    public void addressesComeFromListServer() {
        m_usp.setAccSvrAddr("127.0.0.1:1");
        m_usp.setUpdateSvrAddr("");

        assertTrue(m_nwdv.updateAllSvrAddrFromListSvr());
        assertEquals("127.0.0.1:" + Servers.getPort("AccSvr"), m_usp.getAccSvrAddr());
        assertEquals("127.0.0.1:" + Servers.getPort("StatSvr"), m_usp.getStatSvrAddr());
        assertTrue(m_usp.getUpdateSvrAddr().startsWith("http://127.0.0.1:"));
    }

    /** Sign up, then sign in; the account and its keys stay on the server. */
    @Test
    public void signupSigninAndKeys() {
        assertEquals(NetworkDriver.SIGNUP_RES.OK, m_nwdv.signup(ACC, PWD));
        assertEquals(NetworkDriver.SIGNUP_RES.REPEAT, m_nwdv.signup(ACC, PWD));
        assertEquals(NetworkDriver.SIGNIN_RES.OK, m_nwdv.signin(ACC, PWD));

        byte[] pub = new byte[16];
        byte[] pri = new byte[256];
        pub[0] = 7;
        pri[0] = 9;
        assertEquals(NetworkDriver.BINDPPKEY_RES.OK, m_nwdv.bindPublicPrivateKey(ACC, PWD, pub, pri));
        byte[] pub2 = new byte[16];
        byte[] pri2 = new byte[256];
        assertEquals(NetworkDriver.REQPPKEY_RES.OK, m_nwdv.requestPublicPrivateKey(ACC, PWD, pub2, pri2));
        assertEquals(7, pub2[0]);
        assertEquals(9, pri2[0]);
    }

    /** Bind a phone with the code the server prints, see it masked, reset the password by it. */
    @Test
    public void bindPhoneThenResetPasswordByIt() {
        m_nwdv.signup(ACC, PWD);
        assertEquals(NetworkDriver.BIND_PHONE_NUMBER_RES.OK, m_nwdv.bindPhoneNumber(ACC, PWD, "13812345678"));
        assertEquals(NetworkDriver.VERIFY_BIND_PHONE_NUMBER_RES.OK,
                m_nwdv.verifyBindPhoneNumber(ACC, PWD, Servers.getLastVerificationCode()));

        assertEquals(NetworkDriver.REQUEST_PHONE_NUMBER_RES.OK, m_nwdv.requestBlurPhoneNumber(ACC));
        assertEquals("138****5678", m_usp.getBlurPhoneNumber());

        assertEquals(NetworkDriver.RESET_PASSWORD_RES.OK, m_nwdv.resetPasswordByPhone(ACC, "newpass1"));
        assertEquals(NetworkDriver.VERIFY_RESET_PASSWORD_RES.INVALIDSERIALNO, m_nwdv.verifyResetPasswordByPhone(ACC, "x"));
        assertEquals(NetworkDriver.VERIFY_RESET_PASSWORD_RES.OK,
                m_nwdv.verifyResetPasswordByPhone(ACC, Servers.getLastVerificationCode()));
        assertEquals(NetworkDriver.SIGNIN_RES.OK, m_nwdv.signin(ACC, "newpass1"));
    }

    /** Bind an email address with the code; a second account cannot take it. */
    @Test
    public void bindEmail() {
        m_nwdv.signup(ACC, PWD);
        assertEquals(NetworkDriver.BIND_EMAIL_ADDRESS_RES.OK, m_nwdv.bindEmailAddress(ACC, PWD, "mail@example.org"));
        assertEquals(NetworkDriver.VERIFY_BIND_EMAIL_ADDRESS_RES.OK,
                m_nwdv.verifyBindEmailAddress(ACC, PWD, Servers.getLastVerificationCode()));

        m_nwdv.signup("other@example.com", PWD);
        assertEquals(NetworkDriver.BIND_EMAIL_ADDRESS_RES.REPEAT_MAILADDRESS,
                m_nwdv.bindEmailAddress("other@example.com", PWD, "mail@example.org"));
    }

    /** The password change and the cloud usage: change the password; the data size the account keeps. */
    @Test
    public void changePasswordAndDataSize() {
        m_nwdv.signup(ACC, PWD);
        assertEquals(NetworkDriver.CHANGE_PASSWORD_RES.OK, m_nwdv.changePassword(ACC, PWD, "newpass1"));
        assertEquals(NetworkDriver.SIGNIN_RES.PASSWORDERROR, m_nwdv.signin(ACC, PWD));
        assertTrue(m_nwdv.setUserDataSize(ACC, "newpass1", 12345));
        assertEquals(12345, m_nwdv.getUserDataSize(ACC, "newpass1"));
    }

    /** The answers the screens branch on: wrong password, unknown account. */
    @Test
    public void wrongPasswordAndUnknownAccount() {
        m_nwdv.signup(ACC, PWD);
        assertEquals(NetworkDriver.SIGNIN_RES.PASSWORDERROR, m_nwdv.signin(ACC, "wrong"));
        assertEquals(NetworkDriver.CHANGE_PASSWORD_RES.PASSWORDERROR, m_nwdv.changePassword(ACC, "wrong", "x"));
        assertEquals(NetworkDriver.SIGNIN_RES.INVALIDACC, m_nwdv.signin("nobody@example.com", PWD));
        assertEquals(NetworkDriver.RESET_PASSWORD_RES.INVALIDACC, m_nwdv.resetPasswordByPhone("nobody@example.com", "x"));
        assertEquals(NetworkDriver.RESET_PASSWORD_RES.NOT_BINDED, m_nwdv.resetPasswordByPhone(ACC, "x"));
        assertEquals(NetworkDriver.BIND_PHONE_NUMBER_RES.INVALID_PARAM, m_nwdv.bindPhoneNumber(ACC, PWD, "12ab"));
    }

    /**
     * A server that takes the request and never answers: the call gives up as UNKNOWN after its
     * 10 s. The app's waits run on the host's clock, which the main looper moves on.
     */
    @Test
    public void silentServerTimesOut() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            m_usp.setAccSvrAddr("127.0.0.1:" + silent.getLocalPort());
            FutureTask<NetworkDriver.SIGNIN_RES> signin = new FutureTask<>(() -> m_nwdv.signin(ACC, PWD));
            new Thread(signin).start();
            long lStart = SystemClock.elapsedRealtime();
            while (!signin.isDone()) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            assertEquals(NetworkDriver.SIGNIN_RES.UNKNOWN, signin.get());
            assertTrue(SystemClock.elapsedRealtime() - lStart >= 10000);
        }
    }
}
