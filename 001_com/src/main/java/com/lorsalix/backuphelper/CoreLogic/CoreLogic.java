/*
 * Runs a dedicated worker thread that owns the per-method backup managers and a device copy
 * manager, ticks them on a fixed cadence and serves requests from other components through a
 * message queue. A caller takes a pooled CoreLogicMessage from GetIdleMessage, fills in the ID,
 * serial number and payload, and passes it to PushMessage. Each Loop pass ticks the modules, pops
 * at most one message in arrival order, dispatches it by ID in OnMessage and returns it to the
 * pool. Replies and events leave through InternalLogicCB, which wraps them in Android Message
 * objects and posts a copy to each registered Handler whose BAK_EXTERD_MASK bit is set in the
 * target mask. Initialize must run before the thread starts, because Loop and OnMessage use the
 * objects it creates.
 */
package com.lorsalix.backuphelper.CoreLogic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileInfoInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSEnumCallBack;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupSnapshotInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.UserBakDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMBackup;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserContact;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserHistoryCall;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserMusic;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserPicture;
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
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.Backup.Browser.Picture.PictureLoader;
import com.lorsalix.backuphelper.CoreLogic.Backup.Browser.Video.MusicLoader;
import com.lorsalix.backuphelper.CoreLogic.Backup.Browser.Video.VideoLoader;
import com.lorsalix.backuphelper.CoreLogic.Backup.UserBakMgr;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DeviceCopy.DeviceCopyManager;
import com.lorsalix.backuphelper.CoreLogic.Interface.BackupRestoreSetting;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;

/**
 * Subclass of ThreadEx whose run() never returns, so one instance is one long-lived worker. The
 * managers it creates receive this instance through UserBakMgr.Initialize and
 * DeviceCopyManager.Initialize. GetContext, GetUserSetting, GetLogicCallBack and GetUserBackupMgr
 * expose the shared pieces those managers may need.
 */
public class CoreLogic extends ThreadEx
{
    /***************************************************************************
     *                              公共函数
     **************************************************************************/
    public CoreLogic( String strThreadName )
    {
        // Only names the thread. Every field stays null until Initialize is called, and Loop would
        // throw a NullPointerException on m_DeviceCopyMgr if the thread were started first.
        super(strThreadName);
    }

    // 初始化
    public void Initialize( Context context, BackupRestoreSetting userSetting )
    {
        // 外部指针初始化
        m_Context           = context;
        // Stored only so that GetContext and GetUserSetting can return them later. Nothing in this
        // class reads them directly.
        m_UserSetting       = userSetting;

        // The callback object is created before the device copy manager is initialized. If that
        // manager calls GetLogicCallBack from inside its own Initialize, it therefore already gets
        // a non-null object.
        m_LogicCB           = new InternalLogicCB();

        // 初始化设备复制管理器
        m_DeviceCopyMgr     = new DeviceCopyManager();
        // The manager is handed this CoreLogic. Loop ticks it only after its IsInitialize()
        // reports true.
        m_DeviceCopyMgr.Initialize(this);

        // 以下内部指针初始化
        m_listBackupMgr     = new ArrayListEx<UserBakMgr>();

        // Pool of spent messages that GetIdleMessage hands out again. RecycleMessage refills it
        // after each dispatch, so steady traffic allocates few new CoreLogicMessage objects.
        m_listIdleMsg       = new ArrayListEx<>();
        // Pending requests in arrival order. PushMessage appends and PopMessage removes from index
        // 0.
        m_listMsg           = new ArrayListEx<>();
        // Nine slots, indexed by Common.BAK_EXTERD.GetValue() in RegisterExterdListener.
        // SendMessage only ever scans indexes 1 to 8.
        m_arrExterdListener = new Handler[9];
        // Seeding the timestamp here makes the first Loop delta measure the time since Initialize
        // rather than since the epoch. For example, initializing at 1,000 ms and looping at 1,070
        // ms gives a first delta of 70.
        m_lLastSystemTime   = System.currentTimeMillis();

    }
    /**
     * Thread entry point. ThreadEx's own run body executes once, then Loop repeats for the life of
     * the process.
     */
    public void run()
    {
        super.run();

        // There is no exit condition. Leaving this loop requires an exception to escape Loop, for
        // example a ClassCastException from a payload that does not match its message ID.
        while( true )
        {
            Loop();
        }
    }

