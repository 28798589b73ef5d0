package com.lorsalix.backuphelper.Base.AbstractNetwork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

// Every message to and from the servers is an ANMsg: little-endian numbers and length-prefixed strings.
public class ANMsgTest {

    @Test
    public void fieldsAreLittleEndianAndComeBackInOrder() throws Exception {
        ANMsg msg = new ANMsg();
        msg.push((byte) 0xF5);
        msg.push((short) 0x1234);
        msg.push(0x0A0B0C0D);
        msg.push(-2L);
        msg.push8_utf8("AccSvr");
        msg.push16_utf8("帐号");
        msg.push(true);
        assertArrayEquals(new byte[] {(byte) 0xF5, 0x34, 0x12, 0x0D, 0x0C, 0x0B, 0x0A},
                Arrays.copyOf(msg.getBytes(), 7));
        assertEquals(6, msg.getByte(15));

        msg.seek(0);
        assertEquals((byte) 0xF5, msg.popByte());
        assertEquals(0x1234, msg.popShort());
        assertEquals(0x0A0B0C0D, msg.popInt());
        assertEquals(-2L, msg.popLong());
        assertEquals("AccSvr", msg.popString8_utf8());
        assertEquals("帐号", msg.popString16_utf8());
        assertEquals(true, msg.popBoolean());
    }

    @Test
    public void readingPastTheEndFails() throws Exception {
        ANMsg msg = new ANMsg();
        msg.push((short) 100);
        msg.push((byte) 1);
        msg.seek(0);
        assertNull(msg.popBytes16());
        try {
            msg.popInt();
            fail("read past the end");
        } catch (IllegalAccessException expected) {
        }
    }
}
