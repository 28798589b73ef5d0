/*
 * Pairs a file location with a pack index and an index. Its comparator orders by nIndex first and
 * then by the location's own compareTo, and nPackIndex plays no part in the ordering.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.DataStructure;

import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileLocation;

import java.util.Comparator;

public class PFSPackedLocation
{
    public static class ContentComparator implements Comparator<PFSPackedLocation>
    {
        @Override public int compare(PFSPackedLocation p1, PFSPackedLocation p2)
        {
            if (p1.nIndex > p2.nIndex)
                return 1;
            else if (p1.nIndex < p2.nIndex)
                return -1;

            return p1.loc.compareTo(p2.loc);
        }
    }

    public static ContentComparator   cmpor = new ContentComparator();

    public PFSFileLocation  loc;
    public int              nPackIndex;
    public int              nIndex;

    /**
     * The location is created here so that the comparator can call compareTo on it without a null
     * check.
     */
    public PFSPackedLocation()
    {
        loc = new PFSFileLocation();
    }
}
