/*
 * Keeps a growable byte buffer that writes primitives, byte arrays and strings at its end and
 * reads them back from a separate cursor, with all multi-byte values in little-endian order. Every
 * push goes through extend, which grows the backing array with reserve_keep, then stores bytes at
 * m_size. Every pop reads at m_offset and advances it; fixed-width pops throw
 * IllegalAccessException when the value would run past m_size. The length-prefixed variants write
 * an 8, 16 or 32 bit count before the payload, and the matching pop reads that count first, so
 * writer and reader must agree on width and encoding.
 */
package com.lorsalix.backuphelper.Base.AbstractNetwork;

import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;

/**
 * Valid data occupies indices 0 to m_size, and reads happen between m_offset and m_size;
 * capacity() may exceed size().
 */
public class ANMsg
{
    public static final int MSG_SIZE_MAX        = 409629;
    public static final int SIZE_MAX_MSG_HEADER = 9;

	/**************************************************************************/
    public boolean       empty     ()                                { return size() == 0;                           }
    public int           size      ()                                { return m_size;                                }
    public int           capacity  ()                                { return (m_buf == null ? 0 : m_buf.length);    }
    /**
     * Keeps the backing array, so later pushes reuse its capacity; only the two counters reset.
     */
    public void          clear     ()                                { m_size = 0; m_offset = 0;                     }
    /**
     * Drops the array, so capacity() becomes 0 and the next push allocates anew through extend.
     */
    public void          destroy   ()                                { m_buf = null; clear();                        }
    public int           tell      ()                                { return m_offset;                              }

    public boolean          resize         (int length)    // sets size to new length; growing the capacity discards existing data
    {
        if(length<0)
            return false;

        // Only grows the array; a smaller length keeps the current array and just lowers m_size,
        // so bytes past the new size stay in memory but are no longer counted.
        if(length>capacity())
            reserve(length);

        m_size = length;
        // The read cursor rewinds to the start in every case, unlike resize_keep, which only
        // clamps it.
        m_offset = 0;

        return true;
    }

    public boolean          resize_keep    (int length)    // returns buffer extended or reduced by new length by filling new space with nulls if any
    {
        if(length<0)
            return false;

        if(length>capacity())
            reserve_keep(length);

        m_size = length;
        // Clamping keeps m_offset <= m_size after a shrink; e.g. size 10 with offset 8, then
        // resize_keep(5), leaves offset 5.
        if(m_offset > m_size)
            m_offset = m_size;
        return true;
    }

    public boolean          reserve        (int length)    // sets buffer capacity to new length, but doesn't keep any data (offset is reset to 0, size is reset to 0 as well)
    {
        if(length>0)
        {
            // An array of exactly the requested length is reused rather than reallocated; either
            // way size and offset drop to 0, so the old contents count as gone. A length of 0 or
            // less returns false and changes nothing.
            if(m_buf==null || length!=m_buf.length)
            {
                destroy();
                m_buf = new byte[length];
            }
            m_offset = 0;
            m_size = 0;
            return true;
        }
        return false;
    }

    public boolean          reserve_keep   (int length)    // returns buffer extended or reduced by new length by filling new space with nulls if any
    {
        // A length of 0 or less returns false and leaves the old array in place.
        if(length>0)
        {
            byte[] oldbuf = m_buf;
            m_buf = new byte[length];
            // Copies min(m_size, length) old bytes into the fresh zeroed array; with m_size 0
            // nothing is copied and it succeeds at once. Growing a full 4-byte array to 9 copies
            // all 4 bytes and leaves 5 zero bytes after them.
            if( m_size==0 || AlgoCopy.copyBytes(m_buf, 0, oldbuf, 0, Math.min(m_size, length)) )
                return true;
        }
        return false;
    }

    public boolean          seek           (int offset)
    {
        // The allowed range ends at m_size inclusive, so seek(size()) puts the cursor at the end,
        // where every pop fails.
        if(offset>m_size)
            return false;
        m_offset = offset;
        return true;
    }

