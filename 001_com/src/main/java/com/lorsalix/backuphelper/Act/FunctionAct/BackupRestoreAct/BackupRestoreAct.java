/*
 * Lets the user pick backup, restore, browse or device copy, then choose a storage target (local,
 * cloud or PC), and drives the resulting job while showing its progress. The grid adapters push
 * one panel after another through the UI driver, and the choices they make are kept in the share
 * driver. Once a sub-screen returns one of the two start result codes, onActivityResult starts a
 * UIBRThread. That thread clears and recreates the user backup manager, makes sure the target
 * machine exists and is selected, then runs the backup or restore. A UIBackgroundBackupThread,
 * started when the bound BackupService connects, picks up a backup already running in the service
 * and mirrors its progress. Worker threads report through Notify objects posted with sendNotify.
 * m_WorkingState and m_bPauseStopAble are shared with the buttons, which use them to refuse
 * settings, back and pause while work is in progress.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.lorsalix.backuphelper.Act.AccountAct.AccountSigninAct;
import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActCmn.Notify;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.SettingAct.SettingAutoBackupQuickAct;
import com.lorsalix.backuphelper.Act.SettingAct.SettingBackupRestoreAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMsg;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreBaseParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMBackup;
import com.lorsalix.backuphelper.Common.Message.CLMEnumMachine;
import com.lorsalix.backuphelper.Common.Message.CLMEnumUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CLMGetAllUserDataSize;
import com.lorsalix.backuphelper.Common.Message.CLMRestore;
import com.lorsalix.backuphelper.Common.Message.CLMWork;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BackupParamRecorder;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.ServerScanHelper;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.NetworkDriver.MsgID;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.Service.BackupService;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgFlightInstrument;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgScanner;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextBase;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextGradual;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWCircleImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.WatchView.UIWWatchViewDataProcessing;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared state between the UI and the worker threads goes through plain fields: m_WorkingState
 * (what the screen is doing), m_bPauseStopAble (whether pause may act), and m_brthd, m_bgbakthd
 * and m_storagestatusthd (the live workers). Button handlers check these before acting, and the
 * workers reset them in their own cleanup code.
 */
public class BackupRestoreAct extends ActivityEx
{
    /**
     * Request code for ScanAct. onActivityResult handles it first and returns at once, so a scan
     * result never reaches the start-result switch.
     */
    private final int   REQUESTCODE_SCAN     = 2;
    /**
     * Request code for SettingBackupRestoreAct. Unlike the scan code, it breaks out of the first
     * switch, so the resultCode switch below still runs for it.
     */
    private final int   REQUESTCODE_SETTING  = 3;
    /**
     * Sign-in state recorded just before the settings screen opens. It is compared with the state
     * after the screen returns; going from signed in to signed out makes onActivityResult finish
     * this activity.
     */
    private boolean     m_bSigninBeforeSetting;

    /************************************************************************
     * UI Callback
     ************************************************************************/
    private class FlightCallBack extends UIPBkgFlightInstrument.CallBack
    {
        /**
         * Holds the large centre text of the flight instrument, which onNotifyProgressInfo fills
         * with a percentage such as "18%". onCreate installs this object as the instrument's
         * callback.
         */
        private String  m_strMainText   = "";

        public   FlightCallBack()
        {
        }

        /**
         * Synchronized together with setMainText, because the text is written from Notify bodies
         * and read back through the instrument's callback.
         */
        public synchronized String  getMainText()
        {
            return m_strMainText;
        }

        public synchronized void setMainText( String strText )
        {
            m_strMainText   = strText;
        }

        /**
         * Cleared by initViewToWork before each new job, so an old percentage does not show at the
         * start.
         */
        public void reset()
        {
            m_strMainText   = "";
        }
    }

    private class FlightProgressCallBack extends UIPBkgFlightInstrument.ProgressCallBack
    {
        /**
         * Label strings for one instrument slot. Each getter ignores its ProgressInfo argument and
         * returns the stored string, because each instance is bound to exactly one slot in
         * onCreate.
         */
        private String  strTitle            = "";
        private String  strProgressText     = "";
        private String  strProgressMaxText  = "";
        private String  strUnitTest         = "";

        public   FlightProgressCallBack()
        {
        }

        /**
         * Returns the title without locking, while the other getters and all setters are
         * synchronized.
         */
        public String   getTitle(UIPBkgFlightInstrument.ProgressInfo pi)
        {
            return strTitle;
        }

        public synchronized String  getProgressText(UIPBkgFlightInstrument.ProgressInfo pi)
        {
            return strProgressText;
        }

        public synchronized String  getProgressMaxText(UIPBkgFlightInstrument.ProgressInfo pi)
        {
            return strProgressMaxText;
        }

        public synchronized String  getUnitText(UIPBkgFlightInstrument.ProgressInfo pi)
        {
            return strUnitTest;
        }

        public synchronized void    setTitle( String strText )
        {
            strTitle            = strText;
        }

        public synchronized void setProgressText( String strText )
        {
            strProgressText     = strText;
        }

        public synchronized void setProgressMaxText( String strText )
        {
            strProgressMaxText  = strText;
        }

        public synchronized void setUnitText( String strText )
        {
            strUnitTest         = strText;
        }

        /**
         * Empties all four strings; initViewToWork calls it for every slot before a job starts.
         */
        public void reset()
        {
            strTitle            = "";
            strProgressText     = "";
            strProgressMaxText  = "";
            strUnitTest         = "";
        }
    }

    /**
     * Single callback shared by the instrument. It is reset, not recreated, between jobs, so the
     * reference installed in onCreate stays valid.
     */
    private FlightCallBack          m_fcb           = new FlightCallBack();
    /**
     * Four slot callbacks whose index matches pflight.getProgressInfoList(). Slot 0 shows transfer
     * speed and slot 3 shows storage capacity; initViewToWork disables slots 1 and 2, so only 0
     * and 3 are written by the code here.
     */
    private FlightProgressCallBack  m_fpcb[]        = new FlightProgressCallBack[]{new FlightProgressCallBack(), new FlightProgressCallBack(),
                                                                                   new FlightProgressCallBack(), new FlightProgressCallBack()};


    /************************************************************************
     * Thread
     ************************************************************************/
    private class UIBRThread extends ThreadEx
    {
        /**
         * The activity result code that started this thread, set before start(). m_r reads it to
         * choose between the "prepare to backup" and "prepare to restore" title.
         */
        public int      m_bResultCode;
        /**
         * Set by interrupt() or by the Stop dialog. m_r checks it after every step to leave the
         * work block early, and to suppress failure titles once the user has asked to stop.
         */
        public boolean  m_bStop;

        /**
         * Permit count 1. It is held by the Stop handler while it sets m_bStop, interrupts the
         * logic and marks the work state INTERRUPT, and by m_r while it removes the interrupt
         * flag. This keeps the two sequences from overlapping.
         */
        public Semaphore    m_semaphore         = new Semaphore(1);

        public UIBRThread( String strThreadName )
        {
            super(strThreadName);
        }

        /**
         * Raises the stop flag before the normal thread interrupt, so code that only polls m_bStop
         * also sees the request.
         */
        @Override
        public void interrupt()
        {
            m_bStop = true;

            super.interrupt();
        }

        @Override
        public void run()
        {
            super.run();

            // Gives this worker its own Looper, so the job can be posted as a Runnable and run
            // inside a message loop on this thread.
            Looper.prepare();

            Handler h = new Handler(Looper.myLooper());
            // Queues m_r as the first message; it runs as soon as loop() starts below.
            h.post(m_r);

            // Blocks until m_r calls quit or quitSafely at its end. That quit is what lets run()
            // return, which the Join in onActivityResult waits for.
            Looper.loop();
        }

