/*
 * Ties one stored file's content hash to its storage location and size. PFSContextInfo keeps these
 * records in two sorted sets, one using the MD5 comparator and one using the location comparator.
 * A record is valid only with a valid location, a valid MD5 and a positive size. copyFrom fills
 * the existing parts and resets the whole record if either part fails.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.DataStructure;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;

import java.util.Comparator;

public class PFSFileMD5RecordInternal implements Cloneable, Copyable
{
    public static ComparatorByMD5           cmpor_by_md5 =new ComparatorByMD5();                // 按MD5升序排序
    public static ComparatorByFileLocation  cmpor_by_location =new ComparatorByFileLocation();  // 按文件集索引和文件位置升序排列

    public PFSFileLocationInternal          fli;                        // 文件位置
    public AlgoMD5                          md5;                        // 文件的MD5值
    public long                             lSize;                      // 文件尺寸
    public PFS pfs;

    public PFSFileMD5RecordInternal( PFS pfs )
    {
        this.pfs = pfs;
        fli = new PFSFileLocationInternal( pfs );
        md5 = new AlgoMD5();
    }

    public boolean isValid()
    {
        if( !fli.isValid() )
            return false;
        if( !md5.isValid() )
            return false;
        // A size of 0 or less is rejected, so an empty file cannot form a valid record.
        if( lSize <= 0 )
            return false;

        return true;
    }

    public void reset()
    {
        fli.reset();
        md5.reset();
        lSize = 0;
    }

    //-------------------------------
    // 基类复写
    //-------------------------------

    @Override
    public PFSFileMD5RecordInternal clone()
    {
        PFSFileMD5RecordInternal ret = null;

        try
        {
            // The fli and md5 made by the constructor are replaced by clones of this record's
            // parts; any exception leaves the result null.
            ret = new PFSFileMD5RecordInternal( pfs );
            ret.fli = this.fli.clone();
            ret.md5 = this.md5.clone();
            ret.lSize = this.lSize;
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
	    if( src==null )
		{
            reset();
            return false;
        }
        else
        {
            PFSFileMD5RecordInternal pracsrc = (PFSFileMD5RecordInternal) src;
            // If either part fails to copy, the whole record is reset, so no mix of old and new
            // values remains.
            if(!fli.copyFrom( pracsrc.fli ))
            {
                reset();
                return false;
            }
            if(!md5.copyFrom( pracsrc.md5 ))
            {
                reset();
                return false;
            }

            lSize = pracsrc.lSize;
            return true;
        }
    }
    public static class ComparatorByFileLocation implements Comparator<PFSFileMD5RecordInternal>
	{

		@Override
		public int compare( PFSFileMD5RecordInternal p1, PFSFileMD5RecordInternal p2 )
		{
			// Records at the same data-file number and address compare equal, whatever their MD5
			// or size.
			return PFSFileLocationInternal.cmpor.compare( p1.fli,p2.fli );
		}
	}

    public static class ComparatorByMD5 implements Comparator<PFSFileMD5RecordInternal>
    {

        @Override
        public int compare( PFSFileMD5RecordInternal p1, PFSFileMD5RecordInternal p2 )
        {
            return AlgoMD5.cmpor.compare( p1.md5, p2.md5 );
        }
    }
}
