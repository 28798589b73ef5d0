/*
 * Runs the device-to-device copy screen. A two-item grid lets the user pick sender or receiver.
 * The sender path goes through ContentFilterAct, and the receiver path calls
 * dispatchActivityResult directly. That method resets the flight-instrument widgets, starts
 * UIDeviceCopyThread and pushes a control panel of pause/stop buttons over the grid. The copy
 * thread starts a storage-polling thread, then calls the BackupDriver server or client start with
 * callbacks that mostly wrap UI updates in Notify objects sent through m_h; when the start call
 * returns it stops the poller, posts a cleanup and quits its looper. m_WorkingState, m_fcb and the
 * four m_fpcb holders are shared between those threads and the UI.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.lorsalix.backuphelper.Act.ActCmn.CmnHandler;
import com.lorsalix.backuphelper.Act.ActCmn.Notify;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam.PROGRESS_TIPS;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Common.CORE_LOGIC_WORK_STATE;
import com.lorsalix.backuphelper.Common.Message.CLMDeviceCopy;
import com.lorsalix.backuphelper.Common.Message.CLMWork;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Extern.Utils.Util.OKCancelDialogOnClickListener;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgFlightInstrument;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgFlightInstrument.CallBack;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgFlightInstrument.ProgressCallBack;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgFlightInstrument.ProgressInfo;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgScanner;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWCircleImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.WatchView.UIWWatchViewDataProcessing;

import java.util.concurrent.atomic.AtomicInteger;

public class DeviceCopyAct extends ActivityEx {

    /**
     * Parallel arrays: index 0 is the sender choice and index 1 the receiver choice.
     * GridViewAdapter takes its count from ITEM_LIST and reads both arrays at the same index, so
     * they must keep equal length and matching order. The click handler switches on the string id
     * itself, so these ids also act as the action keys.
     */
    static int[] ITEM_LIST = { R.string.item_devicecopy_sender , R.string.item_devicecopy_receiver };
    static int[] ITEM_IMAGE_LIST = { R.mipmap.ic_devicecopy_sender , R.mipmap.ic_devicecopy_receiver };
    /**
     * Parallel arrays for the working panel: index 0 is pause and index 1 is stop. The client
     * panel shows both entries. The server panel shows only index 1, through its position+1
     * lookup.
     */
    static int[] WORKING_ITEM_LIST = { R.string.item_backuprestore_pause , R.string.item_backuprestore_stop };
    static int[] WORKING_ITEMIMAGE_LIST = { R.mipmap.ic_btn_pause , R.mipmap.ic_btn_stop };

    /**
     * Created in dispatchActivityResult and joined there before a new run replaces it. It is also
     * set back to null by the cleanup notify posted at the end of its own runnable.
     */
    private UIDeviceCopyThread m_copydevicethd;
    /**
     * Created and torn down inside the copy runnable, so it exists only while the driver's start
     * call is in progress.
     */
    private UIStorageStatusThread m_storagestatusthd;

    /**
     * Holds the percentage string that the flight instrument shows as its main text; it is cleared
     * at the start of each run.
     */
    private FlightCallBack m_fcb = new FlightCallBack();
    /**
     * One text holder per progress slot of the flight instrument, bound by index in onCreate. In a
     * run, slot 0 carries the client transfer speed and slot 3 the storage capacity; slots 1 and 2
     * are disabled at each start.
     */
    private FlightProgressCallBack[] m_fpcb = {
            new FlightProgressCallBack(),
            new FlightProgressCallBack(),
            new FlightProgressCallBack(),
            new FlightProgressCallBack()
    };

    /**
     * INVALID means idle. The copy runnable sets it from ShareDriver when it begins and back to
     * INVALID when it ends. The back button, the back key and the pause button all read it to
     * decide whether to act.
     */
    private CORE_LOGIC_WORK_STATE m_WorkingState = CORE_LOGIC_WORK_STATE.INVALID;

    /**
     * Target of sendNotify. Worker threads hand Notify objects to it instead of touching views
     * themselves; how it runs them is up to CmnHandler.
     */
    private CmnHandler m_h = new CmnHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bak_devicecopy);

        GridView gv = (GridView)findViewById(R.id.gridview);
        // Two columns, so the sender and receiver choices sit side by side.
        gv.setNumColumns(2);

        gv.setAdapter(new GridViewAdapter());


        UIWCircleImagePBtn btn = (UIWCircleImagePBtn)findViewById(R.id.setting);
        btn.setBitmap(
                BitmapFactoryEx.decodeResource(getResources(),R.mipmap.ic_setting),
                UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        // ARGB colour: white with alpha 0x80, roughly half opacity.
        btn.setBitmapColor(0x80FFFFFF);

        UIWCircleImagePBtn btn1 = (UIWCircleImagePBtn)findViewById(R.id.back);
        btn1.setBitmap(
                BitmapFactoryEx.decodeResource(getResources(),R.mipmap.ic_btn_back),
                UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        btn1.setBitmapColor(0x80FFFFFF);
        btn1.setBorderColor(0xFFFFFF);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any non-INVALID state swallows the click, so the screen cannot be left mid-run.
                // Only DEVICE_COPY also shows a notice; other active states are ignored silently.
                if(m_WorkingState!=CORE_LOGIC_WORK_STATE.INVALID)
                {
                    AppMain am = (AppMain)getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    UIDriver uidv = lcc.GetUIDv();

                    if(m_WorkingState==CORE_LOGIC_WORK_STATE.DEVICE_COPY)
                    {
                        uidv.popSysNotify(
                                DeviceCopyAct.this,
                                getResources().getString(R.string.sysnotify_cannotdoit_because_devicecopying));
                    }

                    return;
                }

                // ActivityEx.tryToExit decides whether leaving is allowed; the activity finishes
                // only when it returns true.
                if(tryToExit()==true)finish();
            }
        });

        UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing)findViewById(R.id.watchview);
        w.setTitle(getResources().getString(R.string.notify_devicecopy_waitforyourcommand));

        // Both presenters start hidden. The scanner is turned on when a run starts, and the
        // instrument only when a handshake ends.
        UIPBkgScanner pscanner = (UIPBkgScanner)w.getCtn().getPresentByName(UIPBkgScanner.class.getName(),0);
        pscanner.enableDraw(false);

        UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument)w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(),0);
        pflight.enableDraw(false);
        pflight.setCallBack(m_fcb);
        // Binds each holder to the progress slot of the same index, so the instrument's progress
        // list needs at least m_fpcb.length (four) entries.
        for(int x=0;x<m_fpcb.length;x++)
        {
            pflight.getProgressInfoList()[x].cb = m_fpcb[x];
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Only the result code is examined, so any returning activity, whatever the request code,
        // can start a copy if it answers with the start code.
        dispatchActivityResult(requestCode,resultCode,data);

        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // While a device copy runs, the back key is consumed (returns true) and a notice is shown.
        // In every other state it falls through to the default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
            AppMain am = (AppMain)getApplication();
            LogicControlCenter lcc = am.getLCC();
            UIDriver uidv = lcc.GetUIDv();

            if(m_WorkingState==CORE_LOGIC_WORK_STATE.DEVICE_COPY)
            {
                uidv.popSysNotify(
                        this,
                        getResources().getString(R.string.sysnotify_cannotdoit_because_devicecopying));

                return true;
            }

        }

        return super.onKeyUp(keyCode,event);
    }

    /**
     * Entry point for starting a run. It is reached from onActivityResult and, with the same
     * result code, directly from the receiver button. Result codes other than the single handled
     * case do nothing.
     */
    private void dispatchActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (resultCode)
        {
            // 开始设备复制
            case 269549571:
            {

                // Waits for any previous copy thread to end before a new one is made, so two
                // runnables never drive the widgets at once. The Join returns once that thread's
                // looper has quit.
                if(m_copydevicethd!=null)
                {
                    m_copydevicethd.Join();
                    m_copydevicethd = null;
                }

                // 准备重新开一个线程

                AppMain am = (AppMain)getApplication();
                LogicControlCenter lcc = am.getLCC();
                UIDriver uidv = lcc.GetUIDv();
                ShareDriver sharedv = lcc.GetShareDv();

                UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing)findViewById(R.id.watchview);

                UIPBkgScanner pscanner = (UIPBkgScanner)w.getCtn().getPresentByName(UIPBkgScanner.class.getName(),0);
                // The scanner animation is shown while waiting for the peer; the instrument
                // replaces it in the handshake callback.
                pscanner.enableDraw(true);

                UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument)w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(),0);
                // Clears the previous run's strings and progress values so stale speed, capacity
                // or percentage text is not drawn when the instrument reappears.
                m_fcb.reset();
                for(int x=0;x<m_fpcb.length;x++)
                {
                    pflight.getProgressInfoList()[x].reset();
                    m_fpcb[x].reset();
                }
                // Only slots 0 and 3 are fed during a run, so the two middle gauges are switched
                // off.
                pflight.getProgressInfoList()[1].bEnable = false;
                pflight.getProgressInfoList()[2].bEnable = false;
                // Kept hidden until OnDeviceCopy…ShakeHandEnd enables it from a posted notify.
                pflight.enableDraw(false);

                // The thread is started before the panel is pushed; the panel's buttons read
                // m_WorkingState, which the runnable sets as its first step.
                m_copydevicethd = new UIDeviceCopyThread("UIDeviceCopyThread");
                m_copydevicethd.start();


                // The server gets a single-button panel and the client a two-button one. The last
                // argument matches each adapter's item count (1 and 2).
                if(sharedv.getBRDeviceCopyModeServer()==true)
                {
                    uidv.pushAniPanel(
                            DeviceCopyAct.class.getName(),
                            new ServerPauseStopResumeGridViewAdapter(),
                            (GridView)findViewById(R.id.gridview),
                            1);
                }
                else
                {
                    uidv.pushAniPanel(
                            DeviceCopyAct.class.getName(),
                            new ClientPauseStopResumeGridViewAdapter(),
                            (GridView)findViewById(R.id.gridview),
                            2);
                }
            }
            break;
        }
    }

    /**
     * Message.obtain takes a message from Android's shared pool. The Notify rides in msg.obj, so
     * m_h can recover it when it handles the message.
     */
    private void sendNotify(Notify n)
    {
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }

    /**
     * Carries an item's index into the array the adapter reads from; it is stored on the inflated
     * row view. The server panel stores position+1 so the index points at the stop entry.
     */
    private class Tag
    {
        public int nIndex;
        public Tag(int nIndex){this.nIndex=nIndex;}
    }

    /**
     * Supplies the instrument's central text. The getter and setter are synchronized so a value
     * set in one thread is read whole by another.
     */
    private class FlightCallBack extends CallBack
    {
        private String m_strMainText = "";

        public synchronized String getMainText() {
            return m_strMainText;
        }

        public synchronized void setMainText(String strText)
        {
            m_strMainText = strText;
        }

        /**
         * Called at the start of each run from dispatchActivityResult, before the new thread
         * exists.
         */
        public void reset()
        {
            m_strMainText = "";
        }
    }

    /**
     * Each instance serves one fixed slot, so the ProgressInfo argument is ignored and the stored
     * strings are returned as they are. The setters are called from notifies and, for speed,
     * straight from a driver callback.
     */
    private class FlightProgressCallBack extends ProgressCallBack
    {
        private String strTitle="";
        private String strProgressText="";
        private String strProgressMaxText="";
        private String strUnitTest="";

        @Override
        public synchronized String getTitle(ProgressInfo pi)
        {
            return strTitle;
        }

        @Override
        public synchronized String getProgressText(ProgressInfo pi)
        {
            return strProgressText;
        }

        @Override
        public synchronized String getProgressMaxText(ProgressInfo pi)
        {
            return strProgressMaxText;
        }

        @Override
        public synchronized String getUnitText(ProgressInfo pi)
        {
            return strUnitTest;
        }

        public synchronized void setTitle(String strText)
        {
            strTitle = strText;
        }

        public synchronized void setProgressText(String strText)
        {
            strProgressText = strText;
        }

        public synchronized void setProgressMaxText(String strText)
        {
            strProgressMaxText = strText;
        }

        public synchronized void setUnitText(String strText)
        {
            strUnitTest = strText;
        }

        public void reset()
        {
            strTitle = "";
            strProgressText = "";
            strProgressMaxText = "";
            strUnitTest = "";
        }
    }

    /**
     * Refreshes the storage gauge (slot 3) about once a second until told to stop or until a sleep
     * fails.
     */
    private class UIStorageStatusThread extends ThreadEx
    {
        private boolean m_bStop;

        public UIStorageStatusThread(String strThreadName) {
            super(strThreadName);
        }

        /**
         * Only sets the flag. The loop sees it between 100 ms sleeps or at its top, so a stop is
         * noticed within about one sleep interval.
         */
        public void setStopCmd()
        {
            m_bStop = true;
        }

        @Override
        public void run()
        {
            super.run();

            // Views are looked up once, before the loop. The gauge values themselves are written
            // inside the posted notify, not here.
            UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing)findViewById(R.id.watchview);
            final UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument)w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(),0);

            for(;;)
            {
                // 离开外面循环
                if(m_bStop==true)
                {
                    // The flag is cleared on the way out, leaving the object in its not-stopped
                    // state.
                    m_bStop = false;
                    return;
                }

                // 设置锁存空间使用情况

                class NotifyImpl extends Notify {

                    @Override
                    public void onNotify() {
                        long lFreeSize = Helper.GetSdFreeSpace();
                        long lAllSize = Helper.GetSDAllSize();
                        long lUsedSize = lAllSize - lFreeSize;

                        // Used fraction of total storage, computed in double. Example: 64 000 000
                        // 000 total and 16 000 000 000 free gives 48 000 000 000 used, so
                        // fProgress is 0.75 against a max of 1.0.
                        pflight.getProgressInfoList()[3].fProgress = (float)((double)lUsedSize/lAllSize);
                        pflight.getProgressInfoList()[3].fProgressMax = 1.0f;

                        m_fpcb[3].setProgressText(Util.getSizeDisplayString(lUsedSize));
                        m_fpcb[3].setProgressMaxText(Util.getSizeDisplayString(lAllSize));
                        m_fpcb[3].setTitle(getResources().getString(R.string.item_title_sdcardcapacity));
                    }
                }

                // 发送至UI线程渲染
                sendNotify(new NotifyImpl());

                // 等1S
                for(int x=0;x<10 && m_bStop==false;x++)
                {
                    // A false return from ThreadEx.Sleep is treated like a stop request; the outer
                    // loop then returns at its next check.
                    if(ThreadEx.Sleep(100)==false)
                    {
                        setStopCmd();
                    }
                }
            }
        }
    }

    /**
     * Runs the copy on its own Looper thread. The driver start call and anything later posted to
     * this looper execute here, away from the UI thread.
     */
    private class UIDeviceCopyThread extends ThreadEx {

        private Runnable m_r = new Runnable() {
            @Override
            public void run() {

                AppMain am = (AppMain)getApplication();
                LogicControlCenter lcc = am.getLCC();
                ShareDriver sharedv = lcc.GetShareDv();
                BackupDriver backupdv = lcc.GetBackupDv();
                // Set before anything else so the back handlers and pause button see the active
                // state as early as possible.
                m_WorkingState = sharedv.getBRWorkState();

                // 当前的控件信息是后面有用的
                // 所以我们要设置最终的
                // 控件信息
                final UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) findViewById(R.id.watchview);
                final UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument) w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(), 0);
                final UIPBkgScanner pscanner = (UIPBkgScanner) w.getCtn().getPresentByName(UIPBkgScanner.class.getName(), 0);


                // 开启存储空间查看线程
                m_storagestatusthd = new UIStorageStatusThread("UIStorageStatusThread");
                m_storagestatusthd.start();

                // Only DEVICE_COPY starts anything. For any other state control falls straight to
                // the teardown below: the poller stops, the panel is popped and the state returns
                // to INVALID.
                switch (sharedv.getBRWorkState())
                {
                case DEVICE_COPY:
                    {
                        if(sharedv.getBRDeviceCopyModeServer()==true)
                        {
                            // Describes what the sender offers: per-type selections from the
                            // content filter, the type mask from the filter, and no app data.
                            DeviceCopyServerDesc desc = new DeviceCopyServerDesc();
                            // The selection is fetched from ShareDriver under the SelectDetailInfo
                            // class name.
                            ContentFilterAct.SelectDetailInfo selectDetailInfo = (ContentFilterAct.SelectDetailInfo)sharedv.popShareData(ContentFilterAct.SelectDetailInfo.class.getName());

                            desc.FillInfo(
                                    selectDetailInfo.infoContact,
                                    selectDetailInfo.infoHistoryCall,
                                    selectDetailInfo.infoSMS,
                                    null,
                                    selectDetailInfo.infoMusic,
                                    selectDetailInfo.infoImage,
                                    selectDetailInfo.infoVideo,
                                    null,
                                    selectDetailInfo.infoApp);
                            // The filter's type mask travels alongside the per-type detail lists.
                            desc.nTypeMask = sharedv.getBRFilter();
                            desc.bIncludeAppData = false; // 不做包数据的传输

                            // Passes the device model string from android.os.Build.MODEL together
                            // with the descriptor and the server callbacks.
                            backupdv.deviceCopyServerStart(
                                    android.os.Build.MODEL,
                                    desc,
                                    new BackupDriver.DeviceCopyServerProgressCallBack()
                                    {

                                        @Override
                                        public void OnDeviceCopyServerEnd(CLMDeviceCopy.Core2ExServerEnd clm) {

                                        }

                                        @Override
                                        public void OnDeviceCopyServerShakeHandEnd(boolean bSuccess)
                                        {

                                            // The end of the handshake swaps the waiting scanner
                                            // for the progress instrument, on the UI thread.
                                            class NotifyImpl extends Notify {

                                                @Override
                                                public void onNotify() {
                                                    pflight.enableDraw(true);
                                                    pscanner.enableDraw(false);
                                                }
                                            }

                                            // 发送至UI线程渲染
                                            sendNotify(new NotifyImpl());
                                        }

                                        @Override
                                        public void onNotifyError(final int nASServiceErrorCode)
                                        {
                                            class NotifyImpl extends Notify {

                                                @Override
                                                public void onNotify() {

                                                    // -1 marks "no message". Each of the two handled
                                                    // error codes selects its own string resource for
                                                    // the title; any other code leaves the title as it
                                                    // was.
                                                    int nStringID = -1;

                                                    switch (nASServiceErrorCode)
                                                    {
                                                        case 4:                   // 验证失败
                                                            nStringID = R.string.notify_devicecopy_client_verify_fail;
                                                            break;

                                                        case 2:                   // 需要更新
                                                            nStringID = R.string.notify_devicecopy_client_need_update;
                                                            break;
                                                    }

                                                    if(nStringID!=-1)
                                                        w.setTitle(getResources().getString(nStringID));
                                                }
                                            }

                                            // 发送至UI线程渲染
                                            sendNotify(new NotifyImpl());
                                        }

                                        @Override
                                        public void onNotifyProgressInfo(final CLMDeviceCopy.Core2ExServerProgress clm) {
                                            class NotifyImpl extends Notify {

                                                @Override
                                                public void onNotify() {
                                                    // The step name becomes the title and the tips
                                                    // become the subtitle, each only when present.
                                                    // Example: lCurrentProgress 37 of lTotalProgress 200
                                                    // gives 0.185, which becomes 18.5 and is formatted
                                                    // by AlgoString.precision with zero decimals before
                                                    // "%" is appended.
                                                    if (clm.pp.eStep != PROGRESS_TIPS.INVALID)
                                                        w.setTitle(getResources().getString(clm.pp.eStep.GetResID()));

                                                    if (clm.pp.GetTipsForUI(getResources()) != null)
                                                        w.setSubTitle(clm.pp.GetTipsForUI(getResources()));

                                                    float fPersent;

                                                    // A zero total would divide by zero, so it shows as
                                                    // 0%.
                                                    if (clm.pp.lTotalProgress != 0) {
                                                        fPersent = (float) clm.pp.lCurrentProgress / (float) clm.pp.lTotalProgress;
                                                    } else {
                                                        fPersent = 0.0f;
                                                    }

                                                    String strProgress = AlgoString.precision(String.valueOf(fPersent * 100), 0);
                                                    m_fcb.setMainText(strProgress + "%");
                                                }
                                            }

                                            // 发送至UI线程渲染
                                            sendNotify(new NotifyImpl());
                                        }
                                    });
                        }
                        else
                        {

                            // The receiver takes no content descriptor; it passes the model string
                            // and the filter that the receiver button loaded from user prefs.
                            backupdv.deviceCopyClientStart(
                                    android.os.Build.MODEL,
                                    sharedv.getBRFilter(),
                                    new BackupDriver.DeviceCopyClientProgressCallBack()
                                    {

                                        @Override
                                        public void OnDeviceCopyClientEnd(CLMDeviceCopy.Core2ExClientEnd clm) {
                                            // 跳转OperationResultAct

                                            if(clm.result!=null)
                                            {
                                                Intent itt = new Intent(
                                                        DeviceCopyAct.this,
                                                        OperationResultAct.class);

                                                // The result object goes through ShareDriver under
                                                // the "OperationResult" key rather than inside the
                                                // Intent.
                                                AppMain.GetApplication().getLCC().GetShareDv().putShareData(
                                                        "OperationResult",
                                                        clm.result);
                                                startActivityForResult(itt,0);

                                            }
                                        }

                                        @Override
                                        public void OnDeviceCopyClientShakeHandEnd(boolean bSuccess)
                                        {

                                            class NotifyImpl extends Notify {

                                                @Override
                                                public void onNotify() {
                                                    pflight.enableDraw(true);
                                                    pscanner.enableDraw(false);
                                                }
                                            }

                                            // 发送至UI线程渲染
                                            sendNotify(new NotifyImpl());
                                        }

                                        @Override
                                        public void OnDeviceCopyClientNotifyTaskInfo(CLMDeviceCopy.Core2ExClientNotify clm)
                                        {
                                        }

                                        @Override
                                        public void onInstallApp(final AtomicInteger anDataSetResult) {

                                            // The user's choice is handed back through the shared
                                            // AtomicInteger: OK stores 3 and Cancel stores 4.
                                            // Until a button is pressed the value is left as the
                                            // driver set it.
                                            class NotifyImpl extends Notify {

                                                @Override
                                                public void onNotify()
                                                {
                                                    Util.ShowOKCancelDialog(
                                                            DeviceCopyAct.this,
                                                            R.string.dlg_text_content_apk_install_result,
                                                            new OKCancelDialogOnClickListener() {
                                                        @Override
                                                        public void OnOKClick(DialogEx dlg,View view) {
                                                            anDataSetResult.set(3);
                                                        }

                                                        @Override
                                                        public void OnCancelClick(DialogEx dlg,View view) {
                                                            anDataSetResult.set(4);
                                                        }
                                                    }
                                                    );
                                                }
                                            }

                                            // 发送至UI线程渲染
                                            sendNotify(new NotifyImpl());
                                        }

                                        @Override
                                        public void onRegisterSMSApp() {

                                            class NotifyImpl extends Notify {

                                                @Override
                                                public void onNotify() {
                                                    // Asks for this app to become the default SMS app
                                                    // (true here, false in onUnregisterSMSApp), run from
                                                    // the UI thread through a notify.
                                                    Util.setDefaultSMSApp(DeviceCopyAct.this, true);
                                                }
                                            }

                                            // 发送至UI线程渲染
                                            sendNotify(new NotifyImpl());
                                        }

                                        @Override
                                        public void onUnregisterSMSApp() {

                                            class NotifyImpl extends Notify {

                                                @Override
                                                public void onNotify() {
                                                    Util.setDefaultSMSApp(DeviceCopyAct.this, false);
                                                }
                                            }

                                            // 发送至UI线程渲染
                                            sendNotify(new NotifyImpl());
                                        }

                                        @Override
                                        public void onNotifySpeed(final long lSpeed) {

                                            // 设定速度动画
                                            long n = lSpeed != 0 ? (long) (Math.log(lSpeed) / Math.log(2)) : 0;
                                            long lMax = (long)Math.pow(2,n+1);

                                            float fPersent = (float) lSpeed / lMax;

                                            // Slot 0 and its texts are written directly in this
                                            // callback rather than through sendNotify.
                                            pflight.getProgressInfoList()[0].fProgress = fPersent;
                                            pflight.getProgressInfoList()[0].fProgressMax = 1.0f;

                                            m_fpcb[0].setProgressMaxText(Util.getSizeDisplayString(lMax) + "/s");
                                            m_fpcb[0].setProgressText(Util.getSizeDisplayString(lSpeed) + "/s");
                                            m_fpcb[0].setTitle(getResources().getString(R.string.item_title_speed));
                                        }

                                        @Override
                                        public void onNotifyProgressInfo(final CLMDeviceCopy.Core2ExClientProgress clm) {
                                            class NotifyImpl extends Notify {

                                                @Override
                                                public void onNotify() {
                                                    // Same progress handling as the server callback: the
                                                    // step becomes the title, the tips the subtitle, and
                                                    // the whole-number percentage the main text.
                                                    if (clm.pp.eStep != PROGRESS_TIPS.INVALID)
                                                        w.setTitle(getResources().getString(clm.pp.eStep.GetResID()));

                                                    if (clm.pp.GetTipsForUI(getResources()) != null)
                                                        w.setSubTitle(clm.pp.GetTipsForUI(getResources()));

                                                    float fPersent;

                                                    if (clm.pp.lTotalProgress != 0) {
                                                        fPersent = (float) clm.pp.lCurrentProgress / (float) clm.pp.lTotalProgress;
                                                    } else {
                                                        fPersent = 0.0f;
                                                    }

                                                    String strProgress = AlgoString.precision(String.valueOf(fPersent * 100), 0);
                                                    m_fcb.setMainText(strProgress + "%");
                                                }
                                            }

                                            // 发送至UI线程渲染
                                            sendNotify(new NotifyImpl());
                                        }
                                    });
                        }

                    }
                    break;

                }
                // 关闭存储空间查看线程
                m_storagestatusthd.setStopCmd();
                m_storagestatusthd.Join();
                m_storagestatusthd = null;

                // UI-side teardown: removes the control panel, drops the thread reference, clears
                // the subtitle and hides both presenters, returning the screen to its idle look.
                class NotifyImpl extends Notify{
                    @Override
                    public void onNotify() {
                        AppMain am = (AppMain)getApplication();
                        UIDriver uidv = am.getLCC().GetUIDv();

                        uidv.popAniPanel(DeviceCopyAct.class.getName());
                        // Cleared on the UI thread. dispatchActivityResult only joins when this
                        // reference is still non-null.
                        m_copydevicethd = null;

                        w.setSubTitle("");

                        pflight.enableDraw(false);
                        pscanner.enableDraw(false);
                    }
                }
                // 发送至UI线程渲染
                sendNotify(new NotifyImpl());

                // quitSafely (API 18+) lets messages already due run before the loop ends, while
                // quit drops pending ones. Either way Looper.loop in run returns once this
                // runnable finishes, and the thread ends.
                if(android.os.Build.VERSION.SDK_INT>=18)
                    Looper.myLooper().quitSafely();
                else
                    Looper.myLooper().quit();

                // Reset last, so the back handlers keep blocking until every teardown step above
                // has been issued.
                m_WorkingState = CORE_LOGIC_WORK_STATE.INVALID;
            }
        };

        public UIDeviceCopyThread(String strThreadName) {
            super(strThreadName);
        }

        @Override
        public void run() {
            super.run();

            // 准备一个Looper
            Looper.prepare();

            // 在Loop之前初始化Handler
            Handler h = new Handler(Looper.myLooper());

            // The handler is bound to this thread's looper, and m_r is posted before loop() so it
            // is the first message processed.
            h.post(m_r);

            // Blocks until m_r quits the looper; afterwards run returns, which is what Join in
            // dispatchActivityResult waits for.
            Looper.loop();
        }
    }


    /**
     * Adapter for the idle sender/receiver grid. Its count comes from ITEM_LIST.
     */
    class GridViewAdapter extends BaseAdapter
    {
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled view is reused as it is; only a missing one is inflated from
            // widget_main_button.
            if(convertView==null)
            {
                LayoutInflater myinflate
                        = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = myinflate.inflate(
                        R.layout.widget_main_button,
                        parent,
                        false);
            }

            UIWImagePBtn btn = (UIWImagePBtn)convertView.findViewById(R.id.button);
            // Text and icon are rebound on every call because a recycled view may have shown the
            // other position.
            btn.setText(getResources().getString(ITEM_LIST[position]));
            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(),ITEM_IMAGE_LIST[position]), UIPBkgImage.ImageMode.MAIN_ITEM);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index comes from the tag on the button's parent, which must be the
                    // inflated row root that receives the Tag below.
                    View vparent = (View)v.getParent();
                    Tag tag = (Tag)vparent.getTag();

                    AppMain am = (AppMain)getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    ShareDriver sharedv = lcc.GetShareDv();
                    StatDriver statDriver = lcc.GetStatDriver();
                    UserSharedPrefs usp = lcc.getUserSharedPerfs();

                    // Switching on the string id at the tagged index picks the action, so
                    // reordering ITEM_LIST reorders the actions with it.
                    switch (ITEM_LIST[tag.nIndex])
                    {
                        case R.string.item_devicecopy_sender:
                        {
                            statDriver.record(
                                    "msg",
                                    "ui",
                                    String.format(
                                            "result=\"%s\" count=\"%d\"",
                                            "\\open_software\\backup_and_restore\\speed_preach\\sender",
                                            1)
                            );

                            // Server mode first opens ContentFilterAct so the user can choose
                            // content; the copy starts only if a result with the start code comes
                            // back.
                            sharedv.setBRDeviceCopyModeServer(true);
                            
                            Intent itt = new Intent(
                                    DeviceCopyAct.this,
                                    ContentFilterAct.class);
                            startActivityForResult(itt,0);
                        }
                        break;

                        case R.string.item_devicecopy_receiver:
                        {
                            statDriver.record(
                                    "msg",
                                    "ui",
                                    String.format(
                                            "result=\"%s\" count=\"%d\"",
                                            "\\open_software\\backup_and_restore\\speed_preach\\receiver",
                                            1)
                            );

                            // Client mode needs no content choice.
                            sharedv.setBRDeviceCopyModeServer(false);

                            // 应用上一次的过滤器设置
                            sharedv.setBRFilter(usp.getLastDeviceCopyClientFilter());

                            // Starts the run at once with the same result code as the sender's
                            // return path; the request code and null Intent are ignored.
                            dispatchActivityResult(0,269549571,null);
                        }
                        break;
                    }
                }
            });

            // The row root is tagged with this position, which the click handler above reads
            // through the button's parent.
            Tag tag = new Tag(position);
            convertView.setTag(tag);

            return convertView;
        }
    }

    /**
     * Client panel: position 0 toggles pause/resume and position 1 stops with confirmation.
     */
    class ClientPauseStopResumeGridViewAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            // Fixed at 2, matching the two entries of WORKING_ITEM_LIST.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(convertView==null)
            {
                LayoutInflater myinflate
                        = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = myinflate.inflate(
                        R.layout.widget_main_button,
                        parent,
                        false);
            }

            UIWImagePBtn btn = (UIWImagePBtn)convertView.findViewById(R.id.button);
            btn.setText(getResources().getString(WORKING_ITEM_LIST[position]));
            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(),WORKING_ITEMIMAGE_LIST[position]), UIPBkgImage.ImageMode.MAIN_ITEM);

            if (position == 0)
            {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        AppMain am = (AppMain)getApplication();
                        LogicControlCenter lcc = am.getLCC();
                        BackupDriver backupdv = lcc.GetBackupDv();
                        ShareDriver sharedv = lcc.GetShareDv();
                        UIDriver uidv = lcc.GetUIDv();

                        // 找到文件收发阶段
                        if(m_WorkingState != CORE_LOGIC_WORK_STATE.DEVICE_COPY)
                        {
                            // 真实看来有些过于繁忙了
                            uidv.popSysNotify(
                                    DeviceCopyAct.this,
                                    getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));

                            return;
                        }

                        // Asks the driver for the current state of the task identified by the UI
                        // source, method and selected machine. A null reply is reported as busy.
                        CLMWork.Core2ExGetState state = backupdv.getWorkState(
                                Common.BAK_EXTERD.UI,
                                sharedv.getBRMethod(),
                                sharedv.getBRSelectMachine());

                        if(state==null)
                        {
                            // 真实看来有些过于繁忙了
                            uidv.popSysNotify(
                                    DeviceCopyAct.this,
                                    getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));
                        }
                        else if(state.eState == Common.WORK_STATE.WORK)
                        {
                            // WORK becomes SUSPEND, and the button is relabelled Resume with the
                            // resume icon after the request is made.
                            Lg.e("DeviceCopyAct@ClientPauseStopResumeGridViewAdapter::getView() Set state to SUSPEND");

                            backupdv.setWorkState(
                                    Common.BAK_EXTERD.UI,
                                    sharedv.getBRMethod(),
                                    sharedv.getBRSelectMachine(),
                                    Common.WORK_STATE.SUSPEND);

                            // v is the button itself, because the listener is attached to btn.
                            UIWImagePBtn btntemp = (UIWImagePBtn)v;
                            btntemp.setText(R.string.item_backuprestore_resume);
                            btntemp.setBitmap(BitmapFactoryEx.decodeResource(getResources(),R.mipmap.ic_btn_resume));
                        }
                        else if(state.eState == Common.WORK_STATE.SUSPEND)
                        {
                            // SUSPEND goes back to WORK, and the label and icon return to Pause.
                            backupdv.setWorkState(
                                    Common.BAK_EXTERD.UI,
                                    sharedv.getBRMethod(),
                                    sharedv.getBRSelectMachine(),
                                    Common.WORK_STATE.WORK);

                            UIWImagePBtn btntemp = (UIWImagePBtn)v;
                            btntemp.setText(R.string.item_backuprestore_pause);
                            btntemp.setBitmap(BitmapFactoryEx.decodeResource(getResources(),R.mipmap.ic_btn_pause));
                        }
                        else
                        {
                            // 真实看来有些过于繁忙了
                            uidv.popSysNotify(
                                    DeviceCopyAct.this,
                                    getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));
                        }
                    }
                });
            }
            else if (position == 1)
            {
                // Stop: records the tap, then asks for confirmation before interrupting.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        AppMain am = (AppMain)getApplication();
                        LogicControlCenter lcc = am.getLCC();
                        final BackupDriver backupdv = lcc.GetBackupDv();
                        final ShareDriver sharedv = lcc.GetShareDv();
                        final StatDriver statDriver = lcc.GetStatDriver();

                        statDriver.record(
                                "msg",
                                "ui",
                                String.format(
                                        "result=\"%s\" count=\"%d\"",
                                        "\\open_software\\backup_and_restore\\speed_preach\\receiver\\stop",
                                        1)
                        );

                        // Only OK sends INTERRUPT. The screen teardown happens later, at the end
                        // of the copy runnable, not in this dialog.
                        Util.ShowOKCancelDialog(
                                DeviceCopyAct.this,
                                R.string.dlg_text_content_stopcopydevice,
                                new OKCancelDialogOnClickListener() {
                                    @Override
                                    public void OnOKClick(DialogEx dlg,View v) {

                                        statDriver.record(
                                                "msg",
                                                "ui",
                                                String.format(
                                                        "result=\"%s\" count=\"%d\"",
                                                        "\\open_software\\backup_and_restore\\speed_preach\\receiver\\stop\\determine",
                                                        1)
                                        );

                                        backupdv.setWorkState(
                                                Common.BAK_EXTERD.UI,
                                                sharedv.getBRMethod(),
                                                sharedv.getBRSelectMachine(),
                                                Common.WORK_STATE.INTERRUPT);
                                    }

                                    @Override
                                    public void OnCancelClick(DialogEx dlg,View v) {

                                        statDriver.record(
                                                "msg",
                                                "ui",
                                                String.format(
                                                        "result=\"%s\" count=\"%d\"",
                                                        "\\open_software\\backup_and_restore\\speed_preach\\receiver\\stop\\cancel",
                                                        1)
                                        );
                                    }
                                }
                        );
                    }
                });
            }

            Tag tag = new Tag(position);
            convertView.setTag(tag);

            return convertView;
        }
    }

    /**
     * Server panel: a single stop button. The sender has no pause control here.
     */
    class ServerPauseStopResumeGridViewAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            // One item, which is mapped to the stop entry of the working arrays.
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            if(convertView==null)
            {
                LayoutInflater myinflate
                        = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = myinflate.inflate(
                        R.layout.widget_main_button,
                        parent,
                        false);
            }

            UIWImagePBtn btn = (UIWImagePBtn)convertView.findViewById(R.id.button);
            // position+1 skips the pause entry, so position 0 shows the stop text and icon.
            btn.setText(getResources().getString(WORKING_ITEM_LIST[position+1]));
            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(),WORKING_ITEMIMAGE_LIST[position+1]), UIPBkgImage.ImageMode.MAIN_ITEM);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppMain am = (AppMain)getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    final BackupDriver backupdv = lcc.GetBackupDv();
                    final ShareDriver sharedv = lcc.GetShareDv();
                    final StatDriver statDriver = lcc.GetStatDriver();

                    statDriver.record(
                            "msg",
                            "ui",
                            String.format(
                                    "result=\"%s\" count=\"%d\"",
                                    "\\open_software\\backup_and_restore\\speed_preach\\sender\\start_transfer\\stop",
                                    1)
                    );

                    Util.ShowOKCancelDialog(
                            DeviceCopyAct.this,
                            R.string.dlg_text_content_stopcopydevice,
                            new OKCancelDialogOnClickListener() {
                                @Override
                                public void OnOKClick(DialogEx dlg,View v) {

                                    statDriver.record(
                                            "msg",
                                            "ui",
                                            String.format(
                                                    "result=\"%s\" count=\"%d\"",
                                                    "\\open_software\\backup_and_restore\\speed_preach\\sender\\start_transfer\\stop\\determine",
                                                    1)
                                    );

                                   backupdv.setWorkState(
                                            Common.BAK_EXTERD.UI,
                                            sharedv.getBRMethod(),
                                            sharedv.getBRSelectMachine(),
                                            Common.WORK_STATE.INTERRUPT);
                                }

                                @Override
                                public void OnCancelClick(DialogEx dlg,View v) {

                                    statDriver.record(
                                            "msg",
                                            "ui",
                                            String.format(
                                                    "result=\"%s\" count=\"%d\"",
                                                    "\\open_software\\backup_and_restore\\speed_preach\\sender\\start_transfer\\stop\\cancel",
                                                    1)
                                    );
                                }
                            }
                    );
                }
            });

            // Tagged with the same offset index as the arrays it reads.
            Tag tag = new Tag(position+1);
            convertView.setTag(tag);

            return convertView;
        }
    }
}
