/*
 * Keeps a list of snapshot trees, each mirroring the files and folders under one root path, and
 * classifies their nodes into garbage types. AddTree and BelongTree manage the roots. ScanAll
 * matches official black-list trees against each tree and, for deep scans, walks it with
 * PathScanner through ScanByPolicy, which uses stored modification times to skip unchanged areas;
 * ScanApkPath and ScanThumbnailsPath handle APK packages and DCIM thumbnail folders separately.
 * Each find becomes a GarbageFileInfo reported to a CollectResult, a FileGarbageCallBack and a
 * ProgressCallBack. Dump writes the trees and the filters in use to disk, and Load reads them back
 * only if the saved filters compare equal to the current ones; ScanByPolicy, Collect and Dump
 * refuse to start while the shared work type marks another of them as running.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon.FG_WORK_TYPE;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon.Filters;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon.NODE_TYPE;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon.ProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon.SCAN_TYPE;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageMgr.FileGarbageCallBack;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CollectParam;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CollectResult;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.GarbageFileInfo;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.Policy;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.SpecialList;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
  * @brief 文件快照集，其展现形式是一些树对象
  */
public class FileSnapshotSet
{
    /**
     * Written by Dump as the first int of the binary snapshot file; Load reads that int back
     * before the tree count.
     */
    public static final int     VERSION_CODE            = 1;

    /**
     * Integer values matching the SCAN_MODEL enum below; fromInteger switches on them, and
     * SCAN_MODEL_COUNT bounds the name loop in fromString.
     */
    public static final int     SCAN_MODEL_INVALID      = 0;
    public static final int     SCAN_MODEL_LAZY         = 1;
    public static final int     SCAN_MODEL_NORMAL       = 2;
    public static final int     SCAN_MODEL_POWER        = 3;
    public static final int     SCAN_MODEL_COUNT        = 4;


    private static final
    boolean TXT_DUMP                = false;
    private static final
    boolean TXT_LOAD                = false;

    /**
     * Text form of a node: each depth level adds one FLAG of indentation, and WriteLine ends every
     * line with LINE_END.
     */
    private static final
    String      FLAG                    = "\t";
    private static final
    String      LINE_END                = "\r\n";

    /**
     * Precomputed lengths used by ReadLine: FLAG_LENGTH is 1 and LINE_END_LENGTH is 2, so a line
     * at depth 2 loses 2 leading and 2 trailing characters.
     */
    private static final
    int         FLAG_LENGTH             = FLAG.length();
    private static final
    int         LINE_END_LENGTH         = LINE_END.length();

    /**
     * Cache of indentation strings by depth, grown on demand by the text WriteNode: entry 0 holds
     * one FLAG, entry k holds k+1 FLAGs.
     */
    private ArrayListEx<String>                         m_listDeepFlag          = new ArrayListEx<String>();
    /**
     * Tree currently being read by Load; ReadNode copies it into each node's tree field, so Load
     * sets it before reading that tree's nodes.
     */
    private FileSnapshotTree                            m_treeTemp              = null;

    /**
     * Holds an FG_WORK_TYPE as an integer; IsWorking treats 0 as idle, and each guarded operation
     * stores its type on entry and FG_WORK_TYPE.INVALID in its finally block.
     */
    private AtomicInteger                               m_aiWorkType            = new AtomicInteger(0);
    /**
     * Keep-working callback of the running ScanByPolicy or InternalCollect, returned by
     * GetCurrentWorkKeeper; both clear it to null in finally.
     */
    private KeepWorkCallBack                            m_kwcb;

    /**
     * List positions act as handles returned by AddTree and passed to ScanByPolicy and Collect. A
     * slot becomes null when its tree is merged into a new enclosing tree, and AddTree refills the
     * first null slot, so other trees keep their index.
     */
    private ArrayListEx<FileSnapshotTree>               m_listFileSnapshotTree  = new ArrayListEx<FileSnapshotTree>();




    public int                                      GetTreeCount()
    {
        return m_listFileSnapshotTree.size();
    }

    /**
     * Returns null both for an index out of range and for a slot emptied by a merge.
     */
    @SuppressWarnings("unused")
    public FileSnapshotTree                         GetTree( int nIndex )
    {
        if( nIndex < 0 || nIndex >= m_listFileSnapshotTree.size() )
            return  null;
        return m_listFileSnapshotTree.get(nIndex);
    }

    /**
     * Linear search for an exact root path match, skipping null slots; -1 when no tree has that
     * root.
     */
    public int                                      GetIndexByRootPath( String strRootPath )
    {
        for( int n=0; n<m_listFileSnapshotTree.size(); n++ )
        {
            FileSnapshotTree tree = m_listFileSnapshotTree.get(n);
            if( tree == null )
                continue;
            if( AlgoString.isEqual( strRootPath, tree.strRootPath ) )
                return n;
        }
        return  -1;
    }

    /**
     * Same range and null-slot rules as GetTree, but returns only the root path string.
     */
    public String                                   GetTreeRootPath( int nIndex )
    {
        if( nIndex < 0 || nIndex >= m_listFileSnapshotTree.size() )
            return  null;
        FileSnapshotTree tree = m_listFileSnapshotTree.get(nIndex);
        if( tree != null )
            return tree.strRootPath;
        return null;
    }

    /**
     * Returns the index of a tree whose root equals strRootPath or is a string prefix of it, so an
     * enclosed path reuses its enclosing tree; -1 if the path does not exist on disk. Otherwise
     * builds a new tree and folds in every tree rooted below it. Example: with "/sdcard/a/x" at
     * index 0, AddTree("/sdcard/a") finds no prefix owner, lists index 0 as a child, appends the
     * new tree at index 1, copies tree 0's root into the node built for "/sdcard/a/x", nulls slot
     * 0 and returns 1.
     */
    public int                                      AddTree( String strRootPath )
    {
        int nIndex;
        if( (nIndex=GetIndexByRootPath(strRootPath)) != -1 )
            return nIndex;

        if( (nIndex=BelongTree(strRootPath)) != -1 )
            return nIndex;

        File file = new File( strRootPath );
        if( !file.exists() )
            return  -1;

        // 查找存在子路径的树
        ArrayListEx<Integer> listChildIndex = new ArrayListEx<Integer>();
        for( int n=0; n<m_listFileSnapshotTree.size(); n++ )
        {
            FileSnapshotTree tree = m_listFileSnapshotTree.get(n);
            if( tree == null )
                continue;

            if( tree.strRootPath.startsWith(strRootPath) )
                listChildIndex.add(n);
        }

        // 查找空闲的索引
        int nExistEmptyIndex = -1;
        for( int n=0; n<m_listFileSnapshotTree.size(); n++ )
        {
            FileSnapshotTree tree = m_listFileSnapshotTree.get(n);
            if( tree == null )
            {
                nExistEmptyIndex = n;
                break;
            }
        }

        // 添加新的树
        FileSnapshotTree newTree = new FileSnapshotTree();
        newTree.strRootPath = strRootPath;
        newTree.nodeRoot = new FileSnapshotTreeNode();
        newTree.nodeRoot.strName = Util.GetFileName(file);
        if( nExistEmptyIndex != -1 )
        {
            m_listFileSnapshotTree.remove(nExistEmptyIndex);
            m_listFileSnapshotTree.add(nExistEmptyIndex, newTree);
        }
        else
        {
            nExistEmptyIndex = m_listFileSnapshotTree.size();
            m_listFileSnapshotTree.add(newTree);
        }


        // 将有效子树放入新树中，并将子树表置null
        if( !listChildIndex.isEmpty() )
        {
            for( int n=0; n<listChildIndex.size(); n++ )
            {
                int nRemoveIndex = listChildIndex.get(n);
                FileSnapshotTree tree = m_listFileSnapshotTree.get(nRemoveIndex);
                FileSnapshotTreeNode node = newTree.BuildNode(tree.strRootPath);
                node.copyFrom(tree.nodeRoot);
                m_listFileSnapshotTree.remove(nRemoveIndex);
                m_listFileSnapshotTree.add( nRemoveIndex, null );
            }
        }


        return nExistEmptyIndex;
    }

    /**
     * Drops every tree's node structure but keeps each root path and slot, so indices survive and
     * later scans rebuild nodes through AddNode; ScanAll calls this first.
     */
    public void                                     CleanAllTree()
    {
        for( FileSnapshotTree fst : m_listFileSnapshotTree )
        {
            if( fst == null )
                continue;
            fst.nodeRoot = null;
        }
    }

    /**
     * Returns the first tree in list order whose root path is a string prefix of strPath, or -1;
     * no check that the match ends at a separator.
     */
    public int                                      BelongTree( String strPath )
    {
        for( int n=0; n<m_listFileSnapshotTree.size(); n++ )
        {
            FileSnapshotTree temp = m_listFileSnapshotTree.get(n);
            if( temp == null )
                continue;
            if( strPath.startsWith(temp.strRootPath) )
                return n;
        }
        return  -1;
    }

    /**
     * True while ScanByPolicy, Collect or Dump has stored a non-zero work type.
     */
    public boolean                                  IsWorking()
    {
        return (m_aiWorkType.get() != 0);
    }

    public FG_WORK_TYPE                                    GetWorkDetail()
    {
        return FG_WORK_TYPE.fromInteger(m_aiWorkType.get());
    }

    /**
     * Stores unconditionally; the guarded operations call IsWorking first and reset to
     * FG_WORK_TYPE.INVALID in finally so a thrown exception does not leave the set busy.
     */
    public void                                     SetWorking( FG_WORK_TYPE eType )
    {
        m_aiWorkType.set( eType.toInteger() );
    }

