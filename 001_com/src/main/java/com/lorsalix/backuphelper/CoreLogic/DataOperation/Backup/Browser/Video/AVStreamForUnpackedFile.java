/*
 * Reads a file that lies inside a larger ASFile, as a byte window with a given offset and length,
 * and presents it as an AVStream. It uses the same 128 KiB page cache and per-page decryption as
 * the snapshot stream. The private ASInternalFile turns window positions into positions in the
 * underlying file and stops reads at the window's end, so the caching read loop sees the window as
 * a whole file starting at 0. Initialize must run before any read, and Release drops the file
 * without closing it.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video;

import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.Midware.AVBrowser.Stream.AVStream;

public class AVStreamForUnpackedFile extends AVStream {

    //-----公共接口---------------------------------------------------------
    public AVStreamForUnpackedFile() {
        reset();
    }

    /**
     * Wraps File in a window that starts at lFileOffset and is lFileSize bytes long, and returns
     * false if already initialized. The crypter is stored only when bShareStorage is false, which
     * is also the only case in which read decrypts.
     */
    public synchronized boolean Initialize(ASFile File, long lFileOffset, long lFileSize,
                                           BakRC4Crypter Crypter, boolean bShareStorage) {
        boolean bResult = true;

        if(m_bInitialized) {
            bResult = false;
        } else {
            m_File = new ASInternalFile(File, lFileOffset, lFileSize);
            m_bShareStorage = bShareStorage;

            if(false == m_bShareStorage) {
                m_Crypter = Crypter;
            }

            m_cache = new byte[128*1024];
            m_bInitialized = true;
        }

        return bResult;
    }

    public synchronized boolean Release() {
        boolean bResult = false;

        if(m_bInitialized) {
            // Drops the window and the cache but leaves the underlying ASFile open.
            reset();

            m_bInitialized = false;
            bResult = true;
        }

        return bResult;
    }

    public boolean IsInitialized() { return m_bInitialized; }

    ASFile GetFile() { return m_File.getFile(); }

    void SetPFSWriteIndex(int nIndex) { m_nPFSWriteIndex = nIndex; }
    int GetPFSWriteIndex() { return m_nPFSWriteIndex; }

    //-----AVStream接口-----------------------------------------------------

    @Override
    public boolean seek(long lOffset) {
        boolean bResult;

        if(false == m_bInitialized) {
            bResult = false;
        } else {
            m_lFilePointer = lOffset;
            bResult = true;
        }

        return bResult;
    }

    @Override
    public long tell() {
        return false == m_bInitialized ? -1 : m_lFilePointer;
    }

    @Override
    public int read(byte[] buf, int nOffset, int nSize) {
        int nResult;

        if(false == m_bInitialized)
            nResult = -1;
        else if(null == buf)
            nResult = -1;
        else if(nOffset < 0 || nSize <= 0)
            nResult = -1;
        else if(nOffset + nSize > buf.length)
            nResult = -1;
        else {
            int nOldOffset = nOffset;

            // Finds the page start for the logical position. Positions are relative to the window,
            // so page 0 begins at lFileOffset in the underlying file.
            long lNewCacheLocation = m_lFilePointer / m_cache.length * m_cache.length;

            // Seek
            // 判断所操作的页与上次缓存的页是否在同一页
            if(lNewCacheLocation != m_lCacheLocation) {
                if(false == m_File.seek(lNewCacheLocation, ASFile.SEEK_TYPE.BEGIN))
                    return -1;
                m_lCacheLocation = -1;
                m_nCacheSize = 0;
                m_nCachePointer = 0;
            } else {
                m_nCachePointer = (int)(m_lFilePointer - lNewCacheLocation);
            }

            // Read
            int nCacheNeedSize;
            int nCacheRemainSize;
            while(true) {
                // 尝试从缓存中读
                nCacheRemainSize = m_nCacheSize - m_nCachePointer;
                if(nCacheRemainSize > 0) {
                    nCacheNeedSize = Math.min(nCacheRemainSize, nSize);
                    AlgoCopy.copyBytes(buf, nOffset, m_cache, m_nCachePointer, nCacheNeedSize);
                    nOffset += nCacheNeedSize;
                    m_nCachePointer += nCacheNeedSize;
                    nSize -= nCacheNeedSize;
                }

                // 全部读完直接返回
                if (0 == nSize) {
                    m_lFilePointer += (nOffset - nOldOffset);
                    return nOffset - nOldOffset;
                }

                // 继续从文件读
                m_lCacheLocation = m_File.tell();
                m_nCacheSize = (int) m_File.read(m_cache, 0, m_cache.length);
                // This is the offset inside the new page of the next wanted byte. After a seek
                // into the middle of a page it lands on that offset; otherwise it is 0.
                m_nCachePointer = (int)((m_lFilePointer + nOffset - nOldOffset) % m_cache.length);

                // 文件到头
                if (0 == m_nCacheSize || -1 == m_nCacheSize) {
                    m_nCacheSize = 0;
                    m_lFilePointer += (nOffset - nOldOffset);
                    return nOffset - nOldOffset;
                }

                // 解密
                if(false == m_bShareStorage) {
                    m_Crypter.Reset();
                    m_Crypter.Update(m_cache, m_cache, m_nCacheSize);
                }
            }
        }

        return nResult;
    }

    @Override
    public long getTotalSize() {
        return false == m_bInitialized ? -1 : m_File.getSize();
    }

    @Override
    public long getRemainSize() {
        return false == m_bInitialized ? -1 : getTotalSize() - m_lFilePointer;
    }

    //-----私有方法 ---------------------------------------------------------
    private void reset() {
        m_bInitialized  = false;
        m_File          = null;
        m_Crypter       = null;

        m_lFilePointer = 0;

        m_lCacheLocation = -1;
        m_nCachePointer = 0;
        m_nCacheSize = 0;
        m_cache = null;
    }

    //-----类定义------------------------------------------------------------
    private class ASInternalFile {
        /**
         * Holds a window over an ASFile: positions 0 to lFileSize-1 map to lFileOffset through
         * lFileOffset+lFileSize-1 of the underlying file. This class never closes that file.
         */
        public ASInternalFile(ASFile File, long lFileOffset, long lFileSize) {
            m_ASFile = File;
            m_lFileOffset = lFileOffset;
            m_lFileSize = lFileSize;
        }

        /**
         * Adds the window offset whatever the seek type is; the read above only ever passes BEGIN.
         */
        public boolean seek(long lOffset, ASFile.SEEK_TYPE type) {
            return m_ASFile.seek(m_lFileOffset + lOffset, type);
        }

        public long read(byte[] data, long lOffset, long size) {
            // Clamps reads to the window. With lFileOffset 1000 and lFileSize 5000, after
            // seek(4096) the underlying file is at 5096 and tell gives 4096, so a request for 8192
            // bytes reads only 904.
            long lRemain = m_lFileSize - tell();
            // Returns 0 rather than -1 once the window is used up, and the caching read treats
            // that as end of file.
            if(lRemain <= 0)
                return 0;
            return m_ASFile.read(data, lOffset, Math.min(size, lRemain));
        }

        public long tell() {
            return m_ASFile.tell() - m_lFileOffset;
        }

        public long getSize() {
            return m_lFileSize;
        }

        public ASFile getFile() {
            return m_ASFile;
        }

        private ASFile m_ASFile;
        private long m_lFileOffset;
        private long m_lFileSize;
    }

    //-----数据成员 ---------------------------------------------------------
    private boolean         m_bInitialized;
    private boolean         m_bShareStorage;

    private int             m_nPFSWriteIndex;
    private ASInternalFile  m_File;
    private BakRC4Crypter   m_Crypter;

    private long m_lFilePointer;    // 指向当前文件的位置

    private long m_lCacheLocation;  // 缓存位置
    private int m_nCacheSize;       // 缓存大小
    private int m_nCachePointer;    // 缓存中的当前位置
    private byte[] m_cache;         // 缓存
}
