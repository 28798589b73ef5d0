/*
 * Owns everything one backup method needs to work against its packed file store: the PFS instance,
 * the crypter, a time source, the machine index and history files, the machine show-name file, and
 * fourteen browser loaders. Initialize builds these through a chain of checks. No other method may
 * be called until it returns SUCCESS, because they dereference the fields it creates without null
 * checks. Release tears the store down again. At most one BakMachine is active at a time. Image,
 * video, music and app snapshot loaders are created on a worker thread that first gathers backup
 * detail info. That worker shares m_thdCombineBackupDetailInfo and an interrupt flag with
 * IsWorking and InterruptCombinBackupDetailInfo. Edits to machine show names are made in memory
 * first and rolled back when uploading the committed file fails.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.BackupInfo.BakMachineDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.BaseDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.MusicDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.UserBakDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.Common.Message.CLMGetBackupDetailInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineShowName;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.App.AppLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.App.AppLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Contact.ContactLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Contact.ContactLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.HistoryCall.HistoryCallLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.HistoryCall.HistoryCallLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.HistorySMS.HistorySMSLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.HistorySMS.HistorySMSLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Image.ImageLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Image.ImageLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.MusicLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.MusicLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.VideoLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.VideoLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.BackupDetailHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.BackupSimpleHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.MachineIndexFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.MachineShowNameFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogicCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Driver.TimeDriver.TimeDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Results of asynchronous requests reach the caller through m_LogicCB, tagged with the caller's
 * nExterdMask and nSerialNumber. Some requests answer on a worker thread rather than the calling
 * one.
 */
public class UserBakMgr
{
    /**
     * Set to true only at the very end of a fully successful Initialize, and back to false only
     * when Release has released the PFS. A second Initialize therefore returns FAIL_INIT_ALREADY.
     */
    private boolean m_bInitialized                  = false;

    /**
     * Assigned only after the PFS pre-checks pass, so it stays null when Initialize fails early.
     * Each BakMachine created in SelectMachine receives it.
     */
    private DataOperationLogic m_DataOperationLogic;
    /**
     * Taken from the DataOperationLogic before the PFS checkup so that a checkup failure can
     * already be reported through OnNotify. Worker threads started here also answer through this
     * reference.
     */
    private DataOperationLogicCallBack m_LogicCB         = null;     // 逻辑回调指针

    /**
     * Its key is set by Util.BuildCrypter from the backup method. It is handed to every loader and
     * to the simple-history update, and Release releases it before the PFS.
     */
    private BakRC4Crypter m_RC4Crypter                   = null;

    /**
     * Kept only once the PFS checks have passed. EnumMachine reads its eMethod when reporting
     * results.
     */
    private UserBakDesc m_UserBakDesc                    = null;
    /**
     * The single currently selected machine, or null. SelectMachine replaces it only when the name
     * differs and the old machine's work state is INVALID.
     */
    private BakMachine m_BakMachine                      = null;

    /**
     * Created in Initialize and set back to null only after a successful release. Debug.abPFSExist
     * is set while this field holds a live instance.
     */
    private PFS m_PFS                                    = null;

    /**
     * Also given to the PFS through PFSDesc and to each BakMachineDesc, so the store and the
     * machines read time from the same method-specific source.
     */
    private TimeGetter m_timeGetter                      = null;
    
    /**
     * Refreshed from the PFS on every enumeration, and extended when CreateMachine adds a new
     * machine folder.
     */
    private MachineIndexFile m_MachineIndexFile          = null;

    /**
     * EnumMachine refreshes it for all machines, and CreateMachine adds an entry after a new
     * machine folder is created.
     */
    private BackupSimpleHistoryFile m_BackupSimpleHistoryFile                       = null;  // 简要历史记录

    /**
     * Answers both single-snapshot queries (GetInfo) and combined queries (CombineFileInfo). Both
     * take the shared interrupt step as their keep-working callback.
     */
    private BackupDetailHistoryFileMgr m_BackupDetailHistoryFileMgr                 = null;  // 详细的历史记录管理单元

    /**
     * Loaded lazily by the first show-name call. It is reset to null when loading fails, so the
     * next call tries to load it again instead of using a half-filled object.
     */
    private MachineShowNameFile m_MachineShowNameFile                               = null;

    /**
     * The image, video, music and app snapshot loaders below are created asynchronously and stay
     * initialized until their Browser release call. The contact, call and SMS ones are only asked
     * for lists synchronously.
     */
    private ImageLoaderForSnapshot m_ImageLoaderForSnapshot             = null;       // 图片
    private VideoLoaderForSnapshot m_VideoLoaderForSnapshot             = null;       // 视频
    private AppLoaderForSnapshot m_AppLoaderForSnapshot                 = null;       // 应用程序
    private MusicLoaderForSnapshot m_MusicLoaderForSnapshot             = null;       // 音乐
    private ContactLoaderForSnapshot m_ContactLoaderForSnapshot         = null;       // 通讯录
    private HistoryCallLoaderForSnapshot m_HistoryCallLoaderForSnapshot = null;       // 通话记录
    private HistorySMSLoaderForSnapshot m_HistorySMSLoaderForSnapshot   = null;       // 短信记录

    /**
     * These unpacked-file loaders are initialized synchronously on the calling thread. Each
     * receives this manager along with the PFS and the crypter.
     */
    private ImageLoaderForUnpackedFile m_ImageLoaderForUnpackedFile             = null; // 图片
    private VideoLoaderForUnpackedFile m_VideoLoaderForUnpackedFile             = null; // 视频
    private MusicLoaderForUnpackedFile m_MusicLoaderForUnpackedFile             = null; // 音乐
    private AppLoaderForUnpackedFile m_AppLoaderForUnpackedFile                 = null; // 应用程序
    private ContactLoaderForUnpackedFile m_ContactLoaderForUnpackedFile         = null; // 通讯录
    private HistoryCallLoaderForUnpackedFile m_HistoryCallLoaderForUnpackedFile = null; // 通话记录
    private HistorySMSLoaderForUnpackedFile m_HistorySMSLoaderForUnpackedFile   = null; // 短信记录

    /**
     * Non-null from just before a worker thread starts until that worker's last statement clears
     * it. IsWorking treats a non-null value as busy.
     */
    private ThreadEx m_thdCombineBackupDetailInfo = null;
    /**
     * One instance is shared by every detail-info worker and by SingleBackupDetailInfo. Each
     * asynchronous start resets its flag to false, and InterruptCombinBackupDetailInfo sets it to
     * true.
     */
    private BackupDetailInfoCombineStep m_stepCombineBackupDetailInfo = null;

    /**
     * Does nothing; a manager is unusable until Initialize succeeds.
     */
    public UserBakMgr()
    {
        return;
    }

    /**
     * Checks run in a fixed order, and each stage runs only if every earlier one passed: time
     * source, optional PFS checkup, destroy-rollback check, crypter key, the process-wide
     * single-PFS flag, PFS initialization, then creation of helpers and the BROWSER_LOADER
     * callback. The first failure decides the returned enum value.
     */
    public Common.CREATE_USER_BAK_MGR_RESULT Initialize( DataOperationLogic dpl, UserBakDesc desc )
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin( 1, "LOGIC::UserBakMgr::Initialize()" );

