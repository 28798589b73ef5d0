/*
 * Holds a 16-byte identifier filled from a random java.util.UUID, with all zeros meaning unset.
 * Instances order by their bytes through the shared ContentComparator, and copyFrom or cloneDeep
 * copy those bytes into a separate array.
 */
package com.lorsalix.backuphelper.Base.Algo;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Common.DeepCloneable;

import java.util.Comparator;
import java.util.UUID;

public class AlgoUUID implements Cloneable, DeepCloneable, Copyable, Comparable<AlgoUUID> {
    public static ContentComparator cmpor = new ContentComparator();
    private byte[] m_bytes;

    public AlgoUUID() {
        m_bytes = new byte[length()];
    }

    public boolean isValid() {
        return !AlgoCompare.isBytesAllMatch(m_bytes, (byte) 0);
    }

    public void reset() {
        AlgoReset.resetBytes(m_bytes, (byte) 0);
    }

    public int length() {
        return 16;
    }

    /**
     * The most significant 64 bits go to bytes 0-7 and the least significant to bytes 8-15, in
     * AlgoConv's byte order; any conversion exception is swallowed.
     */
    public void generate() {
        UUID uuid = UUID.randomUUID();
        long lMost = uuid.getMostSignificantBits();
        long lLeast = uuid.getLeastSignificantBits();
        try {
            AlgoConv.long2bytes(lMost, m_bytes, 0, 8);
            AlgoConv.long2bytes(lLeast, m_bytes, 8, 8);
        } catch (Exception e) {
        }
    }

    public boolean fromString(String uuid) {
        return AlgoConv.string2bytes(uuid, m_bytes);
    }

    @Override
    public String toString() {
        return AlgoConv.bytes2string(m_bytes, 0, m_bytes.length);
    }

    @Override
    public AlgoUUID clone() {
        AlgoUUID ret = null;
        try {
            // Object.clone copies the field reference, so the clone shares m_bytes with this
            // instance; cloneDeep gives an independent copy.
            ret = (AlgoUUID) super.clone();
        } catch (Exception e) {

        }
        return ret;
    }

    @Override
    public AlgoUUID cloneDeep()
    {
        AlgoUUID ret = new AlgoUUID();
        if(! ret.copyFrom(this))
        {
            ret = null;
        }
        return ret;
    }

    @Override
    public int compareTo(AlgoUUID p1) {
        Assert.AST(p1 != null);
        return AlgoUUID.cmpor.compare(this, p1);
    }

    @Override
    public boolean copyFrom(Copyable src)
    {
        if(src == null)
        {
            reset();
            return false;
        }

        // Throws ClassCastException for a source that is not an AlgoUUID.
        AlgoUUID pracsrc = (AlgoUUID)src;
        for(int x = 0; x < this.length(); x++)
        {
            this.m_bytes[x] = pracsrc.m_bytes[x];
        }

        return true;
    }

    /*
        Comparator
     */
    public static class ContentComparator implements Comparator<AlgoUUID> {
        @Override
        public int compare(AlgoUUID p1, AlgoUUID p2) {
            // Compares as signed Java bytes and the first difference decides, so 0x80 (-128) sorts
            // before 0x00.
            for(int x = 0; x < p1.length(); x++)
            {
                if(p1.m_bytes[x] < p2.m_bytes[x]) return -1;
                if(p1.m_bytes[x] > p2.m_bytes[x]) return 1;
            }
            return 0;
        }
    }
}
