/*
 * Bundles the write bookkeeping of one PFS: file write infos held in a list and again in a set
 * ordered by location, plus a set of packed locations ordered by their own comparator. reset
 * empties all three in place.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.DataStructure;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;

public class PFSContextWriteInfo
{
    public ArrayListEx<PFSFileWriteInfo>    listWriteInfo;
    public TreeSetEx<PFSFileWriteInfo>      listWriteInfoByLoc;
    public TreeSetEx<PFSPackedLocation>     listPackedLocation;

    public PFS pfs;

    public PFSContextWriteInfo( PFS pfs )
    {
        listWriteInfo = new ArrayListEx<>();
        listWriteInfoByLoc = new TreeSetEx<>( PFSFileWriteInfo.cmpor_by_location );
        listPackedLocation = new TreeSetEx<>( PFSPackedLocation.cmpor );
        this.pfs = pfs;
    }

    public void reset()
    {
        listWriteInfo.clear();
        listWriteInfoByLoc.clear();
        listPackedLocation.clear();
    }
}
