/*
 * Retrieves a machine's SMS export from one snapshot of the pack file system and parses it into a
 * list of message records, holding each parsed list in a per-snapshot cache. A miss builds the
 * export path, downloads that file through a session bound to the snapshot, ends and releases the
 * session, and then parses the local copy. Only a successful download adds a cache entry.
 * Otherwise null is returned and the next call downloads again.
 */
package com.lorsalix.backuphelper.CoreLogic.Backup.Browser.Contact;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PathTransfromer;
import com.lorsalix.backuphelper.CoreLogic.Helper;

////////////////////////////////////////////////////////////////////////////////
public class SMSLoader
{
    /**
     * One entry per snapshot that has loaded successfully. Nothing ever evicts entries.
     */
    private TreeMapEx<Integer, ArrayListEx<HistorySMSCommon.SmsInfo>> m_mapAllSnapshotInfo;

    public SMSLoader()
    {
        // 按快照缓存，不做容量控制
        m_mapAllSnapshotInfo = new TreeMapEx< Integer, ArrayListEx<HistorySMSCommon.SmsInfo> >();
    }

    public ArrayListEx<HistorySMSCommon.SmsInfo> GetSMSInfoList(PFS pfs, String strMachine, int nSnapshotIndex, BakRC4Crypter crypter, WorkingStepGetter stepGetter)
    {
        // Callers receive the cached list object itself, not a separate list.
        ArrayListEx<HistorySMSCommon.SmsInfo> listInfo = m_mapAllSnapshotInfo.get(nSnapshotIndex);
        if (listInfo == null)
        {
            PathTransfromer pt = new PathTransfromer(strMachine);
            pt.SetType(Common.BAK_TYPE.HISTORY_SMS);
            String strLocalPathFileName = pt.GetExportPathFileName(null);

            byte[] buffer = new byte[1024*1600];
            PFSFileDesc     desc    = new PFSFileDesc();
            PFSSessionDesc descSession = new PFSSessionDesc();

            desc.reset();
            // Both the download target and the remote name are derived from one local export path.
            desc.strFileName  = pt.LocalPathToRemote(strLocalPathFileName, null);  // 相对当前Snapshot的文件名
            desc.fr.bWrite = false;
            desc.fr.bRead = true;

            descSession.reset();
            descSession.nPackIndex  = nSnapshotIndex;

            PFSSession session = pfs.createSession(descSession);
            Common.PFS_FILE_DOWNLOAD eResult = Common.PFS_FILE_DOWNLOAD.INVALID;
            if(session.begin())
                eResult = Helper.DownloadFileFromPFS(session, desc, strLocalPathFileName, buffer, crypter, null, stepGetter, false);

            // end runs whether or not begin succeeded, and releaseSession follows it.
            session.end(false);                             // 清理操作，请按照以下顺序清理
            pfs.releaseSession(session);

            // A failed or never-started download leaves listInfo null, which the caller receives
            // as the result.
            if (eResult == Common.PFS_FILE_DOWNLOAD.SUCCESS)
            {
                listInfo = new ArrayListEx<>();
                HistorySMSCommon.LoadFromFile(strLocalPathFileName, listInfo, true);
                m_mapAllSnapshotInfo.put(nSnapshotIndex, listInfo);
            }
        }

        return listInfo;
    }
}
