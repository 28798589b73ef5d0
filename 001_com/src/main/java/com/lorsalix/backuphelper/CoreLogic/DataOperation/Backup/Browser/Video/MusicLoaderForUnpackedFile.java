/*
 * Serves as an audio loader for the media browser, exposing the music entries of a machine's last
 * backup that were not packed into PFS. Initialize reads the last pre-backup detail file through
 * an abstract-storage session and keeps the music entries that Helper.FliterPackedFile passes,
 * each with its PFS write index. For cloud PFS that has packs, it also collects leftover entries
 * that live in share storage. Both lists share one index space: PFS-backed entries come first,
 * then share-storage entries. Streams opened by createAVStream are cached per entry until
 * releaseAVStream or Release closes them, and the session stays open between Initialize and
 * Release.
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
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.MusicDetailInfo;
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
import java.util.Map;
import java.util.Set;

/**
 * Initialize must succeed before the overridden AVLoader methods return data; Release ends and
 * frees the session and returns the loader to its uninitialized state, so Initialize can be called
 * again.
 */
public class MusicLoaderForUnpackedFile extends AVLoader
{
    /*************************************************************************************************
    ** 变量定义
    *************************************************************************************************/
    private boolean                                     m_bInitialized                  = false;
    private PFS                                         m_PFS                           = null;
    private AS                                          m_AS;
    private ASSession                                   m_ASSession                     = null;
    private BakRC4Crypter                               m_Crypter                       = null;
    /**
     * Open PFS-backed streams keyed by PFS write index rather than by browser index, so
     * releaseAVStream can find a stream from its own stored write index.
     */
    private TreeMapEx<Integer, AVStreamForUnpackedFile> m_mapOpenFileWriteInfo          = new TreeMapEx<>();
    /**
     * Music entries whose data sits in unpacked PFS data files; they occupy browser indices 0 to
     * size-1.
     */
    private ArrayListEx<MusicDetailInfo>                m_listDetailInfoWriteInfo       = null;
    /**
     * Maps a browser index to the PFS write index of the same entry; it stays null when there were
     * no old entries or the filtered music list was empty, and it is read only for indices below
     * the PFS list size.
     */
    private int[]                                       m_arrMappingResultWriteInfo     = null;
    /**
     * Open share-storage streams keyed by combined browser index, e.g. with 3 PFS entries the
     * second share entry has key 4.
     */
    private TreeMapEx<Integer, AVStreamForShareStorage> m_mapOpenFileShareStorage       = new TreeMapEx<>();
    /**
     * Share-storage entries that follow the PFS entries in the browser index space; they are
     * filled only on the cloud path.
     */
    private ArrayListEx<MusicDetailInfo>                m_listDetailInfoShareStorage    = new ArrayListEx<>();



    /*************************************************************************************************
    ** 方法定义
    *************************************************************************************************/

