package com.lorsalix.backuphelper.CoreLogic.Backup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Telephony;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile.BackupDetailHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PathTransfromer;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterDesktop;
import com.lorsalix.backuphelper.CoreLogic.Helper;
import com.lorsalix.backuphelper.CoreLogic.Interface.BackupRestoreSetting;
import com.lorsalix.backuphelper.CoreLogic.LogicCallBack;
import com.lorsalix.backuphelper.CoreLogic.Progress.TaskProgress;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper;
import com.lorsalix.backuphelper.Driver.CSAnalyzerDriver.CSAnalyzerDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;

public class BakMachine implements WorkingStepGetter
{
    private Common.BAK_METHOD                           m_eBackupMethod;
    private InternalEnableWifiListener                  m_WifiEnableListener            = null;
    private BackupRestoreSetting                        m_UserSetting                   = null;
    private LogicCallBack                               m_LogicCB                       = null;
    private TaskProgress                                m_TaskPgr                       = null;
    private Context                                     m_Context                       = null;
    private UserBakMgr                                  m_BackupMgr                     = null;
    private PFS                                         m_PFS                           = null;
    private byte[]                                      m_Buffer                        = null;
    private Common.BAK_TYPE                             m_eCurrentEnumBakType           = Common.BAK_TYPE.INVALID;
    private Common.WORK_STATE                           m_eWorkState                    = Common.WORK_STATE.INVALID;
    private PathTransfromer                             m_PathTransfromer               = null;
    private BackupDetailHistoryFileMgr                  m_BackupDetailHistoryFileMgr    = null;
    private BakRC4Crypter                               m_RC4Crypter                    = null;
    private PackageManager                              m_PackageManager                = null;
    private PFSSession                                  m_PFSBackupSession              = null;
    private boolean                                     m_bWorkOnlyUnderWifi            = true;
    private PFSSession                                  m_PFSRestoreSession             = null;
    private PFSEnumFileCBForRestore                     m_PFSEnumFileCBRestore          = null;
    private DataSetterDesktop                           m_dataSetterDesktop             = null;
    private InstallHelper                               m_InstallHelper                 = null;
    private InstallHelper.RestoreTaskInfoDesktop        m_RestoreTaskInfoDesktop        = null;
    private RestoreFileInfoComparator                   m_Comparator                    = null;
    private ArrayListEx<RestoreFileInfo>                m_listMusicRemotePathFileName   = null;
    private ArrayListEx<RestoreFileInfo>                m_listPictureRemotePathFileName = null;
    private ArrayListEx<RestoreFileInfo>                m_listVideoRemotePathFileName   = null;
    private ArrayListEx<RestoreFileInfo>                m_listAppRemotePathFileName     = null;
    private ArrayListEx<RestoreFileInfo>                m_listOtherRemotePathFileName   = null;
    private ArrayListEx<RestoreFileInfo>                m_listNeedDownloadPathFileName  = null;

    private class RestoreParam
    {
        public int                      nExterdMask;
        public int                      nSerialNumber;
        public long                     lBackupTypeMask;
        public Common.RESTORE_MODE[]    arrRestoreMode;
        public int                      nSnapshotIndex;
        public Boolean                  bNeedRestoreAppData;
    };

