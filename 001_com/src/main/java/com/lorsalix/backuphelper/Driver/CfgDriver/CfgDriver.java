/*
 * Keeps a map from string keys to values of a fixed set of types (the eight primitives, their
 * wrappers and String, each as a single value or as a one-dimensional array), shared between
 * threads, and stores it in a binary file. set checks each value with checkvalue, copies arrays
 * with copyvalue and stores the result under the lock, and get reads under the same lock. save
 * writes a header and then every entry with a type code, and load reads that layout back and hands
 * each decoded value to set, so entries from the file are merged into whatever the map already
 * holds. The initialized flag is independent of the map: load, save, set and get work whether or
 * not initialize has been called.
 */
package com.lorsalix.backuphelper.Driver.CfgDriver;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 文件名: CfgDriver.java
 * 功能：  Pair缓存管理器
 */
public class CfgDriver extends DriverBase
{
    // 初始化状态参数
    private boolean             m_bInitialized      ;   //!< 初始化状态

    // 文件标志
    public final int            CONFIG_FILE_FLAG    = 0x44014321;
    /**
     * Written as the second int of every saved file. load accepts a file whose version int is at
     * most this value, so a file marked 1 (or 0) is read and a file marked 2 is refused.
     */
    public final int            CONFIG_FILE_VERSION = 0x00000001;

    // 数据
    private HashMap<String, Object> m_kvmap         ;
    /**
     * Guards m_kvmap; every access to the map in this class happens while it is held. Because the
     * lock is reentrant, load can call set, which locks it again, from the thread that already
     * holds it.
     */
    private Lock                    m_lr            ;

    // 构造函数
    public CfgDriver(LogicControlCenter l)
    {
        // The base class keeps the control center that getLCC returns.
        super(l);

        // The map and the lock are built here rather than in initialize, so set, get, load and
        // save all work on a freshly constructed object.
        m_kvmap = new HashMap<>();
        m_lr    = new ReentrantLock();
    }

    /**
     * Only flips the flag. A second call in a row returns false and changes nothing.
     */
    public boolean              initialize()
    {
        if(isInitialized())
            return false;

        m_bInitialized  = true;


        return true;
    }

    public boolean              isInitialized()
    {
        return m_bInitialized;
    }

    /**
     * Clears only the flag, so the map's contents survive. Calling it when not initialized returns
     * false.
     */
    public boolean              release()
    {
        if(isInitialized()==false)
            return false;

        m_bInitialized  = false;

        return true;
    }