    // 线程循环体
    public void Loop()
    {
        /**
         * 驱动各个子模块
         */

        long lCurrentTime   = System.currentTimeMillis();
        // Milliseconds since the previous pass. For example, a previous pass at 5,000 and this one
        // at 5,063 give a delta of 63, which both kinds of manager receive as their OnExecute
        // step.
        long lDeltaTime     = lCurrentTime - m_lLastSystemTime;
        // Stored before any work runs, so the next delta also includes the time this pass spends
        // ticking modules and handling a message, not just the sleep.
        m_lLastSystemTime   = lCurrentTime;

        // 调用设备复制管理器的OnExecute函数
        if( m_DeviceCopyMgr.IsInitialize() == true )
        {
            // The device copy manager is ticked first on every pass, before the backup managers
            // and before any queued request is dispatched.
            m_DeviceCopyMgr.OnExecute(lDeltaTime);
        }

        // 调用备份管理器的OnExecute函数
        for( UserBakMgr temp : m_listBackupMgr )
        {
            // Managers are ticked in list order. One whose IsInitialized() is false is skipped for
            // this pass but stays in the list.
            if( temp.IsInitialized() == true )
            {
                temp.OnExecute( lDeltaTime );
            }
        }


        // 取出一条消息并将其分发给合适的模块
        OnMessage();

        try
        {
            // The 50 ms pause follows the handling of at most one message, so the queue drains at
            // no more than about 20 messages per second. For example, 100 queued requests need at
            // least 5 seconds, plus the time spent on work.
            sleep(50);
        } catch (InterruptedException e)
        {
            // The interrupt is printed and swallowed. Thread.sleep clears the interrupted status
            // when it throws, so an interrupt does not stop this thread.
            e.printStackTrace();
        }
    }
    /**
     * Returns false only when the queue was empty. Any popped message, including one with an
     * unknown ID, yields true after it has been recycled. Every reply is addressed with the
     * request's nExterdMask and nSerialNumber so that the requester can match it.
     */
    public boolean OnMessage()
    {
        // Takes the oldest pending request. Exactly one message is handled per call, whatever the
        // queue length.
        CoreLogicMessage msg = PopMessage();
        if( msg == null )
        {
            return false;
        }

        // Each case casts objMsg to the payload class that belongs to its ID. A sender must pair
        // the ID with that class, or the cast throws and the exception leaves Loop.
        switch( msg.nMessageID )
        {

            // 枚举用户备份管理器
            case 4:
            {
                // One flag per backup method, indexed by BAK_METHOD.GetValue(), so method values
                // must lie in 0..6. For example, managers for methods 0 and 2 give
                // {true,false,true,false,false,false,false}. Null list entries leave their flag
                // false.
                boolean[] arrExist = new boolean[7];
                for( int i = 0; i < m_listBackupMgr.size(); i++ )
                {
                    UserBakMgr mgr = m_listBackupMgr.get( i );
                    if( mgr != null )
                        arrExist[mgr.GetDesc().eMethod.GetValue()] = true;
                }
                // The reply goes out immediately, because enumeration needs nothing but the
                // in-memory manager list.
                m_LogicCB.OnEnumUserBakMgr( msg.nExterdMask, msg.nSerialNumber, arrExist );
            }
            break;

            // 创建用户备份管理器
            case 5:
            {
                CLMCreateUserBakMgr.Ex2Core clm = (CLMCreateUserBakMgr.Ex2Core)msg.objMsg;
                // A manager is created only when none exists yet for this method. CreateBackupMgr
                // sends its own reply, while an existing manager yields SUCCESS_EXIST_ALREADY,
                // which OnCreateUserBakMgr still reports with arg2 = 1.
                UserBakMgr bakMgr = GetUserBackupMgr(clm.desc.eMethod);
                if( bakMgr == null )
                    CreateBackupMgr( msg.nExterdMask, msg.nSerialNumber, clm.desc );
                else
                    m_LogicCB.OnCreateUserBakMgr( msg.nExterdMask, msg.nSerialNumber, Common.CREATE_USER_BAK_MGR_RESULT.SUCCESS_EXIST_ALREADY );
            }
            break;

            // 删除用户备份管理器
            case 6:
            {
                CLMDeleteUserBakMgr.Ex2Core clm = (CLMDeleteUserBakMgr.Ex2Core)msg.objMsg;
                // DeleteBackupMgr returns false when no manager exists, when the manager is
                // working, or when its Release() fails. That boolean becomes the reply's arg2.
                m_LogicCB.OnDeleteUserBakMgr( msg.nExterdMask, msg.nSerialNumber, DeleteBackupMgr( clm.eMethod ) );
            }
            break;

            // 创建机器
            case 7:
            {
                CLMCreateMachine.Ex2Core clm = (CLMCreateMachine.Ex2Core)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                // Machine operations are refused while the method's manager IsWorking(). On the
                // accepted path no reply is sent here; the manager receives the mask and serial
                // number instead.
                if( bakMgr == null || bakMgr.IsWorking() == true  )
                {
                    m_LogicCB.OnCreateMachine(msg.nExterdMask, msg.nSerialNumber, false);
                }
                else
                {
                    bakMgr.CreateMachine( msg.nExterdMask, msg.nSerialNumber, clm.descMachine );
                }
            }
            break;

            // 删除机器
            case 8:
            {
                CLMDeleteMachine.Ex2Core clm = (CLMDeleteMachine.Ex2Core)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                // Same guard as machine creation. An absent manager and a busy manager both
                // produce the same false reply.
                if( bakMgr == null || bakMgr.IsWorking() == true )
                {
                    m_LogicCB.OnDeleteMachine(msg.nExterdMask, msg.nSerialNumber, false);
                }
                else
                {
                    bakMgr.DeleteMachine( msg.nExterdMask, msg.nSerialNumber, clm.strMachineName );
                }
            }
            break;

            // 枚举机器
            case 9:
            {
                CLMEnumMachine.Ex2Core      clm     = (CLMEnumMachine.Ex2Core)msg.objMsg;
                UserBakMgr                  bakMgr  = GetUserBackupMgr( clm.eMethod );

                if( bakMgr == null || bakMgr.IsWorking() == true )
                {
                    // The failure reply echoes the requested method and machine name with a null
                    // list, so the receiver can tell which enumeration failed.
                    m_LogicCB.OnEnumMachine(msg.nExterdMask, msg.nSerialNumber, clm.eMethod, clm.strSpecifyMachineName, null, false);
                }
                else
                {
                    bakMgr.EnumMachine(msg.nExterdMask, msg.nSerialNumber, clm.strSpecifyMachineName);
                }

            }
            break;

            // 选择机器
            case 10:
            {
                CLMSelectMachine.Ex2Core clm = (CLMSelectMachine.Ex2Core)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                // Selection uses the same busy check as the other machine operations and replies
                // false on refusal.
                if( bakMgr == null || bakMgr.IsWorking() == true  )
                {
                    m_LogicCB.OnSelectMachine(msg.nExterdMask, msg.nSerialNumber, false);
                }
                else
                {
                    bakMgr.SelectMachine( msg.nExterdMask, msg.nSerialNumber, clm.strMachineName );
                }
            }
            break;


            /*******************************************************************************
             *                                  与备份相关操作
             ******************************************************************************/
            // 备份
            case 11:
            {
                // Backup start needs both the manager and the named machine. The manager-level
                // IsWorking() check blocks a second backup on any machine of the same method.
                CLMBackup.Ex2CoreBegin clm      = (CLMBackup.Ex2CoreBegin)msg.objMsg;
                UserBakMgr      bakMgr          = GetUserBackupMgr( clm.eMethod );
                if( bakMgr != null )
                {
                    BakMachine  machine     = bakMgr.GetMachine( clm.strMachineName );

                    if( machine != null && bakMgr.IsWorking() == false )
                    {
                        // On this path no reply is sent here. The machine receives the mask,
                        // serial number, description, listener and the three upload flags and
                        // drives the backup from its own ticks.
                        machine.BeginBackup(msg.nExterdMask, msg.nSerialNumber,
                                clm.strUserDescription, clm.desc, clm.listener,
                                clm.bSkipUpload, clm.bGenBackupParamFile, clm.bOnlyUploadData);
                    }
                    else
                    {
                        // The failure reason separates a busy manager (FAIL_WORKING_BUSY) from a
                        // missing machine (plain FAIL). When both apply, the busy result wins.
                        if( bakMgr.IsWorking() == true )
                        {
                            m_LogicCB.OnBackupEnd(msg.nExterdMask, msg.nSerialNumber, clm.eMethod, clm.strMachineName, Common.BACKUP_RESTORE_RESULT.FAIL_WORKING_BUSY);
                            if(Debug.bEnableDebug==true)
                            {
                                // The debug notice goes through OnNotify, which always targets the
                                // BAK_EXTERD_MASK[3] listener rather than the requester's mask.
                                m_LogicCB.OnNotify(Common.NOTIFY_TYPE.ERROR, "Backup is working now!");
                            }
                        }
                        else
                        {
                            m_LogicCB.OnBackupEnd(msg.nExterdMask, msg.nSerialNumber, clm.eMethod, clm.strMachineName, Common.BACKUP_RESTORE_RESULT.FAIL);
                        }
                    }
                }
                else
                {
                    // No manager exists for the requested method. The end event still carries the
                    // requested method and machine name.
                    m_LogicCB.OnBackupEnd( msg.nExterdMask, msg.nSerialNumber, clm.eMethod, clm.strMachineName, Common.BACKUP_RESTORE_RESULT.FAIL );
                }
            }
            break;

            // 恢复
            case 12:
            {
                // Restore follows the same acceptance rules as backup: the manager must exist, the
                // machine must exist, and the manager must not be working.
                CLMRestore.Ex2CoreBegin clm = (CLMRestore.Ex2CoreBegin)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr( clm.eMethod );
                if( bakMgr != null )
                {
                    BakMachine machine = bakMgr.GetMachine( clm.strMachineName );

                    if( machine != null && bakMgr.IsWorking() == false )
                    {
                        // The restore modes, snapshot index, type mask and app-data flag are
                        // passed through unchanged. No reply is sent here on this path.
                        machine.RestoreSnapshot(msg.nExterdMask, msg.nSerialNumber, clm.arrRestoreMode, clm.nSnapshotIndex, clm.nBackupTypeMask, clm.bNeedRestoreAppData);
                    }
                    else
                    {
                        if( bakMgr.IsWorking() == true )
                        {
                            // Unlike the backup end event, the restore end event carries only the
                            // serial number and result, not the method or machine name.
                            m_LogicCB.OnRestoreEnd(msg.nExterdMask, msg.nSerialNumber, Common.BACKUP_RESTORE_RESULT.FAIL_WORKING_BUSY);
                            if(Debug.bEnableDebug==true)
                            {
                                m_LogicCB.OnNotify(Common.NOTIFY_TYPE.ERROR, "Restore is working now!");
                            }
                        }
                        else
                        {
                            m_LogicCB.OnRestoreEnd(msg.nExterdMask, msg.nSerialNumber, Common.BACKUP_RESTORE_RESULT.FAIL);
                        }
                    }
                }
                else
                {
                    m_LogicCB.OnRestoreEnd( msg.nExterdMask, msg.nSerialNumber, Common.BACKUP_RESTORE_RESULT.FAIL );
                }
            }
            break;


            // 获取状态
            case 13:
            {
                CLMWork.Core2ExGetState newCLM = new CLMWork.Core2ExGetState();
                // INVALID is what the reply reports when neither device copy nor the named machine
                // provides a state.
                newCLM.eState = Common.WORK_STATE.INVALID;

                // 如果设备复制共存，则以设备复制为准, 无视正常备份状态
                if(m_DeviceCopyMgr.GetWorkState() != Common.WORK_STATE.INVALID)
                {
                    // Device copy takes precedence while its state is anything but INVALID. In
                    // that case the request payload is never even cast or read.
                    newCLM.eState = m_DeviceCopyMgr.GetWorkState();
                }
                else
                {
                    CLMWork.Ex2CoreGetState clm = (CLMWork.Ex2CoreGetState)msg.objMsg;

                    UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);
                    if (bakMgr != null) {
                        BakMachine machine = bakMgr.GetMachine(clm.strMachineName);
                        if (machine != null) {
                            // With the manager or the machine missing, the state stays INVALID
                            // rather than producing an error reply.
                            newCLM.eState = machine.GetWorkState();
                        }
                    }
                }

                Message newmsg = Message.obtain();
                // The reply is built directly instead of through a LogicCallBack method. arg1
                // carries the serial number and obj carries the state wrapper.
                newmsg.what    = 64;
                newmsg.arg1    = msg.nSerialNumber;
                newmsg.obj     = newCLM;
                m_LogicCB.SendMessage(msg.nExterdMask, newmsg);
            }
            break;


            // 设置状态
            case 14:
            {
                CLMWork.Ex2CoreSetState clm = (CLMWork.Ex2CoreSetState)msg.objMsg;

                boolean bSuccess=false;
                if(m_DeviceCopyMgr.GetWorkState() != Common.WORK_STATE.INVALID)
                {
                    // While device copy is active, its SetWorkState result is not consulted, so
                    // the reply always reports success on this path.
                    m_DeviceCopyMgr.SetWorkState(clm.eState);
                    bSuccess=true;

                }
                else
                {
                    UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);
                    if (bakMgr != null)
                    {
                        BakMachine machine = bakMgr.GetMachine(clm.strMachineName);
                        // On the backup path, success needs an existing machine and a true return
                        // from its SetWorkState.
                        if (machine != null && machine.SetWorkState(clm.eState))
                        {
                            bSuccess = true;
                        }
                    }
                }

                Message newmsg = Message.obtain();
                newmsg.what    = 65;
                newmsg.arg1    = msg.nSerialNumber;
                // arg2 carries the outcome as 1 or 0.
                newmsg.arg2    = bSuccess?1:0;
                // The requester's mask is widened with the BAK_EXTERD_MASK[7] bit, so that
                // listener also receives the result. If the requester already is that listener,
                // the OR changes nothing.
                m_LogicCB.SendMessage(msg.nExterdMask | Common.BAK_EXTERD_MASK[7], newmsg);
            }
            break;

            case 15:
            {
                CLMDeviceCopy.Ex2CoreServerStart clm = (CLMDeviceCopy.Ex2CoreServerStart)msg.objMsg;
                // Server mode supplies the backup description and passes null, 0 and false for the
                // restore-side parameters. DeviceCopyManager.Start reports progress through the
                // callbacks, not through a reply here.
                m_DeviceCopyMgr.Start(msg.nExterdMask, msg.nSerialNumber, clm.strMyName, clm.desc, null, 0, false);
            }
            break;

            case 16:
            {
                CLMDeviceCopy.Ex2CoreClientStart clm = (CLMDeviceCopy.Ex2CoreClientStart)msg.objMsg;
                // Client mode is the mirror image: it passes no description, and passes the
                // restore modes, type mask and app-data flag.
                m_DeviceCopyMgr.Start(msg.nExterdMask, msg.nSerialNumber, clm.strMyName, null, clm.arrRestoreMode, clm.nBackupTypeMask, clm.bNeedRestoreAppData);
            }
            break;

