/*
 * Main screen activity. It shows a one-column menu of five feature rows, a memory gauge refreshed
 * every second, and buttons for settings and exit. onCreate logs an open event, schedules a
 * repeating alarm to AutomaticCleanerReceiver, builds the views, starts the memory poller and may
 * run the gesture-password check. onDestroy stops the poller loop and cancels the alarm. A menu
 * click finds its row index through the row's tag and starts the matching activity, in some cases
 * only after background work (binding BackupService, checking the user key, waiting for a scan to
 * stop) whose follow-up returns through m_h.
 */
package com.lorsalix.backuphelper.Act;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.lorsalix.backuphelper.Act.FunctionAct.AppMgrAct.AppMgrMainAct;
import com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct.BackupMainAct;
import com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct.BackupRestoreAct;
import com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct.BackupRestoreDisplayAct;
import com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct.AutomaticCleanerReceiver;
import com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct.CleanerContinuousFinishedAct;
import com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct.CleanerMainAct;
import com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct.DeepCleanerAct;
import com.lorsalix.backuphelper.Act.FunctionAct.RamAcceleratorAct.RamAcceleratorMainAct;
import com.lorsalix.backuphelper.Act.FunctionAct.SearchPhoneAct.SearchPhoneSummaryAct;
import com.lorsalix.backuphelper.Act.FunctionAct.TrafficMgrAct.TrafficMonitorAct;
import com.lorsalix.backuphelper.Act.SettingAct.SettingAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AppUtils.ProcessManagerEx;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Driver.CleanDriver.CleanDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.UserKeyCheck;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.Service.BackupService;
import com.lorsalix.backuphelper.Service.CleanProcessService;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWCircleImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIHeaderScrollLayout;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.UIDashedProgressView;

public class MainAct extends ActivityEx {

    /**
     * 60 * 60 * 1000 = 3,600,000 ms. In non-debug builds it is both the first alarm delay and the
     * repeat interval.
     */
    private static final long HOURTIME = (long)(60 * 60 * 1000);
    /**
     * Used only in debug builds, where ten times this value is both the first delay and the
     * interval of the cleaning alarm.
     */
    private static final long MINUTE = (long)(60 * 60 * 1000);
    //原生带文字
    static int[] ITEM_LIST =        new int[] { R.string.item_main_backuprestore,  R.string.item_main_cleanup,         R.string.item_main_ramaccelerate,   R.string.item_main_appmgr,         R.string.item_main_searchphone };

    /**
     * Parallel to ITEM_LIST: getView reads both arrays with the same position, so both must keep
     * the same order and ITEM_IMAGE_LIST must be at least as long as ITEM_LIST.
     */
    static int[] ITEM_IMAGE_LIST =  new int[] { R.mipmap.ic_func_backuprestore,    R.mipmap.ic_func_cleanup,           R.mipmap.ic_func_accelerate,       R.mipmap.ic_func_appmgr,           R.mipmap.ic_func_searchphone };

    /**
     * Null until onCreate assigns it, which is why the handler checks it before use.
     */
    private UIDashedProgressView mMemProgressView = null;