    /**
     * Null outside ScanByPolicy and InternalCollect, because both clear m_kwcb in finally.
     */
    public KeepWorkCallBack                         GetCurrentWorkKeeper()
    {
        return m_kwcb;
    }


    /**
     * @brief 扫描安装包路径，这些安装包路径具有可设置性，但默认它们应
     *        该在 sdcard 和 sdcard 上任何子文件夹之下
     */

    public void                                     ScanApkPath
    (
        FileSnapshotTree            tree,
        ArrayListEx<String>         listApkPath,

        KeepWorkCallBack            kwcb,
        ProgressCallBack                progresscb,

        ArrayListEx<AppCommon.AppInfo>  listInstallAppSortByPackageName,
        ArrayListEx<AppCommon.AppInfo>  listInstallAppSortByAppName,

        CollectResult                   result
    )
    {
        // 只扫描 sdcard 根目录下的文件，不深入子目录
        InternalScanApkPath
        (
            tree,
            new File(Common.SDCARD_PATH),

            kwcb,
            progresscb,

            listInstallAppSortByPackageName,
            listInstallAppSortByAppName,

            true,

            result
        );

        // Entries of listApkPath are folder names relative to SDCARD_PATH; missing entries and
        // plain files are skipped, and each remaining folder is scanned at every depth, unlike the
        // root pass above which sees only files lying directly in the sdcard root.
        for( String strPath : listApkPath )
        {
            strPath = Common.SDCARD_PATH + Common.FOLDER_FLAG + strPath;
            File file = new File(strPath);
            if( !file.exists() || !file.isDirectory() )
                continue;

            // 深入迭代全部子路径和子文件
            InternalScanApkPath
            (
                tree,
                file,

                kwcb,
                progresscb,

                listInstallAppSortByPackageName,
                listInstallAppSortByAppName,

                false,

                result
            );
        }
    }

    /**
     * Lists the children of file and handles each APK (name ending ".apk" in any case): classifies
     * it against the installed apps, stores type, size and time on its node, and appends a
     * GarbageFileInfo to result. Folders are recursed only when bIsRootDirectory is false. A stop
     * request from kwcb ends the walk silently since the method returns nothing; result and its
     * listGarbageFile must be non-null.
     */
    private void                                    InternalScanApkPath
    (
        FileSnapshotTree                tree,
        File                            file,

        KeepWorkCallBack                kwcb,
        ProgressCallBack                progresscb,

        ArrayListEx<AppCommon.AppInfo>  listInstallAppSortByPackageName,
        ArrayListEx<AppCommon.AppInfo>  listInstallAppSortByAppName,

        boolean                         bIsRootDirectory,

        CollectResult                   result
    )
    {
        if( kwcb != null && !kwcb.CheckNeedKeepWorking() )
            return ;

        // listFiles gives null for an unreadable path or a non-directory, which ends this level
        // with nothing added.
        File[] arrChilds = file.listFiles();
        if( arrChilds == null )
            return;

        for( File child : arrChilds )
        {
            if( kwcb != null && !kwcb.CheckNeedKeepWorking() )
                return;

            if( progresscb != null )
            {
                progresscb.CurrentWorkItemName( child.getPath() );
            }

            if( child.isFile() )
            {
                if( !child.getName().toLowerCase().endsWith(".apk") )
                    continue;

                // TraceNode finds an existing node for the path; AddNode creates it together with
                // any missing ancestors.
                FileSnapshotTreeNode node = tree.TraceNode(child);
                // A package the deep policy scan already typed as garbage was collected there.
                if( node != null && FileGarbageCommon.NODE_TYPE.IsGarbage( node.nNodeType ) )
                    continue;
                if( node == null )
                {
                    node = AddNode( tree, child );
                }
                // Time is refreshed on every pass, so ScanByPolicy later sees the APK as
                // unchanged.
                node.lLastAccessModifyTime = child.lastModified();

                // Default type UNINSTALL_APK applies when the package cannot be parsed or no installed app
                // matches by package name or by app name; it is the only APK type marked critical.
                int nNewNodeType = FileGarbageCommon.NODE_TYPE_UNINSTALL_APK;

                //
                // 如果apk包已经安装，则为重复的apk包
                //
                AppCommon.ApkFileSummary summary = new AppCommon.ApkFileSummary();
                // Lookup first by package name, then by app name only when the package is not
                // installed. Example: installed version 10, APK version 10 gives INSTALLED_APK,
                // APK version 12 gives UPGRADE_APK. binarySearch requires each list sorted by its
                // own comparator, as BlackTreeMapLocalPathHelper and the ScanByPolicy callback do.
                if( AppCommon.AnalysePackageName(child, summary, false) )
                {
                    AppCommon.AppInfo finder = new AppCommon.AppInfo();
                    finder.strPkName = summary.strPackageName;

                    int n = Collections.binarySearch( listInstallAppSortByPackageName, finder, AppCommon.AppInfo.s_cmpPackageName );
                    if( n >= 0 )
                    {
                        // 如果apk包容器中的版本号大于等于APK包自身定义的版本号，则为重复的APK包
                        if( listInstallAppSortByPackageName.get(n).nVersionCode >= summary.nVersionCode )
                        {
                            nNewNodeType = FileGarbageCommon.NODE_TYPE_INSTALLED_APK;
                        }

                        // 否则为比已安装版本更新的APK包
                        else
                        {
                            nNewNodeType = FileGarbageCommon.NODE_TYPE_UPGRADE_APK;
                        }
                    }
                    else
                    {
                        finder.strAppName = summary.strAppName;
                        n = Collections.binarySearch(listInstallAppSortByAppName, finder, AppCommon.AppInfo.s_cmpAppName);
                        if( n >= 0 )
                        {
                            if( listInstallAppSortByAppName.get(n).nVersionCode >= summary.nVersionCode )
                            {
                                nNewNodeType = FileGarbageCommon.NODE_TYPE_INSTALLED_APK;
                            }
                            else
                            {
                                nNewNodeType = FileGarbageCommon.NODE_TYPE_UPGRADE_APK;
                            }
                        }
                    }
                }
                node.nNodeType = nNewNodeType;

                node.bCriticalData = (node.nNodeType == FileGarbageCommon.NODE_TYPE_UNINSTALL_APK);
                // An APK is counted as one file of its own length.
                node.nFileCount = 1;
                node.lFileSize = child.length();

                GarbageFileInfo gfi = new GarbageFileInfo();
                gfi.strPath         = node.GetPathFileName(false);
                gfi.strDesc         = node.strDesc;
                gfi.bCriticalData   = node.bCriticalData;

                // Base name and extension are filled only for file nodes; bIsFile is set when
                // AddNode created the node.
                if( node.bIsFile )
                {
                    gfi.strBigName  = AlgoPath.getBigFileName(node.strName);
                    gfi.strExtName  = AlgoPath.getExt(node.strName);
                }

                gfi.lSize           = node.lFileSize;
                gfi.nNodeType       = node.nNodeType;
                gfi.belongApp       = node.belongApp;

                // Added with no CollectParam limit check and no callback veto, unlike
                // ScanByPolicy; the count rises by one per APK.
                result.listGarbageFile.add( gfi );
                result.lTotalSize += node.lFileSize;
                result.nTotalFileCount ++;

                if( progresscb != null )
                {
                    progresscb.ForwardGarbageCount(1);
                    progresscb.ForwardGarbageSize(gfi.nNodeType,gfi.lSize);
                }
            }
            else
            {
                // The root pass does not descend; deeper passes recurse and pass false on down.
                if( !bIsRootDirectory )
                {
                    InternalScanApkPath
                    (
                        tree,
                        child,

                        kwcb,
                        progresscb,

                        listInstallAppSortByPackageName,
                        listInstallAppSortByAppName,

                        false,

                        result
                    );
                }
            }
        }
    }


    /**
     * @brief 扫描全部图库缩略图
     */


    public ArrayListEx<GarbageFileInfo>             ScanThumbnailsPath
    (
        KeepWorkCallBack            kwcb,
        ProgressCallBack                progresscb
    )
    {
        // Reads every picture thumbnail row from Util.GetAllPictureThumb, takes the first folder
        // below the DCIM path from each DATA value, then sums the size of each distinct folder.
        // Returns null when there is no cursor, no row, no folder name, or a stop request;
        // otherwise a list with one entry per existing folder, possibly empty.
        Context ctx    = AppMain.GetApplication();
        Cursor  cursor = Util.GetAllPictureThumb( ctx );

        if( cursor == null )
            return  null;

        try
        {
            if( !cursor.moveToFirst() )
                return  null;

            int nDataColumn = cursor.getColumnIndex( MediaStore.Images.Media.DATA );

            //
            // 收集全部缩略图路径
            //
            TreeSet<String> listFolderName = new TreeSet<String>();
            do
            {
                if( kwcb != null && !kwcb.CheckNeedKeepWorking() )
                    return null;

                String path = cursor.getString(nDataColumn);
                // Assumes each path starts with the DCIM path plus one separator. Example: were
                // the DCIM path "/sdcard/DCIM" (length 12), "/sdcard/DCIM/.thumbnails/1.jpg"
                // yields the substring from index 13, split on "/", giving ".thumbnails".
                String folderName = path.substring(Common.SDCARD_DCIM_PATH_LENGTH + 1, path.length()).split("/")[0];
                listFolderName.add(folderName);
            }while (cursor.moveToNext());

            if( listFolderName.size() <= 0 )
                return null;

            //
            // 根据所有收集到的缩略图路径，取得全部的缩略缓存文件夹
            //
            InternalScanHelper sh = new InternalScanHelper(kwcb);
            ArrayListEx<GarbageFileInfo> listGFI = new ArrayListEx<GarbageFileInfo>();
            for( String folderName : listFolderName )
            {
                if( kwcb != null && !kwcb.CheckNeedKeepWorking() )
                    return null;

                File file = new File(Common.SDCARD_DCIM_PATH+Common.FOLDER_FLAG+folderName);
                if( !file.exists() || file.isFile() )
                    continue;

                // Reset sets count 1 for the folder itself and size 0 before each folder; only the
                // summed size is reported here.
                sh.Reset();
                sh.InternalScan(file);

                GarbageFileInfo gfi = new GarbageFileInfo();
                gfi.nNodeType = FileGarbageCommon.NODE_TYPE_IMAGE_THUMBNAIL;
                gfi.strPath   = file.getPath();
                gfi.lSize     = sh.lFileTotalSize;
                listGFI.add(gfi);

                if( progresscb != null )
                {
                    progresscb.ForwardGarbageCount( 1 );
                    progresscb.ForwardGarbageSize( gfi.nNodeType, gfi.lSize );
                    progresscb.CurrentWorkItemName(gfi.strPath);
                }
            }

            return listGFI;
        }
        finally
        {
            // Closes the cursor on every exit, including the early null returns.
            cursor.close();
        }
    }