    /**
     * Reads the layout that save writes: an int flag, an int version and an int entry count, then
     * for each entry a modified-UTF-8 key, a boolean array marker, a type code byte and the value.
     * A scalar is stored directly; an array is an int length followed by that many elements.
     * Entries decoded before a failure stay in the map even when the method returns false.
     */
    public boolean          load(String strFileName)
    {
        // An empty name is refused before the lock is taken, so this early return needs no unlock.
        if(AlgoString.isEmpty(strFileName))
            return false;

        RandomAccessFile raf;

        getLCC().GetPathDv();

        raf = null;

        // The lock is held for the whole read, so no set, get or save can interleave with a partly
        // merged file. Every return path below releases it exactly once.
        m_lr.lock();
        try
        {
            // Opening in read mode throws FileNotFoundException when the file cannot be opened;
            // the catch below treats that as success.
            raf = new RandomAccessFile(strFileName, "r");
            if(raf == null)
            {
                m_lr.unlock();
                return false;
            }

            // The header is checked before any entry is read, so a file with the wrong first int
            // leaves the map unchanged.
            int nFileFlag = raf.readInt();
            if(nFileFlag != CONFIG_FILE_FLAG)
            {
                raf.close();
                m_lr.unlock();
                return false;
            }

            // Only versions newer than this class's version are refused; older and equal versions
            // use the same entry layout.
            int nFileVersion = raf.readInt();
            if(nFileVersion > CONFIG_FILE_VERSION)
            {
                raf.close();
                m_lr.unlock();
                return false;
            }

            // The count drives the loop. A count of 0 yields no entries and returns true. Reading
            // past the end of a short file throws EOFException, which the generic catch turns into
            // false.
            int nCount = raf.readInt();
            for(int x = 0; x < nCount; x++)
            {
                // The per-entry read order must match save: key, then array marker, then type
                // code.
                String  k       = raf.readUTF();
                boolean bIsArray= raf.readBoolean();
                byte    type    = raf.readByte();
                // Codes 1 to 8 are the primitives in the order boolean, byte, short, int, long,
                // float, double, char. Codes 11 to 18 are the wrappers in the same order, and 19
                // is String. Any other code, including 9 and 10, falls to default.
                switch (type)
                {
                case 1:
                {
                    if(bIsArray)
                    {
                        // A negative length makes the array allocation throw
                        // NegativeArraySizeException, which the generic catch reports as false.
                        // The same holds for every array branch below.
                        int l = raf.readInt();
                        boolean[] b = new boolean[l];
                        for(int y = 0; y < l; y++)
                            b[y] = raf.readBoolean();
                        set(k, b);
                    }
                    else
                    {
                        set(k, raf.readBoolean());
                    }
                }
                break;

                // save writes each byte as its low eight bits, so -1 is stored as 255 and readByte
                // turns it back into -1.
                case 2:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        byte[] bt = new byte[l];
                        for(int y = 0; y < l; y++)
                            bt[y] = raf.readByte();
                        set(k, bt);
                    }
                    else
                    {
                        set(k, raf.readByte());
                    }
                }
                break;

                // Shorts are two bytes each, high byte first, as DataInput defines.
                case 3:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        short[] s = new short[l];
                        for(int y = 0; y < l; y++)
                            s[y] = raf.readShort();
                        set(k, s);
                    }
                    else
                    {
                        set(k, raf.readShort());
                    }
                }
                break;

