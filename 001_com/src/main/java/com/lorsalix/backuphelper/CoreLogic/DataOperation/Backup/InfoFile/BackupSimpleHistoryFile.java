/*
 * Keeps a per-machine, in-memory history of backup summaries and syncs it with an `Index.xml` file
 * for each machine, either locally or in a PFS pack. UpdateAllMachineBackupSimpleInfo compares
 * each requested machine's list with the snapshots PFS reports, and decides which machines need a
 * fresh copy. It downloads each such machine's index file through one session on the last pack,
 * parses it with FromFile, and recomputes snapshot indexes from PFS by backup time. DumpFile
 * writes a machine's list back out in the same XML layout. The other methods query or edit the
 * lists held in the shared map.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile;

import android.util.Xml;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSPackInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogicCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.InfoCollector.BrokenXMLCollector;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds one map of history lists, keyed by machine name, plus one download buffer that every
 * method on an instance shares.
 */
public class BackupSimpleHistoryFile
{

    /**
     * Version 1 entries store FileCount and FileSize directly. Entries of any later version carry
     * in/out counts and sizes, from which FromFile derives the modify values. VERSION_CODE is the
     * version written on the BACKUP_LIST element.
     */
    public static final int VERSION_CODE_BASE = 1;
    // 添加数据成员：
    //  1、nFileInCount、lFileInSize：增加的文件数量、大小
    //  2、nFileDeCount、lFileDeSize：删除的文件数量、大小
    // 废弃数据成员：
    //  1、nFileCount、lFileSize：备份后的文件数量、大小
    public static final int VERSION_CODE_DEPRECATED_MODIFY_SIZE_AND_COUNT = 2;
    // 添加数据成员：
    //  1、nAdditionFileInCount、lAdditionFileInSize：增加的增量文件数量、大小
    //  2、nAdditionFileDeCount、lAdditionFileDeSize：删除的增量文件数量、大小
    public static final int VERSION_CODE_DEPRECATED_MODIFY_SIZE_AND_COUNT_ENHANCE = 3;
    // 版本号添加后请修改这里&&注释的规则
    public static final int VERSION_CODE = 3;
    /**
     * Machine name maps to that machine's backup summaries, at most one per snapshot. A missing
     * key and an empty list mean different things: UpdateAllMachineBackupSimpleInfo always
     * downloads a missing machine, but downloads a machine with an empty list only if PFS reports
     * a snapshot for it.
     */
    private TreeMapEx<String, ArrayListEx<BackupSimpleInfo>> m_mapMachineBackupHistorySimpleInfo;

    // 一次下载所需缓冲区，缓存
    private byte[]                                           m_Buffer;

    // 构造函数
    public BackupSimpleHistoryFile() {
        m_mapMachineBackupHistorySimpleInfo = new TreeMapEx<>();
        // Allocated once and passed to every Helper.DownloadFileFromPFS call in
        // UpdateAllMachineBackupSimpleInfo, so all downloads on one instance reuse this array.
        m_Buffer                            = new byte[1638400];
    }

    /**
     * An unknown machine and a known machine with an empty list both give 0.
     */
    public int GetMachineBackupCount(String strMachineName) {
        int                                 nCount               = 0;
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHistorySimpleInfo.get(strMachineName);
        if (listBackupSimpleInfo == null)
        {
            nCount = 0;
        }
        else
        {
            nCount = listBackupSimpleInfo.size();
        }

        return nCount;
    }

    /**
     * Each machine's totals are zeroed and then rebuilt as the sum of nFileCountModify and
     * lFileSizeModify over its entries. Because later-version entries derive these as added minus
     * deleted, a single entry can be negative. For example, entries of 10 and -3 files give
     * nFileCount 7.
     */
    public void FillAllMachineBackupFileCountAndSize(ArrayListEx<MachineInfo> listMachineInfo) {
        for (int i = 0 ; i < listMachineInfo.size() ; i++)
        {
            MachineInfo               infoMachine = listMachineInfo.get(i);
            infoMachine.nFileCount = 0;
            infoMachine.lFileSize  = 0;
            ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHistorySimpleInfo.get(infoMachine.strMachineName);
            if (listBackupSimpleInfo != null)
            {
                for (int j = 0 ; j < listBackupSimpleInfo.size() ; j++)
                {
                    infoMachine.nFileCount += listBackupSimpleInfo.get(j).nFileCountModify;
                    infoMachine.lFileSize += listBackupSimpleInfo.get(j).lFileSizeModify;
                }
            }
            else
            {
                // With no list for the machine, fixed fallback values are stored instead of a sum,
                // and an error is logged.
                infoMachine.nFileCount = 1257;
                infoMachine.lFileSize  = 1257 * 1024;
                Lg.e(String.format("BackupSimpleHistory::FillAllMachineBackupFileCountAndSize(): Can not get specify machine[%s] backup simple history", infoMachine.strMachineName));
            }
        }
    }

