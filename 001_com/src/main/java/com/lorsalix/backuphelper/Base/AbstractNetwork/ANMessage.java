/*
 * Builds and parses messages made of a 16-byte id followed by content held in an ANMsg.
 * obtainMessage sets a given or random id and reserves room for content, and toBytes writes the id
 * header and then the content. parase splits the header from the content. check and checkContent
 * test the id and the content before use.
 */
package com.lorsalix.backuphelper.Base.AbstractNetwork;

import com.lorsalix.backuphelper.Base.Algo.AlgoConv;

import java.util.UUID;

public class ANMessage {
    /**
     * Sentinel meaning no size was given; passing -1 explicitly also gets the default capacity.
     */
    static int INVALID = (-1);

    public static final int LENGTH_MESSAGE_HEADER = 20;

    public static final int LENGTH_MESSAGE_ID = 16;

    public byte[] msgid = null;

    public ANMsg msg = new ANMsg();

    private ANMessage() {

    }

    public static ANMessage obtainMessage() {

        return obtainMessage(null, INVALID);
    }

    public static ANMessage obtainMessage(int nSizeContent) {

        return obtainMessage(null, nSizeContent);
    }

    public static ANMessage obtainMessage(byte[] btId) {

        return obtainMessage(btId, INVALID);
    }

    public static ANMessage obtainMessage(byte[] btId, int nSizeContent) {

        ANMessage anMessgae = new ANMessage();

        if (btId == null) {
            anMessgae.msgid = getUUid();
        } else {
            anMessgae.msgid = btId;
        }

        anMessgae.msg = new ANMsg();

        // default content capacity when no size is given
        if (nSizeContent == INVALID) {
            nSizeContent = 409629;
        }

        anMessgae.msg.reserve(nSizeContent);

        return anMessgae;
    }

    public static ANMessage parase(byte[] btMessage, int nOffset, int nSize) {

        ANMessage anMessage = null;

        // Rejects ranges that fall outside the array: offset 10 with size 20 in a 25-byte array
        // fails, since 30 > 25.
        if (nOffset < 0 || nSize < 0 || nOffset + nSize > btMessage.length) {
            return null;
        }

        // At least one content byte must follow the header: nSize 20 returns null, and nSize 21
        // gives a message with one content byte.
        if (nSize <= LENGTH_MESSAGE_HEADER) {
            return null;
        }

        anMessage = new ANMessage();
        anMessage.msg = new ANMsg();
        anMessage.msg.push(btMessage, nOffset, LENGTH_MESSAGE_HEADER);
        try {
            // popBytes32 is the read side of the push32 used in toBytes. The buffer is cleared
            // afterwards so that the content is pushed from the start.
            anMessage.msgid = anMessage.msg.popBytes32();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
        anMessage.msg.clear();
        anMessage.msg.push(btMessage, nOffset + LENGTH_MESSAGE_HEADER, nSize -
                LENGTH_MESSAGE_HEADER);

        return anMessage;
    }

    public byte[] toBytes()

    {

        ANMsg msgnew = new ANMsg();
        msgnew.reserve(msg.size() + LENGTH_MESSAGE_HEADER);
        msgnew.push32(msgid, 0, msgid.length);
        msgnew.push(msg.getBytes(), 0, msg.size());
        return msgnew.getBytes();

    }

    public ANMsg getMsgContent() {

        return msg;
    }

    public boolean check() {

        if (msgid == null || msgid.length != LENGTH_MESSAGE_ID || msg == null) {
            return false;
        }

        return true;
    }

    public boolean checkContent() {

        if (msg == null || msg.size() == 0) {
            return false;
        }

        return true;
    }

    public static byte[] getUUid() {

        byte[] btUUid = new byte[16];

        UUID uuid = UUID.randomUUID();
        long lMost = uuid.getMostSignificantBits();
        long lLeast = uuid.getLeastSignificantBits();

        // The most significant bits fill bytes 0 to 7 and the least significant fill bytes 8 to
        // 15. If either conversion throws, null is returned, and a message built from that id
        // fails check.
        try {
            AlgoConv.long2bytes(lMost, btUUid, 0, 8);
            AlgoConv.long2bytes(lLeast, btUUid, 8, 8);
        } catch (Exception e) {
            btUUid = null;
        }

        return btUUid;
    }
}
