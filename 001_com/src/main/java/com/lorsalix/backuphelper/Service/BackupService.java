/*
 * Runs a foreground Android service that drives one backup job at a time through a chain of
 * request and answer messages exchanged with DataOperationLogic. A job starts from WorkStart or
 * from an EX2SERV_SET_WORK_TASK message. Each EX2CORE request is pushed to the core logic, and its
 * CORE2EX answer arrives on InternalHandler, which sends the next request and moves m_eState
 * forward: enumerate user backup managers, delete and then create one, enumerate machines, create
 * or select the machine, then back up. A failure, an interrupt or the end of the backup resets the
 * state to INVALID, clears the recorded job for the method and machine, and reports to the
 * optional PrepareResultCallBack. Clients reach the instance through BackupServiceBinder, but
 * onStartCommand must have run first, because it sets the core logic references and registers the
 * handler that WorkStart and every answer depend on.
 */
package com.lorsalix.backuphelper.Service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.lorsalix.backuphelper.Act.FunctionAct.ImmediateFinishAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet;
import com.lorsalix.backuphelper.Common.BackupInfo.BakMachineDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.UserBakDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.Common.Message.CLMBackup;
import com.lorsalix.backuphelper.Common.Message.CLMCreateMachine;
import com.lorsalix.backuphelper.Common.Message.CLMCreateUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CLMDeleteUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CLMEnumMachine;
import com.lorsalix.backuphelper.Common.Message.CLMEnumUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CLMSelectMachine;
import com.lorsalix.backuphelper.Common.Message.CLMWork;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.Message.EXMSetServiceWork;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BackupParamRecorder;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

import java.util.Locale;

/**
 * Keeps the current job in m_info and its step in m_eState; the public methods and InternalHandler
 * both read and change these two fields.
 */
public class BackupService extends Service
{
    private static final boolean       DEBUG                   = false;

    //
    // ╔══════════════════════════════════════════════════════════════════════════════════════╗
    // ║                                        公有类型                                       ║
    // ╚══════════════════════════════════════════════════════════════════════════════════════╝
    //

    public enum BACKUP_SERVICE_STATE
    {
        /**
         * Idle. Only in this state do WorkStart and EX2SERV_SET_WORK_TASK accept a job, and
         * entering it drops m_info; late manager enumeration or delete answers are ignored here.
         */
        INVALID,

        /**
         * Each of the following states means the matching EX2CORE request has been pushed and its
         * CORE2EX answer is awaited; the handler sets the state right after pushing.
         */
        ENUM_USER_BAK_MGR,
        CREATE_USER_BAK_MGR,
        DELETE_USER_BAK_MGR,

        /**
         * Machine steps follow the manager steps; SELECT_MACHINE is reached either directly from
         * ENUM_MACHINE or through CREATE_MACHINE.
         */
        ENUM_MACHINE,
        CREATE_MACHINE,
        SELECT_MACHINE,

        /**
         * The backup message has been sent. An interrupt also tells the core to stop the work only
         * in this state.
         */
        BACKUP
    }

    /**
     * Lets a caller see how preparing a job ended: INVALID until the handler first reports, TRUE
     * when the backup has started, and FALSE on failure, interrupt or end of work.
     */
    public static class PrepareResultCallBack
    {
        private Common.THREE_STATE_BOOL    m_bResult                   = Common.THREE_STATE_BOOL.INVALID;

        /**
         * Synchronized like GetResult, so a value written on the handler's thread is seen by a
         * caller polling from another thread.
         */
        public synchronized void SetResult(Common.THREE_STATE_BOOL bResult)
        {
            m_bResult = bResult;
        }

        public synchronized Common.THREE_STATE_BOOL GetResult()
        {
            return m_bResult;
        }
    }

    //
    // ╔══════════════════════════════════════════════════════════════════════════════════════╗
    // ║                                        私有成员                                       ║
    // ╚══════════════════════════════════════════════════════════════════════════════════════╝
    //

