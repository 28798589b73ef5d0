/*
 * Streams an unpacked file as image data, limited to a byte count given at Initialize rather than
 * the file's own size. Initialize stores the file and that count and, unless storage is shared,
 * builds a crypter of its own. Each read clamps the request to the bytes left, reads from the
 * file, decrypts in place when a crypter is owned, copies into the caller's buffer and advances
 * the count delivered. Size queries return -1 until Initialize and after Release, which frees the
 * owned crypter so the stream can be initialized again. A package-visible write index is reset to
 * -1 on each Initialize and is only stored and returned here.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Image;

import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStream;

public class ImageStreamForUnpackedFile extends ImageStream {

    private boolean                     	m_bInitialized = false;

    private ASFile                          m_File;

    private long                            m_lSize;
    private boolean                         m_bShareStorage;

    private BakRC4Crypter                   m_Crypter;

    private int                             m_nReadedSize;

    private int                             m_nWidth;
    private int                             m_nHeight;

    private int                             m_nPFSWriteIndex;


    public synchronized boolean Initialize(ASFile file,BakRC4Crypter crypter,long lSize,boolean bShareStorage)
    {
        if(m_bInitialized)
            return false;

        m_File = file;

        m_nReadedSize = 0;
        m_nPFSWriteIndex = -1;
        m_lSize = lSize;
        m_bShareStorage = bShareStorage;

        if(!m_bShareStorage)
        {
            // A new crypter is built from the passed crypter's origin key, so Update calls here
            // act only on this stream's own instance, which Release frees.
            m_Crypter = new BakRC4Crypter();
            m_Crypter.BuildKey(crypter.GetOriginKey());
        }

        m_bInitialized = true;

        return true;
    }

    public synchronized boolean Release()
    {
        if(!m_bInitialized)
            return false;

        if(!m_bShareStorage)
            m_Crypter.Release();

        m_bInitialized = false;

        return  true;
    }

    public boolean IsInitialized()
    {
        return m_bInitialized;
    }

    ASFile GetFile()
    {
        return m_File;
    }

    void SetPFSWriteIndex(int nIndex)
    {
        m_nPFSWriteIndex = nIndex;
    }

    int GetPFSWriteIndex()
    {
        return m_nPFSWriteIndex;
    }


    @Override
    public synchronized int read(byte[] buffer, int nOffset, int nLength) {

        // 校验有效性
        if(!m_bInitialized)
            return 0;

        long lReadedSize = 0;
        long lUnreadSize = getRemainSize();
        // The request is clamped to the bytes left, e.g. lSize 100 with 70 already read turns a
        // 50-byte request into 30; once nothing is left the method returns -1 without touching the
        // file.
        nLength = (int) Math.min(lUnreadSize, nLength);
        if (nLength == 0) {
            return -1;
        }
        byte[] arrBufferTmp = new byte[nLength];

        // 读取文件
        lReadedSize = m_File.read(arrBufferTmp, 0, nLength);

        if(lReadedSize == -1)
            lReadedSize = 0;
        else if(lReadedSize == 0)
            lReadedSize = -1;
        else
        {
            // 解密文件
            if(!m_bShareStorage)
                m_Crypter.Update(arrBufferTmp,arrBufferTmp,(int)lReadedSize);

            // 拷贝至返回数据
            AlgoCopy.copyBytes(buffer,nOffset,arrBufferTmp,0,(int)lReadedSize);
            // 设置已读数据量
            m_nReadedSize += lReadedSize;
        }

        return (int)lReadedSize;
    }

    @Override
    public synchronized long getTotalSize() {

        if(!m_bInitialized)
            return -1;

        return m_lSize;
    }

    @Override
    public synchronized long getRemainSize() {

        if(!m_bInitialized)
            return -1;

        return getTotalSize() - m_nReadedSize;
    }

    @Override
    public int getWidth()
    {
        return m_nWidth;
    }

    @Override
    public int getHeight()
    {
        return m_nHeight;
    }

    public void setWidth(int nWidth)
    {
        m_nWidth = nWidth;
    }

    public void setHeight(int nHeight)
    {
        m_nHeight = nHeight;
    }
}
