/*
 * Exposes the apps recorded in one backup snapshot to the app browser: descriptions, icon streams,
 * and the locations transfer tasks need to copy app, data and icon files. Initialize opens a PFS
 * session on the snapshot's pack index and builds a path transformer for the machine.
 * SetAppInfoList must then supply the AppDetailInfo list that every index refers to. Icon streams
 * are opened through the session and keyed by file location in m_mapOpenFile, so each location has
 * at most one open stream. They are closed one by one in releaseAppIconStream, or all together in
 * Release before the session ends.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.App;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileLocation;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.AppDetailInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDataDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppIconDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.Loader.AppLoader;
import com.lorsalix.backuphelper.Midware.AppBrowser.Stream.AppIconStream;

import java.util.Map;
import java.util.Set;

public class AppLoaderForSnapshot extends AppLoader
{
    private boolean                                                 m_bInitialized;


    private PFS                                                     m_PFS;
    private PFSSession                                              m_PFSSession;
    private PathTransformer                                         m_PathTransformer;
    private BakRC4Crypter                                           m_Crypter;
    /**
     * Open icon streams keyed by file location and ordered by PFSFileLocation.cmpor. An entry
     * lives from a successful createAppIconStream until releaseAppIconStream or Release.
     */
    private TreeMapEx<PFSFileLocation, AppIconStreamForSnapshot>    m_mapOpenFile;

    /**
     * Stays null until SetAppInfoList is called. Once initialized, every index-based method reads
     * this list, so it must be set before they are called.
     */
    private ArrayListEx<AppDetailInfo>                              m_listDetailInfo;

    public AppLoaderForSnapshot()
    {
        m_listDetailInfo = null;
        m_bInitialized = false;
        m_PFS = null;
        m_PFSSession = null;
        m_Crypter = null;
        m_mapOpenFile = new TreeMapEx<>(PFSFileLocation.cmpor);
    }

    public synchronized boolean Initialize(PFS pfs, String strMachineName, int nSnapshotIndex, BakRC4Crypter crypter) {

        boolean bResult = false;

        if(!m_bInitialized)
        {
            m_PFS = pfs;

            // The session is bound to the snapshot only through the pack index; the other
            // descriptor fields keep the values reset gives them.
            PFSSessionDesc descSession = new PFSSessionDesc();
            descSession.reset();
            descSession.nPackIndex = nSnapshotIndex;

            m_PFSSession = m_PFS.createSession(descSession);

            // If the session cannot be created or begun, the loader stays uninitialized and false
            // is returned.
            if(m_PFSSession == null || !m_PFSSession.begin())
            {
                return false;
            }

            // Icon paths are derived from the machine name with the APP backup type.
            // createAppIconStream and getTransferIconFileInfo both rely on this transformer.
            m_PathTransformer = new PathTransformer(strMachineName);
            m_PathTransformer.SetType(Common.BAK_TYPE.APP);
            // This single crypter is handed to every icon stream this loader opens.
            m_Crypter = crypter;

            m_bInitialized = true;
            bResult = true;
        }

        return bResult;
    }

    public synchronized boolean Release()
    {
        boolean bResult = false;

        if(m_bInitialized)
        {
            // Every stream still initialized is closed through the session before the session
            // ends; the map is cleared afterwards.
            if(!m_mapOpenFile.isEmpty())
            {
                Set<Map.Entry<PFSFileLocation, AppIconStreamForSnapshot>> set = m_mapOpenFile.entrySet();

                for (Map.Entry<PFSFileLocation, AppIconStreamForSnapshot> temp : set)
                {
                    AppIconStreamForSnapshot stream = temp.getValue();

                    if (stream.IsInitialized())
                    {
                        m_PFSSession.close(stream.GetFile());
                        stream.Release();
                    }
                }
            }

            m_mapOpenFile.clear();

            // A failed end is only logged. The session is still released and the loader reset, so
            // Release still returns true.
            if(!m_PFSSession.end(false))
            {
                Lg.e("AppLoaderForSnapshot::Release(): PFS session end fail! perhaps occur null-pointer exception.");
            }

            m_PFS.releaseSession(m_PFSSession);

            m_bInitialized = false;
            bResult = true;
        }

        return bResult;
    }

    public boolean IsInitialized()
    {
        return m_bInitialized;
    }

    public void SetAppInfoList(ArrayListEx<AppDetailInfo> listDetailInfo)
    {
        m_listDetailInfo = listDetailInfo;
    }

    @Override
    public int getAppCount()
    {
        // Reports 0 before Initialize; afterwards the count comes from the list given to
        // SetAppInfoList.
        return !m_bInitialized ? 0 : m_listDetailInfo.size();
    }

    @Override
    public void setAppDescList(ArrayListEx<AppDesc> listDesc) {
    }

    @Override
    public AppDesc getAppDesc(int nIndex)
    {
        // Returns null when uninitialized or when nIndex is past the end. Otherwise it builds a
        // new AppDesc from the detail entry on every call.
        AppDesc desc = null;

        if(!m_bInitialized)
        {
            return null;
        }
        else if(nIndex < m_listDetailInfo.size())
        {
            AppDetailInfo info = m_listDetailInfo.get(nIndex);
            desc = new AppDesc();

            // The icon part is filled only when the entry has icon info. strName stays null,
            // because icon streams are located by package name instead.
            if (info.iconInfo != null) {
                desc.iconDesc = new AppIconDesc();
                desc.iconDesc.strName = null;
                desc.iconDesc.lSize = info.iconInfo.lFileSize;
                desc.iconDesc.nHeight = info.iconInfo.nHeight;
                desc.iconDesc.nWidth = info.iconInfo.nWidth;
            }
            desc.strAppName       = info.strAppName;
            desc.strPackageName   = info.strPackageName;
            desc.strVersion       = info.strVersion;
            desc.nVersionCode     = info.nVersionCode;

            desc.lSize = info.lFileSize;

            // The data part is filled only when a data entry with a non-empty remote path exists.
            // Its MD5 is asked of the session on each call.
            if (info.dataInfo != null && !AlgoString.isEmpty(info.dataInfo.strRemotePathFileName))
            {
                desc.appDataDesc = new AppDataDesc();
                desc.appDataDesc.lFileSize = info.dataInfo.lFileSize;
                desc.appDataDesc.strRemotePathFileName = info.dataInfo.strRemotePathFileName;
                desc.appDataDesc.md5 = m_PFSSession.getFileMD5(info.dataInfo.strRemotePathFileName);
            }
        }

        return desc;
    }

    @Override
    public AppDataDesc getAppDataDesc(int nIndex)
    {
        AppDataDesc appDataDesc = null;

        // Same rules as the data part of getAppDesc: null when uninitialized, out of range, or
        // without a data entry that has a path.
        if (m_bInitialized && nIndex < m_listDetailInfo.size())
        {
            AppDetailInfo info = m_listDetailInfo.get(nIndex);

            if(info.dataInfo != null && !AlgoString.isEmpty(info.dataInfo.strRemotePathFileName))
            {
                appDataDesc = new AppDataDesc();
                appDataDesc.lFileSize = info.dataInfo.lFileSize;
                appDataDesc.strRemotePathFileName = info.dataInfo.strRemotePathFileName;
                appDataDesc.md5 = m_PFSSession.getFileMD5(info.dataInfo.strRemotePathFileName);
            }
        }

        return appDataDesc;
    }

    @Override
    public AppIconDesc getAppIconDesc(int nIndex) {

        AppIconDesc desc = null;

        if(!m_bInitialized)
        {
            return null;
        }
        else if (nIndex < m_listDetailInfo.size() && m_listDetailInfo.get(nIndex).iconInfo != null)
        {
            AppDetailInfo info = m_listDetailInfo.get(nIndex);
            desc = new AppIconDesc();

            desc.strName = null;

            desc.lSize = info.iconInfo.lFileSize;
            desc.nHeight = info.iconInfo.nHeight;
            desc.nWidth = info.iconInfo.nWidth;
        }

        return desc;
    }

    @Override
    public AppIconStream createAppIconStream(int nIndex)
    {
        if (!m_bInitialized)
        {
            return null;
        }
        else if (nIndex < 0 || nIndex >= m_listDetailInfo.size())
        {
            return null;
        }

        AppDetailInfo infoDetail = m_listDetailInfo.get(nIndex);

        // Icons kept in shared storage are not served through this snapshot session. The assertion
        // flags the call and null is returned.
        if (infoDetail.iconInfo != null && infoDetail.iconInfo.bShareStorage)
        {
            Assert.AST(false);
            return null;
        }
        else
        {
            // Builds the icon's remote path from the package name. The local export file name is
            // turned into its remote form at the ICON thumbnail level.
            String strRemotePathFileName = m_PathTransformer.GetAppIconExportFileName(infoDetail.strPackageName);
            strRemotePathFileName = m_PathTransformer.LocalPathToRemote(strRemotePathFileName, AppCommon.THUMBNAIL_LEVEL.ICON);

            // A null location means the snapshot holds no icon at that path.
            PFSFileLocation loc = m_PFSSession.getLocation(strRemotePathFileName);
            if (loc == null)
            {
                return null;
            }

            AppIconStreamForSnapshot stm;

            // The map key is a clone of the location the session returned.
            PFSFileLocation locnew = loc.clone();
            stm = m_mapOpenFile.get(locnew);

            // Only one open stream per file location
            if (stm != null)
            {
                return null;
            }
            else
            {
                // The icon is opened read-only through the session. A null file leaves stm null,
                // so the method returns null.
                PFSFileDesc descFile = new PFSFileDesc();
                descFile.reset();
                descFile.fr.bRead = true;
                descFile.fr.bWrite = false;

                descFile.strFileName = strRemotePathFileName;
                PFSFile file = m_PFSSession.open(descFile);

                if (file != null)
                {
                    stm = new AppIconStreamForSnapshot();

                    // bShareStorage is false, so the stream decodes every chunk with m_Crypter.
                    // Only an initialized stream is registered in the map.
                    if (stm.Initialize(file, m_Crypter, false))
                    {
                        m_mapOpenFile.put(locnew, stm);
                    }
                    else
                    {
                        stm = null;
                    }
                }
            }

            return stm;
        }
    }

    @Override
    public boolean releaseAppIconStream(AppIconStream stm)
    {
        if (!m_bInitialized)
        {
            return false;
        }

        boolean bResult = false;
        // The cast requires a stream made by this loader; any other AppIconStream throws
        // ClassCastException.
        AppIconStreamForSnapshot stream = (AppIconStreamForSnapshot) stm;

        PFSFile file = stream.GetFile();
        if (file == null)
        {
            Lg.e("AppLoaderForSnapshot::releaseAppIconStream() file is null");
            return false;
        }

        PFSFileLocation loc = file.getLocation();
        if (loc == null)
        {
            Lg.e("AppLoaderForSnapshot::releaseAppIconStream() file loc is null");
            file.close();
            return false;
        }

        // The stream is released only if it is the very one registered for its location.
        // AppIconStreamForSnapshot does not override equals, so this compares identity.
        AppIconStreamForSnapshot streamTemp = m_mapOpenFile.get(loc);
        if (streamTemp == null || !streamTemp.equals(stream))
        {
            return false;
        }

        // The entry is removed before closing, so a later createAppIconStream can open the same
        // location again.
        m_mapOpenFile.remove(stream.GetFile().getLocation());

        if (stream.IsInitialized())
        {
            m_PFSSession.close(stream.GetFile());
            stream.Release();
        }

        bResult = true;
        return bResult;
    }

    @Override
    public TransferTaskCommon.TransferFileInfo getTransferAppFileInfo(int nIndex)
    {
        TransferTaskCommon.TransferFileInfo transferFileInfo;

        // get is called before any check, so nIndex must lie within the list set by
        // SetAppInfoList.
        AppDetailInfo info = m_listDetailInfo.get(nIndex);

        if (info == null || AlgoString.isEmpty(info.strPackageName))
        {
            return null;
        }

        transferFileInfo = new TransferTaskCommon.TransferFileInfo();
        transferFileInfo.type_file = TransferTaskCommon.TYPE_FILE.APP;

        // Shared-storage apps are found by a file name built from the package name, the MD5 text
        // and the version code under the shared APP root. Size and MD5 come straight from the
        // detail entry.
        if (info.bShareStorage)
        {
            transferFileInfo.strRootPath = PathTransformer.GetShareStoragePath(Common.BAK_TYPE.APP);
            transferFileInfo.strFileName = PathTransformer.GetShareStorageFileName(Common.BAK_TYPE.APP, info.strPackageName, info.md5.toString(), info.nVersionCode);
            transferFileInfo.lSize       = info.lFileSize;
            transferFileInfo.md5         = info.md5;
        }
        else
        {
            // Otherwise the file's position inside the pack in abstract storage is looked up
            // through the session. A null result means nothing is returned.
            Util.PFSFileInASInfo pfsFileInASInfo = Util.getPFSFileInASInfo(info.strRemotePathFileName, m_PFSSession);

            if (pfsFileInASInfo == null)
            {
                return null;
            }

            // The root path and the crypter key both follow the share driver's BR method. The
            // transfer reads lSize bytes at lOffset from that file and uses this key.
            ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();

            transferFileInfo.strRootPath = sd.getRootPath(sd.getBRMethod());
            transferFileInfo.strFileName = pfsFileInASInfo.strFileName;
            transferFileInfo.lOffset = pfsFileInASInfo.lOffset;
            transferFileInfo.lSize = pfsFileInASInfo.lSize;
            transferFileInfo.md5 = pfsFileInASInfo.md5;
            transferFileInfo.btCrypt = Util.GetCrypterKey(sd.getBRMethod());
        }

        return transferFileInfo;
    }

    @Override
    public TransferTaskCommon.TransferFileInfo getTransferDataFileInfo(int nIndex)
    {
        TransferTaskCommon.TransferFileInfo transferFileInfo = null;

        AppDetailInfo info = m_listDetailInfo.get(nIndex);

        // Null when the app has no data entry or the entry's remote path is empty.
        if (info.dataInfo == null || AlgoString.isEmpty(info.dataInfo.strRemotePathFileName))
        {
            return null;
        }

        // The data file's position, size and MD5 are resolved the same way as for a non-shared app
        // file.
        Util.PFSFileInASInfo pfsFileInASInfo = Util.getPFSFileInASInfo(info.dataInfo.strRemotePathFileName, m_PFSSession);

        if (pfsFileInASInfo == null)
        {
            return null;
        }

        transferFileInfo = new TransferTaskCommon.TransferFileInfo();

        ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();

        transferFileInfo.strRootPath = sd.getRootPath(sd.getBRMethod());
        transferFileInfo.strFileName = pfsFileInASInfo.strFileName;
        transferFileInfo.lOffset = pfsFileInASInfo.lOffset;
        transferFileInfo.lSize = pfsFileInASInfo.lSize;
        transferFileInfo.md5 = pfsFileInASInfo.md5;
        transferFileInfo.type_file = TransferTaskCommon.TYPE_FILE.APPDATA;
        transferFileInfo.btCrypt = Util.GetCrypterKey(sd.getBRMethod());

        return transferFileInfo;
    }

    @Override
    public TransferTaskCommon.TransferFileInfo getTransferIconFileInfo(int nIndex)
    {

        TransferTaskCommon.TransferFileInfo transferFileInfo = null;

        AppDetailInfo info = m_listDetailInfo.get(nIndex);

        if (AlgoString.isEmpty(info.strPackageName))
        {
            return null;
        }

        // Uses the same path derivation as createAppIconStream, so both reach the same icon file.
        String strRemotePathFileName = m_PathTransformer.GetAppIconExportFileName(info.strPackageName);
        strRemotePathFileName = m_PathTransformer.LocalPathToRemote(strRemotePathFileName, AppCommon.THUMBNAIL_LEVEL.ICON);

        // A null result means the snapshot holds no icon for this package.
        Util.PFSFileInASInfo pfsFileInASInfo = Util.getPFSFileInASInfo(strRemotePathFileName, m_PFSSession);

        if (pfsFileInASInfo == null)
        {
            return null;
        }

        transferFileInfo = new TransferTaskCommon.TransferFileInfo();

        ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();

        transferFileInfo.strRootPath = sd.getRootPath(sd.getBRMethod());
        transferFileInfo.strFileName = pfsFileInASInfo.strFileName;
        transferFileInfo.lOffset = pfsFileInASInfo.lOffset;
        transferFileInfo.lSize = pfsFileInASInfo.lSize;
        transferFileInfo.md5 = pfsFileInASInfo.md5;
        transferFileInfo.type_file = TransferTaskCommon.TYPE_FILE.APPDATA;
        transferFileInfo.btCrypt = Util.GetCrypterKey(sd.getBRMethod());

        return transferFileInfo;
    }
}
