/*
 * Presents a packed backup file as a seekable, decrypted byte stream for the AV browser.
 * Initialize binds a PFSFile and a crypter and allocates the segment cache. read loads the 128 KiB
 * segment that holds the logical position, decrypts it in place and copies from it, refilling one
 * segment at a time until the request is met or the file ends. seek only moves the logical
 * position, and the segment is chosen on the next read. Release clears all state, so Initialize
 * can be called again.
 */
package com.lorsalix.backuphelper.CoreLogic.Backup.Browser.Video;

import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.Midware.AVBrowser.Stream.AVStream;

public class AVStreamImpl extends AVStream
{
    private boolean         m_bInitialized;
    private PFSFile         m_File;
    private BakRC4Crypter   m_Crypter;
    /**
     * Logical position in the decrypted stream. seek sets it and read advances it, independently
     * of the PFSFile's own position.
     */
    private long            m_lFilePointer;
    /**
     * File offset where the cached segment starts, a multiple of 131072 once filled. A value of -1
     * means nothing usable is cached and forces a refill.
     */
    private long            m_lCacheLocation;
    private int             m_nCachePointer;
    private int             m_nCacheSize;
    private byte[]          m_cache;

    public AVStreamImpl()
    {
        reset();
    }

    /**
     * Returns false and changes nothing if already initialized. Release must come first before
     * binding another file.
     */
    public synchronized boolean Initialize( PFSFile file, BakRC4Crypter crypter )
    {
        if ( m_bInitialized )
            return false;

        m_File  = file;
        m_Crypter = crypter;

        // the cache holds one 128 KiB segment, decrypted as a unit
        m_cache = new byte[ 131072 ];

        m_bInitialized  = true;
        return true;
    }

    public synchronized boolean Release()
    {
        if ( !m_bInitialized )
            return false;

        reset();
        m_bInitialized = false;
        return true;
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
    public boolean seek( long lOffset )
    {
        if ( !m_bInitialized )
            return false;

        m_lFilePointer = lOffset;

        return true;
    }

    @Override
    public int read( byte[] buf, int nOffset, int nSize )
    {
        if ( !m_bInitialized )
            return -1;

        if ( buf == null )
            return -1;

        if ( nOffset < 0 || nSize <= 0 )
            return -1;

        if ( nOffset + nSize > buf.length )
            return -1;

        int nOldOffset = nOffset;

        // Rounds the position down to its segment start, so 200000 maps to 131072.
        long lNewCacheLocation = m_lFilePointer/131072L*131072L;

        if ( lNewCacheLocation != m_lCacheLocation )
        {
            // Places the file at the segment start, because the refill below takes the segment's
            // offset from tell() and reads from there.
            if ( !m_File.seek( lNewCacheLocation, PFSFile.SEEK_TYPE.BEGIN ) )
                return -1;

            m_lCacheLocation    = -1;
            m_nCacheSize        = 0;
            m_nCachePointer     = 0;
        }
        else
        {
            // a seek may have moved the pointer inside the cached segment
            m_nCachePointer     = (int)( m_lFilePointer - m_lCacheLocation );
        }

        while ( true )
        {
            // This can be negative when a short final segment ends before the pointer. The copy is
            // then skipped and the loop tries the next segment.
            int nCacheRemainSize = m_nCacheSize - m_nCachePointer;

            if ( nCacheRemainSize > 0 )
            {
                int nCacheNeedSize = Math.min( nCacheRemainSize, nSize );

                AlgoCopy.copyBytes( buf, nOffset, m_cache, m_nCachePointer, nCacheNeedSize );

                nOffset += nCacheNeedSize;
                m_nCachePointer += nCacheNeedSize;
                nSize -= nCacheNeedSize;
            }

            if ( nSize == 0 )
                break;

            m_lCacheLocation    = m_File.tell();
            m_nCacheSize        = (int)m_File.read( m_cache, 0L, m_cache.length );
            // After a refill, the pointer becomes the in-segment offset of the current position
            // plus bytes copied so far. For position 200000 with nothing copied yet, copying
            // starts 68928 bytes into the segment.
            m_nCachePointer     = (int) ((m_lFilePointer + nOffset - nOldOffset) % 131072L);

            // End of file or a read failure ends the loop with whatever was already copied. A read
            // starting at the end therefore returns 0, not -1.
            if ( m_nCacheSize == 0 || m_nCacheSize == -1 )
            {
                m_nCacheSize = 0;
                break;
            }

            // The crypter is reset before each segment, so every segment is decrypted from the
            // crypter's start state on its own. That is what lets seek jump to any segment without
            // decrypting the ones before it.
            m_Crypter.Reset();
            m_Crypter.Update( m_cache, m_cache, m_nCacheSize );
        }

        m_lFilePointer += nOffset - nOldOffset;

        return nOffset - nOldOffset;
    }

    @Override
    public long getTotalSize()
    {
        if ( !m_bInitialized )
            return -1;

        return m_File.getSize();
    }

    @Override
    public long getRemainSize()
    {
        if ( !m_bInitialized )
            return -1;

        // Counted from the logical position, not from the underlying file's position.
        return getTotalSize() - m_lFilePointer;
    }

    @Override
    public long tell()
    {
        if ( !m_bInitialized )
            return -1;

        return m_lFilePointer;
    }

    private void reset()
    {
        m_bInitialized      = false ;
        m_File              = null  ;
        m_Crypter           = null  ;
        m_lFilePointer      = 0     ;
        m_lCacheLocation    = -1    ;
        m_nCachePointer     = 0     ;
        m_nCacheSize        = 0     ;
        m_cache             = null  ;
    }
}
