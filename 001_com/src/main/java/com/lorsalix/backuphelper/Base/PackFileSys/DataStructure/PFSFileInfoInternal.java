/*
 * Describes one file or folder inside the pack file system: its operation number, pack number,
 * data-file location, public file info and, for folders, a set of child entries sorted by name.
 * The name order is case-insensitive or case-sensitive according to the PFS description read at
 * construction. clone copies every part including the child set, while copyHalfFrom copies all but
 * the child set and resets this object if a part fails. The nested comparators order entries by
 * name, operation number, location, or deep content with tie-breakers.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.DataStructure;

import com.lorsalix.backuphelper.Base.Common.HalfCopyable;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileInfo;

import java.util.Comparator;

public class PFSFileInfoInternal implements Cloneable,HalfCopyable
{
    public static ComparatorByName                      cmpor_by_name =new ComparatorByName();
    public static ComparatorByNameIC                    cmpor_by_nameic =new ComparatorByNameIC();
    public static ComparatorByOPIndex                   cmpor_by_opindex =new ComparatorByOPIndex();
    public static ComparatorByIndexLocation             cmpor_by_location =new ComparatorByIndexLocation();
    public static ComparatorByDeepContentCompare        cmpor_by_deepcontentcompare =new ComparatorByDeepContentCompare();
    public static ComparatorByDeepContentCompareIC      cmpor_by_deepcontentcompareic =new ComparatorByDeepContentCompareIC();

    public long                                 lOPIndex;
    public int                                  nPackIndex;
    public PFSFileLocationInternal              fli;
    public PFSFileInfo                          fi;
    public TreeSetEx<PFSFileInfoInternal>       filesbyname;        // 只有在目录下为有效值
    // 同一文件夹下的所有文件，按名称排序
    public PFS pfs;

    /**
     * pfs must not be null, since its description is read here. The constructor does not call
     * reset, so lOPIndex and nPackIndex start at 0 and fli holds 0 values rather than the -1 that
     * reset writes.
     */
    public PFSFileInfoInternal( PFS pfs )
    {
        this.pfs = pfs;
        fli = new PFSFileLocationInternal( pfs );
        fi = new PFSFileInfo();
        if( pfs.getDesc().bIgnoreCase )
            filesbyname = new TreeSetEx<>( cmpor_by_nameic );
        else
            filesbyname = new TreeSetEx<>( cmpor_by_name );
    }
    public boolean isValid()
    {
        if( lOPIndex < 0 )
            return false;
        if( nPackIndex < 0 )
            return false;
        if( !fli.isValid() )
            return false;
        if( fi == null || !fi.isValid() )
            return false;

        return true;
    }

    public void reset()
    {
        lOPIndex = -1;
        nPackIndex = -1;
        fli.reset();
        fi.reset();
        // The child set is emptied but kept, so the name comparator chosen at construction stays
        // in effect.
        filesbyname.clear();
    }

    //-------------------------------
    // 基类复写
    //-------------------------------

    @Override
    public PFSFileInfoInternal clone()
    {
        PFSFileInfoInternal ret;

        try
        {
            // The new instance's fi and child set are then replaced by clones of this object's,
            // while fli receives the location values; any exception leaves the result null.
            ret = new PFSFileInfoInternal( pfs );
            ret.lOPIndex = lOPIndex;
            ret.nPackIndex = nPackIndex;
            ret.fli.copyFrom( fli );
            ret.fi = this.fi.clone();
            ret.filesbyname = this.filesbyname.clone();
        }
        catch( Exception e )
        {
            ret = null;
        }

        return ret;
    }

    @Override
    public boolean copyHalfFrom( HalfCopyable src )
    {
        if( src == null )
        {
            reset();
            return false;
        }
        else
        {
            // The cast requires a PFSFileInfoInternal source. The child set is left untouched: the
            // entry takes the source's numbers, location and file info but keeps its own children.
            PFSFileInfoInternal pracsrc = (PFSFileInfoInternal) src;

            lOPIndex = pracsrc.lOPIndex;
            nPackIndex = pracsrc.nPackIndex;
            // A failed part copy triggers reset, which also clears the numbers already copied, so
            // no mix of old and new values remains.
            if( !fli.copyFrom( pracsrc.fli ))
            {
                reset();
                return false;
            }
            if( !fi.copyFrom( pracsrc.fi ))
            {
                reset();
                return false;
            }

            return true;
        }
    }

    public static class ComparatorByDeepContentCompareIC implements Comparator<PFSFileInfoInternal>
    {

        @Override
        public int compare( PFSFileInfoInternal p1, PFSFileInfoInternal p2 )
        {
            // Order: content by the case-insensitive PFSFileInfo rule, then data-file location,
            // then pack number, then operation number, each later key used only on a tie. Example:
            // equal content and location with packs 2 and 5 gives -1.
            int nCmp = PFSFileInfo.cmpor_by_deepcontentcompareic.compare( p1.fi, p2.fi );
            if( nCmp == 0 )
            {
                nCmp = PFSFileLocationInternal.cmpor.compare( p1.fli,p2.fli );
                if( nCmp == 0 )
                {
                    nCmp = MathEx.sign( p1.nPackIndex - p2.nPackIndex );
                    if( nCmp == 0 )
                    {
                        nCmp = MathEx.sign( p1.lOPIndex - p2.lOPIndex );
                        if( nCmp != 0 )
                            return nCmp;
                    }
                }
            }

            return nCmp;
        }
    }

    public static class ComparatorByDeepContentCompare implements Comparator<PFSFileInfoInternal>
    {

        @Override
        public int compare( PFSFileInfoInternal p1, PFSFileInfoInternal p2 )
        {
            // Same chain as the case-insensitive comparator, but the first key uses the
            // case-sensitive PFSFileInfo content comparison.
            int nCmp = PFSFileInfo.cmpor_by_deepcontentcompare.compare( p1.fi, p2.fi );
            if( nCmp == 0 )
            {
                nCmp = PFSFileLocationInternal.cmpor.compare( p1.fli,p2.fli );
                if( nCmp == 0 )
                {
                    nCmp = MathEx.sign( p1.nPackIndex - p2.nPackIndex );
                    if( nCmp == 0 )
                    {
                        nCmp = MathEx.sign( p1.lOPIndex - p2.lOPIndex );
                        if( nCmp != 0 )
                            return nCmp;
                    }
                }
            }

            return nCmp;
        }
    }

    public static class ComparatorByIndexLocation implements Comparator<PFSFileInfoInternal>
    {

        @Override
        public int compare( PFSFileInfoInternal p1, PFSFileInfoInternal p2 )
        {
            // Only the data-file location counts, so two entries at the same file index and
            // address compare equal whatever their names.
            return PFSFileLocationInternal.cmpor.compare( p1.fli , p2.fli );
        }
    }

    public static class ComparatorByOPIndex implements Comparator<PFSFileInfoInternal>
    {

        @Override
        public int compare( PFSFileInfoInternal p1, PFSFileInfoInternal p2 )
        {
            int ret;
            if( p1.lOPIndex < p2.lOPIndex )
                ret = -1;
            else if( p1.lOPIndex > p2.lOPIndex )
                ret = 1;
            else
                ret = 0;

            return ret;
        }
    }

    public static class ComparatorByNameIC implements Comparator<PFSFileInfoInternal>
    {

        @Override
        public int compare( PFSFileInfoInternal p1, PFSFileInfoInternal p2 )
        {
            // Uses String.compareToIgnoreCase, so names differing only in letter case compare
            // equal.
            return p1.fi.strFileName.compareToIgnoreCase( p2.fi.strFileName );
        }
    }

    public static class ComparatorByName implements Comparator<PFSFileInfoInternal>
    {

        @Override
        public int compare( PFSFileInfoInternal p1, PFSFileInfoInternal p2 )
        {
            return p1.fi.strFileName.compareTo( p2.fi.strFileName );
        }
    }
}