    public boolean       assign   (byte[] buf, int offset, int length)// assign from another buffer with offset and length
    {
        if(buf==null || offset<0 || length<=0 || offset+length>buf.length)
            return false;
        // reserve discards the contents, which does no harm here because the copy overwrites from
        // index 0; a source that fits reuses the current array.
        if(length>capacity())
            reserve(length);
        if(AlgoCopy.copyBytes(m_buf,0, buf,offset,length))
        {
            m_size = length;
            m_offset = 0;
            return true;
        }
        return false;
    }

    // 数据向量操作
    public boolean      setByte (int offset, byte bt)
    {
        // Only overwrites bytes already written; it never grows the buffer or changes size.
        if (offset >= m_size)
            return false;

        m_buf[offset] = bt;

        return true;
    }

    /**
     * Unlike setByte, there is no check against size(); only the array bound applies.
     */
    public byte     getByte  (int offset) { return m_buf[offset]; }

    /**
     * Returns the backing array itself, whose length is the capacity, so callers must stop at
     * size().
     */
    public byte[] getBytes     ()                              { return m_buf;             }
    public void   setBytes     (byte[] buf)
    {
        // Replaces the contents by appending from index 0; an empty array leaves the buffer empty
        // because push rejects length 0.
        clear();
        push(buf, 0, buf.length);
    }

    // 压数据
    public void push (boolean b) { extend(1); m_buf[m_size] = b ? (byte)1 : (byte)0; ++m_size; }
    /**
     * Each fixed-width push calls extend first so the writes at m_size are in range, then advances
     * m_size; the read cursor is left alone.
     */
    public void push (byte bt)   { extend(1); m_buf[m_size] = bt;                    ++m_size; }
    public void push (short s)
    {
        extend(2);
        // Low byte first: push((short)0x1234) writes 0x34 then 0x12.
        m_buf[m_size + 0] = (byte)((s >> ( 0 )) & 0xff);
        m_buf[m_size + 1] = (byte)((s >> ( 8 )) & 0xff);
        m_size += 2;
    }

    public void push (int n)
    {
        extend(4);
        // Low byte first: 0x12345678 becomes 78 56 34 12.
        m_buf[m_size + 0] = (byte)((n >> ( 0 )) & 0xff);
        m_buf[m_size + 1] = (byte)((n >> ( 8 )) & 0xff);
        m_buf[m_size + 2] = (byte)((n >> ( 16 )) & 0xff);
        m_buf[m_size + 3] = (byte)((n >> ( 24 )) & 0xff);
        m_size += 4;
    }

    public void push (long l)
    {
        extend(8);
        // Same order as the int push, eight bytes from least to most significant.
        m_buf[m_size + 0] = (byte)((l >> ( 0 )) & 0xff);
        m_buf[m_size + 1] = (byte)((l >> ( 8 )) & 0xff);
        m_buf[m_size + 2] = (byte)((l >> ( 16 )) & 0xff);
        m_buf[m_size + 3] = (byte)((l >> ( 24 )) & 0xff);
        m_buf[m_size + 4] = (byte)((l >> ( 32 )) & 0xff);
        m_buf[m_size + 5] = (byte)((l >> ( 40 )) & 0xff);
        m_buf[m_size + 6] = (byte)((l >> ( 48 )) & 0xff);
        m_buf[m_size + 7] = (byte)((l >> ( 56 )) & 0xff);
        m_size += 8;
    }

    /**
     * Floats and doubles travel as their IEEE bit patterns, which popFloat and popDouble turn back
     * into values.
     */
    public void push (float f) { push(Float.floatToIntBits(f)); }
    public void push (double d) { push(Double.doubleToLongBits(d)); }
    /**
     * A char is written as its 16-bit code unit, two bytes.
     */
    public void push (char ch) { push((short)ch); }

