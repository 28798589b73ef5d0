/*
 * Stand-in part: the message layout of the app's Base/AbstractNetwork/ANMsg, as the servers read
 * and write it. Everything is little-endian; a bool is one byte; bytes8/bytes16 are a 1- or 2-byte
 * length and then the bytes. ANMsg sends an empty string as a bare 0 length and reads a 0 length
 * back as null, and so does this class.
 */
package com.lorsalix.stubs.servers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Msg
{
    private byte[]                m_buf;
    private int                   m_size;
    private int                   m_offset;
    private ByteArrayOutputStream m_out;

    /**
     * A message to read: the bytes of one datagram.
     */
    public Msg(byte[] buf, int nSize)
    {
        m_buf = buf;
        m_size = nSize;
    }

    /**
     * An empty message to write, starting with its id byte.
     */
    public Msg(int nId)
    {
        m_out = new ByteArrayOutputStream();
        m_out.write(nId);
    }

    public byte[] toBytes()
    {
        return m_out.toByteArray();
    }

    // ---- reading; a read past the end throws IllegalStateException ----
    public int popU8()
    {
        need(1);
        return m_buf[m_offset++] & 0xFF;
    }

    public boolean popBoolean()
    {
        return popU8() != 0;
    }

    public short popShort()
    {
        need(2);
        int n = (m_buf[m_offset] & 0xFF) | ((m_buf[m_offset + 1] & 0xFF) << 8);
        m_offset += 2;
        return (short)n;
    }

    public int popInt()
    {
        need(4);
        int n = 0;
        for(int i = 3; i >= 0; i--)
            n = (n << 8) | (m_buf[m_offset + i] & 0xFF);
        m_offset += 4;
        return n;
    }

    public long popLong()
    {
        need(8);
        long l = 0;
        for(int i = 7; i >= 0; i--)
            l = (l << 8) | (m_buf[m_offset + i] & 0xFF);
        m_offset += 8;
        return l;
    }

    /**
     * 1-byte length and the bytes; null for length 0.
     */
    public byte[] popBytes8()
    {
        return popBytes(popU8());
    }

    /**
     * 2-byte length and the bytes; null for length 0 (or a length ANMsg reads as negative).
     */
    public byte[] popBytes16()
    {
        return popBytes(popShort());
    }

    public String popString8()
    {
        byte[] data = popBytes8();
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    public String popString16()
    {
        byte[] data = popBytes16();
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    private byte[] popBytes(int nLength)
    {
        if(nLength <= 0)
            return null;
        need(nLength);
        byte[] data = new byte[nLength];
        System.arraycopy(m_buf, m_offset, data, 0, nLength);
        m_offset += nLength;
        return data;
    }

    private void need(int nLength)
    {
        if(m_offset + nLength > m_size)
            throw new IllegalStateException("message ends at " + m_size + ", needs " + (m_offset + nLength));
    }

    // ---- writing ----
    public Msg push(boolean b)
    {
        m_out.write(b ? 1 : 0);
        return this;
    }

    public Msg pushU8(int n)
    {
        m_out.write(n);
        return this;
    }

    public Msg push(short s)
    {
        m_out.write(s & 0xFF);
        m_out.write((s >> 8) & 0xFF);
        return this;
    }

    public Msg push(int n)
    {
        for(int i = 0; i < 4; i++)
            m_out.write((n >> (8 * i)) & 0xFF);
        return this;
    }

    public Msg push(long l)
    {
        for(int i = 0; i < 8; i++)
            m_out.write((int)(l >> (8 * i)) & 0xFF);
        return this;
    }

    /**
     * 1-byte length and the bytes; null or empty is a bare 0 length.
     */
    public Msg push8(byte[] data)
    {
        if(data == null || data.length == 0)
            return pushU8(0);
        if(data.length > 255)
            throw new IllegalArgumentException("bytes8 longer than 255: " + data.length);
        m_out.write(data.length);
        m_out.write(data, 0, data.length);
        return this;
    }

    /**
     * 2-byte length and the bytes; null or empty is a bare 0 length.
     */
    public Msg push16(byte[] data)
    {
        if(data == null || data.length == 0)
            return push((short)0);
        if(data.length > 32767)
            throw new IllegalArgumentException("bytes16 longer than 32767: " + data.length);
        push((short)data.length);
        m_out.write(data, 0, data.length);
        return this;
    }

    public Msg push8(String str)
    {
        return push8(str == null ? null : str.getBytes(StandardCharsets.UTF_8));
    }

    public Msg push16(String str)
    {
        return push16(str == null ? null : str.getBytes(StandardCharsets.UTF_8));
    }
}
