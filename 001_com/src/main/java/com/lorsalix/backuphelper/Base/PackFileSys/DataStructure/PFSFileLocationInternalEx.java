/*
 * Extends a storage location with a file name, which must be non-null for isValid to pass. reset,
 * clone and copyFrom all carry the name along with the data-file number and address.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.DataStructure;

import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;

public class PFSFileLocationInternalEx extends PFSFileLocationInternal
{
    public String strFileName;
    public PFSFileLocationInternalEx( PFS pfs ){ super( pfs );}

    @Override
    public boolean isValid()
    {
        if( !super.isValid() )
            return false;
        if( strFileName == null )
            return false;

        return true;
    }

    @Override
    public void reset()
    {
        super.reset();
        strFileName = null;
    }

    //-------------------------------
    // 基类复写
    //-------------------------------

    @Override
    public PFSFileLocationInternalEx clone()
    {
        PFSFileLocationInternalEx ret;

        try
        {
            // A new instance is built here instead of calling Object.clone; the name String is
            // shared, and Java strings cannot change.
            ret = new PFSFileLocationInternalEx( pfs );
            ret.nDataFileIndex = nDataFileIndex;
            ret.lLocation = lLocation;
            ret.strFileName = strFileName;
        }
        catch( Exception e )
        {
            ret = null;
        }

        return ret;
    }

    @Override
    public boolean copyFrom( Copyable src )
    {
        if( src == null )
        {
            reset();
            return false;
        }
        else
        {
            // src must be a PFSFileLocationInternalEx. super.copyFrom fails only on null, which
            // cannot reach it here, so the name is always copied.
            PFSFileLocationInternalEx pracsrc = (PFSFileLocationInternalEx) src;
            if( !super.copyFrom( pracsrc ))
                return false;
            strFileName = pracsrc.strFileName;
            return true;
        }
	}
}
