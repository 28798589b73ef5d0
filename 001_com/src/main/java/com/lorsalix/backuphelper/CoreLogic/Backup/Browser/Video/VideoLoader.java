/*
 * Serves videos and their mini thumbnails from one snapshot of a pack file system to the AV
 * browser layer. Initialize opens a PFS session on the snapshot's pack index, and SetVideoInfoList
 * supplies the sorted list that every index argument refers to. The create methods open read-only
 * files in that session and record each stream in a map keyed by file location, so one file has at
 * most one open stream. The matching release methods remove those entries, and Release closes
 * every recorded stream before ending and releasing the session.
 */
package com.lorsalix.backuphelper.CoreLogic.Backup.Browser.Video;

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
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PathTransfromer;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.VideoCommon;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVThumbDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AVBrowser.Stream.AVStream;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class VideoLoader extends AVLoader
{
    /**
     * Set by a successful Initialize and cleared by Release; the AV methods check it and return 0,
     * null or false while it is clear.
     */
    private boolean                                     m_bInitialized;
    private PFS                                         m_PFS;
    private PFSSession                                  m_PFSSession;
    private BakRC4Crypter                               m_Crypter;
    private PathTransfromer                             m_PathTransfromer;
    private ArrayListEx<VideoDetailInfo>                m_listVideoDetailInfo;
    /**
     * Both maps are ordered by PFSFileLocation.cmpor; an entry means that file already has an open
     * stream, which blocks a second create for it.
     */
    private TreeMapEx<PFSFileLocation, AVStreamImpl>    m_mapOpenVideoFile;
    private TreeMapEx<PFSFileLocation, VideoThumbStream> m_mapOpenThumbFile;

    public VideoLoader()
    {
        m_listVideoDetailInfo   = null;
        m_bInitialized          = false;
        m_PFS                   = null;
        m_PFSSession            = null;
        m_mapOpenVideoFile      = new TreeMapEx<PFSFileLocation, AVStreamImpl>( PFSFileLocation.cmpor );
        m_mapOpenThumbFile      = new TreeMapEx<PFSFileLocation, VideoThumbStream>( PFSFileLocation.cmpor );
    }

    /**
     * Returns false if already initialized, if the session cannot be created or if begin() fails;
     * on those failures the flag stays clear, though m_PFS has already been assigned.
     */
    public synchronized boolean Initialize( PFS pfs, String strMachineName, int nSnapshotIndex, BakRC4Crypter crypter )
    {
        if ( m_bInitialized )
            return false;

        m_PFS = pfs;

        PFSSessionDesc descSession = new PFSSessionDesc();
        descSession.reset();
        // The session reads the pack whose index is the snapshot index.
        descSession.nPackIndex = nSnapshotIndex;
        m_PFSSession = m_PFS.createSession( descSession );

        if ( m_PFSSession == null )
            return false;

        if ( !m_PFSSession.begin() )
            return false;

        // The transformer is built for this machine and set to the video type; createAVThumbStream
        // builds thumbnail paths from its structured paths.
        m_PathTransfromer = new PathTransfromer( strMachineName );
        m_PathTransfromer.SetType( Common.BAK_TYPE.VIDEO );

        m_Crypter = crypter;

        m_bInitialized = true;
        return true;
    }



    /**
     * Returns false when not initialized. Streams that report uninitialized are skipped when
     * closing but still dropped by clear().
     */
    public synchronized boolean Release()
    {
        if ( !m_bInitialized )
            return false;

        if ( !m_mapOpenVideoFile.isEmpty() )
        {
            Set<Map.Entry<PFSFileLocation, AVStreamImpl>> set = m_mapOpenVideoFile.entrySet();

            for ( Map.Entry<PFSFileLocation, AVStreamImpl> temp : set )
            {
                AVStreamImpl stream = temp.getValue();
                if ( !stream.IsInitialized() )
                {
                    continue;
                }

                m_PFSSession.close( stream.GetFile() );
                stream.Release();
            }
        }
        m_mapOpenVideoFile.clear();

        if ( !m_mapOpenThumbFile.isEmpty() )
        {
            Set<Map.Entry<PFSFileLocation, VideoThumbStream>> set = m_mapOpenThumbFile.entrySet();

            for ( Map.Entry<PFSFileLocation, VideoThumbStream> temp : set )
            {
                VideoThumbStream stream = temp.getValue();
                if ( !stream.IsInitialized() )
                {
                    continue;
                }

                m_PFSSession.close( stream.GetFile() );
                stream.Release();
            }
        }
        m_mapOpenThumbFile.clear();


        // A failed end is only logged; the session is still released and the loader becomes
        // uninitialized.
        if ( !m_PFSSession.end( false ) )
        {
            Lg.e( "VideoLoader::Release(): PFS session end fail! perhaps occur null-pointer exception." );
        }

        m_PFS.releaseSession( m_PFSSession );

        m_bInitialized = false;

        return true;
    }

    public boolean IsInitialized()
    {
        return m_bInitialized;
    }

    @Override
    public int getAVCount()
    {
        if ( !m_bInitialized )
            return 0;

        return m_listVideoDetailInfo.size();
    }

    @Override
    public AVDesc getAVDesc( int nIndex )
    {
        if ( !m_bInitialized )
            return null;

        if ( nIndex >= m_listVideoDetailInfo.size() )
            return null;

        VideoDetailInfo info = m_listVideoDetailInfo.get( nIndex );

        AVDesc desc = new AVDesc();
        desc.strName        = info.strRemotePathFileName;
        // Missing GPS values print as the literal text null, e.g. "Latitude:12.5 Longitude:null".
        desc.strLocation    = String.format( "Latitude:%s Longitude:%s",
                                             info.strGPSLatitude == null ? "null":info.strGPSLatitude,
                                             info.strGPSLongitude == null ?"null": info.strGPSLongitude );
        desc.lCreateTime    = info.lTime;
        desc.nSize          = info.lFileSize;
        desc.nWidth         = info.nWidth;
        desc.nHeight        = info.nHeight;

        return desc;
    }

    @Override
    public AVThumbDesc getAVThumbDesc( int nIndex )
    {
        if ( !m_bInitialized )
            return null;

        if ( nIndex >= m_listVideoDetailInfo.size() )
            return null;

        VideoDetailInfo info = m_listVideoDetailInfo.get( nIndex );

        AVThumbDesc desc = new AVThumbDesc();

        desc.nWidth = info.nThumbWidth;
        desc.nHeight = info.nThumbHeight;

        return desc;
    }

    /**
     * Sorts the caller's list in place with BaseDetailInfo.s_Comparator so getAVIndexByName can
     * binary search it; a null or empty list is stored unsorted.
     */
    public void SetVideoInfoList( ArrayListEx<VideoDetailInfo> listVideoInfo )
    {
        m_listVideoDetailInfo = listVideoInfo;
        if ( m_listVideoDetailInfo != null && ! m_listVideoDetailInfo.isEmpty() )
            Collections.sort( m_listVideoDetailInfo, BaseDetailInfo.s_Comparator );
    }

    @Override
    public int getAVIndexByName( String strName )
    {
        if ( strName == null )
            return -1;

        // The probe has only strRemotePathFileName set. A hit gives the index; a miss gives
        // Collections.binarySearch's -(insertion point)-1, e.g. a name that would sort at position
        // 2 returns -3.
        VideoDetailInfo info = new VideoDetailInfo();
        info.strRemotePathFileName = strName;
        return Collections.binarySearch( m_listVideoDetailInfo, info, BaseDetailInfo.s_Comparator );
    }

    @Override
    public synchronized AVStream createAVStream( int nIndex )
    {
        if ( !m_bInitialized )
            return null;

        if ( nIndex < 0 || nIndex >= m_listVideoDetailInfo.size() )
            return null;

        String strRemotePathFileName = m_listVideoDetailInfo.get(nIndex).strRemotePathFileName;

        PFSFileLocation loc = m_PFSSession.getLocation( strRemotePathFileName );
        if ( loc == null )
            return null;

        // A clone is stored as the map key, not the object the session returned.
        PFSFileLocation locnew = loc.clone();

        // Returns null when this file already has an open stream; the caller must release it
        // before creating another.
        if ( m_mapOpenVideoFile.get( locnew ) != null )
            return null;

        PFSFileDesc descFile = new PFSFileDesc();
        descFile.reset();

        // The file is opened read-only.
        descFile.fr.bRead       = true;
        descFile.fr.bWrite      = false;
        descFile.strFileName    = strRemotePathFileName;

        PFSFile file = m_PFSSession.open( descFile );
        if ( file == null )
            return null;

        AVStreamImpl stream = new AVStreamImpl();
        // On a failed stream Initialize, null is returned and nothing is recorded in the map.
        if ( !stream.Initialize( file, m_Crypter ) )
            return null;

        m_mapOpenVideoFile.put( locnew, stream );

        return stream;
    }

    @Override
    public synchronized boolean releaseAVStream( AVStream stm )
    {
        if ( !m_bInitialized )
            return false;

        // The cast means only streams from createAVStream may be passed here.
        AVStreamImpl stream = (AVStreamImpl)stm;
        PFSFile      file   = stream.GetFile();

        if ( file == null )
        {
            Lg.e( "VideoLoader::releaseAVStream() file is null" );
            return false;
        }

        PFSFileLocation loc = file.getLocation();

        // With no location the entry cannot be found, so the file is closed directly and false is
        // returned.
        if ( loc == null )
        {
            Lg.e( "VideoLoader::releaseAVStream() file loc is null" );
            file.close();
            return false;
        }

        AVStreamImpl streamTemp = m_mapOpenVideoFile.get( loc );

        // A stream that is not the one recorded for its location is left alone and false is
        // returned.
        if ( streamTemp == null || !streamTemp.equals( stream ) )
            return false;

        m_mapOpenVideoFile.remove( stream.GetFile().getLocation() );

        // The stream is removed from the map before its file is closed, so an uninitialized stream
        // is still forgotten.
        if ( stream.IsInitialized() )
        {
            m_PFSSession.close( stream.GetFile() );
            stream.Release();
        }

        return true;
    }

    @Override
    public synchronized AVStream createAVThumbStream( int nIndex )
    {
        if ( !m_bInitialized )
            return null;

        if ( nIndex < 0 || nIndex >= m_listVideoDetailInfo.size() )
            return null;

        // The thumbnail path replaces the video path's structured prefix with the MINI thumbnail
        // prefix and appends ".jpg". For example, if the null-level prefix were "V/" and the MINI
        // prefix "V/mini/", "V/a.mp4" would become "V/mini/a.mp4.jpg". The video path must begin
        // with the null-level prefix, since substring cuts exactly that many characters.
        final String strOrgStructuredPath = m_PathTransfromer.GetStructuredPath( null );
        String strRemotePathFileName = m_listVideoDetailInfo.get(nIndex).strRemotePathFileName;
        String strTempRemotePath = strRemotePathFileName.substring( strOrgStructuredPath.length() );
        strRemotePathFileName = m_PathTransfromer.GetStructuredPath( VideoCommon.THUMBNAIL_LEVEL.MINI )
                                + strTempRemotePath + ".jpg";

        PFSFileLocation loc = m_PFSSession.getLocation( strRemotePathFileName );
        if ( loc == null )
            return null;

        PFSFileLocation locnew = loc.clone();

        // As with videos, a second open of the same thumbnail returns null until the first is
        // released.
        if ( m_mapOpenThumbFile.get( locnew ) != null )
            return null;

        PFSFileDesc descFile = new PFSFileDesc();
        descFile.reset();

        descFile.fr.bRead       = true;
        descFile.fr.bWrite      = false;
        descFile.strFileName    = strRemotePathFileName;

        PFSFile file = m_PFSSession.open( descFile );
        if ( file == null )
            return null;

        VideoThumbStream stream = new VideoThumbStream();
        // On a failed stream Initialize, null is returned and nothing is recorded in the map.
        if ( !stream.Initialize( file, m_Crypter ) )
            return null;

        m_mapOpenThumbFile.put( locnew, stream );

        return stream;
    }

    @Override
    public synchronized boolean releaseAVThumbStream( AVStream stm )
    {
        if ( !m_bInitialized )
            return false;

        // The cast means only streams from createAVThumbStream may be passed here.
        VideoThumbStream stream = (VideoThumbStream)stm;
        PFSFile      file   = stream.GetFile();

        if ( file == null )
        {
            Lg.e( "VideoLoader::releaseAVThumbStream() file is null" );
            return false;
        }

        PFSFileLocation loc = file.getLocation();

        // With no location the file is closed directly and false is returned.
        if ( loc == null )
        {
            Lg.e( "VideoLoader::releaseAVThumbStream() file loc is null" );
            file.close();
            return false;
        }

        VideoThumbStream streamTemp = m_mapOpenThumbFile.get( loc );

        if ( streamTemp == null || !streamTemp.equals( stream ) )
            return false;

        // Removal happens before the close, matching releaseAVStream, so the map no longer holds
        // the entry even if the stream was not initialized.
        m_mapOpenThumbFile.remove( stream.GetFile().getLocation() );

        if ( stream.IsInitialized() )
        {
            m_PFSSession.close( stream.GetFile() );
            stream.Release();
        }

        return true;
    }
}