    public boolean push (String str)
    {
        try
        {
            byte data[] = str.getBytes("utf-8");
            // No length prefix is written, so the reader must know the byte count and use
            // popString(int); an empty string returns false because push rejects length 0.
            return push(data, 0, data.length);
        }
        catch(Exception ex){}
        return false;
    }

    // (8位长度 + 内容) 8位长度最大255
    public boolean push8_ascii (String str)
    {
        // When AlgoString.isEmpty reports the string empty, only a zero count byte is written;
        // otherwise bRet turns false only if getBytes throws.
        boolean  bRet = true;
        if (AlgoString.isEmpty(str))
            push((byte)0);
        else
        {
            try
            {
                byte data[] = str.getBytes("ascii");
                push8(data, 0, data.length);
            }
            catch (Exception ex) { bRet = false; }

        }

        return bRet;
    }

// (16位长度 + 内容)
    public boolean push16_ascii (String str)
    {
        boolean  bRet = true;
        // Same scheme with a 16-bit count, so an empty string becomes the two bytes 00 00.
        if (AlgoString.isEmpty(str))
            push((short)0);
        else
        {
            try
            {
                byte data[] = str.getBytes("ascii");
                push16(data, 0, data.length);
            }
            catch (Exception ex) { bRet = false; }

        }

        return bRet;
    }

    // (32位长度 + 内容)
    public boolean push32_ascii (String str)
    {
        boolean  bRet = true;
        // The 32-bit variant writes four zero bytes for an empty string.
        if (AlgoString.isEmpty(str))
            push(0);
        else
        {
            try
            {
                byte data[] = str.getBytes("ascii");
                push32(data, 0, data.length);
            }
            catch (Exception ex) { bRet = false; }
        }

        return bRet;
    }

    // (8位长度 + 内容) 8位长度最大255
    public boolean push8_gbk (String str)
    {
        boolean  bRet = true;
        if (AlgoString.isEmpty(str))
            push((byte)0);
        else
        {
            try
            {
                // The count written is the GBK byte length, not the character count, since a
                // character may take more than one byte.
                byte data[] = str.getBytes("gbk");
                push8(data, 0, data.length);
            }
            catch (Exception ex) { bRet = false; }

        }

        return bRet;
    }

// (16位长度 + 内容)
    public boolean push16_gbk (String str)
    {
        boolean  bRet = true;
        if (AlgoString.isEmpty(str))
            push((short)0);
        else
        {
            try
            {
                byte data[] = str.getBytes("gbk");
                push16(data, 0, data.length);
            }
            catch (Exception ex) { bRet = false; }

        }

        return bRet;
    }

    // (32位长度 + 内容)
    public boolean push32_gbk (String str)
    {
        boolean  bRet = true;
        if (AlgoString.isEmpty(str))
            push(0);
        else
        {
            try
            {
                byte data[] = str.getBytes("gbk");
                push32(data, 0, data.length);
            }
            catch (Exception ex) { bRet = false; }
        }

        return bRet;
    }

    // (8位长度 + 内容) 8位长度最大255
    public boolean push8_utf8 (String str)
    {
        boolean  bRet = true;
        if (AlgoString.isEmpty(str))
            push((byte)0);
        else
        {
            try
            {
                // The prefix counts UTF-8 bytes; e.g. two characters of three bytes each are
                // written as count 6 followed by 6 bytes.
                byte data[] = str.getBytes("utf-8");
                push8(data, 0, data.length);
            }
            catch (Exception ex) { bRet = false; }

        }

        return bRet;
    }

// (16位长度 + 内容)
    public boolean push16_utf8 (String str)
    {
        boolean  bRet = true;
        if (AlgoString.isEmpty(str))
            push((short)0);
        else
        {
            try
            {
                byte data[] = str.getBytes("utf-8");
                push16(data, 0, data.length);
            }
            catch (Exception ex) { bRet = false; }

        }

        return bRet;
    }

