package com.lorsalix.backuphelper.CoreLogic.Cryptology;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorsalix.backuphelper.Base.Common.AndroidVm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// RC4 of libcrypt (stubs/native/src/main/c/crypt.c), loaded by RC4Crypter itself.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RC4CrypterTest {

    @BeforeClass
    public static void presentAndroidVm() {
        AndroidVm.present();
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    public void keyStreamMatchesRfc6229() {
        // RFC 6229, 40-bit key 0x0102030405, key stream bytes 0 to 31
        RC4Crypter rc4 = new RC4Crypter();
        assertTrue(rc4.BuildKey(new byte[] {1, 2, 3, 4, 5}));
        byte[] stream = new byte[32];
        assertTrue(rc4.Update(new byte[32], stream, 32));
        assertEquals("b2396305f03dc027ccc3524a0a1118a86982944f18fc82d589c403a47a0d0919", hex(stream));
        rc4.Release();
    }

    @Test
    public void oneRoutineEncryptsAndAfterResetDecrypts() {
        RC4Crypter rc4 = new RC4Crypter();
        assertTrue(rc4.BuildKey("Key".getBytes()));
        byte[] data = "Plaintext".getBytes();
        assertTrue(rc4.Update(data, data, data.length));
        assertEquals("bbf316e8d940af0ad3", hex(data));
        assertTrue(rc4.Reset());
        assertTrue(rc4.Update(data, data, data.length));
        assertEquals("Plaintext", new String(data));
        rc4.Release();
    }

    @Test
    public void importedContextGoesOnWhereTheExportedOneWas() throws Exception {
        Field context = RC4Crypter.class.getDeclaredField("m_StreamContext");
        context.setAccessible(true);
        Method get = RC4Crypter.class.getDeclaredMethod("getContext", StreamContext.class, byte[].class, int.class);
        Method set = RC4Crypter.class.getDeclaredMethod("setContext", StreamContext.class, byte[].class, int.class);
        get.setAccessible(true);
        set.setAccessible(true);

        RC4Crypter from = new RC4Crypter();
        from.BuildKey("secret key".getBytes());
        from.Update(new byte[100], new byte[100], 100);
        byte[] state = new byte[1024];
        int size = (Integer) get.invoke(from, context.get(from), state, state.length);
        assertTrue(size > 0);

        RC4Crypter to = new RC4Crypter();
        assertTrue((Boolean) set.invoke(to, context.get(to), state, size));
        byte[] expected = new byte[16];
        byte[] actual = new byte[16];
        from.Update(new byte[16], expected, 16);
        to.Update(new byte[16], actual, 16);
        assertArrayEquals(expected, actual);

        // the key came along: both start over alike
        assertTrue(from.Reset() && to.Reset());
        from.Update(new byte[16], expected, 16);
        to.Update(new byte[16], actual, 16);
        assertArrayEquals(expected, actual);
        from.Release();
        to.Release();
    }
}
