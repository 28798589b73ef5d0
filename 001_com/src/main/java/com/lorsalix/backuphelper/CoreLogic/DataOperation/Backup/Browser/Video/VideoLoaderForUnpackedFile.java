/*
 * Exposes backed-up videos to the AV browser as one indexed list: first the videos still held in
 * local pack files, then the cloud-backup videos that are available only in share storage.
 * Initialize opens a storage session, loads the latest pre-backup record, filters it against the
 * pack file system and, for cloud backups, against the cloud history and share storage. The result
 * is two lists and an index-mapping array. The browser reads descriptions by index and opens
 * streams through createAVStream. Each stream is cached per file until releaseAVStream or Release
 * closes it, and Release must run before Initialize can succeed again.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileWriteInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.BaseDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.VideoDetailInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.BackupDetailHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.BackupSimpleHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.PreBackupDetailInfoFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.UserBakMgr;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVThumbDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AVBrowser.Stream.AVStream;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Provides the videos of unpacked backup data and of the share storage to the AV browser.
 */
public class VideoLoaderForUnpackedFile extends AVLoader
{
    /**
     * Crypter handed to every pack-file stream for decryption; it is set at the start of
     * Initialize, even when Initialize later fails.
     */
    private BakRC4Crypter               m_Crypter                   = null;

    /**
     * Guards every public entry point; it is set only after both lists and the session are ready.
     */
    private boolean                     m_bInitialized              = false;    ///< 是否已经初始化

    /**
     * Pack file system that supplies write records and data file names for the pack-file half of
     * the index space.
     */
    private PFS                         m_PFS                       = null;
    /**
     * Storage layer and session created in Initialize and kept open until Release; every pack-file
     * stream reads through this session.
     */
    private AS                          m_AS;
    private ASSession                   m_ASSession;
    /**
     * Videos still present in the packs, in the order of the filtered record; they occupy combined
     * indexes 0 to size-1.
     */
    private ArrayListEx<VideoDetailInfo>m_listDetailInfoWriteInfo   = null;
    /**
     * Open pack-file streams keyed by PFS write index rather than by list position, so two
     * positions that map to the same write record share one stream.
     */
    private TreeMapEx<Integer, AVStreamForUnpackedFile>m_mapOpenFileWriteInfo;

    /**
     * Maps a position in m_listDetailInfoWriteInfo to its PFS write index; it stays null when that
     * list is empty, and then no index reaches it.
     */
    private int[]                       m_arrMappingResultWriteInfo = null;

    /**
     * Cloud videos found only in share storage; they occupy combined indexes that start right
     * after the pack-file videos.
     */
    private ArrayListEx<VideoDetailInfo>m_listDetailInfoShareStorage;
    /**
     * Open share-storage streams keyed by the combined index, unlike the pack-file map.
     */
    private TreeMapEx<Integer, AVStreamForShareStorage>m_mapOpenFileShareStorage;

    public VideoLoaderForUnpackedFile()
    {
        m_mapOpenFileWriteInfo      = new TreeMapEx<>();
        m_mapOpenFileShareStorage   = new TreeMapEx<>();
        m_listDetailInfoShareStorage= new ArrayListEx<>();
    }