        Common.CREATE_USER_BAK_MGR_RESULT eResult;
        eResult = Common.CREATE_USER_BAK_MGR_RESULT.SUCCESS;
        if( IsInitialized() )
        {
            eResult = Common.CREATE_USER_BAK_MGR_RESULT.FAIL_INIT_ALREADY;
        }else
        {
            // Built before anything else because a time source that returns no time aborts
            // initialization immediately with FAIL_GET_TIME_ERROR.
            m_timeGetter = new TimeGetter();
            m_timeGetter.eMethod = desc.eMethod;
            m_timeGetter.strIP = desc.serverAddr.toString();
            // Probes the time source once. For example, for SERVER or PC the server IP from desc
            // is queried, and a driver result of -1 makes getTime return null.
            if( m_timeGetter.getTime() == null )
            {
                eResult = Common.CREATE_USER_BAK_MGR_RESULT.FAIL_GET_TIME_ERROR;
            }else
            {
                PFSDesc descPFS = new PFSDesc();
                descPFS.reset();
                // Single-threaded PFS mode.
                descPFS.bMultiThread = false;
                // The backup method is converted by indexing Common.BAK_METHOD.STRING with its
                // integer value and parsing that string as a PFSDesc.METHOD. Both enums must
                // therefore share the same spelling for each method.
                descPFS.method = PFSDesc.METHOD.fromString( Common.BAK_METHOD.STRING[ desc.eMethod.toInteger() ] );
                descPFS.strRootPath = desc.strRootPath;
                descPFS.userobj = desc.userObj;
                descPFS.serveraddr.ip = desc.serverAddr.m_ip;
                descPFS.serveraddr.port = desc.serverAddr.m_port;
                descPFS.strCachePath = Common.PFS_CACHE_PATH;
                descPFS.timeGetter = m_timeGetter;

                // Taken here rather than with the other fields so the checkup branch below can
                // notify through it even though m_DataOperationLogic is not yet set.
                m_LogicCB = dpl.GetLogicCallBack();

                // The file checkup runs only when both the debug switch and the user preference
                // are on. Because && short-circuits, PFS.checkupFile is not called otherwise.
                if( Debug.bEnablePFSCheck && AppMain.GetApplication().getLCC().getUserSharedPerfs().getPFSDataCheck() && !PFS.checkupFile(descPFS) )
                {
                    m_LogicCB.OnNotify( Common.NOTIFY_TYPE.ERROR, "PFS init checkup file fail!" );
                    eResult = Common.CREATE_USER_BAK_MGR_RESULT.FAIL_PRE_CHECK_PFS_ERROR;
                }else if( !DataOperationLogic.DestroyPFSCheckAndRollback( descPFS ) )
                {
                    // Reached when DestroyPFSCheckAndRollback returns false for this PFS
                    // description. Nothing has been allocated yet at this point, so there is
                    // nothing to undo.
                    eResult = Common.CREATE_USER_BAK_MGR_RESULT.FAIL_PFS_DESTROY_ROLLBACK;
                    Lg.e( String.format( "UserBakMgr::Initialize(): DestroyPFSCheckAndRollback Fail! Method %s", Common.BAK_METHOD.STRING[ desc.eMethod.toInteger() ] ) );
                }else
                {
                    // From here on the fields are assigned even if a later stage fails, so a
                    // failed Initialize can leave the description, logic reference and crypter set
                    // while m_bInitialized stays false.
                    m_DataOperationLogic = dpl;
                    m_UserBakDesc = desc;
                    m_RC4Crypter = new BakRC4Crypter();
                    // The crypter key depends on the backup method. Without a key, no encrypted
                    // content could be read or written.
                    if( !Util.BuildCrypter( m_RC4Crypter, desc.eMethod ) )
                    {
                        Lg.e( "UserBakMgr::Initialize(): Set crypter key fail!" );
                        eResult = Common.CREATE_USER_BAK_MGR_RESULT.FAIL_CRYPT_KEY_ERROR;
                    }else if( Debug.abPFSExist.get() )
                    {
                        // Another manager still holds a PFS, because the flag is only cleared by a
                        // failed PFS init or a successful Release. Initialization refuses rather
                        // than open a second one.
                        eResult = Common.CREATE_USER_BAK_MGR_RESULT.FAIL_PFS_EXIST_ALREADY;
                        Lg.e( String.format( "UserBakMgr::Initialize(): Fail! PFS exist already, Method %s", Common.BAK_METHOD.STRING[ desc.eMethod.toInteger() ] ) );
                    }else
                    {
                        // Claimed before the PFS is initialized, and handed back at the failure
                        // branch just below. This way a failed init does not block the next
                        // attempt.
                        Debug.abPFSExist.set( true );

                        Assert.AST( m_PFS == null );

                        // The PFS is created only after the flag is claimed, and it is nulled
                        // again if its initialize fails.
                        m_PFS = new PFS();
                        if( !m_PFS.initialize( descPFS ) )
                        {
                            m_PFS = null;
                            eResult = Common.CREATE_USER_BAK_MGR_RESULT.FAIL_PFS_INIT_ERROR;
                            Lg.e( String.format( "UserBakMgr::Initialize(): Fail! Method %s", Common.BAK_METHOD.STRING[ desc.eMethod.toInteger() ] ) );
                            Debug.abPFSExist.set( false );
                        }else
                        {
                            // The helper objects are created only once the PFS is live. Every
                            // later method uses them without checking for null.
                            m_MachineIndexFile = new MachineIndexFile( );
                            m_BackupSimpleHistoryFile = new BackupSimpleHistoryFile();
                            m_BackupDetailHistoryFileMgr = new BackupDetailHistoryFileMgr();

                            m_ImageLoaderForSnapshot = new ImageLoaderForSnapshot();
                            m_VideoLoaderForSnapshot = new VideoLoaderForSnapshot();
                            m_MusicLoaderForSnapshot = new MusicLoaderForSnapshot();
                            m_AppLoaderForSnapshot = new AppLoaderForSnapshot();
                            m_ContactLoaderForSnapshot = new ContactLoaderForSnapshot();
                            m_HistoryCallLoaderForSnapshot = new HistoryCallLoaderForSnapshot();
                            m_HistorySMSLoaderForSnapshot = new HistorySMSLoaderForSnapshot();

                            m_ImageLoaderForUnpackedFile = new ImageLoaderForUnpackedFile();
                            m_VideoLoaderForUnpackedFile = new VideoLoaderForUnpackedFile();
                            m_MusicLoaderForUnpackedFile = new MusicLoaderForUnpackedFile();
                            m_AppLoaderForUnpackedFile = new AppLoaderForUnpackedFile();
                            m_ContactLoaderForUnpackedFile = new ContactLoaderForUnpackedFile();
                            m_HistoryCallLoaderForUnpackedFile = new HistoryCallLoaderForUnpackedFile();
                            m_HistorySMSLoaderForUnpackedFile = new HistorySMSLoaderForUnpackedFile();

                            // Created once and reused by every detail-info request for the
                            // lifetime of this manager.
                            m_stepCombineBackupDetailInfo = new BackupDetailInfoCombineStep();

                            LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                            // While registered, this callback vetoes the listed functions whenever
                            // any image, video, music or app loader (snapshot or unpacked) is
                            // initialized. The contact, call and SMS loaders are not consulted.
                            lcc.RegisterFunctionCallBack(Common.LOGIC_FUNCTION.BROWSER_LOADER, new LogicControlCenter.LogicFunctionWorkCallBack() {
                                @Override
                                public boolean WorkRequest(Common.LOGIC_FUNCTION eFunction, Object param) {
                                    // Functions not listed in the switch are always allowed.
                                    boolean  bRet = true;
                                    switch (eFunction) {
                                        case BACKUP:
                                        case RESTORE:
                                        case BACKUP_DETAIL_HISTORY:
                                        case BACKUP_SIMPLE_HISTORY:
                                        case ENUM_SNAPSHOT_DETAIL:
                                        case CREATE_MACHINE:
                                        case UPDATE_MACHINE_SHOW_NAME:
                                        case COMMIT_MACHINE_SHOW_NAME:
                                        case PFS_DELETE:
                                            // For example, with only the video unpacked-file
                                            // loader initialized, a BACKUP or PFS_DELETE request
                                            // returns false. Once that loader is released, the
                                            // same request returns true.
                                            if(m_ImageLoaderForSnapshot.IsInitialized() ||
                                            m_VideoLoaderForSnapshot.IsInitialized() ||
                                            m_MusicLoaderForSnapshot.IsInitialized() ||
                                            m_AppLoaderForSnapshot.IsInitialized() ||
                                            m_ImageLoaderForUnpackedFile.IsInitialized() ||
                                            m_VideoLoaderForUnpackedFile.IsInitialized() ||
                                            m_MusicLoaderForUnpackedFile.IsInitialized() ||
                                            m_AppLoaderForUnpackedFile.IsInitialized()) {
                                                bRet = false;
                                            }
                                            break;
                                    }

                                    return bRet;
                                }

                                // No preparation or clean-up is attached to other functions' start
                                // or end.
                                @Override
                                public void WorkPreStart(Common.LOGIC_FUNCTION eFunction, Object param) {

                                }

                                @Override
                                public void WorkEnd(Common.LOGIC_FUNCTION eFunction, Object result) {

                                }
                            });

                            // Reached only when every stage above succeeded.
                            m_bInitialized = true;
                        }
                    }
                }
            }
        }