                // Ints are four bytes each, high byte first, as save writes them.
                case 4:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        int[] i = new int[l];
                        for(int y = 0; y < l; y++)
                            i[y] = raf.readInt();
                        set(k, i);
                    }
                    else
                    {
                        set(k, raf.readInt());
                    }
                }
                break;

                // Longs take eight bytes each; the array length prefix is still a four-byte int.
                case 5:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        long[] ii = new long[l];
                        for(int y = 0; y < l; y++)
                            ii[y] = raf.readLong();
                        set(k, ii);
                    }
                    else
                    {
                        set(k, raf.readLong());
                    }
                }
                break;

                // Floats are read as four bytes, matching writeFloat in save.
                case 6:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        float[] f = new float[l];
                        for(int y = 0; y < l; y++)
                            f[y] = raf.readFloat();
                        set(k, f);
                    }
                    else
                    {
                        set(k, raf.readFloat());
                    }
                }
                break;

                case 7:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        double[] d = new double[l];
                        for(int y = 0; y < l; y++)
                            d[y] = raf.readDouble();
                        set(k, d);
                    }
                    else
                    {
                        set(k, raf.readDouble());
                    }
                }
                break;

                // Chars are two-byte unsigned code units, matching writeChar in save.
                case 8:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        char[] ch = new char[l];
                        for(int y = 0; y < l; y++)
                            ch[y] = raf.readChar();
                        set(k, ch);
                    }
                    else
                    {
                        set(k, raf.readChar());
                    }
                }
                break;

                // The wrapper codes read the same bytes as their primitive counterparts. The cast
                // boxes each value so the stored object's class matches what save encoded; for
                // example, code 14 yields Integer[] rather than int[].
                case 11:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        Boolean[] b = new Boolean[l];
                        for(int y = 0; y < l; y++)
                            b[y] = (Boolean) raf.readBoolean();
                        set(k, b);
                    }
                    else
                    {
                        set(k, (Boolean) raf.readBoolean());
                    }
                }
                break;

                case 12:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        Byte[] bt = new Byte[l];
                        for(int y = 0; y < l; y++)
                            bt[y] = (Byte) raf.readByte();
                        set(k, bt);
                    }
                    else
                    {
                        set(k, (Byte) raf.readByte());
                    }
                }
                break;

                case 13:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        Short[] s = new Short[l];
                        for(int y = 0; y < l; y++)
                            s[y] = (Short) raf.readShort();
                        set(k, s);
                    }
                    else
                    {
                        set(k, (Short) raf.readShort());
                    }
                }
                break;

                case 14:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        Integer[] i = new Integer[l];
                        for(int y = 0; y < l; y++)
                            i[y] = (Integer) raf.readInt();
                        set(k, i);
                    }
                    else
                    {
                        set(k, (Integer) raf.readInt());
                    }
                }
                break;

                case 15:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        Long[] ii = new Long[l];
                        for(int y = 0; y < l; y++)
                            ii[y] = (Long) raf.readLong();
                        set(k, ii);
                    }
                    else
                    {
                        set(k, (Long) raf.readLong());
                    }
                }
                break;

                case 16:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        Float[] f = new Float[l];
                        for(int y = 0; y < l; y++)
                            f[y] = (Float) raf.readFloat();
                        set(k, f);
                    }
                    else
                    {
                        set(k, (Float) raf.readFloat());
                    }
                }
                break;

                case 17:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        Double[] d = new Double[l];
                        for(int y = 0; y < l; y++)
                            d[y] = (Double) raf.readDouble();
                        set(k, d);
                    }
                    else
                    {
                        set(k, (Double) raf.readDouble());
                    }
                }
                break;

                case 18:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        Character[] ch = new Character[l];
                        for(int y = 0; y < l; y++)
                            ch[y] = (Character) raf.readChar();
                        set(k, ch);
                    }
                    else
                    {
                        set(k, (Character) raf.readChar());
                    }
                }
                break;

                // Each string, like the key, uses DataInput's modified UTF-8 with a two-byte
                // length prefix.
                case 19:
                {
                    if(bIsArray)
                    {
                        int l = raf.readInt();
                        String[] str = new String[l];
                        for(int y = 0; y < l; y++)
                            str[y] = raf.readUTF();
                        set(k, str);
                    }
                    else
                    {
                        set(k, raf.readUTF());
                    }
                }
                break;

                // Reading stops at the first unknown code, because the size of its value cannot be
                // known. Entries read before it remain set.
                default:
                {
                    raf.close();
                    m_lr.unlock();
                    return false;
                }
                }
            }

            // The stream is closed before the lock is released on the normal path.
            raf.close();
        }
        catch(FileNotFoundException e)
        {
            // A file that cannot be opened counts as nothing to load. The map is untouched and the
            // result is true, for example when load runs before any save has created the file.
            m_lr.unlock();
            return true;
        }
        catch(Exception e)
        {
            // raf is still null when the constructor itself threw, so close is attempted only on
            // an opened file. A failing close is ignored because the result is already false.
            if(raf != null)
            {
                try
                {
                    raf.close();
                }
                catch (Exception ex) {  }
            }
            m_lr.unlock();

            return false;
        }


        m_lr.unlock();
        return true;
    }

    /**
     * Writes the layout that load reads, one entry per map key, in HashMap iteration order; that
     * order is unspecified, and load does not depend on it. Holding the lock throughout writes a
     * consistent snapshot while concurrent set calls wait.
     */
    public boolean          save(String strFileName)
    {
        if(AlgoString.isEmpty(strFileName))
            return false;

        RandomAccessFile            raf;

        raf = null;

        m_lr.lock();
        try
        {
            // Mode "rw" creates the file if it is absent and writes from offset 0 without
            // truncating it. load reads only nCount entries, so any bytes past the new end are
            // never read.
            raf = new RandomAccessFile(strFileName, "rw");
            if(raf == null)
            {
                m_lr.unlock();
                return false;
            }

            raf.writeInt(CONFIG_FILE_FLAG);
            raf.writeInt(CONFIG_FILE_VERSION);

            // The count written here must equal the number of entries that follow. Every stored
            // value matches exactly one branch below, because the map is changed only through set
            // and set stores only values that checkvalue accepts.
            int nCount = m_kvmap.size();
            raf.writeInt(nCount);

            Iterator<Map.Entry<String, Object>> it = m_kvmap.entrySet().iterator();
            while(it.hasNext())
            {
                Map.Entry<String, Object> e  = it.next();
                String  k   = e.getKey();
                Object  v   = e.getValue();
                // v is never null, because set refuses null values.
                Class   c   = v.getClass();

                raf.writeUTF(k);

                // For an array, the element type picks the branch. The marker is written before
                // the code, matching load's read order.
                boolean bIsArray = c.isArray();
                if(bIsArray)
                    c = c.getComponentType();
                raf.writeBoolean(bIsArray);
                // Class names keep primitives and wrappers apart: boolean.class.getName() is
                // "boolean", while Boolean's is "java.lang.Boolean", so they get codes 1 and 11.
                if(c.getName().compareTo(boolean.class.getName()) == 0)
                {
                    raf.writeByte(1);
                    if(bIsArray)
                    {
                        boolean[] b = (boolean[]) v;
                        raf.writeInt(b.length);
                        for(int x = 0; x < b.length; x++)
                            raf.writeBoolean(b[x]);
                    }
                    else
                    {
                        raf.writeBoolean((boolean) v);
                    }
                }
                else if(c.getName().compareTo(byte.class.getName()) == 0)
                {
                    raf.writeByte(2);
                    if(bIsArray)
                    {
                        // write(int) outputs only the low eight bits of each element.
                        byte[] bt = (byte[]) v;
                        raf.writeInt(bt.length);
                        for(int x = 0; x < bt.length; x++)
                            raf.write(bt[x] & 255);
                    }
                    else
                    {
                        // Masking with 255 keeps the value in 0..255, so -1 becomes 255 and is
                        // written as one byte, which readByte decodes back to -1.
                        raf.write((byte) v & 255);
                    }
                }
                else if(c.getName().compareTo(short.class.getName()) == 0)
                {
                    raf.writeByte(3);
                    if(bIsArray)
                    {
                        short[] s = (short[]) v;
                        raf.writeInt(s.length);
                        for(int x = 0; x < s.length; x++)
                            raf.writeShort(s[x]);
                    }
                    else
                    {
                        raf.writeShort((short) v);
                    }
                }
                else if(c.getName().compareTo(int.class.getName()) == 0)
                {
                    raf.writeByte(4);
                    if(bIsArray)
                    {
                        int[] i = (int[]) v;
                        raf.writeInt(i.length);
                        for(int x = 0; x < i.length; x++)
                            raf.writeInt(i[x]);
                    }
                    else
                    {
                        raf.writeInt((int) v);
                    }
                }
                else if(c.getName().compareTo(long.class.getName()) == 0)
                {
                    raf.writeByte(5);
                    if(bIsArray)
                    {
                        long[] l = (long[]) v;
                        raf.writeInt(l.length);
                        for(int x = 0; x < l.length; x++)
                            raf.writeLong(l[x]);
                    }
                    else
                    {
                        raf.writeLong((long) v);
                    }
                }
                else if(c.getName().compareTo(float.class.getName()) == 0)
                {
                    raf.writeByte(6);
                    if(bIsArray)
                    {
                        float[] ft = (float[]) v;
                        raf.writeInt(ft.length);
                        for(int x = 0; x < ft.length; x++)
                            raf.writeFloat(ft[x]);
                    }
                    else
                    {
                        raf.writeFloat((float) v);
                    }
                }
                else if(c.getName().compareTo(double.class.getName()) == 0)
                {
                    raf.writeByte(7);
                    if(bIsArray)
                    {
                        double[] d = (double[]) v;
                        raf.writeInt(d.length);
                        for(int x = 0; x < d.length; x++)
                            raf.writeDouble(d[x]);
                    }
                    else
                    {
                        raf.writeDouble((double) v);
                    }
                }
                else if(c.getName().compareTo(char.class.getName()) == 0)
                {
                    raf.writeByte(8);
                    if(bIsArray)
                    {
                        char[] ch = (char[]) v;
                        raf.writeInt(ch.length);
                        for(int x = 0; x < ch.length; x++)
                            raf.writeChar(ch[x]);
                    }
                    else
                    {
                        raf.writeChar((char) v);
                    }
                }
                else if(c.getName().compareTo(Boolean.class.getName()) == 0)
                {
                    // Wrapper values are unboxed when written. A null element in a wrapper array
                    // throws NullPointerException, the catch below then makes save return false,
                    // and the file holds only what was written before that point.
                    raf.writeByte(11);
                    if(bIsArray)
                    {
                        Boolean[] b = (Boolean[]) v;
                        raf.writeInt(b.length);
                        for(int x = 0; x < b.length; x++)
                            raf.writeBoolean(b[x]);
                    }
                    else
                    {
                        raf.writeBoolean((Boolean) v);
                    }
                }
                else if(c.getName().compareTo(Byte.class.getName()) == 0)
                {
                    // Each Byte is unboxed, masked to 0..255 and written as one byte, the same as
                    // code 2.
                    raf.writeByte(12);
                    if(bIsArray)
                    {
                        Byte[] bt = (Byte[]) v;
                        raf.writeInt(bt.length);
                        for(int x = 0; x < bt.length; x++)
                            raf.write(bt[x] & 255);
                    }
                    else
                    {
                        raf.write((Byte) v & 255);
                    }
                }
                else if(c.getName().compareTo(Short.class.getName()) == 0)
                {
                    raf.writeByte(13);
                    if(bIsArray)
                    {
                        Short[] s = (Short[]) v;
                        raf.writeInt(s.length);
                        for(int x = 0; x < s.length; x++)
                            raf.writeShort(s[x]);
                    }
                    else
                    {
                        raf.writeShort((Short) v);
                    }
                }
                else if(c.getName().compareTo(Integer.class.getName()) == 0)
                {
                    raf.writeByte(14);
                    if(bIsArray)
                    {
                        Integer[] i = (Integer[]) v;
                        raf.writeInt(i.length);
                        for(int x = 0; x < i.length; x++)
                            raf.writeInt(i[x]);
                    }
                    else
                    {
                        raf.writeInt((Integer) v);
                    }
                }
                else if(c.getName().compareTo(Long.class.getName()) == 0)
                {
                    raf.writeByte(15);
                    if(bIsArray)
                    {
                        Long[] l = (Long[]) v;
                        raf.writeInt(l.length);
                        for(int x = 0; x < l.length; x++)
                            raf.writeLong(l[x]);
                    }
                    else
                    {
                        raf.writeLong((Long) v);
                    }
                }
                else if(c.getName().compareTo(Float.class.getName()) == 0)
                {
                    raf.writeByte(16);
                    if(bIsArray)
                    {
                        Float[] ft = (Float[]) v;
                        raf.writeInt(ft.length);
                        for(int x = 0; x < ft.length; x++)
                            raf.writeFloat(ft[x]);
                    }
                    else
                    {
                        raf.writeFloat((Float) v);
                    }
                }
                else if(c.getName().compareTo(Double.class.getName()) == 0)
                {
                    raf.writeByte(17);
                    if(bIsArray)
                    {
                        Double[] d = (Double[]) v;
                        raf.writeInt(d.length);
                        for(int x = 0; x < d.length; x++)
                            raf.writeDouble(d[x]);
                    }
                    else
                    {
                        raf.writeDouble((Double) v);
                    }
                }
                else if(c.getName().compareTo(Character.class.getName()) == 0)
                {
                    raf.writeByte(18);
                    if(bIsArray)
                    {
                        Character[] ch = (Character[]) v;
                        raf.writeInt(ch.length);
                        for(int x = 0; x < ch.length; x++)
                            raf.writeChar(ch[x]);
                    }
                    else
                    {
                        raf.writeChar((Character) v);
                    }
                }
                else if(c.getName().compareTo(String.class.getName()) == 0)
                {
                    // writeUTF throws UTFDataFormatException when a string's encoded form exceeds
                    // 65535 bytes; the same limit applies to keys. Either case ends in the catch
                    // below.
                    raf.writeByte(19);
                    if(bIsArray)
                    {
                        String[] str = (String[]) v;
                        raf.writeInt(str.length);
                        for(int x = 0; x < str.length; x++)
                            raf.writeUTF(str[x]);
                    }
                    else
                    {
                        raf.writeUTF((String) v);
                    }
                }
            }

            raf.close();
        }
        catch(Exception e)
        {
            // After a failure the file may hold a partial write; the result is false and the map
            // is unchanged.
            if(raf != null)
            {
                try
                {
                    raf.close();
                }
                catch (Exception ex) {  }
            }
            m_lr.unlock();

            return false;
        }


        m_lr.unlock();
        return true;
    }

    /**
     * Returns false for a null name, a null value or a type that load and save cannot encode.
     * Otherwise it replaces any value already stored under the same key.
     */
    public boolean          set(String strName, Object v)
    {
        if(strName == null || v == null)
            return false;

        if(checkvalue(v) == false)
            return false;

        // The copy is made before the lock is taken, so later changes to the caller's array do not
        // reach the stored value, and the lock is held only for the put.
        Object nv = copyvalue(v);

        m_lr.lock();
        m_kvmap.put(strName, nv);
        m_lr.unlock();
        return true;
    }

    /**
     * Returns null for an unknown key. The returned object is the stored instance itself, not a
     * copy.
     */
    public Object           get(String strName)
    {
        if(strName == null)
            return false;

        Object v;

        m_lr.lock();
        v = m_kvmap.get(strName);
        m_lr.unlock();

        return v;
    }

    /**
     * Accepts a scalar or a one-dimensional array whose element class is one of the seventeen
     * supported types. int[][] has component int[], named "[I", which matches none of them, so it
     * is rejected, as is Object[].
     */
    private boolean         checkvalue(Object v)
    {
        Class c;
        if(v.getClass().isArray())
            c = v.getClass().getComponentType();
        else
            c = v.getClass();
        // A scalar arrives boxed, so its class is a wrapper or String; the primitive names can
        // match only an array's component type.
        if(c.getName().compareTo(boolean.class.getName()) != 0
        && c.getName().compareTo(byte.class.getName()) != 0
        && c.getName().compareTo(short.class.getName()) != 0
        && c.getName().compareTo(int.class.getName()) != 0
        && c.getName().compareTo(long.class.getName()) != 0
        && c.getName().compareTo(float.class.getName()) != 0
        && c.getName().compareTo(double.class.getName()) != 0
        && c.getName().compareTo(char.class.getName()) != 0
        && c.getName().compareTo(Boolean.class.getName()) != 0
        && c.getName().compareTo(Byte.class.getName()) != 0
        && c.getName().compareTo(Short.class.getName()) != 0
        && c.getName().compareTo(Integer.class.getName()) != 0
        && c.getName().compareTo(Long.class.getName()) != 0
        && c.getName().compareTo(Float.class.getName()) != 0
        && c.getName().compareTo(Double.class.getName()) != 0
        && c.getName().compareTo(Character.class.getName()) != 0
        && c.getName().compareTo(String.class.getName()) != 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Non-array values are returned unchanged; the wrappers and String are immutable. Arrays are
     * copied element by element into a new array of the same type, so a wrapper or String array
     * copy shares the element objects. ret would stay null only for an array type that checkvalue
     * refuses, and set never passes one.
     */
    private Object          copyvalue(Object v)
    {
        Object ret;
        if(!v.getClass().isArray())
        {
            ret = v;
        }
        else
        {
            ret = null;
            Class c = v.getClass().getComponentType();
            if(c.getName().compareTo(boolean.class.getName()) == 0)
            {
                boolean[] b     = (boolean[]) v;
                boolean[] nb    = new boolean[b.length];
                for(int x = 0; x < b.length; x++)
                    nb[x] = b[x];
                ret = nb;
            }
            else if(c.getName().compareTo(byte.class.getName()) == 0)
            {
                byte[] bt = (byte[]) v;
                byte[] nbt= new byte[bt.length];
                for(int x = 0; x < bt.length; x++)
                    nbt[x] = bt[x];
                ret = nbt;
            }
            else if(c.getName().compareTo(short.class.getName()) == 0)
            {
                short[] s   = (short[]) v;
                short[] ns  = new short[s.length];
                for(int x = 0; x < s.length; x++)
                    ns[x] = s[x];
                ret = ns;
            }
            else if(c.getName().compareTo(int.class.getName()) == 0)
            {
                int[] i     = (int[]) v;
                int[] ni    = new int[i.length];
                for(int x = 0; x < i.length; x++)
                    ni[x] = i[x];
                ret = ni;
            }
            else if(c.getName().compareTo(long.class.getName()) == 0)
            {
                long[] l    = (long[]) v;
                long[] nl   = new long[l.length];
                for(int x = 0; x < l.length; x++)
                    nl[x] = l[x];
                ret = nl;
            }
            else if(c.getName().compareTo(float.class.getName()) == 0)
            {
                float[] f   = (float[]) v;
                float[] nf  = new float[f.length];
                for(int x = 0; x < f.length; x++)
                    nf[x] = f[x];
                ret = nf;
            }
            else if(c.getName().compareTo(double.class.getName()) == 0)
            {
                double[] d  = (double[]) v;
                double[] nd = new double[d.length];
                for(int x = 0; x < d.length; x++)
                    nd[x] = d[x];
                ret = nd;
            }
            else if(c.getName().compareTo(char.class.getName()) == 0)
            {
                char[] ch = (char[]) v;
                char[] nch= new char[ch.length];
                for(int x = 0; x < ch.length; x++)
                    nch[x] = ch[x];
                ret = nch;
            }
            else if(c.getName().compareTo(Boolean.class.getName()) == 0)
            {
                Boolean[] b     = (Boolean[]) v;
                Boolean[] nb    = new Boolean[b.length];
                for(int x = 0; x < b.length; x++)
                    nb[x] = b[x];
                ret = nb;
            }
            else if(c.getName().compareTo(Byte.class.getName()) == 0)
            {
                Byte[] bt   = (Byte[]) v;
                Byte[] nbt  = new Byte[bt.length];
                for(int x = 0; x < bt.length; x++)
                    nbt[x] = bt[x];
                ret = nbt;
            }
            else if(c.getName().compareTo(Short.class.getName()) == 0)
            {
                Short[] s   = (Short[]) v;
                Short[] ns  = new Short[s.length];
                for(int x = 0; x < s.length; x++)
                    ns[x] = s[x];
                ret = ns;
            }
            else if(c.getName().compareTo(Integer.class.getName()) == 0)
            {
                Integer[] i     = (Integer[]) v;
                Integer[] ni    = new Integer[i.length];
                for(int x = 0; x < i.length; x++)
                    ni[x] = i[x];
                ret = ni;
            }
            else if(c.getName().compareTo(Long.class.getName()) == 0)
            {
                Long[] l    = (Long[]) v;
                Long[] nl   = new Long[l.length];
                for(int x = 0; x < l.length; x++)
                    nl[x] = l[x];
                ret = nl;
            }
            else if(c.getName().compareTo(Float.class.getName()) == 0)
            {
                Float[] f   = (Float[]) v;
                Float[] nf  = new Float[f.length];
                for(int x = 0; x < f.length; x++)
                    nf[x] = f[x];
                ret = nf;
            }
            else if(c.getName().compareTo(Double.class.getName()) == 0)
            {
                Double[] d  = (Double[]) v;
                Double[] nd = new Double[d.length];
                for(int x = 0; x < d.length; x++)
                    nd[x] = d[x];
                ret = nd;
            }
            else if(c.getName().compareTo(Character.class.getName()) == 0)
            {
                Character[] ch  = (Character[]) v;
                Character[] nch = new Character[ch.length];
                for(int x = 0; x < ch.length; x++)
                    nch[x] = ch[x];
                ret = nch;
            }
            else if(c.getName().compareTo(String.class.getName()) == 0)
            {
                String[] s  = (String[]) v;
                String[] ns = new String[s.length];
                for(int x = 0; x < s.length; x++)
                    ns[x] = s[x];
                ret = ns;
            }
        }

        return ret;
    }
}
