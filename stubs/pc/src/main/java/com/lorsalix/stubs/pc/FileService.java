/*
 * Stand-in part: the PC client's side of the app's remote file protocol (the "AS" service), the
 * one the app's Base/AbstractStorage/ASSessionServer and ASFileServer speak and the app's own
 * ASService serves. Every message is an ANMessage: [i32 16][16-byte id][payload]; a reply carries
 * the id of its request. Payloads (little-endian, bool one byte, str32/bytes32 an i32 length and
 * the bytes):
 *   54 version [i32][i32] -> [i32 1][i32 1][bool false];  52 sign in [str32 x3] -> [i32 1];
 *   53 sign out -> nothing;  50 time [i64] -> [u8 51][i64 echo][i64 yyyyMMddHHmmssSSS, GMT+8];
 *   18 session [str32 root][bool] -> [bool][i32 session id];
 *   session ops [u8 op][i32 session]...: 0 createPath, 1 removePath, 2 movePath, 3 copyPath,
 *   4 existPath, 5 removeFile, 6 moveFile, 7 copyFile, 8 existFile, 9 size -> i64, 10 info ->
 *   [bool][i64][bool], 11 enum [i32 serial][str32][bool] -> one [i32 serial][u8 2][str32 name]
 *   [bool path][i32 0] a name, then [i32 serial][u8 3][bool], 12 open -> [bool][i32 file id],
 *   13 close, 14 release, 15 begin, 16 end [bool], 17 stop enum;
 *   file ops [u8 op][i32 file]...: 100 read [i64 n] -> [bytes32] ([i32 -1] on a fault), 101 write
 *   [bytes32] -> i64, 102 seek [i32 1 begin|2 end|3 current][i64] -> bool, 103 tell, 104 size ->
 *   i64, 105 setSize [i64], 106 close, 107 flush, 108 release.
 * Paths are the session root and the name, under this service's folder.
 */