        // The end call is paired with begin only when begin returned true.
        if( bTPRet )
            tp.end( 1, "LOGIC::UserBakMgr::Initialize()" );
        return eResult;
    }

    /**
     * Returns true only when the manager was initialized, the current machine (if any) released,
     * and the PFS released. On any failure the manager stays marked initialized.
     */
    public boolean Release()
    {
        boolean bRet = false;

        if( IsInitialized() )
        {
            LogicControlCenter lcc = AppMain.GetApplication().getLCC();
            // Unregistered first, so loader-based vetoes stop even when a later step of the
            // release fails.
            lcc.UnregisterFunctionCallBack(Common.LOGIC_FUNCTION.BROWSER_LOADER);

            // A machine that refuses to release stops the whole release. The crypter and PFS are
            // then left untouched and false is returned.
            if( m_BakMachine == null || m_BakMachine.Release() )
            {
                bRet = true;


                // The crypter is released before the PFS, so even when the PFS release fails the
                // crypter is already released.
                m_RC4Crypter.Release();
                // When the PFS refuses to release, m_PFS, the process-wide flag and m_bInitialized
                // are all kept as they were.
                if( !m_PFS.release() )
                {
                    bRet = false;
                    Lg.e( "UserBakMgr::Release(): PFS release fail!" );
                }else
                {
                    m_PFS = null;
                    // Clearing the flag lets another manager's Initialize pass the single-PFS
                    // check.
                    Debug.abPFSExist.set(false);
                    m_bInitialized = false;
                }
            }
        }

        return bRet;
    }

    public boolean IsInitialized()
    {
        return m_bInitialized;
    }

    /**
     * Forwards the elapsed time to the current machine and does nothing while no machine is
     * selected.
     */
    public void OnExecute( long lDeltaTime )
    {
        if( m_BakMachine != null )
            m_BakMachine.OnExecute( lDeltaTime );
    }

    /**
     * Shared by all loaders and by the simple-history update; null before Initialize reaches the
     * crypter stage.
     */
    public BakRC4Crypter GetCrypter()
    {
        return m_RC4Crypter;
    }

    /**
     * Returns the description kept by Initialize.
     */
    public UserBakDesc GetDesc()
    {
        return m_UserBakDesc;
    }

    /**
     * Returns the simple-history file created in Initialize.
     */
    public BackupSimpleHistoryFile GetBackupSimpleHistoryFile()
    {
        return m_BackupSimpleHistoryFile;
    }

    /**
     * Returns the detail-history manager created in Initialize.
     */
    public BackupDetailHistoryFileMgr GetBackupDetailHistoryFileMgr()
    {
        return m_BackupDetailHistoryFileMgr;
    }

    //  选择机器请求，若已有活动机器：同名时直接成功；非同名且其仍在工作时返回失败
    public void SelectMachine( final int nExterdMask, final int nSerialNumber, final String strMachineName )
    {
        // Every path reports exactly one OnSelectMachine callback before returning. The name
        // comparison uses String.equals and is case-sensitive.
        boolean bResult = false;
        if( m_BakMachine != null )
        {
            if( m_BakMachine.GetDesc().strMachineName.equals( strMachineName ) )
            {
                bResult = true;
                m_LogicCB.OnSelectMachine( nExterdMask, nSerialNumber, bResult );
                return;
            }else if( m_BakMachine.GetWorkState() != Common.WORK_STATE.INVALID )
            {
                // The current machine is doing work (state other than INVALID), so switching to
                // another name is refused and the current machine stays selected.
                bResult = false;
                m_LogicCB.OnSelectMachine( nExterdMask, nSerialNumber, bResult );
                return;
            }
        }

        // A new machine object is built only when GetLastSnapshotIndex returns something other
        // than -1. Otherwise false is reported and any idle previous machine stays selected.
        if( Helper.GetLastSnapshotIndex( m_PFS, strMachineName, false ) != -1 )
        {
            BakMachineDesc desc = new BakMachineDesc();
            desc.strMachineName = strMachineName;
            desc.timeGetter = m_timeGetter;

            // The new machine replaces the reference to the previous one. The success flag is set
            // without looking at what BakMachine.Initialize returns.
            m_BakMachine = new BakMachine();
            m_BakMachine.Initialize( m_DataOperationLogic, this, desc );
            bResult = true;
        }
        m_LogicCB.OnSelectMachine( nExterdMask, nSerialNumber, bResult );
        return;
    }

    //  获取机器指针，若找不到则返回NULL
    public BakMachine GetMachine( final String strMachineName )
    {
        // Only the currently selected machine can be found. Any other name, or no selection, gives
        // null.
        if( m_BakMachine != null && m_BakMachine.GetDesc().strMachineName.equals( strMachineName ) )
            return m_BakMachine;
        else
            return null;
    }

    /**
     * May be null when no machine has been selected yet.
     */
    public BakMachine GetCurrentMachine()
    {
        return m_BakMachine;
    }

    // -------------------------------------
    //  浏览器

    //  创建图片快照加载器
    public void BrowserCreateImageLoaderForSnapshot( final int nExterdMask, final int nSerialNumber, final String strMachineName,
                                                     final int nSnapshotIndex, final boolean bInheritBrowse )
    {
        // A creation is refused while anything counts as working, which includes any of the eight
        // image, video, music or app loaders being initialized. So only one such browser loader
        // can be open at a time, and a null loader in the callback signals refusal.
        if( IsWorking() || m_ImageLoaderForSnapshot.IsInitialized() )
        {
            m_LogicCB.OnCreateImageLoaderForSnapshot( nExterdMask, nSerialNumber, null );
        }else
        {
            // Cleared before starting so that an interrupt left over from an earlier request does
            // not cancel this one.
            m_stepCombineBackupDetailInfo.bInterrupt = false;
            // The field is assigned before start() is called, so IsWorking sees it as busy at
            // once. The OnCreate callback is delivered on this worker thread.
            m_thdCombineBackupDetailInfo = new ThreadEx("CreateImageLoader-CombineBackupDetailInfo",new Runnable(){
                @Override
                public void run() {
                    BackupDetailHistoryFile.BackupDetailInfo info;
                    // With bInheritBrowse the info is built by CombineFileInfo, the same call
                    // CombineBackupDetailInfo uses. Otherwise GetInfo reads only the given
                    // snapshot index.
                    if (bInheritBrowse)
                        info = m_BackupDetailHistoryFileMgr.CombineFileInfo(m_PFS, UserBakMgr.this, strMachineName, nSnapshotIndex, m_stepCombineBackupDetailInfo);
                    else
                        info = m_BackupDetailHistoryFileMgr.GetInfo(m_PFS, UserBakMgr.this, strMachineName, nSnapshotIndex, m_stepCombineBackupDetailInfo);

                    // The loader is initialized only when info exists and no interrupt arrived.
                    // Release runs on every failure path, even when Initialize was never
                    // attempted.
                    if (info == null || !m_stepCombineBackupDetailInfo.CheckNeedKeepWorking() || !m_ImageLoaderForSnapshot.Initialize(m_PFS, strMachineName, nSnapshotIndex, m_RC4Crypter)) {
                        m_ImageLoaderForSnapshot.Release();
                        m_LogicCB.OnCreateImageLoaderForSnapshot(nExterdMask, nSerialNumber, null);
                    } else {
                        // The picture list is attached after Initialize succeeds and before the
                        // loader is handed out through the callback.
                        m_ImageLoaderForSnapshot.SetPictureInfoList(info.listPicture);
                        m_LogicCB.OnCreateImageLoaderForSnapshot(nExterdMask, nSerialNumber, m_ImageLoaderForSnapshot);
                    }
                    // Clearing the field last ends the busy state that IsWorking reports for this
                    // worker.
                    m_thdCombineBackupDetailInfo = null;
                }
            });
            m_thdCombineBackupDetailInfo.start();
        }
    }

    public void BrowserReleaseImageLoaderForSnapshot( final int nExterdMask, final int nSerialNumber )
    {
        // Reports false when the loader was not initialized, because && then skips Release
        // entirely.
        m_LogicCB.OnReleaseImageLoaderForSnapshot( nExterdMask, nSerialNumber, m_ImageLoaderForSnapshot.IsInitialized() && m_ImageLoaderForSnapshot.Release() );
    }

    //  创建视频快照加载器
    public void BrowserCreateVideoLoaderForSnapshot( final int nExterdMask, final int nSerialNumber, final String strMachineName,
                                                     final int nSnapshotIndex, final boolean bInheritBrowse )
    {
        // Same gate as the image loader: any busy state or an already open video loader answers
        // null at once.
        if( IsWorking() || m_VideoLoaderForSnapshot.IsInitialized() )
        {
            m_LogicCB.OnCreateVideoLoaderForSnapshot( nExterdMask, nSerialNumber, null );
        }else
        {
            // Resetting the shared flag here also cancels any interrupt issued against a previous
            // worker that has already finished.
            m_stepCombineBackupDetailInfo.bInterrupt = false;
            m_thdCombineBackupDetailInfo = new ThreadEx("CreateVideoLoader-CombineBackupDetailInfo",new Runnable(){
                @Override
                public void run()
                {
                    // The info source chosen here follows the same bInheritBrowse rule as the
                    // image loader.
                    BackupDetailHistoryFile.BackupDetailInfo info;
                    if( bInheritBrowse )
                    {
                        info = m_BackupDetailHistoryFileMgr.CombineFileInfo( m_PFS, UserBakMgr.this, strMachineName, nSnapshotIndex, m_stepCombineBackupDetailInfo );
                    }else
                    {
                        info = m_BackupDetailHistoryFileMgr.GetInfo( m_PFS, UserBakMgr.this, strMachineName, nSnapshotIndex, m_stepCombineBackupDetailInfo );
                    }

                    // The success condition is written positively here. Interruption between the
                    // info lookup and this check still leads to the failure branch with Release.
                    if( info != null && m_stepCombineBackupDetailInfo.CheckNeedKeepWorking() && m_VideoLoaderForSnapshot.Initialize( m_PFS, strMachineName, nSnapshotIndex, m_RC4Crypter ) )
                    {
                        // Only the video list of the gathered info reaches this loader.
                        m_VideoLoaderForSnapshot.SetVideoInfoList( info.listVideo );
                        m_LogicCB.OnCreateVideoLoaderForSnapshot( nExterdMask, nSerialNumber, m_VideoLoaderForSnapshot );
                    }else
                    {
                        m_VideoLoaderForSnapshot.Release();
                        m_LogicCB.OnCreateVideoLoaderForSnapshot( nExterdMask, nSerialNumber, null);
                    }
                    // Cleared after the callback, so a caller reacting to the callback on this
                    // thread may still see IsWorking true.
                    m_thdCombineBackupDetailInfo = null;
                }
            });
            m_thdCombineBackupDetailInfo.start();
        }
    }

    public void BrowserReleaseVideoLoaderForSnapshot( final int nExterdMask, final int nSerialNumber )
    {
        // True is reported only if the loader was initialized and its Release returned true.
        if( m_VideoLoaderForSnapshot.IsInitialized() && m_VideoLoaderForSnapshot.Release() )
            m_LogicCB.OnReleaseVideoLoaderForSnapshot( nExterdMask, nSerialNumber, true );
        else
            m_LogicCB.OnReleaseVideoLoaderForSnapshot( nExterdMask, nSerialNumber, false );
    }

    //  创建音乐快照加载器
    public void BrowserCreateMusicLoaderForSnapshot( final int nExterdMask, final int nSerialNumber, final String strMachineName,
                                                     final int nSnapshotIndex, final boolean bRingtone, final boolean bInheritBrowse )
    {
        // Same gate as the other snapshot loaders. bRingtone chooses which list the loader will
        // show.
        if( IsWorking() || m_MusicLoaderForSnapshot.IsInitialized() )
        {
            m_LogicCB.OnCreateMusicLoaderForSnapshot( nExterdMask, nSerialNumber, null );
        }else
        {
            m_stepCombineBackupDetailInfo.bInterrupt = false;
            // Music creation also gathers info on its own worker thread, sharing the same
            // interrupt step.
            m_thdCombineBackupDetailInfo = new ThreadEx("CreateMusicLoader-CombineBackupDetailInfo",new Runnable(){
                @Override
                public void run() {
                    BackupDetailHistoryFile.BackupDetailInfo info;
                    if (bInheritBrowse) {
                        info = m_BackupDetailHistoryFileMgr.CombineFileInfo(m_PFS, UserBakMgr.this, strMachineName, nSnapshotIndex, m_stepCombineBackupDetailInfo);
                    } else {
                        info = m_BackupDetailHistoryFileMgr.GetInfo(m_PFS, UserBakMgr.this, strMachineName, nSnapshotIndex, m_stepCombineBackupDetailInfo);
                    }

                    // Any of the three failures (no info, interrupted, loader init failed)
                    // releases the loader and reports null.
                    if (info == null || !m_stepCombineBackupDetailInfo.CheckNeedKeepWorking() || !m_MusicLoaderForSnapshot.Initialize(m_PFS, strMachineName, nSnapshotIndex, m_RC4Crypter)) {
                        m_MusicLoaderForSnapshot.Release();
                        m_LogicCB.OnCreateMusicLoaderForSnapshot(nExterdMask, nSerialNumber, null);
                    } else {
                        if (bRingtone) {
                            // Ringtone entries arrive as BaseDetailInfo, so each one is copied
                            // into a new MusicDetailInfo carrying only the remote path and file
                            // size. For example, two ringtones give two music entries whose other
                            // fields keep their defaults.
                            ArrayListEx<MusicDetailInfo> listRingtone = new ArrayListEx<>();

                            for (int x = 0; x < info.listRingtone.size(); x++) {
                                BaseDetailInfo infoRingtone = info.listRingtone.get(x);

                                MusicDetailInfo infoTemp = new MusicDetailInfo();
                                infoTemp.strRemotePathFileName = infoRingtone.strRemotePathFileName;
                                infoTemp.lFileSize = infoRingtone.lFileSize;
                                listRingtone.add(infoTemp);
                            }
                            m_MusicLoaderForSnapshot.SetMusicInfoList(listRingtone);
                        } else {
                            // Without bRingtone, the music list from the info is handed over
                            // unchanged.
                            m_MusicLoaderForSnapshot.SetMusicInfoList(info.listMusic);
                        }
                        m_LogicCB.OnCreateMusicLoaderForSnapshot(nExterdMask, nSerialNumber, m_MusicLoaderForSnapshot);
                    }
                    // The thread reference is cleared after either outcome.
                    m_thdCombineBackupDetailInfo = null;
                }
            });
            m_thdCombineBackupDetailInfo.start();
        }
    }

    public void BrowserReleaseMusicLoaderForSnapshot( final int nExterdMask, final int nSerialNumber )
    {
        // Reports false for a loader that was never initialized without calling its Release.
        if( m_MusicLoaderForSnapshot.IsInitialized() && m_MusicLoaderForSnapshot.Release() )
            m_LogicCB.OnReleaseMusicLoaderForSnapshot( nExterdMask, nSerialNumber, true );
        else
            m_LogicCB.OnReleaseMusicLoaderForSnapshot( nExterdMask, nSerialNumber, false );
    }

    //  创建应用快照加载器
    public void BrowserCreateAppLoaderForSnapshot( final int nExterdMask, final int nSerialNumber, final String strMachineName,
                                                   final int nSnapshotIndex, final boolean bInheritBrowse )
    {
        // App snapshot creation follows the same refusal rule as the other three asynchronous
        // loaders.
        if( IsWorking() || m_AppLoaderForSnapshot.IsInitialized() )
        {
            m_LogicCB.OnCreateAppLoaderForSnapshot( nExterdMask, nSerialNumber, null );
        }else
        {
            m_stepCombineBackupDetailInfo.bInterrupt = false;
            // The worker answers through OnCreateAppLoaderForSnapshot on its own thread.
            m_thdCombineBackupDetailInfo = new ThreadEx("CreateAppLoader-CombineBackupDetailInfo",new Runnable(){
                @Override
                public void run()
                {
                    BackupDetailHistoryFile.BackupDetailInfo info;
                    if( bInheritBrowse )
                    {
                        info = m_BackupDetailHistoryFileMgr.CombineFileInfo( m_PFS, UserBakMgr.this, strMachineName, nSnapshotIndex, m_stepCombineBackupDetailInfo );
                    }else
                    {
                        info = m_BackupDetailHistoryFileMgr.GetInfo( m_PFS, UserBakMgr.this, strMachineName, nSnapshotIndex, m_stepCombineBackupDetailInfo );
                    }

                    // Short-circuit order matters: when info is null or an interrupt arrived, the
                    // loader's Initialize is never attempted.
                    if( info == null || !m_stepCombineBackupDetailInfo.CheckNeedKeepWorking() || !m_AppLoaderForSnapshot.Initialize( m_PFS, strMachineName, nSnapshotIndex, m_RC4Crypter ) )
                    {
                        m_AppLoaderForSnapshot.Release();
                        m_LogicCB.OnCreateAppLoaderForSnapshot( nExterdMask, nSerialNumber, null );
                    }else
                    {
                        // Only the app list from the gathered info reaches this loader.
                        m_AppLoaderForSnapshot.SetAppInfoList( info.listApp );
                        m_LogicCB.OnCreateAppLoaderForSnapshot( nExterdMask, nSerialNumber, m_AppLoaderForSnapshot );
                    }
                    // Ends the busy state for this request.
                    m_thdCombineBackupDetailInfo = null;
                }
            });
            m_thdCombineBackupDetailInfo.start();
        }
    }

    public void BrowserReleaseAppLoaderForSnapshot( final int nExterdMask, final int nSerialNumber )
    {
        // True only when an initialized loader released successfully.
        if( m_AppLoaderForSnapshot.IsInitialized() && m_AppLoaderForSnapshot.Release() )
            m_LogicCB.OnReleaseAppLoaderForSnapshot( nExterdMask, nSerialNumber, true );
        else
            m_LogicCB.OnReleaseAppLoaderForSnapshot( nExterdMask, nSerialNumber, false );
    }

    //  获取通讯录信息
    public ArrayListEx<ContactCommon.ContactInfo> BrowserGetContactInfoListForSnapshot( String strMachineName, int nSnapshotIndex, KeepWorkCallBack kwcb )
    {
        // Runs synchronously on the caller's thread without the IsWorking gate. The caller's kwcb,
        // not the shared interrupt step, decides whether loading may stop early.
        return m_ContactLoaderForSnapshot.GetContactInfoList( m_PFS, strMachineName, nSnapshotIndex, m_RC4Crypter, kwcb );
    }

    //  获取通话记录
    public ArrayListEx<HistoryCallCommon.HistoryCallInfo> BrowserGetHistoryCallInfoListForSnapshot( String strMachineName, int nSnapshotIndex, KeepWorkCallBack kwcb )
    {
        // The call history for one snapshot is read synchronously; stopping is governed by the
        // caller's kwcb.
        return m_HistoryCallLoaderForSnapshot.GetHistoryInfoList( m_PFS, strMachineName, nSnapshotIndex, m_RC4Crypter, kwcb );
    }

    //  获取短信记录
    public ArrayListEx<HistorySMSCommon.SmsInfo> BrowserGetSMSInfoListForSnapshot( String strMachineName, int nSnapshotIndex, KeepWorkCallBack kwcb )
    {
        // SMS history is read synchronously with the caller's keep-working callback.
        return m_HistorySMSLoaderForSnapshot.GetSMSInfoList( m_PFS, strMachineName, nSnapshotIndex, m_RC4Crypter, kwcb );
    }

    //  创建图片分包文件加载器
    public void BrowserCreateImageLoaderForUnpackedFile( final int nExterdMask, final int nSerialNumber, final String strMachineName )
    {
        // Unpacked-file loaders are created on the calling thread, and the callback fires before
        // this method returns. The same working gate applies as for snapshot loaders.
        if( IsWorking() || m_ImageLoaderForUnpackedFile.IsInitialized() )
        {
            m_LogicCB.OnCreateImageLoaderForUnpackedFile( nExterdMask, nSerialNumber, null );
        }else
        {
            // Unlike snapshot loaders, this one receives the manager itself and no snapshot index,
            // and no detail info is gathered first.
            if( !m_ImageLoaderForUnpackedFile.Initialize( m_PFS, this, strMachineName, m_RC4Crypter ) )
            {
                m_LogicCB.OnCreateImageLoaderForUnpackedFile( nExterdMask, nSerialNumber, null );
            }else
            {
                m_LogicCB.OnCreateImageLoaderForUnpackedFile( nExterdMask, nSerialNumber, m_ImageLoaderForUnpackedFile );
            }
        }
    }

    public void BrowserReleaseImageLoaderForUnpackedFile( final int nExterdMask, final int nSerialNumber )
    {
        // && short-circuits, so Release is skipped and false is reported when the loader was not
        // initialized.
        m_LogicCB.OnReleaseImageLoaderForUnpackedFile( nExterdMask, nSerialNumber, m_ImageLoaderForUnpackedFile.IsInitialized() && m_ImageLoaderForUnpackedFile.Release() );
    }

    //  创建视频分包文件加载器
    public void BrowserCreateVideoLoaderForUnpackedFile( final int nExterdMask, final int nSerialNumber, final String strMachineName )
    {
        // A busy manager or an open unpacked video loader is answered with null straight away.
        if( IsWorking() || m_VideoLoaderForUnpackedFile.IsInitialized() )
        {
            m_LogicCB.OnCreateVideoLoaderForUnpackedFile( nExterdMask, nSerialNumber, null );
        }else
        {
            // Initialized synchronously; on failure the loader is not released here.
            if( !m_VideoLoaderForUnpackedFile.Initialize( m_PFS, this, strMachineName, m_RC4Crypter ) )
            {
                m_LogicCB.OnCreateVideoLoaderForUnpackedFile( nExterdMask, nSerialNumber, null );
            }else
            {
                m_LogicCB.OnCreateVideoLoaderForUnpackedFile( nExterdMask, nSerialNumber, m_VideoLoaderForUnpackedFile );
            }
        }
    }

    public void BrowserReleaseVideoLoaderForUnpackedFile( final int nExterdMask, final int nSerialNumber )
    {
        // True only when an initialized video loader released successfully.
        m_LogicCB.OnReleaseVideoLoaderForUnpackedFile( nExterdMask, nSerialNumber, m_VideoLoaderForUnpackedFile.IsInitialized() && m_VideoLoaderForUnpackedFile.Release() );
    }

    //  创建音乐分包文件加载器
    public void BrowserCreateMusicLoaderForUnpackedFile( final int nExterdMask, final int nSerialNumber, final String strMachineName )
    {
        // Same working gate as the other unpacked loaders.
        if( IsWorking() || m_MusicLoaderForUnpackedFile.IsInitialized() )
        {
            m_LogicCB.OnCreateMusicLoaderForUnpackedFile( nExterdMask, nSerialNumber, null );
        }else
        {
            // The music unpacked loader gets the same PFS, manager and crypter as the other
            // unpacked loaders.
            if( !m_MusicLoaderForUnpackedFile.Initialize( m_PFS, this, strMachineName, m_RC4Crypter ) )
            {
                m_LogicCB.OnCreateMusicLoaderForUnpackedFile( nExterdMask, nSerialNumber, null );
            }else
            {
                m_LogicCB.OnCreateMusicLoaderForUnpackedFile( nExterdMask, nSerialNumber, m_MusicLoaderForUnpackedFile );
            }
        }
    }

    public void BrowserReleaseMusicLoaderForUnpackedFile( final int nExterdMask, final int nSerialNumber )
    {
        // Reports whether an initialized loader was released.
        m_LogicCB.OnReleaseMusicLoaderForUnpackedFile( nExterdMask, nSerialNumber, m_MusicLoaderForUnpackedFile.IsInitialized() && m_MusicLoaderForUnpackedFile.Release() );
    }

    //  创建应用分包文件加载器
    public void BrowserCreateAppLoaderForUnpackedFile( final int nExterdMask, final int nSerialNumber, final String strMachineName )
    {
        // The app unpacked loader is refused while anything is working or it is already open.
        if( IsWorking() || m_AppLoaderForUnpackedFile.IsInitialized() )
        {
            m_LogicCB.OnCreateAppLoaderForUnpackedFile( nExterdMask, nSerialNumber, null );
        }else
        {
            // Synchronous initialization; the callback result follows directly from its return
            // value.
            if( !m_AppLoaderForUnpackedFile.Initialize( m_PFS, this, strMachineName, m_RC4Crypter ) )
            {
                m_LogicCB.OnCreateAppLoaderForUnpackedFile( nExterdMask, nSerialNumber, null );
            }else
            {
                m_LogicCB.OnCreateAppLoaderForUnpackedFile( nExterdMask, nSerialNumber, m_AppLoaderForUnpackedFile );
            }
        }
    }

    public void BrowserReleaseAppLoaderForUnpackedFile( final int nExterdMask, final int nSerialNumber )
    {
        // Reports false without calling Release when the loader is not initialized.
        m_LogicCB.OnReleaseAppLoaderForUnpackedFile( nExterdMask, nSerialNumber, m_AppLoaderForUnpackedFile.IsInitialized() && m_AppLoaderForUnpackedFile.Release() );
    }

    //  获取通讯录信息
    public ArrayListEx<ContactCommon.ContactInfo> BrowserGetContactInfoListForUnpackedFile( String strMachineName, KeepWorkCallBack kwcb )
    {
        // Contacts for unpacked files are read synchronously without a snapshot index.
        return m_ContactLoaderForUnpackedFile.GetContactInfoList( m_PFS, strMachineName, m_RC4Crypter, kwcb );
    }

    //  获取通话记录
    public ArrayListEx<HistoryCallCommon.HistoryCallInfo> BrowserGetHistoryCallInfoListForUnpackedFile( String strMachineName, KeepWorkCallBack kwcb )
    {
        // Call history for unpacked files is read synchronously.
        return m_HistoryCallLoaderForUnpackedFile.GetHistoryInfoList( m_PFS, strMachineName, m_RC4Crypter, kwcb );
    }

    //  获取短信记录
    public ArrayListEx<HistorySMSCommon.SmsInfo> BrowserGetSMSInfoListForUnpackedFile( String strMachineName, KeepWorkCallBack kwcb )
    {
        // SMS history for unpacked files is read synchronously.
        return m_HistorySMSLoaderForUnpackedFile.GetSMSInfoList( m_PFS, strMachineName, m_RC4Crypter, kwcb );
    }

    //  获取逻辑功能模块引用
    public DataOperationLogic GetDataOperationLogic()
    {
        // Null until Initialize passes the PFS checks.
        return m_DataOperationLogic;
    }

    //  设置约束备份在无线网络下
    public boolean SetSettingUnderWorkWifi( boolean bool )
    {
        // The setting is passed only to the current machine. With no machine it is not kept
        // anywhere, and false is returned.
        boolean bRet = false;
        if( m_BakMachine != null )
        {
            m_BakMachine.SetSettingWorkUnderWifi( bool );
            bRet = true;
        }
        return bRet;
    }

    /**
     * Busy means any of: a detail-info worker is running, the current machine reports work, or one
     * of the eight image, video, music or app loaders is initialized. The contact, call and SMS
     * loaders are not counted.
     */
    public boolean IsWorking()
    {
        return m_thdCombineBackupDetailInfo != null ||
                ( m_BakMachine != null && m_BakMachine.IsWorking() ) ||
                m_ImageLoaderForSnapshot.IsInitialized() ||
                m_VideoLoaderForSnapshot.IsInitialized() ||
                m_MusicLoaderForSnapshot.IsInitialized() ||
                m_AppLoaderForSnapshot.IsInitialized() ||
                m_ImageLoaderForUnpackedFile.IsInitialized() ||
                m_VideoLoaderForUnpackedFile.IsInitialized() ||
                m_MusicLoaderForUnpackedFile.IsInitialized() ||
                m_AppLoaderForUnpackedFile.IsInitialized();
    }

    /**
     * abOpSuccess reports whether show names are available. It is true when the file was already
     * loaded, and otherwise holds whatever the load reported. The return is null when the file
     * could not be loaded.
     */
    public ArrayListEx<MachineShowName> EnumMachineShowName( AtomicBoolean abOpSuccess )
    {
        if( m_MachineShowNameFile == null )
        {
            // Preset to false so that a load that fails before touching the flag still reports
            // failure.
            abOpSuccess.set( false );
            m_MachineShowNameFile = new MachineShowNameFile();
            // Both the return value and the flag must be true; either one failing discards the new
            // object so a later call retries.
            if( !m_MachineShowNameFile.UpdateMachineShowName( m_PFS, abOpSuccess ) || !abOpSuccess.get() )
            {
                m_MachineShowNameFile = null;
            }
        }else
        {
            abOpSuccess.set( true );
        }

        ArrayListEx<MachineShowName> listInfo = null;
        if( m_MachineShowNameFile != null )
        {
            // A fresh list is handed to the file to fill, so the caller never receives the file's
            // own container reference.
            listInfo = new ArrayListEx<>();
            m_MachineShowNameFile.GetInfoDuplicate( listInfo );
        }

        return listInfo;
    }

    /**
     * abResult is set to true when the file is available but is never set to false here, so the
     * caller must preset it. The return is null both when the file is unavailable and when the
     * name is unknown.
     */
    public MachineShowName GetMachineShowName( String strMachineName , AtomicBoolean abResult )
    {
        MachineShowName infoRet = null;
        if( m_MachineShowNameFile == null )
        {
            // A local flag is used so a failed lazy load does not touch the caller's abResult.
            AtomicBoolean abLoadSuccess = new AtomicBoolean( false );
            m_MachineShowNameFile = new MachineShowNameFile();
            if( !m_MachineShowNameFile.UpdateMachineShowName( m_PFS, abLoadSuccess ) || !abLoadSuccess.get() )
            {
                m_MachineShowNameFile = null;
            }
        }

        if( m_MachineShowNameFile != null )
        {
            abResult.set( true );
            // An index of -1 means no entry has this machine name.
            int nIndex = m_MachineShowNameFile.GetIndexByName( strMachineName );
            if( nIndex != -1 )
            {
                infoRet = m_MachineShowNameFile.GetShowNameDuplicateByIndex( nIndex );
            }
        }

        return infoRet;
    }

    /**
     * Only changes an existing entry: an unknown machine name gives false. With bCommit, a failed
     * upload puts the previous entry back and returns false, so memory matches what was last
     * committed.
     */
    public boolean SetMachineShowName( MachineShowName info, boolean bCommit )
    {
        boolean bOk = false;
        if( info.IsValid() )
        {
            if( m_MachineShowNameFile == null )
            {
                AtomicBoolean abLoadSuccess = new AtomicBoolean( false );
                m_MachineShowNameFile = new MachineShowNameFile();
                // Same lazy-load pattern as the other show-name methods; a failed load leaves the
                // file null and the method returns false.
                if( !m_MachineShowNameFile.UpdateMachineShowName( m_PFS, abLoadSuccess ) || !abLoadSuccess.get() )
                {
                    m_MachineShowNameFile = null;
                }
            }

            MachineShowName infoOld = null;
            if( m_MachineShowNameFile != null )
            {
                int nIndex = m_MachineShowNameFile.GetIndexByName( info.strMachineName );
                if( nIndex != -1 )
                {
                    // The old entry is captured before it is overwritten so that it can be
                    // restored if the commit fails.
                    infoOld = m_MachineShowNameFile.GetShowNameDuplicateByIndex( nIndex );
                    // Added with true for an existing name, which here serves as replacing the
                    // entry; -1 means the change was not applied.
                    if( m_MachineShowNameFile.AddMachineShowName( info, true ) == -1 )
                    {
                        bOk = false;
                    }else
                    {
                        bOk = true;
                    }
                }

                if( bOk && bCommit )
                {
                    // A commit failure restores the old entry in memory with the same call used to
                    // overwrite it.
                    if (!CommitMachineShowNameFile()) {
                        m_MachineShowNameFile.AddMachineShowName(infoOld, true);
                        bOk = false;
                    }
                }
            }
        }

        return bOk;
    }

    /**
     * Only adds names not already present: an existing name gives false without change. A commit
     * failure deletes the entry again by the index the add returned.
     */
    public boolean AddMachineShowName( MachineShowName info, boolean bCommit )
    {
        boolean bOk = false;
        if( info.IsValid() )
        {
            if( m_MachineShowNameFile == null )
            {
                AtomicBoolean abLoadSuccess = new AtomicBoolean( false );
                m_MachineShowNameFile = new MachineShowNameFile();
                if( !m_MachineShowNameFile.UpdateMachineShowName( m_PFS, abLoadSuccess ) || !abLoadSuccess.get() )
                {
                    m_MachineShowNameFile = null;
                }
            }

            int nIndex = -1;
            if( m_MachineShowNameFile != null )
            {
                if( m_MachineShowNameFile.GetIndexByName( info.strMachineName ) == -1 )
                {
                    // Added with false for a new name; any negative index counts as failure.
                    nIndex = m_MachineShowNameFile.AddMachineShowName( info, false );
                    if( nIndex < 0 )
                    {
                        bOk = false;
                    }else
                    {
                        bOk = true;
                    }
                }

                if( bOk && bCommit )
                {
                    // nIndex is the position just added, so deleting it undoes exactly this
                    // addition.
                    if (!CommitMachineShowNameFile()) {
                        m_MachineShowNameFile.DeleteMachineShowName(nIndex);
                        bOk = false;
                    }
                }
            }
        }

        return bOk;
    }

    /**
     * Deletes by name. When the file cannot be loaded or the name is unknown, false is returned,
     * and with bCommit a failed upload re-adds the removed entry.
     */
    public boolean DeleteMachineShowName( String strMachineName, boolean bCommit )
    {
        if( m_MachineShowNameFile == null )
        {
            AtomicBoolean abLoadSuccess = new AtomicBoolean( false );
            m_MachineShowNameFile = new MachineShowNameFile();
            if( !m_MachineShowNameFile.UpdateMachineShowName( m_PFS, abLoadSuccess ) || !abLoadSuccess.get() )
            {
                m_MachineShowNameFile = null;
            }
        }

        MachineShowName info = null;
        boolean bOk = false;
        if( m_MachineShowNameFile != null )
        {
            if( m_MachineShowNameFile.GetIndexByName( strMachineName ) != -1 )
            {
                // The returned object is the removed entry; null counts as failure and is kept for
                // the rollback below.
                info = m_MachineShowNameFile.DeleteMachineShowName( strMachineName );
                if( info == null )
                {
                    bOk = false;
                }else
                {
                    bOk = true;
                }
            }

            if( bOk && bCommit )
            {
                if( !CommitMachineShowNameFile() )
                {
                    // Re-added with false, the same mode AddMachineShowName uses for new names.
                    m_MachineShowNameFile.AddMachineShowName( info, false );
                    bOk = false;
                }
            }
        }

        return bOk;
    }

    /**
     * Writes the in-memory file to a local path, reads it back as a check, then uploads it into
     * the newest pack inside a PFS session. Returns true only when the upload and the session end
     * both succeed.
     */
    public boolean CommitMachineShowNameFile()
    {
        boolean bOk = false;
        if( m_MachineShowNameFile != null )
        {
            String strPathFileName = MachineShowNameFile.GetLocalPathFileName();
            // LoadFile is called with null as its target, so here it only confirms that the dumped
            // file can be read back. The upload is attempted only when both the dump and the
            // read-back succeed.
            if( MachineShowNameFile.DumpFile( m_MachineShowNameFile, strPathFileName ) &&
                MachineShowNameFile.LoadFile( null, strPathFileName ))
            {
                PFSSessionDesc desc = new PFSSessionDesc();
                desc.reset();
                // The file goes into the last existing pack. For example, 3 packs give index 2,
                // while an empty store gives -1 and skips the upload, returning false.
                desc.nPackIndex = m_PFS.getPackCount()-1;
                if( desc.nPackIndex >= 0 )
                {
                    LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                    // During the commit only BROWSER_DOWNLOAD and BROWSER_EXPORT_FILE_DOWNLOAD may
                    // start, and every other function is refused. The registration is removed
                    // after the session below whatever its outcome.
                    lcc.RegisterFunctionCallBack( Common.LOGIC_FUNCTION.COMMIT_MACHINE_SHOW_NAME, new LogicControlCenter.LogicFunctionWorkCallBack() {
                        @Override
                        public boolean WorkRequest(Common.LOGIC_FUNCTION eFunction, Object param) {
                            boolean bRet = false;
                            switch ( eFunction ){
                                case BROWSER_DOWNLOAD :
                                case BROWSER_EXPORT_FILE_DOWNLOAD :
                                    bRet = true;
                                    break;
                            }
                            return bRet;
                        }

                        @Override
                        public void WorkPreStart(Common.LOGIC_FUNCTION eFunction, Object param) {

                        }

                        @Override
                        public void WorkEnd(Common.LOGIC_FUNCTION eFunction, Object result) {

                        }
                    } );

                    PFSSession session = m_PFS.createSession( desc );
                    if( session != null )
                    {
                        if( session.begin() )
                        {
                            PFSFileDesc descFile = new PFSFileDesc();
                            descFile.reset();
                            // Opened for both writing and reading under the remote path the file
                            // class supplies.
                            descFile.fr.bWrite = true;
                            descFile.fr.bRead = true;
                            descFile.strFileName = MachineShowNameFile.GetRemotePathFileName();

                            // Copy buffer of 1,638,400 bytes (1600 × 1024) handed to the upload
                            // helper.
                            byte[] buf = new byte[1638400];

                            if (Helper.UploadFileToPFS(session, descFile, strPathFileName, buf, null, null, null, false) == Common.FILE_UPLOAD.SUCCESS)
                            {
                                bOk = true;
                            }else
                            {
                                bOk = false;
                            }

                            // end is only called after a successful upload; a failed upload leaves
                            // bOk false and goes straight to releasing the session.
                            if(bOk && session.end(bOk))
                            {
                                bOk = true;
                            }else{
                                bOk = false;
                            }
                        }
                        // Released whenever a session was created, including when begin failed.
                        m_PFS.releaseSession( session );
                    }
                    lcc.UnregisterFunctionCallBack( Common.LOGIC_FUNCTION.COMMIT_MACHINE_SHOW_NAME );
                }
                // The local copy is removed whether or not the upload happened, but only on the
                // branch where dumping and reading back succeeded.
                new File(strPathFileName).delete();
            }
        }

        return bOk;
    }

    //  枚举机器
    public void EnumMachine( final int nExterdMask, final int nSerialNumber, final String strSpecifyMachineName )
    {
        // The begin and end calls bracket the whole enumeration, including the final callback.
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin( 1, "LOGIC::UserBakMgr::EnumMachine()" );

        // The private overload refreshes the index and history files and returns a new list.
        ArrayListEx<MachineInfo> listInfo = EnumMachine( m_LogicCB );

        // Walking backwards lets remove(i) run without shifting entries not yet visited. For
        // example, with [A, B, C] and "B" requested: C at 2 is removed, B at 1 is kept, A at 0 is
        // removed.
        for( int i = listInfo.size()-1 ; i >= 0 ; i-- )
        {
            MachineInfo info = listInfo.get( i );

            // A null name keeps every machine; otherwise only exact, case-sensitive matches
            // survive.
            if( strSpecifyMachineName == null || info.strMachineName.equals( strSpecifyMachineName ) )
            {
                // Only surviving entries pay for the last-snapshot lookup, here with the flag set
                // to true.
                info.lLastSnapshotIndex = Helper.GetLastSnapshotIndex( m_PFS, info.strMachineName, true );
            }else
            {
                listInfo.remove( i );
            }
        }

        // The success flag passed to the callback is the literal true on every path through this
        // method.
        m_LogicCB.OnEnumMachine( nExterdMask, nSerialNumber, GetDesc().eMethod, strSpecifyMachineName, listInfo, true );

        if( bTPRet )
            tp.end( 1, "LOGIC::UserBakMgr::EnumMachine()" );
    }

    //  创建机器
    public void CreateMachine( final int nExterdMask, final int nSerialNumber, BakMachineDesc desc )
    {
        {
            // A local file named after the machine under FILE_ROOT is deleted first, even when the
            // name is rejected just below.
            String path = Common.FILE_ROOT + desc.strMachineName;
            File fileCM = new File(path);
            fileCM.delete();
        }

        // Names containing "#" are refused at once, with no PFS session opened.
        if( desc.strMachineName.contains( "#" ) )
        {
            m_LogicCB.OnCreateMachine( nExterdMask, nSerialNumber, false );
        }else
        {
            TestPerf tp = TestPerf.getInstance();
            boolean bTPRet = tp.begin( 1, "LOGIC::UserBakMgr::CreateMachine()" );

            Time timeSystem = new Time();
            timeSystem.fillBySystemTime();

            LogicControlCenter lcc = AppMain.GetApplication().getLCC();
            // While the machine is being created, only the two download functions may start, and
            // every other function is refused.
            lcc.RegisterFunctionCallBack( Common.LOGIC_FUNCTION.CREATE_MACHINE, new LogicControlCenter.LogicFunctionWorkCallBack() {
                @Override
                public boolean WorkRequest(Common.LOGIC_FUNCTION eFunction, Object param) {
                    boolean bRet = false;
                    switch ( eFunction ){
                        case BROWSER_DOWNLOAD :
                        case BROWSER_EXPORT_FILE_DOWNLOAD :
                            bRet = true;
                            break;
                    }
                    return bRet;
                }

                @Override
                public void WorkPreStart(Common.LOGIC_FUNCTION eFunction, Object param) {

                }

                @Override
                public void WorkEnd(Common.LOGIC_FUNCTION eFunction, Object result) {

                }
            } );
            PFSSessionDesc descSession = new PFSSessionDesc();
            descSession.reset();
            // Asks for a new pack (index -1) whose parent is the current last pack. For example,
            // with 4 packs the parent is 3 and the new pack is named "CM@" plus the machine name.
            descSession.nPackIndex = -1;
            descSession.nParentPackIndex = m_PFS.getPackCount()-1;
            descSession.strPackName = "CM@"+desc.strMachineName;

            boolean bOk = false;

            PFSSession session = m_PFS.createSession( descSession );
            if( session != null )
            {
                if( session.begin() )
                {
                    String strPath = desc.strMachineName + Common.FOLDER_FLAG;
                    // An existing machine folder counts as success without touching the index or
                    // history files, so repeating a creation is harmless.
                    if( !session.existPath( strPath ) )
                    {
                        if( session.createPath( strPath, true ))
                        {
                            MachineInfo info = new MachineInfo();
                            info.timeFirstBackup.reset();
                            info.timeLastBackup.reset();
                            info.strMachineName = desc.strMachineName;
                            // The machine index entry starts with reset first and last backup
                            // times; -1 from AddMachineInfo marks failure.
                            if( m_MachineIndexFile.AddMachineInfo( info ) == -1 )
                            {
                                bOk = false;
                            }else
                            {
                                bOk = true;
                            }

                            // The simple history is told about the machine only after the index
                            // accepted it.
                            if( bOk )
                                m_BackupSimpleHistoryFile.CreateMachine( desc.strMachineName );
                        }
                    }else
                    {
                        bOk = true;
                    }

                    // The session is ended only on success; a failure skips end and the session is
                    // then just released.
                    if( bOk && session.end( bOk ) )
                    {
                        bOk = true;
                    }else
                    {
                        bOk = false;
                    }
                }

                // Printed for any failure after the session was created, including a failed begin
                // or a failed folder creation.
                if( !bOk )
                    Lg.e( String.format( "UseBakMgr::CreateMachine(): Method[%s] PFS session end fail! perhaps occur null-pointer exception.", GetDesc().eMethod.toString() ) );

                // Released whenever a session was created.
                m_PFS.releaseSession( session );
            }
            // Unregistered on every path through this branch, including when no session could be
            // created.
            lcc.UnregisterFunctionCallBack( Common.LOGIC_FUNCTION.CREATE_MACHINE );

            // The PFS checkup runs after the attempt whether it succeeded or failed, before the
            // result is reported.
            Helper.PFSCheckup( m_PFS, m_LogicCB );

            m_LogicCB.OnCreateMachine( nExterdMask, nSerialNumber, bOk );

            if( bTPRet )
                tp.end( 1, "LOGIC::UserBakMgr::CreateMachine()" );
        }
    }

    //  获取备份内容详细信息( 单包 )
    public void SingleBackupDetailInfo( final int nExterdMask, final int nSerialNumber, final String strMachineName, final int nSnapshotIndex )
    {
        // Runs synchronously on the caller's thread. It uses the shared interrupt step without
        // resetting it, so the flag's current value is passed along as it stands.
        BackupDetailHistoryFile.BackupDetailInfo infoOrg = m_BackupDetailHistoryFileMgr.GetInfo( m_PFS, this, strMachineName, nSnapshotIndex, m_stepCombineBackupDetailInfo );

        CLMGetBackupDetailInfo.Core2ExSingle clm = null;
        // Only app and picture lists are forwarded; with no info a null message is reported.
        if( infoOrg != null )
        {
            clm = new CLMGetBackupDetailInfo.Core2ExSingle();

            clm.listAppDetailInfo = infoOrg.listApp;
            clm.listPictureDetailInfo = infoOrg.listPicture;
        }

        m_LogicCB.OnBackupDetailInfoSingle( nExterdMask, nSerialNumber, clm );
    }

    //  合并获取备份内容详细信息
    public void CombineBackupDetailInfo( final int nExterdMask, final int nSerialNumber, final String strMachineName, final int nEndSnapshotIndex )
    {
            // Starts a worker without the IsWorking gate that the browser creators apply, after
            // clearing any earlier interrupt.
            m_stepCombineBackupDetailInfo.bInterrupt = false;
            // The worker overwrites m_thdCombineBackupDetailInfo, and its callback arrives on the
            // worker thread.
            m_thdCombineBackupDetailInfo = new ThreadEx("CombineBackupDetailInfo",new Runnable(){
                @Override
                public void run() {
                    // Combines detail info for this machine using nEndSnapshotIndex as the end
                    // snapshot, checking the shared step while it works.
                    BackupDetailHistoryFile.BackupDetailInfo info = m_BackupDetailHistoryFileMgr.CombineFileInfo(m_PFS, UserBakMgr.this, strMachineName, nEndSnapshotIndex, m_stepCombineBackupDetailInfo);

                    CLMGetBackupDetailInfo.Core2ExCombin clm = null;
                    if (info != null) {
                        clm = new CLMGetBackupDetailInfo.Core2ExCombin();

                        clm.listAppDetailInfo = info.listApp;
                        clm.listPictureDetailInfo = info.listPicture;
                    }

                    // An interrupt that arrives at any point before this check reports null, even
                    // if combined info was produced.
                    if (m_stepCombineBackupDetailInfo.CheckNeedKeepWorking()) {
                        m_LogicCB.OnBackupDetailInfoCombine(nExterdMask, nSerialNumber, clm);
                    } else {
                        m_LogicCB.OnBackupDetailInfoCombine(nExterdMask, nSerialNumber, null);
                    }
                    // Clearing the field ends the busy state seen by IsWorking.
                    m_thdCombineBackupDetailInfo = null;
                }
            });
            m_thdCombineBackupDetailInfo.start();
    }

    //  中断获取合并备份内容详细信息
    public void InterruptCombinBackupDetailInfo()
    {
        // Raises the shared flag. Any worker, and any GetInfo or CombineFileInfo call holding the
        // step, sees false from CheckNeedKeepWorking until the next asynchronous start resets it.
        m_stepCombineBackupDetailInfo.bInterrupt = true;
    }

    /**
     * Null before a successful Initialize and after a successful Release.
     */
    public PFS GetPFS()
    {
        return m_PFS;
    }

    /**
     * The same instance the PFS and each BakMachineDesc use.
     */
    public TimeGetter GetTime()
    {
        return m_timeGetter;
    }

    /**
     * Serves as the KeepWorkCallBack passed into the detail-history calls. Work may continue
     * exactly while bInterrupt is false.
     */
    public class BackupDetailInfoCombineStep implements KeepWorkCallBack
    {
        public boolean bInterrupt = false;

        @Override
        public boolean CheckNeedKeepWorking() {
            return !bInterrupt;
        }
    }

    /**
     * Chooses a TimeDriver source by backup method. SERVER and PC both query the SERVICE source at
     * strIP, while LOCAL and CLOUD pass no address.
     */
    public class TimeGetter implements PFSDesc.TimeGetter
    {
        public String strIP;
        /**
         * Starts as INVALID; Initialize copies the backup method into it before the first getTime
         * call.
         */
        public Common.BAK_METHOD eMethod = Common.BAK_METHOD.INVALID;

        @Override
        public Time getTime()
        {
            Time t = null;

            // The system clock is the starting value, kept unchanged for INVALID and any method
            // not listed in the switch.
            long lTime = System.currentTimeMillis();
            switch( eMethod )
            {
                case LOCAL :
                    lTime = TimeDriver.getCurrentTime( TimeDriver.METHOD.LOCAL, null );
                    break;
                case CLOUD :
                    lTime = TimeDriver.getCurrentTime( TimeDriver.METHOD.CLOUD, null );
                    break;
                case SERVER:
                case PC :
                    lTime = TimeDriver.getCurrentTime( TimeDriver.METHOD.SERVICE, strIP );
                    break;
                default :
                    break;
            }

            // A -1 from the driver yields null instead of a Time. During Initialize this produces
            // FAIL_GET_TIME_ERROR.
            if( lTime != -1 )
            {
                t = new Time();
                t.fillByTimeInMillis( lTime );
            }
            return t;
        }
    }

    /**
     * Package-private pass-through that records a backup time for one machine in the machine index
     * file, using the PFS the caller supplies.
     */
    void UpdateBackupTime( String strMachineName, Time time, PFS pfs )
    {
        m_MachineIndexFile.UpdateSpecifyMachineInfo( strMachineName, time, pfs );
    }

    /**
     * Refreshes the machine index from the PFS and copies its entries into a new list. When the
     * list is not empty, it then updates the simple history for exactly those machine names and
     * fills each entry's backup file count and size.
     */
    private ArrayListEx<MachineInfo> EnumMachine( DataOperationLogicCallBack lcb )
    {
        m_MachineIndexFile.UpdateAllMachineInfo( m_PFS );

        ArrayListEx<MachineInfo> listInfo = new ArrayListEx<>();
        m_MachineIndexFile.GetInfoDuplicate( listInfo );    // 复制一份到返回的list

        // With no machines, the history update is skipped and the empty list is returned.
        if( !listInfo.isEmpty() )
        {
            ArrayListEx<String> listMachineName = new ArrayListEx<>();
            for( MachineInfo info : listInfo )
            {
                listMachineName.add( info.strMachineName );
            }

            // The callback and crypter let the history update report through the logic callback
            // and read encrypted data; the two trailing zeros are passed as they stand.
            m_BackupSimpleHistoryFile.UpdateAllMachineBackupSimpleInfo( m_PFS, listMachineName, m_RC4Crypter, lcb, 0, 0 );

            m_BackupSimpleHistoryFile.FillAllMachineBackupFileCountAndSize( listInfo ); // 填充一份到返回的list
        }

        return listInfo;
    }
}