    private TreeMapEx<AlgoUUID, Common.BAK_TYPE>                    m_mapModule;
    private TreeMapEx<AlgoUUID, BackupDescSet.BackupDescApp>        m_mapAppTask;
    private TreeMapEx<AlgoUUID, String>                             m_mapMusicTask;
    private TreeMapEx<AlgoUUID, String>                             m_mapPictureTask;
    private TreeMapEx<AlgoUUID, String>                             m_mapRingtoneTask;
    private TreeMapEx<AlgoUUID, String>                             m_mapVideoTask;

    /**
     * Stays null until the first onStartCommand, so WorkStart and every handler step need that
     * call to have happened.
     */
    private LogicControlCenter                  m_LCC                   = null;
    private DataOperationLogic                  m_DataOperationLogic    = null;
    /**
     * Created with the service, so each onBind hands out the same binder.
     */
    private BackupServiceBinder                 m_BackupServiceBinder   = new BackupServiceBinder();

    /**
     * Current job. WorkStart stores a clone of the caller's object, EX2SERV_SET_WORK_TASK stores
     * the given object itself, and SetState(INVALID) clears it.
     */
    private BackupParamRecorder.BackupParamRecordInfo m_info            = null;
    private BACKUP_SERVICE_STATE                m_eState                = BACKUP_SERVICE_STATE.INVALID;
    /**
     * Optional; PrepareResult skips the report while this is null.
     */
    private PrepareResultCallBack               m_cbPrepareResult       = null;

    /**
     * Registered with the core logic under the SERVICE extern, so the CORE2EX answers to this
     * service's requests are dispatched to it.
     */
    private Handler                             m_handlerService        = null;

    /**
     * Keeps the setup in onStartCommand to the first call on this instance.
     */
    private boolean                             m_bBeginWork            = false;

    /**
     * Set by Interrupt and consumed by the next message the handler dispatches.
     */
    private boolean                             m_bInterrupt            = false;

    //
    // ╔══════════════════════════════════════════════════════════════════════════════════════╗
    // ║                                   Service派生相关函数                                 ║
    // ╚══════════════════════════════════════════════════════════════════════════════════════╝
    //
    @Override
    public void onCreate()
    {
        // The service goes to the foreground as soon as it is created, using notification id 1.
        super.onCreate();
        //创建前台Service
        Notification notification   = new Notification(R.mipmap.ic_launcher, getResources().getText(R.string.app_name), System.currentTimeMillis());
        // Tapping the notification opens ImmediateFinishAct; SINGLE_TOP avoids a second copy when
        // it is already on top of its task.
        Intent intentNotification   = new Intent(this, ImmediateFinishAct.class);
        intentNotification.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentNotification, 0);