    /**
     * @brief 扫描全部的FileSnapshotTree
     *
     * 该函数对灵活扫描提供了最基础的实现，在深度扫描时，该函数会完整的扫描所有的FileSnapshotTree；
     * 在收集发现的垃圾文件时，也可以通过设置收集条件来实现有选择性的收集；
     */

    public boolean                                  ScanAll
    (
        Filters                     param,
        SCAN_MODEL                  eModel,

        KeepWorkCallBack            kwcb,
        ProgressCallBack                progresscb,

        SCAN_TYPE                   eScanType,
        CollectParam                paramCollect,
        CollectResult               resultCollect,
        FileGarbageCallBack         collectcb
    )
    {
        // Clears all node trees, then for each tree from last index to first applies both official
        // black-list trees starting at the sdcard path plus FOLDER_FLAG; critical entries are
        // included only for DEEP scans. For DEEP scans it then runs ScanByPolicy over the whole
        // tree. It returns false only when ScanByPolicy does, which happens when another operation
        // is marked working.
        long lTime = Util.GetSystemRunTime();
        CleanAllTree();

        // One helper serves every tree; it loads the installed app lists once, and its tree field
        // is switched per loop step. param.slOfficial must be non-null because its black-list
        // trees are read below.
        BlackTreeMapLocalPathHelper helper = new BlackTreeMapLocalPathHelper
        (
            param.slOfficial,

            paramCollect,
            resultCollect,
            collectcb,
            kwcb,
            progresscb
        );
        for( int n=m_listFileSnapshotTree.size()-1; n>=0; n-- )
        {
            FileSnapshotTree tree = m_listFileSnapshotTree.get(n);
            if( tree == null )
                continue;
            helper.tree = tree;
            // The helper only touches black paths that start with helper.tree's root, so each tree
            // picks up just its own part of the list.
            helper.FindBlackPath( Common.SDCARD_PATH+Common.FOLDER_FLAG, param.slOfficial.m_listBlackTree, eScanType==SCAN_TYPE.DEEP );
            helper.FindBlackPath( Common.SDCARD_PATH+Common.FOLDER_FLAG, param.slOfficial.m_listBlackTreeRegular, eScanType==SCAN_TYPE.DEEP );

            if( eScanType == SCAN_TYPE.DEEP && !ScanByPolicy(n, null, param, eModel, kwcb, progresscb, null, paramCollect, resultCollect, collectcb) )
                return  false;
        }
        Lg.e(String.format("FileSnapshotSet::ScanAll(): Step2 cost time %d", Util.GetSystemRunTime() - lTime));
        return  true;
    }

    /**
     * @brief 对指定扫描树的指定子树按策略扫描
     *
     */

