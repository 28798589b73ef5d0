/*
 * Holds the rule lists that classify scanned file paths as ad, cache, leftover app data or
 * white-listed, and stores them in an SQLite file that can be RC4-transformed on disk. LoadFile or
 * LoadFormDB fills an instance in a fixed order: app records first, then path records and typed
 * tree nodes that refer to apps by ID, then exact and pattern white lists, and finally sorts each
 * list for binary search. Match then checks the white lists, walks the folder tree of typed nodes
 * and lets AdjustResult weigh the installed apps. DumpFile or DumpToDB writes the same tables
 * back. All tree lookups share one static probe node.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.RC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Instance state is built by LoadFormDB, UpdateBlackTreeSet or copyFrom. Until LoadFormDB
 * succeeds, m_cmpString is null and m_bCaseSensitive is false. The two tree fields stay null until
 * LoadFormDB or copyFrom assigns them.
 */
public class SpecialList implements Cloneable, Copyable, Comparable<SpecialList>
{
    /**
     * Result of Match. The numbers are the ones toInteger returns and fromInteger reads. No
     * constant has the value 4, so fromInteger(4) falls to INVALID.
     */
    public enum SPECIAL_LIST_TYPE
    {
        INVALID(0),
        AD(1),
        CACHE(2),
        RESIDUE_APP_DATA(3),
        WHITE(5),
        COUNT(6);

        /**
         * Names indexed by position 0 to 5. toString indexes this array with m_nValue, and
         * fromString turns a found position back into a constant through fromInteger.
         */
        public static final String STRING[] = {
                "INVALID",
                "AD",
                "CACHE",
                "RESIDUE_APP_DATA",
                "WHITE",
                "COUNT"
        };

        private int m_nValue = 0;
        private SPECIAL_LIST_TYPE(int nValue)
        {
            m_nValue = nValue;
        }
        public int toInteger()
        {
            return m_nValue;
        }

        /**
         * Maps 0, 1, 2, 3 and 5 to their constants. Any other number, including 4 and COUNT's 6,
         * gives INVALID rather than throwing.
         */
        public static SPECIAL_LIST_TYPE fromInteger(int nValue)
        {
            switch(nValue)
            {
                case 0:
                    return INVALID;
                case 1:
                    return AD;
                case 2:
                    return CACHE;
                case 3:
                    return RESIDUE_APP_DATA;
                case 5:
                    return WHITE;
                default:
                    return INVALID;
            }
        }

        public String toString()
        {
            return STRING[m_nValue];
        }

        /**
         * Returns null for null input. It returns INVALID when no entry of STRING equals the text
         * exactly, and the comparison is case-sensitive. Only positions below COUNT's value are
         * scanned.
         */
        public static SPECIAL_LIST_TYPE fromString(String strValue)
        {
            if( strValue == null )
            {
                return null;
            }

            for(int n = 0; n < COUNT.toInteger(); n++)
            {
                if(STRING[n].equals(strValue))
                {
                    return fromInteger(n);
                }
            }

            return INVALID;
        }
    }

    /**
     * Plain int copies of the enum numbers, equal to the value passed to each enum constant.
     */
    public static final int SPECIAL_LIST_TYPE_INVALID            = 0;
    public static final int SPECIAL_LIST_TYPE_AD                 = 1;
    public static final int SPECIAL_LIST_TYPE_CACHE              = 2;
    public static final int SPECIAL_LIST_TYPE_RESIDUE_APP_DATA   = 3;
    public static final int SPECIAL_LIST_TYPE_WHITE              = 5;
    public static final int SPECIAL_LIST_TYPE_COUNT              = 6;

    /**
     * Schema versions. DumpToDB stamps VERSION_CODE (3) on the database. LoadFormDB refuses any
     * file whose stored version lies outside VERSION_CODE_BASE to VERSION_CODE, that is 1 to 3.
     */
    public static final int VERSION_CODE_BASE = 1;
    public static final int VERSION_CODE_ADD_APP_PATH = 2;
    public static final int VERSION_CODE_ADD_DESC_CLEAN_TYPE = 3;
    public static final int VERSION_CODE = VERSION_CODE_ADD_DESC_CLEAN_TYPE;

    /**
     * Shared comparator instances. LoadFormDB picks the case-sensitive or the case-insensitive
     * member of each pair according to its bCaseSensitive argument.
     */
    public  static CMPString s_cmpString = new CMPString();
    public  static CMPStringI s_cmpStringI = new CMPStringI();

    public  static CMPPathRecord s_cmpPathRecord = new CMPPathRecord();
    public  static CMPPathRecordI s_cmpPathRecordI = new CMPPathRecordI();
    /**
     * CMPAppSimpleInfoByID puts larger IDs first. m_listAppInfo is sorted with it and
     * StringToInfoList searches with it, so both places must keep using this same comparator.
     */
    public  static CMPAppSimpleInfoByID          s_cmpAppSimpleInfoByID          = new CMPAppSimpleInfoByID();
    public  static CMPAppSimpleInfoByPackageName s_cmpAppSimpleInfoByPackageName = new CMPAppSimpleInfoByPackageName();

    /**
     * Both node comparators order by strName only. As a result a tree set holds at most one node
     * per folder name at each level.
     */
    public  static CMPBlackTreeNode  s_cmpBlackTreeNode = new CMPBlackTreeNode();
    public  static CMPBlackTreeNodeI s_cmpBlackTreeNodeI = new CMPBlackTreeNodeI();

    /**
     * Top level of the folder tree walked by exact names. It is null until LoadFormDB or copyFrom
     * sets it, and LoadFormDB fills it only from rows whose exist_regular is 0.
     */
    public TreeSetEx<BlackTreeNode>  m_listBlackTree;
    /**
     * Top level of the tree that MatchBlackList's second pass searches, using node names as
     * regular expressions. LoadFormDB creates it empty and adds no rows to it.
     */
    public TreeSetEx<BlackTreeNode>  m_listBlackTreeRegular;
    /**
     * Exact white-list paths. Match binary-searches this list with m_cmpString, so it must stay
     * sorted by that same comparator; LoadFormDB leaves it in that order.
     */
    public ArrayListEx<String>       m_listWhite                = new ArrayListEx<String>();
    /**
     * White-list patterns, each a head, then "/|" markers that introduce folder regexes, as read
     * by MatchByRegular. Match tries them one by one only when the exact search misses.
     */
    public ArrayListEx<String>       m_listWhiteRegular         = new ArrayListEx<String>();
    /**
     * APK paths read from and written to the APK_PATH table. LoadFormDB sorts them with
     * m_cmpString after loading.
     */
    public ArrayListEx<String>       m_listApkPath              = new ArrayListEx<String>();
    /**
     * App records from APP_INFO, sorted by CMPAppSimpleInfoByID with the largest ID first. This
     * order lets StringToInfoList resolve ID lists by binary search.
     */
    public ArrayListEx<AppSimpleInfo> m_listAppInfo             = new ArrayListEx<AppSimpleInfo>();
    /**
     * Path records from APP_PATH, each holding a path and its apps. LoadFormDB sorts them ignoring
     * case, whatever bCaseSensitive says.
     */
    public ArrayListEx<PathRecord>    m_listAppPath             = new ArrayListEx<PathRecord>();

    /**
     * Set by LoadFormDB. It decides whether MatchByRegular compares plain patterns and pattern
     * heads with or without case.
     */
    private boolean                  m_bCaseSensitive;
    /**
     * String comparator matching m_bCaseSensitive, used by Match's binary search. While it is
     * null, Collections.binarySearch falls back to natural String order.
     */
    private Comparator<String>       m_cmpString;
    private Comparator<PathRecord>   m_cmpPathRecordMap;

    /**
     * Classifies one path. A white-list hit wins and skips the tree entirely. Otherwise, and only
     * when bBlackList is true, the first typed node along the path gives AD, CACHE or
     * RESIDUE_APP_DATA, and AdjustResult may turn that back into INVALID. When belongApp is not
     * null it receives the app judged to own the path. The two installed-app lists must be sorted
     * by package name and by app name, because AdjustResult binary-searches them.
     */
    public SPECIAL_LIST_TYPE Match( ArrayListEx<AppCommon.AppInfo> listAppInfoSortByPackageName,
                                    ArrayListEx<AppCommon.AppInfo> listAppInfoSortByAppName,
                                    String strPathFileName,
                                    AppSimpleInfo belongApp,
                                    boolean bBlackList )
    {
        // INVALID doubles as "no classification", and every later step tests for it before going
        // on.
        SPECIAL_LIST_TYPE eResult = SPECIAL_LIST_TYPE.INVALID;

        // Match white list
        if( Collections.binarySearch(m_listWhite, strPathFileName, m_cmpString) < 0 )
        {
            for( String temp : m_listWhiteRegular )
            {
                if( MatchByRegular(strPathFileName, temp) == true )
                {
                    eResult = SPECIAL_LIST_TYPE.WHITE;
                    break;
                }
            }
        }
        else
        {
            eResult = SPECIAL_LIST_TYPE.WHITE;
        }

        if( eResult == SPECIAL_LIST_TYPE.INVALID )
        {
            // With bBlackList false, a path that is not white-listed comes back INVALID without
            // touching the trees, and belongApp is left unchanged.
            if( bBlackList == true )
            {
                BlackTreeNode nodeBlack = MatchBlackList(strPathFileName);
                if( nodeBlack != null )
                {
                    // A node type outside the three handled ones trips the assertion and leaves
                    // eResult INVALID. Even then the result still goes through AdjustResult.
                    switch( nodeBlack.nNodeType )
                    {
                        case FileGarbageCommon.NODE_TYPE_OFFICIAL_AD :
                        {
                            eResult = SPECIAL_LIST_TYPE.AD;
                            break;
                        }
                        case FileGarbageCommon.NODE_TYPE_OFFICIAL_CACHE :
                        {
                            eResult = SPECIAL_LIST_TYPE.CACHE;
                            break;
                        }
                        case FileGarbageCommon.NODE_TYPE_OFFICIAL_RESIDUE :
                        {
                            eResult = SPECIAL_LIST_TYPE.RESIDUE_APP_DATA;
                            break;
                        }
                        default :
                        {
                            Assert.AST(false);
                        }
                    }

                    // Only the matched node's own app list is weighed. Because nodeBlack is the
                    // shallowest typed node on the path, the apps of deeper typed nodes are never
                    // consulted.
                    eResult = AdjustResult( listAppInfoSortByPackageName,
                                            listAppInfoSortByAppName,
                                            nodeBlack.listApp,
                                            eResult,
                                            belongApp );
                }
            }
        }

        return eResult;
    }

