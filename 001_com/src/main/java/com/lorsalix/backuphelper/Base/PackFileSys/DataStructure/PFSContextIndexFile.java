/*
 * Keeps the counters that the pack file system uses to number packs and file operations, plus the
 * pack number of the last index file chunk. Each request method hands out the current number and
 * advances it, each query method reads it without change, and each update method raises the
 * counter past a number seen elsewhere, so later requests return numbers above it. clone and
 * copyFrom snapshot and restore all three values.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.DataStructure;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;

public class PFSContextIndexFile implements Cloneable,Copyable
{
    private PFS					m_pfs;				        // 所属PFS
    private int					m_nPackIndex;				// 当前的打包序列号
    private long				m_lFileOPIndex;				// 当前的文件操作序列号
    private int					m_nLastChunkPackIndex;		// 最后一个IndexFileChunk的打包序列号

    public PFSContextIndexFile( PFS pfs )
    {
        Assert.AST( pfs != null );
        m_pfs = pfs;
        reset();
    }

    public PFS getPFS()
    {
        return m_pfs;
    }

    public boolean isReseted()
    {
        if( m_nPackIndex != 0 )
            return false;
        if( m_lFileOPIndex != 0 )
            return false;
        if( m_nLastChunkPackIndex != -1 )
            return false;

        return true;
    }

    public void reset()
    {
        m_nPackIndex = 0;
        m_lFileOPIndex = 0;
        m_nLastChunkPackIndex = -1;
    }

    // 操作序列号
    public int requestPackIndex()
    {
        // Post-increment: from a fresh state the first call returns 0 and leaves the counter at 1.
        return m_nPackIndex++;
    }

    public int queryPackIndex()
    {
        return m_nPackIndex;
    }

    public boolean updatePackIndex( int nCurrentIndex )
    {
        // Example: with the counter at 3, update(5) sets it to 6, while update(2) leaves it at 3.
        // The result is always true.
        if( nCurrentIndex >= m_nPackIndex )
            m_nPackIndex = nCurrentIndex + 1;
        return true;
    }

    public long requestFileOPIndex()
    {
        return m_lFileOPIndex++;
    }

    public long queryFileOPIndex()
    {
        return m_lFileOPIndex;
    }

    public boolean updateFileOPIndex( long lCurrentIndex )
    {
        // Same rule as updatePackIndex, applied to the long operation counter.
        if( lCurrentIndex >= m_lFileOPIndex )
            m_lFileOPIndex = lCurrentIndex + 1;

        return true;
    }

    // 最后打包序列号
    public void setLastChunkPackIndex( int nIndex )
    {
        m_nLastChunkPackIndex = nIndex;
    }

    public int getLastChunkPackIndex()
    {
        return m_nLastChunkPackIndex;
    }

    //-------------------------------
    // 基类复写
    //-------------------------------

    @Override
    public PFSContextIndexFile clone()
    {
        PFSContextIndexFile ret = null;

        try
        {
            ret = (PFSContextIndexFile) super.clone();
        }
        catch( Exception e )
        {
        }

        return ret;
    }

    @Override
    public boolean copyFrom( Copyable src )
    {
        if( src == null )
            return false;

        // src must be a PFSContextIndexFile; the PFS reference is not copied.
        PFSContextIndexFile pracsrc = (PFSContextIndexFile) src;

        m_nPackIndex = pracsrc.m_nPackIndex;
        m_lFileOPIndex = pracsrc.m_lFileOPIndex;
        m_nLastChunkPackIndex = pracsrc.m_nLastChunkPackIndex;

        return true;
    }
}