    public boolean                                  ScanByPolicy
    (
        final int                           nIndex,
        final String                        strSpecifyPath,
              Filters                       param,
              SCAN_MODEL                    eModel,

              KeepWorkCallBack              kwcb,
              ProgressCallBack                  progresscb,

              AtomicBoolean                 abUpdate,
              CollectParam                  paramCollect,
              CollectResult                 resultCollect,

              FileGarbageCallBack           collectcb
    )
    {
        // Marks SCAN and stores kwcb, then walks the path given, or the tree root, with a
        // PathScanner whose callback classifies each path, records type, size and owning app, and
        // reports garbage. A bad index or null slot returns true with no work. The walk's own
        // result is not used, so true comes back even when a callback stopped it; false only means
        // another operation was running. abUpdate receives an OR of whether any node's type
        // changed.
        if( IsWorking() )
            return  false;

        SetWorking( FG_WORK_TYPE.SCAN );
        m_kwcb = kwcb;

        try
        {
            if( nIndex < 0 || nIndex >= m_listFileSnapshotTree.size() )
                return  true;

            final FileSnapshotTree tree = m_listFileSnapshotTree.get(nIndex);
            if( tree == null )
                return  true;


            // Holder for a flag the local callback class can set through a final reference.
            class InternalScanContext
            {
                boolean     bUpdate     = false;
            };

            final InternalScanContext   isc = new InternalScanContext();
            // Shared by every garbage node found in this walk; Reset runs before each use so
            // totals do not carry over.
            final InternalScanHelper    sh  = new InternalScanHelper(kwcb);



            // The constructor loads the installed apps once per ScanByPolicy call; the second list
            // is filled from the first by copyHalfFrom, then each is sorted by its own comparator
            // so the binarySearch lookups below work.
            class InternalPathScanCallBack implements  PathScanCallBack
            {
                private ArrayListEx<AppCommon.AppInfo>  m_listInstallAppSortByPackageName;
                private ArrayListEx<AppCommon.AppInfo>  m_listInstallAppSortByAppName;

                public InternalPathScanCallBack()
                {
                    m_listInstallAppSortByPackageName = AppCommon.GetLocalInfos(AppMain.GetApplication(), false, true);
                    m_listInstallAppSortByAppName = new ArrayListEx<AppCommon.AppInfo>();
                    m_listInstallAppSortByAppName.copyHalfFrom(m_listInstallAppSortByPackageName);
                    Collections.sort(m_listInstallAppSortByPackageName, AppCommon.AppInfo.s_cmpPackageName);
                    Collections.sort(m_listInstallAppSortByAppName, AppCommon.AppInfo.s_cmpAppName);
                }


                /**
                 * Returns false to stop the whole walk. Through abKeepDeepIn it tells PathScanner
                 * whether to list this path's children, and through abOnlyFolder whether to skip
                 * plain files among them.
                 */
                @Override
                public boolean                                  OnFindPath
                (
                    File                            file,
                    AtomicBoolean                   abKeepDeepIn,
                    AtomicBoolean                   abOnlyFolder
                )
                {
                    if( kwcb != null && !kwcb.CheckNeedKeepWorking() )
                        return false;

                    // In LAZY mode each visited path is preceded by ThreadEx.Sleep(50), slowing
                    // the walk.
                    if(eModel == SCAN_MODEL.LAZY)
                    {
                        ThreadEx.Sleep(50);
                    }

                    FileSnapshotTreeNode node = tree.TraceNode(file);
                    int nNewNodeType = FileGarbageCommon.NODE_TYPE_INVALID;

                    if( progresscb != null )
                    {
                        progresscb.CurrentWorkItemName(file.getPath());
                    }

                    // Creates the node and any missing ancestors, so a path first seen now still
                    // gets a place in the tree.
                    if( node == null )  node = AddNode( tree, file );
                    if( kwcb != null && !kwcb.CheckNeedKeepWorking() ) return false;

                    //
                    // 不再更新那些修改时间戳没有发生变化的区域，这通过TraceNode来去定，如果区域的时间戳发生变化，则该区域下面
                    // 的所有子区域树将被强制更新；
                    //
                    if( node.lLastAccessModifyTime == file.lastModified() )
                    {
                        // With an unchanged time, a file returns at once with its old type and is
                        // neither reclassified nor reported again; an empty or unreadable folder
                        // does the same. Other unchanged folders go on through classification but
                        // only their subfolders are visited.
                        if( file.isFile() )
                        {
                            abKeepDeepIn.set(false);
                            return  true;
                        }

                        if( file.isDirectory() )
                        {
                            File[] childs = file.listFiles();
                            if( childs == null || childs.length == 0 )
                            {
                                abKeepDeepIn.set(false);
                                return  true;
                            }
                        }

                        abOnlyFolder.set( true );
                    }

                    else if( file.isDirectory() && node.listChild != null )
                    {
                        File[] arrChildes = file.listFiles();
                        if( arrChildes == null || arrChildes.length == 0 )
                        {
                            node.listChild = null;
                        }
                        else
                        {
                            TreeSetEx<FileSnapshotTreeNode> listOld = node.listChild;
                            FileSnapshotTreeNode finder = new FileSnapshotTreeNode();
                            TreeSetEx<FileSnapshotTreeNode> listNew = new TreeSetEx<FileSnapshotTreeNode>(FileSnapshotTreeNode.s_cmpName);
                            for( File fileChild : arrChildes )
                            {
                                finder.strName = Util.GetFileName(fileChild);
                                FileSnapshotTreeNode result = listOld.find(finder);
                                if( result != null )
                                    listNew.add(result);
                            }
                            node.listChild = listNew;
                        }
                    }

                    if( kwcb != null && !kwcb.CheckNeedKeepWorking() )
                        return false;

                    // The translated path is the key for special-list matching and for the
                    // app-path lookup below.
                    String strPathFileName = FileGarbageCommon.TransPath(Util.GetPathFileName(file));

                    //
                    // 如果apk包已经安装，则为重复的apk包
                    //
                    if( file.isFile() && Util.GetFileName(file).toLowerCase().endsWith(".apk") )
                    {
                        // APKs use the same rule as InternalScanApkPath and skip special lists and
                        // policy; only UNINSTALL_APK is marked critical.
                        nNewNodeType = FileGarbageCommon.NODE_TYPE_UNINSTALL_APK;

                        AppCommon.ApkFileSummary summary = new AppCommon.ApkFileSummary();
                        if( AppCommon.AnalysePackageName(file, summary, false) )
                        {
                            AppCommon.AppInfo finder = new AppCommon.AppInfo();
                            finder.strPkName = summary.strPackageName;

                            int n = Collections.binarySearch(m_listInstallAppSortByPackageName, finder, AppCommon.AppInfo.s_cmpPackageName);
                            if (n >= 0)
                            {
                                // 如果apk包容器中的版本号大于等于APK包自身定义的版本号，则为重复的APK包
                                if (m_listInstallAppSortByPackageName.get(n).nVersionCode >= summary.nVersionCode)
                                {
                                    nNewNodeType = FileGarbageCommon.NODE_TYPE_INSTALLED_APK;
                                }
                                // 否则为比已安装版本更新的APK包
                                else
                                {
                                    nNewNodeType = FileGarbageCommon.NODE_TYPE_UPGRADE_APK;
                                }
                            }
                            else
                            {
                                finder.strAppName = summary.strAppName;
                                n = Collections.binarySearch(m_listInstallAppSortByAppName, finder, AppCommon.AppInfo.s_cmpAppName);
                                if (n >= 0)
                                {
                                    if( m_listInstallAppSortByAppName.get(n).nVersionCode >= summary.nVersionCode )
                                    {
                                        nNewNodeType = FileGarbageCommon.NODE_TYPE_INSTALLED_APK;
                                    }
                                    else
                                    {
                                        nNewNodeType = FileGarbageCommon.NODE_TYPE_UPGRADE_APK;
                                    }
                                }
                            }
                        }

                        node.bCriticalData = (nNewNodeType == FileGarbageCommon.NODE_TYPE_UNINSTALL_APK);
                    }

                    else if( kwcb == null || kwcb.CheckNeedKeepWorking() )
                    {
                        //
                        // 特殊表官方元素匹配
                        //
                        if( param.slOfficial != null )
                        {
                            // Only a WHITE official result changes the type, to the value 6; any
                            // other official result leaves it INVALID.
                            switch (param.slOfficial.Match(m_listInstallAppSortByPackageName, m_listInstallAppSortByAppName, strPathFileName, node.belongApp, false))
                            {

                                case WHITE:
                                    nNewNodeType = 6;
                                    break;
                                default:
                                    break;
                            }
                        }


                        //
                        // 特殊表用户元素匹配
                        //
                        if( nNewNodeType == FileGarbageCommon.NODE_TYPE_INVALID && param.slUser != null )
                        {
                            // The last argument is true for the user list; AD, RESIDUE_APP_DATA
                            // and CACHE all map to one user black-list type.
                            switch (param.slUser.Match(m_listInstallAppSortByPackageName, m_listInstallAppSortByAppName, strPathFileName, node.belongApp, true))
                            {
                                case AD:
                                case RESIDUE_APP_DATA:
                                case CACHE:
                                    nNewNodeType = FileGarbageCommon.NODE_TYPE_USER_BLACK_LIST;
                                    break;

                                case WHITE:
                                    nNewNodeType = FileGarbageCommon.NODE_TYPE_USER_WHITE_LIST;
                                    break;
                                default:
                                    break;
                            }
                        }

                        if( nNewNodeType == FileGarbageCommon.NODE_TYPE_INVALID && (kwcb == null || kwcb.CheckNeedKeepWorking()) && param.policy != null )
                        {
                            //
                            // 策略模式匹配
                            //
                            nNewNodeType = param.policy.Match(file).toInteger();

                            //
                            // 匹配到非空节点
                            //
                            if (nNewNodeType != FileGarbageCommon.NODE_TYPE_INVALID)
                            {
                                // The owning app is the first app of the matched app-path entry
                                // that is installed, otherwise that entry's first app.
                                // param.slOfficial is read here without a null check, so it must
                                // be set whenever a policy is used.
                                int nBelongAppIndex = FileGarbageCommon.BelongApp(param.slOfficial.m_listAppPath, strPathFileName);
                                if (nBelongAppIndex >= 0)
                                {
                                    ArrayListEx<SpecialList.AppSimpleInfo> listAppInfo = param.slOfficial.m_listAppPath.get(nBelongAppIndex).listApp;
                                    if (listAppInfo != null)
                                    {
                                        AppCommon.AppInfo finder = new AppCommon.AppInfo();
                                        for (SpecialList.AppSimpleInfo tempInfo : listAppInfo)
                                        {
                                            finder.strPkName = tempInfo.strPackageName;
                                            if (Collections.binarySearch(m_listInstallAppSortByPackageName, finder, AppCommon.AppInfo.s_cmpPackageName) >= 0)
                                            {
                                                node.belongApp = tempInfo.clone();
                                                break;
                                            }
                                        }

                                        if (node.belongApp == null && !listAppInfo.isEmpty())
                                        {
                                            node.belongApp = listAppInfo.get(0).clone();
                                        }
                                    }
                                }

                                // Every policy match is marked critical, so ScanAll-style callers
                                // can tell it apart from list matches.
                                node.bCriticalData = true;
                            }
                        }
                    }
                    // The old type is kept for the change test; when nothing matched, the node
                    // keeps its previous type.
                    int nOldNodeType = node.nNodeType;
                    if( nNewNodeType != FileGarbageCommon.NODE_TYPE_INVALID )
                        node.nNodeType = nNewNodeType;

                    // Descent continues only below nodes of type INVALID; once a folder is classified,
                    // its whole subtree is counted as one item by InternalScanHelper instead of
                    // being visited node by node.
                    abKeepDeepIn.set( node.nNodeType == FileGarbageCommon.NODE_TYPE_INVALID );
                    // Only a garbage type matched in this pass is reported, so nodes left with an
                    // earlier type are not collected again. A folder counts 1 for itself plus
                    // every entry below; a file counts 1 with its own length.
                    if( FileGarbageCommon.NODE_TYPE.IsGarbage( nNewNodeType ) )
                    {
                        sh.Reset();
                        if( file.isDirectory() )
                        {
                            sh.InternalScan( file );
                        }
                        else
                        {
                            sh.lFileTotalSize = file.length();
                        }
                        node.nFileCount = sh.nFileTotalCount;
                        node.lFileSize  = sh.lFileTotalSize;

                        if( paramCollect != null && resultCollect != null )
                        {
                            // A limit of -1 means none. Reaching or passing a limit returns false
                            // before the item is added. Example: limit 100, 95 collected, node
                            // count 5 gives 100 >= 100, so the walk stops.
                            if( paramCollect.nCollectMaxFileCount != -1
                                &&  resultCollect.nTotalFileCount+node.nFileCount >= paramCollect.nCollectMaxFileCount )
                                return  false;

                            if( paramCollect.lCollectMaxFileSize != -1
                                && resultCollect.lTotalSize + node.lFileSize >= paramCollect.lCollectMaxFileSize )
                                return  false;
                        }

                        GarbageFileInfo gfi = new GarbageFileInfo();
                        gfi.strPath = node.GetPathFileName(false);
                        gfi.strDesc = node.strDesc;
                        gfi.bCriticalData = node.bCriticalData;

                        if( node.bIsFile )
                        {
                            gfi.strBigName = AlgoPath.getBigFileName(node.strName);
                            gfi.strExtName = AlgoPath.getExt(node.strName);
                        }

                        gfi.lSize = node.lFileSize;
                        gfi.nNodeType = node.nNodeType;
                        gfi.belongApp = node.belongApp;

                        // The callback can stop the whole walk by returning false, or set abDrop
                        // to leave out this item while the walk goes on.
                        if( collectcb != null )
                        {
                            AtomicBoolean abDrop = new AtomicBoolean( false );
                            if( !collectcb.OnCollectGarbageFile( gfi, abDrop ) )
                                return  false;
                            if( abDrop.get() )
                                return true;
                        }

                        if( resultCollect != null )
                        {
                            // Totals grow by the node's full count, so a folder with 40 entries
                            // below it adds 41.
                            resultCollect.nTotalFileCount += node.nFileCount;
                            resultCollect.lTotalSize += node.lFileSize;

                            if( resultCollect.listGarbageFile != null )
                            {
                                resultCollect.listGarbageFile.add(gfi);
                            }
                        }

                        // Progress advances by one item per find, whatever the node's own file
                        // count.
                        if (progresscb != null)
                        {
                            progresscb.ForwardGarbageSize(node.nNodeType, node.lFileSize);
                            progresscb.ForwardGarbageCount(1);
                        }
                    }

                    // bUpdate is set when the node's previous type differs from this pass's match,
                    // including the case where nothing matched (nNewNodeType 0) and the node still
                    // carries a type from an earlier scan.
                    isc.bUpdate |= (nOldNodeType != nNewNodeType);

                    return  true;
                }

                /**
                 * Called after a path's children are handled; storing the modification time then
                 * is what lets the next pass treat this area as unchanged.
                 */
                @Override
                public boolean                                  OnPathProcEnd
                (
                    File                            file
                )
                {
                    FileSnapshotTreeNode node = tree.TraceNode(file);
                    if( node == null )
                    {
                        Lg.e("FileSnapshotSet$InternalPathScanCallBack::OnPathProcEnd() " + (file == null ? "File is null" : file.getPath()));
                    }
                    else
                    {
                        node.lLastAccessModifyTime = file.lastModified();
                    }
                    return true;
                }
            };

            // The walk starts with descent on and no folder-only restriction; OnFindPath then
            // decides for the start path itself.
            PathScanCallBack pcb = new InternalPathScanCallBack();
            PathScanner ps = new PathScanner( pcb );
            ps.Scan( strSpecifyPath == null ? tree.strRootPath : strSpecifyPath, new AtomicBoolean(true), new AtomicBoolean(false) );



            // ORed into the caller's flag so an earlier true from another call is kept.
            if( abUpdate != null )
            {
                abUpdate.set( abUpdate.get() | isc.bUpdate );
            }
        }
        finally
        {
            // Runs on every exit, so the set is idle and m_kwcb is null afterwards.
            m_kwcb = null;
            SetWorking( FG_WORK_TYPE.INVALID );
        }
        return  true;
    }

