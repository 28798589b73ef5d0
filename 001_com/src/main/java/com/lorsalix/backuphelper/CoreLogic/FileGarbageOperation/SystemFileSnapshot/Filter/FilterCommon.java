/*
 * Defines the filter node types that label cleanup rules, in two parallel forms. The NODE_TYPE
 * enum converts between each type, a fixed integer code and a display string. A matching set of
 * plain int constants uses the same codes. The file also holds Filters, which bundles official and
 * user black and white lists with a policy and reuses existing member objects when copying.
 * TransPath rewrites paths under the SD card root into a form prefixed with ':SDCARD:'.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter;

import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Common.Common;

public class FilterCommon
{
    /**
     * Each constant carries an explicit code and code 10 is skipped, so from POLICY_BLACK_LIST on
     * the codes differ from ordinal(). Conversions should go through toInteger and fromInteger,
     * not through ordinal or values()[].
     */
    static public enum NODE_TYPE
    {
        INVALID                                 (0),
        OFFICIAL_RESIDUE                        (1),
        OFFICIAL_AD                             (2),
        OFFICIAL_CACHE                          (3),
        WHITE_LIST                              (4),
        USER_BLACK_LIST                         (5),
        USER_WHITE_LIST                         (6),
        INSTALLED_APK                           (7),
        POLICY_WHITE_LIST                       (8),
        POLICY_WHITE_FEATURE                    (9),
        POLICY_BLACK_LIST                       (11),
        POLICY_BLACK_FEATURE                    (12),
        POLICY_MAX_COLLECT_FILE_SIZE            (13),
        POLICY_MIN_COLLECT_FILE_SIZE            (14),
        POLICY_COLLECT_SINGLE_PATH_SAME_EXT_COUNT       (15),
        POLICY_COLLECT_SINGLE_PATH_SIMILAR_NAME_COUNT   (16),
        POLICY_COLLECT_EMPTY_FILE                       (17),
        POLICY_COLLECT_EMPTY_PATH                       (18),
        POLICY_COLLECT_RANDOM_ID_BIG_NAME               (19),
        POLICY_COLLECT_RANDOM_ID_PATH_NAME              (20),
        /**
         * COUNT is a bound, not a real type: fromString loops below its code, and fromInteger maps
         * 21 to INVALID rather than to COUNT.
         */
        COUNT                                           (21);


        public int toInteger()
        {
            return m_nValue;
        }

        /**
         * Unknown codes, including the gap at 10 and COUNT's own 21, fall to INVALID, so
         * COUNT.toInteger() does not round-trip back to COUNT.
         */
        public static NODE_TYPE fromInteger(int nValue)
        {
            switch (nValue) {
                case 0:
                    return INVALID;
                case 1:
                    return OFFICIAL_RESIDUE;
                case 2:
                    return OFFICIAL_AD;
                case 3:
                    return OFFICIAL_CACHE;
                case 4:
                    return WHITE_LIST;
                case 5:
                    return USER_BLACK_LIST;
                case 6:
                    return USER_WHITE_LIST;
                case 7:
                    return INSTALLED_APK;
                case 8:
                    return POLICY_WHITE_LIST;
                case 9:
                    return POLICY_WHITE_FEATURE;
                case 11:
                    return POLICY_BLACK_LIST;
                case 12:
                    return POLICY_BLACK_FEATURE;
                case 13:
                    return POLICY_MAX_COLLECT_FILE_SIZE;
                case 14:
                    return POLICY_MIN_COLLECT_FILE_SIZE;
                case 15:
                    return POLICY_COLLECT_SINGLE_PATH_SAME_EXT_COUNT;
                case 16:
                    return POLICY_COLLECT_SINGLE_PATH_SIMILAR_NAME_COUNT;
                case 17:
                    return POLICY_COLLECT_EMPTY_FILE;
                case 18:
                    return POLICY_COLLECT_EMPTY_PATH;
                case 19:
                    return POLICY_COLLECT_RANDOM_ID_BIG_NAME;
                case 20:
                    return POLICY_COLLECT_RANDOM_ID_PATH_NAME;
                default:
                    return INVALID;
            }
        }

        @Override
        public String toString()
        {
            // Looks up the text by code in STRING, which has a slot for every code from 0 through
            // 21. WHITE_LIST prints as OFFICIAL_WHITE_LIST, so the text is not always the
            // constant's name.
            return STRING[m_nValue];
        }

        /**
         * Returns null for null input and INVALID when nothing matches. The scan stops below
         * COUNT's code, so 'COUNT' maps to INVALID, and 'INVALID' matches index 0 before the
         * placeholder at 10. The string 'WHITE_LIST' is not in the table, so only
         * 'OFFICIAL_WHITE_LIST' yields WHITE_LIST.
         */
        public static NODE_TYPE fromString(String strValue)
        {
            if(strValue==null)return null;

            for(int n=0;n<NODE_TYPE.COUNT.toInteger();n++)
            {
                if(STRING[n].equals(strValue))
                {
                    return fromInteger(n);
                }
            }

            return INVALID;
        }
        private NODE_TYPE(int nValue)
        {
            m_nValue = nValue;
        }
        private int m_nValue = 0;

        // Indexed by the numeric value of each type
        public static final String[] STRING = {
                "INVALID",
                "OFFICIAL_RESIDUE",
                "OFFICIAL_AD",
                "OFFICIAL_CACHE",
                "OFFICIAL_WHITE_LIST",
                "USER_BLACK_LIST",
                "USER_WHITE_LIST",
                "INSTALLED_APK",
                "POLICY_WHITE_LIST",
                "POLICY_WHITE_FEATURE",
                "INVALID",              // value 10 is unused
                "POLICY_BLACK_LIST",
                "POLICY_BLACK_FEATURE",
                "POLICY_MAX_COLLECT_FILE_SIZE",
                "POLICY_MIN_COLLECT_FILE_SIZE",
                "POLICY_COLLECT_SINGLE_PATH_SAME_EXT_COUNT",
                "POLICY_COLLECT_SINGLE_PATH_SIMILAR_NAME_COUNT",
                "POLICY_COLLECT_EMPTY_FILE",
                "POLICY_COLLECT_EMPTY_PATH",
                "POLICY_COLLECT_RANDOM_ID_BIG_NAME",
                "POLICY_COLLECT_RANDOM_ID_PATH_NAME",
                "COUNT"};
    }

    /**
     * Holds the five filter sets. Any of them may be null, and copying keeps a null member null.
     */
    public static class Filters implements Cloneable, Copyable
    {
        public BlackList        blOfficial;     // 官方黑名单过滤规则
        public WhiteList        wlOfficial;     // 官方白名单
        public BlackList        blUser;         // 用户黑名单
        public WhiteList        wlUser;         // 用户白名单
        public Policy           policy;         // 策略

        public Filters clone()
        {
            // temp starts with every field null, so copyFrom takes the clone branch for each
            // non-null member of this.
            Filters temp = new Filters();
            temp.copyFrom(this);
            return temp;
        }

        /**
         * Returns false only for a null src; a source that is not a Filters fails the cast with
         * ClassCastException. Each member follows the same three cases: a null source member
         * clears ours, a null own member is replaced by a clone of the source's, and otherwise our
         * existing object copies in place, so other holders of that object see the new contents.
         */
        public boolean copyFrom(Copyable src)
        {
            if(src==null)
                return false;
            Filters srcInfo=(Filters)src;
            if(srcInfo.blOfficial==null)
            {
                blOfficial=null;
            }
            else if(blOfficial==null)
            {
                blOfficial=srcInfo.blOfficial.clone();
            }
            else
            {
                blOfficial.copyFrom(srcInfo.blOfficial);
            }
            if(srcInfo.wlOfficial==null)
            {
                wlOfficial=null;
            }
            else if(wlOfficial==null)
            {
                wlOfficial=srcInfo.wlOfficial.clone();
            }
            else
            {
                wlOfficial.copyFrom(srcInfo.wlOfficial);
            }
            if(srcInfo.blUser==null)
            {
                blUser=null;
            }
            else if(blUser==null)
            {
                blUser=srcInfo.blUser.clone();
            }
            else
            {
                blUser.copyFrom(srcInfo.blUser);
            }
            if(srcInfo.wlUser==null)
            {
                wlUser=null;
            }
            else if(wlUser==null)
            {
                wlUser=srcInfo.wlUser.clone();
            }
            else
            {
                wlUser.copyFrom(srcInfo.wlUser);
            }
            if(srcInfo.policy==null)
            {
                policy=null;
            }
            else if(policy==null)
            {
                policy=srcInfo.policy.clone();
            }
            else
            {
                policy.copyFrom(srcInfo.policy);
            }
            return true;
        }
    }

    /**
     * strPath must not be null. A path starting with Common.SDCARD_PATH has its first
     * Common.SDCARD_PATH_LENGTH characters replaced by ':SDCARD:', and any other path is returned
     * unchanged.
     */
    public static String TransPath(String strPath)
    {
        if(strPath.startsWith(Common.SDCARD_PATH))
        {
            return ":SDCARD:"+strPath.substring(Common.SDCARD_PATH_LENGTH);
        }
        else
        {
            return strPath;
        }
    }


    /**
     * These int codes match the NODE_TYPE codes one for one, including the missing 10, so code
     * using ints and code using the enum agree only while both lists are edited together.
     */
    public static final  int NODE_TYPE_INVALID                      = 0;
    public static final  int NODE_TYPE_OFFICIAL_RESIDUE             = 1;
    public static final  int NODE_TYPE_OFFICIAL_AD                  = 2;
    public static final  int NODE_TYPE_OFFICIAL_CACHE               = 3;
    public static final  int NODE_TYPE_OFFICIAL_WHITE_LIST          = 4;
    public static final  int NODE_TYPE_USER_BLACK_LIST              = 5;
    public static final  int NODE_TYPE_USER_WHITE_LIST              = 6;
    public static final  int NODE_TYPE_INSTALLED_APK                = 7;
    public static final  int NODE_TYPE_POLICY_WHITE_LIST            = 8;
    public static final  int NODE_TYPE_POLICY_WHITE_FEATURE         = 9;
    public static final  int NODE_TYPE_POLICY_BLACK_LIST            = 11;
    public static final  int NODE_TYPE_POLICY_BLACK_FEATURE         = 12;
    public static final  int NODE_TYPE_POLICY_MAX_COLLECT_FILE_SIZE = 13;
    public static final  int NODE_TYPE_POLICY_MIN_COLLECT_FILE_SIZE = 14;
    public static final  int NODE_TYPE_POLICY_COLLECT_SINGLE_PATH_SAME_EXT_COUNT       = 15;
    public static final  int NODE_TYPE_POLICY_COLLECT_SINGLE_PATH_SIMILAR_NAME_COUNT   = 16;
    public static final  int NODE_TYPE_POLICY_COLLECT_EMPTY_FILE                       = 17;
    public static final  int NODE_TYPE_POLICY_COLLECT_EMPTY_PATH                       = 18;
    public static final  int NODE_TYPE_POLICY_COLLECT_RANDOM_ID_BIG_NAME               = 19;
    public static final  int NODE_TYPE_POLICY_COLLECT_RANDOM_ID_PATH_NAME              = 20;
    public static final  int NODE_TYPE_COUNT                                            = 21;


}