    public synchronized boolean Initialize(PFS pfs,UserBakMgr userBakMgr,String strMachineName,BakRC4Crypter crypter)
    {
        // A second Initialize without Release is refused, which keeps the existing session and
        // open streams intact.
        if(m_bInitialized)
            return false;

        /**************************************************
        ** 赋值
        ** 初始化变量
        **************************************************/
        m_PFS = pfs;
        m_Crypter = crypter;

        /**************************************************
        ** 备份方法解析
        **************************************************/
        PFSDesc pfsdesc = null;
        Common.BAK_METHOD method = Common.BAK_METHOD.INVALID;
        // Any PFS method outside the four known ones fails here, before any storage object is
        // created, so nothing needs releasing.
        switch (pfs.getDesc().method)
        {
        case LOCAL:
            method = Common.BAK_METHOD.LOCAL;
            break;
        case CLOUD:
            method = Common.BAK_METHOD.CLOUD;
            break;
        case PC:
            method = Common.BAK_METHOD.PC;
            break;
        case SERVER:
            method = Common.BAK_METHOD.SERVER;
            break;
        default:
            return false;
        }

        /**************************************************
        ** 初始化AS
        **************************************************/
        AS as = new AS();
        ASDesc asdesc = new ASDesc();
        asdesc.reset();
        ASSession ass = null;

        PreBackupDetailInfoFile fileOld;
        try
        {
            // The AS is initialized with a reset descriptor; the session below takes its root,
            // cache path and server address from the PFS descriptor.
            if (!as.initialize(asdesc))
                throw new Exception("MusicLoaderForUnpackedFile::Initialize(): as.initialize() fail");

            pfsdesc = m_PFS.getDesc();
            ASSessionDesc assdesc = new ASSessionDesc();
            assdesc.reset();
            assdesc.strRootPath = pfsdesc.strRootPath;
            assdesc.strCachePath = pfsdesc.strCachePath;
            assdesc.serveraddr.m_ip = pfsdesc.serveraddr.ip;
            assdesc.serveraddr.m_port = pfsdesc.serveraddr.port;

            // No default is needed because the first switch has already returned for every other
            // method.
            switch (method)
            {
            case LOCAL:
                assdesc.method = ASSessionDesc.METHOD.LOCAL;
                break;
            case CLOUD:
                assdesc.method = ASSessionDesc.METHOD.CLOUD;
                break;
            case SERVER:
                assdesc.method = ASSessionDesc.METHOD.SERVER;
                break;
            case PC:
                assdesc.method = ASSessionDesc.METHOD.PC;
                break;
            }


            // The session must be created and begun before the detail file is read through it; on
            // success it stays open for createAVStream.
            ass = as.createSession(assdesc);
            if (ass == null)
                throw new Exception("MusicLoaderForUnpackedFile::Initialize(): as.createSession() fail");

            if (!ass.begin())
                throw new Exception("MusicLoaderForUnpackedFile::Initialize(): ass.begin() fail");

            // A 1600 KiB work buffer is handed to the helper that reads and decrypts the last
            // pre-backup detail file.
            byte[] buffer = new byte[1600 * 1024];
            fileOld = Helper.GetLastPreBackupDetailInfoFile(m_PFS, ass, strMachineName, buffer, m_Crypter,true,null);

        }
        catch(Exception e)
        {
            // On any failure the session is ended without commit if it was begun, then the session
            // and the AS are released, so nothing stays open after a false return.
            Lg.e(e);
            if (ass != null)
            {
                if (ass.isBegin())
                    ass.end(false);
                as.releaseSession(ass);
            }
            as.release();
            return false;
        }

        /**************************************************
        ** 去除Unpacked文件中非音频文件项
        **************************************************/
        PreBackupDetailInfoFile fileNew = new PreBackupDetailInfoFile();

        // A null fileOld is not a failure: the loader initializes with whatever fileNew.listMusic
        // holds and no mapping array.
        if(fileOld != null)
        {
            // Only music is browsed, so the other lists are dropped before filtering.
            fileOld.listPicture = null;
            fileOld.listVideo = null;
            fileOld.listApp = null;

            PreBackupDetailInfoFile.IndexMappingResult result = new PreBackupDetailInfoFile.IndexMappingResult();
            // Fills fileNew with the kept entries and result with, per kept entry, its PFS write
            // index.
            Helper.FliterPackedFile(m_PFS,strMachineName,fileOld,fileNew,result);

            // Only the first listMusic.size() mappings are copied, so
            // m_arrMappingResultWriteInfo[i] pairs with m_listDetailInfoWriteInfo.get(i).
            if(!fileNew.listMusic.isEmpty())
            {
                m_arrMappingResultWriteInfo = new int[fileNew.listMusic.size()];
                System.arraycopy(result.arrMusic, 0, m_arrMappingResultWriteInfo, 0, fileNew.listMusic.size());
            }


            /**************************************************
            ** 得到剩余的项中置顶的项
            **************************************************/
            if(pfs.getDesc().method == PFSDesc.METHOD.CLOUD)
            {
                // A pack count of zero skips the share-storage search, leaving only PFS-backed
                // entries.
                int nPFSPackCount = pfs.getPackCount();
                // 如果没有pack过跳过以下执行
                if(nPFSPackCount > 0)
                {

                    /**************************************************
                    ** 过滤掉存放在打包文件中的项目，剩余的为下次备份时仍处于置顶状态的项目
                    **************************************************/
                    for (MusicDetailInfo temp : fileNew.listMusic)
                    {
                        // Collections.binarySearch needs fileOld.listMusic ordered by
                        // s_CmpByMD5AndFileName. Each kept entry is removed, so fileOld.listMusic
                        // ends up holding only the entries FliterPackedFile did not carry into
                        // fileNew; a kept entry not found reaches Assert.AST(false).
                        int nIndex = Collections.binarySearch(fileOld.listMusic,temp, BaseDetailInfo.s_CmpByMD5AndFileName);
                        if(nIndex < 0)
                            Assert.AST(false);
                        else
                            fileOld.listMusic.remove(nIndex);
                    }

                    BackupDetailHistoryFile.BackupDetailInfo detailInfo = null;
                    BackupSimpleHistoryFile simpleHistoryFile = userBakMgr.GetBackupSimpleHistoryFile();
                    // When the simple history has no record for this machine, it is refreshed for
                    // this machine alone before its backup count is read.
                    if(!simpleHistoryFile.IsExistMachineHistory(strMachineName))
                    {
                        ArrayListEx<String> listMachineName = new ArrayListEx<String>();
                        listMachineName.add(strMachineName);
                        simpleHistoryFile.UpdateAllMachineBackupSimpleInfo(pfs,listMachineName,userBakMgr.GetCrypter(),null,0,0);
                    }

                    // 有备份记录时取上一次的备份详细信息，取不到则失败
                    if(simpleHistoryFile.GetMachineBackupCount(strMachineName) != 0)
                    {
                        // This uses the detail info for the last pack index. If history exists but
                        // cannot be combined, Initialize fails. In that case the session opened
                        // above is ended and released here.
                        detailInfo = userBakMgr.GetBackupDetailHistoryFileMgr().CombineFileInfo(pfs,userBakMgr,strMachineName,nPFSPackCount - 1,null);
                        if(detailInfo == null)
                        {
                            ass.end(false);
                            as.releaseSession(ass);
                            as.release();
                            return false;
                        }
                    }

                    /**************************************************
                    ** 检查剩余项在共享存储中是否存在
                    **************************************************/
                    // 过滤掉已打包到PFS中的项目
                    boolean bFilter = false;
                    // With no detail history or no music in it, bFilter stays false and every
                    // share-storage entry is checked only for existence.
                    if(detailInfo != null && detailInfo.listMusic != null)
                    {
                        bFilter = true;
                        // Sorting with the same comparator is required for the binarySearch below
                        // to give meaningful results.
                        Collections.sort(detailInfo.listMusic, BaseDetailInfo.s_CmpByMD5AndFileName);
                    }

                    // Walks from the end, so m_listDetailInfoShareStorage holds the matching
                    // entries in reverse of their order in fileOld.listMusic. An entry is kept
                    // when it is marked as share storage, is absent from the last pack's music
                    // list, and ExistShareStorage does not report FALSE.
                    for(int n = fileOld.listMusic.size() - 1;n >= 0;n--)
                    {
                        MusicDetailInfo temp = fileOld.listMusic.get(n);

                        if(temp.bShareStorage)
                        {
                            // 未打包到上一个PFS中且在共享存储中存在的才加入列表
                            if((!bFilter || Collections.binarySearch(detailInfo.listMusic, temp,BaseDetailInfo.s_CmpByMD5AndFileName) < 0)
                                    && Helper.ExistShareStorage(PathTransformer.GetShareStoragePathFileName(Common.BAK_TYPE.MUSIC,null,temp.md5.toString(),0)) != Common.THREE_STATE_BOOL.FALSE)
                            {
                                m_listDetailInfoShareStorage.add(temp);
                            }
                        }
                    }
                }
            }
        }

        /* Apply Args     */
        m_AS = as;
        // The session stays open here; it is ended only in Release.
        m_ASSession = ass;
        m_listDetailInfoWriteInfo = fileNew.listMusic;
        m_bInitialized = true;


        return true;
    }

