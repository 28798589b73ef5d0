/*
 * Builds snapshots of the SD card's directory tree and of app name lists. It saves them to binary
 * files, reloads them and prints them as indented UTF-16 text reports. PathScanner walks the disk
 * into a FileNode tree whose child lists are sorted by name, classifying each entry through an
 * official special list, an APK version check or a policy. The FileNodeTree* methods write or read
 * that tree in pre-order after a leading mode string. GenGarbageRepo loads two saved trees, marks
 * entries found only in the first, and prints the differences and totals through FileInternal,
 * which buffers lines before writing them. App lists take a separate path: they are gathered from
 * the package manager and APK files, written after a version int and a count, and merged back from
 * a directory of such files.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.Tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.Policy;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.SpecialList;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSystemDumpTool
{
    /**
     * Integer forms of the DUMP_MODE values; the enum's COUNT value bounds the name lookup in
     * fromString.
     */
    public static final int    DUMP_MODE_COUNT                 =   3;
    public static final int    DUMP_MODE_FULL_INFO             =   1;
    public static final int    DUMP_MODE_INVALID               =   0;
    public static final int    DUMP_MODE_SIMPLE_ONLY_FOLDER    =   2;

    public enum DUMP_MODE
    {
        INVALID(0), FULL_INFO(1), SIMPLE_ONLY_FOLDER(2), COUNT(3);
        /**
         * Indexed by m_nValue, so toString only works while each constant's value equals its
         * position in this array.
         */
        public static final String STRING[] = {"INVALID", "FULL_INFO", "SIMPLE_ONLY_FOLDER", "COUNT"};
        private int                 m_nValue        =0;
        DUMP_MODE( int nValue )
        {
            m_nValue    =   nValue;
        }

        public int toInteger()
        {
            return m_nValue;
        }

        /**
         * Only 0 to 2 map to real constants; 3 (COUNT) and every other number fall through to
         * INVALID.
         */
        public static DUMP_MODE fromInteger( int nValue )
        {
            switch( nValue )
            {
            case 0:
                return INVALID;
            case 1:
                return FULL_INFO;
            case 2:
                return SIMPLE_ONLY_FOLDER;
            default:
                return INVALID;
            }
        }

        public String toString()
        {
            return STRING[ m_nValue ];
        }

        /**
         * Null input gives null, but an unknown name gives INVALID. Because the loop stops before
         * COUNT, the string "COUNT" also gives INVALID. FileNodeTreeLoadFromBin uses this to read
         * the mode header of a tree file.
         */
        public static DUMP_MODE fromString( String strValue )
        {
            if( strValue == null )
            {
                return null;
            }
            for( int n = 0; n < DUMP_MODE.COUNT.toInteger(); n++ )
            {
                if( STRING[ n ].equals( strValue ) )
                {
                    return fromInteger( n );
                }
            }

            return INVALID;
        }
    }

    /**
     * Callback for CustomFind, called with every visited path; CustomFind ignores its boolean
     * result.
     */
    private interface PathFind
    {
        boolean OnFindPath( String strPathFileName );
    }


    /**
     * Holds the lookup data ScanFullInfo needs: installed apps sorted two ways, the official
     * special list and the policy. The constructor prepares all of it once, before any scan.
     */
    private static class PathScanner
    {
        ArrayListEx<AppCommon.AppInfo>      m_listInstallAppSortByPackageName;
        ArrayListEx<AppCommon.AppInfo>      m_listInstallAppSortByAppName;

        SpecialList                         m_slOfficial;
        Policy                              m_policy;

        public PathScanner()
        {
            // Both lists come from the same installed-app query. Each is sorted with its own
            // comparator so that SpecialList.Match and the binary search in ScanFullInfo can
            // search them.
            m_listInstallAppSortByPackageName   =   AppCommon.GetLocalInfos( AppMain.GetApplication(), false, true );

            m_listInstallAppSortByAppName   =   new ArrayListEx<AppCommon.AppInfo>();
            m_listInstallAppSortByAppName.copyHalfFrom( m_listInstallAppSortByPackageName );
            Collections.sort( m_listInstallAppSortByPackageName, AppCommon.AppInfo.s_cmpPackageName );
            Collections.sort( m_listInstallAppSortByAppName, AppCommon.AppInfo.s_cmpAppName );

            m_slOfficial    =   new SpecialList();
            m_policy        =   new Policy();

            String  strPath          =       Common.FILE_ROOT + "GarbageClean/";
            boolean bNeedDecode     =       false;

            try
            {
                AppMain     am      =       AppMain.GetApplication();
                int         nVer    =       am.getPackageManager().getPackageInfo(am.getPackageName(), 0 ).versionCode;

                // When the running package's version code is at or above this threshold, the
                // special list file is loaded with decoding on. If the version lookup throws, the
                // flag stays false.
                if( nVer >= 0x02000103 )
                {
                    bNeedDecode =       true;
                }
                else
                {
                    bNeedDecode =       false;
                }
            }
            catch( Exception ex) {}

            // A missing or unreadable policy file falls back to the default rules; Optimize runs
            // in both cases before any Match call.
            if( !Policy.LoadFile(m_policy, strPath + "Policy.xml") )
            {
                m_policy.DefaultSetting();
            }
            m_policy.Optimize( true );

            // Same fallback for the special list: if loading fails, the built-in defaults are
            // used.
            if( !SpecialList.LoadFile( m_slOfficial, strPath + "OfficialSpecialList.db", true, bNeedDecode ) )
            {
                m_slOfficial.DefaultSetting();
            }
        }

        /**
         * Fills node from the entry at strPath and then recurses into its children; it returns
         * false only when a child call does. A path that does not exist leaves node without a
         * name, and the caller then drops it. nDeepthCounter is only passed on, one higher per
         * level.
         */
        public boolean ScanFullInfo( FileNode node, String strPath, int nDeepthCounter )
        {
            File file   = new File( strPath );
            if( !file.exists() )
                return true;

            int     nNewNodeType    =   FileGarbageCommon.NODE_TYPE.INVALID.toInteger();
            SpecialList.AppSimpleInfo   belongApp   =   new SpecialList.AppSimpleInfo();

            String  strPathFileName    =   FileGarbageCommon.TransPath( Util.GetPathFileName(file) );

            // Classification order: a special list match wins; otherwise APK files are checked
            // against installed versions; otherwise the policy decides. A list result other than
            // the four handled cases leaves the type INVALID, so the later checks run.
            if( m_slOfficial != null )
            {
                switch( m_slOfficial.Match( m_listInstallAppSortByPackageName, m_listInstallAppSortByAppName, strPathFileName, belongApp, true ) )
                {
                case AD:
                    nNewNodeType    =   FileGarbageCommon.NODE_TYPE_OFFICIAL_AD;
                    break;
                case CACHE:
                    nNewNodeType    =   FileGarbageCommon.NODE_TYPE_OFFICIAL_CACHE;
                    break;
                case WHITE:
                    nNewNodeType    =   FileGarbageCommon.NODE_TYPE_OFFICIAL_WHITE_LIST;
                    break;
                case RESIDUE_APP_DATA:
                    nNewNodeType    =   FileGarbageCommon.NODE_TYPE_OFFICIAL_RESIDUE;
                    break;
                }
            }

            // Single-pass loop so that break can skip the APK and policy checks once the list has
            // set a type.
            do
            {
                if( nNewNodeType != FileGarbageCommon.NODE_TYPE_INVALID )
                {
                    break;
                }

                if( file.isFile() && Util.GetFileName( file ).toLowerCase().endsWith( ".apk" ) )
                {
                    nNewNodeType    =   FileGarbageCommon.NODE_TYPE_UNINSTALL_APK;

                    AppCommon.ApkFileSummary     summary   =   new AppCommon.ApkFileSummary();
                    // If the APK cannot be parsed, the node stays UNINSTALL_APK.
                    if( AppCommon.AnalysePackageName( file, summary, false ) )
                    {
                        AppCommon.AppInfo      finder      =   new AppCommon.AppInfo();
                        finder.strPkName                   =   summary.strPackageName;

                        // The list is sorted by package name, which binarySearch needs; a negative
                        // index means no installed app has this package.
                        int nIndex  =   Collections.binarySearch( m_listInstallAppSortByPackageName, finder, AppCommon.AppInfo.s_cmpPackageName );

                        // An installed copy with the same or newer version code reclassifies the
                        // APK from UNINSTALL_APK to INSTALLED_APK; an uninstalled package or a newer APK
                        // keeps UNINSTALL_APK.
                        if( nIndex >= 0 && m_listInstallAppSortByPackageName.get( nIndex ).nVersionCode >= summary.nVersionCode )
                        {
                            nNewNodeType    =   FileGarbageCommon.NODE_TYPE_INSTALLED_APK;
                        }
                    }
                }
                else if( m_policy != null )
                {
                    nNewNodeType    =   m_policy.Match( file ).toInteger();
                }
            }
            while( false );

            node.strName                =   file.getName();
            node.bIsFile                =   file.isFile();
            node.nGarbageType           =   nNewNodeType;
            // belongApp is filled only by the special list match; otherwise its package name stays
            // as the new AppSimpleInfo left it.
            node.strBelongPackageName   =   belongApp.strPackageName;

            // listFiles returns null for plain files and unreadable folders, so those get no child
            // list; an empty folder also keeps listChild null.
            File   []   arrChild            =   file.listFiles();

            if( arrChild != null && arrChild.length > 0 )
            {
                node.listChild  =   new ArrayListEx<FileNode>();
                for( int n = 0; n < arrChild.length; n++ )
                {
                    FileNode    tempNode        =   new FileNode();
                    tempNode.parent             =   node;
                    if( !ScanFullInfo( tempNode, strPath + Util.GetFileName( arrChild[n] ), nDeepthCounter + 1 ) )
                        return false;

                    // A child whose path did not exist comes back without a name and is left out.
                    if( tempNode.strName != null )
                        node.listChild.add( tempNode );
                }
                // Child lists are sorted by name so that TraceNode and CompareFileNodeTree can
                // binary-search them.
                Collections.sort( node.listChild, s_CmpFileNode );
            }

            // The count covers the node itself plus every descendant. The size is the file length
            // for a file and the children's total for a folder. Example: a folder holding files of
            // 10 and 20 bytes gets count 3 and size 30.
            node.nFileCount         =   1;
            if( node.bIsFile )
            {
                node.lFileSize      =   file.length();
            }
            else if( node.listChild != null )
            {
                for( FileNode   temp : node.listChild )
                {
                    node.nFileCount +=  temp.nFileCount;
                    node.lFileSize  +=  temp.lFileSize;
                }
            }


            return true;
        }

        /**
         * Same walk as ScanFullInfo, but files are skipped. The tree holds only folder names and
         * structure, with no type, count or size.
         */
        public boolean ScanSimpleOnlyFolder( FileNode node, String strPath )
        {
            File    file    =   new File( strPath );
            if( !file.exists() )
                return true;

            node.strName                =   file.getName();
            node.bIsFile                =   file.isFile();

            File   []   arrChild            =   file.listFiles();

            if( arrChild != null && arrChild.length > 0 )
            {
                node.listChild  =   new ArrayListEx<FileNode>();
                for( int n = 0; n < arrChild.length; n++ )
                {
                    if( arrChild[n].isFile() )
                    {
                        continue;
                    }

                    FileNode    tempNode        =   new FileNode();
                    tempNode.parent             =   node;
                    if( !ScanSimpleOnlyFolder( tempNode, strPath + Util.GetFileName( arrChild[n] ) ) )
                        return false;

                    if( tempNode.strName != null )
                        node.listChild.add( tempNode );
                }
                Collections.sort( node.listChild, s_CmpFileNode );
            }

            return true;
        }

        /**
         * Visits strPath and then every descendant depth-first, calling pf on each path, folders
         * included. The callback's result is not checked, so the walk covers the whole tree and
         * returns true.
         */
        public boolean CustomFind( String strPath, PathFind pf )
        {
            pf.OnFindPath( strPath );

            File    file    =   new File( strPath );

            File   []   arrChild    =   file.listFiles();

            if( arrChild != null && arrChild.length > 0 )
            {
                for( int n = 0; n < arrChild.length; n++ )
                {
                    if( !CustomFind( strPath + Util.GetFileName( arrChild[n] ), pf ) )
                        return false;
                }
            }

            return true;
        }
    }

    /**
     * One entry of a scanned or loaded tree. parent points up to the containing node. listChild is
     * null when the entry has no children, and it is sorted by name after a scan.
     */
    public static class FileNode
    {
        public String           strName;
        /**
         * Set by CompareFileNodeTree when this entry is missing from the second tree; feeds the
         * KingSoft and Cross totals in InternalWrite.
         */
        public boolean          bKingSoftGarbage;               // 是否是猎豹垃圾
        public boolean          bIsFile;

        /**
         * A FileGarbageCommon node type value, stored as an int and written and read unchanged in
         * the binary dump.
         */
        public int              nGarbageType;

        public String           strBelongPackageName;

        public int              nFileCount;
        public long             lFileSize;

        public FileNode         parent;

        public ArrayListEx<FileNode>    listChild;
    }

    /**
     * Orders nodes by strName with String.compareTo. Every sort and binary search of child lists
     * uses the shared s_CmpFileNode, so they all agree on order.
     */
    private static class ComparatorFileNode implements Comparator<FileNode>
    {
        @Override
        public int compare(FileNode lhs, FileNode rhs)
        {
            return lhs.strName.compareTo(rhs.strName);
        }
    }
    private static ComparatorFileNode   s_CmpFileNode   =   new ComparatorFileNode();


    /**
     * Collects app name and package pairs from the installed packages and from every APK file on
     * the SD card, then writes them to strPathFileName. Because of the && below, the file is
     * written only after the SD card walk returns true.
     */
    public static boolean DumpAppInfoList( String strPathFileName )
    {
        // 首先列出已安装的应用列表
        Context context = AppMain.GetApplication();
        PackageManager pm = context.getPackageManager();

        // Includes packages flagged as uninstalled. The set's s_cmpAppInfo comparator decides
        // which entries count as duplicates.
        List<PackageInfo> listAppPackageInfo = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        final TreeSetEx<AppCommon.AppInfo> listAppInfo = new TreeSetEx<AppCommon.AppInfo>(AppCommon.AppInfo.s_cmpAppInfo);

        for (PackageInfo temp : listAppPackageInfo) {
            AppCommon.AppInfo info = new AppCommon.AppInfo();
            try {
                ApplicationInfo applicationInfo = pm.getApplicationInfo(temp.packageName, 0);
                CharSequence chs    =   pm.getApplicationLabel(applicationInfo);
                // Packages without a label, or whose application info lookup fails, are skipped.
                if( chs == null )
                    continue;

                info.strAppName = chs.toString();
                info.strPkName  = temp.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                Lg.e(e);
                continue;
            }

            listAppInfo.add(info);
        }

        // 列出SD卡中的所有APK文件
        PathScanner     ps          =   new PathScanner();
        // The callback adds the package and app name read from each parsable APK; paths that are
        // not APK files, and APKs that fail to parse, add nothing.
        return ps.CustomFind( Common.SDCARD_PATH + Common.FOLDER_FLAG, new PathFind() {
            @Override
            public boolean OnFindPath(String strPathFileName)
            {
                File    file    =   new File( strPathFileName );
                if( file.isFile() && Util.GetFileName( file ).toLowerCase().endsWith( ".apk" ) )
                {
                    AppCommon.ApkFileSummary     summary     =       new AppCommon.ApkFileSummary();
                    if( !AppCommon.AnalysePackageName(file, summary, false ))
                        return true;

                    AppCommon.AppInfo  info        =       new AppCommon.AppInfo();
                    info.strPkName                =       summary.strPackageName;
                    info.strAppName               =       summary.strAppName;
                    listAppInfo.add( info );
                }
                return true;
            }
        }) && DumpAppInfosToBin( strPathFileName, listAppInfo );
    }

    /**
     * Written first in every app info file; LoadAppInfosFromBin rejects any other value.
     */
    public static final int    APP_INFO_BIN_VERSION    =   0x01;

    /**
     * Layout: int version, int count, then the app name and the package name strings for each
     * entry, in the set's iteration order. On any exception the partial file is deleted and false
     * is returned; the stream is closed in every case.
     */
    public static boolean DumpAppInfosToBin( String strPathFileName, TreeSetEx<AppCommon.AppInfo> list )
    {
        Util.MakeSureExistPathAndNoExistFile( strPathFileName );
        File       fileDump      =       new File( strPathFileName );
        FileOutputStream    fosDump =       null;

        try {
            fosDump         =       new FileOutputStream(fileDump);
            BinFileHelper.WriteInt( fosDump, APP_INFO_BIN_VERSION );
            BinFileHelper.WriteInt( fosDump, list.size() );          // Count

            for( AppCommon.AppInfo  temp : list )
            {
                BinFileHelper.WriteString( fosDump, temp.strAppName );
                BinFileHelper.WriteString( fosDump, temp.strPkName );
            }
            fosDump.flush();
            return true;
        } catch (Exception e) {
            Lg.e( e );
            fileDump.delete();
        } finally {
            if( fosDump != null )
            {
                try {
                    fosDump.close();
                } catch (IOException e) {
                    Lg.e( e );
                }
            }
        }
        return false;
    }

    /**
     * Reads the layout DumpAppInfosToBin writes, in the same field order. Returns null for a
     * version other than APP_INFO_BIN_VERSION or on any read error, such as a truncated file.
     */
    public static ArrayListEx<AppCommon.AppInfo> LoadAppInfosFromBin( String strPathFileName )
    {
        FileInputStream fisLoad =       null;
        ArrayListEx<AppCommon.AppInfo>      list                =       null;
        try {
            fisLoad         =       new FileInputStream( strPathFileName );
            list            =       new ArrayListEx<AppCommon.AppInfo>();

            if( BinFileHelper.ReadInt( fisLoad ) != APP_INFO_BIN_VERSION )
                return null;

            int nCount      =       BinFileHelper.ReadInt( fisLoad );

            for( int n = 0; n < nCount; n++ )
            {
                AppCommon.AppInfo      info    =       new AppCommon.AppInfo();
                info.strAppName                =       BinFileHelper.ReadString( fisLoad );
                info.strPkName                 =       BinFileHelper.ReadString( fisLoad );
                list.add( info );
            }

            return list;
        } catch (Exception e) {
            Lg.e( e );
        } finally {
            if( fisLoad != null )
            {
                try {
                    fisLoad.close();
                } catch (IOException e) {
                    Lg.e( e );
                }
            }
        }

        return null;
    }

    /**
     * Merges every file in strPath that loads as an app info list into one set keyed by package
     * name. Files that fail to load are skipped, and a folder that cannot be listed gives an empty
     * set.
     */
    public static TreeSetEx<AppCommon.AppInfo> GetAppInfoList( String strPath )
    {
        TreeSetEx<AppCommon.AppInfo>    listAppInfos        = new TreeSetEx<AppCommon.AppInfo>(AppCommon.AppInfo.s_cmpPackageName);
        File    dir     =       new File( strPath );
        File    []      listFile    =       dir.listFiles();

        if( listFile != null )
        {
            for( File   file : listFile )
            {
                ArrayListEx<AppCommon.AppInfo> list     =       LoadAppInfosFromBin( file.getPath() );
                if( list != null )
                {
                    for( AppCommon.AppInfo  temp : list )
                    {
                        listAppInfos.add( temp );
                    }
                }
            }
        }
        return  listAppInfos;
    }


    /**
     * Scans the SD card in the given mode and saves the tree. For INVALID or COUNT no scan runs
     * and only the mode header is written. Returns null if the file could not be written.
     */
    public static FileNode DumpFileSystemToBin( String strPathFileName, DUMP_MODE eMode  )
    {
        FileNode    nodeRoot    =       new FileNode();
        PathScanner ps          =       new PathScanner();
        switch( eMode )
        {
        case FULL_INFO:
            ps.ScanFullInfo( nodeRoot, Common.SDCARD_PATH + Common.FOLDER_FLAG, 0 );
            break;
        case SIMPLE_ONLY_FOLDER:
            ps.ScanSimpleOnlyFolder( nodeRoot, Common.SDCARD_PATH + Common.FOLDER_FLAG );
            break;
        }

        // The root name becomes the full root path. TraceNode matches this as a prefix, and
        // GenGarbageRepo trims its last character.
        nodeRoot.strName = Common.SDCARD_PATH + Common.FOLDER_FLAG;

        if( !FileNodeTreeDumpToBin( nodeRoot, strPathFileName, eMode ) )
        {
            nodeRoot = null;
        }
        return nodeRoot;
    }

    /**
     * Writes the tree as text to a new file under FILE_ROOT named by the current time; close must
     * follow so the buffered lines reach the file.
     */
    public static void DumpFileSystemToText( FileNode node )
    {
        Time temp = new Time();
        temp.fillBySystemTime();
        String strFilePath  =   Common.FILE_ROOT + "FileSystem_" + Util.TimeToString( temp ) + ".txt";
        FileInternal    fi  =   new FileInternal( strFilePath );
        FileNodeTreeDumpToTxt( fi, node );
        fi.close();
    }

    /**
     * Compares two saved full snapshots at the SD card root, FileSystem.bin against
     * FileSystemClean.bin. Entries in the first that the second lacks are marked bKingSoftGarbage
     * and listed, then the whole first tree is printed. Does nothing if either file fails to load.
     */
    public static void GenGarbageRepo()
    {
        FileNode    node0   =   FileNodeTreeLoadFromBin( Common.SDCARD_PATH + Common.FOLDER_FLAG + "FileSystem.bin" );
        FileNode    node1   =   FileNodeTreeLoadFromBin( Common.SDCARD_PATH + Common.FOLDER_FLAG + "FileSystemClean.bin" );
        if( node0 == null || node1 == null )
        {
            return;
        }

        Time time   = new Time();
        time.fillBySystemTime();
        String strFilePath          =   Common.FILE_ROOT + "FileSystem_" + Util.TimeToString( time ) + ".txt";
        FileInternal    fi          =   new FileInternal( strFilePath );

        FileNode        finder      =   new FileNode();
        ArrayListEx<String>     listClean   =   new ArrayListEx<String>();
        // Drops the last character of the saved root name before child names are appended to it;
        // finder is one scratch node shared by the whole comparison.
        CompareFileNodeTree( node0.strName.substring(0, node0.strName.length() - 1), node0, node1, finder, listClean );


        String  strLastOne      =       null;

        fi.writeLine( "\r\n==========KingSoft Garbage Info==========" );

        // After sorting, a path is written only if it differs from the last written one and does
        // not start with it. Example: once "x/a" is written, a second "x/a" and "x/a/b" are
        // skipped, while "x/c" is written and becomes the new prefix.
        Collections.sort( listClean, Util.s_cmpString );

        for( String str : listClean )
        {
            if( AlgoString.isEqual( strLastOne, str ) )
            {
                continue;
            }

            if( strLastOne == null || !str.startsWith( strLastOne ) )
            {
                strLastOne = str;
                fi.writeLine( str + "\t" );
            }
        }

        // The printed tree carries the marks CompareFileNodeTree just set, so its KingSoft and
        // Cross totals reflect this comparison.
        FileNodeTreeDumpToTxt( fi, node0 );
        fi.close();
        Util.SystemDialog( "Save Garbage Report Success", null );
    }

    /**
     * Collects the names of all nodes below each tree's root, from every file in strPath, into one
     * sorted set. The roots' own names are not added, and unreadable files or trees without
     * children are skipped.
     */
    public static TreeSetEx<String> GetFolderNameList( String strPath )
    {
        TreeSetEx<String>   listFolderName   = new TreeSetEx<String>( Util.s_cmpString );
        File    dir     =       new File( strPath );
        File    []      listFile    =       dir.listFiles();

        if( listFile != null )
        {
            for( File   file : listFile )
            {
                FileNode                node            =       FileNodeTreeLoadFromBin( file.getPath() );

                if( node == null || node.listChild == null )
                {
                    continue;
                }

                for( FileNode chlidNode : node.listChild )
                {
                    ScanFileNode( listFolderName, chlidNode );
                }
            }
        }
        return  listFolderName;
    }

    /**
     * Returns at a name already in the set without visiting that node's children, so a subtree
     * under a repeated name is not walked again.
     */
    private static void ScanFileNode( TreeSetEx<String> list, FileNode node )
    {
        if( list.find( node.strName ) != null )
            return;

        list.add( node.strName );
        if( node.listChild != null )
        {
            for( FileNode   chlidNode : node.listChild )
            {
                ScanFileNode( list, chlidNode );
            }
        }
    }

    /**
     * Writes the mode name first so that FileNodeTreeLoadFromBin knows which node layout follows.
     * Any exception deletes the partial file and gives false.
     */
    private static boolean FileNodeTreeDumpToBin( FileNode root, String strPathFileName, DUMP_MODE mode )
    {
        Util.MakeSureExistPathAndNoExistFile( strPathFileName );
        File                    fileDump    =       new File( strPathFileName );
        FileOutputStream        fosDump     =       null;

        boolean                 bSuccess    =       true;
        try {
            fosDump                     =       new FileOutputStream( fileDump );
            BinFileHelper.WriteString( fosDump, mode.toString() );
            switch( mode )
            {
            case FULL_INFO:
                DumpFileNodeFullInfo( fosDump, root );
                break;
            case SIMPLE_ONLY_FOLDER:
                DumpFileNodeSimpleOnlyFolder( fosDump, root );
                break;
            }
            fosDump.flush();
        } catch (Exception e) {
            Lg.e( e );
            fileDump.delete();
            bSuccess    =   false;
        } finally {
            if( fosDump != null )
            {
                try {
                    fosDump.close();
                } catch (IOException e) {
                    Lg.e( e );
                }
            }
        }
        return bSuccess;
    }

    /**
     * Pre-order layout: the node's seven fields, its child count (0 for a null list), then each
     * child in the same layout. LoadFileNodeFullInfo must read in exactly this order.
     */
    private static void DumpFileNodeFullInfo( FileOutputStream fos, FileNode node ) throws IOException
    {
        BinFileHelper.WriteString( fos, node.strName );
        BinFileHelper.WriteBoolean( fos, node.bIsFile );
        BinFileHelper.WriteInt( fos, node.nGarbageType );
        BinFileHelper.WriteString( fos, node.strBelongPackageName );
        BinFileHelper.WriteInt( fos, node.nFileCount );
        BinFileHelper.WriteLong( fos, node.lFileSize );
        BinFileHelper.WriteBoolean( fos, node.bKingSoftGarbage );

        BinFileHelper.WriteInt( fos, node.listChild == null ? 0 : node.listChild.size() );
        if( node.listChild != null )
        {
            for( FileNode child : node.listChild )
            {
                DumpFileNodeFullInfo( fos, child );
            }
        }
    }

    /**
     * Writes the name and the number of folder children, then only those children, so the count
     * matches the records that follow. Example: children dirA, note.txt and dirB give count 2 and
     * two nested records.
     */
    private static void DumpFileNodeSimpleOnlyFolder( FileOutputStream fos, FileNode node ) throws IOException
    {
        BinFileHelper.WriteString( fos, node.strName );

        int             nChildCount     =   0;
        // 求出子文件夹的数量
        if( node.listChild != null )
        {
            for( FileNode child : node.listChild )
            {
                if( !child.bIsFile )
                {
                    ++nChildCount;
                }
            }
        }

        BinFileHelper.WriteInt( fos, nChildCount );

        if( node.listChild != null )
        {
            for( FileNode child : node.listChild )
            {
                if( !child.bIsFile )
                {
                    DumpFileNodeSimpleOnlyFolder( fos, child );
                }
            }
        }
    }

    /**
     * Reads the mode header and then the matching tree. An unknown mode name gives INVALID and a
     * null root. A null mode makes the switch throw, and any exception also gives null, because
     * bSuccess is set only after the tree is read.
     */
    private static FileNode FileNodeTreeLoadFromBin( String strPathFileName )
    {
        FileInputStream         fisLoad     =       null;
        boolean                 bSuccess    =       false;
        FileNode                root        =       null;

        try {
            fisLoad                     =       new FileInputStream( strPathFileName );
            DUMP_MODE eMode  =   DUMP_MODE.fromString( BinFileHelper.ReadString( fisLoad ) );

            switch( eMode )
            {
            case FULL_INFO:
                root    =   LoadFileNodeFullInfo( fisLoad, null );
                break;
            case SIMPLE_ONLY_FOLDER:
                root    =   LoadFileNodeSimpleOnlyFolder( fisLoad, null );
                break;
            }
            bSuccess = true;
        } catch ( Exception e ) {
            Lg.e( e );
        } finally {
            if( !bSuccess )             root    =   null;
            if( fisLoad != null )
            {
                try {
                    fisLoad.close();
                } catch (IOException e) {
                    Lg.e( e );
                }
            }
        }
        return root;
    }

    /**
     * Mirror of DumpFileNodeFullInfo that also sets parent links on the way down.
     */
    private static FileNode LoadFileNodeFullInfo( FileInputStream fis, FileNode parent ) throws IOException
    {
        FileNode node                =   new FileNode();
        node.strName                =   BinFileHelper.ReadString( fis );
        node.bIsFile                =   BinFileHelper.ReadBoolean( fis );
        node.nGarbageType           =   BinFileHelper.ReadInt( fis );
        node.strBelongPackageName   =   BinFileHelper.ReadString( fis );
        node.nFileCount             =   BinFileHelper.ReadInt( fis );
        node.lFileSize              =   BinFileHelper.ReadLong( fis );
        node.bKingSoftGarbage       =   BinFileHelper.ReadBoolean( fis );
        node.parent                 =   parent;

        int nSize       =   BinFileHelper.ReadInt( fis );
        // A zero count leaves listChild null, so an empty list saved as 0 comes back as null.
        if( nSize != 0 )
        {
            node.listChild              =   new ArrayListEx<FileNode>();
            for( int n = 0; n < nSize; n++ )
            {
                node.listChild.add( LoadFileNodeFullInfo( fis, node ) );
            }
        }
        return node;
    }

    /**
     * Mirror of DumpFileNodeSimpleOnlyFolder; only name, parent and children are set, and all
     * other fields keep their defaults.
     */
    private static FileNode LoadFileNodeSimpleOnlyFolder( FileInputStream fis, FileNode parent ) throws IOException
    {
        FileNode node                =   new FileNode();
        node.strName                =   BinFileHelper.ReadString( fis );
        node.parent                 =   parent;

        int nSize       =   BinFileHelper.ReadInt( fis );
        if( nSize != 0 )
        {
            node.listChild              =   new ArrayListEx<FileNode>();
            for( int n = 0; n < nSize; n++ )
            {
                node.listChild.add( LoadFileNodeSimpleOnlyFolder( fis, node ) );
            }
        }
        return node;
    }

    /**
     * Finds the node for a full path. It removes the root's name as a prefix, splits the rest on
     * "/" and binary-searches each level's sorted child list. Example: root "R/" and path "R/a/b"
     * search "a" and then "b". Returns null if the prefix differs, a level has no children or a
     * name is missing.
     */
    private static FileNode TraceNode( FileNode root, String strPathFileName )
    {
        if( !strPathFileName.startsWith( root.strName ) )
            return  null;

        String  []      arrName;
        arrName         =   strPathFileName.substring( root.strName.length() ).split( "/" );

        // One scratch node serves as the search key at every level.
        FileNode        finder      =   new FileNode();
        FileNode        nodeCurrent =   root;
        for( String strName : arrName )
        {
            if( nodeCurrent.listChild == null )
                return null;

            finder.strName          =   strName;

            int     nIndex          =   Collections.binarySearch( nodeCurrent.listChild, finder, s_CmpFileNode );
            if( nIndex < 0 )
                return null;

            nodeCurrent     =       nodeCurrent.listChild.get( nIndex );
        }

        return nodeCurrent;
    }

    /**
     * Running totals of file count and size, shared by every level of the recursive write.
     */
    private static class Amount
    {
        public int    nFileCount;
        public long   lSize;
    }

    /**
     * Prints the tree, then three totals: self-detected garbage, entries marked by
     * CompareFileNodeTree, and entries that are both.
     */
    private static void FileNodeTreeDumpToTxt( FileInternal fi, FileNode root )
    {
        ArrayListEx<String>     listTable           =   new ArrayListEx<String>();
        Amount      amountSelf          =   new Amount();
        Amount      amountKingSoft      =   new Amount();
        Amount      amountCross         =   new Amount();

        fi.writeLine( "\r\n==========File System Tree==========" );

        InternalWrite( listTable, fi, root, 0, amountSelf, amountKingSoft, amountCross );

        fi.writeLine( "\r\n==========Summery==========" );
        fi.writeLine( String.format( "[Self]GarbageInfo file count: %d, file size: %s", amountSelf.nFileCount, Util.getSizeDisplayString( amountSelf.lSize ) ) );
        fi.writeLine( String.format( "[KingSoft]GarbageInfo file count: %d, file size: %s", amountKingSoft.nFileCount, Util.getSizeDisplayString( amountKingSoft.lSize ) ) );
        fi.writeLine( String.format( "[Cross]GarbageInfo file count: %d, file size: %s", amountCross.nFileCount, Util.getSizeDisplayString( amountCross.lSize )) );
    }

    private static void InternalWrite( ArrayListEx<String> listTable, FileInternal fi, FileNode node, int nDeepth, Amount amountSelf, Amount amountKingsoft, Amount amountCross )
    {
        // listTable caches indentation strings, with index n holding 2n spaces, and grows on
        // demand up to nDeepth. Example: at depth 2 on an empty table it adds "", "  " and "    ".
        if( nDeepth >= listTable.size() )
        {
            for( int n = listTable.size(); n <= nDeepth; n++ )
            {
                if( n == 0 )
                {
                    listTable.add( "" );
                }
                else
                {
                    listTable.add( listTable.get( n - 1 ) + "  " );
                }
            }
        }

        boolean                bSelfGarbage    =   false;
        String currentLine  = listTable.get( nDeepth ) + node.strName;
        // A marked node adds its full count and size, which already include its descendants.
        if( node.bKingSoftGarbage )
        {
            currentLine     =   currentLine + "\t" + "KingSoftGarbage";
            amountKingsoft.lSize                +=  node.lFileSize;
            amountKingsoft.nFileCount           +=  node.nFileCount;
        }

        // Any type other than 0, 4, 6 and 10 counts as self-detected garbage and gets its type
        // name printed.
        if( node.nGarbageType != 0
         && node.nGarbageType != 4
         && node.nGarbageType != 6
         && node.nGarbageType != 10 )
        {
            bSelfGarbage        =   true;
            currentLine         =   currentLine + "\t" + FileGarbageCommon.NODE_TYPE.fromInteger( node.nGarbageType ).toString();
            // Only files and childless folders add to the self total. A folder's count and size
            // already include its children, so adding both would count the contents twice.
            if( node.bIsFile || node.listChild == null || node.listChild.isEmpty() )
            {
                amountSelf.lSize                +=  node.lFileSize;
                amountSelf.nFileCount           +=  node.nFileCount;
            }
        }

        if( node.bKingSoftGarbage || bSelfGarbage )
        {
            currentLine     =   currentLine + "\t" + Util.getSizeDisplayString( node.lFileSize );
        }

        // Cross totals take nodes that carry both the KingSoft mark and a self-detected type.
        if( node.bKingSoftGarbage && bSelfGarbage )
        {
            amountCross.lSize                +=  node.lFileSize;
            amountCross.nFileCount           +=  node.nFileCount;
        }

        fi.writeLine( currentLine );

        // Children are wrapped in braces printed at the parent's indentation.
        if( node.listChild != null )
        {
            fi.writeLine( listTable.get( nDeepth ) + "{" );
            for( FileNode child : node.listChild )
            {
                InternalWrite( listTable, fi, child, nDeepth + 1, amountSelf, amountKingsoft, amountCross );
            }
            fi.writeLine( listTable.get( nDeepth ) + "}" );
        }
    }

    /**
     * Walks node0's children against node1's. A child name missing under node1 is marked and its
     * path listed, without descending further. A matching child recurses with its path as the new
     * prefix. If node1 has no children, every child of node0 is marked and listed.
     */
    private static void CompareFileNodeTree( String strParentPath, FileNode node0, FileNode node1, FileNode finder, ArrayListEx<String> listClean )
    {
        if( node0.listChild == null )
            return;

        if( node1.listChild == null )
        {
            for( FileNode child0 : node0.listChild )
            {
                child0.bKingSoftGarbage     =   true;
                String  strTemp             =   strParentPath + child0.strName;
                if( child0.bIsFile ) strTemp += Common.FOLDER_FLAG;
                listClean.add( strTemp );
            }
            return;
        }
        // node1's children are sorted first because the binary search below needs name order.
        Collections.sort( node1.listChild, s_CmpFileNode );

        for( FileNode child0 : node0.listChild )
        {
            String       strTemp        =   strParentPath + child0.strName;
            if( child0.bIsFile ) strTemp += Common.FOLDER_FLAG;
            // finder is the caller's scratch node, reused as the search key at every level.
            finder.strName              =   child0.strName;

            int     nIndex              =   Collections.binarySearch( node1.listChild, finder, s_CmpFileNode );
            if( nIndex < 0 )
            {
                // 当前Node是错误Node，直接记录
                child0.bKingSoftGarbage     =   true;
                listClean.add( strTemp );
                continue;
            }

            FileNode    child1          =   node1.listChild.get( nIndex );
            CompareFileNodeTree( strTemp, child0, child1, finder, listClean );
        }
    }


    /**
     * Buffered text writer. Lines collect in memory as UTF-16 bytes and go to the file when the
     * buffer would fill, or on flush or close.
     */
    public static class FileInternal
    {
        private RandomAccessFile    filedump       =   null;
        private byte                buffer[]       =   null;
        private int                 nBufferSize    =   0;

        public FileInternal( String strFilePath )
        {
            // Mode "rwd" makes each write update the file content on the device synchronously. A
            // failed open is ignored and leaves filedump null.
            try              {       filedump = new RandomAccessFile( strFilePath, "rwd");}      catch( Exception e   ) {                    }

            buffer = new byte[1600 * 1024];
        }

        public void writeLine( String strContent )
        {
            try {
                // Java's UTF-16 encoder writes a byte-order mark before each encoded string, so
                // every line carries its own mark.
                byte[] temp = (strContent + "\r\n").getBytes( "utf-16" );

                // Flushes first when the new line would reach capacity, so the buffer is never
                // filled to its last byte.
                if( nBufferSize + temp.length >= buffer.length )
                {
                    flush();
                }
                System.arraycopy( temp, 0, buffer, nBufferSize, temp.length );
                nBufferSize += temp.length;
            } catch (Exception e) {
            }

        }

        /**
         * The count resets only after a successful write; errors are ignored silently.
         */
        public void flush()
        {
            try {
                filedump.write( buffer, 0, nBufferSize );
                nBufferSize = 0;
            } catch (Exception e) {
            }
        }

        /**
         * Writes out any buffered lines before closing; lines that are never followed by flush or
         * close are never written.
         */
        public void close()
        {
            flush();
            if( filedump != null )
            {
                try {
                    filedump.close();
                } catch (Exception e) {
                }
            }
        }
    }

}
