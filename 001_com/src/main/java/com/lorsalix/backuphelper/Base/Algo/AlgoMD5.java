/*
 * Wraps a JDK MD5 MessageDigest as a hash stream. Update calls feed raw bytes, or fixed-width
 * encodings of primitives, into the digest and set a pending flag. The 16-byte result is finalized
 * only when getResult, toString, isValid or a comparison reads it. Finalizing calls digest(),
 * which also resets the MessageDigest, so data fed after a read starts a new hash. setResult and
 * fromString load a result directly and clear the flag, and instances order by their result bytes
 * through the shared ContentComparator.
 */
package com.lorsalix.backuphelper.Base.Algo;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Common.DeepCloneable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;

public class AlgoMD5 implements AlgoHashStream, Cloneable, DeepCloneable, Comparable<AlgoMD5>, Copyable {

    public static ContentComparator cmpor = new ContentComparator();
    /**
     * Result buffer of 16 bytes; all zeros after construction or reset, which isValid treats as
     * having no result.
     */
    private byte[] m_md5;
    MessageDigest m_md;
    /**
     * True when data reached m_md after the last finalization, meaning m_md5 is stale until swap
     * runs.
     */
    boolean m_bNeedSwap;

    public AlgoMD5() {
        m_md5 = new byte[getLength()];
        try {
            m_md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a digest every Java platform must provide, so this branch is only asserted
            // against.
            Assert.AST(false);
        }
        m_bNeedSwap = false;
    }

    /*
        HashStream interface
     */

    @Override
    public boolean isValid() {
        Assert.AST(m_md5 != null);
        // Reading through getResult finalizes any pending data first, so this check can change the
        // object's state.
        return !AlgoCompare.isBytesAllMatch(getResult(), (byte) 0);
    }

    @Override
    public void reset() {
        // Clears both the stored result and the running digest, so no earlier input carries into
        // the next hash.
        AlgoReset.resetBytes(m_md5, (byte) 0);
        m_md.reset();
        m_bNeedSwap = false;
    }

    @Override
    public int length() {
        return getLength();
    }

    static public int getLength() {
        return 16;
    }

    @Override
    public boolean setResult(byte[] bytes, int nOffset, int nLength) {
        Assert.AST(bytes != null);
        // Each condition is both asserted and enforced by an early false return, leaving m_md5
        // untouched on bad input.
        if(bytes == null) return false;

        Assert.AST(nLength == getLength());
        if(nLength != getLength()) return false;

        Assert.AST(nOffset + nLength <= bytes.length);
        if(nOffset + nLength > bytes.length) return false;

        if(! AlgoCopy.copyBytes(m_md5, 0, bytes, nOffset, nLength)) return false;

        // A loaded result takes precedence over pending digest data; clearing the flag stops a
        // later read from overwriting it with a digest.
        m_bNeedSwap = false;
        return true;
    }

    @Override
    public byte[] getResult() {
        // Lazy finalization: the digest is only completed and copied into m_md5 when the result is
        // actually read.
        if (m_bNeedSwap) {
            swap();
            m_bNeedSwap = false;
        }
        return m_md5;
    }

    @Override
    public boolean update(byte[] data, int nOffset, int nSize) {
        if (data == null) return false;
        // A zero-length slice is rejected with false rather than treated as a no-op.
        if(nOffset < 0 || nSize <= 0 || nOffset + nSize > data.length) return false;
        m_md.update(data, nOffset, nSize);
        m_bNeedSwap = true;
        return true;
    }

    @Override
    public boolean updateBoolean(boolean data) {
        // Each typed update encodes the value into a buffer of its Java width (1, 2, 4 or 8 bytes)
        // through AlgoConv and feeds it; the update result goes unchecked because the buffer
        // always fits.
        byte[] buff = new byte[1];
        try {
            AlgoConv.boolean2bytes(data, buff, 0, buff.length);
        } catch (Exception e) {
            return false;
        }
        update(buff, 0, buff.length);
        return true;
    }

    @Override
    public boolean updateByte(byte data) {
        byte[] buff = new byte[1];
        try {
            AlgoConv.byte2bytes(data, buff, 0, buff.length);
        } catch (Exception e) {
            return false;
        }
        update(buff, 0, buff.length);
        return true;
    }

    @Override
    public boolean updateShort(short data) {
        byte[] buff = new byte[2];
        try {
            AlgoConv.short2bytes(data, buff, 0, buff.length);
        } catch (Exception e) {
            return false;
        }
        update(buff, 0, buff.length);
        return true;
    }

