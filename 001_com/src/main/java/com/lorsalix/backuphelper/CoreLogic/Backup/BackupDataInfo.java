/*
 * Holds a file's recorded last-modify time, size and head, tail and whole MD5 digests, and hands
 * them back through the CompareableFile getters, so stored backup metadata can be compared the
 * same way as a live file. The fields are public and set directly by callers, and Reset returns
 * them all to zero or null.
 */
package com.lorsalix.backuphelper.CoreLogic.Backup;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.Extern.CompareableFile;

import java.io.Serializable;

public class BackupDataInfo implements CompareableFile, Serializable
{

    public long m_lLastModifyTime = 0;
    public long m_lSize           = 0;
    public AlgoMD5 m_md5Head      = null;
    public AlgoMD5 m_md5Tail      = null;
    public AlgoMD5 m_md5Whole     = null;


    public void Reset()
    {
        m_lLastModifyTime = 0;
        m_lSize           = 0;
        m_md5Head   = null;
        m_md5Tail   = null;
        m_md5Whole  = null;
    }

    // 实现CompareableFile接口
    @Override
    public long GetLastModifyTime()
    {
        return m_lLastModifyTime;
    }

    @Override
    public long GetSize()
    {
        return m_lSize;
    }

    @Override
    public AlgoMD5 GetHeadMD5()
    {
        return m_md5Head;
    }

    @Override
    public AlgoMD5 GetTailMD5()
    {
        return m_md5Tail;
    }

    @Override
    public AlgoMD5 GetWholeMD5(WorkingStepGetter stepGetter, boolean bBlockCrypte)
    {
        return m_md5Whole;
    }

    /**
     * A fixed serialVersionUID keeps earlier serialized instances readable as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = -3535391173182324561L;
}
