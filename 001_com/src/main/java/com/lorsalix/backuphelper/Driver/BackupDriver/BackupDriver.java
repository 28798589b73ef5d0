/*
 * Gives the app's front end a blocking, method-call interface to the DataOperationLogic core,
 * which otherwise works only through queued messages. Each request fills a CLM* Ex2Core object,
 * wraps it in an idle CoreLogicMessage for one of four channels (UI, UI_THREAD_2, UI_THREAD_3,
 * AUTO_BACKUP), pushes it, and then waits on that channel's CustomHandler, whose looper thread
 * copies incoming messages into a polled queue. Short queries take the first reply through
 * sendAndRecvSingleMsg and accept it only when its what matches the expected CORE2EX code. Long
 * jobs such as backup, restore and device copy loop on the queue and pass each message to a
 * progress callback until their end code arrives. initialize must run before any request, because
 * both the core reference and the handlers are set there. Each request clears its channel's queue
 * first, so a channel should serve one waiting caller at a time.
 */
package com.lorsalix.backuphelper.Driver.BackupDriver;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkCreator;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMsg;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.Address;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.BakMachineDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.UserBakDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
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
import com.lorsalix.backuphelper.Common.Message.CLMRestore;
import com.lorsalix.backuphelper.Common.Message.CLMSelectMachine;
import com.lorsalix.backuphelper.Common.Message.CLMWork;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineShowName;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.MusicCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PictureCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.RingtoneCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.VideoCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.ServerScanHelper;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.Service.BackupService;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BackupDriver extends DriverBase{

    /**
     * Sends ANMsg packets to one fixed server through an ANLink supplied by the owner; the ip and
     * port given to the constructor are the only target this forwarder ever uses.
     */
    public static class InfoForwarderImpl implements InfoForwarder {
        public InfoForwarderImpl(int nIp, short nPort, ANLink anLink) {
            m_nIp = nIp;
            m_nPort = nPort;
            this.anLink = anLink;
        }

        @Override
        public boolean forwarder(ANMsg anMsg) {
            // A new ANAddress is reset and filled on each call, so the forwarder keeps no state
            // between sends apart from ip, port and link.
            ANAddress addressServer = new ANAddress();
            addressServer.reset();
            addressServer.m_ip = m_nIp;
            addressServer.m_port = m_nPort;
            // Synchronizing on the link object means two threads sharing this ANLink cannot be
            // inside sendMsg through this path at the same time, whether they use the same
            // forwarder or different ones.
            synchronized (anLink) {
                anLink.sendMsg(addressServer,anMsg);
            }
            // The result of sendMsg is not read, so this returns true even when the send fails;
            // callers cannot learn of a failed send from it.
            return true;
        }

        private int m_nIp;
        private short m_nPort;
        ANLink anLink;
    }

    /**
     * Single hook for passing an ANMsg onward; RestoreProgressCallBack and BackupProgressCallBack
     * each carry one as a public field for their implementations to use.
     */
    public interface InfoForwarder {
        public boolean forwarder(ANMsg anMsg);
    }


    /**
     * Receiver for the messages restore() relays. Each abstract method matches one CORE2EX restore
     * code, and the calls come one message at a time, in the order the core posted them to the
     * channel.
     */
    public static abstract class RestoreProgressCallBack {
        public abstract void onRegisterSMSApp();

        public abstract void onUnregisterSMSApp();

        /**
         * The AtomicInteger is the very object the core put in the message's obj (Message.copyFrom
         * copies the reference), so a value the implementation stores in it is seen by the code
         * holding that object.
         */
        public abstract void onInstallApp(AtomicInteger bSuccess);

        public abstract void onRestoreStart();

        public abstract void onRestoreEnd(CLMRestore.Core2ExEnd info, Common.BACKUP_RESTORE_RESULT eResult);

        public abstract void onRestoreSuspendResume(boolean bSuspend);

        public abstract void onRestoreSuspendResumeWhenWifiChange(boolean bSuspend);

        /**
         * nSpeed is rebuilt from the two int halves of the speed message; the speed cases in
         * restore() show the arithmetic.
         */
        public abstract void onNotifySpeed(long nSpeed);

        public abstract void onRestoreNotifyTaskInfo(CLMRestore.Core2ExNotify info);

        public abstract void onNotifyProgressInfo(CLMRestore.Core2ExProgress info);

        public InfoForwarder infoForwarder;
    }

    /**
     * Receiver used by both backup() and backgroundBackup(); onBackupEnd is the last call of a run
     * that finishes with the end code.
     */
    public static abstract class BackupProgressCallBack {
        public abstract void onBackupStart();

        public abstract void onBackupEnd(CLMBackup.Core2ExEnd info, Common.BACKUP_RESTORE_RESULT eResult);

        public abstract void onBackupSuspendResume(boolean bSuspend);

        public abstract void onBackupSuspendResumeWhenWifiChange(boolean bSuspend);

        public abstract void onNotifySpeed(long nSpeed);

        public abstract void onNotifyProgressInfo(CLMBackup.Core2ExProgress info);

        public InfoForwarder infoForwarder;
    }



    /**
     * Receiver for deviceCopyServerStart. Errors come through onNotifyError with the code from
     * arg2 and do not end the session; OnDeviceCopyServerEnd does.
     */
    public static abstract class DeviceCopyServerProgressCallBack {
        public abstract void OnDeviceCopyServerShakeHandEnd(boolean bSuccess);

        public abstract void OnDeviceCopyServerEnd(CLMDeviceCopy.Core2ExServerEnd info);

        public abstract void onNotifyProgressInfo(CLMDeviceCopy.Core2ExServerProgress info);

        public abstract void onNotifyError(int hResult);
    }

    /**
     * Receiver for deviceCopyClientStart; it shares the SMS-app and install callbacks with
     * RestoreProgressCallBack because the client loop handles the same message codes.
     */
    public static abstract class DeviceCopyClientProgressCallBack {
        public abstract void onRegisterSMSApp();

        public abstract void onUnregisterSMSApp();

        public abstract void onInstallApp(AtomicInteger bSuccess);

        public abstract void OnDeviceCopyClientShakeHandEnd(boolean bSuccess);

        public abstract void OnDeviceCopyClientNotifyTaskInfo(CLMDeviceCopy.Core2ExClientNotify info);

        public abstract void OnDeviceCopyClientEnd(CLMDeviceCopy.Core2ExClientEnd info);

        public abstract void onNotifyProgressInfo(CLMDeviceCopy.Core2ExClientProgress info);

        public abstract void onNotifySpeed(long nSpeed);

    }

    public BackupDriver(LogicControlCenter Lcc) {
        // Only the four HandlerThreads are created here; none is started and no handler exists
        // until initialize, so no request can be served yet.
        super(Lcc);
        m_bInitialized = false;
        m_hthreadOp3 = new HandlerThread("UILooper3");
        m_hthreadOp2 = new HandlerThread("UILooper1");
        m_hthreadOp  = new HandlerThread("UIMainLooper");
        m_hthreadAutoBackupOp  = new HandlerThread("AutoBackupLooper");
    }

    @Override
    public boolean initialize() {
        // A second call returns false without touching the threads; calling start twice on the
        // same Thread would throw IllegalThreadStateException.
        if(isInitialized())
            return false;

        // start must come before getLooper: getLooper waits until the new thread has prepared its
        // looper and returns null for a thread that was never started.
        m_hthreadOp.start();
        m_hUIMainThread = new CustomHandler(m_hthreadOp.getLooper());

        m_hthreadOp2.start();
        m_hUIThread2 = new CustomHandler(m_hthreadOp2.getLooper());

        m_hthreadOp3.start();
        m_hUIThread3 = new CustomHandler(m_hthreadOp3.getLooper());

        m_hthreadAutoBackupOp.start();
        m_hAutoBackupThread = new CustomHandler(m_hthreadAutoBackupOp.getLooper());

        // Registration pairs each handler with one BAK_EXTERD value, and sendAndRecvSingleMsg and
        // getHandler pick the queue to read by the same pairs, so these three places must stay in
        // step when a channel is added or changed.
        m_DataOperationLogic = getLCC().GetDataOperationLogic();
        m_DataOperationLogic.RegisterExterdListener(m_hUIMainThread,   Common.BAK_EXTERD.UI);
        m_DataOperationLogic.RegisterExterdListener(m_hUIThread2,      Common.BAK_EXTERD.UI_THREAD_2);
        m_DataOperationLogic.RegisterExterdListener(m_hUIThread3,      Common.BAK_EXTERD.UI_THREAD_3);
        m_DataOperationLogic.RegisterExterdListener(m_hAutoBackupThread, Common.BAK_EXTERD.AUTO_BACKUP);
        // Set only after every handler exists and is registered, so isInitialized never reports
        // true for a half-built driver.
        m_bInitialized = true;

        return true;
    }

    @Override
    public boolean release(){
        // Returns false when the driver is not initialized, so a repeated release does nothing.
        if(!isInitialized())
            return false;

        // The four handlers are unregistered but the fields still hold them, so getHandler keeps
        // returning non-null handlers after release.
        m_DataOperationLogic.UnregisterExterdListener(m_hUIMainThread);
        m_DataOperationLogic.UnregisterExterdListener(m_hUIThread2);
        m_DataOperationLogic.UnregisterExterdListener(m_hUIThread3);
        m_DataOperationLogic.UnregisterExterdListener(m_hAutoBackupThread);
        m_hthreadOp2.quit();
        m_bInitialized = false;
        return true;
    }

    @Override
    public boolean isInitialized(){
        return m_bInitialized;
    }

    // 创建一个用户备份管理器
    public int createUserBkMgr(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String rootPath, ANLinkCreator netServer, AtomicBoolean pbSuccess) {
        // Returns 0 on success, otherwise the string resource id
        // R.string.notify_createbackupmgr_failed for the caller to show; pbSuccess, when not null,
        // gives the same outcome as a boolean.
        int result = 0;

        CLMCreateUserBakMgr.Ex2Core msgEx = new CLMCreateUserBakMgr.Ex2Core();
        msgEx.desc = new UserBakDesc();

        msgEx.desc.eMethod = eMethod;
        // serverAddr is allocated before the switch, so the CLOUD case, which sets no address,
        // still sends a non-null ANAddress.
        msgEx.desc.serverAddr = new ANAddress();

        // LOCAL and PHONE use the fixed local PFS path and a loopback address; SERVER and PC take
        // ip and port from the ServerScanHelper singleton and pass netServer through userObj;
        // CLOUD derives the root from rootPath alone. rootPath is read only for CLOUD and
        // netServer only for SERVER and PC.
        switch (msgEx.desc.eMethod) {
            case LOCAL:
            case PHONE:
                msgEx.desc.strRootPath = Common.PFS_LOCAL_METHOD_PATH;
                Util.BuildPath(msgEx.desc.strRootPath);
                msgEx.desc.serverAddr.fromString("127.0.0.1:2000"); // 如果是客户端的话，默认填的IP端口就是指向本地
                break;
            case SERVER:
                msgEx.desc.strRootPath = "./test/";

                ServerScanHelper serverInfo = ServerScanHelper.getInstance();
                msgEx.desc.serverAddr.m_ip = serverInfo.getServerIp();
                msgEx.desc.serverAddr.m_port = serverInfo.getServicePort();

                msgEx.desc.userObj = netServer;
                break;
            case PC:
                msgEx.desc.strRootPath = "./";

                ServerScanHelper serverInfo1 = ServerScanHelper.getInstance();
                msgEx.desc.serverAddr.m_ip = serverInfo1.getServerIp();
                msgEx.desc.serverAddr.m_port = serverInfo1.getServicePort();

                msgEx.desc.userObj = netServer;
                break;
            case CLOUD:
                msgEx.desc.strRootPath = Util.getUserCloudRoot(rootPath);
                break;
        }

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_CREATE_USER_BAK_MGR;
        msg.objMsg = msgEx;

        // Set to false before the wait, so a null or mismatched reply leaves the flag false
        // without further work.
        if(pbSuccess != null)
            pbSuccess.set(false);

        // Blocks until the core logic answers.
        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);

        // A missing reply and a reply with another code both give the failure id; success needs
        // the matching code and obj being the SUCCESS constant, and comparing an enum constant by
        // identity is exact.
        if(recvmsg == null || recvmsg.what != MessageID.CORE2EX_CREATE_USER_BAK_MGR) {
            result = R.string.notify_createbackupmgr_failed;
        }else if( recvmsg.obj == Common.CREATE_USER_BAK_MGR_RESULT.SUCCESS ) {
            if (pbSuccess != null)
                pbSuccess.set(true);
        }else{
            result = R.string.notify_createbackupmgr_failed;
            if (pbSuccess != null)
                pbSuccess.set(false);
        }
        return result;
    }

    //  删除一个用户备份管理器
    public boolean deleteUserBkMgr(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod) {
        // As in the other yes/no requests, success is read from arg2 through Common.IsTrue only
        // when the reply code matches; a null handler or an interrupted wait gives false.
        boolean bSuccess = false;

        CLMDeleteUserBakMgr.Ex2Core msgEx = new CLMDeleteUserBakMgr.Ex2Core();
        msgEx.eMethod = eMethod;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID  = MessageID.EX2CORE_DELETE_USER_BAK_MGR;
        msg.objMsg      = msgEx;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);

        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_DELETE_USER_BAK_MGR) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }

    //  在用户备份管理器内部创建一台机器
    public boolean createMachine(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName) {
        // The new machine is described only by its name; every other BakMachineDesc field keeps
        // the value the constructor gives it.
        boolean bSuccess = false;

        // 填写创建一台机器所需的数据
        CLMCreateMachine.Ex2Core msgEx  = new CLMCreateMachine.Ex2Core();
        msgEx.eMethod                   = eMethod;
        msgEx.descMachine               = new BakMachineDesc();
        msgEx.descMachine.strMachineName= strMachineName;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID  = MessageID.EX2CORE_CREATE_MACHINE;
        msg.objMsg      = msgEx;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);

        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_CREATE_MACHINE) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }

    //  删除机器，尚未实现，总是返回false
    public boolean deleteMachine() {
        return false;
    }

    //  枚举所有用户备份管理器
    public CLMEnumUserBakMgr.Core2Ex enumUserBkMgr(Common.BAK_EXTERD eExterd) {
        CLMEnumUserBakMgr.Core2Ex msgEx = null;

        // No payload is attached; the message id alone is the request. arg2 is not checked here,
        // so any reply with the matching code is returned as it came.
        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_ENUM_USER_BAK_MGR;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);

        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_ENUM_USER_BAK_MGR) {
            msgEx = (CLMEnumUserBakMgr.Core2Ex)recvmsg.obj;
        }
        return msgEx;
    }

    //  枚举用户备份管理器内部的所有机器
    public CLMEnumMachine.Core2Ex enumMachine(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strSpecifyMachineName) {
        // Returns null when the reply is missing or has another code, when arg2 reports failure,
        // or when the reply has no listInfo, so a non-null result always carries a list.
        CLMEnumMachine.Core2Ex msgEx = null;

        CLMEnumMachine.Ex2Core msgExEnum = new CLMEnumMachine.Ex2Core();
        msgExEnum.eMethod = eMethod;
        msgExEnum.strSpecifyMachineName = strSpecifyMachineName;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_ENUM_MACHINE;
        msg.objMsg = msgExEnum;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);

        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_ENUM_MACHINE) {
            if(Common.IsTrue(recvmsg.arg2)){
                msgEx = (CLMEnumMachine.Core2Ex)recvmsg.obj;
                //test machine
                if(msgEx.listInfo != null){
                    for (MachineInfo minfo : msgEx.listInfo) {
                        if(minfo.lFileSize == 1287168 && minfo.nFileCount == 1257)
                            return null;
                    }
                }else{
                    msgEx = null;
                }

            }
        }
        return msgEx;
    }

    //  枚举用户备份管理器内部某一台机器的所有快照
    public CLMEnumSnapshot.Core2Ex enumSnapshot(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName) {
        // A reply with the expected code but a failing arg2 still gives null, so callers cannot
        // tell a failed enumeration from a missing reply.
        CLMEnumSnapshot.Core2Ex msgEx = null;

        CLMEnumSnapshot.Ex2Core msgExEnum = new CLMEnumSnapshot.Ex2Core();
        msgExEnum.eMethod        = eMethod;
        msgExEnum.strMachineName = strMachineName;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_ENUM_SNAPSHOT;
        msg.objMsg  = msgExEnum;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);

        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_ENUM_SNAPSHOT) {
            if(Common.IsTrue(recvmsg.arg2)){
                msgEx = (CLMEnumSnapshot.Core2Ex)recvmsg.obj;
            }
        }
        return msgEx;
    }

    //  枚举用户备份管理器内部某一台机器的所有快照的所有细节
    public CLMEnumSnapshotDetail.Core2Ex enumDetail(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, int nSnapshotIndex) {
        // nSnapshotIndex is forwarded with no range check on this side; the same null-on-failure
        // rule as enumSnapshot applies.
        CLMEnumSnapshotDetail.Core2Ex objMsg = null;

        CLMEnumSnapshotDetail.Ex2Core msgEx = new CLMEnumSnapshotDetail.Ex2Core();
        msgEx.eMethod        = eMethod;
        msgEx.strMachineName = strMachineName;
        msgEx.nSnapshotIndex = nSnapshotIndex;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_ENUM_SNAPSHOT_DETAIL;
        msg.objMsg = msgEx;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_ENUM_SNAPSHOT_DETAIL) {
            if(Common.IsTrue(recvmsg.arg2)){
                objMsg = (CLMEnumSnapshotDetail.Core2Ex)recvmsg.obj;
            }
        }
        return objMsg;
    }

    //  选择要操作的机器
    public boolean selectMachine(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName) {
        // Only method and machine name are sent; success comes from arg2 of a matching reply.
        boolean bSuccess = false;

        CLMSelectMachine.Ex2Core msgEx  = new CLMSelectMachine.Ex2Core();
        msgEx.eMethod                   = eMethod;
        msgEx.strMachineName            = strMachineName;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID  = MessageID.EX2CORE_SELECT_MACHINE;
        msg.objMsg      = msgEx;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);

        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_SELECT_MACHINE) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }

    //  枚举显示名字对应
    public ArrayListEx<MachineShowName> enumMachineShowName(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, AtomicBoolean pbSuccess) {
        // pbSuccess must not be null, since set is called on it before the request. The list is
        // returned whenever the reply code matches, even when arg2 reports failure, so callers
        // should trust pbSuccess rather than test the list for null.
        ArrayListEx<MachineShowName> listResult = null;

        CLMMachineShowName.Ex2CoreEnum msgEx = new CLMMachineShowName.Ex2CoreEnum();
        msgEx.eMethod   = eMethod;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID  = MessageID.EX2CORE_ENUM_MACHINE_SHOW_NAME;
        msg.objMsg      = msgEx;

        pbSuccess.set(false);

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);

        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_ENUM_MACHINE_SHOW_NAME) {
            CLMMachineShowName.Core2ExEnum msgRecv = (CLMMachineShowName.Core2ExEnum)recvmsg.obj;
            pbSuccess.set(Common.IsTrue(recvmsg.arg2));
            listResult = msgRecv.listResult;
        }
        return listResult;
    }

    //  设置显示名字
    public boolean setMachineShowName(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, MachineShowName info, boolean bCommit) {
        // info and bCommit are sent by reference and value inside the request; the outcome is arg2
        // of the matching reply.
        boolean bSuccess = false;

        CLMMachineShowName.Ex2CoreSet msgEx = new CLMMachineShowName.Ex2CoreSet();
        msgEx.eMethod = eMethod;
        msgEx.info    = info;
        msgEx.bCommit = bCommit;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID  = MessageID.EX2CORE_SET_MACHINE_SHOW_NAME;
        msg.objMsg      = msgEx;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);

        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_SET_MACHINE_SHOW_NAME) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }

    //  获取机器的显示名字
    public MachineShowName getMachineShowName(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, AtomicBoolean pbSuccess) {
        // Same contract as enumMachineShowName: pbSuccess must be non-null, and info is returned
        // from a matching reply even when arg2 reports failure.
        MachineShowName pResult = null;

        CLMMachineShowName.Ex2CoreGet msgEx = new CLMMachineShowName.Ex2CoreGet();
        msgEx.eMethod        = eMethod;
        msgEx.strMachineName = strMachineName;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID  = MessageID.EX2CORE_GET_MACHINE_SHOW_NAME;
        msg.objMsg      = msgEx;

        pbSuccess.set(false);

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);

        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_GET_MACHINE_SHOW_NAME) {
            CLMMachineShowName.Core2ExGet msgRecv = (CLMMachineShowName.Core2ExGet)recvmsg.obj;
            pbSuccess.set(Common.IsTrue(recvmsg.arg2));
            pResult = msgRecv.info;
        }
        return pResult;
    }

    //  添加一个新的显示名字
    public boolean addMachineShowName(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, MachineShowName info, boolean bCommit) {
        // Like setMachineShowName, the add carries its own bCommit flag; commitMachineShowName is
        // the separate request that takes no entry.
        boolean bSuccess = false;

        CLMMachineShowName.Ex2CoreAdd msgEx = new CLMMachineShowName.Ex2CoreAdd();
        msgEx.eMethod = eMethod;
        msgEx.info    = info;
        msgEx.bCommit = bCommit;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID  = MessageID.EX2CORE_ADD_MACHINE_SHOW_NAME;
        msg.objMsg      = msgEx;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);

        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_ADD_MACHINE_SHOW_NAME) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }

    //  删除一个显示名字
    public boolean deleteMachineShowName(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, boolean bCommit) {
        // The entry to delete is named by strMachineName rather than by a MachineShowName object.
        boolean bSuccess = false;

        CLMMachineShowName.Ex2CoreDel msgEx = new CLMMachineShowName.Ex2CoreDel();
        msgEx.eMethod        = eMethod;
        msgEx.strMachineName = strMachineName;
        msgEx.bCommit        = bCommit;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID  = MessageID.EX2CORE_DELETE_MACHINE_SHOW_NAME;
        msg.objMsg      = msgEx;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);

        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_DELETE_MACHINE_SHOW_NAME) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }

    //  提交对于MachineShowName结构的修改
    public boolean commitMachineShowName(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod) {
        // The commit request carries only the method, so it covers every pending show-name change
        // for that method at once.
        boolean bSuccess = false;

        CLMMachineShowName.Ex2CoreCommit msgEx = new CLMMachineShowName.Ex2CoreCommit();
        msgEx.eMethod   = eMethod;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID  = MessageID.EX2CORE_COMMIT_MACHINE_SHOW_NAME;
        msg.objMsg      = msgEx;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);

        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_COMMIT_MACHINE_SHOW_NAME) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }






    // 等待BackupService准备完成，结果未出时轮询等待
    public boolean waitBackupServicePrepare(BackupService backupService) {
        // A fresh result holder is installed on the service and polled every 50 ms, with INVALID
        // meaning no result yet. The method returns false early when ThreadEx.Sleep reports false,
        // and otherwise true only for a TRUE result; there is no timeout.
        BackupService.PrepareResultCallBack callBack = new BackupService.PrepareResultCallBack();
        backupService.SetPrepareResultCallBack(callBack);

        while (true) {
            Common.THREE_STATE_BOOL bTmp = callBack.GetResult();
            if (bTmp == Common.THREE_STATE_BOOL.INVALID) {
                if (!ThreadEx.Sleep(50)) {
                    return false;
                }
                continue;
            }
            return bTmp == Common.THREE_STATE_BOOL.TRUE;
        }
    }







    // 后台静默备份，轮询备份状态，不断更新备份进度
    public void backgroundBackup(Common.BAK_EXTERD eExterd ,BackupProgressCallBack backupProgressCallBack) {

        // Unlike backup, nothing is pushed: this only attaches to the channel and relays backup
        // messages the core posts there. getHandler clears the queue first, so messages posted
        // before the call are lost.
        CustomHandler h = getHandler(eExterd);
        if(h == null)
            return;

        while(true) {
            Message recvmsg = h.popMsg();
            if(recvmsg == null)
                break;
            switch(recvmsg.what){
                case MessageID.CORE2EX_BACKUP_START:
                    backupProgressCallBack.onBackupStart();
                    break;
                case MessageID.CORE2EX_BACKUP_PROGRESS:
                    backupProgressCallBack.onNotifyProgressInfo((CLMBackup.Core2ExProgress) recvmsg.obj);
                    break;
                case MessageID.CORE2EX_BACKUP_UPLOAD_SPEED:
                    // The speed is split across two ints, arg1 the high 32 bits and arg2 the low;
                    // for arg1 = 1 and arg2 = 500 the value is 4294967296 + 500 = 4294967796.
                    backupProgressCallBack.onNotifySpeed((long) recvmsg.arg1 << 32 | recvmsg.arg2);
                    break;
                case MessageID.CORE2EX_BACKUP_SUSPEND_RESUME_WHEN_WIFI_CHANGE:
                    backupProgressCallBack.onBackupSuspendResumeWhenWifiChange(Common.IsTrue(recvmsg.arg2));
                    break;
                case MessageID.CORE2EX_BACKUP_END:
                    // The result enum comes from arg2 through fromInteger, while the end details
                    // come from obj.
                    backupProgressCallBack.onBackupEnd((CLMBackup.Core2ExEnd) recvmsg.obj, Common.BACKUP_RESTORE_RESULT.fromInteger(recvmsg.arg2));
                    break;
                default:
                    break;
            }
            // The loop stops on the end reply, or earlier if popMsg gives up.
            if(recvmsg.what == MessageID.CORE2EX_BACKUP_END)
                break;
        }

    }

    // 开始备份
    public void backup(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, BackupBaseParam backupBaseParam, BackupProgressCallBack backupProgressCallBack) {

        // The flags are fixed for a manual run: upload not skipped, parameter file generated, not
        // upload-only, and the description is the literal Manual. Only method, machine name and
        // backupBaseParam.desc come from the caller; the rest of backupBaseParam is not read.
        CLMBackup.Ex2CoreBegin msgEx = new CLMBackup.Ex2CoreBegin();
        msgEx.eMethod = eMethod;
        msgEx.strMachineName = strMachineName;
        msgEx.bSkipUpload = false;
        msgEx.bGenBackupParamFile = true;
        msgEx.bOnlyUploadData = false;
        msgEx.strUserDescription = "Manual";
        msgEx.desc = backupBaseParam.desc;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BACKUP;
        msg.objMsg = msgEx;

        CustomHandler h = getHandler(eExterd);
        // A null handler ends the call before the push, so the core receives no backup request and
        // no callback fires.
        if(h == null)
            return;
        // From here the method blocks the calling thread until the end message arrives or
        // popMsg returns null. Every callback runs on this calling thread, not on the looper.
        m_DataOperationLogic.PushMessage(msg);
        while(true) {
            Message recvmsg = h.popMsg();
            if(recvmsg == null)
                break;
            switch(recvmsg.what) {
                case MessageID.CORE2EX_BACKUP_START:
                    backupProgressCallBack.onBackupStart();
                    break;
                case MessageID.CORE2EX_BACKUP_PROGRESS:
                    backupProgressCallBack.onNotifyProgressInfo((CLMBackup.Core2ExProgress) recvmsg.obj);
                    break;
                case MessageID.CORE2EX_BACKUP_UPLOAD_SPEED:
                    // Same two-int speed layout as in backgroundBackup: ((long) arg1 << 32) |
                    // arg2.
                    backupProgressCallBack.onNotifySpeed((long) recvmsg.arg1 << 32 | recvmsg.arg2);
                    break;
                case MessageID.CORE2EX_BACKUP_SUSPEND_RESUME_WHEN_WIFI_CHANGE:
                    backupProgressCallBack.onBackupSuspendResumeWhenWifiChange(Common.IsTrue(recvmsg.arg2));
                    break;
                case MessageID.CORE2EX_BACKUP_END:
                    backupProgressCallBack.onBackupEnd((CLMBackup.Core2ExEnd) recvmsg.obj, Common.BACKUP_RESTORE_RESULT.fromInteger(recvmsg.arg2));
                    break;
                default:
                    break;
            }
            // The end reply is the only one that ends a backup normally. Any other code keeps the
            // loop waiting.
            if(recvmsg.what == MessageID.CORE2EX_BACKUP_END)
                break;
        }
    }

    // 获取备份命令情况
    public CLMBackup.Core2ExGetCMDInfo getBackupCMDInfo(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName) {
        // Returns the reply object as it came when the code matches; arg2 is not consulted.
        CLMBackup.Core2ExGetCMDInfo msgEx = null;
        CLMBackup.Ex2CoreGetCMDInfo msgExTmp = new CLMBackup.Ex2CoreGetCMDInfo();
        msgExTmp.eMethod        = eMethod;
        msgExTmp.strMachineName = strMachineName;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID       = MessageID.EX2CORE_GET_BAK_CMD_INFO;
        msg.objMsg           = msgExTmp;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_GET_BAK_CMD_INFO) {
            msgEx = (CLMBackup.Core2ExGetCMDInfo) recvmsg.obj;
        }
        return msgEx;
    }

    // 获取工作状态
    public CLMWork.Core2ExGetState getWorkState(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName) {
        // The state object is returned whenever the reply code matches; a null result means no
        // matching reply.
        CLMWork.Core2ExGetState msgEx = null;

        CLMWork.Ex2CoreGetState msgExTmp = new CLMWork.Ex2CoreGetState();
        msgExTmp.eMethod        = eMethod;
        msgExTmp.strMachineName = strMachineName;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID  = MessageID.EX2CORE_WORK_GET_STATE;
        msg.objMsg      = msgExTmp;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_WORK_GET_STATE) {
            msgEx = (CLMWork.Core2ExGetState) recvmsg.obj;
        }
        return msgEx;
    }

    // 设置工作状态
    public boolean setWorkState(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, Common.WORK_STATE eState){
        // eState is sent with method and machine name; success is arg2 of the matching reply.
        boolean bSuccess = false;

        CLMWork.Ex2CoreSetState msgExTmp = new CLMWork.Ex2CoreSetState();
        msgExTmp.eMethod        = eMethod;
        msgExTmp.strMachineName = strMachineName;
        msgExTmp.eState         = eState;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID  = MessageID.EX2CORE_WORK_SET_STATE;
        msg.objMsg      = msgExTmp;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_WORK_SET_STATE) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }

    public void restore(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, Common.RESTORE_MODE eBackupMode, RestoreBaseParam backupBaseParam, RestoreProgressCallBack restoreProgressCallBack) {

        // The caller's RestoreBaseParam is sent by reference, not copied, so the arrRestoreMode
        // array built below replaces the array inside the caller's own object.
        CLMRestore.Ex2CoreBegin msgEx = new CLMRestore.Ex2CoreBegin();
        msgEx.eMethod  		= eMethod;
        msgEx.strMachineName = strMachineName;
        msgEx.param  		= backupBaseParam;
        // Sixteen slots indexed by backup type number 0 to 15; a slot stays null when its type bit
        // is off, and slots 0, 4, 6, 8 and 9 are never set here.
        msgEx.param.arrRestoreMode = new Common.RESTORE_MODE[16];

        // 根据不同的备份类型，选择不同的恢复方式
        if((msgEx.param.nBackupTypeMask & Common.BAK_TYPE.MASK[1]) != 0) {
            msgEx.param.arrRestoreMode[1] 	= eBackupMode;
        }
        if((msgEx.param.nBackupTypeMask & Common.BAK_TYPE.MASK[2]) != 0) {
            msgEx.param.arrRestoreMode[2] 	= eBackupMode;
        }
        if((msgEx.param.nBackupTypeMask & Common.BAK_TYPE.MASK[3]) != 0) {
            msgEx.param.arrRestoreMode[3] 	= eBackupMode;
        }
        if((msgEx.param.nBackupTypeMask & Common.BAK_TYPE.MASK[5]) != 0) {
            msgEx.param.arrRestoreMode[5] 	= eBackupMode;
        }
        if((msgEx.param.nBackupTypeMask & Common.BAK_TYPE.MASK[10]) != 0) {
            msgEx.param.arrRestoreMode[10] 	= eBackupMode;
        }
        if((msgEx.param.nBackupTypeMask & Common.BAK_TYPE.MASK[11]) != 0) {
            msgEx.param.arrRestoreMode[11] 	= eBackupMode;
        }
        if((msgEx.param.nBackupTypeMask & Common.BAK_TYPE.MASK[12]) != 0) {
            msgEx.param.arrRestoreMode[12] 	= eBackupMode;
        }
        if((msgEx.param.nBackupTypeMask & Common.BAK_TYPE.MASK[14]) != 0) {
            // Types 14, 15, 7 and 13 get MERGE_LOCALDISCARD whatever eBackupMode is.
            msgEx.param.arrRestoreMode[14] 	= Common.RESTORE_MODE.MERGE_LOCALDISCARD;
        }
        if((msgEx.param.nBackupTypeMask & Common.BAK_TYPE.MASK[15]) != 0) {
            msgEx.param.arrRestoreMode[15] 	= Common.RESTORE_MODE.MERGE_LOCALDISCARD;
        }
        if((msgEx.param.nBackupTypeMask & Common.BAK_TYPE.MASK[7]) != 0) {
            msgEx.param.arrRestoreMode[7] 	= Common.RESTORE_MODE.MERGE_LOCALDISCARD;
        }
        if((msgEx.param.nBackupTypeMask & Common.BAK_TYPE.MASK[13]) != 0) {
            msgEx.param.arrRestoreMode[13] 	= Common.RESTORE_MODE.MERGE_LOCALDISCARD;
        }

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_RESTORE;
        msg.objMsg = msgEx;

        // The handler is taken and cleared before the push so the restore replies are kept. The
        // loop then blocks until the end reply arrives.
        CustomHandler h = getHandler(eExterd);
        if(h == null)
            return;
        m_DataOperationLogic.PushMessage(msg);
        while(true) {
            Message recvmsg = h.popMsg();
            if(recvmsg == null)
                break;
            switch(recvmsg.what) {
                case MessageID.CORE2EX_RESTORE_START:
                    restoreProgressCallBack.onRestoreStart();
                    break;
                case MessageID.CORE2EX_RESTORE_NOTIFY:
                    restoreProgressCallBack.onRestoreNotifyTaskInfo((CLMRestore.Core2ExNotify)recvmsg.obj);
                    break;
                case MessageID.CORE2EX_RESTORE_PROGRESS:
                    restoreProgressCallBack.onNotifyProgressInfo((CLMRestore.Core2ExProgress)recvmsg.obj);
                    break;
                case MessageID.CORE2EX_REGISTER_SMS_APP: {
                    restoreProgressCallBack.onRegisterSMSApp();
                    break;
                }
                case MessageID.CORE2EX_UNREGISTER_SMS_APP:
                    restoreProgressCallBack.onUnregisterSMSApp();
                    break;

                case MessageID.CORE2EX_INSTALL_APP:
                    // The install message hands over the core's own AtomicInteger, so what the
                    // callback stores there is visible to the core side.
                    restoreProgressCallBack.onInstallApp((AtomicInteger)recvmsg.obj);
                    break;
                case MessageID.CORE2EX_RESTORE_DOWNLOAD_SPEED:
                    // ((long) arg1 << 32) | arg2 again; with arg1 = 0 and arg2 = 1048576 the speed
                    // is 1048576.
                    restoreProgressCallBack.onNotifySpeed((long) recvmsg.arg1 << 32 | recvmsg.arg2);
                    break;
                case MessageID.CORE2EX_RESTORE_SUSPEND_RESUME_WHEN_WIFI_CHANGE:
                    restoreProgressCallBack.onRestoreSuspendResumeWhenWifiChange(Common.IsTrue(recvmsg.arg2));
                    break;
                case MessageID.CORE2EX_RESTORE_END:
                    restoreProgressCallBack.onRestoreEnd((CLMRestore.Core2ExEnd)recvmsg.obj, Common.BACKUP_RESTORE_RESULT.fromInteger(recvmsg.arg2));
                    break;
                default:
                    break;
            }
            // The end reply alone ends the restore loop. The start, progress, SMS-app and install
            // messages only feed callbacks.
            if(recvmsg.what == MessageID.CORE2EX_RESTORE_END)
                break;
        }

    }

    // 获取某个快照的详细信息
    public CLMGetBackupDetailInfo.Core2ExSingle getSingleBackupDetailInfo(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, int nSnapshotIndex) {
        // nSnapshotIndex selects a single snapshot; getCombineBackupDetailInfo is the variant that
        // takes an end index instead.
        CLMGetBackupDetailInfo.Core2ExSingle msgEx = null;

        CLMGetBackupDetailInfo.Ex2CoreSingle msgExTmp = new CLMGetBackupDetailInfo.Ex2CoreSingle();
        msgExTmp.eMethod        = eMethod;
        msgExTmp.strMachineName = strMachineName;
        msgExTmp.nSnapshotIndex = nSnapshotIndex;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_GET_SINGLE_BACKUP_DETAIL_INFO;
        msg.objMsg = msgExTmp;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_GET_SINGLE_BACKUP_DETAIL_INFO) {
            msgEx = (CLMGetBackupDetailInfo.Core2ExSingle) recvmsg.obj;
        }
        return msgEx;
    }

    public void deviceCopyServerStart(String strName, DeviceCopyServerDesc desc, DeviceCopyServerProgressCallBack deviceCopyServerProgressCallBack) {

        // strName and desc are sent by reference, so the file and package lists filled below are
        // written into the caller's desc.
        CLMDeviceCopy.Ex2CoreServerStart msgEx = new CLMDeviceCopy.Ex2CoreServerStart();
        msgEx.strMyName = strName;
        msgEx.desc = desc;

        // The context serves the local ringtone, music, picture, video and package queries for the
        // types selected in nTypeMask.
        Context ctx = getLCC().GetContext();

        // Each list is gathered only when its type bit is set and the caller left the list null; a
        // list the caller supplied is sent unchanged.
        if((msgEx.desc.nTypeMask & Common.BAK_TYPE.MASK[7]) != 0) {
            // 传铃声
            if(msgEx.desc.listRingtonePathFileName == null) {
                msgEx.desc.listRingtonePathFileName = new ArrayListEx<>();
                // Three ringtone kinds are asked for in one call, and arrResult is read with the
                // same index j as typeList, so entry j belongs to typeList[j]. A kind with a null
                // result is skipped, giving zero to three entries.
                int[] typeList = new int[3];
                typeList[0] = RingtoneManager.TYPE_NOTIFICATION;
                typeList[1] = RingtoneManager.TYPE_RINGTONE;
                typeList[2] = RingtoneManager.TYPE_ALARM;
                String[] arrResult = RingtoneCommon.GetRingtoneRealPath(ctx, typeList);

                for(int j=0; j<typeList.length;j++){
                    if(arrResult[j] != null) {
                        AlgoUUID uuidTemp = new AlgoUUID();
                        uuidTemp.generate();
                        DeviceCopyServerDesc.RingtoneInfo infoRingtone = new DeviceCopyServerDesc.RingtoneInfo();
                        infoRingtone.strPathFileName = arrResult[j];
                        infoRingtone.nType = typeList[j];

                        msgEx.desc.listRingtonePathFileName.add(infoRingtone);
                    }
                }
            }
        }

        if((msgEx.desc.nTypeMask & Common.BAK_TYPE.MASK[10]) != 0) {
            if(msgEx.desc.listMusicPathFileName == null) {
                msgEx.desc.listMusicPathFileName = new ArrayListEx<>();
                // Only each item's strName is kept in the path list; the other AVDesc fields are
                // dropped.
                ArrayListEx<AVDesc>  listTemp = MusicCommon.GetLocalInfos(ctx, 0, -1);
                for (AVDesc temp : listTemp) {
                    msgEx.desc.listMusicPathFileName.add(temp.strName);
                }
            }
        }

        if((msgEx.desc.nTypeMask & Common.BAK_TYPE.MASK[11]) != 0) {
            if(msgEx.desc.listPicturePathFileName == null) {
                msgEx.desc.listPicturePathFileName = new ArrayListEx<>();
                ArrayListEx<ImageDesc>  listTemp = PictureCommon.GetLocalInfos(ctx, 0, -1, "2eXp0OrT2/");
                // As with music, only strName of each ImageDesc goes into the picture list.
                for (ImageDesc temp : listTemp) {
                    msgEx.desc.listPicturePathFileName.add(temp.strName);
                }
            }
        }

        if((msgEx.desc.nTypeMask & Common.BAK_TYPE.MASK[12]) != 0) {
            if(msgEx.desc.listVideoPathFileName == null) {
                msgEx.desc.listVideoPathFileName = new ArrayListEx<>();
                ArrayListEx<AVDesc>  listTemp = VideoCommon.GetLocalInfos(ctx, 0, -1);
                // Videos follow the same rule: one strName per AVDesc, in the order GetLocalInfos
                // returns them.
                for (AVDesc temp : listTemp) {
                    msgEx.desc.listVideoPathFileName.add(temp.strName);
                }
            }
        }

        // Entry i of listAppApkPathFileName is the APK path of entry i of listAppPackageName,
        // because both are appended together and the name list is replaced after the loop; this
        // pairing only happens when the path list was null on entry.
        if((msgEx.desc.nTypeMask & Common.BAK_TYPE.MASK[14]) != 0) {

            // The app's own package is excluded from the copy by comparing against this name.
            String strSelfPackageName = ctx.getPackageName();

            if(msgEx.desc.listAppApkPathFileName == null) {
                msgEx.desc.listAppApkPathFileName = new ArrayListEx<>();

                ArrayListEx<String> listTempPackageName = new ArrayListEx<>();


                List<PackageInfo> listAppPackageInfo = ctx.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
                for (PackageInfo packageInfo : listAppPackageInfo) {
                    // 首先判断是否是自己
                    if(!packageInfo.packageName.equals(strSelfPackageName)) {
                        // 如果是系统安装应用不处理
                        if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {// 0代表不是系统安装应用
                            boolean bNeedAdd = false;
                            // With a caller filter, a package is kept only if its name appears in
                            // listAppPackageName, searched linearly for each installed package;
                            // with no filter every non-system package apart from this app is kept.
                            if(msgEx.desc.listAppPackageName != null) {
                                for (String strPackageName : msgEx.desc.listAppPackageName) {
                                    if(packageInfo.packageName.equals(strPackageName)) {
                                        bNeedAdd = true;
                                        break;
                                    }
                                }
                            }else{
                                bNeedAdd = true;
                            }
                            if(bNeedAdd) {
                                String strPathFileName ;
                                // When the lookup throws NameNotFoundException the error is logged
                                // and the package is skipped, so it appears in neither list.
                                try {
                                    strPathFileName  = ctx.getPackageManager().getApplicationInfo(packageInfo.packageName, 0).sourceDir;
                                } catch (PackageManager.NameNotFoundException e1) {
                                    Lg.e(e1);
                                    continue;
                                }
                                msgEx.desc.listAppApkPathFileName.add(strPathFileName);
                                listTempPackageName.add(packageInfo.packageName);
                            }
                        }
                    }
                }
                // The filter is replaced by the names actually added, in installed-package order;
                // filter names that are not installed or failed the lookup disappear, and both
                // lists end up the same length.
                msgEx.desc.listAppPackageName = listTempPackageName;
            }
        }
        // Device copy uses the fixed UI_THREAD_2 channel, so it shares that queue with any other
        // request made on UI_THREAD_2 while it runs.
        Common.BAK_EXTERD eExterd = Common.BAK_EXTERD.UI_THREAD_2;
        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_DEVICE_COPY_SERVER_START;
        msg.objMsg = msgEx;


        CustomHandler h = getHandler(eExterd);
        if(h == null)
            return;
        m_DataOperationLogic.PushMessage(msg);
        while(true) {
            Message recvmsg = h.popMsg();
            if(recvmsg == null)
                break;
            switch(recvmsg.what) {
                case MessageID.CORE2EX_DEVICE_COPY_SERVER_SHAKE_HAND_END:
                    // The handshake outcome is the boolean in arg2; a false result does not end
                    // the loop.
                    deviceCopyServerProgressCallBack.OnDeviceCopyServerShakeHandEnd(Common.IsTrue(recvmsg.arg2));
                    break;
                case MessageID.CORE2EX_DEVICE_COPY_SERVER_END:
                    deviceCopyServerProgressCallBack.OnDeviceCopyServerEnd((CLMDeviceCopy.Core2ExServerEnd)recvmsg.obj);
                    break;
                case MessageID.CORE2EX_DEVICE_COPY_SERVER_ERROR:
                    deviceCopyServerProgressCallBack.onNotifyError(recvmsg.arg2);
                    break;
                case MessageID.CORE2EX_DEVICE_COPY_SERVER_PREPARE_PROGRESS:
                    deviceCopyServerProgressCallBack.onNotifyProgressInfo((CLMDeviceCopy.Core2ExServerProgress) recvmsg.obj);
                    break;
                default:
                    break;
            }
            // The end reply ends the server loop. Error reports do not stop it.
            if(recvmsg.what == MessageID.CORE2EX_DEVICE_COPY_SERVER_END)
                break;
        }

    }

    public void deviceCopyClientStart(String strName, int nTypeMask, DeviceCopyClientProgressCallBack deviceCopyClientProgressCallBack){
        // Like the server side, the client runs on the fixed UI_THREAD_2 channel and blocks until
        // its end code arrives.
        Common.BAK_EXTERD eExterd = Common.BAK_EXTERD.UI_THREAD_2;
        CLMDeviceCopy.Ex2CoreClientStart msgEx = new CLMDeviceCopy.Ex2CoreClientStart();
        msgEx.strMyName = strName;
        // A fresh RestoreBaseParam is built here rather than taken from the caller, and app data
        // restore is turned off for device copy.
        msgEx.param = new RestoreBaseParam();
        msgEx.param.arrRestoreMode = new Common.RESTORE_MODE[16];
        msgEx.param.nBackupTypeMask = nTypeMask;
        msgEx.param.bNeedRestoreAppData = false;
        // 根据不同的备份类型，选择不同的恢复方式
        if((Common.BAK_TYPE.MASK[1] & nTypeMask) != 0) {
            msgEx.param.arrRestoreMode[1] 	= Common.RESTORE_MODE.MERGE_LOCALRESERVE;
        }
        if((Common.BAK_TYPE.MASK[2] & nTypeMask) != 0) {
            msgEx.param.arrRestoreMode[2] 	= Common.RESTORE_MODE.MERGE_LOCALRESERVE;
        }
        if((Common.BAK_TYPE.MASK[3] & nTypeMask) != 0) {
            msgEx.param.arrRestoreMode[3] 	= Common.RESTORE_MODE.MERGE_LOCALRESERVE;
        }
        if((Common.BAK_TYPE.MASK[5] & nTypeMask) != 0) {
            msgEx.param.arrRestoreMode[5] 	= Common.RESTORE_MODE.MERGE_LOCALRESERVE;
        }
        if((Common.BAK_TYPE.MASK[10] & nTypeMask) != 0) {
            msgEx.param.arrRestoreMode[10] 	= Common.RESTORE_MODE.MERGE_LOCALRESERVE;
        }
        if((Common.BAK_TYPE.MASK[11] & nTypeMask) != 0) {
            msgEx.param.arrRestoreMode[11] 	= Common.RESTORE_MODE.MERGE_LOCALRESERVE;
        }
        if((Common.BAK_TYPE.MASK[12] & nTypeMask) != 0) {
            msgEx.param.arrRestoreMode[12] 	= Common.RESTORE_MODE.MERGE_LOCALRESERVE;
        }
        if((Common.BAK_TYPE.MASK[14] & nTypeMask) != 0) {
            msgEx.param.arrRestoreMode[14] 	= Common.RESTORE_MODE.MERGE_LOCALDISCARD;
        }
        if((Common.BAK_TYPE.MASK[15] & nTypeMask) != 0) {
            msgEx.param.arrRestoreMode[15] 	= Common.RESTORE_MODE.MERGE_LOCALDISCARD;
        }
        if((Common.BAK_TYPE.MASK[7] & nTypeMask) != 0) {
            msgEx.param.arrRestoreMode[7] 	= Common.RESTORE_MODE.MERGE_LOCALDISCARD;
        }
        if((Common.BAK_TYPE.MASK[13] & nTypeMask) != 0) {
            msgEx.param.arrRestoreMode[13] 	= Common.RESTORE_MODE.MERGE_LOCALDISCARD;
        }

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_DEVICE_COPY_CLIENT_START;
        msg.objMsg = msgEx;

        CustomHandler h = getHandler(eExterd);
        if(h == null)
            return;
        m_DataOperationLogic.PushMessage(msg);
        while(true) {
            Message recvmsg = h.popMsg();
            if(recvmsg == null)
                break;
            switch(recvmsg.what) {
                case MessageID.CORE2EX_DEVICE_COPY_CLIENT_SHAKE_HAND_END:
                    deviceCopyClientProgressCallBack.OnDeviceCopyClientShakeHandEnd(Common.IsTrue(recvmsg.arg2));
                    break;
                case MessageID.CORE2EX_DEVICE_COPY_CLIENT_END:
                    deviceCopyClientProgressCallBack.OnDeviceCopyClientEnd((CLMDeviceCopy.Core2ExClientEnd)recvmsg.obj);
                    break;
                case MessageID.CORE2EX_DEVICE_COPY_CLIENT_NOTIFY:
                    deviceCopyClientProgressCallBack.OnDeviceCopyClientNotifyTaskInfo((CLMDeviceCopy.Core2ExClientNotify) recvmsg.obj);
                    break;
                case MessageID.CORE2EX_DEVICE_COPY_CLIENT_PROGRESS:
                    deviceCopyClientProgressCallBack.onNotifyProgressInfo((CLMDeviceCopy.Core2ExClientProgress) recvmsg.obj);
                    break;
                case MessageID.CORE2EX_DEVICE_COPY_CLIENT_DOWNLOAD_SPEED:
                    // Download speed uses the same layout, arg1 high and arg2 low 32 bits of a
                    // long.
                    deviceCopyClientProgressCallBack.onNotifySpeed((long) recvmsg.arg1 << 32 | recvmsg.arg2);
                    break;
                case MessageID.CORE2EX_REGISTER_SMS_APP:
                    deviceCopyClientProgressCallBack.onRegisterSMSApp();
                    break;
                case MessageID.CORE2EX_UNREGISTER_SMS_APP:
                    deviceCopyClientProgressCallBack.onUnregisterSMSApp();
                    break;
                case MessageID.CORE2EX_INSTALL_APP:
                    // As in restore, the callback receives the core's AtomicInteger itself and can
                    // write its answer into it.
                    deviceCopyClientProgressCallBack.onInstallApp((AtomicInteger) recvmsg.obj);
                    break;
                default:
                    break;
            }
            // The client's end reply ends the loop. The SMS-app and install messages share their
            // codes with restore and use the same callbacks.
            if(recvmsg.what == MessageID.CORE2EX_DEVICE_COPY_CLIENT_END)
                break;
        }


    }


    // 合并获取快照信息
    public CLMGetBackupDetailInfo.Core2ExCombin getCombineBackupDetailInfo(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, int nEndSnapshotIndex) {
        // nEndSnapshotIndex is forwarded as the end index of the combined view; the reply object
        // is returned as it came when the code matches.
        CLMGetBackupDetailInfo.Core2ExCombin msgEx = null;

        CLMGetBackupDetailInfo.Ex2CoreCombin msgExTmp = new CLMGetBackupDetailInfo.Ex2CoreCombin();
        msgExTmp.eMethod        = eMethod;
        msgExTmp.strMachineName = strMachineName;
        msgExTmp.nEndSnapshotIndex = nEndSnapshotIndex;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_GET_COMBINE_BACKUP_DETAIL_INFO;
        msg.objMsg = msgExTmp;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_GET_COMBINE_BACKUP_DETAIL_INFO) {
            msgEx = (CLMGetBackupDetailInfo.Core2ExCombin) recvmsg.obj;
        }
        return msgEx;
    }


    public void interruptCombinBackupDetailInfo(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod) {
        // Waits for one reply and discards it, whatever its code. Because the wait clears the
        // channel queue and then pops, call this on a different channel from a
        // getCombineBackupDetailInfo that is still waiting; on the same channel this call could
        // take that caller's reply.
        CLMGetBackupDetailInfo.Ex2CoreInterruptCombin msgExTmp = new CLMGetBackupDetailInfo.Ex2CoreInterruptCombin();
        msgExTmp.eMethod        = eMethod;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_INTERRUPT_COMBINE_BACKUP_DETAIL_INFO;
        msg.objMsg = msgExTmp;

        sendAndRecvSingleMsg(msg, eExterd);
    }


    // 获取解压出来的文件情况
    public CLMGetUnpackedFileInfo.Core2Ex getUnpackedFileInfo(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName) {
        // Returns the reply object for a matching code; a null result means no matching reply.
        CLMGetUnpackedFileInfo.Core2Ex msgEx = null;

        CLMGetUnpackedFileInfo.Ex2Core msgExSend = new CLMGetUnpackedFileInfo.Ex2Core();
        msgExSend.eMethod        = eMethod;
        msgExSend.strMachineName = strMachineName;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_GET_UNPACKED_FILE_INFO;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_GET_UNPACKED_FILE_INFO) {
            msgEx = (CLMGetUnpackedFileInfo.Core2Ex) recvmsg.obj;
        }
        return msgEx;
    }




    //  查看器，与快照绑定,查看图片
    public CLMBrowserImage.Core2ExCreateLoader createImageLoaderForSnapshot(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, int nSnapshotIndex, boolean bInheritBrowse) {
        // Create and release requests pair up for each media type: the create reply object is
        // returned as it came, and the release reply gives success through arg2. bInheritBrowse is
        // forwarded without being read here.
        CLMBrowserImage.Core2ExCreateLoader msgEx = null;

        CLMBrowserImage.Ex2CoreCreateLoaderForSnapshot msgExSend = new CLMBrowserImage.Ex2CoreCreateLoaderForSnapshot();
        msgExSend.eMethod        = eMethod;
        msgExSend.strMachineName = strMachineName;
        msgExSend.nSnapshotIndex = nSnapshotIndex;
        msgExSend.bInheritBrowse = bInheritBrowse;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_IMAGE_CREATE_LOADER_FOR_SNAPSHOT;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_IMAGE_CREATE_LOADER_FOR_SNAPSHOT) {
            msgEx = (CLMBrowserImage.Core2ExCreateLoader) recvmsg.obj;
        }
        return msgEx;
    }

    /**
     * Only eMethod names what to release; neither machine name nor snapshot index is sent.
     */
    public boolean releaseImageLoaderForSnapshot(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod) {
        boolean bSuccess = false;

        CLMBrowserImage.Ex2CoreReleaseLoaderForSnapshot msgExSend = new CLMBrowserImage.Ex2CoreReleaseLoaderForSnapshot();
        msgExSend.eMethod = eMethod;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_IMAGE_RELEASE_LOADER_FOR_SNAPSHOT;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_IMAGE_RELEASE_LOADER_FOR_SNAPSHOT) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }




    //  查看器，与快照绑定,查看视频
    public CLMBrowserVideo.Core2ExCreateLoader createVideoLoaderForSnapshot(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, int nSnapshotIndex, boolean bInheritBrowse) {
        // Video loaders follow the same create and release pairing as the image loader for
        // snapshots.
        CLMBrowserVideo.Core2ExCreateLoader msgEx = null;

        CLMBrowserVideo.Ex2CoreCreateLoaderForSnapshot msgExSend = new CLMBrowserVideo.Ex2CoreCreateLoaderForSnapshot();
        msgExSend.eMethod        = eMethod;
        msgExSend.strMachineName = strMachineName;
        msgExSend.nSnapshotIndex = nSnapshotIndex;
        msgExSend.bInheritBrowse = bInheritBrowse;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_VIDEO_CREATE_LOADER_FOR_SNAPSHOT;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_VIDEO_CREATE_LOADER_FOR_SNAPSHOT) {
            msgEx = (CLMBrowserVideo.Core2ExCreateLoader) recvmsg.obj;
        }
        return msgEx;
    }

    /**
     * As for images, the video release names only the method.
     */
    public boolean releaseVideoLoaderForSnapshot(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod) {
        boolean bSuccess = false;

        CLMBrowserVideo.Ex2CoreReleaseLoaderForSnapshot msgExSend = new CLMBrowserVideo.Ex2CoreReleaseLoaderForSnapshot();
        msgExSend.eMethod = eMethod;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_VIDEO_RELEASE_LOADER_FOR_SNAPSHOT;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_VIDEO_RELEASE_LOADER_FOR_SNAPSHOT) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }


    //  查看器，与快照绑定,查看音乐
    public CLMBrowserMusic.Core2ExCreateLoader createMusicLoaderForSnapshot(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, int nSnapshotIndex, boolean bRingtone, boolean bInheritBrowse) {
        // bRingtone is sent alongside the snapshot fields, so one request type serves both music
        // and ringtone browsing.
        CLMBrowserMusic.Core2ExCreateLoader msgEx = null;

        CLMBrowserMusic.Ex2CoreCreateLoaderForSnapshot msgExSend = new CLMBrowserMusic.Ex2CoreCreateLoaderForSnapshot();
        msgExSend.eMethod        = eMethod;
        msgExSend.strMachineName = strMachineName;
        msgExSend.nSnapshotIndex = nSnapshotIndex;
        msgExSend.bRingtone = bRingtone;
        msgExSend.bInheritBrowse = bInheritBrowse;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_MUSIC_CREATE_LOADER_FOR_SNAPSHOT;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_MUSIC_CREATE_LOADER_FOR_SNAPSHOT) {
            msgEx = (CLMBrowserMusic.Core2ExCreateLoader) recvmsg.obj;
        }
        return msgEx;
    }

    /**
     * The music release, like the others, carries only the method and reports success through
     * arg2.
     */
    public boolean releaseMusicLoaderForSnapshot(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod) {
        boolean bSuccess = false;

        CLMBrowserMusic.Ex2CoreReleaseLoaderForSnapshot msgExSend = new CLMBrowserMusic.Ex2CoreReleaseLoaderForSnapshot();
        msgExSend.eMethod = eMethod;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_MUSIC_RELEASE_LOADER_FOR_SNAPSHOT;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_MUSIC_RELEASE_LOADER_FOR_SNAPSHOT) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }






    //  查看器，与快照绑定,查看应用程序
    public CLMBrowserApp.Core2ExCreateLoader createAppLoaderForSnapshot(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, int nSnapshotIndex, boolean bInheritBrowse) {
        // App loaders for snapshots take the same fields as the image and video ones.
        CLMBrowserApp.Core2ExCreateLoader msgEx = null;

        CLMBrowserApp.Ex2CoreCreateLoaderForSnapshot msgExSend = new CLMBrowserApp.Ex2CoreCreateLoaderForSnapshot();
        msgExSend.eMethod        = eMethod;
        msgExSend.strMachineName = strMachineName;
        msgExSend.nSnapshotIndex = nSnapshotIndex;
        msgExSend.bInheritBrowse = bInheritBrowse;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_APP_CREATE_LOADER_FOR_SNAPSHOT;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_APP_CREATE_LOADER_FOR_SNAPSHOT) {
            msgEx = (CLMBrowserApp.Core2ExCreateLoader) recvmsg.obj;
        }
        return msgEx;
    }

    /**
     * Release of the app loader follows the same method-only rule.
     */
    public boolean releaseAppLoaderForSnapshot(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod) {
        boolean bSuccess = false;

        CLMBrowserApp.Ex2CoreReleaseLoaderForSnapshot msgExSend = new CLMBrowserApp.Ex2CoreReleaseLoaderForSnapshot();
        msgExSend.eMethod = eMethod;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_APP_RELEASE_LOADER_FOR_SNAPSHOT;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_APP_RELEASE_LOADER_FOR_SNAPSHOT) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }



    //  查看器，与快照绑定,查看联系人
    public CLMBrowserContact.Core2ExGetContactInfo getContactInfoListFromSnapshot(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, int nSnapshotIndex, KeepWorkCallBack kwcb) {
        // kwcb is handed to the core inside the request, while this thread stays blocked in popMsg
        // until the single reply arrives.
        CLMBrowserContact.Core2ExGetContactInfo msgEx = null;

        CLMBrowserContact.Ex2CoreGetContactInfoForSnapshot msgExSend = new CLMBrowserContact.Ex2CoreGetContactInfoForSnapshot();
        msgExSend.eMethod = eMethod;
        msgExSend.strMachineName = strMachineName;
        msgExSend.nSnapshotIndex = nSnapshotIndex;
        msgExSend.kwcb = kwcb;
        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_GET_CONTACT_INFO_LIST_FOR_SNAPSHOT;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_GET_CONTACT_INFO_LIST_FOR_SNAPSHOT) {
            msgEx = (CLMBrowserContact.Core2ExGetContactInfo) recvmsg.obj;
        }
        return msgEx;
    }

    /**
     * Same shape as the contact query: kwcb travels in the request and the reply object is
     * returned as it came.
     */
    public CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo getHistoryInfoInfoListFromSnapshot(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, int nSnapshotIndex, KeepWorkCallBack kwcb) {
        CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo msgEx = null;

        CLMBrowserHistoryCall.Ex2CoreGetHistoryCallInfoForSnapshot msgExSend = new CLMBrowserHistoryCall.Ex2CoreGetHistoryCallInfoForSnapshot();
        msgExSend.eMethod = eMethod;
        msgExSend.strMachineName = strMachineName;
        msgExSend.nSnapshotIndex = nSnapshotIndex;
        msgExSend.kwcb = kwcb;
        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_GET_HISTORY_CALL_INFO_LIST_FOR_SNAPSHOT;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_GET_HISTORY_CALL_INFO_LIST_FOR_SNAPSHOT) {
            msgEx = (CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo) recvmsg.obj;
        }
        return msgEx;
    }



    //  查看器，与快照绑定,查看历史短信
    public CLMBrowserSMS.Core2ExGetSMSInfo getHistorySMSInfoListFromSnapshot(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, int nSnapshotIndex, KeepWorkCallBack kwcb) {
        // The SMS history query follows the contact and call-history pattern, with kwcb passed in
        // the request.
        CLMBrowserSMS.Core2ExGetSMSInfo msgEx = null;

        CLMBrowserSMS.Ex2CoreSMSInfoForSnapshot msgExSend = new CLMBrowserSMS.Ex2CoreSMSInfoForSnapshot();
        msgExSend.eMethod = eMethod;
        msgExSend.strMachineName = strMachineName;
        msgExSend.nSnapshotIndex = nSnapshotIndex;
        msgExSend.kwcb = kwcb;
        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_GET_HISTORY_SMS_LIST_FOR_SNAPSHOT;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_GET_HISTORY_SMS_LIST_FOR_SNAPSHOT) {
            msgEx = (CLMBrowserSMS.Core2ExGetSMSInfo) recvmsg.obj;
        }

        return msgEx;
    }



    //  查看器，与未分包文件绑定,创建查看图像
    public CLMBrowserImage.Core2ExCreateLoader createImageLoaderForUnpackedFile(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName) {
        // Loaders for unpacked files take no snapshot index or bInheritBrowse; only method and
        // machine name are sent.
        CLMBrowserImage.Core2ExCreateLoader msgEx = null;
        CLMBrowserImage.Ex2CoreCreateLoaderForUnpackedFile msgExSend = new CLMBrowserImage.Ex2CoreCreateLoaderForUnpackedFile();
        msgExSend.eMethod        = eMethod;
        msgExSend.strMachineName = strMachineName;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_IMAGE_CREATE_LOADER_FOR_UNPACKED_FILE;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_IMAGE_CREATE_LOADER_FOR_UNPACKED_FILE) {
            msgEx = (CLMBrowserImage.Core2ExCreateLoader) recvmsg.obj;
        }
        return msgEx;
    }

    /**
     * Release for unpacked-file image loaders also names only the method, so it is separate from
     * the snapshot release.
     */
    public boolean releaseImageLoaderForUnpackedFile(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod) {
        boolean bSuccess = false;
        CLMBrowserImage.Ex2CoreReleaseLoaderForUnpackedFile msgExSend = new CLMBrowserImage.Ex2CoreReleaseLoaderForUnpackedFile();
        msgExSend.eMethod = eMethod;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID    = MessageID.EX2CORE_BROWSER_IMAGE_RELEASE_LOADER_FOR_UNPACKED_FILE;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_IMAGE_RELEASE_LOADER_FOR_UNPACKED_FILE) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }

    //  查看器，与未分包文件绑定,创建查看视频
    public CLMBrowserVideo.Core2ExCreateLoader createVideoLoaderForUnpackedFile(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName) {
        // Video loader for unpacked files; same fields as the image one.
        CLMBrowserVideo.Core2ExCreateLoader msgEx = null;
        CLMBrowserVideo.Ex2CoreCreateLoaderForUnpackedFile msgExSend = new CLMBrowserVideo.Ex2CoreCreateLoaderForUnpackedFile();
        msgExSend.eMethod        = eMethod;
        msgExSend.strMachineName = strMachineName;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_VIDEO_CREATE_LOADER_FOR_UNPACKED_FILE;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_VIDEO_CREATE_LOADER_FOR_UNPACKED_FILE) {
            msgEx = (CLMBrowserVideo.Core2ExCreateLoader) recvmsg.obj;
        }
        return msgEx;
    }

    /**
     * Releases the unpacked-file video loader; success is arg2 of the matching reply.
     */
    public boolean releaseVideoLoaderForUnpackedFile(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod) {
        boolean bSuccess = false;
        CLMBrowserVideo.Ex2CoreReleaseLoaderForUnpackedFile msgExSend = new CLMBrowserVideo.Ex2CoreReleaseLoaderForUnpackedFile();
        msgExSend.eMethod = eMethod;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID    = MessageID.EX2CORE_BROWSER_VIDEO_RELEASE_LOADER_FOR_UNPACKED_FILE;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_VIDEO_RELEASE_LOADER_FOR_UNPACKED_FILE) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }

    //  查看器，与未分包文件绑定,创建查看音乐
    public CLMBrowserMusic.Core2ExCreateLoader createMusicLoaderForUnpackedFile(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, boolean bRingtone) {
        // bRingtone is forwarded here too, as in the snapshot variant.
        CLMBrowserMusic.Core2ExCreateLoader msgEx = null;
        CLMBrowserMusic.Ex2CoreCreateLoaderForUnpackedFile msgExSend = new CLMBrowserMusic.Ex2CoreCreateLoaderForUnpackedFile();
        msgExSend.eMethod        = eMethod;
        msgExSend.strMachineName = strMachineName;
        msgExSend.bRingtone = bRingtone;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_MUSIC_CREATE_LOADER_FOR_UNPACKED_FILE;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_MUSIC_CREATE_LOADER_FOR_UNPACKED_FILE) {
            msgEx = (CLMBrowserMusic.Core2ExCreateLoader) recvmsg.obj;
        }
        return msgEx;
    }

    /**
     * Music release for unpacked files, keyed by method alone.
     */
    public boolean releaseMusicLoaderForUnpackedFile(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod) {
        boolean bSuccess = false;
        CLMBrowserMusic.Ex2CoreReleaseLoaderForUnpackedFile msgExSend = new CLMBrowserMusic.Ex2CoreReleaseLoaderForUnpackedFile();
        msgExSend.eMethod = eMethod;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID    = MessageID.EX2CORE_BROWSER_MUSIC_RELEASE_LOADER_FOR_UNPACKED_FILE;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_MUSIC_RELEASE_LOADER_FOR_UNPACKED_FILE) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }

    //  查看器，与未分包文件绑定,创建查看应用程序
    public CLMBrowserApp.Core2ExCreateLoader createAppLoaderForUnpackedFile(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName) {
        // App loader for unpacked files, keyed by method and machine name.
        CLMBrowserApp.Core2ExCreateLoader msgEx = null;
        CLMBrowserApp.Ex2CoreCreateLoaderForUnpackedFile msgExSend = new CLMBrowserApp.Ex2CoreCreateLoaderForUnpackedFile();
        msgExSend.eMethod        = eMethod;
        msgExSend.strMachineName = strMachineName;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_APP_CREATE_LOADER_FOR_UNPACKED_FILE;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_APP_CREATE_LOADER_FOR_UNPACKED_FILE) {
            msgEx = (CLMBrowserApp.Core2ExCreateLoader) recvmsg.obj;
        }
        return msgEx;
    }

    /**
     * App loader release for unpacked files; returns false on a missing or mismatched reply.
     */
    public boolean releaseAppLoaderForUnpackedFile(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod) {
        boolean bSuccess = false;
        CLMBrowserApp.Ex2CoreReleaseLoaderForUnpackedFile msgExSend = new CLMBrowserApp.Ex2CoreReleaseLoaderForUnpackedFile();
        msgExSend.eMethod = eMethod;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID    = MessageID.EX2CORE_BROWSER_APP_RELEASE_LOADER_FOR_UNPACKED_FILE;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_APP_RELEASE_LOADER_FOR_UNPACKED_FILE) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }



    //  查看器，与未分包文件绑定,获取联系人信息
    public CLMBrowserContact.Core2ExGetContactInfo getContactInfoListFromUnpackedFile(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, KeepWorkCallBack kwcb) {
        // kwcb is passed to the core with the request, as in the snapshot variant.
        CLMBrowserContact.Core2ExGetContactInfo msgEx = null;
        CLMBrowserContact.Ex2CoreGetContactInfoForUnpackedFile msgExSend = new CLMBrowserContact.Ex2CoreGetContactInfoForUnpackedFile();
        msgExSend.eMethod        = eMethod;
        msgExSend.strMachineName = strMachineName;
        msgExSend.kwcb           = kwcb;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_GET_CONTACT_INFO_LIST_FOR_UNPACKED_FILE;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_GET_CONTACT_INFO_LIST_FOR_UNPACKED_FILE) {
            msgEx = (CLMBrowserContact.Core2ExGetContactInfo) recvmsg.obj;
        }
        return msgEx;
    }

    //  查看器，与未分包文件绑定,获取历史通话记录
    public CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo getHistoryCallInfoListFromUnpackedFile(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, KeepWorkCallBack kwcb) {
        // Call-history query for unpacked files, same shape as the contact query above.
        CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo msgEx = null;
        CLMBrowserHistoryCall.Ex2CoreGetHistoryCallInfoForUnpackedFile msgExSend = new CLMBrowserHistoryCall.Ex2CoreGetHistoryCallInfoForUnpackedFile();
        msgExSend.eMethod        = eMethod;
        msgExSend.strMachineName = strMachineName;
        msgExSend.kwcb           = kwcb;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_GET_HISTORY_CALL_INFO_LIST_FOR_UNPACKED_FILE;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_GET_HISTORY_CALL_INFO_LIST_FOR_UNPACKED_FILE) {
            msgEx = (CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo) recvmsg.obj;
        }
        return msgEx;
    }



    //  查看器，与未分包文件绑定,获取历史短信记录信息
    public CLMBrowserSMS.Core2ExGetSMSInfo getHistorySMSInfoListFromUnpackedFile(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strMachineName, KeepWorkCallBack kwcb) {
        // SMS history query for unpacked files; the reply object is returned only for the matching
        // code.
        CLMBrowserSMS.Core2ExGetSMSInfo msgEx = null;
        CLMBrowserSMS.Ex2CoreSMSInfoForUnpackedFile msgExSend = new CLMBrowserSMS.Ex2CoreSMSInfoForUnpackedFile();
        msgExSend.eMethod        = eMethod;
        msgExSend.strMachineName = strMachineName;
        msgExSend.kwcb           = kwcb;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_BROWSER_GET_HISTORY_SMS_LIST_FOR_UNPACKED_FILE;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_BROWSER_GET_HISTORY_SMS_LIST_FOR_UNPACKED_FILE) {
            msgEx = (CLMBrowserSMS.Core2ExGetSMSInfo) recvmsg.obj;
        }
        return msgEx;
    }













    // 清除对应外部线程的DataOperationLogic对相关内容的占用
    public boolean clearExterdFiles(Common.BAK_EXTERD eExterd) {
        boolean bSuccess = false;

        // No payload is set; GetIdleMessage(eExterd) ties the message to the channel, and that is
        // the only thing naming whose use is to be cleared.
        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_CLERA_EXTERD_FILE;
        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_CLERA_EXTERD_FILE) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }

    // 获取所有用户数据的空间使用信息
    public CLMGetAllUserDataSize.Core2Ex getAllUserDataSize(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod) {
        // The size report is returned as it came when the code matches; arg2 is not checked.
        CLMGetAllUserDataSize.Core2Ex msgEx = null;
        CLMGetAllUserDataSize.Ex2Core msgExSend = new CLMGetAllUserDataSize.Ex2Core();
        msgExSend.eMethod = eMethod;

        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_GET_ALL_USER_DATA_SIZE;
        msg.objMsg = msgExSend;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);
        if (recvmsg != null && recvmsg.what == MessageID.CORE2EX_GET_ALL_USER_DATA_SIZE) {
            msgEx = (CLMGetAllUserDataSize.Core2Ex) recvmsg.obj;
        }
        return msgEx;
    }

    // 通知DataOperationLogic移除中断标志，不等待回复
    public void removeDataOperationLogicInterruptFlag(Common.BAK_EXTERD eExterd) {
        // Neither clears nor reads the queue; any reply the core posts for this stays queued until
        // the next getHandler or sendAndRecvSingleMsg on the channel clears it.
        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID = MessageID.EX2CORE_REMOVE_INTERRUPT_FLAG;
        m_DataOperationLogic.PushMessage(msg);
    }

    public boolean destroyPFS(Common.BAK_EXTERD eExterd, Common.BAK_METHOD eMethod, String strName) {
        // A fresh PFSDesc is built with the same per-method root path and address rules as
        // createUserBkMgr; strName is read only for CLOUD.
        boolean bSuccess = false;

        CLMPFSDestroy.Ex2Core msgExDestroy = new CLMPFSDestroy.Ex2Core();
        msgExDestroy.eMethod = eMethod;

        msgExDestroy.desc = new PFSDesc();
        msgExDestroy.desc.reset();
        msgExDestroy.desc.bMultiThread		= false;
        // The PFS method is found by name: the BAK_METHOD value's integer picks its string from
        // Common.BAK_METHOD.STRING, which PFSDesc.METHOD.fromString parses, so the two name tables
        // must agree.
        msgExDestroy.desc.method 			= PFSDesc.METHOD.fromString(Common.BAK_METHOD.STRING[eMethod.toInteger()]);
        msgExDestroy.desc.strCachePath 	= Common.PFS_CACHE_PATH;

        // anAddress only stages the ip and port, which are copied into the PFSDesc's own Address
        // type after the switch; for CLOUD it keeps whatever the ANAddress constructor set.
        ANAddress anAddress = new ANAddress();
        switch (eMethod){
            case LOCAL:
            case PHONE:
                msgExDestroy.desc.strRootPath = Common.PFS_LOCAL_METHOD_PATH;
                Util.BuildPath(msgExDestroy.desc.strRootPath);
                anAddress.fromString("127.0.0.1:2000"); // 如果是客户端的话，默认填的IP端口就是指向本地
                break;
            case SERVER:
                msgExDestroy.desc.strRootPath = "./test/";

                ServerScanHelper serverInfo = ServerScanHelper.getInstance();
                anAddress.m_ip = serverInfo.getServerIp();
                anAddress.m_port = serverInfo.getServicePort();

                break;
            case PC:
                msgExDestroy.desc.strRootPath = "./";

                ServerScanHelper serverInfo1 = ServerScanHelper.getInstance();
                anAddress.m_ip = serverInfo1.getServerIp();
                anAddress.m_port = serverInfo1.getServicePort();

                break;
            case CLOUD:
                msgExDestroy.desc.strRootPath = Util.getUserCloudRoot(strName);
                break;
        }

        msgExDestroy.desc.serveraddr = new Address();
        msgExDestroy.desc.serveraddr.ip = anAddress.m_ip;
        msgExDestroy.desc.serveraddr.port = anAddress.m_port;
        CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(eExterd);
        msg.nMessageID    = MessageID.EX2CORE_PFS_DELETE;
        msg.objMsg        = msgExDestroy;

        Message recvmsg = sendAndRecvSingleMsg(msg, eExterd);

        if(recvmsg != null && recvmsg.what == MessageID.CORE2EX_PFS_DELETE) {
            bSuccess = Common.IsTrue(recvmsg.arg2);
        }
        return bSuccess;
    }



    /**
     * One request and reply on a channel: pick the handler, clear its queue, push, and return the
     * first message that arrives, whatever its code; callers check what themselves.
     */
    private Message sendAndRecvSingleMsg(CoreLogicMessage msg, Common.BAK_EXTERD eExterd) {
        CustomHandler h = null;
        Message recvmsg = null;
        // A BAK_EXTERD value outside these four cases leaves h null, so the call returns null
        // without pushing.
        switch(eExterd) {
            case UI:
                h = m_hUIMainThread;
                break;
            case UI_THREAD_2:
                h = m_hUIThread2;
                break;
            case UI_THREAD_3:
                h = m_hUIThread3;
                break;
            case AUTO_BACKUP:
                h = m_hAutoBackupThread;
                break;
        }
        if(h == null) {
            return null;// 对应的管道还没有准备就绪
        }
        // The clear must come before the push; clearing afterwards could delete a reply the looper
        // had already queued.
        h.ClearMsg();//清除历史消息
        m_DataOperationLogic.PushMessage(msg);
        // Blocks, polling every 50 ms, until a message arrives; null comes back only when
        // ThreadEx.Sleep reports false.
        recvmsg = h.popMsg();
        return recvmsg;
    }


    /**
     * Same channel lookup as sendAndRecvSingleMsg, but it returns the handler so the caller can
     * loop on popMsg for many messages. The queue is cleared inside this call, so it belongs
     * before the request is pushed.
     */
    public CustomHandler getHandler(Common.BAK_EXTERD eExterd) {
        CustomHandler h = null;
        switch(eExterd) {
            case UI:
                h = m_hUIMainThread;
                break;
            case UI_THREAD_2:
                h = m_hUIThread2;
                break;
            case UI_THREAD_3:
                h = m_hUIThread3;
                break;
            case AUTO_BACKUP:
                h = m_hAutoBackupThread;
                break;
        }
        if(h != null)
            h.ClearMsg();
        return h;
    }




    // 内部自定义handler类
    private class CustomHandler extends Handler {
        /**
         * FIFO of copied messages: the looper thread appends at the tail and the waiting caller
         * pops from the head, both under m_lr.
         */
        private ArrayDeque<Message> m_msgqueue = new ArrayDeque<Message>();
        private Lock 				m_lr = new ReentrantLock();

        public CustomHandler(Looper looper) {
            super(looper);
        }

        /**
         * Overriding dispatchMessage bypasses handleMessage and any Runnable callback, so every
         * message the looper delivers is only stored for popMsg.
         */
        @Override
        public void dispatchMessage(Message msg) {
            pushMsgInternal(msg);
        }

        /**
         * Polls instead of waiting on a condition: an empty queue means a 50 ms sleep and a retry,
         * so a reply can be seen up to about 50 ms late. There is no timeout; the loop ends only
         * with a message or when ThreadEx.Sleep reports false.
         */
        public Message popMsg() {
            Message ret = null;
            while(true) {
                ret = popMsgInternal();
                if(ret == null) {
                    if(!ThreadEx.Sleep(50)) {
                        return null;
                    }
                    continue;
                }
                break;
            }
            return ret;
        }

        public void ClearMsg() {
            // Runs on the caller's thread while the looper may be appending, hence the lock.
            m_lr.lock();
            m_msgqueue.clear();
            m_lr.unlock();
        }



        private void pushMsgInternal(Message msg) {
            // The copy is needed because the Looper recycles the original Message once
            // dispatchMessage returns, resetting its fields; copyFrom keeps what, arg1, arg2 and
            // the obj reference.
            Message msgnew = new Message();
            msgnew.copyFrom(msg);
            m_lr.lock();
            m_msgqueue.add(msgnew);
            m_lr.unlock();
        }

        private Message popMsgInternal() {
            m_lr.lock();
            // pop on an empty ArrayDeque throws, so emptiness is tested while the lock is still
            // held.
            Message ret = m_msgqueue.isEmpty() ? null : m_msgqueue.pop();
            m_lr.unlock();
            return ret;
        }
    }

    // 成员变量
    private HandlerThread   m_hthreadOp3;
    /**
     * Threads whose loopers the four handlers run on; created in the constructor and started in
     * initialize.
     */
    private HandlerThread    m_hthreadOp2;
    private HandlerThread    m_hthreadOp;
    private HandlerThread   m_hthreadAutoBackupOp;

    /**
     * Null until initialize; each one receives the messages for the BAK_EXTERD channel it was
     * registered under.
     */
    private CustomHandler   m_hUIMainThread;
    private CustomHandler   m_hUIThread2;
    private CustomHandler   m_hUIThread3;
    private CustomHandler   m_hAutoBackupThread;

    /**
     * Set in initialize; every request method uses it at once, so no request may be made before
     * initialize.
     */
    private DataOperationLogic m_DataOperationLogic;
    /**
     * Guards initialize and release against repeated calls; the request methods do not check it.
     */
    private boolean             m_bInitialized;
}
