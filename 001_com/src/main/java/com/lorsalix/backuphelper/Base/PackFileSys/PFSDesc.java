/*
 * Holds the configuration for a PFS instance. This covers the root and cache paths, the names of
 * the index, MD5, data-info and write-info files, the data-file prefix and extension, two size
 * limits, a METHOD value, two Address values, a cache count and a TimeGetter. reset fills in
 * defaults but leaves method INVALID, so isValid stays false until a caller chooses a METHOD.
 * isValid also ties the two size limits to the header sizes that PFS reports. clone copies every
 * setting into a new instance.
 */
package com.lorsalix.backuphelper.Base.PackFileSys;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Address;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Time;

public class PFSDesc implements Cloneable
{
    //---------------------------------------------------------------------------------------------
    //
    // METHOD - 压缩算法
    //
    //---------------------------------------------------------------------------------------------
    public enum METHOD
    {
        INVALID,
        LOCAL,
        SERVER,
        PC,
        CLOUD;

        /**
         * Matches only the exact upper-case names through compareTo; any other text, including
         * lower-case "local", gives INVALID, and a null argument throws NullPointerException.
         */
        public static METHOD fromString(String str)
        {
            METHOD m = INVALID;
            if (str.compareTo("LOCAL") == 0) {
                m = LOCAL;
            } else if (str.compareTo("SERVER") == 0) {
                m = SERVER;
            } else if (str.compareTo("PC") == 0) {
                m = PC;
            } else if (str.compareTo("CLOUD") == 0) {
                m = CLOUD;
            }
            return m;
        }

        /**
         * Inverse of fromString for the four named constants; INVALID falls to the default branch
         * and returns null, so toString() on INVALID is null as well.
         */
        public static String toString(METHOD p)
        {
            String ret = null;
            switch (p) {
                case LOCAL:
                    ret = "LOCAL";
                    break;
                case SERVER:
                    ret = "SERVER";
                    break;
                case PC:
                    ret = "PC";
                    break;
                case CLOUD:
                    ret = "CLOUD";
                    break;
                default:
                    break;
            }

            return ret;
        }

        @Override
        public String toString()
        {
            return toString(this);
        }

        /**
         * Maps ints 0 to 4 back to constants in the same numbering getValue produces; any other
         * value reaches the assertion and still returns INVALID, e.g. getEnum(7) gives INVALID.
         */
        public static METHOD getEnum(int nValue)
        {
            METHOD enu;
            switch (nValue) {
                case 0:
                    enu = INVALID;
                    break;
                case 1:
                    enu = LOCAL;
                    break;
                case 2:
                    enu = SERVER;
                    break;
                case 3:
                    enu = PC;
                    break;
                case 4:
                    enu = CLOUD;
                    break;
                default:
                    Assert.AST(false);
                    enu = INVALID;
                    break;
            }
            return enu;
        }

        public static int getValue(METHOD enu)
        {
            return enu.getValue();
        }

        /**
         * The numbers are fixed by this switch rather than by ordinal(), though they match
         * declaration order: INVALID 0, LOCAL 1, SERVER 2, PC 3, CLOUD 4. Renumbering here breaks
         * the round trip through getEnum. The default branch runs only if a constant is added
         * without a case.
         */
        public int getValue()
        {
            int nValue = 0;

            switch (this) {
                case LOCAL:
                    nValue = 1;
                    break;
                case SERVER:
                    nValue = 2;
                    break;
                case PC:
                    nValue = 3;
                    break;
                case CLOUD:
                    nValue = 4;
                    break;
                case INVALID:
                    nValue = 0;
                    break;
                default:
                    Assert.AST(false);
                    nValue = -1;
                    break;
            }

            return nValue;
        }
    }

    //---------------------------------------------------------------------------------------------
    //
    // TimeGetter - 时间获取接口
    //
    //---------------------------------------------------------------------------------------------
    public interface TimeGetter
    {
        //-----------------------------------------------------------------------------------------
        //
        // getTime - 获取UTC时间
        //
        // 返回值
        //   Time      UTC时间，如果失败，返回一个无效的时间
        //
        //-----------------------------------------------------------------------------------------
        Time getTime();
    }

    // 用户对象
    public Object           userobj;
    // 多线程环境（该设置关闭之后PFS本身不再会产生多线程，但使用者的多线程环境不会有影响）
    public boolean          bMultiThread;
    // 根路径
    public String           strRootPath = new String();
    // 缓存路径
    public String           strCachePath = new String();
    // 文件名对大小写不敏感
    public boolean          bIgnoreCase;
    // Index文件名
    public String           strIndexFileName = new String();
    // Md5文件名
    public String           strMD5FileName = new String();
    // 数据信息文件名
    public String           strDataInfoFileName = new String();
    // 写信息文件名
    public String           strWriteInfoFileName = new String();
    // 数据文件扩展名
    public String           strDataFileExt = new String();
    // 指定数据文件前缀
    public String           strDataFilePrefix = new String();
    // 数据文件最大尺寸（Byte）
    public long             lMaxDataFileSize;
    // 用户文件最大尺寸（Byte）
    public long             lMaxUserFileSize;
    // 压缩方法
    public METHOD           method;
    // 用于识别MASTER的地址
    public Address          selfaddr = new Address();
    // 用于控制客户端的服务器地址
    public Address          serveraddr = new Address();
    // 最大缓存数量
    public int              nMaxCachedASFileCount;
    // 时间获取接口
    public TimeGetter       timeGetter;

