/*
 * Holds the fields that every backed-up file record shares: its path in the backup store, size,
 * MD5 and the share flag. The app and music records extend it. copyFrom copies these fields, and
 * clone builds a fresh instance through copyFrom. The nested BinFile and XMLFile classes hold the
 * version thresholds that subclass loaders compare with a file's version code. Two stateless
 * comparators sort records either by path or by MD5 and then path.
 */
package com.lorsalix.backuphelper.Common.BackupInfo.Detail;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Common.Copyable;

import java.util.Comparator;

//
// 所有详细文件信息的基类
//
public class BaseDetailInfo implements Cloneable, Copyable
{
    public String                       strRemotePathFileName;  ///< 文件在备份库中的路径及文件名
    public boolean                      bShareStorage;          ///< 是否是云盘共享上传
    public long                         lFileSize;              ///< 文件大小
    /**
     * Null means the MD5 is unknown, and both comparators that look at it sort a null MD5 first.
     */
    public AlgoMD5                      md5;                    ///< 文件的MD5信息

    /**
     * Shared instances are enough here, because neither comparator keeps any state.
     */
    public static BaseDetailInfoComparatorByFileName        s_CmpByFileName        = new BaseDetailInfoComparatorByFileName();
    public static BaseDetailInfoComparatorByMD5AndFileName  s_CmpByMD5AndFileName  = new BaseDetailInfoComparatorByMD5AndFileName();


    /**
     * bShareStorage is not set here, so it keeps Java's default of false.
     */
    public BaseDetailInfo()
    {
        strRemotePathFileName = null;
        lFileSize             = 0;
        md5                   = null;
    }

    /**
     * Version thresholds for the binary form. A loader reads a field only when the file's version
     * is at least the constant that added it, and VERSION_CODE equals the newest threshold.
     */
    static public class BinFile
    {
        public static final int                 VERSION_CODE_BASE                   = 1;
        public static final int                 VERSION_CODE_ADD_APP_DETAIL         = 2;
        public static final int                 VERSION_CODE_SHARE_STORAGE          = 4;
        public static final int                 VERSION_CODE                        = VERSION_CODE_SHARE_STORAGE;
    }

    /**
     * Version thresholds for the XML form, numbered apart from BinFile. Both use 4 for the share
     * flag, but XML alone has the icon threshold at 3.
     */
    static public class XMLFile
    {
        public static final int                 VERSION_CODE_BASE                   = 2;
        public static final int                 VERSION_CODE_ADD_APP_ICON           = 3;
        public static final int                 VERSION_CODE_SHARE_STORAGE          = 4;
        public static final int                 VERSION_CODE                        = VERSION_CODE_SHARE_STORAGE;
    }


    //
    //                      复制方法组
    //
    //----------------------------------------------------
    @Override
    public boolean copyFrom( Copyable _parent )
    {
        // Throws ClassCastException when given anything other than a BaseDetailInfo.
        BaseDetailInfo parent = (BaseDetailInfo)_parent;

        strRemotePathFileName = parent.strRemotePathFileName;
        lFileSize             = parent.lFileSize;
        // An existing md5 object is overwritten in place through copyFrom, so anything else
        // holding that object sees the new value. Otherwise the parent's MD5 is cloned, so the two
        // records never share one.
        if( parent.md5 == null )
            md5 = null;
        else if( md5 != null )
            md5.copyFrom( parent.md5 );
        else
            md5 = parent.md5.clone();
        bShareStorage         = parent.bShareStorage;

        return true;
    }

    @Override
    public BaseDetailInfo clone()
    {
        BaseDetailInfo temp = new BaseDetailInfo();
        temp.copyFrom( this );
        return temp;
    }
    //----------------------------------------------------


    public static class BaseDetailInfoComparatorByMD5AndFileName implements Comparator<BaseDetailInfo>
    {
        @Override
        public int compare( BaseDetailInfo elem1, BaseDetailInfo elem2 )
        {
            // The order is: null elements first, then a null MD5 first, then AlgoMD5.compareTo.
            // Ties are broken by path, with a null path first and String.compareTo otherwise.
            int nResult = 0;

            if( elem1 != null || elem2 != null )
            {
                if( elem1 == null && elem2 != null )
                    return -1;
                if( elem1 != null && elem2 == null )
                    return 1;
                if( elem1.md5 == null && elem2.md5 != null )
                    return -1;
                if( elem1.md5 != null && elem2.md5 == null )
                    return 1;

                // Two null MD5s count as equal, which leaves the decision to the path.
                nResult = ( elem1.md5 == null && elem2.md5 == null ? 0 : elem1.md5.compareTo(elem2.md5) );
                // MD5相同时再按文件名比较
                if( nResult == 0 )
                {
                    if( elem1.strRemotePathFileName == null && elem2.strRemotePathFileName == null )
                        return 0;
                    if( elem1.strRemotePathFileName != null && elem2.strRemotePathFileName == null )
                        return 1;
                    if( elem1.strRemotePathFileName == null && elem2.strRemotePathFileName != null )
                        return -1;
                    nResult = elem1.strRemotePathFileName.compareTo( elem2.strRemotePathFileName );
                }
            }
            return nResult;
        }
    }


    /**
     * Uses the same null-first rules as the package-name comparator, applied to
     * strRemotePathFileName. Two null elements or two null paths compare equal.
     */
    public static class  BaseDetailInfoComparatorByFileName implements Comparator<BaseDetailInfo>
    {
        @Override
        public int compare( BaseDetailInfo elem1, BaseDetailInfo elem2 )
        {
            if( elem1 != null || elem2 != null )
            {
                if( elem1 == null && elem2 != null )
                    return -1;
                if( elem1 != null && elem2 == null )
                    return 1;
                if( elem1.strRemotePathFileName != null || elem2.strRemotePathFileName != null )
                {
                    if( elem1.strRemotePathFileName == null && elem2.strRemotePathFileName != null )
                        return -1;
                    if( elem1.strRemotePathFileName != null && elem2.strRemotePathFileName == null )
                        return 1;
                    return elem1.strRemotePathFileName.compareTo( elem2.strRemotePathFileName );
                }
            }
            return 0;
        }
    }
}