    /**
     * For RESIDUE_APP_DATA, each app tied to the node is looked up among the installed apps. The
     * first one found by package name or by app name turns the result to INVALID. If none is found
     * the result stays, and info ends as the last app checked. For other types the result never
     * changes, and info keeps only the first app missing under either key. Example: apps {p1, p2}
     * with p2 installed give INVALID for a residue node, while a cache node reports p1.
     */
    public SPECIAL_LIST_TYPE AdjustResult(  ArrayListEx<AppCommon.AppInfo> listAppInfoSortByPackageName,
                                            ArrayListEx<AppCommon.AppInfo> listAppInfoSortByAppName,
                                            ArrayListEx<AppSimpleInfo> listApp,
                                            SPECIAL_LIST_TYPE eResult,
                                            AppSimpleInfo belongApp )
    {
        AppSimpleInfo info = null;

        // No search runs with a null installed list or a null or empty app list, so info stays
        // null. listAppInfoSortByAppName is searched whenever a package search misses, so it must
        // be non-null by then.
        if( listAppInfoSortByPackageName != null && listApp != null && listApp.isEmpty() == false )
        {
            // One probe object is reused for every search. Only the field read by the comparator
            // of the next search is set before each call.
            AppCommon.AppInfo finder = new AppCommon.AppInfo();

            if( eResult == SPECIAL_LIST_TYPE.RESIDUE_APP_DATA )
            {
                for (AppSimpleInfo tempInfo : listApp)
                {
                    finder.strPkName = tempInfo.strPackageName;
                    // s_cmpPackageName must be the comparator listAppInfoSortByPackageName was
                    // sorted with, otherwise binarySearch results are undefined.
                    if( Collections.binarySearch(listAppInfoSortByPackageName, finder, AppCommon.AppInfo.s_cmpPackageName) >= 0 )
                    {
                        // 都能找到就不是残留
                        eResult = SPECIAL_LIST_TYPE.INVALID;
                        info = null;
                        break;
                    }

                    // The app name is tried only after the package name misses. An app still
                    // installed under either key therefore clears the residue verdict.
                    finder.strAppName = tempInfo.strAppName;
                    if( Collections.binarySearch(listAppInfoSortByAppName, finder, AppCommon.AppInfo.s_cmpAppName) >= 0 )
                    {
                        // 都能找到就不是残留
                        eResult = SPECIAL_LIST_TYPE.INVALID;
                        info = null;
                        break;
                    }

                    info = tempInfo;
                }
            }
            else
            {
                // Looks for the first app no longer installed under either key and records it as
                // the owner. The result type itself is kept.
                for (AppSimpleInfo tempInfo : listApp)
                {
                    finder.strPkName = tempInfo.strPackageName;
                    if (Collections.binarySearch(listAppInfoSortByPackageName, finder, AppCommon.AppInfo.s_cmpPackageName) < 0)
                    {
                        // 包名没有则为残留
                        info = tempInfo;
                        break;
                    }

                    finder.strAppName = tempInfo.strAppName;
                    if( Collections.binarySearch(listAppInfoSortByAppName, finder, AppCommon.AppInfo.s_cmpAppName) < 0 )
                    {
                        // 应用名没有则为残留
                        info = tempInfo;
                        break;
                    }
                }
            }
        }

        // Owner report. A surviving residue always names the node's first app, and any other
        // result names the app found above. When neither applies, only strPackageName is cleared,
        // and the other fields of belongApp keep their earlier values.
        if( belongApp != null )
        {
            if( eResult == SPECIAL_LIST_TYPE.RESIDUE_APP_DATA )
            {
                if( listApp != null && listApp.isEmpty() == false )
                {
                    belongApp.copyFrom(listApp.get(0));
                }
            }
            else if( info != null )
            {
                belongApp.copyFrom(info);
            }
            else
            {
                belongApp.strPackageName = null;
            }
        }

        return eResult;
    }

    /**
     * Returns the shallowest node along the path whose type is not INVALID, or null. The exact
     * tree is walked first, one folder name per level. Only if it yields nothing is the pattern
     * tree walked, where each level tries an exact name and then each child name as a regular
     * expression. Example: for "Android/data/x/cache", if "Android" and "data" exist untyped and
     * "x" is typed CACHE, node x is returned without looking at "cache".
     */
    public BlackTreeNode MatchBlackList( String strPath )
    {
        // String.split drops trailing empty strings, so a path ending in "/" gives no empty last
        // name. A leading "/" gives an empty first name, which only a root named "" can match.
        String[] arrFolder = strPath.split("/");
        if( arrFolder != null && arrFolder.length > 0 )
        {
            // Match black tree
            int                         n;
            TreeSetEx<BlackTreeNode>    set = m_listBlackTree;
            BlackTreeNode               temp;
            for( n = 0; n < arrFolder.length; n++ )
            {
                // Reaching a node with no children ends the walk, even if the path has more names
                // left.
                if( set == null || set.isEmpty() == true )
                {
                    break;
                }

                // The shared static probe carries the name; the set's comparator reads only
                // strName.
                s_finderBlackTreeNode.strName = arrFolder[n];

                temp = set.find(s_finderBlackTreeNode);
                if( temp == null )
                {
                    break;
                }

                // Stepping down before the type check keeps set pointing at the next level's
                // children for the following name.
                set = temp.listChild;
                if( temp.nNodeType != FileGarbageCommon.NODE_TYPE_INVALID )
                {
                    return temp;
                }
            }

            // The pattern pass restarts from the first folder name, whatever depth the exact pass
            // reached.
            set = m_listBlackTreeRegular;
            for( n = 0; n < arrFolder.length; n++ )
            {
                if( set == null || set.isEmpty() == true )
                {
                    break;
                }

                s_finderBlackTreeNode.strName = arrFolder[n];

                temp = set.find(s_finderBlackTreeNode);
                if( temp == null )
                {
                    // String.matches needs the whole folder name to fit the node name taken as a
                    // regular expression. The first child in set order that fits is used.
                    for( BlackTreeNode node : set )
                    {
                        if( s_finderBlackTreeNode.strName.matches(node.strName) )
                        {
                            // 应该只会有一个满足的
                            temp = node;
                            break;
                        }
                    }
                    if( temp == null )
                    {
                        break;
                    }
                }

                set = temp.listChild;
                if( temp.nNodeType != FileGarbageCommon.NODE_TYPE_INVALID )
                {
                    return temp;
                }
            }
        }
        return null;
    }

    /**
     * Walks only the exact tree and ignores node types. It returns the node reached when the path
     * runs out or when a node has no children. If a name is missing from a non-empty child set, it
     * returns null. Example: with tree a/b where b has no children, "a/b" and "a/b/c" both give b,
     * while "a/x" gives null.
     */
    public BlackTreeNode TraceBlackList(String strPath)
    {
        String[] arrFolder = strPath.split("/");
        if( arrFolder != null && arrFolder.length > 0 )
        {
            int                         n;
            TreeSetEx<BlackTreeNode>    set = m_listBlackTree;
            BlackTreeNode               temp = null;

            for( n = 0; n < arrFolder.length; n++ )
            {
                if( set == null || set.isEmpty() == true )
                {
                    break;
                }

                s_finderBlackTreeNode.strName = arrFolder[n];

                // A miss overwrites temp with null before the break. That is why a partly matched
                // path yields null rather than the last matched node.
                temp = set.find(s_finderBlackTreeNode);
                if( temp == null )
                {
                    break;
                }

                // When the last name matched, temp still holds its node after the loop ends.
                set = temp.listChild;
            }

            return temp;
        }

        return null;
    }