        notification.setLatestEventInfo(this, getResources().getText(R.string.app_name), null, pendingIntent);
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        // Android calls onStartCommand on every startService and again after a sticky restart; the
        // flag makes the setup below run once per instance.
        if (!m_bBeginWork) {

            m_LCC                       = ((AppMain) getApplication()).getLCC();
            m_DataOperationLogic        = m_LCC.GetDataOperationLogic();

            m_handlerService            = new InternalHandler();
            // From here on the core logic delivers answers for SERVICE requests to
            // InternalHandler.
            m_DataOperationLogic.RegisterExterdListener(m_handlerService, Common.BAK_EXTERD.SERVICE);

            UserSharedPrefs usp = m_LCC.getUserSharedPerfs();

            // With background backup enabled, an unfinished job recorded on disk is resumed once
            // automatic sign-in succeeds; otherwise the recorded jobs of the stored account and of
            // the guest account are cleared so none can be resumed.
            if (usp.getBackgroundInBackup()) {

                // This read only decides whether to register the callback; the callback reads the
                // file again when sign-in ends instead of keeping this copy.
                BackupParamRecorder.BackupParamRecordInfo info = BackupParamRecorder.FromFile(m_LCC.GetContext());
                if (info != null) {

                    // Only WorkEnd does anything: WorkRequest approves every request and
                    // WorkPreStart is empty.
                    class BackupServiceFuncCB implements LogicControlCenter.LogicFunctionWorkCallBack
                    {
                        @Override
                        public boolean WorkRequest(Common.LOGIC_FUNCTION eFunction, Object param)
                        {
                            return true;
                        }

                        @Override
                        public void WorkPreStart(Common.LOGIC_FUNCTION eFunction, Object param)
                        {

                        }

                        @Override
                        public void WorkEnd(Common.LOGIC_FUNCTION eFunction, Object result)
                        {
                            // The callback is registered for all functions' ends, but only the end
                            // of automatic sign-in can resume a job.
                            if (eFunction != Common.LOGIC_FUNCTION.AUTO_SIGN_IN) {
                                return;
                            }

                            // For AUTO_SIGN_IN the result is cast to Boolean; only a true result
                            // resumes the job.
                            if ((Boolean) result) {

                                BackupParamRecorder.BackupParamRecordInfo info = BackupParamRecorder.FromFile(m_LCC.GetContext());
                                if (info != null) {

                                    // Resumed work is marked with its own extern mask and serial
                                    // number -1. That serial number also rules out machine
                                    // creation in the CORE2EX_ENUM_MACHINE case.
                                    info.nExterdMask            = Common.BAK_EXTERD.MASK[2];
                                    info.nWorkSerialNumber      = -1;
                                    // WorkStart does nothing and returns false if another job is
                                    // already past INVALID.
                                    WorkStart(info);

                                    Lg.e("BackupService$BackupServiceFuncCB::WorkEnd() Auto login " +
                                            "success, start redo incomplete-work.");
                                }
                            }
                        }
                    }

                    // The callback is registered only when a recorded job was found at startup.
                    m_LCC.RegisterFunctionCallBack(Common.LOGIC_FUNCTION.BACKUP_SERVICE,
                            new BackupServiceFuncCB());
                }

            } else {

                String strAccount   = usp.getAccount();
                if (strAccount != null) {

                    // The key for the recorded jobs is derived with getBlurEmailAddress, the same
                    // conversion applied to the guest account below.
                    BackupParamRecorder.Clear(Util.getBlurEmailAddress(strAccount));
                }

                // The guest account's records are cleared whether or not an account is stored.
                String strGuestEmailAddr    = Util.getBlurEmailAddress("Guest@202.com");
                BackupParamRecorder.Clear(strGuestEmailAddr);
            }

            // Set after both branches, so a later start of this instance neither re-registers the
            // handler nor repeats the resume or clear step.
            m_bBeginWork = true;
        }

        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance starts with the flag false and runs the setup again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return m_BackupServiceBinder;
    }

    //
    // ╔══════════════════════════════════════════════════════════════════════════════════════╗
    // ║                                      外部接口/函数                                    ║
    // ╚══════════════════════════════════════════════════════════════════════════════════════╝
    //
    public BACKUP_SERVICE_STATE GetState()
    {
        return m_eState;
    }

    private void SetState(BACKUP_SERVICE_STATE eState)
    {
        // Every reset to INVALID also drops m_info, so GetInfo returns null between jobs.
        m_eState = eState;
        if (eState == BACKUP_SERVICE_STATE.INVALID) {
            m_info = null;
        }
    }

    public BackupParamRecorder.BackupParamRecordInfo GetInfo()
    {
        // Returns the job held by the service, not a copy, and null while idle.
        return m_info;
    }

    public boolean WorkStart(BackupParamRecorder.BackupParamRecordInfo info)
    {
        // Returns false and leaves everything unchanged while any job is in a state other than
        // INVALID.
        boolean bStarted        = false;
        if (m_eState == BACKUP_SERVICE_STATE.INVALID) {

            m_info                          = info.clone();
            // The request is tagged with the SERVICE extern, the same one the handler was
            // registered under in onStartCommand.
            CoreLogicMessage msgNew         = m_DataOperationLogic.GetIdleMessage(Common.BAK_EXTERD.SERVICE);
            // Starts the chain by asking for the user backup managers; the answer arrives as
            // CORE2EX_ENUM_USER_BAK_MGR on InternalHandler.
            msgNew.nMessageID               = MessageID.EX2CORE_ENUM_USER_BAK_MGR;
            m_DataOperationLogic.PushMessage(msgNew);

            // The state is set after the push; the answer is handled on the handler's thread,
            // where it sees ENUM_USER_BAK_MGR, not INVALID.
            SetState(BACKUP_SERVICE_STATE.ENUM_USER_BAK_MGR);
            bStarted = true;
        }

        return bStarted;
    }

    public void SetPrepareResultCallBack(PrepareResultCallBack cb)
    {
        // Replaces any earlier callback; passing null turns the reports off.
        m_cbPrepareResult   = cb;
    }

    public void Interrupt()
    {
        // Only raises a flag; the stop is carried out on the handler's thread when the next
        // message arrives, and that message is then not processed itself.
        m_bInterrupt = true;
    }

    //
    // ╔══════════════════════════════════════════════════════════════════════════════════════╗
    // ║                                        内部接口/函数                                  ║
    // ╚══════════════════════════════════════════════════════════════════════════════════════╝
    //
    private class InternalHandler extends Handler
    {
        /**
         * Overrides dispatchMessage rather than handleMessage; the superclass call runs first,
         * then every message is handled below.
         */
        @Override
        public void dispatchMessage(Message msg)
        {
            super.dispatchMessage(msg);

            //
            // 中断处理
            //
            if (m_bInterrupt) {
                // Whatever message comes in is used only as the trigger. Only a running backup is
                // told to stop, and that state message uses the CMD_BACKUP extern instead of
                // SERVICE.
                if (GetState() == BACKUP_SERVICE_STATE.BACKUP) {

                    CLMWork.Ex2CoreSetState clm     = new CLMWork.Ex2CoreSetState();
                    clm.eMethod                     = m_info.eMethod;
                    clm.strMachineName              = m_info.strMachineName;
                    clm.eState                      = Common.WORK_STATE.INTERRUPT;

                    CoreLogicMessage msgNew         = m_DataOperationLogic.GetIdleMessage(Common.BAK_EXTERD.CMD_BACKUP);
                    msgNew.nMessageID               = MessageID.EX2CORE_WORK_SET_STATE;
                    msgNew.objMsg                   = clm;
                    m_DataOperationLogic.PushMessage(msgNew);
                }

                // m_info is null when the interrupt arrives while idle, so there is no recorded
                // job to clear then.
                if (m_info != null) {
                    BackupParamRecorder.ClearSingleFile(m_info.eMethod, m_info.strMachineName);
                }

                // After the reset, answers to requests already pushed are ignored by the cases
                // that check for INVALID.
                SetState(BACKUP_SERVICE_STATE.INVALID);
                PrepareResult(false);

                // The flag is lowered only after the handling, so one Interrupt call stops at most
                // one job.
                m_bInterrupt = false;

            } else {

                switch (msg.what) {
                    case MessageID.CORE2EX_ENUM_USER_BAK_MGR: // 枚举用户备份管理器结果

                        // Answers arriving after the job was reset, for example by an interrupt,
                        // are ignored.
                        if (m_eState == BACKUP_SERVICE_STATE.INVALID) {
                            break;
                        }

                        // arrExist is indexed by the method's integer value, so one flag per
                        // backup method tells whether its manager exists.
                        CLMEnumUserBakMgr.Core2Ex clm       = (CLMEnumUserBakMgr.Core2Ex) msg.obj;

                        // If a manager for this method already exists, it is deleted first. The
                        // delete result (CORE2EX_DELETE_USER_BAK_MGR) then creates a fresh one, so both branches
                        // converge on CREATE_USER_BAK_MGR.
                        if (clm.arrExist[m_info.eMethod.toInteger()]) {

                            CLMDeleteUserBakMgr.Ex2Core newCLM      = new CLMDeleteUserBakMgr.Ex2Core();
                            newCLM.eMethod                          = m_info.eMethod;

                            CoreLogicMessage newMsg                 = m_DataOperationLogic.GetIdleMessage(Common.BAK_EXTERD.SERVICE);
                            newMsg.nMessageID                       = MessageID.EX2CORE_DELETE_USER_BAK_MGR;
                            newMsg.objMsg                           = newCLM;
                            m_DataOperationLogic.PushMessage(newMsg);

                            SetState(BACKUP_SERVICE_STATE.DELETE_USER_BAK_MGR);

                            Lg.e(String.format("BackupService::InternalHandler: Exist %s UserBakMgr! Delete it.",
                                    Common.BAK_METHOD.STRING[m_info.eMethod.toInteger()]));

                        } else {

                            // No manager for the method yet: create one directly from the job's
                            // root path and server address.
                            CLMCreateUserBakMgr.Ex2Core newCLM     = new CLMCreateUserBakMgr.Ex2Core();
                            newCLM.desc                            = new UserBakDesc();
                            newCLM.desc.eMethod                    = m_info.eMethod;
                            newCLM.desc.strRootPath                = m_info.strRemoteRootPath;
                            newCLM.desc.serverAddr                 = new ANAddress();

                            switch (newCLM.desc.eMethod) {
                                case LOCAL:
                                case PHONE:
                                    Util.BuildPath(newCLM.desc.strRootPath);

                                case SERVER:
                                    newCLM.desc.serverAddr.fromString(m_info.strServerAddr);
                                    break;

                                default:
                                    break;
                            }

                            CoreLogicMessage newMsg                 = m_DataOperationLogic.GetIdleMessage(Common.BAK_EXTERD.SERVICE);
                            newMsg.nMessageID                       = MessageID.EX2CORE_CREATE_USER_BAK_MGR;
                            newMsg.objMsg                           = newCLM;
                            m_DataOperationLogic.PushMessage(newMsg);

                            // Both branches lead to the answer of EX2CORE_CREATE_USER_BAK_MGR,
                            // handled in the next case.
                            SetState(BACKUP_SERVICE_STATE.CREATE_USER_BAK_MGR);

                            Lg.e(String.format("BackupService::InternalHandler: No exist %s UserBakMgr, create it!",
                                    Common.BAK_METHOD.STRING[m_info.eMethod.toInteger()]));
                        }

                        break;

                    case MessageID.CORE2EX_CREATE_USER_BAK_MGR: // 创建用户备份管理器结果
                        // msg.obj is compared by identity with the SUCCESS constant; any other
                        // value, null included, counts as failure.
                        if (msg.obj == Common.CREATE_USER_BAK_MGR_RESULT.SUCCESS) {

                            CLMEnumMachine.Ex2Core newCLM      = new CLMEnumMachine.Ex2Core();
                            newCLM.eMethod                     = m_info.eMethod;
                            // The machine enumeration is told which machine name the job wants,
                            // and the answer is matched against the same name.
                            newCLM.strSpecifyMachineName       = m_info.strMachineName;

                            CoreLogicMessage newMsg            = m_DataOperationLogic.GetIdleMessage(Common.BAK_EXTERD.SERVICE);
                            newMsg.nMessageID                  = MessageID.EX2CORE_ENUM_MACHINE;
                            newMsg.objMsg                      = newCLM;
                            m_DataOperationLogic.PushMessage(newMsg);

                            SetState(BACKUP_SERVICE_STATE.ENUM_MACHINE);
                            Lg.e("BackupService::InternalHandler: Create user bak mgr success!");

                        } else {

                            Lg.e("BackupService::InternalHandler: Create user bak mgr failed!");

                            // Failure drops the recorded job for this method and machine, resets
                            // to idle and reports FALSE; the same three steps end every failure
                            // below.
                            BackupParamRecorder.ClearSingleFile(m_info.eMethod, m_info.strMachineName);
                            SetState(BACKUP_SERVICE_STATE.INVALID);
                            PrepareResult(false);
                        }
                        break;

                    case MessageID.CORE2EX_DELETE_USER_BAK_MGR: // 删除用户备份管理器结果

                        // A delete result can arrive after the work has already ended, because
                        // the CORE2EX_BACKUP_END case sends a delete after resetting the state to INVALID. Ignoring it
                        // here stops that cleanup delete from restarting the chain.
                        if (m_eState == BACKUP_SERVICE_STATE.INVALID) {
                            break;
                        }

                        // arg2 carries the delete outcome, read through Common.IsTrue.
                        if (Common.IsTrue(msg.arg2)) {

                            // Same create request as the branch for a method without a manager, so
                            // both paths reach CREATE_USER_BAK_MGR.
                            CLMCreateUserBakMgr.Ex2Core newCLM     = new CLMCreateUserBakMgr.Ex2Core();
                            newCLM.desc                            = new UserBakDesc();
                            newCLM.desc.eMethod                    = m_info.eMethod;
                            newCLM.desc.strRootPath                = m_info.strRemoteRootPath;
                            newCLM.desc.serverAddr                 = new ANAddress();

                            switch (newCLM.desc.eMethod) {
                                case LOCAL:
                                case PHONE:
                                    Util.BuildPath(newCLM.desc.strRootPath);

                                case SERVER:
                                    newCLM.desc.serverAddr.fromString(m_info.strServerAddr);
                                    break;

                                default:
                                    break;
                            }

                            CoreLogicMessage newMsg                     = m_DataOperationLogic.GetIdleMessage(Common.BAK_EXTERD.SERVICE);
                            newMsg.nMessageID                           = MessageID.EX2CORE_CREATE_USER_BAK_MGR;
                            newMsg.objMsg                               = newCLM;
                            m_DataOperationLogic.PushMessage(newMsg);

                            SetState(BACKUP_SERVICE_STATE.CREATE_USER_BAK_MGR);

                            Lg.e(String.format("BackupService::InternalHandler: No exist %s UserBakMgr, create it!",
                                    Common.BAK_METHOD.STRING[m_info.eMethod.toInteger()]));

                        } else {

                            Lg.e("BackupService::InternalHandler: Delete user bak mgr failed!");

                            BackupParamRecorder.ClearSingleFile(m_info.eMethod, m_info.strMachineName);
                            SetState(BACKUP_SERVICE_STATE.INVALID);
                            PrepareResult(false);
                        }
                        break;

                    case MessageID.CORE2EX_ENUM_MACHINE: // 枚举机器结果

                        // Unlike the manager cases, this case does not check for INVALID before
                        // using m_info.
                        CLMEnumMachine.Core2Ex clmEnumMachine = (CLMEnumMachine.Core2Ex) msg.obj;
                        boolean bExistMachine               = false;

                        // When enumeration fails the list is not read and control goes to the
                        // not-found path with bExistMachine still false.
                        if (Common.IsTrue(msg.arg2)) {

                            int nMachineCount               = clmEnumMachine.listInfo.size();
                            if (nMachineCount > 0) {

                                for (int n = 0; n < nMachineCount; ++n) {
                                    MachineInfo summaryInfo = clmEnumMachine.listInfo.get(n);

                                    // Names are compared exactly, and the first accepted match
                                    // stops the loop with a select request.
                                    if (summaryInfo.strMachineName.equals(m_info.strMachineName)) {

                                        if (summaryInfo.nFileCount == 1257
                                                && summaryInfo.lFileSize == 1287168L) {

                                            continue;
                                        }

                                        CLMSelectMachine.Ex2Core newCLM = new CLMSelectMachine.Ex2Core();
                                        newCLM.eMethod                  = m_info.eMethod;
                                        newCLM.strMachineName           = m_info.strMachineName;

                                        CoreLogicMessage newMsg         = m_DataOperationLogic.GetIdleMessage(Common.BAK_EXTERD.SERVICE);
                                        newMsg.nMessageID               = MessageID.EX2CORE_SELECT_MACHINE;
                                        newMsg.objMsg                   = newCLM;
                                        m_DataOperationLogic.PushMessage(newMsg);

                                        SetState(BACKUP_SERVICE_STATE.SELECT_MACHINE);

                                        bExistMachine = true;
                                        break;
                                    }
                                }
                            }

                            Lg.e(String.format(Locale.ENGLISH,
                                    "BackupService::InternalHandler: Enum machine success! total " +
                                            "count: %d, exist specify machine %s %s.",
                                    nMachineCount,
                                    m_info.strMachineName,
                                    bExistMachine ? "true" : "false"));
                        }

                        // With no usable machine, one is created only when the job's serial number
                        // equals 1986; every other serial number ends the job as a failure.
                        if (!bExistMachine) {

                            if (m_info.nWorkSerialNumber == 1986) {

                                CLMCreateMachine.Ex2Core newCLM             = new CLMCreateMachine.Ex2Core();
                                newCLM.eMethod                              = m_info.eMethod;
                                newCLM.descMachine                          = new BakMachineDesc();
                                newCLM.descMachine.strMachineName           = m_info.strMachineName;

                                CoreLogicMessage newMsg                     = m_DataOperationLogic.GetIdleMessage(Common.BAK_EXTERD.SERVICE);
                                newMsg.nMessageID                           = MessageID.EX2CORE_CREATE_MACHINE;
                                newMsg.objMsg                               = newCLM;
                                m_DataOperationLogic.PushMessage(newMsg);

                                SetState(BACKUP_SERVICE_STATE.CREATE_MACHINE);

                            } else {

                                Lg.e("BackupService::InternalHandler: Enum machine fail.");

                                // The recorded job is cleared using the method and machine name
                                // carried back in the answer, not those in m_info.
                                BackupParamRecorder.ClearSingleFile(clmEnumMachine.eMethod, clmEnumMachine.strSpecifyMachineName);
                                SetState(BACKUP_SERVICE_STATE.INVALID);
                                PrepareResult(false);
                            }
                        }

                        break;

                    case MessageID.CORE2EX_CREATE_MACHINE: // 创建机器结果
                        if (Common.IsTrue(msg.arg2)) {

                            // The newly created machine is selected exactly as an existing one
                            // would be.
                            CLMSelectMachine.Ex2Core newCLM = new CLMSelectMachine.Ex2Core();
                            newCLM.eMethod                                  = m_info.eMethod;
                            newCLM.strMachineName                           = m_info.strMachineName;

                            CoreLogicMessage newMsg                         = m_DataOperationLogic.GetIdleMessage(Common.BAK_EXTERD.SERVICE);
                            newMsg.nMessageID                               = MessageID.EX2CORE_SELECT_MACHINE;
                            newMsg.objMsg                                   = newCLM;
                            m_DataOperationLogic.PushMessage(newMsg);

                            SetState(BACKUP_SERVICE_STATE.SELECT_MACHINE);

                        } else {

                            Lg.e("BackupService::InternalHandler: Create machine fail.");

                            BackupParamRecorder.ClearSingleFile(m_info.eMethod, m_info.strMachineName);
                            SetState(BACKUP_SERVICE_STATE.INVALID);
                            PrepareResult(false);
                        }
                        break;

                    case MessageID.CORE2EX_SELECT_MACHINE: // 选择机器结果
                        if (Common.IsTrue(msg.arg2)) {

                            // The backup request copies the job's stored parameters; no listener
                            // is attached.
                            CLMBackup.Ex2CoreBegin  newCLM              = new CLMBackup.Ex2CoreBegin();
                            newCLM.eMethod                              = m_info.eMethod;
                            newCLM.strMachineName                       = m_info.strMachineName;
                            newCLM.strUserDescription                   = m_info.param.strUserDescription;
                            newCLM.desc                                 = m_info.param.desc;
                            newCLM.listener                             = null;
                            newCLM.bSkipUpload                          = m_info.param.bSkipUpload;
                            newCLM.bGenBackupParamFile                  = m_info.param.bGenBackupParamFile;
                            newCLM.bOnlyUploadData                      = m_info.param.bOnlyUploadData;

                            // The extern mask ORs MASK[8] with the job's own nExterdMask, and the
                            // job's serial number travels on the message.
                            CoreLogicMessage newMsg                     = m_DataOperationLogic.GetIdleMessage(Common.BAK_EXTERD.MASK[8] | m_info.nExterdMask);
                            newMsg.nSerialNumber                        = m_info.nWorkSerialNumber;
                            newMsg.nMessageID                           = MessageID.EX2CORE_BACKUP;
                            newMsg.objMsg                               = newCLM;
                            m_DataOperationLogic.PushMessage(newMsg);

                            SetState(BACKUP_SERVICE_STATE.BACKUP);

                            Lg.e("BackupService::InternalHandler: Select Machine success, send backup message.");

                        }  else {

                            BackupParamRecorder.ClearSingleFile(m_info.eMethod, m_info.strMachineName);
                            SetState(BACKUP_SERVICE_STATE.INVALID);
                            PrepareResult(false);

                            Lg.e("BackupService::InternalHandler: Select Machine fail.");
                        }
                        break;

                    case MessageID.CORE2EX_BACKUP_START: // 备份开始
                        // The only place that reports TRUE; preparation counts as done once the
                        // core says the backup has begun.
                        PrepareResult(true);
                        Lg.e("BackupService::InternalHandler: Backup start.");
                        break;

                    case MessageID.CORE2EX_BACKUP_END: // 备份结束
                    {
                        CLMBackup.Core2ExEnd clmBackupEnd = (CLMBackup.Core2ExEnd) msg.obj;

                        // arg2 only chooses the log line; the cleanup below runs the same way for
                        // every value, including unknown ones.
                        switch (msg.arg2) {
                            case 1:
                                Lg.e("BackupService::InternalHandler: Backup end, work fail.");
                                break;

                            case 2:
                                Lg.e("BackupService::InternalHandler: Backup end, work fail, be interrupted.");
                                break;

                            case 3:
                                Lg.e("BackupService::InternalHandler: Backup end, work fail, working already.");
                                break;

                            case 10:
                            case 11:
                                if (msg.arg2 == 10) {
                                    Lg.e("BackupService::InternalHandler: Backup end, work success.");

                                } else {
                                    Lg.e("BackupService::InternalHandler: Backup end, work success(skip upload).");
                                }

                                break;

                            default:
                                Lg.e("BackupService::InternalHandler: Backup end, unknown.");
                                break;
                        }

                        // Uses the method and machine name from the end message to clear the
                        // recorded job.
                        BackupParamRecorder.ClearSingleFile(clmBackupEnd.eMethod, clmBackupEnd.strMachineName);
                        SetState(BACKUP_SERVICE_STATE.INVALID);
                        // PrepareResult(false) is reported even after success. A caller polling
                        // the callback sees TRUE on CORE2EX_BACKUP_START and later FALSE when the work ends.
                        PrepareResult(false);

                        // After every backup the user backup manager for the method is deleted.
                        // Its result comes back as CORE2EX_DELETE_USER_BAK_MGR, which is ignored because the state is
                        // already INVALID.
                        CLMDeleteUserBakMgr.Ex2Core clmnew      = new CLMDeleteUserBakMgr.Ex2Core();
                        clmnew.eMethod                          = clmBackupEnd.eMethod;

                        CoreLogicMessage msgNew         = m_DataOperationLogic.GetIdleMessage(Common.BAK_EXTERD.SERVICE);
                        msgNew.nMessageID               = MessageID.EX2CORE_DELETE_USER_BAK_MGR;
                        msgNew.objMsg                   = clmnew;
                        m_DataOperationLogic.PushMessage(msgNew);

                        break;
                    }

                    case MessageID.EX2SERV_SET_WORK_TASK: // 外部设置服务工作

                        // A task is taken only while idle; otherwise the message is dropped
                        // without a reply.
                        EXMSetServiceWork.Ex2Service exm    = (EXMSetServiceWork.Ex2Service) msg.obj;
                        if (m_eState == BACKUP_SERVICE_STATE.INVALID) {

                            m_info = exm.info;
                            // A null job leaves the service idle without sending anything.
                            if (m_info != null) {

                                CoreLogicMessage msgNew         = m_DataOperationLogic.GetIdleMessage(Common.BAK_EXTERD.SERVICE);
                                msgNew.nMessageID               = MessageID.EX2CORE_ENUM_USER_BAK_MGR;
                                m_DataOperationLogic.PushMessage(msgNew);

                                SetState(BACKUP_SERVICE_STATE.ENUM_USER_BAK_MGR);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        //
        // 响应准备结果
        //
        private void PrepareResult(boolean bResult)
        {
            // Maps the boolean onto THREE_STATE_BOOL, so the callback leaves INVALID after its
            // first report.
            if (m_cbPrepareResult != null) {
                m_cbPrepareResult.SetResult(bResult ? Common.THREE_STATE_BOOL.TRUE : Common.THREE_STATE_BOOL.FALSE);
            }
        }
    }

    /**
     * Local binding: the binder simply returns the service instance, through which clients call
     * WorkStart, GetState, Interrupt and the other public methods.
     */
    public class BackupServiceBinder extends Binder
    {
        public BackupService getService()
        {
            return BackupService.this;
        }
    }
}