    /*
     * Restore flow: walks the selected backup types, downloads and installs the
     * data, then removes local items that a replacing restore does not keep.
     */
    private boolean             AsyncRestore(RestoreParam m_RestoreParam)
    {
        PowerManager.WakeLock wl = null;
        long    lStartTime                      = System.currentTimeMillis();

        if( m_eBackupMethod == Common.BAK_METHOD.CLOUD )
        {
            String strUsername = AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount();
            CSAnalyzerDriver.getInstance().initialize(strUsername, false);
        }

        if( m_UserSetting.IsScreanOn() )
        {
            PowerManager pm = (PowerManager) m_Context.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AsyncRestore");
            wl.acquire();
        }

        m_TaskPgr.Reset();
        m_TaskPgr.SetWorkState(Common.CORE_LOGIC_WORK_STATE.RESTORE);
        m_TaskPgr.SetMaskAndSerialNumber(m_RestoreParam.nExterdMask, m_RestoreParam.nSerialNumber);
        m_InstallHelper.SetWorkState(Common.CORE_LOGIC_WORK_STATE.RESTORE);
        m_InstallHelper.SetExterdMask(m_RestoreParam.nExterdMask);
        m_InstallHelper.SetRestoreMode(m_RestoreParam.arrRestoreMode);

        boolean             bRestoreSuccess                 = false;
        boolean             bNoWifi                         = false;

        m_LogicCB.OnRestoreStart(m_RestoreParam.nExterdMask, m_RestoreParam.nSerialNumber);
        m_WifiEnableListener.Register();

        if( m_eBackupMethod == Common.BAK_METHOD.CLOUD && m_bWorkOnlyUnderWifi && !m_WifiEnableListener.m_bConnectWifi )
        {
            bNoWifi = true;
        }
        else
        {
            Common.TREE_STATE_BOOL      eCheckResult                    = Common.TREE_STATE_BOOL.INVALID;
            BackupDetailHistoryFile     backupDetailFile                = null;
            String                      strMachineName                  = GetDesc().strMachineName;

            if( m_RestoreParam.lBackupTypeMask == 0 )
            {
                eCheckResult                                            = Common.TREE_STATE_BOOL.TRUE;
            }
            else if( CheckNeedKeepWorking() )
            {
                backupDetailFile                                        =
                                                                        m_BackupDetailHistoryFileMgr.GetFile(m_PFS, m_BackupMgr, strMachineName, m_RestoreParam.nSnapshotIndex, this);

                if( backupDetailFile == null )
                {
                    eCheckResult                                        = Common.TREE_STATE_BOOL.FALSE;
                }
            }

            if( eCheckResult == Common.TREE_STATE_BOOL.TRUE )
            {
                bRestoreSuccess                                         = true;
            }
            else if( eCheckResult == Common.TREE_STATE_BOOL.FALSE )
            {
                bRestoreSuccess                                         = false;
            }
            else if( CheckNeedKeepWorking() )
            {
                PFSSessionDesc          descSession                 = new PFSSessionDesc();

                m_TaskPgr.SetTotalProgress(1);

                descSession.reset();

                descSession.nPackIndex                              = m_RestoreParam.nSnapshotIndex;
                m_PFSRestoreSession                                 = m_PFS.createSession(descSession);

                if( m_PFSRestoreSession != null )
                {
                    m_PFSRestoreSession.begin();

                    boolean             bIsDownloadDesktopData          = false;
                    boolean             bIsInstallDesktopData           = false;

                    RecycleRemoteFileInfo();
                    RecycleNeedDownloadFileInfo();

                    restore:
                    {
                        for( int n = 0; n < 1; )
                        {
                            if(        ( m_RestoreParam.lBackupTypeMask & Common.BAK_TYPE_MASK[15] ) == 0
                                    || ( m_RestoreParam.lBackupTypeMask & Common.BAK_TYPE_MASK[14] ) != 0 )
                            {
                                break;
                            }

                            SetCurrentEnumBakType(Common.BAK_TYPE.DESKTOP);

                            m_TaskPgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_ENUM_FILE);
                            m_TaskPgr.SetBakType(Common.BAK_TYPE.DESKTOP);

                            m_PFSEnumFileCBRestore.EnumExportFile(true);

                            m_PFSRestoreSession.enumFile(
                                    m_PathTransfromer.LocalPathToRemote(m_PathTransfromer.GetExportPath(null), null), true, m_PFSEnumFileCBRestore);

                            m_PFSEnumFileCBRestore.EnumExportFile(false);

                            if( !CheckNeedKeepWorking() )
                            {
                                break restore;
                            }

                            if( m_listOtherRemotePathFileName.isEmpty() )
                            {
                                break;
                            }

                            RestoreFileInfo infoTemp                    = m_listOtherRemotePathFileName.get(0);

                            if(    !CheckNeedDownload(infoTemp.eType, infoTemp.strRemotePathFileName, infoTemp.lSize, infoTemp.bIsExportFile, null)
                                    || m_listNeedDownloadPathFileName.isEmpty() )
                            {
                                break;
                            }

                            Assert.AST(m_listNeedDownloadPathFileName.size() == 1);

                            RestoreFileInfo info                        = m_listNeedDownloadPathFileName.get(0);
                            PFSFileDesc     fileDesc                    = new PFSFileDesc();

                            fileDesc.reset();

                            fileDesc.strFileName                        = m_PathTransfromer.CorrectPathTo(info.strLocalPathFileName, false);
                            fileDesc.strFileName                        = m_PathTransfromer.LocalPathToRemote(fileDesc.strFileName, null);

                            fileDesc.fr.bWrite                          = false;
                            fileDesc.fr.bRead                           = true;

                            Common.PFS_FILE_DOWNLOAD    eDownloadResult =
                            Helper.DownloadFileFromPFS(
                                    m_PFSRestoreSession, fileDesc, info.strTempPathFileName,
                                    m_Buffer, m_RC4Crypter, null, this, false );

                            if( !CheckNeedKeepWorking() )
                            {
                                break restore;
                            }

                            if( eDownloadResult != Common.PFS_FILE_DOWNLOAD.SUCCESS )
                            {
                                break;
                            }

                            info.bIsDownloadAlready                     = true;
                            bIsDownloadDesktopData                      = true;

                            m_RestoreTaskInfoDesktop.listNoInstallApp   = null;
                            m_RestoreTaskInfoDesktop.bCheckNoInstallApp = true;
                            m_RestoreTaskInfoDesktop.dataFile.strLocalPathFileName = info.strLocalPathFileName;
                            m_RestoreTaskInfoDesktop.dataFile.strTempPathFileName = info.strTempPathFileName;
                            m_RestoreTaskInfoDesktop.uuid               = info.uuidTask;

                            if(    m_dataSetterDesktop.SetData(m_RestoreTaskInfoDesktop, this, null)
                                   == Common.DATA_SET_RESULT.FAIL_DESKTOP_APP_NOT_EXIST )
                            {
                                SetCurrentEnumBakType(Common.BAK_TYPE.APP);
                                ArrayListEx<DesktopCommon.DesktopAppInfo> listAppInfoNeedRestore = new ArrayListEx<DesktopCommon.DesktopAppInfo>();

                                for (DesktopCommon.DesktopAppInfo infoApp : m_RestoreTaskInfoDesktop.listNoInstallApp)
                                {
                                    if (backupDetailFile.AppIsBackup(infoApp.strPkgName, infoApp.strAppVersion))
                                    {
                                        listAppInfoNeedRestore.add(infoApp);
                                    }
                                }

                                int nMaxCount = listAppInfoNeedRestore.size();

                                for (int i = 0; i < nMaxCount; ++i)
                                {
                                    DesktopCommon.DesktopAppInfo infoApp = listAppInfoNeedRestore.get(i);
                                    String strTempRemotePath = m_PathTransfromer.LocalPathToRemote(infoApp.strApkPath, null);
                                    PFSFileInfo fileInfo = m_PFSBackupSession.getFileInfo(strTempRemotePath);

                                    if (fileInfo != null)
                                    {
                                        CheckNeedDownload(Common.BAK_TYPE.APP, strTempRemotePath, fileInfo.lSize, false, infoApp.strPkgName);
                                    }
                                }

                                if( !CheckNeedKeepWorking() )
                                {
                                    break restore;
                                }
                            }
                            else
                            {
                                bIsInstallDesktopData                  = true;
                            }

                            break;
                        }

                        long                    lTotalSize                  = 0;

                        for (RestoreFileInfo temp : m_listNeedDownloadPathFileName)
                        {
                            lTotalSize += temp.lSize;
                        }

                        RecycleRemoteFileInfo();

                        if( !bIsDownloadDesktopData )
                        {
                            RecycleNeedDownloadFileInfo();
                        }

                        m_TaskPgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_ENUM_FILE);

                        for (int n = 1; n < 16; ++n)
                        {
                            if(    ( m_RestoreParam.lBackupTypeMask & Common.BAK_TYPE_MASK[n] ) == 0 )
                            {
                                continue;
                            }

                            SetCurrentEnumBakType(Common.BAK_TYPE.GetType(n));

                            m_TaskPgr.SetBakType(m_eCurrentEnumBakType);

                            switch( m_eCurrentEnumBakType )
                            {
                                case APP:
                                {
                                    m_PFSRestoreSession.enumFile(m_PathTransfromer.GetStructuredPath(null), true, m_PFSEnumFileCBRestore);

                                    if (m_RestoreParam.bNeedRestoreAppData )
                                    {
                                        m_PFSEnumFileCBRestore.EnumExportFile(true);

                                        m_PFSRestoreSession.enumFile(
                                                m_PathTransfromer.LocalPathToRemote(m_PathTransfromer.GetExportPath(null), null), true, m_PFSEnumFileCBRestore);

                                        m_PFSEnumFileCBRestore.EnumExportFile(false);
                                    }

                                    break;
                                }
                                case CONTACT:
                                case HISTORY_CALL:
                                case HISTORY_SMS:
                                case WALL_PAPER:
                                case WIFI:
                                {
                                    m_PFSEnumFileCBRestore.EnumExportFile(true);

                                    m_PFSRestoreSession.enumFile(m_PathTransfromer.LocalPathToRemote(m_PathTransfromer.GetExportPath(null), null), true, m_PFSEnumFileCBRestore);

                                    m_PFSEnumFileCBRestore.EnumExportFile(false);

                                    break;
                                }
                                case DESKTOP:
                                {
                                    if( !bIsDownloadDesktopData )
                                    {
                                        m_PFSEnumFileCBRestore.EnumExportFile(true);

                                        m_PFSRestoreSession.enumFile(m_PathTransfromer.LocalPathToRemote(m_PathTransfromer.GetExportPath(null), null), true, m_PFSEnumFileCBRestore);

                                        m_PFSEnumFileCBRestore.EnumExportFile(false);
                                    }

                                    break;
                                }
                                default:
                                {
                                    m_PFSRestoreSession.enumFile(m_PathTransfromer.GetStructuredPath(null), true, m_PFSEnumFileCBRestore);
                                    break;
                                }
                            }

                            if( !CheckNeedKeepWorking() )
                            {
                                break;
                            }
                        }

                        if( !CheckNeedKeepWorking() )
                        {
                            break restore;
                        }

                        SetCurrentEnumBakType(Common.BAK_TYPE.INVALID);

                        m_TaskPgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_CHECK_MD5);
                        CheckNeedDownload(m_listMusicRemotePathFileName);

                        if( !CheckNeedKeepWorking() )
                        {
                            break restore;
                        }

                        CheckNeedDownload(m_listPictureRemotePathFileName);

                        if( !CheckNeedKeepWorking() )
                        {
                            break restore;
                        }

                        CheckNeedDownload(m_listVideoRemotePathFileName);

                        if( !CheckNeedKeepWorking() )
                        {
                            break restore;
                        }

                        CheckNeedDownload(m_listAppRemotePathFileName);

                        if( !CheckNeedKeepWorking() )
                        {
                            break restore;
                        }

                        CheckNeedDownload(m_listOtherRemotePathFileName);

                        if( !CheckNeedKeepWorking() )
                        {
                            break restore;
                        }

                        m_TaskPgr.BeginTrans();

                        if(    !m_listNeedDownloadPathFileName.isEmpty() )
                        {
                            long lTotalSize1 = 0;

                            for (RestoreFileInfo temp : m_listNeedDownloadPathFileName)
                            {
                                lTotalSize1 += temp.lSize;
                            }

                            m_TaskPgr.ForwardTotalProgress( lTotalSize1 );

                            m_LogicCB.OnRestoreNotifyTaskInfo(
                                    m_RestoreParam.nExterdMask, m_RestoreParam.nSerialNumber, m_listNeedDownloadPathFileName );

                            PFSFileDesc fileDesc  = new PFSFileDesc();
                            int nLength = m_listNeedDownloadPathFileName.size();
                            for( int i = 0; i < nLength; ++i )
                            {
                                RestoreFileInfo info = m_listNeedDownloadPathFileName.get(i);

                                SetCurrentEnumBakType(info.eType);

                                fileDesc.reset();

                                if(info.bIsExportFile)
                                {
                                    fileDesc.strFileName = m_PathTransfromer.CorrectPathTo( info.strLocalPathFileName, false );
                                    fileDesc.strFileName = m_PathTransfromer.LocalPathToRemote( fileDesc.strFileName, null );
                                }
                                else
                                {
                                    fileDesc.strFileName = m_PathTransfromer.LocalPathToRemote( info.strLocalPathFileName, null );
                                }

                                fileDesc.fr.bWrite = false;
                                fileDesc.fr.bRead = true;

                                m_TaskPgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_DOWNLOAD);
                                m_TaskPgr.SetBakType(info.eType);
                                m_TaskPgr.SetItemNameString(info.strRemotePathFileName);

                                if( !info.bIsDownloadAlready )
                                {
                                    Common.PFS_FILE_DOWNLOAD eResult = Helper.DownloadFileFromPFS(
                                            m_PFSRestoreSession, fileDesc, info.strTempPathFileName,
                                            m_Buffer, m_RC4Crypter, m_TaskPgr, this,
                                            Common.BAK_TYPE_BLOCK_CRYPTE[info.eType.GetValue()]);

                                    if( eResult != Common.PFS_FILE_DOWNLOAD.SUCCESS )
                                    {
                                        if( eResult == Common.PFS_FILE_DOWNLOAD.FAIL_REMOTE_FILE_NOT_EXIST )
                                        {
                                            m_LogicCB.OnRestoreSingleTaskResult(m_RestoreParam.nExterdMask,
                                                    info.uuidTask, Common.DATA_SET_RESULT.FAIL_REMOTE_FILE_NOT_EXIST);
                                        }
                                        else
                                        {
                                            m_LogicCB.OnRestoreSingleTaskResult(m_RestoreParam.nExterdMask,
                                                    info.uuidTask, Common.DATA_SET_RESULT.FAIL_DOWNLOAD_DATA_BROKEN);
                                        }
                                        continue;
                                    }
                                }
                                else
                                {
                                    m_TaskPgr.ForwardCurProgress(info.lSize);
                                }

                                if( !CheckNeedKeepWorking() )
                                {
                                    break;
                                }

                                if( !(    info.eType == Common.BAK_TYPE.DESKTOP && bIsInstallDesktopData ) )
                                {
                                    boolean bSkipRestore = false;

                                    if( info.eType == Common.BAK_TYPE.HISTORY_SMS && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT )
                                    {
                                        m_LogicCB.OnRegisterSMSApp(m_RestoreParam.nExterdMask, m_RestoreParam.nSerialNumber);

                                        boolean bRegSuccess = false;
                                        String strHelperPkgName = m_Context.getPackageName();

                                        // Wait up to 60 seconds for this app to become the default SMS app
                                        for( int x = 0; x < 60; ++x )
                                        {
                                            if( AlgoString.isEqual( Telephony.Sms.getDefaultSmsPackage(m_Context), strHelperPkgName ) )
                                            {
                                                bRegSuccess = true;
                                                break;
                                            }

                                            try
                                            {
                                                Thread.sleep(1000);
                                            }
                                            catch( Exception ex )
                                            {
                                            }

                                            if( m_eWorkState == Common.WORK_STATE.INTERRUPT )
                                            {
                                                break;
                                            }
                                        }

                                        if( !bRegSuccess )
                                        {
                                            bSkipRestore = true;
                                        }
                                    }

                                    if( !CheckNeedKeepWorking() )
                                    {
                                        break;
                                    }

                                    if( !bSkipRestore )
                                    {
                                        m_InstallHelper.InstallFileAndData(info, this, m_TaskPgr);
                                    }

                                    if( info.eType == Common.BAK_TYPE.HISTORY_SMS && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT )
                                    {
                                        if( AlgoString.isEqual( Telephony.Sms.getDefaultSmsPackage(m_Context), m_Context.getPackageName() ) )
                                        {
                                            m_LogicCB.OnUnregisterSMSApp(m_RestoreParam.nExterdMask, m_RestoreParam.nSerialNumber);
                                        }
                                    }
                                }

                                if( !CheckNeedKeepWorking() )
                                {
                                    break;
                                }
                            }
                        }

                        if( !CheckNeedKeepWorking() )
                        {
                            break restore;
                        }

                        m_TaskPgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_DELETE_LOCAL);

