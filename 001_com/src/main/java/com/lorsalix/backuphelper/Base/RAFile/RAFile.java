/*
 * An abstract random-access file. Subclasses supply the raw primitives (open, close, read, write,
 * seek, tell, size and flush), and this base turns them into typed reads and writes. Each typed
 * value goes through a fixed-size byte buffer that AlgoConv converts to or from the value. A read
 * that gets fewer bytes than the type's width throws CEDataNotEnoughException, and a write that
 * stores fewer bytes returns false. Conversion exceptions are swallowed in both directions.
 * Strings use a 16-bit length prefix followed by UTF-8 bytes, so readStringUTF8 only understands
 * data written by writeStringUTF8.
 */
package com.lorsalix.backuphelper.Base.RAFile;

import com.lorsalix.backuphelper.Base.Algo.AlgoConv;
import com.lorsalix.backuphelper.Base.Common.CustomExceptions.CEDataConvertException;
import com.lorsalix.backuphelper.Base.Common.CustomExceptions.CEDataNotEnoughException;

import static com.lorsalix.backuphelper.Base.Common.Assert.AST;

/**
 * 基础文件（为了屏幕差异去除java.io.RandomAccessFile的引用
 */
public abstract class RAFile {

    // 读操作
    abstract public boolean open(String strFileName, String strRight);
    abstract public boolean close();
    /**
     * The typed readers treat any return other than the exact requested count as a shortage,
     * including a negative error result.
     */
    abstract public int     read(byte[] bytes, int nOffset, int nSize);
    abstract public boolean seek(long lOffset);
    abstract public long    tell();


    // 写操作
    abstract public int     write(byte[] bytes, int nOffset, int nSize);
    abstract public boolean setSize(long lSize);
    abstract public long    getSize();
    abstract public boolean flush();