    /**
     * Returns false if the loader is already initialized, if the PFS method is not local, cloud,
     * PC or server, or if setting up the session or cloud history fails. Each failure path after
     * the storage layer is created ends the session and releases it before returning.
     */
    public synchronized boolean Initialize(PFS pfs, UserBakMgr userBakMgr ,String strMachineName, BakRC4Crypter crypter)
    {
        if(m_bInitialized)
            return false;

        m_PFS       = pfs;
        m_Crypter   = crypter;

        Common.BAK_METHOD eMethod = Common.BAK_METHOD.INVALID;
        // Translates the PFS method into the backup method used below; an unknown method returns
        // before any storage object is created.
        switch (pfs.getDesc().method)
        {
            case LOCAL:  eMethod = Common.BAK_METHOD.LOCAL;  break;
            case CLOUD:  eMethod = Common.BAK_METHOD.CLOUD;  break;
            case PC:     eMethod = Common.BAK_METHOD.PC;     break;
            case SERVER: eMethod = Common.BAK_METHOD.SERVER; break;
            default:     return false;
        }

        PreBackupDetailInfoFile fileOld = null;
        PreBackupDetailInfoFile fileNew = null;

        AS          as          = null;
        ASSession   ass         = null;
        byte[]      buffer      = new byte[1024*1600]; ///< 分配一个超大内存用来给所有可能用到的地方用，其它地方必须保证不在使用此内存空间的情况下才能再使用

        try
        {
            // 1. 初始化存储抽象层
            as = new AS();
            ASDesc asdesc = new ASDesc();
            asdesc.reset();
            // A failure is thrown so that the catch block below releases whatever has been created
            // so far.
            if(!as.initialize(asdesc))
                throw new Exception("VideoLoaderForUnpackedFile::Initialize(): as.initialize() fail");

            // 2. 创建一个本地存储抽象层Session
            PFSDesc         pfsdesc     = m_PFS.getDesc();
            ASSessionDesc   assdesc     = new ASSessionDesc();
            assdesc.reset();
            // The session points at the same root, cache and server as the PFS, so the data file
            // names that the PFS returns can be opened through it.
            assdesc.strRootPath         = pfsdesc.strRootPath;
            assdesc.strCachePath        = pfsdesc.strCachePath;
            assdesc.serveraddr.m_ip     = pfsdesc.serveraddr.ip;
            assdesc.serveraddr.m_port   = pfsdesc.serveraddr.port;

            switch(eMethod)
            {
                case LOCAL:     assdesc.method = ASSessionDesc.METHOD.LOCAL;    break;
                case CLOUD:     assdesc.method = ASSessionDesc.METHOD.CLOUD;    break;
                case SERVER:    assdesc.method = ASSessionDesc.METHOD.SERVER;   break;
                case PC:        assdesc.method = ASSessionDesc.METHOD.PC;       break;
                default:        break;
            }

            ass = as.createSession(assdesc);
            if(ass == null)
                throw new Exception("VideoLoaderForUnpackedFile::Initialize(): as.createSession() fail");

            if(!ass.begin())
                throw new Exception("VideoLoaderForUnpackedFile::Initialize(): ass.begin() fail");

            // 4. 获取备份记录
            fileOld = Helper.GetLastPreBackupDetailInfoFile(m_PFS, ass, strMachineName, buffer, m_Crypter, true, null);
        }
        catch (Exception e)
        {
            Lg.e(e);

            // The session is ended only if begin succeeded, and released only if it was created;
            // the storage layer itself is always released.
            if (ass != null)
            {
                if (ass.isBegin())
                    ass.end(false);
                as.releaseSession(ass);
            }

            as.release();
            return false;
        }

        // fileNew always exists, so m_listDetailInfoWriteInfo is taken from it even when there is
        // no previous record.
        fileNew = new PreBackupDetailInfoFile();

        if(fileOld != null)
        {
            // Only the video list of the old record is needed, so the picture, music and app lists
            // are dropped before filtering.
            fileOld.listPicture = null;
            fileOld.listMusic   = null;
            fileOld.listApp     = null;

            // 过滤出有效的备份记录
            PreBackupDetailInfoFile.IndexMappingResult result = new PreBackupDetailInfoFile.IndexMappingResult();
            // Fills fileNew with the entries of fileOld whose data can be found in the packs, and
            // fills result with their PFS write indexes.
            Helper.FliterPackedFile(m_PFS, strMachineName, fileOld, fileNew, result);

            if(!fileNew.listVideo.isEmpty())
            {
                m_arrMappingResultWriteInfo = new int[fileNew.listVideo.size()];
                // Copies one write index per kept video, so position i of fileNew.listVideo reads
                // its data through write record m_arrMappingResultWriteInfo[i].
                System.arraycopy(result.arrVideo, 0, m_arrMappingResultWriteInfo, 0, fileNew.listVideo.size());
            }

            // 如果使用了云盘，需要将备份在云盘上的文件过滤出来
            if(pfs.getDesc().method == PFSDesc.METHOD.CLOUD)
            {
                // 获取视频备份结果，并进行过滤
                int nPFSPackCount = pfs.getPackCount();
                if(nPFSPackCount > 0)
                {
                    // Removes every video that was found in the packs from fileOld.listVideo,
                    // leaving only those without pack data. The binary search assumes that
                    // fileOld.listVideo is sorted by s_CmpByMD5AndFileName.
                    for (VideoDetailInfo temp : fileNew.listVideo)
                    {
                        int nIndex = Collections.binarySearch(fileOld.listVideo, temp, BaseDetailInfo.s_CmpByMD5AndFileName);
                        if(nIndex < 0)
                        {
                            // A kept video should always have a match in the old list; if it has
                            // none, the assertion fires and the entry is skipped.
                            Assert.AST(false);
                            continue;
                        }

                        ///< 使用了成功者删除法
                        fileOld.listVideo.remove(nIndex);
                    }

                    //-----------------------------------------------------------------------------
                    // 获取云端数据结果
                    //-----------------------------------------------------------------------------
                    BackupDetailHistoryFile.BackupDetailInfo detailInfo = null;
                    {
                        // 获取备份结果简介
                        BackupSimpleHistoryFile simpleHistoryFile = userBakMgr.GetBackupSimpleHistoryFile();

                        // 判断之前有没有备份记录
                        if (!simpleHistoryFile.IsExistMachineHistory(strMachineName))
                        {
                            ArrayListEx<String> listMachineName = new ArrayListEx<>();
                            listMachineName.add(strMachineName);
                            simpleHistoryFile.UpdateAllMachineBackupSimpleInfo(pfs, listMachineName, userBakMgr.GetCrypter(), null, 0, 0);
                        }

                        // 判断之前有无备份记录
                        if(simpleHistoryFile.GetMachineBackupCount(strMachineName) != 0)
                        {
                            //-----------------------------------------------------------------------------
                            // 获取云端备份结果
                            //-----------------------------------------------------------------------------
                            detailInfo = userBakMgr.GetBackupDetailHistoryFileMgr()
                                    .CombineFileInfo(pfs, userBakMgr, strMachineName, nPFSPackCount - 1, null);
                            // A failed combine aborts the whole initialization; the session and
                            // storage layer are released and the loader stays uninitialized.
                            if (detailInfo == null)
                            {
                                ass.end(false);
                                as.releaseSession(ass);
                                as.release();
                                return false;
                            }
                        }
                    }

                    //-----------------------------------------------------------------------------
                    // 处理备份结果
                    //-----------------------------------------------------------------------------
                    boolean bFilter = false;
                    if(detailInfo != null && detailInfo.listVideo != null)
                    {
                        bFilter = true;
                        // Sorting is needed for the binary search in the loop below; it also
                        // reorders detailInfo.listVideo in place.
                        Collections.sort(detailInfo.listVideo, BaseDetailInfo.s_CmpByMD5AndFileName);
                    }

                    // Walks the remaining old entries from last to first, so share-storage videos
                    // are added in reverse order of the old list.
                    for(int n=fileOld.listVideo.size()-1;n>=0;n--)
                    {
                        VideoDetailInfo temp = fileOld.listVideo.get(n);

                        if(!temp.bShareStorage)
                            continue;

                        // Entries present in the cloud detail history are skipped; only
                        // share-storage videos that are absent from it are offered.
                        if(bFilter)
                        {
                            if(Collections.binarySearch(detailInfo.listVideo, temp, BaseDetailInfo.s_CmpByMD5AndFileName) >= 0)
                                continue;
                        }

                        String strPathFileName = PathTransformer.GetShareStoragePathFileName(Common.BAK_TYPE.VIDEO, null, temp.md5.toString(), 0);
                        // Any state other than FALSE, including an undetermined one, counts as
                        // present.
                        if(Helper.ExistShareStorage(strPathFileName) != Common.THREE_STATE_BOOL.FALSE)
                            m_listDetailInfoShareStorage.add(temp);
                    }
                }
            }
        }

        // The session is stored only on success; from here on Release owns it.
        m_AS                = as;
        m_ASSession         = ass;
        m_listDetailInfoWriteInfo = fileNew.listVideo;

        m_bInitialized      = true;

        return true;
    }