            case 17:
            {
                CLMDeviceCopy.Ex2CoreChoiceClient clm = (CLMDeviceCopy.Ex2CoreChoiceClient)msg.objMsg;
                // The user's choice about a found client goes straight to the device copy manager,
                // and no reply is produced here.
                m_DeviceCopyMgr.AccpetClient(clm.bChoice);
            }
            break;

            case 18:
            {
                CLMDeviceCopy.Ex2CoreChoiceServer clm = (CLMDeviceCopy.Ex2CoreChoiceServer)msg.objMsg;
                // The same applies to the choice about a found server.
                m_DeviceCopyMgr.AccpetServer(clm.bChoice);
            }
            break;

            // 枚举快照
            case 19:
            {
                CLMEnumSnapshot.Ex2Core clm = (CLMEnumSnapshot.Ex2Core)msg.objMsg;

                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                // Unlike the machine operations, the null check on the manager comes first, and
                // the busy check only applies once the machine lookup has run.
                if(bakMgr == null)
                {
                    m_LogicCB.OnEnumSnapshot(msg.nExterdMask, msg.nSerialNumber, null, false);
                }
                else
                {
                    BakMachine machine = bakMgr.GetMachine(clm.strMachineName);

                    if (machine != null && bakMgr.IsWorking() == false)
                    {
                        // An accepted enumeration sends no reply here; the machine gets the mask
                        // and serial number for its own callback.
                        machine.EnumSnapshot(msg.nExterdMask, msg.nSerialNumber);
                    }
                    else
                    {
                        m_LogicCB.OnEnumSnapshot(msg.nExterdMask, msg.nSerialNumber, null, false);
                    }
                }
            }
            break;


            // 枚举快照详细信息
            case 20:
            {
                CLMEnumSnapshotDetail.Ex2Core clm = (CLMEnumSnapshotDetail.Ex2Core)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                if(bakMgr == null)
                {
                    // The failure reply uses -1 as the snapshot index, because the requested index
                    // is not echoed back.
                    m_LogicCB.OnEnumSnapshotDetail(msg.nExterdMask, msg.nSerialNumber, -1, null, false);
                }
                else
                {
                    BakMachine machine = bakMgr.GetMachine(clm.strMachineName);

                    if (machine != null && bakMgr.IsWorking() == false)
                    {
                        // The requested snapshot index is forwarded, and this path sends no reply
                        // here.
                        machine.EnumSnapshotDetail(msg.nExterdMask, msg.nSerialNumber, clm.nSnapshotIndex);
                    }
                    else
                    {
                        m_LogicCB.OnEnumSnapshotDetail(msg.nExterdMask, msg.nSerialNumber, -1, null, false);
                    }
                }
            }
            break;

            //*******************************************************
            //                  各种设置
            //*******************************************************
            // Wifi下工作
            case 21:
            {
                // The Wi-Fi setting is applied to every manager, whether or not it is working, and
                // no reply is sent.
                CLMSettingChangeWorkUnderWifi.Ex2Core clm = (CLMSettingChangeWorkUnderWifi.Ex2Core)msg.objMsg;
                if( m_listBackupMgr != null )
                {
                    for( UserBakMgr mgr : m_listBackupMgr )
                    {
                        if( mgr != null )
                            mgr.SetSettingUnderWorkWifi(clm.bWorkUnderWifi);
                    }
                }

            }
            break;

            case 22:
            {
                CLMGetBackupDetailInfo.Ex2CoreSingle clm = (CLMGetBackupDetailInfo.Ex2CoreSingle)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                if(bakMgr == null || bakMgr.IsWorking() == true)
                {
                    m_LogicCB.OnBackupDetailInfoSingle( msg.nExterdMask, msg.nSerialNumber, null);
                }
                else
                {
                    // A single-snapshot detail request goes to the manager with the machine name
                    // and snapshot index.
                    bakMgr.SingleBackupDetailInfo(msg.nExterdMask, msg.nSerialNumber, clm.strMachineName, clm.nSnapshotIndex);
                }
            }
            break;

            case 23:
            {
                CLMGetBackupDetailInfo.Ex2CoreCombin clm = (CLMGetBackupDetailInfo.Ex2CoreCombin)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                if(bakMgr == null || bakMgr.IsWorking() == true)
                {
                    m_LogicCB.OnBackupDetailInfoCombin( msg.nExterdMask, msg.nSerialNumber, null);
                }
                else
                {
                    // Combined detail covers snapshots up to nEndSnapshotIndex.
                    // InterruptCombinBackupDetailInfo (ID 24) can stop it.
                    bakMgr.CombinBackupDetailInfo(msg.nExterdMask, msg.nSerialNumber, clm.strMachineName, clm.nEndSnapshotIndex);
                }
            }
            break;

            case 24:
            {
                CLMGetBackupDetailInfo.Ex2CoreInterruptCombin clm = (CLMGetBackupDetailInfo.Ex2CoreInterruptCombin)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                // Interruption is attempted only on an idle manager. Neither branch sends a reply,
                // so the requester gets no confirmation.
                if(bakMgr != null && bakMgr.IsWorking() == false)
                {
                    bakMgr.InterruptCombinBackupDetailInfo();
                }
            }
            break;

            case 25:
            {
                CLMBrowserPicture.Ex2CoreCreateLoader clm= (CLMBrowserPicture.Ex2CoreCreateLoader)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                if(bakMgr == null || bakMgr.IsWorking() == true)
                {
                    m_LogicCB.OnCreatePictureLoader(msg.nExterdMask, msg.nSerialNumber, null);
                }
                else
                {
                    // The loader is created by the manager, and this path sends no reply here.
                    bakMgr.BrowserCreatePictureLoader(msg.nExterdMask, msg.nSerialNumber, clm.strMachineName, clm.nSnapshotIndex);
                }
            }
            break;

            case 26:
            {
                CLMBrowserPicture.Ex2CoreReleaseLoader clm = (CLMBrowserPicture.Ex2CoreReleaseLoader)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                // Releasing a loader skips the IsWorking() check, so a loader can be released
                // while a backup or restore runs. Only a missing manager produces the false reply.
                if(bakMgr!=null)
                {
                    bakMgr.BrowserReleasePictureLoader(msg.nExterdMask, msg.nSerialNumber);
                }
                else
                {
                    m_LogicCB.OnReleasePictureLoader(msg.nExterdMask, msg.nSerialNumber, false);
                }
            }
            break;

            case 27:
            {
                CLMBrowserVideo.Ex2CoreCreateLoader clm= (CLMBrowserVideo.Ex2CoreCreateLoader)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                if(bakMgr == null || bakMgr.IsWorking() == true)
                {
                    m_LogicCB.OnCreateVideoLoader(msg.nExterdMask, msg.nSerialNumber, null);
                }
                else
                {
                    // The video loader follows the picture loader pattern: refused on a missing or
                    // busy manager, otherwise delegated.
                    bakMgr.BrowserCreateVideoLoader(msg.nExterdMask, msg.nSerialNumber, clm.strMachineName, clm.nSnapshotIndex);
                }
            }
            break;

            case 28:
            {
                CLMBrowserVideo.Ex2CoreReleaseLoader clm = (CLMBrowserVideo.Ex2CoreReleaseLoader)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                if(bakMgr!=null)
                {
                    // As with pictures, release has no busy check.
                    bakMgr.BrowserReleaseVideoLoader(msg.nExterdMask, msg.nSerialNumber);
                }
                else
                {
                    m_LogicCB.OnReleaseVideoLoader(msg.nExterdMask, msg.nSerialNumber, false);
                }
            }
            break;

            case 29:
            {
                CLMBrowserMusic.Ex2CoreCreateLoader clm= (CLMBrowserMusic.Ex2CoreCreateLoader)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                if(bakMgr == null || bakMgr.IsWorking() == true)
                {
                    m_LogicCB.OnCreateMusicLoader(msg.nExterdMask, msg.nSerialNumber, null);
                }
                else
                {
                    // The music loader additionally forwards bRingtone to the manager.
                    bakMgr.BrowserCreateMusicLoader(msg.nExterdMask, msg.nSerialNumber, clm.strMachineName, clm.nSnapshotIndex, clm.bRingtone);
                }
            }
            break;

            case 30:
            {
                CLMBrowserMusic.Ex2CoreReleaseLoader clm = (CLMBrowserMusic.Ex2CoreReleaseLoader)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                if(bakMgr!=null)
                {
                    bakMgr.BrowserReleaseMusicLoader(msg.nExterdMask, msg.nSerialNumber);
                }
                else
                {
                    m_LogicCB.OnReleaseMusicLoader(msg.nExterdMask, msg.nSerialNumber, false);
                }
            }
            break;

            //获取联系人信息
            case 31:
            {
                // Stays null when the manager is missing or busy. The reply is sent in either
                // case, so a null list is the failure signal.
                ArrayListEx<ContactCommon.ContactInfo> listInfo=null;

                CLMBrowserContact.Ex2CoreGetContactInfo clm = (CLMBrowserContact.Ex2CoreGetContactInfo)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                if(bakMgr != null && bakMgr.IsWorking() == false)
                {
                    // The list is fetched synchronously on this worker thread, so manager ticks
                    // and other messages wait until it returns. stepGetter is passed through
                    // unchanged.
                    listInfo = bakMgr.BrowserGetContactInfoList(clm.strMachineName, clm.nSnapshotIndex,clm.stepGetter);
                }

                CLMBrowserContact.Core2ExGetContactInfo clmNew= new CLMBrowserContact.Core2ExGetContactInfo();
                clmNew.listInfo=listInfo;

                Message newmsg=Message.obtain();
                // Built directly rather than through a LogicCallBack method, with the list wrapped
                // in a Core2Ex payload.
                newmsg.what= 101;
                newmsg.arg1=msg.nSerialNumber;
                newmsg.obj=clmNew;
                m_LogicCB.SendMessage(msg.nExterdMask,newmsg);
            }
            break;

