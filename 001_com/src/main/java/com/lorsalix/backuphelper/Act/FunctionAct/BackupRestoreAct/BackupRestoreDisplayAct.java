/*
 * Screen that lets the user pick backup, restore, browse or device copy, choose where the data
 * lives, and then shows a running backup or restore on a flight-instrument gauge with pause and
 * stop buttons. Menu choices write the work state and storage method into the shared driver and
 * launch the chooser activities. Their start codes come back through onActivityResult or, when the
 * activity is launched with a "requestcode" extra, through dispatchRequest, and both start
 * UIBRThread. Without that extra the activity binds to BackupService, and UIBackgroundBackupThread
 * attaches to a backup the service is already running. The workers drive the core through
 * BackupDriver and post widget changes through sendNotify. They share m_WorkingState and
 * m_bPauseStopAble with the buttons, and UIBRThread always ends in uninitViewToWork, which closes
 * the activity with RESULT_OK.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.lorsalix.backuphelper.Act.AccountAct.AccountSigninAct;
import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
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
 * Every nested thread, callback and adapter is an inner class, so each reaches the activity's
 * fields, findViewById and getResources directly instead of receiving them as parameters.
 */
public class BackupRestoreDisplayAct extends ActivityEx
{
    /**
     * Supplies the instrument's main text, the percentage written by the progress notifies;
     * initViewToWork resets it before each run.
     */
    private FlightCallBack m_fcb = new FlightCallBack();
    /**
     * One text provider per progress slot of the flight instrument, and onCreate wires slot x to
     * m_fpcb[x]. Slot 0 shows transfer speed and slot 3 storage use, while initViewToWork disables
     * slots 1 and 2. All four must exist, because both the wiring loop and initViewToWork index up
     * to 3.
     */
    private FlightProgressCallBack[] m_fpcb = new FlightProgressCallBack[] {
        new FlightProgressCallBack(),
        new FlightProgressCallBack(),
        new FlightProgressCallBack(),
        new FlightProgressCallBack()
    };
    /**
     * Polls storage use while an operation runs; started by either work thread just before the
     * operation and stopped and joined after it, null otherwise.
     */
    private UIStorageStatusThread m_storagestatusthd;
    /**
     * Set in onServiceConnected and cleared on disconnect; onDestroy unbinds only while it is
     * non-null, and the stop button interrupts the service only then.
     */
    private BackupService m_BackupService;
    /**
     * Created only when onCreate binds to BackupService, that is, when the launching intent
     * carries no requestcode extra.
     */
    private InternalServiceConnection m_ServiceConnection;
    /**
     * Thread that attaches to a backup already running in BackupService; it sets this field back
     * to null at the end of its own run.
     */
    private UIBackgroundBackupThread m_bgbakthd;
    /**
     * The foreground backup or restore worker. A new one starts only after the previous one is
     * joined, and its final notify clears this field on the UI thread.
     */
    private UIBRThread m_brthd;
    /**
     * True only while the backup, restore or background backup call itself is in progress; the
     * pause button answers with a busy notice whenever it is false.
     */
    private boolean m_bPauseStopAble;
    /**
     * What the running worker is doing, or INVALID when idle. The back key, the back and setting
     * buttons and the stop dialog all branch on it; the workers write it and the UI thread reads
     * it.
     */
    private Common.CORE_LOGIC_WORK_STATE m_WorkingState = Common.CORE_LOGIC_WORK_STATE.INVALID;
    /**
     * Rotates the tip subtitle every four seconds while idle. It is cancelled and nulled before
     * work starts so tips stop overwriting the progress subtitle, and again in onDestroy.
     */
    private CountDownTimer m_TextGradualSubTitleTimer;
    /**
     * Parallel to ITEMIMAGE_LIST and SUBITEM_LIST by index; GridViewAdapter takes its count from
     * this array, so the other two must be at least as long. The click handler switches on these
     * string ids, so each action follows its label if the order changes.
     */
    static int[] ITEM_LIST = new int[]{
        R.string.item_backuprestore_backup,
        R.string.item_backuprestore_restore,
        R.string.item_backuprestore_mybackup,
        R.string.item_backuprestore_devicecopy,
    };
    static int[] ITEMIMAGE_LIST = new int[]{
        R.mipmap.ic_func_backuprestore_backup,
        R.mipmap.ic_func_backuprestore_restore,
        R.mipmap.ic_func_backuprestore_mybackup,
        R.mipmap.ic_func_backuprestore_devicecopy,
    };
    static int[] SUBITEM_LIST = new int[]{
        R.string.item_backuprestore_backup_sub,
        R.string.item_backuprestore_restore_sub,
        R.string.item_backuprestore_mybackup_sub,
        R.string.item_backuprestore_devicecopy_sub,
    };
    /**
     * Labels for the two panel buttons while working: position 0 is pause, relabelled resume when
     * the work is suspended, and position 1 is stop.
     */
    static int[] WORKING_ITEM_LIST = new int[]{
        R.string.item_backuprestore_pause,
        R.string.item_backuprestore_stop,
    };
    /**
     * Icons for the same two positions; only the stop entry is read by index, because the pause
     * button picks its icon from the work state.
     */
    static int[] WORKING_ITEMIMAGE_LIST = new int[]{
        R.mipmap.ic_btn_pause,
        R.mipmap.ic_btn_stop,
    };
    /**
     * Request code for ScanAct; onActivityResult continues the PC flow only for this code together
     * with RESULT_OK.
     */
    public static final int REQUESTCODE_SCAN = 2;
    /**
     * Request code for the settings screen; on return, a user who is no longer signed in makes
     * this activity finish.
     */
    public static final int REQUESTCODE_SETTING  = 3;

    /**
     * Receives the Notify objects that sendNotify posts from the worker threads; how it runs them
     * is defined in ActCmn.CmnHandler.
     */
    private ActCmn.CmnHandler m_h = new ActCmn.CmnHandler();

    /**
     * Builds the four-item menu, the setting and back buttons, the rotating idle tips and the
     * hidden flight instrument. It then either binds to BackupService or hands the launching
     * request code to dispatchRequest.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sub_backuprestore);

        GridView gv = (GridView)findViewById(R.id.gridview);
        // Two columns for the four menu items give a two-by-two grid.
        gv.setNumColumns(2);

        // GridViewAdapter renders the idle menu; the storage-choice and pause/stop panels are
        // pushed over this same grid through UIDriver.pushAniPanel.
        gv.setAdapter(new GridViewAdapter());

        // Setting button: it opens SettingBackupRestoreAct only when no work is recorded, or when
        // the debug switch allows it.
        UIWCircleImagePBtn btn = (UIWCircleImagePBtn)findViewById(R.id.setting);
        btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_setting), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        btn.setBitmapColor(0x80FFFFFF);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // While any work state is set, settings stay closed unless
                // Debug.bDebugShowSettingAct is on. Only backup, service sync and restore show a
                // notice; other non-INVALID states make the click do nothing.
                if(   m_WorkingState != Common.CORE_LOGIC_WORK_STATE.INVALID
                   && !Debug.bDebugShowSettingAct
                ) {
                    AppMain am = (AppMain)getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    UIDriver uidv = lcc.GetUIDv();
                    if(   m_WorkingState == Common.CORE_LOGIC_WORK_STATE.BACKUP
                       || m_WorkingState == Common.CORE_LOGIC_WORK_STATE.SYNC_WITH_BACKUP_SERVICE
                    ) {
                        uidv.popSysNotify(BackupRestoreDisplayAct.this, getResources().getString(R.string.sysnotify_cannotdoit_because_backuping));
                    } else if( m_WorkingState == Common.CORE_LOGIC_WORK_STATE.RESTORE ) {
                        uidv.popSysNotify(BackupRestoreDisplayAct.this, getResources().getString(R.string.sysnotify_cannotdoit_because_restoring));
                    }
                }
                else
                {
                    // Its result comes back under REQUESTCODE_SETTING, where a signed-out user
                    // causes finish and a signed-in one falls through to the common result
                    // handling.
                    Intent itt = new Intent(BackupRestoreDisplayAct.this, SettingBackupRestoreAct.class);
                    startActivityForResult(itt, REQUESTCODE_SETTING);
                }
            }
        });

        // Back button: it uses the same work-state guard as the back key in onKeyUp, then leaves
        // only when tryToExit agrees.
        UIWCircleImagePBtn btn1 = (UIWCircleImagePBtn)findViewById(R.id.back);
        btn1.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_back), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        btn1.setBitmapColor(0x80FFFFFF);
        btn1.setBorderColor(0xFFFFFF);
        btn1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Back is refused while any work is recorded; BACKUP and SYNC_WITH_BACKUP_SERVICE
                // share the backup notice, and other non-INVALID states do nothing.
                if( m_WorkingState != Common.CORE_LOGIC_WORK_STATE.INVALID) {
                    AppMain am = (AppMain) getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    UIDriver uidv = lcc.GetUIDv();
                    if (m_WorkingState == Common.CORE_LOGIC_WORK_STATE.BACKUP || m_WorkingState == Common.CORE_LOGIC_WORK_STATE.SYNC_WITH_BACKUP_SERVICE) {
                        uidv.popSysNotify(BackupRestoreDisplayAct.this, getResources().getString(R.string.sysnotify_cannotdoit_because_backuping));
                    } else if (m_WorkingState == Common.CORE_LOGIC_WORK_STATE.RESTORE) {
                        uidv.popSysNotify(BackupRestoreDisplayAct.this, getResources().getString(R.string.sysnotify_cannotdoit_because_restoring));
                    }
                } else {
                    // tryToExit comes from ActivityEx; the activity finishes only when it returns
                    // true.
                    if( tryToExit() ) {
                        finish();
                    }
                }
            }
        });

        // The watch view holds the title, the subtitle and the flight instrument used for all
        // progress display.
        UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) findViewById(R.id.watchview);
        // Idle title until a run starts; initViewToWork blanks it.
        w.setTitle(getResources().getString(R.string.notify_backuprestore_waitforyourcommand));

        // The total duration is far longer than the 4000 ms interval, so the timer serves as a
        // repeating four-second ticker until cancelled, and onFinish is left empty.
        m_TextGradualSubTitleTimer = new CountDownTimer( 31104000000L , 4000 ) {
            @Override
            public void onTick( long millisUntilFinished ) {

                int[] strid = new int[] {
                        R.string.main_tip_backuptolocal,
                        R.string.main_tip_backuptopc,
                        R.string.main_tip_backuptocloud,
                        R.string.main_tip_changecellphone,
                        R.string.main_tip_firsttimebackuptimelongonly,
                        R.string.main_tip_repeatdatawillnotcostdatatransferandstoreage,
                        R.string.main_tip_backupdatawillbedeepcrypt
                };

                // Picks a random tip. Math.random() times 10000 gives 0 to 9999, and modulo 7
                // gives 0 to 6. For example 0.4321 gives 4321, and 4321 % 7 is 2, the third tip.
                int nTextIndex = (int) ( Math.random() * 10000 ) % strid.length;

                w.setSubTitle(getResources().getString(strid[nTextIndex]));
            }

            @Override
            public void onFinish() {
            }
        };
        m_TextGradualSubTitleTimer.start();

        // The scanner and the flight instrument start hidden; initViewToWork turns the instrument
        // on when work begins.
        UIPBkgScanner pscanner = (UIPBkgScanner)w.getCtn().getPresentByName( UIPBkgScanner.class.getName() , 0 );
        pscanner.enableDraw(false);

        UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument)w.getCtn().getPresentByName( UIPBkgFlightInstrument.class.getName() , 0 );
        pflight.enableDraw(false);
        // The text providers are attached once here; each run later only resets their strings.
        pflight.setCallBack(m_fcb);
        for(int x = 0 ; x < m_fpcb.length ; ++x )
            pflight.getProgressInfoList()[x].cb = m_fpcb[x];

        // Reads -1 when the intent has no requestcode extra.
        int nRequesrCode = getIntent().getIntExtra( "requestcode" , -1 );

        // No request, so look for a backup the service may already be running; the connection
        // callback then starts UIBackgroundBackupThread.
        if( nRequesrCode == -1 )
        {
            m_ServiceConnection = new InternalServiceConnection();
            Intent intentBackupService = new Intent(BackupRestoreDisplayAct.this, BackupService.class);
            bindService(intentBackupService, m_ServiceConnection, BIND_AUTO_CREATE);
        }
        else
        {
            // A caller passed a request code, so work starts at once and the service is never
            // bound.
            dispatchRequest(nRequesrCode,getIntent());
        }
    }

    /**
     * Releases the service binding and the tip timer before the ActivityEx teardown.
     */
    @Override
    protected void onDestroy()
    {
        // Unbinding is skipped when m_BackupService is null: the service was never bound, is still
        // connecting, or has disconnected.
        if( m_BackupService != null )
        {
            unbindService(m_ServiceConnection);
            m_BackupService = null;
        }

        if( m_TextGradualSubTitleTimer != null )
        {
            // Cancelled before nulling so no further ticks reach the watch view.
            m_TextGradualSubTitleTimer.cancel();
            m_TextGradualSubTitleTimer = null;
        }

        super.onDestroy();
    }

