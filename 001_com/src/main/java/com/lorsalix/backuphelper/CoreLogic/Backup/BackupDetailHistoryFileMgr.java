/*
 * Caches parsed detail-history files per machine name, with AddFile keeping at most one file per
 * snapshot time in each machine's list. GetFile and CombineFileInfo look in this cache first; they
 * match a snapshot index to a cached file through the simple-history file's time lookup. On a miss
 * they fall back to DownloadFile, which fetches the XML from the newest PFS pack to a local path,
 * parses it and caches it. The map and one 1638400-byte transfer buffer are shared by every call
 * on the instance.
 */
package com.lorsalix.backuphelper.CoreLogic.Backup;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile.BackupDetailHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile.BackupSimpleHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.Helper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;

/**
 * 按机器名缓存已下载的备份详细历史文件
 */
public class BackupDetailHistoryFileMgr
{
    /**
     * An existing entry with an equal time (compareTo returns 0) is removed before the new file is
     * appended, so re-adding the same snapshot replaces it instead of duplicating it; the break
     * stops iterating as soon as the list has been modified.
     */
    public void AddFile(String strMachineName, BackupDetailHistoryFile file)
    {
        ArrayListEx<BackupDetailHistoryFile> listFile = m_mapBackupDetailHistoryFile.get(strMachineName);
        if (listFile == null)
        {
            listFile = new ArrayListEx<BackupDetailHistoryFile>();
            m_mapBackupDetailHistoryFile.put(strMachineName, listFile);
        }
        for (BackupDetailHistoryFile fileTemp : listFile)
        {
            if (fileTemp == null)
                continue;
            if (file.GetTime().compareTo(fileTemp.GetTime())==0)
            {
                listFile.remove(fileTemp);break;
            }
        }
        listFile.add(file);
    }

    /**
     * Returns null when the index has no snapshot time for this machine, when the PFS has no
     * packs, when the download fails or when parsing fails. A successful parse is already cached
     * here through AddFile.
     */
    public BackupDetailHistoryFile DownloadFile(PFS pfs, UserBakMgr backupMgr, String strMachineName, int nSnapshotIndex, WorkingStepGetter stepGetter)
    {
        BackupSimpleHistoryFile backupSimpleHistoryFile = backupMgr.GetBackupSimpleHistoryFile();
        Time timeSnapshot = backupSimpleHistoryFile.GetTimeDuplicateByIndex(nSnapshotIndex, strMachineName);
        if (timeSnapshot == null)
            return null;

        if (pfs.getPackCount() == 0)
            return null;

        PFSSessionDesc descSession = new PFSSessionDesc();
        descSession.reset();
        // Reads from the newest pack; for example, with 3 packs the session opens pack index 2.
        descSession.nPackIndex = pfs.getPackCount() - 1;
        PFSSession session = pfs.createSession(descSession);
        session.begin();
        String strDetailFileLocalPath = GetLocalPathFileName(strMachineName, timeSnapshot);
        PFSFileDesc descFile = new PFSFileDesc();
        descFile.reset();
        descFile.strFileName = GetRemotePathFileName(strMachineName, timeSnapshot);
        descFile.fr.bRead = true;
        descFile.fr.bWrite = false;
        Common.PFS_FILE_DOWNLOAD eDownloadResult = Helper.DownloadFileFromPFS(session, descFile, strDetailFileLocalPath, m_Buffer, backupMgr.GetCrypter(), null, stepGetter, false);
        // Once begin() has run, every return path ends the session and then releases it, so a
        // failed download still frees the session.
        if (eDownloadResult != Common.PFS_FILE_DOWNLOAD.SUCCESS)
        {
            if (!session.end(true))
            {
                Lg.e("BackupDetailHistory::DownloadFile(): PFS session end fail! perhaps occur null-pointer exception.");
            }
            pfs.releaseSession(session);
            return null;
        }
        BackupDetailHistoryFile file = new BackupDetailHistoryFile();
        // A parse failure yields null and trips the assertion, and the broken file is not cached.
        if (!file.FromFile(strDetailFileLocalPath))
        {
            file = null;
            Assert.AST(false);
        } else
        {
            AddFile(strMachineName, file);
        }
        // The local copy is deleted only when the debug flag is set; by then its contents are
        // already parsed into memory.
        if (Debug.bRemoveExportFile)
        {
            File fileTemp = new File(strDetailFileLocalPath);
            fileTemp.delete();
        }
        if (!session.end(true))
        {
            Lg.e("BackupDetailHistory::DownloadFile(): PFS session end fail! perhaps occur null-pointer exception.");
        }
        pfs.releaseSession(session);
        return file;
    }

