/*
 * Fetches one backed-up file out of a PFS store onto a local path, either as the newest loose copy
 * kept in the data files or as the copy held in a numbered snapshot pack.
 * DownloadFromUnpackedFiles opens its own AS session configured from the PFS descriptor, looks up
 * the newest write record and streams that byte range through Helper.DownloadFromData.
 * DownloadFromSnapshot instead opens a PFS session on the chosen pack and calls
 * Helper.DownloadFileFromPFS, bracketing the work with a LogicControlCenter callback registered
 * under BROWSER_EXPORT_FILE_DOWNLOAD. Both report only success or failure, and the loaders then
 * parse the local file.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.BrowserCommon;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileWriteInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.LogicControlCenter;

public class BrowserCommon {
    /* 从未打包的data文件中下载最新版本的文件, 成功与否将通过返回值表示 */
    public static boolean DownloadFromUnpackedFiles(PFS pfs, String strRemotePathFileName, String strLocalPathFileName,
                                                    BakRC4Crypter crypter, KeepWorkCallBack kwcb
    ) {
        // Stays false on every early return; it becomes true only after the data download reports
        // SUCCESS.
        boolean bResult = false;

        // 创建用户会话
        AS as = new AS();
        ASDesc ad = new ASDesc();
        ad.reset();
        ASSession ass = null;

        try {
            // If initialize fails, the finally block still calls as.release(), and since ass is
            // still null no session is released.
            if(false == as.initialize(ad))
                return false;
            PFSDesc pd=pfs.getDesc();
            ASSessionDesc csd=new ASSessionDesc();
            csd.reset();
            // The session copies root path, cache path and server address from the store's own
            // descriptor, so it reaches the same storage that pfs uses.
            csd.strRootPath=pd.strRootPath;
            csd.strCachePath=pd.strCachePath;
            csd.serveraddr.m_ip=pd.serveraddr.ip;
            csd.serveraddr.m_port=pd.serveraddr.port;
            // Maps the PFS access method one to one onto the matching session method.
            switch (pfs.getDesc().method){
                case LOCAL:
                    csd.method = ASSessionDesc.METHOD.LOCAL;
                    break;
                case CLOUD:
                    csd.method = ASSessionDesc.METHOD.CLOUD;
                    break;
                case SERVER:
                    csd.method = ASSessionDesc.METHOD.SERVER;
                    break;
                case PC:
                    csd.method = ASSessionDesc.METHOD.PC;
                    break;
            }
            ass = as.createSession(csd);
            if(null == ass)
                return false;
            // A session that was created but failed to begin is still released in finally; end is
            // skipped there because isBegin is checked first.
            if(false == ass.begin())
                return false;

            // 获得当前最新文件的下载信息
            PFSFileWriteInfo fwi = Helper.GetNewestUnpackedFile(pfs, strRemotePathFileName);
            // A null record means no write of the remote path was found, so the method ends with
            // false.
            if(null == fwi)
                return false;

            // 从data文件中下载文件
            byte [] strTmpBuf = new byte[1600*1024];
            // The read starts at lLocation plus the chunk head size, so the head stored in front
            // of the file body is skipped and exactly lSize content bytes are written to the local
            // file; any result other than SUCCESS returns false.
            if(Common.FILE_DOWNLOAD.SUCCESS != Helper.DownloadFromData(
                    ass,
                    pfs.getDataFileName(fwi.nDataFileIndex),
                    strLocalPathFileName,
                    fwi.lLocation + PFS.getFileChunkHeadSize(),
                    fwi.lSize,
                    strTmpBuf,
                    crypter,
                    null,
                    kwcb
            ))
                return false;

            bResult = true;
        }finally {
            // Runs on every exit, including exceptions: end the session if it began, hand it back
            // to the AS, then release the AS itself, in that order.
            if( null != ass ) {
                if (ass.isBegin())
                    ass.end(false);
                as.releaseSession(ass);
            }
            as.release();
        }
        return bResult;
    }

    // 根据给定快照号从打包文件中下载文件
    public static boolean DownloadFromSnapshot(PFS pfs, int nSnapshotIndex, String strRemotePathFileName, String strLocalPathFileName,
                                               BakRC4Crypter crypter, KeepWorkCallBack kwcb
    ) {
        // The descriptor is set for reading only, and its file name is the remote path looked up
        // inside the pack.
        PFSFileDesc pfsfd = new PFSFileDesc();
        byte [] strTmpBuf = new byte[1600*1024];

        pfsfd.reset();
        pfsfd.strFileName = strRemotePathFileName;
        pfsfd.fr.bWrite = false;
        pfsfd.fr.bRead = true;


        LogicControlCenter lcc = AppMain.GetApplication().getLCC();
        // While registered, the callback answers false to PFS_DELETE work requests and true to any
        // other function; its pre-start and end hooks do nothing.
        lcc.RegisterFunctionCallBack(Common.LOGIC_FUNCTION.BROWSER_EXPORT_FILE_DOWNLOAD,
                new LogicControlCenter.LogicFunctionWorkCallBack() {
                    @Override
                    public boolean WorkRequest(Common.LOGIC_FUNCTION eFunction, Object param) {
                        switch (eFunction)
                        {
                            case PFS_DELETE:
                                return false;

                            default:
                                return true;
                        }
                    }

                    @Override
                    public void WorkPreStart(Common.LOGIC_FUNCTION eFunction,Object param) {
                    }

                    @Override
                    public void WorkEnd(Common.LOGIC_FUNCTION eFunction, Object result) {
                    }
                }
        );
        // WorkPreStart and WorkEnd bracket the session work so the control center sees one
        // BROWSER_EXPORT_FILE_DOWNLOAD job, and the callback is unregistered only after WorkEnd.
        lcc.WorkPreStart(Common.LOGIC_FUNCTION.BROWSER_EXPORT_FILE_DOWNLOAD,null);

        PFSSessionDesc psd = new PFSSessionDesc();
        psd.reset();
        // nPackIndex selects which snapshot pack the session reads from.
        psd.nPackIndex = nSnapshotIndex;
        PFSSession pfss = pfs.createSession(psd);

        // INVALID stays when the session cannot be created or begun, so the method returns false
        // in those cases.
        Common.FILE_DOWNLOAD eResult = Common.FILE_DOWNLOAD.INVALID;

        if(null != pfss)
        {
            if(false != pfss.begin())
                eResult = Helper.DownloadFileFromPFS(pfss, pfsfd, strLocalPathFileName, strTmpBuf,crypter, null, kwcb,false);
            // Once the session exists, end and release run whether or not begin succeeded.
            pfss.end(false);
            pfs.releaseSession(pfss);
        }


        lcc.WorkEnd(Common.LOGIC_FUNCTION.BROWSER_EXPORT_FILE_DOWNLOAD,null);
        lcc.UnregisterFunctionCallBack(Common.LOGIC_FUNCTION.BROWSER_EXPORT_FILE_DOWNLOAD);
        return eResult == Common.FILE_DOWNLOAD.SUCCESS;
    }
}