    // (32位长度 + 内容)
    public boolean push32_utf8 (String str)
    {
        boolean  bRet = true;
        if (AlgoString.isEmpty(str))
            push(0);
        else
        {
            try
            {
                byte data[] = str.getBytes("utf-8");
                push32(data, 0, data.length);
            }
            catch (Exception ex) { bRet = false; }
        }

        return bRet;
    }

    public boolean push8_utf16 (String str)
    {
        boolean  bRet = true;
        if (AlgoString.isEmpty(str))
            push((byte)0);
        else
        {
            char[] Data = str.toCharArray();
            // Writes a character count, then two bytes per char; the cap of 0x7F keeps the count
            // non-negative when popString8_utf16 reads it back as a signed byte.
            if (Data.length > 0x7F)
                bRet = false;
            else
            {
                push((byte)Data.length);
                push(Data, 0, Data.length);
            }
        }

        return bRet;
    }

    public boolean push16_utf16 (String str)
    {
        boolean  bRet = true;
        if (AlgoString.isEmpty(str))
            push((short)0);
        else
        {
            char[] Data = str.toCharArray();
            // The cap of 0x7FFF keeps the count positive when popString16_utf16 reads it back as a
            // short.
            if (Data.length > 0x7FFF)
                bRet = false;
            else
            {
                push((short)Data.length);
                push(Data, 0, Data.length);
            }
        }

        return bRet;
    }

    public boolean push32_utf16 (String str)
    {
        boolean  bRet = true;
        if (AlgoString.isEmpty(str))
            push(0);
        else
        {
            char[] Data = str.toCharArray();
            if (Data.length > Integer.MAX_VALUE)
                bRet = false;
            else
            {
                // A 32-bit character count followed by two little-endian bytes per char, matching
                // popString32_utf16.
                push(Data.length);
                push(Data, 0, Data.length);
            }
        }

        return bRet;
    }

    public boolean push (byte[] buf, int offset, int length)
    {
        // Rejects null, out-of-range slices and zero length, so an empty array is never appended.
        if(buf==null || offset<0 || length<=0 || offset+length>buf.length)
            return false;
        extend(length);
        if(AlgoCopy.copyBytes(m_buf,m_size, buf,offset, length))
        {
            m_size += length;
            return true;
        }
        return false;
    }

    public boolean push8 (byte[] buf, int offset, int length)
    {
        if(buf==null || offset<0 || length<=0 || offset+length>buf.length)
            return false;
        // Payloads above 255 bytes are rejected before anything is written, since the count must
        // fit in one unsigned byte; 255 is stored as 0xFF and read back through & 0xFF.
        if(length>0xFF)
            return false;
        // Reserving length+1 up front lets the prefix push and the payload copy share one growth
        // step.
        extend(length+1);
        push((byte)length);
        if(AlgoCopy.copyBytes(m_buf,m_size, buf,offset, length))
        {
            m_size += length;
            return true;
        }
        return false;
    }

    public boolean push16 (byte[] buf, int offset, int length)
    {
        if(buf==null || offset<0 || length<=0 || offset+length>buf.length)
            return false;
        // Room for the two-byte count and the payload is reserved together before either is
        // written.
        extend(length+2);
        push((short)length);
        if(AlgoCopy.copyBytes(m_buf,m_size, buf,offset, length))
        {
            m_size += length;
            return true;
        }
        return false;
    }

    public boolean push32 (byte[] buf, int offset, int length)
    {
        if(buf==null || offset<0 || length<=0 || offset+length>buf.length)
            return false;
        // Room for the four-byte count and the payload is reserved together.
        extend(length+4);
        push(length);
        if(AlgoCopy.copyBytes(m_buf,m_size, buf,offset, length))
        {
            m_size += length;
            return true;
        }
        return false;
    }

