/*
 * Runs one PC-driven backup or restore job on a worker thread and reports each step to the UI
 * handler. run registers the connection's link creator with TimeDriver and ServerScanHelper,
 * connects to the PC, and then stops any running service or data work. It next recreates the PC
 * backup manager, makes sure the named machine exists, and selects it. It then backs up, or
 * restores the newest snapshot. The finally block sends the PC a true or false result, ends the
 * match, disconnects, clears both creator registrations and unbinds the service, so every exit
 * from the try ends the same way.
 */
package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.os.Message;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreBaseParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMEnumMachine;
import com.lorsalix.backuphelper.Common.Message.CLMEnumSnapshot;
import com.lorsalix.backuphelper.Common.Message.CLMEnumUserBakMgr;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BackupParamRecorder;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.ServerScanHelper;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.TimeDriver.TimeDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.Service.BackupService;

import java.util.concurrent.atomic.AtomicBoolean;

class PerfectFlashRunnable implements Runnable
{
    final InternalServiceConnection connection;
    final BackupService             backupService;

    /**
     * The ServiceConnection that is unbound when the job ends, on both the connect-failure path
     * and the finally path.
     */
    private InternalServiceConnection isc;

    public PerfectFlashRunnable(InternalServiceConnection connection, InternalServiceConnection isc, BackupService backupService)
    {
        this.connection     = connection;
        this.backupService  = backupService;
        this.isc            = null;

        this.isc = isc;

    }

