/*
 * Carries what PFSTextDumper needs: the abstract storage and a session to write through, plus the
 * five pack file system contexts whose state is dumped. Callers fill the public fields directly,
 * then the dumper checks isValid and keeps a clone.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.Component;

import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.Common.HalfCopyable;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextDataFile;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextIndexFile;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextMD5File;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextWriteInfo;

public class PFSTextDumperDesc implements Cloneable, HalfCopyable
{

    public AS                           as;
    public ASSession                    assession;

    public PFSContextInfo               ctx_info;
    public PFSContextIndexFile          ctx_indexfile;
    public PFSContextMD5File            ctx_md5file;
    public PFSContextDataFile           ctx_datafile;
    public PFSContextWriteInfo          ctx_writeinfo;

    //=================================================================================================================
    // 函数：PFSTextDumperDesc
    //-----------------------------------------------------------------------------------------------------------------
    // 说明：构造函数
    //-----------------------------------------------------------------------------------------------------------------
    // 参数：无
    //-----------------------------------------------------------------------------------------------------------------
    // 返回：无
    //=================================================================================================================
    public PFSTextDumperDesc()
    {
        reset();
    }

    /**
     * Requires both storage objects to be non-null and initialized and all five contexts to be
     * non-null; whether the session has begun is not checked here, and dump asserts that
     * separately.
     */
    public boolean isValid()
    {
        if( as == null || !as.isInitialized()
            || assession == null || !assession.isInitialized()
            || ctx_info == null
            || ctx_indexfile == null
            || ctx_md5file == null
            || ctx_datafile == null
            || ctx_writeinfo == null
        )
        {
            return false;
        }

        return true;
    }

    /**
     * Sets every field to null, so a new descriptor fails isValid until all of them are assigned.
     */
    public void reset()
    {
        as              = null;
        assession       = null;

        ctx_info        = null;
        ctx_indexfile   = null;
        ctx_md5file     = null;
        ctx_datafile    = null;
        ctx_writeinfo   = null;
    }

    /**
     * Object.clone makes a shallow copy, so the copy refers to the same storage, session and
     * context objects; if cloning throws, null is returned.
     */
    @Override
    public PFSTextDumperDesc clone()
    {
        PFSTextDumperDesc   ret = null;

        try
        {
            ret = (PFSTextDumperDesc)super.clone();
        }
        catch(Exception ex)
        {
        }

        return ret;
    }

    /**
     * A null source resets this descriptor and yields false; any other source is cast to
     * PFSTextDumperDesc, so a different HalfCopyable type throws ClassCastException.
     */
    @Override
    public boolean copyHalfFrom(HalfCopyable src)
    {
        boolean bResult;

        do
        {

            if(src == null)
            {
                reset();
                bResult = false;
                break;
            }

            PFSTextDumperDesc desc = (PFSTextDumperDesc)src;

            bResult = true;

        }while(false);

        return bResult;
    }
}