    public synchronized boolean Release()
    {
        // Returns false only when the loader was not initialized.
        boolean bResult = false;

        if(m_bInitialized)
        {
            // Share-storage streams are released without any session call because they do not hold
            // a file from m_ASSession.
            if(!m_mapOpenFileShareStorage.isEmpty())
            {
                Set<Map.Entry<Integer,AVStreamForShareStorage>> set = m_mapOpenFileShareStorage.entrySet();
                for(Map.Entry<Integer,AVStreamForShareStorage> temp : set)
                {
                    AVStreamForShareStorage stream = temp.getValue();
                    if(stream.IsInitialized())
                        stream.Release();
                }
                m_mapOpenFileShareStorage.clear();;
            }

            if(!m_mapOpenFileWriteInfo.isEmpty())
            {
                Set<Map.Entry<Integer,AVStreamForUnpackedFile>> set = m_mapOpenFileWriteInfo.entrySet();
                for(Map.Entry<Integer,AVStreamForUnpackedFile> temp : set)
                {
                    AVStreamForUnpackedFile stream = temp.getValue();
                    if(stream.IsInitialized())
                    {
                        // PFS-backed streams hold a file opened on m_ASSession, so the file is
                        // closed before the stream is released and before the session ends below.
                        m_ASSession.close(stream.GetFile());
                        stream.Release();
                    }
                }
                m_mapOpenFileWriteInfo.clear();;
            }

            // The session is ended without commit; a failed end is only logged, and the session
            // and AS are still released.
            if(!m_ASSession.end(false))
                Lg.e("MusicLoaderForUnpackedFile::Release(): PFS session end fail! perhaps occur null-pointer exception.");

            m_AS.releaseSession(m_ASSession);
            m_AS.release();

            // The PFS list and mapping array are left as they are; getAVCount and the other
            // guarded methods ignore them once the flag is cleared.
            m_listDetailInfoShareStorage.clear();

            m_bInitialized = false;

            bResult = true;
        }

        return bResult;
    }