    @Override
    public void run()
    {
        // Stays false unless a step fails; each failing step sets it before returning, and the
        // return still runs the finally block, which sends "false" to the PC.
        boolean bException = false;

        // Both registrations are static and are cleared on every exit path.
        TimeDriver.SetCreatorForService(connection.anLinkCreator);

        ServerScanHelper helper = ServerScanHelper.getInstance();
        ServerScanHelper.setAnLinkCreator(connection.anLinkCreator);

        // Nothing has been set up that needs undoing except the two creator registrations above,
        // so this path clears them and unbinds the service before returning.
        if (!helper.connectTo(connection.link, connection.addrService, connection.addrWatcher))
        {
            SendNotify(new PerfectFlashNotifyConnectFailed(this));
            ServerScanHelper.setAnLinkCreator(null);
            TimeDriver.SetCreatorForService(null);
            AppMain.GetApplication().unbindService(isc);
            return;
        }
        // Paired with endMatch in the finally block. A failed connect returns earlier, so no
        // result message goes to the PC then.
        helper.beginMatch();

        AppMain am = AppMain.GetApplication();

        try
        {
            LogicControlCenter  lcc     = am.getLCC();
            BackupDriver        bkdv    = lcc.GetBackupDv();
            ShareDriver         sharedv = lcc.GetShareDv();
            UserSharedPrefs     usp     = lcc.getUserSharedPerfs();

            // The running service is interrupted first so its recorded state and info are read
            // after it has stopped its work.
            backupService.Interrupt();
            BackupParamRecorder.BackupParamRecordInfo   info    = backupService.GetInfo();
            if ( info != null )
            {
                try
                {
                    Common.BAK_METHOD                   eMethod             = info.eMethod;
                    String                              strTempMachine      = info.strMachineName;
                    BackupService.BACKUP_SERVICE_STATE  eServiceState       = backupService.GetState();
                    // Only a non-INVALID service stops the data operation logic, and only a BACKUP
                    // state marks the recorded method and machine as INTERRUPT.
                    if ( eServiceState != BackupService.BACKUP_SERVICE_STATE.INVALID )
                    {
                        lcc.GetDataOperationLogic().interrupt();

                        if (eServiceState == BackupService.BACKUP_SERVICE_STATE.BACKUP)
                        {
                            bkdv.setWorkState(Common.BAK_EXTERD.UI, eMethod, strTempMachine, Common.WORK_STATE.INTERRUPT);
                        }
                    }
                }
                catch ( Throwable e )
                {
                    // The interrupt flag is cleared before rethrowing, so it is removed on the
                    // exception path as well as by the call after this block.
                    bkdv.removeDataOperationLogicInterruptFlag(Common.BAK_EXTERD.UI);
                    throw e;
                }
            }
            bkdv.removeDataOperationLogicInterruptFlag(Common.BAK_EXTERD.UI);
            SendNotify(new PerfectFlashNotifyEnumBackupMgr(this));

            CLMEnumUserBakMgr.Core2Ex   clm = bkdv.enumUserBkMgr(Common.BAK_EXTERD.UI);
            // arrExist is indexed by the method's integer value. An existing PC manager is deleted
            // so the next step creates a fresh one with this connection's link creator.
            if ( clm.arrExist[Common.BAK_METHOD.PC.toInteger()] )
            {
                SendNotify(new PerfectFlashNotifyDeleteBackupMgr(this));
                if ( !bkdv.deleteUserBkMgr( Common.BAK_EXTERD.UI, Common.BAK_METHOD.PC ) )
                {
                    SendNotify(new PerfectFlashNotifyDeleteBackupMgrFailed(this));
                    bException = true;
                    return;
                }
            }

            // The account is sent only when the sharing method is CLOUD; otherwise an empty string
            // is passed.
            String  strAccount = "";
            if ( sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD )
                strAccount = usp.getAccount();

            SendNotify(new PerfectFlashNotifyCreateBackupMgr(this));
            // createUserBkMgr reports success through abSuccess; its return value is a string id
            // that is forwarded in the failure notification.
            AtomicBoolean   abSuccess = new AtomicBoolean();
            int             nStrID      = bkdv.createUserBkMgr( Common.BAK_EXTERD.UI,
                                                                Common.BAK_METHOD.PC,
                                                                strAccount,
                                                                connection.anLinkCreator,
                                                                abSuccess);
            if ( !abSuccess.get() )
            {
                PerfectFlashNotifyCreateBackupMgrFailed ntf = new PerfectFlashNotifyCreateBackupMgrFailed(this);
                ntf.nStrID = nStrID;
                SendNotify( ntf );
                bException = true;
                return;
            }

            SendNotify(new PerfectFlashNotifyEnumMachine(this));
            CLMEnumMachine.Core2Ex   clmMachine   = bkdv.enumMachine(Common.BAK_EXTERD.UI, Common.BAK_METHOD.PC, connection.strMachineName);
            // null means the enumeration failed, while a null listInfo only means no machines are
            // listed and leads to creating one.
            if ( clmMachine == null )
            {
                SendNotify(new PerfectFlashNotifyEnumMachineFailed(this));
                bException = true;
                return;
            }
            boolean bExistMachine = false;
            if ( clmMachine.listInfo != null )
            {
                for ( MachineInfo temp : clmMachine.listInfo )
                {
                    if (AlgoString.isEqual(temp.strMachineName, connection.strMachineName))
                    {
                        bExistMachine = true;
                        break;
                    }
                }
            }
            // A machine missing from the list is created before it is selected.
            if ( !bExistMachine )
            {
                SendNotify(new PerfectFlashNotifyEnumMachineBeforeCreate(this));
                if (!bkdv.createMachine(Common.BAK_EXTERD.UI, Common.BAK_METHOD.PC, connection.strMachineName))
                {
                    SendNotify(new PerfectFlashNotifyCreateMachine(this));
                    bException = true;
                    return;
                }
            }

            SendNotify(new PerfectFlashNotifySelectMachine(this));
            if (!bkdv.selectMachine(Common.BAK_EXTERD.UI, Common.BAK_METHOD.PC, connection.strMachineName))
            {
                SendNotify(new PerfectFlashNotifySelectMachineFailed(this));
                bException = true;
                return;
            }

            // Any value besides BACKUP and RESTORE falls through with bException false, so the PC
            // is told "true".
            switch ( connection.eWorkOperation )
            {
                case BACKUP:
                {
                    SendNotify(new PerfectFlashNotifyPrepareToBackup(this));
                    BackupBaseParam bbp = new BackupBaseParam();
                    // Only the type mask drives the parameters; the remaining inputs are passed as
                    // null.
                    Util.FillBackupBaseParam(am,connection.nBakTypeMask,bbp,null,null,null,null,null,null,null,null);
                    bbp.bGenBackupParamFile     = false;

                    PerfectFlashProgressCallBack    cb  = new PerfectFlashProgressCallBack(this);
                    // Progress is forwarded to the PC through the server IP, port and link found
                    // by the helper.
                    cb.infoForwarder    = new BackupDriver.InfoForwarderImpl(helper.getServerIp(), helper.getCommunicatePort(), helper.getANLink());
                    bkdv.backup(Common.BAK_EXTERD.UI,Common.BAK_METHOD.PC,connection.strMachineName,bbp,cb);
                    break;
                }
                case RESTORE:
                {
                    SendNotify(new PerfectFlashNotifyPrepareToRestore(this));
                    RestoreBaseParam rbp = new RestoreBaseParam();
                    rbp.nBackupTypeMask         = connection.nBakTypeMask;
                    // The PC names no snapshot, so the machine's newest one (the last listed) is
                    // restored, in the MERGE_LOCALRESERVE mode; -1 (none) makes the restore fail.
                    rbp.nSnapshotIndex          = -1;
                    CLMEnumSnapshot.Core2Ex clmSnapshot = bkdv.enumSnapshot(Common.BAK_EXTERD.UI, Common.BAK_METHOD.PC, connection.strMachineName);
                    // Example: listed snapshots with nSnapshotIndex 4, 7 and 9 give 9, the last
                    // entry; a null or empty list leaves -1.
                    if ( clmSnapshot != null && clmSnapshot.listInfo != null && !clmSnapshot.listInfo.isEmpty() )
                        rbp.nSnapshotIndex      = clmSnapshot.listInfo.get(clmSnapshot.listInfo.size() - 1).nSnapshotIndex;
                    rbp.bNeedRestoreAppData     = true;

                    Util.ContactSMSCallLogCount  contactSMSCallLogCount = new Util.ContactSMSCallLogCount();
                    // Counts are refreshed only for the types chosen in the mask (MASK[1],
                    // MASK[2], MASK[3]) and are handed to the restore callback.
                    if ((connection.nBakTypeMask & Common.BAK_TYPE.MASK[1]) != 0)
                        contactSMSCallLogCount.refreshContact(connection.act);
                    if ((connection.nBakTypeMask & Common.BAK_TYPE.MASK[2]) != 0)
                        contactSMSCallLogCount.refreshHistoryCall(connection.act);
                    if ((connection.nBakTypeMask & Common.BAK_TYPE.MASK[3]) != 0)
                        contactSMSCallLogCount.refreshSMS(connection.act);
                    PerfectFlashRestoreCallBack  cb = new PerfectFlashRestoreCallBack(this,contactSMSCallLogCount);
                    cb.infoForwarder    = new BackupDriver.InfoForwarderImpl(helper.getServerIp(), helper.getCommunicatePort(), helper.getANLink());
                    bkdv.restore(Common.BAK_EXTERD.UI,Common.BAK_METHOD.PC,connection.strMachineName, Common.RESTORE_MODE.MERGE_LOCALRESERVE,rbp,cb);
                    break;
                }
            }
        }
        finally
        {
            {   // report the work result to the PC
                // Waits one second, then sends "true" only when no step set bException.
                ThreadEx.Sleep(1000L);
                connection.link.send(connection.addrCnn,connection.driver.MakeMessage(PerfectFlashConnDriver.MESSAGE_ID.PHONE2PC_WORK_STAR_RESULT,bException ? "false" : "true"));
            }

            // Ends the match begun after connecting and drops the server connection before the
            // static creators are cleared.
            helper.endMatch();
            helper.disconnect();

            ServerScanHelper.setAnLinkCreator(null);
            TimeDriver.SetCreatorForService(null);

            // Unbinding is skipped if the finally block throws before this point.
            am.unbindService(isc);
        }
    }

    /**
     * Posts the notification as the Message's obj, so the handler's thread processes it and run
     * continues without waiting.
     */
    final void SendNotify(ActCmn.Notify ntf)
    {
        Message mg = Message.obtain();
        mg.obj      = ntf;
        connection.handler.sendMessage(mg);
    }
}
