/*
 * Runs a single worker thread that takes request messages from other components and answers each
 * through Android Handler messages. Callers take a pooled CoreLogicMessage with GetIdleMessage,
 * fill in its ID, serial number, reply mask and payload, then queue it with PushMessage. Each Loop
 * pass first ticks every initialized UserBakMgr with the elapsed time, then handles at most one
 * queued message. Handling dispatches by message ID to the backup manager for the requested
 * method, to DeviceCopy, or to PFS and AS storage calls. Results go out through
 * InternalDataOperationLogicCB, which copies one reply to every registered listener selected by
 * the mask. The static DestroyPFS and DestroyPFSCheckAndRollback pair deletes a store in two
 * phases: time-suffixed renames under a "-PD" marker file, then removal.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASEnumCallBack;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileInfoInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileWriteInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSEnumCallBack;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupSnapshotInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.AppDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.BaseDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.DataGetResult;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.DataSetResult;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.UserBakDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.Common.Message.CLMBackup;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserApp;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserContact;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserHistoryCall;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserImage;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserMusic;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserSMS;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserVideo;
import com.lorsalix.backuphelper.Common.Message.CLMCreateMachine;
import com.lorsalix.backuphelper.Common.Message.CLMCreateUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CLMDeleteMachine;
import com.lorsalix.backuphelper.Common.Message.CLMDeleteUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CLMDeviceCopy;
import com.lorsalix.backuphelper.Common.Message.CLMEnumMachine;
import com.lorsalix.backuphelper.Common.Message.CLMEnumSnapshot;
import com.lorsalix.backuphelper.Common.Message.CLMEnumSnapshotDetail;
import com.lorsalix.backuphelper.Common.Message.CLMEnumUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CLMGetAllUserDataSize;
import com.lorsalix.backuphelper.Common.Message.CLMGetBackupDetailInfo;
import com.lorsalix.backuphelper.Common.Message.CLMGetUnpackedFileInfo;
import com.lorsalix.backuphelper.Common.Message.CLMMachineShowName;
import com.lorsalix.backuphelper.Common.Message.CLMPFSDestroy;
import com.lorsalix.backuphelper.Common.Message.CLMPFSDownload;
import com.lorsalix.backuphelper.Common.Message.CLMPFSDump;
import com.lorsalix.backuphelper.Common.Message.CLMPFSEnumFile;
import com.lorsalix.backuphelper.Common.Message.CLMRestore;
import com.lorsalix.backuphelper.Common.Message.CLMSelectMachine;
import com.lorsalix.backuphelper.Common.Message.CLMSettingChangeWorkUnderWifi;
import com.lorsalix.backuphelper.Common.Message.CLMWork;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineShowName;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.App.AppLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.App.AppLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Image.ImageLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Image.ImageLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.MusicLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.MusicLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.VideoLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.VideoLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.BackupDetailHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.BackupSimpleHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.PreBackupDetailInfoFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.UserBakMgr;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DeviceCopy.DeviceCopy;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Initialize must run before the thread starts. Every collection and the callback begin as null,
 * so the first Loop would fail on m_listBackupMgr without it.
 */
public class DataOperationLogic extends ThreadEx
{
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Private Data
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private Context                             m_Context               = null  ;
    /**
     * One callback instance serves both this class and DeviceCopy. Replies from either side
     * therefore reach the same listener table.
     */
    private InternalDataOperationLogicCB        m_LogicCB               = null  ;
    /**
     * Owns the device-to-device copy work. Its work state, when not INVALID, takes priority over
     * any backup machine in the WORK_GET_STATE and WORK_SET_STATE cases.
     */
    private DeviceCopy                          m_DeviceCopy            = null  ;
    /**
     * Holds the backup managers keyed by their BAK_METHOD. The create path checks GetUserBackupMgr
     * first, so it adds at most one manager per method. Loop iterates this list on the worker
     * thread every pass.
     */
    private ArrayListEx<UserBakMgr>             m_listBackupMgr         = null  ;

    /**
     * Pool of processed messages kept for reuse. It is guarded by its own monitor, because
     * GetIdleMessage is called from other threads while RecycleMessage runs on the worker thread.
     */
    private ArrayListEx<CoreLogicMessage>       m_listIdleMsg           = null  ;
    /**
     * FIFO of pending requests, guarded by its own monitor. PushMessage appends from any thread
     * and PopMessage removes from the front on the worker thread.
     */
    private ArrayListEx<CoreLogicMessage>       m_listMsg               = null  ;
    /**
     * Listener slots indexed by BAK_EXTERD.toInteger(). SendMessage only walks slots 1 to 9, so a
     * Handler registered at index 0 never receives a reply.
     */
    private Handler[]                           m_arrExterdListener     = null  ;

    /**
     * Time of the previous Loop pass, used to compute the delta handed to each manager's
     * OnExecute.
     */
    private long                                m_lLastSystemTime       = 0     ;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Functions
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public DataOperationLogic( String strThreadName )
    {
        // Only names the thread; all state is set up later by Initialize.
        super( strThreadName );
    }

    /**
     * Builds the callback, DeviceCopy, the manager list, the message queues and the ten-slot
     * listener table. It must be called once, before start(), on a fresh instance.
     */
    public void Initialize( Context context )
    {
        m_Context           = context;
        m_LogicCB           = new InternalDataOperationLogicCB();

        m_DeviceCopy        = new DeviceCopy();
        // DeviceCopy receives the shared callback so its handshake, progress and end events use
        // the same reply path as backup events.
        m_DeviceCopy.Initialize( context, m_LogicCB );

        m_listBackupMgr     = new ArrayListEx<UserBakMgr>();

        m_listIdleMsg       = new ArrayListEx<CoreLogicMessage>();
        m_listMsg           = new ArrayListEx<CoreLogicMessage>();
        m_arrExterdListener = new Handler[10];

        // Seeds the clock so the first Loop delta measures time since initialization, not since
        // boot.
        m_lLastSystemTime   = Util.GetSystemRunTime();
    }

    //////////////////////////////////////////////////////////////////////////////////
    @Override
    public void run()
    {
        // The loop has no exit condition, so run never returns normally. An exception escaping a
        // message case propagates out of run and ends the worker thread.
        super.run();
        while(true) Loop();
    }

    /**
     * One pass ticks the managers and then processes a single message. When the queue is empty,
     * the pass sleeps 50 ms so an idle thread does not spin. A burst of N messages therefore takes
     * N passes, and each pass also ticks the managers.
     */
    public void Loop()
    {
        // 计算必要的信息
        long lCurrentTime = Util.GetSystemRunTime();
        // Example: if the previous pass recorded 1000 and the clock now reads 1050, each manager
        // receives 50, and 1050 becomes the base for the next pass.
        long lDeltaTime = lCurrentTime - m_lLastSystemTime;
        m_lLastSystemTime = lCurrentTime;

        // 执行备份管理器
        for( UserBakMgr temp : m_listBackupMgr )
        {
            // Managers that failed to finish initialization are skipped. Only CreateBackupMgr adds
            // managers, and it adds only successful ones, so this check mainly guards against
            // state changes inside a manager.
            if( temp.IsInitialized() )
                temp.OnExecute(lDeltaTime);
        }

        // 处理消息
        if( !OnMessage() ) Sleep(50);
    }

    /**
     * Handles exactly one queued request and returns false only when the queue was empty. Every
     * case replies through m_LogicCB or a hand-built Message, using the request's nExterdMask to
     * choose listeners and nSerialNumber in arg1 so the sender can match the reply. After the
     * switch, the message goes back to the idle pool.
     */
    public boolean OnMessage()
    {
        CoreLogicMessage msg = PopMessage();
        // Returning false here is what makes Loop sleep. Any popped message, even one with an
        // unknown ID, yields true.
        if ( msg == null ) return false;

        switch ( msg.nMessageID )
        {
        // 用户备份管理器相关命令
        case MessageID.EX2CORE_ENUM_USER_BAK_MGR :
            {
                // One flag per backup method, indexed by BAK_METHOD.toInteger(). The size of 7
                // bounds the method integers this reply can carry.
                boolean arrExist[] = new boolean[7];

                for (int i = 0; i < m_listBackupMgr.size(); i++) {
                    UserBakMgr mgr = m_listBackupMgr.get(i);
                    if( mgr == null ) continue;

                    // A method whose manager exists is marked true. Methods without a manager keep
                    // the default false.
                    arrExist[mgr.GetDesc().eMethod.toInteger()] = true;
                }

                m_LogicCB.OnEnumUserBakMgr( msg.nExterdMask, msg.nSerialNumber, arrExist );
            }
            break;

        case MessageID.EX2CORE_CREATE_USER_BAK_MGR :
            {
                CLMCreateUserBakMgr.Ex2Core clm = (CLMCreateUserBakMgr.Ex2Core)msg.objMsg;
                // Creation is refused as a duplicate when a manager for the same method already
                // exists. The reply then reports SUCCESS_EXIST_ALREADY, which OnCreateUserBakMgr
                // also maps to arg2 = 1.
                UserBakMgr bakMgr = GetUserBackupMgr( clm.desc.eMethod );
                if( bakMgr == null )
                {
                    // CreateBackupMgr sends the reply itself, which is why this branch makes no
                    // callback.
                    CreateBackupMgr( msg.nExterdMask, msg.nSerialNumber, clm.desc );
                }
                else
                {
                    m_LogicCB.OnCreateUserBakMgr( msg.nExterdMask, msg.nSerialNumber, Common.CREATE_USER_BAK_MGR_RESULT.SUCCESS_EXIST_ALREADY );
                }
            }
            break;

        case MessageID.EX2CORE_DELETE_USER_BAK_MGR :
            {
                CLMDeleteUserBakMgr.Ex2Core clm = (CLMDeleteUserBakMgr.Ex2Core)msg.objMsg;
                // False comes back when no manager exists for the method, when that manager is
                // working, or when its Release fails.
                boolean bResult = DeleteBackupMgr( clm.eMethod );
                m_LogicCB.OnDeleteUserBakMgr( msg.nExterdMask, msg.nSerialNumber, bResult );
            }
            break;

        case MessageID.EX2CORE_CREATE_MACHINE :
            {
                CLMCreateMachine.Ex2Core clm = (CLMCreateMachine.Ex2Core)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                // The machine-level cases that follow all share this rule: a missing manager or
                // one that is busy gets an immediate failure reply. Otherwise the manager is
                // expected to send its own reply later through the callback.
                if (bakMgr != null && bakMgr.IsWorking() == false) {
                    bakMgr.CreateMachine( msg.nExterdMask, msg.nSerialNumber, clm.descMachine );
                } else {
                    m_LogicCB.OnCreateMachine( msg.nExterdMask, msg.nSerialNumber, false );
                }
            }
            break;

        case MessageID.EX2CORE_DELETE_MACHINE :
            {
                CLMDeleteMachine.Ex2Core objMsg = (CLMDeleteMachine.Ex2Core)msg.objMsg;
                m_LogicCB.OnDeleteMachine( msg.nExterdMask, msg.nSerialNumber, false );
            }
            break;

        case MessageID.EX2CORE_ENUM_MACHINE :
            {
                CLMEnumMachine.Ex2Core clm = (CLMEnumMachine.Ex2Core)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr != null && bakMgr.IsWorking() == false) {
                    bakMgr.EnumMachine( msg.nExterdMask, msg.nSerialNumber, clm.strSpecifyMachineName );
                } else {
                    // The failure reply echoes the requested method and machine name with a null
                    // list, so the receiver can tell which enumeration failed.
                    m_LogicCB.OnEnumMachine( msg.nExterdMask, msg.nSerialNumber, clm.eMethod, clm.strSpecifyMachineName, null, false );
                }
            }
            break;

        case MessageID.EX2CORE_SELECT_MACHINE :
            {
                CLMSelectMachine.Ex2Core clm = (CLMSelectMachine.Ex2Core)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr != null && bakMgr.IsWorking() == false) {
                    bakMgr.SelectMachine( msg.nExterdMask, msg.nSerialNumber, clm.strMachineName );
                } else {
                    m_LogicCB.OnSelectMachine( msg.nExterdMask, msg.nSerialNumber, false );
                }
            }
            break;

        case MessageID.EX2CORE_ENUM_MACHINE_SHOW_NAME :
            {
                CLMMachineShowName.Ex2CoreEnum clm = (CLMMachineShowName.Ex2CoreEnum)msg.objMsg;
                ArrayListEx<MachineShowName> listInfo = null;
                // Out-parameter for the manager's success flag. It stays false when the manager is
                // missing or busy, and the null list is then sent with arg2 = 0.
                AtomicBoolean abOpSuccess = new AtomicBoolean( false );
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr != null && bakMgr.IsWorking() == false) {
                    listInfo = bakMgr.EnumMachineShowName( abOpSuccess );
                }