            //获取通话记录信息
            case 32:
            {
                ArrayListEx<HistoryCallCommon.HistoryCallInfo> listInfo=null;

                CLMBrowserHistoryCall.Ex2CoreGettHistoryCallInfo clm = (CLMBrowserHistoryCall.Ex2CoreGettHistoryCallInfo)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                if(bakMgr != null && bakMgr.IsWorking() == false)
                {
                    // The call log follows the contact pattern: a synchronous fetch, and a null
                    // list when it is not possible.
                    listInfo = bakMgr.BrowserGetHistoryCallInfoList(clm.strMachineName, clm.nSnapshotIndex,clm.stepGetter);
                }

                CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo clmNew= new CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo();
                clmNew.listInfo=listInfo;

                Message newmsg=Message.obtain();
                newmsg.what= 102;
                newmsg.arg1=msg.nSerialNumber;
                newmsg.obj=clmNew;
                m_LogicCB.SendMessage(msg.nExterdMask,newmsg);
            }
            break;

            //获取短信信息
            case 33:
            {
                ArrayListEx<HistorySMSCommon.SmsInfo> listInfo=null;

                CLMBrowserSMS.Ex2CoreSMSInfo clm = (CLMBrowserSMS.Ex2CoreSMSInfo)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                if(bakMgr != null && bakMgr.IsWorking() == false)
                {
                    // SMS records use the same synchronous pattern. The reply below is sent
                    // whether or not the fetch ran.
                    listInfo = bakMgr.BrowserGetSMSInfoList(clm.strMachineName, clm.nSnapshotIndex,clm.stepGetter);
                }

                CLMBrowserSMS.Core2ExGetSMSInfo clmNew= new CLMBrowserSMS.Core2ExGetSMSInfo();
                clmNew.listInfo=listInfo;

                Message newmsg=Message.obtain();
                newmsg.what= 103;
                newmsg.arg1=msg.nSerialNumber;
                newmsg.obj=clmNew;
                m_LogicCB.SendMessage(msg.nExterdMask,newmsg);
            }
            break;


            //*******************************************************
            //                      文件互动操作
            //*******************************************************
            //PFSDump
            case 34:
            {
                CLMPFSDump.Ex2Core clm = (CLMPFSDump.Ex2Core)msg.objMsg;
                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                if(bakMgr==null)
                {
                    m_LogicCB.OnPFSDump(msg.nExterdMask,msg.nSerialNumber,false);
                }
                else
                {
                    // The manager's PFS writes a text dump to the path given by the requester.
                    bakMgr.GetPFS().dumpTextInfo(clm.strPathFileName);

                    // Once a manager exists, the reply reports true without consulting any outcome
                    // of the dump.
                    m_LogicCB.OnPFSDump(msg.nExterdMask,msg.nSerialNumber,true);
                }
            }
            break;

