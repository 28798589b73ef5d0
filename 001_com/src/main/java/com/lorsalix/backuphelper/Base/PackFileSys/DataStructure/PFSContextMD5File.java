/*
 * Tracks two facts about the newest MD5 file: the MD5 of its last chunk and how many records that
 * chunk holds. A reset object has no MD5 and a count of 0. clone gives a shallow copy, while
 * copyFrom fills this object's own MD5 or takes a cloneDeep of the source's, rather than taking
 * the source's reference directly.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.DataStructure;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;

public class PFSContextMD5File implements Cloneable,Copyable
{
    private PFS					m_pfs;							// 所属PFS
    private AlgoMD5				m_MD5FileLastChunkMD5;			// 最新MD5文件最后一个Chunk的MD5值
    private int					m_nMD5FileLastChunkRecordCount;	// 最新MD5文件最后一个Chunk中记录的数量

    public PFSContextMD5File( PFS pfs )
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
        if( m_MD5FileLastChunkMD5 != null )
            return false;
        if( m_nMD5FileLastChunkRecordCount != 0 )
            return false;

        return true;
    }

    public void reset()
    {
        m_MD5FileLastChunkMD5 = null;
        m_nMD5FileLastChunkRecordCount = 0;
    }

    // 最后一个MD5Chunk的MD5值
    public void setMD5FileLastChunkMD5( AlgoMD5 md5 )
    {
        // The given AlgoMD5 is stored as is, so later changes made through the caller's reference
        // show up here.
        m_MD5FileLastChunkMD5 = md5;
    }

    public AlgoMD5 getMD5FileLastChunkMD5()
    {
        return m_MD5FileLastChunkMD5;
    }

    // 最后一个MD5Chunk中的记录数量
    public void setMD5FileLastChunkRecordCount( int nCount )
    {
        m_nMD5FileLastChunkRecordCount = nCount;
    }

    public int getMD5FileLastChunkRecordCount()
    {
        return m_nMD5FileLastChunkRecordCount;
    }

    //-------------------------------
    // 基类复写
    //-------------------------------

    @Override
    public PFSContextMD5File clone()
    {
        // Object.clone is shallow: the clone shares the same AlgoMD5 instance, so updating its
        // contents through one object changes what the other returns.
        PFSContextMD5File ret = null;

        try
        {
            ret = (PFSContextMD5File) super.clone();
        }
        catch( Exception e )
        {
        }

        return ret;
    }

    @Override
    public boolean copyFrom( Copyable src )
    {
        // A null source clears this object and reports failure.
        if( src == null )
        {
            reset();
            return false;
        }

        PFSContextMD5File pracsrc = (PFSContextMD5File) src;
        // With no MD5 of its own this takes a copy of the source's (or none); otherwise it copies
        // into its own, and a failed copy leaves the count unchanged.
        if( m_MD5FileLastChunkMD5 == null )
            m_MD5FileLastChunkMD5 = ( pracsrc.m_MD5FileLastChunkMD5 == null ) ? null : pracsrc.m_MD5FileLastChunkMD5.cloneDeep();
        else if( !m_MD5FileLastChunkMD5.copyFrom( pracsrc.m_MD5FileLastChunkMD5 ))
            return false;

        m_nMD5FileLastChunkRecordCount = pracsrc.m_nMD5FileLastChunkRecordCount;

        return true;
    }
}