    // 拓展
    public boolean readBoolean() throws CEDataNotEnoughException {
        byte[] bytes = new byte[1];
        // A short read raises CEDataNotEnoughException rather than returning a value built from a
        // partly filled buffer.
        if(read(bytes,0,bytes.length)!=bytes.length) throw new CEDataNotEnoughException();
        boolean b = true;
        // b starts as true, so if the conversion throws, the method yields true and no error
        // reaches the caller.
        try {b = AlgoConv.bytes2boolean(bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        return b;
    }

    public byte readByte() throws CEDataNotEnoughException {
        byte[] bytes = new byte[1];
        if(read(bytes,0,bytes.length)!=bytes.length) throw new CEDataNotEnoughException();
        byte b = 0;
        try {b = AlgoConv.bytes2byte(bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        return b;
    }

    /**
     * Two bytes are read; their byte order is whatever AlgoConv.bytes2short uses, and writeShort
     * must match it.
     */
    public short readShort() throws CEDataNotEnoughException {
        byte[] bytes = new byte[2];
        if(read(bytes,0,bytes.length)!=bytes.length) throw new CEDataNotEnoughException();
        short n = 0;
        try {n = AlgoConv.bytes2short(bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        return n;
    }

    public int readInt() throws CEDataNotEnoughException {
        byte[] bytes = new byte[4];
        if(read(bytes,0,bytes.length)!=bytes.length) throw new CEDataNotEnoughException();
        int n = 0;
        try {n = AlgoConv.bytes2int(bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        return n;
    }

    public long readLong() throws CEDataNotEnoughException {
        byte[] bytes = new byte[8];
        if(read(bytes,0,bytes.length)!=bytes.length) throw new CEDataNotEnoughException();
        long l = 0;
        try {l = AlgoConv.bytes2long(bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        return l;
    }

    public float readFloat() throws CEDataNotEnoughException {
        byte[] bytes = new byte[4];
        if(read(bytes,0,bytes.length)!=bytes.length) throw new CEDataNotEnoughException();
        float f = 0;
        try {f = AlgoConv.bytes2float(bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        return f;
    }

    public double readDouble() throws CEDataNotEnoughException {
        byte[] bytes = new byte[8];
        if(read(bytes,0,bytes.length)!=bytes.length) throw new CEDataNotEnoughException();
        double d = 0;
        try {d = AlgoConv.bytes2double(bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        return d;
    }

    public char readChar() throws CEDataNotEnoughException {
        byte[] bytes = new byte[2];
        if(read(bytes,0,bytes.length)!=bytes.length) throw new CEDataNotEnoughException();
        char c = 0;
        try {c = AlgoConv.bytes2char(bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        return c;
    }

    public String readStringUTF8() throws CEDataNotEnoughException {
        try {
            short sLen = readShort();
            // 长度按无符号short保存
            int nLen = sLen & 0xFFFF;
            if(nLen>0) {
                byte[] bytes = new byte[nLen];
                read(bytes, 0, bytes.length);
                return new String(bytes, "utf-8");
            }
            else {
                // A zero prefix yields an empty string without reading any further bytes.
                return "";
            }
        }
        catch (CEDataNotEnoughException e) {
            // A missing length prefix is passed up as a shortage, while other failures, such as an
            // unknown charset, make the method return null.
            throw e;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The writers ignore conversion exceptions, so the zero-filled buffer is written in that case;
     * only the write count decides the result.
     */
    public boolean writeBoolean(boolean b) {
        byte[] bytes = new byte[1];
        try {AlgoConv.boolean2bytes(b,bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        if(write(bytes,0,bytes.length)!=bytes.length) return false;
        return true;
    }

    public boolean writeByte(byte bt) {
        byte[] bytes = new byte[1];
        try {AlgoConv.byte2bytes(bt,bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        if(write(bytes,0,bytes.length)!=bytes.length) return false;
        return true;
    }

    public boolean writeShort(short n) {
        byte[] bytes = new byte[2];
        try {AlgoConv.short2bytes(n,bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        if(write(bytes,0,bytes.length)!=bytes.length) return false;
        return true;
    }

    public boolean writeInt(int n) {
        byte[] bytes = new byte[4];
        try {AlgoConv.int2bytes(n,bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        if(write(bytes,0,bytes.length)!=bytes.length) return false;
        return true;
    }

    public boolean writeLong(long l) {
        byte[] bytes = new byte[8];
        try {AlgoConv.long2bytes(l,bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        if(write(bytes,0,bytes.length)!=bytes.length) return false;
        return true;
    }

    public boolean writeFloat(float f) {
        byte[] bytes = new byte[4];
        try {AlgoConv.float2bytes(f,bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        if(write(bytes,0,bytes.length)!=bytes.length) return false;
        return true;
    }

    public boolean writeDouble(double d) {
        byte[] bytes = new byte[8];
        try {AlgoConv.double2bytes(d,bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        if(write(bytes,0,bytes.length)!=bytes.length) return false;
        return true;
    }

    public boolean writeChar(char ch) {
        byte[] bytes = new byte[2];
        try {AlgoConv.char2bytes(ch,bytes,0,bytes.length);} catch (CEDataConvertException e) {}
        if(write(bytes,0,bytes.length)!=bytes.length) return false;
        return true;
    }

    public boolean writeStringUTF8(String s) {
        AST(s!=null);

        // This explicit check keeps a null input returning false whatever AST does when its
        // condition fails.
        if(s==null) return false;

        try {
            byte[] bytes = s.getBytes("utf-8");
            // The length must fit the 16-bit prefix that readStringUTF8 masks back. For example,
            // 40000 bytes are cast to short -25536 and read back as 40000.
            AST(bytes.length<65535);

            // 写入长度
            writeShort((short) bytes.length);

            // An empty string writes only the two-byte zero prefix.
            if (bytes.length <= 0) {
                return true;
            } else {
                if (write(bytes, 0, bytes.length) != bytes.length) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        catch (Exception e) {
            return false;
        }
    }
};
