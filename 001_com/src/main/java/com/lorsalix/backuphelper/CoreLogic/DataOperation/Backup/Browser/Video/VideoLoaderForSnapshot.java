/*
 * Serves the videos of one backup snapshot to the AV browser through the AVLoader interface.
 * Initialize opens a PFS session on the snapshot's pack index, and SetVideoInfoList supplies the
 * detail list that every index argument refers to, so both must happen before any index-based
 * call. Each index maps to descriptors, to a video or thumbnail stream read through the session,
 * or to transfer info that locates the bytes in shared storage or inside a pack. Each open stream
 * is kept in a map keyed by its file location, which blocks a second open of the same file until
 * the matching release call removes it; Release closes whatever is still open and ends the
 * session.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileLocation;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.BaseDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.VideoDetailInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.VideoCommon;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVThumbDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AVBrowser.Stream.AVStream;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class VideoLoaderForSnapshot extends AVLoader
{
    /**
     * Index arguments point into this list; SetVideoInfoList sorts it with
     * BaseDetailInfo.s_CmpByFileName, so index n means the nth entry in that order.
     */
    private ArrayListEx<VideoDetailInfo>                      m_listDetailInfo      =   null;                   // 视频详细信息列表
    private BakRC4Crypter                                     m_Crypter;                                        // 加密方式
    private boolean                                           m_bInitialized        =   false;                  // 是否初始化好
    private PFS                                               m_PFS                 =   null;                   // 快照的PFS句柄
    private PFSSession                                        m_PFSSession          =   null;                   // 快照的PFSHinstance句柄
    private PathTransformer                                   m_PathTransformer;                                // 路径转换器，用于影像路径到缩略图路径的转换

    /**
     * An entry exists exactly while a stream for that file is open; keys are compared with
     * PFSFileLocation.cmpor, so two equal locations count as the same file.
     */
    private TreeMapEx<PFSFileLocation, AVStreamForSnapshot>   m_mapOpenVideoFile    =   new TreeMapEx<>(PFSFileLocation.cmpor);// 视频文件读取对象
    private TreeMapEx<PFSFileLocation, VideoThumbStream>      m_mapOpenThumbFile    =   new TreeMapEx<>(PFSFileLocation.cmpor);// 视频缩略图读取对象


    /**
     * Acts only when not yet initialized, so a second call returns false and changes nothing. It
     * also returns false when createSession gives null or begin fails, and in that case m_PFS has
     * already been stored.
     */
    public synchronized boolean Initialize( PFS pfs, String strMachineName, int nSnapshotIndex, BakRC4Crypter crypter )
    {
        boolean     bResult     =   false;
        if( m_bInitialized == false )
        {
            m_PFS   =   pfs;

            // The descriptor is reset first so that only the pack index differs from the defaults,
            // which points the session at the chosen snapshot.
            PFSSessionDesc  descSession  =  new PFSSessionDesc();
            descSession.reset();
            descSession.nPackIndex      =   nSnapshotIndex;
            m_PFSSession     =   m_PFS.createSession( descSession );
            if( m_PFSSession != null && m_PFSSession.begin() )
            {
                // The transformer is set to the video type because createAVThumbStream uses it to
                // turn a video path into its thumbnail path.
                m_PathTransformer   =   new PathTransformer( strMachineName );
                m_PathTransformer.SetType( Common.BAK_TYPE.VIDEO );

                m_Crypter           =   crypter;

                m_bInitialized      =   true;
                bResult             =   true;
            }
        }
        return bResult;
    }

    /**
     * Returns false if not initialized; otherwise closes every stream still in either map, ends
     * and releases the session, and resets the flag so Initialize can be called again.
     */
    public synchronized boolean Release()
    {
        boolean bResult     =   false;

        if( m_bInitialized )
        {
            // release video
            if( m_mapOpenVideoFile.isEmpty() == false )
            {
                Set<Map.Entry<PFSFileLocation, AVStreamForSnapshot>>      set     =   m_mapOpenVideoFile.entrySet();
                for( Map.Entry<PFSFileLocation, AVStreamForSnapshot> temp : set )
                {
                    AVStreamForSnapshot stream  =   temp.getValue();
                    // Streams that are not initialized are not closed here, but the clear below
                    // still drops them from the map.
                    if( stream.IsInitialized() )
                    {
                        m_PFSSession.close( stream.GetFile() );
                        stream.Release();
                    }
                }
            }
            m_mapOpenVideoFile.clear();


            // release thumb
            if( m_mapOpenThumbFile.isEmpty() == false )
            {
                Set<Map.Entry<PFSFileLocation, VideoThumbStream>>      set     =   m_mapOpenThumbFile.entrySet();
                for( Map.Entry<PFSFileLocation, VideoThumbStream> temp : set )
                {
                    VideoThumbStream stream  =   temp.getValue();
                    if( stream.IsInitialized() )
                    {
                        m_PFSSession.close( stream.GetFile() );
                        stream.Release();
                    }
                }
            }
            m_mapOpenThumbFile.clear();

            // A failed end is only logged; the session is still released and the loader still
            // becomes uninitialized.
            if( m_PFSSession.end( false ) == false )
            {
                Lg.e( "VideoLoaderForSnapshot::Release(): PFS session end fail! perhaps occur null-pointer exception." );
            }
            m_PFS.releaseSession( m_PFSSession );

            m_bInitialized  =   false;
            bResult         =   true;
        }
        return bResult;
    }

    public boolean IsInitialized()
    {
        return m_bInitialized;
    }

    /**
     * Collections.sort reorders the caller's own list in place, and the list is kept by reference,
     * so the caller sees the new order as well. A null or empty list is stored without sorting.
     */
    public void SetVideoInfoList( ArrayListEx<VideoDetailInfo> listVideoInfo )
    {
        m_listDetailInfo    =   listVideoInfo;

        if( null != m_listDetailInfo && m_listDetailInfo.isEmpty() == false )
            Collections.sort( m_listDetailInfo, BaseDetailInfo.s_CmpByFileName );
    }

    @Override
    public int getAVCount()
    {
        // Before Initialize the count is 0 whatever list was set; after it, a list must have been
        // set.
        return m_bInitialized == false ? 0 : m_listDetailInfo.size();
    }

    @Override
    public AVDesc getAVDesc( int nIndex )
    {
        AVDesc  desc   =   null;

        // Only the upper bound is checked, so callers must pass a non-negative index.
        if( m_bInitialized && nIndex < m_listDetailInfo.size() )
        {
            VideoDetailInfo info    =   m_listDetailInfo.get( nIndex );

            desc   =   new AVDesc();
            desc.strName        =   info.strRemotePathFileName;
            // A missing coordinate prints as the text null, e.g. latitude "31.2" with no longitude
            // gives "Latitude:31.2 Longitude:null".
            desc.strLocation    =   String.format( "Latitude:%s Longitude:%s"
                                            , info.strGPSLatitude == null ? "null" : info.strGPSLatitude
                                            , info.strGPSLongitude == null ? "null" : info.strGPSLongitude );
            desc.lCreateTime    =   info.lTime;
            desc.nSize          =   info.lFileSize;
            desc.nWidth         =   info.nWidth;
            desc.nHeight        =   info.nHeight;
        }

        return desc;
    }

    @Override
    public AVThumbDesc getAVThumbDesc( int nIndex )
    {
        AVThumbDesc  desc   =   null;

        if( m_bInitialized && nIndex < m_listDetailInfo.size() )
        {
            VideoDetailInfo info    =   m_listDetailInfo.get( nIndex );

            desc   =   new AVThumbDesc();
            desc.nWidth         =   info.nThumbWidth;
            desc.nHeight        =   info.nThumbHeight;
        }

        return desc;
    }

    /**
     * Returns null when not initialized, when the index is out of range, when the path has no
     * location in the session, when that file is already open, or when opening or initializing the
     * stream fails.
     */
    @Override
    public synchronized AVStream createAVStream( int nIndex )
    {
        AVStreamForSnapshot     stm     =   null;

        if( m_bInitialized == false );
        else if( nIndex < 0 || nIndex >= m_listDetailInfo.size() );
        else
        {
            VideoDetailInfo infoDetail  =   m_listDetailInfo.get( nIndex );

            // Shared-storage videos live outside the pack, so their path cannot be opened through
            // this session; the assert fires and null is returned.
            if( infoDetail.bShareStorage )  // 共享存储区的视频不应走到这里
                Assert.AST( false );
            else
            {
                String              strRemotePathFileName   =   infoDetail.strRemotePathFileName;  // 完整备份路径结构
                PFSFileLocation     loc     =   m_PFSSession.getLocation( strRemotePathFileName );
                if( loc == null );
                else
                {
                    // The map key is a clone, so the stored key is an object the map holds apart
                    // from the one the session returned.
                    loc     =   loc.clone();

                    stm    =   m_mapOpenVideoFile.get( loc );
                    if( stm != null )  //  如果没关闭该文件就不能再次打开
                        stm =   null;
                    else
                    {
                        // The file is opened read-only through the same session that Release later
                        // uses to close it.
                        PFSFileDesc     descFile    =   new PFSFileDesc();

                        descFile.reset();
                        descFile.fr.bRead   = true;
                        descFile.fr.bWrite  = false;
                        descFile.strFileName    =   strRemotePathFileName;
                        PFSFile   infile    =   m_PFSSession.open( descFile );
                        if( null != infile )
                        {
                            stm    =   new AVStreamForSnapshot();
                            // The third argument is false here because packed videos are never
                            // shared-storage items; only a stream that initializes is recorded, so
                            // a failed one never blocks a later open.
                            if( stm.Initialize( infile, m_Crypter, false ) )
                                m_mapOpenVideoFile.put( loc, stm );
                            else
                                stm =   null;
                        }
                    }
                }
            }
        }

        return stm;
    }

    /**
     * The argument must be an AVStreamForSnapshot (the cast fails otherwise). Returns true only
     * when the map holds this same stream for its location; then the entry is removed and the file
     * closed through the session.
     */
    @Override
    public  synchronized boolean releaseAVStream( AVStream stm )
    {
        boolean     bResult =   false;

        if( m_bInitialized == false );
        else
        {
            AVStreamForSnapshot    stream  =   (AVStreamForSnapshot)stm;
            PFSFile                     file    =   stream.GetFile();

            if( file == null )
                Lg.e( "VideoLoaderForSnapshot::releaseAVStream() file is null" );
            else
            {
                PFSFileLocation     loc =   file.getLocation();
                if( loc == null )
                {
                    // A stream whose file has no location cannot be matched to a map entry, so its
                    // file is closed directly and false is returned.
                    Lg.e( "VideoLoaderForSnapshot::releaseAVStream() file loc is null" );
                    file.close();
                }
                else
                {
                    AVStreamForSnapshot     streamTemp    =   m_mapOpenVideoFile.get( loc );
                    // A stream opened elsewhere, or one already released, leaves the map untouched
                    // and returns false.
                    if( streamTemp == null
                            ||  streamTemp.equals( stream ) == false );
                    else
                    {
                        m_mapOpenVideoFile.remove( stream.GetFile().getLocation() );
                        if( stream.IsInitialized() )
                        {
                            m_PFSSession.close( stream.GetFile() );
                            stream.Release();
                        }

                        bResult     =   true;
                    }
                }
            }
        }

        return bResult;
    }

    /**
     * Same rules and null cases as createAVStream, but the file opened is the mini thumbnail
     * derived from the video's path, and shared-storage items are allowed.
     */
    @Override
    public synchronized AVStream createAVThumbStream( int nIndex )
    {
        VideoThumbStream     stm     =   null;

        if( m_bInitialized == false );
        else if( nIndex < 0 || nIndex >= m_listDetailInfo.size() );
        else
        {
            VideoDetailInfo infoDetail  =   m_listDetailInfo.get( nIndex );

            // The thumbnail path is built by cutting the video base prefix off the remote name by
            // length and putting the MINI thumbnail prefix in its place, then adding ".jpg". For
            // example, with base "/V/", remote "/V/a/b.mp4" and mini prefix "/T/", the result is
            // "/T/a/b.mp4.jpg". The remote name must be at least as long as the base prefix, since
            // only its length is used.
            String  strOrgStructuredPath    =   m_PathTransformer.GetStructuredPath( null );
            String  strTempRemotePath       =   infoDetail.strRemotePathFileName.substring( strOrgStructuredPath.length() );
            String  strRemotePathFileName   =   m_PathTransformer.GetStructuredPath( VideoCommon.THUMBNAIL_LEVEL.MINI ) +
                                                strTempRemotePath + ".jpg";
            PFSFileLocation     loc     =   m_PFSSession.getLocation( strRemotePathFileName );
            // No thumbnail in this snapshot for that video, so null is returned.
            if( loc == null )
            {
            }
            else
            {
                loc     =   loc.clone();

                stm    =   m_mapOpenThumbFile.get( loc );
                if( stm != null )  //  如果没关闭该文件就不能再次打开
                    stm =   null;
                else
                {
                    PFSFileDesc     descFile    =   new PFSFileDesc();

                    descFile.reset();
                    descFile.fr.bRead   = true;
                    descFile.fr.bWrite  = false;
                    descFile.strFileName    =   strRemotePathFileName;
                    PFSFile   infile    =   m_PFSSession.open( descFile );
                    if( null != infile )
                    {
                        stm    =   new VideoThumbStream();
                        // Unlike the video stream, the item's shared-storage flag is passed on to
                        // the thumbnail stream.
                        if( stm.Initialize( infile, m_Crypter, infoDetail.bShareStorage ) )
                            m_mapOpenThumbFile.put( loc, stm );
                        else
                            stm =   null;
                    }
                }
            }
        }

        return stm;
    }

    /**
     * Mirrors releaseAVStream for the thumbnail map; the argument must be a VideoThumbStream, and
     * true means this exact stream was found, removed and closed.
     */
    @Override
    public synchronized boolean releaseAVThumbStream( AVStream stm )
    {
        boolean     bResult =   false;

        if( m_bInitialized == false );
        else
        {
            VideoThumbStream    stream  =   (VideoThumbStream)stm;
            PFSFile                     file    =   stream.GetFile();

            if( file == null )
                Lg.e( "VideoLoaderForSnapshot::releaseAVThumbStream() file is null" );
            else
            {
                PFSFileLocation     loc =   file.getLocation();
                if( loc == null )
                {
                    // Without a location the stream cannot be matched to a map entry, so the file
                    // is closed directly and false is returned.
                    Lg.e( "VideoLoaderForSnapshot::releaseAVThumbStream() file loc is null" );
                    file.close();
                }
                else
                {
                    VideoThumbStream     streamTemp    =   m_mapOpenThumbFile.get( loc );
                    if( streamTemp == null
                            ||  streamTemp.equals( stream ) == false );
                    else
                    {
                        m_mapOpenThumbFile.remove( stream.GetFile().getLocation() );
                        if( stream.IsInitialized() )
                        {
                            m_PFSSession.close( stream.GetFile() );
                            stream.Release();
                        }

                        bResult     =   true;
                    }
                }
            }
        }

        return bResult;
    }

    /**
     * Not synchronized and checks neither the flag nor the range: the index must be valid, and the
     * packed branch needs the loader initialized, since getAVDesc returns null otherwise.
     */
    @Override
    public TransferTaskCommon.TransferFileInfo getTransferFileInfo( int nIndex )
    {
        VideoDetailInfo             infoBak         =   m_listDetailInfo.get( nIndex );
        TransferTaskCommon.TransferFileInfo transferFileInfo = new TransferTaskCommon.TransferFileInfo();

        transferFileInfo.type_file = TransferTaskCommon.TYPE_FILE.VIDEO;
        if( infoBak.bShareStorage ) // true 表示在共享存储区，false 表示在打包区
        {
            // Shared-storage items are whole files named from their md5 under the video share
            // root, so the range starts at offset 0 and covers lFileSize bytes.
            transferFileInfo.strRootPath = PathTransformer.GetShareStoragePath( Common.BAK_TYPE.VIDEO );
            transferFileInfo.strFileName = PathTransformer.GetShareStorageFileName( Common.BAK_TYPE.VIDEO, null,
                                                                        infoBak.md5.toString(), 0 );
            transferFileInfo.lOffset = 0;
            transferFileInfo.lSize = infoBak.lFileSize;
            transferFileInfo.md5 = infoBak.md5;
        }
        else    // 打包区，需要在这里将请求打包成与共享存储区一样的请求
        {
            // For packed items the remote path is resolved through the session to the file that
            // holds it, with the offset and size of the item inside that file, so the request has
            // the same shape as a shared-storage one.
            AVDesc          desc    =   getAVDesc( nIndex );
            Util.PFSFileInASInfo pfsFileInASInfo =   Util.getPFSFileInASInfo( desc.strName, m_PFSSession );
            if( null == pfsFileInASInfo )
            {
                // The path could not be resolved, so the caller gets null instead of a partly
                // filled request.
                transferFileInfo    =   null;
            }
            else
            {
                ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
                transferFileInfo.strRootPath    =   sd.getRootPath( sd.getBRMethod() );
                transferFileInfo.strFileName    =   pfsFileInASInfo.strFileName;
                transferFileInfo.lOffset        =   pfsFileInASInfo.lOffset;
                transferFileInfo.lSize          =   pfsFileInASInfo.lSize;
                transferFileInfo.md5            =   pfsFileInASInfo.md5;
                // The crypt key is set only in this branch; the shared-storage branch leaves
                // btCrypt at its default.
                transferFileInfo.btCrypt        =   Util.GetCrypterKey( sd.getBRMethod() );
            }
        }

        return transferFileInfo;
    }
}
