/*
 * Abstract base for a file opened through an ASSession, holding that session, a cloned descriptor
 * and an index set through setIndex. Subclasses supply getSize and tell and may override read,
 * write, seek, flush and close; apart from range recording in write, the base versions only report
 * success. Typed readers and writers for booleans, numbers, chars and length-prefixed UTF-8
 * strings convert values through AlgoConv and call read and write, so overrides of those two carry
 * every typed call. While Debug.nSelfCheckLevel is non-zero, the base write records each written
 * byte range per file name in AS's static map. SEEK_TYPE names seek origins and maps them to
 * strings and integer codes.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.Algo.AlgoConv;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.CustomExceptions;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Container.SectionSet.SectionSet;

import java.util.TreeMap;

public abstract class ASFile {
    private     ASSession   m_session;
    private     boolean     m_bInitialized;
    private     ASFileDesc  m_desc;
    /**
     * Set through setIndex; it is -1 from the constructor until then.
     */
    private     int         m_nIndex;

    // 公有常量
    public enum SEEK_TYPE
    {
        /**
         * getValue numbers the constants 0..3 in declaration order, and getEnum maps those numbers
         * back.
         */
        INVALID,
        BEGIN,
        END,
        CURRENT;

        // 类方法
        public static SEEK_TYPE     fromString(String str)
        {
            // Matching is exact and case-sensitive, so any other text such as "begin" yields
            // INVALID; a null str throws NullPointerException from compareTo.
            SEEK_TYPE   m = INVALID;

            if( str.compareTo("BEGIN") == 0 )
                m = BEGIN;
            else
            if( str.compareTo("END") == 0 )
                m = END;
            else
            if( str.compareTo("CURRENT") == 0 )
                m = CURRENT;

            return m;
        }
        public static String        toString(SEEK_TYPE m)
        {
            // INVALID has no case here, so toString(INVALID) and INVALID.toString() both return
            // null.
            String  ret = null;

            switch( m )
            {
                case BEGIN:
                    ret = "BEGIN";
                    break;

                case END:
                    ret = "END";
                    break;

                case CURRENT:
                    ret = "CURRENT";
                    break;
            }

            return ret;
        }
        public String               toString()
        {
            return toString(this);
        }
        public static SEEK_TYPE     getEnum(int nValue)
        {
            // Values outside 0..3, such as 7, reach Assert.AST(false) and otherwise fall back to
            // INVALID.
            SEEK_TYPE   m = INVALID;

            switch(nValue)
            {
                case 0:
                    m = INVALID;
                    break;

                case 1:
                    m = BEGIN;
                    break;

                case 2:
                    m = END;
                    break;

                case 3:
                    m = CURRENT;
                    break;

                default:
                    Assert.AST(false);
                    break;
            }

            return m;
        }
        public static int           getValue( SEEK_TYPE m )
        {
            return m.getValue();
        }
        public int                  getValue()
        {
            // Inverse of getEnum: CURRENT gives 3 and getEnum(3) gives CURRENT. None of the four
            // constants reaches the default branch.
            int nValue = 0;

            switch( this )
            {
                case INVALID:
                    nValue = 0;
                    break;

                case BEGIN:
                    nValue = 1;
                    break;

                case END:
                    nValue = 2;
                    break;

                case CURRENT:
                    nValue = 3;
                    break;

                default:
                    Assert.AST(false);
                    nValue = -1;
                    break;
            }

            return nValue;
        }
    }

    // 公有方法
    public          ASFile(ASSession session)
    {
        // The session is checked by assertion only; m_session has no setter, so getSession returns
        // this same session for the object's whole life.
        Assert.AST(session != null);

        m_session       = session;
        m_bInitialized  = false;
        m_desc          = null;
        m_nIndex        = -1;
    }
    public  final   ASSession   getSession()
    {
        return m_session;
    }
    public  final   void        setIndex(int nIndex)
    {
        m_nIndex = nIndex;
    }
    public  final   int         getIndex()
    {
        return m_nIndex;
    }
    public          boolean     initialize(ASFileDesc desc)
    {
        if( isInitialized() )
            return false;

        // The file keeps its own clone of the descriptor; a null desc throws NullPointerException
        // at this call.
        m_desc = desc.clone();

        m_bInitialized = true;

        return true;
    }
    public          boolean     release()
    {
        if( !isInitialized() )
            return false;

        m_desc = null;

        m_bInitialized = false;

        return true;
    }
    public  final   boolean     isInitialized()
    {
        return m_bInitialized;
    }
    public  final   ASFileDesc  getDesc()
    {
        return m_desc;
    }
    /**
     * The base version ignores lSize and reports success.
     */
    public          boolean     setSize(long lSize)
    {
        return true;
    }
    public abstract long        getSize();
    public abstract long        tell();
    /**
     * The base version copies nothing into data and reports all lSize bytes as read; the typed
     * readers call whichever override is in place.
     */
    public          long        read(byte[] data,long lOffset,long lSize)
    {
        return lSize;
    }
    public          long        write(byte[] data,long lOffset,long lSize)
    {
        // Ranges are tracked only while Debug.nSelfCheckLevel is non-zero, and lSize must then be
        // positive.
        if( Debug.nSelfCheckLevel != 0 )
        {
            Assert.AST(lSize>0);

            // The file name is compared against the literal name of the dump file before any range
            // is tracked.
            if( m_desc.strFileName != "WriteSectionInfo.txt" )
            {
                TreeMap<String,SectionSet>      ssmap       = AS.getDbgSectionSet();
                SectionSet   ss          = ssmap.get(m_desc.strFileName);

                if( ss == null )
                {
                    ss = new SectionSet();
                    ssmap.put(m_desc.strFileName,ss);
                }

                // The position comes from tell() at the time of this call. For example, a pointer
                // of 100 and an lSize of 16 insert 100 to 100+16-1 = 115, the position of the last
                // byte.
                long lFilePointer = tell();

                ss.insert(lFilePointer,lFilePointer+lSize-1,true);
            }
        }

        return lSize;
    }
    public  boolean     readBoolean() throws CustomExceptions.CEDataNotEnoughException
    {
        // Exactly one byte must be read, or CEDataNotEnoughException is thrown. A conversion error
        // is swallowed and leaves the default true, unlike the other readers, whose default is
        // zero.
        byte[] data     = new byte[1];
        boolean b       = true;

        if( read(data,0,data.length) != data.length )
            throw new CustomExceptions.CEDataNotEnoughException();

        try
        {
            b = AlgoConv.bytes2boolean(data,0,data.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return b;
    }
    /**
     * The typed readers share one pattern. A buffer as wide as the type (1 for byte, 2 for short
     * and char, 4 for int and float, 8 for long and double) must be filled completely, or
     * CEDataNotEnoughException is thrown. A conversion error is swallowed and the reader returns
     * zero.
     */
    public  byte        readByte() throws CustomExceptions.CEDataNotEnoughException
    {
        byte[]  data     = new byte[1];
        byte    b       = 0;

        if( read(data,0,data.length) != data.length )
            throw new CustomExceptions.CEDataNotEnoughException();

        try
        {
            b = AlgoConv.bytes2byte(data,0,data.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return b;
    }
    public  short       readShort() throws CustomExceptions.CEDataNotEnoughException
    {
        byte[] buff       = new byte[2];
        short s         = 0;

        if( read(buff,0,buff.length) != buff.length )
            throw new CustomExceptions.CEDataNotEnoughException();

        try
        {
            s = AlgoConv.bytes2short(buff,0,buff.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return s;
    }
    public  int         readInt() throws CustomExceptions.CEDataNotEnoughException
    {
        byte[] buff       = new byte[4];
        int i = 0;

        if( read(buff,0,buff.length) != buff.length )
            throw new CustomExceptions.CEDataNotEnoughException();

        try
        {
            i = AlgoConv.bytes2int(buff,0,buff.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return i;
    }
    public  long        readLong() throws CustomExceptions.CEDataNotEnoughException
    {
        byte[] buff = new byte[8];
        long l = 0;

        if( read(buff,0,buff.length) != buff.length )
            throw new CustomExceptions.CEDataNotEnoughException();

        try
        {
            l = AlgoConv.bytes2long(buff,0,buff.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return l;
    }
    public  float       readFloat() throws CustomExceptions.CEDataNotEnoughException
    {
        byte[] buff = new byte[4];
        float f = 0.0F;

        if( read(buff,0,buff.length) != buff.length )
            throw new CustomExceptions.CEDataNotEnoughException();

        try
        {
            f = AlgoConv.bytes2float(buff,0,buff.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return f;
    }
    public  double      readDouble() throws CustomExceptions.CEDataNotEnoughException
    {
        byte[] buff = new byte[8];
        double d = 0;

        if( read(buff,0,buff.length) != buff.length )
            throw new CustomExceptions.CEDataNotEnoughException();

        try
        {
            d = AlgoConv.bytes2double(buff,0,buff.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return d;
    }
    public  char        readChar() throws CustomExceptions.CEDataNotEnoughException
    {
        byte[] buff = new byte[2];
        char c = 0;

        if( read(buff,0,buff.length) != buff.length )
            throw new CustomExceptions.CEDataNotEnoughException();

        try
        {
            c = AlgoConv.bytes2char(buff,0,buff.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return c;
    }
    /**
     * Layout is a 2-byte unsigned length then that many UTF-8 bytes; a zero length gives an
     * empty string.
     */
    public  String      readStringUTF8() throws CustomExceptions.CEDataNotEnoughException
    {
        int     sLen;
        String  str;

        try
        {
            // Masking with 0xFFFF turns the signed short into 0..65535; for example, a stored
            // -25536 becomes 40000.
            sLen = readShort() & 0xFFFF;

            if( sLen > 0 )
            {
                byte[] data = new byte[sLen];
                read(data, 0, data.length);
                str = new String(data, "utf-8");
            }
            else
                str = new String();
        }
        catch( CustomExceptions.CEDataNotEnoughException e )
        {
            // A short read is rethrown so callers can tell truncation apart from other failures,
            // which return null.
            throw e;
        }
        catch(Exception e)
        {
            str = null;
        }

        return str;
    }
    /**
     * The typed writers share one pattern. The value is converted into a buffer as wide as its
     * type, and a conversion error is swallowed, leaving that buffer zeroed. The result is true
     * only when write reports every byte as written.
     */
    public  boolean     writeBoolean(boolean b)
    {
        byte[] data     = new byte[1];

        try
        {
            AlgoConv.boolean2bytes(b,data,0,data.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return write(data,0,data.length) == data.length;
    }
    public  boolean     writeByte(byte bt)
    {
        byte[]  data     = new byte[1];

        try
        {
            AlgoConv.byte2bytes(bt,data,0,data.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return write(data,0,data.length) == data.length;
    }
    public  boolean     writeShort(short s)
    {
        byte[] buff     = new byte[2];

        try
        {
            AlgoConv.short2bytes(s,buff,0,buff.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return write(buff,0,buff.length) == buff.length;
    }
    public  boolean     writeInt(int n)
    {
        byte[] buff     = new byte[4];

        try
        {
            AlgoConv.int2bytes(n,buff,0,buff.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return write(buff,0,buff.length) == buff.length;
    }
    public  boolean     writeLong(long l)
    {
        byte[] buff     = new byte[8];

        try
        {
            AlgoConv.long2bytes(l,buff,0,buff.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return write(buff,0,buff.length) == buff.length;
    }
    public  boolean     writeFloat(float f)
    {
        byte[] buff     = new byte[4];

        try
        {
            AlgoConv.float2bytes(f,buff,0,buff.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return write(buff,0,buff.length) == buff.length;
    }
    public  boolean     writeDouble(double d)
    {
        byte[] buff     = new byte[8];

        try
        {
            AlgoConv.double2bytes(d,buff,0,buff.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return write(buff,0,buff.length) == buff.length;
    }
    public  boolean     writeChar(char c)
    {
        byte[] buff     = new byte[2];

        try
        {
            AlgoConv.char2bytes(c,buff,0,buff.length);
        }
        catch(CustomExceptions.CEDataConvertException e)
        {}

        return write(buff,0,buff.length) == buff.length;
    }
    /**
     * Writes the length as a short then the bytes, matching readStringUTF8, which reads the length
     * back as unsigned.
     */
    public  boolean     writeStringUTF8(String str)
    {
        boolean     ret     = false;

        // A null string is checked by assertion and then also rejected with false.
        Assert.AST(str!=null);
        if( str == null )
            return false;

        try
        {
            byte[]  data;

            data = str.getBytes("utf-8");

            // Lengths up to 65534 bytes pass the assertion. The length is stored as a short, so
            // 40000 bytes is written as -25536, and readStringUTF8 masks it back to 40000.
            Assert.AST(data.length<65535);

            if(writeShort((short)data.length))
            {
                // An empty string writes only the two-byte zero length.
                if( data.length > 0 )
                    return write(data,0,data.length)==data.length;
                else
                    return true;
            }
        }
        catch(Exception e)
        {
        }

        // Reached after an exception or when writing the length fails, so the result is false.
        return ret;
    }
    /**
     * The base seek, flush and close do nothing and report success.
     */
    public          boolean     seek(long lOffset,SEEK_TYPE st)
    {
        return true;
    }
    public          boolean     flush()
    {
        return true;
    }
    public          boolean     close()
    {
        return true;
    }
    /**
     * The async methods are final, so subclasses cannot change them. Each returns true at once
     * without using its arguments.
     */
    public  final   boolean     readAsync(ASFileAsyncCallBack facb)
    {
        return true;
    }
    public  final   boolean     writeAync(ASFileAsyncCallBack facb)
    {
        return true;
    }
    public  final   boolean     seekAync(long lOffset,SEEK_TYPE st)
    {
        return true;
    }
    public  final   boolean     flushAsync()
    {
        return true;
    }
    public  final   boolean     waitAync()
    {
        return true;
    }
}