        /**
         * Whole backup/restore sequence, run once on the worker's Looper. The steps are: enumerate
         * the user backup manager, delete an old one, create a fresh one, find or create the
         * machine, select it, then back up or restore. After that it deletes the manager, clears
         * any interrupt and resets the UI. Any failure or stop jumps to the cleanup after the
         * labelled block.
         */
        private Runnable    m_r     = new Runnable()
        {
            @Override
            public void run()
            {
                Lg.d("===UITHD Backup/Restore Begin===");

                // Becomes true only after createUserBkMgr succeeds. The cleanup deletes the
                // manager only when this is set, so an early failure never deletes a manager this
                // run did not create.
                boolean         bCreateUserBkMgr= false;

                AppMain         am              = (AppMain)getApplication();
                LogicControlCenter lcc          = am.getLCC();
                ShareDriver     sharedv         = lcc.GetShareDv();
                BackupDriver    backupdv        = lcc.GetBackupDv();
                UserSharedPrefs usp             = lcc.getUserSharedPerfs();

                // Captured here for the pause and stop buttons, which refuse to act unless this is
                // BACKUP, RESTORE or DEVICE_COPY (or SYNC_WITH_BACKUP_SERVICE for stop).
                m_WorkingState                  = sharedv.getBRWorkState();
                Common.BAK_METHOD   bakmethod   = sharedv.getBRMethod();

                UIWWatchViewDataProcessing  w                               = (UIWWatchViewDataProcessing)findViewById(R.id.watchview);
                // The instrument lookup runs on this worker thread; the restore speed callback
                // later writes its slot 0 progress directly through this reference.
                UIPBkgFlightInstrument      pflight                         = (UIPBkgFlightInstrument)w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(), 0); ;

                // result codes that start a backup / a restore
                if( m_bResultCode == 269549569 )
                    w.setTitle(getResources().getString(R.string.notify_preparetobackup));
                else if( m_bResultCode == 269549570 )
                    w.setTitle(getResources().getString(R.string.notify_preparetorestore));

                //======================================
                // 清理並創建當前用戶備份管理區塊
                //======================================
                m_bPauseStopAble    = false;

                //-- enum user bak mgr --
                long    lTime;
                // Start time for the cost-time log lines. It is re-stamped before each timed step,
                // so each log shows only that step's duration.
                lTime        = Util.GetSystemRunTime();
                Lg.d("UITHD Enum UserBakMgr Begin");

                // Returns null on failure. Otherwise arrExist holds, per backup method index,
                // whether a user backup manager already exists.
                CLMEnumUserBakMgr.Core2Ex   clm     = backupdv.enumUserBkMgr(Common.BAK_EXTERD.UI);
                // Labelled block: every break work jumps past the job to the shared cleanup, which
                // deletes the manager, clears the interrupt, resets the UI and quits the Looper.
                // The plain breaks inside the switch further down leave only the switch, so the
                // storage thread stop after it still runs.
                work:
                {
                    // A failed enumeration aborts before anything was created, so bCreateUserBkMgr
                    // stays false and the cleanup deletes nothing.
                    if( clm == null )
                    {
                        // When the user already pressed Stop, the failure title is skipped; the
                        // cleanup shows the interrupt title instead.
                        if( !m_bStop )
                        {
                            // Local Notify subclasses capture w and run their onNotify when the
                            // message posted by sendNotify is handled. Each failure point in this
                            // method declares its own.
                            class NotifyImpl extends Notify
                            {
                                public void onNotify()
                                {
                                    w.setTitle(getResources().getString(R.string.notify_enumbackupmgr_failed));

                                    Lg.e("UITHD error, enum user bak mgr fail.");
                                }
                            }

                            sendNotify(new NotifyImpl());
                        }

                        break work;
                    }

                    //-- end record --
                    if( m_bStop )
                        break work;

                    //-- delete user bak mgr --
                    String  strAccount;
                    // Only cloud managers are tied to the signed-in account. For local, PC and
                    // server methods an empty account string is passed to createUserBkMgr.
                    if( sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD )
                        strAccount = usp.getAccount();
                    else
                        strAccount = "";

                    Lg.d("UITHD Enum UserBakMgr End, Cost time: " + (Util.GetSystemRunTime()-lTime));
                    // toInteger() of the chosen method indexes arrExist. A leftover manager for
                    // that method is deleted first, so the one created below starts fresh.
                    if( clm.arrExist[bakmethod.toInteger()] )
                    {
                        // Marks the work state for the selected machine as INTERRUPT before
                        // deleting the manager, which is set again before deletion in the stop
                        // path too.
                        backupdv.setWorkState(Common.BAK_EXTERD.UI, bakmethod, sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);
                        if( !backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, bakmethod) )
                        {
                            if( !m_bStop )
                            {
                                class NotifyImpl extends Notify
                                {
                                    public void onNotify()
                                    {
                                        w.setTitle(getResources().getString(R.string.notify_deleteuserbackupmgr_failed));

                                        Lg.e("UITHD error, delete user bak mgr fail.");
                                    }
                                }

                                sendNotify(new NotifyImpl());
                            }

                            break work;
                        }
                    }

                    //-- end record --
                    if( m_bStop )
                        break work;

                    //-- create user bak mgr --
                    lTime        = Util.GetSystemRunTime();
                    Lg.d("UITHD Create UserBakMgr Begin");

                    // createUserBkMgr reports success through this flag; its int return is a
                    // string resource id that explains a failure.
                    AtomicBoolean   abSuccess   = new AtomicBoolean();
                    // The account, or an empty string, and a null argument are passed through; the
                    // returned id is only shown when abSuccess ends up false.
                    int             nStrID      = backupdv.createUserBkMgr(Common.BAK_EXTERD.UI, bakmethod, strAccount, null, abSuccess);
                    if( abSuccess.get() == false )
                    {
                        if( !m_bStop )
                        {
                            class NotifyImpl extends Notify
                            {
                                int nStrID;

                                @Override
                                public void onNotify()
                                {
                                    w.setTitle(getResources().getString(nStrID));

                                    Lg.e("UITHD error, create user bak mgr fail.");
                                }
                            }

                            NotifyImpl  ntf = new NotifyImpl();
                            // The id is copied into a field because the local class cannot capture
                            // nStrID, which is not effectively final here; it was assigned after
                            // declaration.
                            ntf.nStrID  = nStrID;
                            sendNotify(ntf);
                        }

                        break work;
                    }

                    //-- end record --
                    if( m_bStop )
                        break work;

                    Lg.d("UITHD Create UserBakMgr End, Cost time: " + (Util.GetSystemRunTime()-lTime));
                    // From here on every exit path, including later failures and stops, deletes
                    // the newly created manager in the cleanup.
                    bCreateUserBkMgr    = true;

                    //-- enum machine --
                    lTime        = Util.GetSystemRunTime();
                    Lg.d("UITHD Enum Machine Begin");

                    // Lists the machines known to the selected method. A null result is a failure;
                    // a null listInfo is treated as an empty list.
                    CLMEnumMachine.Core2Ex      clm1    = backupdv.enumMachine(Common.BAK_EXTERD.UI, bakmethod, sharedv.getBRSelectMachine());
                    if( clm1 == null )
                    {
                        if( !m_bStop )
                        {
                            class NotifyImpl extends Notify
                            {
                                public void onNotify()
                                {
                                    w.setTitle(getResources().getString(R.string.notify_enummachine_failed));

                                    Lg.e("UITHD error, enum machine fail.");
                                }
                            }

                            sendNotify(new NotifyImpl());
                        }

                        break work;
                    }

                    //-- find machine --
                    boolean bExistMachine   = false;

                    // Each entry is compared with the selected machine name through
                    // AlgoString.isEqual. The loop does not stop at a match; bExistMachine just
                    // stays true.
                    if( clm1.listInfo != null )
                    {
                        for( MachineInfo temp : clm1.listInfo )
                        {
                            if( AlgoString.isEqual(temp.strMachineName, sharedv.getBRSelectMachine()) )
                                bExistMachine   = true;
                        }
                    }

                    //-- end record --
                    Lg.d("UITHD Enum Machine End, Cost time: " + (Util.GetSystemRunTime()-lTime));
                    if( m_bStop )
                        break work;

                    //-- create machine --
                    if( !bExistMachine )
                    {
                        //-- create machine --
                        lTime        = Util.GetSystemRunTime();
                        Lg.d("UITHD Create Machine Begin");

                        // Runs only when no listed machine matched, so an existing machine is
                        // never created twice.
                        if( !backupdv.createMachine(Common.BAK_EXTERD.UI, bakmethod, sharedv.getBRSelectMachine()) )
                        {
                            if( !m_bStop )
                            {
                                class NotifyImpl extends Notify
                                {
                                    public void onNotify()
                                    {
                                        w.setTitle(getResources().getString(R.string.notify_createmachine_failed));

                                        Lg.e("UITHD error, create machine fail.");
                                    }
                                }

                                sendNotify(new NotifyImpl());
                            }

                            break work;
                        }

                        //-- end record --
                        Lg.d("UITHD Create Machine End, Cost time: " + (Util.GetSystemRunTime()-lTime));

                        if( m_bStop )
                            break work;
                    }

                    //-- select machine --
                    lTime        = Util.GetSystemRunTime();
                    Lg.d("UITHD Select Machine Begin");

                    // Makes the selected machine the active target; backup and restore below are
                    // passed the same name again.
                    if( !backupdv.selectMachine(Common.BAK_EXTERD.UI, bakmethod, sharedv.getBRSelectMachine()) )
                    {
                        if( !m_bStop )
                        {
                            class NotifyImpl extends Notify
                            {
                                public void onNotify()
                                {
                                    w.setTitle(getResources().getString(R.string.notify_selectmachine_failed));

                                    Lg.e("UITHD error, select machine fail.");
                                }
                            }
                            
                            sendNotify(new NotifyImpl());
                        }

                        break work;
                    }

                    //-- end record --
                    if( m_bStop )
                        break work;

                    Lg.d("UITHD Select Machine End, Cost time: " + (Util.GetSystemRunTime()-lTime));

                    // Starts the storage monitor only once the target is ready. It runs until
                    // setStopCmd and Join after the switch, so it covers the whole backup or
                    // restore.
                    m_storagestatusthd  = new UIStorageStatusThread("UIStorageStatusThread");
                    m_storagestatusthd.start();

                    //-- backup --
                    m_bPauseStopAble    = true;

                    // Reads the work state again from the share driver instead of using
                    // m_WorkingState. DEVICE_COPY, BROWSE and other states go to default and do
                    // nothing.
                    switch( sharedv.getBRWorkState() )
                    {
                    case BACKUP:
                        {
                            lTime        = Util.GetSystemRunTime();
                            Lg.d("UITHD Collect backup param Begin");

                            BackupBaseParam                     param               = new BackupBaseParam();
                            // The SelectDetailInfo is fetched by its class name from the share
                            // driver. Its per-type info objects refine the filter mask when the
                            // backup parameters are built.
                            ContentFilterAct.SelectDetailInfo   selectDetailInfo    = (ContentFilterAct.SelectDetailInfo)sharedv.popShareData(ContentFilterAct.SelectDetailInfo.class.getName());

                            // FillBackupBaseParam fills param from the filter mask and the
                            // selected details, passing null in one of the detail slots. A false
                            // return aborts the backup with the backup-failed title.
                            if( !Util.FillBackupBaseParam(lcc.GetContext(), sharedv.getBRFilter(), param, selectDetailInfo.infoContact,
                                    selectDetailInfo.infoHistoryCall, selectDetailInfo.infoSMS, null, selectDetailInfo.infoMusic,
                                    selectDetailInfo.infoImage, selectDetailInfo.infoVideo, selectDetailInfo.infoApp) )
                            {
                                if( !m_bStop )
                                {
                                    class NotifyImpl extends Notify
                                    {
                                        public void onNotify()
                                        {
                                            w.setTitle(getResources().getString(R.string.notify_backup_failed));

                                            Lg.e("UITHD error, fillBackupBaseParam fail.");
                                        }
                                    }

                                    sendNotify(new NotifyImpl());
                                }

                                // Leaves only the switch, not the work block, so the storage
                                // thread is still stopped and the manager still deleted.
                                break;
                            }

                            Lg.d("UITHD Collect backup param End, Cost time: " + (Util.GetSystemRunTime()-lTime));

                            // A stop pressed while parameters were being collected skips the
                            // backup call entirely.
                            if( !m_bStop )
                            {
                                BackupDriver.BackupProgressCallBack backupProgressCallBack = new BackupProgressCallBackImpl();
                                // Only PC and server jobs get an InfoForwarder, built from the
                                // scan helper's server IP, port and link. For local and cloud jobs
                                // infoForwarder stays null, and every callback skips its remote
                                // messages.
                                if( bakmethod == Common.BAK_METHOD.PC || bakmethod == Common.BAK_METHOD.SERVER )
                                {
                                    ServerScanHelper scanHelper = ServerScanHelper.getInstance();
                                    backupProgressCallBack.infoForwarder = new BackupDriver.InfoForwarderImpl(scanHelper.getServerIp(), scanHelper.getCommunicatePort(), scanHelper.getANLink());
                                }
                                // Runs the backup with the UI_THREAD_2 caller tag; progress
                                // arrives through backupProgressCallBack. When it returns,
                                // m_bPauseStopAble is cleared and the storage monitor stopped.
                                backupdv.backup(Common.BAK_EXTERD.UI_THREAD_2, bakmethod, sharedv.getBRSelectMachine(), param,
                                        backupProgressCallBack);
                            }
                        }

                        break;

                    case RESTORE:
                        {
                            //-- restore --
                            RestoreBaseParam                    param               = new RestoreBaseParam();
                            // The restore filter mask and snapshot index come from the share
                            // driver, which the earlier selection screens fill.
                            param.nBackupTypeMask   = sharedv.getBRFilter();
                            param.nSnapshotIndex    = sharedv.getBRSelectSnapshot();
                            // Application data is always requested for restore here; the filter
                            // mask and detail infos still limit what is restored.
                            param.bNeedRestoreAppData   = true;

                            ContentFilterAct.SelectDetailInfo   selectDetailInfo    = (ContentFilterAct.SelectDetailInfo)sharedv.popShareData(ContentFilterAct.SelectDetailInfo.class.getName());
                            // The restore parameters take the same detail slots as backup, with
                            // the same null in the fourth position.
                            param.FillInfo(selectDetailInfo.infoContact, selectDetailInfo.infoHistoryCall, selectDetailInfo.infoSMS, null, selectDetailInfo.infoMusic,
                                    selectDetailInfo.infoImage, selectDetailInfo.infoVideo, selectDetailInfo.infoApp);
                            if( !m_bStop )
                            {
                                // Callbacks for one restore run. The ones that touch views post
                                // Notify objects, and the ones with an infoForwarder also send
                                // ANMsg packets to the PC or server.
                                BackupDriver.RestoreProgressCallBack restoreProgressCallBack = new BackupDriver.RestoreProgressCallBack()
                                {
                                    @Override
                                    public void onRestoreStart()
                                    {
                                        // Sends a restore-begin packet with an empty UTF-8 payload
                                        // before the title changes.
                                        if( infoForwarder != null )
                                        {
                                            ANMsg   anMsg   = new ANMsg();
                                            // The packet is a message id followed by a string;
                                            // each forwarded message in this class uses this
                                            // layout except the progress one, which carries two
                                            // numbers.
                                            anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_RESOTRE_BEGIN);
                                            anMsg.push32_utf8("");
                                            infoForwarder.forwarder(anMsg);
                                        }

                                        class NotifyImpl extends Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                w.setTitle(getResources().getString(R.string.notify_restore_start));
                                            }
                                        }

                                        sendNotify(new NotifyImpl());
                                    }

                                    @Override
                                    public void onRestoreEnd( CLMRestore.Core2ExEnd clm, Common.BACKUP_RESTORE_RESULT eResult )
                                    {
                                        if( infoForwarder != null )
                                        {
                                            ANMsg   anMsg   = new ANMsg();
                                            anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_END);
                                            anMsg.push32_utf8("");
                                            infoForwarder.forwarder(anMsg);

                                            // SUCCESS, SUCCESS_PART and SUCCESS_SKIP_UPLOAD count
                                            // as success. Any other result, such as FAIL_NO_WIFI,
                                            // sends RESULT_FAILED, and the enum's name goes along
                                            // as text.
                                            boolean bSucceed   = false;
                                            if( eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_PART
                                                    || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_SKIP_UPLOAD )
                                                bSucceed    = true;

                                            ANMsg   anMsg1  = new ANMsg();
                                            if( bSucceed )
                                                anMsg1.push(MsgID.MSG_TYPE_PCCOM_WORK_RESULT_SUCCEED);
                                            else
                                                anMsg1.push(MsgID.MSG_TYPE_PCCOM_WORK_RESULT_FAILED);
                                            anMsg1.push32_utf8(eResult.toString());
                                            infoForwarder.forwarder(anMsg1);
                                        }

                                        class NotifyImpl extends Notify
                                        {
                                            public void onNotify()
                                            {
                                                // Results without their own string, such as
                                                // SUCCESS_PART, fall through to the generic
                                                // restore-end title.
                                                if( eResult == Common.BACKUP_RESTORE_RESULT.FAIL )
                                                    w.setTitle(getResources().getString(R.string.notify_restore_failed));
                                                else if( eResult == Common.BACKUP_RESTORE_RESULT.FAIL_INTERRUPT )
                                                    w.setTitle(getResources().getString(R.string.notify_restore_interrupt));
                                                else if( eResult == Common.BACKUP_RESTORE_RESULT.FAIL_NO_WIFI )
                                                    w.setTitle(getResources().getString(R.string.notify_backup_nowifi));
                                                else if( eResult == Common.BACKUP_RESTORE_RESULT.FAIL_NO_NETWORK )
                                                    w.setTitle(getResources().getString(R.string.notify_backup_nonetwork));
                                                else if( eResult == Common.BACKUP_RESTORE_RESULT.FAIL_LUCK_CAPACITY )
                                                    w.setTitle(getResources().getString(R.string.notify_backup_luck_capacity));
                                                else
                                                    w.setTitle(getResources().getString(R.string.notify_restore_end));
                                            }
                                        }

                                        sendNotify(new NotifyImpl());

                                        // A non-null result is stored under "OperationResult" in
                                        // the share driver and OperationResultAct is opened. This
                                        // step runs directly in the callback, while backup does
                                        // the same inside its Notify.
                                        if( clm.result != null )
                                        {
                                            Intent  itt     = new Intent(BackupRestoreAct.this, OperationResultAct.class);
                                            AppMain.GetApplication().getLCC().GetShareDv().putShareData("OperationResult", clm.result);
                                            startActivityForResult(itt, 0);
                                        }
                                    }

                                    // Task details from the restore are not shown on this screen.
                                    @Override
                                    public void onRestoreNotifyTaskInfo( CLMRestore.Core2ExNotify clm )
                                    {
                                    }

                                    @Override
                                    public void onRestoreSuspendResumeWhenWifiChange( boolean bEnable )
                                    {
                                        // Shows whether Wi-Fi came back or went away while the
                                        // restore paused or resumed on its own.
                                        class NotifyImpl extends Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                if( bEnable )
                                                    w.setTitle(getResources().getString(R.string.notify_wifi_enable));
                                                else
                                                    w.setTitle(getResources().getString(R.string.notify_wifi_disable));
                                            }
                                        }

