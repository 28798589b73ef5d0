/*
 * Holds the stored metadata of one backed-up file (last-modify time, size, and head, tail and
 * whole MD5 digests) and exposes it through the CompareableFile getters. A value of -1 or null
 * marks a field as unknown. The nested comparator orders two records by checking each field in
 * turn, so records with only partial metadata can still be sorted and matched.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.Extern.CompareableFile;

import java.io.Serializable;
import java.util.Comparator;

public class BackupDataInfo implements CompareableFile,Serializable
{
    private static final long serialVersionUID = -3535391173182324561L;

    public long         m_lLastModifyTime       = -1;
    public long         m_lSize                 = -1;
    public AlgoMD5      m_md5Head               = null;
    public AlgoMD5      m_md5Tail               = null;
    public AlgoMD5      m_md5Whole              = null;

    /**
     * Puts every field back to its unknown marker (-1 or null), the same state a new instance
     * starts in.
     */
    public void Reset()
    {
        m_lLastModifyTime       = -1;
        m_lSize                 = -1;
        m_md5Head               = null;
        m_md5Tail               = null;
        m_md5Whole              = null;
    }

    //****************************************************************************************************
    // 以下为实现CompareableFile接口需要实现的虚函数
    //****************************************************************************************************

    public long GetLastModifyTime()
    {
        return  m_lLastModifyTime;
    }

    public long GetSize()
    {
        return  m_lSize;
    }

    public AlgoMD5 GetHeadMD5()
    {
        return  m_md5Head;
    }

    public AlgoMD5 GetTailMD5()
    {
        return  m_md5Tail;
    }

    /**
     * Returns the stored digest and computes nothing; the callback and block flag are unused here,
     * and the result is null when no whole digest was recorded.
     */
    public AlgoMD5 GetWholeMD5(KeepWorkCallBack kwcb,boolean bBlockCrypte)
    {
        return  m_md5Whole;
    }


    public static class CMPBackupDataInfo implements Comparator<BackupDataInfo>
    {
        @Override
        public int compare(BackupDataInfo lhs,BackupDataInfo rhs)
        {
            int nRet;

            // Time and size count only when both sides know them. For example, time -1 against
            // time 500 falls through to the size check instead of comparing -1 with 500.
            if( lhs.m_lLastModifyTime!=-1 && rhs.m_lLastModifyTime!=-1 ) {
                if( lhs.m_lLastModifyTime > rhs.m_lLastModifyTime )
                    return  1;
                else if( lhs.m_lLastModifyTime < rhs.m_lLastModifyTime )
                    return -1;
            }

            if( lhs.m_lSize!=-1 && rhs.m_lSize!=-1 ) {
                if( lhs.m_lSize > rhs.m_lSize )
                    return  1;
                else if( lhs.m_lSize < rhs.m_lSize )
                    return -1;
            }

            if( lhs.m_md5Head!=null && rhs.m_md5Head!=null ) {
                nRet = lhs.m_md5Head.compareTo(rhs.m_md5Head);
                if( nRet != 0 )
                    return  nRet;
            }

            if( lhs.m_md5Tail!=null && rhs.m_md5Tail!=null ) {
                nRet = lhs.m_md5Tail.compareTo(rhs.m_md5Tail);
                if( nRet != 0 )
                    return  nRet;
            }

            // Unlike the earlier fields, a missing whole digest is not skipped: the record without
            // it sorts after the one that has it.
            if( lhs.m_md5Whole==null && rhs.m_md5Whole!=null ) {
                return  1;
            }
            else if( lhs.m_md5Whole!=null && rhs.m_md5Whole==null ) {
                return  -1;
            }
            else if( lhs.m_md5Whole!=null && rhs.m_md5Whole!=null ) {
                nRet = lhs.m_md5Whole.compareTo(rhs.m_md5Whole);
                if( nRet != 0 )
                    return  nRet;
            }

            // Zero when every field both sides know is equal, so two records with no known fields
            // compare as equal.
            return  0;
        }
    }
}