    @Override
    public boolean updateInt(int data) {
        byte[] buff = new byte[4];
        try {
            AlgoConv.int2bytes(data, buff, 0, buff.length);
        } catch (Exception e) {
            return false;
        }
        update(buff, 0, buff.length);
        return true;
    }

    @Override
    public boolean updateLong(long data) {
        byte[] buff = new byte[8];
        try {
            AlgoConv.long2bytes(data, buff, 0, buff.length);
        } catch (Exception e) {
            return false;
        }
        update(buff, 0, buff.length);
        return true;
    }

    @Override
    public boolean updateFloat(float data) {
        byte[] buff = new byte[4];
        try {
            AlgoConv.float2bytes(data, buff, 0, buff.length);
        } catch (Exception e) {
            return false;
        }
        update(buff, 0, buff.length);
        return true;
    }

    @Override
    public boolean updateDouble(double data) {
        byte[] buff = new byte[8];
        try {
            AlgoConv.double2bytes(data, buff, 0, buff.length);
        } catch (Exception e) {
            return false;
        }
        update(buff, 0, buff.length);
        return true;
    }

    @Override
    public boolean updateChar(char data) {
        byte[] buff = new byte[2];
        try {
            AlgoConv.char2bytes(data, buff, 0, buff.length);
        } catch (Exception e) {
            return false;
        }
        update(buff, 0, buff.length);
        return true;
    }

    @Override
    public boolean updateStringUTF8(String str) {
        Assert.AST(str != null);
        if(str == null) return false;

        try {
            byte[] data = str.getBytes("utf-8");
            Assert.AST(data.length < 65535);
            // The length goes in first as a 2-byte prefix, so "ab"+"c" and "a"+"bc" hash
            // differently; the cast keeps only the low 16 bits of the length.
            updateShort((short)data.length);
            // An empty string contributes only its zero prefix, since update rejects zero-length
            // input.
            if(data.length > 0)
            {
                if(! update(data, 0, data.length)) return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Parses text into the result buffer through AlgoConv and drops the pending flag; the accepted
     * format is whatever string2bytes accepts.
     */
    public boolean fromString(String md5str) {
        m_bNeedSwap = false;
        return AlgoConv.string2bytes(md5str, m_md5);
    }


    @Override
    public String toString() {
        if (m_bNeedSwap) {
            swap();
            m_bNeedSwap = false;
        }
        return AlgoConv.bytes2string(m_md5, 0, m_md5.length);
    }

    @Override
    public AlgoMD5 clone() {
        // The copy is built with a fresh digest and then pointed at this instance's result array
        // and MessageDigest. Both objects therefore share state, and an update through either
        // affects the other.
        AlgoMD5 ret = null;
        try {
            AlgoMD5 cpy = new AlgoMD5();
            cpy.m_md5 = this.m_md5;
            cpy.m_md = this.m_md;
            cpy.m_bNeedSwap = this.m_bNeedSwap;

            ret = cpy;
        } catch(Exception e)
        {

        }
        return ret;
    }

    @Override
    public AlgoMD5 cloneDeep()
    {
        // Copies only the finalized result bytes; the new instance's digest starts empty with no
        // pending data.
        AlgoMD5 ret = new AlgoMD5();
        if(! ret.copyFrom(this))
        {
            ret = null;
        }
        return ret;
    }

    @Override
    public int compareTo(AlgoMD5 p1) {
        Assert.AST(p1 != null);
        return AlgoMD5.cmpor.compare(this, p1);
    }

    @Override
    public boolean copyFrom(Copyable src)
    {
        if(src == null)
        {
            reset();
            return false;
        }

        // Throws ClassCastException for a Copyable that is not an AlgoMD5. getResult finalizes the
        // source's pending data before its 16 bytes are copied, and this object's digest and flag
        // stay as they are.
        AlgoMD5 pracsrc = (AlgoMD5)src;
        AlgoCopy.copyBytes(m_md5, pracsrc.getResult(), (byte)this.getLength());

        return true;
    }

    /*
        private interface
     */

    private boolean swap() {
        // digest() finishes the hash and resets m_md. The bytes are copied into the existing
        // buffer, so arrays already returned by getResult see the new value.
        byte[] res = m_md.digest();
        Assert.AST(res != null);
        Assert.AST(res.length == getLength());
        return AlgoCopy.copyBytes(m_md5, res, m_md5.length);
    }

    /*
        Comparator
     */
    public static class ContentComparator implements Comparator<AlgoMD5> {
        @Override
        public int compare(AlgoMD5 p1, AlgoMD5 p2) {
            // Both sides are finalized by getResult before the bytewise comparison, so comparing
            // may change either object's state.
            return AlgoCompare.compareBytes(p1.getResult(), p2.getResult());
        }
    }

}
