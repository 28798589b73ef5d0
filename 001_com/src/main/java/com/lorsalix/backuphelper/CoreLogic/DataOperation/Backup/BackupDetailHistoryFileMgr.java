/*
 * Keeps a list of detail-history records for each machine name, one record per backup time, and
 * fills those lists from a pack file system. It first tries one combined per-machine file; when
 * that remote file does not exist, it reads one file per backup time listed in the simple history
 * instead. The download entry point registers a callback with the logic control center for the
 * length of the work and opens a session on the last pack. Each file is fetched and decrypted to a
 * local path, parsed, given per-item MD5 digests from the session, and then deleted locally. The
 * combine methods then merge the records in backup-time order, either up to a snapshot index or
 * all of them. Every download shares one byte buffer.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.AppDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.BaseDetailInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.BackupDetailHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.BackupSimpleHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.io.File;
import java.util.Collections;

public class BackupDetailHistoryFileMgr
{
    /**
     * Maps a machine name to its detail records. AddInfo and AddInfoList change these lists in
     * place, and the combine methods sort them in place before binary searching.
     */
    private TreeMapEx<String,ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo>>  m_mapBackupDetail = new TreeMapEx<String,ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo>>();
    /**
     * Transfer buffer passed to every Helper.DownloadFileFromPFS call in this class.
     */
    private byte[]                                              m_Buffer            = new byte[1638400];

    //****************************************************************************************************
    // 数据相关的函数
    //****************************************************************************************************

    public void AddInfo(String strMachineName,BackupDetailHistoryFile.BackupDetailInfo info)
    {
        // For an existing list, a record with an equal timeBackup is removed before the new one is
        // appended, so the latest call wins and each time appears at most once. The list is not
        // re-sorted here.
        ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo>       listFile    = m_mapBackupDetail.get(strMachineName);

        if( listFile == null ) {
            listFile = new ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo>();
            listFile.add(info);
            m_mapBackupDetail.put(strMachineName,listFile);
        }
        else {
            // The loop stops right after the remove, so iteration never continues over the changed
            // list.
            for( BackupDetailHistoryFile.BackupDetailInfo tempInfo : listFile ) {
                if( tempInfo==null )
                    continue;
                if( info.timeBackup.compareTo(tempInfo.timeBackup) == 0 ) {
                    listFile.remove(tempInfo);
                    break;
                }
            }

            listFile.add(info);
        }
    }

    /**
     * Returns false when the machine has no list; otherwise it returns whatever the list's remove
     * returns.
     */
    public boolean RemoveInfo(String strMachineName,BackupDetailHistoryFile.BackupDetailInfo info)
    {
        ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo>   listInfo    = m_mapBackupDetail.get(strMachineName);

        if( listInfo == null )
            return  false;

        return  listInfo.remove(info);
    }

    public void AddInfoList(String strMachineName,ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo> listInfo)
    {
        ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo>       listExist   = m_mapBackupDetail.get(strMachineName);

        if( listExist == null ) {
            // With no existing list, the given list object itself is stored, so later changes the
            // caller makes to it show in this map.
            m_mapBackupDetail.put(strMachineName,listInfo);
        }
        else {
            // Each incoming record replaces at most one existing record with the same backup time
            // and is then appended. For example, existing [T1,T2] merged with [T2,T3] becomes
            // [T1,T2 new] and then [T1,T2 new,T3].
            for( BackupDetailHistoryFile.BackupDetailInfo info : listInfo ) {
                for( BackupDetailHistoryFile.BackupDetailInfo tempInfo : listExist ) {
                    if (tempInfo == null)
                        continue;
                    if (info.timeBackup.compareTo(tempInfo.timeBackup) == 0) {
                        listExist.remove(tempInfo);
                        break;
                    }
                }
                listExist.add(info);
            }
        }
    }


    //****************************************************************************************************
    // 业务逻辑相关的函数
    //****************************************************************************************************

    public final ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo> GetInfoList(String strMachineName)
    {
        // Returns the live stored list, or null for a machine that has never been loaded.
        return  m_mapBackupDetail.get(strMachineName);
    }

    // 下载文件获取最新的所有信息
    public boolean DownloadFile(PFS pfs,UserBakMgr backupMgr,String strMachineName,int nSnapshotIndex,final KeepWorkCallBack kwcb,BackupDetailHistoryFile.BackupDetailInfo info)
    {
        // Resolves the snapshot index to a backup time first. An index of -1 means no particular
        // snapshot, and an index the simple history cannot map fails the call before any callback
        // or session is set up.
        BackupSimpleHistoryFile backupSimpleHistoryFile     = backupMgr.GetBackupSimpleHistoryFile();
        Time                    timeSnapshot                = null;

        if( nSnapshotIndex != -1 ) {
            timeSnapshot = backupSimpleHistoryFile.GetTimeDuplicateByIndex(nSnapshotIndex,strMachineName);
            if( timeSnapshot == null )
                return  false;
        }

        // With no packs there is nothing to read, and the session index below (count - 1) would be
        // -1.
        if( pfs.getPackCount() == 0 )
            return  false;

        LogicControlCenter lcc  = AppMain.GetApplication().getLCC();
        // For the length of this download, the registered callback answers true for the listed
        // browser, sign-in, sign-out and message-push functions and false for any other. It is
        // unregistered after WorkEnd below.
        lcc.RegisterFunctionCallBack(Common.LOGIC_FUNCTION.BACKUP_DETAIL_HISTORY, new LogicControlCenter.LogicFunctionWorkCallBack() {
            @Override
            public boolean WorkRequest(Common.LOGIC_FUNCTION eFunction, Object param) {
                switch (eFunction) {
                    case BROWSER_DOWNLOAD:
                    case BROWSER_LOADER:
                    case BROWSER_EXPORT_FILE_DOWNLOAD:
                    case SIGN_IN:
                    case SIGN_OUT:
                    case AUTO_SIGN_IN:
                    case MESSAGE_PUSH:
                        return true;
                }
                return false;
            }

            @Override
            public void WorkPreStart(Common.LOGIC_FUNCTION eFunction, Object param) {
            }

            @Override
            public void WorkEnd(Common.LOGIC_FUNCTION eFunction, Object object) {
            }
        });
        lcc.WorkPreStart(Common.LOGIC_FUNCTION.BACKUP_DETAIL_HISTORY,null);

        PFSSessionDesc          descSession     = new PFSSessionDesc();
        boolean                 bRet            = false;

        descSession.reset();
        // The session reads the last pack. For example, with 3 packs it uses index 2.
        descSession.nPackIndex  = pfs.getPackCount() - 1;

        PFSSession session = pfs.createSession(descSession);
        if( session != null ) {
            if( session.begin() ) {
                bRet = DownloadFile(session,backupMgr,strMachineName,timeSnapshot,kwcb,info);
                // The session is ended with false after the read-only work, and it is released
                // whether or not begin succeeded.
                session.end(false);
            }
            pfs.releaseSession(session);
        }

        // WorkEnd and unregistering also run when no session could be created, so they always pair
        // with the WorkPreStart above.
        lcc.WorkEnd(Common.LOGIC_FUNCTION.BACKUP_DETAIL_HISTORY,null);
        lcc.UnregisterFunctionCallBack(Common.LOGIC_FUNCTION.BACKUP_DETAIL_HISTORY);

        return  bRet;
    }

    /**
     * Does the download on an already open session. It returns true unless a download or parse
     * error occurred. When both timeSnapshot and info are given, info receives a copy of the
     * record with that backup time; if no record matches, info is left as it was passed in.
     */
    public boolean DownloadFile(PFSSession session,UserBakMgr backupMgr,String strMachineName,Time timeSnapshot,final KeepWorkCallBack kwcb,BackupDetailHistoryFile.BackupDetailInfo info)
    {
        String              strDetailFileLocalPath  = GetLocalPathFileName(strMachineName);
        PFSFileDesc         descFile                = new PFSFileDesc();

        descFile.reset();
        descFile.strFileName = GetRemotePathFileName(strMachineName);
        descFile.fr.bRead = true;
        descFile.fr.bWrite = false;
        // Starts as true, so any download result other than SUCCESS or FAIL_REMOTE_FILE_NOT_EXIST
        // makes the method return false.
        boolean bException = true;
        BakRC4Crypter crypter = backupMgr.GetCrypter();
        Common.FILE_DOWNLOAD    eDownloadResult = Helper.DownloadFileFromPFS(session,descFile,strDetailFileLocalPath,m_Buffer,crypter,null,kwcb,false);

        if( eDownloadResult == Common.FILE_DOWNLOAD.SUCCESS ) {
            bException = false;
            ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo>   listInfo = new ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo>();

            // The do/while(false) lets the success path leave with break and still reach the local
            // file delete below.
            do {
                if (BackupDetailHistoryFile.FromFile(listInfo, strDetailFileLocalPath)) {
                    // The binarySearch calls below need the list sorted by this same comparator,
                    // which is why the list is re-sorted after every insertion.
                    Collections.sort(listInfo, BackupDetailHistoryFile.s_cmpBackupDetailInfo);

                    BackupDetailHistoryFile.BackupDetailInfo    finder          = new BackupDetailHistoryFile.BackupDetailInfo();
                    BackupDetailHistoryFile.BackupDetailInfo    temp            = null;
                    BackupSimpleHistoryFile                     simpleHistoryFile = backupMgr.GetBackupSimpleHistoryFile();
                    int                                         nPackCount      = session.getPFS().getPackCount();

                    // Checks each pack index for a backup time of this machine. Times already in
                    // the combined file are skipped; only missing ones are fetched as single
                    // files, and their MD5 digests are filled from the session.
                    for( int i=0; i<nPackCount; i++ ) {
                        Time timeTemp = simpleHistoryFile.GetTimeDuplicateByIndex(i,strMachineName);

                        if( timeTemp != null ) {
                            finder.timeBackup = timeTemp;
                            if( Collections.binarySearch(listInfo,finder,BackupDetailHistoryFile.s_cmpBackupDetailInfo) >= 0 )
                                continue;

                            if ((temp = DownloadSingleFile(session,timeTemp, strMachineName, crypter, kwcb)) != null) {
                                FillBackupDetailMD5(session,temp);
                                listInfo.add(temp);
                                Collections.sort(listInfo, BackupDetailHistoryFile.s_cmpBackupDetailInfo);
                            }
                        }

                    }

                    // Merges into the map, replacing any cached record that has the same backup
                    // time.
                    AddInfoList(strMachineName,listInfo);
                    if( timeSnapshot != null && info != null ) {
                        for( BackupDetailHistoryFile.BackupDetailInfo tempB : listInfo ) {
                            if( tempB.timeBackup.compareTo(timeSnapshot) == 0 ) {
                                info.copyFrom(tempB);
                                break;
                            }
                        }
                    }

                    break;
                } else {
                    if( info != null )
                        info.Reset();
                    bException = true;
                    Assert.AST(false);
                }
            }while(false);

            // The local copy is deleted whether parsing succeeded or failed.
            new File(strDetailFileLocalPath).delete();
        }
        else if( eDownloadResult == Common.FILE_DOWNLOAD.FAIL_REMOTE_FILE_NOT_EXIST ) {
            bException = false;
            // Fallback path that reads one detail file for each backup time the simple history
            // lists for this machine.
            ArrayListEx<BackupSimpleInfo>               listInfo                    = new ArrayListEx<BackupSimpleInfo>();
            BackupDetailHistoryFile.BackupDetailInfo    tempinfo                    = null;

            backupMgr.GetBackupSimpleHistoryFile().GetInfoDuplicate(listInfo,strMachineName);

            for( BackupSimpleInfo temp : listInfo ) {
                strDetailFileLocalPath  = GetLocalPathFileNameSingleFile(strMachineName,temp.timeBackup);
                descFile.reset();
                descFile.strFileName    = GetRemotePathFileNameSingleFile(strMachineName,temp.timeBackup);
                descFile.fr.bRead       = true;
                descFile.fr.bWrite      = false;

                // A missing remote file ends the loop without marking an error, so the records
                // loaded so far are kept and the call still succeeds. Any other failure marks an
                // error and stops the loop.
                eDownloadResult = Helper.DownloadFileFromPFS(session, descFile, strDetailFileLocalPath, m_Buffer,crypter,null,kwcb,false);
                if( eDownloadResult != Common.FILE_DOWNLOAD.SUCCESS ) {
                    if( eDownloadResult != Common.FILE_DOWNLOAD.FAIL_REMOTE_FILE_NOT_EXIST )
                        bException = true;
                    break;
                }

                // DownloadSingleFile downloads and parses the per-time file itself. A null result,
                // from either a download or a parse failure, counts as an error.
                tempinfo = DownloadSingleFile(session,temp.timeBackup,strMachineName,crypter,kwcb);
                if( tempinfo == null ) {
                    bException = true;
                    break;
                }
                else {
                    AddInfo(strMachineName,tempinfo);
                    if( info!=null && timeSnapshot!=null ) {
                        if( tempinfo.timeBackup.compareTo(timeSnapshot) == 0 ) {
                            info.copyFrom(tempinfo);
                        }
                    }
                }

                new File(strDetailFileLocalPath).delete();
            }

            // On error, info is cleared. On success, every cached record for the machine gets its
            // MD5 digests from this session, including records cached by earlier calls.
            if( bException ) {
                if( info != null )
                    info.Reset();
            }
            else {
                ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo>       list    = m_mapBackupDetail.get(strMachineName);
                if( list != null ) {
                    for (BackupDetailHistoryFile.BackupDetailInfo temp : list)
                        FillBackupDetailMD5(session, temp);
                }
            }
        }

        return  !bException;
    }

    /**
     * Downloads one per-time detail file and parses it in the single-file format. It returns null
     * if either step fails, and deletes the local file only after a successful parse.
     */
    private BackupDetailHistoryFile.BackupDetailInfo DownloadSingleFile(PFSSession session,Time timeBackup,String strMachineName,BakRC4Crypter crypter,final KeepWorkCallBack kwcb)
    {
        BackupDetailHistoryFile.BackupDetailInfo info                    = null;
        String                                              strDetailFileLocalPath  = GetLocalPathFileNameSingleFile(strMachineName,timeBackup);
        PFSFileDesc                                         descFile                = new PFSFileDesc();

        descFile.reset();
        descFile.strFileName    = GetRemotePathFileNameSingleFile(strMachineName,timeBackup);
        descFile.fr.bRead       = true;
        descFile.fr.bWrite      = false;

        if( Helper.DownloadFileFromPFS(session, descFile, strDetailFileLocalPath, m_Buffer, crypter, null, kwcb, false) == Common.FILE_DOWNLOAD.SUCCESS ) {
            BackupDetailHistoryFile.BackupDetailInfo tempinfo = new BackupDetailHistoryFile.BackupDetailInfo();

            if( BackupDetailHistoryFile.FromFileSingleFileVersion(tempinfo,strDetailFileLocalPath) ) {
                new File(strDetailFileLocalPath).delete();
                info = tempinfo;
            }
        }

        return  info;
    }

    /**
     * Copies the session's MD5 for each item's remote file into that item, for each listed
     * category. An item whose file has no digest in the session keeps its current md5. Apps also
     * get digests for their data and icon files.
     */
    private void FillBackupDetailMD5(PFSSession session, BackupDetailHistoryFile.BackupDetailInfo temp)
    {
        GetFileInfoMD5(session,temp.listContact);
        GetFileInfoMD5(session,temp.listHistoryCall);
        GetFileInfoMD5(session,temp.listHistorySMS);
        GetFileInfoMD5(session,temp.listBlueTooth);
        GetFileInfoMD5(session,temp.listWifi);
        GetFileInfoMD5(session,temp.listHotPot);
        GetFileInfoMD5(session,temp.listRingtone);
        GetFileInfoMD5(session,temp.listMemo);
        GetFileInfoMD5(session,temp.listVoiceMemo);
        GetFileInfoMD5(session,temp.listMusic);
        GetFileInfoMD5(session,temp.listPicture);
        GetFileInfoMD5(session,temp.listVideo);
        GetFileInfoMD5(session,temp.listWallPaper);
        GetFileInfoMD5(session,temp.listApp);
        GetFileInfoMD5(session,temp.listDesktop);

        if( temp.listApp != null ) {
            AlgoMD5         md5;
            for (AppDetailInfo tempA : temp.listApp) {
                if (tempA.dataInfo != null) {
                    md5 = session.getFileMD5(tempA.dataInfo.strRemotePathFileName);
                    if (md5 != null)
                        tempA.dataInfo.md5 = md5.clone();
                }

                if (tempA.iconInfo != null) {
                    md5 = session.getFileMD5(tempA.iconInfo.strRemotePathFileName);
                    if (md5 != null)
                        tempA.iconInfo.md5 = md5.clone();
                }
            }
        }
    }

    /**
     * Takes a raw list so one helper can serve each category. Every element is cast to
     * BaseDetailInfo, so a list holding any other type would throw ClassCastException. A null list
     * is skipped.
     */
    private void GetFileInfoMD5(PFSSession session,ArrayListEx list)
    {
        if( list != null ) {
            BaseDetailInfo          tempB;
            AlgoMD5                 md5;

            for (Object temp : list) {
                tempB = (BaseDetailInfo) temp;
                md5 = session.getFileMD5(tempB.strRemotePathFileName);
                if (md5 != null)
                    tempB.md5 = md5.clone();
            }
        }
    }

    /**
     * Returns a clone of the cached record whose backup time maps to nSnapshotIndex. If no cached
     * record matches, it downloads the history into a new record and returns that, or null if the
     * download fails. If the download succeeds but finds no such snapshot, the returned record
     * stays freshly constructed.
     */
    public BackupDetailHistoryFile.BackupDetailInfo GetInfo(PFS pfs,UserBakMgr backupMgr,String strMachineName,int nSnapshotIndex,final KeepWorkCallBack kwcb)
    {
        BackupDetailHistoryFile.BackupDetailInfo beforCombin = null;
        ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo>                              listInfo    = m_mapBackupDetail.get(strMachineName);

        if( listInfo!=null && !listInfo.isEmpty() ) {
            BackupSimpleHistoryFile                     backupSimpleHistoryFile = backupMgr.GetBackupSimpleHistoryFile();

            for( BackupDetailHistoryFile.BackupDetailInfo temp : listInfo ) {
                // Linear scan in list order; the first record whose time maps to this index wins.
                if( backupSimpleHistoryFile.GetSnapshotByTime(temp.timeBackup,strMachineName) == nSnapshotIndex ) {
                    beforCombin = temp.Clone();
                    return  beforCombin;
                }

            }
        }

        beforCombin = new BackupDetailHistoryFile.BackupDetailInfo();
        if( !DownloadFile(pfs,backupMgr,strMachineName,nSnapshotIndex,kwcb,beforCombin) ) {
            beforCombin = null;
        }

        return  beforCombin;
    }

    /**
     * Merges the records of snapshots 0 through nEndSnapshotIndex, in index order, into a new
     * record using Combine. If nothing is cached for the machine, it downloads the history first.
     * It returns null if the download fails or if any snapshot in the range has a time but no
     * record.
     */
    public BackupDetailHistoryFile.BackupDetailInfo CombineFileInfo(PFS pfs, UserBakMgr backupMgr, String strMachineName, int nEndSnapshotIndex, final KeepWorkCallBack kwcb)
    {
        TestPerf tp = TestPerf.getInstance();

        // The tp.end call below runs only when begin returned true.
        boolean bTPRet = tp.begin(1, "LOGIC::BackupDetailHistoryFileMgr::CombineFileInfo()");

        ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo> listInfo = m_mapBackupDetail.get(strMachineName);

        if( listInfo == null ) {
            if (!DownloadFile(pfs, backupMgr, strMachineName, -1, kwcb, null))
                return null;
            listInfo = m_mapBackupDetail.get(strMachineName);
        }

        if( listInfo != null ) {
            // Sorted in place so binarySearch by backup time works.
            Collections.sort(listInfo,BackupDetailHistoryFile.s_cmpBackupDetailInfo);

            BackupDetailHistoryFile.BackupDetailInfo        temp        = new BackupDetailHistoryFile.BackupDetailInfo();
            BackupDetailHistoryFile.BackupDetailInfo        infoCombin  = new BackupDetailHistoryFile.BackupDetailInfo();
            BackupSimpleHistoryFile                         simpleHistoryFile = backupMgr.GetBackupSimpleHistoryFile();
            // The bound is inclusive: for example, nEndSnapshotIndex 2 merges snapshots 0, 1 and
            // 2. Indices with no time in the simple history are skipped rather than treated as
            // missing.
            for( int i=0; i<=nEndSnapshotIndex; i++ ) {
                Time timeSnapshot = simpleHistoryFile.GetTimeDuplicateByIndex(i,strMachineName);

                if( timeSnapshot != null ) {
                    temp.timeBackup = timeSnapshot;
                    int nIndex = Collections.binarySearch(listInfo,temp,BackupDetailHistoryFile.s_cmpBackupDetailInfo);

                    if( nIndex >= 0 ) {
                        infoCombin.Combine(listInfo.get(nIndex));
                    }
                    else {
                        // A single snapshot that has a time but no detail record makes the whole
                        // result null.
                        infoCombin = null;
                        break;
                    }
                }
            }

            if( bTPRet )
                tp.end(1, "LOGIC::BackupDetailHistoryFileMgr::CombineFileInfo()");

            return  infoCombin;
        }
        return  null;
    }

    /**
     * Merges every cached record for the machine in backup-time order, without downloading.
     * Returns null when nothing is cached or the list is empty.
     */
    public BackupDetailHistoryFile.BackupDetailInfo CombineCurrent(String strMachineName)
    {
        BackupDetailHistoryFile.BackupDetailInfo    infoCombin  = null;
        ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo>    listInfo    = m_mapBackupDetail.get(strMachineName);

        if( listInfo!=null && !listInfo.isEmpty() ) {
            Collections.sort(listInfo,BackupDetailHistoryFile.s_cmpBackupDetailInfo);

            infoCombin  = new BackupDetailHistoryFile.BackupDetailInfo();
            for( BackupDetailHistoryFile.BackupDetailInfo temp : listInfo )
                infoCombin.Combine(temp);
        }

        return  infoCombin;
    }


    //****************************************************************************************************
    // 路径相关的函数
    //****************************************************************************************************

    static public String GetRemotePathFileNameSingleFile(String strMachineName,Time time)
    { return strMachineName+Util.TimeToString(time)+"Detail.xml"; }

    /**
     * Per-time paths add the formatted backup time and Detail.xml to the machine name, and the
     * local form puts Common.FILE_ROOT in front. The combined per-machine file below follows the
     * same pattern with Detail.bin.
     */
    static public String GetLocalPathFileNameSingleFile(String strMachineName,Time time)
    { return Common.FILE_ROOT+strMachineName+Util.TimeToString(time)+"Detail.xml"; }

    static public String GetRemotePathFileName(String strMachineName)
    { return strMachineName+"Detail.bin"; }

    static public String GetLocalPathFileName(String strMachineName)
    { return Common.FILE_ROOT+strMachineName+"Detail.bin"; }
}