            case 35:
            {
                // bSuccess starts false and becomes true only through a completed single-file
                // download or a successful enumFile over a directory. session stays null unless a
                // session was created, which decides the cleanup below.
                boolean         bSuccess = false;
                PFSSession      session = null;

                CLMPFSDownload.Ex2Core  clm     = (CLMPFSDownload.Ex2Core)msg.objMsg;
                UserBakMgr              bakMgr  = GetUserBackupMgr(clm.eMethod);

                if(bakMgr != null)
                {
                    PFS pfs = bakMgr.GetPFS();
                    // With no packs, no session is created and the reply reports false.
                    if(pfs.getPackCount() != 0)
                    {
                        PFSSessionDesc descSession = new PFSSessionDesc();
                        descSession.reset();
                        // Reads from the newest pack. For example, three packs give index 2.
                        descSession.nPackIndex = pfs.getPackCount() - 1;
                        session = pfs.createSession(descSession);

                        if (session != null)
                        {
                            // The session must be begun before any open or enumFile. The matching
                            // end(false) and release happen after the branch, whichever path is
                            // taken.
                            session.begin();
                            PFSFileDesc descFile = new PFSFileDesc();
                            descFile.reset();
                            descFile.strFileName = clm.strRemotePathFileName;
                            descFile.fr.bWrite = false;
                            // The file is opened read-only.
                            descFile.fr.bRead = true;

                            // The requester's path is relative to Common.FILE_ROOT and always ends
                            // with FOLDER_FLAG afterwards. For example, "Download" becomes
                            // FILE_ROOT + "Download" + FOLDER_FLAG.
                            clm.strLocalPath = Common.FILE_ROOT + clm.strLocalPath;
                            if(clm.strLocalPath.endsWith(Common.FOLDER_FLAG) == false)  clm.strLocalPath = clm.strLocalPath + Common.FOLDER_FLAG;
                            // 2048 * 800 = 1,638,400 bytes. One buffer is reused for every file,
                            // including all files of a directory enumeration.
                            byte[] arrBuffer = new byte[2048 * 800];		// 1.6M的缓冲区

                            // A null file is the signal to try the name as a directory instead.
                            PFSFile file = session.open(descFile);
                            if(file == null)
                            {
                                // Only a name that AlgoPath treats as a path is enumerated.
                                // Otherwise bSuccess stays false.
                                if( AlgoPath.isPath(clm.strRemotePathFileName) == true )
                                {
                                    session.close(file);

                                    PFSEnumFileCBForDownload cb = new PFSEnumFileCBForDownload();
                                    cb.strLocalPath = clm.strLocalPath;
                                    cb.arrBuffer = arrBuffer;
                                    cb.crypter = bakMgr.GetCrypter();
                                    // Recursive enumeration downloads each file through the
                                    // callback. The reply reflects enumFile's result, not each
                                    // file's download result.
                                    bSuccess = session.enumFile(clm.strRemotePathFileName, true, cb);
                                }
                            }
                            else
                            {
                                PFSFileInfo fileInfo = file.getInfo();
                                // A directory entry that opened successfully is not downloaded on
                                // this branch, so bSuccess stays false for it.
                                if(fileInfo != null && file.getInfo().bIsPath == false)
                                {
                                    session.close(file);

                                    // Only the last path segment is used locally. For example,
                                    // remote "a/b/photo.jpg" lands as strLocalPath + "photo.jpg".
                                    String strFileName = AlgoPath.getRight( clm.strRemotePathFileName );
                                    File localPath = new File(clm.strLocalPath);
                                    // Creates only the final directory level. mkdir does not
                                    // create missing parents.
                                    localPath.mkdir();

                                    boolean bBlockCrypte = false;
                                    // Types 1 to 15 are scanned. The first type that is flagged in
                                    // BAK_TYPE_BLOCK_CRYPTE and whose path string appears in the
                                    // remote name switches the download to block decryption.
                                    for(int n=1; n<16; n++)
                                    {
                                        if(Common.BAK_TYPE_BLOCK_CRYPTE[n]==true  && clm.strRemotePathFileName.contains(Common.BAK_TYPE_PATH_STRING[n])==true)
                                        {
                                            bBlockCrypte=true;
                                            break;
                                        }
                                    }
                                    // Success requires exactly PFS_FILE_DOWNLOAD.SUCCESS. Any
                                    // other result is reported as a failure.
                                    if(Helper.DownloadFileFromPFS(session, descFile, clm.strLocalPath + strFileName, arrBuffer, bakMgr.GetCrypter(), null, null, bBlockCrypte) == Common.PFS_FILE_DOWNLOAD.SUCCESS)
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

                if(session != null)
                {
                    // The session is ended with false and then released on every path where one
                    // was created.
                    session.end(false);
                    session.release();
                }

                m_LogicCB.OnPFSDownload(msg.nExterdMask, msg.nSerialNumber, bSuccess);
            }
            break;

            case 36:
            {
                boolean         bSuccess    = false;
                PFSSession      session     = null;
                // An empty string is sent back when no session could be opened.
                String          strPathList = "";

                CLMPFSEnumFile.Ex2Core clm = (CLMPFSEnumFile.Ex2Core)msg.objMsg;

                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);
                if( bakMgr != null )
                {
                    PFS pfs = bakMgr.GetPFS();
                    if( pfs.getPackCount() != 0 )
                    {
                        PFSSessionDesc descSession = new PFSSessionDesc();
                        descSession.reset();
                        descSession.nPackIndex = pfs.getPackCount() - 1;
                        session = pfs.createSession(descSession);

                        if( session != null )
                        {
                            session.begin();

                            PFSEnumFileCBForShow cb = new PFSEnumFileCBForShow();
                            cb.sb = new StringBuilder();
                            // Recursive enumeration collects names only. bSuccess is enumFile's
                            // own result.
                            bSuccess = session.enumFile(clm.strRemotePathFileName, true, cb);
                            strPathList = cb.sb.toString();

                            // end is called here while the session is known to be open. release
                            // below runs for any non-null session.
                            session.end( false );
                        }
                    }
                }

                if( session != null )
                    session.release();

                m_LogicCB.OnPFSEnumFile(msg.nExterdMask, msg.nSerialNumber, strPathList, bSuccess);
            }
            break;

            //****************************************************************************
            case 37:
            {
                TreeMapEx<Long,String>  temMap      = null;

                if( msg.nMessageID == 37 )
                    temMap      = null;
                else
                    temMap      = new TreeMapEx<>();

                temMap.entrySet();
            }
            break;

            // 清理数据
            case 38:
            {
                // ClearExterdFile refuses while any manager works. Its boolean goes back as arg2
                // of reply 108.
                boolean bSuccess=ClearExterdFile();
                Message newmsg=Message.obtain();
                newmsg.what= 108;
                newmsg.arg1=msg.nSerialNumber;
                newmsg.arg2=bSuccess?1:0;
                m_LogicCB.SendMessage(msg.nExterdMask,newmsg);
            }
            break;

            case 39:
            {
                CLMGetAllUserDataSize.Ex2Core  clm = (CLMGetAllUserDataSize.Ex2Core)msg.objMsg;
                CLMGetAllUserDataSize.Core2Ex newclm    = new CLMGetAllUserDataSize.Core2Ex();
                newclm.lCapacityMax=-1;
                newclm.lAllUserDataSize=-1;

                UserBakMgr bakMgr = GetUserBackupMgr(clm.eMethod);

                // The two sizes stay at -1 unless the manager exists and IsWorking() returns false;
                // arg2 tells the receiver whether real sizes were filled in.
                if(bakMgr != null && bakMgr.IsWorking()==false)
                {
                    newclm.lCapacityMax=bakMgr.GetCapacityMax();
                    newclm.lAllUserDataSize=bakMgr.GetPFS().getAllUserDataFileSize();
                }


                Message newmsg=Message.obtain();
                newmsg.what= 109;
                newmsg.arg1=msg.nSerialNumber;
                newmsg.arg2=(newclm.lAllUserDataSize!=-1)?1:0;
                newmsg.obj=newclm;
                m_LogicCB.SendMessage(msg.nExterdMask,newmsg);
            }
            break;

            // Unknown IDs are ignored without a reply, but still fall through to recycling below.
            default:
            {

            }
            break;
        }

        // After this point the message object belongs to the pool and GetIdleMessage may hand it
        // to another caller. A sender must not touch a message once it has been pushed.
        RecycleMessage(msg);

        return true;
    }




    /***************************************************************************
     *                          获取设置
     ***************************************************************************/
    public Context GetContext()
    {
        return m_Context;
    }
    public BackupRestoreSetting GetUserSetting()
    {
        return m_UserSetting;
    }
    public LogicCallBack GetLogicCallBack()
    {
        return m_LogicCB;
    }
    /**
     * A linear search that returns the first non-null manager whose description has the given
     * method, or null. Case 5 checks this before creating a manager, so one method normally maps
     * to one manager.
     */
    public UserBakMgr GetUserBackupMgr( Common.BAK_METHOD eMethod )
    {
        for( UserBakMgr mgr : m_listBackupMgr )
        {
            if( mgr != null && mgr.GetDesc().eMethod == eMethod )
            {
                return mgr;
            }
        }
        return null;
    }




    /***************************************************************************
     *                      向CoreLogic内部添加、删除模块
     ***************************************************************************/
    public synchronized boolean CreateBackupMgr( int nExterdMask, int nSerialNumber, UserBakDesc desc )
    {
        boolean bResult = false;
        // The manager is initialized with this instance before it is added to the list.
        UserBakMgr newBackupMgr = new UserBakMgr();
        Common.CREATE_USER_BAK_MGR_RESULT eResult = newBackupMgr.Initialize( this, desc );
        if( eResult == Common.CREATE_USER_BAK_MGR_RESULT.SUCCESS )
        {
            // Only a fully successful initialization enters the list, so a failed manager is never
            // ticked by Loop.
            m_listBackupMgr.add( newBackupMgr );
        }

        // A reply is sent for every result, failures included, with the exact enum in obj.
        m_LogicCB.OnCreateUserBakMgr( nExterdMask, nSerialNumber, eResult );

        return bResult;
    }
    public synchronized boolean DeleteBackupMgr( Common.BAK_METHOD eMethod )
    {
        boolean bSuccess = false;

        // 获取对应的Manager指针
        UserBakMgr bakMgr = GetUserBackupMgr(eMethod);

        // 检查指针是否为空和能否进行操作
        if( bakMgr == null || bakMgr.IsWorking() == true )
        {
            // A busy manager is never removed. Removing it mid-operation would leave its work
            // unticked.
            return false;
        }

        // The list is scanned backwards so that removing by index cannot shift entries still to be
        // visited. The loop stops at the first match.
        for( int n = m_listBackupMgr.size() - 1; n >= 0; n-- )
        {
            UserBakMgr temp = m_listBackupMgr.get(n);
            if( temp.GetDesc().eMethod == eMethod )
            {
                // The manager leaves the list before Release() runs, so it is gone even when
                // Release() returns false.
                UserBakMgr mgr = m_listBackupMgr.remove(n);
                bSuccess = mgr.Release();
                break;
            }
        }
        return bSuccess;
    }




    /***************************************************************************
     *                               消息队列
     ***************************************************************************/
    public synchronized void RegisterExterdListener( Handler handle, Common.BAK_EXTERD eExterd )
    {
        // Each slot holds one handler. Registering again for the same type replaces the earlier
        // handler. The lock on the array matches the one SendMessage holds while posting.
        synchronized( m_arrExterdListener )
        {
            m_arrExterdListener[eExterd.GetValue()] = handle;
        }
    }
    public synchronized void UnregisterExterdListener( Handler handle )
    {
        synchronized( m_arrExterdListener )
        {
            // All nine slots are checked, so a handler registered under several types is cleared
            // from each of them.
            for (int i = 0; i < 9; i++)
            {
                if (m_arrExterdListener[i] != null && m_arrExterdListener[i].equals(handle))
                {
                    m_arrExterdListener[i] = null;
                }
            }
        }
    }
    public void UnregisterExterdListenerByType( Common.BAK_EXTERD eExterd )
    {
        synchronized( m_arrExterdListener )
        {
            // This clears the slot for the type whatever handler is in it. It locks only the
            // array, not this instance.
            m_arrExterdListener[ eExterd.GetValue() ] = null;
        }
    }
    public synchronized void PushMessage(CoreLogicMessage msg )
    {
        // New requests go to the tail, while PopMessage takes from the head, which gives first-in,
        // first-out order.
        m_listMsg.add( msg );
    }
    public synchronized CoreLogicMessage GetIdleMessage( Common.BAK_EXTERD eExterd )
    {
        CoreLogicMessage    msg         = null;
        if( m_listIdleMsg.isEmpty() == true )
        {
            msg = new CoreLogicMessage();
        }
        else
        {
            // Reuses the most recently recycled message, taken from the tail to avoid shifting the
            // list.
            msg = m_listIdleMsg.remove( m_listIdleMsg.size() - 1 );
        }

        // Fields are reset on every hand-out, because recycling leaves the previous ID, serial and
        // payload in place. The caller must set nMessageID, nSerialNumber and objMsg before
        // pushing.
        msg.nMessageID  = -1;
        msg.nSerialNumber      = -1;
        // The single mask bit for the requesting component. Replies to this message reach only
        // that listener.
        msg.nExterdMask = Common.BAK_EXTERD_MASK[ eExterd.GetValue() ];
        msg.objMsg      = null;

        return msg;
    }
    public synchronized CoreLogicMessage GetIdleMessage(int nExterdMask)
    {
        CoreLogicMessage    msg         = null;
        if( m_listIdleMsg.isEmpty() == true )
        {
            msg = new CoreLogicMessage();
        }
        else
        {
            msg = m_listIdleMsg.remove( m_listIdleMsg.size() - 1 );
        }

        msg.nMessageID  = -1;
        msg.nSerialNumber      = -1;
        // This overload takes a raw mask, so a caller can OR several BAK_EXTERD_MASK bits together
        // and have every reply fan out to all of those listeners.
        msg.nExterdMask = nExterdMask;
        msg.objMsg      = null;

        return msg;
    }
    private synchronized CoreLogicMessage PopMessage()
    {
        if( m_listMsg.isEmpty() == true )
        {
            return null;
        }
        else
        {
            // Removes from the head, keeping arrival order. An empty queue yields null, which
            // makes OnMessage return false.
            return m_listMsg.remove(0);
        }
    }
    private synchronized void RecycleMessage(CoreLogicMessage msg )
    {
        // Without this guard, a message recycled twice would sit in the pool twice, and two
        // callers could receive the same object.
        if(m_listIdleMsg.indexOf(msg) == -1)
            m_listIdleMsg.add( msg );
    }



    // 清理节点物理文件
    private boolean ClearExterdFile()
    {
        // 判断是否有节点正在执行工作
        for(UserBakMgr tempUserBackMgr: m_listBackupMgr)
        {
            // Any working manager aborts the cleanup before a single file is touched, and the
            // caller is told false.
            if(tempUserBackMgr.IsWorking())
            {
                return false;
            }
        }

        // 对当前主目录下的所有节点进行扫描并将其删除（PFS与Private目录除外）
        File[] arrFile = (new File(Common.FILE_ROOT)).listFiles();
        // A missing or unreadable root gives null from listFiles. That counts as nothing to clean
        // and returns true.
        if( arrFile == null )
        {
            return true;
        }
        for(File temp:arrFile )
        {
            // FOLDER_FLAG is appended before the suffix test, so files and directories are matched
            // the same way.
            String strPath = temp.getPath() + Common.FOLDER_FLAG;
            // Only top-level entries are examined. The suffix test also keeps names that merely
            // end in those letters, for example "OldPFS".
            if(strPath.endsWith("PFS/") == false
                    && strPath.endsWith("Private/") == false )
            {
                // Every other entry, file or directory, is deleted through Util.DeletePath.
                Util.DeletePath(temp);
            }
        }

        return true;
    }




    /***************************************************************************
     *                      备份模块回调CoreLogic
     ***************************************************************************/
    private class InternalLogicCB implements LogicCallBack
    {
        /**
         * Log text goes to the BAK_EXTERD_MASK[3] listener only, as message 40 with no serial
         * number.
         */
        public synchronized void Println( String strContent )
        {
            Message msg=Message.obtain();
            msg.what=40;
            msg.obj=strContent;
            SendMessage( Common.BAK_EXTERD_MASK[3], msg );
        }

        public synchronized void OnEnumUserBakMgr( int nExterdMask, int nSerialNumber, boolean[] arrExist )
        {
            CLMEnumUserBakMgr.Core2Ex clm   = new CLMEnumUserBakMgr.Core2Ex();
            // The flags array from case 4 is handed over by reference, not copied.
            clm.arrExist = arrExist;

            Message msg = Message.obtain();
            msg.what    = 41;
            msg.arg1    = nSerialNumber;
            msg.obj     = clm;

            SendMessage( nExterdMask, msg );
        }
        public synchronized void OnCreateUserBakMgr( int nExterdMask, int nSerialNumber, Common.CREATE_USER_BAK_MGR_RESULT eResult )
        {
            Message msg = Message.obtain();
            msg.what    = 42;
            msg.arg1    = nSerialNumber;
            // Both the fresh creation and the already-existing case count as success in arg2. obj
            // keeps the exact result so that a receiver can tell them apart.
            msg.arg2    = ( eResult == Common.CREATE_USER_BAK_MGR_RESULT.SUCCESS || eResult == Common.CREATE_USER_BAK_MGR_RESULT.SUCCESS_EXIST_ALREADY )?1:0;
            msg.obj     = eResult;

            SendMessage( nExterdMask, msg );
        }
        public synchronized void OnDeleteUserBakMgr( int nExterdMask, int nSerialNumber, boolean bSuccess )
        {
            Message msg = Message.obtain();
            msg.what    = 43;
            msg.arg1    = nSerialNumber;
            msg.arg2    = bSuccess?1:0;

            SendMessage( nExterdMask, msg );
        }
        public synchronized void OnEnumMachine( int nExterdMask, int nSerialNumber, Common.BAK_METHOD eMethod, String strMachineName, ArrayListEx<MachineInfo> listInfo, boolean bSuccess )
        {
            CLMEnumMachine.Core2Ex clm       = new CLMEnumMachine.Core2Ex();
            clm.eMethod                 = eMethod;
            clm.strSpecifyMachineName   = strMachineName;
            // The list is null on the refusal path in case 9.
            clm.listInfo                = listInfo;

            Message msg = Message.obtain();
            msg.what    = 49;
            msg.arg1    = nSerialNumber;
            msg.arg2    = bSuccess?1:0;
            msg.obj     = clm;

            SendMessage( nExterdMask, msg );
        }
        public synchronized void OnCreateMachine( int nExterdMask, int nSerialNumber, boolean bSuccess )
        {
            Message msg = Message.obtain();
            msg.what    = 47;
            msg.arg1    = nSerialNumber;
            msg.arg2    = bSuccess?1:0;

            SendMessage( nExterdMask, msg );
        }
        public synchronized void OnDeleteMachine( int nExterdMask, int nSerialNumber, boolean bSuccess )
        {
            Message msg = Message.obtain();
            msg.what    = 48;
            msg.arg1    = nSerialNumber;
            msg.arg2    = bSuccess?1:0;

            SendMessage( nExterdMask, msg );
        }

        public synchronized void OnSelectMachine( int nExterdMask, int nSerialNumber, boolean bSuccess )
        {
            Message msg = Message.obtain();
            msg.what    = 50;
            msg.arg1    = nSerialNumber;
            msg.arg2    = bSuccess?1:0;

            SendMessage( nExterdMask, msg );
        }



        public synchronized void OnBackupStart( int nExterdMask, int nSerialNumber, Common.BAK_METHOD eMethod, String strMachineName )
        {
            CLMBackup.Core2ExBegin      clm = new CLMBackup.Core2ExBegin();
            clm.eMethod             = eMethod;
            clm.strMachineName      = strMachineName;

            Message msg = Message.obtain();
            msg.what    = 51;
            msg.arg1    = nSerialNumber;
            msg.obj     = clm;

            SendMessage( nExterdMask, msg );
        }
        public synchronized void OnBackupEnd( int nExterdMask, int nSerialNumber, Common.BAK_METHOD eMethod, String strMachineName, Common.BACKUP_RESTORE_RESULT eResult )
        {
            CLMBackup.Core2ExEnd        clm = new CLMBackup.Core2ExEnd();
            clm.eMethod             = eMethod;
            clm.strMachineName      = strMachineName;

            Message msg = Message.obtain();
            msg.what    = 52;
            msg.arg1    = nSerialNumber;
            // The result enum's numeric value travels in arg2, while obj identifies the method and
            // machine.
            msg.arg2    = eResult.GetValue();
            msg.obj     = clm;

            SendMessage( nExterdMask, msg );
        }
        @Override
        public void OnBackupUploadSpeed(int nExterdMask, int nSerialNumber, long lSpeed)
        {
            Message msg = Message.obtain();
            msg.what = 55;
            // A 64-bit speed does not fit one int argument, so it is split. arg1 gets the high 32
            // bits and the int cast keeps the low 32 bits in arg2. For example, 0x1_0000_0005
            // gives arg1 = 1 and arg2 = 5, and the value can be rebuilt as ((long)arg1 << 32) |
            // (arg2 & 0xFFFFFFFFL).
            msg.arg1 = (int)(lSpeed >>> 32);
            msg.arg2 = (int)(lSpeed&(~0L));
            SendMessage( nExterdMask, msg );
        }

        public synchronized void OnBackupProgress( int nExterdMask, int nSerialNumber, ProgressParam pp )
        {
            CLMBackup.Core2ExProgress   clm = new CLMBackup.Core2ExProgress();
            // Progress events carry no serial number. The receiver identifies them by the what
            // code alone.
            clm.pp                  = pp;

            Message msg = Message.obtain();
            msg.what    = 56;
            msg.obj     = clm;

            SendMessage( nExterdMask, msg );
        }
        public synchronized void OnBackupSingleTaskResult( int nExterdMask, AlgoUUID uuidTask, Common.DATA_GET_RESULT eResult )
        {
            CLMBackup.Core2ExSingleTaskResult clm = new CLMBackup.Core2ExSingleTaskResult();
            // Per-task results are keyed by the task UUID instead of a serial number.
            clm.uuidTask    = uuidTask;
            clm.eResult     = eResult;

            Message msg = Message.obtain();
            msg.what    = 53;
            msg.obj     = clm;

            SendMessage( nExterdMask, msg );
        }
        @Override
        public void OnBackupSuspendResumeWhenWifiChange( int nExterdMask, int nSerialNumber, boolean bEnable )
        {
            Message msg = Message.obtain();
            msg.what = 54;
            msg.arg1 = nSerialNumber;
            // arg2 is 1 when work resumes and 0 when it is suspended after a Wi-Fi change.
            msg.arg2 = bEnable?1:0;
            SendMessage( nExterdMask, msg );
        }

        public synchronized void OnRestoreStart( int nExterdMask, int nSerialNumber )
        {
            Message msg = Message.obtain();
            msg.what    = 57;
            msg.arg1    = nSerialNumber;

            SendMessage( nExterdMask, msg );
        }
        public synchronized void OnRestoreNotifyTaskInfo( int nExterdMask, int nSerialNumber, ArrayListEx<RestoreFileInfo> listTask )
        {
            CLMRestore.Core2ExNotify clm = new CLMRestore.Core2ExNotify();
            // The task list is passed by reference inside the payload.
            clm.listTask = listTask;

            Message msg = Message.obtain();
            msg.what    = 58;
            msg.arg1    = nSerialNumber;
            msg.obj     = clm;

            SendMessage( nExterdMask, msg );
        }
        public synchronized void OnRestoreEnd( int nExterdMask, int nSerialNumber, Common.BACKUP_RESTORE_RESULT eResult )
        {
            Message msg = Message.obtain();
            msg.what    = 59;
            msg.arg1    = nSerialNumber;
            msg.arg2    = eResult.GetValue();

            SendMessage( nExterdMask, msg );
        }
        @Override
        public void OnRestoreDownloadSpeed(int nExterdMask, int nSerialNumber, long lSpeed) {
            Message msg = Message.obtain();
            msg.what = 60;
            // The same high/low split as the upload speed, sent as message 60.
            msg.arg1 = (int)(lSpeed >>> 32);
            msg.arg2 = (int)(lSpeed&(~0L));
            SendMessage( nExterdMask, msg );
        }
        public synchronized void OnRestoreProgress( int nExterdMask, int nSerialNumber, ProgressParam pp )
        {
            CLMRestore.Core2ExProgress  clm = new CLMRestore.Core2ExProgress();
            clm.pp                  = pp;

            Message msg = Message.obtain();
            msg.what    = 63;
            msg.obj     = clm;

            SendMessage( nExterdMask, msg );
        }
        public synchronized void OnRestoreSingleTaskResult( int nExterdMask, AlgoUUID uuidTask, Common.DATA_SET_RESULT eResult )
        {
            CLMRestore.Core2ExSingleTaskResult clm = new CLMRestore.Core2ExSingleTaskResult();
            clm.uuidTask    = uuidTask;
            clm.eResult     = eResult;

            Message msg = Message.obtain();
            msg.what    = 61;
            msg.obj     = clm;

            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnRestoreSuspendResumeWhenWifiChange(int nExterdMask, int nSerialNumber, boolean bEnable)
        {
            Message msg = Message.obtain();
            msg.what = 62;
            msg.arg1 = nSerialNumber;
            msg.arg2 = bEnable?1:0;
            SendMessage( nExterdMask, msg );
        }

        public void OnDeviceCopyServerShakeHandStart(int nExterdMask, int nSerialNumber)
        {
            Message msg = Message.obtain();
            // The device copy callbacks below follow one scheme: the serial number goes in arg1, a
            // success flag goes in arg2 where there is one, and any data goes in a CLMDeviceCopy
            // payload.
            msg.what        = 66;
            msg.arg1        = nSerialNumber;
            SendMessage( nExterdMask, msg );
        }

        @Override
        public void OnDeviceCopyServerFindClient(int nExterdMask, int nSerialNumber, String strIP, String strName)
        {
            CLMDeviceCopy.Core2ExFindClient clm=new CLMDeviceCopy.Core2ExFindClient();
            clm.strIP=strIP;
            clm.strName=strName;

            Message msg= Message.obtain();
            msg.what=68;
            msg.arg1=nSerialNumber;
            msg.obj=clm;
            SendMessage(nExterdMask, msg);
        }

        @Override
        public void OnDeviceCopyServerClientAccept(int nExterdMask,int nSerialNumber,boolean bAccept)
        {
            CLMDeviceCopy.Core2ExClientAccept clm=new CLMDeviceCopy.Core2ExClientAccept();
            clm.bAccept=bAccept;

            Message msg= Message.obtain();
            msg.what=69;
            msg.arg1=nSerialNumber;
            msg.obj=clm;
            SendMessage(nExterdMask, msg);
        }

        public void OnDeviceCopyServerShakeHandEnd(int nExterdMask,int nSerialNumber,boolean bSuccess)
        {
            Message msg= Message.obtain();
            msg.what=67;
            msg.arg1=nSerialNumber;
            msg.arg2=bSuccess?1:0;
            SendMessage(nExterdMask, msg);
        }

        public void OnDeviceCopyServerPrepareStart(int nExterdMask,int nSerialNumber)
        {
            Message msg= Message.obtain();
            msg.what=70;
            msg.arg1=nSerialNumber;
            SendMessage(nExterdMask, msg);
        }

        public void OnDeviceCopyServerPrepareProgerss(int nExterdMask,int nSerialNumber,ProgressParam pp)
        {
            CLMDeviceCopy.Core2ExServerProgress clm=new CLMDeviceCopy.Core2ExServerProgress();
            clm.pp=pp;

            Message msg= Message.obtain();
            msg.what=71;
            msg.arg1=nSerialNumber;
            msg.obj=clm;
            SendMessage(nExterdMask, msg);

        }

        public void OnDeviceCopyServerPrepareEnd(int nExterdMask,int nSerialNumber,boolean bSuccess)
        {
            Message msg= Message.obtain();
            msg.what=72;
            msg.arg1=nSerialNumber;
            msg.arg2=bSuccess?1:0;
            SendMessage(nExterdMask, msg);

        }

        public void OnDeviceCopyServerStart(int nExterdMask,int nSerialNumber)
        {
            Message msg= Message.obtain();
            msg.what=79;
            msg.arg1=nSerialNumber;
            SendMessage(nExterdMask, msg);
        }

        public void OnDeviceCopyServerEnd(int nExterdMask,int nSerialNumber,Common.DEVICE_COPY_END_REASON eReason)
        {
            CLMDeviceCopy.Core2ExServerEnd clm=new CLMDeviceCopy.Core2ExServerEnd();
            // The end reason travels as the enum itself inside the payload, not as an integer
            // argument.
            clm.eReason=eReason;

            Message msg= Message.obtain();
            msg.what=80;
            msg.arg1=nSerialNumber;
            msg.obj=clm;
            SendMessage(nExterdMask, msg);
        }

        public void OnDeviceCopyServerChangeIP(int nExterdMask,int nSerialNumber,String strIP)
        {
            CLMDeviceCopy.Core2ExServerChangeIP clm=new CLMDeviceCopy.Core2ExServerChangeIP();
            clm.strIP=strIP;

            Message msg= Message.obtain();
            msg.what=73;
            msg.arg1=nSerialNumber;
            msg.obj=clm;
            SendMessage(nExterdMask, msg);
        }

        public void OnDeviceCopyClientShakeHandStart(int nExterdMask,int nSerialNumber)
        {
            Message msg= Message.obtain();
            msg.what=74;
            msg.arg1=nSerialNumber;
            SendMessage(nExterdMask, msg);
        }

        public void OnDeviceCopyClientFindServer(int nExterdMask,int nSerialNumber,String strIP,String strName)
        {
            CLMDeviceCopy.Core2ExFindServer clm=new CLMDeviceCopy.Core2ExFindServer();
            clm.strIP=strIP;
            clm.strName=strName;

            Message msg= Message.obtain();
            msg.what=76;
            msg.arg1=nSerialNumber;
            msg.obj=clm;
            SendMessage(nExterdMask, msg);
        }

        public void OnDeviceCopyClientShakeHandEnd(int nExterdMask,int nSerialNumber,boolean bSuccess)
        {
            Message msg= Message.obtain();
            msg.what=75;
            msg.arg1=nSerialNumber;
            msg.arg2=bSuccess?1:0;
            SendMessage(nExterdMask, msg);
        }

        public void OnDeviceCopyClientPrepareStart(int nExterdMask,int nSerialNumber)
        {
            Message msg= Message.obtain();
            msg.what=77;
            msg.arg1=nSerialNumber;
            SendMessage(nExterdMask, msg);
        }

        public void OnDeviceCopyClientPrepareEnd(int nExterdMask,int nSerialNumber,boolean bSuccess)
        {
            Message msg= Message.obtain();
            msg.what=78;
            msg.arg1=nSerialNumber;
            msg.arg2=bSuccess?1:0;
            SendMessage(nExterdMask, msg);
        }

        public void OnDeviceCopyClientStart(int nExterdMask,int nSerialNumber)
        {
            Message msg= Message.obtain();
            msg.what=81;
            msg.arg1=nSerialNumber;
            SendMessage(nExterdMask, msg);
        }

        public void OnDeviceCopyClientNotifyTaskInfo(int nExterdMask,int nSerialNumber,ArrayListEx<RestoreFileInfo> listTask)
        {
            CLMDeviceCopy.Core2ExClientNotify clm=new CLMDeviceCopy.Core2ExClientNotify();
            clm.listTask =listTask;

            Message msg = Message.obtain();
            msg.what    = 82;
            msg.arg1    = nSerialNumber;
            msg.obj     = clm;
            SendMessage( nExterdMask, msg );
        }

        public void OnDeviceCopyClientEnd(int nExterdMask,int nSerialNumber,Common.DEVICE_COPY_END_REASON eReason)
        {
            CLMDeviceCopy.Core2ExClientEnd clm=new CLMDeviceCopy.Core2ExClientEnd();
            clm.eReason=eReason;

            Message msg = Message.obtain();
            msg.what    = 83;
            msg.arg1    = nSerialNumber;
            msg.obj     = clm;
            SendMessage( nExterdMask, msg );
        }

        public void OnDeviceCopyClientSingleTaskResult(int nExterdMask,AlgoUUID uuidTask,Common.DATA_SET_RESULT eResult)
        {
            CLMDeviceCopy.Core2ExClientSingleTaskResult clm= new CLMDeviceCopy.Core2ExClientSingleTaskResult();
            clm.uuidTask=uuidTask;
            clm.eResult=eResult;

            Message msg = Message.obtain();
            msg.what    = 84;
            msg.obj     = clm;
            SendMessage( nExterdMask, msg );
        }

        public void OnDeviceCopyClientDownloadSpeed( int nExterdMask, int nSerialNumber, long lSpeed )
        {
            Message msg = Message.obtain();
            msg.what = 85;
            // The download speed is split across arg1 and arg2 exactly like the other speed
            // callbacks.
            msg.arg1 = (int)(lSpeed >>> 32);
            msg.arg2 = (int)(lSpeed&(~0L));
            SendMessage( nExterdMask, msg );
        }

        public void OnDeviceCopyClientProgress(int nExterdMask,int nSerialNumber,ProgressParam pp)
        {
            CLMDeviceCopy.Core2ExClientProgress clm=new CLMDeviceCopy.Core2ExClientProgress();
            clm.pp=pp;

            Message msg = Message.obtain();
            msg.what    = 86;
            msg.obj     = clm;
            SendMessage( nExterdMask, msg );
        }

        public void OnDeviceCopyClientChangeIP(int nExterdMask,int nSerialNumber,String strIP)
        {
            CLMDeviceCopy.Core2ExClientChangeIP clm=new CLMDeviceCopy.Core2ExClientChangeIP();
            clm.strIP=strIP;

            Message msg= Message.obtain();
            msg.what=87;
            msg.obj=clm;
            // The IP change event for the client carries no serial number, unlike the server
            // variant.
            SendMessage(nExterdMask, msg);
        }

        public synchronized void OnEnumSnapshot( int nExterdMask, int nSerialNumber, ArrayListEx<BackupSimpleInfo> listInfo, boolean bSuccess )
        {
            CLMEnumSnapshot.Core2Ex clm = new CLMEnumSnapshot.Core2Ex();
            // A null list marks the refusal paths from case 19.
            clm.listInfo = listInfo;

            Message msg = Message.obtain();
            msg.what    = 88;
            msg.arg1    = nSerialNumber;
            msg.arg2    = bSuccess?1:0;
            msg.obj     = clm;

            SendMessage( nExterdMask, msg );
        }

        // 枚举快照详细信息的回调函数
        public synchronized void OnEnumSnapshotDetail(int nExterdMask, int nSerialNumber, int nSnapshotIndex, BackupSnapshotInfo info, boolean bSuccess)
        {
            CLMEnumSnapshotDetail.Core2Ex clm = new CLMEnumSnapshotDetail.Core2Ex();
            // -1 arrives here from the failure paths of case 20.
            clm.nSnapshotIndex  = nSnapshotIndex;
            clm.info            = info;

            Message msg = Message.obtain();
            msg.what    = 89;
            msg.arg1    = nSerialNumber;
            msg.arg2    = bSuccess?1:0;
            msg.obj     = clm;

            SendMessage( nExterdMask, msg );
        }

        //存储空间不足的信息回调
        public void OnLackSpaceWarning(int nExterdMask,int nSerialNumber)
        {
            Message msg=Message.obtain();
            // This event carries only the serial number, with no payload.
            msg.what=90;
            msg.arg1=nSerialNumber;
            SendMessage(nExterdMask,msg);
        }

        //注册短信应用的通知
        public void OnRegisterSMSApp(int nExterdMask,int nSerialNumber)
        {
            Message msg=Message.obtain();
            msg.what=91;
            msg.arg1=nSerialNumber;
            SendMessage(nExterdMask,msg);
        }

        //取消注册短信应用的通知
        public void OnUnregisterSMSApp(int nExterdMask,int nSerialNumber)
        {
            Message msg=Message.obtain();
            msg.what=92;
            msg.arg1=nSerialNumber;
            SendMessage(nExterdMask,msg);
        }

        @Override
        public void OnBackupDetailInfoSingle(int nExterdMask, int nSerialNumber, CLMGetBackupDetailInfo.Core2ExSingle clm)
        {
            Message msg=Message.obtain();
            msg.what=93;
            msg.arg1=nSerialNumber;
            // The payload is forwarded unchanged. It is null when case 22 refused the request.
            msg.obj=clm;
            SendMessage(nExterdMask,msg);
        }

        @Override
        public void OnBackupDetailInfoCombin(int nExterdMask, int nSerialNumber, CLMGetBackupDetailInfo.Core2ExCombin clm)
        {
            Message msg=Message.obtain();
            msg.what=94;
            msg.arg1=nSerialNumber;
            msg.obj=clm;
            SendMessage(nExterdMask,msg);
        }

        @Override
        public void OnCreatePictureLoader(int nExterdMask, int nSerialNumber, PictureLoader loader)
        {
            CLMBrowserPicture.Core2ExCreateLoader clm= new CLMBrowserPicture.Core2ExCreateLoader();
            // A null loader tells the receiver that creation was refused.
            clm.loader=loader;

            Message msg= Message.obtain();
            msg.what= 95;
            msg.arg1=nSerialNumber;
            msg.obj=clm;
            SendMessage(nExterdMask,msg);
        }

        @Override
        public void OnReleasePictureLoader(int nExterdMask, int nSerialNumber, boolean bSuccess)
        {
            Message msg= Message.obtain();
            msg.what=96;
            msg.arg1=nSerialNumber;
            msg.arg2=bSuccess?1:0;
            SendMessage(nExterdMask,msg);
        }

        @Override
        public void OnCreateVideoLoader(int nExterdMask, int nSerialNumber, VideoLoader loader)
        {
            CLMBrowserVideo.Core2ExCreateLoader clm= new CLMBrowserVideo.Core2ExCreateLoader();
            clm.loader=loader;

            Message msg= Message.obtain();
            msg.what=97;
            msg.arg1=nSerialNumber;
            msg.obj=clm;
            SendMessage(nExterdMask,msg);
        }

        @Override
        public void OnReleaseVideoLoader(int nExterdMask, int nSerialNumber, boolean bSuccess)
        {
            Message msg= Message.obtain();
            msg.what=98;
            msg.arg1=nSerialNumber;
            msg.arg2=bSuccess?1:0;
            SendMessage(nExterdMask,msg);
        }

        @Override
        public void OnCreateMusicLoader(int nExterdMask, int nSerialNumber, MusicLoader loader)
        {
            CLMBrowserMusic.Core2ExCreateLoader clm= new CLMBrowserMusic.Core2ExCreateLoader();
            clm.loader=loader;

            Message msg= Message.obtain();
            msg.what=99;
            msg.arg1=nSerialNumber;
            msg.obj=clm;
            SendMessage(nExterdMask,msg);
        }

        @Override
        public void OnReleaseMusicLoader(int nExterdMask, int nSerialNumber, boolean bSuccess)
        {
            Message msg= Message.obtain();
            msg.what=100;
            msg.arg1=nSerialNumber;
            msg.arg2=bSuccess?1:0;
            SendMessage(nExterdMask,msg);
        }

        @Override
        public synchronized void OnNotify( Common.NOTIFY_TYPE eType, String strContent )
        {
            Message msg=Message.obtain();
            msg.what=104;
            // The notice type's numeric value goes in arg1. Like Println, the notice always goes
            // to the BAK_EXTERD_MASK[3] listener.
            msg.arg1=eType.GetValue();
            msg.obj=strContent;
            SendMessage( Common.BAK_EXTERD_MASK[3], msg );
        }

        public synchronized void OnPFSDump(int nExterdMask, int nSerialNumber, boolean bSuccess)
        {
            Message msg=Message.obtain();
            msg.what=105;
            msg.arg1=nSerialNumber;
            msg.arg2=bSuccess?1:0;
            SendMessage(nExterdMask,msg);
        }

        public synchronized void OnPFSDownload(int nExterdMask, int nSerialNumber, boolean bSuccess)
        {
            Message msg=Message.obtain();
            msg.what=106;
            msg.arg1=nSerialNumber;
            msg.arg2=bSuccess?1:0;
            SendMessage(nExterdMask,msg);
        }

        public synchronized void OnPFSEnumFile(int nExterdMask, int nSerialNumber, String strPathList, boolean bSuccess)
        {
            Message msg=Message.obtain();
            msg.what=107;
            msg.arg1=nSerialNumber;
            msg.arg2=bSuccess?1:0;
            msg.obj=strPathList;
            SendMessage(nExterdMask,msg);
        }

        private void SendMessage( int nExterdMask, Message msg )
        {
            // The listener lock is held while posting, so no slot can be changed between the null
            // check and sendMessage.
            synchronized( m_arrExterdListener )
            {
                for( int i = 1; i < 9; i++ )
                {
                    // A slot receives the message when its mask bit is set in nExterdMask. For
                    // example, a mask of BAK_EXTERD_MASK[2] | BAK_EXTERD_MASK[5] reaches slots 2
                    // and 5 if both are registered.
                    if( ( Common.BAK_EXTERD_MASK[i] & nExterdMask ) != 0 && m_arrExterdListener[i] != null )
                    {
                        // Each handler gets its own copy from Message.obtain(msg), because one
                        // Message instance cannot sit in more than one queue.
                        m_arrExterdListener[i].sendMessage(Message.obtain(msg));
                    }
                }
            }
        }
    }
    /**
     * Callback for directory downloads. Case 35 fills the three fields before enumFile starts, and
     * every file of the enumeration shares them.
     */
    private class PFSEnumFileCBForDownload implements PFSEnumCallBack
    {
        public String strLocalPath;
        public byte[] arrBuffer;
        public BakRC4Crypter crypter;

        @Override
        public boolean onEnum(PFS pfs, PFSSession session, String strRemotePathFileName, PFSFileInfoInternal fii)
        {
            PFSFileInfo fi = fii.fi;
            // Directory entries are skipped but return true, so the enumeration continues into
            // their contents.
            if( fi.bIsPath )
                return true;

            strRemotePathFileName.replaceAll("/?", "\\$");
            // The remote name is appended as-is to the local root, so the remote folder structure
            // is rebuilt under it.
            String strLocalPathFileName = strLocalPath + strRemotePathFileName;

            // Creates missing parent directories and ensures no existing file sits at the target
            // before the download writes it.
            Util.MakeSureExistPathAndNoExistFile(strLocalPathFileName);

            PFSFileDesc descFile = new PFSFileDesc();
            descFile.reset();
            descFile.strFileName = strRemotePathFileName;
            descFile.fr.bWrite = false;
            descFile.fr.bRead = true;

            boolean bBlockCrypte = false;
            // The same type scan as the single-file path, applied to each file separately.
            for(int n=1; n<16; n++)
            {
                if(Common.BAK_TYPE_BLOCK_CRYPTE[n] == true && strRemotePathFileName.contains(Common.BAK_TYPE_PATH_STRING[n]) == true)
                {
                    bBlockCrypte = true;
                    break;
                }
            }
            // The download result is not checked.
            Helper.DownloadFileFromPFS(session, descFile, strLocalPathFileName, arrBuffer, crypter, null, null, bBlockCrypte);

            // Always true, so a failed file never stops the rest of the enumeration.
            return true;
        }
    }
    private class PFSEnumFileCBForShow implements PFSEnumCallBack
    {
        /**
         * Case 36 must set this before enumFile runs. onEnum appends to it without a null check.
         */
        public StringBuilder sb;

        @Override
        public boolean onEnum(PFS pfs, PFSSession session, String strRemotePathFileName, PFSFileInfoInternal fii)
        {
            PFSFileInfo fi = fii.fi;
            if( fi.bIsPath )
                return true;

            // Each file name is followed by a newline. For example, two files give
            // "a/b.jpg\nc.txt\n", including the trailing newline.
            sb.append( strRemotePathFileName );
            sb.append( "\n" );

            return true;
        }
    }


    private static final int CHECK_ERROR_FILE_TIME         = 30*1000;
    private static final int CHECK_DELAY_DELETE_EX_FILE_TIME       = 1000;

    // CoreLogic相关参数
    private Context                     m_Context       = null;
    private BackupRestoreSetting        m_UserSetting   = null;

    // CoreLogic相关模块
    private InternalLogicCB             m_LogicCB       = null;
    /**
     * Ticked first in every Loop pass. Its work state also overrides the backup state in the
     * get-state and set-state requests.
     */
    private DeviceCopyManager           m_DeviceCopyMgr = null;

    // 内部变量
    private ArrayListEx<UserBakMgr>             m_listBackupMgr = null;

    /**
     * Spent messages waiting to be reused. It is only grown by RecycleMessage and shrunk by
     * GetIdleMessage.
     */
    private ArrayListEx<CoreLogicMessage>       m_listIdleMsg   = null;
    /**
     * Requests not yet dispatched. It is guarded by this instance's monitor through the
     * synchronized queue methods.
     */
    private ArrayListEx<CoreLogicMessage>       m_listMsg       = null;
    /**
     * One handler per BAK_EXTERD slot. Access goes through synchronized blocks on the array
     * itself.
     */
    private Handler[]                           m_arrExterdListener = null;
    /**
     * The time of the previous Loop pass, used to compute the step passed to OnExecute.
     */
    private long                                m_lLastSystemTime   = 0;
}
