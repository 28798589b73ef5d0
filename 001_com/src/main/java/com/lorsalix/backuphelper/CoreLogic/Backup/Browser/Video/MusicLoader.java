/*
 * Serves backed-up music files from one snapshot of a pack file system to the AV browser.
 * Initialize opens and begins a PFS session on the snapshot's pack index. SetMusicInfoList
 * supplies and sorts the entries that every index-based query uses. createAVStream opens a file
 * read-only through the session, wraps it in an AVStreamImpl and records it by file location, so
 * each file has at most one open stream. releaseAVStream and Release close those files through the
 * session. The thumbnail methods always return null or false, so music entries have no thumbnails
 * here.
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
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.MusicDetailInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PathTransfromer;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVThumbDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AVBrowser.Stream.AVStream;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class MusicLoader extends AVLoader
{
    private boolean                                     m_bInitialized;
    private PFS                                         m_PFS;
    private PFSSession                                  m_PFSSession;
    private BakRC4Crypter                               m_Crypter;
    private PathTransfromer                             m_PathTransfromer;
    private ArrayListEx<MusicDetailInfo>                m_listMusicDetailInfo;
    /**
     * Open streams, keyed by cloned file location and ordered by PFSFileLocation.cmpor.
     * createAVStream checks this map to keep one stream per file, and Release walks it to close
     * everything still open.
     */
    private TreeMapEx<PFSFileLocation, AVStreamImpl>    m_mapOpenFile;

    public MusicLoader()
    {
        m_listMusicDetailInfo   = null;
        m_bInitialized          = false;
        m_PFS                   = null;
        m_PFSSession            = null;
        m_mapOpenFile           = new TreeMapEx<PFSFileLocation, AVStreamImpl>( PFSFileLocation.cmpor );
    }

    /**
     * Returns false if already initialized, if the session cannot be created, or if it does not
     * begin. In those cases the loader stays uninitialized.
     */
    public synchronized boolean Initialize( PFS pfs, String strMachineName, int nSnapshotIndex, BakRC4Crypter crypter )
    {
        if ( m_bInitialized )
            return false;

        m_PFS = pfs;

        PFSSessionDesc descSession = new PFSSessionDesc();
        descSession.reset();
        descSession.nPackIndex = nSnapshotIndex;
        m_PFSSession = m_PFS.createSession( descSession );

        if ( m_PFSSession == null )
            return false;

        if ( !m_PFSSession.begin() )
            return false;

        m_PathTransfromer = new PathTransfromer( strMachineName );
        m_PathTransfromer.SetType( Common.BAK_TYPE.MUSIC );

        m_Crypter = crypter;

        m_bInitialized = true;
        return true;
    }



    /**
     * Every still-initialized stream's file is closed through the session before the session is
     * ended and handed back to the PFS. Streams already released are skipped.
     */
    public synchronized boolean Release()
    {
        if ( !m_bInitialized )
            return false;

        if ( !m_mapOpenFile.isEmpty() )
        {
            Set<Map.Entry<PFSFileLocation, AVStreamImpl>> set = m_mapOpenFile.entrySet();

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
        m_mapOpenFile.clear();

        // A failed end is only logged. The session is still released and the loader is marked
        // uninitialized, so Initialize can run again.
        if ( !m_PFSSession.end( false ) )
        {
            Lg.e( "MusicLoader::Release(): PFS session end fail! perhaps occur null-pointer exception." );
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

        return m_listMusicDetailInfo.size();
    }

    @Override
    public AVDesc getAVDesc( int nIndex )
    {
        if ( !m_bInitialized )
            return null;

        if ( nIndex >= m_listMusicDetailInfo.size() )
            return null;

        MusicDetailInfo info = m_listMusicDetailInfo.get( nIndex );

        // With latitude "31.2" and no longitude, the location reads "Latitude:31.2
        // Longitude:null".
        AVDesc desc = new AVDesc();
        desc.strName        = info.strRemotePathFileName;
        desc.strLocation    = String.format( "Latitude:%s Longitude:%s",
                                             info.strGPSLatitude == null ? "null":info.strGPSLatitude,
                                             info.strGPSLongitude == null ?"null": info.strGPSLongitude );
        desc.lCreateTime    = info.lTime;
        desc.nSize          = (int)info.lFileSize;

        return desc;
    }

    @Override
    public AVThumbDesc getAVThumbDesc(int nIndex)
    {
        if ( !m_bInitialized )
            return null;

        return null;
    }

    /**
     * Sorting with BaseDetailInfo.s_Comparator is what getAVIndexByName's binary search relies on.
     * Every index passed to the other methods refers to this sorted order. The caller's list is
     * kept by reference and sorted in place.
     */
    public void SetMusicInfoList( ArrayListEx<MusicDetailInfo> listMusicInfo )
    {
        m_listMusicDetailInfo = listMusicInfo;
        if ( m_listMusicDetailInfo != null && ! m_listMusicDetailInfo.isEmpty() )
            Collections.sort( m_listMusicDetailInfo, BaseDetailInfo.s_Comparator );
    }

    @Override
    public int getAVIndexByName( String strName )
    {
        if ( strName == null )
            return -1;

        // A probe entry carrying only the name is searched for. A missing name gives -(insertion
        // point) - 1, so any negative result means not found.
        MusicDetailInfo info = new MusicDetailInfo();
        info.strRemotePathFileName = strName;
        return Collections.binarySearch( m_listMusicDetailInfo, info, BaseDetailInfo.s_Comparator );
    }

    @Override
    public synchronized AVStream createAVStream( int nIndex )
    {
        if ( !m_bInitialized )
            return null;

        if ( nIndex < 0 || nIndex >= m_listMusicDetailInfo.size() )
            return null;

        String strRemotePathFileName = m_listMusicDetailInfo.get(nIndex).strRemotePathFileName;

        PFSFileLocation loc = m_PFSSession.getLocation( strRemotePathFileName );
        if ( loc == null )
            return null;

        // The map is keyed by a clone of the location the session returned.
        PFSFileLocation locnew = loc.clone();

        // A second request for a file whose stream is still open returns null rather than opening
        // the file again.
        if ( m_mapOpenFile.get( locnew ) != null )
            return null;

        PFSFileDesc descFile = new PFSFileDesc();
        descFile.reset();

        // The file is opened read-only, since streams only read.
        descFile.fr.bRead       = true;
        descFile.fr.bWrite      = false;
        descFile.strFileName    = strRemotePathFileName;

        PFSFile file = m_PFSSession.open( descFile );
        if ( file == null )
            return null;

        AVStreamImpl stream = new AVStreamImpl();
        if ( !stream.Initialize( file, m_Crypter ) )
            return null;

        m_mapOpenFile.put( locnew, stream );

        return stream;
    }

    @Override
    public synchronized boolean releaseAVStream( AVStream stm )
    {
        if ( !m_bInitialized )
            return false;

        AVStreamImpl stream = (AVStreamImpl)stm;
        PFSFile      file   = stream.GetFile();

        if ( file == null )
        {
            Lg.e( "MusicLoader::releaseAVStream() file is null" );
            return false;
        }

        PFSFileLocation loc = file.getLocation();

        if ( loc == null )
        {
            Lg.e( "MusicLoader::releaseAVStream() file loc is null" );
            file.close();
            return false;
        }

        AVStreamImpl streamTemp = m_mapOpenFile.get( loc );

        if ( streamTemp == null || !streamTemp.equals( stream ) )
            return false;

        m_mapOpenFile.remove( stream.GetFile().getLocation() );

        // The file is closed through the session before Release, because Release clears the
        // stream's file reference.
        if ( stream.IsInitialized() )
        {
            m_PFSSession.close( stream.GetFile() );
            stream.Release();
        }

        return true;
    }

    @Override
    public AVStream createAVThumbStream( int nIndex )
    {
        if ( !m_bInitialized )
            return null;

        return null;
    }

    @Override
    public boolean releaseAVThumbStream( AVStream stm )
    {
        if ( !m_bInitialized )
            return false;

        return false;
    }
}