    public boolean push (char[] chars, int offset, int length)
    {
        if(chars==null || offset<0 || length<=0 || offset+length>chars.length)
            return false;

        // Each char goes through push(char), so the slice ends up as 2*length bytes.
        for(int x=0; x<length; x++)
            push(chars[offset+x]);
        return true;
    }

    // 弹数据 (little-endian)
    public boolean      popBoolean () throws IllegalAccessException
    {
        // The bound check runs before the read, so a failed pop leaves the cursor unchanged.
        if(m_offset+1>m_size) throw new IllegalAccessException();
        return m_buf[m_offset++]!=0;
    }

    public byte       popByte     () throws IllegalAccessException
    {
        if(m_offset+1>m_size) throw new IllegalAccessException();
        return m_buf[m_offset++];
    }

    public short popShort() throws IllegalAccessException
    {
        if (m_offset + 2 > m_size)
            throw new IllegalAccessException();

        // Masking each byte after the shift stops sign extension; the bytes FF 7F give 0x00FF |
        // 0x7F00 = 0x7FFF.
        short ret = (short)(((m_buf[m_offset + 0] << 0) & 0xff)
                          | ((m_buf[m_offset + 1] << 8) & 0xff00));
        m_offset += 2;

        return ret;
    }

    public int popInt () throws IllegalAccessException
    {
        if(m_offset+4>m_size)
            throw new IllegalAccessException();

        // Reverses push(int): bytes 78 56 34 12 give 0x12345678. Without the masks, a byte 0x80
        // would add 0xFFFFFF80.
        int ret = ((m_buf[m_offset + 0] << 0) & 0xff)
                | ((m_buf[m_offset + 1] << 8) & 0xff00)
                | ((m_buf[m_offset + 2] << 16) & 0xff0000)
                | ((m_buf[m_offset + 3] << 24) & 0xff000000);
        m_offset += 4;

        return ret;
    }

    public long popLong () throws IllegalAccessException
    {
        if(m_offset+8>m_size)
            throw new IllegalAccessException();

        // Each byte is cast to long before shifting, because an int shift uses only the low five
        // bits of the count and would wrap shifts of 32 and more.
        long ret = (((long)m_buf[m_offset + 0] << 0) & 0xffL)
                 | (((long)m_buf[m_offset + 1] << 8) & 0xff00L)
                 | (((long)m_buf[m_offset + 2] << 16) & 0xff0000L)
                 | (((long)m_buf[m_offset + 3] << 24) & 0xff000000L)
                 | (((long)m_buf[m_offset + 4] << 32) & 0xff00000000L)
                 | (((long)m_buf[m_offset + 5] << 40) & 0xff0000000000L)
                 | (((long)m_buf[m_offset + 6] << 48) & 0xff000000000000L)
                 | (((long)m_buf[m_offset + 7] << 56) & 0xff00000000000000L);
        m_offset += 8;

        return ret;
    }

    public float popFloat () throws IllegalAccessException { return Float.intBitsToFloat(popInt());}
    public double popDouble() throws IllegalAccessException { return Double.longBitsToDouble(popLong()); }
    /**
     * Reinterprets the signed short as an unsigned 16-bit char, reversing push(char).
     */
    public char popChar() throws IllegalAccessException { return (char)popShort(); }

    public String popString (int size) throws IllegalAccessException
    {
        // Decodes with the platform default charset; it returns null when size is 0 or less or
        // exceeds the remaining bytes.
        byte[] data = popBytes(size);
        if (data == null)
            return null;
        return new String(data);
    }

    public String popString8_ascii() throws IllegalAccessException
    {
        byte[] data = popBytes8();
        String str = null;
        // popBytes8 gives null for a zero count, and decoding null throws into the catch, so an
        // encoded empty string comes back as null here.
        try { str = new String(data, "ascii"); }
        catch (Exception ex) { str = null; }

        return str;
    }