                                        sendNotify(new NotifyImpl());
                                    }

                                    @Override
                                    public void onRestoreSuspendResume( boolean bSuspend )
                                    {
                                        if( infoForwarder != null )
                                        {
                                            ANMsg   anMsg   = new ANMsg();
                                            // On suspend the message id is the literal short 4; on
                                            // resume it is MSG_TYPE_PCCOM_WORK_RESUME. Both are
                                            // followed by an empty string.
                                            if( bSuspend )
                                                anMsg.push((short)4);
                                            else
                                                anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_RESUME);

                                            anMsg.push32_utf8("");
                                            infoForwarder.forwarder(anMsg);
                                        }
                                    }

                                    @Override
                                    public void onRegisterSMSApp()
                                    {
                                        class NotifyImpl extends Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                // Registering and unregistering the default SMS app
                                                // is posted as a Notify rather than called on the
                                                // worker thread, because setDefaultSMSApp gets this
                                                // activity.
                                                Util.setDefaultSMSApp(BackupRestoreAct.this, true);
                                            }
                                        }

                                        sendNotify(new NotifyImpl());
                                    }

                                    @Override
                                    public void onUnregisterSMSApp()
                                    {
                                        class NotifyImpl extends Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                Util.setDefaultSMSApp(BackupRestoreAct.this, false);
                                            }
                                        }

                                        sendNotify(new NotifyImpl());
                                    }

                                    @Override
                                    public void onInstallApp( final AtomicInteger  anDataSetResult )
                                    {
                                        class NotifyImpl extends Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                // The restore waits on anDataSetResult: OK stores 3
                                                // and Cancel stores 4, and the callback itself
                                                // returns without blocking.
                                                Util.ShowOKCancelDialog(BackupRestoreAct.this, R.string.dlg_text_content_apk_install_result, new Util.OKCancelDialogOnClickListener(){
                                                    @Override
                                                    public void OnOKClick(DialogEx dlg, View view)
                                                    {
                                                        anDataSetResult.set(3);
                                                    }

                                                    @Override
                                                    public void OnCancelClick(DialogEx dlg, View view)
                                                    {
                                                        anDataSetResult.set(4);
                                                    }
                                                });
                                            }
                                        }

                                        sendNotify(new NotifyImpl());
                                    }

                                    @Override
                                    public void onNotifySpeed(long lSpeed)
                                    {
                                        // Scales the gauge to the next power of two above the
                                        // speed. lSpeed 3000 gives log2 ≈ 11.55, n = 11, lMax =
                                        // 4096 and a fill of about 0.73. Zero speed keeps n = 0,
                                        // lMax = 2 and a fill of 0, so the logarithm of 0 is never
                                        // taken.
                                        long    n               = 0;
                                        if( lSpeed != 0 )
                                            n               = (long)(Math.log(lSpeed)/Math.log(2));
                                        long    lMax            = (long)Math.pow(2, n+1);
                                        float   fPersent        = (float)lSpeed/lMax;

                                        // Slot 0 is the speed gauge, with fProgressMax fixed at 1
                                        // so the fraction above fills it directly. The max and
                                        // current labels show lMax/s and lSpeed/s.
                                        pflight.getProgressInfoList()[0].fProgress      = fPersent;
                                        pflight.getProgressInfoList()[0].fProgressMax   = 1;

                                        m_fpcb[0].setProgressMaxText(Util.getSizeDisplayString(lMax)+"/s");
                                        m_fpcb[0].setProgressText(Util.getSizeDisplayString(lSpeed)+"/s");
                                        m_fpcb[0].setTitle(getResources().getString(R.string.item_title_speed));
                                    }

                                    @Override
                                    public void onNotifyProgressInfo( final CLMRestore.Core2ExProgress clm )
                                    {
                                        // The raw current and total counts are forwarded before
                                        // any rounding, so the remote side computes its own
                                        // percentage.
                                        if( infoForwarder != null )
                                        {
                                            ANMsg   anMsg   = new ANMsg();
                                            anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_PROGRESS);
                                            anMsg.push(clm.pp.lCurrentProgress);
                                            anMsg.push(clm.pp.lTotalProgress);
                                            infoForwarder.forwarder(anMsg);
                                        }

                                        class NotifyImpl extends Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                if( clm.pp.eStep != ProgressParam.PROGRESS_TIPS.INVALID )
                                                    w.setTitle(getResources().getString(clm.pp.eStep.GetResID()));

                                                if( !AlgoString.isEmpty(clm.pp.GetTipsForUI(getResources())) )
                                                    w.setSubTitle(clm.pp.GetTipsForUI(getResources()));

                                                // A zero total leaves the percentage at 0 rather
                                                // than dividing by zero. 37 of 200 gives 0.185, then
                                                // "18.5", which AlgoString.precision gets with 0
                                                // before "%" is appended.
                                                float   fPersent    = 0;
                                                if( clm.pp.lTotalProgress != 0 )
                                                    fPersent    = (float) clm.pp.lCurrentProgress / clm.pp.lTotalProgress;
                                                String  strProgress = AlgoString.precision(String.valueOf(fPersent * 100), 0);

                                                m_fcb.setMainText(strProgress+"%");
                                            }
                                        }

                                        sendNotify(new NotifyImpl());
                                    }
                                };

                                // Same forwarder setup as for backup: only PC and server restores
                                // talk back to the remote side.
                                if( bakmethod == Common.BAK_METHOD.PC || bakmethod == Common.BAK_METHOD.SERVER )
                                {
                                    ServerScanHelper scanHelper = ServerScanHelper.getInstance();
                                    restoreProgressCallBack.infoForwarder = new BackupDriver.InfoForwarderImpl(scanHelper.getServerIp(), scanHelper.getCommunicatePort(), scanHelper.getANLink());
                                }
                                // The restore mode from the share driver is passed along with the
                                // parameters; like backup, the call uses the UI_THREAD_2 tag.
                                backupdv.restore(Common.BAK_EXTERD.UI_THREAD_2, bakmethod, sharedv.getBRSelectMachine(),
                                        sharedv.getBRRestoreMode(), param, restoreProgressCallBack);
                            }
                        }
                        break;

                    default:

                        break;
                    }


                    // Pause is disabled as soon as the job returns, so a click during cleanup gets
                    // the "busy" notice instead of changing the work state.
                    m_bPauseStopAble    = false;


                    //-- stop monitor storage --
                    m_storagestatusthd.setStopCmd();
                    // Waits for the monitor to exit; it polls its stop flag every 100 ms, so this
                    // returns within about that time.
                    m_storagestatusthd.Join();
                    m_storagestatusthd  = null;

                    if( Debug.bEnableDebug && bakmethod == Common.BAK_METHOD.CLOUD )
                        Lg.e("BackupEndSlow::m_storagestatusthd.setStopCmd");
                }

                //-- delete user bak mgr --
                if( bCreateUserBkMgr )
                {
                    // Deletes the manager this run created, on success, failure and stop alike. A
                    // failed delete only changes the title, and only when the user did not stop.
                    if( !backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, bakmethod) )
                    {
                        if( !m_bStop )
                        {
                            class NotifyImpl extends Notify
                            {
                                public void onNotify()
                                {
                                    w.setTitle(getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                                }
                            }

                            sendNotify(new NotifyImpl());
                        }
                    }
                }

                //-- 清除中斷標記 --
                if( m_bStop )
                {
                    try
                    {
                        // Taken after the Stop handler has finished its own interrupt sequence, so
                        // the flag is never cleared between that handler's interrupt and its
                        // INTERRUPT state change.
                        m_semaphore.acquire();
                        backupdv.removeDataOperationLogicInterruptFlag(Common.BAK_EXTERD.UI);
                        m_semaphore.release();
                    }
                    catch( InterruptedException e ){}

                    //-- 停止工作，更新UI狀態 --
                    switch( sharedv.getBRWorkState() )
                    {
                    // The interrupt title is chosen from the share driver's work state at cleanup
                    // time, separately for backup and restore.
                    case BACKUP:
                        class NotifyImpl1 extends Notify
                        {
                            public void onNotify()
                            {
                                w.setTitle(getResources().getString(R.string.notify_backup_interrupt));
                            }
                        }

                        sendNotify(new NotifyImpl1());
                        break;
                    case RESTORE:
                        class NotifyImpl2 extends Notify
                        {
                            public void onNotify()
                            {
                                w.setTitle(getResources().getString(R.string.notify_restore_interrupt));
                            }
                        }

                        sendNotify(new NotifyImpl2());
                        break;
                    }
                }

                if( Debug.bEnableDebug && bakmethod == Common.BAK_METHOD.CLOUD )
                    Lg.e("BackupEndSlow::backupdv.deleteUserBkMgr");

                //-- disable pause and stop button --
                m_bPauseStopAble    = false;

                //-- reset ui --
                class NotifyImpl extends Notify
                {
                    public void onNotify()
                    {
                        // Runs as the last Notify of the job: it pops the pause/stop panel, hides
                        // the instrument and drops m_brthd, so a later start does not Join this
                        // finished thread.
                        uninitViewToWork();
                        m_brthd = null;
                    }
                }

                sendNotify(new NotifyImpl());

                // quitSafely, available from API 18, lets already-queued messages run before the
                // loop ends; older systems fall back to quit. Either way loop() returns and run()
                // ends.
                if( android.os.Build.VERSION.SDK_INT >= 18 )
                {
                    Looper.myLooper().quitSafely();
                }else{
                    Looper.myLooper().quit();
                }

                //-- 更新狀態 --
                m_WorkingState  = Common.CORE_LOGIC_WORK_STATE.INVALID;

                //--
                SignatureMgr.getInstance().setNeedSave();

                //--
                Lg.d("==UITHD Backup/Restore End==");
            }
        };
    }


    /************************************************************************
     *
     * 前台線程任務
     *
     *
     ************************************************************************/
    private ActCmn.CmnHandler   m_h         = new ActCmn.CmnHandler();

    /**
     * Wraps n in a Message and sends it to m_h. The worker threads use this to run view changes
     * through the handler instead of calling them inline.
     */
    private void    sendNotify( Notify n )
    {
        Message msg = Message.obtain();
        msg.obj     = n;

        m_h.sendMessage( msg );
    }


    /************************************************************************
     *
     * UI狀態變量
     *
     *
     ************************************************************************/
    private CountDownTimer          m_TextGradualSubTitleTimer;
    /**
     * Only one backup/restore worker at a time: onActivityResult Joins an existing one before
     * starting the next, and the thread clears this reference in its final Notify.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private UIBRThread              m_brthd;
    /**
     * Set by onServiceConnected, cleared by the thread at the end of its run; the Stop dialog
     * checks it is alive before interrupting it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private UIBackgroundBackupThread    m_bgbakthd;             // 前台線程從後台服務中獲取備份參數，進行監控備份。
    /**
     * Created by whichever worker runs the job, and stopped and nulled by that same worker after
     * the job.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private UIStorageStatusThread       m_storagestatusthd;
    /**
     * Set on connect and cleared on disconnect or in onDestroy. The background thread calls it
     * without a null check, so that thread is started only from onServiceConnected.
     */
    private BackupService           m_BackupService;
    private InternalServiceConnection       m_ServiceConnection;
    /**
     * True only while backup, restore or backgroundBackup is running. The pause button refuses
     * with a busy notice at any other time, including setup and cleanup.
     */
    private boolean                 m_bPauseStopAble;
    /**
     * INVALID means idle: settings open, back exits, and the Stop dialog refuses. BACKUP, RESTORE
     * and SYNC_WITH_BACKUP_SERVICE block back and settings with the matching notice.
     */
    private Common.CORE_LOGIC_WORK_STATE    m_WorkingState  = Common.CORE_LOGIC_WORK_STATE.INVALID;


    /************************************************************************
     *
     * 原始Grid View
     *
     *
     ************************************************************************/
    static int[]    ITEM_LIST       = { R.string.item_backuprestore_backup, R.string.item_backuprestore_restore,
                                        R.string.item_backuprestore_mybackup, R.string.item_backuprestore_devicecopy };

    /**
     * Icons for the main grid, in the same order as ITEM_LIST.
     */
    static int[]    ITEMIMAGE_LIST  = { R.mipmap.ic_func_backuprestore_backup, R.mipmap.ic_func_backuprestore_restore,
                                        R.mipmap.ic_func_backuprestore_mybackup, R.mipmap.ic_func_backuprestore_devicecopy };

    /**
     * Subtitles for the main grid, in the same order as ITEM_LIST.
     */
    static int[]    SUBITEM_LIST    = { R.string.item_backuprestore_backup_sub, R.string.item_backuprestore_restore_sub,
                                        R.string.item_backuprestore_mybackup_sub, R.string.item_backuprestore_devicecopy_sub };

    /**
     * Pause and stop labels by position. The pause slot's label is replaced with resume when the
     * work state is SUSPEND.
     */
    static int[]    WORKING_ITEM_LIST       = { R.string.item_backuprestore_pause, R.string.item_backuprestore_stop };

    /**
     * Icons for the working panel by position; only the stop icon is read from here, since the
     * pause slot picks pause or resume itself.
     */
    static int[]    WORKING_ITEMIMAGE_LIST  = { R.mipmap.ic_btn_pause, R.mipmap.ic_btn_stop };

    /**
     * Position of a grid cell stored on its row view, read back by click handlers through the
     * button's parent.
     */
    private class Tag
    {
        public Tag( int nIndex )
        {
            this.nIndex = nIndex;
        }

        public int  nIndex;
    }

    class GridViewAdapter extends BaseAdapter
    {
        /**
         * One cell per ITEM_LIST entry, so adding an item needs matching entries in ITEMIMAGE_LIST
         * and SUBITEM_LIST at the same index.
         */
        @Override
        public int  getCount()
        {
            return ITEM_LIST.length;
        }

        @Override
        public Object   getItem( int position )
        {
            return position;
        }

        @Override
        public long getItemId( int position )
        {
            return position;
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent )
        {
            // Recycled rows are reused as they are; text, icon, tag and listener are set again for
            // every position below.
            if(convertView == null)
            {
                LayoutInflater  inflater    = (LayoutInflater)BackupRestoreAct.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView                 = inflater.inflate(R.layout.widget_main_button, parent, false);
            }

            UIWImagePBtn                btn = (UIWImagePBtn)convertView.findViewById(R.id.button);

            UIPTextBase     txt     = (UIPTextBase)btn.getCtn().getPresentByName(UIPTextBase.class.getName(), 0);
            // Main caption at size 16 and the fading subtitle at 13.
            txt.setTextSize(16);

            UIPTextGradual  subTxt  = (UIPTextGradual)btn.getCtn().getPresentByName(UIPTextGradual.class.getName(), 0);
            subTxt.setTextSize(13f);
            // The subtitle fades from opaque grey to the same grey with zero alpha.
            subTxt.setStartColor(0xFFAAAAAA);
            subTxt.setEndColor(0x00AAAAAA);

            btn.setLayAtLeft(true);
            btn.setText(getResources().getString(ITEM_LIST[position]));
            btn.setSubText(getResources().getString(SUBITEM_LIST[position]));
            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), ITEMIMAGE_LIST[position]), UIPBkgImage.ImageMode.MAIN_ITEM);

            // A fresh Tag each time, so a recycled row reports its current position rather than
            // the one it was created for.
            convertView.setTag(new Tag(position));

            btn.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // The clicked view's parent is taken to be the row that carries the Tag; the
                    // grid itself is one more level up.
                    View    vparent     = (View)v.getParent();
                    Tag     tag         = (Tag)vparent.getTag();

                    AppMain           am          = (AppMain)getApplication();
                    LogicControlCenter  lcc         = am.getLCC();
                    UIDriver        uidv        = lcc.GetUIDv();

                    // Switches on the string resource id rather than the position, so reordering
                    // ITEM_LIST keeps each action with its label.
                    switch( ITEM_LIST[tag.nIndex] )
                    {
                    case R.string.item_backuprestore_backup:
                        // Each choice records a UI statistic with a path-like result string and
                        // count 1 before changing state.
                        lcc.GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_backup", 1));
                        lcc.GetShareDv().setBRWorkState(Common.CORE_LOGIC_WORK_STATE.BACKUP);
                        // Backup, restore and browse share the storage panel, which reads this
                        // work state to label its buttons; the final 1 is passed to pushAniPanel.
                        uidv.pushAniPanel(BackupRestoreAct.class.getName(), new StorageSolutionGridViewAdapter(), (GridView)vparent.getParent(), 1);
                        break;

                    case R.string.item_backuprestore_restore:
                        lcc.GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_recovery", 1));
                        lcc.GetShareDv().setBRWorkState(Common.CORE_LOGIC_WORK_STATE.RESTORE);
                        uidv.pushAniPanel(BackupRestoreAct.class.getName(), new StorageSolutionGridViewAdapter(), (GridView)vparent.getParent(), 1);
                        break;

                    case R.string.item_backuprestore_mybackup:
                        lcc.GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup", 1));
                        lcc.GetShareDv().setBRWorkState(Common.CORE_LOGIC_WORK_STATE.BROWSE);
                        uidv.pushAniPanel(BackupRestoreAct.class.getName(), new StorageSolutionGridViewAdapter(), (GridView)vparent.getParent(), 1);
                        break;

                    case R.string.item_backuprestore_devicecopy:
                        lcc.GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\speed_preach", 1));
                        lcc.GetShareDv().setBRWorkState(Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY);
                        // Device copy skips the storage panel and opens DeviceCopyAct directly.
                        Intent  itt = new Intent(BackupRestoreAct.this, DeviceCopyAct.class);
                        startActivityForResult(itt, 0);
                        break;
                    }
                }
            });

            return convertView;
        }
    }


    /************************************************************************
     *
     * 存儲方案頁面
     *
     *
     ************************************************************************/
    class   StorageSolutionGridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // The panel is one cell holding the local, cloud and PC buttons plus cancel.
            return 1;
        }

        @Override
        public Object   getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            if( convertView == null )
            {
                LayoutInflater  inflater    = (LayoutInflater)BackupRestoreAct.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView                 = inflater.inflate(R.layout.panel_backuprestore_selectsolution, parent, false);
            }

            // Only BACKUP, RESTORE and BROWSE set labels and icons. Any other state leaves the
            // buttons as the layout defines them.
            switch( AppMain.GetApplication().getLCC().GetShareDv().getBRWorkState() )
            {
            case BACKUP:
                {
                    UIWCircleImagePBtn btn  = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_local);
                    btn.setText(R.string.widget_text_backuplocal);
                    btn.setWaterMarkColor(0xFF10A020); // 偏綠
                    btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_backup_local));

                    btn     = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_cloud);
                    btn.setText(R.string.widget_text_backupcloud);
                    btn.setWaterMarkColor(0xFF10A020); // 偏綠
                    btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_backup_cloud));

                    btn     = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_pc);
                    btn.setText(R.string.widget_text_backuppc);
                    btn.setWaterMarkColor(0xFF10A020); // 偏綠
                    btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_backup_pc));
                }

                break;

            case RESTORE:
                {
                    UIWCircleImagePBtn btn  = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_local);
                    btn.setText(R.string.widget_text_restorelocal);
                    btn.setWaterMarkColor(0xFF10A020); // 偏綠
                    btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_restore_local));

                    btn     = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_cloud);
                    btn.setText(R.string.widget_text_restorecloud);
                    btn.setWaterMarkColor(0xFF10A020); // 偏綠
                    btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_restore_cloud));

                    btn     = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_pc);
                    btn.setText(R.string.widget_text_restorepc);
                    btn.setWaterMarkColor(0xFF10A020);  // 偏綠
                    btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_restore_pc));
                }
                break;

            case BROWSE:
                {
                    UIWCircleImagePBtn btn  = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_local);
                    btn.setText(R.string.widget_text_browselocal);
                    btn.setWaterMarkColor(0xFF10A020); // 偏綠
                    btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_browse_local));

                    btn     = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_cloud);
                    btn.setText(R.string.widget_text_browsecloud);
                    btn.setWaterMarkColor(0xFF10A020); // 偏綠
                    btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_browse_cloud));

                    btn     = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_pc);
                    btn.setText(R.string.widget_text_browsepc);
                    btn.setWaterMarkColor(0xFF10A020); // 偏綠
                    btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_browse_pc));
                }

                break;
            }

            // Listeners are set after the switch and do not depend on the labels; each reads the
            // work state again when clicked.
            UIWCircleImagePBtn btn  = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_local);
            btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    AppMain           am      = (AppMain)getApplication();
                    LogicControlCenter  lcc     = am.getLCC();
                    ShareDriver     sharedv = lcc.GetShareDv();
                    UIDriver        uidv    = lcc.GetUIDv();

                    sharedv.setBRMethod(Common.BAK_METHOD.LOCAL);
                    uidv.popAniPanel(BackupRestoreAct.class.getName());

                    if( sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP )
                    {
                        lcc.GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_backup\\local_backup", 1));

                        // Machine selection comes first when the share driver asks for it;
                        // otherwise backup goes straight to content filtering.
                        if( sharedv.getBRNeedSelectMachine() )
                        {
                            Intent  itt = new Intent(BackupRestoreAct.this, SelectMachineAct.class);
                            startActivityForResult(itt, 0);
                        }else{
                            Intent  itt = new Intent(BackupRestoreAct.this, ContentFilterAct.class);
                            startActivityForResult(itt, 0);
                        }
                    }else{
                        // Restore and browse both continue to machine or snapshot selection and
                        // differ only in the recorded statistic.
                        if( sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE )
                            lcc.GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_recovery\\local_restore", 1));
                        else
                            lcc.GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\local_browse", 1));

                        if( sharedv.getBRNeedSelectMachine() )
                        {
                            Intent  itt = new Intent(BackupRestoreAct.this, SelectMachineAct.class);
                            startActivityForResult(itt, 0);
                        }else{
                            Intent  itt = new Intent(BackupRestoreAct.this, SelectSnapshotAct.class);
                            startActivityForResult(itt, 0);
                        }
                    }
                }
            });

            btn = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_cloud);
            btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    AppMain           am      = (AppMain)getApplication();
                    LogicControlCenter  lcc     = am.getLCC();
                    UserSharedPrefs usp     = lcc.getUserSharedPerfs();
                    UIDriver        uidv    = lcc.GetUIDv();

                    // The first check, with INVALID, fails when there is no usable network at all;
                    // the second, with TRUE, decides whether the user is warned or refused.
                    if( !Util.checkNetworkConnection(lcc.GetContext(), Common.THREE_STATE_BOOL.INVALID) )
                    {
                        uidv.popSysNotify(BackupRestoreAct.this, getResources().getString(R.string.notify_backup_nonetwork));
                    }
                    else if( !Util.checkNetworkConnection(lcc.GetContext(), Common.THREE_STATE_BOOL.TRUE) )
                    {
                        // When the user allows transfers only over Wi-Fi, the cloud choice is
                        // refused with a notice instead of asking.
                        if( usp.getOnlyWiFiBackupRestore() )
                        {
                            uidv.popSysNotify(BackupRestoreAct.this, getResources().getString(R.string.dlg_text_content_wifinotopen_cancel));
                        }
                        else
                        {
                            // Otherwise the user confirms, and OK continues exactly as the
                            // connected case would.
                            Util.ShowOKCancelDialog(BackupRestoreAct.this, R.string.dlg_text_content_wifinotopen_notify, new Util.OKCancelDialogOnClickListener(){
                                @Override
                                public void OnOKClick(DialogEx dlg, View view)
                                {
                                    selectCloudSolution();
                                }

                                @Override
                                public void OnCancelClick(DialogEx dlg, View view)
                                {

                                }
                            });
                        }
                    }
                    else
                    {
                        selectCloudSolution();
                    }
                }
            });

            btn = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_pc);
            btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    AppMain                                 am      = (AppMain)getApplication();
                    LogicControlCenter                          lcc     = am.getLCC();
                    ShareDriver                             sharedv = lcc.GetShareDv();
                    UIDriver                                uidv    = lcc.GetUIDv();

                    // The method is set before ScanAct opens; onActivityResult continues only when
                    // it is still PC and the scan returned RESULT_OK.
                    sharedv.setBRMethod(Common.BAK_METHOD.PC);
                    uidv.popAniPanel(BackupRestoreAct.class.getName());

                    switch( sharedv.getBRWorkState() )
                    {
                    case BACKUP:
                        lcc.GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_backup\\pc_backup", 1));
                        break;

                    case RESTORE:
                        lcc.GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_recovery\\pc_restore", 1));
                        break;

                    case BROWSE:
                        lcc.GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\pc_browse", 1));
                        break;

                    default:
                        break;
                    }

                    // Next screens are chosen in onActivityResult after the scan result arrives.
                    Intent  intent  = new Intent(BackupRestoreAct.this, ScanAct.class);
                    startActivityForResult(intent, REQUESTCODE_SCAN);
                }
            });

            Button    btnorigin    = (Button)convertView.findViewById(R.id.btn_cancel);
            btnorigin.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    AppMain           am      = (AppMain)getApplication();
                    LogicControlCenter  lcc     = am.getLCC();
                    UIDriver        uidv    = lcc.GetUIDv();

                    // Cancel just closes the panel; the work state set by the main grid stays as
                    // it was.
                    uidv.popAniPanel(BackupRestoreAct.class.getName());
                }
            });

            return convertView;

        }

        /**
         * Signed-in users get the CLOUD method and continue like the local button. Others go to
         * AccountSigninAct without setting the method or closing the panel.
         */
        private void    selectCloudSolution()
        {
            AppMain                                 am              = (AppMain)getApplication();
            LogicControlCenter                          lcc             = am.getLCC();
            ShareDriver                             sharedv         = lcc.GetShareDv();
            UserSharedPrefs                         usp             = lcc.getUserSharedPerfs();
            UIDriver                                uidv            = lcc.GetUIDv();

            // Sign-in state comes from user preferences, read at click time.
            if( usp.getSignin() )
            {
                sharedv.setBRMethod(Common.BAK_METHOD.CLOUD);
                uidv.popAniPanel(BackupRestoreAct.class.getName());

                if( sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP )
                {
                    lcc.GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_backup\\cloud_backup", 1));

                    if( sharedv.getBRNeedSelectMachine() )
                    {
                        Intent itt = new Intent(BackupRestoreAct.this, SelectMachineAct.class);
                        startActivityForResult(itt, 0);
                    }else{
                        Intent itt = new Intent(BackupRestoreAct.this, ContentFilterAct.class);
                        startActivityForResult(itt, 0);
                    }
                }else{
                    if( sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BROWSE )
                        lcc.GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\cloud_browse", 1));
                    else
                        lcc.GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_recovery\\cloud_restore", 1));

                    if( sharedv.getBRNeedSelectMachine() )
                    {
                        Intent  itt = new Intent(BackupRestoreAct.this, SelectMachineAct.class);
                        startActivityForResult(itt, 0);
                    }else{
                        Intent  itt = new Intent(BackupRestoreAct.this, SelectSnapshotAct.class);
                        startActivityForResult(itt, 0);
                    }
                }
            }else{
                // After sign-in returns, the user has to pick cloud again; nothing here resumes
                // the choice.
                Intent intent = new Intent(BackupRestoreAct.this, AccountSigninAct.class);
                startActivityForResult(intent, 0);
            }
        }
    }


    /************************************************************************
     *
     * 工作狀態頁面
     *
     *
     ************************************************************************/
    class PauseStopResumeGridViewAdapter extends BaseAdapter
    {

        @Override
        public int  getCount()
        {
            // Two cells: position 0 is pause/resume and position 1 is stop.
            return 2;
        }

        @Override
        public Object   getItem( int position )
        {
            return position;
        }

        @Override
        public long getItemId( int position )
        {
            return position;
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent )
        {
            if(convertView == null)
            {
                LayoutInflater  inflater    = (LayoutInflater)BackupRestoreAct.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView                 = inflater.inflate(R.layout.widget_main_button, parent, false);
            }

            // The label from WORKING_ITEM_LIST is set first; the pause cell then overwrites it
            // from the current work state.
            final UIWImagePBtn  btn = (UIWImagePBtn)convertView.findViewById(R.id.button);
            btn.setText(getResources().getString(WORKING_ITEM_LIST[position]));

            //-- pause --
            if( position == 0 )
            {
                AppMain               am              = (AppMain)getApplication();
                LogicControlCenter        lcc             = am.getLCC();
                BackupDriver          backupdv        = lcc.GetBackupDv();
                ShareDriver           sharedv         = lcc.GetShareDv();
                // The initial pause/resume label comes from the share driver's work state; the
                // click handler asks the backup driver instead.
                Common.WORK_STATE work            = sharedv.getWorkState();

                UIWImagePBtn btntemp    = btn;
                if( work == Common.WORK_STATE.SUSPEND )
                {
                    btntemp.setText(R.string.item_backuprestore_resume);
                    btntemp.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_resume), UIPBkgImage.ImageMode.MAIN_ITEM);
                }else{
                    btntemp.setText(R.string.item_backuprestore_pause);
                    btntemp.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_pause), UIPBkgImage.ImageMode.MAIN_ITEM);
                }

                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        AppMain                                 am              = (AppMain)getApplication();
                        LogicControlCenter                          lcc             = am.getLCC();
                        BackupDriver                            backupdv        = lcc.GetBackupDv();
                        ShareDriver                             sharedv         = lcc.GetShareDv();
                        UIDriver                                uidv            = lcc.GetUIDv();

                        // Pause is refused while the job is still preparing or cleaning up, when
                        // this flag is false.
                        if( !m_bPauseStopAble )
                        {
                            uidv.popSysNotify(BackupRestoreAct.this, getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));

                            return ;
                        }

                        // Only an active backup, restore or device copy can pause; any other state
                        // shows the busy notice.
                        if( m_WorkingState != Common.CORE_LOGIC_WORK_STATE.BACKUP &&
                            m_WorkingState != Common.CORE_LOGIC_WORK_STATE.RESTORE &&
                            m_WorkingState != Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY )
                        {
                            // 不應該走到這裡的
                            uidv.popSysNotify(BackupRestoreAct.this, getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));

                            return ;
                        }

                        // Asks the backup driver for the live state of the current method and
                        // machine; null means no state could be read.
                        CLMWork.Core2ExGetState  res     = backupdv.getWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine());
                        if( res == null )
                        {
                            // 不應該走到這裡的
                            uidv.popSysNotify(BackupRestoreAct.this, getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));

                            return ;
                        }

                        if( res.eState == Common.WORK_STATE.WORK )
                        {
                            if( Debug.bEnableDebug )
                                Lg.e("BackupRestoreAct@PauseStopResumeGridViewAdapter::getView() Set state to SUSPEND");

                            // WORK becomes SUSPEND and the button turns to resume. SUSPEND becomes
                            // WORK and it turns back to pause; any other state only shows the busy
                            // notice.
                            backupdv.setWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.SUSPEND);
                            UIWImagePBtn btntemp    = (UIWImagePBtn)v;
                            btntemp.setText(R.string.item_backuprestore_resume);
                            btntemp.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_resume));

                            String  strResume   = getResources().getString(R.string.item_backuprestore_resume);
                            // Compares the button text with the resume string after setting it and
                            // logs an error when they differ.
                            if( strResume.compareTo(btntemp.getText().toString()) != 0 )
                                Lg.e("BackupRestoreAct@PauseStopResumeGridViewAdapter::getView() Set text fail!");

                        }
                        else if( res.eState == Common.WORK_STATE.SUSPEND )
                        {
                            if( Debug.bEnableDebug )
                                Lg.e("BackupRestoreAct@PauseStopResumeGridViewAdapter::getView() Set state to WORK");

                            // The caller tag is UI for pause and resume, while the Stop dialog
                            // uses UI_THREAD_3.
                            backupdv.setWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.WORK);
                            UIWImagePBtn btntemp    = (UIWImagePBtn)v;
                            btntemp.setText(R.string.item_backuprestore_pause);
                            btntemp.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_pause));
                        }
                        else
                        {
                            // 不應該走到這裡的
                            uidv.popSysNotify(BackupRestoreAct.this, getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));
                        }
                    }
                });
            }
            //-- stop --
            else if( position == 1 )
            {
                // Stop keeps a fixed icon; it does not change with the work state.
                btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), WORKING_ITEMIMAGE_LIST[position]), UIPBkgImage.ImageMode.MAIN_ITEM);

                btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        LogicControlCenter              lcc             = AppMain.GetApplication().getLCC();
                        final ShareDriver           sharedv         = lcc.GetShareDv();
                        final StatDriver            statDriver      = lcc.GetStatDriver();

                        // The first statistic records that Stop was pressed; the dialog buttons
                        // below record which answer was chosen.
                        if( sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP )
                        {
                            switch( sharedv.getBRMethod() )
                            {
                            case LOCAL:
                                statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_backup\\local_backup\\start_backup\\stop", 1));
                                break;
                            case CLOUD:
                                statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_backup\\cloud_backup\\start_backup\\stop", 1));
                                break;
                            case PC:
                                statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_backup\\pc_backup\\start_backup\\stop", 1));
                                break;
                            }
                        }
                        else if( sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE )
                        {
                            switch( sharedv.getBRMethod() )
                            {
                            case LOCAL:
                                statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_recovery\\local_restore\\start_restore\\stop", 1));
                                break;
                            case CLOUD:
                                statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_recovery\\cloud_restore\\start_restore\\stop", 1));
                                break;
                            case PC:
                                statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_recovery\\pc_restore\\start_restore\\stop", 1));
                                break;
                            }
                        }

                        // The dialog text follows m_WorkingState. A background-service sync counts
                        // as backup; an idle or unknown state shows the busy notice and no dialog.
                        int     nTipsStringID   = 0;
                        switch( m_WorkingState )
                        {
                        case BACKUP:
                        case SYNC_WITH_BACKUP_SERVICE:
                            nTipsStringID   = R.string.dlg_text_content_stopbackup;

                            break;

                        case RESTORE:
                            nTipsStringID   = R.string.dlg_text_content_stoprestore;

                            break;

                        case DEVICE_COPY:
                            nTipsStringID   = R.string.dlg_text_content_stopcopydevice;

                            break;

                        default:
                            AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(
                                    BackupRestoreAct.this, getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment) );

                            return ;
                        }

                        // Nothing stops until OK. Cancel records a statistic and leaves the job
                        // running.
                        Util.ShowOKCancelDialog(BackupRestoreAct.this, nTipsStringID, new Util.OKCancelDialogOnClickListener(){
                            @Override
                            public void OnOKClick(DialogEx dlg, View view)
                            {
                                BackupDriver          backupdv        = lcc.GetBackupDv();
                                DataOperationLogic    dpl             = lcc.GetDataOperationLogic();

                                if( sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP )
                                {
                                    switch( sharedv.getBRMethod() )
                                    {
                                    case LOCAL:
                                        statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_backup\\local_backup\\start_backup\\stop\\determine", 1));
                                        break;
                                    case CLOUD:
                                        statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_backup\\cloud_backup\\start_backup\\stop\\determine", 1));
                                        break;
                                    case PC:
                                        statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_backup\\pc_backup\\start_backup\\stop\\determine", 1));
                                        break;
                                    }
                                }
                                else if( sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE )
                                {
                                    switch( sharedv.getBRMethod() )
                                    {
                                    case LOCAL:
                                        statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_recovery\\local_restore\\start_restore\\stop\\determine", 1));
                                        break;
                                    case CLOUD:
                                        statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_recovery\\cloud_restore\\start_restore\\stop\\determine", 1));
                                        break;
                                    case PC:
                                        statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_recovery\\pc_restore\\start_restore\\stop\\determine", 1));
                                        break;
                                    }
                                }

                                //-- 中斷工作執行緒 --
                                if( m_brthd != null && m_brthd.isAlive() )
                                {
                                    // Holding the worker's semaphore keeps its cleanup from
                                    // clearing the interrupt flag halfway through the steps below.
                                    try
                                    {
                                        // An interrupted acquire is ignored and the steps still
                                        // run, after which release adds a permit.
                                        m_brthd.m_semaphore.acquire();
                                    }
                                    catch( InterruptedException e ){}

                                    // The flag goes up before the logic is interrupted, so the
                                    // worker treats the failure it sees next as a stop and not as
                                    // an error.
                                    m_brthd.m_bStop     = true;
                                    dpl.interrupt();
                                    // Work state INTERRUPT for the current method and machine, set
                                    // under the UI_THREAD_3 caller tag.
                                    backupdv.setWorkState(Common.BAK_EXTERD.UI_THREAD_3, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);

                                    m_brthd.m_semaphore.release();
                                }

                                //-- 中斷背景執行緒 --
                                if( m_bgbakthd != null && m_bgbakthd.isAlive() )
                                {
                                    try
                                    {
                                        m_bgbakthd.m_semaphore.acquire();
                                    }
                                    catch( InterruptedException e ){}

                                    m_bgbakthd.m_bStop  = true;

                                    // The background case also interrupts the service itself,
                                    // since it, not this activity, owns that backup.
                                    if( m_BackupService != null )
                                        m_BackupService.Interrupt();
                                    dpl.interrupt();
                                    backupdv.setWorkState(Common.BAK_EXTERD.UI_THREAD_3, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);

                                    m_bgbakthd.m_semaphore.release();
                                }
                            }

                            @Override
                            public void OnCancelClick(DialogEx dlg, View view)
                            {
                                // Cancelling only records which job and method the user chose to
                                // keep running.
                                if( sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP )
                                {
                                    switch( sharedv.getBRMethod() )
                                    {
                                    case LOCAL:
                                        statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_backup\\local_backup\\start_backup\\stop\\cancel", 1));
                                        break;
                                    case CLOUD:
                                        statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_backup\\cloud_backup\\start_backup\\stop\\cancel", 1));
                                        break;
                                    case PC:
                                        statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_backup\\pc_backup\\start_backup\\stop\\cancel", 1));
                                        break;
                                    }
                                }
                                else if( sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE )
                                {
                                    switch( sharedv.getBRMethod() )
                                    {
                                    case LOCAL:
                                        statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_recovery\\local_restore\\start_restore\\stop\\cancel", 1));
                                        break;
                                    case CLOUD:
                                        statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_recovery\\cloud_restore\\start_restore\\stop\\cancel", 1));
                                        break;
                                    case PC:
                                        statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\data_recovery\\pc_restore\\start_restore\\stop\\cancel", 1));
                                        break;
                                    }
                                }
                            }
                        });
                    }

                });
            }

            // Tag is set after the listeners for these cells; the pause and stop handlers read
            // nothing from it.
            Tag tag = new Tag(position);
            convertView.setTag(tag);

            return convertView;
        }
    }

    /**
     * 初始化前後台視圖
     */
    private void    initViewToWork()
    {
        // Prepares the instrument for a job: titles cleared, drawing on, every slot and callback
        // reset. Slots 1 and 2 are switched off, so only speed (0) and capacity (3) show.
        UIWWatchViewDataProcessing  w                               = (UIWWatchViewDataProcessing)findViewById(R.id.watchview);

        w.setTitle("");
        w.setSubTitle("");

        UIPBkgFlightInstrument      pflight                         = (UIPBkgFlightInstrument)w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(), 0); ;


        //-- pane pro --
        pflight.enableDraw(true);
        m_fcb.reset();
        // The loop bound is 4, matching the length of m_fpcb and the slot count used elsewhere.
        for( int x = 0; x < 4; x ++ )
        {
            pflight.getProgressInfoList()[x].reset();
            m_fpcb[x].reset();
        }

        // Reset re-enables nothing by itself, so these two are switched off after the reset.
        pflight.getProgressInfoList()[1].bEnable    = false;
        pflight.getProgressInfoList()[2].bEnable    = false;
    }

    /**
     * 從前後台銷毀界面
     */
    private void    uninitViewToWork()
    {
        // Undoes the working view: pops the pause/stop panel, clears the subtitle and hides both
        // instruments. For PC and server jobs it also ends the pairing and drops the connection.
        AppMain                     am              = (AppMain)getApplication();
        UIDriver                    uidv            = am.getLCC().GetUIDv();

        uidv.popAniPanel(BackupRestoreAct.class.getName());

        UIWWatchViewDataProcessing  w               = (UIWWatchViewDataProcessing)findViewById(R.id.watchview);
        UIPBkgFlightInstrument      pflight         = (UIPBkgFlightInstrument)w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(), 0); ;
        UIPBkgScanner               pscanner        = (UIPBkgScanner)w.getCtn().getPresentByName(UIPBkgScanner.class.getName(), 0); ;

        w.setSubTitle("");

        pflight.enableDraw(false);
        pscanner.enableDraw(false);

        // The method is read from the share driver at this moment, so this depends on it still
        // naming the job's method.
        if( am.getLCC().GetShareDv().getBRMethod() == Common.BAK_METHOD.PC ||
                am.getLCC().GetShareDv().getBRMethod() == Common.BAK_METHOD.SERVER )
        {
            ServerScanHelper.getInstance().endMatch();
            ServerScanHelper.getInstance().disconnect();
        }
    }

    /**
     * 監控備份服務線程内部類
     */
    private class UIBackgroundBackupThread extends ThreadEx
    {
        /**
         * Same stop and semaphore pattern as UIBRThread, used by the Stop dialog when the
         * service's backup is the one being mirrored.
         */
        public boolean      m_bStop                 = false;
        public Semaphore    m_semaphore             = new Semaphore( 1 );

        public UIBackgroundBackupThread( String strThreadName )
        {
            super(strThreadName);
        }

        @Override
        public void interrupt()
        {
            m_bStop = true;

            super.interrupt();
        }

        @Override
        public void run()
        {
            // Runs once per service connection. It adopts a backup the service is preparing or
            // running; with the service INVALID and not preparing, it falls straight to cleanup.
            super.run();

            AppMain                         am              = (AppMain)getApplication();
            LogicControlCenter                  lcc             = am.getLCC();
            UIDriver                        uidv            = lcc.GetUIDv();
            BackupDriver                    backupdv        = lcc.GetBackupDv();
            ShareDriver                     sharedv         = lcc.GetShareDv();

            UIWWatchViewDataProcessing      w               = (UIWWatchViewDataProcessing)findViewById(R.id.watchview);

            // Pause stays off until backgroundBackup actually runs.
            m_bPauseStopAble    = false;

            boolean bPushedPauseResumePanel = false;
            // Runs at most once; it ends with an unconditional break and exists so the preparation
            // failure can break out to the shared cleanup.
            while( true )
            {
                // Any state other than BACKUP or INVALID means the service is getting ready. The
                // pause/stop panel is shown early and the thread waits for the service.
                if( m_BackupService.GetState() != BackupService.BACKUP_SERVICE_STATE.BACKUP &&
                    m_BackupService.GetState() != BackupService.BACKUP_SERVICE_STATE.INVALID )
                {
                    if( !m_bStop )
                    {
                        class NotifyImpl extends Notify
                        {
                            public void onNotify()
                            {
                                w.setTitle(getResources().getString(R.string.notify_fetchingbackupprocess));

                                uidv.pushAniPanel(BackupRestoreAct.class.getName(), new PauseStopResumeGridViewAdapter(), (GridView)findViewById(R.id.gridview), 2);
                            }
                        }

                        sendNotify(new NotifyImpl());
                    }

                    // Remembered so the panel is not pushed a second time when the backup then
                    // starts.
                    bPushedPauseResumePanel = true;

                    // SYNC_WITH_BACKUP_SERVICE blocks back and settings and lets Stop offer the
                    // stop-backup dialog during the wait.
                    m_WorkingState  = Common.CORE_LOGIC_WORK_STATE.SYNC_WITH_BACKUP_SERVICE;
                    // A failed wait returns the screen to idle and tears down the view, skipping
                    // the backup block below.
                    if( backupdv.waitBackupServicePrepare(m_BackupService) == false )
                    {
                        m_WorkingState  = Common.CORE_LOGIC_WORK_STATE.INVALID;

                        if( !m_bStop )
                        {
                            class NotifyImpl extends Notify
                            {
                                public void onNotify()
                                {
                                    uninitViewToWork();
                                }
                            }

                            sendNotify(new NotifyImpl());
                        }

                        break ;
                    }
                }

                //-- 查看當前後台服務備份狀態 --
                if( m_BackupService.GetState() == BackupService.BACKUP_SERVICE_STATE.BACKUP )
                {
                    // The random-tips timer is cancelled so its subtitle no longer competes with
                    // progress text; onCreate does not restart it.
                    if( m_TextGradualSubTitleTimer != null )
                    {
                        m_TextGradualSubTitleTimer.cancel();
                        m_TextGradualSubTitleTimer  = null;
                    }

                    //-- 收集備份參數 --
                    BackupParamRecorder.BackupParamRecordInfo   infoTemp    = m_BackupService.GetInfo();

                    // The service's recorded method and machine are copied into the share driver,
                    // so pause, stop and the monitors act on the service's job.
                    sharedv.setBRMethod(infoTemp.eMethod);
                    sharedv.setBRSelectMachine(infoTemp.strMachineName);

                    m_WorkingState  = Common.CORE_LOGIC_WORK_STATE.BACKUP;

                    // Copied to a final local so the Notify class can read it.
                    final boolean   bPushedPauseResumePanelTemp = bPushedPauseResumePanel;
                    if( !m_bStop )
                    {
                        class NotifyImpl extends Notify
                        {
                            @Override
                            public void onNotify()
                            {
                                if( !bPushedPauseResumePanelTemp )
                                    uidv.pushAniPanel(BackupRestoreAct.class.getName(), new PauseStopResumeGridViewAdapter(), (GridView)findViewById(R.id.gridview), 2);

                                initViewToWork();
                            }
                        }

                        sendNotify(new NotifyImpl());

                        //-- monitor storage --
                        m_storagestatusthd  = new UIStorageStatusThread("UIStorageStatusThread");
                        // The monitor starts only when the user has not already stopped, and the
                        // same worker stops it after the loop.
                        m_storagestatusthd.start();

                        m_bPauseStopAble    = true;
                        // Blocks for the length of the service backup, with progress delivered
                        // through the same callback class the foreground backup uses.
                        backupdv.backgroundBackup(Common.BAK_EXTERD.UI_THREAD_2, new BackupProgressCallBackImpl());
                        m_bPauseStopAble    = false;

                        //-- reset ui --
                        class NotifyImpl2 extends Notify
                        {
                            public void onNotify()
                            {
                                uninitViewToWork();
                            }
                        }

                        sendNotify(new NotifyImpl2());
                    }
                }

                // Unconditional exit of the one-pass loop.
                break;
            }

            //-- stop monitor storage --
            if( m_storagestatusthd != null )
            {
                // Null when the backup block never started a monitor, such as after a failed wait
                // or an early stop.
                m_storagestatusthd.setStopCmd();
                m_storagestatusthd.Join();
                m_storagestatusthd  = null;
            }

            //-- 清除中斷標記 --
            if( m_bStop )
            {
                try
                {
                    // Same locking as in UIBRThread: waits for the Stop handler's sequence before
                    // removing the interrupt flag.
                    m_semaphore.acquire();
                    backupdv.removeDataOperationLogicInterruptFlag(Common.BAK_EXTERD.UI);
                    m_semaphore.release();
                }
                catch( InterruptedException e ){}

                //-- 停止工作，更新UI狀態 --
                w.setTitle(getResources().getString(R.string.notify_backup_interrupt));
            }

            //--
            m_bPauseStopAble    = false;
            // Returns the screen to idle and drops the thread reference.
            m_WorkingState      = Common.CORE_LOGIC_WORK_STATE.INVALID;
            m_bgbakthd          = null;
        }
    }

    /**
     * 監控存儲容量線程内部類
     */
    private class UIStorageStatusThread extends ThreadEx
    {
        /**
         * Raised by setStopCmd or by a failed sleep, and cleared again by run() just before it
         * returns.
         */
        private boolean m_bStop;

        public UIStorageStatusThread( String strThreadName )
        {
            super(strThreadName);
        }

        /**
         * Only raises the flag; the caller must Join to know the thread has ended.
         */
        public void setStopCmd()
        {
            m_bStop = true;
        }

        @Override
        public void run()
        {
            super.run();

            UIWWatchViewDataProcessing  w                               = (UIWWatchViewDataProcessing)findViewById(R.id.watchview);
            UIPBkgFlightInstrument      pflight                         = (UIPBkgFlightInstrument)w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(), 0); ;
            LogicControlCenter              lcc = AppMain.GetApplication().getLCC();
            final ShareDriver       sharedv = lcc.GetShareDv();
            final BackupDriver      bkdv = lcc.GetBackupDv();

            // One pass per second: post an update, then sleep ten 100 ms steps, checking the stop
            // flag between them so a stop is seen within about 100 ms.
            while( true )
            {
                if( m_bStop )
                {
                    m_bStop = false;
                    return;
                }

                class NotifyImpl extends Notify
                {
                    public void onNotify()
                    {
                        long    lAllSize    = 0, lUsedSize  = 0;

                        // Cloud usage comes from the backup driver; other methods use SD card
                        // totals. A failed cloud query leaves both sizes 0.
                        if( sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD )
                        {
                            CLMGetAllUserDataSize.Core2Ex   res = bkdv.getAllUserDataSize(Common.BAK_EXTERD.UI, Common.BAK_METHOD.CLOUD);
                            if( res != null )
                            {
                                lUsedSize   = res.lAllUserDataSize;
                                lAllSize    = res.lCapacityMax;
                                long    lFreeSize   = lAllSize - lUsedSize;
                            }
                        }
                        else
                        {
                            // Used space is total minus free; 32 GB total with 20 GB free shows 12
                            // GB used.
                            long    lFreeSize   = Helper.GetSdFreeSpace();
                            lAllSize    = Helper.GetSDAllSize();
                            lUsedSize   = lAllSize - lFreeSize;
                        }

                        // With 12 GB of 32 GB used the slot fills to 0.375; a total of 0 keeps the
                        // fill at 0 instead of dividing by zero.
                        float   fWeight = 0;
                        if( lAllSize != 0 )
                            fWeight     = (float)(lUsedSize / (double)lAllSize);

                        // Slot 3 is the capacity gauge, and its title names cloud or SD card to
                        // match the method.
                        pflight.getProgressInfoList()[3].fProgress      = fWeight;
                        pflight.getProgressInfoList()[3].fProgressMax   = 1;

                        m_fpcb[3].setProgressText(Util.getSizeDisplayString(lUsedSize));
                        m_fpcb[3].setProgressMaxText(Util.getSizeDisplayString(lAllSize));

                        if( sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD )
                            m_fpcb[3].setTitle(getResources().getString(R.string.item_title_cloudcapacity));
                        else
                            m_fpcb[3].setTitle(getResources().getString(R.string.item_title_sdcardcapacity));
                    }
                }

                sendNotify(new NotifyImpl());

                // Up to ten 100 ms naps, leaving early once the stop flag is raised.
                for( int x = 0; x < 10; x ++ )
                {
                    if( m_bStop )
                        break;

                    // A false return from Sleep is treated like a stop command.
                    if( !ThreadEx.Sleep(100) )
                        setStopCmd();
                }
            }
        }
    }

    /**
     * 備份服務Service連接内部類
     */
    class InternalServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            // The binder is this app's BackupService binder, so the service object is reached
            // directly.
            m_BackupService     = ((BackupService.BackupServiceBinder)service).getService();

            // A new background thread starts on every connection and checks whether the service
            // already has a backup to adopt.
            m_bgbakthd  = new UIBackgroundBackupThread("UIBackgroundBackupThread");
            m_bgbakthd.start();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Cleared so onDestroy skips unbinding and the Stop dialog skips the service
            // interrupt.
            m_BackupService = null;
        }
    }

    /**
     * 備份回調内部類
     */
    private class BackupProgressCallBackImpl extends BackupDriver.BackupProgressCallBack
    {
        @Override
        public void onBackupStart()
        {
            // Used by foreground PC/server backups, where infoForwarder is set; backgroundBackup
            // gets a new instance with no forwarder.
            if( infoForwarder != null )
            {
                ANMsg   anMsg   = new ANMsg();
                anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_BACKUP_BEGIN);
                anMsg.push32_utf8("");
                infoForwarder.forwarder(anMsg);
            }

            class NotifyImpl extends Notify
            {
                @Override
                public void onNotify()
                {
                    UIWWatchViewDataProcessing	w	= (UIWWatchViewDataProcessing)findViewById(R.id.watchview);
                    w.setTitle(getResources().getString(R.string.notify_backup_start));
                }
            }

            sendNotify(new NotifyImpl());
        }

        @Override
        public void onBackupEnd(final CLMBackup.Core2ExEnd clm, final Common.BACKUP_RESTORE_RESULT eResult)
        {
            // Same packets as at restore end: WORK_END, then RESULT_SUCCEED or RESULT_FAILED with
            // the result's name.
            if( infoForwarder != null )
            {
                ANMsg   anMsg   = new ANMsg();
                anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_END);
                anMsg.push32_utf8("");
                infoForwarder.forwarder(anMsg);

                boolean bSucceed   = false;
                if( eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_PART
                        || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_SKIP_UPLOAD )
                    bSucceed    = true;

                ANMsg   anMsg1  = new ANMsg();
                if( bSucceed )
                    anMsg1.push(MsgID.MSG_TYPE_PCCOM_WORK_RESULT_SUCCEED);
                else
                    anMsg1.push(MsgID.MSG_TYPE_PCCOM_WORK_RESULT_FAILED);
                anMsg1.push32_utf8(eResult.toString());
                infoForwarder.forwarder(anMsg1);
            }

            class NotifyImpl extends Notify
            {
                @Override
                public void onNotify()
                {
                    UIWWatchViewDataProcessing	w	= (UIWWatchViewDataProcessing)findViewById(R.id.watchview);
                    // Each result has its own title, so unlike restore there is no catch-all; an
                    // unlisted result leaves the title unchanged.
                    if( eResult == Common.BACKUP_RESTORE_RESULT.FAIL )
                        w.setTitle(getResources().getString(R.string.notify_backup_failed));
                    else if( eResult == Common.BACKUP_RESTORE_RESULT.FAIL_INTERRUPT )
                        w.setTitle(getResources().getString(R.string.notify_backup_interrupt));
                    else if( eResult == Common.BACKUP_RESTORE_RESULT.FAIL_WORKING_BUSY )
                        w.setTitle(getResources().getString(R.string.notify_backup_busy));
                    else if( eResult == Common.BACKUP_RESTORE_RESULT.FAIL_NO_WIFI )
                        w.setTitle(getResources().getString(R.string.notify_backup_nowifi));
                    else if( eResult == Common.BACKUP_RESTORE_RESULT.FAIL_NO_NETWORK )
                        w.setTitle(getResources().getString(R.string.notify_backup_nonetwork));
                    else if( eResult == Common.BACKUP_RESTORE_RESULT.FAIL_PREPARE_WORK_EXCEPTION )
                        w.setTitle(getResources().getString(R.string.notify_backup_prepare_work_exception));
                    else if( eResult == Common.BACKUP_RESTORE_RESULT.FAIL_LUCK_CAPACITY )
                        w.setTitle(getResources().getString(R.string.notify_backup_luck_capacity));
                    else if( eResult == Common.BACKUP_RESTORE_RESULT.FAIL_SDCARD_SPACE_NOT_ENOUGH )
                        w.setTitle(getResources().getString(R.string.notify_backup_luck_sdcard));
                    else if( eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS )
                        w.setTitle(getResources().getString(R.string.notify_backup_success));
                    else if( eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_PART )
                        w.setTitle(getResources().getString(R.string.notify_backup_success_part));
                    else if( eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_SKIP_UPLOAD )
                        w.setTitle(getResources().getString(R.string.notify_backup_skip_upload));

                    // Runs inside the Notify, so the result screen opens from the handler after
                    // the title is set.
                    if( clm.result != null )
                    {
                        Intent  itt     = new Intent(BackupRestoreAct.this, OperationResultAct.class);
                        AppMain.GetApplication().getLCC().GetShareDv().putShareData("OperationResult", clm.result);
                        startActivityForResult(itt, 0);
                    }
                }
            }

            sendNotify(new NotifyImpl());
        }

        /**
         * Shows whether Wi-Fi came back or went away while the backup paused or resumed on its
         * own.
         */
        @Override public void onBackupSuspendResumeWhenWifiChange( final boolean bEnable )
        {
            class NotifyImpl extends Notify
            {
                @Override
                public void onNotify()
                {
                    UIWWatchViewDataProcessing	w	= (UIWWatchViewDataProcessing)findViewById(R.id.watchview);
                    if( bEnable )
                        w.setTitle(getResources().getString(R.string.notify_wifi_enable));
                    else
                        w.setTitle(getResources().getString(R.string.notify_wifi_disable));
                }
            }

            sendNotify(new NotifyImpl());
        }

        @Override
        public void onBackupSuspendResume(boolean bSuspend)
        {
            if( infoForwarder != null )
            {
                ANMsg   anMsg   = new ANMsg();
                // Suspend sends the literal short 4, resume sends MSG_TYPE_PCCOM_WORK_RESUME, both
                // followed by an empty string.
                if( bSuspend )
                    anMsg.push((short)4);
                else
                    anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_RESUME);

                anMsg.push32_utf8("");
                infoForwarder.forwarder(anMsg);
            }
        }

        @Override
        public void onNotifySpeed( long lSpeed )
        {
            // Same scaling as for restore: the gauge's top is the next power of two, so 3000 B/s
            // shows against 4096 B/s, about 73%.
            long    n               = 0;
            if( lSpeed != 0 )
                n               = (long)(Math.log(lSpeed)/Math.log(2));
            long    lMax            = (long)Math.pow(2, n+1);
            float   fPersent        = (float)lSpeed/lMax;

            UIWWatchViewDataProcessing  w               = (UIWWatchViewDataProcessing)findViewById(R.id.watchview);
            UIPBkgFlightInstrument      pflight         = (UIPBkgFlightInstrument)w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(), 0); ;

            // Written directly from the calling thread, not through sendNotify, like the other
            // speed writes here.
            pflight.getProgressInfoList()[0].fProgress      = fPersent;
            pflight.getProgressInfoList()[0].fProgressMax   = 1;

            m_fpcb[0].setProgressMaxText(Util.getSizeDisplayString(lMax)+"/s");
            m_fpcb[0].setProgressText(Util.getSizeDisplayString(lSpeed)+"/s");
            m_fpcb[0].setTitle(getResources().getString(R.string.item_title_speed));
        }

        @Override
        public void onNotifyProgressInfo( final CLMBackup.Core2ExProgress clm )
        {
            // Forwards the raw counts first, so the remote side is updated even before the title
            // changes.
            if( infoForwarder != null )
            {
                ANMsg   anMsg   = new ANMsg();
                anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_PROGRESS);
                anMsg.push(clm.pp.lCurrentProgress);
                anMsg.push(clm.pp.lTotalProgress);
                infoForwarder.forwarder(anMsg);
            }

            class NotifyImpl extends Notify
            {
                @Override
                public void onNotify()
                {
                    UIWWatchViewDataProcessing	w	= (UIWWatchViewDataProcessing)findViewById(R.id.watchview);

                    if( clm.pp.eStep != ProgressParam.PROGRESS_TIPS.INVALID )
                        w.setTitle(getResources().getString(clm.pp.eStep.GetResID()));

                    if( !AlgoString.isEmpty(clm.pp.GetTipsForUI(getResources())) )
                        w.setSubTitle(clm.pp.GetTipsForUI(getResources()));

                    // A zero total shows 0%; otherwise current over total, times 100, goes to
                    // AlgoString.precision with 0.
                    float   fPersent    = 0;
                    if( clm.pp.lTotalProgress != 0 )
                        fPersent    = (float)clm.pp.lCurrentProgress/clm.pp.lTotalProgress;
                    String  strProgress = AlgoString.precision(String.valueOf(fPersent*100), 0);

                    m_fcb.setMainText(strProgress+"%");
                }
            }

            sendNotify(new NotifyImpl());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Builds the idle screen, starts the rotating tips, hides both instruments, attaches the
        // callbacks and binds to BackupService. Work starts later, from the service connection or
        // from onActivityResult.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_sub_backuprestore);

        GridView    gv                  = (GridView)findViewById(R.id.gridview);
        // Two columns for the four main items.
        gv.setNumColumns(2);
        gv.setAdapter(new GridViewAdapter());

        UIWCircleImagePBtn  btn             = (UIWCircleImagePBtn)findViewById(R.id.setting);
        btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_setting), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        // The settings and back icons are drawn with a semi-transparent white tint.
        btn.setBitmapColor(0x80FFFFFF);
        btn.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Settings open only when idle, unless the debug flag forces them; during
                        // backup or restore a notice explains why not.
                        if( m_WorkingState == Common.CORE_LOGIC_WORK_STATE.INVALID || Debug.bDebugShowSettingAct )
                        {
                            Intent itt = new Intent(BackupRestoreAct.this, SettingBackupRestoreAct.class);
                            // Recorded right before opening settings, so the sign-in check on
                            // return compares against this moment.
                            m_bSigninBeforeSetting = ((AppMain)getApplication()).getLCC().getUserSharedPerfs().getSignin();
                            startActivityForResult(itt, REQUESTCODE_SETTING);
                        }else{
                            AppMain                   am      = (AppMain)getApplication();
                            LogicControlCenter            lcc     = am.getLCC();
                            UIDriver              uidv    = lcc.GetUIDv();

                            if( m_WorkingState == Common.CORE_LOGIC_WORK_STATE.BACKUP || m_WorkingState == Common.CORE_LOGIC_WORK_STATE.SYNC_WITH_BACKUP_SERVICE )
                                uidv.popSysNotify(BackupRestoreAct.this, getResources().getString(R.string.sysnotify_cannotdoit_because_backuping));
                            else if( m_WorkingState == Common.CORE_LOGIC_WORK_STATE.RESTORE )
                                uidv.popSysNotify(BackupRestoreAct.this, getResources().getString(R.string.sysnotify_cannotdoit_because_restoring));
                        }
                    }
                }
        );

        btn                 = (UIWCircleImagePBtn)findViewById(R.id.back);
        btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_back), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        btn.setBitmapColor(0x80FFFFFF);
        btn.setBorderColor(0xFFFFFF);
        btn.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Back leaves only when idle and tryToExit() agrees; during work the same
                        // notices as the settings button are shown.
                        if( m_WorkingState == Common.CORE_LOGIC_WORK_STATE.INVALID )
                        {
                            if( tryToExit() )
                                finish();
                        }
                        else
                        {
                            AppMain                   am      = (AppMain)getApplication();
                            LogicControlCenter            lcc     = am.getLCC();
                            UIDriver              uidv    = lcc.GetUIDv();

                            if( m_WorkingState == Common.CORE_LOGIC_WORK_STATE.BACKUP || m_WorkingState == Common.CORE_LOGIC_WORK_STATE.SYNC_WITH_BACKUP_SERVICE )
                                uidv.popSysNotify(BackupRestoreAct.this, getResources().getString(R.string.sysnotify_cannotdoit_because_backuping));
                            else if( m_WorkingState == Common.CORE_LOGIC_WORK_STATE.RESTORE )
                                uidv.popSysNotify(BackupRestoreAct.this, getResources().getString(R.string.sysnotify_cannotdoit_because_restoring));
                        }
                    }
                }
        );



        UIWWatchViewDataProcessing  w                               = (UIWWatchViewDataProcessing)findViewById(R.id.watchview);
        w.setTitle(getResources().getString(R.string.notify_backuprestore_waitforyourcommand));

        // Acts as a repeating timer: 360 days at 4000 ms per tick, so it keeps changing tips until
        // it is cancelled when work starts or the activity is destroyed.
        m_TextGradualSubTitleTimer = new CountDownTimer( 360*24*3600*1000L, 4000L )
        {
            @Override
            public void onTick( long millisUntilFinished )
            {
                int[] strid = new int[]{
                                              R.string.main_tip_backuptolocal,
                                              R.string.main_tip_backuptopc,
                                              R.string.main_tip_backuptocloud,
                                              R.string.main_tip_changecellphone,
                                              R.string.main_tip_firsttimebackuptimelongonly,
                                              R.string.main_tip_repeatdatawillnotcostdatatransferandstoreage,
                                              R.string.main_tip_backupdatawillbedeepcrypt,
                                             };
                // Picks one of the seven tips; Math.random() 0.4321 gives 4321, and 4321 % 7 = 2,
                // so the third tip is shown.
                int nTextIndex = (int)(Math.random() * 10000) % strid.length;
                w.setSubTitle(getResources().getString(strid[nTextIndex]));
            }

            @Override
            public void onFinish()
            {

            }
         };
        m_TextGradualSubTitleTimer.start();

        // The scanner instrument starts hidden; uninitViewToWork hides it again after every job.
        UIPBkgScanner pscanner = (UIPBkgScanner) w.getCtn().getPresentByName(UIPBkgScanner.class.getName(), 0);
        pscanner.enableDraw(false);

        UIPBkgFlightInstrument      pflight                         = (UIPBkgFlightInstrument)w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(), 0); ;
        pflight.enableDraw(false);
        // Installed once here; later jobs reset the same callback objects instead of replacing
        // them.
        pflight.setCallBack(m_fcb);

        // Binds each ProgressInfo slot to its own FlightProgressCallBack, so slot x reads
        // m_fpcb[x].
        for( int x = 0; x < m_fpcb.length; x ++ )
        {
            UIPBkgFlightInstrument.ProgressInfo pi  = pflight.getProgressInfoList()[x];

            pi.cb                                   = m_fpcb[x];
        }

        // BIND_AUTO_CREATE starts the service if needed; the connection then starts
        // UIBackgroundBackupThread.
        m_ServiceConnection = new InternalServiceConnection();
        Intent intentBackupService  =  new Intent(BackupRestoreAct.this, BackupService.class);
        bindService(intentBackupService, m_ServiceConnection, Context.BIND_AUTO_CREATE);

        // 50 * 1024 * 1024 is 52,428,800 bytes; less free SD space than that shows a warning but
        // opens the screen anyway.
        if( Helper.GetSdFreeSpace() < 50*1024*1024 )
        {
            AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(BackupRestoreAct.this, getResources().getString(R.string.sysnotify_cmn_low_sdcard_space) );
        }
    }

    @Override
    protected void  onDestroy()
    {
        // Unbinds only while the service is connected, so a disconnect before this skips
        // unbinding.
        if( m_BackupService != null )
        {
            unbindService(m_ServiceConnection);

            m_BackupService = null;
        }

        // Stops the tips timer if work has not already cancelled it.
        if( m_TextGradualSubTitleTimer != null )
        {
            m_TextGradualSubTitleTimer.cancel();
            m_TextGradualSubTitleTimer = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every screen started from here returns to this method. The scan code is handled and
        // returns; the settings code may finish the activity. Everything else then goes by
        // resultCode: a start code launches work, and any other code closes a PC/server link.
        super.onActivityResult(requestCode, resultCode, data);

        AppMain                                 am              = (AppMain)getApplication();
        LogicControlCenter                          lcc             = am.getLCC();
        ShareDriver                             sharedv         = lcc.GetShareDv();
        UIDriver                                uidv            = lcc.GetUIDv();
        UserSharedPrefs                         usp             = lcc.getUserSharedPerfs();

        // Handled by request code first; only the scan case returns without reaching the
        // resultCode switch.
        switch( requestCode )
        {
        case REQUESTCODE_SCAN:
            // Continues only for a PC target and a successful scan, so cancelling the scan leaves
            // the flow at the main grid.
            if( sharedv.getBRMethod() == Common.BAK_METHOD.PC && resultCode == RESULT_OK )
            {
                //-- 綁定服務端機器 --
                ServerScanHelper.getInstance().beginMatch();

                //-- next --
                if( sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP )
                {
                    if( sharedv.getBRNeedSelectMachine() )
                    {
                        Intent itt = new Intent(BackupRestoreAct.this, SelectMachineAct.class);
                        startActivityForResult(itt, 0);
                    }else{
                        Intent itt = new Intent(BackupRestoreAct.this, ContentFilterAct.class);
                        startActivityForResult(itt, 0);
                    }
                }
                else
                {
                    if( sharedv.getBRNeedSelectMachine() )
                    {
                        Intent itt = new Intent(BackupRestoreAct.this, SelectMachineAct.class);
                        startActivityForResult(itt, 0);
                    }else{
                        Intent itt = new Intent(BackupRestoreAct.this, SelectSnapshotAct.class);
                        startActivityForResult(itt, 0);
                    }
                }
            }
            // Returns for every scan result, including a failed one, so the PC link is not torn
            // down here.
            return ;

        case REQUESTCODE_SETTING:
            // Signing out in Settings closes this screen.
            if( m_bSigninBeforeSetting && !usp.getSignin() )
            {
                finish();
                return ;
            }
            // Any other settings result carries on to the resultCode switch.
            break;
        }

        switch( resultCode )
        {
        // result codes that start a backup / a restore
        case 269549569:
        case 269549570:

            // Tips stop for good once a job starts, since the subtitle now carries progress text.
            if( m_TextGradualSubTitleTimer != null )
            {
                m_TextGradualSubTitleTimer.cancel();
                m_TextGradualSubTitleTimer = null;
            }

            // Waits for any previous worker to end before starting another, so two jobs never
            // share the instrument or the stop flag.
            if( m_brthd != null )
            {
                m_brthd.Join();
                m_brthd     = null;
            }

            // The view is prepared on the UI thread before the worker starts, so its first updates
            // land on cleared slots.
            initViewToWork();

            // The code is stored before start(), so m_r sees it when choosing the opening title.
            m_brthd     = new UIBRThread("UIBRThread");
            m_brthd.m_bResultCode   = resultCode;
            m_brthd.start();

            // The pause/stop panel goes up at once, although pause stays refused until the job
            // actually runs.
            uidv.pushAniPanel(BackupRestoreAct.class.getName(), new PauseStopResumeGridViewAdapter(), (GridView)findViewById(R.id.gridview), 2);

            break;

        default:
            // Returning from any other screen without starting work ends pairing and disconnects a
            // PC or server target, for example backing out of content filtering.
            if( sharedv.getBRMethod() == Common.BAK_METHOD.PC || sharedv.getBRMethod() == Common.BAK_METHOD.SERVER )
            {
                ServerScanHelper.getInstance().endMatch();
                ServerScanHelper.getInstance().disconnect();
            }
            break;
        }
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        // Only the back key is intercepted; other keys go straight to super.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            AppMain                       am      = (AppMain)getApplication();
            LogicControlCenter                lcc     = am.getLCC();
            UIDriver                  uidv    = lcc.GetUIDv();

            // Back is swallowed during backup, service sync or restore, showing the same notices
            // as the back button; other states, device copy included, go to super.
            if( m_WorkingState == Common.CORE_LOGIC_WORK_STATE.BACKUP || m_WorkingState == Common.CORE_LOGIC_WORK_STATE.SYNC_WITH_BACKUP_SERVICE )
            {
                uidv.popSysNotify(this, getResources().getString(R.string.sysnotify_cannotdoit_because_backuping));

                return true;
            }
            else if( m_WorkingState == Common.CORE_LOGIC_WORK_STATE.RESTORE )
            {
                uidv.popSysNotify(this, getResources().getString(R.string.sysnotify_cannotdoit_because_restoring));

                return true;
            }
        }

        // Idle back presses and all other keys get the default handling.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        //-- 自動備份設定提示 --
        LogicControlCenter            lcc     = AppMain.GetApplication().getLCC();
        UserSharedPrefs           usp     = lcc.getUserSharedPerfs();
        // The quick auto-backup setup opens each time the screen resumes while the first-setting
        // flag is set and the user is signed in.
        if( usp.getFirstAutoBackupSetting() && usp.getSignin() )
        {
            Intent  intent  = new Intent(this, SettingAutoBackupQuickAct.class);
            startActivity(intent);
        }

        //-- grid view --
        GridView        gv      = (GridView)findViewById(R.id.gridview);
        // Refreshing the current adapter rebuilds its cells, so labels such as pause/resume and
        // the storage buttons follow state that changed while other screens were open.
        BaseAdapter     adpt    = (BaseAdapter)gv.getAdapter();
        if( adpt != null )
            adpt.notifyDataSetChanged();
    }
}