    /**
     * Loop flag for mMemUpdateThread. onDestroy clears it, and the thread then ends after its
     * current one-second sleep.
     */
    private boolean mRunMemUpdate = true;
    /**
     * Background poller that reads the memory-used percentage once per second and passes it to
     * mMemUpdateHandler, so the view is never touched from this thread.
     */
    private ThreadEx mMemUpdateThread = new ThreadEx("UpdateMemory") {

        @Override
        public void run() {
            super.run();

            while (mRunMemUpdate) {
                ProcessManagerEx pm = ProcessManagerEx.getInstance();
                int p = pm.getMemoryUsedPercentage();
                // The percentage travels as msg.what, with no payload object.
                mMemUpdateHandler.sendEmptyMessage(p);
                ThreadEx.Sleep(1000);
            }
        }
    };

    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so it is bound to the main looper and setProgress runs there.
     */
    Handler mMemUpdateHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if(mMemProgressView != null) {
                mMemProgressView.setProgress(msg.what);
            }
        };
    };
    
    /**
     * True while a bind to BackupService is pending, so repeated taps on the backup row start no
     * extra binds. It is cleared on connect or disconnect.
     */
    boolean bIsCheckService = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.title_activity_backuprestore));
        setContentView(R.layout.act_main);

        AppMain am = AppMain.GetApplication();
        LogicControlCenter lcc = am.getLCC();
    	StatDriver statDriver = lcc.GetStatDriver();
    	statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software", 1));

        // 每小时自动清理任务
        initializeAutoCleaner();

        setMainAct(true);

        GridView gv = (GridView) this.findViewById(R.id.content_abs_view);

        // With one column the grid behaves as a vertical list of the ITEM_LIST rows.
        gv.setNumColumns(1);

        gv.setAdapter(new GridViewAdapter());

        UIWCircleImagePBtn btn = (UIWCircleImagePBtn) this.findViewById(R.id.setting);
        btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_setting), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        btn.setBitmapColor(0x80FFFFFF);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            	AppMain am = AppMain.GetApplication();
                LogicControlCenter lcc = am.getLCC();
            	StatDriver statDriver = lcc.GetStatDriver();
            	statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\set_up", 1));

                Intent itt = new Intent(MainAct.this, SettingAct.class);
                // Request code 0 is used for every activity launched from this screen.
                startActivityForResult(itt, 0);
            }
        });

        UIWCircleImagePBtn btn1 = (UIWCircleImagePBtn) this.findViewById(R.id.back);
        btn1.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_back), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        btn1.setBitmapColor(0x80FFFFFF);
        btn1.setBorderColor(0xFFFFFF);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainAct.this.tryToExit()) {
                    finish();
                }
            }
        });

        UIHeaderScrollLayout headerScrollLayout = (UIHeaderScrollLayout) this.findViewById(R.id.header_scroll_layout);
        headerScrollLayout.setBIsInterceptAble(false);

        mMemProgressView = (UIDashedProgressView) this.findViewById(R.id.dashed_prog_view);
        mMemProgressView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each tap on the gauge sends a new start request to CleanProcessService.
                startService(new Intent(MainAct.this, CleanProcessService.class));
            }
        });

        mMemUpdateThread.start();

        // 执行手势密码检查
        if(this.getIntent().getBooleanExtra("checkGespwd", true)) {
            checkGesturePassword();
        }

        // The threshold is 50 * 1024 * 1024 = 52,428,800, compared directly with the value
        // GetSdFreeSpace returns.
        if(Helper.GetSdFreeSpace() < 50 * 1024 * 1024L) {
        	lcc.GetUIDv().popSysNotify(this,getResources().getString(R.string.sysnotify_cmn_low_sdcard_space));
        }
        
        
    }

    /** 初始化定时清理程序 */
    private void initializeAutoCleaner() {
		
		// The same component and action are built in stopAutoCleaner. PendingIntent matching
		// ignores flags and extras, so the cancel there finds this alarm.
		Intent intent = new Intent(this, AutomaticCleanerReceiver.class);
		intent.setAction("com.lorsalix.backuphelper.automaticCleaner");
		PendingIntent sender = PendingIntent.getBroadcast(this,
				0, intent, 0);
		
		AlarmManager am;
		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Debug builds use 10 * MINUTE for both the first trigger and the repeat interval; other
		// builds use HOURTIME.
		if(Debug.bEnableDebug)
		{
			am.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + 10 * MINUTE, 10 * MINUTE,
					sender);
		}
		else
		{
			am.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + HOURTIME, HOURTIME,
					sender);
		}	
    }

    /** 停止定时清理 */
    private void stopAutoCleaner() {
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, AutomaticCleanerReceiver.class);
        intent.setAction("com.lorsalix.backuphelper.automaticCleaner");
        // With a matching intent already registered, this returns that PendingIntent, so am.cancel
        // removes the alarm set in initializeAutoCleaner.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }

    @Override
    public void onBackPressed() {
        // The device's Back leaves the app as the back button does.
        if(tryToExit()) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the activity becomes visible, including after returning from a launched
        // feature screen.
        mMemProgressView.updateMemoryInfoAnimation(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The poller thread exits its loop on the next check.
        mRunMemUpdate = false;

        // The repeating cleaning alarm lives only as long as this activity: it is scheduled in
        // onCreate and cancelled here.
        stopAutoCleaner();

    }

    /**
     * One row per ITEM_LIST entry. getItem and getItemId both return the position itself.
     */
    class GridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ITEM_LIST.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as is; a row is inflated only when the list supplies none.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_main_button_list, parent, false);
            }

            UIWImagePBtn btn = (UIWImagePBtn) convertView.findViewById(R.id.button);

            btn.setLayAtLeft(true);
            btn.setText(getResources().getString(ITEM_LIST[position]));
            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), ITEM_IMAGE_LIST[position]), UIPBkgImage.ImageMode.MAIN_ITEM);
            // A new listener is set on each bind. It reads the row index from the tag at click
            // time, so a recycled row acts on its latest position.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    View vparent =  (View)v.getParent();
                    // This relies on the button's direct parent being the row view that carries
                    // the Tag set below.
                    Tag tag = (Tag)vparent.getTag();

                    AppMain am = (AppMain)MainAct.this.getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    UIDriver uidv = lcc.GetUIDv();
                	StatDriver statDriver = lcc.GetStatDriver();
                	ShareDriver sd = lcc.GetShareDv();
                	
                    switch(ITEM_LIST[tag.nIndex]) {
                    case R.string.item_main_backuprestore:

                    	statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore", 1));
                    	// When the flag is set, the activity binds to BackupService and lets its
                    	// current state choose the screen.
                    	if(sd.getBRNeedReduceLevel())
                    	{
	                    	if(!bIsCheckService)
	                    	{
		                    	bIsCheckService = true;
		                    	
		                    	class InternalServiceConnection implements ServiceConnection
		                    	{
		            				@Override
		            				public void onServiceConnected(ComponentName name,
		            						IBinder service) {
		            					BackupService backupService= ((BackupService.BackupServiceBinder)service).getService();
		            					// The BACKUP and INVALID states open the backup start
		            					// screen. Any other state opens the display screen for the
		            					// running job.
		            					if(backupService.GetState()==BackupService.BACKUP_SERVICE_STATE.BACKUP || backupService.GetState()==BackupService.BACKUP_SERVICE_STATE.INVALID)
		            					{
		            			            Intent itt = new Intent(MainAct.this, BackupMainAct.class);
		            			            startActivityForResult(itt, 0);			            					            						
		            					}
		            					else
		            					{
		            					  Intent intentBackup = new Intent(MainAct.this, BackupRestoreDisplayAct.class);
		            					  startActivityForResult(intentBackup,0);
		            					  Lg.e("MainAct::onServiceConnected");
		            					}
		            					// The connection is held only long enough to read the
		            					// state. Unbinding and then clearing the flag allows a
		            					// later tap to bind again.
		            					MainAct.this.unbindService(this);
		            					bIsCheckService = false;
		            					Lg.e("MainAct::onServiceConnected bIsCheckService end" +bIsCheckService);
		            				}
		            				@Override
		            				public void onServiceDisconnected(ComponentName name) {
		            					bIsCheckService = false;
		            				}
		                    		
		                    	};
		                    	
		                    	InternalServiceConnection serviceConnection = new InternalServiceConnection();
		                    	Intent intentBackupService = new Intent(MainAct.this, BackupService.class);
		              
		                    	bindService(intentBackupService, serviceConnection, BIND_AUTO_CREATE);

	                    	}
                    	}
                    	else
                    	{    
			                UserSharedPrefs usp = lcc.getUserSharedPerfs();
			                // A user who is signed in but whose key is unchecked gets a working
			                // dialog and a key check on a worker thread. Otherwise
			                // BackupRestoreAct opens at once.
			                if(    usp.getSignin()
			                    && !usp.hasUserKeyChecked()) {

			                    MainAct.this.showWorkingDlg(getResources().getString(R.string.workingdlg_main_bakres_checking));
			                    new ThreadEx("CheckUserKey") {
			                        public void run() {

			                            UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
			                            // Runs on the worker thread. The outcome is read back from
			                            // the shared preferences rather than from a return value.
			                            UserKeyCheck.check();

			                            if(usp.hasUserKeyChecked()) {

			                                class NotifyImpl extends ActCmn.Notify {
			                                    @Override
			                                    public void onNotify() {
			                                        MainAct.this.hideWorkingDlg();

			                                        Intent itt = new Intent(MainAct.this, BackupRestoreAct.class);
			                                        startActivityForResult(itt, 0);
			                                    }
			                                }
			                                // Hiding the dialog and starting the activity are
			                                // handed to m_h instead of being done on this worker
			                                // thread.
			                                sendNotify(new NotifyImpl());
			                            }
			                            else {

			                            	class NotifyImpl extends ActCmn.Notify {
			                                    @Override
			                                    public void onNotify() {
			                                        MainAct.this.hideWorkingDlg();

			                                        AppMain am = AppMain.GetApplication();
			                                        LogicControlCenter lcc = am.getLCC();
			                                        UIDriver uidv = lcc.GetUIDv();
			                                        uidv.popSysNotify(MainAct.this, getResources().getString(R.string.sysnotify_main_bakres_exception));

			                                    }
			                                }
			                                sendNotify(new NotifyImpl());
			                            }
			                        }
			                    }.start();
			                }
			                else {

			                    Intent itt = new Intent(MainAct.this, BackupRestoreAct.class);
			                    startActivityForResult(itt, 0);
			                }
                    	}
                        break;

                    case R.string.item_main_cleanup:

                        // 一分钟内只能使用一次深度清理
                        CleanDriver driver =  ((AppMain)MainAct.this.getApplicationContext()).getLCC().getCleanDriver();
                        final UserSharedPrefs p = am.getLCC().getUserSharedPerfs();
                        Intent intent = new Intent();
                        // If the last full cleanup is recorded and diffTime returns, say, 30,000
                        // (under 60,000), the finished screen opens instead. The break leaves the
                        // outer switch, so no statistics are recorded and no other cleaner starts.
                        String strCleanupTime = p.getCompleteCleanupTime();
                        if(strCleanupTime != null) {
                            if(Util.diffTime(Util.getCurrentTime(), strCleanupTime) < 60 * 1000L) {
                                intent.setClass(MainAct.this, CleanerContinuousFinishedAct.class);
                                startActivityForResult(intent, 0);

                                break;
                            }
                        }

                        // DEEP only picks DeepCleanerAct here, and the shared code below then
                        // records the event and starts it.
                        switch(driver.GetCurrentCleanType()) {
                        case DEEP: {
                            intent.setClass(MainAct.this, DeepCleanerAct.class);
                        }break;

                        case AUTO: {

                            {

                                // Asks the running auto scan to stop, then waits off the UI thread
                                // for IsCollecting to clear before CleanerMainAct opens.
                                driver.InterruptWorking();
                                class WaitStopScanThreadEx extends ThreadEx
                                {
                                    CleanDriver driver;

                                    public WaitStopScanThreadEx(
                                            String strThreadName,
                                            CleanDriver driver) {
                                        super(strThreadName);
                                        this.driver = driver;
                                    }

                                    @Override
                                    public void run() {
                                        super.run();
                                        // Polls every 10 ms until the driver stops collecting,
                                        // with no time limit.
                                        while(driver.IsCollecting()){
                                            Sleep(10);
                                        }

                                        class NotifyImpl extends ActCmn.Notify {
                                            @Override
                                            public void onNotify() {
                                                // The event is recorded here because the return
                                                // below skips the shared recording after the switch.
                                                AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\garbage_clean_up", 1));
                                                Intent itt = new Intent(MainAct.this, CleanerMainAct.class);
                                                startActivityForResult(itt, 0);
                                            }
                                        }
                                        sendNotify(new NotifyImpl());
                                    }
                                }

                                // This return leaves onClick, so the shared intent below is never
                                // started for AUTO.
                                WaitStopScanThreadEx mThreadWaitStop = new WaitStopScanThreadEx("WaitStopScanThreadEx",driver);
                                mThreadWaitStop.start();
                                // The waiting thread opens CleanerMainAct through m_h once
                                // collecting stops, checked every 10 ms.
                                return;
                            }

                        }

                        // AUTO opens CleanerMainAct from its waiting thread once the scan has
                        // stopped.
                        default: {
                            intent.setClass(MainAct.this, CleanerMainAct.class);
                        } break;
                        }

                        // 仅在未处于收集状态时记录统计
                        if(!driver.IsCollecting())
                        {
                        	statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\garbage_clean_up", 1));
                        }

                        // The shared intent's target class was set by the DEEP or default branch
                        // above.
                        startActivityForResult(intent, 0);
                        break;

                    case R.string.item_main_ramaccelerate:

                        Intent itt = new Intent(MainAct.this, RamAcceleratorMainAct.class);
                        startActivityForResult(itt, 0);
                        break;

                    case R.string.item_main_appmgr:

                        statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\software_management", 1));

                        Intent appmgr = new Intent(MainAct.this, AppMgrMainAct.class);
                        startActivityForResult(appmgr, 0);
                        break;

                    case R.string.item_main_gprsmanage:

                        Intent itt1 = new Intent(MainAct.this, TrafficMonitorAct.class);
                        startActivityForResult(itt1, 0);
                        break;
                        
                    case R.string.item_main_searchphone:

                        statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\phonetrackmain", 1));
                    	Intent itt2 = new Intent(MainAct.this, SearchPhoneSummaryAct.class);
                        startActivityForResult(itt2, 0);
                        break;

                    case R.string.item_main_dialdefend:
                        uidv.popSysNotify(MainAct.this, getResources().getString(R.string.sysnotify_thisfunctionnotreleased));
                        break;

                    case R.string.item_main_batterymanage:
                        uidv.popSysNotify(MainAct.this, getResources().getString(R.string.sysnotify_thisfunctionnotreleased));
                        break;

                    default:break;
                    }
                }
            });

            // The Tag carries the position that the click listener reads back through the button's
            // parent.
            Tag tag = new Tag(position);
            convertView.setTag(tag);

            return convertView;
        }
    }

    /**
     * Row holder set as each row view's tag. Its only field is the index into ITEM_LIST.
     */
    private class Tag {

        public int nIndex = 0;

        public Tag(int nIndex) {
            this.nIndex = nIndex;
        }
    }

    /**
     * Target for every sendNotify call, created with the activity.
     */
    private ActCmn.CmnHandler m_h = new ActCmn.CmnHandler();
    /**
     * Wraps a Notify as msg.obj and sends it to m_h. Worker threads in this class use it so their
     * follow-up UI work does not run on the worker thread.
     */
    private void sendNotify(ActCmn.Notify n) {

        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }
}