    public String popString16_ascii() throws IllegalAccessException
    {
        byte[] data = popBytes16();
        String str = null;
        // popBytes16 returns null for a zero count, so an empty string again ends in the catch and
        // yields null rather than "".
        try { str = new String(data, "ascii"); }
        catch (Exception ex) { str = null; }

        return str;
    }

    public String popString32_ascii() throws IllegalAccessException
    {
        byte[] data = popBytes32();
        String str = null;
        // popBytes32 returns null for a count of zero or less or one beyond the remaining bytes,
        // and this maps null to "", so an encoded empty string round-trips as "".
        try { str = (data == null) ? "" : new String(data, "ascii"); }
        catch (Exception ex) { str = null; }
        return str;
    }

    public String popString8_utf8 () throws IllegalAccessException
    {
        byte[] data = popBytes8();
        String str = null;
        try { str = new String(data, "utf-8"); }
        catch (Exception ex) { str = null; }

        return str;
    }

    public String popString16_utf8 () throws IllegalAccessException
    {
        byte[] data = popBytes16();
        String str = null;
        try { str = new String(data, "utf-8"); }
        catch (Exception ex) { str = null; }

        return str;
    }

    public String popString8_gbk () throws IllegalAccessException
    {
        byte[] data = popBytes8();
        String str = null;
        try { str = new String(data, "gbk"); }
        catch (Exception ex) { str = null; }

        return str;
    }

    public String popString16_gbk () throws IllegalAccessException
    {
        byte[] data = popBytes16();
        String str = null;
        try { str = new String(data, "gbk"); }
        catch (Exception ex) { str = null; }
        return str;
    }

    public String popString32_gbk () throws IllegalAccessException
    {
        byte[] data = popBytes32();
        String str = null;
        try { str = (data == null) ? "" : new String(data, "gbk"); }
        catch (Exception ex) { str = null; }
        return str;
    }

    public String popString32_utf8 () throws IllegalAccessException
    {
        byte[] data = popBytes32();
        String str = null;
        try { str = (data == null) ? "" : new String(data, "utf-8"); }
        catch (Exception ex) { str = null; }

        return str;
    }

    public String popString8_utf16 () throws IllegalAccessException
    {
        // The count is a signed byte; push8_utf16 caps it at 0x7F so it stays non-negative.
        byte len = popByte();
        char[] data = new char[len];
        popChars(data, 0, data.length);
        return new String(data);
    }

    public String popString16_utf16 () throws IllegalAccessException
    {
        // The count is a signed short, capped at 0x7FFF by push16_utf16.
        short len = popShort();
        char[] data = new char[len];
        popChars(data, 0, data.length);
        return new String(data);
    }

    public String popString32_utf16 () throws IllegalAccessException
    {
        int len = popInt();
        // The multiplication is done in long and checked before allocating; in int, 0x40000000 * 2
        // would wrap to a negative number and pass.
        if ((long)len * 2 > m_size - m_offset)
            throw new IllegalAccessException();
        char[] data = new char[len];
        popChars(data, 0, data.length);
        return new String(data);
    }

    public boolean      popBytes   (byte[] buf, int offset, int length)
    {
        if (buf==null || offset<0 || length<=0 || offset+length>buf.length)
            return false;
        // Fails without moving the cursor when fewer than length bytes remain.
        if(length>m_size-m_offset || !AlgoCopy.copyBytes(buf,offset, m_buf,m_offset, length))
            return false;
        m_offset += length;
        return true;
    }

    public byte[] popBytes8 () throws IllegalAccessException
    {
        byte l = popByte();
        byte[] ret;
        // & 0xFF maps the signed prefix to 0..255; e.g. 0xC8 becomes 200.
        int nLenght = l & 0xFF;
        ret = new byte[nLenght];
        // A zero count asks popBytes for zero bytes, which it rejects, so an empty payload comes
        // back as null.
        if (!popBytes(ret, 0, ret.length))
            ret = null;
        return ret;
    }