                        long        lBackupTypeMask     = backupDetailFile.GetBackupTypeMask();

                        for(int n = 1; n < 16; ++n )
                        {
                            if(        ( m_RestoreParam.lBackupTypeMask & lBackupTypeMask & Common.BAK_TYPE_MASK[n] ) == 0
                                    || m_RestoreParam.arrRestoreMode[n] != Common.RESTORE_MODE.REPLACE )
                            {
                                continue;
                            }

                            m_TaskPgr.SetBakType(Common.BAK_TYPE.GetType(n));

                            switch( n )
                            {
                                case 10:
                                case 11:
                                case 12:
                                {
                                    ArrayListEx<RestoreFileInfo> listTemp = null;
                                    Cursor cursor = null;

                                    switch( n )
                                    {
                                        case 10:
                                        {
                                            listTemp = m_listMusicRemotePathFileName;
                                            cursor = Util.GetAllMusic(m_Context);
                                            break;
                                        }
                                        case 11:
                                        {
                                            listTemp = m_listPictureRemotePathFileName;
                                            cursor = Util.GetAllPicture(m_Context);
                                            break;
                                        }
                                        case 12:
                                        {
                                            listTemp = m_listVideoRemotePathFileName;
                                            cursor = Util.GetAllVideo(m_Context);
                                            break;
                                        }
                                        default:
                                            break;
                                    }

                                    Collections.sort( listTemp, m_Comparator );

                                    RestoreFileInfo infoFinder = new RestoreFileInfo();

                                    if( cursor.moveToFirst() )
                                    {
                                        do
                                        {
                                            infoFinder.strLocalPathFileName = cursor.getString(0);

                                            File fileTemp = new File( infoFinder.strLocalPathFileName );

                                            if( fileTemp.exists() )
                                            {
                                                int nIndex = Collections.binarySearch( listTemp, infoFinder, m_Comparator );

                                                if (nIndex < 0)
                                                {
                                                    fileTemp.delete();

                                                    Uri uri = Uri.fromFile(fileTemp);
                                                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                                    m_Context.sendBroadcast(scanFileIntent);

                                                    m_TaskPgr.SetItemNameString(infoFinder.strLocalPathFileName);
                                                }
                                                else
                                                {
                                                    RecycleRemoteFileInfo(listTemp.remove(nIndex));
                                                }

                                                if( !CheckNeedKeepWorking() )
                                                {
                                                    break;
                                                }
                                            }

                                        } while( cursor.moveToNext() );
                                    }

                                    cursor.close();

                                    break;
                                }
                                case 14:
                                {
                                    Iterator<PackageInfo> iter = m_PackageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES).iterator();
                                    String strSelfPackageName   = m_Context.getPackageName();
                                    Collections.sort( m_listAppRemotePathFileName, m_Comparator );

                                    RestoreFileInfo infoFinder = new RestoreFileInfo();

                                    while (iter.hasNext())
                                    {
                                        PackageInfo packageInfo = iter.next();
                                        if (packageInfo.packageName.equals(strSelfPackageName))
                                        {
                                            continue;
                                        }

                                        if( (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 )
                                        {
                                            continue;
                                        }

                                        if( !AppCommon.IsAppInstalled(m_Context, packageInfo.packageName) )
                                        {
                                            continue;
                                        }

                                        try
                                        {
                                            infoFinder.strLocalPathFileName = m_PackageManager.getApplicationInfo(packageInfo.packageName, 0).sourceDir;

                                            if( infoFinder.strLocalPathFileName.startsWith(Common.FOLDER_FLAG) )
                                            {
                                                infoFinder.strLocalPathFileName = infoFinder.strLocalPathFileName.substring(1);
                                            }

                                            int nIndex = Collections.binarySearch( m_listAppRemotePathFileName, infoFinder, m_Comparator );

                                            if (nIndex < 0)
                                            {
                                                AppCommon.UninstallApp(m_Context, packageInfo.packageName);
                                                AppCommon.ClearAppData(packageInfo.packageName);
                                                m_TaskPgr.SetItemNameString(infoFinder.strLocalPathFileName);
                                            }
                                            else
                                            {
                                                RecycleRemoteFileInfo(m_listAppRemotePathFileName.remove(nIndex));
                                            }

                                            if( !CheckNeedKeepWorking() )
                                            {
                                                break;
                                            }
                                        }
                                        catch (PackageManager.NameNotFoundException e)
                                        {
                                        }
                                    }

                                    break;
                                }
                                default:
                                    break;
                            }

                            if( !CheckNeedKeepWorking() )
                            {
                                break;
                            }
                        }