    /**
     * Returns false when the loader is not initialized. Otherwise it closes every cached stream,
     * ends and releases the session and the storage layer, and clears the share-storage list so
     * that Initialize can run again.
     */
    public synchronized boolean Release()
    {
        if(!m_bInitialized)
            return false;

        // 每个Session结束都要记得删除AVStream
        if(!m_mapOpenFileShareStorage.isEmpty())
        {
            Set<Map.Entry<Integer,AVStreamForShareStorage>> set = m_mapOpenFileShareStorage.entrySet();
            for (Map.Entry<Integer, AVStreamForShareStorage> temp : set)
            {
                AVStreamForShareStorage stream = temp.getValue();

                if(stream.IsInitialized())
                    stream.Release();
            }

            m_mapOpenFileShareStorage.clear();
        }

        // 每个Session结束都要记得删除AVStream
        if(!m_mapOpenFileWriteInfo.isEmpty())
        {
            Set<Map.Entry<Integer,AVStreamForUnpackedFile>> set = m_mapOpenFileWriteInfo.entrySet();
            for (Map.Entry<Integer,AVStreamForUnpackedFile> temp : set)
            {
                AVStreamForUnpackedFile stream = temp.getValue();

                // Pack-file streams hold a file from the shared session, so that file is closed
                // through the session before the stream is released.
                if(stream.IsInitialized())
                {
                    m_ASSession.close(stream.GetFile());
                    stream.Release();
                }
            }

            m_mapOpenFileWriteInfo.clear();
        }

        // A failed end is only logged; the session and storage layer are released regardless.
        if(!m_ASSession.end(false))
            Lg.e("VideoLoaderForUnpackedFile::Release(): PFS session end fail! perhaps occur null-pointer exception.");

        m_AS.releaseSession(m_ASSession);

        m_AS.release();

        m_listDetailInfoShareStorage.clear();

        m_bInitialized = false;

        return true;
    }