                m_LogicCB.OnEnumMachineShowName( msg.nExterdMask, msg.nSerialNumber, listInfo, abOpSuccess.get() );
            }
            break;

        case MessageID.EX2CORE_SET_MACHINE_SHOW_NAME :
            {
                CLMMachineShowName.Ex2CoreSet clm = (CLMMachineShowName.Ex2CoreSet)msg.objMsg;
                boolean bResult = false;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr != null && bakMgr.IsWorking() == false) {
                    // bCommit is passed through unchanged. EX2CORE_COMMIT_MACHINE_SHOW_NAME
                    // commits separately through CommitMachineShowNameFile.
                    bResult = bakMgr.SetMachineShowName( clm.info, clm.bCommit );
                }

                m_LogicCB.OnSetMachineShowName( msg.nExterdMask, msg.nSerialNumber, bResult );
            }
            break;

        case MessageID.EX2CORE_GET_MACHINE_SHOW_NAME :
            {
                CLMMachineShowName.Ex2CoreGet clm = (CLMMachineShowName.Ex2CoreGet)msg.objMsg;
                MachineShowName info = null;
                AtomicBoolean abResult = new AtomicBoolean( false );
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr != null && bakMgr.IsWorking() == false) {
                    // The found info and the success flag come back separately. A null info with
                    // true is therefore possible if the manager returns it that way.
                    info = bakMgr.GetMachineShowName( clm.strMachineName, abResult );
                }

                m_LogicCB.OnGetMachineShowName( msg.nExterdMask, msg.nSerialNumber, info, abResult.get() );
            }
            break;

        case MessageID.EX2CORE_ADD_MACHINE_SHOW_NAME :
            {
                CLMMachineShowName.Ex2CoreAdd clm = (CLMMachineShowName.Ex2CoreAdd)msg.objMsg;
                boolean bResult = false;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr != null && bakMgr.IsWorking() == false) {
                    // The manager receives clm.info.Clone(), not the message's own object.
                    bResult = bakMgr.AddMachineShowName( clm.info.Clone(), clm.bCommit );
                }

                m_LogicCB.OnAddMachineShowName( msg.nExterdMask, msg.nSerialNumber, bResult );
            }
            break;

        case MessageID.EX2CORE_DELETE_MACHINE_SHOW_NAME :
            {
                CLMMachineShowName.Ex2CoreDel clm = (CLMMachineShowName.Ex2CoreDel)msg.objMsg;
                boolean bResult = false;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr != null && bakMgr.IsWorking() == false) {
                    bResult = bakMgr.DeleteMachineShowName( clm.strMachineName, clm.bCommit );
                }

                m_LogicCB.OnDelMachineShowName( msg.nExterdMask, msg.nSerialNumber, bResult );
            }
            break;

        case MessageID.EX2CORE_COMMIT_MACHINE_SHOW_NAME :
            {
                CLMMachineShowName.Ex2CoreCommit clm = (CLMMachineShowName.Ex2CoreCommit)msg.objMsg;
                boolean bResult = false;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr != null && bakMgr.IsWorking() == false) {
                    // This is the only show-name case that writes the show-name file without a
                    // caller-supplied commit flag.
                    bResult = bakMgr.CommitMachineShowNameFile();
                }

                m_LogicCB.OnCommitMachineShowName( msg.nExterdMask, msg.nSerialNumber, bResult );
            }
            break;

        case MessageID.EX2CORE_BACKUP :
            {
                CLMBackup.Ex2CoreBegin clm = (CLMBackup.Ex2CoreBegin)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                // An empty user description is rejected before any machine lookup, with the same
                // plain FAIL result as a missing manager.
                if (bakMgr == null || AlgoString.isEmpty(clm.strUserDescription)) {
                    m_LogicCB.OnBackupEnd(msg.nExterdMask, msg.nSerialNumber, clm.eMethod, clm.strMachineName, Common.BACKUP_RESTORE_RESULT.FAIL, null);
                    // This break leaves the switch, not just the block, so the message is still
                    // recycled below.
                    break;
                }

                BakMachine machine = bakMgr.GetMachine(clm.strMachineName);
                // The backup starts only when the machine exists and the manager is idle. The
                // machine then reports start, progress and end through the callback.
                if (machine != null && !bakMgr.IsWorking()) {
                    machine.BeginBackup(msg.nExterdMask, msg.nSerialNumber, clm.strUserDescription, clm.desc, clm.listener, clm.bSkipUpload, clm.bGenBackupParamFile, clm.bOnlyUploadData);
                } else {
                    // A busy manager gets FAIL_WORKING_BUSY so the caller can retry later. A
                    // missing machine on an idle manager gets plain FAIL.
                    if (bakMgr.IsWorking()) {
                        m_LogicCB.OnBackupEnd(msg.nExterdMask, msg.nSerialNumber, clm.eMethod, clm.strMachineName, Common.BACKUP_RESTORE_RESULT.FAIL_WORKING_BUSY, null);
                        // The extra notification is only sent when Debug.bEnableDebug is set, and
                        // it goes to the MASK[4] listener through OnNotify.
                        if( Debug.bEnableDebug ) m_LogicCB.OnNotify( Common.NOTIFY_TYPE.ERROR, "Backup is working now!" );
                    } else {
                        m_LogicCB.OnBackupEnd(msg.nExterdMask, msg.nSerialNumber, clm.eMethod, clm.strMachineName, Common.BACKUP_RESTORE_RESULT.FAIL, null);
                    }
                }
            }
            break;

        case MessageID.EX2CORE_GET_BAK_CMD_INFO :
            {
                CLMBackup.Ex2CoreGetCMDInfo clm = (CLMBackup.Ex2CoreGetCMDInfo)msg.objMsg;
                CLMBackup.Core2ExGetCMDInfo clmNew = new CLMBackup.Core2ExGetCMDInfo();
                // These defaults remain when nothing is working, and arg2 stays 0, which tells the
                // receiver obj carries no data.
                clmNew.nExterdMask      = 0;
                clmNew.nSerialNumber    = -1;

                Message newmsg = Message.obtain();
                newmsg.what = MessageID.CORE2EX_GET_BAK_CMD_INFO;
                newmsg.arg1 = msg.nSerialNumber;
                newmsg.arg2 = 0;

                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr != null) {
                    BakMachine machine = bakMgr.GetMachine(clm.strMachineName);
                    if (machine != null) {
                        // The running backup's parameters are only reported while the manager is
                        // working. An idle manager answers like a missing one.
                        if (bakMgr.IsWorking()) {
                            // 高32位为ExterdMask，低32位为SerialNumber
                            long lRet = machine.GetBackupParam();
                            // Example: lRet = 0x0000000200000005 gives nExterdMask = 2 from the
                            // high word and nSerialNumber = 5 from the low word. The 0xFFFFFFFFL
                            // mask keeps the sign bit of the low word from spreading.
                            clmNew.nExterdMask   = (int) (lRet >> 32);
                            clmNew.nSerialNumber = (int) (0xFFFFFFFFL & lRet);
                            newmsg.obj           = clmNew;
                            newmsg.arg2          = 1;
                        }
                    }
                }

                // Unlike most cases, the reply is built here and sent directly through SendMessage
                // instead of a named callback.
                m_LogicCB.SendMessage(msg.nExterdMask, newmsg);
            }
            break;

        case MessageID.EX2CORE_RESTORE :
            {
                CLMRestore.Ex2CoreBegin clm = (CLMRestore.Ex2CoreBegin)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr == null) {
                    m_LogicCB.OnRestoreEnd(msg.nExterdMask, msg.nSerialNumber, Common.BACKUP_RESTORE_RESULT.FAIL, null);
                } else {
                    BakMachine machine = bakMgr.GetMachine(clm.strMachineName);
                    // This follows the same gating as backup. Restore progress and the final
                    // result come from the machine through OnRestoreStart, OnRestoreProgress and
                    // OnRestoreEnd.
                    if (machine != null && !bakMgr.IsWorking()) {
                        machine.RestoreSnapshot(msg.nExterdMask, msg.nSerialNumber, clm.param);
                    } else {
                        if (bakMgr.IsWorking()) {
                            m_LogicCB.OnRestoreEnd(msg.nExterdMask, msg.nSerialNumber, Common.BACKUP_RESTORE_RESULT.FAIL_WORKING_BUSY, null);
                            if( Debug.bEnableDebug ) m_LogicCB.OnNotify( Common.NOTIFY_TYPE.ERROR, "Restore is working now!" );
                        } else {
                            m_LogicCB.OnRestoreEnd(msg.nExterdMask, msg.nSerialNumber, Common.BACKUP_RESTORE_RESULT.FAIL, null);
                        }
                    }
                }
            }
            break;

        case MessageID.EX2CORE_WORK_GET_STATE :
            {
                CLMWork.Core2ExGetState newCLM = new CLMWork.Core2ExGetState();
                newCLM.eState = Common.WORK_STATE.INVALID;

                // An active device copy overrides the request. Its state is returned whatever
                // method or machine was asked for, and the payload is only read in the else
                // branch.
                if (m_DeviceCopy.GetWorkState() != Common.WORK_STATE.INVALID) {
                    newCLM.eState = m_DeviceCopy.GetWorkState();
                } else {
                    CLMWork.Ex2CoreGetState clm = (CLMWork.Ex2CoreGetState)msg.objMsg;

                    UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);
                    if (bakMgr != null) {
                        BakMachine machine = bakMgr.GetMachine(clm.strMachineName);
                        if (machine != null) {
                            // With no manager or machine, the reply carries WORK_STATE.INVALID.
                            newCLM.eState = machine.GetWorkState();
                        }
                    }
                }

                Message newmsg = Message.obtain();
                newmsg.what = MessageID.CORE2EX_WORK_GET_STATE;
                newmsg.arg1 = msg.nSerialNumber;
                newmsg.obj = newCLM;
                m_LogicCB.SendMessage(msg.nExterdMask, newmsg);
            }
            break;

        case MessageID.EX2CORE_WORK_SET_STATE :
            {
                CLMWork.Ex2CoreSetState clm = (CLMWork.Ex2CoreSetState)msg.objMsg;
                boolean bSuccess = false;

                // When a device copy is active, its state is set unconditionally and reported as
                // success. The requested method and machine are ignored.
                if (m_DeviceCopy.GetWorkState() != Common.WORK_STATE.INVALID) {
                    m_DeviceCopy.SetWorkState(clm.eState);
                    bSuccess = true;
                } else {
                    UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);
                    if (bakMgr != null) {
                        BakMachine machine = bakMgr.GetMachine(clm.strMachineName);
                        if (machine != null) {
                            // Success reflects the machine's own SetWorkState answer.
                            if (machine.SetWorkState(clm.eState)) bSuccess = true;
                        }
                    }
                }

                Message newmsg = Message.obtain();
                newmsg.what = MessageID.CORE2EX_WORK_SET_STATE;
                newmsg.arg1 = msg.nSerialNumber;
                newmsg.arg2 = bSuccess ? 1 : 0;

                // Besides the requesting listeners, the reply is also sent to the listener at mask
                // slot 8.
                m_LogicCB.SendMessage(msg.nExterdMask | Common.BAK_EXTERD.MASK[8], newmsg);
            }
            break;

        /////////////////////////////////////////////////////
        case MessageID.EX2CORE_DEVICE_COPY_SERVER_START:
            {
                CLMDeviceCopy.Ex2CoreServerStart clm = (CLMDeviceCopy.Ex2CoreServerStart)msg.objMsg;
                // Starting the server returns nothing here. Handshake, progress, errors and the
                // end reason arrive later through the OnDeviceCopyServer callbacks.
                m_DeviceCopy.StartServer(msg.nExterdMask, msg.nSerialNumber, clm.strMyName, clm.desc);
            }
            break;

        case MessageID.EX2CORE_DEVICE_COPY_CLIENT_START:
            {
                CLMDeviceCopy.Ex2CoreClientStart clm = (CLMDeviceCopy.Ex2CoreClientStart)msg.objMsg;
                // The client's restore options are unpacked from clm.param. Results arrive through
                // the OnDeviceCopyClient callbacks.
                m_DeviceCopy.StartClient(msg.nExterdMask, msg.nSerialNumber,
                    clm.strMyName,
                    clm.param.arrRestoreMode,
                    clm.param.nBackupTypeMask,
                    clm.param.bNeedRestoreAppData);
            }
            break;

        case MessageID.EX2CORE_ENUM_SNAPSHOT:
            {
                CLMEnumSnapshot.Ex2Core clm = (CLMEnumSnapshot.Ex2Core)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);
                if (bakMgr == null) {
                    m_LogicCB.OnEnumSnapshot(msg.nExterdMask, msg.nSerialNumber, null, false);
                } else {
                    BakMachine machine = bakMgr.GetMachine(clm.strMachineName);
                    if (machine != null && !bakMgr.IsWorking()) {
                        // On success the machine answers through OnEnumSnapshot. Every failure
                        // path here sends a null list with false.
                        machine.EnumSnapshot(msg.nExterdMask, msg.nSerialNumber);
                    } else {
                        m_LogicCB.OnEnumSnapshot(msg.nExterdMask, msg.nSerialNumber, null, false);
                    }
                }
            }
            break;

        case MessageID.EX2CORE_ENUM_SNAPSHOT_DETAIL:
            {
                CLMEnumSnapshotDetail.Ex2Core clm = (CLMEnumSnapshotDetail.Ex2Core)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);
                if (bakMgr == null) {
                    // A snapshot index of -1 in the failure reply marks that no snapshot was
                    // resolved.
                    m_LogicCB.OnEnumSnapshotDetail( msg.nExterdMask, msg.nSerialNumber, -1, null, false );
                } else {
                    BakMachine machine = bakMgr.GetMachine(clm.strMachineName);
                    if (machine != null && !bakMgr.IsWorking()) {
                        machine.EnumSnapshotDetail(msg.nExterdMask, msg.nSerialNumber, clm.nSnapshotIndex);
                    } else {
                        m_LogicCB.OnEnumSnapshotDetail( msg.nExterdMask, msg.nSerialNumber, -1, null, false );
                    }
                }
            }
            break;

        case MessageID.EX2CORE_SETTING_CHANGE_WORK_UNDER_WIFI:
            {
                CLMSettingChangeWorkUnderWifi.Ex2Core clm = (CLMSettingChangeWorkUnderWifi.Ex2Core)msg.objMsg;
                // The Wi-Fi setting is pushed to every manager, whatever method the sender cares
                // about, and no reply is sent.
                if (m_listBackupMgr != null) {
                    for (UserBakMgr mgr : m_listBackupMgr) {
                        if (mgr != null) {
                            mgr.SetSettingUnderWorkWifi(clm.bWorkUnderWifi);
                        }
                    }
                }
            }
            break;

        case MessageID.EX2CORE_GET_SINGLE_BACKUP_DETAIL_INFO:
            {
                CLMGetBackupDetailInfo.Ex2CoreSingle clm = (CLMGetBackupDetailInfo.Ex2CoreSingle)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                if (bakMgr == null || bakMgr.IsWorking()) {
                    m_LogicCB.OnBackupDetailInfoSingle(msg.nExterdMask, msg.nSerialNumber, null);
                } else {
                    // The manager answers later through OnBackupDetailInfoSingle. A null payload
                    // is the only failure signal, because that callback has no success flag.
                    bakMgr.SingleBackupDetailInfo(msg.nExterdMask, msg.nSerialNumber, clm.strMachineName, clm.nSnapshotIndex);
                }
            }
            break;

        case MessageID.EX2CORE_GET_COMBINE_BACKUP_DETAIL_INFO:
            {
                CLMGetBackupDetailInfo.Ex2CoreCombin clm = (CLMGetBackupDetailInfo.Ex2CoreCombin)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                if (bakMgr == null || bakMgr.IsWorking()) {
                    m_LogicCB.OnBackupDetailInfoCombine(msg.nExterdMask, msg.nSerialNumber, null);
                } else {
                    // The combined detail covers snapshots up to nEndSnapshotIndex. The manager
                    // replies through OnBackupDetailInfoCombine.
                    bakMgr.CombineBackupDetailInfo(msg.nExterdMask, msg.nSerialNumber, clm.strMachineName, clm.nEndSnapshotIndex);
                }
            }
            break;

        case MessageID.EX2CORE_INTERRUPT_COMBINE_BACKUP_DETAIL_INFO:
            {
                CLMGetBackupDetailInfo.Ex2CoreInterruptCombin clm = (CLMGetBackupDetailInfo.Ex2CoreInterruptCombin)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                // Interrupting a combine sends no reply, and the request is silently dropped when
                // the manager is missing or busy.
                if (bakMgr != null && !bakMgr.IsWorking()) {
                    bakMgr.InterruptCombinBackupDetailInfo();
                }
            }
            break;

        //////////////////////////////////////////////////////////////////////////////////////////////////////////////
        case MessageID.EX2CORE_GET_UNPACKED_FILE_INFO:
        {
            CLMGetUnpackedFileInfo.Ex2Core  clm      = (CLMGetUnpackedFileInfo.Ex2Core)msg.objMsg;
            CLMGetUnpackedFileInfo.Core2Ex  clmNew   = new CLMGetUnpackedFileInfo.Core2Ex();
            // -1 tells the receiver the count was not computed, for example when the manager is
            // missing or busy. A computed result starts at 0.
            clmNew.lFileTotalSize    = -1;

            // 生成各类型到文件路径的映射表
            PathTransformer pt = new PathTransformer( clm.strMachineName );
            // Slot m holds the structured path prefix for BAK_TYPE m of this machine. Slot 0 is
            // left null and never read, because both loops start at 1.
            String[] arrStructuredPath = new String[16];
            for( int m=1; m<16; m++ )
            {
                pt.SetType( Common.BAK_TYPE.fromInteger( m ) );
                arrStructuredPath[m] = pt.GetStructuredPath( null );
            }

            UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
            if( bakMgr == null || bakMgr.IsWorking() ) {
                // 无操作行为
            } else {
                PFS pfs         = bakMgr.GetPFS();
                // The shared-storage pass below runs only for a CLOUD store. The unpacked-write
                // count after it runs for every method.
                clmNew.lFileTotalSize = 0;

                // 共享仓库中的文件不在PFS的写入记录中，需要单独统计
                if( pfs.getDesc().method == PFSDesc.METHOD.CLOUD )
                {
                    // A separate AS instance is built here just for the shared-storage existence
                    // checks. It is always released in the finally block, even when initialize
                    // fails.
                    AS                  as          = new AS();
                    ASDesc              asdesc      = new ASDesc();
                    asdesc.reset();
                    ASSession ass     = null;

                    try {
                        if (!as.initialize(asdesc)) {
                            throw new Exception("DataOperationLogic::OnMessage: as.initialize() fail");
                        }

                        PFSDesc pfsdesc = pfs.getDesc();
                        ASSessionDesc assdesc = new ASSessionDesc();
                        assdesc.reset();
                        // The session reuses the PFS root, cache path and server address, so it
                        // addresses the same store the manager's PFS uses.
                        assdesc.strRootPath = pfsdesc.strRootPath;
                        assdesc.strCachePath = pfsdesc.strCachePath;
                        assdesc.serveraddr = new ANAddress();
                        assdesc.serveraddr.m_ip = pfsdesc.serveraddr.ip;
                        assdesc.serveraddr.m_port = pfsdesc.serveraddr.port;

                        // A method outside the four listed keeps whatever ASSessionDesc.reset()
                        // assigned.
                        switch (clm.eMethod) {
                            case LOCAL:
                                assdesc.method = ASSessionDesc.METHOD.LOCAL;
                                break;
                            case CLOUD:
                                assdesc.method = ASSessionDesc.METHOD.CLOUD;
                                break;
                            case SERVER:
                                assdesc.method = ASSessionDesc.METHOD.SERVER;
                                break;
                            case PC:
                                assdesc.method = ASSessionDesc.METHOD.PC;
                                break;
                            default:
                                break;
                        }

                        ass = as.createSession(assdesc);
                        if (ass == null) {
                            throw new Exception("DataOperationLogic::OnMessage: as.createSession() fail");
                        }

                        // Throwing on each setup failure routes every error to the single catch
                        // and finally pair. There the session is ended only if begin succeeded.
                        if (!ass.begin()) {
                            throw new Exception("DataOperationLogic::OnMessage(): ass.begin() fail");
                        }

                        // With no packs there is no previous backup to compare against, so the
                        // shared-storage count stays 0.
                        int nPFSPackCount = pfs.getPackCount();
                        if (nPFSPackCount > 0) {
                            // A single working buffer is reused by the pre-backup info reader.
                            byte[] buffer = new byte[1638400];
                            // The most recent pre-backup detail file lists the entries of the last
                            // backup, including those marked as stored in shared storage.
                            PreBackupDetailInfoFile fileOld = Helper.GetLastPreBackupDetailInfoFile(pfs, ass, clm.strMachineName, buffer, bakMgr.GetCrypter(), false, null);
                            BackupDetailHistoryFile.BackupDetailInfo detailInfo = null;
                            BackupSimpleHistoryFile simpleHistoryFile = bakMgr.GetBackupSimpleHistoryFile();
                            // The simple history for this machine is built on demand before its
                            // backup count is read. Otherwise GetMachineBackupCount would see no
                            // data for a machine never loaded.
                            if (!simpleHistoryFile.IsExistMachineHistory(clm.strMachineName)) {
                                ArrayListEx<String> listMachineName = new ArrayListEx<String>();
                                listMachineName.add(clm.strMachineName);
                                simpleHistoryFile.UpdateAllMachineBackupSimpleInfo(pfs, listMachineName, bakMgr.GetCrypter(), null, 0, 0);
                            }
                            // History is combined only when the machine has backups. With zero
                            // backups detailInfo stays null and all four filters remain off.
                            if (simpleHistoryFile.GetMachineBackupCount(clm.strMachineName) != 0) {
                                // 获得合并后的文件记录信息
                                detailInfo = bakMgr.GetBackupDetailHistoryFileMgr().CombineFileInfo(pfs, bakMgr, clm.strMachineName, nPFSPackCount - 1, null);
                                // A machine that has backups but whose combine fails aborts the
                                // whole shared-storage count. Totals added before this point
                                // remain in clmNew.
                                if (detailInfo == null) throw new Exception("DataOperationLogic::OnMessage: CombineFileInfo() fail");
                                // 运行到这里才意味着detailInfo不等于null
                            }

                            // 以history记录为准，history中已有的文件不再统计
                            boolean bFilterMusic = false;
                            boolean bFilterPicture = false;
                            boolean bFilterVideo = false;
                            boolean bFilterApp = false;

                            // Each list is sorted with the same comparator that binarySearch uses
                            // below. Searching an unsorted list would return wrong hits. A null
                            // list disables its filter instead of failing the search.
                            if (detailInfo != null) {
                                if (detailInfo.listMusic != null) {
                                    bFilterMusic = true;
                                    Collections.sort(detailInfo.listMusic, BaseDetailInfo.s_CmpByMD5AndFileName);
                                }
                                if (detailInfo.listPicture != null) {
                                    bFilterPicture = true;
                                    Collections.sort(detailInfo.listPicture, BaseDetailInfo.s_CmpByMD5AndFileName);
                                }
                                if (detailInfo.listVideo != null) {
                                    bFilterVideo = true;
                                    Collections.sort(detailInfo.listVideo, BaseDetailInfo.s_CmpByMD5AndFileName);
                                }
                                if (detailInfo.listApp != null) {
                                    bFilterApp = true;
                                    Collections.sort(detailInfo.listApp, BaseDetailInfo.s_CmpByMD5AndFileName);
                                }
                            }

                            if(fileOld != null && fileOld.listMusic != null)
                            {
                                for (BaseDetailInfo temp : fileOld.listMusic)
                                {
                                    // Only entries flagged as living in shared storage are counted
                                    // here. Other entries are covered by the unpacked-write scan
                                    // further down.
                                    if (!temp.bShareStorage) continue;

                                    // 如果history中已有记录，则过滤
                                    if (bFilterMusic && Collections.binarySearch(detailInfo.listMusic, temp, BaseDetailInfo.s_CmpByMD5AndFileName) >= 0)
                                        continue;

                                    // 判断分享仓库里是否登记
                                    String strPathFile = PathTransformer.GetShareStoragePathFileName(Common.BAK_TYPE.MUSIC, null, temp.md5.toString(), 0);
                                    // Only an explicit FALSE skips the entry. A TRUE answer and
                                    // the third, undecided state are both counted.
                                    if (Helper.ExistShareStorage(strPathFile) == Common.THREE_STATE_BOOL.FALSE) continue;
                                    // Music entries are counted in slot 10, the slot the unpacked
                                    // scan fills from arrStructuredPath[10].
                                    clmNew.arrTypeFileCount[10]++;
                                    clmNew.lFileTotalSize += temp.lFileSize;
                                }
                            }

                            // Pictures follow the music rules and land in slot 11.
                            if(fileOld != null && fileOld.listPicture != null)
                            {
                                for (BaseDetailInfo temp : fileOld.listPicture)
                                {
                                    if (!temp.bShareStorage) continue;

                                    // 如果history中已有记录，则过滤
                                    if (bFilterPicture && Collections.binarySearch(detailInfo.listPicture, temp, BaseDetailInfo.s_CmpByMD5AndFileName) >= 0)
                                        continue;

                                    // 判断分享仓库里是否登记
                                    String strPathFile = PathTransformer.GetShareStoragePathFileName(Common.BAK_TYPE.PICTURE, null, temp.md5.toString(), 0);
                                    if (Helper.ExistShareStorage(strPathFile) == Common.THREE_STATE_BOOL.FALSE) continue;
                                    clmNew.arrTypeFileCount[11]++;
                                    clmNew.lFileTotalSize += temp.lFileSize;
                                }
                            }

                            // Videos follow the same rules and land in slot 12.
                            if(fileOld != null && fileOld.listVideo != null)
                            {
                                for (BaseDetailInfo temp : fileOld.listVideo)
                                {
                                    if (!temp.bShareStorage) continue;

                                    // 如果history中已有记录，则过滤
                                    if (bFilterVideo && Collections.binarySearch(detailInfo.listVideo, temp, BaseDetailInfo.s_CmpByMD5AndFileName) >= 0)
                                        continue;

                                    // 判断分享仓库里是否登记
                                    String strPathFile = PathTransformer.GetShareStoragePathFileName(Common.BAK_TYPE.VIDEO, null, temp.md5.toString(), 0);
                                    if (Helper.ExistShareStorage(strPathFile) == Common.THREE_STATE_BOOL.FALSE) continue;
                                    clmNew.arrTypeFileCount[12]++;
                                    clmNew.lFileTotalSize += temp.lFileSize;
                                }
                            }

                            // Apps are also compared by MD5 and file name against history. Their
                            // shared-storage key additionally uses the package name and version
                            // code.
                            if (fileOld != null && fileOld.listApp != null) {

                                for (AppDetailInfo temp : fileOld.listApp) {
                                    if (!temp.bShareStorage) continue;

                                    // 先判断history中是否已有记录
                                    if (bFilterApp && Collections.binarySearch(detailInfo.listApp, temp, BaseDetailInfo.s_CmpByMD5AndFileName) >= 0)
                                        continue;

                                    // 再判断分享仓库里是否登记
                                    String strPathFile = PathTransformer.GetShareStoragePathFileName(Common.BAK_TYPE.APP, temp.strPackageName, temp.md5.toString(), temp.nVersionCode);
                                    if (Helper.ExistShareStorage(strPathFile) == Common.THREE_STATE_BOOL.FALSE) continue;
                                    // Apps land in slot 14, the same slot the unpacked scan uses
                                    // for names containing a colon.
                                    clmNew.arrTypeFileCount[14]++;
                                    clmNew.lFileTotalSize += temp.lFileSize;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Failures are logged and swallowed. The reply still goes out with
                        // whatever counts and size were reached, never with -1 at this point.
                        Lg.e(e);
                        Lg.e("DataOperationLogic::OnMessage: Exception " + e.getMessage());
                    } finally {
                        if (ass != null) {
                            if (ass.isBegin()) {
                                // The session is ended without committing, since this pass only
                                // reads.
                                ass.end(false);
                            }
                            as.releaseSession(ass);
                        }
                        as.release();
                    }
                }

                // 统计PFS包以外的文件
                int nFileTotalCount = pfs.getWriteCount();
                // Every recorded write is inspected. The order of the PFS write records does not
                // matter, because each one is classified on its own.
                for(int n=0; n<nFileTotalCount; n++)
                {
                    PFSFileWriteInfo info = pfs.getWriteInfo( n );
                    // A non-negative pack index means the file already sits inside a pack, so only
                    // writes not yet packed are counted.
                    if( info.nPackIndex >= 0 ) continue;                                    // 仅统计PFS包以外的文件
                    // Matching is by plain prefix. A machine named "PhoneA" would also match files
                    // of a machine named "PhoneAB".
                    if( !info.strFileName.startsWith( clm.strMachineName ) ) continue;      // 不是该机器的文件不统计

                    // Slots 10, 11 and 14 are tested before the generic loop, because the app slot
                    // needs the extra colon test and 10 and 11 must not be counted twice.
                    if( info.strFileName.startsWith( arrStructuredPath[10] ) )
                    {
                        clmNew.arrTypeFileCount[10]++;
                        clmNew.lFileTotalSize += info.lSize;
                    }
                    else if( info.strFileName.startsWith( arrStructuredPath[11] ) )
                    {
                        clmNew.arrTypeFileCount[11]++;
                        clmNew.lFileTotalSize += info.lSize;
                    }
                    else if( info.strFileName.startsWith( arrStructuredPath[14] ) )
                    {
                        String strRightName = AlgoPath.getRight(info.strFileName);
                        // Only app files whose last path component contains a colon are counted.
                        // Other files under the app path are ignored and do not fall through to
                        // the generic loop.
                        if( strRightName.contains(":") )
                        {
                            clmNew.arrTypeFileCount[14]++;
                            clmNew.lFileTotalSize += info.lSize;
                        }
                    }
                    else
                    {
                        // The first matching prefix wins, and the break stops a file from being
                        // counted under two types. Slot 14 is not excluded, but files starting
                        // with its prefix never reach this branch.
                        for( int m=1; m<16; m++ )
                        {
                            if( m == 10 || m == 11 ) continue;
                            if( info.strFileName.startsWith( arrStructuredPath[m] ) )
                            {
                                clmNew.arrTypeFileCount[m]++;
                                clmNew.lFileTotalSize += info.lSize;
                                break;
                            }
                        }
                    }
                }

            }

            // The reply is sent even when nothing was computed, so the receiver must check
            // lFileTotalSize for -1.
            Message newmsg = Message.obtain();
            newmsg.what = MessageID.CORE2EX_GET_UNPACKED_FILE_INFO;
            newmsg.arg1 = msg.nSerialNumber;
            newmsg.obj  = clmNew;
            m_LogicCB.SendMessage( msg.nExterdMask, newmsg );
        }
        break;

        //////////////////////////////////////////////////////////////////////////////////////////////////////////////
        case MessageID.EX2CORE_BROWSER_IMAGE_CREATE_LOADER_FOR_SNAPSHOT:
            {
                CLMBrowserImage.Ex2CoreCreateLoaderForSnapshot clm = (CLMBrowserImage.Ex2CoreCreateLoaderForSnapshot)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                // Loader creation needs a manager that exists, is initialized and is idle. The
                // created loader, or null, is delivered through OnCreateImageLoaderForSnapshot.
                if (bakMgr == null || !bakMgr.IsInitialized() || bakMgr.IsWorking()) {
                    m_LogicCB.OnCreateImageLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber, null );
                } else {
                    bakMgr.BrowserCreateImageLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber, clm.strMachineName, clm.nSnapshotIndex, clm.bInheritBrowse );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_IMAGE_RELEASE_LOADER_FOR_SNAPSHOT:
            {
                CLMBrowserImage.Ex2CoreReleaseLoaderForSnapshot clm = (CLMBrowserImage.Ex2CoreReleaseLoaderForSnapshot)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                // Release only requires an initialized manager, so loaders can be released while a
                // backup or restore is running.
                if (bakMgr == null || !bakMgr.IsInitialized()) {
                    m_LogicCB.OnReleaseImageLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber, false );
                } else {
                    bakMgr.BrowserReleaseImageLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_VIDEO_CREATE_LOADER_FOR_SNAPSHOT:
            {
                CLMBrowserVideo.Ex2CoreCreateLoaderForSnapshot clm = (CLMBrowserVideo.Ex2CoreCreateLoaderForSnapshot)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr == null || !bakMgr.IsInitialized() || bakMgr.IsWorking()) {
                    m_LogicCB.OnCreateVideoLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber, null );
                } else {
                    // Same gating as image creation, with the loader delivered through
                    // OnCreateVideoLoaderForSnapshot.
                    bakMgr.BrowserCreateVideoLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber, clm.strMachineName, clm.nSnapshotIndex, clm.bInheritBrowse );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_VIDEO_RELEASE_LOADER_FOR_SNAPSHOT:
            {
                CLMBrowserVideo.Ex2CoreReleaseLoaderForSnapshot clm = (CLMBrowserVideo.Ex2CoreReleaseLoaderForSnapshot)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr == null || !bakMgr.IsInitialized()) {
                    m_LogicCB.OnReleaseVideoLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber, false );
                } else {
                    bakMgr.BrowserReleaseVideoLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_MUSIC_CREATE_LOADER_FOR_SNAPSHOT:
            {
                CLMBrowserMusic.Ex2CoreCreateLoaderForSnapshot clm = (CLMBrowserMusic.Ex2CoreCreateLoaderForSnapshot)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr == null || !bakMgr.IsInitialized() || bakMgr.IsWorking()) {
                    m_LogicCB.OnCreateMusicLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber, null );
                } else {
                    // The music loader additionally takes bRingtone, forwarded unchanged to the
                    // manager.
                    bakMgr.BrowserCreateMusicLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber, clm.strMachineName, clm.nSnapshotIndex, clm.bRingtone, clm.bInheritBrowse );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_MUSIC_RELEASE_LOADER_FOR_SNAPSHOT:
            {
                CLMBrowserMusic.Ex2CoreReleaseLoaderForSnapshot clm = (CLMBrowserMusic.Ex2CoreReleaseLoaderForSnapshot)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr == null || !bakMgr.IsInitialized()) {
                    m_LogicCB.OnReleaseMusicLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber, false );
                } else {
                    bakMgr.BrowserReleaseMusicLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_APP_CREATE_LOADER_FOR_SNAPSHOT:
            {
                CLMBrowserApp.Ex2CoreCreateLoaderForSnapshot clm = (CLMBrowserApp.Ex2CoreCreateLoaderForSnapshot)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                // Unlike the image, video and music create cases, this one does not test
                // IsWorking, so an app loader can be requested while the manager is busy.
                if (bakMgr == null || !bakMgr.IsInitialized()) {
                    m_LogicCB.OnCreateAppLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber, null );
                } else {
                    bakMgr.BrowserCreateAppLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber, clm.strMachineName, clm.nSnapshotIndex, clm.bInheritBrowse );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_APP_RELEASE_LOADER_FOR_SNAPSHOT:
            {
                CLMBrowserApp.Ex2CoreReleaseLoaderForSnapshot clm = (CLMBrowserApp.Ex2CoreReleaseLoaderForSnapshot)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr == null || !bakMgr.IsInitialized()) {
                    m_LogicCB.OnReleaseAppLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber, false );
                } else {
                    bakMgr.BrowserReleaseAppLoaderForSnapshot( msg.nExterdMask, msg.nSerialNumber );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_GET_CONTACT_INFO_LIST_FOR_SNAPSHOT:
            {
                ArrayListEx<ContactCommon.ContactInfo> listInfo = null;
                CLMBrowserContact.Ex2CoreGetContactInfoForSnapshot clm = (CLMBrowserContact.Ex2CoreGetContactInfoForSnapshot)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                // The list is filled synchronously on this thread. It stays null when the manager
                // is missing, uninitialized or working, and the reply is sent in either case.
                if (bakMgr != null && bakMgr.IsInitialized() && !bakMgr.IsWorking()) {
                    listInfo = bakMgr.BrowserGetContactInfoListForSnapshot( clm.strMachineName, clm.nSnapshotIndex, clm.kwcb );
                }

                // A null listInfo is the only failure signal, because this reply has no arg2 flag.
                CLMBrowserContact.Core2ExGetContactInfo clmNew = new CLMBrowserContact.Core2ExGetContactInfo();
                clmNew.listInfo = listInfo;
                Message newmsg = Message.obtain();
                newmsg.what = MessageID.CORE2EX_BROWSER_GET_CONTACT_INFO_LIST_FOR_SNAPSHOT;
                newmsg.arg1 = msg.nSerialNumber;
                newmsg.obj  = clmNew;
                m_LogicCB.SendMessage( msg.nExterdMask, newmsg );
            }
            break;

        case MessageID.EX2CORE_BROWSER_GET_HISTORY_CALL_INFO_LIST_FOR_SNAPSHOT:
            {
                ArrayListEx<HistoryCallCommon.HistoryCallInfo> listInfo = null;
                CLMBrowserHistoryCall.Ex2CoreGetHistoryCallInfoForSnapshot clm = (CLMBrowserHistoryCall.Ex2CoreGetHistoryCallInfoForSnapshot)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr != null && bakMgr.IsInitialized() && !bakMgr.IsWorking()) {
                    // Call history follows the same synchronous pattern as contacts, with kwcb
                    // passed to the manager unchanged.
                    listInfo = bakMgr.BrowserGetHistoryCallInfoListForSnapshot( clm.strMachineName, clm.nSnapshotIndex, clm.kwcb );
                }

                CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo clmNew = new CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo();
                clmNew.listInfo = listInfo;
                Message newmsg = Message.obtain();
                newmsg.what = MessageID.CORE2EX_BROWSER_GET_HISTORY_CALL_INFO_LIST_FOR_SNAPSHOT;
                newmsg.arg1 = msg.nSerialNumber;
                newmsg.obj  = clmNew;
                m_LogicCB.SendMessage( msg.nExterdMask, newmsg );
            }
            break;

        case MessageID.EX2CORE_BROWSER_GET_HISTORY_SMS_LIST_FOR_SNAPSHOT:
            {
                ArrayListEx<HistorySMSCommon.SmsInfo> listInfo = null;
                CLMBrowserSMS.Ex2CoreSMSInfoForSnapshot clm = (CLMBrowserSMS.Ex2CoreSMSInfoForSnapshot)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr != null && bakMgr.IsInitialized() && !bakMgr.IsWorking()) {
                    // SMS history follows the same pattern.
                    listInfo = bakMgr.BrowserGetSMSInfoListForSnapshot( clm.strMachineName, clm.nSnapshotIndex, clm.kwcb );
                }

                CLMBrowserSMS.Core2ExGetSMSInfo clmNew = new CLMBrowserSMS.Core2ExGetSMSInfo();
                clmNew.listInfo = listInfo;
                Message newmsg = Message.obtain();
                newmsg.what = MessageID.CORE2EX_BROWSER_GET_HISTORY_SMS_LIST_FOR_SNAPSHOT;
                newmsg.arg1 = msg.nSerialNumber;
                newmsg.obj  = clmNew;
                m_LogicCB.SendMessage( msg.nExterdMask, newmsg );

            }
            break;

        case MessageID.EX2CORE_BROWSER_IMAGE_CREATE_LOADER_FOR_UNPACKED_FILE:
            {
                CLMBrowserImage.Ex2CoreCreateLoaderForUnpackedFile clm = (CLMBrowserImage.Ex2CoreCreateLoaderForUnpackedFile)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr == null || !bakMgr.IsInitialized() || bakMgr.IsWorking()) {
                    m_LogicCB.OnCreateImageLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber, null );
                } else {
                    // Unpacked-file loaders take only the machine name, since they read files not
                    // yet packed into a snapshot.
                    bakMgr.BrowserCreateImageLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber, clm.strMachineName );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_IMAGE_RELEASE_LOADER_FOR_UNPACKED_FILE:
            {
                CLMBrowserImage.Ex2CoreReleaseLoaderForUnpackedFile clm = (CLMBrowserImage.Ex2CoreReleaseLoaderForUnpackedFile)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr == null || !bakMgr.IsInitialized()) {
                    m_LogicCB.OnReleaseImageLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber, false );
                } else {
                    bakMgr.BrowserReleaseImageLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_VIDEO_CREATE_LOADER_FOR_UNPACKED_FILE:
            {
                CLMBrowserVideo.Ex2CoreCreateLoaderForUnpackedFile clm = (CLMBrowserVideo.Ex2CoreCreateLoaderForUnpackedFile)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr == null || !bakMgr.IsInitialized() || bakMgr.IsWorking()) {
                    m_LogicCB.OnCreateVideoLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber, null );
                } else {
                    bakMgr.BrowserCreateVideoLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber, clm.strMachineName );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_VIDEO_RELEASE_LOADER_FOR_UNPACKED_FILE:
            {
                CLMBrowserVideo.Ex2CoreReleaseLoaderForUnpackedFile clm = (CLMBrowserVideo.Ex2CoreReleaseLoaderForUnpackedFile)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr == null || !bakMgr.IsInitialized()) {
                    m_LogicCB.OnReleaseVideoLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber, false );
                } else {
                    bakMgr.BrowserReleaseVideoLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_MUSIC_CREATE_LOADER_FOR_UNPACKED_FILE:
            {
                CLMBrowserMusic.Ex2CoreCreateLoaderForUnpackedFile clm = (CLMBrowserMusic.Ex2CoreCreateLoaderForUnpackedFile)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr == null || !bakMgr.IsInitialized() || bakMgr.IsWorking()) {
                    m_LogicCB.OnCreateMusicLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber, null );
                } else {
                    bakMgr.BrowserCreateMusicLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber, clm.strMachineName );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_MUSIC_RELEASE_LOADER_FOR_UNPACKED_FILE:
            {
                CLMBrowserMusic.Ex2CoreReleaseLoaderForUnpackedFile clm = (CLMBrowserMusic.Ex2CoreReleaseLoaderForUnpackedFile)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr == null || !bakMgr.IsInitialized()) {
                    m_LogicCB.OnReleaseMusicLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber, false );
                } else {
                    bakMgr.BrowserReleaseMusicLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_APP_CREATE_LOADER_FOR_UNPACKED_FILE:
            {
                CLMBrowserApp.Ex2CoreCreateLoaderForUnpackedFile clm = (CLMBrowserApp.Ex2CoreCreateLoaderForUnpackedFile)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr == null || !bakMgr.IsInitialized() || bakMgr.IsWorking()) {
                    m_LogicCB.OnCreateAppLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber, null );
                } else {
                    bakMgr.BrowserCreateAppLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber, clm.strMachineName );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_APP_RELEASE_LOADER_FOR_UNPACKED_FILE:
            {
                CLMBrowserApp.Ex2CoreReleaseLoaderForUnpackedFile clm = (CLMBrowserApp.Ex2CoreReleaseLoaderForUnpackedFile)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr == null || !bakMgr.IsInitialized()) {
                    m_LogicCB.OnReleaseAppLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber, false );
                } else {
                    bakMgr.BrowserReleaseAppLoaderForUnpackedFile( msg.nExterdMask, msg.nSerialNumber );
                }
            }
            break;

        case MessageID.EX2CORE_BROWSER_GET_CONTACT_INFO_LIST_FOR_UNPACKED_FILE:
            {
                ArrayListEx<ContactCommon.ContactInfo> listInfo = null;
                CLMBrowserContact.Ex2CoreGetContactInfoForUnpackedFile clm = (CLMBrowserContact.Ex2CoreGetContactInfoForUnpackedFile)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr != null && bakMgr.IsInitialized() && !bakMgr.IsWorking()) {
                    // The unpacked-file contact list is built like the snapshot variant, without a
                    // snapshot index.
                    listInfo = bakMgr.BrowserGetContactInfoListForUnpackedFile( clm.strMachineName, clm.kwcb );
                }

                CLMBrowserContact.Core2ExGetContactInfo clmNew = new CLMBrowserContact.Core2ExGetContactInfo();
                clmNew.listInfo = listInfo;
                Message newmsg = Message.obtain();
                newmsg.what = MessageID.CORE2EX_BROWSER_GET_CONTACT_INFO_LIST_FOR_UNPACKED_FILE;
                newmsg.arg1 = msg.nSerialNumber;
                newmsg.obj  = clmNew;
                m_LogicCB.SendMessage( msg.nExterdMask, newmsg );
            }
            break;

        case MessageID.EX2CORE_BROWSER_GET_HISTORY_CALL_INFO_LIST_FOR_UNPACKED_FILE:
            {
                ArrayListEx<HistoryCallCommon.HistoryCallInfo> listInfo = null;
                CLMBrowserHistoryCall.Ex2CoreGetHistoryCallInfoForUnpackedFile clm = (CLMBrowserHistoryCall.Ex2CoreGetHistoryCallInfoForUnpackedFile)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr != null && bakMgr.IsInitialized() && !bakMgr.IsWorking()) {
                    listInfo = bakMgr.BrowserGetHistoryCallInfoListForUnpackedFile( clm.strMachineName, clm.kwcb );
                }

                CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo clmNew = new CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo();
                clmNew.listInfo = listInfo;
                Message newmsg = Message.obtain();
                newmsg.what = MessageID.CORE2EX_BROWSER_GET_HISTORY_CALL_INFO_LIST_FOR_UNPACKED_FILE;
                newmsg.arg1 = msg.nSerialNumber;
                newmsg.obj  = clmNew;
                m_LogicCB.SendMessage( msg.nExterdMask, newmsg );
            }
            break;

        case MessageID.EX2CORE_BROWSER_GET_HISTORY_SMS_LIST_FOR_UNPACKED_FILE:
            {
                ArrayListEx<HistorySMSCommon.SmsInfo> listInfo = null;
                CLMBrowserSMS.Ex2CoreSMSInfoForUnpackedFile clm = (CLMBrowserSMS.Ex2CoreSMSInfoForUnpackedFile)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if (bakMgr != null && bakMgr.IsInitialized() && !bakMgr.IsWorking()) {
                    listInfo = bakMgr.BrowserGetSMSInfoListForUnpackedFile( clm.strMachineName, clm.kwcb );
                }

                CLMBrowserSMS.Core2ExGetSMSInfo clmNew = new CLMBrowserSMS.Core2ExGetSMSInfo();
                clmNew.listInfo = listInfo;
                Message newmsg = Message.obtain();
                newmsg.what = MessageID.CORE2EX_BROWSER_GET_HISTORY_SMS_LIST_FOR_UNPACKED_FILE;
                newmsg.arg1 = msg.nSerialNumber;
                newmsg.obj  = clmNew;
                m_LogicCB.SendMessage( msg.nExterdMask, newmsg );
            }
            break;

        case MessageID.EX2CORE_DEBUG_PFS_DUMP:
            {
                CLMPFSDump.Ex2Core clm = (CLMPFSDump.Ex2Core)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);
                if (bakMgr == null) {
                    m_LogicCB.OnPFSDump(msg.nExterdMask, msg.nSerialNumber, false);
                } else {
                    PFS pfs = bakMgr.GetPFS();
                    // The dump is written to the caller's path, and success is reported as soon as
                    // dumpTextInfo returns, whatever it produced.
                    pfs.dumpTextInfo(clm.strPathFileName);

                    m_LogicCB.OnPFSDump(msg.nExterdMask, msg.nSerialNumber, true);
                }
            }
            break;
            // 将远端（PFS）的文件下载到本地磁盘
            case MessageID.EX2CORE_DEBUG_PFS_DOWNLOAD:
            {
                // Stays false unless a single-file download succeeds or a path enumeration reports
                // success.
                boolean bSuccess = false;
                PFSSession session = null;
                CLMPFSDownload.Ex2Core clm = (CLMPFSDownload.Ex2Core) msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);
                if (bakMgr != null) {
                    PFS pfs = bakMgr.GetPFS();

                    // A store with no packs has nothing to download, so the reply is false.
                    if (pfs.getPackCount() != 0) {
                        PFSSessionDesc descSession = new PFSSessionDesc();
                        descSession.reset();
                        // Only the newest pack, index count minus one, is opened.
                        descSession.nPackIndex = pfs.getPackCount() - 1;

                        session = pfs.createSession(descSession);
                        if (session != null && session.begin() ) {
                            PFSFileDesc descFile = new PFSFileDesc();
                            descFile.reset();
                            descFile.strFileName = clm.strRemotePathFileName;
                            // The file is opened read-only so the download cannot change the
                            // store.
                            descFile.fr.bWrite = false;
                            descFile.fr.bRead = true;

                            // 执行下载
                            clm.strLocalPath = Common.FILE_ROOT + clm.strLocalPath;
                            // Example: with a caller path "Dump", the result is Common.FILE_ROOT
                            // followed by "Dump" and a trailing FOLDER_FLAG. File names can then
                            // be appended directly.
                            if( !clm.strLocalPath.endsWith(Common.FOLDER_FLAG) ) clm.strLocalPath += Common.FOLDER_FLAG;
                            // One buffer is shared by the single-file download and every file the
                            // enumeration callback downloads.
                            byte[] arrBuffer = new byte[1638400];
                            PFSFile file = session.open( descFile );
                            if( file == null )
                            {
                                // 无法作为文件打开时，若为路径则枚举下载
                                if( AlgoPath.isPath( clm.strRemotePathFileName ) )
                                {
                                    // When the name is a path, each file under it is downloaded
                                    // through PFSEnumFileCBForDownload, keeping relative names
                                    // under strLocalPath.
                                    session.close( file );
                                    PFSEnumFileCBForDownload cb = new PFSEnumFileCBForDownload();
                                    cb.strLocalPath = clm.strLocalPath;
                                    cb.arrBuffer = arrBuffer;
                                    cb.crypter = bakMgr.GetCrypter();
                                    // Success reflects only whether the enumeration ran, because
                                    // the callback ignores each file's download result.
                                    bSuccess = session.enumFile( clm.strRemotePathFileName, true, cb );
                                }
                            }
                            else
                            {
                                // 如果InternalInfo没有被设定为路径，则该路径也是文件
                                if(file.getInfo() != null && !file.getInfo().bIsPath )
                                {
                                    // The probe handle is closed before the download helper opens
                                    // the file again through descFile.
                                    session.close( file );

                                    String strFileName = AlgoPath.getRight(clm.strRemotePathFileName);
                                    File localPath = new File( clm.strLocalPath );
                                    // mkdir creates only the last level, so the parent of
                                    // strLocalPath must already exist.
                                    localPath.mkdir();
                                    boolean bBlockCrypte = false;
                                    // Block decryption is chosen when the remote name contains the
                                    // path marker of any type flagged in BLOCK_CRYPTE. The first
                                    // such type found decides it.
                                    for( int n=1; n<16; n++ )
                                    {
                                        if(!Common.BAK_TYPE.BLOCK_CRYPTE[n]) continue;
                                        if( clm.strRemotePathFileName.contains(Common.BAK_TYPE.PATH_STRING[n]) )
                                        {
                                            bBlockCrypte = true;
                                            break;
                                        }
                                    }

                                    // The helper gets no progress hooks here, which is why both
                                    // trailing arguments are null.
                                    if( Helper.DownloadFileFromPFS(
                                            session,
                                            descFile,
                                            clm.strLocalPath+strFileName,
                                            arrBuffer,
                                            bakMgr.GetCrypter(),
                                            null, null,
                                            bBlockCrypte
                                    ) == Common.FILE_DOWNLOAD.SUCCESS )
                                    {
                                        bSuccess = true;
                                    }
                                    else
                                    {
                                        bSuccess = false;
                                    }
                                }
                            }
                        }
                    }
                }

                // Cleanup covers every path that created a session, including a failed begin, so
                // the session is always released.
                if (session != null) {
                    if (session.isBegin()) session.end(false);
                    session.release();
                }

                m_LogicCB.OnPFSDownload(msg.nExterdMask, msg.nSerialNumber, bSuccess);
            }
            break;

            // 枚举远端（PFS）的文件
            case MessageID.EX2CORE_DEBUG_PFS_ENUM_FILE:
            {
                boolean bSuccess = false;
                PFSSession session = null;
                // An empty string, not null, is sent when the enumeration cannot run.
                String strPathList = "";
                CLMPFSEnumFile.Ex2Core clm = (CLMPFSEnumFile.Ex2Core) msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);
                if (bakMgr != null) {
                    PFS pfs = bakMgr.GetPFS();

                    if (pfs.getPackCount() != 0) {
                        PFSSessionDesc descSession = new PFSSessionDesc();
                        descSession.reset();
                        descSession.nPackIndex = pfs.getPackCount() - 1;

                        session = pfs.createSession(descSession);
                        if (session != null && session.begin()) {

                            // 执行文件枚举操作
                            PFSEnumFileCBForShow cb = new PFSEnumFileCBForShow();
                            cb.sb           = new StringBuilder();
                            // The callback appends each non-path entry followed by a newline, and
                            // the whole text is returned as one string.
                            bSuccess        = session.enumFile(clm.strRemotePathFileName, true, cb);
                            strPathList     = cb.sb.toString();

                            // Ending with false keeps the read-only enumeration from committing
                            // anything.
                            session.end( false );
                        }
                    }
                }

                if (session != null) session.release();

                m_LogicCB.OnPFSEnumFile(msg.nExterdMask, msg.nSerialNumber, strPathList, bSuccess);
            }
            break;

        case MessageID.EX2CORE_PFS_DELETE:
            {
                CLMPFSDestroy.Ex2Core clm = (CLMPFSDestroy.Ex2Core)msg.objMsg;
                // When deletion fails, the rollback tries to undo any renames left behind by the
                // marker phase.
                boolean bResult = DestroyPFS(clm.desc);
                if( !bResult ) DestroyPFSCheckAndRollback(clm.desc);

                Message newmsg = Message.obtain();
                newmsg.what = MessageID.CORE2EX_PFS_DELETE;
                newmsg.arg1 = msg.nSerialNumber;
                // The reply reports only DestroyPFS's result. A successful rollback does not turn
                // arg2 into 1.
                newmsg.arg2 = bResult ? 1 : 0;
                m_LogicCB.SendMessage( msg.nExterdMask, newmsg );
            }
            break;

        //////////////////////////////////////////////////////////////////////////////////////////////////////////////
        case MessageID.EX2CORE_TEST_CRASH_DUMP:
            {
                // abandon
            }
            break;

        case MessageID.EX2CORE_CLERA_EXTERD_FILE:
            {
                // Returns false when any manager is working or the root folder cannot be listed.
                boolean bSuccess = ClearExterdFile();

                Message newmsg = Message.obtain();
                newmsg.what = MessageID.CORE2EX_CLERA_EXTERD_FILE;
                newmsg.arg1 = msg.nSerialNumber;
                newmsg.arg2 = bSuccess ? 1 : 0;
                m_LogicCB.SendMessage( msg.nExterdMask, newmsg );
            }
            break;

        case MessageID.EX2CORE_GET_ALL_USER_DATA_SIZE:
            {
                CLMGetAllUserDataSize.Ex2Core clm = (CLMGetAllUserDataSize.Ex2Core)msg.objMsg;
                CLMGetAllUserDataSize.Core2Ex newclm = null;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if( bakMgr != null ) {
                    newclm = new CLMGetAllUserDataSize.Core2Ex();
                    newclm.lCapacityMax     = Common.GetMaxCapacity(clm.eMethod);
                    // The data size comes from the manager's PFS. lCapacityMax comes from a
                    // per-method constant in Common.
                    newclm.lAllUserDataSize = bakMgr.GetPFS().getAllUserDataFileSize();
                }

                Message newmsg = Message.obtain();
                newmsg.what = MessageID.CORE2EX_GET_ALL_USER_DATA_SIZE;
                newmsg.arg1 = msg.nSerialNumber;
                // arg2 = 0 and a null obj both mean no manager exists for the method.
                newmsg.arg2 = newclm != null ? 1 : 0;
                newmsg.obj  = newclm;
                m_LogicCB.SendMessage( msg.nExterdMask, newmsg );
            }
            break;

        // Thread.interrupted() clears the interrupt flag of the calling thread. Because OnMessage
        // runs from Loop, that is this worker thread. The log then confirms the flag reads false.
        case MessageID.EX2CORE_REMOVE_INTERRUPT_FLAG:
            {
                // 清除中断标志
                Thread.interrupted();

                Lg.i( "DataOperationLogic::OnMessage(): Remove Interrupt Flag, current interrupt flag is: " + Thread.currentThread().isInterrupted() );
            }
            break;

        //////////////////////////////////////////////////////////////////////////////////////////////////////////////
        default:
            // Unknown IDs are only logged. The message is still recycled and the call still
            // returns true.
            Lg.e( "DataOperationLogic::OnMessage(): Receive unknown message, id: " + msg.nMessageID );
            break;
        }

        // Recycling happens after the case finishes, so payload objects referenced by msg.objMsg
        // stay valid for the whole handler.
        RecycleMessage( msg );

        return true;
    }

    public Context GetContext()
    {
        return m_Context;
    }

    /**
     * Exposes the internal callback through its interface, for components such as the managers.
     */
    public DataOperationLogicCallBack GetLogicCallBack()
    {
        return m_LogicCB;
    }

    /**
     * Linear scan that returns the first manager whose description has the method, or null. A null
     * eMethod matches nothing, since no stored manager carries a null method.
     */
    public UserBakMgr GetUserBackupMgr( Common.BAK_METHOD eMethod )
    {
        for( UserBakMgr mgr : m_listBackupMgr )
        {
            if( mgr != null && mgr.GetDesc().eMethod == eMethod )
                return mgr;
        }
        return null;
    }

    /**
     * A manager is added only when Initialize returns SUCCESS. Either way the result code is
     * replied, so a failed create still answers the caller.
     */
    public synchronized void CreateBackupMgr( int nExterdMask, int nSerialNumber, UserBakDesc desc )
    {
        UserBakMgr newBackupMgr = new UserBakMgr();
        Common.CREATE_USER_BAK_MGR_RESULT eResult = newBackupMgr.Initialize( this, desc );
        if( eResult == Common.CREATE_USER_BAK_MGR_RESULT.SUCCESS )
            m_listBackupMgr.add( newBackupMgr );

        m_LogicCB.OnCreateUserBakMgr( nExterdMask, nSerialNumber, eResult );
    }

    public synchronized boolean DeleteBackupMgr( Common.BAK_METHOD eMethod )
    {
        boolean bSuccess = false;
        UserBakMgr bakMgr = GetUserBackupMgr( eMethod );
        // Deletion is refused for a busy manager so a running backup or restore keeps its manager.
        if( bakMgr == null || bakMgr.IsWorking() ) return bSuccess;

        // Scanning from the end lets remove(n) run without shifting the entries still to be
        // visited. Only the first match from the end is removed.
        for( int n = m_listBackupMgr.size() - 1; n >= 0; n-- )
        {
            UserBakMgr temp = m_listBackupMgr.get( n );
            if( temp.GetDesc().eMethod == eMethod )
            {
                UserBakMgr mgr = m_listBackupMgr.remove( n );
                // The manager is taken out of the list before Release runs. A failed Release still
                // leaves it removed.
                bSuccess = mgr.Release();
                return bSuccess;
            }
        }
        return bSuccess;
    }

    /**
     * Registering replaces any Handler already in that slot, so each BAK_EXTERD value has at most
     * one listener.
     */
    public void RegisterExterdListener( Handler handle, Common.BAK_EXTERD eExterd )
    {
        synchronized( m_arrExterdListener )
        {
            m_arrExterdListener[eExterd.toInteger()] = handle;
        }
    }

    /**
     * Clears every slot holding this handler, in case the same Handler was registered under
     * several types.
     */
    public void UnregisterExterdListener( Handler handle )
    {
        synchronized( m_arrExterdListener )
        {
            for( int i = 0; i < 10; i++ )
            {
                if( m_arrExterdListener[i] != null && m_arrExterdListener[i].equals( handle ) )
                    m_arrExterdListener[i] = null;
            }
        }
    }

    /**
     * Clears the slot without checking which Handler occupied it.
     */
    public void UnregisterExterdListenerByType( Common.BAK_EXTERD eExterd )
    {
        synchronized( m_arrExterdListener )
        {
            m_arrExterdListener[eExterd.toInteger()] = null;
        }
    }

    /**
     * Safe to call from any thread. The worker picks the message up on a later Loop pass, in the
     * order pushed.
     */
    public void PushMessage( CoreLogicMessage msg )
    {
        synchronized( m_listMsg )
        {
            m_listMsg.add( msg );
        }
    }

    /**
     * Reuses the most recently recycled message or allocates one when the pool is empty. The reply
     * mask comes from BAK_EXTERD.MASK for the caller's type.
     */
    public CoreLogicMessage GetIdleMessage( Common.BAK_EXTERD eExterd )
    {
        CoreLogicMessage msg;
        synchronized( m_listIdleMsg )
        {
            if( m_listIdleMsg.isEmpty() )
                msg = new CoreLogicMessage();
            else
                msg = m_listIdleMsg.remove( m_listIdleMsg.size() - 1 );
        }
        // Every field is reset so no data from a previous request leaks into the new one. -1
        // serves as the unset ID and serial number.
        msg.nMessageID      = -1;
        msg.nSerialNumber   = -1;
        msg.nExterdMask     = Common.BAK_EXTERD.MASK[eExterd.toInteger()];
        msg.objMsg          = null;
        return msg;
    }

    /**
     * Same as the overload above, but the caller supplies a raw mask, for example several MASK
     * bits ORed together.
     */
    public CoreLogicMessage GetIdleMessage( int nExterdMask )
    {
        CoreLogicMessage msg;
        synchronized( m_listIdleMsg )
        {
            if( m_listIdleMsg.isEmpty() )
                msg = new CoreLogicMessage();
            else
                msg = m_listIdleMsg.remove( m_listIdleMsg.size() - 1 );
        }
        msg.nMessageID      = -1;
        msg.nSerialNumber   = -1;
        msg.nExterdMask     = nExterdMask;
        msg.objMsg          = null;
        return msg;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Private Functions
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private CoreLogicMessage PopMessage()
    {
        synchronized( m_listMsg )
        {
            if( m_listMsg.isEmpty() ) return null;
            // Removing from the front keeps requests in arrival order.
            return m_listMsg.remove( 0 );
        }
    }

    private void RecycleMessage( CoreLogicMessage msg )
    {
        synchronized( m_listIdleMsg )
        {
            // The indexOf check keeps a message from entering the pool twice. Two pool entries
            // pointing at one object would later be handed to two callers at once.
            if( m_listIdleMsg.indexOf( msg ) == -1 )
                m_listIdleMsg.add( msg );
        }
    }

    // 删除数据根目录下除保留目录以外的所有内容，有备份管理器在工作时不执行
    private boolean ClearExterdFile()
    {
        // Returns false before touching any file if any manager is working.
        for( UserBakMgr tempUserBackMgr : m_listBackupMgr )
        {
            if( tempUserBackMgr.IsWorking() ) return false;
        }

        // A null result, meaning the root is missing or unreadable, is reported as failure instead
        // of as an empty success.
        File[] arrFile = new File( Common.FILE_ROOT ).listFiles();
        if( arrFile == null ) return false;

        for( File temp : arrFile )
        {
            // The folder flag is appended to every entry, file or folder, so the reserved names
            // are compared as "name/". Any entry whose name merely ends with a reserved name is
            // also kept, such as "OldPFS".
            String strPath = temp.getPath() + Common.FOLDER_FLAG;
            if( !strPath.endsWith( "PFS/" )
                    && !strPath.endsWith( "Private/" )
                    && !strPath.endsWith( "GarbageClean/" )
                    && !strPath.endsWith( Common.TRANSFER_TD_PATH )
                    && !strPath.endsWith( Common.TRANSFER_PATH )
                    && !strPath.endsWith( Common.TRANSFER_TASK_PATH )
                    && !strPath.endsWith( "TrafficMonitor/" )
                    && !strPath.endsWith( "GarbageClean/" )
                    && !strPath.endsWith( "OperationHistory/" ) )
            {
                // Each remaining entry is deleted through Util.DeletePath, and its result does not
                // affect the true returned.
                Util.DeletePath( temp );
            }
        }
        return true;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Inner Class
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private class InternalDataOperationLogicCB implements DataOperationLogicCallBack
    {
        /**
         * Each callback builds an Android Message with a CORE2EX ID in what, usually the serial
         * number in arg1, a flag or code in arg2, and a payload in obj. SendMessage then fans it
         * out. Println and OnNotify ignore caller masks and go only to the MASK[4] listener.
         */
        @Override
        public synchronized void Println(String strContent)
        {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_PRINTLN;
            msg.obj  = strContent;
            SendMessage( Common.BAK_EXTERD.MASK[4], msg );
        }

        @Override
        public synchronized void OnEnumUserBakMgr( int nExterdMask, int nSerialNumber, boolean[] arrExist )
        {
            CLMEnumUserBakMgr.Core2Ex clm = new CLMEnumUserBakMgr.Core2Ex();
            clm.arrExist= arrExist;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_ENUM_USER_BAK_MGR;
            msg.arg1 = nSerialNumber;
            msg.obj  = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnCreateUserBakMgr( int nExterdMask, int nSerialNumber, Common.CREATE_USER_BAK_MGR_RESULT eResult )
        {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_CREATE_USER_BAK_MGR;
            msg.arg1 = nSerialNumber;
            // arg2 is 1 for both SUCCESS and SUCCESS_EXIST_ALREADY, and obj carries the exact enum
            // so receivers can still tell them apart.
            msg.arg2 = (eResult == Common.CREATE_USER_BAK_MGR_RESULT.SUCCESS || eResult == Common.CREATE_USER_BAK_MGR_RESULT.SUCCESS_EXIST_ALREADY ) ? 1 : 0;
            msg.obj  = eResult;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnDeleteUserBakMgr( int nExterdMask, int nSerialNumber, boolean bSuccess )
        {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_DELETE_USER_BAK_MGR;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        /**
         * The method and machine name are echoed in the payload, because the same reply type
         * covers both full and single-machine enumeration.
         */
        @Override
        public synchronized void OnEnumMachine(int nExterdMask, int nSerialNumber, Common.BAK_METHOD eMethod, String strSpecifyMachineName, ArrayListEx<MachineInfo> listInfo, boolean bSuccess) {
            CLMEnumMachine.Core2Ex clm = new CLMEnumMachine.Core2Ex();
            clm.eMethod                 = eMethod;
            clm.strSpecifyMachineName   = strSpecifyMachineName;
            clm.listInfo                = listInfo;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_ENUM_MACHINE;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            msg.obj  = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnCreateMachine(int nExterdMask, int nSerialNumber, boolean bSuccess) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_CREATE_MACHINE;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnDeleteMachine(int nExterdMask, int nSerialNumber, boolean bSuccess) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_DELETE_MACHINE;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnSelectMachine(int nExterdMask, int nSerialNumber, boolean bSuccess) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_SELECT_MACHINE;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnEnumMachineShowName(int nExterdMask, int nSerialNumber, ArrayListEx<MachineShowName> listResult, boolean bSuccess) {
            CLMMachineShowName.Core2ExEnum clm = new CLMMachineShowName.Core2ExEnum();
            clm.listResult = listResult;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_ENUM_MACHINE_SHOW_NAME;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            msg.obj  = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnGetMachineShowName(int nExterdMask, int nSerialNumber, MachineShowName info, boolean bSuccess) {
            CLMMachineShowName.Core2ExGet clm = new CLMMachineShowName.Core2ExGet();
            clm.info = info;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_GET_MACHINE_SHOW_NAME;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            msg.obj  = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnSetMachineShowName(int nExterdMask, int nSerialNumber, boolean bSuccess) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_SET_MACHINE_SHOW_NAME;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnAddMachineShowName(int nExterdMask, int nSerialNumber, boolean bSuccess) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_ADD_MACHINE_SHOW_NAME;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnDelMachineShowName(int nExterdMask, int nSerialNumber, boolean bSuccess) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_DELETE_MACHINE_SHOW_NAME;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnCommitMachineShowName(int nExterdMask, int nSerialNumber, boolean bSuccess) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_COMMIT_MACHINE_SHOW_NAME;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        /**
         * The backup start reply carries the method and machine name and no success flag.
         */
        @Override
        public synchronized void OnBackupStart(int nExterdMask, int nSerialNumber, Common.BAK_METHOD eMethod, String strMachineName) {
            CLMBackup.Core2ExBegin clm = new CLMBackup.Core2ExBegin();
            clm.eMethod                 = eMethod;
            clm.strMachineName          = strMachineName;

            Message msg = Message.obtain();
            msg.what        = MessageID.CORE2EX_BACKUP_START;
            msg.arg1        = nSerialNumber;
            msg.obj         = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnBackupEnd(int nExterdMask, int nSerialNumber, Common.BAK_METHOD eMethod, String strMachineName, Common.BACKUP_RESTORE_RESULT eResult, DataGetResult result )
        {
            CLMBackup.Core2ExEnd clm = new CLMBackup.Core2ExEnd();
            clm.eMethod                 = eMethod;
            clm.strMachineName          = strMachineName;
            clm.result                  = result;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BACKUP_END;
            msg.arg1 = nSerialNumber;
            // arg2 carries the BACKUP_RESTORE_RESULT integer, not a 0 or 1 flag, so receivers
            // compare it against the enum's values.
            msg.arg2 = eResult.toInteger();
            msg.obj  = clm;
            SendMessage( nExterdMask, msg );
        }

        /**
         * The 64-bit speed is split across two ints. This method and the other speed callbacks are
         * not synchronized, unlike most others here.
         */
        @Override
        public void OnBackupUploadSpeed(int nExterdMask, int nSerialNumber, long lSpeed) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BACKUP_UPLOAD_SPEED;
            // Example: lSpeed = 5,000,000,000 gives arg1 = 1 and arg2 = 705,032,704. A receiver
            // rebuilding the value must mask arg2 with 0xFFFFFFFFL before ORing it with arg1
            // shifted left by 32.
            msg.arg1 = (int)(lSpeed>>>32);
            msg.arg2 = (int)(lSpeed&0xFFFFFFFF);
            SendMessage( nExterdMask, msg );
        }

        /**
         * Progress replies leave arg1 at its default of 0, so they carry no serial number and are
         * routed by mask alone.
         */
        @Override
        public synchronized void OnBackupProgress(int nExterdMask, int nSerialNumber, ProgressParam pp)
        {
            CLMBackup.Core2ExProgress clm = new CLMBackup.Core2ExProgress();
            clm.pp = pp;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BACKUP_PROGRESS;
            msg.obj  = clm;
            SendMessage( nExterdMask, msg );
        }

        /**
         * arg2 = 1 means enable. The event carries no payload.
         */
        @Override
        public void OnBackupSuspendResumeWhenWifiChange(int nExterdMask, int nSerialNumber, boolean bEnable)
        {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BACKUP_SUSPEND_RESUME_WHEN_WIFI_CHANGE;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bEnable ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        /**
         * arg2 = 1 means suspended and 0 means resumed.
         */
        @Override
        public void OnBackupSuspendResume( int nExterdMask, int nSerialNumber, boolean bSuspend ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BACKUP_SUSPEND_RESUME;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuspend ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnRestoreStart(int nExterdMask, int nSerialNumber)
        {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_RESTORE_START;
            msg.arg1 = nSerialNumber;
            SendMessage( nExterdMask, msg );
        }

        /**
         * Restore task lists are passed by reference, so the receiver sees the same list object
         * the restore code built.
         */
        @Override
        public synchronized void OnRestoreNotifyTaskInfo(int nExterdMask, int nSerialNumber, ArrayListEx<RestoreFileInfo> listTask)
        {
            CLMRestore.Core2ExNotify clm = new CLMRestore.Core2ExNotify();
            clm.listTask = listTask;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_RESTORE_NOTIFY;
            msg.arg1 = nSerialNumber;
            msg.obj = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnRestoreEnd(int nExterdMask, int nSerialNumber, Common.BACKUP_RESTORE_RESULT eResult, DataSetResult result)
        {
            CLMRestore.Core2ExEnd clm = new CLMRestore.Core2ExEnd();
            clm.result = result;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_RESTORE_END;
            msg.arg1 = nSerialNumber;
            // Like backup end, arg2 holds the result enum's integer, not a 0 or 1 flag.
            msg.arg2 = eResult.toInteger();
            msg.obj = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnRestoreDownloadSpeed(int nExterdMask, int nSerialNumber, long lSpeed) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_RESTORE_DOWNLOAD_SPEED;
            // Split the same way as the backup upload speed.
            msg.arg1 = (int)(lSpeed>>>32);
            msg.arg2 = (int)(lSpeed&0xFFFFFFFF);
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnRestoreProgress(int nExterdMask, int nSerialNumber, ProgressParam pp) {
            CLMRestore.Core2ExProgress clm = new CLMRestore.Core2ExProgress();
            clm.pp = pp;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_RESTORE_PROGRESS;
            msg.obj  = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnRestoreSuspendResumeWhenWifiChange(int nExterdMask, int nSerialNumber, boolean bEnable) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_RESTORE_SUSPEND_RESUME_WHEN_WIFI_CHANGE;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bEnable ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnRestoreSuspendResume( int nExterdMask, int nSerialNumber, boolean bSuspend ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_RESTORE_SUSPEND_RESUME;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuspend ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnDeviceCopyServerShakeHandEnd( int nExterdMask, int nSerialNumber, boolean bSuccess ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_DEVICE_COPY_SERVER_SHAKE_HAND_END;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnDeviceCopyServerError( int nExterdMask, int nSerialNumber, int nASServiceErrorCode ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_DEVICE_COPY_SERVER_ERROR;
            msg.arg1 = nSerialNumber;
            // arg2 carries the raw AS service error code, not a flag.
            msg.arg2 = nASServiceErrorCode;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnDeviceCopyServerProgress( int nExterdMask, int nSerialNumber, ProgressParam pp ) {
            CLMDeviceCopy.Core2ExServerProgress clm = new CLMDeviceCopy.Core2ExServerProgress();
            clm.pp = pp;

            Message msg = Message.obtain();
            // Server progress is reported with the PREPARE_PROGRESS ID and, unlike the client
            // progress reply, it does carry the serial number.
            msg.what = MessageID.CORE2EX_DEVICE_COPY_SERVER_PREPARE_PROGRESS;
            msg.arg1 = nSerialNumber;
            msg.obj  = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnDeviceCopyServerEnd( int nExterdMask, int nSerialNumber, Common.DEVICE_COPY_END_REASON eReason ) {
            CLMDeviceCopy.Core2ExServerEnd clm = new CLMDeviceCopy.Core2ExServerEnd();
            clm.eReason = eReason;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_DEVICE_COPY_SERVER_END;
            msg.arg1 = nSerialNumber;
            msg.obj  = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnDeviceCopyClientShakeHandEnd( int nExterdMask, int nSerialNumber, boolean bSuccess ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_DEVICE_COPY_CLIENT_SHAKE_HAND_END;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnDeviceCopyClientNotifyTaskInfo( int nExterdMask, int nSerialNumber, ArrayListEx<RestoreFileInfo> listTask ) {
            CLMDeviceCopy.Core2ExClientNotify clm = new CLMDeviceCopy.Core2ExClientNotify();
            clm.listTask = listTask;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_DEVICE_COPY_CLIENT_NOTIFY;
            msg.arg1 = nSerialNumber;
            msg.obj = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnDeviceCopyClientEnd( int nExterdMask, int nSerialNumber, Common.DEVICE_COPY_END_REASON eReason, DataSetResult result ) {
            // The client end reply carries both the end reason and the restore result. No arg2 is
            // set.
            CLMDeviceCopy.Core2ExClientEnd clm = new CLMDeviceCopy.Core2ExClientEnd();
            clm.eReason = eReason;
            clm.result = result;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_DEVICE_COPY_CLIENT_END;
            msg.arg1 = nSerialNumber;
            msg.obj = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnDeviceCopyClientDownloadSpeed( int nExterdMask, int nSerialNumber, long lSpeed ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_DEVICE_COPY_CLIENT_DOWNLOAD_SPEED;
            // Uses the same high and low word split as the other speed callbacks.
            msg.arg1 = (int)(lSpeed >>> 32);
            msg.arg2 = (int)(lSpeed & 0xFFFFFFFF);
            SendMessage( nExterdMask, msg );
        }

        /**
         * Client progress, like backup and restore progress, leaves arg1 at 0.
         */
        @Override
        public void OnDeviceCopyClientProgress(int nExterdMask, int nSerialNumber, ProgressParam pp) {
            CLMDeviceCopy.Core2ExClientProgress clm = new CLMDeviceCopy.Core2ExClientProgress();
            clm.pp = pp;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_DEVICE_COPY_CLIENT_PROGRESS;
            msg.obj  = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnEnumSnapshot( int nExterdMask, int nSerialNumber, ArrayListEx<BackupSimpleInfo> listInfo, boolean bSuccess)
        {
            CLMEnumSnapshot.Core2Ex clm = new CLMEnumSnapshot.Core2Ex();
            clm.listInfo = listInfo;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_ENUM_SNAPSHOT;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            msg.obj  = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnEnumSnapshotDetail( int nExterdMask, int nSerialNumber, int nSnapshotIndex, BackupSnapshotInfo info, boolean bSuccess )
        {
            CLMEnumSnapshotDetail.Core2Ex clm = new CLMEnumSnapshotDetail.Core2Ex();
            // The snapshot index is echoed back. The dispatcher's failure replies use -1 here.
            clm.nSnapshotIndex  = nSnapshotIndex;
            clm.info            = info;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_ENUM_SNAPSHOT_DETAIL;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            msg.obj  = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnRegisterSMSApp( int nExterdMask, int nSerialNumber ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_REGISTER_SMS_APP;
            msg.arg1 = nSerialNumber;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnUnregisterSMSApp( int nExterdMask, int nSerialNumber ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_UNREGISTER_SMS_APP;
            msg.arg1 = nSerialNumber;
            SendMessage( nExterdMask, msg );
        }

        /**
         * obj is the AtomicInteger itself, and the Message.obtain(msg) copies share the reference.
         * A receiver writing into it updates the caller's object.
         */
        @Override
        public void OnInstallApp( int nExterdMask, int nSerialNumber, AtomicInteger anDataSetResult ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_INSTALL_APP;
            msg.arg1 = nSerialNumber;
            msg.obj = anDataSetResult;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnBackupDetailInfoSingle(int nExterdMask, int nSerialNumber, CLMGetBackupDetailInfo.Core2ExSingle clm) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_GET_SINGLE_BACKUP_DETAIL_INFO;
            msg.arg1 = nSerialNumber;
            msg.obj  = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnBackupDetailInfoCombine( int nExterdMask, int nSerialNumber, CLMGetBackupDetailInfo.Core2ExCombin clm ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_GET_COMBINE_BACKUP_DETAIL_INFO;
            msg.arg1 = nSerialNumber;
            msg.obj  = clm;
            SendMessage( nExterdMask, msg );
        }

        /**
         * The loader object, or null on failure, travels in obj. There is no success flag.
         */
        @Override
        public void OnCreateImageLoaderForSnapshot( int nExterdMask, int nSerialNumber, ImageLoaderForSnapshot loader )
        {
            CLMBrowserImage.Core2ExCreateLoader clm = new CLMBrowserImage.Core2ExCreateLoader();
            clm.loader = loader;

            Message msg     = Message.obtain();
            msg.what        = MessageID.CORE2EX_BROWSER_IMAGE_CREATE_LOADER_FOR_SNAPSHOT;
            msg.arg1        = nSerialNumber;
            msg.obj         = clm;
            SendMessage( nExterdMask, msg );
        }

        /**
         * Release replies only report the outcome in arg2.
         */
        @Override
        public void OnReleaseImageLoaderForSnapshot( int nExterdMask, int nSerialNumber, boolean bSuccess ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BROWSER_IMAGE_RELEASE_LOADER_FOR_SNAPSHOT;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnCreateVideoLoaderForSnapshot( int nExterdMask, int nSerialNumber, VideoLoaderForSnapshot loader )
        {
            CLMBrowserVideo.Core2ExCreateLoader clm = new CLMBrowserVideo.Core2ExCreateLoader();
            clm.loader = loader;

            Message msg     = Message.obtain();
            msg.what        = MessageID.CORE2EX_BROWSER_VIDEO_CREATE_LOADER_FOR_SNAPSHOT;
            msg.arg1        = nSerialNumber;
            msg.obj         = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnReleaseVideoLoaderForSnapshot( int nExterdMask, int nSerialNumber, boolean bSuccess ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BROWSER_VIDEO_RELEASE_LOADER_FOR_SNAPSHOT;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnCreateMusicLoaderForSnapshot( int nExterdMask, int nSerialNumber, MusicLoaderForSnapshot loader )
        {
            CLMBrowserMusic.Core2ExCreateLoader clm = new CLMBrowserMusic.Core2ExCreateLoader();
            clm.loader = loader;

            Message msg     = Message.obtain();
            msg.what        = MessageID.CORE2EX_BROWSER_MUSIC_CREATE_LOADER_FOR_SNAPSHOT;
            msg.arg1        = nSerialNumber;
            msg.obj         = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnReleaseMusicLoaderForSnapshot( int nExterdMask, int nSerialNumber, boolean bSuccess ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BROWSER_MUSIC_RELEASE_LOADER_FOR_SNAPSHOT;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnCreateAppLoaderForSnapshot(int nExterdMask, int nSerialNumber, AppLoaderForSnapshot loader )
        {
            CLMBrowserApp.Core2ExCreateLoader clm = new CLMBrowserApp.Core2ExCreateLoader();
            clm.loader = loader;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BROWSER_APP_CREATE_LOADER_FOR_SNAPSHOT;
            msg.arg1 = nSerialNumber;
            msg.obj = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnReleaseAppLoaderForSnapshot( int nExterdMask, int nSerialNumber, boolean bSuccess ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BROWSER_APP_RELEASE_LOADER_FOR_SNAPSHOT;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        /**
         * The unpacked-file loader replies reuse the snapshot payload classes with a different
         * what.
         */
        @Override
        public void OnCreateImageLoaderForUnpackedFile( int nExterdMask, int nSerialNumber, ImageLoaderForUnpackedFile loader )
        {
            CLMBrowserImage.Core2ExCreateLoader clm = new CLMBrowserImage.Core2ExCreateLoader();
            clm.loader = loader;

            Message msg     = Message.obtain();
            msg.what        = MessageID.CORE2EX_BROWSER_IMAGE_CREATE_LOADER_FOR_UNPACKED_FILE;
            msg.arg1        = nSerialNumber;
            msg.obj         = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnReleaseImageLoaderForUnpackedFile( int nExterdMask, int nSerialNumber, boolean bSuccess ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BROWSER_IMAGE_RELEASE_LOADER_FOR_UNPACKED_FILE;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnCreateVideoLoaderForUnpackedFile( int nExterdMask, int nSerialNumber, VideoLoaderForUnpackedFile loader )
        {
            CLMBrowserVideo.Core2ExCreateLoader clm = new CLMBrowserVideo.Core2ExCreateLoader();
            clm.loader = loader;

            Message msg     = Message.obtain();
            msg.what        = MessageID.CORE2EX_BROWSER_VIDEO_CREATE_LOADER_FOR_UNPACKED_FILE;
            msg.arg1        = nSerialNumber;
            msg.obj         = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnReleaseVideoLoaderForUnpackedFile( int nExterdMask, int nSerialNumber, boolean bSuccess ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BROWSER_VIDEO_RELEASE_LOADER_FOR_UNPACKED_FILE;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnCreateMusicLoaderForUnpackedFile( int nExterdMask, int nSerialNumber, MusicLoaderForUnpackedFile loader )
        {
            CLMBrowserMusic.Core2ExCreateLoader clm = new CLMBrowserMusic.Core2ExCreateLoader();
            clm.loader = loader;

            Message msg     = Message.obtain();
            msg.what        = MessageID.CORE2EX_BROWSER_MUSIC_CREATE_LOADER_FOR_UNPACKED_FILE;
            msg.arg1        = nSerialNumber;
            msg.obj         = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnReleaseMusicLoaderForUnpackedFile( int nExterdMask, int nSerialNumber, boolean bSuccess ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BROWSER_MUSIC_RELEASE_LOADER_FOR_UNPACKED_FILE;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnCreateAppLoaderForUnpackedFile(int nExterdMask, int nSerialNumber, AppLoaderForUnpackedFile loader )
        {
            CLMBrowserApp.Core2ExCreateLoader clm = new CLMBrowserApp.Core2ExCreateLoader();
            clm.loader = loader;

            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BROWSER_APP_CREATE_LOADER_FOR_UNPACKED_FILE;
            msg.arg1 = nSerialNumber;
            msg.obj = clm;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnReleaseAppLoaderForUnpackedFile( int nExterdMask, int nSerialNumber, boolean bSuccess ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_BROWSER_APP_RELEASE_LOADER_FOR_UNPACKED_FILE;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public synchronized void OnNotify( Common.NOTIFY_TYPE eType, String strContent ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_NOTIFY;
            msg.arg1 = eType.toInteger();
            msg.obj  = strContent;
            // Notifications go only to the MASK[4] listener, whatever mask the request carried.
            SendMessage( Common.BAK_EXTERD.MASK[4], msg );
        }

        /**
         * The three debug replies below are not interface overrides. The dispatcher reaches them
         * through the concrete m_LogicCB type.
         */
        public synchronized void OnPFSDump( int nExterdMask, int nSerialNumber, boolean bSuccess ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_DEBUG_PFS_DUMP;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage(nExterdMask, msg);
        }

        public synchronized void OnPFSDownload( int nExterdMask, int nSerialNumber, boolean bSuccess ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_DEBUG_PFS_DOWNLOAD;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            SendMessage(nExterdMask, msg);
        }

        public synchronized void OnPFSEnumFile( int nExterdMask, int nSerialNumber, String strPathList, boolean bSuccess ) {
            Message msg = Message.obtain();
            msg.what = MessageID.CORE2EX_DEBUG_PFS_ENUM_FILE;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bSuccess ? 1 : 0;
            // The enumeration text travels in obj, with one file name per line.
            msg.obj  = strPathList;
            SendMessage(nExterdMask, msg);
        }

        // 向掩码中包含的每个已注册监听者发送一份消息副本
        private void SendMessage( int nExterdMask,  Message msg )
        {
            synchronized( m_arrExterdListener )
            {
                // Example: a mask of MASK[2] | MASK[5] sends copies to slots 2 and 5 only, and
                // empty slots are skipped. Slot 0 is outside the loop.
                for( int i = 1; i < 10; i++ ) {
                    if ((nExterdMask & Common.BAK_EXTERD.MASK[i]) == 0 || m_arrExterdListener[i] == null) continue;
                    // Each listener gets its own copy from Message.obtain(msg), since one Message
                    // instance cannot be queued on more than one Handler.
                    m_arrExterdListener[i].sendMessage( Message.obtain(msg) );
                }
            }
        }
    }

    /**
     * Enumeration callback that mirrors every remote file under strLocalPath. All three fields
     * must be set before enumFile is called.
     */
    private class PFSEnumFileCBForDownload implements PFSEnumCallBack
    {
        public String           strLocalPath;
        public byte[]           arrBuffer;
        public BakRC4Crypter    crypter;

        @Override
        public boolean onEnum( PFS pfs, PFSSession session, String strRemotePathFileName, PFSFileInfoInternal fii)
        {
            // Entries flagged as paths are not downloaded; the local folders are created from each
            // file's name instead.
            PFSFileInfo         fi = fii.fi;
            if( !fi.bIsPath ) {

                // A '?' in a remote name becomes '$' locally, for example "a?b" becomes "a$b",
                // because '?' can be illegal in local file names.
                String strLocalName = strRemotePathFileName.replace("?", "$");
                String strLocalPathFileName = strLocalPath + strLocalName;
                // Creates the parent folders and removes any existing file at the target so the
                // download starts from an empty file.
                Util.MakeSureExistPathAndNoExistFile( strLocalPathFileName );

                PFSFileDesc descFile = new PFSFileDesc();
                descFile.reset();
                descFile.strFileName = strRemotePathFileName;
                descFile.fr.bWrite = false;
                descFile.fr.bRead = true;
                boolean bBlockCrypte = false;
                // The same block-crypt rule as the single-file download, applied per file.
                for( int n=1; n<16; n++ )
                {
                    if(!Common.BAK_TYPE.BLOCK_CRYPTE[n]) continue;
                    if( strRemotePathFileName.contains(Common.BAK_TYPE.PATH_STRING[n]) )
                    {
                        bBlockCrypte = true;
                        break;
                    }
                }

                Helper.DownloadFileFromPFS( session, descFile, strLocalPathFileName, arrBuffer, crypter, null, null, bBlockCrypte );
            }

            // Returning true on every entry keeps the enumeration going even when one download
            // fails.
            return true;
        }
    }

    /**
     * Collects remote file names into sb, which must be set before enumFile. Entries flagged as
     * paths are left out.
     */
    private class PFSEnumFileCBForShow implements PFSEnumCallBack
    {
        public StringBuilder sb;

        @Override
        public boolean onEnum(PFS pfs, PFSSession session, String strRemotePathFileName, PFSFileInfoInternal fii)
        {
            PFSFileInfo         fi = fii.fi;
            if( !fi.bIsPath ) {
                sb.append( strRemotePathFileName );
                sb.append( "\n" );
            }

            return true;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Static Function
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean DestroyPFS( PFSDesc desc )
    {
        // Stays false unless both renaming and deletion succeed.
        boolean bResult = false;
        LogicControlCenter lcc = AppMain.GetApplication().getLCC();
        // When the control center refuses the PFS_DELETE work slot, the method returns at once,
        // without WorkPreStart or WorkEnd.
        if( !lcc.WorkRequest( Common.LOGIC_FUNCTION.PFS_DELETE, null ) ) return false;
        lcc.WorkPreStart( Common.LOGIC_FUNCTION.PFS_DELETE, desc.method );

        // 初始化AS
        AS      m_as   = new AS();
        ASDesc       descAS = new ASDesc();
        descAS.reset();
        // The caller's user object and threading flag are carried into the AS instance and the
        // session, so they address the same account as the PFS.
        descAS.userobj      = desc.userobj;
        descAS.bMultiThread = desc.bMultiThread;

        if( m_as.initialize( descAS ) )
        {
            ASSessionDesc descASSession = new ASSessionDesc();
            descASSession.reset();
            descASSession.userobj       = desc.userobj;
            descASSession.strRootPath   = desc.strRootPath;
            // Strict mode is turned off for this session.
            descASSession.bStrictMode   = false;
            descASSession.strCachePath  = desc.strCachePath;

            switch( desc.method )
            {
            case LOCAL : descASSession.method = ASSessionDesc.METHOD.LOCAL; break;
            case SERVER: descASSession.method = ASSessionDesc.METHOD.SERVER; break;
            case PC    : descASSession.method = ASSessionDesc.METHOD.PC;     break;
            case CLOUD : descASSession.method = ASSessionDesc.METHOD.CLOUD;  break;
            default:
                break;
            }

            descASSession.selfaddr              = new ANAddress();
            descASSession.selfaddr.m_ip         = desc.selfaddr.ip;
            descASSession.selfaddr.m_port       = desc.selfaddr.port;
            descASSession.serveraddr            = new ANAddress();
            descASSession.serveraddr.m_ip       = desc.serveraddr.ip;
            descASSession.serveraddr.m_port     = desc.serveraddr.port;

            // Declared final so the anonymous enumeration callbacks can call it.
            final ASSession m_assession = m_as.createSession( descASSession );
            if( m_assession != null )
            {
                if( m_assession.begin() )
                {
                    // The current time becomes a suffix that tags every renamed entry. Rollback
                    // recovers the same suffix from the marker name.
                    Time time = new Time();
                    time.fillBySystemTime();

                    // 创建删除标记
                    final ASFileDesc    fileDesc = new ASFileDesc();
                    final String        strTime  = Util.TimeToString(time);
                    // Example: if TimeToString yields S, the marker is "S-PD".
                    // DestroyPFSCheckAndRollback finds markers by that "-PD" ending.
                    fileDesc.strFileName = strTime + "-PD";
                    fileDesc.fr.bWrite   = true;
                    // Opening for write creates the marker. If it cannot be created, nothing is
                    // renamed and the result stays false.
                    ASFile file = m_assession.open( fileDesc );
                    if( file != null )
                    {
                        m_assession.close( file );
                        // A final AtomicBoolean lets the anonymous callbacks report failure to
                        // this method, since captured locals cannot be reassigned.
                        final AtomicBoolean abException = new AtomicBoolean(false);

                        // 预期有异常发生的过程，都需要以return false作为结束方式
                        // 避免枚举陷阱
                        m_assession.enumFile("", false, new ASEnumCallBack() {
                            @Override
                            public boolean onEnum(ASSession session, String strName, boolean bIsPath) {
                                boolean bSuccess;
                                // The entry named accright.ar is never renamed or deleted.
                                if (strName.equals("accright.ar")) return true;
                                // The marker itself is skipped so it survives the rename pass.
                                if( strName.compareTo(fileDesc.strFileName) == 0 ) return true;

                                AtomicBoolean abExist = new AtomicBoolean();
                                // Folders are renamed with the suffix before the trailing flag:
                                // folder "Backup" becomes "BackupS/" and file "a.dat" becomes
                                // "a.datS".
                                if( bIsPath )
                                {
                                    // An entry is skipped only when the existence query succeeds
                                    // and reports it absent. A failed query falls through to the
                                    // move.
                                    if( m_assession.existPath( strName+Common.FOLDER_FLAG, abExist ) )  // 路径不存在就不移动
                                    {
                                        if( !abExist.get() ) return true;
                                    }
                                    bSuccess = m_assession.movePath( strName+Common.FOLDER_FLAG, strName+strTime+Common.FOLDER_FLAG, false );
                                }
                                else
                                {
                                    if( m_assession.existFile( strName, abExist ) )      // 文件不存在就不移动
                                    {
                                        if( !abExist.get() ) return true;
                                    }
                                    bSuccess = m_assession.moveFile( strName, strName+strTime, false );
                                }

                                // The first failed move stops the enumeration. Entries renamed
                                // before it keep their suffix, and the marker remains for the
                                // rollback.
                                if( !bSuccess )
                                {
                                    abException.set( true );

                                    // 同步终止枚举
                                    return false;
                                }

                                return true;
                            }
                        });

                        // The marker is removed only after every rename succeeded, and only then
                        // does deletion start. With the marker gone, DestroyPFSCheckAndRollback
                        // treats the store as deleted.
                        if( !abException.get() && m_assession.removeFile( fileDesc.strFileName, false ) )
                        {
                            abException.set( false );
                            // The second pass deletes every top-level entry except accright.ar,
                            // which now means the time-suffixed ones.
                            m_assession.enumFile( "", false, new ASEnumCallBack() {

                                @Override
                                public boolean onEnum(ASSession session, String strName, boolean bIsPath) {
                                    boolean bSuccess;
                                    if (strName.equals("accright.ar")) return true;
                                    if( strName.compareTo(fileDesc.strFileName) == 0 ) return true;

                                    AtomicBoolean abExist = new AtomicBoolean();
                                    if( bIsPath )
                                    {
                                        if( m_assession.existPath( strName+Common.FOLDER_FLAG, abExist ) )    // 路径本来就是不存在的，直接返回true
                                        {
                                            if( !abExist.get() ) return true;
                                        }

                                        // Folders are removed recursively through the removePath
                                        // flag.
                                        bSuccess = m_assession.removePath( strName+Common.FOLDER_FLAG, true, false );
                                    }
                                    else
                                    {
                                        if( m_assession.existFile( strName, abExist ) )      // 文件不存在就不删除
                                        {
                                            if( !abExist.get() ) return true;
                                        }

                                        bSuccess = m_assession.removeFile( strName, false );
                                    }

                                    // A failed removal stops this pass, result stays false, and
                                    // the session is ended without committing.
                                    if( !bSuccess )
                                    {
                                        abException.set( true );

                                        // 同步终止枚举
                                        return false;
                                    }

                                    return true;
                                }
                            });

                            if( !abException.get() )
                            {
                                // 删除本地Private目录下属于该用户的-BDI文件
                                File[] arrChilds = new File(Common.FILE_ROOT + "Private/").listFiles();
                                // A missing or unreadable Private folder is not an error; the
                                // local cleanup is simply skipped.
                                if( arrChilds != null )
                                {
                                    String strUserName;
                                    // For CLOUD the current account name from the control center
                                    // selects local files. Other methods use a fixed guest name.
                                    if(desc.method == PFSDesc.METHOD.CLOUD) {
                                        strUserName = AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount();
                                    } else {
                                        strUserName = "Guest@202.com";
                                    }

                                    for( File child : arrChilds ) {
                                        if( child == null ) continue;
                                        String strName = child.getName();
                                        // A local file is deleted only when its name contains both
                                        // "-BDI" and the user name. A null account name deletes
                                        // nothing.
                                        if( strName.contains( "-BDI" )
                                                && strUserName != null
                                                && strName.contains( strUserName ) ) {
                                            child.delete();
                                        }
                                    }
                                }

                                // Success does not depend on the local deletions, whose results
                                // are not checked.
                                bResult = true;
                            }
                        }
                    }

                    // The session commits only when the whole deletion succeeded.
                    m_assession.end( bResult );
                }
                m_as.releaseSession(m_assession);
            }
            m_as.release();
        }

        // Releases the work slot taken at the start on every path past the WorkRequest check.
        lcc.WorkEnd( Common.LOGIC_FUNCTION.PFS_DELETE, null );

        return bResult;
    }

    /**
     * Repairs a store left half-deleted by DestroyPFS. It finds the "-PD" marker, strips the
     * marker's time suffix from every entry that carries it, then removes the marker. Unlike
     * DestroyPFS, it does not take a work slot from the control center.
     */
    public static boolean DestroyPFSCheckAndRollback( PFSDesc desc )
    {
        // Becomes true either when no marker exists or when every suffixed entry was restored and
        // the marker removed.
        boolean bResult = false;
        AS m_as   = new AS();
        ASDesc       descAS = new ASDesc();
        descAS.reset();
        descAS.userobj      = desc.userobj;
        descAS.bMultiThread = desc.bMultiThread;

        if( m_as.initialize( descAS ) )
        {
            ASSessionDesc descASSession = new ASSessionDesc();
            descASSession.reset();
            descASSession.userobj       = desc.userobj;
            descASSession.strRootPath   = desc.strRootPath;
            descASSession.bStrictMode   = false;
            descASSession.strCachePath  = desc.strCachePath;

            switch( desc.method )
            {
            case LOCAL : descASSession.method = ASSessionDesc.METHOD.LOCAL; break;
            case SERVER: descASSession.method = ASSessionDesc.METHOD.SERVER; break;
            case PC    : descASSession.method = ASSessionDesc.METHOD.PC;     break;
            case CLOUD : descASSession.method = ASSessionDesc.METHOD.CLOUD;  break;
            default:
                break;
            }

            descASSession.selfaddr              = new ANAddress();
            descASSession.selfaddr.m_ip         = desc.selfaddr.ip;
            descASSession.selfaddr.m_port       = desc.selfaddr.port;
            descASSession.serveraddr            = new ANAddress();
            descASSession.serveraddr.m_ip       = desc.serveraddr.ip;
            descASSession.serveraddr.m_port     = desc.serveraddr.port;

            final ASSession m_assession = m_as.createSession( descASSession );
            if( m_assession != null )
            {
                if( m_assession.begin() )
                {
                    // 枚举寻找删除标记
                    class Result
                    {
                        /**
                         * Fields of a local class let the anonymous callback hand back values,
                         * since captured locals must stay unchanged.
                         */
                        public boolean  bExist          = false;
                        public String   strTagFileName  = "";
                    };
                    final Result result = new Result();
                    m_assession.enumFile( "", false, new ASEnumCallBack() {
                        @Override
                        public boolean onEnum(ASSession session, String strName, boolean bIsPath) {
                            // The first "-PD" entry found is used and the enumeration stops there,
                            // so only one interrupted deletion is repaired per call.
                            if( strName.endsWith( "-PD" ) )
                            {
                                result.bExist           = true;
                                result.strTagFileName   = strName;
                                return false;
                            }

                            return true;
                        }
                    });

                    // 如果不存在删除标记，这里认为删除操作是成功
                    if( !result.bExist )
                    {
                        // Without a marker, either no deletion was started or it got past its
                        // rename phase, so nothing is restored.
                        bResult = true;
                    }
                    else
                    {
                        final AtomicBoolean abException = new AtomicBoolean(false);
                        // Example: marker "S-PD" gives strTime "S". Every entry ending with S is
                        // then a rename candidate.
                        final String strTime = result.strTagFileName.substring(0, result.strTagFileName.length() - "-PD".length());

                        // 恢复中间结果
                        // 预期有异常发生的过程，都需要以return false作为结束方式
                        // 避免枚举陷阱
                        m_assession.enumFile( "", false, new ASEnumCallBack() {

                            @Override
                            public boolean onEnum(ASSession session, String strName, boolean bIsPath) {
                                boolean bSuccess = false;
                                if (strName.equals("accright.ar")) return true;
                                if( strName.compareTo(result.strTagFileName) == 0 ) return true;
                                // Entries without the suffix are left alone. A name that happens
                                // to end with the same characters would also be treated as
                                // renamed.
                                if( !strName.endsWith( strTime ) ) return true; // 只对有时间戳后缀的文件进行处理

                                AtomicBoolean abExist  = new AtomicBoolean();
                                // Example: "BackupS" with strTime "S" gives "Backup" as the
                                // restore target.
                                String strDstName = strName.substring(0, strName.length() - strTime.length());
                                if( bIsPath )
                                {
                                    abExist.set( false );

                                    // A failed existence query still leads to the move. Only a
                                    // successful query that reports the entry absent skips it.
                                    if( m_assession.existPath( strName+Common.FOLDER_FLAG, abExist ) )       // 路径本来就不存在，直接返回true
                                    {
                                        if( !abExist.get() ) return true;
                                    }
                                    abExist.set( false );

                                    // 目标路径不能和已有路径冲突
                                    if( m_assession.existPath( strDstName+Common.FOLDER_FLAG, abExist ) )
                                    {
                                        // An existing target blocks the restore. The entry is
                                        // kept, the failure is recorded, and returning false stops
                                        // the enumeration.
                                        if( abExist.get() )
                                        {
                                            Lg.e( "UserBakMgr::DestroyPFSCheckAndRollback(): Exist dst file name: " + strDstName );
                                            abException.set( true );

                                            return bSuccess;
                                        }
                                    }
                                    // The folder is moved back to its name without the suffix.
                                    bSuccess = m_assession.movePath( strName+Common.FOLDER_FLAG, strDstName+Common.FOLDER_FLAG, false );
                                }
                                else
                                {
                                    abExist.set( false );

                                    if( m_assession.existFile( strName, abExist ) )     // 如果文件本来就不存在，直接返回true
                                    {
                                        if( !abExist.get() ) return true;
                                    }
                                    abExist.set( false );

                                    // 文件不能和已有文件冲突
                                    if( m_assession.existFile( strDstName, abExist ) )
                                    {
                                        if( abExist.get() )
                                        {
                                            Lg.e( "UserBakMgr::DestroyPFSCheckAndRollback(): Exist dst file name: " + strDstName );
                                            abException.set( true );

                                            return bSuccess;
                                        }
                                    }
                                    // Files are moved back the same way, without the trailing
                                    // folder flag.
                                    bSuccess = m_assession.moveFile( strName, strDstName, false );
                                }

                                // The first failed move stops the enumeration and leaves the
                                // marker, so a later call can retry.
                                if( !bSuccess )
                                {
                                    abException.set( true );
                                    // 退出枚举
                                    return false;
                                }

                                return true;
                            }
                        });

                        // The marker is removed only after a clean restore, which tells later
                        // calls the store is consistent again.
                        if( !abException.get() && m_assession.removeFile( result.strTagFileName, false ) )
                        {
                            bResult = true;
                        }
                    }

                    // The session is committed here even when the restore failed, so entries
                    // already moved back stay moved.
                    m_assession.end( true );
                }
                m_as.releaseSession(m_assession);
            }
            m_as.release();
        }

        // False means the AS setup failed, a restore step failed, or the marker could not be
        // removed.
        return bResult;
    }

}