    public boolean IsInitialized()
    {
        return m_bInitialized;
    }

    @Override
    public int getAVCount()
    {
        // Count is the PFS entries plus the share-storage entries, e.g. 3 + 2 = 5, so indices 0 to
        // 2 are PFS-backed and 3 to 4 come from share storage.
        return m_bInitialized ? m_listDetailInfoWriteInfo.size() + m_listDetailInfoShareStorage.size() : 0;
    }

    @Override
    public AVDesc getAVDesc(int nIndex)
    {
        AVDesc desc = null;
        // There is no lower bound check here, unlike createAVStream.
        if(m_bInitialized && nIndex < m_listDetailInfoWriteInfo.size() + m_listDetailInfoShareStorage.size())
        {
            /**************************************************
            ** 获取DetailInfo
            **************************************************/
            MusicDetailInfo info;
            // Indices past the PFS list are shifted into the share list, e.g. with 3 PFS entries
            // index 4 reads share entry 1.
            if(nIndex < m_listDetailInfoWriteInfo.size())
                info = m_listDetailInfoWriteInfo.get(nIndex);
            else
                info = m_listDetailInfoShareStorage.get(nIndex - m_listDetailInfoWriteInfo.size());

            /**************************************************
            ** 构造AVDesc
            **************************************************/
            desc = new AVDesc();
            desc.strName = info.strRemotePathFileName;
            // Missing GPS values appear as the text "null" instead of making the format fail.
            desc.strLocation = String.format("Latitude:%s Longitude:%s",
                    info.strGPSLatitude == null ? "null" : info.strGPSLatitude,
                    info.strGPSLongitude == null ? "null" : info.strGPSLongitude);
            desc.lCreateTime = info.lTime;
            desc.nSize = (int)info.lFileSize;
        }

        return desc;
    }

    @Override
    public AVThumbDesc getAVThumbDesc(int nIndex)
    {
        // Audio has no thumbnail, so null is returned whether or not the loader is initialized.
        if(!m_bInitialized)
            return null;

        return null;
    }