    public boolean IsInitialized()
    {
        return m_bInitialized;
    }

    //////////////////////////////////////////////////////////////////////////
    // 接口实现
    //////////////////////////////////////////////////////////////////////////
    @Override
    public int getAVCount()
    {
        // Both lists are counted; for example 3 pack-file videos and 2 share-storage videos give
        // 5.
        if(!m_bInitialized)
            return 0;

        return m_listDetailInfoWriteInfo.size() + m_listDetailInfoShareStorage.size();
    }

    @Override
    public AVDesc getAVDesc(int nIndex)
    {
        AVDesc desc = null;

        // Uses the combined index: with 3 pack-file videos and 2 share-storage videos, index 4
        // reads share-storage entry 1 and index 5 returns null.
        if(!m_bInitialized || nIndex >= m_listDetailInfoWriteInfo.size()+m_listDetailInfoShareStorage.size())
            return desc;

        VideoDetailInfo info;

        if(nIndex < m_listDetailInfoWriteInfo.size())
            info = m_listDetailInfoWriteInfo.get(nIndex);
        else
            info = m_listDetailInfoShareStorage.get(nIndex-m_listDetailInfoWriteInfo.size());

        desc                = new AVDesc();
        desc.strName        = info.strRemotePathFileName;
        // A missing coordinate is written as the text "null", so the location string always has
        // both parts.
        desc.strLocation    = String.format("Latitude:%s Longitude:%s",
                                            info.strGPSLatitude == null ? "null" : info.strGPSLatitude,
                                            info.strGPSLongitude== null ? "null" : info.strGPSLongitude);
        desc.lCreateTime    = info.lTime;
        desc.nSize          = info.lFileSize;
        desc.nWidth         = info.nWidth;
        desc.nHeight        = info.nHeight;

        return desc;
    }

