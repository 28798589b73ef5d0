/*
 * Pairs a position with a data-file index and orders the pairs by position first, then by index,
 * through one shared comparator that compareTo also uses.
 */
package com.lorsalix.backuphelper.Base.PackFileSys;

import com.lorsalix.backuphelper.Base.Common.Assert;

import java.util.Comparator;

//=================================================================================================
//
// PFSFileLocation - 记录文件在虚拟硬盘中的位置
//
//=================================================================================================
public class PFSFileLocation implements Comparable<PFSFileLocation>, Cloneable
{
    //---------------------------------------------------------------------------------------------
    //
    // ContentComparator - 本结构的比较器
    //
    //---------------------------------------------------------------------------------------------
    public static class ContentComparator implements Comparator<PFSFileLocation>
    {
        @Override
        public int compare(PFSFileLocation left, PFSFileLocation right)
        {
            // Position dominates, so {lLocation 100, index 2} sorts before {lLocation 200, index
            // 0}, and the index breaks only ties on equal positions. Using < and > rather than
            // subtraction cannot overflow for any long values.
            if (left.lLocation > right.lLocation)
                return 1;

            if (left.lLocation < right.lLocation)
                return -1;

            if (left.nDataFileIndex > right.nDataFileIndex)
                return 1;

            if (left.nDataFileIndex < right.nDataFileIndex)
                return -1;

            return 0;
        }
    }

    public static ContentComparator cmpor = new ContentComparator();

    public long lLocation;
    public int  nDataFileIndex;

    @Override
    public int compareTo(PFSFileLocation loc)
    {
        Assert.AST(loc != null);
        return cmpor.compare(this, loc);
    }

    @Override
    public PFSFileLocation clone()
    {
        // Builds a new instance directly, so clone never fails or returns null.
        PFSFileLocation ret = new PFSFileLocation();
        ret.lLocation = this.lLocation;
        ret.nDataFileIndex = this.nDataFileIndex;
        return ret;
    }
}
