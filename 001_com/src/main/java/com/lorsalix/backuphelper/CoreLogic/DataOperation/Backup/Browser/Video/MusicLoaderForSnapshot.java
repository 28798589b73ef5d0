/*
 * Lets an AV browser list and play the music entries of one backup snapshot stored in a PFS pack.
 * Initialize opens a session on the snapshot, and SetMusicInfoList then supplies the entries
 * sorted by file name. Every index passed to the AVLoader methods refers to that sorted order.
 * createAVStream hands out either a share-storage stream or a decrypting stream over a PFS file,
 * and records each one so releaseAVStream or Release can close it; Release also ends the session
 * and hands it back. getTransferFileInfo describes where an entry's bytes are stored.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video;

import com.lorsalix.backuphelper.AppMain;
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
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;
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

public class MusicLoaderForSnapshot extends AVLoader {
    //-----公共接口---------------------------------------------------------
    public synchronized boolean Initialize(PFS pfs, String strMachineName, int nSnapshotIndex, BakRC4Crypter Crypter) {
        // Succeeds only when the loader is not yet initialized and the session for nSnapshotIndex
        // is both created and begun. On any failure it returns false and the loader stays
        // uninitialized. The path transformer is set to the music type, and the crypter is kept
        // for the streams created later.
        boolean bResult = false;

        if(false == m_bInitialized) {
            m_PFS = pfs;

            PFSSessionDesc descSession = new PFSSessionDesc();
            descSession.reset();
            descSession.nPackIndex = nSnapshotIndex;
            m_PFSSession = m_PFS.createSession(descSession);

            if(null != m_PFSSession) {
                if(m_PFSSession.begin()) {
                    m_PathTransformer = new PathTransformer(strMachineName);
                    m_PathTransformer.SetType(Common.BAK_TYPE.MUSIC);
                    m_Crypter = Crypter;

                    m_bInitialized = true;
                    bResult = true;
                }
            }
        }

        return bResult;
    }

    /**
     * Tears down in order. Open snapshot streams are closed through the session and released,
     * share-storage streams are released, and both collections are cleared. Then the session is
     * ended and given back to the PFS. Returns false if the loader was not initialized.
     */
    public synchronized boolean Release() {
        boolean bResult = false;

        if(m_bInitialized) {

            if(false == m_mapOpenFile.isEmpty()) {
                Set<Map.Entry<PFSFileLocation, AVStreamForSnapshot>> set = m_mapOpenFile.entrySet();
                for(Map.Entry<PFSFileLocation, AVStreamForSnapshot> temp : set) {
                    AVStreamForSnapshot stream = temp.getValue();
                    if(stream.IsInitialized()) {
                        // The file is closed through the session before Release, because Release
                        // clears the stream's file reference.
                        m_PFSSession.close(stream.GetFile());
                        stream.Release();
                    }
                }
            }

            m_mapOpenFile.clear();

            if(false == m_listOpenFile.isEmpty()) {
                for(AVStreamForShareStorage temp : m_listOpenFile) {
                    temp.Release();
                }
            }
            m_listOpenFile.clear();

            if(false == m_PFSSession.end(false)) {
                Lg.e("MusicLoaderForSnapshot::Release(): PFS session end fail! perhaps occur null-pointer exception.");
            }
            m_PFS.releaseSession(m_PFSSession);

            m_bInitialized = false;
            bResult = true;
        }

        return bResult;
    }

    public boolean IsInitialized() { return m_bInitialized; }

    /**
     * Sorts the given list in place, so the caller's list object is reordered as well. A null or
     * empty list is stored unchanged.
     */
    public void SetMusicInfoList(ArrayListEx<MusicDetailInfo> listAudioInfo) {
        m_listDetailInfo = listAudioInfo;

        if(!(null == m_listDetailInfo || m_listDetailInfo.isEmpty()))
            Collections.sort(m_listDetailInfo, BaseDetailInfo.s_CmpByFileName);
    }

    /////////////////////////////////////////////////////////////////////////
    // AVLoader接口
    /////////////////////////////////////////////////////////////////////////

    @Override
    public int getAVCount() {
        return false == m_bInitialized ? 0 : m_listDetailInfo.size();
    }

    @Override
    public AVDesc getAVDesc(int nIndex) {
        AVDesc desc = null;

        if(m_bInitialized) {
            if(nIndex < m_listDetailInfo.size()) {
                MusicDetailInfo info = m_listDetailInfo.get(nIndex);
                desc = new AVDesc();
                desc.strName        = info.strRemotePathFileName;
                // Missing GPS values appear as the text null in the formatted location.
                desc.strLocation = String.format("Latitude:%s Longitude:%s",
                    null == info.strGPSLatitude  ? "null" : info.strGPSLatitude,
                    null == info.strGPSLongitude ? "null" : info.strGPSLongitude);
                desc.lCreateTime    = info.lTime;
                desc.nSize          = (int) info.lFileSize;
            }
        }

        return desc;
    }

    @Override
    public AVThumbDesc getAVThumbDesc(int nIndex) {
        return false == m_bInitialized ? null : null;
    }

    @Override
    public synchronized AVStream createAVStream(int nIndex) {
        AVStream stream = null;

        if(m_bInitialized) {
            if(nIndex >= 0 && nIndex < m_listDetailInfo.size()) {
                MusicDetailInfo info = m_listDetailInfo.get(nIndex);
                // Share-storage entries are opened straight from a storage path built from the
                // entry's MD5, with no session and no decryption. They are tracked in the list so
                // Release can close them.
                if(info.bShareStorage) {
                    AVStreamForShareStorage stm = new AVStreamForShareStorage();
                    stm.Initialize(PathTransformer.GetShareStoragePathFileName(Common.BAK_TYPE.MUSIC, null, info.md5.toString(), 0));
                    m_listOpenFile.add(stm);
                    stream = stm;
                } else {
                    // 尝试从打开的文件列表中创建
                    String strRemotePathFileName = m_listDetailInfo.get(nIndex).strRemotePathFileName;
                    // The session gives the entry's location in the pack; an entry that has no
                    // location yields no stream.
                    PFSFileLocation loc = m_PFSSession.getLocation(strRemotePathFileName);
                    if(null != loc) {
                        PFSFileLocation locnew = loc.clone();
                        AVStreamForSnapshot stm = m_mapOpenFile.get(locnew);
                        // A stream is created only when none is recorded for this location. If one
                        // is already open, the method returns null instead of sharing it.
                        if (null == stm) {
                            PFSFileDesc descFile = new PFSFileDesc();
                            descFile.reset();
                            descFile.fr.bRead = true;
                            descFile.fr.bWrite = false;
                            descFile.strFileName = strRemotePathFileName;
                            PFSFile file = m_PFSSession.open(descFile);
                            if (null != file) {
                                stm = new AVStreamForSnapshot();
                                // Snapshot data is always decrypted here, since bShareStorage is
                                // false. The stream is recorded under the cloned location so
                                // releaseAVStream can find it by the file's location.
                                if (stm.Initialize(file, m_Crypter, false)) {
                                    m_mapOpenFile.put(locnew, stm);
                                } else
                                    stm = null;
                            }
                            stream = stm;
                        }
                    }
                }
            }
        }

        return stream;
    }

    @Override
    public synchronized boolean releaseAVStream(AVStream stm) {
        boolean bResult = false;

        if(m_bInitialized) {
            // The stream's concrete type chooses the release path, and any stream that is not a
            // share-storage one is treated as a snapshot stream.
            if(stm instanceof AVStreamForShareStorage) {
                m_listOpenFile.remove(stm);
                bResult = ((AVStreamForShareStorage)stm).Release();
            } else {
                AVStreamForSnapshot stream = (AVStreamForSnapshot) stm;
                PFSFile file = stream.GetFile();
                if(null == file)
                    Lg.e("MusicLoaderForSnapshot::releaseAVStream() file is null");
                    else {
                        PFSFileLocation loc = file.getLocation();
                        // Without a location the map cannot be searched, so the file is closed
                        // directly and false is returned.
                        if(null == loc) {
                            Lg.e("MusicLoaderForSnapshot::releaseAVStream() file loc is null");
                            file.close();
                        } else {
                            AVStreamForSnapshot streamTemp = m_mapOpenFile.get(loc);
                            // Only the stream recorded for this location is released. A stream
                            // this loader did not hand out leaves the map untouched and returns
                            // false.
                            if(null != streamTemp && streamTemp.equals(stream)) {
                                m_mapOpenFile.remove(stream.GetFile().getLocation());
                                if(stream.IsInitialized()) {
                                    // Closed through the session before Release, because after
                                    // Release GetFile would return null.
                                    m_PFSSession.close(stream.GetFile());
                                    stream.Release();
                                }
                                bResult = true;
                            }
                        }
                    }
            }
        }

        return bResult;
    }

    @Override
    public AVStream createAVThumbStream(int nIndex) {
        return false == m_bInitialized ? null : null;
    }

    @Override
    public boolean releaseAVThumbStream(AVStream stm) {
        return false == m_bInitialized ? false : false;
    }

    /**
     * Describes where an entry's bytes are stored. For share storage this is the whole file under
     * the music share-storage path, named from its MD5, at offset 0. Otherwise it is the stretch
     * of an abstract-storage file that holds the packed entry, found through the session, with the
     * root path of the share driver's current method. Returns null when that stretch cannot be
     * found. Initialization is not checked, and nIndex must be valid for the sorted list.
     */
    @Override
    public TransferTaskCommon.TransferFileInfo getTransferFileInfo(int nIndex) {
        MusicDetailInfo infoBak = m_listDetailInfo.get(nIndex);
        TransferTaskCommon.TransferFileInfo transferFileInfo = new TransferTaskCommon.TransferFileInfo();
        transferFileInfo.type_file   = TransferTaskCommon.TYPE_FILE.MUSIC;

        if (infoBak.bShareStorage) {
            transferFileInfo.strRootPath    = PathTransformer.GetShareStoragePath(Common.BAK_TYPE.MUSIC);
            transferFileInfo.strFileName    = PathTransformer.GetShareStorageFileName(Common.BAK_TYPE.MUSIC, null, infoBak.md5.toString(), 0);
            transferFileInfo.lOffset        = 0;
            transferFileInfo.lSize          = infoBak.lFileSize;
            transferFileInfo.md5            = infoBak.md5;
        } else {
            AVDesc desc = this.getAVDesc(nIndex);
            Util.PFSFileInASInfo pfsFileInASInfo = Util.getPFSFileInASInfo(desc.strName, m_PFSSession);
            if(null == pfsFileInASInfo)
                transferFileInfo = null;
            else
            {
                ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
                transferFileInfo.strRootPath    = sd.getRootPath(sd.getBRMethod());
                transferFileInfo.strFileName    = pfsFileInASInfo.strFileName;
                transferFileInfo.lOffset        = pfsFileInASInfo.lOffset;
                transferFileInfo.lSize          = pfsFileInASInfo.lSize;
                transferFileInfo.md5            = pfsFileInASInfo.md5;
                // Only the packed case carries a crypter key; the share-storage branch leaves
                // btCrypt unset.
                transferFileInfo.btCrypt        = Util.GetCrypterKey(sd.getBRMethod());
            }
        }

        return transferFileInfo;
    }

    //-----数据成员 ---------------------------------------------------------
    private boolean						m_bInitialized  = false;
    private ArrayListEx<MusicDetailInfo>m_listDetailInfo = null;
    private PathTransformer             m_PathTransformer;
    private PFS                         m_PFS           = null;
    private PFSSession                  m_PFSSession    = null;
    private BakRC4Crypter               m_Crypter;

    /**
     * Holds snapshot streams keyed by their PFS file location, ordered and matched by
     * PFSFileLocation.cmpor, so at most one stream is kept per location.
     */
    private TreeMapEx<PFSFileLocation, AVStreamForSnapshot>	    m_mapOpenFile   = new TreeMapEx<PFSFileLocation, AVStreamForSnapshot>(PFSFileLocation.cmpor);
    /**
     * Holds the share-storage streams handed out and not yet released.
     */
    private ArrayListEx<AVStreamForShareStorage>				m_listOpenFile  = new ArrayListEx<AVStreamForShareStorage>();
}