    /**
     * Creates a node for file and links it under its parent's node, found with TraceNode or
     * created by recursing upward. Example: root "/sdcard/a" with no nodes, adding
     * "/sdcard/a/b/c.txt" creates "/sdcard/a" as nodeRoot, then "b" under it, then "c.txt" under
     * "b". The file must lie under the tree root, and the root test compares the full path string
     * exactly with strRootPath.
     */
    public FileSnapshotTreeNode                           AddNode( FileSnapshotTree tree, File file )
    {
        FileSnapshotTreeNode node   = new FileSnapshotTreeNode();
        node.tree   = tree;
        node.strName= Util.GetFileName(file);
        File fileParent = file.getParentFile();

        if( fileParent != null )
        {
            node.parent = tree.TraceNode(fileParent);
        }

        if( node.parent == null )
        {
            if( AlgoString.isEqual(Util.GetPathFileName(file), tree.strRootPath) )
                tree.nodeRoot = node;
            else
                node.parent = AddNode( tree, fileParent );
        }

        if( node.parent != null )
        {
            if( node.parent.listChild == null )
            {
                node.parent.listChild = new TreeSetEx<FileSnapshotTreeNode>(FileSnapshotTreeNode.s_cmpName);
            }
            // Child sets are created lazily and kept ordered by name through s_cmpName.
            node.parent.listChild.add( node );
        }
        // bIsFile is taken from disk when the node is created.
        node.bIsFile= file.isFile();

        return node;
    }

    /**
     * @brief 收集器只对已经扫描过的文件系统快照集有效
     *
     */

    public void                                     CollectAll
    (
        CollectParam                param,
        CollectResult               cr,
        FileGarbageCallBack         collectcb,
        KeepWorkCallBack            kwcb,
        ProgressCallBack                progresscb
    )
    {
        // Visits every slot index, checking for a stop request between trees; a null slot just
        // makes Collect return false, and Collect's results are ignored.
        for( int n=0; n<m_listFileSnapshotTree.size() && (kwcb==null||kwcb.CheckNeedKeepWorking()); n++ )
        {
            Collect( n, null, param, cr, collectcb, kwcb, progresscb );
        }
    }
    /**
     * CollectParam             param           收集器参数，该对象规定了迭代树的子树参数，树深等参数
     * CollectResult            res             存放返回结果，如果该值为空，则表示只想知道结果和中间状态
     * FileGarbageCallBack      collectcb       收集器的CallBack
     * KeepWorkCallBack         kwcb
     * ProgressCallBack             progresscb
     */

    public boolean                                  Collect
    (
        int                     nIndex,
        String                  strSpecifyPath,
        CollectParam            param,
        CollectResult           res,
        FileGarbageCallBack     collectcb,
        KeepWorkCallBack        kwcb,
        ProgressCallBack            progresscb
    )
    {
        // Returns false when another operation is running, when the given path does not exist,
        // when the slot is null, or when no node is found for the path or root; otherwise runs
        // InternalCollect and returns true. A null res is replaced by a local result, so totals
        // are then discarded.
        if( IsWorking() )
        {
            Lg.e("FileSnapshotSet::Collect() Check fail, is working, detail: " + GetWorkDetail().toString());
            return false;
        }

        boolean bResult = true;
        SetWorking( FG_WORK_TYPE.COLLECT );

        try
        {
            if( strSpecifyPath != null && !new File(strSpecifyPath).exists() )
            {
                bResult = false;
                return bResult;
            }

            FileSnapshotTree tree = m_listFileSnapshotTree.get( nIndex );
            // Assigns false and returns it in one step; the finally block still resets the work
            // type.
            if( tree == null )  return bResult = false;

            FileSnapshotTreeNode node = tree.TraceNode(new File(strSpecifyPath == null ? tree.strRootPath : strSpecifyPath));
            if( node == null )  return bResult = false;

            if( res == null ) res = new CollectResult();
            InternalCollect( node, param, res, collectcb, kwcb, progresscb );
            return bResult;
        }
        finally
        {
            SetWorking( FG_WORK_TYPE.INVALID );
        }
    }

    private boolean                                 InternalCollect
    (
        FileSnapshotTreeNode    node,
        CollectParam            param,
        CollectResult           result,
        FileGarbageCallBack     collectcb,
        KeepWorkCallBack        kwcb ,
        ProgressCallBack            progresscb
    )
    {
        // Descends only through INVALID nodes that have children and returns true for every other
        // node; returns false as soon as kwcb asks to stop.
        m_kwcb = kwcb;
        try
        {
            if( kwcb != null && !kwcb.CheckNeedKeepWorking() )
                return false;


            if( node.nNodeType == FileGarbageCommon.NODE_TYPE_INVALID && node.listChild != null )
            {
                for( FileSnapshotTreeNode child : node.listChild )
                {
                    if( !InternalCollect(child, param, result, collectcb, kwcb, progresscb ))
                        return false;
                }
                return true;
            }

            return true;
        }
        finally
        {
            m_kwcb = null;
        }
    }

    /**
     * TODO 删除节点还远不不完整，应该添加删除节点逻辑以及对象的清理逻辑
     */

    public boolean                                  DeleteNode( String strPathFileName )
    {
        // Returns false when the path is gone from disk or the first tree covering it has no node
        // for it. Otherwise the node is taken out of its parent's child set and the set's removal
        // result returned; a node without a parent lets the loop continue, and true comes back
        // when nothing was removed.
        File file = new File( strPathFileName );
        if( !file.exists() )    return false;

        for( FileSnapshotTree tree : m_listFileSnapshotTree )
        {
            if( tree == null )
                continue;
            if( strPathFileName.startsWith(tree.strRootPath) )
            {
                FileSnapshotTreeNode node = tree.TraceNode(file);
                if( node == null )  return false;

                if( node.parent != null && node.parent.listChild != null )
                    return node.parent.listChild.remove(node);
            }
        }
        return  true;
    }

    /**
     * Returns false when another operation is running or a filter dump throws. Writes the official
     * and user special lists and the policy, then the trees into a temporary file renamed to
     * SystemFileSnapshot.bin when writing succeeds. The special lists get a flag that is true when
     * this app's versionCode is at least 33554691; Load computes the same flag to read them.
     */
    public boolean                                  Dump(Filters filters)
    {
        if( IsWorking() )
            return  false;

        SetWorking( FG_WORK_TYPE.DUMP );

        try
        {
            String      strPath             = Common.FILE_ROOT + "GarbageClean/FileSnapshot/";
            FileOutputStream fos            = null;
            boolean     bExistException     = false;

            // File.delete removes the directory only when it is empty, so existing files inside
            // stay until overwritten or deleted below.
            new File(strPath).delete();
            if( filters != null )
            {
                Context ctx     = AppMain.GetApplication();

                try
                {
                    PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                    if (filters.slOfficial != null)
                    {
                        SpecialList.DumpFile(filters.slOfficial, strPath + "OfficialSpecialList.db", pi.versionCode >= 33554691);
                    }

                    if (filters.slUser != null)
                    {
                        SpecialList.DumpFile(filters.slUser, strPath + "UserSpecialList.db", pi.versionCode >= 33554691);
                    }

                    if (filters.policy != null)
                    {
                        Policy.DumpFile(filters.policy, strPath + "Policy.xml");
                    }
                }
                catch (Exception eStat)
                {
                    return false;
                }
            }


            {
                long        lTime = Util.GetSystemRunTime();

                //
                // 生成临时文件路径，在导出完成后再将其重命名为正式文件
                //
                AlgoUUID    id = new AlgoUUID();
                id.generate();
                String strTempPathFileName = strPath + id.toString();

                Util.MakeSureExistPathAndNoExistFile(strTempPathFileName);
                File fileDump = new File(strTempPathFileName);

                try
                {
                    fos = new FileOutputStream( fileDump );

                    // Layout: int version, int tree count, then per tree its root path string, a
                    // boolean for whether a root node follows, and that node's subtree.
                    BinFileHelper.WriteInt(fos, VERSION_CODE);

                    int nCount = 0;
                    for( FileSnapshotTree tree : m_listFileSnapshotTree )
                    {
                        if( tree != null )
                            nCount++;
                    }
                    BinFileHelper.WriteInt(fos, nCount);

                    // Null tree slots are skipped and not counted.
                    // This writes nCount slots, which Load reads back one by one.
                    for( FileSnapshotTree tree : m_listFileSnapshotTree )
                    {
                        if( tree == null )
                            continue;
                        BinFileHelper.WriteString(fos, tree.strRootPath);
                        BinFileHelper.WriteBoolean(fos, tree.nodeRoot != null);
                        if( tree.nodeRoot != null )
                        {
                            WriteNode( fos, tree.nodeRoot );
                        }
                    }
                    fos.flush();
                }
                catch( Exception e )
                {
                    Lg.e(e);
                    // A failed write removes the partial temporary file and makes Dump return
                    // false.
                    fileDump.delete();
                    bExistException = true;
                }
                finally
                {
                    if( fos != null )
                    {
                        try { fos.close(); }
                        catch( IOException e ) { Lg.e(e); }
                    }
                }


                if( !bExistException )
                {
                    //
                    // 正式发布的文件名
                    //
                    String strPathFileName  = strPath + "SystemFileSnapshot" + ".bin";

                    File fileDst = new File( strPathFileName );
                    // The old snapshot is deleted first so renameTo does not collide with it.
                    fileDst.delete();

                    // A failed rename is also reported as false.
                    bExistException = !new File( strTempPathFileName ).renameTo( fileDst );
                }
                Lg.d(String.format("FileSnapshotSet::Dump(): Dump Bin-File, cost time %d", Util.GetSystemRunTime() - lTime));
                Util.GetSystemRunTime();
            }
            return !bExistException;
        }
        finally
        {
            SetWorking( FG_WORK_TYPE.INVALID );
        }
    }

