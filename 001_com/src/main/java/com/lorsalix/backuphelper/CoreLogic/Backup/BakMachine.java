package com.lorsalix.backuphelper.CoreLogic.Backup;

import android.content.Context;
import android.content.pm.PackageManager;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupInfoListener;
import com.lorsalix.backuphelper.Common.BackupInfo.BakMachineDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile.BackupDataInfoFile;
import com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile.BackupSimpleHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.CoreLogic;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PathTransfromer;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetter;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterApp;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterBlueTooth;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterContact;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterDesktop;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterHistoryCall;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterHistorySMS;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterHotPot;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterMemo;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterMusic;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterPicture;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterRingtone;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterVideo;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterVoiceMemo;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterWallPaper;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetterWifi;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterDesktop;
import com.lorsalix.backuphelper.CoreLogic.Interface.BackupRestoreSetting;
import com.lorsalix.backuphelper.CoreLogic.LogicCallBack;
import com.lorsalix.backuphelper.CoreLogic.Progress.TaskProgress;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import java.util.Comparator;

public class BakMachine implements WorkingStepGetter{
    private LogicCallBack                                           m_LogicCB                                    = null;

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
    public boolean Initialize(CoreLogic core, UserBakMgr backupMgr, BakMachineDesc machineDesc){
        boolean bResult = false;

        // A second Initialize call while already initialized does nothing and returns false. It
        // does not rebind to a new core, manager or machine description.
        if ( !m_bInitialized ){

            m_Context = core.GetContext();
            m_WifiEnableListener = new InternalEnableWifiListener(m_Context);
            m_UserSetting = core.GetUserSetting();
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
            m_dataSetterDesktop = new DataSetterDesktop(m_Context);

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
            m_PathTransfromer = new PathTransfromer(machineDesc.strMachineName);

            m_InstallHelper = new InstallHelper();
            m_InstallHelper.Initialize(core);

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
        boolean bTemp1 = (m_eWorkState==Common.WORK_STATE.WORK &&
                (eState==Common.WORK_STATE.SUSPEND || eState==Common.WORK_STATE.INTERRUPT));
        boolean bTemp2 = (m_eWorkState==Common.WORK_STATE.SUSPEND &&
                (eState==Common.WORK_STATE.WORK || eState==Common.WORK_STATE.INTERRUPT));

        if (bTemp1 || bTemp2)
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
    private PathTransfromer                                                  m_PathTransfromer                    =null;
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
                    Common.BACKUP_RESTORE_RESULT.FAIL);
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
}