    @Override
    public AVThumbDesc getAVThumbDesc(int nIndex)
    {
        AVThumbDesc desc = null;

        // Uses the same combined indexing as getAVDesc, but returns only the thumbnail size.
        if(!m_bInitialized || nIndex >= m_listDetailInfoWriteInfo.size()+m_listDetailInfoShareStorage.size())
            return desc;

        VideoDetailInfo info;

        if(nIndex < m_listDetailInfoWriteInfo.size())
            info = m_listDetailInfoWriteInfo.get(nIndex);
        else
            info = m_listDetailInfoShareStorage.get(nIndex-m_listDetailInfoWriteInfo.size());

        desc                = new AVThumbDesc();
        desc.nWidth         = info.nThumbWidth;
        desc.nHeight        = info.nThumbHeight;

        return desc;
    }

    @Override
    public synchronized AVStream createAVStream(int nIndex)
    {
        // Returns null for a negative index, an index past both lists, an unopenable file, or a
        // stream that fails to initialize.
        if(!m_bInitialized || nIndex < 0)
            return null;

        if(nIndex < m_listDetailInfoWriteInfo.size())
        {
            // Opens the data file on every call, even when a cached stream already exists for this
            // write record.
            PFSFileWriteInfo infoPFSWrite = m_PFS.getWriteInfo(m_arrMappingResultWriteInfo[nIndex]);
            ASFileDesc fileDescSrc = new ASFileDesc();
            fileDescSrc.strFileName= m_PFS.getDataFileName(infoPFSWrite.nDataFileIndex);
            fileDescSrc.fr.bRead   = true;
            fileDescSrc.fr.bWrite  = false;
            ASFile file = m_ASSession.open(fileDescSrc);

            if(file == null)
                return null;

            Integer key = m_arrMappingResultWriteInfo[nIndex];
            // When a stream already exists for this write record, the cached stream is returned
            // and the file just opened is closed again.
            AVStreamForUnpackedFile stream = m_mapOpenFileWriteInfo.get(key);

            if (stream == null)
            {
                VideoDetailInfo detailInfo = m_listDetailInfoWriteInfo.get(nIndex);
                // The video bytes start after the chunk header; for example, a record at location
                // 1000 with a 64-byte header is read from offset 1064.
                long lFileOffset = infoPFSWrite.lLocation + PFS.getFileChunkHeadSize();
                file.seek(lFileOffset, ASFile.SEEK_TYPE.BEGIN);

                stream = new AVStreamForUnpackedFile();
                if(stream.Initialize(file, lFileOffset, detailInfo.lFileSize, m_Crypter, false))
                {
                    m_mapOpenFileWriteInfo.put(key, stream);
                    stream.SetPFSWriteIndex(m_arrMappingResultWriteInfo[nIndex]);
                }
                else
                {
                    // On a failed stream initialization the file is closed here, because no stream
                    // owns it.
                    m_ASSession.close(file);
                    stream = null;
                }
            }
            else
                m_ASSession.close(file);

            return stream;
        }
        else if(nIndex < m_listDetailInfoWriteInfo.size() + m_listDetailInfoShareStorage.size())
        {
            // Share-storage streams are cached by combined index; each stream opens its file by
            // the MD5-based share-storage path.
            Integer key = nIndex;
            AVStreamForShareStorage stream = m_mapOpenFileShareStorage.get(key);

            if (stream == null)
            {
                VideoDetailInfo infoDetail = m_listDetailInfoShareStorage.get(nIndex-m_listDetailInfoWriteInfo.size());

                stream = new AVStreamForShareStorage();
                if(stream.Initialize(PathTransformer.GetShareStoragePathFileName(Common.BAK_TYPE.VIDEO, null, infoDetail.md5.toString(), 0)))
                {
                    m_mapOpenFileShareStorage.put(key, stream);
                }
                else
                    stream = null;
            }

            return stream;
        }

        return null;
    }