    /*************************************************************************************************
    ** FN:  createAVStream
    ** DESC:创建可用于播放当前音频文件的输入流
    ** ARGS:nIndex       要创建输入流的文件索引
    ** RET: 成功返回音频文件的输入流，失败返回null
    *************************************************************************************************/
    @Override
    public synchronized AVStream createAVStream(int nIndex)
    {
        AVStream stream = null;

        // Out-of-range or negative indices, or an uninitialized loader, return null.
        if(m_bInitialized && nIndex >= 0)
        {
            // 该nIndex对应的目标文件保存在PFS里
            if(nIndex < m_listDetailInfoWriteInfo.size())
            {
                // The browser index is translated to the PFS write index, whose record gives the
                // data file and the entry's location in it.
                PFSFileWriteInfo infoPFSWrite = m_PFS.getWriteInfo(m_arrMappingResultWriteInfo[nIndex]);

                ASFileDesc fileDescSrc = new ASFileDesc();
                fileDescSrc.strFileName = m_PFS.getDataFileName(infoPFSWrite.nDataFileIndex);
                fileDescSrc.fr.bRead = true;
                fileDescSrc.fr.bWrite =false;
                // The data file is opened before the cache is checked, so a cache hit below must
                // close this extra handle.
                ASFile file = m_ASSession.open(fileDescSrc);

                Integer key = m_arrMappingResultWriteInfo[nIndex];
                AVStreamForUnpackedFile stm = null;

                if(file != null)
                {
                    // An already-open stream for this entry is returned as is. The file just
                    // opened above is then closed.
                    stream = m_mapOpenFileWriteInfo.get(key);
                    if(stream != null)
                    {
                        m_ASSession.close(file);
                        return stream;
                    }

                    MusicDetailInfo detailInfo = m_listDetailInfoWriteInfo.get(nIndex);

                    // Data starts after the chunk head, e.g. an entry at location 1000 is read
                    // from 1000 plus getFileChunkHeadSize().
                    long lFileOffset = infoPFSWrite.lLocation + PFS.getFileChunkHeadSize();
                    file.seek(lFileOffset, ASFile.SEEK_TYPE.BEGIN);
                    stm = new AVStreamForUnpackedFile();

                    // The stream takes ownership of the opened file and decrypts with m_Crypter;
                    // if initialization fails, null is returned and the file is not put in the
                    // cache.
                    if(stm.Initialize(file,lFileOffset,detailInfo.lFileSize,m_Crypter,false))
                    {
                        // The stream records its write index so releaseAVStream can find this
                        // cache entry again.
                        m_mapOpenFileWriteInfo.put(key,stm);
                        stm.SetPFSWriteIndex(m_arrMappingResultWriteInfo[nIndex]);
                    }
                    else
                        stm = null;
                }

                stream = stm;
            }
            // 该nIndex对应的目标文件保存在ShareStorage里
            else if(nIndex < m_listDetailInfoWriteInfo.size() + m_listDetailInfoShareStorage.size())
            {
                // 已经打开
                Integer key = nIndex;
                // A second request for the same index returns the cached stream, so callers share
                // one instance per entry.
                stream = m_mapOpenFileShareStorage.get(key);
                if(stream == null)
                {
                    AVStreamForShareStorage stm = null;
                    MusicDetailInfo infoDetail = m_listDetailInfoShareStorage.get(nIndex - m_listDetailInfoWriteInfo.size());

                    stm = new AVStreamForShareStorage();
                    // The share-storage file is found by the entry's MD5 through the same path
                    // rule used when the entry was collected in Initialize.
                    if(stm.Initialize(PathTransformer.GetShareStoragePathFileName(Common.BAK_TYPE.MUSIC,null,infoDetail.md5.toString(),0)))
                        m_mapOpenFileShareStorage.put(key,stm);
                    else
                        stm = null;


                    stream = stm;
                }
            }
        }

        return stream;
    }

    /*************************************************************************************************
    ** FN：  releaseAVStream
    ** DESC：释放音频文件输入流
    ** ARGS：stm         要释放的音频文件输入流
    ** RET： 成功返回true，失败返回false
    *************************************************************************************************/
    @Override
    public synchronized boolean releaseAVStream(AVStream stm)
    {
        boolean bResult = false;

        if(m_bInitialized)
        {
            // The concrete stream type decides which cache is searched; any other AVStream returns
            // false.
            if(stm instanceof AVStreamForUnpackedFile)
            {
                AVStreamForUnpackedFile stream = (AVStreamForUnpackedFile)stm;

                // Release succeeds only if the cached stream for this write index is the instance
                // passed in, so a stale stream cannot close a newer one.
                Integer key = stream.GetPFSWriteIndex();
                AVStreamForUnpackedFile streamTemp = m_mapOpenFileWriteInfo.get(key);

                // 该流有效
                if(streamTemp != null && streamTemp.equals(stream))
                {
                    // Removal comes before closing, so the cache never holds a released stream.
                    m_mapOpenFileWriteInfo.remove(key);

                    if (stream.IsInitialized())
                    {
                        m_ASSession.close(stream.GetFile());
                        stream.Release();
                    }

                    bResult = true;
                }
            }
            else if(stm instanceof AVStreamForShareStorage)
            {
                // Share-storage streams have no stored key, so the cache is scanned for a value
                // with the same hash code.
                int nStmHashCode = stm.hashCode();
                Set<Map.Entry<Integer,AVStreamForShareStorage>> set = m_mapOpenFileShareStorage.entrySet();
                for(Map.Entry<Integer,AVStreamForShareStorage> temp : set)
                {
                    AVStreamForShareStorage tempStm = temp.getValue();
                    if(tempStm == null)
                        continue;

                    // On a match the entry is removed and the stream released; the loop breaks
                    // right away, so the iterator is not advanced after the map changes.
                    if(tempStm.hashCode() == nStmHashCode)
                    {
                        m_mapOpenFileShareStorage.remove(temp.getKey());
                        tempStm.Release();
                        bResult = true;
                        break;
                    }
                }
            }
        }

        return bResult;
    }

