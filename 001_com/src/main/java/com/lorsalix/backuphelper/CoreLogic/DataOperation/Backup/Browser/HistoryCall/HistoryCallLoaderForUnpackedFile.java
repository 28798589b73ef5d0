/*
 * Loads a machine's call history from the newest unpacked copy in the data files instead of a
 * snapshot. It builds the history-call export path, downloads the latest copy to that local path,
 * then parses the same file into a list.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.HistoryCall;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.BrowserCommon.BrowserCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;

public class HistoryCallLoaderForUnpackedFile {
    public ArrayListEx<HistoryCallCommon.HistoryCallInfo> GetHistoryInfoList(
            PFS pfs, String strMachine, BakRC4Crypter crypter, KeepWorkCallBack kwcb
    ) {
        ArrayListEx<HistoryCallCommon.HistoryCallInfo> listInfo = null;

        PathTransformer pt = new PathTransformer(strMachine);
        pt.SetType(Common.BAK_TYPE.HISTORY_CALL);
        String strLocalPathFileName = pt.GetExportPathFileName(null);

        // The remote name is mapped from the local export path, so the download looks up the
        // newest write of exactly that history file.
        if(BrowserCommon.DownloadFromUnpackedFiles(
                pfs,
                pt.LocalPathToRemote(strLocalPathFileName,null),
                strLocalPathFileName,
                crypter,
                kwcb

        ))
        {
            listInfo = new ArrayListEx<HistoryCallCommon.HistoryCallInfo>();
            // On a parse failure the list is discarded, so a null result means either the download
            // or the parse failed.
            if(false == HistoryCallCommon.LoadFromFile(strLocalPathFileName, listInfo, true))
                listInfo = null;
        }

        return listInfo;
    }
}