package com.lorsalix.stubs.pc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class FileService
{
    private final File                          m_dir;
    private final Map<Integer, String>          m_sessions  = new HashMap<>();
    private final Map<Integer, RandomAccessFile> m_files    = new HashMap<>();
    private int                                 m_nLastId   = 0;

    public FileService(File dir)
    {
        m_dir = dir;
    }

    /**
     * The replies to one message, in order; none for a message that wants none.
     */
    public synchronized List<byte[]> handle(byte[] data, int nSize)
    {
        List<byte[]> replies = new ArrayList<>();
        ByteBuffer in = ByteBuffer.wrap(data, 0, nSize).order(ByteOrder.LITTLE_ENDIAN);
        if(nSize <= 20 || in.getInt() != 16)
            return replies;
        byte[] id = new byte[16];
        in.get(id);
        Out out = new Out(id);
        try
        {
            int nOp = in.get() & 0xFF;
            switch(nOp)
            {
                case 54: out.i32(1).i32(1).bool(false); break;
                case 52: out.i32(1); break;
                case 53: return replies;
                case 50:
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                    out.u8(51).i64(in.getLong()).i64(Long.parseLong(sdf.format(new Date())));
                    break;
                }
                case 18:
                {
                    m_sessions.put(++m_nLastId, str(in));
                    out.bool(true).i32(m_nLastId);
                    break;
                }
                default:
                {
                    int nObj = in.getInt();
                    if(nOp >= 100)
                        file(nOp, m_files.get(nObj), nObj, in, out);
                    else if(!session(nOp, m_sessions.get(nObj), in, out, replies))
                        return replies;
                }
            }
        }
        catch(IOException | RuntimeException e)
        {
            out = new Out(id).bool(false);
        }
        replies.add(out.toBytes());
        return replies;
    }

    /**
     * One session op; false when the op has no reply of its own (17, answered by the enum).
     */
    private boolean session(int nOp, String strRoot, ByteBuffer in, Out out, List<byte[]> replies) throws IOException
    {
        if(strRoot == null)
        {
            out.bool(false);
            return true;
        }
        switch(nOp)
        {
            case 0: { File f = path(strRoot, in); out.bool(in.get() != 0 ? f.mkdirs() : f.mkdir()); break; }
            case 1: { File f = path(strRoot, in); out.bool(in.get() != 0 ? delete(f) : f.delete()); break; }
            case 2: case 6: { File f = path(strRoot, in); out.bool(f.renameTo(path(strRoot, in))); break; }
            case 3: case 7: { File f = path(strRoot, in); out.bool(f.exists() && copy(f, path(strRoot, in))); break; }
            case 4: case 8: out.bool(path(strRoot, in).exists()); break;
            case 5: out.bool(path(strRoot, in).delete()); break;
            case 9: { File f = path(strRoot, in); out.i64(f.isFile() ? f.length() : -1); break; }
            case 10:
            {
                File f = path(strRoot, in);
                out.bool(f.exists());
                if(f.exists())
                    out.i64(f.isFile() ? f.length() : 0).bool(f.isDirectory());
                break;
            }
            case 11:
            {
                int nSerial = in.getInt();
                File f = path(strRoot, in);
                boolean bDeep = in.get() != 0;
                out.i32(nSerial).u8(3).bool(f.isDirectory());
                if(f.isDirectory())
                    enumerate(f, f, bDeep, nSerial, out.id, replies);
                break;
            }
            case 12:
            {
                File f = path(strRoot, in);
                in.get();
                in.get();
                boolean bWrite = in.get() != 0;
                if(!bWrite && !f.isFile())
                {
                    out.bool(false);
                    break;
                }
                m_files.put(++m_nLastId, new RandomAccessFile(f, bWrite ? "rw" : "r"));
                out.bool(true).i32(m_nLastId);
                break;
            }
            case 17: return false;
            default: out.bool(true); break;    // 13 close, 14 release, 15 begin, 16 end
        }
        return true;
    }

    private void file(int nOp, RandomAccessFile f, int nId, ByteBuffer in, Out out) throws IOException
    {
        if(f == null)
        {
            out.bool(false);
            return;
        }
        switch(nOp)
        {
            case 100:
            {
                byte[] buf = new byte[(int)Math.min(in.getLong(), Math.max(0, f.length() - f.getFilePointer()))];
                f.readFully(buf);
                out.bytes32(buf);
                break;
            }
            case 101:
            {
                byte[] buf = new byte[in.getInt()];
                in.get(buf);
                f.write(buf);
                out.i64(buf.length);
                break;
            }
            case 102:
            {
                int nType = in.getInt();
                long lOffset = in.getLong() + (nType == 2 ? f.length() : nType == 3 ? f.getFilePointer() : 0);
                boolean bOk = nType >= 1 && nType <= 3 && lOffset >= 0;
                if(bOk)
                    f.seek(lOffset);
                out.bool(bOk);
                break;
            }
            case 103: out.i64(f.getFilePointer()); break;
            case 104: out.i64(f.length()); break;
            case 105: f.setLength(in.getLong()); out.bool(true); break;
            case 106: case 108: f.close(); m_files.remove(nId); out.bool(true); break;
            default: out.bool(true); break;     // 107 flush: writes go straight to the file
        }
    }

    private void enumerate(File top, File dir, boolean bDeep, int nSerial, byte[] id, List<byte[]> replies)
    {
        File[] list = dir.listFiles();
        if(list == null)
            return;
        for(File f : list)
        {
            String strName = f.getPath().substring(top.getPath().length()).replace(File.separatorChar, '/');
            // the entries go before the closing reply, which handle() adds last
            replies.add(new Out(id).i32(nSerial).u8(2).str(strName).bool(f.isDirectory()).i32(0).toBytes());
            if(bDeep && f.isDirectory())
                enumerate(top, f, true, nSerial, id, replies);
        }
    }

    private File path(String strRoot, ByteBuffer in)
    {
        return new File(m_dir, strRoot + str(in));
    }

    private static boolean delete(File f)
    {
        File[] list = f.listFiles();
        if(list != null)
            for(File sub : list)
                delete(sub);
        return f.delete();
    }

    private static boolean copy(File src, File dst) throws IOException
    {
        if(src.isDirectory())
        {
            dst.mkdirs();
            File[] list = src.listFiles();
            for(File sub : list == null ? new File[0] : list)
                copy(sub, new File(dst, sub.getName()));
            return true;
        }
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    static String str(ByteBuffer in)
    {
        byte[] data = new byte[in.getInt()];
        in.get(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * A reply: the envelope with the request's id, then the payload.
     */
    static class Out
    {
        final byte[]     id;
        private ByteBuffer m_buf = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);

        Out(byte[] id)
        {
            this.id = id;
            i32(16);
            room(16).put(id);
        }

        Out u8(int n)           { room(1).put((byte)n); return this; }
        Out bool(boolean b)     { return u8(b ? 1 : 0); }
        Out i32(int n)          { room(4).putInt(n); return this; }
        Out i64(long l)         { room(8).putLong(l); return this; }
        Out str(String s)       { return bytes32(s.getBytes(StandardCharsets.UTF_8)); }
        Out bytes32(byte[] b)   { i32(b.length); room(b.length).put(b); return this; }

        private ByteBuffer room(int n)
        {
            if(m_buf.remaining() < n)
            {
                ByteBuffer buf = ByteBuffer.allocate(Math.max(m_buf.capacity() * 2, m_buf.position() + n)).order(ByteOrder.LITTLE_ENDIAN);
                m_buf.flip();
                m_buf = buf.put(m_buf);
            }
            return m_buf;
        }

        byte[] toBytes()
        {
            byte[] data = new byte[m_buf.position()];
            System.arraycopy(m_buf.array(), 0, data, 0, data.length);
            return data;
        }
    }
}