    /**
     * Writes one node record, then its children in pre-order; the child count lets ReadNode
     * rebuild the same shape. The type is stored by its NODE_TYPE.STRING name and read back with
     * fromString, and the owning app by package name or null.
     */
    public void                                     WriteNode
    (
        FileOutputStream        fos,
        FileSnapshotTreeNode    node
    )
    throws
        IOException
    {
        BinFileHelper.WriteString( fos, node.strName );
        BinFileHelper.WriteLong(fos,node.lLastAccessModifyTime);

        BinFileHelper.WriteBoolean( fos, node.bIsFile );

        BinFileHelper.WriteInt( fos, node.nFileCount );
        BinFileHelper.WriteLong( fos, node.lFileSize );

        BinFileHelper.WriteString( fos, NODE_TYPE.STRING[node.nNodeType] );
        BinFileHelper.WriteString( fos, node.belongApp == null ? null : node.belongApp.strPackageName );

        BinFileHelper.WriteInt( fos, node.listChild == null ? 0 : node.listChild.size() );

        if( node.listChild != null )
        {
            for( FileSnapshotTreeNode child : node.listChild )
                WriteNode( fos, child );
        }
    }

    /**
     * Appends LINE_END and writes the line as UTF-8 bytes.
     */
    public void                                     WriteLine( RandomAccessFile file, String strContent ) throws IOException
    {
        strContent += LINE_END;
        file.write( strContent.getBytes(Charset.forName("utf-8")) );
    }

    /**
     * Text form of the same record, one field per line, indented by depth. Example: nDeepnIndex 2
     * grows the cache to three entries if needed and uses entry 2, three FLAGs. A missing owning
     * app is written as an empty line, and children go one level deeper.
     */
    public void                                     WriteNode
    (
        RandomAccessFile        file,
        FileSnapshotTreeNode    node,
        int                     nDeepnIndex
    )
    throws
        IOException
    {
        int nDeepCount = nDeepnIndex + 1;
        if( m_listDeepFlag.size() <= nDeepCount )
        {
            for( int n=m_listDeepFlag.size(); n<nDeepCount; n++ )
            {
                String strFlag;
                if( n == 0 ) strFlag = FLAG;
                else strFlag = m_listDeepFlag.get(n-1)+FLAG;
                m_listDeepFlag.add( strFlag );
            }
        }
        String strFlag = m_listDeepFlag.get(nDeepnIndex);

        WriteLine(file, String.format("%s%s", strFlag, node.strName));
        WriteLine(file, String.format("%s%d", strFlag, node.lLastAccessModifyTime));


        WriteLine(file, String.format("%s%s", strFlag, String.valueOf(node.bIsFile)));

        WriteLine(file, String.format("%s%d", strFlag, node.nFileCount));
        WriteLine(file,String.format("%s%d", strFlag,node.lFileSize));

        WriteLine(file,String.format("%s%s", strFlag, NODE_TYPE.STRING[node.nNodeType]));
        WriteLine(file,String.format("%s%s", strFlag, node.belongApp == null ? "" : node.belongApp.strPackageName));

        WriteLine(file, String.format("%s%d", strFlag, node.listChild == null ? 0 : node.listChild.size()));

        if( node.listChild != null )
        {
            for( FileSnapshotTreeNode child : node.listChild )
                WriteNode( file, child, nDeepnIndex+1 );
        }
    }

    /**
     * @brief  装载文件快照集，因为快照集是依赖于过滤器记录数据的，当过滤条件不一样时，加载的快照集必然不再可用，所以
     *         该函数需要接受一个过滤条件的比较参数
     *
     * @param filtersCompare    过滤器，该类型的过滤器提供对应于快照集数据结构的过滤器信息，用来与存储的过滤信息进行对比；
     *                          这可以确保整个过滤器的同一性问题
     * @param listAppInfo       应用信息列表，函数内部按包名排序使用，返回前按ID重新排序
     *
     * @return true 加载成功或快照文件不存在，false 过滤器不一致或加载失败
     */

    public boolean                                  Load(Filters filtersCompare, ArrayListEx<SpecialList.AppSimpleInfo> listAppInfo )
    {
        // When both filtersCompare and listAppInfo are given, each saved filter file is loaded and
        // compared with the current one; any mismatch returns false. Then the binary snapshot, if
        // present, replaces the tree list. A missing snapshot returns true and leaves trees as
        // they were; a read error returns false with whatever was read so far. listAppInfo is
        // sorted by package name only in the compare branch, which ReadNode's binarySearch relies
        // on, and is always resorted by ID before returning.
        String strPath = Common.FILE_ROOT + "GarbageClean/FileSnapshot/";
        try
        {
            if( filtersCompare != null && listAppInfo != null )
            {
                // Stays false if the package lookup throws, so special lists are then read without
                // decoding.
                boolean bNeedDecode = false;
                try
                {
                    AppMain am = AppMain.GetApplication();
                    PackageInfo pi = am.getPackageManager().getPackageInfo(am.getPackageName(), 0);
                    if( pi.versionCode >= 33554691 )
                    {
                        bNeedDecode = true;
                    }
                    else
                    {
                        bNeedDecode = false;
                    }
                }
                catch( Exception eStat )
                {

                }

                Collections.sort(listAppInfo, SpecialList.s_cmpAppSimpleInfoByPackageName);

                Filters         filtersSaved = new Filters();

                //
                // 特殊表
                //
                String strPathFileName;

                // A missing file means a null saved filter; Compare then accepts only a null
                // current filter too.
                strPathFileName = strPath + "OfficialSpecialList.db";
                if( !new File(strPathFileName).exists() )
                {
                    filtersSaved.slOfficial = null;
                }
                else
                {
                    filtersSaved.slOfficial = new SpecialList();
                    SpecialList.LoadFile(filtersSaved.slOfficial, strPathFileName, true, bNeedDecode);
                }
                if( !Compare( filtersSaved.slOfficial, filtersCompare.slOfficial ) )
                    return false;

                strPathFileName = strPath + "UserSpecialList.db";
                if( !new File(strPathFileName).exists() )
                {
                    filtersSaved.slUser = null;
                }
                else
                {
                    filtersSaved.slUser = new SpecialList();
                    SpecialList.LoadFile(filtersSaved.slUser, strPathFileName, true, bNeedDecode);
                }
                if( !Compare( filtersSaved.slUser, filtersCompare.slUser ) )
                    return false;

                strPathFileName = strPath + "Policy.xml";
                if( !new File(strPathFileName).exists() )
                {
                    filtersSaved.policy = null;
                }
                else
                {
                    filtersSaved.policy = new Policy();
                    Policy.LoadFile(filtersSaved.policy, strPathFileName);
                }
                if( !Compare(filtersSaved.policy, filtersCompare.policy ) )
                    return  false;
            }

            FileInputStream     fis             = null;
            boolean             bExistException = false;

            //
            // 二进制文件
            //

            String strPathFileName = strPath + "SystemFileSnapshot.bin";
            if( !new File(strPathFileName).exists() )
            {

            }
            else
            {
                try
                {
                    fis = new FileInputStream(strPathFileName);

                    // Read to advance past the header written by Dump.
                    int nVersionCode = BinFileHelper.ReadInt(fis);

                    // The list is cleared only after the file has opened and its header was read.
                    m_listFileSnapshotTree.clear();

                    int nCount = BinFileHelper.ReadInt(fis);
                    for( int n=0; n<nCount; n++ )
                    {
                        FileSnapshotTree tree = new FileSnapshotTree();
                        // Set before ReadNode so every node of this tree gets it as its tree.
                        m_treeTemp = tree;

                        tree.strRootPath = BinFileHelper.ReadString(fis);
                        if( BinFileHelper.ReadBoolean(fis) )
                        {
                            tree.nodeRoot = ReadNode(fis,null,listAppInfo);
                        }
                        m_listFileSnapshotTree.add(tree);
                    }
                }
                catch (Exception e)
                {
                    Lg.e(e);
                    bExistException = true;
                }
                finally
                {
                    if( fis != null )
                    {
                        try { fis.close(); }
                        catch( IOException e ) { Lg.e(e); }
                    }
                }
            }
            return !bExistException;
        }
        finally
        {
            if( listAppInfo != null )
                Collections.sort(listAppInfo, SpecialList.s_cmpAppSimpleInfoByID);
        }

    }

    /**
     * Two nulls are equal, one null is not, otherwise equality is compareTo returning 0.
     */
    private boolean                                 Compare( Comparable c1, Comparable c2 )
    {
        if( c1!=null && c2==null || c1==null && c2!=null )
            return  false;
        if( c1==null && c2 == null )
            return  true;
        return  c1.compareTo(c2)==0;
    }

