/*
 * A cloud-backed RAFile that does all I/O on a local cache file, a java.io.RandomAccessFile named
 * with a random UUID. In "rw" mode, open downloads the whole object, or starts empty when it does
 * not exist. Writes and setSize mark the cache dirty, and flush uploads it through
 * ASCloudStorage.putFile. In "r" mode the cache is sized to the cloud length but filled lazily:
 * read fetches byte ranges on demand and extends a downloaded prefix. close flushes, deletes the
 * cache and resets state; the instance counts as open only while m_strFileName is set.
 */
package com.lorsalix.backuphelper.Base.RAFile;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.CloudStorage.ASCloudStorage;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.CSObject;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectMetadata;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class RAFileCloud extends RAFile {

    private enum MODE {
        INVALID,    // 无效
        READ_ONLY,  // 只读
        READ_WRITE, // 可读可写
        COUNT,
        ;

        /**
         * Only the exact strings "r" and "rw" are accepted; any other text maps to INVALID, which
         * makes open fail.
         */
        public static MODE FromString(String strMode)
        {
            if(strMode.equals("r")) return READ_ONLY;
            else if(strMode.equals("rw")) return READ_WRITE;
            else return INVALID;
        }
        /**
         * Gives back the RandomAccessFile mode string that flush uses when it reopens the cache.
         */
        public static String ToString(MODE eMode)
        {
            String str;
            switch(eMode)
            {
            case READ_ONLY: str = "r"; break;
            case READ_WRITE: str = "rw"; break;
            default: str =  "";
            }
            return str;
        }
    }

    private MODE                m_eMode;
    /**
     * The count of leading cache bytes already downloaded in read-only mode; bytes past it are
     * only preallocated.
     */
    private long                m_lReadOnlyDataLength;
    /**
     * Set by write and setSize, and cleared only after a successful upload in flush.
     */
    private boolean             m_bDirty;
    private String              m_strCacheFileName;
    private RandomAccessFile    m_file;
    private String              m_strFileName;

    @Override
    public boolean open(String strFileName, String strRight)
    {
        if(strFileName==null || strFileName.isEmpty()) return false;
        if(strRight==null || strRight.isEmpty()) return false;
        // An open instance refuses a second open; close must come first.
        if(isOpenned()) return false;

        m_eMode = MODE.FromString(strRight);
        if(m_eMode==MODE.INVALID) return false;

        AtomicBoolean abExist = new AtomicBoolean();
        ASCloudStorage ascs = new ASCloudStorage();
        // existObject returns whether the query worked and puts the answer in abExist, so a failed
        // query aborts open.
        if(!ascs.existObject(strFileName,abExist)) return false;

        InputStream             inputstream = null;
        long                    lCloudFileLength = 0;
        if(abExist.get()) {
            // Only read-write mode downloads content now; read-only mode needs just the length for
            // its lazy reads.
            if(m_eMode==MODE.READ_WRITE) {
                CSObject obj = ascs.getObject(strFileName);
                if(obj==null) return false;
                inputstream = obj.getContent();
                if(inputstream==null) return false;
            }
            ObjectMetadata metadata = ascs.getMetadata(strFileName);
            if(metadata==null) return false;
            lCloudFileLength = metadata.getContentLength();
        }
        else {
            // A missing object can be created in rw mode from an empty cache but cannot be opened
            // read-only.
            if(m_eMode==MODE.READ_ONLY) return false;
        }

        try {
            m_strCacheFileName = Common.FILE_ROOT+"RAFileCache/"+ UUID.randomUUID().toString()+AlgoPath.getRight(strFileName);
            Util.MakeSureExistPathAndNoExistFile(m_strCacheFileName);
            m_file = new RandomAccessFile(m_strCacheFileName,"rw");
            // Preallocating to the cloud length makes getSize report the remote size before a
            // read-only file has fetched anything.
            m_file.setLength(lCloudFileLength);
        }
        catch (Exception e) {
            Lg.e(e);
            return false;
        }

        if(inputstream!=null) {
            boolean bException = false;
            long lTotalLength = 0;
            byte[] buf = new byte[(int)lCloudFileLength];
            try {
                while(true) {
                    int nLength = inputstream.read(buf, 0, (int) lCloudFileLength);
                    if(nLength>0) {
                        m_file.write(buf,0,nLength);
                        lTotalLength+=nLength;
                        continue;
                    }
                    // A stream that ends early is a failure. For example, 100 bytes received out
                    // of 120 triggers the log and the cleanup below.
                    if(lTotalLength!=lCloudFileLength){
                        Lg.e(String.format("RAFileCloud::open(): ReadedLength %d, WantReadLenght %d",lTotalLength,lCloudFileLength));
                        bException = true;
                    }
                    break;
                }
                m_file.seek(0);
            }
            catch (Exception e) {
                bException = true;
                Lg.e(e);
            }
            finally {
                try {
                    inputstream.close();
                }
                catch (Exception e) {
                }
            }

            // The half-filled cache is closed and deleted, and m_strFileName stays null, so the
            // instance remains closed.
            if(bException) {
                try {
                    m_file.close();
                }catch (Exception e) {}
                new File(m_strCacheFileName).delete();
                return false;
            }
        }

        // Setting the name last is what marks the instance as open.
        m_strFileName = strFileName;

        return true;
    }

    @Override
    public boolean close()
    {
        if(!isOpenned()) return false;
        // A failed upload returns false with the file still open and the cache kept, so close can
        // be called again.
        if(!flush()) return false;

        try {
            if(m_file!=null) m_file.close();
        }catch (Exception e) {}
        new File(m_strCacheFileName).delete();
        m_strCacheFileName = null;
        m_strFileName = null;
        m_file = null;
        m_eMode = MODE.INVALID;
        m_lReadOnlyDataLength = 0;
        return true;
    }

    @Override
    public int read(byte[] bytes, int nOffset, int nSize)
    {
        if(bytes==null || bytes.length==0) return -1;
        if(nOffset<0) return -1;
        if(nSize<=0) return -1;
        if(!isOpenned()) return -1;

        try {
            if(m_eMode == MODE.READ_ONLY) {
                long lOldFilePointer = m_file.getFilePointer();
                long lWantReadEndPos = lOldFilePointer+nSize;
                // A fetch happens only when the requested range runs past the downloaded prefix.
                if(lWantReadEndPos>m_lReadOnlyDataLength) {
                    ASCloudStorage ascs = new ASCloudStorage();
                    ObjectMetadata metadata = ascs.getMetadata(m_strFileName);
                    if(metadata==null) return -1;
                    // The fetch end is the pointer plus 1024 for small reads, or plus nSize*2+1,
                    // clamped to the cloud length. For example, pointer 0 with nSize 4 gives 1024,
                    // and nSize 2000 gives 4001; against a 500-byte object both become 500.
                    lWantReadEndPos = lOldFilePointer+(nSize<1024?1024:nSize*2+1);
                    lWantReadEndPos = lWantReadEndPos>metadata.getContentLength()?metadata.getContentLength():lWantReadEndPos;

                    byte[] buff = new byte[(int)(lWantReadEndPos-m_lReadOnlyDataLength)];
                    CSObject obj = ascs.getObject(m_strFileName,m_lReadOnlyDataLength,lWantReadEndPos-1);
                    if(obj==null) return -1;
                    InputStream inputstream = obj.getContent();
                    if (inputstream == null) return -1;

                    long lTotalLoadLength = 0;
                    try {
                        // Data is appended right after the existing prefix, not at the caller's
                        // pointer, so the prefix stays contiguous and any gap before the pointer
                        // is filled too.
                        m_file.seek(m_lReadOnlyDataLength);
                        while (true) {
                            long lLength = inputstream.read(buff, 0, buff.length);
                            if(lLength>0) {
                                m_file.write(buff, 0, (int) lLength);
                                lTotalLoadLength += lLength;
                                continue;
                            }
                            if(lLength==0 && lTotalLoadLength==0) return -1;
                            m_lReadOnlyDataLength += lTotalLoadLength;
                            break;
                        }
                    }
                    finally {
                        // The caller's pointer is restored even when the download throws.
                        m_file.seek(lOldFilePointer);
                        try {inputstream.close();} catch (Exception e) {}
                    }
                    // The read is limited to what is now present. For example, pointer 450, nSize
                    // 100 and a prefix of 500 give 50 bytes.
                    nSize = Math.min(nSize, (int) (m_lReadOnlyDataLength - lOldFilePointer));
                }
            }
            // read函数的读取可能会失败，但是在发生中途错误时可能会返回部分结果，必须向上层正确返回？
            return m_file.read(bytes,nOffset,nSize);
        }
        catch (Exception e) {
            return -1;
        }
    }
    @Override
    public int write(byte[] bytes, int nOffset, int nSize)
    {
        // Only rw instances accept writes, and the dirty flag set below makes the next flush
        // upload.
        if(m_eMode!=MODE.READ_WRITE) return -1;
        if(bytes==null || bytes.length==0) return -1;
        if(nOffset<0) return -1;
        if(nSize<=0) return -1;
        if(!isOpenned()) return -1;

        try {
            m_file.write(bytes,nOffset,nSize);
            m_bDirty = true;
        }
        catch (Exception e) {
            // A failure is reported as -1, which the typed writers in RAFile treat as a short
            // write.
            nSize = -1;
        }
        return nSize;
    }
    @Override
    public boolean seek(long lOffset)
    {
        if(!isOpenned()) return false;
        if(lOffset<0) return false;

        try {
            // Seeking past the downloaded prefix is allowed; in read-only mode the next read
            // fetches the gap first.
            m_file.seek(lOffset);
            return true;
        }
        catch (Exception e) {
            Lg.e(e);
            return false;
        }
    }
    @Override
    public boolean setSize(long lSize)
    {
        if(!isOpenned()) return false;
        if(m_eMode!=MODE.READ_WRITE) return false;

        try {
            m_file.setLength(lSize);
            m_bDirty = true;
            return true;
        }
        catch (Exception e) {
            Lg.e(e);
        }
        return false;
    }
    @Override
    public long getSize()
    {
        if(!isOpenned()) return -1;

        try {
            return m_file.length();
        }
        catch (Exception e) {
            Lg.e(e);
        }
        return -1;
    }
    @Override
    public long tell()
    {
        if (!isOpenned()) return -1;

        try {
            return m_file.getFilePointer();
        }
        catch (Exception e) {
            Lg.e(e);
        }
        return -1;
    }
    @Override
    public boolean flush()
    {
        if(!isOpenned()) return false;
        // Read-only or unchanged files need no upload and report success.
        if(m_eMode==MODE.READ_ONLY) return true;
        if(!m_bDirty) return true;

        long lFilePointer = 0;
        try {
            lFilePointer = m_file.getFilePointer();
            // The pointer is saved and the cache closed before putFile reads the file from disk.
            // The file is then reopened in the same mode and the pointer restored.
            m_file.close();
        }
        catch (Exception e) {
            return false;
        }

        boolean bResult = new ASCloudStorage().putFile(m_strFileName,new File(m_strCacheFileName));
        // m_bDirty stays set when the upload fails, so a later flush or close tries again.
        if(bResult) m_bDirty = false;

        try {
            m_file = new RandomAccessFile(m_strCacheFileName, MODE.ToString(m_eMode));
            m_file.seek(lFilePointer);
        }
        catch (Exception e) {
            // If reopening fails, the result is false even after a good upload.
            bResult = false;
        }
        return bResult;
    }

    private boolean isOpenned()
    {
        // Open state depends only on m_strFileName, not on m_file or m_eMode.
        return m_strFileName!=null && !m_strFileName.isEmpty();
    }
}