    /*************************************************************************************************
    ** FN:  createAVThumbStream
    ** DESC:音频不提供缩略图输入流
    ** ARGS:nIndex       要创建输入流的文件索引
    ** RET: 始终返回null
    *************************************************************************************************/
    @Override
    public AVStream createAVThumbStream(int nIndex)
    {
        // Audio provides no thumbnail stream.
        return null;
    }

    /*************************************************************************************************
    ** FN:  releaseAVThumbStream
    ** DESC:音频不提供缩略图输入流，无需释放
    ** ARGS:stm         要释放的输入流
    ** RET: 始终返回false
    *************************************************************************************************/
    @Override
    public boolean releaseAVThumbStream(AVStream stm)
    {
        // There is never a thumbnail stream to release, so this always reports false.
        return false;
    }


    @Override
    public TransferTaskCommon.TransferFileInfo getTransferFileInfo(int nIndex)
    {
        TransferTaskCommon.TransferFileInfo transferFileInfo = new TransferTaskCommon.TransferFileInfo();
        transferFileInfo.type_file = TransferTaskCommon.TYPE_FILE.MUSIC;
        // This method does not check m_bInitialized; indices at or past the PFS list size are read
        // from the share list.
        if(nIndex >= m_listDetailInfoWriteInfo.size())
        {
            MusicDetailInfo infoBak = m_listDetailInfoShareStorage.get(nIndex - m_listDetailInfoWriteInfo.size());
            transferFileInfo.strRootPath = PathTransformer.GetShareStoragePath(Common.BAK_TYPE.MUSIC);
            transferFileInfo.strFileName = PathTransformer.GetShareStorageFileName(Common.BAK_TYPE.MUSIC,null,infoBak.md5.toString(),0);
            // A share-storage file holds the whole entry, so the transfer starts at 0, spans the
            // recorded file size, and sets no crypt key.
            transferFileInfo.lOffset = 0;
            transferFileInfo.lSize = infoBak.lFileSize;
            transferFileInfo.md5 = infoBak.md5;
        }
        else
        {
            // A PFS-backed entry is described as a slice of a data file, found through the same
            // write-index mapping that createAVStream uses.
            PFSFileWriteInfo info = m_PFS.getWriteInfo(m_arrMappingResultWriteInfo[nIndex]);
            // A missing write record makes the whole result null instead of a partly filled
            // record.
            if(info == null)
                transferFileInfo = null;
            else
            {
                // The root path comes from the application's share driver for its current
                // backup/restore method, not from the PFS descriptor.
                ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
                transferFileInfo.strRootPath = sd.getRootPath(sd.getBRMethod());
                transferFileInfo.strFileName = m_PFS.getDataFileName(info.nDataFileIndex);
                transferFileInfo.lOffset = info.lLocation + PFS.getFileChunkHeadSize();
                transferFileInfo.lSize = info.lSize;
                transferFileInfo.md5 = info.md5;
                // The key for the driver's method is attached because PFS data is stored
                // encrypted, unlike the share-storage branch above.
                transferFileInfo.btCrypt = Util.GetCrypterKey(sd.getBRMethod());
            }

        }

        return transferFileInfo;
    }
}