    //---------------------------------------------------------------------------------------------
    //
    // isValid - 数据是否有效
    //
    // 返回值
    //     bool     有效返回true，否则false
    //
    //---------------------------------------------------------------------------------------------
    public boolean isValid()
    {
        // Every condition must hold. Besides non-empty names and positive limits, the largest user
        // file plus PFS's file header, chunk head and chunk tail sizes must fit in one data file.
        // The reset defaults give 1073741824 bytes per data file against 1027604480 per user file,
        // leaving 46137344 bytes for those three sizes. A null selfaddr or serveraddr fails, an
        // nMaxCachedASFileCount of 0 passes, and strCachePath and timeGetter are not checked.
        return  !AlgoString.isEmpty(strRootPath) &&
                AlgoPath.isValidPath(strRootPath) &&
                AlgoPath.isValidFile(strIndexFileName) &&
                AlgoPath.isValidFile(strMD5FileName) &&
                AlgoPath.isValidFile(strDataInfoFileName) &&
                AlgoPath.isValidFile(strWriteInfoFileName) &&
                !AlgoString.isEmpty(strDataFileExt) &&
                !AlgoString.isEmpty(strDataFilePrefix) &&
                lMaxDataFileSize > 0 &&
                lMaxUserFileSize > 0 &&
                (lMaxUserFileSize + PFS.getFileHeaderSize() + PFS.getFileChunkHeadSize() + PFS.getFileChunkTailSize()) <= lMaxDataFileSize &&
                method != METHOD.INVALID &&
                selfaddr != null &&
                serveraddr != null &&
                nMaxCachedASFileCount >= 0;
    }

    //---------------------------------------------------------------------------------------------
    //
    // reset - 重置数据
    //
    //---------------------------------------------------------------------------------------------
    public void reset()
    {
        // After reset, multithreading is on, both paths are "./", names are case-sensitive, the
        // file names are fixed defaults and method is INVALID, so a freshly reset descriptor fails
        // isValid until method is set.
        userobj                 = null;
        bMultiThread            = true;
        strRootPath             = "./";
        strCachePath            = "./";
        bIgnoreCase             = false;
        strIndexFileName        = "pfs.index";
        strMD5FileName          = "file.fmd5";
        strDataInfoFileName     = "datainfo.dinfo";
        strWriteInfoFileName    = "writeinfo.winfo";
        strDataFileExt          = "data";
        strDataFilePrefix       = "package_";
        // 1024 * 1024 * 1024 = 1073741824 bytes; this int product stays below Integer.MAX_VALUE
        // before it widens to long.
        lMaxDataFileSize        = 1024 * 1024 * 1024;
        // 1073741824 - 46137344 = 1027604480 bytes, which keeps 44 MiB below the data-file limit
        // for the sizes that isValid adds.
        lMaxUserFileSize        = 1024 * 1024 * 1024 - 44 * 1024 * 1024;
        method                  = METHOD.INVALID;
        // The Address objects are reset in place rather than replaced, so a caller still holding
        // selfaddr or serveraddr sees the reset values.
        selfaddr.reset();
        serveraddr.reset();
        nMaxCachedASFileCount   = 10;
        timeGetter              = null;
    }

    //---------------------------------------------------------------------------------------------
    //
    // clone - 复制自身
    //
    // 返回值
    //    PFSDesc    复制成功时，将得到的PFSDesc实例，否则null
    //
    //---------------------------------------------------------------------------------------------
    public PFSDesc clone()
    {
        // Copies field by field into a new instance instead of calling Object.clone. The strings
        // and the METHOD constant are immutable, while userobj and timeGetter are shared
        // references with the original. Any exception while copying yields null, so callers must
        // check the result.
        PFSDesc    ret = null;

        try
        {
            ret                         = new PFSDesc();
            ret.userobj                 = userobj;
            ret.bMultiThread            = bMultiThread;
            ret.strRootPath             = strRootPath;
            ret.strCachePath            = strCachePath;
            ret.bIgnoreCase             = bIgnoreCase;
            ret.strIndexFileName        = strIndexFileName;
            ret.strMD5FileName          = strMD5FileName;
            ret.strDataInfoFileName     = strDataInfoFileName;
            ret.strWriteInfoFileName    = strWriteInfoFileName;
            ret.strDataFileExt          = strDataFileExt;
            ret.strDataFilePrefix       = strDataFilePrefix;
            ret.lMaxDataFileSize        = lMaxDataFileSize;
            ret.lMaxUserFileSize        = lMaxUserFileSize;
            ret.method                  = method;
            // The Address objects are copied, so reset() on either one leaves the other as it is.
            ret.selfaddr                = selfaddr.clone();
            ret.serveraddr              = serveraddr.clone();
            ret.nMaxCachedASFileCount   = nMaxCachedASFileCount;
            ret.timeGetter              = timeGetter;
        }
        catch (Exception e)
        {
            ret = null;
        }

        return ret;
    };


}
