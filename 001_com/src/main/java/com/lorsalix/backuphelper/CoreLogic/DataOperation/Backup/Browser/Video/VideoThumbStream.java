/*
 * Wraps a pack file as a forward-only AVStream. Unless the data is in share storage, each read
 * decrypts the bytes with a private RC4 crypter. The stream counts the bytes delivered so that the
 * remaining size can be reported, and it does not support seeking or position queries.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video;

import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.Midware.AVBrowser.Stream.AVStream;

public class VideoThumbStream extends AVStream
{
    private boolean      m_bInitialized;
    private PFSFile      m_File;
    private BakRC4Crypter m_Crypter;
    private int          m_nReadedSize;
    private boolean      m_bShareStorage;

    public VideoThumbStream()
    {
        m_bInitialized = false;
    }

    /**
     * Returns false if already initialized. The file is kept but not opened or closed here, so it
     * stays owned by the caller.
     */
    public synchronized boolean Initialize(PFSFile file, BakRC4Crypter crypter, boolean bShareStorage)
    {
        if(m_bInitialized)
            return false;

        m_File              = file;

        m_nReadedSize       = 0;

        m_bShareStorage     = bShareStorage;

        if(!m_bShareStorage)
        {
            // A separate crypter is built from the original key, so this stream's RC4 position
            // starts fresh and does not disturb the caller's crypter.
            m_Crypter = new BakRC4Crypter();
            m_Crypter.BuildKey(crypter.GetOriginKey());
        }

        m_bInitialized  = true;

        return true;
    }

    public synchronized boolean Release()
    {
        boolean bResult = false;

        if(m_bInitialized)
        {
            if(!m_bShareStorage)
            {
                m_Crypter.Release();
            }

            m_bInitialized = false;
            bResult = true;
        }

        return bResult;
    }

    public boolean IsInitialized()
    {
        return m_bInitialized;
    }

    PFSFile GetFile()
    {
        return m_File;
    }

    @Override
    public boolean seek(long lOffset)
    {
        return false;
    }

    @Override
    public long tell()
    {
        return 0;
    }

    @Override
    public int read(byte[] buf, int nOffset, int nSize)
    {
        int nReadSize;

        if(!m_bInitialized)
            nReadSize = 0;
        else
        {
            byte[] tempbuf = new byte[nSize];
            nReadSize  = (int)m_File.read(tempbuf, 0, nSize);

            // Swaps the file's end codes: a file result of -1 yields 0 and a result of 0 yields
            // -1, which the caller sees as end of stream.
            if(nReadSize == -1)
                nReadSize   = 0;
            else if(nReadSize == 0)
                nReadSize   = -1;
            else
            {
                // Decrypts in place in the temporary buffer before the bytes are copied into the
                // caller's buffer at nOffset.
                if(!m_bShareStorage)
                    m_Crypter.Update(tempbuf, tempbuf, nReadSize);

                AlgoCopy.copyBytes(buf, nOffset, tempbuf, 0, nReadSize);
                m_nReadedSize += nReadSize;
            }
        }

        return nReadSize;
    }

    @Override
    public long getTotalSize()
    {
        return !m_bInitialized ? -1 : m_File.getSize();
    }

    @Override
    public long getRemainSize()
    {
        // Reports the file size minus the bytes read so far; for example, a 1000-byte file after
        // 300 bytes read reports 700.
        return !m_bInitialized ? -1 : m_File.getSize()-m_nReadedSize;
    }
}