                        m_TaskPgr.ForwardCurProgress(1);
                    }

                    RecycleRemoteFileInfo();
                    RecycleNeedDownloadFileInfo();

                    if( !m_PFSRestoreSession.end(true) )
                    {
                        Lg.e(String.format("AsyncRestore(): [%s]PFS session end fail! perhaps occur null-pointer exception.", m_eBackupMethod.toString()));
                    }

                    m_PFS.releaseSession(m_PFSRestoreSession);

                    Helper.PFSCheckup(m_PFS, m_LogicCB);

                    m_PFSRestoreSession = null;

                    if( CheckNeedKeepWorking() )
                    {
                        bRestoreSuccess = true;
                    }
                }
            }
        }

        m_TaskPgr.EndTrans();
        m_WifiEnableListener.Unregister();

        Common.BACKUP_RESTORE_RESULT eResult;

        if( bRestoreSuccess )
        {
            eResult = Common.BACKUP_RESTORE_RESULT.SUCCESS;
        }
        else if( bNoWifi )
        {
            eResult = Common.BACKUP_RESTORE_RESULT.FAIL_NO_WIFI;
        }
        else if( CheckNeedKeepWorking() )
        {
            eResult = Common.BACKUP_RESTORE_RESULT.FAIL;
        }
        else
        {
            eResult = Common.BACKUP_RESTORE_RESULT.FAIL_INTERRUPT;
        }

        m_TaskPgr.SetWorkState(Common.CORE_LOGIC_WORK_STATE.INVALID);
        InternalSetWorkState(Common.WORK_STATE.INVALID);

        if( wl != null )
        {
            wl.release();
        }

        m_LogicCB.OnRestoreEnd(m_RestoreParam.nExterdMask, m_RestoreParam.nSerialNumber, eResult);

        if( m_eBackupMethod == Common.BAK_METHOD.CLOUD )
        {
            String strUsername = AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount();
            CSAnalyzerDriver.getInstance().record(strUsername, "restore", bRestoreSuccess ? "success" : "failure", System.currentTimeMillis() - lStartTime);
            CSAnalyzerDriver.releaseInstance();
        }

        return bRestoreSuccess;
    }

}
