/*
 * Holds where and when one file's data was written: the data file index and byte offset, the name,
 * an MD5, the write time, the size and two indexes. Two shared comparators sort such records
 * either by write time or by physical position in the data files.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.DataStructure;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Common.Time;

import java.util.Comparator;

public class PFSFileWriteInfo
{
    public static class ComparatorByTime implements Comparator<PFSFileWriteInfo>
    {
        @Override public int compare(PFSFileWriteInfo p1, PFSFileWriteInfo p2)
        {
            return Time.cmpor.compare(p1.tWriteTime, p2.tWriteTime);
        }
    }

    /**
     * Orders by data file index, then by offset, then by name, with a null name sorting after any
     * non-null one; for example (index 1, offset 500) comes before (index 2, offset 0), and with
     * equal index and offset the name "a" comes before a null name.
     */
    public static class ComparatorByLocation implements Comparator<PFSFileWriteInfo> {
        @Override public int compare(PFSFileWriteInfo p1, PFSFileWriteInfo p2)
        {
            if (p1.nDataFileIndex < p2.nDataFileIndex)
            {
                return -1;
            }
            else if (p1.nDataFileIndex > p2.nDataFileIndex)
            {
                return 1;
            }
            else if (p1.lLocation < p2.lLocation)
            {
                return -1;
            }
            else if (p1.lLocation > p2.lLocation)
            {
                return 1;
            }
            else if (p1.strFileName == null && p2.strFileName == null)
            {
                return 0;
            }
            else if (p1.strFileName == null && p2.strFileName != null)
            {
                return 1;
            }
            else if (p1.strFileName != null && p2.strFileName == null)
            {
                return -1;
            }
            else
            {
                return p1.strFileName.compareTo(p2.strFileName);
            }
        }
    }


    /**
     * The comparators keep no state, so these single instances can be shared by every sort.
     */
    public static ComparatorByTime          cmpor_by_time = new ComparatorByTime();
    public static ComparatorByLocation      cmpor_by_location = new ComparatorByLocation();

    public int      nDataFileIndex;
    public long     lLocation;
    public String   strFileName;
    public AlgoMD5  md5;
    public Time     tWriteTime;
    public long     lSize;
    public int      nIndex;
    public int      nPackIndex; // 该信息被合并到第几个打包信息中

    /**
     * Only the write time and MD5 objects are created here; the numeric fields start at 0 and the
     * name starts as null.
     */
    public PFSFileWriteInfo()
    {
        tWriteTime  = new Time();
        md5         = new AlgoMD5();
    }
}