    private FileSnapshotTreeNode                    ReadNode
    (
        FileInputStream                                 fis,
        FileSnapshotTreeNode                            parent,
        ArrayListEx<SpecialList.AppSimpleInfo>      listAppInfo
    )
    throws
        IOException
    {
        // Reads the fields in WriteNode's order. A null type name gives INVALID, and the package
        // name is resolved against listAppInfo, so the node shares that list's object and stays
        // without an owner when the package is absent. The node links itself into its parent's
        // child set before its children are read recursively.
        FileSnapshotTreeNode node   = new FileSnapshotTreeNode();

        node.strName                = BinFileHelper.ReadString(fis);                //strName
        node.lLastAccessModifyTime  = BinFileHelper.ReadLong(fis);

        node.bIsFile                = BinFileHelper.ReadBoolean(fis);                //bIsFile
        node.nFileCount             = BinFileHelper.ReadInt(fis);               //nFileCount
        node.lFileSize              = BinFileHelper.ReadLong(fis);                  //lFileSize

        String strNodeType   = BinFileHelper.ReadString(fis);            //nNodeType
        if( strNodeType != null )
            node.nNodeType = NODE_TYPE.fromString( strNodeType ).toInteger();
        else
            node.nNodeType = FileGarbageCommon.NODE_TYPE_INVALID;

        String strPackageName= BinFileHelper.ReadString(fis);            //belongApp
        int nChildCount      = BinFileHelper.ReadInt(fis);               //listChild size

        if( strPackageName != null )
        {
            SpecialList.AppSimpleInfo finder = new SpecialList.AppSimpleInfo();
            finder.strPackageName = strPackageName;
            int nBelongAppIndex = Collections.binarySearch(listAppInfo, finder, SpecialList.s_cmpAppSimpleInfoByPackageName);
            if( nBelongAppIndex >= 0 )
            {
                node.belongApp = listAppInfo.get(nBelongAppIndex);
            }
        }

        node.tree   = m_treeTemp;
        node.parent = parent;
        if( parent != null )
        {
            if( parent.listChild == null )
            {
                parent.listChild = new TreeSetEx<FileSnapshotTreeNode>(FileSnapshotTreeNode.s_cmpName);
            }
            parent.listChild.add(node);
        }

        for( int n=0; n<nChildCount; n++ )
            ReadNode( fis, node, listAppInfo );

        return node;
    }


    /**
     * Drops LINE_END_LENGTH characters from the end and FLAG_LENGTH per depth level from the
     * start; depth 0 strips no indentation.
     */
    private String                                  ReadLine( RandomAccessFile file, int nDeepCount ) throws IOException
    {
        String str = file.readLine();
        str = str.substring(0,str.length()-LINE_END_LENGTH);

        if( nDeepCount > 0 )
            str = str.substring(FLAG_LENGTH * nDeepCount);
        return str;
    }

    private FileSnapshotTreeNode                    ReadNode
    (
        RandomAccessFile                                file,
        FileSnapshotTreeNode                            parent,
        int                                             nDeepCount,
        ArrayListEx<SpecialList.AppSimpleInfo>      listAppInfo
    )
    throws
        IOException
    {
        // Text counterpart of the binary ReadNode, reading lines in the text WriteNode's order;
        // children are read at nDeepCount + 1.
        FileSnapshotTreeNode node = new FileSnapshotTreeNode();

        node.strName                = ReadLine(file, nDeepCount);           //strName
        node.lLastAccessModifyTime  = Long.parseLong(ReadLine(file, nDeepCount));

        node.bIsFile                = Boolean.parseBoolean(ReadLine(file, nDeepCount));//bIsFile
        node.nFileCount             = Integer.parseInt(ReadLine(file, nDeepCount));//nFileCount
        node.lFileSize              = Long.parseLong(ReadLine(file, nDeepCount));     //lFileSize

        node.nNodeType = NODE_TYPE.fromString(ReadLine(file, nDeepCount)).toInteger();//nNodeType

        String strPackageName= ReadLine(file, nDeepCount);                      //belongApp
        int nChildCount      = Integer.parseInt(ReadLine(file, nDeepCount));    //listChild size

        if( strPackageName != null )
        {
            SpecialList.AppSimpleInfo finder = new SpecialList.AppSimpleInfo();
            finder.strPackageName = strPackageName;
            int nBelongAppIndex = Collections.binarySearch(listAppInfo, finder, SpecialList.s_cmpAppSimpleInfoByPackageName);
            if( nBelongAppIndex >= 0 )
            {
                node.belongApp = listAppInfo.get(nBelongAppIndex);
            }
        }

        node.tree   = m_treeTemp;
        node.parent = parent;
        if( parent != null )
        {
            if( parent.listChild == null )
            {
                parent.listChild = new TreeSetEx<FileSnapshotTreeNode>(FileSnapshotTreeNode.s_cmpName);
            }
            parent.listChild.add(node);
        }

        for( int n=0; n<nChildCount; n++ )
            ReadNode( file, node, nDeepCount+1, listAppInfo );

        return node;
    }



    /**
     * Totals one subtree. After Reset the count is 1 for the item itself, each entry at any depth
     * adds 1, and each file adds its length. Example: a folder with a 10-byte file and a subfolder
     * holding two 5-byte files gives count 5, size 20.
     */
    private
    class InternalScanHelper
    {
        private KeepWorkCallBack    kwcb;
        private int                 nFileTotalCount;
        private long                lFileTotalSize;

        public InternalScanHelper( KeepWorkCallBack kwcb )
        {
            this.kwcb = kwcb;
        }

        private void                          Reset()
        {
            lFileTotalSize  = 0;
            nFileTotalCount = 1;
        }