    private boolean MatchByRegular( String strSrcPath, String strRegularPath )
    {
        int nIndex = strRegularPath.indexOf("/|");
        if( nIndex < 0 )
        {
            if( m_bCaseSensitive == true )
            {
                if( strSrcPath.compareTo(strRegularPath) != 0 ){ return false; }
            }
            else
            {
                if( strSrcPath.compareToIgnoreCase(strRegularPath) != 0 ){ return false; }
            }
            return true;
        }
        else
        {
            {
                String strHead = strRegularPath.substring(0, nIndex);
                if (m_bCaseSensitive == true)
                {
                    if (strSrcPath.startsWith(strHead) == false)
                    {
                        return false;
                    }
                }
                else
                {
                    // Compares only as many characters as the path has. A path shorter than the
                    // head therefore fails here, so the substring below always stays in range.
                    String strHeadInSrc = strSrcPath.substring(0, Math.min(strHead.length(), strSrcPath.length()));
                    if (strHeadInSrc.compareToIgnoreCase(strHead) != 0)
                    {
                        return false;
                    }
                }
            }
            {
                // Both remainders start at the same offset because the heads were checked to be
                // equal in length. The path remainder is expected to begin with the folder flag
                // where the pattern has its marker.
                String strSrcRest = strSrcPath.substring(nIndex);
                if( strSrcRest.isEmpty() == false )
                {
                    String strRegularRest = strRegularPath.substring(nIndex);
                    // Skip the leading "/|" marker of the regular element
                    int nIndexRegular = strRegularRest.indexOf(Common.FOLDER_FLAG, 2);
                    if( nIndexRegular < 0 )
                    {
                        // With no folder flag after the marker, the regex runs up to the pattern's
                        // second-last character, so the final character is left out.
                        nIndexRegular = strRegularRest.length() - 1;
                    }
                    // Index 2 skips the two characters of the "/|" marker.
                    String strRegular = strRegularRest.substring(2, nIndexRegular);

                    // The path element lies between the leading folder flag and the next one. A
                    // final element with no flag after it cannot match, and the method falls
                    // through to false.
                    int nIndexElem = strSrcRest.indexOf(Common.FOLDER_FLAG, Common.FOLDER_FLAG_LENGTH);
                    if( nIndexElem >= 0 )
                    {
                        String strElem = strSrcRest.substring(Common.FOLDER_FLAG_LENGTH, nIndexElem);
                        if( strElem.matches(strRegular) )
                        {
                            // Recursion resumes at the folder flag after the element on both
                            // sides. The next step then sees either another marker or a plain tail
                            // to compare whole.
                            return MatchByRegular(strSrcRest.substring(nIndexElem), strRegularRest.substring(nIndexRegular));
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Case-sensitive natural string order. LoadFormDB chooses it as m_cmpString when
     * bCaseSensitive is true.
     */
    private static class CMPString implements Comparator<String>
    {
        @Override
        public int compare(String lhs, String rhs)
        {
            return lhs.compareTo(rhs);
        }
    }

    /**
     * Case-insensitive order through compareToIgnoreCase. LoadFormDB chooses it when
     * bCaseSensitive is false.
     */
    private static class CMPStringI implements Comparator<String>
    {
        @Override
        public int compare(String lhs, String rhs)
        {
            return lhs.compareToIgnoreCase(rhs);
        }
    }

    /**
     * A path and the apps linked to it, read from one APP_PATH row. listApp is null when the row's
     * ID list was empty, and it is an empty list when none of the IDs resolved.
     */
    public static class PathRecord implements Cloneable, Copyable, Comparable<PathRecord>
    {
        public PathRecord()
        {

        }

        /**
         * Stores clones of the given apps, so later changes to the caller's list or to its
         * elements do not reach this record.
         */
        public PathRecord( String strPath, ArrayListEx<AppSimpleInfo> listApp )
        {
            this.strPath = strPath;
            if( listApp != null )
            {
                if( this.listApp == null ){ this.listApp = new ArrayListEx<>(); }
                for( AppSimpleInfo temp : listApp )
                {
                    this.listApp.add(temp.clone());
                }
            }
            else
            {
                this.listApp = null;
            }
        }

        public String           strPath;
        public ArrayListEx<AppSimpleInfo> listApp;

        /**
         * The source must be a PathRecord, or the cast throws. Apps are cloned and appended to any
         * existing listApp without clearing it, so an exact copy needs a fresh record, which is
         * what clone uses.
         */
        @Override
        public boolean copyFrom(Copyable src)
        {
            if( src == null ){ return false; }

            PathRecord srcInfo = (PathRecord)src;

            strPath = srcInfo.strPath;
            if( srcInfo.listApp == null )
            {
                listApp = null;
            }
            else
            {
                if( listApp == null ){ listApp = new ArrayListEx<>(); }
                for( AppSimpleInfo temp : ((PathRecord) src).listApp )
                {
                    listApp.add(temp.clone());
                }
            }

            return true;
        }

        public PathRecord clone()
        {
            PathRecord temp = new PathRecord();
            temp.copyFrom(this);

            return temp;
        }

        /**
         * Compares another against this, so the order is reversed. Larger paths sort first, a
         * non-null path sorts before null, and a longer app list sorts first. Lists of equal
         * length fall back to AppSimpleInfo.compareTo, element by element.
         */
        @Override
        public int compareTo(PathRecord another)
        {
            int i;
            if( another.strPath == null && strPath != null )
            {
                return -1;
            }
            else if( another.strPath != null && strPath == null )
            {
                return 1;
            }
            else if( another.strPath != null && strPath != null )
            {
                i = another.strPath.compareTo(strPath);
                if( i != 0 ){ return i; }
            }

            if( another.listApp == null && listApp != null )
            {
                return -1;
            }
            else if( another.listApp != null && listApp == null )
            {
                return 1;
            }
            else if( another.listApp != null && listApp != null )
            {
                if( another.listApp.size() < listApp.size() )
                {
                    return -1;
                }
                else if( another.listApp.size() > listApp.size() )
                {
                    return 1;
                }
                else
                {
                    int nCount = listApp.size();
                    for (int n = 0; n < nCount; n++)
                    {
                        i = another.listApp.get(n).compareTo(listApp.get(n));
                        if( i != 0 ){ return i; }
                    }
                }
            }

            return 0;
        }
    }

    /**
     * Ascending path order with case; both paths must be non-null.
     */
    private static class CMPPathRecord implements Comparator<PathRecord>
    {
        @Override
        public int compare(PathRecord lhs, PathRecord rhs)
        {
            return lhs.strPath.compareTo(rhs.strPath);
        }
    }

    /**
     * Case-insensitive path order. LoadFormDB sorts m_listAppPath with this comparator regardless
     * of bCaseSensitive. The private constructor limits creation to code inside SpecialList.
     */
    public static class CMPPathRecordI implements Comparator<PathRecord>
    {
        private CMPPathRecordI()
        {
        }

        @Override
        public int compare(PathRecord lhs, PathRecord rhs)
        {
            return lhs.strPath.compareToIgnoreCase(rhs.strPath);
        }
    }

    /**
     * One app as stored in APP_INFO: a numeric ID, a display name and a package name. LoadFormDB
     * lowercases the package name when it reads it.
     */
    public static class AppSimpleInfo implements Cloneable, Copyable, Comparable<AppSimpleInfo>
    {
        public int      nID;
        public String   strAppName;
        public String   strPackageName;

        /**
         * Copies all three fields and shares the strings, which cannot change because String is
         * immutable. A source of another class throws ClassCastException at the cast.
         */
        @Override
        public boolean copyFrom(Copyable src)
        {
            if( src == null ){ return false; }

            AppSimpleInfo srcInfo = (AppSimpleInfo)src;

            nID             = srcInfo.nID;
            strAppName      = srcInfo.strAppName;
            strPackageName  = srcInfo.strPackageName;

            return true;
        }

        @Override
        public AppSimpleInfo clone()
        {
            AppSimpleInfo temp = new AppSimpleInfo();
            temp.copyFrom(this);

            return temp;
        }

        /**
         * IDs ascend. App names and then package names are compared another against this, so they
         * descend, and a non-null name sorts before null.
         */
        @Override
        public int compareTo(AppSimpleInfo another)
        {
            int i;
            if( another.nID > nID )
            {
                return -1;
            }
            else if( another.nID < nID )
            {
                return 1;
            }
            else if( another.strAppName == null && strAppName != null )
            {
                return -1;
            }
            else if( another.strAppName != null && strAppName == null )
            {
                return 1;
            }
            else if( another.strAppName != null && strAppName != null )
            {
                i = another.strAppName.compareTo(strAppName);
                if( i != 0 ){ return i; }
            }

            if( another.strPackageName == null && strPackageName != null )
            {
                return -1;
            }
            else if( another.strPackageName != null && strPackageName == null )
            {
                return 1;
            }
            else if( another.strPackageName != null && strPackageName != null )
            {
                i = another.strPackageName.compareTo(strPackageName);
                if( i != 0 ){ return i; }
            }

            return 0;
        }
    }

    /**
     * Puts larger IDs first: IDs 3 and 8 sort as 8, then 3. Any list searched with this comparator
     * must have been sorted with it.
     */
    public static class CMPAppSimpleInfoByID implements Comparator<AppSimpleInfo>
    {
        private CMPAppSimpleInfoByID()
        {
        }

        @Override
        public int compare( AppSimpleInfo lhs, AppSimpleInfo rhs )
        {
            if( lhs.nID > rhs.nID )
            {
                return -1;
            }
            else if( lhs.nID < rhs.nID )
            {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Ascending package-name order with case; both package names must be non-null.
     */
    public static class CMPAppSimpleInfoByPackageName implements Comparator<AppSimpleInfo>
    {
        private CMPAppSimpleInfoByPackageName()
        {
        }

        @Override
        public int compare( AppSimpleInfo lhs, AppSimpleInfo rhs )
        {
            return lhs.strPackageName.compareTo(rhs.strPackageName);
        }
    }

    /**
     * Each column-name array is indexed by the int constants beside it. The same constant plus one
     * gives the SQLite bind position in DumpToDB. The constant itself gives the cursor column in
     * LoadFormDB, because every SELECT lists the columns in array order.
     */
    private static final String TABLE_APP_INFO = "APP_INFO";
    private static final int TABLE_APP_INFO_ID = 0;
    private static final int TABLE_APP_PAK_NAME = 1;
    private static final int TABLE_APP_APP_NAME  = 2;
    private static final String[] TABLE_APP_INFO_ELEM = {
            "id",
            "pak_name",
            "app_name"
    };

    // 关键字 content
    private static final String TABLE_APP_PATH = "APP_PATH";
    /**
     * APP_PATH rows hold the path text, which is the primary key, and its comma-separated app IDs.
     */
    private static final int TABLE_APP_PATH_CONTENT = 0;
    private static final int TABLE_APP_PATH_ID_LIST = 1;
    private static final String[] TABLE_APP_PATH_ELEM = {
            "content",
            "app_info_id_list"
    };

    // 关键字 path
    private static final String TABLE_AD                        = "AD";
    /**
     * AD, CACHE and DATA share the same five columns in the same order. This is what lets
     * DumpBlackList bind any of the three statements with the TABLE_AD positions.
     */
    private static final int TABLE_AD_PATH                      = 0;
    private static final int TABLE_AD_DESC                      = 1;
    private static final int TABLE_AD_ID_LIST                   = 2;
    private static final int TABLE_AD_EXIST_REGULAR             = 3;
    private static final int TABLE_AD_CRITICAL_DATA             = 4;
    private static final String[] TABLE_AD_ELEM                 = {
            "path",
            "desc",
            "app_info_id_list",
            "exist_regular",
            "critical"
    };

    // 关键字 path
    private static final String TABLE_CACHE                     = "CACHE";
    private static final int TABLE_CACHE_PATH                   = 0;
    private static final int TABLE_CACHE_DESC                   = 1;
    private static final int TABLE_CACHE_ID_LIST                = 2;
    private static final int TABLE_CACHE_EXIST_REGULAR          = 3;
    private static final int TABLE_CACHE_CRITICAL_DATA          = 4;
    private static final String[] TABLE_CACHE_ELEM              = {
            "path",
            "desc",
            "app_info_id_list",
            "exist_regular",
            "critical"
    };

    // 关键字 path
    private static final String TABLE_DATA                      = "DATA";
    private static final int TABLE_DATA_PATH                    = 0;
    private static final int TABLE_DATA_DESC                    = 1;
    private static final int TABLE_DATA_ID_LIST                 = 2;
    private static final int TABLE_DATA_EXIST_REGULAR           = 3;
    private static final int TABLE_DATA_CRITICAL_DATA           = 4;
    private static final String[] TABLE_DATA_ELEM               = {
        "path",
        "desc",
        "app_info_id_list",
        "exist_regular",
        "critical"
    };

    /**
     * White-list rows hold one path each, with exist_regular 1 for patterns and 0 for exact paths.
     * path is not a key, so duplicate rows are accepted.
     */
    private static final String TABLE_WHITE_LIST                    = "WHITE_LIST";
    private static final int TABLE_WHITE_LIST_PATH                  = 0;
    private static final int TABLE_WHITE_LIST_EXIST_REGULAR         = 1;
    private static final String[] TABLE_WHITE_LIST_ELEM             = {
        "path",
        "exist_regular"
    };

    /**
     * APK path rows: one text column and no key.
     */
    private static final String TABLE_APK_PATH                  = "APK_PATH";
    private static final int TABLE_APK_PATH_CONTENT             = 0;
    private static final String[] TABLE_APK_PATH_ELEM           = {
        "content"
    };

    // Dump black tree to db
    private static void DumpBlackList( String strParentPath,
                                       BlackTreeNode node,
                                       SQLiteStatement statementAD,
                                       SQLiteStatement statementCache,
                                       SQLiteStatement statementData,
                                       boolean bRegular )
    {
        // Writes one row for each typed node at or under node, depth first. The full path is built
        // by appending each name and the folder flag to the parent's path, so a stored path always
        // ends with the flag. Untyped nodes only extend the path. Example, with the flag "/": root
        // "Android" with child "data" typed CACHE gives the CACHE row "Android/data/".
        String strPath = strParentPath + node.strName + Common.FOLDER_FLAG;
        if( node.nNodeType != FileGarbageCommon.NODE_TYPE_INVALID )
        {
            SQLiteStatement statement = null;
            // The node type picks the target table: OFFICIAL_AD rows go to AD, OFFICIAL_CACHE to
            // CACHE and OFFICIAL_RESIDUE to DATA, the mapping LoadFormDB reverses.
            switch( node.nNodeType )
            {
                case FileGarbageCommon.NODE_TYPE_OFFICIAL_AD :
                {
                    statement = statementAD;
                    break;
                }

                case FileGarbageCommon.NODE_TYPE_OFFICIAL_CACHE :
                {
                    statement = statementCache;
                    break;
                }

                case FileGarbageCommon.NODE_TYPE_OFFICIAL_RESIDUE :
                {
                    statement = statementData;
                    break;
                }

                default :
                {
                    Assert.AST(false);
                }
            }

            // Binding by TABLE_AD positions fits all three statements because their column order
            // is identical. A null description is stored as an empty string, and the app list is
            // stored as IDs only.
            statement.bindString(TABLE_AD_PATH+1, strPath);
            statement.bindString(TABLE_AD_DESC+1, node.strDesc==null?"":node.strDesc);
            statement.bindString(TABLE_AD_ID_LIST+1, InfoListToString(node.listApp));
            statement.bindLong(TABLE_AD_EXIST_REGULAR+1, bRegular==true?1:0);
            statement.bindLong(TABLE_AD_CRITICAL_DATA+1, node.bCriticalData==true?1:0);

            // executeInsert reports failure as -1. The exception thrown here leaves DumpToDB
            // without marking its transaction successful.
            if( statement.executeInsert() == -1 )
            {
                throw new IllegalStateException( String.format("SpecialList::DumpBlackList(): Insert %s fail", FileGarbageCommon.NODE_TYPE.STRING[node.nNodeType]) );
            }
        }

        // Children are visited even under a typed node, so nested typed nodes get rows of their
        // own.
        if( node.listChild != null && node.listChild.isEmpty() == false )
        {
            for( BlackTreeNode nodeTemp : node.listChild )
            {
                DumpBlackList(strPath, nodeTemp, statementAD, statementCache, statementData, bRegular);
            }
        }
    }

    /**
     * Joins the apps' IDs with commas in list order: IDs 4, 9 and 12 give "4,9,12". A null or
     * empty list gives an empty string, which StringToInfoList turns back into null.
     */
    private static String InfoListToString( ArrayListEx<AppSimpleInfo> list )
    {
        String str = "";

        if( list != null )
        {
            if( list.size() > 0 )
            {
                str = String.valueOf(list.get(0).nID);
            }

            for( int n = 1; n < list.size(); n++ )
            {
                str += String.format(",%d", list.get(n).nID);
            }

        }

        return str;
    }

    /**
     * Resolves a comma-separated ID list against sl.m_listAppInfo, which must already be sorted by
     * s_cmpAppSimpleInfoByID. IDs with no record are skipped, so "3,7" with only 7 known gives a
     * one-element list. A string that AlgoString.isEmpty reports empty gives null, and a
     * non-numeric part throws NumberFormatException. finder is overwritten for each ID. The
     * returned list holds the shared records from m_listAppInfo, not copies.
     */
    private static ArrayListEx<AppSimpleInfo> StringToInfoList( String strIDList, AppSimpleInfo finder, SpecialList sl )
    {
        ArrayListEx<AppSimpleInfo> list = null;

        if( AlgoString.isEmpty(strIDList) == false )
        {
            list = new ArrayListEx<AppSimpleInfo>();

            String[] arrID = strIDList.split(",");
            for( int n = 0; n < arrID.length; n++ )
            {
                finder.nID = Integer.parseInt(arrID[n]);
                int nIndex = Collections.binarySearch(sl.m_listAppInfo, finder, s_cmpAppSimpleInfoByID);
                if( nIndex >= 0 )
                {
                    list.add(sl.m_listAppInfo.get(nIndex));
                }
            }
        }

        return list;
    }

    /**
     * Rewrites every table in one transaction and then, when bNeedEncode is true, RC4-transforms
     * the file. It returns true only after both steps succeed. An insert failure throws
     * IllegalStateException after the transaction has ended unmarked and the database is closed. A
     * key or file error in the encoding step returns false instead. DumpFile wraps this method to
     * turn exceptions into false.
     */
    public static boolean DumpToDB( SpecialList sl, String strPathFileName, boolean bNeedEncode )
    {
        boolean result = false;
        // With encoding, the database is built under the ".org" name first and the encoding step
        // below writes the final file at strPathFileName; without it, it is built there directly.
        String strTempPathFileName = bNeedEncode == true ? strPathFileName + ".org" : strPathFileName;

        // The folders for the final file and for the database being built are created before
        // SQLite opens the database there.
        Util.BuildPath(AlgoPath.getPath(strPathFileName));
        Util.BuildPath(AlgoPath.getPath(strTempPathFileName));

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(strTempPathFileName, null);
        if( db != null )
        {
            // All drops, creates and inserts share this transaction, so a failed insert commits
            // none of the new content.
            db.beginTransaction();

            try
            {
                // This version stamp is what LoadFormDB checks before it reads anything.
                db.setVersion(VERSION_CODE);

                // Dropping every table first means the file holds only this instance's data, even
                // when a database already existed at that path.
                db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_APP_INFO));
                db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_APP_PATH));
                db.execSQL(String.format("DROP TABLE IF EXISTS  %s", TABLE_AD));
                db.execSQL(String.format("DROP TABLE IF EXISTS  %s", TABLE_CACHE));
                db.execSQL(String.format("DROP TABLE IF EXISTS  %s", TABLE_DATA));
                db.execSQL(String.format("DROP TABLE IF EXISTS  %s", TABLE_WHITE_LIST));
                db.execSQL(String.format("DROP TABLE IF EXISTS  %s", TABLE_APK_PATH));

                db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s( %s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s TEXT)",
                        TABLE_APP_INFO, TABLE_APP_INFO_ELEM[TABLE_APP_INFO_ID], TABLE_APP_INFO_ELEM[TABLE_APP_PAK_NAME], TABLE_APP_INFO_ELEM[TABLE_APP_APP_NAME]));
                db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s( %s TEXT PRIMARY KEY NOT NULL, %s TEXT)",
                        TABLE_APP_PATH, TABLE_APP_PATH_ELEM[TABLE_APP_PATH_CONTENT], TABLE_APP_PATH_ELEM[TABLE_APP_PATH_ID_LIST]));
                db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s( %s TEXT PRIMARY KEY NOT NULL, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER)",
                        TABLE_AD, TABLE_AD_ELEM[TABLE_AD_PATH], TABLE_AD_ELEM[TABLE_AD_DESC], TABLE_AD_ELEM[TABLE_AD_ID_LIST], TABLE_AD_ELEM[TABLE_AD_EXIST_REGULAR], TABLE_AD_ELEM[TABLE_AD_CRITICAL_DATA]));
                db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s( %s TEXT PRIMARY KEY NOT NULL, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER)",
                        TABLE_CACHE, TABLE_CACHE_ELEM[TABLE_CACHE_PATH], TABLE_CACHE_ELEM[TABLE_CACHE_DESC], TABLE_CACHE_ELEM[TABLE_CACHE_ID_LIST], TABLE_CACHE_ELEM[TABLE_CACHE_EXIST_REGULAR], TABLE_CACHE_ELEM[TABLE_CACHE_CRITICAL_DATA]));
                db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s( %s TEXT PRIMARY KEY NOT NULL, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER)",
                        TABLE_DATA, TABLE_DATA_ELEM[TABLE_DATA_PATH], TABLE_DATA_ELEM[TABLE_DATA_DESC], TABLE_DATA_ELEM[TABLE_DATA_ID_LIST], TABLE_DATA_ELEM[TABLE_DATA_EXIST_REGULAR], TABLE_DATA_ELEM[TABLE_DATA_CRITICAL_DATA]));
                db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s( %s TEXT NOT NULL, %s INTEGER)",
                        TABLE_WHITE_LIST, TABLE_WHITE_LIST_ELEM[TABLE_WHITE_LIST_PATH], TABLE_WHITE_LIST_ELEM[TABLE_WHITE_LIST_EXIST_REGULAR]));
                db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s( %s TEXT NOT NULL)",
                        TABLE_APK_PATH, TABLE_APK_PATH_ELEM[TABLE_APK_PATH_CONTENT]));

                SQLiteStatement statement;
                statement = null;
                // Package name and app name are bound with bindString, which rejects null, so each
                // must be non-null here. IDs become the APP_INFO primary key, so duplicates fail
                // the insert.
                if( sl.m_listAppInfo != null )
                {
                    statement = db.compileStatement( String.format("INSERT INTO %s(%s, %s, %s) VALUES (?,?,?) ",
                                    TABLE_APP_INFO, TABLE_APP_INFO_ELEM[TABLE_APP_INFO_ID], TABLE_APP_INFO_ELEM[TABLE_APP_PAK_NAME], TABLE_APP_INFO_ELEM[TABLE_APP_APP_NAME]) );
                    for( AppSimpleInfo info : sl.m_listAppInfo )
                    {
                        statement.bindLong(TABLE_APP_INFO_ID+1, info.nID);
                        statement.bindString(TABLE_APP_PAK_NAME+1, info.strPackageName);
                        statement.bindString(TABLE_APP_APP_NAME+1, info.strAppName);

                        if( statement.executeInsert() == -1 )
                        {
                            throw new IllegalStateException("SpecialList::DumpToDB(): Insert AppSimpleInfo fail");
                        }
                    }
                }

                statement = null;
                // Each path record stores its apps as an ID string. Those IDs only resolve on load
                // if the same IDs were written to APP_INFO above.
                if( sl.m_listAppPath != null )
                {
                    statement = db.compileStatement( String.format("INSERT INTO %s(%s, %s) VALUES(?,?) ",
                                    TABLE_APP_PATH, TABLE_APP_PATH_ELEM[TABLE_APP_PATH_CONTENT], TABLE_APP_PATH_ELEM[TABLE_APP_PATH_ID_LIST]) );
                    for( PathRecord info : sl.m_listAppPath )
                    {
                        statement.bindString(TABLE_APP_PATH_CONTENT+1, info.strPath);
                        statement.bindString(TABLE_APP_PATH_ID_LIST+1, InfoListToString(info.listApp));

                        if( statement.executeInsert() == -1 )
                        {
                            throw new IllegalStateException("SpecialList::DumpToDB(): Insert AppPath fail");
                        }
                    }
                }

                // Once either tree is non-empty, both trees are iterated, and each root's subtree
                // is written by DumpBlackList. The exact tree is written with exist_regular 0 and
                // the pattern tree with 1.
                if( (sl.m_listBlackTree != null && sl.m_listBlackTree.isEmpty() == false)
                        || (sl.m_listBlackTreeRegular != null && sl.m_listBlackTreeRegular.isEmpty() == false) )
                {
                    SQLiteStatement statementAD = db.compileStatement( String.format("INSERT INTO %s(%s, %s, %s, %s, %s) VALUES(?,?,?,?,?) ",
                            TABLE_AD, TABLE_AD_ELEM[TABLE_AD_PATH], TABLE_AD_ELEM[TABLE_AD_DESC], TABLE_AD_ELEM[TABLE_AD_ID_LIST], TABLE_AD_ELEM[TABLE_AD_EXIST_REGULAR], TABLE_AD_ELEM[TABLE_AD_CRITICAL_DATA]));
                    SQLiteStatement statementCache = db.compileStatement( String.format("INSERT INTO %s(%s, %s, %s, %s, %s) VALUES(?,?,?,?,?) ",
                            TABLE_CACHE, TABLE_CACHE_ELEM[TABLE_CACHE_PATH], TABLE_CACHE_ELEM[TABLE_CACHE_DESC], TABLE_CACHE_ELEM[TABLE_CACHE_ID_LIST], TABLE_CACHE_ELEM[TABLE_CACHE_EXIST_REGULAR], TABLE_CACHE_ELEM[TABLE_CACHE_CRITICAL_DATA]));
                    SQLiteStatement statementData = db.compileStatement( String.format("INSERT INTO %s(%s, %s, %s, %s, %s) VALUES(?,?,?,?,?) ",
                            TABLE_DATA, TABLE_DATA_ELEM[TABLE_DATA_PATH], TABLE_DATA_ELEM[TABLE_DATA_DESC], TABLE_DATA_ELEM[TABLE_DATA_ID_LIST], TABLE_DATA_ELEM[TABLE_DATA_EXIST_REGULAR], TABLE_DATA_ELEM[TABLE_DATA_CRITICAL_DATA]));

                    Iterator<BlackTreeNode> it;

                    it = sl.m_listBlackTree.iterator();
                    while( it.hasNext() )
                    {
                        BlackTreeNode node = it.next();
                        DumpBlackList("", node, statementAD, statementCache, statementData, false);
                    }

                    it = sl.m_listBlackTreeRegular.iterator();
                    while( it.hasNext() )
                    {
                        BlackTreeNode node = it.next();
                        DumpBlackList("", node, statementAD, statementCache, statementData, true);
                    }
                }

                // White-list rows are written only when both lists exist. Exact entries get
                // exist_regular 0 and patterns get 1, through one shared statement.
                if( sl.m_listWhite != null && sl.m_listWhiteRegular != null )
                {
                    statement = db.compileStatement( String.format("INSERT INTO %s(%s, %s) VALUES(?,?) ",
                                    TABLE_WHITE_LIST, TABLE_WHITE_LIST_ELEM[TABLE_WHITE_LIST_PATH], TABLE_WHITE_LIST_ELEM[TABLE_WHITE_LIST_EXIST_REGULAR]) );
                    if( sl.m_listWhite != null )
                    {
                        for( String info : sl.m_listWhite )
                        {
                            statement.bindString(TABLE_WHITE_LIST_PATH + 1, info);
                            statement.bindLong(TABLE_WHITE_LIST_EXIST_REGULAR + 1, 0);

                            if( statement.executeInsert() == -1 )
                            {
                                throw new IllegalStateException("SpecialList::DumpToDB(): Insert WhiteList fail");
                            }
                        }
                    }

                    if( sl.m_listWhiteRegular != null )
                    {
                        for( String info : sl.m_listWhiteRegular )
                        {
                            statement.bindString(TABLE_WHITE_LIST_PATH + 1, info);
                            statement.bindLong(TABLE_WHITE_LIST_EXIST_REGULAR + 1, 1);

                            if( statement.executeInsert() == -1 )
                            {
                                throw new IllegalStateException("SpecialList::DumpToDB(): Insert WhiteListRegular fail");
                            }
                        }
                    }
                }

                statement = null;
                // APK paths are written in list order as plain rows.
                if( sl.m_listApkPath != null )
                {
                    statement = db.compileStatement( String.format("INSERT INTO %s(%s) VALUES(?) ",
                                    TABLE_APK_PATH, TABLE_APK_PATH_ELEM[TABLE_APK_PATH_CONTENT]) );
                    if( sl.m_listApkPath != null )
                    {
                        for( String info : sl.m_listApkPath )
                        {
                            statement.bindString(TABLE_APK_PATH_CONTENT+1, info);

                            if( statement.executeInsert() == -1 )
                            {
                                throw new IllegalStateException("SpecialList::DumpToDB(): Insert ApkPath fail");
                            }
                        }
                    }
                }

                // Marking success is the last step inside try. Any exception before it leaves
                // endTransaction to roll everything back.
                db.setTransactionSuccessful();
            }
            finally
            {
                // The database is closed in every case, so the encoding step reads a closed,
                // complete file.
                db.endTransaction();
                db.close();
                db = null;
            }

            // Without encoding, the database was already written to strPathFileName itself.
            if( bNeedEncode == true )
            {
                RC4Crypter crypter = new RC4Crypter();
                // The key is built from a fixed string constant, and LoadFormDB builds the same
                // key, which is what lets it undo this transform. If building the key fails, false
                // is returned and the untransformed database stays under the ".org" name.
                if( crypter.BuildKey("RC4_KEY_PLACEHOLDER".getBytes()) == false )
                {
                    return result;
                }

                // Each chunk holds up to 8192*200 = 1,638,400 bytes. The byte count of each read
                // decides how many transformed bytes are written, so the output has the same
                // length as the input.
                byte[] buffer = new byte[8192 * 200];
                byte[] bufferFinal = new byte[8192 * 200];
                int nLength;

                RandomAccessFile fileOrg = null;
                RandomAccessFile fileEncode = null;
                try
                {
                    fileOrg = new RandomAccessFile(strTempPathFileName, "rw");
                    fileEncode = new RandomAccessFile(strPathFileName, "rw");
                    // Chunks go through crypter.Update in file order, all with the same crypter
                    // object.
                    while( (nLength = fileOrg.read(buffer)) > 0 )
                    {
                        crypter.Update(buffer, bufferFinal, nLength);
                        fileEncode.write(bufferFinal, 0, nLength);
                    }
                    fileOrg.close();
                    fileEncode.close();
                }
                catch( Exception e )
                {
                    // After a read or write error, both files are closed quietly and false is
                    // returned.
                    if( fileOrg != null ){ try{ fileOrg.close(); }catch( Exception e1 ){} }
                    if( fileEncode != null ){ try{ fileEncode.close(); }catch( Exception e1 ){} }
                    return result;
                }
            }

            // Reached only when the database was built and, if asked for, the transformed copy was
            // written.
            result = true;
        }

        return result;
    }

    /**
     * Fills sl from a file written by DumpToDB, first RC4-transforming it into a temporary file
     * when bNeedDecode is true. Both trees are replaced by empty sets even if loading then fails.
     * The other lists are appended to, so the method is meant for a fresh instance. It returns
     * true only when the version is 1 to 3 and every table was read. A missing file or a key or
     * copy failure gives false. The case flag and comparators are set only on success.
     */
    public static boolean LoadFormDB( SpecialList sl, String strPathFileName, boolean bCaseSensitive, boolean bNeedDecode )
    {
        boolean result = false;

        // The tree comparator is fixed here for the top level. UpdateBlackTreeSet receives the
        // same bCaseSensitive, so its child sets use the same ordering.
        sl.m_listBlackTree = new TreeSetEx<BlackTreeNode>(bCaseSensitive==true?s_cmpBlackTreeNode:s_cmpBlackTreeNodeI);
        sl.m_listBlackTreeRegular = new TreeSetEx<BlackTreeNode>(bCaseSensitive==true?s_cmpBlackTreeNode:s_cmpBlackTreeNodeI);

        File file = new File(strPathFileName);
        if( file.exists() == true )
        {
            // The decoded copy is named temp.tmp after the prefix that AlgoPath.getPath returns.
            // The finally block below deletes that name whether or not decoding ran.
            String strTempPathFileName = AlgoPath.getPath(strPathFileName) + "temp.tmp";

            if( bNeedDecode == true )
            {
                RC4Crypter crypter = new RC4Crypter();
                if( crypter.BuildKey("RC4_KEY_PLACEHOLDER".getBytes()) == false )
                {
                    return result;
                }

                byte[] buffer = new byte[8192*200];
                int nLength;

                RandomAccessFile fileOrg = null;
                RandomAccessFile fileEncode = null;
                try
                {
                    fileOrg = new RandomAccessFile(strTempPathFileName, "rw");
                    fileEncode = new RandomAccessFile(strPathFileName, "rw");
                    while( (nLength = fileEncode.read(buffer)) > 0 )
                    {
                        // Decoding works in place in a single buffer and uses the same key as
                        // DumpToDB.
                        crypter.Update(buffer, buffer, nLength);
                        fileOrg.write(buffer, 0, nLength);
                    }
                    fileOrg.close();
                    fileEncode.close();

                    // From here on, SQLite opens the decoded copy instead of the stored file.
                    strPathFileName = strTempPathFileName;
                }
                catch( Exception e )
                {
                    if( fileOrg != null ){ try{ fileOrg.close(); }catch( Exception e1 ){} }
                    if( fileEncode != null ){ try{ fileEncode.close(); }catch( Exception e1 ){} }
                    return result;
                }
            }

            // openOrCreateDatabase would create an empty database for a missing path, but the
            // exists check above has already excluded that for the stored file.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(strPathFileName, null);
            if( db != null )
            {
                db.beginTransaction();

                try
                {
                    int nVersionCode = db.getVersion();
                    // An early return here still runs the finally block, which ends the
                    // transaction, closes the database and deletes the temporary file.
                    if( nVersionCode < VERSION_CODE_BASE || nVersionCode > VERSION_CODE )
                    {
                        return result;
                    }

                    Cursor cursor;
                    AppSimpleInfo info;

                    cursor = null;
                    try
                    {
                        cursor = db.rawQuery(String.format("SELECT %s, %s, %s FROM %s ",
                                TABLE_APP_INFO_ELEM[TABLE_APP_INFO_ID], TABLE_APP_INFO_ELEM[TABLE_APP_PAK_NAME], TABLE_APP_INFO_ELEM[TABLE_APP_APP_NAME],
                                TABLE_APP_INFO), null);
                        while (cursor.moveToNext())
                        {
                            info = new AppSimpleInfo();
                            // Column positions follow the SELECT list, which is written in
                            // TABLE_APP_INFO_ELEM order.
                            info.nID = cursor.getInt(TABLE_APP_INFO_ID);
                            info.strAppName = cursor.getString(TABLE_APP_APP_NAME);
                            // Package names are lowercased on load. The schema declares pak_name
                            // NOT NULL, so DumpToDB's files always give a value here.
                            info.strPackageName = cursor.getString(TABLE_APP_PAK_NAME).toLowerCase();
                            sl.m_listAppInfo.add(info);
                        }
                    }
                    finally
                    {
                        // Sorting by ID, largest first, must finish before any ID list below is
                        // resolved, because StringToInfoList binary-searches this list.
                        Collections.sort(sl.m_listAppInfo, s_cmpAppSimpleInfoByID);
                        if (cursor != null)
                        {
                            cursor.close();
                            cursor = null;
                        }
                    }

                    // One probe is shared by all the ID lookups in the tables that follow.
                    info = new AppSimpleInfo();
                    cursor = null;
                    try
                    {
                        cursor = db.rawQuery(String.format("SELECT %s, %s FROM %s ",
                                TABLE_APP_PATH_ELEM[TABLE_APP_PATH_CONTENT], TABLE_APP_PATH_ELEM[TABLE_APP_PATH_ID_LIST],
                                TABLE_APP_PATH), null);
                        while (cursor.moveToNext())
                        {
                            // The PathRecord constructor clones the resolved apps, so path records
                            // do not share app objects with m_listAppInfo.
                            sl.m_listAppPath.add(new PathRecord(cursor.getString(TABLE_APP_PATH_CONTENT), StringToInfoList(cursor.getString(TABLE_APP_PATH_ID_LIST), info, sl)));
                        }
                    }
                    finally
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                            cursor = null;
                        }
                    }

                    String strPath;
                    String strDesc;
                    boolean bCriticalData;
                    ArrayListEx<AppSimpleInfo> listApp;

                    cursor = null;
                    try
                    {
                        cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s FROM %s ",
                                TABLE_AD_ELEM[TABLE_AD_PATH], TABLE_AD_ELEM[TABLE_AD_DESC], TABLE_AD_ELEM[TABLE_AD_ID_LIST], TABLE_AD_ELEM[TABLE_AD_EXIST_REGULAR], TABLE_AD_ELEM[TABLE_AD_CRITICAL_DATA],
                                TABLE_AD), null);
                        while (cursor.moveToNext())
                        {
                            // Only rows with exist_regular 0 are inserted, each into the exact
                            // tree with the type of its table. Pattern rows remain in the file but
                            // are not kept in memory.
                            strPath = cursor.getString(TABLE_AD_PATH);
                            strDesc = cursor.getString(TABLE_AD_DESC);
                            // Any non-zero critical value counts as true.
                            bCriticalData = cursor.getInt(TABLE_AD_CRITICAL_DATA)==0?false:true;
                            listApp = StringToInfoList(cursor.getString(TABLE_AD_ID_LIST), info, sl);

                            // 要去除所有exist_regular==1的项
                            if( cursor.getInt(TABLE_AD_EXIST_REGULAR) == 0 )
                            {
                                // AD entries get OFFICIAL_AD, CACHE entries OFFICIAL_CACHE and residue data
                                // OFFICIAL_RESIDUE, matching the switch in Match and DumpBlackList.
                                UpdateBlackTreeSet(sl.m_listBlackTree, bCaseSensitive, strPath, strDesc, listApp, FileGarbageCommon.NODE_TYPE_OFFICIAL_AD, bCriticalData);
                            }
                        }
                    }
                    finally
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                            cursor = null;
                        }
                    }

                    cursor = null;
                    try
                    {
                        cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s FROM %s ",
                                TABLE_CACHE_ELEM[TABLE_CACHE_PATH], TABLE_CACHE_ELEM[TABLE_CACHE_DESC], TABLE_CACHE_ELEM[TABLE_CACHE_ID_LIST], TABLE_CACHE_ELEM[TABLE_CACHE_EXIST_REGULAR], TABLE_CACHE_ELEM[TABLE_CACHE_CRITICAL_DATA],
                                TABLE_CACHE), null);
                        while (cursor.moveToNext())
                        {
                            strPath = cursor.getString(TABLE_CACHE_PATH);
                            strDesc = cursor.getString(TABLE_CACHE_DESC);
                            listApp = StringToInfoList(cursor.getString(TABLE_CACHE_ID_LIST), info, sl);
                            bCriticalData = cursor.getInt(TABLE_CACHE_CRITICAL_DATA)==0?false:true;

                            // As with AD rows, only exact CACHE rows are added, typed
                            // OFFICIAL_CACHE.
                            if( cursor.getInt(TABLE_CACHE_EXIST_REGULAR) == 0 )
                            {
                                UpdateBlackTreeSet(sl.m_listBlackTree, bCaseSensitive, strPath, strDesc, listApp, FileGarbageCommon.NODE_TYPE_OFFICIAL_CACHE, bCriticalData);
                            }
                        }
                    }
                    finally
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                            cursor = null;
                        }
                    }

                    cursor = null;
                    try
                    {
                        cursor = db.rawQuery(String.format("SELECT %s, %s, %s, %s, %s FROM %s ",
                                TABLE_DATA_ELEM[TABLE_DATA_PATH], TABLE_DATA_ELEM[TABLE_DATA_DESC], TABLE_DATA_ELEM[TABLE_DATA_ID_LIST], TABLE_DATA_ELEM[TABLE_DATA_EXIST_REGULAR], TABLE_DATA_ELEM[TABLE_DATA_CRITICAL_DATA],
                                TABLE_DATA), null);
                        while (cursor.moveToNext())
                        {
                            strPath = cursor.getString(TABLE_DATA_PATH);
                            strDesc = cursor.getString(TABLE_DATA_DESC);
                            listApp = StringToInfoList(cursor.getString(TABLE_DATA_ID_LIST), info, sl);
                            bCriticalData = cursor.getInt(TABLE_DATA_CRITICAL_DATA)==0?false:true;

                            // DATA rows become OFFICIAL_RESIDUE nodes, which Match reports as
                            // RESIDUE_APP_DATA.
                            if( cursor.getInt(TABLE_DATA_EXIST_REGULAR) == 0 )
                            {
                                UpdateBlackTreeSet(sl.m_listBlackTree, bCaseSensitive, strPath, strDesc, listApp, FileGarbageCommon.NODE_TYPE_OFFICIAL_RESIDUE, bCriticalData);
                            }
                        }
                    }
                    finally
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                            cursor = null;
                        }
                    }

                    cursor = null;
                    try
                    {
                        cursor = db.rawQuery(String.format("SELECT %s, %s FROM %s ",
                                TABLE_WHITE_LIST_ELEM[TABLE_WHITE_LIST_PATH], TABLE_WHITE_LIST_ELEM[TABLE_WHITE_LIST_EXIST_REGULAR],
                                TABLE_WHITE_LIST), null);
                        while (cursor.moveToNext())
                        {
                            // Rows with a non-zero exist_regular go to the pattern list, and all
                            // other rows go to the exact list.
                            if (cursor.getInt(TABLE_WHITE_LIST_EXIST_REGULAR) != 0)
                            {
                                sl.m_listWhiteRegular.add(cursor.getString(TABLE_WHITE_LIST_PATH));
                            }
                            else
                            {
                                sl.m_listWhite.add(cursor.getString(TABLE_WHITE_LIST_PATH));
                            }
                        }
                    }
                    finally
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                            cursor = null;
                        }
                    }

                    cursor = null;
                    try
                    {
                        cursor = db.rawQuery(String.format("SELECT %s FROM %s ",
                                TABLE_APK_PATH_ELEM[TABLE_APK_PATH_CONTENT],
                                TABLE_APK_PATH), null);
                        while (cursor.moveToNext())
                        {
                            sl.m_listApkPath.add(cursor.getString(TABLE_APK_PATH_CONTENT));
                        }
                    }
                    finally
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                            cursor = null;
                        }
                    }

                    // Marking this read transaction successful commits nothing new. The state
                    // fields are set only after this point, so a failed load leaves them
                    // unchanged.
                    db.setTransactionSuccessful();

                    sl.m_bCaseSensitive = bCaseSensitive;
                    // The comparators follow the case flag just stored, so Match searches the
                    // lists in the same order they are sorted in below.
                    sl.m_cmpString = sl.m_bCaseSensitive==true?s_cmpString:s_cmpStringI;
                    sl.m_cmpPathRecordMap = sl.m_bCaseSensitive==true?s_cmpPathRecord:s_cmpPathRecordI;
                    result = true;

                    if( sl.m_listAppPath.isEmpty() == false )
                    {
                        // Paths are sorted ignoring case whatever bCaseSensitive says. m_listWhite
                        // must be sorted with m_cmpString for Match's binary search to be valid.
                        Collections.sort(sl.m_listAppPath, s_cmpPathRecordI);
                    }
                    if( sl.m_listWhite.isEmpty() == false )
                    {
                        Collections.sort(sl.m_listWhite, sl.m_cmpString);
                    }
                    if( sl.m_listWhiteRegular.isEmpty() == false )
                    {
                        Collections.sort(sl.m_listWhiteRegular, sl.m_cmpString);
                    }
                    if( sl.m_listApkPath.isEmpty() == false )
                    {
                        Collections.sort(sl.m_listApkPath, sl.m_cmpString);
                    }
                }
                finally
                {
                    db.endTransaction();
                    db.close();
                    db = null;

                    // File.delete simply returns false when no temporary file exists, so this also
                    // runs when nothing was decoded.
                    File fileTemp = new File(strTempPathFileName);
                    fileTemp.delete();
                }
            }
        }

        return result;
    }

    /**
     * Same as DumpToDB, except that any exception, including the insert failures it throws, is
     * swallowed and reported as false.
     */
    public static boolean DumpFile( SpecialList sl, String strPathFileName, boolean bNeedEncode )
    {
        boolean result = false;

        try
        {
            result = DumpToDB(sl, strPathFileName, bNeedEncode);
        }
        catch( Exception e )
        {
        }

        return result;
    }

    /**
     * Same as LoadFormDB, except that any exception, such as a malformed ID list, is swallowed and
     * reported as false.
     */
    public static boolean LoadFile( SpecialList sl, String strPathFileName, boolean bCaseSensitive, boolean bNeedDecode )
    {
        boolean result = false;

        try
        {
            result = LoadFormDB(sl, strPathFileName, bCaseSensitive, bNeedDecode);
        }
        catch( Exception e )
        {
        }

        return result;
    }

    /**
     * Adds one path to a tree set, creating any missing folder nodes, and stamps the node for the
     * last folder name with the type, the critical flag and, if given, the app list. Example:
     * "Android/data/x" added to an empty set creates root "Android" and children "data" and "x",
     * and only x gets the type. An existing node keeps its description but has its type
     * overwritten. A path that AlgoString.isEmpty reports empty does nothing.
     */
    public static void UpdateBlackTreeSet(  TreeSetEx<BlackTreeNode> listBlackTree, boolean bCaseSensitive,
                                            String strPath, String strDesc,
                                            ArrayListEx<AppSimpleInfo> listApp,
                                            int nNodeType,
                                            boolean bCriticalData )
    {
        if( AlgoString.isEmpty(strPath) == false )
        {
            String arrFolder[] = strPath.split("/");
            if( arrFolder.length > 0 )
            {
                BlackTreeNode nodeLast;

                // Find root
                s_finderBlackTreeNode.strName = arrFolder[0];
                // The shared probe's comparator reads only strName. A root created here has no
                // description, parent or root link.
                BlackTreeNode nodeRoot = listBlackTree.find(s_finderBlackTreeNode);
                if( nodeRoot == null ) // Create root if not found
                {
                    nodeRoot = new BlackTreeNode();
                    nodeRoot.strName = s_finderBlackTreeNode.strName;
                    listBlackTree.add(nodeRoot);
                }

                nodeLast = nodeRoot;

                // A one-name path stamps the root itself, leaving its description null.
                if( arrFolder.length > 1 )
                {
                    BlackTreeNode nodeTemp;
                    BlackTreeNode nodeParent = nodeRoot;

                    for( int n = 1; n < arrFolder.length; n++ )
                    {
                        // Child sets are created lazily, with the same comparator choice as the
                        // top level.
                        if( nodeParent.listChild == null )
                        {
                            nodeParent.listChild = new TreeSetEx<BlackTreeNode>( bCaseSensitive==true?s_cmpBlackTreeNode:s_cmpBlackTreeNodeI );
                        }

                        s_finderBlackTreeNode.strName = arrFolder[n];
                        nodeTemp = nodeParent.listChild.find(s_finderBlackTreeNode);
                        if( nodeTemp == null )
                        {
                            nodeTemp = new BlackTreeNode();
                            nodeTemp.strName   = s_finderBlackTreeNode.strName;
                            // The entry's description goes to every node created on the way, not
                            // only the last one. Nodes that already exist keep their own.
                            nodeTemp.strDesc   = strDesc;
                            // parent and root links let a node be traced upward. Roots keep null
                            // in both fields.
                            nodeTemp.parent    = nodeParent;
                            nodeTemp.root      = nodeRoot;
                            nodeParent.listChild.add(nodeTemp);
                        }

                        nodeLast = nodeTemp;
                        nodeParent = nodeTemp;
                    }
                }

                // Setting the type last leaves folders created along the way at type INVALID, which
                // matching treats as plain steps.
                nodeLast.nNodeType = nNodeType;
                nodeLast.bCriticalData = bCriticalData;

                // A null list leaves any app list set by an earlier entry in place.
                if( listApp != null )
                {
                    nodeLast.listApp = listApp;
                }
            }
        }
    }

    /**
     * Orders by folder name ignoring case, with nulls first. Nodes whose names differ only in case
     * count as the same key, so the set keeps the node added first.
     */
    public static class CMPBlackTreeNodeI implements Comparator<BlackTreeNode>
    {
        @Override
        public int compare(BlackTreeNode lhs, BlackTreeNode rhs)
        {
            if( lhs == null && rhs != null ){ return -1; }
            else if( lhs != null && rhs == null ){ return 1; }
            else if( lhs != null && rhs != null )
            {
                if( lhs.strName == null && rhs.strName != null ){ return -1; }
                else if( lhs.strName != null && rhs.strName == null ){ return 1; }
                else if( lhs.strName != null && rhs.strName != null )
                {
                    int i = lhs.strName.compareToIgnoreCase(rhs.strName);
                    if( i != 0 ){ return i; }
                }
            }

            return 0;
        }
    }

    /**
     * Case-sensitive version, under which "Data" and "data" are separate children.
     */
    public static class CMPBlackTreeNode implements Comparator<BlackTreeNode>
    {
        @Override
        public int compare( BlackTreeNode lhs, BlackTreeNode rhs )
        {
            if( lhs == null && rhs != null ){ return -1; }
            else if( lhs != null && rhs == null ){ return 1; }
            else if( lhs != null && rhs != null )
            {
                if( lhs.strName == null && rhs.strName != null ){ return -1; }
                else if( lhs.strName != null && rhs.strName == null ){ return 1; }
                else if( lhs.strName != null && rhs.strName != null )
                {
                    int i = lhs.strName.compareTo(rhs.strName);
                    if( i != 0 ){ return i; }
                }
            }

            return 0;
        }
    }

    /**
     * One folder level of a tree. nNodeType is NODE_TYPE_INVALID for a plain intermediate folder
     * and a FileGarbageCommon type for an entry. listChild stays null until a child is added.
     */
    public static class BlackTreeNode implements Cloneable, Copyable, Comparable<BlackTreeNode>
    {
        public String                       strName;
        public String                       strDesc;
        public ArrayListEx<AppSimpleInfo>    listApp;
        public int                          nNodeType;
        public boolean                      bCriticalData;

        public BlackTreeNode                root;
        public BlackTreeNode                parent;
        public TreeSetEx<BlackTreeNode>      listChild;

        /**
         * root and parent are copied as references, while listApp and listChild are replaced by
         * their containers' clone(). A source of another class throws ClassCastException.
         */
        @Override
        public boolean copyFrom(Copyable src)
        {
            if( src == null ){ return false; }
            BlackTreeNode srcInfo = (BlackTreeNode)src;

            strName         = srcInfo.strName;
            strDesc         = srcInfo.strDesc;
            if( srcInfo.listApp == null )
            {
                listApp = null;
            }
            else
            {
                listApp         = srcInfo.listApp.clone();
            }

            nNodeType       = srcInfo.nNodeType;
            bCriticalData   = srcInfo.bCriticalData;
            root            = srcInfo.root;
            parent          = srcInfo.parent;
            if( srcInfo.listChild == null )
            {
                listChild = null;
            }
            else
            {
                listChild       = srcInfo.listChild.clone();
            }

            return true;
        }

        @Override
        public BlackTreeNode clone()
        {
            BlackTreeNode temp = new BlackTreeNode();
            temp.copyFrom(this);

            return temp;
        }

        /**
         * Compares name and description another against this, then the app lists, type and
         * critical flag, and finally root, parent and children by identity hash code. Two
         * separately built nodes therefore seldom compare equal. The tree sets here are built with
         * CMPBlackTreeNode or CMPBlackTreeNodeI, so this order does not place nodes in them.
         */
        @Override
        public int compareTo( BlackTreeNode another )
        {
            int i;

            if( another.strName == null && strName != null )
            {
                return 1;
            }
            else if( another.strName != null && strName == null )
            {
                return -1;
            }
            else if( another.strName != null && strName != null )
            {
                i = another.strName.compareTo(strName);
                if( i != 0 ){ return i; }
            }

            if( another.strDesc == null && strDesc != null )
            {
                return 1;
            }
            else if( another.strDesc != null && strDesc == null )
            {
                return -1;
            }
            else if( another.strDesc != null && strDesc != null )
            {
                i = another.strDesc.compareTo(strDesc);
                if( i != 0 ){ return i; }
            }

            if( another.listApp == null && listApp != null )
            {
                return -1;
            }
            else if( another.listApp != null && listApp == null )
            {
                return 1;
            }
            else if( another.listApp != null && listApp != null )
            {
                if( another.listApp.size() < listApp.size() )
                {
                    return -1;
                }
                else if( another.listApp.size() > listApp.size() )
                {
                    return 1;
                }
                else
                {
                    int nCount = listApp.size();
                    for( int n = 0; n < nCount; n++ )
                    {
                        i = another.listApp.get(n).compareTo(listApp.get(n));
                        if( i != 0 ){ return i; }
                    }
                }
            }

            if( another.nNodeType > nNodeType )
            {
                return -1;
            }
            else if( another.nNodeType < nNodeType )
            {
                return 1;
            }

            if( another.bCriticalData == true && bCriticalData == false )
            {
                return -1;
            }
            else if( another.bCriticalData == false && bCriticalData == true )
            {
                return 1;
            }

            if( another.root == null && root != null )
            {
                return 1;
            }
            else if( another.root != null && root == null )
            {
                return -1;
            }
            else if( another.root != null && root != null )
            {
                if (another.root.hashCode() > root.hashCode())
                {
                    return -1;
                }
                else if (another.root.hashCode() < root.hashCode())
                {
                    return 1;
                }
            }

            if( another.parent == null && parent != null )
            {
                return 1;
            }
            else if( another.parent != null && parent == null )
            {
                return -1;
            }
            else if( another.parent != null && parent != null )
            {
                if (another.parent.hashCode() > parent.hashCode())
                {
                    return -1;
                }
                else if (another.parent.hashCode() < parent.hashCode())
                {
                    return 1;
                }
            }

            if( another.listChild == null && listChild != null )
            {
                return -1;
            }
            else if( another.listChild != null && listChild == null )
            {
                return 1;
            }
            else if( another.listChild != null && listChild != null )
            {
                if( another.listChild.size() < listChild.size() )
                {
                    return -1;
                }
                else if( another.listChild.size() > listChild.size() )
                {
                    return 1;
                }
                else
                {
                    int nCount = listChild.size();
                    Iterator<BlackTreeNode> it_1 = listChild.iterator();
                    Iterator<BlackTreeNode> it_2 = another.listChild.iterator();
                    for( int n = 0; n < nCount; n++ )
                    {
                        BlackTreeNode node_1 = it_1.next();
                        BlackTreeNode node_2 = it_2.next();
                        if( node_1 == null && node_2 != null )
                        {
                            return -1;
                        }
                        else if( node_1 != null && node_2 == null )
                        {
                            return 1;
                        }
                        else if( node_1 != null && node_2 != null )
                        {
                            if (node_1.hashCode() > node_2.hashCode())
                            {
                                return -1;
                            }
                            else if (node_1.hashCode() < node_2.hashCode())
                            {
                                return 1;
                            }
                        }
                    }
                }
            }

            return 0;
        }
    }

    /**
     * Shared probe for the tree lookups in MatchBlackList, TraceBlackList and UpdateBlackTreeSet.
     * Only its strName is set, and every caller on every instance writes to this one object.
     */
    private static BlackTreeNode s_finderBlackTreeNode = new BlackTreeNode();

    /**
     * Copies all lists from another SpecialList: trees through TreeSetEx.clone, apps and path
     * records as clones, and strings by reference. List contents are appended to any existing
     * lists, so copying into a fresh instance, as clone does, gives an exact copy. A null source
     * list sets the matching field to null.
     */
    @Override
    public boolean copyFrom( Copyable copyable )
    {
        if( copyable == null )
        {
            return false;
        }

        SpecialList src = (SpecialList)copyable;

        if( src.m_listBlackTree == null )
        {
            m_listBlackTree = null;
        }
        else
        {
            m_listBlackTree = src.m_listBlackTree.clone();
        }

        if( src.m_listBlackTreeRegular == null )
        {
            m_listBlackTreeRegular = null;
        }
        else
        {
            m_listBlackTreeRegular = src.m_listBlackTreeRegular.clone();
        }

        if( src.m_listAppInfo == null )
        {
            m_listAppInfo = null;
        }
        else
        {
            if( m_listAppInfo == null ){ m_listAppInfo = new ArrayListEx<AppSimpleInfo>(); }
            for( AppSimpleInfo temp : src.m_listAppInfo )
            {
                m_listAppInfo.add(temp.clone());
            }
        }

        if( src.m_listAppPath == null )
        {
            m_listAppPath = null;
        }
        else
        {
            if( m_listAppPath == null ){ m_listAppPath = new ArrayListEx<PathRecord>(); }
            for( PathRecord temp : src.m_listAppPath )
            {
                m_listAppPath.add(temp.clone());
            }
        }

        if( src.m_listWhite == null )
        {
            m_listWhite = null;
        }
        else
        {
            if( m_listWhite == null ){ m_listWhite = new ArrayListEx<String>(); }
            for( String temp : src.m_listWhite )
            {
                m_listWhite.add(temp);
            }
        }

        if( src.m_listWhiteRegular == null )
        {
            m_listWhiteRegular = null;
        }
        else
        {
            if( m_listWhiteRegular == null ){ m_listWhiteRegular = new ArrayListEx<String>(); }
            for( String temp : src.m_listWhiteRegular )
            {
                m_listWhiteRegular.add(temp);
            }
        }

        if( src.m_listApkPath == null )
        {
            m_listApkPath = null;
        }
        else
        {
            if( m_listApkPath == null ){ m_listApkPath = new ArrayListEx<String>(); }
            for( String temp : src.m_listApkPath )
            {
                m_listApkPath.add(temp);
            }
        }

        // The comparators and the case flag are copied with the lists, so the copy matches and
        // sorts the same way as the source.
        m_cmpString         = src.m_cmpString;
        m_cmpPathRecordMap  = src.m_cmpPathRecordMap;

        m_bCaseSensitive    = src.m_bCaseSensitive;

        return true;
    }

    public SpecialList clone()
    {
        SpecialList temp = new SpecialList();
        temp.copyFrom(this);

        return temp;
    }

    /**
     * Compares field by field in order. A null other sorts after this one, and a larger collection
     * sorts first. Equal-sized trees compare their nodes by identity hash code, so only sets
     * holding the same node objects compare equal there. Lists compare their elements another
     * against this.
     */
    public int compareTo(SpecialList another)
    {
        int i;
        if( another == null )
        {
            return -1;
        }
        else if( another.m_listBlackTree == null && m_listBlackTree != null )
        {
            return -1;
        }
        else if( another.m_listBlackTree != null && m_listBlackTree == null )
        {
            return 1;
        }
        else if( another.m_listBlackTree != null && m_listBlackTree != null )
        {
            if (another.m_listBlackTree.size() < m_listBlackTree.size())
            {
                return -1;
            }
            else if (another.m_listBlackTree.size() > m_listBlackTree.size())
            {
                return 1;
            }
            else
            {
                int nCount = m_listBlackTree.size();
                Iterator<BlackTreeNode> it_1 = m_listBlackTree.iterator();
                Iterator<BlackTreeNode> it_2 = another.m_listBlackTree.iterator();
                for (int n = 0; n < nCount; n++)
                {
                    BlackTreeNode node_1 = it_1.next();
                    BlackTreeNode node_2 = it_2.next();
                    if (node_1 == null && node_2 != null)
                    {
                        return -1;
                    }
                    else if (node_1 != null && node_2 == null)
                    {
                        return 1;
                    }
                    else if (node_1 != null && node_2 != null)
                    {
                        if (node_1.hashCode() > node_2.hashCode())
                        {
                            return -1;
                        }
                        else if (node_1.hashCode() < node_2.hashCode())
                        {
                            return 1;
                        }
                    }
                }
            }
        }

        if( another.m_listBlackTreeRegular == null && m_listBlackTreeRegular != null )
        {
            return -1;
        }
        else if( another.m_listBlackTreeRegular != null && m_listBlackTreeRegular == null )
        {
            return 1;
        }
        else if( another.m_listBlackTreeRegular != null && m_listBlackTreeRegular != null )
        {
            if (another.m_listBlackTreeRegular.size() < m_listBlackTreeRegular.size())
            {
                return -1;
            }
            else if (another.m_listBlackTreeRegular.size() > m_listBlackTreeRegular.size())
            {
                return 1;
            }
            else
            {
                int nCount = m_listBlackTreeRegular.size();
                Iterator<BlackTreeNode> it_1 = m_listBlackTreeRegular.iterator();
                Iterator<BlackTreeNode> it_2 = another.m_listBlackTreeRegular.iterator();
                for (int n = 0; n < nCount; n++)
                {
                    BlackTreeNode node_1 = it_1.next();
                    BlackTreeNode node_2 = it_2.next();
                    if (node_1 == null && node_2 != null)
                    {
                        return -1;
                    }
                    else if (node_1 != null && node_2 == null)
                    {
                        return 1;
                    }
                    else if (node_1 != null && node_2 != null)
                    {
                        if (node_1.hashCode() > node_2.hashCode())
                        {
                            return -1;
                        }
                        else if (node_1.hashCode() < node_2.hashCode())
                        {
                            return 1;
                        }
                    }
                }
            }
        }

        if( another.m_listAppInfo == null && m_listAppInfo != null )
        {
            return -1;
        }
        else if( another.m_listAppInfo != null && m_listAppInfo == null )
        {
            return 1;
        }
        else if( another.m_listAppInfo != null && m_listAppInfo != null )
        {
            if( another.m_listAppInfo.size() < m_listAppInfo.size() )
            {
                return -1;
            }
            else if( another.m_listAppInfo.size() > m_listAppInfo.size() )
            {
                return 1;
            }
            else
            {
                int nCount = m_listAppInfo.size();
                for( int n = 0; n < nCount; n++ )
                {
                    i = another.m_listAppInfo.get(n).compareTo(m_listAppInfo.get(n));
                    if( i != 0 ){ return i; }
                }
            }
        }

        if( another.m_listAppPath == null && m_listAppPath != null )
        {
            return -1;
        }
        else if( another.m_listAppPath != null && m_listAppPath == null )
        {
            return 1;
        }
        else if( another.m_listAppPath != null && m_listAppPath != null )
        {
            if( another.m_listAppPath.size() < m_listAppPath.size() )
            {
                return -1;
            }
            else if( another.m_listAppPath.size() > m_listAppPath.size() )
            {
                return 1;
            }
            else
            {
                int nCount = m_listAppPath.size();
                for( int n = 0; n < nCount; n++ )
                {
                    i = another.m_listAppPath.get(n).compareTo(m_listAppPath.get(n));
                    if( i != 0 ){ return i; }
                }
            }
        }

        if( another.m_listWhite == null && m_listWhite != null )
        {
            return -1;
        }
        else if( another.m_listWhite != null && m_listWhite == null )
        {
            return 1;
        }
        else if( another.m_listWhite != null && m_listWhite != null )
        {
            if( another.m_listWhite.size() < m_listWhite.size() )
            {
                return -1;
            }
            else if( another.m_listWhite.size() > m_listWhite.size() )
            {
                return 1;
            }
            else
            {
                int nCount = m_listWhite.size();
                for( int n = 0; n < nCount; n++ )
                {
                    i = another.m_listWhite.get(n).compareTo(m_listWhite.get(n));
                    if( i != 0 ){ return i; }
                }
            }
        }

        if( another.m_listWhiteRegular == null && m_listWhiteRegular != null )
        {
            return -1;
        }
        else if( another.m_listWhiteRegular != null && m_listWhiteRegular == null )
        {
            return 1;
        }
        else if( another.m_listWhiteRegular != null && m_listWhiteRegular != null )
        {
            if( another.m_listWhiteRegular.size() < m_listWhiteRegular.size() )
            {
                return -1;
            }
            else if( another.m_listWhiteRegular.size() > m_listWhiteRegular.size() )
            {
                return 1;
            }
            else
            {
                int nCount = m_listWhiteRegular.size();
                for( int n = 0; n < nCount; n++ )
                {
                    i = another.m_listWhiteRegular.get(n).compareTo(m_listWhiteRegular.get(n));
                    if( i != 0 ){ return i; }
                }
            }
        }

        if( another.m_listApkPath == null && m_listApkPath != null )
        {
            return -1;
        }
        else if( another.m_listApkPath != null && m_listApkPath == null )
        {
            return 1;
        }
        else if( another.m_listApkPath != null && m_listApkPath != null )
        {
            if( another.m_listApkPath.size() < m_listApkPath.size() )
            {
                return -1;
            }
            else if( another.m_listApkPath.size() > m_listApkPath.size() )
            {
                return 1;
            }
            else
            {
                int nCount = m_listApkPath.size();
                for( int n = 0; n < nCount; n++ )
                {
                    i = another.m_listApkPath.get(n).compareTo(m_listApkPath.get(n));
                    if( i != 0 ){ return i; }
                }
            }
        }

        return 0;
    }

    /**
     * Adds two exact white-list entries: the TransPath form of the root path and "DCIM/". They are
     * appended without re-sorting, while Match's binary search expects m_listWhite in m_cmpString
     * order.
     */
    public void DefaultSetting()
    {
        m_listWhite.add(FileGarbageCommon.TransPath(Common.FILE_ROOT));
        // Scanned folders are compared in TransPath's form, relative to the card and ending in '/'.
        m_listWhite.add("DCIM/");
    }
}