    /**
     * Returns true only when the given stream is the one cached for its key; that stream is then
     * removed from its map and released.
     */
    @Override
    public synchronized boolean releaseAVStream(AVStream stm)
    {
        if(!m_bInitialized)
            return false;

        boolean bResult = false;
        if(stm instanceof AVStreamForUnpackedFile)
        {
            AVStreamForUnpackedFile stream = (AVStreamForUnpackedFile)stm;
            // The stream carries the write index it was cached under, which is set in
            // createAVStream.
            Integer key = stream.GetPFSWriteIndex();

            AVStreamForUnpackedFile streamTemp = m_mapOpenFileWriteInfo.get(key);
            // A different stream cached under the same write index is left untouched.
            if(streamTemp != null && streamTemp.equals(stream))
            {
                m_mapOpenFileWriteInfo.remove(key);
                if(stream.IsInitialized())
                {
                    m_ASSession.close(stream.GetFile());
                    stream.Release();
                }

                bResult = true;
            }
        }
        else if(stm instanceof AVStreamForShareStorage)
        {
            // Share-storage streams are matched by hash code against every cached value, and the
            // first match is removed and released.
            int nStmHashCode = stm.hashCode();

            Set<Map.Entry<Integer,AVStreamForShareStorage>> set = m_mapOpenFileShareStorage.entrySet();
            Iterator<Map.Entry<Integer,AVStreamForShareStorage>> iterator = set.iterator();
            while (iterator.hasNext())
            {
                Map.Entry<Integer,AVStreamForShareStorage> temp = iterator.next();
                AVStreamForShareStorage tempStm = temp.getValue();
                if(tempStm == null)
                    continue;

                if(tempStm.hashCode() != nStmHashCode)
                    continue;

                // The loop stops right after this removal, so the iterator is not advanced past a
                // modified map.
                m_mapOpenFileShareStorage.remove(temp.getKey());
                tempStm.Release();

                bResult = true;
                break;
            }
        }

        return bResult;
    }

    @Override
    public synchronized AVStream createAVThumbStream(int nIndex)
    {
        return null;
    }

    @Override
    public synchronized boolean releaseAVThumbStream(AVStream stm)
    {
        return false;
    }

    @Override
    public TransferTaskCommon.TransferFileInfo getTransferFileInfo(int nIndex)
    {
        TransferTaskCommon.TransferFileInfo transferFileInfo = new TransferTaskCommon.TransferFileInfo();

        transferFileInfo.type_file = TransferTaskCommon.TYPE_FILE.VIDEO;

        // Uses the combined index like the other accessors; indexes past the pack-file list
        // describe the whole share-storage file, from offset 0 to its stored size.
        if(nIndex >= m_listDetailInfoWriteInfo.size())
        {
            VideoDetailInfo infoBak = m_listDetailInfoShareStorage.get(nIndex-m_listDetailInfoWriteInfo.size());

            transferFileInfo.strRootPath = PathTransformer.GetShareStoragePath(Common.BAK_TYPE.VIDEO);
            transferFileInfo.strFileName = PathTransformer.GetShareStorageFileName(Common.BAK_TYPE.VIDEO, null, infoBak.md5.toString(), 0);
            transferFileInfo.lOffset     = 0;
            transferFileInfo.lSize       = infoBak.lFileSize;
            transferFileInfo.md5         = infoBak.md5;
        }
        else
        {
            // For a pack-file video the transfer covers only its chunk inside the data file; null
            // is returned when the PFS has no write record for it.
            PFSFileWriteInfo info = m_PFS.getWriteInfo(m_arrMappingResultWriteInfo[nIndex]);
            if(info == null)
                transferFileInfo = null;
            else
            {
                ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
                transferFileInfo.strRootPath = sd.getRootPath(sd.getBRMethod());
                transferFileInfo.strFileName = m_PFS.getDataFileName(info.nDataFileIndex);
                // The offset skips the chunk header, the same way createAVStream does.
                transferFileInfo.lOffset     = info.lLocation + PFS.getFileChunkHeadSize();
                transferFileInfo.lSize       = info.lSize;
                transferFileInfo.md5         = info.md5;

                // The key depends on the share driver's current backup method.
                transferFileInfo.btCrypt     = Util.GetCrypterKey(sd.getBRMethod());
            }
        }

        return transferFileInfo;
    }
};
