/*
 * Loads a machine's contact list from the newest unpacked copy in the data files rather than from
 * a snapshot. It builds the contact export path, downloads the latest copy to that local path,
 * then parses the same file into a list.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Contact;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.BrowserCommon.BrowserCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;

public class ContactLoaderForUnpackedFile {
    public ArrayListEx<ContactCommon.ContactInfo> GetContactInfoList(
            PFS pfs, String strMachineName, BakRC4Crypter crypter, KeepWorkCallBack kwcb
    ) {
        ArrayListEx<ContactCommon.ContactInfo> listInfo = null;

        PathTransformer pt = new PathTransformer(strMachineName);
        pt.SetType(Common.BAK_TYPE.CONTACT);
        String strLocalPathFileName = pt.GetExportPathFileName(null);

        // The remote name is mapped from the local export path, so the download looks up the
        // newest write of exactly that contact file.
        if(BrowserCommon.DownloadFromUnpackedFiles(
            pfs,
            pt.LocalPathToRemote(strLocalPathFileName,null),
            strLocalPathFileName,
            crypter,
            kwcb

        ))
        {
            listInfo = new ArrayListEx<ContactCommon.ContactInfo>();
            // On a parse failure the list is discarded, so null means either the download or the
            // parse failed.
            if(false == ContactCommon.LoadFromFile(strLocalPathFileName, listInfo, true))
                listInfo = null;
        }

        return listInfo;
    }
}