    public BackupDetailHistoryFile GetFile(PFS pfs, UserBakMgr backupMgr, String strMachineName, int nSnapshotIndex, WorkingStepGetter stepGetter)
    {
        ArrayListEx<BackupDetailHistoryFile> listFile = m_mapBackupDetailHistoryFile.get(strMachineName);
        if ((listFile == null) || (listFile.isEmpty()))
        {
            // DownloadFile has already cached the result, so this second AddFile only replaces the
            // entry with itself.
            BackupDetailHistoryFile backupDetailFile = DownloadFile(pfs, backupMgr, strMachineName, nSnapshotIndex, stepGetter);
            if (backupDetailFile != null)
                AddFile(strMachineName, backupDetailFile);
            return backupDetailFile;

        }
        BackupSimpleHistoryFile backupSimpleHistoryFile = backupMgr.GetBackupSimpleHistoryFile();
        for (BackupDetailHistoryFile backupDetailFile : listFile)
        {
            // Each cached file's time is mapped back to a snapshot index, and the first match
            // wins; with no match the file is downloaded as on a cache miss.
            if (backupSimpleHistoryFile.GetSnapshotByTime(backupDetailFile.GetTime(), strMachineName) == nSnapshotIndex)
                return backupDetailFile;
        }
        BackupDetailHistoryFile backupDetailFile = DownloadFile(pfs, backupMgr, strMachineName, nSnapshotIndex, stepGetter);
        if (backupDetailFile != null)
            AddFile(strMachineName, backupDetailFile);
        return backupDetailFile;
    }


    /**
     * 合并从第0个到指定快照的详细信息，缺少的文件会先下载
     */
    public BackupDetailHistoryFile.BackupDetailInfo CombineFileInfo(PFS pfs, UserBakMgr backupMgr, String strMachineName, int nEndSnapshotIndex, WorkingStepGetter stepGetter)
    {
        ArrayListEx<BackupDetailHistoryFile> listFile = m_mapBackupDetailHistoryFile.get(strMachineName);
        if (listFile == null)
        {
            listFile = new ArrayListEx<BackupDetailHistoryFile>();
            m_mapBackupDetailHistoryFile.put(strMachineName, listFile);
        }
        BackupDetailHistoryFile.BackupDetailInfo infoCombin = new BackupDetailHistoryFile.BackupDetailInfo();
        BackupSimpleHistoryFile simpleHistoryFile = backupMgr.GetBackupSimpleHistoryFile();
        // The bound is inclusive and the order runs from oldest to newest: nEndSnapshotIndex 2
        // combines snapshots 0, 1 and 2 in that order, and indices without a time are skipped.
        for (int i = 0; i <= nEndSnapshotIndex; i++)
        {
            Time timeSnapshot = simpleHistoryFile.GetTimeDuplicateByIndex(i, strMachineName);
            if (timeSnapshot == null)
                continue;
            BackupDetailHistoryFile fileSpecify = null;
            for (BackupDetailHistoryFile fileTemp : listFile)
            {
                if (fileTemp == null)
                    continue;
                if (fileTemp.GetTime().compareTo(timeSnapshot)==0)
                {
                    fileSpecify = fileTemp;
                    break;
                }
            }
            if (fileSpecify == null)
            {
                fileSpecify = DownloadFile(pfs, backupMgr, strMachineName, i, stepGetter);
                if (fileSpecify != null)
                    AddFile(strMachineName, fileSpecify);

            }
            // A single snapshot that can be neither found nor downloaded discards the whole merge
            // and returns null rather than a partial result.
            if (fileSpecify == null)
                return null;
            infoCombin.Combine(fileSpecify.GetInfo());
        }
        return infoCombin;
    }


    public String GetRemotePathFileName(String strMachineName, Time time)
    {
        // The name is the machine name, the formatted time and "Detail.xml" joined with no
        // separator; the local variant adds the Common.FILE_ROOT prefix, so both names refer to
        // the same snapshot.
        return strMachineName + Util.TimeToString(time) + "Detail.xml";
    }

    public String GetLocalPathFileName(String strMachineName, Time time)
    {
        return Common.FILE_ROOT + strMachineName + Util.TimeToString(time) + "Detail.xml";
    }

    private TreeMapEx<String, ArrayListEx<BackupDetailHistoryFile>> m_mapBackupDetailHistoryFile = new TreeMapEx<String, ArrayListEx<BackupDetailHistoryFile>>();
    private byte[] m_Buffer = new byte[1638400];

}