        /**
         * Returns false when kwcb asks to stop; totals then cover only the part walked.
         */
        private boolean                       InternalScan( File file )
        {
            File[] arrChild = file.listFiles();
            if( arrChild == null || arrChild.length == 0 )
                return true;

            for( File child : arrChild )
            {
                if( child == null )
                    continue;
                if( kwcb != null && !kwcb.CheckNeedKeepWorking() )
                    return  false;
                nFileTotalCount ++;
                if( child.isFile() )
                    lFileTotalSize += child.length();
                else if( !InternalScan(child) )
                {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Maps the official black-list tree onto real paths under one snapshot tree, typing and
     * collecting the matches. tree must be set before FindBlackPath, and the installed app lists
     * are loaded and sorted once in the constructor.
     */
    public
    class BlackTreeMapLocalPathHelper
    {
        public FileSnapshotTree                         tree;
        public SpecialList                              sl;
        public CollectParam                             paramCollect;
        public CollectResult                            resultCollect;
        public FileGarbageCallBack                      collectcb;
        public InternalScanHelper                       sh;
        public KeepWorkCallBack                         kwcb;
        public ProgressCallBack                             progresscb;

        private ArrayListEx<AppCommon.AppInfo>          m_listInstallAppSortByPackageName;
        private ArrayListEx<AppCommon.AppInfo>          m_listInstallAppSortByAppName;

        public BlackTreeMapLocalPathHelper
        (

            SpecialList                 sl,
            CollectParam                param,
            CollectResult               result,
            FileGarbageCallBack         collectcb,
            KeepWorkCallBack            kwcb,
            ProgressCallBack                progresscb
        )
        {
            this.sl = sl;
            this.paramCollect   = param;
            this.resultCollect  = result;
            this.collectcb      = collectcb;
            this.sh             = new InternalScanHelper(kwcb);
            this.kwcb           = kwcb;
            this.progresscb     = progresscb;

            m_listInstallAppSortByPackageName = AppCommon.GetLocalInfos(AppMain.GetApplication(), false, true);
            m_listInstallAppSortByAppName = new ArrayListEx<AppCommon.AppInfo>();
            m_listInstallAppSortByAppName.copyHalfFrom( m_listInstallAppSortByPackageName );
            Collections.sort( m_listInstallAppSortByPackageName, AppCommon.AppInfo.s_cmpPackageName );
            Collections.sort( m_listInstallAppSortByAppName, AppCommon.AppInfo.s_cmpAppName );
        }

        /**
         * strPathCurrent       全路径，包含文件名，最后一个字符必须是 /
         */

        private
        boolean                                 InternalFileBlackPath
        (
            String                          strPathCurrent,
            SpecialList.BlackTreeNode        temp,
            boolean                         bIncludeCriticalData

        )
        {
            // INVALID marks a pure path segment: nothing is classified at it, but its children are
            // still matched below.
            if( temp.nNodeType == FileGarbageCommon.NODE_TYPE_INVALID )
            {

            }
            else if( (bIncludeCriticalData || !bIncludeCriticalData && !temp.bCriticalData) && strPathCurrent.startsWith(tree.strRootPath) )
            {
                // Runs only for a typed entry that is non-critical or allowed critical and whose
                // path lies under the tree root. A path missing on disk returns true at once, so
                // that entry's children are not matched either, while siblings go on.
                File file = new File(strPathCurrent);
                if( !file.exists() )
                {
                    return  true;
                }

                FileSnapshotTreeNode node = tree.TraceNode(file);
                if( node == null )
                {
                    node = AddNode(tree, file);
                }
                node.lLastAccessModifyTime = file.lastModified();

                SpecialList.SPECIAL_LIST_TYPE eResult;
                // Only the three official garbage types are expected here; any other hits the
                // assertion and is treated as INVALID.
                switch (temp.nNodeType)
                {
                    case FileGarbageCommon.NODE_TYPE_OFFICIAL_RESIDUE:
                        eResult = SpecialList.SPECIAL_LIST_TYPE.RESIDUE_APP_DATA;
                        break;
                    case FileGarbageCommon.NODE_TYPE_OFFICIAL_AD:
                        eResult = SpecialList.SPECIAL_LIST_TYPE.AD;
                        break;
                    case FileGarbageCommon.NODE_TYPE_OFFICIAL_CACHE:
                        eResult = SpecialList.SPECIAL_LIST_TYPE.CACHE;
                        break;
                    default:
                        Assert.AST(false);
                        eResult = SpecialList.SPECIAL_LIST_TYPE.INVALID;
                        break;
                }

                // AdjustResult may turn the match into INVALID using the installed apps and the
                // entry's app list, in which case the node keeps its type and is not collected,
                // though children are still matched.
                eResult = sl.AdjustResult(m_listInstallAppSortByPackageName, m_listInstallAppSortByAppName, temp.listApp, eResult, node.belongApp);
                if (eResult != SpecialList.SPECIAL_LIST_TYPE.INVALID)
                {
                    node.nNodeType = temp.nNodeType;
                    if (FileGarbageCommon.NODE_TYPE.IsGarbage(node.nNodeType))
                    {
                        sh.Reset();
                        if (file.isDirectory())
                        {
                            sh.InternalScan(file);
                        }
                        else
                        {
                            sh.lFileTotalSize = file.length();
                        }

                        node.strDesc = temp.strDesc;
                        node.bCriticalData = temp.bCriticalData;

                        node.nFileCount = sh.nFileTotalCount;
                        node.lFileSize = sh.lFileTotalSize;

                        // Same limit rule as ScanByPolicy; false here only ends the sibling loop
                        // of the calling FindBlackPath, which returns nothing, so enclosing levels
                        // keep going.
                        if (paramCollect != null && resultCollect != null)
                        {
                            if (paramCollect.nCollectMaxFileCount != -1
                              && resultCollect.nTotalFileCount + node.nFileCount >= paramCollect.nCollectMaxFileCount)
                                return false;

                            if( paramCollect.lCollectMaxFileSize != -1
                              && resultCollect.lTotalSize + node.lFileSize >= paramCollect.lCollectMaxFileSize)
                                return false;
                        }

                        GarbageFileInfo gfi = new GarbageFileInfo();
                        gfi.strPath = node.GetPathFileName(false);
                        gfi.strDesc = node.strDesc;
                        gfi.bCriticalData = node.bCriticalData;

                        if (node.bIsFile)
                        {
                            gfi.strBigName = AlgoPath.getBigFileName(node.strName);
                            gfi.strExtName = AlgoPath.getExt(node.strName);
                        }

                        gfi.lSize = node.lFileSize;
                        gfi.nNodeType = node.nNodeType;
                        gfi.belongApp = node.belongApp;

                        if (collectcb != null)
                        {
                            AtomicBoolean abDrop = new AtomicBoolean(false);
                            if( !collectcb.OnCollectGarbageFile(gfi, abDrop) )
                                return false;
                            if( abDrop.get() )
                                return true;
                        }

                        if (resultCollect != null)
                        {
                            resultCollect.nTotalFileCount += node.nFileCount;
                            resultCollect.lTotalSize += node.lFileSize;

                            if (resultCollect.listGarbageFile != null)
                            {
                                resultCollect.listGarbageFile.add(gfi);
                                // Progress is reported only when the result has a list to add to.
                                if( progresscb != null )
                                {
                                    progresscb.ForwardGarbageSize(gfi.nNodeType,gfi.lSize);
                                    progresscb.ForwardGarbageCount(1);
                                    progresscb.CurrentWorkItemName(gfi.strPath);
                                }
                            }
                        }
                    }
                }
            }

            // Children of the entry are matched below this path whether or not the entry itself
            // was collected.
            if( temp.listChild != null && !temp.listChild.isEmpty() )
            {
                FindBlackPath(strPathCurrent, temp.listChild, bIncludeCriticalData);
            }

            return  true;
        }

        public void                                    FindBlackPath
        (
            String                          strParent,
            TreeSetEx<SpecialList.BlackTreeNode>   listChild,
            boolean                         bIncludeCriticalData
        )
        {
            // Each entry is either a literal name or "|" followed by a regular expression tested
            // against every name in strParent. Example: "|cache_\\d+" matches "cache_12", giving
            // strParent + "cache_12" + FOLDER_FLAG. Every built path ends with FOLDER_FLAG, files
            // included.
            for( SpecialList.BlackTreeNode temp : listChild )
            {
                if( kwcb != null && !kwcb.CheckNeedKeepWorking() )
                    return;

                if( temp.strName.startsWith("|") )
                {
                    String       strRegular   = temp.strName.substring(1);
                    File         fileParent  = new File( strParent );
                    File[]       listChildFiles      = fileParent.listFiles();
                    if( listChildFiles == null || listChildFiles.length == 0 )
                        continue;

                    boolean bBreak = false;
                    for( File file : listChildFiles )
                    {
                        if( file.getName().matches(strRegular) )
                        {
                            String strPathCurrent = strParent+file.getName()+Common.FOLDER_FLAG;
                            if( !InternalFileBlackPath( strPathCurrent, temp, bIncludeCriticalData ) )
                            {
                                bBreak = true;
                                break;
                            }
                        }
                    }
                    // A stop from any regex match also ends the loop over the remaining entries.
                    if( bBreak )
                        break;

                    continue;
                }

                String strPathCurrent = strParent+temp.strName+Common.FOLDER_FLAG;
                if( !InternalFileBlackPath( strPathCurrent, temp, bIncludeCriticalData ) )
                    break;
            }
        }
    }

    /**
     * Contract between PathScanner and its callback: OnFindPath classifies a path and sets the
     * descent flags, OnPathProcEnd runs after its children.
     */
    private
    interface PathScanCallBack
    {
        boolean     OnFindPath( File file, AtomicBoolean abKeepDeepIn, AtomicBoolean abOnlyFolder );
        boolean     OnPathProcEnd( File file );
    }

    private static
    class PathScanner
    {
        private PathScanCallBack m_pcb;

        public PathScanner( PathScanCallBack pcb )
        {
            m_pcb = pcb;
        }

        /**
         * Depth-first walk: a missing path returns true with no callbacks. OnFindPath returning
         * false ends the walk before OnPathProcEnd for that path. Otherwise children are listed
         * when descent is on, files skipped when folder-only is set, and OnPathProcEnd follows.
         * False from any child ends that level's loop and is passed upward.
         */
        public boolean                                 Scan( String strPath, AtomicBoolean abKeepDeepIn, AtomicBoolean abOnlyFolder )
        {
            File file = new File( strPath );
            if( !file.exists() )
                return  true;

            // A trailing separator lets child paths be built by plain concatenation.
            if( file.isDirectory() && !strPath.endsWith(Common.FOLDER_FLAG) )
            {
                strPath += Common.FOLDER_FLAG;
            }

            if( !m_pcb.OnFindPath(file, abKeepDeepIn, abOnlyFolder) )
                return  false;

            boolean bResult = true;

            boolean bKeepDeepIn = abKeepDeepIn.get();
            boolean bOnlyFolder = abOnlyFolder.get();

            // The same two AtomicBoolean objects are passed to every level, so they are read into
            // locals and reset here; otherwise each child would inherit its parent's choice.
            abKeepDeepIn.set( true );
            abOnlyFolder.set( false );

            if( bKeepDeepIn )
            {
                File[] arrChild = file.listFiles();
                if( arrChild != null && arrChild.length != 0 )
                {
                    for( File child : arrChild )
                    {
                        if( bOnlyFolder && child.isFile() )
                            continue;

                        if( !Scan(strPath + Util.GetFileName(child), abKeepDeepIn, abOnlyFolder) )
                        {
                            bResult = false;
                            break;
                        }
                    }
                }
            }
            m_pcb.OnPathProcEnd(file);

            return bResult;
        }
    }

    /**
     * Scan speed setting; only LAZY changes behavior in the code above, adding a sleep per visited
     * path.
     */
    public
    enum SCAN_MODEL
    {
        INVALID(0),
        LAZY(1),
        NORMAL(2),
        POWER(3),
        COUNT(4),
        ;

        public static final String[] STRING =
        {
            "INVALID",
            "LAZY",
            "NORMAL",
            "POWER",
            "COUNT",
        };

        private int m_nValue     = 0;

        SCAN_MODEL( int nValue )
        {
            m_nValue = nValue;
        }

        public int  toInteger()
        {
            return m_nValue;
        }

        /**
         * COUNT and unknown values map to INVALID.
         */
        public static SCAN_MODEL fromInteger( int nValue )
        {
            switch( nValue )
            {
                case SCAN_MODEL_INVALID:       return INVALID;
                case SCAN_MODEL_LAZY:          return LAZY;
                case SCAN_MODEL_NORMAL:        return NORMAL;
                case SCAN_MODEL_POWER:         return  POWER;

                case SCAN_MODEL_COUNT:         return INVALID;
                default:            return INVALID;
            }
        }

        @Override
        public String toString()
        {
            // Indexes STRING by value, so each constant prints its own name.
            return STRING[m_nValue];
        }

        /**
         * Null gives null and an unknown name gives INVALID; the loop stops before index
         * SCAN_MODEL_COUNT, so "COUNT" also gives INVALID.
         */
        public static SCAN_MODEL fromString( String strValue )
        {
            if( strValue == null )
                return  null;
            for( int n=0; n<SCAN_MODEL_COUNT; n++ )
            {
                if( STRING[n].equals( strValue ))
                {
                    return fromInteger(n);
                }
            }
            return INVALID;
        }
    }
};