    public byte[] popBytes16 () throws IllegalAccessException
    {
        short l = popShort();
        byte[] ret;
        // Counts of zero or less, which include 16-bit prefixes of 0x8000 or more read as a
        // negative short, and counts beyond the remaining data give null; the prefix stays
        // consumed.
        if (l <= 0)
            ret = null;
        else if (l > m_size - m_offset)
            ret = null;
        else
        {
            ret = new byte[l];
            if (!popBytes(ret, 0, ret.length))
                ret = null;
        }

        return ret;
    }

    public byte[] popBytes32 () throws IllegalAccessException
    {
        int l = popInt();
        byte[] ret;
        // Same rules with a 32-bit count: null for counts of zero or less or counts beyond the
        // remaining data, with the prefix still consumed.
        if (l <= 0)
            ret = null;
        else if (l > m_size - m_offset)
            ret = null;
        else
        {
            ret = new byte[l];
            if (!popBytes(ret, 0, ret.length))
                ret = null;
        }

        return ret;
    }

    public byte[]       popBytes   (int size)
    {
        byte[] ret;
        // Copies out a fresh array and advances the cursor only on success; a size of 0 or less,
        // or one past the remaining bytes, gives null with the cursor unmoved.
        if (size <= 0)
            ret = null;
        else if (size > (m_size - m_offset))
            ret = null;
        else
        {
            ret = new byte[size];

            if (!AlgoCopy.copyBytes(ret, 0, m_buf, m_offset, size))
                ret = null;
            else
                m_offset += size;
        }

        return ret;
    }

    public boolean      popBytes8   (byte[] buf, int offset, int length) throws IllegalAccessException
    {
        if(buf==null || offset<0 || length<=0 || offset+length>buf.length)
            return false;

        int l = popByte() & 0xFF;
        // The payload must fit both the caller's slice and the remaining data; if either check
        // fails, the count byte has still been consumed.
        if(l>length || l>m_size-m_offset || !AlgoCopy.copyBytes(buf,offset, m_buf,m_offset, l))
            return false;
        m_offset += l;
        return true;
    }

    public boolean      popBytes16   (byte[] buf, int offset, int length) throws IllegalAccessException
    {
        // The caller's length is compared with the remaining data before the count is read, so a
        // short buffer fails without consuming the prefix.
        if(buf==null || offset<0 || length<=0 || offset+length>buf.length || length>m_size-m_offset)
            return false;

        short l = popShort();
        if(l>length || !AlgoCopy.copyBytes(buf,offset, m_buf,m_offset, l))
            return false;
        m_offset += l;
        return true;
    }

    public boolean      popBytes32   (byte[] buf, int offset, int length) throws IllegalAccessException
    {
        if(buf==null || offset<0 || length<=0 || offset+length>buf.length || length>m_size-m_offset)
            return false;

        int l = popInt();
        if(l>length || !AlgoCopy.copyBytes(buf,offset, m_buf,m_offset, l))
            return false;
        m_offset += l;
        return true;
    }

    public boolean popChars (char[] chars, int offset, int length) throws IllegalAccessException
    {
        if(chars==null || offset<0 || length<=0 || offset+length>chars.length || length*2>m_size-offset)
            return false;
        // Each char takes two bytes through popChar, so the slice consumes 2*length bytes.
        for(int x=0; x<length; x++)
            chars[offset+x] = popChar();
        return true;
    }

	/**************************************************************************/
    private void   extend     (int length)
    {
        // Growth is at least doubling: an empty buffer pushing an int gets max(1, 4) = 4 bytes;
        // pushing a byte next gives max(9, 5) = 9.
        if( m_buf==null || m_buf.length-m_size<length )
            reserve_keep(Math.max(capacity()*2+1, m_size+length));
    }

    /**
     * Backing storage; null until the first reserve or growth.
     */
    private byte[]   m_buf;
    /**
     * Count of valid bytes written; pushes append here.
     */
    private int          m_size;
    /**************************************************************************/
    private int          m_offset;    // read offset
}
