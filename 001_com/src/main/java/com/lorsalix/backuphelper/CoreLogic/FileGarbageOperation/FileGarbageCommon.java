/*
 * Shared definitions for the garbage-file scan and clean work. Work-step and node-category codes
 * exist both as plain int constants and as enums that convert to and from those ints and to
 * display names, with predicates that decide whether a category counts as garbage or may be
 * deleted. BelongApp maps a file or folder path to an entry of a sorted list of app paths by
 * binary search, stepping back one folder at a time until an entry matches. TransPath cuts the
 * storage root off the front of a path. Filters bundles the official list, the user list and a
 * policy, and supports copying and cloning.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation;

import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.Policy;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.SpecialList;

import java.util.Collections;

public class FileGarbageCommon
{
    /**
     * These ints equal the toInteger() values of FG_WORK_TYPE below, so code storing plain ints
     * and code using the enum can be mixed through fromInteger and toInteger; both lists must
     * change together.
     */
    public static final int FG_WORK_TYPE_INVALID    = 0;
    public static final int FG_WORK_TYPE_INITIALIZE = 1;
    public static final int FG_WORK_TYPE_SCAN       = 2;
    public static final int FG_WORK_TYPE_COLLECT    = 3;
    public static final int FG_WORK_TYPE_CLEAN      = 4;
    public static final int FG_WORK_TYPE_DUMP       = 5;
    public static final int FG_WORK_TYPE_COUNT      = 6;

    /**
     * Same numbering as NODE_TYPE below; NODE_TYPE_OFFICIAL_WHITE_LIST is 4, the value of the enum
     * constant WHITE_LIST, and NODE_TYPE_COUNT (26) is the index of the trailing "COUNT" name in
     * NODE_TYPE.STRING.
     */
    public static final int NODE_TYPE_INVALID                                    = 0;
    public static final int NODE_TYPE_OFFICIAL_RESIDUE                           = 1;
    public static final int NODE_TYPE_OFFICIAL_AD                                = 2;
    public static final int NODE_TYPE_OFFICIAL_CACHE                             = 3;
    public static final int NODE_TYPE_OFFICIAL_WHITE_LIST                        = 4;
    public static final int NODE_TYPE_USER_BLACK_LIST                            = 5;
    public static final int NODE_TYPE_USER_WHITE_LIST                            = 6;
    public static final int NODE_TYPE_INSTALLED_APK                              = 7;
    public static final int NODE_TYPE_UNINSTALL_APK                              = 8;
    public static final int NODE_TYPE_UPGRADE_APK                                = 9;
    public static final int NODE_TYPE_POLICY_WHITE_FEATURE                       = 10;
    public static final int NODE_TYPE_POLICY_BLACK_FEATURE                       = 11;
    public static final int NODE_TYPE_POLICY_MAX_COLLECT_FILE_SIZE               = 12;
    public static final int NODE_TYPE_POLICY_MIN_COLLECT_FILE_SIZE               = 13;
    public static final int NODE_TYPE_POLICY_COLLECT_SINGLE_PATH_SAME_EXT_COUNT     = 14;
    public static final int NODE_TYPE_POLICY_COLLECT_SINGLE_PATH_SIMILAR_NAME_COUNT = 15;
    public static final int NODE_TYPE_POLICY_COLLECT_EMPTY_FILE                  = 16;
    public static final int NODE_TYPE_POLICY_COLLECT_EMPTY_PATH                  = 17;
    public static final int NODE_TYPE_POLICY_COLLECT_RANDOM_ID_BIG_NAME          = 18;
    public static final int NODE_TYPE_POLICY_COLLECT_RANDOM_ID_PATH_NAME         = 19;
    public static final int NODE_TYPE_SYSTEM_CACHE                               = 20;
    public static final int NODE_TYPE_PROCESS_MEMORY                             = 21;
    public static final int NODE_TYPE_IMAGE_OPTIMIZE_FORMAT                      = 22;
    public static final int NODE_TYPE_IMAGE_OPTIMIZE_SCREENSHOT                  = 23;
    public static final int NODE_TYPE_IMAGE_SMART_COMPRESS                       = 24;
    public static final int NODE_TYPE_IMAGE_THUMBNAIL                            = 25;
    public static final int NODE_TYPE_COUNT                                      = 26;

    public static final int SPECIALLIST_FORMAT_CHANGE_APP_VER   = 33554691;

    /**
     * 扫描类型
     */
    public enum SCAN_TYPE
    {
        /**
         * No numbers are attached here, so the ordinal (INVALID 0 to COUNT 4) is the only numeric
         * form, and COUNT's ordinal equals the number of entries before it.
         */
        INVALID,        // 无效值
        QUICK,          // 快速扫描
        DEEP,           // 深度扫描
        AUTO,           // 自动扫描（由软件判断）
        COUNT,          // 扫描类型个数
    }


    /**
     * 单项清理节点类型定义
     */
    public enum NODE_TYPE
    {
        /**
         * Each number is both the toInteger() value and the index of the display name in STRING,
         * so a new constant needs the next number, a fromInteger case and its name at that same
         * position in STRING, with COUNT moved up by one.
         */
        INVALID(0),
        OFFICIAL_RESIDUE(1),
        OFFICIAL_AD(2),
        OFFICIAL_CACHE(3),
        WHITE_LIST(4),
        USER_BLACK_LIST(5),
        USER_WHITE_LIST(6),
        INSTALLED_APK(7),
        UNINSTALL_APK(8),
        UPGRADE_APK(9),
        POLICY_WHITE_FEATURE(10),             // 基本策略，白名单特征
        POLICY_BLACK_FEATURE(11),             // 基本策略，黑名单特征
        POLICY_MAX_COLLECT_FILE_SIZE(12),     // 策略收集文件大小上限
        POLICY_MIN_COLLECT_FILE_SIZE(13),     // 策略收集文件大小下限
        POLICY_COLLECT_SINGLE_PATH_SAME_EXT_COUNT(14),      // 策略单一路径下相同扩展名文件数量
        POLICY_COLLECT_SINGLE_PATH_SIMILAR_NAME_COUNT(15),  // 策略单一路径下文件名相似个数
        POLICY_COLLECT_EMPTY_FILE(16),        // 策略空文件
        POLICY_COLLECT_EMPTY_PATH(17),        // 策略空路径
        POLICY_COLLECT_RANDOM_ID_BIG_NAME(18),          // 策略长短ID数字文件夹名
        POLICY_COLLECT_RANDOM_ID_PATH_NAME(19),         // 策略路径名含有长短ID
        SYSTEM_CACHE(20),
        PROCESS_MEMORY(21),                   // 进程内存
        IMAGE_OPTIMIZE_FORMAT(22),            // 图片格式优化
        IMAGE_OPTIMIZE_SCREENSHOT(23),        // 截屏优化
        IMAGE_SMART_COMPRESS(24),             // 智能压缩优化
        IMAGE_THUMBNAIL(25),                  // 缩略图优化
        COUNT(26);

        private int m_nValue = 0;

        private NODE_TYPE(int nValue)
        {
            m_nValue = nValue;
        }

        public int toInteger()
        {
            return m_nValue;
        }

        /**
         * Maps 0 to 25 to their constants; COUNT's value 26, negatives and every other number fall
         * to the default and yield INVALID, so fromInteger(COUNT.toInteger()) is INVALID rather
         * than COUNT.
         */
        public static NODE_TYPE fromInteger(int nValue)
        {
            NODE_TYPE type = INVALID;
            switch (nValue)
            {
                case 0:
                {
                    type = INVALID;
                }
                break;
                case 1:
                {
                    type = OFFICIAL_RESIDUE;
                }
                break;
                case 2:
                {
                    type = OFFICIAL_AD;
                }
                break;
                case 3:
                {
                    type = OFFICIAL_CACHE;
                }
                break;
                case 4:
                {
                    type = WHITE_LIST;
                }
                break;
                case 5:
                {
                    type = USER_BLACK_LIST;
                }
                break;
                case 6:
                {
                    type = USER_WHITE_LIST;
                }
                break;
                case 7:
                {
                    type = INSTALLED_APK;
                }
                break;
                case 8:
                {
                    type = UNINSTALL_APK;
                }
                break;
                case 9:
                {
                    type = UPGRADE_APK;
                }
                break;
                case 10:
                {
                    type = POLICY_WHITE_FEATURE;
                }
                break;
                case 11:
                {
                    type = POLICY_BLACK_FEATURE;
                }
                break;
                case 12:
                {
                    type = POLICY_MAX_COLLECT_FILE_SIZE;
                }
                break;
                case 13:
                {
                    type = POLICY_MIN_COLLECT_FILE_SIZE;
                }
                break;
                case 14:
                {
                    type = POLICY_COLLECT_SINGLE_PATH_SAME_EXT_COUNT;
                }
                break;
                case 15:
                {
                    type = POLICY_COLLECT_SINGLE_PATH_SIMILAR_NAME_COUNT;
                }
                break;
                case 16:
                {
                    type = POLICY_COLLECT_EMPTY_FILE;
                }
                break;
                case 17:
                {
                    type = POLICY_COLLECT_EMPTY_PATH;
                }
                break;
                case 18:
                {
                    type = POLICY_COLLECT_RANDOM_ID_BIG_NAME;
                }
                break;
                case 19:
                {
                    type = POLICY_COLLECT_RANDOM_ID_PATH_NAME;
                }
                break;
                case 20:
                {
                    type = SYSTEM_CACHE;
                }
                break;
                case 21:
                {
                    type = PROCESS_MEMORY;
                }
                break;
                case 22:
                {
                    type = IMAGE_OPTIMIZE_FORMAT;
                }
                break;
                case 23:
                {
                    type = IMAGE_OPTIMIZE_SCREENSHOT;
                }
                break;
                case 24:
                {
                    type = IMAGE_SMART_COMPRESS;
                }
                break;
                case 25:
                {
                    type = IMAGE_THUMBNAIL;
                }
                break;
                default:
                {
                    type = INVALID;
                }
            }
            return type;
        }

        @Override
        public String toString()
        {
            // The name is read from the table by value, so WHITE_LIST prints as
            // "OFFICIAL_WHITE_LIST" and differs from name(), while COUNT prints as "COUNT".
            return STRING[m_nValue];
        }

        /**
         * Null gives null and unmatched text gives INVALID. The loop stops before index 26, so
         * "COUNT" also gives INVALID. Only the STRING spelling matches, compared case-sensitively:
         * "OFFICIAL_WHITE_LIST" yields WHITE_LIST, while "WHITE_LIST" yields INVALID.
         */
        public static NODE_TYPE fromString(String strValue)
        {
            if(strValue == null)
            {
                return null;
            }
            for(int n = 0;n < COUNT.m_nValue;++n)
            {
                if(STRING[n].equals(strValue))
                {
                    return fromInteger(n);
                }
            }
            return INVALID;
        }

        /**
         * Everything except INVALID and the three white-list kinds counts as garbage, COUNT
         * included; a null argument also returns true, since it equals none of the four.
         */
        public static boolean IsGarbage(NODE_TYPE eType)
        {
            if(eType == INVALID
                    || eType == WHITE_LIST
                    || eType == POLICY_WHITE_FEATURE
                    || eType == USER_WHITE_LIST)
            {
                return false;
            }
            return true;
        }

        /**
         * Int form of the same test; any number outside 0 to 25, such as 99 or -1, is not one of
         * the four excluded values and so returns true.
         */
        public static boolean IsGarbage(int nTypeValue)
        {
            if(nTypeValue == INVALID.toInteger()
                    || nTypeValue == WHITE_LIST.toInteger()
                    || nTypeValue == POLICY_WHITE_FEATURE.toInteger()
                    || nTypeValue == USER_WHITE_LIST.toInteger())
            {
                return false;
            }
            return true;
        }
        /**
         * Stricter than IsGarbage: it also rejects SYSTEM_CACHE, PROCESS_MEMORY and the image
         * kinds other than IMAGE_THUMBNAIL, so 25 returns true while 24 returns false;
         * out-of-range numbers return true.
         */
        public static boolean Deleteable(int nTypeValue)
        {
            if(nTypeValue == NODE_TYPE.INVALID.toInteger()
                    || nTypeValue == NODE_TYPE.WHITE_LIST.toInteger()
                    || nTypeValue == NODE_TYPE.POLICY_WHITE_FEATURE.toInteger()
                    || nTypeValue == NODE_TYPE.USER_WHITE_LIST.toInteger()
                    || nTypeValue == NODE_TYPE.SYSTEM_CACHE.toInteger()
                    || nTypeValue == NODE_TYPE.PROCESS_MEMORY.toInteger()
                    || nTypeValue == NODE_TYPE.IMAGE_OPTIMIZE_FORMAT.toInteger()
                    || nTypeValue == NODE_TYPE.IMAGE_OPTIMIZE_SCREENSHOT.toInteger()
                    || nTypeValue == NODE_TYPE.IMAGE_SMART_COMPRESS.toInteger())
            {
                return false;
            }
            return true;
        }

        /**
         * Indexed by m_nValue in toString and fromString, so position n must hold the name for
         * value n, and the array needs COUNT.m_nValue + 1 entries for COUNT.toString() to stay in
         * bounds.
         */
        public static final String[] STRING = new String[]
        {
            "INVALID",
            "OFFICIAL_RESIDUE",
            "OFFICIAL_AD",
            "OFFICIAL_CACHE",
            "OFFICIAL_WHITE_LIST",
            "USER_BLACK_LIST",
            "USER_WHITE_LIST",
            "INSTALLED_APK",
            "UNINSTALL_APK",
            "UPGRADE_APK",
            "POLICY_WHITE_FEATURE",
            "POLICY_BLACK_FEATURE",
            "POLICY_MAX_COLLECT_FILE_SIZE",
            "POLICY_MIN_COLLECT_FILE_SIZE",
            "POLICY_COLLECT_SINGLE_PATH_SAME_EXT_COUNT",
            "POLICY_COLLECT_SINGLE_PATH_SIMILAR_NAME_COUNT",
            "POLICY_COLLECT_EMPTY_FILE",
            "POLICY_COLLECT_EMPTY_PATH",
            "POLICY_COLLECT_RANDOM_ID_BIG_NAME",
            "POLICY_COLLECT_RANDOM_ID_PATH_NAME",
            "SYSTEM_CACHE",
            "PROCESS_MEMORY",
            "IMAGE_OPTIMIZE_FORMAT",
            "IMAGE_OPTIMIZE_SCREENSHOT",
            "IMAGE_SMART_COMPRESS",         // 智能压缩优化
            "IMAGE_THUMBNAIL",
            "COUNT"
        };
    };

    /**
     * Same layout as NODE_TYPE: each number is the toInteger() value, the STRING index and the
     * matching FG_WORK_TYPE_* int above.
     */
    public enum FG_WORK_TYPE
    {
        INVALID(0),
        INITIALIZE(1),
        SCAN(2),
        COLLECT(3),
        CLEAN(4),
        DUMP(5),
        COUNT(6),
        ;

        private int m_nValue = 0;
        private FG_WORK_TYPE(int nValue)
        {
            m_nValue = nValue;
        }
        public int toInteger()
        {
            return m_nValue;
        }
        /**
         * Values 0 to 5 map directly; 6 (COUNT) and any other number become INVALID.
         */
        public static FG_WORK_TYPE fromInteger(int nValue)
        {
            FG_WORK_TYPE type = INVALID;
            switch (nValue) {
                case 0: {
                    type = INVALID;
                }
                break;
                case 1: {
                    type = INITIALIZE;
                }
                break;
                case 2: {
                    type = SCAN;
                }
                break;
                case 3: {
                    type = COLLECT;
                }
                break;
                case 4: {
                    type = CLEAN;
                }
                break;
                case 5: {
                    type = DUMP;
                }
                break;
                default: {
                    type = INVALID;
                }
            }
            return type;
        }
        public String toString()
        {
            return STRING[m_nValue];
        }
        /**
         * Null gives null; names are compared exactly for indexes 0 to 5 only, so "COUNT" or an
         * unknown name gives INVALID.
         */
        public static FG_WORK_TYPE fromString(String strValue)
        {
            if(strValue == null)
            {
                return null;
            }
            for(int n = 0;n < COUNT.m_nValue;++n)
            {
                if(STRING[n].equals(strValue))
                {
                    return fromInteger(n);
                }
            }
            return INVALID;
        }
        public static final String[] STRING = new String[]{
                "INVALID",
                "INITIALIZE",
                "SCAN",
                "COLLECT",
                "CLEAN",
                "DUMP",
                "COUNT",
        };
    }

    public interface ProgressCallBack
    {
        void CurrentWorkItemName(String strWorkItemName);                   // 当前工作项名称
        void ForwardGarbageSize(int nGarbageType, long lGarbageSize);       // 递增当前工作项累计垃圾文件大小
        void ForwardGarbageCount(int nFileGarbageCount);                    // 递增当前工作项累计垃圾文件个数
    }

    /**
     * Paths under the storage root plus its separator come back relative, and other paths come
     * back unchanged. The cut at SDCARD_PATH_LENGTH + 1 removes exactly the tested prefix only
     * while that constant equals the length of SDCARD_PATH and FOLDER_FLAG is one character. A
     * null path throws NullPointerException at startsWith.
     */
    public static String TransPath(String strPath)
    {
        String strPathSDCard = Common.SDCARD_PATH + Common.FOLDER_FLAG;
        if(strPath.startsWith(strPathSDCard))
        {
            return strPath.substring(Common.SDCARD_PATH_LENGTH + 1);
        }
        return strPath;
    }
    /**
     * Each *_LENGTH constant is the character count of the string beside it (1 for "|", 2 for
     * "/|"), so substring arithmetic can use it directly.
     */
    public static final String REGULAR_FLAG = "|";
    public static final int REGULAR_FLAG_LENGTH = 1;
    public static final String REGULAR_FOLDER_FLAG = "/|";
    public static final int REGULAR_FOLDER_FLAG_LENGTH = 2;
    /**
     * 查找路径所属的应用，逐级回退父路径进行匹配
     * @param listAppPath 已排序的应用路径列表，用于二分查找
     * @param strSrcPathFileName 源路径或路径文件名，支持以"/"结尾的路径
     * @return 找到时返回列表索引值，否则返回-1
     */
    public static int BelongApp(ArrayListEx<SpecialList.PathRecord> listAppPath, String strSrcPathFileName)
    {
        // Lowercasing once makes the search key and the prefix test below compare in lower case; a
        // null argument throws here.
        String strPathFileName = strSrcPathFileName.toLowerCase();
        // One probe record is reused for every search, and only its strPath changes each round.
        SpecialList.PathRecord finderForPR = new SpecialList.PathRecord();
        int nIndex = -1;
        while (true)
        {
            finderForPR.strPath = strPathFileName;
            // Collections.binarySearch requires listAppPath to be sorted by this same comparator;
            // on a miss it returns a negative code, which GetInsertIndex turns back into an
            // insertion point.
            nIndex = Collections.binarySearch(listAppPath, finderForPR, SpecialList.s_cmpPathRecordI);
            if(nIndex >= 0)
            {
                return nIndex;
            }
            nIndex = Common.GetInsertIndex(nIndex);     // 插入索引：==0时为最小；== listAppPath.size()表示为大于等于最大值
            // Insertion point 0 means the key sorts before every entry, so no entry can precede it
            // and the search ends with -1.
            if(nIndex == 0)
            {
                return -1;
            }
            // 前一项的路径是当前路径的前缀时，当前路径属于该应用
            String strAppPath = listAppPath.get(nIndex - 1).strPath.toLowerCase();
            if(strPathFileName.startsWith(strAppPath))
            {
                nIndex -= 1;
                return nIndex;
            }
            // 回退一级
            int nEndIndex = strPathFileName.length() - 1;
            if(strPathFileName.endsWith(Common.FOLDER_FLAG))
            {
                --nEndIndex;
            }
            int nFlagLastIndexOf = strPathFileName.lastIndexOf("/", nEndIndex);
            // No earlier "/" means the top level was already tried: for "a/" the end index becomes
            // 0, lastIndexOf returns -1 and the loop ends with -1.
            if(nFlagLastIndexOf < 0)
            {
                break;
            }
            strPathFileName = strPathFileName.substring(0, nFlagLastIndexOf + 1);
        }
        return -1;
    }


    /**
     * Copies never take the source's member references directly; each non-null member is obtained
     * through that member's clone() or copyFrom().
     */
    public static class Filters implements Cloneable, Copyable
    {
        public SpecialList slOfficial;
        public SpecialList slUser;
        public Policy policy;

        public Filters()
        {

        }
        /**
         * Returns false only for a null source. Otherwise it returns true whatever the members'
         * copyFrom calls report, and a source that is not a Filters throws ClassCastException at
         * the cast.
         */
        @Override
        public boolean copyFrom(Copyable src) {
            if (src == null) {
                return false;
            }
            Filters srcInfo = (Filters)src;

            // do/while(false) allows a break-based exit. A null source member clears ours, a
            // missing member of ours is created by clone(), and only when both exist is our object
            // updated in place, so other holders of our member see the new contents. The two
            // blocks below repeat this for slUser and policy.
            do
            {
                if (srcInfo.slOfficial == null) {
                    slOfficial = null;
                    break;
                }
                if (slOfficial == null) {
                    slOfficial = srcInfo.slOfficial.clone();
                    break;
                }
                slOfficial.copyFrom(srcInfo.slOfficial);
            } while (false);

            do
            {
                if (srcInfo.slUser == null) {
                    slUser = null;
                    break;
                }
                if (slUser == null) {
                    slUser = srcInfo.slUser.clone();
                    break;
                }
                slUser.copyFrom(srcInfo.slUser);
            } while (false);


            do
            {
                if (srcInfo.policy == null) {
                    policy = null;
                    break;
                }
                if (policy == null) {
                    policy = srcInfo.policy.clone();
                    break;
                }
                policy.copyFrom(srcInfo.policy);
            } while (false);

            return true;
        }

        /**
         * Builds an empty Filters and fills it through copyFrom, so every non-null member of the
         * copy comes from that member's clone(); super.clone() is never called, so Cloneable's
         * field-by-field copy plays no part.
         */
        @Override
        public Filters clone() {
            Filters temp = new Filters();
            temp.copyFrom(this);
            return temp;
        }
    }
}