    /**
     * Continues the chooser flow. A finished scan leads to machine, content or snapshot selection,
     * a start code returned by any child activity launches UIBRThread, and other results from PC
     * or SERVER flows end the scan helper's session.
     */
    @Override
    protected void onActivityResult( int requestCode , int resultCode , Intent data )
    {
        super.onActivityResult(requestCode, resultCode, data);

        AppMain am = (AppMain)getApplication();
        LogicControlCenter lcc = am.getLCC();
        ShareDriver sharedv = lcc.GetShareDv();
        UIDriver uidv = lcc.GetUIDv();
        UserSharedPrefs usp = lcc.getUserSharedPerfs();


        switch( requestCode )
        {
            case REQUESTCODE_SCAN:
                // Only the PC method goes through ScanAct; a cancelled scan, or any other method,
                // leaves this case with nothing done.
                if( sharedv.getBRMethod() == Common.BAK_METHOD.PC  && resultCode == RESULT_OK )
                {
                    // Matching stays open across the following screens; the default branch ends it
                    // when a child returns a code that does not start work.
                    ServerScanHelper.getInstance().beginMatch();

                    // Same routing as the local and cloud buttons: backup goes to ContentFilterAct
                    // and any other state to SelectSnapshotAct, each preceded by SelectMachineAct
                    // when the shared driver asks for a machine choice. Request code 0 sends their
                    // results to the default branch.
                    if (sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP) {
                        if( sharedv.getBRNeedSelectMachine() )
                        {
                            Intent itt = new Intent(BackupRestoreDisplayAct.this, SelectMachineAct.class);
                            startActivityForResult(itt, 0);
                        }
                        else
                        {
                            Intent itt = new Intent(BackupRestoreDisplayAct.this, ContentFilterAct.class);
                            startActivityForResult(itt, 0);
                        }
                    } else {
                        if( sharedv.getBRNeedSelectMachine() )
                        {
                            Intent itt = new Intent(BackupRestoreDisplayAct.this, SelectMachineAct.class);
                            startActivityForResult(itt, 0);
                        }
                        else
                        {
                            Intent itt = new Intent(BackupRestoreDisplayAct.this, SelectSnapshotAct.class);
                            startActivityForResult(itt, 0);
                        }
                    }
                }
                break;
            case REQUESTCODE_SETTING:
                // Signed out in settings means leave. Still signed in, the code falls through to
                // the default handling of the result code.
                if( !usp.getSignin() )
                {
                    finish();
                    break;
                }
            default:
                // Child activities return one of two codes to start work; UIBRThread later picks
                // the prepare-to-backup or prepare-to-restore title from which one arrived.
                switch( resultCode )
                {
                    case 269549570:
                    case 269549569:

                        // Stop the tip rotation first so it cannot overwrite the progress
                        // subtitles.
                        if( m_TextGradualSubTitleTimer != null )
                        {
                            m_TextGradualSubTitleTimer.cancel();
                            m_TextGradualSubTitleTimer = null;
                        }

                        // Join waits for any earlier run, so two UIBRThread runs never overlap.
                        if( m_brthd != null )
                        {
                            m_brthd.Join();
                            m_brthd = null;
                        }

                        // Reset the gauges before the thread starts so its first updates land on
                        // cleared slots.
                        initViewToWork();

                        // Backup or Restore
                        m_brthd = new UIBRThread( "UIBRThread" );
                        // Stored on the thread and used only for the opening title; the operation
                        // itself is chosen from the shared driver's work state.
                        m_brthd.m_bResultCode = resultCode;
                        m_brthd.start();

                        // Swaps in the two-column pause/stop panel under this activity's name;
                        // uninitViewToWork pops it.
                        uidv.pushAniPanel( BackupRestoreDisplayAct.class.getName() , new PauseStopResumeGridViewAdapter() , (GridView)findViewById(R.id.gridview) , 2 );
                        break;
                    default:

                        // Any other result after choosing PC or SERVER ends the scan helper's
                        // matching and closes its connection; local and cloud flows need no
                        // teardown here.
                        if(    sharedv.getBRMethod() == Common.BAK_METHOD.PC
                            || sharedv.getBRMethod() == Common.BAK_METHOD.SERVER )
                        {
                            ServerScanHelper.getInstance().endMatch();
                            ServerScanHelper.getInstance().disconnect();
                        }

                        break;
                }
                break;
        }
    }

    /**
     * Starts work from a request code carried by the launching intent, with the same steps as the
     * start branch of onActivityResult. Any other code is ignored and the idle menu stays.
     */
    public void dispatchRequest( int nRequestCode , Intent data )
    {
        AppMain am = (AppMain)getApplication();
        LogicControlCenter lcc = am.getLCC();
        lcc.GetShareDv();
        UIDriver uidv = lcc.GetUIDv();
        lcc.getUserSharedPerfs();

        switch( nRequestCode )
        {
            case 269549570:
            case 269549569:

                if( m_TextGradualSubTitleTimer != null )
                {
                    m_TextGradualSubTitleTimer.cancel();
                    m_TextGradualSubTitleTimer = null;
                }

                if( m_brthd != null )
                {
                    m_brthd.Join();
                    m_brthd = null;
                }

                initViewToWork();

                // Backup or Restore
                m_brthd = new UIBRThread( "UIBRThread" );
                m_brthd.m_bResultCode = nRequestCode;
                m_brthd.start();

                uidv.pushAniPanel( BackupRestoreDisplayAct.class.getName() , new PauseStopResumeGridViewAdapter() , (GridView)findViewById(R.id.gridview) , 2 );
                break;
        }
    }

    /**
     * Swallows the back key while a backup, service sync or restore is recorded. Every other key,
     * and back in any other state, goes to ActivityEx.
     */
    @Override
    public boolean onKeyUp( int keyCode , KeyEvent event )
    {
        boolean bRet = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppMain am = (AppMain) getApplication();
            LogicControlCenter lcc = am.getLCC();
            UIDriver uidv = lcc.GetUIDv();

            if (m_WorkingState == Common.CORE_LOGIC_WORK_STATE.BACKUP || m_WorkingState == Common.CORE_LOGIC_WORK_STATE.SYNC_WITH_BACKUP_SERVICE) {
                uidv.popSysNotify(BackupRestoreDisplayAct.this, getResources().getString(R.string.sysnotify_cannotdoit_because_backuping));
                return true;
            } else if (m_WorkingState == Common.CORE_LOGIC_WORK_STATE.RESTORE) {
                uidv.popSysNotify(BackupRestoreDisplayAct.this, getResources().getString(R.string.sysnotify_cannotdoit_because_restoring));
                return true;
            }
        }
        // Default handling for everything not swallowed above.
        bRet = super.onKeyUp(keyCode, event);

