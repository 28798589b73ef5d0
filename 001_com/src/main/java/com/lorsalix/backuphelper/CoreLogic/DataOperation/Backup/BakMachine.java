package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Telephony;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileInfoInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSEnumCallBack;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileLocation;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupCellBaseInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupInfoListener;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupSnapshotInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.BakInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.BakMachineDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.AppDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.BaseDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.MusicDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.PictureDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.VideoDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.DataGetResult;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.DataSetResult;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.OperationResult;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreBaseParam;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.SpecialList;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.UserBakDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.BackupDataInfoFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.BackupDetailHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.BackupSimpleHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PictureCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.RingtoneCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.VideoCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.WallPaperCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.WifiCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterApp;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterBlueTooth;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterContact;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterDesktop;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterHistoryCall;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterHistorySMS;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterHotPot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterMemo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterMusic;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterPicture;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterRingtone;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterVideo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterVoiceMemo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterWallPaper;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.DataGetterWifi;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogicCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterDesktop;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Interface.BackupRestoreSetting;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgress;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;
import com.lorsalix.backuphelper.Driver.CSAnalyzerDriver.CSAnalyzerDriver;
import com.lorsalix.backuphelper.Extern.CompareableFile;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class BakMachine implements KeepWorkCallBack{
    private DataOperationLogicCallBack                                           m_LogicCB                                    = null;

    // 任务进度回调
    private TaskProgress                                            m_TaskPgr                                    = null;

    // Logic中创建的Wifi使能对象
    private InternalEnableWifiListener                              m_WifiEnableListener                         = null;


    // 备份方式
    private Common.BAK_METHOD                                       m_eBackupMethod                              ;

    // 按照本地路径排序的比较
    public class RestoreFileInfoComparator implements Comparator<RestoreFileInfo>{
        /**
         * Orders nulls first, then entries with a null strLocalPathFileName, then the rest by
         * String.compareTo on the local path. Two nulls compare equal, so sorting never throws on
         * null entries or null paths.
         */
        @Override
        public int compare(RestoreFileInfo e1, RestoreFileInfo e2) {
            if ( e1 == null && e2 == null )
                return 0;

            if ( e1 != null && e2 == null )
                return 1;

            if ( e1 == null && e2 != null )
                return -1;

            // Both paths null counts as equal, so such entries keep no defined order relative to
            // each other after a sort.
            if ( e1.strLocalPathFileName == null && e2.strLocalPathFileName == null )
                return 0;

            if ( e1.strLocalPathFileName != null && e2.strLocalPathFileName == null )
                return 1;

            if ( e1.strLocalPathFileName == null && e2.strLocalPathFileName != null )
                return -1;

            // Plain lexicographic comparison by UTF-16 code unit, so it is case sensitive: "B.jpg"
            // sorts before "a.jpg".
            return e1.strLocalPathFileName.compareTo(e2.strLocalPathFileName);
        }
    };

    private RestoreFileInfoComparator   m_Comparator = null;

    private ArrayListEx<RestoreFileInfo>    m_listMusicRemotePathFileName       = null;
    private ArrayListEx<RestoreFileInfo>    m_listPictureRemotePathFileName     = null;
    private ArrayListEx<RestoreFileInfo>    m_listVideoRemotePathFileName       = null;
    private ArrayListEx<RestoreFileInfo>    m_listAppRemotePathFileName         = null;
    private ArrayListEx<RestoreFileInfo>    m_listOtherRemotePathFileName       = null;
    private ArrayListEx<RestoreFileInfo>    m_listNeedDownloadPathFileName      = null;
    private ArrayListEx<RestoreFileInfo>    m_listIdelNeedDownloadPathFileName  = null;


    ////////////////////////////////////////////////////////////////////////////////
    //
    // interface
    //
    ////////////////////////////////////////////////////////////////////////////////
    public boolean Initialize(DataOperationLogic core, UserBakMgr backupMgr, BakMachineDesc machineDesc){
        boolean bResult = false;

        // A second Initialize call while already initialized does nothing and returns false. It
        // does not rebind to a new core, manager or machine description.
        if ( !m_bInitialized ){

            m_Context = core.GetContext();
            m_WifiEnableListener = new InternalEnableWifiListener(m_Context);
            m_UserSetting = new InternalBackupRestoreSetting();
            m_LogicCB = core.GetLogicCallBack();
            m_TaskPgr = new TaskProgress(m_LogicCB);

            m_Desc = machineDesc;

            m_BackupMgr = backupMgr;
            m_eBackupMethod = backupMgr.GetDesc().eMethod;
            m_PFS = m_BackupMgr.GetPFS();
            // Sixteen slots so that the getter index can be used directly as the type number
            // 1..15. Slot 0 is never filled and stays null, so any loop over this array has to
            // skip index 0.
            m_arrDataGetter = new DataGetter[16];

            // 声明回调
            m_PFSEnumFileCBBackup = new PFSEnumFileCBForBackup();
            m_PFSEnumFileCBRestore = new PFSEnumFileCBForRestore();

            // 缓存
            m_Buffer = new byte[1638400];

            m_listNeedRemoveRemotePathFileName = new ArrayListEx<String>();

            m_Comparator = new RestoreFileInfoComparator();

            //List的初始化。
            m_listMusicRemotePathFileName = new ArrayListEx<RestoreFileInfo>();
            m_listPictureRemotePathFileName = new ArrayListEx<RestoreFileInfo>();
            m_listVideoRemotePathFileName = new ArrayListEx<RestoreFileInfo>();
            m_listAppRemotePathFileName = new ArrayListEx<RestoreFileInfo>();
            m_listOtherRemotePathFileName = new ArrayListEx<RestoreFileInfo>();
            m_listNeedDownloadPathFileName = new ArrayListEx<RestoreFileInfo>();
            m_listIdelNeedDownloadPathFileName = new ArrayListEx<RestoreFileInfo>();

            // Built from the machine name, so path translation is bound to this machine for the
            // lifetime of the object.
            m_PathTransfromer = new PathTransformer(machineDesc.strMachineName);

            m_InstallHelper = new InstallHelper();
            m_InstallResultCB = new InternalInstallResultCallBack();
            m_InstallHelper.Initialize(core, new InternalInstallAppCallBack(), m_InstallResultCB);
            m_dataSetterDesktop = new DataSetterDesktop(m_Context, m_InstallHelper);

            m_RestoreTaskInfoDesktop = new InstallHelper.RestoreTaskInfoDesktop();

            // 创建信息文件
            m_DataInfoExtracter = new BackupDataInfoExtracter();
            m_BackupDataInfoFile = new BackupDataInfoFile();
            // The info file is loaded for this backup method and machine name, so every machine
            // keeps its own data info file.
            m_BackupDataInfoFile.FromFile(backupMgr.GetDesc().eMethod, machineDesc.strMachineName);

            // 备份历史文件接口
            m_BackupSimpleHistoryFile   = backupMgr.GetBackupSimpleHistoryFile();
            m_BackupDetailHistoryFileMgr= backupMgr.GetBackupDetailHistoryFileMgr();

            // 加密器
            m_RC4Crypter                = backupMgr.GetCrypter();

            // PackageManager
            m_PackageManager = m_Context.getPackageManager();

            // 导出应用数据时排除的垃圾路径
            m_SpecialList = AppMain.GetApplication().getLCC().GetFileGarbageMgr().GetSpecialList();

            // 按类型索引创建各数据获取器，索引0不使用
            for ( int i = 1; i < 16; i++ ){
                switch( i ){
                case 1:
                    m_arrDataGetter[i] = new DataGetterContact(m_Context, this);
                    break;

                case 2:
                    m_arrDataGetter[i] = new DataGetterHistoryCall(m_Context, this);
                    break;

                case 3:
                    m_arrDataGetter[i] = new DataGetterHistorySMS(m_Context, this);
                    break;

                case 4:
                    m_arrDataGetter[i] = new DataGetterBlueTooth(m_Context, this);
                    break;

                case 5:
                    m_arrDataGetter[i] = new DataGetterWifi(m_Context, this);
                    break;

                case 6:
                    m_arrDataGetter[i] = new DataGetterHotPot(m_Context, this);
                    break;

                case 7:
                    m_arrDataGetter[i] = new DataGetterRingtone(m_Context, this);
                    break;

                case 8:
                    m_arrDataGetter[i] = new DataGetterMemo(m_Context, this);
                    break;

                case 9:
                    m_arrDataGetter[i] = new DataGetterVoiceMemo(m_Context, this);
                    break;

                case 10:
                    m_arrDataGetter[i] = new DataGetterMusic(m_Context, this);
                    break;

                case 11:
                    m_arrDataGetter[i] = new DataGetterPicture(m_Context, this);
                    break;

                case 12:
                    m_arrDataGetter[i] = new DataGetterVideo(m_Context, this);
                    break;

                case 13:
                    m_arrDataGetter[i] = new DataGetterWallPaper(m_Context, this);
                    break;

                case 14:
                    m_arrDataGetter[i] = new DataGetterApp(m_Context, this);
                    break;

                case 15:
                    m_arrDataGetter[i] = new DataGetterDesktop(m_Context, this);
                    break;

                default:
                    Assert.AST(false);
                    m_arrDataGetter[i] = null;
                    break;
                }
            }

            m_bInitialized = true;
            bResult = true;
        }

        return bResult;
    }

    public boolean Release()
    {
        // Release only clears the initialized flag. Fields, getters, buffers and running threads
        // are left as they are, and a later Initialize allocates everything again.
        boolean bResult = false;

        if ( m_bInitialized )
        {

            m_bInitialized = false;
            bResult = true;
        }

        return bResult;
    }

    public boolean IsInitialized()
    {
        return m_bInitialized;
    }


    /**
     * 是否正在进行备份恢复相关工作
     * @return
     */
    public boolean IsWorking(){

        // 是否正在备份
        if ( m_thdBackup != null && m_thdBackup.isAlive() )
            return true;

        // 是否正在恢复
        if ( m_thdRestore != null && m_thdRestore.isAlive() )
            return true;

        return false;
    }

    /**
     * 任务进度回调接口。
     * @param lDeltaTime
     */
    public void OnExecute(long lDeltaTime)
    {
        // Progress advances in both WORK and SUSPEND, so elapsed time keeps being reported while
        // paused. In INVALID, INTERRUPT or any other state it is not driven.
        switch ( m_eWorkState ){
        case WORK:
            m_TaskPgr.OnExecute(lDeltaTime);
            break;
        case SUSPEND:
            m_TaskPgr.OnExecute(lDeltaTime);
            break;
        default:
            break;
        }
    }

    /**
     * 更改工作状态（停止和开始）
     *
     *      (1)原始状态为 WORK 时，可以改为 SUSPEND/INTERRUPT。
     *      (2)原始状态为 SUSPEND 时，可以改为 WORK/INTERRUPT。
     *      其它情况不做更改并返回 false。
     * @param eState
     * @return
     */
    public synchronized boolean SetWorkState(Common.WORK_STATE eState)
    {
        boolean bResult = false;
        // Only WORK and SUSPEND can be left through this public method, and never toward INVALID.
        // Returning to INVALID after a task is done only through InternalSetWorkState.
        boolean bLeaveWork = (m_eWorkState==Common.WORK_STATE.WORK &&
                (eState==Common.WORK_STATE.SUSPEND || eState==Common.WORK_STATE.INTERRUPT));
        boolean bLeaveSuspend = (m_eWorkState==Common.WORK_STATE.SUSPEND &&
                (eState==Common.WORK_STATE.WORK || eState==Common.WORK_STATE.INTERRUPT));

        if (bLeaveWork || bLeaveSuspend)
        {
            m_eWorkState = eState;
            bResult = true;
        }

        return bResult;
    }

    /**
     * Sets the state with no transition check. It is used to start a task from INVALID, which
     * SetWorkState would reject.
     */
    private synchronized void InternalSetWorkState(Common.WORK_STATE eState)
    {
        m_eWorkState = eState;
    }

    /**
     * Not synchronized, so a caller may read a state that another thread is changing at the same
     * moment.
     */
    public Common.WORK_STATE GetWorkState()
    {
        return m_eWorkState;
    }


    /**
     * 设置是否工作只在wifi的情况。
     * @param bWorkOnlyUnderWifi 外部的配置参数。
     */
    public void SetSettingWorkUnderWifi(boolean bWorkOnlyUnderWifi){
        m_bWorkOnlyUnderWifi = bWorkOnlyUnderWifi;
    }

    public BakMachineDesc GetDesc(){
        return m_Desc;
    }

    public BackupDataInfoFile GetBackupDataInfoFile()
    {
        return m_BackupDataInfoFile;
    }
    ////////////////////////////////////////////////////////////////////////////////
    //
    // 备份流程
    //
    ////////////////////////////////////////////////////////////////////////////////
    private static final int    PRE_HANDLE_PROGRESS         = 1;
    private static final int    EXPORT_PROGRESS             = 1;
    private static final int    ENDING_WORK_PROGRESS        = 512;

    // 本机环境描述
    private BakMachineDesc                                                  m_Desc                       ;

    // 依赖
    private boolean                                     m_bInitialized              = false;
    private Common.BAK_TYPE                             m_eCurrentEnumBakType       = Common.BAK_TYPE.INVALID;
    private Common.WORK_STATE                           m_eWorkState                = Common.WORK_STATE.INVALID;

    private byte[]                                      m_Buffer                    = null;

    private Context                                     m_Context                   = null;
    private UserBakMgr                                  m_BackupMgr                 = null;
    private PFS                                         m_PFS                       = null;
    private PFSSession                                  m_PFSIndexFileSession       = null;
    private PathTransformer                                                  m_PathTransfromer                    =null;
    private PackageManager                                  m_PackageManager            = null;
    private BackupSimpleHistoryFile                     m_BackupSimpleHistoryFile   = null;
    private BackupDetailHistoryFileMgr                  m_BackupDetailHistoryFileMgr= null;
    private BakRC4Crypter                               m_RC4Crypter                = null;


    // 备份
    private class BackupThread extends ThreadEx{

        public BackupThread(String strThreadName) {
            super(strThreadName);
        }

        @Override
        public void run() {
            super.run();
            // The thread reads the shared m_BackupParam when it runs, not a copy taken at start.
            AsyncBackup(m_BackupParam);
        }
    };

    private class BackupParam extends BackupBaseParam{
        public int                              nExterdMask             ;
        public int                              nSerialNumber           ;
    }

    private BackupThread                                m_thdBackup                 = null;
    private PFSSession                                  m_PFSBackupSession          = null;
    private PFSEnumFileCBForBackup                      m_PFSEnumFileCBBackup       = null;
    private long                                        m_lNeedRemoveFileSizeAmout  = 0;
    /**
     * When set, the current backup task stores the BackupDataInfoFile even when it would otherwise
     * skip that step.
     */
    private boolean                     m_bForceDumpBackupDataInfoFile  = false;                //当前备份任务需要强制存储BackupDataInfoFile
    private boolean                                     m_bBackupNeedDeepFileCompare= false;
    private boolean                                     m_bWorkOnlyUnderWifi        = true;
    private BackupParam                                 m_BackupParam               = new BackupParam();

    private BackupDataInfoExtracter     m_DataInfoExtracter = null;

    // 执行备份使用到的主要类
    private DataGetter[]                                m_arrDataGetter             = null;
    private BackupDataInfoFile                          m_BackupDataInfoFile        = null;
    private ArrayListEx<String>                         m_listNeedRemoveRemotePathFileName           = null;
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 其它
    private BackupRestoreSetting                        m_UserSetting               = null;

    public void BeginBackup(int nExterdMask, int nSerialNumber, String strUserDescription, BackupDescSet desc,
            BackupInfoListener listener, boolean bSkipUpload, boolean bGenBackupParamFile, boolean bOnlyUploadData)
    {
        // The parameters and settings are written before the busy check, so a rejected call still
        // overwrites m_BackupParam while a running backup may be reading it.
        m_BackupParam.nExterdMask = nExterdMask;
        m_BackupParam.nSerialNumber = nSerialNumber;
        m_BackupParam.strUserDescription = strUserDescription;
        m_BackupParam.desc = desc;
        m_BackupParam.listener = listener;
        m_BackupParam.bSkipUpload = bSkipUpload;
        m_BackupParam.bGenBackupParamFile = bGenBackupParamFile;
        m_BackupParam.bOnlyUploadData = bOnlyUploadData;
        // The deep-compare and Wifi-only flags are read from user settings at each start, which
        // overrides any earlier SetSettingWorkUnderWifi call.
        m_bBackupNeedDeepFileCompare = m_UserSetting.IsNeedDeepCheck();
        m_bWorkOnlyUnderWifi = m_UserSetting.IsWorkOnlyUnderWifi();

        // 已有任务在进行时直接以失败结束
        if ( GetWorkState() != Common.WORK_STATE.INVALID )
        {
            m_LogicCB.OnBackupEnd(nExterdMask, nSerialNumber, m_eBackupMethod, GetDesc().strMachineName,
                    Common.BACKUP_RESTORE_RESULT.FAIL, null);
        }
        else
        {
            // The state is set to WORK before the thread starts, so a second BeginBackup made
            // right after this sees a busy state.
            InternalSetWorkState(Common.WORK_STATE.WORK);
            m_thdBackup = new BackupThread("BackupThread");
            m_thdBackup.start();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 恢复，PFS Enumerate File 回调
    private RestoreThread                               m_thdRestore                = null;
    private PFSSession                                  m_PFSRestoreSession         = null;
    private PFSEnumFileCBForRestore                     m_PFSEnumFileCBRestore      = null;
    private RestoreParam                                m_RestoreParam              = new RestoreParam();

    private class RestoreThread extends ThreadEx{

        public RestoreThread(String strThreadName) {
            super(strThreadName);
        }

        @Override
        public void run() {
            super.run();
            // The thread reads the shared m_RestoreParam when it runs, in the same way backup
            // reads its parameter.
            AsyncRestore(m_RestoreParam);
        }
    };

    private class RestoreParam{
        public int                                      nExterdMask             ;
        public Common.RESTORE_MODE[]                    arrRestoreMode          ;
        public long                                     lBackupTypeMask         ;
        public int                                      nSnapshotIndex          ;
        public int                                      nSerialNumber           ;
        /**
         * Boxed Boolean, so it can also be null, and unboxing it without a check would throw.
         */
        public Boolean                                  bNeedRestoreAppData     ;
    }

    // DesktopSetter
    private DataSetterDesktop                           m_dataSetterDesktop = null;
    private InstallHelper m_InstallHelper = null;
    private InstallHelper.RestoreTaskInfoDesktop m_RestoreTaskInfoDesktop = null;

    //--------------------------------------------------------
    //  Task information base class
    //--------------------------------------------------------
    public class BackupTaskInfo
    {

    }

    //--------------------------------------------------------
    //  Backup information structures
    //--------------------------------------------------------
    public class BackupTaskInfoContact extends BackupTaskInfo
    {
        public ArrayListEx<ContactCommon.ContactInfo>           listInfo    = null;     // 需要备份的联系人
        public int                  nItemCount  = 0;
        public BackupCellBaseInfo   dataFile    = new BackupCellBaseInfo();
    }
    public class BackupTaskInfoHistoryCall extends BackupTaskInfo
    {
        public ArrayListEx<HistoryCallCommon.HistoryCallInfo>   listInfo    = null;     // 需要备份的通话记录
        public int                  nItemCount  = 0;
        public BackupCellBaseInfo   dataFile    = new BackupCellBaseInfo();
    }
    public class BackupTaskInfoHistorySMS extends BackupTaskInfo
    {
        public ArrayListEx<HistorySMSCommon.SmsInfo>            listInfo    = null;     // 需要备份的短信
        public int                  nItemCount  = 0;
        public BackupCellBaseInfo   dataFile    = new BackupCellBaseInfo();
    }
    public class BackupTaskInfoBlueTooth extends BackupTaskInfo
    {
    }
    public class BackupTaskInfoWifi extends BackupTaskInfo
    {
        public BackupCellBaseInfo   configFile  = new BackupCellBaseInfo();
    }
    public class BackupTaskInfoHotPot extends BackupTaskInfo
    {

    }
    public class BackupTaskInfoRingtone extends BackupTaskInfo
    {
        public int                  nRingtoneType   = 0;
        public BackupCellBaseInfo   audioFile       = new BackupCellBaseInfo();
    }
    public class BackupTaskInfoMemo extends BackupTaskInfo
    {

    }
    public class BackupTaskInfoVoiceMemo extends BackupTaskInfo
    {
    }
    public class BackupTaskInfoMusic extends BackupTaskInfo
    {
        public BackupCellBaseInfo   audioFile   = new BackupCellBaseInfo();
    }
    public class BackupTaskInfoPicture extends BackupTaskInfo
    {
        public String                   strSysThumbPathFileName = null;     // 图片的系统缩略图文件名
        public BackupCellBaseInfo       imageFile               = new BackupCellBaseInfo();
        /**
         * Holds up to three thumbnail levels; the backup-side cleanup probes levels 1 and 2 by
         * index.
         */
        public BackupCellBaseInfo[]     arrThumbnailFiles       = new BackupCellBaseInfo[3];
    }
    public class BackupTaskInfoVideo extends BackupTaskInfo
    {
        public BackupCellBaseInfo   videoFile   = new BackupCellBaseInfo();         // 视频文件信息
        /**
         * Null when the video has no thumbnail stored.
         */
        public BackupCellBaseInfo   thumbFile   = null;                             // 视频的缩略图
    }
    public class BackupTaskInfoApp extends BackupTaskInfo
    {
        public String               strPackageName  = "";
        public int                  nVersionCode    = 0;                                // 应用的版本号
        public BackupCellBaseInfo   apkFile         = new BackupCellBaseInfo();        // 应用的安装包文件
        public BackupCellBaseInfo   iconFile        = null;                                                 // 应用的图标文件信息，可为空

        public BackupCellBaseInfo   dataFile        = null;                                                 // 应用的数据文件信息，可为空
    }
    public class BackupTaskInfoWallPaper extends BackupTaskInfo
    {
        public BackupCellBaseInfo   dataFile    = new BackupCellBaseInfo();
    }
    public class BackupTaskInfoDesktop extends BackupTaskInfo
    {
        public BackupCellBaseInfo   dataFile    = new BackupCellBaseInfo();
    }

    /**
     * Enumeration callback for backup. For each remote file of the current module it checks
     * whether the local source still exists, and if not, queues the remote file and its thumbnails
     * for removal. info must be set before enumeration, and its per-module list must have an entry
     * at the module's index.
     */
    private class PFSEnumFileCBForBackup implements PFSEnumCallBack {
        public BackupDetailHistoryFile.BackupDetailInfo     info;

        @Override
        public boolean onEnum( PFS pfs, PFSSession session, String strPathFileName, PFSFileInfoInternal fii)
        {
            PFSFileInfo         fi  = fii.fi;
            if( fi.bIsPath ) {
                return true;
            }

            //
            // 检查备份记录，验证这个文件是否存在，如果这个文件不存在了，先将文件从远程移除
            //
            String  strLocalPathFileName    = m_PathTransfromer.RemotePathToLocalNoCorrect(strPathFileName,null);
            // A remote name with no local counterpart is left alone: it is neither checked nor
            // queued for removal, and enumeration carries on.
            if( strLocalPathFileName == null ) {
                return true;
            }

            switch( m_eCurrentEnumBakType ) {
                case RINGTONE:
                    strLocalPathFileName    = RingtoneCommon.RemoveSuffix(strLocalPathFileName);
                    break;
                case APP:
                    // A .gz file directly under the structured path is skipped, so the
                    // local-existence check never queues it for removal from the remote side.
                    if( strPathFileName.endsWith(".gz") && strPathFileName.startsWith(m_PathTransfromer.GetStructuredPath(null)) ) {
                        return true;
                    }

                    // A ':' in the remote name marks a package-and-path mixed string, so the local
                    // path is pulled out of it before the existence check; names without ':' are
                    // checked as they stand.
                    if( strPathFileName.contains(":") ) {
                        strLocalPathFileName    = AppCommon.GetPathFromMixString(strLocalPathFileName);
                    }
                    break;
            }

            File    fPFN    = new File(strLocalPathFileName);

            // A missing local file is recorded four ways: in the per-module remove list of info,
            // in the pending-removal name list, in the pending byte total, and by unregistering
            // its location from the data info file. The four must stay in step so the totals match
            // the names.
            if( !fPFN.exists() ) {
                info.listRemoveListInModule.get(m_eCurrentEnumBakType.GetValue()).add(strPathFileName);

                m_TaskPgr.SetItemNameString(strPathFileName);

                m_listNeedRemoveRemotePathFileName.add(strPathFileName);
                m_lNeedRemoveFileSizeAmout += fi.lSize;
                m_BackupDataInfoFile.UnregFile(session.getLocation(strPathFileName));

                m_TaskPgr.SetItemNameString(strPathFileName);

                String  strTempRemotePath   = null;
                String  strOrgStructuredPath= null;

                //
                // 当前文件不存在，判断是否需要一并删除缩略图
                //
                switch( m_eCurrentEnumBakType ) {
                    case PICTURE:
                        strOrgStructuredPath  = m_PathTransfromer.GetStructuredPath(null);
                        if( strPathFileName.startsWith(strOrgStructuredPath) ) {
                            PFSFileDesc tempDesc    = new PFSFileDesc();
                            strTempRemotePath   	= strPathFileName.substring(strOrgStructuredPath.length());

                            // Starts at 1 because the main image itself was already queued above;
                            // levels 1 and 2 are its thumbnails, which share the same relative
                            // path under each level's structured root. With a relative path
                            // "a/b.jpg", level 1 and level 2 copies are probed at their own roots
                            // plus "a/b.jpg".
                            for(int i=1;i<3;i++) {
                                tempDesc.reset();

                                tempDesc.strFileName    = m_PathTransfromer.GetStructuredPath(PictureCommon.THUMBNAIL_LEVEL.GetType(i)) + strTempRemotePath;

                                tempDesc.fr.bWrite	= false;
                                tempDesc.fr.bRead	= true;

                                // The thumbnail is opened read-only just to learn whether it
                                // exists and its size; a null result means no thumbnail was stored
                                // and nothing is queued.
                                PFSFile tempRemoteFile  = session.open(tempDesc);
                                if( tempRemoteFile != null ) {
                                    m_listNeedRemoveRemotePathFileName.add(tempDesc.strFileName);
                                    m_lNeedRemoveFileSizeAmout += tempRemoteFile.getSize();
                                    m_BackupDataInfoFile.UnregFile(session.getLocation(tempDesc.strFileName));
                                    m_TaskPgr.SetItemNameString(tempDesc.strFileName);

                                    // Closed after its size is read so the session is not left
                                    // holding the handle while enumeration goes on.
                                    tempRemoteFile.close();
                                }
                            }
                        }
                        break;
                    case VIDEO:
                        strOrgStructuredPath  = m_PathTransfromer.GetStructuredPath(null);
                        if( strPathFileName.startsWith(strOrgStructuredPath) ) {
                            PFSFileDesc tempDesc    = new PFSFileDesc();
                            strTempRemotePath       = strPathFileName.substring(strOrgStructuredPath.length());

                            tempDesc.reset();

                            // The video thumbnail keeps the video's relative path with ".jpg"
                            // appended, e.g. "a/clip.mp4" becomes "a/clip.mp4.jpg" under the MINI
                            // root.
                            tempDesc.strFileName = m_PathTransfromer.GetStructuredPath(VideoCommon.THUMBNAIL_LEVEL.MINI) + strTempRemotePath + ".jpg";

                            tempDesc.fr.bWrite	= false;
                            tempDesc.fr.bRead	= true;

                            PFSFile tempRemoteFile  = session.open(tempDesc);
                            if( tempRemoteFile != null ) {
                                m_listNeedRemoveRemotePathFileName.add(tempDesc.strFileName);
                                m_lNeedRemoveFileSizeAmout += tempRemoteFile.getSize();
                                m_BackupDataInfoFile.UnregFile(session.getLocation(tempDesc.strFileName));
                                m_TaskPgr.SetItemNameString(tempDesc.strFileName);

                                tempRemoteFile.close();
                            }
                        }
                        break;
                }
            }

            // Returning false here ends the enumeration, so a cancel request stops the scan
            // between files.
            return CheckNeedKeepWorking();
        }
    }

    /**
     * Enumeration callback for restore. For each remote file it fills an idle RestoreFileInfo from
     * the list that matches the current module.
     */
    private class PFSEnumFileCBForRestore implements PFSEnumCallBack {

        private boolean     m_bEnumExportFile   = false;

        public PFSEnumFileCBForRestore()
        {}

        /**
         * Selects which half of an APP module is gathered: true picks exported .gz files, false
         * picks mixed package-and-path data entries.
         */
        public void EnumExportFile(boolean bEnumExportFile) {
            m_bEnumExportFile   = bEnumExportFile;
        }

        @Override
        public boolean onEnum( PFS pfs, PFSSession session, String strRemotePathFileName, PFSFileInfoInternal fii)
        {
            PFSFileInfo     fi      = fii.fi;

            //
            // 目录就跳过吧
            //
            if( fi.bIsPath ) {
                return true;
            }

            m_TaskPgr.SetItemNameString(strRemotePathFileName);

            //
            // 应用备份时，跳过不属于当前枚举类别的文件
            //
            if( m_eCurrentEnumBakType == Common.BAK_TYPE.APP ) {
                // In export mode only .gz files are taken; otherwise only names holding ':' are
                // taken, so each APP file lands in exactly one of the two passes.
                if( m_bEnumExportFile && !strRemotePathFileName.endsWith(".gz") ) {
                    return true;
                } else if( !m_bEnumExportFile && !strRemotePathFileName.contains(":") ) {
                    return true;
                }
            }

            //
            // 按模块类型取空闲的恢复信息，并填充相应的本地文件名
            //
            RestoreFileInfo     rfi     = null;

            switch( m_eCurrentEnumBakType ) {
                // Modules without their own list go to the shared list, and their local path is
                // left unset here.
                default:
                    rfi = GetIdleRestoreFileInfo(m_listOtherRemotePathFileName);
                    break;
                case APP:
                    if( !m_bEnumExportFile ) {
                        rfi = GetIdleRestoreFileInfo(m_listAppRemotePathFileName);
                        // The package name and local path are both parsed from the mixed remote
                        // name, and the path is mapped to its local form.
                        rfi.strPackageName          = AppCommon.GetPackageNameFromMixString(strRemotePathFileName);
                        rfi.strLocalPathFileName    = m_PathTransfromer.RemotePathToLocal(AppCommon.GetPathFromMixString(strRemotePathFileName),true,null);
                    } else {
                        rfi = GetIdleRestoreFileInfo(m_listOtherRemotePathFileName);
                        // For an exported archive the package name is taken from the file name
                        // itself.
                        rfi.strPackageName          = AlgoPath.getBigFileName(strRemotePathFileName);
                    }
                    break;
                case MUSIC:
                    rfi = GetIdleRestoreFileInfo(m_listMusicRemotePathFileName);
                    rfi.strLocalPathFileName    = m_PathTransfromer.RemotePathToLocal(strRemotePathFileName,true,null);
                    break;
                case PICTURE:
                    rfi = GetIdleRestoreFileInfo(m_listPictureRemotePathFileName);
                    rfi.strLocalPathFileName    = m_PathTransfromer.RemotePathToLocal(strRemotePathFileName,true,null);
                    break;
                case VIDEO:
                    rfi = GetIdleRestoreFileInfo(m_listVideoRemotePathFileName);
                    rfi.strLocalPathFileName    = m_PathTransfromer.RemotePathToLocal(strRemotePathFileName,true,null);
                    break;
            }
            // These fields are set for every module, after the switch, so each branch only fills
            // in what differs.
            rfi.strRemotePathFileName   = strRemotePathFileName;
            rfi.bIsExportFile           = m_bEnumExportFile;
            rfi.eType                   = m_eCurrentEnumBakType;
            rfi.lSize                   = fi.lSize;

            return CheckNeedKeepWorking();
        }
    }

    // 执行备份
    private boolean AsyncBackup( BackupParam param )
    {
        long lStartTime = System.currentTimeMillis();

        if ( m_eBackupMethod == Common.BAK_METHOD.CLOUD )
        {
            String strUsername = AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount();
            CSAnalyzerDriver.getInstance().initialize(strUsername, true);
        }

        PowerManager.WakeLock wakeLock = null;
        if ( m_UserSetting.IsScreanOn() )
        {
            PowerManager powerMgr = (PowerManager)(m_Context.getSystemService(Context.POWER_SERVICE));
            wakeLock = powerMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AsyncBackup");
            wakeLock.acquire();
        }

        // The Wi-Fi state is known before the parameters are dumped: the dump asks CheckNeedKeepWorking.
        m_WifiEnableListener.Register();

        // 如果指定需要保存备份参数则将备份参数保存到文件
        if ( param.bGenBackupParamFile )
        {
            UserBakDesc tempDesc = m_BackupMgr.GetDesc();
            BackupParamRecorder.DumpFile(tempDesc.eMethod, GetDesc().strMachineName, tempDesc.strRootPath, tempDesc.serverAddr.toString(), param, this);
        }

        boolean bBackupSuccess  = false;
        // 准备进行备份
        // 获取加解密器
        m_RC4Crypter = m_BackupMgr.GetCrypter();

        m_TaskPgr.Reset();
        m_TaskPgr.SetWorkState( Common.CORE_LOGIC_WORK_STATE.BACKUP) ;
        m_TaskPgr.SetMaskAndSerialNumber( param.nExterdMask, param.nSerialNumber );
        ResetBackupResult();

        if ( param.listener != null )
            param.listener.Start();

        boolean bNoWifi = false;
        boolean bLuckCapacity = false;
        boolean bPartOfBackupFail = false;
        String  strMachineName = GetDesc().strMachineName;

        boolean bUploadData = false;


        if (    m_eBackupMethod == Common.BAK_METHOD.CLOUD
             && m_bWorkOnlyUnderWifi
             && !m_WifiEnableListener.m_bConnectWifi )
        {
            bNoWifi = true;
        }
        else
        {
            m_LogicCB.OnBackupStart( param.nExterdMask, param.nSerialNumber, m_eBackupMethod, strMachineName  );

            Time timeSystem   = new Time();
            timeSystem.fillBySystemTime();

            // 准备创建快照会话
            PFSSessionDesc descSession      = new PFSSessionDesc();     // 相应的快照会话结构
            descSession.reset();
            descSession.nPackIndex          = -1;
            descSession.nParentPackIndex    = m_PFS.getPackCount() - 1;
            descSession.strPackName         = Helper.MakeSnapshotUniqueName(strMachineName, timeSystem);

            if ( CheckNeedKeepWorking() )
            {
                // 创建快照会话
                m_PFSBackupSession = m_PFS.createSession(descSession);

                if ( m_PFSBackupSession != null )
                {
                    ArrayListEx<String> listNeedRemoveLocalPathFileName = new ArrayListEx<String>();
                    boolean             bUpdateIndexFileSuccess     = false;


                    m_PFSBackupSession.begin();


                    BackupSimpleInfo backupSimpleInfo = new BackupSimpleInfo();

                    backupSimpleInfo.nVersionCode       = BackupSimpleHistoryFile.VERSION_CODE;
                    backupSimpleInfo.strUserDescription = param.strUserDescription;
                    backupSimpleInfo.timeBackup.copyFrom(timeSystem);
                    backupSimpleInfo.nSnapshotIndex     = m_PFS.getPackCount();

                    BackupDetailHistoryFile.BackupDetailInfo backupDetailInfo = new BackupDetailHistoryFile.BackupDetailInfo();
                    backupDetailInfo.timeBackup.copyFrom(timeSystem);

                    do
                    //*****************************************************************************
                    //
                    //                          数据导出
                    //
                    //*****************************************************************************
                    {
                        long lTotalCapacity             = 0;

                        m_TaskPgr.SetTotalProgress(512 + 1);      // 加1是预留给创建索引
                        m_TaskPgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_EXPORT);




                        // 导出联系人数据为xml文件，并计算所需容量
                        BackupTaskInfoContact    taskInfoContact           = null;
                        Common.DATA_GET_RESULT   eContactBakResult         = Common.DATA_GET_RESULT.INVALID;
                        if ( param.desc.contact != null )
                        {
                            taskInfoContact = new BackupTaskInfoContact();
                            taskInfoContact.listInfo = param.desc.contact.listInfo;
                            eContactBakResult = m_arrDataGetter[1].GetData(taskInfoContact, this, m_TaskPgr);
                            if ( !CheckNeedKeepWorking() )
                                break;
                        }

                        // 导出历史通话数据为xml文件，并计算所需容量
                        BackupTaskInfoHistoryCall taskInfoHistoryCall           = null;
                        Common.DATA_GET_RESULT    eHistoryCallBakResult         = Common.DATA_GET_RESULT.INVALID;
                        if ( param.desc.historyCall != null )
                        {
                            taskInfoHistoryCall = new BackupTaskInfoHistoryCall();
                            taskInfoHistoryCall.listInfo = param.desc.historyCall.listInfo;
                            eHistoryCallBakResult = m_arrDataGetter[2].GetData(taskInfoHistoryCall, this, m_TaskPgr);
                            if ( !CheckNeedKeepWorking() )
                                break;
                        }


                        // 导出历史短信条管理数据为xml文件，并计算所需容量
                        BackupTaskInfoHistorySMS  taskInfoHistorySMS            = null;
                        Common.DATA_GET_RESULT    eHistorySMSBakResult          = Common.DATA_GET_RESULT.INVALID;
                        if ( param.desc.historySMS != null )
                        {
                            taskInfoHistorySMS = new BackupTaskInfoHistorySMS();
                            taskInfoHistorySMS.listInfo = param.desc.historySMS.listInfo;
                            eHistorySMSBakResult = m_arrDataGetter[3].GetData(taskInfoHistorySMS, this, m_TaskPgr);
                            if ( !CheckNeedKeepWorking() )
                                break;
                        }

                        // 导出Wifi数据为xml文件，并计算所需容量
                        BackupTaskInfoWifi        taskInfoWifi                  = null;
                        Common.DATA_GET_RESULT    eWifiBakResult                = Common.DATA_GET_RESULT.INVALID;
                        if ( param.desc.uuidWifi != null )
                        {
                            m_TaskPgr.SetBakType(Common.BAK_TYPE.WIFI);
                            taskInfoWifi = new BackupTaskInfoWifi();
                            eWifiBakResult = m_arrDataGetter[5].GetData(taskInfoWifi, this, m_TaskPgr);
                            if ( !CheckNeedKeepWorking() )
                                break;
                        }

                        // 导出壁纸数据为xml文件，并计算所需容量
                        BackupTaskInfoWallPaper  taskInfoWallPaper             = null;
                        Common.DATA_GET_RESULT   eWallPaperBakResult           = Common.DATA_GET_RESULT.INVALID;
                        if ( param.desc.uuidWallPaper != null )
                        {
                            m_TaskPgr.SetBakType(Common.BAK_TYPE.WALL_PAPER);
                            taskInfoWallPaper = new BackupTaskInfoWallPaper();
                            eWallPaperBakResult = m_arrDataGetter[13].GetData(taskInfoWallPaper, this, m_TaskPgr);
                            if ( !CheckNeedKeepWorking() )
                                break;
                        }


                        // 导出桌面数据为xml文件，并计算所需容量
                        BackupTaskInfoDesktop     taskInfoDesktop               = null;
                        Common.DATA_GET_RESULT    eDesktopBakResult             = Common.DATA_GET_RESULT.INVALID;
                        if ( param.desc.uuidDesktop != null )
                        {
                            m_TaskPgr.SetBakType(Common.BAK_TYPE.DESKTOP);
                            taskInfoDesktop = new BackupTaskInfoDesktop();
                            eDesktopBakResult = m_arrDataGetter[15].GetData(taskInfoDesktop, this, m_TaskPgr);
                            if ( !CheckNeedKeepWorking() )
                                break;
                        }

                        // 计算少量零碎数据体量
                        if ( taskInfoContact != null )
                        {
                            lTotalCapacity += taskInfoContact.dataFile.lSize;
                        }

                        if ( taskInfoHistoryCall != null )
                        {
                            lTotalCapacity += taskInfoHistoryCall.dataFile.lSize;
                        }

                        if ( taskInfoHistorySMS != null )
                        {
                            lTotalCapacity += taskInfoHistorySMS.dataFile.lSize;
                        }

                        if ( taskInfoWifi != null )
                        {
                            lTotalCapacity += taskInfoWifi.configFile.lSize;
                        }

                        if ( taskInfoWallPaper != null )
                        {
                            lTotalCapacity += taskInfoWallPaper.dataFile.lSize;
                        }

                        if ( taskInfoDesktop != null )
                        {
                            lTotalCapacity += taskInfoDesktop.dataFile.lSize;
                        }

                        if ( !CheckNeedKeepWorking() )
                            break;












                        //*****************************************************************************
                        //
                        //                          导出数组化数据
                        //
                        //*****************************************************************************
                        // 统计铃声文件大小
                        if ( param.desc.listRingtone != null )
                        {
                            for ( int i=0; i<param.desc.listRingtone.size(); ++i )
                            {
                                File temp = new File( param.desc.listRingtone.get(i).strPathFileName );
                                if ( temp.isFile() )
                                {
                                    lTotalCapacity += temp.length();
                                }
                            }

                            if ( !CheckNeedKeepWorking() )
                                break;
                        }


                        // 统计音乐文件大小
                        if ( param.desc.listMusic != null )
                        {
                            for ( int i=0; i<param.desc.listMusic.size(); ++i )
                            {
                                File temp = new File( param.desc.listMusic.get(i).strPathFileName );
                                if ( temp.isFile() )
                                {
                                    lTotalCapacity += temp.length();
                                }
                            }

                            if ( !CheckNeedKeepWorking() )
                                break;
                        }



                        ArrayListEx<BackupTaskInfoPicture>          listTaskInfoPicture = null;
                        ArrayListEx<Common.DATA_GET_RESULT>         listTaskInfoPictureBakResult = null;
                        // 导出图片数据
                        if ( param.desc.listPicture != null )
                        {
                            listTaskInfoPicture = new ArrayListEx<BackupTaskInfoPicture>();
                            listTaskInfoPictureBakResult = new ArrayListEx<Common.DATA_GET_RESULT>();

                            m_TaskPgr.SetBakType(Common.BAK_TYPE.PICTURE);
                            int nMaxCount = param.desc.listPicture.size();
                            for ( int i=0; i<nMaxCount; ++i )
                            {
                                BackupDescSet.BackupDescPicture tempDesc = param.desc.listPicture.get(i);

                                BackupTaskInfoPicture taskInfo   = new BackupTaskInfoPicture();
                                taskInfo.strSysThumbPathFileName    = tempDesc.strSysThumbPathFileName;
                                taskInfo.imageFile.strLocalPathFileName = tempDesc.strPathFileName;

                                m_TaskPgr.SetItemNameString(tempDesc.strPathFileName);

                                Common.DATA_GET_RESULT eBakResult = m_arrDataGetter[11].GetData(taskInfo, this, m_TaskPgr);
                                lTotalCapacity += taskInfo.imageFile.lSize;
                                for ( int j=0; j<taskInfo.arrThumbnailFiles.length; ++j )
                                {
                                    if ( taskInfo.arrThumbnailFiles[j] != null )
                                    {
                                        lTotalCapacity += taskInfo.arrThumbnailFiles[j].lSize;
                                    }
                                }


                                listTaskInfoPicture.add(taskInfo);
                                listTaskInfoPictureBakResult.add(eBakResult);

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }

                            if ( !CheckNeedKeepWorking() )
                                break;

                        }


                        ArrayListEx<BackupTaskInfoVideo>            listTaskInfoVideo = null;
                        ArrayListEx<Common.DATA_GET_RESULT>         listTaskInfoVideoBakResult = null;
                        // 导出视频数据
                        if ( param.desc.listVideo != null )
                        {
                            listTaskInfoVideo = new ArrayListEx<BackupTaskInfoVideo>();
                            listTaskInfoVideoBakResult = new ArrayListEx<Common.DATA_GET_RESULT>();

                            m_TaskPgr.SetBakType(Common.BAK_TYPE.VIDEO);
                            int nMaxCount = param.desc.listVideo.size();
                            for ( int i=0; i<nMaxCount; ++i )
                            {
                                BackupDescSet.BackupDescVideo tempDesc = param.desc.listVideo.get(i);

                                BackupTaskInfoVideo taskInfo   = new BackupTaskInfoVideo();
                                taskInfo.videoFile.strLocalPathFileName = tempDesc.strPathFileName;

                                m_TaskPgr.SetItemNameString(tempDesc.strPathFileName);

                                Common.DATA_GET_RESULT eBakResult = m_arrDataGetter[12].GetData(taskInfo, this, m_TaskPgr);
                                lTotalCapacity += taskInfo.videoFile.lSize;
                                if ( taskInfo.thumbFile != null )
                                {
                                    lTotalCapacity += taskInfo.thumbFile.lSize;
                                }

                                listTaskInfoVideo.add(taskInfo);
                                listTaskInfoVideoBakResult.add(eBakResult);

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }

                            if ( !CheckNeedKeepWorking() )
                                break;
                        }




                        ArrayListEx<BackupTaskInfoApp>              listTaskInfoApp = null;
                        ArrayListEx<Common.DATA_GET_RESULT>         listTaskInfoAppBakResult = null;
                        // 导出APP数据
                        if ( param.desc.listApp != null )
                        {
                            listTaskInfoApp = new ArrayListEx<BackupTaskInfoApp>();
                            listTaskInfoAppBakResult = new ArrayListEx<Common.DATA_GET_RESULT>();

                            m_TaskPgr.SetBakType(Common.BAK_TYPE.APP);
                            int nMaxCount = param.desc.listApp.size();
                            for ( int i=0; i<nMaxCount; ++i )
                            {
                                BackupDescSet.BackupDescApp tempDesc = param.desc.listApp.get(i);

                                BackupTaskInfoApp taskInfo   = new BackupTaskInfoApp();
                                taskInfo.strPackageName = tempDesc.strPackageName;
                                taskInfo.apkFile.strLocalPathFileName = tempDesc.strPathFileName;
                                taskInfo.nVersionCode = tempDesc.nVersionCode;
                                taskInfo.iconFile = new BackupCellBaseInfo();
								if ( tempDesc.bNeedData )
								{
									taskInfo.dataFile = new BackupCellBaseInfo();
								}

                                m_TaskPgr.SetItemNameString(tempDesc.strPackageName);

                                Common.DATA_GET_RESULT eBakResult = m_arrDataGetter[14].GetData(taskInfo, this, m_TaskPgr);
                                lTotalCapacity += taskInfo.apkFile.lSize;
                                if ( taskInfo.iconFile != null )
                                    lTotalCapacity += taskInfo.iconFile.lSize;
                                if ( eBakResult == Common.DATA_GET_RESULT.FAIL_EXPORT_FILE )    // 导出失败清除app数据上传需求
                                {
                                    eBakResult = Common.DATA_GET_RESULT.SUCCESS;
									tempDesc.bNeedData 		= false;
									taskInfo.dataFile 		= null;
                                }
								else
								{
									if ( tempDesc.bNeedData )
									{
										lTotalCapacity += taskInfo.dataFile.lSize;
									}
								}

                                listTaskInfoApp.add( taskInfo );
                                listTaskInfoAppBakResult.add( eBakResult );

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }

                            if ( !CheckNeedKeepWorking() )
                                break;
                        }


























                        //*****************************************************************************
                        //
                        //                           数据打包
                        //
                        //*****************************************************************************
                        {
                            m_TaskPgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_UPLOAD);
                            m_TaskPgr.ForwardTotalProgress(lTotalCapacity);

                            m_TaskPgr.ForwardCurProgress(1);
                            m_TaskPgr.BeginTrans();

                            Common.DATA_GET_RESULT eBakResult = Common.DATA_GET_RESULT.INVALID;

                            // 打包联系人数据和相应索引文件
                            if ( param.desc.contact != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.CONTACT);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[1];

                                if ( eContactBakResult  == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    // 需要在当前快照移除缓存区的过期文件
                                    listNeedRemoveLocalPathFileName.add(taskInfoContact.dataFile.strLocalPathFileName);

                                    if ( param.listener != null )
                                        param.listener.AddInfo(Common.BAK_TYPE.CONTACT, taskInfoContact.dataFile.Clone());

                                    if ( !param.bSkipUpload )
                                        eContactBakResult = UploadUserDataFile(Common.BAK_TYPE.CONTACT, true, taskInfoContact.dataFile, backupSimpleInfo, m_TaskPgr);
                                    else
                                    {
                                        // 跳过上传仍需记录上传前
                                        m_TaskPgr.ForwardCurProgress(taskInfoContact.dataFile.lSize);
                                        eContactBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                    }

                                }

                                if ( eContactBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    BaseDetailInfo bakInfo      = new BaseDetailInfo();
                                    bakInfo.strRemotePathFileName   = taskInfoContact.dataFile.strRemotePathFileName;
                                    bakInfo.lFileSize               = taskInfoContact.dataFile.lSize;

                                    backupDetailInfo.listContact.add(bakInfo);

                                    bUploadData = true;
                                }
                                else if ( eContactBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                {
                                    bLuckCapacity = true;
                                    break;
                                }

                                if ( !Common.DATA_GET_RESULT.IsSuccess(eContactBakResult) )
                                    bPartOfBackupFail   = true;

                                OnBackupSingleTaskResult( Common.BAK_TYPE.CONTACT, null, eContactBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }

                            // 打包通话记录数据和相应索引文件
                            if ( param.desc.historyCall != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.HISTORY_CALL);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[2];

                                if ( eHistoryCallBakResult  == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    // 需要在当前快照移除缓存区的过期文件
                                    listNeedRemoveLocalPathFileName.add(taskInfoHistoryCall.dataFile.strLocalPathFileName);

                                    if ( param.listener != null )
                                        param.listener.AddInfo(Common.BAK_TYPE.HISTORY_CALL, taskInfoHistoryCall.dataFile.Clone());

                                    if ( !param.bSkipUpload )
                                        eHistoryCallBakResult = UploadUserDataFile(Common.BAK_TYPE.HISTORY_CALL, true, taskInfoHistoryCall.dataFile, backupSimpleInfo, m_TaskPgr);
                                    else
                                    {
                                        // 跳过上传仍需记录上传前
                                        m_TaskPgr.ForwardCurProgress(taskInfoHistoryCall.dataFile.lSize);
                                        eHistoryCallBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                    }


                                }

                                if ( eHistoryCallBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    BaseDetailInfo bakInfo      = new BaseDetailInfo();
                                    bakInfo.strRemotePathFileName   = taskInfoHistoryCall.dataFile.strRemotePathFileName;
                                    bakInfo.lFileSize               = taskInfoHistoryCall.dataFile.lSize;

                                    backupDetailInfo.listHistoryCall.add(bakInfo);

                                    bUploadData = true;
                                }
                                else if ( eHistoryCallBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                {
                                    bLuckCapacity = true;
                                    break;
                                }

                                if ( !Common.DATA_GET_RESULT.IsSuccess(eHistoryCallBakResult) )
                                    bPartOfBackupFail   = true;

                                OnBackupSingleTaskResult( Common.BAK_TYPE.HISTORY_CALL, null, eHistoryCallBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }


                            // 打包短信数据和相应索引文件
                            if ( param.desc.historySMS != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.HISTORY_SMS);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[3];

                                if ( eHistorySMSBakResult   == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    // 需要在当前快照移除缓存区的过期文件
                                    listNeedRemoveLocalPathFileName.add(taskInfoHistorySMS.dataFile.strLocalPathFileName);

                                    if ( param.listener != null )
                                        param.listener.AddInfo(Common.BAK_TYPE.HISTORY_SMS, taskInfoHistorySMS.dataFile.Clone());

                                    if ( !param.bSkipUpload )
                                        eHistorySMSBakResult = UploadUserDataFile(Common.BAK_TYPE.HISTORY_SMS, true, taskInfoHistorySMS.dataFile, backupSimpleInfo, m_TaskPgr);
                                    else
                                    {
                                        // 跳过上传仍需记录上传前
                                        m_TaskPgr.ForwardCurProgress(taskInfoHistorySMS.dataFile.lSize);
                                        eHistorySMSBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                    }
                                }

                                if ( eHistorySMSBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    BaseDetailInfo bakInfo      = new BaseDetailInfo();
                                    bakInfo.strRemotePathFileName   = taskInfoHistorySMS.dataFile.strRemotePathFileName;
                                    bakInfo.lFileSize               = taskInfoHistorySMS.dataFile.lSize;

                                    backupDetailInfo.listHistorySMS.add(bakInfo);

                                    bUploadData = true;
                                }
                                else if ( eHistorySMSBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                {
                                    bLuckCapacity = true;
                                    break;
                                }

                                if ( !Common.DATA_GET_RESULT.IsSuccess(eHistorySMSBakResult) )
                                    bPartOfBackupFail   = true;

                                OnBackupSingleTaskResult( Common.BAK_TYPE.HISTORY_SMS, null, eHistorySMSBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }






                            // 打包蓝牙配置数据和相应索引文件
                            if ( param.desc.uuidBlueTooth != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.BLUE_TOOTH);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[4];

                                BackupTaskInfoBlueTooth taskInfo = new BackupTaskInfoBlueTooth();
                                eBakResult = m_arrDataGetter[4].GetData(taskInfo, this, m_TaskPgr);

                                if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {

                                }

                                OnBackupSingleTaskResult( Common.BAK_TYPE.BLUE_TOOTH, null, eBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }










                            // 打包Wifi配置数据和相应索引文件
                            if ( param.desc.uuidWifi != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.WIFI);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[5];

                                if ( eWifiBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    // 需要在当前快照移除缓存区的过期文件
                                    listNeedRemoveLocalPathFileName.add(taskInfoWifi.configFile.strLocalPathFileName);

                                    if ( param.listener != null )
                                        param.listener.AddInfo(Common.BAK_TYPE.WIFI, taskInfoWifi.configFile.Clone());

                                    if ( !param.bSkipUpload )
                                        eWifiBakResult = UploadUserDataFile(Common.BAK_TYPE.WIFI, true, taskInfoWifi.configFile, backupSimpleInfo, m_TaskPgr);
                                    else
                                    {
                                        // 跳过上传仍需记录上传前
                                        m_TaskPgr.ForwardCurProgress(taskInfoWifi.configFile.lSize);
                                        eWifiBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                    }
                                }

                                if ( eWifiBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    BaseDetailInfo bakInfo = new BaseDetailInfo();

                                    bakInfo.strRemotePathFileName = taskInfoWifi.configFile.strRemotePathFileName;
                                    bakInfo.lFileSize             = taskInfoWifi.configFile.lSize;

                                    backupDetailInfo.listWifi.add(bakInfo);

                                    bUploadData = true;
                                }
                                else if ( eWifiBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                {
                                    bLuckCapacity = true;
                                    break;
                                }

                                if ( !Common.DATA_GET_RESULT.IsSuccess(eWifiBakResult) )
                                    bPartOfBackupFail   = true;

                                OnBackupSingleTaskResult( Common.BAK_TYPE.WIFI, null, eWifiBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }



                            // 打包热点配置数据和相应索引文件
                            if ( param.desc.uuidHotPot != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.HOT_POT);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[6];

                                BackupTaskInfoHotPot taskInfo = new BackupTaskInfoHotPot();
                                eBakResult = m_arrDataGetter[6].GetData(taskInfo, this, m_TaskPgr);

                                if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {

                                }

                                OnBackupSingleTaskResult( Common.BAK_TYPE.HOT_POT, null, eBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }






                            // 打包铃声数据和相应索引文件
                            if ( param.desc.listRingtone != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.RINGTONE);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[7];

                                for ( int i=0; i<param.desc.listRingtone.size(); ++i )
                                {
                                    BackupDescSet.BackupDescRingtone tempDesc = param.desc.listRingtone.get(i);
                                    BackupTaskInfoRingtone taskInfo = new BackupTaskInfoRingtone();

                                    taskInfo.nRingtoneType               = tempDesc.nType;
                                    taskInfo.audioFile.strLocalPathFileName = tempDesc.strPathFileName;

                                    eBakResult =  m_arrDataGetter[7].GetData(taskInfo, this, m_TaskPgr);

                                    if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                    {
                                        if ( param.listener != null )
                                            param.listener.AddInfo(Common.BAK_TYPE.RINGTONE, taskInfo.audioFile.Clone());

                                        if ( !param.bSkipUpload )
                                            eBakResult = UploadUserDataFile(Common.BAK_TYPE.RINGTONE, true, taskInfo.audioFile, backupSimpleInfo, m_TaskPgr);
                                        else
                                        {
                                            // 跳过上传仍需记录上传前
                                            m_TaskPgr.ForwardCurProgress(taskInfo.audioFile.lSize);
                                            eBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                        }
                                    }

                                    if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                    {
                                        BaseDetailInfo bakInfo = new BaseDetailInfo();

                                        bakInfo.strRemotePathFileName = taskInfo.audioFile.strRemotePathFileName;
                                        bakInfo.lFileSize             = taskInfo.audioFile.lSize;

                                        backupDetailInfo.listRingtone.add(bakInfo);

                                        bUploadData = true;
                                    }
                                    else if ( eBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                    {
                                        bLuckCapacity = true;
                                        break;
                                    }

                                    if ( !Common.DATA_GET_RESULT.IsSuccess(eBakResult) )
                                        bPartOfBackupFail   = true;

                                    OnBackupSingleTaskResult( Common.BAK_TYPE.RINGTONE, tempDesc.strPathFileName, eBakResult );
                                    if ( !CheckNeedKeepWorking() )
                                        break;
                                }

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }



                            // 打包速记数据和相应索引文件
                            if ( param.desc.uuidMemo != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.MEMO);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[8];

                                BackupTaskInfoMemo taskInfo = new BackupTaskInfoMemo();
                                eBakResult = m_arrDataGetter[8].GetData(taskInfo, this, m_TaskPgr);

                                if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {

                                }

                                OnBackupSingleTaskResult( Common.BAK_TYPE.MEMO, null, eBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }








                            // 打包录音数据和相应索引文件
                            if ( param.desc.uuidVoiceMemo != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.VOICE_MEMO);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[9];

                                BackupTaskInfoVoiceMemo taskInfo = new BackupTaskInfoVoiceMemo();
                                eBakResult = m_arrDataGetter[9].GetData(taskInfo, this, m_TaskPgr);

                                if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {

                                }

                                OnBackupSingleTaskResult( Common.BAK_TYPE.VOICE_MEMO, null, eBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }




                            // 打包音乐数据和相应索引文件
                            if ( param.desc.listMusic != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.MUSIC);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[10];

                                int nMaxCount = param.desc.listMusic.size();
                                for ( int i=0; i<nMaxCount; ++i )
                                {
                                    BackupDescSet.BackupDescMusic tempDesc = param.desc.listMusic.get(i);

                                    BackupTaskInfoMusic taskInfo = new BackupTaskInfoMusic();
                                    taskInfo.audioFile.strLocalPathFileName = tempDesc.strPathFileName;

                                    eBakResult =  m_arrDataGetter[10].GetData(taskInfo, this, m_TaskPgr);
                                    if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                    {
                                        if ( param.listener != null )
                                            param.listener.AddInfo(Common.BAK_TYPE.MUSIC, taskInfo.audioFile.Clone());

                                        if ( !param.bSkipUpload )
                                        {
                                            eBakResult = UploadUserDataFile(Common.BAK_TYPE.MUSIC, true, taskInfo.audioFile, backupSimpleInfo, m_TaskPgr);
                                            if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                            {
                                                MusicDetailInfo bakInfo = new MusicDetailInfo();

                                                bakInfo.strRemotePathFileName = taskInfo.audioFile.strRemotePathFileName;
                                                bakInfo.lFileSize             = taskInfo.audioFile.lSize;
                                                bakInfo.strFileName           = AlgoPath.getRight(taskInfo.audioFile.strLocalPathFileName);
                                                bakInfo.lTime                 = tempDesc.lAddTime;
                                                bakInfo.lDuration             = tempDesc.lDuration;

                                                backupDetailInfo.listMusic.add(bakInfo);
                                                bUploadData = true;
                                            }
                                            else if ( eBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                            {
                                                bLuckCapacity = true;
                                                break;
                                            }

                                            if ( !Common.DATA_GET_RESULT.IsSuccess(eBakResult) )
                                                bPartOfBackupFail   = true;
                                        }
                                        else
                                        {
                                            // 跳过上传仍需记录上传前
                                            m_TaskPgr.ForwardCurProgress(taskInfo.audioFile.lSize);
                                            eBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                        }
                                    }

                                    OnBackupSingleTaskResult( Common.BAK_TYPE.MUSIC, tempDesc.strPathFileName, eBakResult );
                                    if ( !CheckNeedKeepWorking() )
                                        break;
                                }

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }





                            // 打包图片数据和相应索引文件
                            if ( param.desc.listPicture != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.PICTURE);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[11];

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;

                                int nMaxCount = param.desc.listPicture.size();
                                for ( int i=0; i<nMaxCount; ++i )
                                {
                                    BackupDescSet.BackupDescPicture tempDesc = param.desc.listPicture.get(i);

                                    BackupTaskInfoPicture taskInfo   = listTaskInfoPicture.get(i);

                                    Common.DATA_GET_RESULT eItemBakResult = listTaskInfoPictureBakResult.get(i);

                                    if ( eItemBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                    {
                                        if ( param.listener != null )
                                            param.listener.AddInfo(Common.BAK_TYPE.PICTURE, taskInfo.imageFile.Clone());

                                        if ( !param.bSkipUpload )
                                        {
                                            eItemBakResult = UploadUserDataFile(Common.BAK_TYPE.PICTURE, true, taskInfo.imageFile, backupSimpleInfo, m_TaskPgr);
                                            if ( !Common.DATA_GET_RESULT.IsSuccess(eItemBakResult) )
                                                bPartOfBackupFail   = true;

                                            if ( eItemBakResult == Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD )
                                            {
                                                // 跳过上传仍需记录上传前
                                                for ( int j=0; j<taskInfo.arrThumbnailFiles.length; ++j )
                                                    if ( taskInfo.arrThumbnailFiles[j] != null )
                                                        m_TaskPgr.ForwardCurProgress(taskInfo.arrThumbnailFiles[j].lSize);
                                            }
                                            else
                                            {
                                                if ( eItemBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                                {
                                                    bLuckCapacity = true;
                                                    break;
                                                }
                                                else if ( eItemBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                                {
                                                    PictureDetailInfo bakInfo = new PictureDetailInfo();

                                                    bakInfo.strRemotePathFileName = taskInfo.imageFile.strRemotePathFileName;
                                                    bakInfo.lFileSize             = taskInfo.imageFile.lSize;
                                                    bakInfo.strFileName           = AlgoPath.getRight(taskInfo.imageFile.strLocalPathFileName);
                                                    bakInfo.lTime                 = tempDesc.lAddTime;

                                                    BitmapFactory.decodeFile( taskInfo.imageFile.strLocalPathFileName, options );
                                                    bakInfo.nHeight = options.outHeight;
                                                    bakInfo.nWidth  = options.outWidth;

                                                    // 尝试获取Exif的GPS信息
                                                    try
                                                    {
                                                        ExifInterface exifInterface = new ExifInterface(taskInfo.imageFile.strLocalPathFileName);
                                                        bakInfo.strGPSLatitude  = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                                                        bakInfo.strGPSLongitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                                                    }
                                                    catch ( Exception ex )
                                                    {
                                                    }

                                                    if ( bakInfo.strGPSLatitude == null )
                                                        bakInfo.strGPSLatitude      = "";
                                                    if ( bakInfo.strGPSLongitude == null )
                                                        bakInfo.strGPSLongitude      = "";


                                                    backupDetailInfo.listPicture.add(bakInfo);

                                                    bUploadData = true;
                                                }



                                                for ( BackupCellBaseInfo temp : taskInfo.arrThumbnailFiles )
                                                {
                                                    if ( temp != null )
                                                    {
                                                        if ( temp.bIsExportFile )
                                                            listNeedRemoveLocalPathFileName.add(temp.strLocalPathFileName);

                                                        if ( Common.DATA_GET_RESULT.IsSuccess(eItemBakResult) )
                                                            eItemBakResult = UploadUserDataFile(Common.BAK_TYPE.PICTURE, false, temp, backupSimpleInfo, m_TaskPgr);
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // 跳过上传仍需记录上传前
                                            m_TaskPgr.ForwardCurProgress(taskInfo.imageFile.lSize);
                                            for ( int j=0; j<taskInfo.arrThumbnailFiles.length; ++j )
                                                if ( taskInfo.arrThumbnailFiles[j] != null )
                                                    m_TaskPgr.ForwardCurProgress(taskInfo.arrThumbnailFiles[j].lSize);

                                            eItemBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                        }
                                    }

                                    OnBackupSingleTaskResult( Common.BAK_TYPE.PICTURE, tempDesc.strPathFileName, eItemBakResult );
                                    if ( !CheckNeedKeepWorking() )
                                        break;
                                }

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }




                            // 打包视频数据和相应索引文件
                            if ( param.desc.listVideo != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.VIDEO);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[12];

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;

                                int nMaxCount = param.desc.listVideo.size();
                                for ( int i=0; i<nMaxCount; ++i )
                                {
                                    BackupDescSet.BackupDescVideo tempDesc = param.desc.listVideo.get(i);

                                    BackupTaskInfoVideo taskInfo   = listTaskInfoVideo.get(i);

                                    Common.DATA_GET_RESULT eItemBakResult = listTaskInfoVideoBakResult.get(i);

                                    if ( eItemBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                    {
                                        if ( param.listener != null )
                                            param.listener.AddInfo(Common.BAK_TYPE.VIDEO, taskInfo.videoFile.Clone());

                                        if ( !param.bSkipUpload )
                                        {
                                            eItemBakResult = UploadUserDataFile(Common.BAK_TYPE.VIDEO, true, taskInfo.videoFile, backupSimpleInfo, m_TaskPgr);
                                            if ( !Common.DATA_GET_RESULT.IsSuccess(eItemBakResult) )
                                                bPartOfBackupFail   = true;

                                            if ( eItemBakResult == Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD )
                                            {
                                                // 跳过上传仍需记录上传前
                                                if ( taskInfo.thumbFile != null )
                                                    m_TaskPgr.ForwardCurProgress(taskInfo.thumbFile.lSize);
                                            }
                                            else
                                            {
                                                if ( eItemBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                                {
                                                    bLuckCapacity = true;
                                                    break;
                                                }
                                                else if ( eItemBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                                {
                                                    VideoDetailInfo bakInfo = new VideoDetailInfo();

                                                    bakInfo.strRemotePathFileName = taskInfo.videoFile.strRemotePathFileName;
                                                    bakInfo.lFileSize             = taskInfo.videoFile.lSize;
                                                    bakInfo.strFileName           = AlgoPath.getRight(taskInfo.videoFile.strLocalPathFileName);
                                                    bakInfo.lTime                 = tempDesc.lAddTime;
                                                    bakInfo.lDuration             = tempDesc.lDuration;
                                                    bakInfo.nHeight               = tempDesc.nHeight;
                                                    bakInfo.nWidth                = tempDesc.nWidth;

                                                    BitmapFactory.decodeFile( taskInfo.thumbFile.strLocalPathFileName, options );
                                                    bakInfo.nThumbHeight = options.outHeight;
                                                    bakInfo.nThumbWidth  = options.outWidth;

                                                    // 尝试获取Exif的GPS信息
                                                    try
                                                    {
                                                        ExifInterface exifInterface = new ExifInterface(taskInfo.videoFile.strLocalPathFileName);
                                                        bakInfo.strGPSLatitude  = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                                                        bakInfo.strGPSLongitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                                                    }
                                                    catch ( Exception ex )
                                                    {
                                                    }

                                                    if ( bakInfo.strGPSLatitude == null )
                                                        bakInfo.strGPSLatitude      = "";
                                                    if ( bakInfo.strGPSLongitude == null )
                                                        bakInfo.strGPSLongitude      = "";


                                                    backupDetailInfo.listVideo.add(bakInfo);

                                                    bUploadData = true;
                                                }


                                                if ( taskInfo.thumbFile != null )
                                                {
                                                    if ( taskInfo.thumbFile.bIsExportFile )
                                                        listNeedRemoveLocalPathFileName.add(taskInfo.thumbFile.strLocalPathFileName);

                                                    if ( Common.DATA_GET_RESULT.IsSuccess(eItemBakResult) )
                                                        eItemBakResult = UploadUserDataFile(Common.BAK_TYPE.VIDEO, false, taskInfo.thumbFile, backupSimpleInfo, m_TaskPgr);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // 跳过上传仍需记录上传前
                                            m_TaskPgr.ForwardCurProgress(taskInfo.videoFile.lSize);
                                            if ( taskInfo.thumbFile != null )
                                                m_TaskPgr.ForwardCurProgress(taskInfo.thumbFile.lSize);

                                            eItemBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                        }
                                    }

                                    if ( eItemBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                    {
                                        bLuckCapacity = true;
                                        break;
                                    }

                                    OnBackupSingleTaskResult( Common.BAK_TYPE.VIDEO, tempDesc.strPathFileName, eItemBakResult );
                                    if ( !CheckNeedKeepWorking() )
                                        break;
                                }

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }



                            // 打包壁纸数据和相应索引文件
                            if ( param.desc.uuidWallPaper != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.WALL_PAPER);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[13];

                                if ( eWallPaperBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    // 需要在当前快照移除缓存区的过期文件
                                    listNeedRemoveLocalPathFileName.add(taskInfoWallPaper.dataFile.strLocalPathFileName);

                                    if ( param.listener != null )
                                        param.listener.AddInfo(Common.BAK_TYPE.WALL_PAPER, taskInfoWallPaper.dataFile.Clone());

                                    if ( !param.bSkipUpload )
                                        eWallPaperBakResult = UploadUserDataFile(Common.BAK_TYPE.WALL_PAPER, true, taskInfoWallPaper.dataFile, backupSimpleInfo, m_TaskPgr);
                                    else
                                    {
                                        // 跳过上传仍需记录上传前
                                        m_TaskPgr.ForwardCurProgress(taskInfoWallPaper.dataFile.lSize);
                                        eWallPaperBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                    }
                                }

                                if ( eWallPaperBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    BaseDetailInfo bakInfo      = new BaseDetailInfo();

                                    bakInfo.strRemotePathFileName   = taskInfoWallPaper.dataFile.strRemotePathFileName;
                                    bakInfo.lFileSize               = taskInfoWallPaper.dataFile.lSize;

                                    backupDetailInfo.listWallPaper.add(bakInfo);

                                    bUploadData = true;
                                }
                                else if ( eWallPaperBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                {
                                    bLuckCapacity = true;
                                    break;
                                }

                                if ( !Common.DATA_GET_RESULT.IsSuccess(eWallPaperBakResult) )
                                    bPartOfBackupFail   = true;

                                OnBackupSingleTaskResult( Common.BAK_TYPE.WALL_PAPER, null, eWallPaperBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }


                            // 打包APP数据和相应索引文件
                            if ( param.desc.listApp != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.APP);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[14];

                                int nMaxCount = param.desc.listApp.size();
                                for ( int i=0; i<nMaxCount; ++i )
                                {
                                    BackupDescSet.BackupDescApp tempDesc = param.desc.listApp.get(i);

                                    BackupTaskInfoApp taskInfo   = listTaskInfoApp.get(i);

									Common.DATA_GET_RESULT eTempResult = listTaskInfoAppBakResult.get(i);
									eBakResult = eTempResult;

                                    if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS
									     || eTempResult == Common.DATA_GET_RESULT.SUCCESS_SKIP_EXPORT )
                                    {
                                        if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
										{
											if ( tempDesc.bNeedData )
												listNeedRemoveLocalPathFileName.add(taskInfo.dataFile.strLocalPathFileName);
											if ( taskInfo.iconFile != null )
												listNeedRemoveLocalPathFileName.add(taskInfo.iconFile.strLocalPathFileName);

                                            if ( param.listener != null )
                                                param.listener.AddAppInfo(taskInfo.apkFile, taskInfo.dataFile);
										}

                                        if ( !param.bSkipUpload )
                                        {
                                            eBakResult = UploadUserDataFile(Common.BAK_TYPE.APP, true, taskInfo.apkFile, backupSimpleInfo, m_TaskPgr);
											// 应用图标随安装包上传, 其结果不影响安装包的结果
											if ( taskInfo.iconFile != null && Common.DATA_GET_RESULT.IsSuccess(eBakResult) )
												UploadUserDataFile(Common.BAK_TYPE.APP, false, taskInfo.iconFile, backupSimpleInfo, m_TaskPgr);
											if ( tempDesc.bNeedData )
											{
												if ( eTempResult == Common.DATA_GET_RESULT.SUCCESS )
												{
													eBakResult = UploadUserDataFile(Common.BAK_TYPE.APP, false, taskInfo.dataFile, backupSimpleInfo, m_TaskPgr);
												}
												else if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD )
												{
													// 跳过上传仍需记录上传前
													m_TaskPgr.ForwardCurProgress(taskInfo.dataFile.lSize);
												}
											}
                                        }
										else
										{
											// 跳过上传仍需记录上传前
                                    		m_TaskPgr.ForwardCurProgress(taskInfo.apkFile.lSize);
											if ( taskInfo.iconFile != null )
												m_TaskPgr.ForwardCurProgress(taskInfo.iconFile.lSize);
											if ( tempDesc.bNeedData
												 && eTempResult == Common.DATA_GET_RESULT.SUCCESS )
											{
												m_TaskPgr.ForwardCurProgress(taskInfo.dataFile.lSize);
											}
											eBakResult = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
										}
                                    }

                                    if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                    {
                                        AppDetailInfo bakInfo = new AppDetailInfo();
                                        bakInfo.strRemotePathFileName 	= taskInfo.apkFile.strRemotePathFileName;
                                        bakInfo.lFileSize				= taskInfo.apkFile.lSize;
                                        bakInfo.strAppName         		= AlgoPath.getRight(tempDesc.strPathFileName);
                                        bakInfo.strPackageName          = tempDesc.strPackageName;
                                        bakInfo.strVersion              = tempDesc.strVersion;
                                        bakInfo.nVersionCode            = tempDesc.nVersionCode;
										if ( tempDesc.bNeedData
										     && eTempResult == Common.DATA_GET_RESULT.SUCCESS )
										{
											bakInfo.dataInfo.strRemotePathFileName = taskInfo.dataFile.strRemotePathFileName;
											bakInfo.dataInfo.lFileSize             = taskInfo.dataFile.lSize;
										}
										if ( taskInfo.iconFile != null )
										{
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inJustDecodeBounds = true;
											BitmapFactory.decodeFile( taskInfo.iconFile.strLocalPathFileName, options );

											bakInfo.iconInfo.strRemotePathFileName = taskInfo.iconFile.strRemotePathFileName;
											bakInfo.iconInfo.lFileSize             = taskInfo.iconFile.lSize;
											bakInfo.iconInfo.nWidth                = options.outWidth;
											bakInfo.iconInfo.nHeight               = options.outHeight;
										}
										backupDetailInfo.listApp.add(bakInfo);

                                        bUploadData = true;
                                    }
                                    else if ( eBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                    {
                                        bLuckCapacity = true;
                                        break;
                                    }

                                    if ( !Common.DATA_GET_RESULT.IsSuccess(eBakResult) )
                                        bPartOfBackupFail   = true;

                                    OnBackupSingleTaskResult( Common.BAK_TYPE.APP, tempDesc.strPackageName, eBakResult );
                                    if ( !CheckNeedKeepWorking() )
                                        break;
                                }

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }


                            // 打包桌面数据和相应索引文件
                            if ( param.desc.uuidDesktop != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.DESKTOP);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[15];

                                if ( eDesktopBakResult  == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    // 需要在当前快照移除缓存区的过期文件
                                    listNeedRemoveLocalPathFileName.add(taskInfoDesktop.dataFile.strLocalPathFileName);

                                    if ( param.listener != null )
                                        param.listener.AddInfo(Common.BAK_TYPE.DESKTOP, taskInfoDesktop.dataFile.Clone());

                                    if ( !param.bSkipUpload )
                                        eDesktopBakResult = UploadUserDataFile(Common.BAK_TYPE.DESKTOP, true, taskInfoDesktop.dataFile, backupSimpleInfo, m_TaskPgr);
                                    else
                                    {
                                        // 跳过上传仍需记录上传前
                                        m_TaskPgr.ForwardCurProgress(taskInfoDesktop.dataFile.lSize);
                                        eDesktopBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                    }
                                }

                                if ( eDesktopBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    BaseDetailInfo bakInfo      = new BaseDetailInfo();
                                    bakInfo.strRemotePathFileName   = taskInfoDesktop.dataFile.strRemotePathFileName;
                                    bakInfo.lFileSize               = taskInfoDesktop.dataFile.lSize;

                                    backupDetailInfo.listDesktop.add(bakInfo);

                                    bUploadData = true;
                                }
                                else if ( eDesktopBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                {
                                    bLuckCapacity = true;
                                    break;
                                }

                                if ( !Common.DATA_GET_RESULT.IsSuccess(eDesktopBakResult) )
                                    bPartOfBackupFail   = true;

                                OnBackupSingleTaskResult( Common.BAK_TYPE.DESKTOP, null, eDesktopBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }
                        }


						if ( !param.bSkipUpload )
						{
							//*********************************************************************
							//
							//              BEGIN 将需要移除的数据生成索引
							//
							//*********************************************************************
							{
								m_listNeedRemoveRemotePathFileName.clear();
								m_lNeedRemoveFileSizeAmout     = 0;

								m_TaskPgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_DELETE_REMOTE);
								m_TaskPgr.SetBakType(Common.BAK_TYPE.INVALID);
								m_TaskPgr.SetItemNameString(null);
								m_TaskPgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_COLLECTING);

								m_PFSEnumFileCBBackup.info         = backupDetailInfo;

								if ( param.desc.listRingtone != null )
								{
									SetCurrentEnumBakType(Common.BAK_TYPE.RINGTONE);
									m_PFSBackupSession.enumFile(m_PathTransfromer.GetStructuredPath(null), true, m_PFSEnumFileCBBackup);
									if ( !CheckNeedKeepWorking() )
										break;
								}

								// 枚举音乐数据
								if ( param.desc.listMusic != null )
								{
									SetCurrentEnumBakType(Common.BAK_TYPE.MUSIC);
									m_PFSBackupSession.enumFile(m_PathTransfromer.GetStructuredPath(null), true, m_PFSEnumFileCBBackup);
									if ( !CheckNeedKeepWorking() )
										break;
								}

								// 枚举图片数据
								if ( param.desc.listPicture != null )
								{
									SetCurrentEnumBakType(Common.BAK_TYPE.PICTURE);
									m_PFSBackupSession.enumFile(m_PathTransfromer.GetStructuredPath(null), true, m_PFSEnumFileCBBackup);
									if ( !CheckNeedKeepWorking() )
										break;
								}


								// 枚举视频数据
								if ( param.desc.listVideo != null )
								{
									SetCurrentEnumBakType(Common.BAK_TYPE.VIDEO);
									m_PFSBackupSession.enumFile(m_PathTransfromer.GetStructuredPath(null), true, m_PFSEnumFileCBBackup);
									if ( !CheckNeedKeepWorking() )
										break;
								}


								if ( param.desc.listApp != null )
								{
									SetCurrentEnumBakType(Common.BAK_TYPE.APP);
									m_PFSBackupSession.enumFile(m_PathTransfromer.GetStructuredPath(null), true, m_PFSEnumFileCBBackup);
									if ( !CheckNeedKeepWorking() )
										break;
								}

								SetCurrentEnumBakType( Common.BAK_TYPE.INVALID );

								backupSimpleInfo.nFileCountModify   -= m_listNeedRemoveRemotePathFileName.size();
								backupSimpleInfo.lFileSizeModify    -= m_lNeedRemoveFileSizeAmout;
								backupSimpleInfo.nFileDeCount       += m_listNeedRemoveRemotePathFileName.size();
								backupSimpleInfo.lFileDeSize        += m_lNeedRemoveFileSizeAmout;

								Iterator<String> iter = m_listNeedRemoveRemotePathFileName.iterator();
								while( iter.hasNext() )
								{
									String strTemp = iter.next();
									m_PFSBackupSession.removeFile(strTemp);
								}

								if ( !CheckNeedKeepWorking() )
									break;
							}
							//*********************************************************************
							//
							//              END 将需要移除的数据生成索引
							//
							//*********************************************************************
						}



                        param.bSkipUpload = !bUploadData && m_listNeedRemoveRemotePathFileName.isEmpty();

                        m_TaskPgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_ENDING);

                        if ( param.bSkipUpload || bLuckCapacity )
                            break;


                        // 本机的详细历史文件包含所有快照的记录: 先取得已有记录，再加入本次记录
                        if ( m_BackupDetailHistoryFileMgr.GetInfoList(strMachineName) == null
                             && !m_BackupDetailHistoryFileMgr.DownloadFile(m_PFSBackupSession, m_BackupMgr, strMachineName, null, this, null) )
                            break;

                        ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo> listDetailInfo = new ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo>();
                        if ( m_BackupDetailHistoryFileMgr.GetInfoList(strMachineName) != null )
                            listDetailInfo.addAll(m_BackupDetailHistoryFileMgr.GetInfoList(strMachineName));
                        listDetailInfo.add(backupDetailInfo);

                        String strLocalPathFileName = BackupDetailHistoryFileMgr.GetLocalPathFileName(strMachineName);
                        if ( !BackupDetailHistoryFile.DumpFile(listDetailInfo, strLocalPathFileName) )
                            break;

                        if ( !BackupDetailHistoryFile.FromFile(null, strLocalPathFileName) )
                            break;

                        // 准备创建索引文件描述结构
                        PFSFileDesc descFile   = new PFSFileDesc();  //  用户数据索引文件描述结构
                        descFile.reset();
                        descFile.strFileName   = BackupDetailHistoryFileMgr.GetRemotePathFileName(strMachineName);
                        descFile.fr.bWrite     = true;
                        descFile.fr.bRead      = false;

                        m_TaskPgr.ForwardTotalProgress(new File(strLocalPathFileName).length());
                        m_TaskPgr.SetItemNameString(strLocalPathFileName);

                        // 上传用户文件索引
                        if ( Helper.UploadFileToPFS(m_PFSBackupSession, descFile, strLocalPathFileName, m_Buffer, m_RC4Crypter, m_TaskPgr, this, false) != Common.FILE_UPLOAD.SUCCESS )
                            break;


                        do
                        {
                            if ( !m_BackupSimpleHistoryFile.IsExistMachineHistory(strMachineName) )
                            {
                                Lg.e(String.format("BakMachine::AsyncBackup(): Not exist machine backup simple history, %s.", strMachineName));
                                break;
                            }

                            backupSimpleInfo.bPartFail = bPartOfBackupFail;
                            m_BackupSimpleHistoryFile.AddBackupSimpleInfo(backupSimpleInfo, strMachineName);


                            // 清除导出文件
                            if ( Debug.bRemoveExportFile )
                                new File(strLocalPathFileName).delete();

                            strLocalPathFileName = m_BackupSimpleHistoryFile.GetFileLocalPathFileName(strMachineName);
                            if ( !m_BackupSimpleHistoryFile.DumpFile(strMachineName, strLocalPathFileName) )
                                break;
                            if ( !BackupSimpleHistoryFile.FromFile(null, strMachineName, strLocalPathFileName, true) )
                                break;


                            // 准备创建索引文件描述结构
                            descFile.reset();
                            descFile.strFileName   = m_BackupSimpleHistoryFile.GetFileRemotePathFileName(strMachineName);
                            descFile.fr.bWrite     = true;
                            descFile.fr.bRead      = false;

                            m_TaskPgr.ForwardTotalProgress(new File(strLocalPathFileName).length());
                            m_TaskPgr.SetItemNameString(strLocalPathFileName);


                            // 上传快照记录
                            if ( CheckNeedKeepWorking()
                                 && Helper.UploadFileToPFS(m_PFSBackupSession, descFile, strLocalPathFileName, m_Buffer, m_RC4Crypter, m_TaskPgr, this, false) == Common.FILE_UPLOAD.SUCCESS )
                            {
                                bUpdateIndexFileSuccess	= true;

                                m_BackupMgr.UpdateBackupTime(strMachineName, timeSystem, m_PFS);
                                m_BackupDetailHistoryFileMgr.AddInfo(strMachineName, backupDetailInfo);
                            }

                            // 清除导出文件
                            if ( Debug.bRemoveExportFile )
                                new File(strLocalPathFileName).delete();

                        } while ( false );

                        // 快照记录未能上传时撤销本次添加的简要记录
                        if ( !bUpdateIndexFileSuccess )
                            m_BackupSimpleHistoryFile.DeleteBackupSimpleInfo(timeSystem, strMachineName);

                    } while ( false );



                    if ( Debug.bRemoveExportFile )
                    {
                        Iterator<String> iter = listNeedRemoveLocalPathFileName.iterator();
                        while(iter.hasNext())
                        {
                            String strTemp = iter.next();
                            new File(strTemp).delete();
                        }
                    }


                    if ( bUpdateIndexFileSuccess || m_bForceDumpBackupDataInfoFile )
                    {
                        m_BackupDataInfoFile.DumpFile(m_eBackupMethod, strMachineName, Debug.bBackupDataFileDumpInBinMode );
                        m_bForceDumpBackupDataInfoFile = false;
                    }

                    if ( !m_PFSBackupSession.end( bUpdateIndexFileSuccess && !m_BackupParam.bOnlyUploadData ) )	// 依赖索引文件
                        Lg.e(String.format("AsyncBackup(): [%s]PFS session end fail! perhaps occur null-pointer exception.", m_eBackupMethod.toString() ));

                    m_PFS.releaseSession(m_PFSBackupSession);
                    Helper.PFSCheckup(m_PFS, m_LogicCB);
                    //*****************************************************************************
                    //
                    //                          调试：导出PFS数据校验信息
                    //
                    //*****************************************************************************
                    if ( Debug.bEnableDebug )
                    {
                        if ( m_UserSetting.IsPFSDataCheck() )
                        {
                            ASDesc          descAS = new ASDesc();
                            descAS.reset();
                            PFSDesc         descPFS = m_PFS.getDesc();
                            ASSessionDesc   descASSession = new ASSessionDesc();
                            descASSession.reset();
                            switch( descPFS.method )
                            {
                                case LOCAL:  descASSession.method = ASSessionDesc.METHOD.LOCAL;  break;
                                case SERVER: descASSession.method = ASSessionDesc.METHOD.SERVER; break;
                                case PC:     descASSession.method = ASSessionDesc.METHOD.PC;     break;
                                case CLOUD:  descASSession.method = ASSessionDesc.METHOD.CLOUD;  break;
                                default:     break;
                            }
                            descASSession.strRootPath       = descPFS.strRootPath;
                            descASSession.userobj           = descPFS.userobj;
                            descASSession.serveraddr.m_ip   = descPFS.serveraddr.ip;
                            descASSession.serveraddr.m_port = descPFS.serveraddr.port;
                            AS.dumpDbgSectionSet(descAS, descASSession);
                        }
                    }
                    m_PFSBackupSession = null;

                    m_BackupSimpleHistoryFile.UpdateAllSnapshotIndex(m_PFS, strMachineName);


                    if ( bLuckCapacity )
                    {
                        bBackupSuccess = false;
                    }
                    else if ( !bUploadData && bPartOfBackupFail )   // 本次无任何数据上传且有失败
                    {
                        bBackupSuccess = false;
                    }
                    else if ( param.bSkipUpload )    // 跳过上传，尚未问题
                    {
                        bBackupSuccess = true;
                    }
                    else
                        bBackupSuccess = bUpdateIndexFileSuccess;


                    m_TaskPgr.ForwardCurProgress(512);


                }
            }
        }

        m_TaskPgr.EndTrans();


        m_WifiEnableListener.Unregister();

        if ( param.listener != null )
            param.listener.End();


        Common.BACKUP_RESTORE_RESULT eResult;

        m_TaskPgr.SetWorkState(Common.CORE_LOGIC_WORK_STATE.INVALID);
        if ( bBackupSuccess )
        {
            if ( bPartOfBackupFail )
                eResult = Common.BACKUP_RESTORE_RESULT.SUCCESS_PART;
            else
            {
                if ( param.bSkipUpload )
                    eResult = Common.BACKUP_RESTORE_RESULT.SUCCESS_SKIP_UPLOAD;
                else
                    eResult = Common.BACKUP_RESTORE_RESULT.SUCCESS;
            }
        }
        else
        {
            if ( bNoWifi )
                eResult = Common.BACKUP_RESTORE_RESULT.FAIL_NO_WIFI;
            else if ( bLuckCapacity )
                eResult = Common.BACKUP_RESTORE_RESULT.FAIL_LUCK_CAPACITY;
            else if ( m_eWorkState == Common.WORK_STATE.INTERRUPT )
                eResult = Common.BACKUP_RESTORE_RESULT.FAIL_INTERRUPT;
            else
                eResult = Common.BACKUP_RESTORE_RESULT.FAIL;
        }
        InternalSetWorkState( Common.WORK_STATE.INVALID );

        BackupParamRecorder.ClearSingleFile(m_eBackupMethod, strMachineName);

        if ( wakeLock != null )
            wakeLock.release();

        CalcBackupTypeResult();
        OperationResult.AsyncDump( m_BackupResult );
        m_LogicCB.OnBackupEnd( param.nExterdMask, param.nSerialNumber, m_eBackupMethod, GetDesc().strMachineName, eResult, m_BackupResult );

        if ( m_eBackupMethod == Common.BAK_METHOD.CLOUD )
        {
            String strUsername = AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount();
            CSAnalyzerDriver.getInstance().record(strUsername, "backup", bBackupSuccess?"success":"failure", System.currentTimeMillis()-lStartTime);
            CSAnalyzerDriver.releaseInstance();
        }

        return bBackupSuccess;
    }

    //返回false的时候工作已经结束
    @Override
    public boolean CheckNeedKeepWorking()
    {
        while (m_eWorkState == Common.WORK_STATE.SUSPEND)
        {
        	try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }

        if (m_eWorkState == Common.WORK_STATE.WORK )
        {
            if ( m_eBackupMethod == Common.BAK_METHOD.CLOUD && m_bWorkOnlyUnderWifi && !m_WifiEnableListener.m_bConnectWifi )
            {
                do
                {
                	try {
    					Thread.sleep(50);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
                    if (m_eWorkState != Common.WORK_STATE.WORK)
                        return false;
                }
                while (m_bWorkOnlyUnderWifi && !m_WifiEnableListener.m_bConnectWifi);
            }
            return true;
        }

        return false;
    }

    public boolean Backup( final String strBackType, String strFileName )
    {
        if ( GetWorkState() != Common.WORK_STATE.INVALID )
        {
        }

        return false;
    }

    public boolean RevertSnapshot( String strBackType, Common.RESTORE_MODE rm, int uSnapshotIndex )
    {
        if ( GetWorkState() != Common.WORK_STATE.INVALID )
        {
        }

        return false;
    }

    public void RestoreSnapshot(int nExterdMask, int nSerialNumber, Common.RESTORE_MODE[] arrRestoreMode, int nSnapshotIndex, long lBackupTypeMask, Boolean bNeedRestoreAppData )
    {
        m_RestoreParam.nExterdMask          = nExterdMask;          // 存 外部请求编号
        m_RestoreParam.nSerialNumber        = nSerialNumber;        // 存 内部生成编号
        m_RestoreParam.arrRestoreMode       = arrRestoreMode;       // 恢复模式的数组
        m_RestoreParam.nSnapshotIndex       = nSnapshotIndex;       // 备份的快照号
        m_RestoreParam.lBackupTypeMask      = lBackupTypeMask;
        m_RestoreParam.bNeedRestoreAppData  = bNeedRestoreAppData;  // 是否要恢复app数据

        if( GetWorkState() != Common.WORK_STATE.INVALID )             // 状态不是非法说明工作已经开始
        {
            m_LogicCB.OnRestoreEnd( nExterdMask, nSerialNumber, Common.BACKUP_RESTORE_RESULT.FAIL, null );
            return;
        }

        InternalSetWorkState( Common.WORK_STATE.WORK );     // 设置运行标志 趋势于工作运行状态
        m_thdRestore = new RestoreThread("RestoreThread");
        m_thdRestore.start();
    }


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
        m_InstallHelper.SetExterdMask(m_RestoreParam.nExterdMask);
        m_InstallHelper.SetRestoreMode(m_RestoreParam.arrRestoreMode);
        m_InstallResultCB.Reset();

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
            BackupDetailHistoryFile.BackupDetailInfo backupDetailFile   = null;
            String                      strMachineName                  = GetDesc().strMachineName;

            if( m_RestoreParam.lBackupTypeMask == 0 )
            {
                eCheckResult                                            = Common.TREE_STATE_BOOL.TRUE;
            }
            else if( CheckNeedKeepWorking() )
            {
                backupDetailFile                                        =
                                                                        m_BackupDetailHistoryFileMgr.GetInfo(m_PFS, m_BackupMgr, strMachineName, m_RestoreParam.nSnapshotIndex, this);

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

                            Common.FILE_DOWNLOAD        eDownloadResult =
                            Helper.DownloadFileFromPFS(
                                    m_PFSRestoreSession, fileDesc, info.strTempPathFileName,
                                    m_Buffer, m_RC4Crypter, null, this, false );

                            if( !CheckNeedKeepWorking() )
                            {
                                break restore;
                            }

                            if( eDownloadResult != Common.FILE_DOWNLOAD.SUCCESS )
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
                                    PFSFileInfo fileInfo = m_PFSRestoreSession.getFileInfo(strTempRemotePath);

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
                            long lDownloadTotalSize = 0;

                            for (RestoreFileInfo temp : m_listNeedDownloadPathFileName)
                            {
                                lDownloadTotalSize += temp.lSize;
                            }

                            m_TaskPgr.ForwardTotalProgress( lDownloadTotalSize );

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
                                    Common.FILE_DOWNLOAD eResult = Helper.DownloadFileFromPFS(
                                            m_PFSRestoreSession, fileDesc, info.strTempPathFileName,
                                            m_Buffer, m_RC4Crypter, m_TaskPgr, this,
                                            Common.BAK_TYPE_BLOCK_CRYPTE[info.eType.GetValue()]);

                                    if( eResult != Common.FILE_DOWNLOAD.SUCCESS )
                                    {
                                        if( eResult == Common.FILE_DOWNLOAD.FAIL_REMOTE_FILE_NOT_EXIST )
                                        {
                                            m_InstallResultCB.OnResult(m_RestoreParam.nExterdMask, info.eType,
                                                    (info.eType == Common.BAK_TYPE.APP) ? info.strPackageName : info.strLocalPathFileName, Common.DATA_SET_RESULT.FAIL_REMOTE_FILE_NOT_EXIST);
                                        }
                                        else
                                        {
                                            m_InstallResultCB.OnResult(m_RestoreParam.nExterdMask, info.eType,
                                                    (info.eType == Common.BAK_TYPE.APP) ? info.strPackageName : info.strLocalPathFileName, Common.DATA_SET_RESULT.FAIL_DOWNLOAD_DATA_BROKEN);
                                        }
                                        continue;
                                    }

                                    m_InstallResultCB.m_result.lRealFileCount += 1;
                                    m_InstallResultCB.m_result.lRealFileSize  += info.lSize;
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

                        long        lBackupTypeMask     = backupDetailFile.nBackupTypeMask;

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

        m_InstallResultCB.RestoreEnd();
        OperationResult.AsyncDump(m_InstallResultCB.m_result);
        m_LogicCB.OnRestoreEnd(m_RestoreParam.nExterdMask, m_RestoreParam.nSerialNumber, eResult, m_InstallResultCB.m_result);

        if( m_eBackupMethod == Common.BAK_METHOD.CLOUD )
        {
            String strUsername = AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount();
            CSAnalyzerDriver.getInstance().record(strUsername, "restore", bRestoreSuccess ? "success" : "failure", System.currentTimeMillis() - lStartTime);
            CSAnalyzerDriver.releaseInstance();
        }

        return bRestoreSuccess;
    }


	public void EnumSnapshot( int nExterdMask, int nSerialNumber )
	{
		//	更新本机的简短历史
		ArrayListEx<String> listMachineName = new ArrayListEx<>();
		listMachineName.add( GetDesc().strMachineName );
		m_BackupSimpleHistoryFile.UpdateAllMachineBackupSimpleInfo( m_PFS, listMachineName, m_RC4Crypter, m_LogicCB, nExterdMask, nSerialNumber );
	}

	public void EnumSnapshotDetail( 	int			nExterdMask,
										int			nSerialNumber,
										int			nSnapshotIndex )
	{
		PFSEnumFileCBForSnapshotDetailInfo cbEnumFile = new PFSEnumFileCBForSnapshotDetailInfo();
		cbEnumFile.info								= new BackupSnapshotInfo();
		cbEnumFile.info.nSnapshotIndex				= nSnapshotIndex;
		cbEnumFile.nPackageIndex					= nSnapshotIndex;

		PFSSessionDesc descSession		= new PFSSessionDesc();
		descSession.reset();
		descSession.nPackIndex			= nSnapshotIndex;

		m_PFSIndexFileSession			= m_PFS.createSession( descSession );

		if( null != m_PFSIndexFileSession )
		{
			m_PFSIndexFileSession.begin();
			for(int n = 1; n < 0x10; n++)
			{
				SetCurrentEnumBakType( Common.BAK_TYPE.GetType( n ) );
				String strStructuredPath			= m_PathTransfromer.GetStructuredPath( null );
				cbEnumFile.nBackupTypeIndex				= n;
				cbEnumFile.info.arrSingleTypeInfo[n]	= new BackupSnapshotInfo.BackupSingleTypeInfo();
				cbEnumFile.info.arrSingleTypeInfo[n].lTotalSize
														= 0;
				cbEnumFile.info.arrSingleTypeInfo[n].listFileInfo
														= new ArrayListEx<>();

				m_PFSIndexFileSession.enumFile( strStructuredPath, true, cbEnumFile );

				if( cbEnumFile.info.arrSingleTypeInfo[n].listFileInfo.isEmpty() )
				{
					cbEnumFile.info.arrSingleTypeInfo[n] = null;
				}
			}

			if( !m_PFSIndexFileSession.end( true ) )
			{
				Lg.e( String.format( "BakMachine::EnumSnapshotDetail(): [%s]PFS session end fail! perhaps occur null-pointer exception.", m_eBackupMethod.toString() ) );
			}
			m_PFS.releaseSession( m_PFSIndexFileSession );
			Helper.PFSCheckup( m_PFS, m_LogicCB );
			m_PFSIndexFileSession = null;

			m_LogicCB.OnEnumSnapshotDetail( nExterdMask, nSerialNumber, nSnapshotIndex, cbEnumFile.info, true );
		}
		else
		{
			m_LogicCB.OnEnumSnapshotDetail( nExterdMask, nSerialNumber, nSnapshotIndex, null, false );
		}
	}

	public int EnumBackup( String strFileName, ArrayListEx<BakInfo> listResult )
	{
		return 0;
	}
	
	public boolean DeleteBackupHistory( Time tEndTime )
	{
		return false;
	}

	//	计算文件的各种信息
	//	eType 与 bMainFile 说明文件所属的类型及是否是主文件(缩略图、图标、应用数据不是), 调用者已据此给出 bBlockCrypte;
	//	sficb 给出文件在共享存储中的位置, 本流程的文件都保存在本机的 PFS 中(恢复与快照浏览读取的位置), 因而不使用它
	public void FillFileInfo( Common.BAK_TYPE eType, boolean bMainFile, ShareFileInfoCallBack sficb, BackupCellBaseInfo info, TaskProgressCallBack pgr, boolean bBlockCrypte )
	{
		if( m_thdBackup != null && m_thdBackup.isAlive() )
		{
			//	计算md5
			if( m_BackupParam.listener != null )
			{
				info.md5		= Util.GetFileMD5ByPath( info.strLocalPathFileName, m_RC4Crypter, this, bBlockCrypte, false );
			}

			//	备份状态检查 ===========
			//	检查BackupDataInfoFile
			PFSFileLocation loc			= m_PFSBackupSession.getLocation( info.strRemotePathFileName );
			BackupDataInfo infoBackupData	= null;

			if( loc == null )
			{	//	无需检查
			}
			else
			{	// loc 存在
				infoBackupData			= m_BackupDataInfoFile.Find( loc );
			}

			PFSFileInfo infoRemoteFile	= m_PFSBackupSession.getFileInfo( info.strRemotePathFileName );

			if( infoRemoteFile == null || infoBackupData == null )
			{	//	文件缺失
				m_TaskPgr.SetItemNameString( info.strLocalPathFileName );
				m_TaskPgr.SetStateTips( ProgressParam.PROGRESS_TIPS.STATE_CALC_MD5 );

				//	计算本地文件信息
				File fileLocal		= new File( info.strLocalPathFileName );
				info.lSize			= fileLocal.length();
				info.md5			= Util.GetFileMD5ByPath( info.strLocalPathFileName, m_RC4Crypter, this, bBlockCrypte, false );
				info.eState			= CheckFileIsBackupAlready( info.strRemotePathFileName, info.md5 );

				if( infoRemoteFile != null && infoBackupData == null )
				{	//	这里重建infoBackupData
					if( info.eState == Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY &&
						loc != null )
					{
						m_bForceDumpBackupDataInfoFile = true;
						m_BackupDataInfoFile.RegFile(	info.strLocalPathFileName,
														loc,
														fileLocal,
														info.md5,
														m_RC4Crypter,
														this,
														bBlockCrypte,
														false );
					}
				}
				else if( infoRemoteFile == null && infoBackupData != null )
				{	//	不该出现，注销记录并强制重新保存
					m_bForceDumpBackupDataInfoFile = true;
					Assert.AST( false );
					m_BackupDataInfoFile.UnregFile( loc );
				}
			}
			else
			{	//	备份文件两个属性都存在
				m_DataInfoExtracter.Initialize( info.strLocalPathFileName );

				//	对比本地文件与备份数据信息
				boolean bEqual		= Util.FileIsEqual(	m_DataInfoExtracter,
														infoBackupData,
														m_bBackupNeedDeepFileCompare,
														this,
														bBlockCrypte );
				
				if( bEqual )
				{	//	已经备份了，填充狀態
					info.eState		= Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY;
				}
				else
				{	//	没有备份
					m_TaskPgr.SetItemNameString( info.strLocalPathFileName );
					m_TaskPgr.SetStateTips( ProgressParam.PROGRESS_TIPS.STATE_CALC_MD5 );
					info.md5		= m_DataInfoExtracter.GetWholeMD5( this, bBlockCrypte );

					//	如果md5存在，代表文件改名或者转镜像，否则就是新文件
					if( m_PFS.existFileByMD5( info.md5 ) )
					{
						info.eState	= Common.FILE_REMOTE_BAK_STATE.EXIST_IN_HISTORY;
					}
					else
					{
						info.eState	= Common.FILE_REMOTE_BAK_STATE.NEVER_BAK_YET;
					}

					//	取消注册
					if( loc != null )
					{
						m_BackupDataInfoFile.UnregFile( loc );
					}
				}
				info.lSize			= m_DataInfoExtracter.GetSize();
				m_DataInfoExtracter.Release();
			}

			m_TaskPgr.SetStateTips( ProgressParam.PROGRESS_TIPS.INVALID );
		}
		else
		{
			Assert.AST( false );
			info.eState					= Common.FILE_REMOTE_BAK_STATE.EXCEPTION_NO_IN_BACKUP_STATE;
		}
	}


	//	Capacity相关
	public long GetAllUserDataSize()
	{
		return m_PFS.getAllUserDataFileSize();
	}
	public long GetRemainCapacity()
	{
		return Common.GetMaxCapacity( m_eBackupMethod ) - GetAllUserDataSize();
	}

	//	工具函数
	private Common.FILE_REMOTE_BAK_STATE CheckFileIsBackupAlready( String strRemotePath, AlgoMD5 srcMD5 )
	{
		if( m_thdBackup == null || !m_thdBackup.isAlive() )
		{
			Assert.AST( false );
			return Common.FILE_REMOTE_BAK_STATE.EXCEPTION_NO_IN_BACKUP_STATE;
		}
		if( srcMD5 == null )
		{
			Assert.AST( false );
			return Common.FILE_REMOTE_BAK_STATE.EXCEPTION_MISS_SRC_MD5;
		}
		if( m_PFS == null )
		{
			Assert.AST( false );
			return Common.FILE_REMOTE_BAK_STATE.EXCEPTION_MISS_PFS;
		}
		if( m_PFSBackupSession == null )
		{
			Assert.AST( false );
			return Common.FILE_REMOTE_BAK_STATE.EXCEPTION_MISS_PFS_SESSION;
		}

		//	首先 文件存在
		PFSFileInfo fileInfo		= m_PFSBackupSession.getFileInfo( strRemotePath );
		if( fileInfo != null )
		{
			//	如果备份的MD5与本地MD5相同，则已经备份
			AlgoMD5 md5RemoteFile	= m_PFSBackupSession.getFileMD5( strRemotePath );
			if( md5RemoteFile != null &&
				md5RemoteFile.compareTo( srcMD5 ) == 0 )
			{
				return Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY;
			}
		}

		if( m_PFS.existFileByMD5( srcMD5 ) )
		{	//	已经存在于备份空间，实质为相似文件或者重命名
			return Common.FILE_REMOTE_BAK_STATE.EXIST_IN_HISTORY;
		}
		else
		{	//	确实没有备份过，需要备份
			return Common.FILE_REMOTE_BAK_STATE.NEVER_BAK_YET;
		}
	}

	private void CheckNeedDownload( ArrayListEx<RestoreFileInfo> listRemotePathFileName )
	{
		if( listRemotePathFileName.isEmpty() ) return;

		int nMaxCount					= listRemotePathFileName.size();

		for(int x = 0; x < nMaxCount; x++)
		{
			RestoreFileInfo infoTemp	= listRemotePathFileName.get( x );
			CheckNeedDownload(	infoTemp.eType,
								infoTemp.strRemotePathFileName,
								infoTemp.lSize,
								infoTemp.bIsExportFile,
								infoTemp.strPackageName );

			m_TaskPgr.SetBakType( infoTemp.eType );
			m_TaskPgr.SetItemNameString( infoTemp.strRemotePathFileName );

			if( !CheckNeedKeepWorking() )
				break;
		}
	}

	private boolean CheckNeedDownload(	Common.BAK_TYPE eBakType,
										String strRemotePathFileName,
										Long lFileSize,
										boolean bExportFile,
										String strUserString )
	{
		boolean bSkipDownload			= true;
		String strOrignalRemotePathFileName
										= strRemotePathFileName;

		//	首先检查远端文件是否存在
		AlgoMD5 md5Remote				= m_PFSRestoreSession.getFileMD5( strOrignalRemotePathFileName );
		if( md5Remote == null )
		{	//	远端文件都找不到
			bSkipDownload				= false;
		}
		else
		{
			PFSFileInfo infoRemote		= m_PFSRestoreSession.getFileInfo( strOrignalRemotePathFileName );
			if( infoRemote == null )
			{
				bSkipDownload			= false;
			}
			else if( infoRemote.lSize == 0 )
			{	//	空文件，重置md5
				md5Remote.reset();
			}
		}
		
		if( eBakType == Common.BAK_TYPE.RINGTONE )
		{
			strRemotePathFileName		= RingtoneCommon.RemoveSuffix( strRemotePathFileName );
		}
		boolean bLocalExistFile			= false;
		SetCurrentEnumBakType( eBakType );
		String strLocalPathFileName;

		//	计算本地文件路径
		if( bExportFile )
		{
			strLocalPathFileName		= Common.RESTORE_DOWNLOAD_TEMP_FILE;
		}
		else
		{
			strLocalPathFileName		= m_PathTransfromer.RemotePathToLocal( strRemotePathFileName, true, null );
		}

		if( bSkipDownload )
		{
			boolean bIsExportFile		= false;

			//	只有导出的需要首先导出自身才能检查本地文件是否存在
			if( bExportFile )
			{
				switch( eBakType )
				{
				case APP:
					Assert.AST( strUserString != null );
					AppCommon.ExportFile( m_Context, strUserString, strLocalPathFileName, m_TaskPgr, m_SpecialList );
					bIsExportFile		= true;
					break;
				case CONTACT:
					ContactCommon.ExportFile( m_Context, strLocalPathFileName, m_TaskPgr );
					bIsExportFile		= true;
					break;
				case HISTORY_CALL:
					HistoryCallCommon.ExportFile( m_Context, strLocalPathFileName, this, null, m_TaskPgr );
					bIsExportFile		= true;
					break;
				case HISTORY_SMS:
					HistorySMSCommon.ExportFile( m_Context, strLocalPathFileName, this, null, m_TaskPgr );
					bIsExportFile		= true;
					break;
				case WIFI:
					WifiCommon.ExportFile( m_Context, strLocalPathFileName, m_TaskPgr );
					bIsExportFile		= true;
					break;
				case WALL_PAPER:
					WallPaperCommon.ExportFile( m_Context, strLocalPathFileName, m_TaskPgr );
					bIsExportFile		= true;
					break;
				case DESKTOP:
					bSkipDownload		= false;
					break;
				default:
					Assert.AST( false );
					break;
				}
			}
			else
			{
				switch( eBakType )
				{
				case APP:
					if( strUserString != null )
					{
						ApplicationInfo appInfo
										= null;
						try
						{
							appInfo		= m_PackageManager.getApplicationInfo(strUserString, 0);
						}
						catch (PackageManager.NameNotFoundException e)
						{
							e.printStackTrace();
						}
						if( appInfo != null && appInfo.sourceDir != null )
						{	//	已安装的应用，与其安装包比较
							strLocalPathFileName
										= appInfo.sourceDir;
						}
						else
						{
							bSkipDownload
										= false;
						}
					}
					else
					{
						bSkipDownload	= false;
						Lg.e( "CheckNeedDownLoad(): PackageName is null, RemotePath: " + strRemotePathFileName );
					}
					break;
				default:
					break;
				}
			}

			//	导出后检测
			if( bSkipDownload )
			{
				File fileLocal			= new File( strLocalPathFileName );
				if( !fileLocal.exists() )
				{
					bSkipDownload		= false;
				}
				else
				{
					AlgoMD5 md5Local	= Util.GetFileMD5( fileLocal,
															m_BackupMgr.GetCrypter(),
															this,
															Common.BAK_TYPE_BLOCK_CRYPTE[eBakType.GetValue()],
															false );
					if( md5Local == null )
					{
						bSkipDownload	= false;
					}
					else if( md5Local.compareTo( md5Remote ) == 0 )
					{
						bSkipDownload	= true;
					}
					else
					{
						bSkipDownload		= false;
					}
					bLocalExistFile		= bSkipDownload;

					if( bIsExportFile && Debug.bRemoveExportFile )
					{
						fileLocal.delete();
					}
				}
			}
		}
		boolean bNeedAddToList			= false;
		if( !bSkipDownload )
		{	//	需要加入下载队列
			bNeedAddToList				= true;
		}

		if( bLocalExistFile )
		{
			//	本地文件存在且md5一致，不需要再下载
			if( eBakType == Common.BAK_TYPE.RINGTONE )
			{	//	但如果是RINGTONE，需要记录并设置铃声
				bNeedAddToList			= true;
			}
		}

		//	加入下载列表
		if( bNeedAddToList )
		{
			RestoreFileInfo info		= GetIdleRestoreFileInfo( m_listNeedDownloadPathFileName );
			if( info.uuidTask == null )
			{
				info.uuidTask			= new AlgoUUID();
			}
			info.uuidTask.generate();
			info.strRemotePathFileName	= strOrignalRemotePathFileName;
			if( bExportFile )
			{	//	这个文件导出后的路径
				strLocalPathFileName	= m_PathTransfromer.RemotePathToLocal( strRemotePathFileName, true, null );
			}
			info.strLocalPathFileName	= strLocalPathFileName;
			info.strTempPathFileName	= m_PathTransfromer.GetImportPath( null ) + info.uuidTask.toString();
			info.bIsExportFile			= bExportFile;
			info.eType					= eBakType;
			info.lSize					= lFileSize;
			info.strPackageName			= strUserString;
			if( eBakType == Common.BAK_TYPE.RINGTONE )
			{
				info.bIsDownloadAlready	= bLocalExistFile;
				info.nRingtoneType		= RingtoneCommon.GetRingtoneTypeByString( strOrignalRemotePathFileName );
			}
		}

		return true; 
	}

	////////////////////////////////////////////////////
	//	恢复机制
	public boolean RestoreHistory(	String strBakType,
									Common.RESTORE_MODE rm,
									int uHistoryIndex )
	{
		if( GetWorkState() != Common.WORK_STATE.INVALID )
		{
			
		}
		return false;
	}

    private Common.DATA_GET_RESULT UploadUserDataFile(Common.BAK_TYPE eType, boolean bMainFile, BackupCellBaseInfo taskBaseInfo, BackupSimpleInfo backupSimpleInfo, TaskProgressCallBack pgr)
    {
        // 此函数从list取，原始list的内容必须还原
        String strOriginalLocalPath = taskBaseInfo.strLocalPathFileName;
        String strOriginalRemotePath = taskBaseInfo.strRemotePathFileName;

        Common.DATA_GET_RESULT eResult = Common.DATA_GET_RESULT.FAIL;

        do
        {
            if (taskBaseInfo.eState == Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY)
            {
                PFSFileLocation location = m_PFSBackupSession.getLocation(taskBaseInfo.strRemotePathFileName);

                if(location!=null && m_BackupDataInfoFile.Find(location)==null)
                {
                    m_BackupDataInfoFile.RecordFileByName(taskBaseInfo.strLocalPathFileName
                                                        , location
                                                        , taskBaseInfo.md5
                                                        , m_RC4Crypter
                                                        , BakMachine.this
                                                        , Common.BAK_TYPE_BLOCK_CRYPTE[eType.GetValue()]
                                                        , false);
                }

                if (pgr != null)
                    pgr.ForwardCurProgress(taskBaseInfo.lSize);

                eResult = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                break;
            }

            long lOldPFSFileSize = 0;
            PFSFileInfo infoPFSFile = m_PFSBackupSession.getFileInfo(taskBaseInfo.strRemotePathFileName);
            if(infoPFSFile!=null)
            {
                lOldPFSFileSize = infoPFSFile.lSize;
            }

            String strDirectory = AlgoPath.getPath(taskBaseInfo.strRemotePathFileName);
            if (!m_PFSBackupSession.existPath(strDirectory))
            {
                if(!m_PFSBackupSession.createPath(strDirectory, true))
                {
                    eResult = Common.DATA_GET_RESULT.FAIL_CREATE_PATH_EXCEPTION;
                    break;
                }
            }

            PFSFileDesc descFile = new PFSFileDesc();
            descFile.reset();
            descFile.strFileName = taskBaseInfo.strRemotePathFileName;
            descFile.fr.bWrite = true;
            descFile.fr.bRead = false;

            if(pgr!=null)
                pgr.SetItemNameString(taskBaseInfo.strLocalPathFileName);

            if(taskBaseInfo.eState == Common.FILE_REMOTE_BAK_STATE.NEVER_BAK_YET)
            {
                if(taskBaseInfo.lSize > GetRemainCapacity())
                {
                    eResult = Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY;
                    break;
                }

                //3 上传文件
                Common.FILE_UPLOAD eUploadResult = Helper.UploadFileToPFS(m_PFSBackupSession
                                    , descFile
                                    , taskBaseInfo.strLocalPathFileName
                                    , m_Buffer
                                    , m_RC4Crypter
                                    , pgr
                                    , BakMachine.this
                                    , Common.BAK_TYPE_BLOCK_CRYPTE[eType.GetValue()] && bMainFile);

                if(eUploadResult != Common.FILE_UPLOAD.SUCCESS)
                {
                    if(m_eWorkState == Common.WORK_STATE.INTERRUPT)
                        eResult = Common.DATA_GET_RESULT.FAIL_INTERRUPT;
                    else
                        eResult = Common.DATA_GET_RESULT.FAIL_UPLOAD_EXCEPTION;

                    break;
                }

                m_BackupResult.lRealFileCount += 1;
                m_BackupResult.lRealFileSize  += taskBaseInfo.lSize;

                //3.2 记录日志
                m_BackupDataInfoFile.RecordFileByName(taskBaseInfo.strLocalPathFileName
                                                    , m_PFSBackupSession.getLocation(taskBaseInfo.strRemotePathFileName)
                                                    , taskBaseInfo.md5
                                                    , m_RC4Crypter
                                                    , BakMachine.this
                                                    , Common.BAK_TYPE_BLOCK_CRYPTE[eType.GetValue()]
                                                    , false);

            }
            else
            {
                if(taskBaseInfo.eState == Common.FILE_REMOTE_BAK_STATE.EXIST_IN_HISTORY)
                {
                    descFile.md5 = taskBaseInfo.md5;

                    PFSFile fileRemote = m_PFSBackupSession.open(descFile);
                    if(fileRemote==null)
                    {
                        eResult = Common.DATA_GET_RESULT.FAIL_UPLOAD_EXCEPTION;
                        break;
                    }

                    fileRemote.close();

                    //记录日志
                    m_BackupDataInfoFile.RecordFileByName(taskBaseInfo.strLocalPathFileName
                                                        , m_PFSBackupSession.getLocation(taskBaseInfo.strRemotePathFileName)
                                                        , taskBaseInfo.md5
                                                        , m_RC4Crypter
                                                        , BakMachine.this
                                                        , Common.BAK_TYPE_BLOCK_CRYPTE[eType.GetValue()]
                                                        , false);
                }

                if(pgr != null)
                    pgr.ForwardCurProgress(taskBaseInfo.lSize);

                if(!CheckNeedKeepWorking())
                {
                    eResult = Common.DATA_GET_RESULT.FAIL_INTERRUPT;
                    break;
                }
            }

            if(taskBaseInfo.eState==Common.FILE_REMOTE_BAK_STATE.NEVER_BAK_YET
                    || taskBaseInfo.eState==Common.FILE_REMOTE_BAK_STATE.EXIST_IN_HISTORY
                    || taskBaseInfo.eState==Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY)
            {
                if(infoPFSFile==null) {
                    backupSimpleInfo.nFileCountModify++;
                    backupSimpleInfo.nFileInCount++;
                }

                backupSimpleInfo.lFileSizeModify += taskBaseInfo.lSize - lOldPFSFileSize;
                backupSimpleInfo.lFileInSize += taskBaseInfo.lSize - lOldPFSFileSize;

                eResult = Common.DATA_GET_RESULT.SUCCESS;
            }
            else
            {
                eResult = Common.DATA_GET_RESULT.FAIL_SRC_FILE_NOT_EXIST;
            }
        }while(false);

        taskBaseInfo.strLocalPathFileName = strOriginalLocalPath;
        taskBaseInfo.strRemotePathFileName = strOriginalRemotePath;

        return eResult;
    }

    private void RecycleRemoteFileInfo(RestoreFileInfo info)
    {
        m_listIdelNeedDownloadPathFileName.add(info);
    }

    private void RecycleRemoteFileInfo()
    {
        for(RestoreFileInfo temp : m_listMusicRemotePathFileName)
        {
            m_listIdelNeedDownloadPathFileName.add(temp);
        }
        m_listMusicRemotePathFileName.clear();

        for(RestoreFileInfo temp : m_listPictureRemotePathFileName)
        {
            m_listIdelNeedDownloadPathFileName.add(temp);
        }
        m_listPictureRemotePathFileName.clear();

        for(RestoreFileInfo temp : m_listVideoRemotePathFileName)
        {
            m_listIdelNeedDownloadPathFileName.add(temp);
        }
        m_listVideoRemotePathFileName.clear();

        for(RestoreFileInfo temp : m_listAppRemotePathFileName)
        {
            m_listIdelNeedDownloadPathFileName.add(temp);
        }
        m_listAppRemotePathFileName.clear();

        for(RestoreFileInfo temp : m_listOtherRemotePathFileName)
        {
            m_listIdelNeedDownloadPathFileName.add(temp);
        }
        m_listOtherRemotePathFileName.clear();
    }

    private void RecycleNeedDownloadFileInfo()
    {
        for(RestoreFileInfo temp : m_listNeedDownloadPathFileName)
        {
            m_listIdelNeedDownloadPathFileName.add(temp);
        }
        m_listNeedDownloadPathFileName.clear();
    }

    private RestoreFileInfo GetIdleRestoreFileInfo(ArrayListEx<RestoreFileInfo> list)
    {
        RestoreFileInfo temp;
        if(m_listIdelNeedDownloadPathFileName.isEmpty())
        {
            temp = new RestoreFileInfo();
        }
        else
        {
            temp = m_listIdelNeedDownloadPathFileName.remove(m_listIdelNeedDownloadPathFileName.size() - 1);
        }

        temp.strRemotePathFileName = null;
        temp.strLocalPathFileName = null;
        temp.strTempPathFileName = null;
        temp.bIsDownloadAlready = false;
        temp.bIsExportFile = false;
        temp.eType = Common.BAK_TYPE.INVALID;
        temp.lSize = 0;

        list.add(temp);

        return temp;
    }

    private void SetCurrentEnumBakType(Common.BAK_TYPE eType)
    {
        m_eCurrentEnumBakType = eType;
        m_PathTransfromer.SetType(eType);
    }

    private class BackupDataInfoExtracter implements CompareableFile
    {
        private RAFileLocal fileRA;
        private File file;

        public void Initialize(String strLocalPathFileName)
        {
            fileRA = new RAFileLocal();
            fileRA.open(strLocalPathFileName, "r");
            file = new File(strLocalPathFileName);
        }

        public void Release()
        {
            fileRA.close();
            fileRA = null;
            file = null;
        }

        @Override
        public long GetLastModifyTime()
        {
            return file.lastModified();
        }

        @Override
        public long GetSize()
        {
            return file.length();
        }

        @Override
        public AlgoMD5 GetHeadMD5()
        {
            AlgoMD5 md = null;

            fileRA.seek(0);
            if(file.length() <= 64)
            {
                md = Util.GetFileMD5(file, m_RC4Crypter, BakMachine.this, false, false);
            }
            else
            {
                int nLength = fileRA.read(m_Buffer, 0, 64);
                if(nLength==64 && m_RC4Crypter.Reset())
                {
                    md = new AlgoMD5();
                    m_RC4Crypter.Update(m_Buffer, m_Buffer, nLength);
                    md.update(m_Buffer, 0, nLength);
                }
            }

            return md;
        }

        @Override
        public AlgoMD5 GetTailMD5()
        {
            AlgoMD5 md = null;

            long lFileLength = file.length();
            if(lFileLength <= 64)
            {
                md = Util.GetFileMD5(file, m_RC4Crypter, BakMachine.this, false, false);
            }
            else
            {
                fileRA.seek(fileRA.getSize()-64);
                int nLength = fileRA.read(m_Buffer, 0, 64);
                if(nLength==64 && m_RC4Crypter.Reset())
                {
                    md = new AlgoMD5();
                    m_RC4Crypter.Update(m_Buffer, m_Buffer, nLength);
                    md.update(m_Buffer, 0, nLength);
                }
            }

            return md;
        }

        @Override
        public AlgoMD5 GetWholeMD5(KeepWorkCallBack stepGetter, boolean bBlockCrypte)
        {
            return Util.GetFileMD5(file, m_RC4Crypter, stepGetter, bBlockCrypte, false);
        }
    }

    public class InternalEnableWifiListener extends EnableWifiListener
    {
        public InternalEnableWifiListener(Context context)
        {
            super(context);
        }

        @Override
        public void SetConnectWifi(boolean bConnect, boolean bNotify)
        {
            if(m_bConnectWifi != bConnect)
            {
                if(m_eBackupMethod == Common.BAK_METHOD.CLOUD)
                {
                    if(m_bWorkOnlyUnderWifi)
                    {
                        if (bNotify == true)
                        {
                            if(m_thdBackup!=null && m_thdBackup.isAlive() == true)
                                m_LogicCB.OnBackupSuspendResumeWhenWifiChange(m_BackupParam.nExterdMask, m_BackupParam.nSerialNumber, bConnect);
                            else if(m_thdRestore!=null && m_thdRestore.isAlive() == true)
                                m_LogicCB.OnRestoreSuspendResumeWhenWifiChange(m_RestoreParam.nExterdMask, m_RestoreParam.nSerialNumber, bConnect);
                        }
                    }
                }

                m_bConnectWifi = bConnect;
            }

        }
    }

    private class PFSEnumFileCBForSnapshotDetailInfo implements PFSEnumCallBack
    {
        public BackupSnapshotInfo info;
        public int nPackageIndex;
        public int nBackupTypeIndex;

        @Override
        public boolean onEnum(PFS pfs, PFSSession session, String strRemotePathFileName, PFSFileInfoInternal fii)
        {
            PFSFileInfo fi = fii.fi;
            if(fi.bIsPath == false)
            {
                BackupSnapshotInfo.BackupFileInfo infoFile = new BackupSnapshotInfo.BackupFileInfo();
                infoFile.bInherit = nPackageIndex != fii.nPackIndex;
                infoFile.strPathFileName = strRemotePathFileName;

                info.arrSingleTypeInfo[nBackupTypeIndex].listFileInfo.add(infoFile);
                info.arrSingleTypeInfo[nBackupTypeIndex].lTotalSize += fi.lSize;
            }
            return true;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // 逻辑层调用的接口
    //
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * 当前备份任务的参数: 高32位为ExterdMask，低32位为SerialNumber
     */
    public long GetBackupParam()
    {
        return ( (long)m_BackupParam.nExterdMask << 32 ) | ( 0xFFFFFFFFL & m_BackupParam.nSerialNumber );
    }

    /**
     * 导出应用数据时用来排除垃圾路径的特殊表，可为空
     */
    public SpecialList GetSpecialList()
    {
        return m_SpecialList;
    }

    /**
     * 按恢复参数恢复快照; 参数中的联系人、通话记录、短信列表交给安装器
     */
    public void RestoreSnapshot( int nExterdMask, int nSerialNumber, RestoreBaseParam param )
    {
        m_InstallHelper.SetRestoreParam( param );
        RestoreSnapshot( nExterdMask, nSerialNumber, param.arrRestoreMode, param.nSnapshotIndex, param.nBackupTypeMask, param.bNeedRestoreAppData );
    }

    /**
     * 共享存储的文件信息: 文件在共享存储中的路径文件名由其md5决定，在计算md5之后才可取得
     */
    public abstract class ShareFileInfoCallBack
    {
        public abstract String GetRemotePathFileName();
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // 备份结果
    //
    ////////////////////////////////////////////////////////////////////////////////
    private SpecialList                                 m_SpecialList               = null;
    private DataGetResult                               m_BackupResult              = null;
    private InternalInstallResultCallBack               m_InstallResultCB           = null;

    private void ResetBackupResult()
    {
        m_BackupResult                          = new DataGetResult();
        m_BackupResult.eType                    = OperationResult.OPERATION_TYPE.BACKUP;
        m_BackupResult.eMethod                  = m_eBackupMethod;
        m_BackupResult.strMachineName           = GetDesc().strMachineName;
        m_BackupResult.strAccount               = AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount();
        m_BackupResult.time                     = new Time();
        m_BackupResult.time.fillBySystemTime();
        m_BackupResult.arrTypeItemResult[7]     = new ArrayListEx<>();
        m_BackupResult.arrTypeItemResult[10]    = new ArrayListEx<>();
        m_BackupResult.arrTypeItemResult[11]    = new ArrayListEx<>();
        m_BackupResult.arrTypeItemResult[12]    = new ArrayListEx<>();
        m_BackupResult.arrTypeItemResult[14]    = new ArrayListEx<>();
    }

    /**
     * 记录单个备份任务的结果: 有名称的(铃声、音乐、图片、视频、应用)逐项记录，其余类型直接记为该类型的结果
     */
    private void OnBackupSingleTaskResult( Common.BAK_TYPE eType, String strItemName, Common.DATA_GET_RESULT eResult )
    {
        if ( strItemName == null )
        {
            m_BackupResult.arrTypeResult[eType.GetValue()] = Common.DATA_GET_RESULT.IsSuccess(eResult)
                                                            ? Common.BACKUP_RESTORE_RESULT.SUCCESS
                                                            : Common.BACKUP_RESTORE_RESULT.FAIL;
            return;
        }

        DataGetResult.SingleResult info = new DataGetResult.SingleResult();
        info.eResult = eResult;
        info.strName = AlgoPath.getRight(strItemName);
        if ( eType == Common.BAK_TYPE.APP )
        {
            try
            {
                info.strName = m_PackageManager.getApplicationLabel(m_PackageManager.getApplicationInfo(strItemName, PackageManager.GET_META_DATA)).toString();
            }
            catch ( PackageManager.NameNotFoundException e )
            {
                info.strName = strItemName;
            }
        }
        m_BackupResult.arrTypeItemResult[eType.GetValue()].add(info);
    }

    /**
     * 由逐项结果算出铃声、音乐、图片、视频、应用各类型的结果
     */
    private void CalcBackupTypeResult()
    {
        int[] arrItemType = { 7, 10, 11, 12, 14 };
        for ( int nType : arrItemType )
        {
            boolean bExistSuccess = false;
            boolean bExistFail    = false;
            ArrayListEx<DataGetResult.SingleResult> listItemResult = m_BackupResult.arrTypeItemResult[nType];
            if ( listItemResult == null || listItemResult.isEmpty() )
                continue;
            for ( DataGetResult.SingleResult temp : listItemResult )
            {
                if ( Common.DATA_GET_RESULT.IsSuccess(temp.eResult) )
                    bExistSuccess = true;
                else
                    bExistFail = true;
            }
            if ( bExistSuccess && !bExistFail )
                m_BackupResult.arrTypeResult[nType] = Common.BACKUP_RESTORE_RESULT.SUCCESS;
            else if ( !bExistSuccess && bExistFail )
                m_BackupResult.arrTypeResult[nType] = Common.BACKUP_RESTORE_RESULT.FAIL;
            else
                m_BackupResult.arrTypeResult[nType] = Common.BACKUP_RESTORE_RESULT.SUCCESS_PART;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // 恢复结果与安装器回调
    //
    ////////////////////////////////////////////////////////////////////////////////
    private class InternalInstallResultCallBack implements InstallHelper.InstallResultCallBack
    {
        public DataSetResult    m_result = null;

        public void Reset()
        {
            m_result                            = new DataSetResult();
            m_result.eType                      = OperationResult.OPERATION_TYPE.RESTORE;
            m_result.eMethod                    = m_eBackupMethod;
            m_result.strMachineName             = GetDesc().strMachineName;
            m_result.strAccount                 = AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount();
            m_result.time                       = new Time();
            m_result.time.fillBySystemTime();
            m_result.arrTypeItemResult[7]       = new ArrayListEx<>();
            m_result.arrTypeItemResult[10]      = new ArrayListEx<>();
            m_result.arrTypeItemResult[11]      = new ArrayListEx<>();
            m_result.arrTypeItemResult[12]      = new ArrayListEx<>();
            m_result.arrTypeItemResult[14]      = new ArrayListEx<>();
        }

        @Override
        public void OnResult( int nExterdMask, Common.BAK_TYPE eType, String strItemName, Common.DATA_SET_RESULT eResult )
        {
            switch ( eType )
            {
                case RINGTONE:
                case MUSIC:
                case PICTURE:
                case VIDEO:
                case APP:
                {
                    DataSetResult.SingleResult info = new DataSetResult.SingleResult();
                    info.eResult = eResult;
                    info.strName = AlgoPath.getRight(strItemName);
                    if ( eType == Common.BAK_TYPE.APP )
                    {
                        try
                        {
                            info.strName = m_PackageManager.getApplicationLabel(m_PackageManager.getApplicationInfo(strItemName, PackageManager.GET_META_DATA)).toString();
                        }
                        catch ( PackageManager.NameNotFoundException e )
                        {
                            info.strName = strItemName;
                        }
                    }
                    m_result.arrTypeItemResult[eType.GetValue()].add(info);
                    break;
                }
                default:
                {
                    switch ( eResult )
                    {
                        case SUCCESS:
                        case SUCCESS_SKIP_LOCAL_FILE:
                            m_result.arrTypeResult[eType.GetValue()] = Common.BACKUP_RESTORE_RESULT.SUCCESS;
                            break;
                        case SUCCESS_EXIST_EXCEPTION:
                            m_result.arrTypeResult[eType.GetValue()] = Common.BACKUP_RESTORE_RESULT.SUCCESS_PART;
                            break;
                        default:
                            m_result.arrTypeResult[eType.GetValue()] = Common.BACKUP_RESTORE_RESULT.FAIL;
                            break;
                    }
                    break;
                }
            }
        }

        /**
         * 由逐项结果算出铃声、音乐、图片、视频、应用各类型的结果
         */
        public void RestoreEnd()
        {
            int[] arrItemType = { 7, 10, 11, 12, 14 };
            for ( int nType : arrItemType )
            {
                boolean bExistSuccess = false;
                boolean bExistFail    = false;
                ArrayListEx<DataSetResult.SingleResult> listItemResult = m_result.arrTypeItemResult[nType];
                if ( listItemResult == null || listItemResult.isEmpty() )
                    continue;
                for ( DataSetResult.SingleResult temp : listItemResult )
                {
                    if ( Common.DATA_SET_RESULT.IsSuccess(temp.eResult) )
                        bExistSuccess = true;
                    else
                        bExistFail = true;
                }
                if ( bExistSuccess && !bExistFail )
                    m_result.arrTypeResult[nType] = Common.BACKUP_RESTORE_RESULT.SUCCESS;
                else if ( !bExistSuccess && bExistFail )
                    m_result.arrTypeResult[nType] = Common.BACKUP_RESTORE_RESULT.FAIL;
                else
                    m_result.arrTypeResult[nType] = Common.BACKUP_RESTORE_RESULT.SUCCESS_PART;
            }
        }
    }

    /**
     * 安装应用时请界面弹出安装结果的确认，最多等待60秒
     */
    private class InternalInstallAppCallBack implements InstallHelper.InstallAppCallBack
    {
        @Override
        public Common.DATA_SET_RESULT ShowApkInstallResultDialog()
        {
            final AtomicInteger anDataSetResult = new AtomicInteger(0);
            m_LogicCB.OnInstallApp( m_RestoreParam.nExterdMask, m_RestoreParam.nSerialNumber, anDataSetResult );
            for ( int n = 0; n < 600; ++n )
            {
                ThreadEx.Sleep(100);
                if ( anDataSetResult.get() != 0 )
                    break;
            }
            return anDataSetResult.get() == 0
                    ? Common.DATA_SET_RESULT.SUCCESS_EXIST_EXCEPTION
                    : Common.DATA_SET_RESULT.fromInteger(anDataSetResult.get());
        }
    }

    /**
     * 备份恢复的用户设置，取自用户配置
     */
    private class InternalBackupRestoreSetting implements BackupRestoreSetting
    {
        @Override
        public boolean IsNeedDeepCheck()
        {
            return AppMain.GetApplication().getLCC().getUserSharedPerfs().getDeepCheckInBackup();
        }

        @Override
        public boolean IsPFSDataCheck()
        {
            return AppMain.GetApplication().getLCC().getUserSharedPerfs().getPFSDataCheck();
        }

        @Override
        public boolean IsScreanOn()
        {
            return AppMain.GetApplication().getLCC().getUserSharedPerfs().getScreenOn();
        }

        @Override
        public boolean IsWorkOnlyUnderWifi()
        {
            return AppMain.GetApplication().getLCC().getUserSharedPerfs().getOnlyWiFiBackupRestore();
        }
    }
}
