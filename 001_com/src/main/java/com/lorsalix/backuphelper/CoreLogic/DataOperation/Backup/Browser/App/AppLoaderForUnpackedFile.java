/*
 * Lists the backed-up apps whose files still sit unpacked in a PFS, and serves their descriptions,
 * icon streams and transfer details. Initialize opens an AS session and loads the last
 * PreBackupDetailInfoFile for the machine. It then walks the PFS write records and, for each
 * matched app, records the write index of its APK, icon and data file, moving the app's entry into
 * m_listDetailInfo. Cloud backups also add entries kept in share storage. All getters index into
 * m_listDetailInfo, and icon streams read through the session that Initialize leaves open until
 * Release.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.App;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileWriteInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.AppDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.BaseDetailInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.BackupDetailHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.PreBackupDetailInfoFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.UserBakMgr;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDataDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppIconDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.Loader.AppLoader;
import com.lorsalix.backuphelper.Midware.AppBrowser.Stream.AppIconStream;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class AppLoaderForUnpackedFile extends AppLoader
{
    /**
     * Gate for every other call: Initialize refuses to run when set, Release refuses when clear,
     * and the getters return 0 or null while clear.
     */
    private boolean                                         m_bInitialized      = false;
    private PFS                                             m_PFS               = null;
    /**
     * Assigned only at the end of a successful Initialize, together with m_ASSession; Release
     * frees both.
     */
    private AS                                              m_AS;
    /**
     * Begun in Initialize and left open, because createAppIconStream opens the PFS data files
     * through it.
     */
    private ASSession                                       m_ASSession         = null;

    /**
     * Used both to read the pre-backup detail file and to decrypt each icon stream.
     */
    private BakRC4Crypter                                   m_Crypter           = null;

    /**
     * One stream per write index, so asking twice for the same icon returns the same cached
     * instance.
     */
    private TreeMapEx<Integer, AppIconStreamForUnpackedFile> m_mapOpenFile      = null;                 //已打开的图标流，Key为PFS写信息的索引

    /**
     * Position in this list is the nIndex that every getter and transfer method takes.
     */
    private ArrayListEx<AppDetailInfo>                      m_listDetailInfo    = new ArrayListEx<>();  //应用程序详细信息

    // Key是应用程序的包名
    private TreeMapEx<String, Integer>                      m_mapApkPFSWriteInfo;                       //Apk所在PFS Write Info的Index
    /**
     * Values are indexes for m_PFS.getWriteInfo(), keyed by package name like the APK map above.
     */
    private TreeMapEx<String, Integer>                      m_mapIconPFSWriteInfo;                      //Apk的图标信息所在PFS Write Info的Index
    private TreeMapEx<String, Integer>                      m_mapDataPFSWriteInfo;                      //Apk的数据所在PFS Write Info的Index


    /**
     * The maps are created here so they exist before Initialize; the detail list is created by its
     * field initializer.
     */
    public AppLoaderForUnpackedFile()
    {
        m_mapApkPFSWriteInfo    = new TreeMapEx<>();
        m_mapIconPFSWriteInfo   = new TreeMapEx<>();
        m_mapDataPFSWriteInfo   = new TreeMapEx<>();

        m_mapOpenFile           = new TreeMapEx<>();
    }

    /**
     *
     * @param pfs 应用程序备份内容所在的包文件系统
     * @param userBakMgr 所在的备份管理器
     * @param strMachineName 机器名称
     * @param crypter 加密器
     * @return 初始化成功返回true
     */
    public synchronized boolean Initialize(PFS pfs, UserBakMgr userBakMgr, String strMachineName, BakRC4Crypter crypter )
    {
        // A second call leaves the current state alone, so callers must call Release before
        // initializing again.
        if (m_bInitialized)                                                                 return false;

        // Stored before the session exists because GetLastPreBackupDetailInfoFile below reads
        // m_PFS and m_Crypter.
        m_PFS                           = pfs;
        m_Crypter                       = crypter;

        // Any PFS method outside the four cases returns false here, before any storage object is
        // created.
        Common.BAK_METHOD               eMethod             = Common.BAK_METHOD.INVALID;

        //确定备份方式
        switch (pfs.getDesc().method){
            case LOCAL: eMethod = Common.BAK_METHOD.LOCAL;  break;
            case CLOUD: eMethod = Common.BAK_METHOD.CLOUD; break;
            case PC   : eMethod = Common.BAK_METHOD.PC;     break;
            case SERVER:eMethod = Common.BAK_METHOD.SERVER; break;
            default   : return false;
        }

        // Held in locals until every step succeeds; each failure path below releases what it made,
        // in reverse order.
        AS                              as                  = new AS();
        ASSession                       ass                 = null;
        PreBackupDetailInfoFile         fileOld;

        {
            ASDesc d    = new ASDesc();
            d.reset();
            //创建 AbstractStorage
            try{
                if(as.initialize(d) == false)                                                                                           throw new Exception("AppLoaderForUnpackedFile::Initialize(): as.initialize() fail");
            }catch (Exception e){
                Lg.e(e);
                // The AS failed to initialize, so only it needs releasing.
                as.release();
                return false;
            }
        }

        //创建 ASSession 打开 PreBackupDetailInfoFile
        try{
            // The session copies the root path, cache path and server address from the PFS
            // descriptor.
            PFSDesc     pfsdesc     = m_PFS.getDesc();
            ASSessionDesc assdesc   = new ASSessionDesc();
            assdesc.reset();
            assdesc.strRootPath     = pfsdesc.strRootPath;
            assdesc.strCachePath    = pfsdesc.strCachePath;
            assdesc.serveraddr.m_ip = pfsdesc.serveraddr.ip;
            assdesc.serveraddr.m_port=pfsdesc.serveraddr.port;
            // The default branch is never taken: eMethod can only be one of these four once the
            // first switch has passed.
            switch (eMethod){
                case LOCAL  : assdesc.method = ASSessionDesc.METHOD.LOCAL;  break;
                case CLOUD  : assdesc.method = ASSessionDesc.METHOD.CLOUD;  break;
                case SERVER : assdesc.method = ASSessionDesc.METHOD.SERVER; break;
                case PC     : assdesc.method = ASSessionDesc.METHOD.PC;     break;
                default     : break;
            }

            ass = as.createSession(assdesc);
            if(ass == null)                                                                                             throw new Exception("AppLoaderForUnpackedFile::Initialize(): as.createSession() fail");

            // The session must be begun before files can be opened through it, and it is ended
            // only on failure or in Release.
            if(ass.begin() == false)                                                                                    throw new Exception("AppLoaderForUnpackedFile::Initialize(): ass.begin() fail");

            // Scratch buffer handed to the helper for reading the detail file.
            byte[]  buffer  = new byte[1600*1024];

            fileOld         = Helper.GetLastPreBackupDetailInfoFile( m_PFS,
                                                                     ass,
                                                                     strMachineName,
                                                                     buffer,
                                                                     m_Crypter,
                                                                     false,
                                                                     null );
        }catch (Exception e){
            Lg.e(e);
            // Cleanup order: end the session if it was begun, release the session, then release
            // the AS.
            if(ass != null){
                if(ass.isBegin()){
                    ass.end(false);
                }
                as.releaseSession(ass);
            }
            as.release();
            return false;
        }

        // 重建应用程序列表
        m_listDetailInfo.clear();

        // When no detail file is returned, the list stays empty but Initialize still succeeds.
        if (fileOld != null)
        {
            if (fileOld.listApp != null)
            {
                // 按包名排序，供二分查找使用
                Collections.sort(fileOld.listApp, AppDetailInfo.s_CmpByPkgName);
            }


            // 应用程序备份路径转换器
            PathTransformer pt = new PathTransformer(strMachineName);
            // Builds the APP backup folder path for this machine, which every app-related file
            // name starts with.
            pt.SetType(Common.BAK_TYPE.APP);

            //获得应用程序备份文件夹的路径（去掉文件夹标志）
            String  strAppPath  = pt.GetStructuredPath(null);
            // Drops the trailing Common.FOLDER_FLAG_LENGTH characters so the path can serve as a
            // plain startsWith prefix.
            strAppPath          = strAppPath.substring(0, strAppPath.length() - Common.FOLDER_FLAG_LENGTH);

            //应用程序信息查找需要的仅包含包名的信息
            AppDetailInfo       infoFinder  = new AppDetailInfo();

            // 遍历PFS写信息，记录各应用程序apk、图标、数据所在的索引
            Label_TravelAllPFSWriteInfo:
            {
                // Runs from the newest record down to 0; for example, a count of 5 visits indexes
                // 4, 3, 2, 1, 0.
                int nIndex;
                for (nIndex = pfs.getWriteCount() - 1; nIndex >= 0; nIndex--)
                {
                    //PFS写信息数组中的每一个元素
                    PFSFileWriteInfo  info  = pfs.getWriteInfo(nIndex);

                    // 只处理尚未打包的文件
                    if (info.nPackIndex >= 0)                                                                       continue;

                    //非应用程序相关
                    if (info.strFileName.startsWith(strAppPath) == false)                                           continue;

                    // The type comes from the extension alone: a name ending in .gz is data, .png
                    // is an icon, and anything else is treated as an APK.
                    int     nFileType       = 0; //1 数据文件 2 图标 3 APK文件
                    if (info.strFileName.endsWith(".gz"))
                    {
                        nFileType = 1;
                        // 获取备份数据路径文件名中的包名
                        infoFinder.strPackageName = PathTransformer.GetAppPackageNameFormDataPathFileName(info.strFileName);
                    }
                    else if (info.strFileName.endsWith(".png"))
                    {
                        nFileType = 2;
                        // 获取图标路径文件名中的包名
                        infoFinder.strPackageName = PathTransformer.GetAppPackageNameFormIconPathFileName(info.strFileName);
                    }
                    else
                    {
                        // 否则认为是安装的apk文件
                        nFileType = 3;
                        infoFinder.strPackageName = AppCommon.GetPackageNameFromMixString(info.strFileName);
                    }

                    //查找文件相关的应用程序
                    int     nIndexFileRelated   =   Collections.binarySearch(fileOld.listApp, infoFinder, AppDetailInfo.s_CmpByPkgName);

                    //未找到该包名相关的应用程序信息
                    if (nIndexFileRelated < 0)                                                                      continue;

                    // 按文件类型记录索引
                    switch(nFileType)
                    {
                        // 此处若备份数据已存在，直接会覆盖之前的kv对
                        case 1: m_mapDataPFSWriteInfo.put(infoFinder.strPackageName, nIndex); break;
                        // Because the loop counts down, a later put for the same package stores a
                        // lower index. The map therefore ends with the lowest matching record seen
                        // while the app was still in fileOld.listApp.
                        case 2: m_mapIconPFSWriteInfo.put(infoFinder.strPackageName, nIndex); break;
                        // apk文件对应的应用程序移入自身的列表
                        case 3: m_mapApkPFSWriteInfo.put(infoFinder.strPackageName, nIndex);
                            // Moving the entry out means older records for this package no longer
                            // match the binary search and are skipped. What remains in
                            // fileOld.listApp has no unpacked APK and is only considered by the
                            // cloud step below.
                            m_listDetailInfo.add(fileOld.listApp.remove(nIndexFileRelated));
                            break;
                        default:break;
                    }
                }
            }

            // 云备份时，加入存放于共享仓库中的应用程序
            if(pfs.getDesc().method == PFSDesc.METHOD.CLOUD){
                int nPFSPackCount = pfs.getPackCount();
                if(nPFSPackCount > 0){

                    BackupDetailHistoryFile.BackupDetailInfo backupDetailInfo = null;

                    //该机器存在备份历史时合并备份详细信息
                    if(userBakMgr.GetBackupSimpleHistoryFile().GetMachineBackupCount(strMachineName) != 0){
                        //合并备份文件信息
                        backupDetailInfo = userBakMgr.GetBackupDetailHistoryFileMgr().CombineFileInfo(pfs, userBakMgr, strMachineName, nPFSPackCount - 1, null);

                        //合并失败
                        if(backupDetailInfo == null){
                            // A failed merge aborts the whole Initialize, freeing the session and
                            // AS just as the earlier failure path does.
                            ass.end(false);
                            as.releaseSession(ass);
                            as.release();
                            return false;
                        }
                    }

                    boolean bFilter = false;

                    // 已有的应用程序信息用于过滤
                    if(backupDetailInfo != null && backupDetailInfo.listApp != null){
                        bFilter = true;

                        //按MD5与文件名的方式进行排序
                        Collections.sort(backupDetailInfo.listApp, BaseDetailInfo.s_CmpByMD5AndFileName);
                    }

                    // Walks only the leftover entries, so apps already moved into m_listDetailInfo
                    // are never added twice.
                    for(int i = fileOld.listApp.size()-1; i >= 0; i--){
                        AppDetailInfo   temp    = fileOld.listApp.get(i);

                        //不在共享仓库中
                        if(temp.bShareStorage == false)                                                                     continue;

                        // 已存在于合并后的备份详细信息中
                        if(bFilter && Collections.binarySearch(backupDetailInfo.listApp, temp, BaseDetailInfo.s_CmpByMD5AndFileName) >= 0)  continue;
                        //共享仓库中可能存在应用程序数据
                        if(Helper.ExistShareStorage(PathTransformer.GetShareStoragePathFileName(Common.BAK_TYPE.APP, temp.strPackageName, temp.md5.toString(), temp.nVersionCode)) != Common.THREE_STATE_BOOL.FALSE)
                            m_listDetailInfo.add(temp);
                    }
                }
            }
        }

        // 设置AbstractStorage及AbstractStorage会话
        m_AS                            = as;
        // Ownership passes to the fields here; from now on only Release frees them.
        m_ASSession                     = ass;

        m_bInitialized                  = true;

        return true;
    }

    public synchronized boolean Release()
    {
        if(!m_bInitialized)                     return false;

        // 释放所有已打开的图标流
        if(!m_mapOpenFile.isEmpty()){
            Set<Map.Entry<Integer, AppIconStreamForUnpackedFile>> set = m_mapOpenFile.entrySet();
            // Releases each cached stream that is still initialized, then clears the map after the
            // loop so the map is not changed while it is being iterated.
            for (Map.Entry<Integer, AppIconStreamForUnpackedFile> temp : set){
                AppIconStreamForUnpackedFile stream = temp.getValue();

                if(stream.IsInitialized())      stream.Release();
            }
        }

        m_mapOpenFile.clear();

        //关闭ASSession
        if(m_ASSession.end(false) == false){
            // A failed end is only logged; the session and AS are still released and the loader is
            // still marked uninitialized.
            Lg.e("AppLoaderForUnpackedFile::Release(): PFS session end fail! perhaps occur null-pointer exception.");
        }

        m_AS.releaseSession(m_ASSession);
        m_AS.release();

        m_bInitialized = false;

        return true;
    }

    public boolean IsInitialized()          { return m_bInitialized; }

    @Override
    public int getAppCount()
    {
        // Returns 0 before Initialize rather than the size of a list that was never filled.
        if(!m_bInitialized)             return 0;
        return m_listDetailInfo.size();
    }

    /**
     * Does nothing: the list is built only by Initialize.
     */
    @Override
    public void setAppDescList(ArrayListEx<AppDesc> listDesc)
    {

    }

    @Override
    public AppDesc getAppDesc(int nIndex){
        if(!m_bInitialized)                                             return null;

        if(nIndex >= m_listDetailInfo.size())                           return null;

        AppDetailInfo   info    = m_listDetailInfo.get(nIndex);
        AppDesc         desc    = new AppDesc();
        // The icon part is filled only when icon info exists, and strName is always null.
        if(info.iconInfo != null)
        {
            desc.iconDesc               = new  AppIconDesc();
            desc.iconDesc.strName       = null;
            desc.iconDesc.lSize         = info.iconInfo.lFileSize;
            desc.iconDesc.nHeight       = info.iconInfo.nHeight;
            desc.iconDesc.nWidth        = info.iconInfo.nWidth;
        }

        desc.strAppName                 = info.strAppName;
        desc.strPackageName             = info.strPackageName;
        desc.strVersion                 = info.strVersion;
        desc.nVersionCode               = info.nVersionCode;
        // lSize is the APK's own size; the data file size goes into appDataDesc.
        desc.lSize                      = info.lFileSize;

        //App数据部分
        if(info.dataInfo != null){
            desc.appDataDesc            = new AppDataDesc();
            desc.appDataDesc.lFileSize  = info.dataInfo.lFileSize;
            desc.appDataDesc.strRemotePathFileName  =   info.dataInfo.strRemotePathFileName;
            desc.appDataDesc.md5        = info.dataInfo.md5;
        }

        return desc;
    }

    @Override
    public AppDataDesc getAppDataDesc(int nIndex)
    {
        AppDataDesc     desc    = null;
        if(!m_bInitialized)                                             return null;
        if(nIndex >= m_listDetailInfo.size())                           return null;

        AppDetailInfo   info        = m_listDetailInfo.get(nIndex);
        // Returns null both when the index is out of range and when the app has no data file.
        if(info.dataInfo == null)                                       return null;
        desc                        = new AppDataDesc();
        desc.lFileSize              = info.dataInfo.lFileSize;
        desc.strRemotePathFileName  = info.dataInfo.strRemotePathFileName;
        desc.md5                    = info.dataInfo.md5;

        return desc;
    }

    @Override
    public AppIconDesc getAppIconDesc(int nIndex)
    {
        AppIconDesc     desc    = null;
        if(!m_bInitialized)                                             return null;
        if(nIndex >= m_listDetailInfo.size())                           return null;

        AppDetailInfo info      = m_listDetailInfo.get(nIndex);
        // Returns null when the app has no icon info; the name is never filled.
        if(info.iconInfo == null)                                       return null;
        desc                    = new AppIconDesc();
        desc.strName            = null;
        desc.lSize              = info.iconInfo.lFileSize;
        desc.nHeight            = info.iconInfo.nHeight;
        desc.nWidth             = info.iconInfo.nWidth;
        return desc;
    }

    @Override
    public synchronized AppIconStream createAppIconStream(int nIndex)
    {
        AppIconStreamForUnpackedFile    stm         = null;
        if(!m_bInitialized)                                                 return null;
        if(nIndex < 0 || nIndex >= m_listDetailInfo.size())                 return null;

        AppDetailInfo                   infoDetail  = m_listDetailInfo.get(nIndex);
        // An icon with zero width or height, or an app without a package name, gets no stream.
        if( infoDetail.iconInfo         == null ||
            infoDetail.iconInfo.nWidth  == 0    ||
            infoDetail.iconInfo.nHeight == 0    ||
            AlgoString.isEmpty(infoDetail.strPackageName))                  return null;

        // 图标不应存放于共享仓库
        if(infoDetail.iconInfo.bShareStorage){
            // Share-storage icons produce no stream: stm stays null, and that is what is returned
            // once the assertion call comes back.
            Assert.AST(false);
        }
        else{
            // No icon record for this package means the method returns null.
            Integer     key     = m_mapIconPFSWriteInfo.get(infoDetail.strPackageName);
            if(key != null){
                PFSFileWriteInfo infoPFSWrite   = m_PFS.getWriteInfo(key);
                ASFileDesc   fileDescSrc     = new ASFileDesc();
                // Opens the PFS data file that holds the icon's chunk, read-only.
                fileDescSrc.strFileName      = m_PFS.getDataFileName(infoPFSWrite.nDataFileIndex);
                fileDescSrc.fr.bRead         = true;
                fileDescSrc.fr.bWrite        = false;

                ASFile  file                 = m_ASSession.open(fileDescSrc);
                if(file == null)                                            return null;

                stm                         = m_mapOpenFile.get(key);
                // When a stream is already cached for this record, the newly opened handle is
                // closed and the cached stream is returned instead.
                if(stm != null)                                             m_ASSession.close(file);
                if(stm == null){
                    // Moves to the start of the payload, skipping the chunk header; for example,
                    // an lLocation of 4096 and a header size H gives 4096 + H.
                    file.seek(infoPFSWrite.lLocation + PFS.getFileChunkHeadSize(), ASFile.SEEK_TYPE.BEGIN);

                    //新建
                    stm                     = new AppIconStreamForUnpackedFile();
                    // The stream reads lSize bytes through the crypter. If it fails to initialize,
                    // nothing is cached and null is returned.
                    if(stm.Initialize(file, m_Crypter, infoPFSWrite.lSize, false)){
                        m_mapOpenFile.put(key, stm);
                        // The write index is stored on the stream so that releaseAppIconStream can
                        // find its map entry again.
                        stm.SetPFSWriteIndex(key);
                        stm.setWidth(infoDetail.iconInfo.nWidth);
                        stm.setHeight(infoDetail.iconInfo.nHeight);
                    }
                    else
                        stm                 = null;
                }
            }
        }

        return stm;
    }

    @Override
    public synchronized  boolean releaseAppIconStream(AppIconStream stm){
        if(!m_bInitialized)                                                 return false;

        // The stream must be one this loader created, because it is cast and its stored write
        // index is used as the map key.
        AppIconStreamForUnpackedFile    stream  = (AppIconStreamForUnpackedFile)stm;
        AppIconStreamForUnpackedFile    streamTemp   = null;
        Integer key                             = stream.GetPFSWriteIndex();

        streamTemp                              = m_mapOpenFile.get(key);

        // Only the exact instance cached under that key is released; any other stream returns
        // false and leaves the map unchanged.
        if(streamTemp == null || !streamTemp.equals(stream))
            return false;

        m_mapOpenFile.remove(key);
        if(stream.IsInitialized())      stream.Release();

        return true;
    }

    /**
     * 获取应用程序apk文件的传输信息
     * @param nIndex 应用程序Index
     * @return 传输信息，失败返回null
     */
    @Override
    public TransferTaskCommon.TransferFileInfo getTransferAppFileInfo(int nIndex)
    {
        AppDetailInfo   info    = m_listDetailInfo.get(nIndex);
        if(info == null ||
            AlgoString.isEmpty(info.strPackageName)){
            return null;
        }

        TransferTaskCommon.TransferFileInfo     infoTransfer                = new TransferTaskCommon.TransferFileInfo();

        // apk存放于共享仓库
        if(info.bShareStorage){
            infoTransfer.type_file      = TransferTaskCommon.TYPE_FILE.APP;
            infoTransfer.strRootPath    = PathTransformer.GetShareStoragePath(Common.BAK_TYPE.APP);
            infoTransfer.strFileName    = PathTransformer.GetShareStorageFileName(Common.BAK_TYPE.APP, info.strPackageName, info.md5.toString(), info.nVersionCode);
            infoTransfer.lSize          = info.lFileSize;
            infoTransfer.md5            = info.md5;
        }
        else{
            infoTransfer.type_file      = TransferTaskCommon.TYPE_FILE.APP;

            // 根据包名找到apk文件的PFS写信息
            PFSFileWriteInfo    writeInfo   = m_PFS.getWriteInfo(m_mapApkPFSWriteInfo.get(info.strPackageName));
            if(writeInfo == null){
                return null;
            }

            // The root path and crypter key both depend on the share driver's current BR method.
            ShareDriver sd      = AppMain.GetApplication().getLCC().GetShareDv();
            infoTransfer.strRootPath    = sd.getRootPath(sd.getBRMethod());
            infoTransfer.strFileName    = m_PFS.getDataFileName(writeInfo.nDataFileIndex);
            // The offset skips the chunk header inside the PFS data file, as in
            // createAppIconStream, and the size covers the payload only.
            infoTransfer.lOffset  = writeInfo.lLocation + PFS.getFileChunkHeadSize();
            infoTransfer.lSize          = writeInfo.lSize;
            infoTransfer.md5            = writeInfo.md5;
            infoTransfer.btCrypt        = Util.GetCrypterKey(sd.getBRMethod());
        }

        return infoTransfer;
    }

    /**
     * 获取应用程序数据文件的传输信息
     * @param nIndex 应用程序Index
     * @return 传输信息，失败返回null
     */
    @Override
    public TransferTaskCommon.TransferFileInfo getTransferDataFileInfo(int nIndex){

        TransferTaskCommon.TransferFileInfo         infoTransfer = null;

        AppDetailInfo   info    = m_listDetailInfo.get(nIndex);
        if(info == null ||
           AlgoString.isEmpty(info.strPackageName)){
            return infoTransfer;
        }

        // No recorded data file for this package yields null.
        Integer         keyData = m_mapDataPFSWriteInfo.get(info.strPackageName);  //数据所在PFS写信息的索引
        if(keyData == null){
            return infoTransfer;
        }

        // 根据包名找到数据文件的PFS写信息
        PFSFileWriteInfo    writeInfo   = m_PFS.getWriteInfo(keyData.intValue());
        if(writeInfo == null){
            return null;
        }

        infoTransfer                = new TransferTaskCommon.TransferFileInfo();
        ShareDriver sd              = AppMain.GetApplication().getLCC().GetShareDv();
        infoTransfer.strRootPath    = sd.getRootPath(sd.getBRMethod());
        infoTransfer.strFileName    = m_PFS.getDataFileName(writeInfo.nDataFileIndex);
        // Same layout as the APK case: the data file name, an offset past the chunk header, and
        // the payload size and MD5 from the write record.
        infoTransfer.lOffset      = writeInfo.lLocation + PFS.getFileChunkHeadSize();
        infoTransfer.lSize          = writeInfo.lSize;
        infoTransfer.type_file      = TransferTaskCommon.TYPE_FILE.APPDATA;
        infoTransfer.md5            = writeInfo.md5;
        infoTransfer.btCrypt        = Util.GetCrypterKey(sd.getBRMethod());

        return infoTransfer;
    }

    /**
     * 获取应用程序图标文件的传输信息
     * @param nIndex 应用程序Index
     * @return 传输信息，失败返回null
     */
    @Override
    public TransferTaskCommon.TransferFileInfo getTransferIconFileInfo(int nIndex)
    {
        TransferTaskCommon.TransferFileInfo         infoTransfer = null;

        AppDetailInfo   info    = m_listDetailInfo.get(nIndex);
        if(info == null ||
                AlgoString.isEmpty(info.strPackageName)){
            return infoTransfer;
        }

        // No recorded icon for this package yields null.
        Integer         keyIcon = m_mapIconPFSWriteInfo.get(info.strPackageName);  //图标所在PFS写信息的索引
        if(keyIcon == null){
            return infoTransfer;
        }

        // 根据索引找到图标文件的PFS写信息
        PFSFileWriteInfo    writeInfo   = m_PFS.getWriteInfo(keyIcon.intValue());
        if(writeInfo == null){
            return null;
        }

        infoTransfer                = new TransferTaskCommon.TransferFileInfo();
        ShareDriver sd              = AppMain.GetApplication().getLCC().GetShareDv();
        infoTransfer.strRootPath    = sd.getRootPath(sd.getBRMethod());
        // Addressed like the data file: the PFS data file holding the chunk, an offset past its
        // header, and the key for the current BR method.
        infoTransfer.strFileName    = m_PFS.getDataFileName(writeInfo.nDataFileIndex);
        infoTransfer.lOffset      = writeInfo.lLocation + PFS.getFileChunkHeadSize();
        infoTransfer.lSize          = writeInfo.lSize;
        infoTransfer.type_file      = TransferTaskCommon.TYPE_FILE.APPDATA;
        infoTransfer.md5            = writeInfo.md5;
        infoTransfer.btCrypt        = Util.GetCrypterKey(sd.getBRMethod());

        return infoTransfer;
    }

}