        return bRet;
    }

    /**
     * Rebuilds the views of whatever adapter the grid holds. When that is
     * PauseStopResumeGridViewAdapter, getView re-reads the work state, so returning to this screen
     * relabels Pause or Resume.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        AppMain am = AppMain.GetApplication();
        LogicControlCenter lcc = am.getLCC();
        lcc.getUserSharedPerfs();

        GridView gv = (GridView)findViewById(R.id.gridview);
        BaseAdapter adapter = (BaseAdapter)gv.getAdapter();
        if( adapter != null )
            adapter.notifyDataSetChanged();
    }

    /**
     * Every widget change the worker threads make goes through here: the Notify rides in
     * Message.obj to m_h.
     */
    private void sendNotify( ActCmn.Notify n )
    {
        Message msg = Message.obtain();
        msg.obj = n ;
        m_h.sendMessage(msg);
    }

    /**
     * Must run on the UI thread before a worker reports progress. It blanks both titles, shows the
     * flight instrument, and clears all four slots and their text providers.
     */
    private void initViewToWork()
    {
        UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) findViewById(R.id.watchview);
        w.setTitle("");
        w.setSubTitle("");

        UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument)w.getCtn().getPresentByName( UIPBkgFlightInstrument.class.getName() , 0 );
        pflight.enableDraw(true);

        m_fcb.reset();
        // 4 matches the length of m_fpcb and the slots wired in onCreate.
        for(int x = 0 ; x < 4 ; ++x )
        {
            pflight.getProgressInfoList()[x].reset();
            m_fpcb[x].reset();
        }

        // Only slot 0 (speed) and slot 3 (storage) are fed, so slots 1 and 2 are turned off.
        pflight.getProgressInfoList()[1].bEnable = false;
        pflight.getProgressInfoList()[2].bEnable = false;
    }

    /**
     * Ends the working display and closes the activity, so every caller leaves the screen. It
     * touches views, so the workers reach it only through notifies.
     */
    private void uninitViewToWork()
    {
        AppMain am = (AppMain)getApplication();
        UIDriver uidv = am.getLCC().GetUIDv();

        // Removes the pause/stop panel pushed when work started.
        uidv.popAniPanel( BackupRestoreDisplayAct.class.getName() );

        UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) findViewById(R.id.watchview);
        UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument)w.getCtn().getPresentByName( UIPBkgFlightInstrument.class.getName() , 0 );
        UIPBkgScanner pscanner = (UIPBkgScanner)w.getCtn().getPresentByName( UIPBkgScanner.class.getName() , 0 );
        w.setSubTitle("");
        pflight.enableDraw(false);
        pscanner.enableDraw(false);

        // The result is set before finish so it is the one delivered to the starter.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Provider for the instrument's main text; get and set are synchronized because notifies write
     * it while the instrument reads it for drawing.
     */
    private class FlightCallBack extends UIPBkgFlightInstrument.CallBack
    {
        private String m_strMainText = "";

        @Override
        public synchronized String getMainText()
        {
            return m_strMainText;
        }

        public synchronized void setMainText( String strText )
        {
            m_strMainText = strText;
        }

        /**
         * Called from initViewToWork before the next run writes new text.
         */
        public void reset()
        {
            m_strMainText = "";
        }
    };

    /**
     * Holds one slot's title, value, maximum and unit strings. The instrument reads them through
     * the overridden getters, and the speed callbacks and storage poller write them.
     */
    private class FlightProgressCallBack extends UIPBkgFlightInstrument.ProgressCallBack
    {
        private String strTitle = "";
        private String strProgressText = "";
        private String strProgressMaxText = "";
        private String strUnitTest = "";

        @Override
        public String getTitle( UIPBkgFlightInstrument.ProgressInfo pi ) { return strTitle; }

        @Override
        public synchronized String getProgressText( UIPBkgFlightInstrument.ProgressInfo pi ) { return strProgressText; }

        @Override
        public synchronized String getProgressMaxText( UIPBkgFlightInstrument.ProgressInfo pi ) { return strProgressMaxText; }

        @Override
        public synchronized String getUnitText( UIPBkgFlightInstrument.ProgressInfo pi ) { return strUnitTest; }

        public synchronized void setTitle( String strText ) { strTitle = strText; }

        public synchronized void setProgressText( String strText ) { strProgressText = strText; }

        public synchronized void setProgressMaxText( String strText ) { strProgressMaxText = strText; }

        public synchronized void setUnitText( String strText ) { strUnitTest = strText; }

        /**
         * Blanks all four strings; initViewToWork calls it for each slot.
         */
        public void reset()
        {
            strTitle = "";
            strProgressText = "";
            strProgressMaxText = "";
            strUnitTest = "";
        }
    };

    /**
     * Backup progress sink shared by UIBRThread and UIBackgroundBackupThread. When infoForwarder
     * is set, which only UIBRThread does for PC or SERVER runs, each event also goes out as an
     * ANMsg; widget changes go through sendNotify.
     */
    private class BackupProgressCallBackImpl extends BackupDriver.BackupProgressCallBack
    {
        @Override
        public void onBackupStart()
        {
            // Tells the remote side that work began; the message id is followed by an empty string
            // field.
            if( infoForwarder != null )
            {
                ANMsg anMsg = new ANMsg();
                anMsg.push( MsgID.MSG_TYPE_PCCOM_WORK_BACKUP_BEGIN);
                anMsg.push32_utf8("");
                infoForwarder.forwarder(anMsg);
            }

            class NotifyImpl extends ActCmn.Notify
            {
                @Override
                public void onNotify()
                {
                    UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) findViewById(R.id.watchview);

                    // The start title replaces the prepare title UIBRThread showed.
                    w.setTitle(getResources().getString(R.string.notify_backup_start));
                }
            }
            sendNotify(new NotifyImpl());
        }

        @Override
        public void onBackupEnd( CLMBackup.Core2ExEnd clm , Common.BACKUP_RESTORE_RESULT eResult )
        {
            if( infoForwarder != null )
            {
                {
                    // Two messages go out in order: the end marker, then the result message.
                    ANMsg anMsg = new ANMsg();
                    anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_END);
                    anMsg.push32_utf8("");
                    infoForwarder.forwarder(anMsg);
                }

                {
                    // SUCCESS, SUCCESS_PART and SUCCESS_SKIP_UPLOAD are sent as succeeded; every
                    // other result is sent as failed, and both carry the enum name as text.
                    boolean bSucceed = false;
                    if( eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_PART || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_SKIP_UPLOAD )
                        bSucceed = true;

                    ANMsg anMsg1 = new ANMsg();
                    if (bSucceed)
                        anMsg1.push(MsgID.MSG_TYPE_PCCOM_WORK_RESULT_SUCCEED);
                    else
                        anMsg1.push(MsgID.MSG_TYPE_PCCOM_WORK_RESULT_FAILED);
                    anMsg1.push32_utf8(eResult.toString());
                    infoForwarder.forwarder(anMsg1);
                }
            }

            class NotifyImpl extends ActCmn.Notify
            {
                @Override
                public void onNotify()
                {
                    UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) findViewById(R.id.watchview);

                    // Each listed result maps to its own title; a result missing from this switch
                    // leaves the previous title in place.
                    switch( eResult )
                    {
                        case FAIL:
                            w.setTitle(getResources().getString(R.string.notify_backup_failed));
                            break;
                        case FAIL_INTERRUPT:
                            w.setTitle(getResources().getString(R.string.notify_backup_interrupt));
                            break;
                        case FAIL_WORKING_BUSY:
                            w.setTitle(getResources().getString(R.string.notify_backup_busy));
                            break;
                        case FAIL_NO_WIFI:
                            w.setTitle(getResources().getString(R.string.notify_backup_nowifi));
                            break;
                        case FAIL_NO_NETWORK:
                            w.setTitle(getResources().getString(R.string.notify_backup_nonetwork));
                            break;
                        case FAIL_PREPARE_WORK_EXCEPTION:
                            w.setTitle(getResources().getString(R.string.notify_backup_prepare_work_exception));
                            break;
                        case FAIL_LUCK_CAPACITY:
                            w.setTitle(getResources().getString(R.string.notify_backup_luck_capacity));
                            break;
                        case FAIL_SDCARD_SPACE_NOT_ENOUGH:
                            w.setTitle(getResources().getString(R.string.notify_backup_luck_sdcard));
                            break;
                        case SUCCESS:
                            w.setTitle(getResources().getString(R.string.notify_backup_success));
                            break;
                        case SUCCESS_PART:
                            w.setTitle(getResources().getString(R.string.notify_backup_success_part));
                            break;
                        case SUCCESS_SKIP_UPLOAD:
                            w.setTitle(getResources().getString(R.string.notify_backup_skip_upload));
                            break;
                    }

                    // When the core returns a result object, it is parked in the shared driver
                    // under OperationResult and OperationResultAct is opened to show it.
                    if( clm.result != null )
                    {
                        Intent itt = new Intent( BackupRestoreDisplayAct.this , OperationResultAct.class );
                        AppMain.GetApplication().getLCC().GetShareDv().putShareData("OperationResult",clm.result);
                        startActivityForResult(itt,0);
                    }
                }
            }
            sendNotify(new NotifyImpl());
        }

        /**
         * Only retitles the watch view; nothing is forwarded to the remote side for this event.
         */
        @Override
        public void onBackupSuspendResumeWhenWifiChange( final boolean bEnable )
        {
            class NotifyImpl extends ActCmn.Notify
            {
                @Override
                public void onNotify()
                {
                    UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) findViewById(R.id.watchview);
                    if( bEnable )
                    {
                        w.setTitle(getResources().getString(R.string.notify_wifi_enable));
                    }
                    else
                    {
                        w.setTitle(getResources().getString(R.string.notify_wifi_disable));
                    }
                }
            }
            sendNotify(new NotifyImpl());
        }

        /**
         * Forwards suspend and resume to the remote side; the watch view is not changed here.
         */
        @Override
        public void onBackupSuspendResume( boolean bSuspend )
        {
            if( infoForwarder != null )
            {
                ANMsg anMsg = new ANMsg();
                if( bSuspend )
                    anMsg.push((short) 4);
                else
                    anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_RESUME);
                anMsg.push32_utf8("");
                infoForwarder.forwarder(anMsg);
            }
        }

        /**
         * Scales the gauge to the next power of two above the speed. For a speed of 3000, log2 is
         * about 11.55, so n is 11, lMax is 2^12 = 4096, and the needle sits at 3000 / 4096 ≈ 0.73.
         * A speed of 0 keeps n at 0, giving lMax 2 and progress 0, so the log of 0 is never taken.
         */
        @Override
        public void onNotifySpeed( final long lSpeed )
        {
            long n = 0;
            if( lSpeed != 0 )
                n = (long)(Math.log(lSpeed) / Math.log(2));
            long lMax = (long)Math.pow(2,n+1);

            float fPersent = (float)lSpeed / lMax;

            UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) findViewById(R.id.watchview);
            UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument)w.getCtn().getPresentByName( UIPBkgFlightInstrument.class.getName() , 0 );
            // Slot 0 is the speed gauge; its maximum is fixed at 1.0, so fProgress is the ratio
            // computed above.
            pflight.getProgressInfoList()[0].fProgress = fPersent;
            pflight.getProgressInfoList()[0].fProgressMax = 1.0f;
            m_fpcb[0].setProgressMaxText(Util.getSizeDisplayString(lMax) + "/s");
            m_fpcb[0].setProgressText(Util.getSizeDisplayString(lSpeed) + "/s");
            m_fpcb[0].setTitle(getResources().getString(R.string.item_title_speed));
        }

        /**
         * Forwards the raw current and total values, then on the UI thread shows the step title,
         * an optional tip and the percentage.
         */
        @Override
        public void onNotifyProgressInfo( final CLMBackup.Core2ExProgress clm )
        {
            if( infoForwarder != null )
            {
                ANMsg anMsg = new ANMsg();
                anMsg.push( MsgID.MSG_TYPE_PCCOM_WORK_PROGRESS);

                // Raw counters are sent, not a percentage; the remote side receives both values.
                anMsg.push(clm.pp.lCurrentProgress);
                anMsg.push(clm.pp.lTotalProgress);

                infoForwarder.forwarder(anMsg);
            }

            class NotifyImpl extends ActCmn.Notify
            {
                @Override
                public void onNotify()
                {
                    UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) findViewById(R.id.watchview);
                    // INVALID means no step is named, so the title stays as it was.
                    if( clm.pp.eStep != ProgressParam.PROGRESS_TIPS.INVALID )
                        w.setTitle(getResources().getString(clm.pp.eStep.GetResID()));

                    // An empty tip keeps the subtitle already shown.
                    if( !AlgoString.isEmpty(clm.pp.GetTipsForUI(getResources())) )
                        w.setSubTitle(clm.pp.GetTipsForUI(getResources()));

                    // A total of 0 shows 0%. Otherwise, for example, 37 of 200 is 0.185, and 18.5
                    // goes to AlgoString.precision with 0 digits before the % sign is added.
                    float fPersent = 0.0f;
                    if( clm.pp.lTotalProgress != 0 )
                        fPersent = (float)clm.pp.lCurrentProgress / clm.pp.lTotalProgress;
                    String strProgress = AlgoString.precision(String.valueOf(fPersent * 100), 0);
                    m_fcb.setMainText(strProgress + "%");
                }
            }
            sendNotify(new NotifyImpl());
        }

    }

    /**
     * Refreshes slot 3 with used and total storage about once a second until setStopCmd. Each
     * refresh is computed inside a notify, so the driver and SD card queries run where the handler
     * runs.
     */
    private class UIStorageStatusThread extends ThreadEx
    {
        /**
         * Set by setStopCmd from the work threads and checked between each 100 ms sleep.
         */
        private boolean m_bStop;

        public UIStorageStatusThread( String strThreadName ) { super(strThreadName); }

        public void setStopCmd() { m_bStop = true; }

        @Override
        public void run()
        {
            super.run();

            // The instrument and drivers are looked up once per run; only the loop body repeats.
            final UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) findViewById(R.id.watchview);
            final UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument)w.getCtn().getPresentByName( UIPBkgFlightInstrument.class.getName() , 0 );

            AppMain app = AppMain.GetApplication();
            final LogicControlCenter lcc = app.getLCC();
            final ShareDriver sharedv = lcc.GetShareDv();
            final BackupDriver bkdv = lcc.GetBackupDv();

            while( !m_bStop )
            {
                class NotifyImpl extends ActCmn.Notify
                {
                    @Override
                    public void onNotify() {

                        long lAllSize = 0;
                        long lUsedSize = 0;
                        long lFreeSize = 0;

                        // Cloud runs show account usage against the capacity the core reports, and
                        // a null answer leaves all three at 0. Every other method shows the SD
                        // card.
                        if( sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD )
                        {
                            CLMGetAllUserDataSize.Core2Ex res = bkdv.getAllUserDataSize(Common.BAK_EXTERD.UI, Common.BAK_METHOD.CLOUD);
                            if( res != null )
                            {
                                lUsedSize = res.lAllUserDataSize;
                                lAllSize = res.lCapacityMax;
                                lFreeSize = lAllSize - lUsedSize;
                            }
                        }
                        else
                        {
                            lFreeSize = Helper.GetSdFreeSpace();
                            lAllSize = Helper.GetSDAllSize();
                            // Used is derived: with 64 GB total and 16 GB free, used is 48 GB.
                            lUsedSize = lAllSize - lFreeSize;
                        }

                        // A total of 0 keeps the gauge empty instead of dividing by zero; 48 of 64
                        // gives 0.75.
                        float fWeight = 0.0f;
                        if( lAllSize != 0 )
                            fWeight =  (float)((double)lUsedSize / lAllSize);

                        // Slot 3 holds storage use as a 0 to 1 ratio, with the two sizes as text.
                        pflight.getProgressInfoList()[3].fProgress = fWeight;
                        pflight.getProgressInfoList()[3].fProgressMax = 1.0f;
                        m_fpcb[3].setProgressText(Util.getSizeDisplayString(lUsedSize));
                        m_fpcb[3].setProgressMaxText(Util.getSizeDisplayString(lAllSize));

                        // The slot title names which storage the numbers describe.
                        if( sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD )
                            m_fpcb[3].setTitle(getResources().getString(R.string.item_title_cloudcapacity));
                        else
                            m_fpcb[3].setTitle(getResources().getString(R.string.item_title_sdcardcapacity));
                    }
                }
                sendNotify(new NotifyImpl());

                // Ten 100 ms sleeps make the one-second period while a stop request ends the wait
                // within one sleep; a false return from ThreadEx.Sleep also stops the loop.
                for( int x = 0 ; x < 10 && !m_bStop ; ++x )
                {
                    if( !ThreadEx.Sleep(100) )
                        setStopCmd();
                }
            }

            // Cleared on exit, so the flag is false again once run returns.
            m_bStop = false;

            return ;
        }
    }

    /**
     * Runs one foreground backup or restore on its own Looper thread. It prepares the user backup
     * manager and the machine in the core, starts the storage poller, runs the operation, then
     * cleans up and closes the screen. m_bStop is the stop request checked between steps, and
     * m_semaphore keeps the stop button's interrupt apart from this thread's removal of the
     * interrupt flag.
     */
    private class UIBRThread extends ThreadEx
    {
        /**
         * One of the two start codes; it selects the opening title only.
         */
        public int m_bResultCode;
        public boolean m_bStop;
        public Semaphore m_semaphore = new Semaphore(1);

        public UIBRThread( String strThreadName )
        {
            super(strThreadName);
        }

        /**
         * Raises m_bStop as well, so the between-step checks see the request, then interrupts the
         * thread.
         */
        @Override
        public void interrupt()
        {
            m_bStop = true;
            super.interrupt();
        }

        /**
         * The work runs as the first message on this thread's own queue. The Runnable quits the
         * Looper at its end, which lets loop() return and the thread finish.
         */
        @Override
        public void run()
        {
            super.run();

            // Start loop
            Looper.prepare();
            // Handler bound to the Looper this thread just prepared.
            Handler h = new Handler(Looper.myLooper());

            h.post(m_r);

            Looper.loop();
        }

        private Runnable m_r = new Runnable() {
            @Override
            public void run(){

                Lg.d("===UITHD Backup/Restore Begin===");

                AppMain app = (AppMain) getApplication();
                LogicControlCenter lcc = app.getLCC();
                ShareDriver sharedv = lcc.GetShareDv();
                BackupDriver backupdv = lcc.GetBackupDv();
                UserSharedPrefs usp = lcc.getUserSharedPerfs();

                // Captured from the shared driver now; the back, setting and stop controls read it
                // until the end of this run sets INVALID.
                m_WorkingState = sharedv.getBRWorkState();
                Lg.e("BackupRestoreDisplay::m_WorkingState " + String.valueOf(m_WorkingState));
                Common.BAK_METHOD bakmethod = sharedv.getBRMethod();

                // Looked up once and captured by every notify class below.
                final UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) findViewById(R.id.watchview);
                final UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument)w.getCtn().getPresentByName( UIPBkgFlightInstrument.class.getName() , 0 );

                if( m_bResultCode == 269549569 )
                    w.setTitle(getResources().getString(R.string.notify_preparetobackup));
                else if( m_bResultCode == 269549570 )
                    w.setTitle(getResources().getString(R.string.notify_preparetorestore));

                // Pause and stop stay refused during the setup steps.
                m_bPauseStopAble = false;

                boolean bCreateUserBkMgr = false;
                // lTime restarts before each step so the logs report that step's cost.
                long lTime = Util.GetSystemRunTime();

                Lg.d("UITHD Enum UserBakMgr Begin");

                // First step; a null reply aborts before anything has been created, so cleanup has
                // nothing to delete.
                CLMEnumUserBakMgr.Core2Ex clm = backupdv.enumUserBkMgr(Common.BAK_EXTERD.UI);

                // Any failure or stop request leaves this block and falls through to the cleanup below
                work:
                {
                    // Failure notices are skipped when a stop was requested, because the stop
                    // branch after the block shows the interrupt title instead.
                    if( clm == null )
                    {
                        if( !m_bStop )
                        {
                            class NotifyImpl extends ActCmn.Notify
                            {
                                @Override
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

                    // Stop checks sit between core steps, so a stop request ends the setup at the
                    // next check.
                    if( m_bStop )
                        break work;

                    // Only cloud work passes an account to createUserBkMgr; other methods pass an
                    // empty string.
                    String strAccount = "";
                    if( sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD )
                        strAccount = usp.getAccount();

                    Lg.d("UITHD Enum UserBakMgr End, Cost time: " + ( Util.GetSystemRunTime() - lTime ));

                    // arrExist is indexed by bakmethod.toInteger(). A leftover manager for this
                    // method is removed before a new one is created, and failing to delete it
                    // aborts the run.
                    if( clm.arrExist[bakmethod.toInteger()] )
                    {
                        // Before delete local user bkmgr, need to set the work state to interrupt
                        backupdv.setWorkState( Common.BAK_EXTERD.UI, bakmethod, sharedv.getBRSelectMachine() , Common.WORK_STATE.INTERRUPT );

                        // A failed delete aborts, so no new manager is created over the old one.
                        if( !backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, bakmethod) )
                        {
                            if( !m_bStop )
                            {
                                class NotifyImpl extends ActCmn.Notify
                                {
                                    @Override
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

                    if( !m_bStop )
                    {
                        lTime = Util.GetSystemRunTime();

                        Lg.d("UITHD Create UserBakMgr Begin");

                        AtomicBoolean abSuccess = new AtomicBoolean();
                        // Success comes back in abSuccess. The returned int is a string resource
                        // id, shown as the title when creation fails.
                        int nStrID = backupdv.createUserBkMgr(Common.BAK_EXTERD.UI, bakmethod, strAccount, null, abSuccess);

                        if( !abSuccess.get() )
                        {
                            if( !m_bStop )
                            {
                                class NotifyImpl extends ActCmn.Notify
                                {
                                    int nStrID;
                                    @Override
                                    public void onNotify()
                                    {
                                        w.setTitle(getResources().getString(nStrID));
                                        Lg.e("UITHD error, create user bak mgr fail.");
                                    }
                                }
                                NotifyImpl ntf = new NotifyImpl();
                                ntf.nStrID = nStrID;
                                sendNotify(ntf);
                            }
                            break work;
                        }
                        else if( !m_bStop )
                        {
                            Lg.d("UITHD Create UserBakMgr End, Cost time: " + ( Util.GetSystemRunTime() - lTime ));

                            // From here on, the cleanup after the block deletes the manager this
                            // run created.
                            bCreateUserBkMgr = true;

                            lTime = Util.GetSystemRunTime();

                            Lg.d("UITHD Enum Machine Begin");

                            // Lists the machines known to the new manager so the selected machine
                            // name can be checked.
                            CLMEnumMachine.Core2Ex clm1 = backupdv.enumMachine(Common.BAK_EXTERD.UI, bakmethod, sharedv.getBRSelectMachine());
                            // A null reply aborts; bCreateUserBkMgr is already set, so cleanup
                            // still deletes the new manager.
                            if( clm1 == null )
                            {
                                if( !m_bStop )
                                {
                                    class NotifyImpl extends ActCmn.Notify
                                    {
                                        @Override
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

                            boolean bExistMachine = false;
                            if( clm1.listInfo != null )
                            {
                                for( MachineInfo temp : clm1.listInfo )
                                {
                                    // AlgoString.isEqual compares the names; a null listInfo
                                    // counts as no match, so the machine gets created.
                                    if (AlgoString.isEqual(temp.strMachineName, sharedv.getBRSelectMachine()))
                                    {
                                        bExistMachine = true;
                                        break;
                                    }
                                }
                            }

                            Lg.d("UITHD Enum Machine End, Cost time: " + ( Util.GetSystemRunTime() - lTime ));

                            if( !m_bStop )
                            {
                                // Creates the selected machine only if it was not listed, then
                                // selects it either way.
                                if( !bExistMachine )
                                {
                                    lTime = Util.GetSystemRunTime();
                                    Lg.d("UITHD Create Machine Begin");

                                    // Creation failure aborts and cleanup deletes the manager.
                                    if( !backupdv.createMachine( Common.BAK_EXTERD.UI , bakmethod , sharedv.getBRSelectMachine() ))
                                    {
                                        if( !m_bStop )
                                        {
                                            class NotifyImpl extends ActCmn.Notify
                                            {
                                                @Override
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

                                    Lg.d("UITHD Create Machine End, Cost time: " + ( Util.GetSystemRunTime() - lTime ));

                                    if( m_bStop )
                                        break work;
                                }

                                lTime = Util.GetSystemRunTime();

                                Lg.d("UITHD Select Machine Begin");

                                // Selection failure aborts the run like the other steps.
                                if( !backupdv.selectMachine( Common.BAK_EXTERD.UI , bakmethod , sharedv.getBRSelectMachine() ))
                                {
                                    if( !m_bStop )
                                    {
                                        class NotifyImpl extends ActCmn.Notify
                                        {
                                            @Override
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

                                if( m_bStop )
                                    break work;

                                Lg.d("UITHD Select Machine End, Cost time: " + ( Util.GetSystemRunTime() - lTime ));

                                // The storage poller runs only around the operation itself and is
                                // joined right after it.
                                m_storagestatusthd = new UIStorageStatusThread( "UIStorageStatusThread" );
                                m_storagestatusthd.start();

                                // Pause and stop are accepted from here until the operation
                                // returns.
                                m_bPauseStopAble = true;

                                // Re-reads the work state from the shared driver; a state other
                                // than BACKUP or RESTORE skips straight to the teardown below.
                                switch (sharedv.getBRWorkState()) {
                                    case BACKUP: {

                                        lTime = Util.GetSystemRunTime();
                                        Lg.d("UITHD Collect backup param Begin");

                                        BackupBaseParam param = new BackupBaseParam();
                                        // The content choices are taken out of the shared driver
                                        // by popShareData under
                                        // ContentFilterAct.SelectDetailInfo's class name and
                                        // passed field by field.
                                        BackupMainAct.SelectDetailInfo selectDetailInfo = (BackupMainAct.SelectDetailInfo) sharedv.popShareData(ContentFilterAct.SelectDetailInfo.class.getName());
                                        if (!Util.FillBackupBaseParam(lcc.GetContext(), sharedv.getBRFilter(), param, selectDetailInfo.infoContact, selectDetailInfo.infoHistoryCall, selectDetailInfo.infoSMS, null, selectDetailInfo.infoMusic, selectDetailInfo.infoImage, selectDetailInfo.infoVideo, selectDetailInfo.infoApp)) {
                                            if (!m_bStop) {
                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        w.setTitle(getResources().getString(R.string.notify_backup_failed));
                                                        Lg.e("UITHD error, fillBackupBaseParam fail.");
                                                    }
                                                }
                                                sendNotify(new NotifyImpl());
                                            }
                                        }

                                        Lg.d("UITHD Collect backup param End, Cost time: " + (Util.GetSystemRunTime() - lTime));

                                        if (!m_bStop) {
                                            BackupProgressCallBackImpl backupProgressCallBack = new BackupProgressCallBackImpl();

                                            // Only PC and SERVER runs report to a remote side,
                                            // using the address, port and link ServerScanHelper
                                            // holds from the scan step.
                                            if (bakmethod == Common.BAK_METHOD.PC || bakmethod == Common.BAK_METHOD.SERVER) {
                                                ServerScanHelper scanHelper = ServerScanHelper.getInstance();
                                                backupProgressCallBack.infoForwarder = new BackupDriver.InfoForwarderImpl(scanHelper.getServerIp(), scanHelper.getCommunicatePort(), scanHelper.getANLink());
                                            }

                                            // Everything after this switch, including stopping the
                                            // poller, happens once this call returns.
                                            backupdv.backup(Common.BAK_EXTERD.UI_THREAD_2, bakmethod, sharedv.getBRSelectMachine(), param, backupProgressCallBack);
                                        }
                                        break;
                                    }
                                    case RESTORE: {
                                        // Restore always asks for app data and takes the filter
                                        // mask and the snapshot index from the shared driver.
                                        RestoreBaseParam param = new RestoreBaseParam();

                                        param.nBackupTypeMask = sharedv.getBRFilter();
                                        param.nSnapshotIndex = sharedv.getBRSelectSnapshot();
                                        param.bNeedRestoreAppData = true;

                                        // Same popShareData key as the backup branch, so the
                                        // choices are taken out of the shared driver once per run.
                                        BackupMainAct.SelectDetailInfo selectDetailInfo = (BackupMainAct.SelectDetailInfo) sharedv.popShareData(ContentFilterAct.SelectDetailInfo.class.getName());
                                        param.FillInfo(selectDetailInfo.infoContact, selectDetailInfo.infoHistoryCall, selectDetailInfo.infoSMS, null, selectDetailInfo.infoMusic, selectDetailInfo.infoImage, selectDetailInfo.infoVideo, selectDetailInfo.infoApp);

                                        if (!m_bStop) {
                                            // Same pattern as BackupProgressCallBackImpl, with
                                            // restore titles plus hooks for the SMS app setting,
                                            // app installs and task info.
                                            BackupDriver.RestoreProgressCallBack restoreProgressCallBack = new BackupDriver.RestoreProgressCallBack() {
                                                @Override
                                                public void onRestoreStart() {
                                                    if (infoForwarder != null) {
                                                        ANMsg anMsg = new ANMsg();
                                                        anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_RESOTRE_BEGIN);
                                                        anMsg.push32_utf8("");
                                                        infoForwarder.forwarder(anMsg);
                                                    }

                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            w.setTitle(getResources().getString(R.string.notify_restore_start));
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());
                                                }

                                                @Override
                                                public void onRestoreEnd(CLMRestore.Core2ExEnd clm, Common.BACKUP_RESTORE_RESULT eResult) {
                                                    if (infoForwarder != null) {
                                                        {
                                                            ANMsg anMsg = new ANMsg();
                                                            anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_END);
                                                            anMsg.push32_utf8("");
                                                            infoForwarder.forwarder(anMsg);
                                                        }

                                                        {
                                                            boolean bSucceed = false;
                                                            if( eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_PART || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_SKIP_UPLOAD )
                                                                bSucceed = true;

                                                            ANMsg anMsg1 = new ANMsg();
                                                            if (bSucceed)
                                                                anMsg1.push(MsgID.MSG_TYPE_PCCOM_WORK_RESULT_SUCCEED);
                                                            else
                                                                anMsg1.push(MsgID.MSG_TYPE_PCCOM_WORK_RESULT_FAILED);
                                                            anMsg1.push32_utf8(eResult.toString());
                                                            infoForwarder.forwarder(anMsg1);
                                                        }
                                                    }

                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            // Success and partial success both get the generic
                                                            // restore-end title, as does any failure not named
                                                            // here.
                                                            if (eResult == Common.BACKUP_RESTORE_RESULT.FAIL)
                                                                w.setTitle(getResources().getString(R.string.notify_restore_failed));
                                                            else if (eResult == Common.BACKUP_RESTORE_RESULT.FAIL_INTERRUPT)
                                                                w.setTitle(getResources().getString(R.string.notify_restore_interrupt));
                                                            else if (eResult == Common.BACKUP_RESTORE_RESULT.FAIL_NO_WIFI)
                                                                w.setTitle(getResources().getString(R.string.notify_backup_nowifi));
                                                            else if (eResult == Common.BACKUP_RESTORE_RESULT.FAIL_NO_NETWORK)
                                                                w.setTitle(getResources().getString(R.string.notify_backup_nonetwork));
                                                            else if (eResult == Common.BACKUP_RESTORE_RESULT.FAIL_LUCK_CAPACITY)
                                                                w.setTitle(getResources().getString(R.string.notify_backup_luck_capacity));
                                                            else
                                                                w.setTitle(getResources().getString(R.string.notify_restore_end));
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());

                                                    // A non-null result is stored under OperationResult
                                                    // and OperationResultAct opens to show it.
                                                    if (clm.result != null) {
                                                        Intent itt = new Intent(BackupRestoreDisplayAct.this, OperationResultAct.class);
                                                        AppMain.GetApplication().getLCC().GetShareDv().putShareData("OperationResult", clm.result);
                                                        startActivityForResult(itt, 0);
                                                    }
                                                }

                                                // Task info notifications are accepted and ignored.
                                                @Override
                                                public void onRestoreNotifyTaskInfo(CLMRestore.Core2ExNotify clm) {
                                                }

                                                @Override
                                                public void onRestoreSuspendResumeWhenWifiChange(final boolean bEnable) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            if (bEnable) {
                                                                w.setTitle(getResources().getString(R.string.notify_wifi_enable));
                                                            } else {
                                                                w.setTitle(getResources().getString(R.string.notify_wifi_disable));
                                                            }
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());
                                                }

                                                @Override
                                                public void onRestoreSuspendResume(boolean bSuspend) {
                                                    if (infoForwarder != null) {
                                                        ANMsg anMsg = new ANMsg();
                                                        if (bSuspend)
                                                            anMsg.push((short) 4);
                                                        else
                                                            anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_RESUME);
                                                        anMsg.push32_utf8("");
                                                        infoForwarder.forwarder(anMsg);
                                                    }
                                                }

                                                // Calls Util.setDefaultSMSApp with true on the UI
                                                // thread; the unregister hook below passes false.
                                                @Override
                                                public void onRegisterSMSApp() {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            Util.setDefaultSMSApp(BackupRestoreDisplayAct.this, true);
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());
                                                }

                                                @Override
                                                public void onUnregisterSMSApp() {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            Util.setDefaultSMSApp(BackupRestoreDisplayAct.this, false);
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());
                                                }

                                                // The user's OK or Cancel is written into the
                                                // AtomicInteger the caller handed in, as two
                                                // different values. The dialog is queued for the UI
                                                // thread, so this method returns before the user
                                                // answers.
                                                @Override
                                                public void onInstallApp(AtomicInteger anDataSetResult) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            Util.ShowOKCancelDialog(BackupRestoreDisplayAct.this, R.string.dlg_text_content_apk_install_result, new Util.OKCancelDialogOnClickListener() {
                                                                @Override
                                                                public void OnOKClick(DialogEx dlg, View view) {
                                                                    anDataSetResult.set(3);
                                                                }

                                                                @Override
                                                                public void OnCancelClick(DialogEx dlg, View view) {
                                                                    anDataSetResult.set(4);
                                                                }
                                                            });
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());
                                                }

                                                // Same power-of-two scaling as the backup callback:
                                                // a speed of 3000 gives a 4096 maximum and about
                                                // 0.73 on the gauge.
                                                @Override
                                                public void onNotifySpeed(final long lSpeed) {
                                                    long n = 0;
                                                    if (lSpeed != 0)
                                                        n = (long) (Math.log(lSpeed) / Math.log(2));
                                                    long lMax = (long) Math.pow(2, n + 1);

                                                    float fPersent = (float) lSpeed / lMax;

                                                    pflight.getProgressInfoList()[0].fProgress = fPersent;
                                                    pflight.getProgressInfoList()[0].fProgressMax = 1.0f;
                                                    m_fpcb[0].setProgressMaxText(Util.getSizeDisplayString(lMax) + "/s");
                                                    m_fpcb[0].setProgressText(Util.getSizeDisplayString(lSpeed) + "/s");
                                                    m_fpcb[0].setTitle(getResources().getString(R.string.item_title_speed));
                                                }

                                                @Override
                                                public void onNotifyProgressInfo(final CLMRestore.Core2ExProgress clm) {
                                                    if( infoForwarder != null )
                                                    {
                                                        ANMsg anMsg = new ANMsg();
                                                        anMsg.push( MsgID.MSG_TYPE_PCCOM_WORK_PROGRESS);

                                                        anMsg.push(clm.pp.lCurrentProgress);
                                                        anMsg.push(clm.pp.lTotalProgress);

                                                        infoForwarder.forwarder(anMsg);
                                                    }

                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            if (clm.pp.eStep != ProgressParam.PROGRESS_TIPS.INVALID)
                                                                w.setTitle(getResources().getString(clm.pp.eStep.GetResID()));

                                                            if (!AlgoString.isEmpty(clm.pp.GetTipsForUI(getResources())))
                                                                w.setSubTitle(clm.pp.GetTipsForUI(getResources()));

                                                            float fPersent = 0.0f;
                                                            if (clm.pp.lTotalProgress != 0)
                                                                fPersent = (float) clm.pp.lCurrentProgress / clm.pp.lTotalProgress;
                                                            String strProgress = AlgoString.precision(String.valueOf(fPersent * 100), 0);
                                                            m_fcb.setMainText(strProgress + "%");
                                                        }
                                                    }
                                                    sendNotify(new NotifyImpl());
                                                }
                                            };

                                            // As for backup, only PC and SERVER runs get a
                                            // forwarder to the remote side.
                                            if (bakmethod == Common.BAK_METHOD.PC || bakmethod == Common.BAK_METHOD.SERVER) {
                                                ServerScanHelper scanHelper = ServerScanHelper.getInstance();
                                                restoreProgressCallBack.infoForwarder = new BackupDriver.InfoForwarderImpl(scanHelper.getServerIp(), scanHelper.getCommunicatePort(), scanHelper.getANLink());
                                            }

                                            // Restore also passes the restore mode chosen earlier,
                                            // read from the shared driver.
                                            backupdv.restore(Common.BAK_EXTERD.UI_THREAD_2, bakmethod, sharedv.getBRSelectMachine(), sharedv.getBRRestoreMode(), param, restoreProgressCallBack);
                                        }

                                        break;
                                    }
                                }

                                // The operation is over: refuse pause and stop again before
                                // tearing down.
                                m_bPauseStopAble = false;

                                // setStopCmd then Join: the poller finishes its current 100 ms
                                // sleep, leaves its loop and is waited for before the manager is
                                // deleted.
                                m_storagestatusthd.setStopCmd();
                                m_storagestatusthd.Join();
                                m_storagestatusthd = null;

                                if( Debug.bEnableDebug && bakmethod == Common.BAK_METHOD.CLOUD )
                                    Lg.e("BackupEndSlow::m_storagestatusthd.setStopCmd");
                            }
                        }
                    }
                }

                // Runs whenever manager creation succeeded, including after a later failure or a
                // stop.
                if( bCreateUserBkMgr )
                {
                    // A failed delete only shows a notice; the run still ends and closes the
                    // screen.
                    if( !backupdv.deleteUserBkMgr( Common.BAK_EXTERD.UI, bakmethod ) )
                    {
                        if( !m_bStop )
                        {
                            class NotifyImpl extends ActCmn.Notify {
                                @Override
                                public void onNotify() {
                                    w.setTitle(getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                                }
                            }
                            sendNotify(new NotifyImpl());
                        }
                    }
                }

                // A stop leaves an interrupt flag in the data operation logic. It is removed under
                // the semaphore so this cannot fall between the stop button's steps, and the
                // interrupt title replaces the failure notices that were skipped.
                if( m_bStop )
                {
                    try {
                        m_semaphore.acquire();

                        backupdv.removeDataOperationLogicInterruptFlag(Common.BAK_EXTERD.UI);

                        m_semaphore.release();
                    } catch (InterruptedException e) {
                    }

                    // Work states other than BACKUP and RESTORE get no interrupt title.
                    switch( sharedv.getBRWorkState() )
                    {
                        case BACKUP:
                            class NotifyImpl extends ActCmn.Notify
                            {
                                @Override
                                public void onNotify()
                                {
                                    w.setTitle(getResources().getString(R.string.notify_backup_interrupt));
                                }
                            }
                            sendNotify(new NotifyImpl());
                            break;
                        case RESTORE:
                            class NotifyImpl1 extends ActCmn.Notify
                            {
                                @Override
                                public void onNotify()
                                {
                                    w.setTitle(getResources().getString(R.string.notify_restore_interrupt));
                                }
                            }
                            sendNotify(new NotifyImpl1());
                            break;
                    }
                }

                if( Debug.bEnableDebug && bakmethod == Common.BAK_METHOD.CLOUD )
                    Lg.e("BackupEndSlow::backupdv.deleteUserBkMgr");

                m_bPauseStopAble = false;

                // Queued last, so it reaches the UI thread after this run's earlier notifies: it
                // hides the instrument, closes the screen and clears m_brthd.
                class NotifyImpl extends ActCmn.Notify
                {
                    @Override
                    public void onNotify()
                    {
                        uninitViewToWork();

                        m_brthd = null;
                    }
                }
                sendNotify(new NotifyImpl());

                // In the end
                if( Build.VERSION.SDK_INT >= 18 )
                    Looper.myLooper().quitSafely();
                else
                    Looper.myLooper().quit();

                // Quitting the Looper ends loop() only after this Runnable returns, so these last
                // lines still run; the state returns to INVALID only after the closing notify was
                // queued.
                m_WorkingState = Common.CORE_LOGIC_WORK_STATE.INVALID;

                Lg.d("b");
                // Marks the signature manager as needing a save; SignatureMgr decides when that
                // happens.
                SignatureMgr.getInstance().setNeedSave();
                Lg.d("BackupRestoreDisplay::run end m_WorkingState " + String.valueOf(m_WorkingState));
            }
        };
    }

    /**
     * Attaches the screen to a backup run by BackupService in the background. It waits for the
     * service to settle, mirrors the service's method and machine into the shared driver, runs
     * backgroundBackup with the same callback as foreground backups, then tears down.
     */
    private class UIBackgroundBackupThread extends ThreadEx
    {
        public boolean m_bStop = false;
        public Semaphore m_semaphore = new Semaphore(1);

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
            super.run();

            AppMain am = (AppMain) getApplication();
            LogicControlCenter lcc = am.getLCC();
            UIDriver uidv = lcc.GetUIDv();
            BackupDriver backupdv = lcc.GetBackupDv();
            ShareDriver sharedv = lcc.GetShareDv();

            final UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) findViewById(R.id.watchview);

            // Pause and stop stay refused until backgroundBackup is about to run.
            m_bPauseStopAble = false;

            // Records whether the wait branch already pushed the pause/stop panel, so it is not
            // pushed twice.
            boolean bPushedPauseResumePanel = false;

            // Any failed step leaves this block, leading to the shared teardown below it.
            work:
            {
                // The service is still preparing; wait until it settles before attaching to it
                if(   m_BackupService.GetState() != BackupService.BACKUP_SERVICE_STATE.BACKUP
                   && m_BackupService.GetState() != BackupService.BACKUP_SERVICE_STATE.INVALID
                ) {
                    // The fetching title and panel push are skipped after a stop request, but the
                    // panel flag is set either way.
                    if ( !m_bStop )
                    {
                        class NotifyImpl extends ActCmn.Notify {
                            @Override
                            public void onNotify()
                            {
                                w.setTitle(getResources().getString(R.string.notify_fetchingbackupprocess));

                                uidv.pushAniPanel(BackupRestoreDisplayAct.class.getName(), new PauseStopResumeGridViewAdapter(), (GridView) findViewById(R.id.gridview), 2);
                            }
                        }
                        sendNotify(new NotifyImpl());
                    }

                    bPushedPauseResumePanel = true;

                    // SYNC_WITH_BACKUP_SERVICE makes back, setting and stop treat the screen as
                    // backing up while it waits.
                    m_WorkingState = Common.CORE_LOGIC_WORK_STATE.SYNC_WITH_BACKUP_SERVICE;

                    // A false result from waitBackupServicePrepare marks the screen idle and,
                    // unless a stop was requested, closes it.
                    if (!backupdv.waitBackupServicePrepare(m_BackupService)) {
                        m_WorkingState = Common.CORE_LOGIC_WORK_STATE.INVALID;
                        Lg.e("BackupRestoreDisplay::UIBackgroundBackupThread waitBackupServicePrepare m_WorkingState " + String.valueOf(m_WorkingState));

                        if (!m_bStop) {
                            class NotifyImpl extends ActCmn.Notify {
                                @Override
                                public void onNotify() {
                                    uninitViewToWork();
                                }
                            }
                            sendNotify(new NotifyImpl());
                        }
                        break work;
                    }
                }

                // Only a BACKUP service state continues; an INVALID state ends the thread with the
                // idle menu still shown.
                if (m_BackupService.GetState() == BackupService.BACKUP_SERVICE_STATE.BACKUP)
                {
                    // Tip rotation stops before progress starts arriving.
                    if( m_TextGradualSubTitleTimer != null )
                    {
                        m_TextGradualSubTitleTimer.cancel();
                        m_TextGradualSubTitleTimer = null;
                    }

                    // The service's recorded method and machine are copied into the shared driver,
                    // so the pause and stop buttons address the same backup.
                    BackupParamRecorder.BackupParamRecordInfo infoTemp = m_BackupService.GetInfo();
                    sharedv.setBRMethod( infoTemp.eMethod );
                    sharedv.setBRSelectMachine( infoTemp.strMachineName );

                    // From here the screen counts as backing up for every guard.
                    m_WorkingState = Common.CORE_LOGIC_WORK_STATE.BACKUP;

                    // Copied into a final local so the notify class can read it.
                    final boolean bPushedPauseResumePanelTemp = bPushedPauseResumePanel;
                    if (!m_bStop) {
                        class NotifyImpl extends ActCmn.Notify {
                            @Override
                            public void onNotify() {
                                // The panel is pushed here only if the wait branch did not already
                                // push it.
                                if( !bPushedPauseResumePanelTemp )
                                    uidv.pushAniPanel(BackupRestoreDisplayAct.class.getName(), new PauseStopResumeGridViewAdapter(), (GridView) findViewById(R.id.gridview) , 2);
                                initViewToWork();
                            }
                        }
                        sendNotify(new NotifyImpl());

                        // Started only when no stop was requested; the teardown after the block
                        // stops it.
                        m_storagestatusthd = new UIStorageStatusThread("UIStorageStatusThread");
                        m_storagestatusthd.start();

                        m_bPauseStopAble = true;

                        BackupProgressCallBackImpl backupProgressCallBack = new BackupProgressCallBackImpl();

                        // Progress arrives through a BackupProgressCallBackImpl with no
                        // infoForwarder, so nothing is sent to a remote side.
                        backupdv.backgroundBackup(Common.BAK_EXTERD.UI_THREAD_2, backupProgressCallBack);

                        // backgroundBackup has returned, so pause and stop are refused again.
                        m_bPauseStopAble = false;

                        class NotifyImpl1 extends ActCmn.Notify {
                            @Override
                            public void onNotify() {
                                uninitViewToWork();
                            }
                        }
                        // Closes the screen once the background backup ends.
                        sendNotify(new NotifyImpl1());
                    }
                }
            }

            // Stops the poller whichever path led here; it is null when the backup never started.
            if( m_storagestatusthd != null )
            {
                m_storagestatusthd.setStopCmd();
                m_storagestatusthd.Join();
                m_storagestatusthd = null;
            }

            // After a stop, the interrupt flag is cleared under the semaphore shared with the stop
            // button, and the interrupt title is shown.
            if( m_bStop )
            {
                try
                {
                    m_semaphore.acquire();

                    backupdv.removeDataOperationLogicInterruptFlag(Common.BAK_EXTERD.UI);

                    m_semaphore.release();
                }
                catch (InterruptedException e)
                {
                }

                w.setTitle(getResources().getString(R.string.notify_backup_interrupt));
            }

            m_bPauseStopAble = false;

            // Idle again, so the guards on back, setting and stop release.
            m_WorkingState = Common.CORE_LOGIC_WORK_STATE.INVALID;
            Lg.e("BackupRestoreDisplay::UIBackgroundBackupThread end m_WorkingState " + String.valueOf(m_WorkingState));

            // Drops the activity's reference once the thread is done.
            m_bgbakthd = null;

            return ;
        }
    }

    /**
     * Binding callback: a connection starts the background-backup thread, and a disconnect only
     * drops the service reference.
     */
    class InternalServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice)
        {
            // The binder hands out the BackupService instance whose state and recorded info the
            // thread reads.
            BackupService.BackupServiceBinder service = (BackupService.BackupServiceBinder)iservice;
            m_BackupService = service.getService();

            // Start backup thread
            m_bgbakthd = new UIBackgroundBackupThread( "UIBackgroundBackupThread" );
            m_bgbakthd.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the reference is cleared, so onDestroy then skips unbindService and the stop
            // button skips m_BackupService.Interrupt.
            m_BackupService = null;
        }
    }


    /**
     * Idle menu with one button per ITEM_LIST entry. Backup, restore and browse record the work
     * state and open the storage-choice panel; device copy opens DeviceCopyAct.
     */
    class GridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return ITEM_LIST.length;
        }

        @Override
        public Object getItem(int position)
        {
            // Items are identified by position alone.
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
            // Recycled rows are kept, but every call still resets the text, sizes, icon, tag and
            // listener.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_main_button, parent, false);
            }

            UIWImagePBtn btn = (UIWImagePBtn)convertView.findViewById(R.id.button);
            UIPTextBase txt = (UIPTextBase)btn.getCtn().getPresentByName( UIPTextBase.class.getName() , 0 );
            // Text sizes and fade colours are set on every bind; the subtitle fades from opaque
            // grey to transparent grey.
            txt.setTextSize(16);

            UIPTextGradual subTxt = (UIPTextGradual)btn.getCtn().getPresentByName( UIPTextGradual.class.getName() , 0 );
            subTxt.setTextSize(13);
            subTxt.setStartColor(0xffAAAAAA);
            subTxt.setEndColor(0x00AAAAAA);

            btn.setLayAtLeft( true );
            btn.setText(getResources().getString(ITEM_LIST[position]));
            btn.setSubText(getResources().getString(SUBITEM_LIST[position]));
            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), ITEMIMAGE_LIST[position]), UIPBkgImage.ImageMode.MAIN_ITEM);

            // 记录索引
            Tag tag = new Tag(position);
            // The row view carries its position so the click handler can find its item.
            convertView.setTag(tag);

            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The click handler expects the button's direct parent to be the tagged row
                    // view.
                    View vparent = (View)v.getParent();
                    Tag tag = (Tag)vparent.getTag();

                    AppMain am = (AppMain)getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    UIDriver uidv = lcc.GetUIDv();

                    // Switches on the string id at the tagged position, so each action stays tied
                    // to its label.
                    switch( ITEM_LIST[tag.nIndex] )
                    {
                        case R.string.item_backuprestore_backup:
                            lcc.GetShareDv().setBRWorkState( Common.CORE_LOGIC_WORK_STATE.BACKUP );
                            // The storage panel is pushed with one column; the grid is the row's
                            // parent view.
                            uidv.pushAniPanel( BackupRestoreDisplayAct.class.getName() , new StorageSolutionGridViewAdapter() , (GridView)vparent.getParent() , 1 );
                            break;
                        case R.string.item_backuprestore_restore:
                            lcc.GetShareDv().setBRWorkState( Common.CORE_LOGIC_WORK_STATE.RESTORE );
                            uidv.pushAniPanel( BackupRestoreDisplayAct.class.getName() , new StorageSolutionGridViewAdapter() , (GridView)vparent.getParent() , 1 );
                            break;
                        case R.string.item_backuprestore_mybackup:
                            lcc.GetShareDv().setBRWorkState( Common.CORE_LOGIC_WORK_STATE.BROWSE );
                            uidv.pushAniPanel( BackupRestoreDisplayAct.class.getName() , new StorageSolutionGridViewAdapter() , (GridView)vparent.getParent() , 1 );
                            break;
                        case R.string.item_backuprestore_devicecopy:
                            // Device copy skips the storage panel and goes straight to
                            // DeviceCopyAct.
                            lcc.GetShareDv().setBRWorkState( Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY );

                            Intent itt = new Intent(BackupRestoreDisplayAct.this, DeviceCopyAct.class);
                            startActivityForResult(itt,0);

                            break;
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Single-view panel offering local, cloud and PC. Labels and icons follow the current work
     * state (BACKUP, RESTORE or BROWSE), and each button records the storage method before moving
     * on.
     */
    class StorageSolutionGridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return 1;
        }

        @Override
        public Object getItem(int position)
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
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.panel_backuprestore_selectsolution, parent, false);
            }

            AppMain am = AppMain.GetApplication();
            LogicControlCenter lcc = am.getLCC();

            // Any other work state leaves the labels from the layout.
            switch( lcc.GetShareDv().getBRWorkState() )
            {
                case BACKUP:
                {
                    UIWCircleImagePBtn btn = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_local);
                    btn.setText( R.string.widget_text_backuplocal );
                    btn.setWaterMarkColor(0xff10a020);
                    btn.setBitmap( BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_backup_local) );

                    UIWCircleImagePBtn btn1 = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_cloud);
                    btn1.setText( R.string.widget_text_backupcloud );
                    btn1.setWaterMarkColor(0xff10a020);
                    btn1.setBitmap( BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_backup_cloud) );

                    UIWCircleImagePBtn btn2 = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_pc);
                    btn2.setText( R.string.widget_text_backuppc );
                    btn2.setWaterMarkColor(0xff10a020);
                    btn2.setBitmap( BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_backup_pc) );
                }
                break;
                case RESTORE:
                {
                    UIWCircleImagePBtn btn = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_local);
                    btn.setText( R.string.widget_text_restorelocal );
                    btn.setWaterMarkColor(0xff10a020);
                    btn.setBitmap( BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_restore_local) );

                    UIWCircleImagePBtn btn1 = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_cloud);
                    btn1.setText( R.string.widget_text_restorecloud );
                    btn1.setWaterMarkColor(0xff10a020);
                    btn1.setBitmap( BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_restore_cloud) );

                    UIWCircleImagePBtn btn2 = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_pc);
                    btn2.setText( R.string.widget_text_restorepc );
                    btn2.setWaterMarkColor(0xff10a020);
                    btn2.setBitmap( BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_restore_pc) );
                }
                break;
                case BROWSE:
                {
                    UIWCircleImagePBtn btn = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_local);
                    btn.setText( R.string.widget_text_browselocal );
                    btn.setWaterMarkColor(0xff10a020);
                    btn.setBitmap( BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_browse_local) );

                    UIWCircleImagePBtn btn1 = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_cloud);
                    btn1.setText( R.string.widget_text_browsecloud );
                    btn1.setWaterMarkColor(0xff10a020);
                    btn1.setBitmap( BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_browse_cloud) );

                    UIWCircleImagePBtn btn2 = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_pc);
                    btn2.setText( R.string.widget_text_browsepc );
                    btn2.setWaterMarkColor(0xff10a020);
                    btn2.setBitmap( BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_solu_browse_pc) );
                }
                break;
            }

            // Listeners are attached for every work state; only the labels vary.
            UIWCircleImagePBtn btn = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_local);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    AppMain am = (AppMain)getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    ShareDriver sharedv = lcc.GetShareDv();
                    UIDriver uidv = lcc.GetUIDv();

                    // Local needs no connection check; it sets the method and routes like the
                    // other choices.
                    sharedv.setBRMethod( Common.BAK_METHOD.LOCAL );

                    uidv.popAniPanel(BackupRestoreDisplayAct.class.getName());

                    // Backup goes to content filtering, restore and browse to snapshot selection,
                    // either one preceded by machine selection when the shared driver asks for it.
                    if( sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP )
                    {
                        if (sharedv.getBRNeedSelectMachine()) {
                            Intent itt = new Intent(BackupRestoreDisplayAct.this, SelectMachineAct.class);
                            startActivityForResult(itt, 0);
                        } else {
                            Intent itt = new Intent(BackupRestoreDisplayAct.this, ContentFilterAct.class);
                            startActivityForResult(itt, 0);
                        }
                    } else {
                        if( sharedv.getBRNeedSelectMachine() )
                        {
                            Intent itt = new Intent(BackupRestoreDisplayAct.this, SelectMachineAct.class);
                            startActivityForResult(itt, 0);
                        }
                        else
                        {
                            Intent itt = new Intent(BackupRestoreDisplayAct.this, SelectSnapshotAct.class);
                            startActivityForResult(itt, 0);
                        }
                    }
                }
            });

            UIWCircleImagePBtn btn1 = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_cloud);
            btn1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    AppMain am = (AppMain)getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    UserSharedPrefs usp = lcc.getUserSharedPerfs();
                    UIDriver uidv = lcc.GetUIDv();


                    // With no connection at all, only a notice. If the second check, called with
                    // TRUE, fails, the only-Wi-Fi preference decides between a refusal notice and
                    // an OK/Cancel prompt. Passing both checks goes straight on.
                    if( !Util.checkNetworkConnection(lcc.GetContext(), Common.THREE_STATE_BOOL.INVALID) ) {
                        uidv.popSysNotify(BackupRestoreDisplayAct.this, getResources().getString(R.string.notify_backup_nonetwork));
                    } else if( !Util.checkNetworkConnection(lcc.GetContext(), Common.THREE_STATE_BOOL.TRUE) ) {
                        if( usp.getOnlyWiFiBackupRestore() )
                        {
                            uidv.popSysNotify(BackupRestoreDisplayAct.this, getResources().getString(R.string.dlg_text_content_wifinotopen_cancel));
                        }
                        else
                        {
                            // OK continues into selectCloudSolution; Cancel does nothing and the
                            // panel stays open.
                            Util.ShowOKCancelDialog(BackupRestoreDisplayAct.this, R.string.dlg_text_content_wifinotopen_notify, new Util.OKCancelDialogOnClickListener() {
                                @Override
                                public void OnOKClick(DialogEx dlg, View view) {
                                    selectCloudSolution();
                                }

                                @Override
                                public void OnCancelClick(DialogEx dlg, View view) {
                                }
                            });
                        }
                    } else {
                        selectCloudSolution();
                    }
                }
            });

            UIWCircleImagePBtn btn2 = (UIWCircleImagePBtn)convertView.findViewById(R.id.btn_pc);
            btn2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    AppMain am = (AppMain)getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    ShareDriver sharedv = lcc.GetShareDv();
                    UIDriver uidv = lcc.GetUIDv();

                    // PC first needs ScanAct; the flow continues in onActivityResult under
                    // REQUESTCODE_SCAN.
                    sharedv.setBRMethod( Common.BAK_METHOD.PC );

                    uidv.popAniPanel(BackupRestoreDisplayAct.class.getName());

                    Intent intent = new Intent( BackupRestoreDisplayAct.this , ScanAct.class );
                    startActivityForResult(intent,REQUESTCODE_SCAN);
                }
            });

            Button btnorigin = (Button)convertView.findViewById(R.id.btn_cancel);
            btnorigin.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    AppMain am = (AppMain) getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    UIDriver uidv = lcc.GetUIDv();

                    // Cancel only pops the panel; the work state chosen earlier stays in the
                    // shared driver.
                    uidv.popAniPanel(BackupRestoreDisplayAct.class.getName());
                }
            });

            return convertView;
        }

        /**
         * Cloud needs a signed-in account. When signed in, it sets CLOUD, pops the panel and
         * routes like local; otherwise it opens AccountSigninAct and leaves the method unchanged.
         */
        private void selectCloudSolution()
        {
            AppMain am = (AppMain) getApplication();
            LogicControlCenter lcc = am.getLCC();
            ShareDriver sharedv = lcc.GetShareDv();
            UserSharedPrefs usp = lcc.getUserSharedPerfs();
            UIDriver uidv = lcc.GetUIDv();

            if( usp.getSignin() )
            {
                sharedv.setBRMethod( Common.BAK_METHOD.CLOUD );

                uidv.popAniPanel(BackupRestoreDisplayAct.class.getName());

                if( sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP )
                {
                    if (sharedv.getBRNeedSelectMachine()) {
                        Intent itt = new Intent(BackupRestoreDisplayAct.this, SelectMachineAct.class);
                        startActivityForResult(itt, 0);
                    } else {
                        Intent itt = new Intent(BackupRestoreDisplayAct.this, ContentFilterAct.class);
                        startActivityForResult(itt, 0);
                    }
                } else {
                    if( sharedv.getBRNeedSelectMachine() )
                    {
                        Intent itt = new Intent(BackupRestoreDisplayAct.this, SelectMachineAct.class);
                        startActivityForResult(itt, 0);
                    }
                    else
                    {
                        Intent itt = new Intent(BackupRestoreDisplayAct.this, SelectSnapshotAct.class);
                        startActivityForResult(itt, 0);
                    }
                }
            }
            else
            {
                Intent itt = new Intent( BackupRestoreDisplayAct.this , AccountSigninAct.class );
                startActivityForResult(itt,0);
            }
        }
    }

    /**
     * Two-button panel shown during work: position 0 toggles pause and resume, and position 1 asks
     * to stop.
     */
    class PauseStopResumeGridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public Object getItem(int position)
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
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_main_button, parent, false);
            }

            UIWImagePBtn btn = (UIWImagePBtn)convertView.findViewById(R.id.button);
            // Position 0's text is overwritten just below from the work state; position 1 keeps
            // Stop.
            btn.setText(getResources().getString(WORKING_ITEM_LIST[position]));

            if (position == 0) {
                AppMain am = (AppMain)getApplication();
                LogicControlCenter lcc = am.getLCC();
                lcc.GetBackupDv();
                ShareDriver sharedv = lcc.GetShareDv();

                // The label comes from the shared driver's work state each time the view is built,
                // so notifyDataSetChanged in onResume brings it up to date.
                if( sharedv.getWorkState() == Common.WORK_STATE.SUSPEND ) {
                    btn.setText(R.string.item_backuprestore_resume);
                    btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_resume), UIPBkgImage.ImageMode.MAIN_ITEM);
                } else {
                    btn.setText(R.string.item_backuprestore_pause);
                    btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_pause), UIPBkgImage.ImageMode.MAIN_ITEM);
                }

                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppMain am = (AppMain) getApplication();
                        LogicControlCenter lcc = am.getLCC();
                        BackupDriver backupdv = lcc.GetBackupDv();
                        ShareDriver sharedv = lcc.GetShareDv();
                        UIDriver uidv = lcc.GetUIDv();

                        // Three gates, each answering busy: the operation call must be running,
                        // the work state must be backup, restore or device copy, and the core must
                        // return a state.
                        if( !m_bPauseStopAble )
                        {
                            uidv.popSysNotify(BackupRestoreDisplayAct.this, getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));
                            return ;
                        }

                        if(    m_WorkingState != Common.CORE_LOGIC_WORK_STATE.BACKUP
                            && m_WorkingState != Common.CORE_LOGIC_WORK_STATE.RESTORE
                            && m_WorkingState != Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY
                        ) {
                            uidv.popSysNotify(BackupRestoreDisplayAct.this, getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));
                            return ;
                        }

                        CLMWork.Core2ExGetState state = backupdv.getWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine());
                        if( state == null )
                        {
                            uidv.popSysNotify(BackupRestoreDisplayAct.this, getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));
                            return ;
                        }

                        // WORK becomes SUSPEND and the button turns into Resume; SUSPEND becomes
                        // WORK and it turns back into Pause; any other core state gets the busy
                        // notice.
                        if (state.eState == Common.WORK_STATE.WORK) {
                            if (Debug.bEnableDebug)
                                Lg.e("BackupRestoreAct@PauseStopResumeGridViewAdapter::getView() Set state to SUSPEND");
                            backupdv.setWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.SUSPEND);

                            UIWImagePBtn btntemp = (UIWImagePBtn) v;
                            btntemp.setText(R.string.item_backuprestore_resume);
                            btntemp.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_resume));

                            String strResume = getResources().getString(R.string.item_backuprestore_resume);
                            // Logs when the label did not take the resume text.
                            if( strResume.compareTo( btntemp.getText().toString() ) != 0 )
                            {
                                Lg.e("BackupRestoreAct@PauseStopResumeGridViewAdapter::getView() Set text fail!");
                            }
                        } else if (state.eState == Common.WORK_STATE.SUSPEND) {
                            if (Debug.bEnableDebug)
                                Lg.e("BackupRestoreAct@PauseStopResumeGridViewAdapter::getView() Set state to WORK");
                            backupdv.setWorkState( Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.WORK);

                            UIWImagePBtn btntemp = (UIWImagePBtn) v;
                            btntemp.setText(R.string.item_backuprestore_pause);
                            btntemp.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_pause));
                        } else {
                            uidv.popSysNotify(BackupRestoreDisplayAct.this, getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));
                        }
                    }
                });


            } else if( position == 1 ) {
                // Stop icon from WORKING_ITEMIMAGE_LIST; the click first asks for confirmation.
                btn.setBitmap( BitmapFactoryEx.decodeResource(getResources(), WORKING_ITEMIMAGE_LIST[position]), UIPBkgImage.ImageMode.MAIN_ITEM );
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int nTipsStringID;
                        // Picks the confirmation text from m_WorkingState, with service sync using
                        // the backup text; an idle or other state gets the busy notice and no
                        // dialog.
                        switch( m_WorkingState )
                        {
                            case BACKUP:
                            case SYNC_WITH_BACKUP_SERVICE:
                                nTipsStringID = R.string.dlg_text_content_stopbackup;
                                break;
                            case RESTORE:
                                nTipsStringID = R.string.dlg_text_content_stoprestore;
                                break;
                            case DEVICE_COPY:
                                nTipsStringID = R.string.dlg_text_content_stopcopydevice;
                                break;
                            default:
                                AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(BackupRestoreDisplayAct.this, getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));
                                return ;
                        }

                        Util.ShowOKCancelDialog(BackupRestoreDisplayAct.this, nTipsStringID, new Util.OKCancelDialogOnClickListener() {
                            @Override
                            public void OnOKClick(DialogEx dlg, View view) {
                                LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                                BackupDriver backupdv = lcc.GetBackupDv();
                                ShareDriver sharedv = lcc.GetShareDv();
                                DataOperationLogic dpl = lcc.GetDataOperationLogic();


                                // For a live foreground worker, its stop flag, the data operation
                                // interrupt and the core's INTERRUPT state are all set while
                                // holding that worker's semaphore, so its flag removal in cleanup
                                // cannot run between them.
                                if (m_brthd != null && m_brthd.isAlive()) {
                                    try {
                                        m_brthd.m_semaphore.acquire();
                                    } catch (InterruptedException e) {
                                    }

                                    m_brthd.m_bStop = true;
                                    dpl.interrupt();
                                    backupdv.setWorkState( Common.BAK_EXTERD.UI_THREAD_3, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);

                                    m_brthd.m_semaphore.release();
                                }

                                // The background worker is handled the same way, checked
                                // independently of the foreground one.
                                if (m_bgbakthd != null && m_bgbakthd.isAlive()) {
                                    try {
                                        m_bgbakthd.m_semaphore.acquire();
                                    } catch (InterruptedException e) {
                                    }

                                    m_bgbakthd.m_bStop = true;
                                    // The background path also interrupts the service, while it is
                                    // still connected.
                                    if( m_BackupService != null )
                                        m_BackupService.Interrupt();
                                    dpl.interrupt();
                                    backupdv.setWorkState( Common.BAK_EXTERD.UI_THREAD_3, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);

                                    m_bgbakthd.m_semaphore.release();
                                }
                            }

                            @Override
                            public void OnCancelClick(DialogEx dlg, View view) {

                            }
                        });
                    }
                });
            }

            // Tagged like the menu rows, with the position.
            Tag tag = new Tag(position);
            convertView.setTag(tag);

            return convertView;
        }

    }

    /**
     * Holds the grid position that a row's click handler reads back.
     */
    private class Tag {
        public Tag( int nIndex ) { this.nIndex = nIndex; }

        public int nIndex;
    }
}
