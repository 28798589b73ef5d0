/*
 * Presents the pictures recorded in the most recent pre-backup detail file as an image list whose
 * bytes are read out of a PFS's data files. Initialize opens an abstract-storage session that
 * matches the PFS's storage method, loads that detail file, keeps only its picture entries as
 * filtered by Helper.FliterPackedFile, and records which PFS write-info entry holds each picture.
 * createImageStream opens the data file holding a picture, seeks to its payload and wraps it in a
 * decrypting ImageStreamForUnpackedFile that is cached until releaseImageStream or Release closes
 * it. Initialize must succeed before any other call does real work, and Release undoes it so
 * Initialize can run again.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Image;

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
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.PictureDetailInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.PreBackupDetailInfoFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.UserBakMgr;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStream;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStreamDesc;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ImageLoaderForUnpackedFile extends ImageLoader {

    /**
     * Every public method checks this first; Initialize sets it only after all session state has
     * been assigned.
     */
    private boolean                             m_bInitialized = false;

    private PFS                                 m_PFS;
    private AS                                  m_AS;
    private ASSession                           m_ASSession;
    /**
     * The same instance is handed to every stream created here, and each stream resets it when
     * initialized.
     */
    private BakRC4Crypter                       m_Crypter;

    /**
     * Open streams keyed by PFS write-info index, so a stored picture has at most one cached
     * stream.
     */
    private TreeMapEx<Integer,ImageStreamForUnpackedFile> m_mapOpenFile;

    /**
     * Picture entries kept after filtering; a position in this list is the image index used by
     * every accessor.
     */
    private ArrayListEx<PictureDetailInfo>      m_listDetailInfo;


    /**
     * Parallel to m_listDetailInfo: entry i is the write-info index passed to m_PFS.getWriteInfo
     * for picture i. It stays null when no earlier detail file was found or no picture survived
     * filtering.
     */
    private int[]                             m_arrMappingResult;


    public  ImageLoaderForUnpackedFile()
    {
        m_PFS = null;
        m_ASSession = null;
        m_Crypter = null;
        m_bInitialized = false;
        m_listDetailInfo = null;
        m_arrMappingResult = null;
        m_mapOpenFile = new TreeMapEx<Integer,ImageStreamForUnpackedFile>();
    }


    /**
     * Returns false if already initialized, if the PFS method has no matching backup method, or if
     * the session cannot be set up. On failure the session and AS are released and m_bInitialized
     * stays false.
     */
    public synchronized boolean Initialize(PFS pfs,UserBakMgr ubm,String strMachineName,BakRC4Crypter crypter)
    {
        if(m_bInitialized)
            return false;

        m_PFS = pfs;
        m_Crypter = crypter;

        // 获取存储方式
        Common.BAK_METHOD eMethod = Common.BAK_METHOD.INVALID;
        // Translates the PFS method into a backup method; any other value returns before an AS is
        // created, so nothing needs releasing.
        switch(m_PFS.getDesc().method)
        {
            case LOCAL:  eMethod = Common.BAK_METHOD.LOCAL;  break;
            case CLOUD:  eMethod = Common.BAK_METHOD.CLOUD;  break;
            case PC:     eMethod = Common.BAK_METHOD.PC;     break;
            case SERVER: eMethod = Common.BAK_METHOD.SERVER; break;
            default: return false;
        }


        // new ASSession和AS的session
        AS as = new AS();
        ASDesc desc = new ASDesc();
        desc.reset();
        ASSession ss = null;
        PreBackupDetailInfoFile fileOld = null;
        PreBackupDetailInfoFile fileNew = null;

        try
        {
            // 初始化AS
            if(!as.initialize(desc))
                throw new Exception("ImageLoaderForUnpackedFile::Initialize(): as.initialize() fail");

            PFSDesc pfsDesc = m_PFS.getDesc();

            ASSessionDesc assdesc = new ASSessionDesc();
            assdesc.reset();
            assdesc.strRootPath             = pfsDesc.strRootPath;
            assdesc.strCachePath            = pfsDesc.strCachePath;
            assdesc.serveraddr.m_ip         = pfsDesc.serveraddr.ip;
            assdesc.serveraddr.m_port       = pfsDesc.serveraddr.port;

            // No default is needed because the first switch already limited eMethod to these four
            // values.
            switch(eMethod)
            {
                case LOCAL:  assdesc.method = ASSessionDesc.METHOD.LOCAL;  break;
                case CLOUD:  assdesc.method = ASSessionDesc.METHOD.CLOUD;  break;
                case SERVER: assdesc.method = ASSessionDesc.METHOD.SERVER; break;
                case PC:     assdesc.method = ASSessionDesc.METHOD.PC;     break;
            }

            ss = as.createSession(assdesc);

            if(ss == null)
                throw new Exception("ImageLoaderForUnpackedFile::Initialize(): as.createSession() fail");
            if(!ss.begin())
                throw new Exception("ImageLoaderForUnpackedFile::Initialize(): ass.begin() fail");

            // Scratch buffer handed to GetLastPreBackupDetailInfoFile for reading the detail file.
            byte[] arrBuffer = new byte[1638400];
            fileOld = Helper.GetLastPreBackupDetailInfoFile(m_PFS,ss,strMachineName,arrBuffer,m_Crypter,true,null);

        }
        catch(Exception e)
        {
            // Ends the session without committing only if it was begun, then releases the session
            // before the AS, the reverse of the order they were created in.
            Lg.e(e);
            if(ss != null)
            {
                if(ss.isBegin())
                    ss.end(false);
                as.releaseSession(ss);
            }

            as.release();

            return false;
        }

        ////////////////////////////////////////////////////////////////////////////////////////////
        // 重建一个新的PreBackupDetailInfoFile

        fileNew = new PreBackupDetailInfoFile();
        if(fileOld != null)
        {
            // 只保留图片列表
            fileOld.listMusic = null;
            fileOld.listVideo = null;
            fileOld.listApp   = null;

            PreBackupDetailInfoFile.IndexMappingResult imr = new PreBackupDetailInfoFile.IndexMappingResult();

            // Fills fileNew and imr; imr.arrPicture[i] is the write-info index for
            // fileNew.listPicture entry i.
            Helper.FliterPackedFile(m_PFS,strMachineName,fileOld,fileNew,imr);

            if(!fileNew.listPicture.isEmpty())
            {
                // 拷贝索引映射结果
                m_arrMappingResult = new int[fileNew.listPicture.size()];
                // Only as many entries as there are pictures are copied, e.g. 3 pictures copy
                // arrPicture[0..2] and ignore any further entries.
                System.arraycopy(imr.arrPicture, 0, m_arrMappingResult, 0, fileNew.listPicture.size());
            }
        }


        // 赋值并设置初始化标志
        m_AS                = as;
        m_ASSession         = ss;
        m_listDetailInfo    = fileNew.listPicture;
        m_bInitialized      = true;

        return true;
    }

    /**
     * Closes the file of every stream still cached, ends the session without committing, then
     * releases the session and the AS. Returns false only when not initialized.
     */
    public synchronized boolean Release() {
        if(!m_bInitialized)
            return false;

        // 释放打开文件
        if(!m_mapOpenFile.isEmpty())
        {
            Set<Map.Entry<Integer,ImageStreamForUnpackedFile>> set = m_mapOpenFile.entrySet();
            Iterator<Map.Entry<Integer,ImageStreamForUnpackedFile>> it = set.iterator();
            Map.Entry<Integer,ImageStreamForUnpackedFile> tmp = null;
            while(it.hasNext())
            {
                tmp = it.next();
                ImageStreamForUnpackedFile stream = tmp.getValue();
                // Only an initialized stream still owns an open file that needs closing.
                if(stream.IsInitialized())
                {
                    m_ASSession.close(stream.GetFile());
                    stream.Release();
                }
            }
        }

        m_mapOpenFile.clear();


        // A failed end is only logged; the session and AS are still released and Release returns
        // true.
        if(!m_ASSession.end(false))
            Lg.e("ImageLoaderForUnpackedFile::Release(): PFS session end fail! perhaps occur null-pointer exception.");

        m_AS.releaseSession(m_ASSession);
        m_AS.release();

        m_bInitialized = false;

        return true;
    }

    public boolean IsInitialized() {
        return m_bInitialized;
    }

    @Override
    public int getImageCount() {
        if(!m_bInitialized)
            return 0;

        return m_listDetailInfo.size();
    }

    @Override
    public ImageDesc getImageDesc(int index) {
        // The name is the remote path, and the location reads "Latitude:x Longitude:y" with "null"
        // for a missing coordinate. The file size is narrowed to int.
        if(!m_bInitialized || index >= m_listDetailInfo.size())
            return null;

        PictureDetailInfo detailInfo = m_listDetailInfo.get(index);

        ImageDesc imageDesc = new ImageDesc();
        imageDesc.strName   = detailInfo.strRemotePathFileName;
        imageDesc.strLocation = String.format("Latitude:%s Longitude:%s",
                detailInfo.strGPSLatitude  == null ? "null" : detailInfo.strGPSLatitude ,
                detailInfo.strGPSLongitude == null ? "null" : detailInfo.strGPSLongitude) ;
        imageDesc.lTime     = detailInfo.lTime;
        imageDesc.nSize     = (int)detailInfo.lFileSize;
        imageDesc.nWidth    = detailInfo.nWidth;
        imageDesc.nHeight   = detailInfo.nHeight;

        return imageDesc;
    }



    /**
     * Returns null when not initialized, the index is out of range, or the stream description is
     * missing or fails check(). The name comes from the PFS write info rather than the detail
     * record.
     */
    @Override
    public synchronized ImageDesc getDescByImageStream(int nIndex, ImageStreamDesc imageStreamDesc)
    {
        ImageDesc imgDesc = new ImageDesc();

        if(!m_bInitialized)
            imgDesc = null;
        else if(nIndex < 0 || nIndex >= m_listDetailInfo.size() || imageStreamDesc == null || !imageStreamDesc.check() )
            imgDesc = null;
        else
        {
            PictureDetailInfo detailInfo = m_listDetailInfo.get(nIndex);

            imgDesc.strName         = m_PFS.getWriteInfo(m_arrMappingResult[nIndex]).strFileName;
            imgDesc.nHeight         = detailInfo.nHeight;
            imgDesc.nWidth          = detailInfo.nWidth;
        }

        return imgDesc;
    }

    @Override
    public synchronized ImageStream createImageStream(int nIndex, ImageStreamDesc desc) {
        ImageStreamForUnpackedFile  stream = null;
        // 预处理(参数检查)
        if(!m_bInitialized || nIndex < 0 || nIndex >= m_listDetailInfo.size() || desc == null || !desc.check() )
            return null;

        PictureDetailInfo infoDetail = m_listDetailInfo.get(nIndex);
        // Share-storage pictures are not read through this loader; the assertion fires and null is
        // returned.
        if(infoDetail.bShareStorage)
        {
            // 此分支不应被执行到
            Assert.AST(false);
        }
        else
        {
            PFSFileWriteInfo infoPFSWrite = m_PFS.getWriteInfo(m_arrMappingResult[nIndex]);

            // 打开文件
            ASFileDesc fileDescSrc = new ASFileDesc();
            // The data file is named by the write info's data-file index, and it is opened
            // read-only.
            fileDescSrc.strFileName  = m_PFS.getDataFileName(infoPFSWrite.nDataFileIndex);
            fileDescSrc.fr.bRead    = true;
            fileDescSrc.fr.bWrite   = false;

            // The file is opened before the cache lookup, so a cache hit has to close this extra
            // handle.
            ASFile file = m_ASSession.open(fileDescSrc);

            // 查找已打开的数据流
            Integer key = m_arrMappingResult[nIndex];
            if(file != null)
            {
                stream = m_mapOpenFile.get(key);
                if(stream != null)
                    m_ASSession.close(file);
                // 没有找到则尝试创建
                if(stream == null)
                {
                    // 设置文件读取位置
                    file.seek(infoPFSWrite.lLocation + PFS.getFileChunkHeadSize(), ASFile.SEEK_TYPE.BEGIN);

                    // 创建数据流
                    stream = new ImageStreamForUnpackedFile();
                    // The stream is limited to lSize bytes, and passing false makes it decrypt
                    // with the shared crypter.
                    if(!stream.Initialize(file, m_Crypter, infoPFSWrite.lSize, false))
                        stream = null;
                    else
                    {
                        m_mapOpenFile.put(key,stream);
                        // The write index set here is the key releaseImageStream uses to find the
                        // cache entry.
                        stream.SetPFSWriteIndex(m_arrMappingResult[nIndex]);
                        stream.setWidth(infoDetail.nWidth);
                        stream.setHeight(infoDetail.nHeight);
                    }
                }
            }
        }

        return stream;
    }

    @Override
    public synchronized boolean releaseImageStream(ImageStream stream) {
        // 预处理(参数检查)
        boolean bReturn = false;
        if(!m_bInitialized)
            return false;

        ImageStreamForUnpackedFile streamUnpacked = (ImageStreamForUnpackedFile)stream;
        Integer key = streamUnpacked.GetPFSWriteIndex();
        ImageStreamForUnpackedFile streamTmp = m_mapOpenFile.get(key);
        if(streamTmp == null || !streamTmp.equals(streamUnpacked))
            return false;

        m_mapOpenFile.remove(key);
        // Removal from the cache happens first, so the entry is gone even if the stream was no
        // longer initialized.
        if(streamUnpacked.IsInitialized())
        {
            m_ASSession.close(streamUnpacked.GetFile());
            streamUnpacked.Release();
        }

        bReturn = true;

        return bReturn;
    }

    @Override
    public TransferTaskCommon.TransferFileInfo getTransferFileInfo(int nIndex,ImageStreamDesc desc)
    {
        // 获取备份的详细文件信息
        PictureDetailInfo infoBak = m_listDetailInfo.get(nIndex);
        TransferTaskCommon.TransferFileInfo transferFileInfo = new TransferTaskCommon.TransferFileInfo();

        transferFileInfo.type_file = TransferTaskCommon.TYPE_FILE.IMAGE;

        if(infoBak.bShareStorage)
        {
            transferFileInfo.strRootPath    = PathTransformer.GetShareStoragePath(Common.BAK_TYPE.PICTURE);
            transferFileInfo.strFileName    = PathTransformer.GetShareStorageFileName(Common.BAK_TYPE.PICTURE,null,infoBak.md5.toString(),0);
            transferFileInfo.lOffset        = 0;
            transferFileInfo.lSize          = infoBak.lFileSize;
            transferFileInfo.md5            = infoBak.md5;
        }
        else
        {
            PFSFileWriteInfo info = m_PFS.getWriteInfo(m_arrMappingResult[nIndex]);
            if(info == null)
                transferFileInfo = null;
            else {
                ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
                transferFileInfo.strRootPath = sd.getRootPath(sd.getBRMethod());
                transferFileInfo.strFileName = m_PFS.getDataFileName(info.nDataFileIndex);
                transferFileInfo.lOffset = info.lLocation + PFS.getFileChunkHeadSize();
                transferFileInfo.lSize = info.lSize;
                transferFileInfo.md5 = info.md5;
                transferFileInfo.btCrypt = Util.GetCrypterKey(sd.getBRMethod());
            }
        }

        return transferFileInfo;
    }
}