    // 创建新机器
    public void CreateMachine(String strMachineName) {
        // Adds an empty list only when the name is absent, so an existing history is never
        // replaced. That empty list later makes the update method download the machine's file once
        // a snapshot exists.
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHistorySimpleInfo.get(strMachineName);
        if (listBackupSimpleInfo == null)
            m_mapMachineBackupHistorySimpleInfo.put(strMachineName, new ArrayListEx<BackupSimpleInfo>());
    }

    // 获取指定机器的历史信息
    // 仅在需要的时候下载
    // 返回0表示成功，否则为失败机器的位掩码
    public int UpdateAllMachineBackupSimpleInfo(
            PFS                        pfs,
            ArrayListEx<String>        listMachineName,
            BakRC4Crypter             crypter,
            DataOperationLogicCallBack callback,
            int                        nExterdMask,
            int                        nSerialNumber
    )
    {
        // Runs in two phases. PART1 picks the machines whose history must be fetched. PART2
        // downloads and parses their index files, or clears their lists when PFS holds no packs.
        // The result is a bit mask in which bit n marks a failure for listMachineName position n,
        // so 0 means every needed machine succeeded. Java takes shift counts modulo 32, so
        // positions 32 and above fold onto lower bits.
        TestPerf tp = TestPerf.getInstance();
        // tp.end is called only when the matching begin returned true. The same pattern guards
        // PART1, PART2 and the whole method.
        boolean bTPRet = tp.begin(1, "LOGIC::BackupSimpleHistoryFile::UpdateAllMachineBackupSimpleInfo()");

        ///
        // 确定需要下载信息的机器
        //

        boolean bTPRetPart1 = tp.begin(1, "LOGIC::BackupSimpleHistoryFile::UpdateAllMachineBackupSimpleInfo()::PART1");

        // Keyed by position in listMachineName, so the failure bit for each entry matches that
        // position. The TreeMap also makes downloads run in ascending position order.
        TreeMapEx<Integer, String> mapNeedDownloadMachine = new TreeMapEx<>();
        for (int n = 0 ; n < listMachineName.size() ; n++)
        {
            boolean                       bNeedDownload         = false;
            String                      strMachineName        = listMachineName.get(n);
            ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo  = m_mapMachineBackupHistorySimpleInfo.get(strMachineName);
            if (listBackupSimpleInfo == null)
            {
                // 肯定需要下载
                bNeedDownload = true;
            }
            else
            {
                // An index of -1 means PFS has no snapshot for this machine. The else branch then
                // empties the list instead of downloading, and no failure bit is set.
                int nIndex = Helper.GetLastSnapshotIndex(pfs, strMachineName, true);
                if (nIndex != -1)
                {
                    if (listBackupSimpleInfo.isEmpty())
                    {
                        // 有备份历史文件
                        bNeedDownload = true;
                    }
                    else
                    {
                        // 有备份历史文件且内存中有备份历史
                        {
                            // A quick check: if the number of backup packs differs from the number
                            // of stored entries, the history is stale.
                            ArrayListEx<PFSPackInfo> listInfo = Helper.GetBackupPackInfoList(pfs, strMachineName);
                            if (listInfo.size() != listBackupSimpleInfo.size())
                            {
                                bNeedDownload = true;
                            }
                            else
                            {
                                bNeedDownload = false;
                            }

                            if (!bNeedDownload)
                            {
                                // With equal counts, every pack must match, by the time parsed
                                // from its name, some stored entry. For example, with three packs
                                // and three entries where one pack's time matches no entry, a
                                // download is needed. A pack whose name does not parse to a time
                                // also counts as unmatched.
                                Time timeTemp = new Time();
                                for (PFSPackInfo infoPack : listInfo)
                                {
                                    boolean bExist = false;

                                    for (BackupSimpleInfo infoBackup : listBackupSimpleInfo)
                                    {
                                        if (Helper.GetTimeFromSnapshotName(timeTemp, infoPack.strPackName))
                                        {
                                            if (timeTemp.compareTo(infoBackup.timeBackup) == 0)
                                            {
                                                bExist = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (!bExist)
                                    {
                                        bNeedDownload = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No snapshot remains, so any cached history is dropped rather than kept out
                    // of step with PFS.
                    if (!listBackupSimpleInfo.isEmpty())
                        listBackupSimpleInfo.clear();
                }
            }

            if (bNeedDownload)
            {
                mapNeedDownloadMachine.put(n, strMachineName);
            }
        }

        if (bTPRetPart1) tp.end(1, "LOGIC::BackupSimpleHistoryFile::UpdateAllMachineBackupSimpleInfo()::PART1");

        ///
        // 下载所需信息
        //

        int nFailMask = 0;
        // When nothing needs downloading, PART2 is skipped and the mask stays 0.
        if (!mapNeedDownloadMachine.isEmpty())
        {
            boolean bTPRetPart2 = tp.begin(1, "LOGIC::BackupSimpleHistoryFile::UpdateAllMachineBackupSimpleInfo()::PART2");

            // With zero packs there is nothing to open a session on. The else branch instead
            // empties the lists and reports success.
            if (pfs.getPackCount() > 0)
            {
                // 首先注册回调函数
                LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                // Registered before WorkPreStart and removed after WorkEnd, so it exists only
                // while the downloads run. WorkRequest answers true for the seven listed functions
                // and false for every other one.
                lcc.RegisterFunctionCallBack(Common.LOGIC_FUNCTION.BACKUP_SIMPLE_HISTORY, new LogicControlCenter.LogicFunctionWorkCallBack() {
                    @Override
                    public void WorkPreStart(Common.LOGIC_FUNCTION eFunction, Object param) {/* Do Nothing */}

                    @Override
                    public boolean WorkRequest(Common.LOGIC_FUNCTION eFunction, Object param) {
                        boolean bRet = false;
                        switch (eFunction)
                        {
                        case BROWSER_DOWNLOAD:
                        case BROWSER_LOADER:
                        case BROWSER_EXPORT_FILE_DOWNLOAD:
                        case SIGN_IN:
                        case SIGN_OUT:
                        case AUTO_SIGN_IN:
                        case MESSAGE_PUSH:
                            bRet = true;
                            break;
                        default:
                            break;
                        }
                        return bRet;
                    }

                    @Override
                    public void WorkEnd(Common.LOGIC_FUNCTION eFunction, Object param) {/* Do Nothing */}
                });

                // Must be paired with the lcc.WorkEnd call after the session work. Both run
                // whether or not a session could be created.
                lcc.WorkPreStart(Common.LOGIC_FUNCTION.BACKUP_SIMPLE_HISTORY, null);

                // 获取创建机器备份记录
                ArrayListEx<PFSPackInfo> listPackInfo = Helper.GetCreateMachinePackInfoList(pfs);

                PFSSessionDesc descSession = new PFSSessionDesc();
                descSession.reset();
                // The session reads from the last pack index, count minus one, which the count
                // check above guarantees is at least 0.
                descSession.nPackIndex = pfs.getPackCount() - 1;
                PFSSession session = pfs.createSession(descSession);
                // If no session is created, or begin fails, no machine is downloaded and no
                // failure bit is set. The mask then stays 0 for this phase.
                if (session != null)
                {
                    if (session.begin())
                    {
                        // Download备份历史信息
                        Set<Map.Entry<Integer, String>> setTemp = mapNeedDownloadMachine.entrySet();
                        for (Map.Entry<Integer, String> temp : setTemp)
                        {
                            boolean bResult = false;

                            // 初始化数据
                            String strMachineName       = temp.getValue();
                            // The local copy goes under Common.FILE_ROOT. The remote name is the
                            // same `<machine>Index.xml` without that root.
                            String strIndexFileLocalPath = GetFileLocalPathFileName(strMachineName);

                            // 下载索引
                            PFSFileDesc descFile = new PFSFileDesc();
                            descFile.reset();
                            descFile.strFileName = GetFileRemotePathFileName(strMachineName);
                            // Opened read-only, since the file is only fetched here.
                            descFile.fr.bRead    = true;
                            descFile.fr.bWrite   = false;

                            // Decrypts with the given crypter into the shared buffer. Download
                            // results other than SUCCESS and FAIL_REMOTE_FILE_NOT_EXIST fall
                            // through with bResult false, which sets this machine's failure bit.
                            Common.FILE_DOWNLOAD eDownloadResult = Helper.DownloadFileFromPFS(session, descFile, strIndexFileLocalPath, m_Buffer, crypter, null, null, false);
                            if(eDownloadResult == Common.FILE_DOWNLOAD.SUCCESS)
                            {
                                // 如果下载成功，覆盖内存中的文件
                                bResult = FromFile(strMachineName, strIndexFileLocalPath, false);
                                if(bResult)
                                {
                                    // 如果下载的文件合法，更新下历史文件中的所有的快照ID
                                    UpdateAllSnapshotIndex(pfs, strMachineName);
                                }
                                else
                                {
                                    Lg.e(String.format("BackupSimpleHistoryFile::UpdateAllMachineBackupSimpleInfo(): %s Anlyses file result is fail!", strIndexFileLocalPath));
                                }
                            }
                            else if(eDownloadResult == Common.FILE_DOWNLOAD.FAIL_REMOTE_FILE_NOT_EXIST)
                            {
                                // 如果下载失败，且原因是远端文件不存在，检测是否存在机器创建
                                bResult = false;
                                // A missing index file counts as success only if a create-machine
                                // pack names this machine: the pack name with its first three
                                // characters dropped must equal the machine name. An example is a
                                // three-character prefix followed by "PC1" for machine "PC1". The
                                // machine then gets an empty list if it had none.
                                for (PFSPackInfo tempInfo : listPackInfo)
                                {
                                    if (tempInfo.strPackName.substring(3).equals(strMachineName))
                                    {
                                        bResult = true;
                                        CreateMachine(strMachineName);
                                        break;
                                    }
                                }
                            }

                            if(!bResult)
                            {
                                // For example, a failure at position 2 ORs in 4.
                                nFailMask |= (1<<temp.getKey());
                            }

                            // 如果没有保留备份文件的功能需求，删除文件
                            if(eDownloadResult == Common.FILE_DOWNLOAD.SUCCESS &&
                               Debug.bRemoveExportFile)
                            {
                                File fileExport = new File(strIndexFileLocalPath);
                                fileExport.delete();
                            }
                        }

                        // 关闭会话标记备份
                        if (!session.end(true))
                        {
                            Lg.e("BackupSimpleHistory::UpdateAllMachineBackupSimpleInfo(): PFS session end fail! perhaps occur null-pointer exception.");
                        }
                    }

                    // 释放会话
                    pfs.releaseSession(session);
                }

                // 注销回调函数
                lcc.WorkEnd(Common.LOGIC_FUNCTION.BACKUP_SIMPLE_HISTORY, null);
                lcc.UnregisterFunctionCallBack(Common.LOGIC_FUNCTION.BACKUP_SIMPLE_HISTORY);

                // Runs after the callback is unregistered, and only on the branch where packs
                // exist.
                Helper.PFSCheckup(pfs, callback);
            }
            else
            {
                // 没有有效的包，如果本地有记录就丢掉
                Set<Map.Entry<Integer, String>> setTemp = mapNeedDownloadMachine.entrySet();
                // Each machine that needed a download has its list emptied. Unknown machines are
                // left absent rather than created.
                for (Map.Entry<Integer, String> temp : setTemp)
                {
                    ArrayListEx<BackupSimpleInfo> listTemp     = m_mapMachineBackupHistorySimpleInfo.get(temp.getValue());
                    if (listTemp != null)
                    {
                        listTemp.clear();
                    }
                }

                // Having no packs counts as success for every machine.
                nFailMask = 0;
            }

            if (bTPRetPart2) tp.end(1, "LOGIC::BackupSimpleHistoryFile::UpdateAllMachineBackupSimpleInfo()::PART2");
        }

        // Only the first requested machine's history is reported, as clones, so listMachineName
        // must not be empty when a callback is given. The boolean tells the callback whether every
        // needed machine succeeded.
        if(callback != null)
        {
            ArrayListEx<BackupSimpleInfo> listInfo = new ArrayListEx<>();
            GetInfoDuplicate(listInfo, listMachineName.get(0));
            callback.OnEnumSnapshot(nExterdMask, nSerialNumber, listInfo, nFailMask == 0);
        }

        if (bTPRet) tp.end(1, "LOGIC::BackupSimpleHistoryFile::UpdateAllMachineBackupSimpleInfo()");

        return nFailMask;
    }


    // 添加备份信息
    public boolean AddBackupSimpleInfo(BackupSimpleInfo info, String strMachineName) {
        // Appends only to a machine already in the map. It returns false for an unknown machine,
        // and it does not check for an existing entry with the same time.
        boolean                             bRet                 = false;
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHistorySimpleInfo.get(strMachineName);
        if (listBackupSimpleInfo != null)
        {
            listBackupSimpleInfo.add(info);
            bRet = true;
        }

        return bRet;
    }

    // 删除备份信息（通过快照：一个快照只有一个备份信息）
    public void DeleteBackupSimpleInfo(Time time, String strMachineName) {
        // A null time is ignored rather than compared.
        if (time == null)
        {
            return;
        }

        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHistorySimpleInfo.get(strMachineName);
        if (listBackupSimpleInfo != null)
        {
            for (int n = 0 ; n < listBackupSimpleInfo.size() ; n++)
            {
                // Removes only the first entry whose backup time equals the given time.
                if (listBackupSimpleInfo.get(n).timeBackup.compareTo(time) == 0)
                {
                    listBackupSimpleInfo.remove(n);
                    break;
                }
            }
        }
    }

    // 复制备份列表
    public void GetInfoDuplicate(ArrayListEx<BackupSimpleInfo> listInfo, String strMachineName) {
        // Appends clones to the caller's list without clearing it first, so entries the caller
        // already holds are kept. An unknown machine adds nothing.
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHistorySimpleInfo.get(strMachineName);
        if (listBackupSimpleInfo != null)
        {
            for (BackupSimpleInfo temp : listBackupSimpleInfo)
            {
                listInfo.add(temp.Clone());
            }
        }
    }

    // 是否存在机器的备份记录
    public boolean IsExistMachineHistory(String strMachineName) {
        boolean bRet = false;

        // Also true for a machine whose list is empty, such as one just made by CreateMachine or
        // emptied by a failed parse.
        if(m_mapMachineBackupHistorySimpleInfo.get(strMachineName) != null)
            bRet = true;

        return bRet;
    }

    // 查询指定机器的列表中是否指定的存在 SnapshotIndex
    public boolean IsExistSnapshotIndex(int nSnapshotIndex, String strMachineName) {
        // Linear scan. It stops at the first entry with the given snapshot index.
        boolean                             bRet                 = false;
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHistorySimpleInfo.get(strMachineName);
        if (listBackupSimpleInfo != null)
        {
            for (BackupSimpleInfo temp : listBackupSimpleInfo)
            {
                if (temp.nSnapshotIndex == nSnapshotIndex)
                {
                    bRet = true;
                    break;
                }
            }
        }

        return bRet;
    }

    // 通过快照ID获取快照存在时备份的时间(原生的)
    public Time GetTimeDuplicateByIndex(int nSnapshotIndex, String strMachineName) {
        Time                                time                 = null;
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHistorySimpleInfo.get(strMachineName);
        if (listBackupSimpleInfo != null)
        {
            for (BackupSimpleInfo temp : listBackupSimpleInfo)
            {
                if (temp.nSnapshotIndex == nSnapshotIndex)
                {
                    // Returns a clone, so changing the result does not change the stored entry. It
                    // returns null when there is no match or the machine is unknown.
                    time = temp.timeBackup.clone();
                    break;
                }
            }
        }

        return time;
    }

    // 通过时间获取快照ID
    public int GetSnapshotByTime(Time time, String strMachineName) {
        // Returns the index of the first entry with an equal backup time, or -1 when nothing
        // matches or the machine is unknown.
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHistorySimpleInfo.get(strMachineName);
        if (listBackupSimpleInfo != null)
        {
            for (int i = 0 ; i < listBackupSimpleInfo.size() ; i++)
            {
                if (listBackupSimpleInfo.get(i).timeBackup.compareTo(time) == 0)
                {
                    return listBackupSimpleInfo.get(i).nSnapshotIndex;
                }
            }
            return -1;
        }

        return -1;
    }

    // 更新某机器备份史中所有的快照ID
    public void UpdateAllSnapshotIndex(PFS pfs, String strMachineName) {
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHistorySimpleInfo.get(strMachineName);
        if (listBackupSimpleInfo != null)
        {
            for (BackupSimpleInfo temp : listBackupSimpleInfo)
            {
                // Each entry's index is recomputed from PFS using its backup time. Entries are
                // matched to snapshots by time, not by any stored index.
                temp.nSnapshotIndex = Helper.GetSnapshotIndexBySpecifyTime(pfs, strMachineName, temp.timeBackup);
            }
        }
    }

    // 取得本地文件名带路径的文件名
    public String GetFileLocalPathFileName(String strMachineName) {
        // Same name as GetFileRemotePathFileName, prefixed with Common.FILE_ROOT.
        return Common.FILE_ROOT + strMachineName + "Index.xml";
    }

    // 取得远端文件名
    public String GetFileRemotePathFileName(String strMachineName) {
        return strMachineName+"Index.xml";
    }

    // 从文件中读取信息
    public boolean FromFile(String strMachineName, String strPathFileName, boolean bLocal) {
        // Reuses the existing list object and clears it, so any holder of a reference to that list
        // sees the new contents. The map entry is created even when parsing then fails, which
        // leaves an empty list for the machine.
        ArrayListEx<BackupSimpleInfo> listBackupSimleInfo = m_mapMachineBackupHistorySimpleInfo.get(strMachineName);
        if (listBackupSimleInfo == null)
        {
            listBackupSimleInfo = new ArrayListEx<>();
            m_mapMachineBackupHistorySimpleInfo.put(strMachineName, listBackupSimleInfo);
        }
        else
        {
            listBackupSimleInfo.clear();
        }

        return FromFile(listBackupSimleInfo, strMachineName, strPathFileName, bLocal);
    }

    // XML元素命名：
    //      BACKUP_LIST
    //          BACKUP
    public static boolean FromFile(ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo, String strMachineName, String strPathFileName, boolean bLocal) {
        // Streams the file with a pull parser. It builds one BackupSimpleInfo at each BACKUP start
        // tag and adds it to the list at the matching end tag. Any caught exception stops parsing,
        // empties the whole list and moves the file aside, so a partly read file never yields
        // partial results.
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::BackupSimpleHistoryFile::FromFile()");
        boolean bExistException = false;

        FileInputStream inStream = null;
        XmlPullParser   parser   = Xml.newPullParser();

        try
        {
            inStream = new FileInputStream(strPathFileName);
            parser.setInput(inStream, "UTF-8");
        }
        catch (Exception e)
        {
            Lg.e(e);
            bExistException = true;
        }

        if(!bExistException)
        {
            // Starting at END_DOCUMENT means the loop never runs if getEventType throws.
            int eventType = XmlPullParser.END_DOCUMENT;
            try
            {
                eventType = parser.getEventType();
            }
            catch (Exception e)
            {
                Lg.e(e);
                bExistException = true;
            }

            BackupSimpleInfo infoTemp = null;
            while(!bExistException && eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                    {
                        if(parser.getName().equals("BACKUP_LIST"))
                        {
                            String strVersionCode = parser.getAttributeValue("", "Ver");
                            int    nVersionCode   = VERSION_CODE_BASE;
                            if(strVersionCode!=null)
                            {
                                nVersionCode = Integer.valueOf(strVersionCode);
                            }
                        }
                        else if(parser.getName().equals("BACKUP"))
                        {
                            infoTemp = new BackupSimpleInfo();

                            // 版本号
                            String strVersionCode = parser.getAttributeValue("", "Ver");
                            // An entry without a Ver attribute is treated as version 1.
                            if (strVersionCode != null)
                                infoTemp.nVersionCode = Integer.valueOf(strVersionCode);
                            else
                                infoTemp.nVersionCode = VERSION_CODE_BASE;

                            //备份时间、用户描述
                            infoTemp.timeBackup.fromString(parser.getAttributeValue("", "Time"));
                            infoTemp.strUserDescription = parser.getAttributeValue("", "UserDesc");
                            // Boolean.valueOf returns false for a missing or non-"true" attribute,
                            // so PartFail defaults to false.
                            infoTemp.bPartFail          = Boolean.valueOf(parser.getAttributeValue("", "PartFail"));

                            // 部分数据需要处理
                            try
                            {
                            switch (infoTemp.nVersionCode)
                            {
                                // Version 1 stores the modify values directly. The in/out fields
                                // keep whatever defaults BackupSimpleInfo gives them.
                                case VERSION_CODE_BASE:
                                    infoTemp.nFileCountModify = Integer.valueOf(parser.getAttributeValue("", "FileCount"));
                                    infoTemp.lFileSizeModify  = Long.valueOf(parser.getAttributeValue("", "FileSize"));
                                    break;
                                default:
                                    // Any version other than 1 needs all eight attributes; a
                                    // missing one makes Integer.valueOf or Long.valueOf throw, and
                                    // that exception marks the file as broken.
                                    infoTemp.nFileInCount           = Integer.valueOf(parser.getAttributeValue("", "FileInCount"));
                                    infoTemp.lFileInSize            = Long.valueOf(parser.getAttributeValue("", "FileInSize"));
                                    infoTemp.nFileDeCount           = Integer.valueOf(parser.getAttributeValue("", "FileDeCount"));
                                    infoTemp.lFileDeSize            = Long.valueOf(parser.getAttributeValue("", "FileDeSize"));
                                    infoTemp.nAdditionFileInCount   = Integer.valueOf(parser.getAttributeValue("", "AdditionFileInCount"));
                                    infoTemp.lAdditionFileInSize    = Long.valueOf(parser.getAttributeValue("", "AdditionFileInSize"));
                                    infoTemp.nAdditionFileDeCount   = Integer.valueOf(parser.getAttributeValue("", "AdditionFileDeCount"));
                                    infoTemp.lAdditionFileDeSize    = Long.valueOf(parser.getAttributeValue("", "AdditionFileDeSize"));
                                    // Derived values: for example, FileInCount 12 and FileDeCount
                                    // 5 give nFileCountModify 7. The FileCount and FileSize
                                    // attributes are not read for these versions.
                                    infoTemp.nFileCountModify       = infoTemp.nFileInCount - infoTemp.nFileDeCount;
                                    infoTemp.lFileSizeModify        = infoTemp.lFileInSize - infoTemp.lFileDeSize;
                                    break;
                            }
                            }
                            catch (Exception e)
                            {
                                Lg.e(e);
                                bExistException = true;
                            }
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG:
                    {
                        // The entry is added only when its end tag arrives. An entry whose
                        // attributes failed to parse never gets here, because the exception ends
                        // the loop first.
                        if(parser.getName().equals("BACKUP"))
                        {
                            if(infoTemp != null && listBackupSimpleInfo!=null)
                            {
                                listBackupSimpleInfo.add(infoTemp);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                try
                {
                    // An error while advancing the parser ends the loop and marks the file as
                    // broken.
                    eventType = parser.next();
                }
                catch (Exception e)
                {
                    Lg.e(e);
                    bExistException = true;
                }
            }
        }

        if(inStream != null)
        {
            try
            {
                inStream.close();
            }
            catch (IOException e)
            {
                Lg.e(e);
            }
        }

        // Any failure empties the list and hands the file to BrokenXMLCollector, which moves it to
        // the error folder.
        if(bExistException)
        {
            if(listBackupSimpleInfo != null)
                listBackupSimpleInfo.clear();
            BrokenXMLCollector.RemoveFileToErrorFolderByName(strPathFileName);
        }

        if (bTPRet) tp.end(1, "LOGIC::BackupSimpleHistoryFile::FromFile()");
        return !bExistException;
    }

    // 写入文件
    public boolean DumpFile(String strMachineName, String strPathFileName)
    {
        // Writes nothing and returns true when the machine is not in the map. Otherwise it returns
        // false only when serialization or writing throws, and in that case the partly written
        // file is deleted.
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::BackupSimpleHistoryFile::DumpFile()");

        boolean                             bExistException = false;
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHistorySimpleInfo.get(strMachineName);
        if(listBackupSimpleInfo != null)
        {
            // When this helper returns false, the file's contents are cleared before it is
            // reopened for writing.
            if (!Util.MakeSureExistPathAndNoExistFile(strPathFileName))
            {
                Util.ClearFileContent(strPathFileName);
            }
            // 开始写文件
            File            fileDump  = null;
            FileOutputStream outStream = null;
            try
            {
                fileDump = new File(strPathFileName);
                // FileOutputStream truncates an existing file, so the new XML replaces the old
                // contents entirely.
                outStream = new FileOutputStream(fileDump);

                XmlSerializer serializer = Xml.newSerializer();

                serializer.setOutput(outStream, "UTF-8");
                serializer.startDocument("UTF-8", true);
                // 写入BACKUP_LIST属性
                {
                    serializer.startTag(null, "BACKUP_LIST");

                    // The list element always carries the current VERSION_CODE, while each BACKUP
                    // element keeps its own entry's version.
                    serializer.attribute(null, "Ver", String.valueOf(VERSION_CODE));

                    // 写入BACKUP信息
                    for (BackupSimpleInfo temp : listBackupSimpleInfo)
                    {
                        serializer.startTag(null, "BACKUP");

                        // Version Code
                        serializer.attribute(null, "Ver",       String.valueOf(temp.nVersionCode));

                        // Backup History
                        serializer.attribute(null, "Time",      temp.timeBackup.toString());
                        serializer.attribute(null, "UserDesc",  temp.strUserDescription);
                        // FileCount and FileSize are written for every entry, but FromFile reads
                        // them back only for version 1 entries.
                        serializer.attribute(null, "FileCount", String.valueOf(temp.nFileCountModify));
                        serializer.attribute(null, "FileSize",  String.valueOf(temp.lFileSizeModify));
                        serializer.attribute(null, "PartFail",  String.valueOf(temp.bPartFail));
                        // Entries of version 2 or above get all eight in/out attributes. This
                        // matches FromFile, which requires all eight for any version other than 1.
                        if(temp.nVersionCode >= VERSION_CODE_DEPRECATED_MODIFY_SIZE_AND_COUNT)
                        {
                            serializer.attribute(null, "FileInCount", String.valueOf(temp.nFileInCount));
                            serializer.attribute(null, "FileInSize", String.valueOf(temp.lFileInSize));
                            serializer.attribute(null, "FileDeCount", String.valueOf(temp.nFileDeCount));
                            serializer.attribute(null, "FileDeSize", String.valueOf(temp.lFileDeSize));
                            serializer.attribute(null, "AdditionFileInCount", String.valueOf(temp.nAdditionFileInCount));
                            serializer.attribute(null, "AdditionFileInSize", String.valueOf(temp.lAdditionFileInSize));
                            serializer.attribute(null, "AdditionFileDeCount", String.valueOf(temp.nAdditionFileDeCount));
                            serializer.attribute(null, "AdditionFileDeSize", String.valueOf(temp.lAdditionFileDeSize));
                        }

                        serializer.endTag(null, "BACKUP");
                    }

                    serializer.endTag(null, "BACKUP_LIST");
                }

                serializer.endDocument();
                // Flushing inside the try means a write failure here is caught and causes the file
                // to be deleted below.
                outStream.flush();
            }
            catch (Exception e)
            {
                Lg.e(e);
                bExistException = true;
            }
            finally
            {
                if(outStream != null)
                {
                    try
                    {
                        outStream.close();
                    }
                    catch (IOException e1)
                    {
                        Lg.e(e1);
                    }
                }

                // A failed write leaves no partial XML behind. The next FromFile then finds no
                // file, rather than a truncated one.
                if(bExistException && fileDump != null)
                {
                    fileDump.delete();
                }
            }
        }

        if (bTPRet) tp.end(1, "LOGIC::BackupSimpleHistoryFile::DumpFile()");
        // Reports whether an exception was caught. It says nothing about whether the machine
        // existed.
        return  !bExistException;
    }
}
