/*
 * Downloads the history SMS backup held in one snapshot pack to its local export file, then parses
 * that file into a list of SMS records.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.HistorySMS;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.BrowserCommon.BrowserCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;

public class HistorySMSLoaderForSnapshot
{
    /**
     * Returns null if the download or the parse fails, so a non-null list is always one that
     * LoadFromFile reported as loaded.
     */
    public ArrayListEx<HistorySMSCommon.SmsInfo> GetSMSInfoList(PFS pfs, String strMachine,int nSnapshotIndex, BakRC4Crypter crypter,KeepWorkCallBack kwcb)
    {
        ArrayListEx<HistorySMSCommon.SmsInfo> listInfo = null;

        PathTransformer pt = new PathTransformer(strMachine);
        pt.SetType(Common.BAK_TYPE.HISTORY_SMS);

        String strLocalPathFileName = pt.GetExportPathFileName(null);

        // The remote path is derived from the local export path, so both ends of the copy refer to
        // the same file of this machine's layout.
        if( BrowserCommon.DownloadFromSnapshot(pfs, nSnapshotIndex, pt.LocalPathToRemote(strLocalPathFileName, null), strLocalPathFileName, crypter, kwcb) )
        {
            listInfo = new ArrayListEx<HistorySMSCommon.SmsInfo>();

            // On a parse failure the partly filled list is dropped, so callers never receive
            // half-loaded records.
            if( !HistorySMSCommon.LoadFromFile(strLocalPathFileName, listInfo, true) )
                listInfo = null;
        }

        return listInfo;
    }
}
