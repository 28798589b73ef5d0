/*
 * Gives a file's place in storage as a data-file number and an address inside that data file, with
 * -1 in either field meaning unset. The shared ContentComparator orders locations by data-file
 * number first and address second, and compareTo uses the same rule, so sorted sets of locations,
 * and of the records here that embed one, follow storage order. copyFrom copies both values, or
 * resets on a null source.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.DataStructure;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;

import java.util.Comparator;

public class  PFSFileLocationInternal implements Cloneable,Copyable,Comparable<PFSFileLocationInternal>
{
    public static ContentComparator   cmpor =new ContentComparator();
    public int                      nDataFileIndex;             // 文件所保存到的DataFile的编号
    public long                     lLocation;                  // 文件在数据文件中的地址
    public PFS pfs;

    /**
     * Both fields start at 0, which isValid accepts; call reset to get the -1 unset state.
     */
    public PFSFileLocationInternal( PFS pfs )
    {
        this.pfs = pfs;
    }

    public boolean isValid()
    {
        if( nDataFileIndex == -1 )
            return false;
        if( lLocation == -1 )
            return false;

        return true;
    }

    public void reset()
    {
        nDataFileIndex = -1;
        lLocation = -1;
    }

    //-------------------------------
    // 基类复写
    //-------------------------------

    @Override
    public PFSFileLocationInternal clone()
    {
        PFSFileLocationInternal ret = null;

        try
        {
            // Object.clone copies both numbers and shares the PFS reference.
            ret = (PFSFileLocationInternal) super.clone();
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
        {
            reset();
            return false;
        }
        else
        {
            PFSFileLocationInternal pracsrc = (PFSFileLocationInternal) src;
            nDataFileIndex = pracsrc.nDataFileIndex;
            lLocation = pracsrc.lLocation;
            return true;
        }
    }

    @Override
    public int compareTo( PFSFileLocationInternal fi )
    {
        // A null argument fails the assertion instead of sorting first or last.
        Assert.AST( fi != null );
        return cmpor.compare(this,fi);
    }

    public static class ContentComparator implements Comparator<PFSFileLocationInternal>
    {

        // 先按DataFile编号、再按地址升序比较：p1 在前返回 -1，p1 在后返回 1，相等返回 0
        @Override
        public int compare( PFSFileLocationInternal p1, PFSFileLocationInternal p2 )
        {
            int k;

            Assert.AST( p1 != null );
            Assert.AST( p2 != null );

            // Example: (1, 500) against (2, 0) gives -1 from the file number alone; (2, 100)
            // against (2, 40) falls through to the address and gives 1.
            if( p1.nDataFileIndex < p2.nDataFileIndex )
                k = -1;
            else if( p1.nDataFileIndex > p2.nDataFileIndex )
                k = 1;
            else
            {
                if( p1.lLocation < p2.lLocation )
                    k = -1;
                else if( p1.lLocation > p2.lLocation )
                    k = 1;
                else
                    k = 0;
            }

            return k;
        }
    }
}
