/*
 * Holds the pack file system's running record of its data files: which data file was written last,
 * how large it is, and a total size of user files. The constructor asserts a non-null PFS and
 * calls reset, so a new object reports isReseted true. clone and copyFrom let callers snapshot and
 * restore the last-file index and size.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.DataStructure;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;

public class PFSContextDataFile implements Cloneable,Copyable
{
    private PFS				    m_pfs;                              // 所属PFS
    private int					m_nLastDataFileIndex;				// 最后一个DataFile的索引
    private long				m_lLastDataFileSize;				// 最后一个DataFile的大小
    private long				m_lAllUserFileSize;                 // 所有用户数据文件的大小

    public PFSContextDataFile( PFS pfs )
    {
        Assert.AST( pfs != null );
        m_pfs = pfs;
        reset();
    }

    public PFS getPFS()
    {
        return m_pfs;
    }

    /**
     * Reset state means index -1 and size 0; the user-file total does not take part in this test.
     */
    public boolean isReseted()
    {
        if( m_nLastDataFileIndex != -1 )
            return false;
        if( m_lLastDataFileSize != 0 )
            return false;
        return true;
    }

    public void reset()
    {
        // -1 marks that no data file has been recorded yet.
        m_nLastDataFileIndex = -1;
        m_lLastDataFileSize = 0;
    }

    // 索引,尺寸
    public void setLastDataFileIndex( int nIndex )
    {
        m_nLastDataFileIndex = nIndex;
    }

    public int getLastDataFileIndex()
    {
        return m_nLastDataFileIndex;
    }

    public void setLastDataFileSize( long lSize )
    {
        m_lLastDataFileSize = lSize;
    }

    public long getLastDataFileSize()
    {
        return m_lLastDataFileSize;
    }

    public void setAllUserFileSize(long lSize)
    {
        m_lAllUserFileSize = lSize;
    }

    public long getAllUserFileSize()
    {
        return m_lAllUserFileSize;
    }

    //-------------------------------
    // 基类复写
    //-------------------------------

    @Override
    public PFSContextDataFile clone()
    {
        // Object.clone makes a shallow field copy, so the clone shares the same PFS reference; the
        // catch leaves ret null if cloning throws.
        PFSContextDataFile ret = null;

        try
        {
            ret = (PFSContextDataFile) super.clone();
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

        // The cast assumes src is a PFSContextDataFile, and any other Copyable type throws
        // ClassCastException. Only the last-file index and size are copied; the PFS link stays
        // this object's own.
        PFSContextDataFile pracsrc = (PFSContextDataFile) src;

        m_nLastDataFileIndex = pracsrc.m_nLastDataFileIndex;
        m_lLastDataFileSize = pracsrc.m_lLastDataFileSize;

        return true;
    }
}
