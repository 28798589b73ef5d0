/*
 * Runs the device-copy screen: the user picks sender or receiver, and the screen then drives one
 * copy run and shows its progress. Mode and filter go into ShareDriver first, and only then does
 * UIDeviceCopyThread start; that order matters because the thread reads both back before it calls
 * BackupDriver's server or client start. BackupDriver callbacks mostly wrap view changes in
 * ActCmn.Notify objects and pass them to sendNotify, while UIStorageStatusThread refreshes the
 * storage gauge about once a second. m_WorkingState, m_fcb and m_fpcb are shared between these
 * threads and the views. When the run ends, the panel is popped and the activity finishes with
 * RESULT_OK.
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

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMDeviceCopy;
import com.lorsalix.backuphelper.Common.Message.CLMWork;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgFlightInstrument;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgScanner;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWCircleImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.WatchView.UIWWatchViewDataProcessing;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * m_WorkingState starts as INVALID. It holds the ShareDriver work state only while
 * UIDeviceCopyThread's runnable is running, and it goes back to INVALID at the runnable's end. The
 * back button, the back key and the pause button all check it before acting.
 */
public class DeviceCopyDisplayAct extends ActivityEx {

    // ----------------------------------------------------
    //  Data Member
    private Common.CORE_LOGIC_WORK_STATE    m_WorkingState      = Common.CORE_LOGIC_WORK_STATE.INVALID;
    /**
     * Holds the copy thread of the current run. Each start path joins and clears any previous
     * thread before creating a new one, so at most one run thread exists. The end-of-run notify
     * also sets this back to null.
     */
    private UIDeviceCopyThread              m_copydevicethd;
    /**
     * Created and started inside the copy thread's runnable, before the copy starts. The same
     * runnable stops it, joins it and nulls it after the switch, so it lives exactly as long as
     * one copy run.
     */
    private UIStorageStatusThread           m_storagestatusthd;
    /**
     * Supplies the instrument's main text, which is the overall percentage such as "25%". It is
     * reset to an empty string each time a run is set up.
     */
    private FlightCallBack                  m_fcb               = new FlightCallBack();
    /**
     * Slot x is attached to progress info x of the flight instrument in onCreate, so both arrays
     * must keep the same length and order. Slot 0 carries speed text and slot 3 carries storage
     * text; slots 1 and 2 are disabled on every run.
     */
    private FlightProgressCallBack[]        m_fpcb              = new FlightProgressCallBack[4];
    /**
     * Target of sendNotify. Each Notify built by the worker threads and BackupDriver callbacks in
     * this file is handed to it as a Message.
     */
    private ActCmn.CmnHandler               m_h                 = new ActCmn.CmnHandler();

    // ----------------------------------------------------
    //  Constant Member
    static int[]    ITEM_LIST       = new int[]{R.string.item_devicecopy_sender, R.string.item_devicecopy_receiver};
    /**
     * Indexed in parallel with ITEM_LIST by grid position, so position 0 is the sender item and
     * position 1 is the receiver item.
     */
    static int[]    ITEM_IMAGE_LIST = new int[]{R.mipmap.ic_devicecopy_sender, R.mipmap.ic_devicecopy_receiver};
    /**
     * Working-panel labels and icons, also indexed together. The client adapter shows both entries
     * (pause at 0, stop at 1), while the server adapter shows only index 1 (stop).
     */
    static int[]    WORKING_ITEM_LIST       = new int[]{R.string.item_backuprestore_pause,  R.string.item_backuprestore_stop};
    static int[]    WORKING_ITEMIMAGE_LIST  = new int[]{R.mipmap.ic_btn_pause, R.mipmap.ic_btn_stop};

    // ----------------------------------------------------
    //  Constructor & Initialize
    public DeviceCopyDisplayAct()
    {
        // All four slots are created, even though slots 1 and 2 are disabled before each run. That
        // way the loop in onCreate can attach every entry without null checks.
        m_fpcb[0] = new FlightProgressCallBack(); // Speed
        m_fpcb[1] = new FlightProgressCallBack();
        m_fpcb[2] = new FlightProgressCallBack();
        m_fpcb[3] = new FlightProgressCallBack(); // Used SDCard Capacity
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bak_devicecopy);

        // Initialize ContentView List
        GridView gv = (GridView) findViewById(R.id.gridview);
        // Two columns fit the two entries of ITEM_LIST, so sender and receiver sit side by side.
        gv.setNumColumns(2);
        gv.setAdapter(new GridViewAdapter());

        // Initialize Head
        UIWCircleImagePBtn btn = (UIWCircleImagePBtn)findViewById(R.id.setting);
        // The settings button only gets its icon and colour here; no click listener is attached to
        // it in this file.
        btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_setting), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        btn.setBitmapColor(0x80FFFFFF);

        UIWCircleImagePBtn btn1 = (UIWCircleImagePBtn)findViewById(R.id.back);
        btn1.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_back), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        btn1.setBitmapColor(0x80FFFFFF);
        btn1.setBorderColor(0xFFFFFF);
        // While a run is active (state not INVALID), back is refused with a notice if the state is
        // DEVICE_COPY, and any other non-INVALID state makes the click do nothing. With no run
        // active, the activity finishes only when tryToExit returns true.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( DeviceCopyDisplayAct.this.m_WorkingState != Common.CORE_LOGIC_WORK_STATE.INVALID )
                {
                    AppMain am = (AppMain)getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    UIDriver uidv = lcc.GetUIDv();
                    if ( DeviceCopyDisplayAct.this.m_WorkingState == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY )
                    {
                        uidv.popSysNotify(DeviceCopyDisplayAct.this, getResources().getString(R.string.sysnotify_cannotdoit_because_devicecopying));
                    }
                }
                else
                {
                    if ( tryToExit() )
                        finish();
                }
            }
        });

        // Initialize WatchView
        UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing)findViewById(R.id.watchview);
        // Shown as the idle prompt until a progress callback replaces the title.
        w.setTitle(getResources().getString(R.string.notify_devicecopy_waitforyourcommand));

        // Both presents start hidden. A start path turns the scanner on while waiting for the
        // handshake, and the handshake callback then swaps it for the flight instrument.
        UIPBkgScanner pscanner = (UIPBkgScanner)w.getCtn().getPresentByName(UIPBkgScanner.class.getName(), 0);
        pscanner.enableDraw(false);
        UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument)w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(), 0);
        pflight.enableDraw(false);
        // The instrument pulls its texts through these callbacks whenever it draws, so the worker
        // threads only need to update m_fcb and m_fpcb.
        pflight.setCallBack(m_fcb);
        for ( int x=0; x< m_fpcb.length; ++x )
            pflight.getProgressInfoList()[x].cb = m_fpcb[x];

        // Get the Request Action
        int nRequesrCode = getIntent().getIntExtra("requestcode", -1);
        // finish() only schedules the close, so dispatchRequest still runs with -1. That value
        // falls into the default case, so nothing starts.
        if ( nRequesrCode == -1 )
            finish();
        dispatchRequest(nRequesrCode, getIntent());
    }
    // ----------------------------------------------------
    // ----------------------------------------------------
    //  General Implement
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwards every returned result into the same dispatch. For example, when
        // ContentFilterAct (started from the sender item) returns the start result code, the copy
        // begins in server mode.
        dispatchActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Only the back key is intercepted, and only during DEVICE_COPY. Every other key, and back
        // in any other state, goes to the superclass.
        if ( keyCode == KeyEvent.KEYCODE_BACK )
        {
            AppMain am = (AppMain)getApplication();
            LogicControlCenter lcc = am.getLCC();
            UIDriver uidv = lcc.GetUIDv();
            if ( m_WorkingState == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY )
            {
                uidv.popSysNotify(this, getResources().getString(R.string.sysnotify_cannotdoit_because_devicecopying));
                // Returning true consumes the key, so the superclass never sees it and the
                // activity stays open during the copy.
                return true;
            }

        }
        return super.onKeyUp(keyCode, event);
    }
    // ----------------------------------------------------
    //  Implement
    public void dispatchRequest(int requestCode, Intent data)
    {
        // Handles the request code the activity was launched with. One code restarts a run using
        // whatever mode is already in ShareDriver; the other sets receiver mode and then reuses
        // the start path in dispatchActivityResult.
        switch (requestCode)
        {
            // Starts a run directly, using the server/client mode already held by ShareDriver. The
            // body repeats the start case of dispatchActivityResult.
            case 269549573: {
                // Join blocks until the previous run thread ends, so two runs never overlap or
                // write to the same presents.
                if ( m_copydevicethd != null )
                {
                    m_copydevicethd.Join();
                    m_copydevicethd = null;
                }

                AppMain am = (AppMain)getApplication();
                LogicControlCenter lcc = am.getLCC();
                UIDriver uidv = lcc.GetUIDv();
                ShareDriver sharedv = lcc.GetShareDv();

                UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) findViewById(R.id.watchview);
                ((UIPBkgScanner) w.getCtn().getPresentByName(UIPBkgScanner.class.getName(), 0)).enableDraw(true);

                UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument) w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(), 0);
                m_fcb.reset();
                for ( int x=0; x<4; x++ )
                {
                    pflight.getProgressInfoList()[x].reset();
                    m_fpcb[x].reset();
                }
                // Only gauges 0 (speed) and 3 (storage) are used; gauges 1 and 2 are switched off
                // after the reset.
                pflight.getProgressInfoList()[1].bEnable = false;
                pflight.getProgressInfoList()[2].bEnable = false;
                pflight.enableDraw(false);

                // The new thread reads mode, filter and work state from ShareDriver, so those
                // values must be set before this start.
                m_copydevicethd = new UIDeviceCopyThread("UIDeviceCopyThread");
                m_copydevicethd.start();

                // The server gets a one-button panel (stop); the client gets a two-button panel
                // (pause/resume and stop).
                if ( sharedv.getBRDeviceCopyModeServer() )
                    uidv.pushAniPanel(DeviceCopyDisplayAct.class.getName(), new ServerPauseStopResumeGridViewAdapter(), (GridView)findViewById(R.id.gridview), 1);
                else
                    uidv.pushAniPanel(DeviceCopyDisplayAct.class.getName(), new ClientPauseStopResumeGridViewAdapter(), (GridView)findViewById(R.id.gridview), 2);
            }
                break;
            // Sets up a receiver run without user choice, using the client filter last saved in
            // UserSharedPrefs, the same way the receiver grid item does.
            case 269549574:
            {
                AppMain am = (AppMain) getApplication();
                LogicControlCenter lcc = am.getLCC();
                lcc.GetUIDv();
                ShareDriver sharedv = lcc.GetShareDv();
                UserSharedPrefs usp = lcc.getUserSharedPerfs();

                sharedv.setBRDeviceCopyModeServer(false);
                // The filter is set before the thread starts, as the client start reads it from the
                // worker thread.
                sharedv.setBRFilter(usp.getLastDeviceCopyClientFilter());
                // Passes the start result code so that the shared start path joins, resets and
                // launches the thread; requestCode and data are not read there.
                dispatchActivityResult(0, 269549571, null);
            }
            break;
            default:
                break;
        }
    }
    /**
     * Only resultCode is examined, and only one code has an action; any other result, including a
     * cancelled ContentFilterAct, leaves the screen as it was.
     */
    private void dispatchActivityResult( int requestCode , int resultCode , Intent data ) {

        switch (resultCode)
        {
            // Start path used by onActivityResult, the receiver item and the direct receiver
            // request. It joins the old thread, resets all four gauges and their texts, shows the
            // scanner, starts a new run thread and pushes the matching control panel.
            case 269549571:
            {
                if ( m_copydevicethd != null )
                {
                    m_copydevicethd.Join();
                    m_copydevicethd = null;
                }

                AppMain am = (AppMain)getApplication();
                LogicControlCenter lcc = am.getLCC();
                UIDriver uidv = lcc.GetUIDv();
                ShareDriver sharedv = lcc.GetShareDv();

                UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) findViewById(R.id.watchview);
                ((UIPBkgScanner) w.getCtn().getPresentByName(UIPBkgScanner.class.getName(), 0)).enableDraw(true);

                UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument) w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(), 0);
                // The texts are cleared so that values from a previous run are not shown before
                // the new callbacks arrive.
                m_fcb.reset();
                for ( int x=0; x<4; x++ )
                {
                    pflight.getProgressInfoList()[x].reset();
                    m_fpcb[x].reset();
                }
                pflight.getProgressInfoList()[1].bEnable = false;
                pflight.getProgressInfoList()[2].bEnable = false;
                pflight.enableDraw(false);

                m_copydevicethd = new UIDeviceCopyThread("UIDeviceCopyThread");
                m_copydevicethd.start();

                if ( sharedv.getBRDeviceCopyModeServer() )
                    uidv.pushAniPanel(DeviceCopyDisplayAct.class.getName(), new ServerPauseStopResumeGridViewAdapter(), (GridView)findViewById(R.id.gridview), 1);
                else
                    uidv.pushAniPanel(DeviceCopyDisplayAct.class.getName(), new ClientPauseStopResumeGridViewAdapter(), (GridView)findViewById(R.id.gridview), 2);
                break;
            }
            default:
                break;
        }
    }
    // ----------------------------------------------------
    //  Other Method
    private void sendNotify(ActCmn.Notify n)
    {
        // Message.obtain reuses a pooled Message. The Notify travels in obj, and m_h's handling of
        // the message runs the Notify's onNotify.
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }
    // ----------------------------------------------------
    // ----------------------------------------------------
    //  Adapter

    class GridViewAdapter extends BaseAdapter
    {
        // ----------------------------------------------------
        //  Override BaseAdapter
        @Override
        public int getCount() {
            // Always two entries, matching ITEM_LIST and ITEM_IMAGE_LIST.
            return ITEM_LIST.length;
        }
        // ----------------------------------------------------
        @Override
        public Object getItem(int position) {
            return position;
        }
        // ----------------------------------------------------
        @Override
        public long getItemId(int position) {
            return position;
        }
        // ----------------------------------------------------
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // GridView 返回的可重用的View
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) DeviceCopyDisplayAct.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_main_button, parent, false);
            }
            UIWImagePBtn btn = (UIWImagePBtn)convertView.findViewById(R.id.button);
            // The label and icon are rebound each time, because convertView may be a recycled view
            // that showed the other entry before.
            btn.setText(getResources().getString(ITEM_LIST[position]));
            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), ITEM_IMAGE_LIST[position]), UIPBkgImage.ImageMode.MAIN_ITEM);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read back from the Tag on the button's parent, so the button
                    // must stay a direct child of the inflated root view. A fresh listener is
                    // attached on every bind.
                    View vparent = (View)v.getParent();
                    Tag tag = (Tag)vparent.getTag();

                    AppMain am = (AppMain) getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    ShareDriver sharedv = lcc.GetShareDv();
                    UserSharedPrefs usp = lcc.getUserSharedPerfs();

                    // Switches on the string resource id rather than the position, so reordering
                    // ITEM_LIST still sends each item to the right branch.
                    switch ( ITEM_LIST[tag.nIndex] )
                    {
                        case R.string.item_devicecopy_receiver:
                        {
                            // Receiver: client mode and the saved client filter go into
                            // ShareDriver before the start path launches the thread that reads
                            // them.
                            sharedv.setBRDeviceCopyModeServer(false);
                            sharedv.setBRFilter(usp.getLastDeviceCopyClientFilter());
                            dispatchActivityResult(0, 269549571, null);
                        }
                        break;
                        case R.string.item_devicecopy_sender:
                        {
                            // Sender: server mode is recorded now, and the copy begins only after
                            // ContentFilterAct returns the start result to onActivityResult.
                            sharedv.setBRDeviceCopyModeServer(true);
                            Intent itt = new Intent(DeviceCopyDisplayAct.this, ContentFilterAct.class);
                            startActivityForResult(itt, 0);
                        }
                        break;
                    }
                }
            });
            // Stores the position on the root view every bind, overwriting the tag of a recycled
            // view.
            Tag tag = new Tag(position);
            convertView.setTag(tag);
            return convertView;
        }
    }

    class ClientPauseStopResumeGridViewAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            // Two buttons: position 0 is pause/resume and position 1 is stop, taken from the
            // WORKING lists.
            return 2;
        }
        // ----------------------------------------------------
        @Override
        public Object getItem(int position) {
            return position;
        }
        // ----------------------------------------------------
        @Override
        public long getItemId(int position) {
            return position;
        }
        // ----------------------------------------------------
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // GridView 返回的可重用的View
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) DeviceCopyDisplayAct.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_main_button, parent, false);
            }
            UIWImagePBtn btn = (UIWImagePBtn)convertView.findViewById(R.id.button);
            btn.setText(getResources().getString(WORKING_ITEM_LIST[position]));
            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), WORKING_ITEMIMAGE_LIST[position]), UIPBkgImage.ImageMode.MAIN_ITEM);
            // The pause button toggles based on BackupDriver's live state rather than its own
            // label, so a label drift corrects itself on the next click.
            if ( position == 0 )
            {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppMain am = (AppMain) getApplication();
                        LogicControlCenter lcc = am.getLCC();
                        BackupDriver backupdv = lcc.GetBackupDv();
                        ShareDriver sharedv = lcc.GetShareDv();
                        UIDriver uidv = lcc.GetUIDv();

                        // Before the run thread has set DEVICE_COPY, or after it has reset the
                        // state, the click only shows the busy notice.
                        if ( DeviceCopyDisplayAct.this.m_WorkingState != Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY )
                        {
                            uidv.popSysNotify(DeviceCopyDisplayAct.this, getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));
                        }
                        else
                        {
                            // Queries the work state for the UI side, using the method and machine
                            // that ShareDriver holds. A null answer is treated as busy.
                            CLMWork.Core2ExGetState state = backupdv.getWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine());
                            if ( state == null )
                            {
                                uidv.popSysNotify(DeviceCopyDisplayAct.this, getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));
                            }
                            else if ( state.eState == Common.WORK_STATE.WORK )
                            {
                                Lg.e("DeviceCopyAct@ClientPauseStopResumeGridViewAdapter::getView() Set state to SUSPEND");
                                // WORK → SUSPEND: the button then shows resume. Its text and icon
                                // are changed on the clicked view directly.
                                backupdv.setWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.SUSPEND);
                                UIWImagePBtn btntemp = (UIWImagePBtn)v;
                                btntemp.setText(R.string.item_backuprestore_resume);
                                btntemp.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_resume));
                            }
                            else if ( state.eState == Common.WORK_STATE.SUSPEND )
                            {
                                // SUSPEND → WORK: the button goes back to pause.
                                backupdv.setWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.WORK);
                                UIWImagePBtn btntemp = (UIWImagePBtn)v;
                                btntemp.setText(R.string.item_backuprestore_pause);
                                btntemp.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_pause));
                            }
                            else
                            {
                                // Any state other than WORK or SUSPEND cannot be toggled and shows
                                // the busy notice.
                                uidv.popSysNotify(DeviceCopyDisplayAct.this, getResources().getString(R.string.sysnotify_cmn_systembusypleasetryamoment));
                            }
                        }
                    }
                });
            }
            else if ( position == 1 )
            {
                // Stop asks for confirmation first; cancel does nothing.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.ShowOKCancelDialog(DeviceCopyDisplayAct.this, R.string.dlg_text_content_stopcopydevice, new Util.OKCancelDialogOnClickListener() {
                            @Override
                            public void OnOKClick(DialogEx dlg, View view) {
                                AppMain am = (AppMain) getApplication();
                                LogicControlCenter lcc = am.getLCC();
                                BackupDriver backupdv = lcc.GetBackupDv();
                                ShareDriver sharedv = lcc.GetShareDv();

                                // INTERRUPT is sent to BackupDriver. The client then sets result 0
                                // and finishes right away, without waiting for the run thread's
                                // end notify.
                                backupdv.setWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);

                                setResult(0);
                                finish();
                            }

                            @Override
                            public void OnCancelClick(DialogEx dlg, View view) {

                            }
                        });
                    }
                });
            }
            Tag tag = new Tag(position);
            convertView.setTag(tag);
            return convertView;
        }
    }

    class ServerPauseStopResumeGridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            // The server panel has a single button: stop.
            return 1;
        }
        // ----------------------------------------------------
        @Override
        public Object getItem(int position) {
            return position;
        }
        // ----------------------------------------------------
        @Override
        public long getItemId(int position) {
            return position;
        }
        // ----------------------------------------------------
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // GridView 返回的可重用的View
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) DeviceCopyDisplayAct.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_main_button, parent, false);
            }
            UIWImagePBtn btn = (UIWImagePBtn)convertView.findViewById(R.id.button);
            // position + 1 maps the only position, 0, to index 1 of the WORKING lists, which is
            // stop.
            btn.setText(getResources().getString(WORKING_ITEM_LIST[position + 1]));
            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), WORKING_ITEMIMAGE_LIST[position + 1]), UIPBkgImage.ImageMode.MAIN_ITEM);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.ShowOKCancelDialog(DeviceCopyDisplayAct.this, R.string.dlg_text_content_stopcopydevice, new Util.OKCancelDialogOnClickListener() {
                        @Override
                        public void OnOKClick(DialogEx dlg, View view) {
                            AppMain am = (AppMain) getApplication();
                            LogicControlCenter lcc = am.getLCC();
                            BackupDriver backupdv = lcc.GetBackupDv();
                            ShareDriver sharedv = lcc.GetShareDv();

                            // On the server side, confirming only sends INTERRUPT; the activity
                            // stays open until the run thread's end notify finishes it.
                            backupdv.setWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);
                        }

                        @Override
                        public void OnCancelClick(DialogEx dlg, View view) {

                        }
                    });
                }
            });
            // The tag is offset by the same +1, so it records the WORKING list index (1) rather
            // than the grid position.
            Tag tag = new Tag(position + 1);
            convertView.setTag(tag);
            return convertView;
        }
    }

    /**
     * Carries a grid entry's index on its root view so that click listeners can find which entry
     * was pressed.
     */
    private class Tag
    {
        public Tag(int _nIndex)
        {
            nIndex = _nIndex;
        }
        public int nIndex;
    }
    // ----------------------------------------------------
    // ----------------------------------------------------
    //  Callback
    private class UIDeviceCopyThread extends ThreadEx
    {
        public UIDeviceCopyThread( String strThreadName )
        {
            super(strThreadName);
        }

        //--------------------------------------------------------------
        //--------------------------------------------------------------
        @Override
        public void run() {
            // Looper.prepare gives this thread a message queue so that m_r can be posted to it.
            // Looper.loop then runs queued work until m_r quits the looper at its end.
            super.run();

            Looper.prepare();
            Handler h = new Handler(Looper.myLooper());
            h.post(m_r);

            Looper.loop();

        }
        /**
         * Body of one copy run. It records the work state, starts the storage thread, starts the
         * server or client copy, and then stops the storage thread. After that it posts the
         * end-of-run notify and quits this thread's looper.
         */
        private Runnable m_r = new Runnable() {
            @Override
            public void run() {
                AppMain am = (AppMain) getApplication();
                LogicControlCenter lcc = am.getLCC();
                ShareDriver sharedv = lcc.GetShareDv();
                BackupDriver backupdv = lcc.GetBackupDv();

                // Any state other than DEVICE_COPY skips the switch body, so the run goes straight
                // to the cleanup and the activity finishes.
                m_WorkingState = sharedv.getBRWorkState();

                final UIWWatchViewDataProcessing  w = (UIWWatchViewDataProcessing)findViewById(R.id.watchview);
                final UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument) w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(), 0);
                final UIPBkgScanner  pscanner  = (UIPBkgScanner) w.getCtn().getPresentByName(UIPBkgScanner.class.getName(), 0);;

                // The storage gauge refreshes throughout the copy call below; it is stopped and
                // joined right after that call returns.
                m_storagestatusthd = new UIStorageStatusThread("UIStorageStatusThread");
                m_storagestatusthd.start();

                switch (sharedv.getBRWorkState())
                {
                    case DEVICE_COPY:
                    {
                        if ( sharedv.getBRDeviceCopyModeServer() )
                        {
                            // Describes what the server offers. It is filled from the sender's
                            // selection, with the type mask taken from the ShareDriver filter.
                            DeviceCopyServerDesc      desc        = new DeviceCopyServerDesc();
                            // An entry must exist under the ContentFilterAct.SelectDetailInfo
                            // class name before this runs, since its fields are read right away.
                            final BackupMainAct.SelectDetailInfo infoServer  = (BackupMainAct.SelectDetailInfo)sharedv.popShareData(ContentFilterAct.SelectDetailInfo.class.getName());

                            desc.FillInfo(infoServer.infoContact, infoServer.infoHistoryCall, infoServer.infoSMS, null, infoServer.infoMusic,
                                    infoServer.infoImage, infoServer.infoVideo, null, infoServer.infoApp);
                            desc.nTypeMask = sharedv.getBRFilter();
                            // App data is always left out of a server run, whatever the filter
                            // mask says.
                            desc.bIncludeAppData = false;

                            // The device model name is passed along with the description. The
                            // callbacks below arrive on BackupDriver's side and reach the views
                            // only through sendNotify.
                            backupdv.deviceCopyServerStart(Build.MODEL, desc, new BackupDriver.DeviceCopyServerProgressCallBack() {
                                @Override
                                public void OnDeviceCopyServerShakeHandEnd(boolean bSuccess) {

                                    // A finished handshake swaps the waiting scanner for the
                                    // progress instrument. bSuccess is not checked, so failure
                                    // triggers the same swap.
                                    class NotifyImpl extends ActCmn.Notify {
                                        @Override
                                        public void onNotify() {
                                            pflight.enableDraw(true);
                                            pscanner.enableDraw(false);
                                        }
                                    };
                                    sendNotify(new NotifyImpl());
                                }
                                // Nothing happens here; the cleanup after the switch pops the
                                // panel and finishes once the start call returns.
                                @Override
                                public void OnDeviceCopyServerEnd(CLMDeviceCopy.Core2ExServerEnd clm)
                                {

                                }
                                // Only the error codes mapped below change the title; any other
                                // code leaves the current title in place.
                                @Override
                                public void onNotifyError(final int nASServiceErrorCode)
                                {
                                    class NotifyImpl extends ActCmn.Notify {
                                        @Override
                                        public void onNotify() {
                                            int nStringID = -1;
                                            switch (nASServiceErrorCode)
                                            {
                                                case 2:
                                                    nStringID = R.string.notify_devicecopy_client_need_update;
                                                    break;
                                                case 4:
                                                    nStringID = R.string.notify_devicecopy_client_verify_fail;
                                                    break;
                                            }
                                            // -1 marks "no mapped message", so unknown codes never
                                            // reach getString.
                                            if ( nStringID != -1 )
                                                w.setTitle(getResources().getString(nStringID));
                                        }
                                    };
                                    sendNotify(new NotifyImpl());

                                }
                                @Override
                                public void onNotifyProgressInfo(final CLMDeviceCopy.Core2ExServerProgress clm) {

                                    class NotifyImpl extends ActCmn.Notify {
                                        @Override
                                        public void onNotify() {
                                            // The title changes only for a real step; the subtitle
                                            // changes only when ProgressParam has tip text.
                                            if ( clm.pp.eStep != ProgressParam.PROGRESS_TIPS.INVALID)
                                                w.setTitle(getResources().getString(clm.pp.eStep.GetResID()));
                                            if ( clm.pp.GetTipsForUI(getResources()) != null )
                                                w.setSubTitle(clm.pp.GetTipsForUI(getResources()));
                                            float fPersent;
                                            // A total of 0 gives 0% instead of a division by zero.
                                            // For example, 250 of 1000 gives 0.25, String.valueOf
                                            // gives "25.0", and that is handed to
                                            // AlgoString.precision with 0 before "%" is appended.
                                            if ( clm.pp.lTotalProgress != 0 )
                                                fPersent = (float)clm.pp.lCurrentProgress / (float)clm.pp.lTotalProgress;
                                            else
                                                fPersent = 0;
                                            String strProgress = AlgoString.precision(String.valueOf(fPersent * (float) 100), 0);
                                            m_fcb.setMainText(strProgress + "%");
                                        }
                                    };
                                    sendNotify(new NotifyImpl());

                                }
                            });

                        }
                        else
                        {
                            // Receiver run: the device model name and the ShareDriver filter are
                            // passed, and its callbacks also cover SMS-app switching, app install
                            // prompts and speed.
                            backupdv.deviceCopyClientStart(Build.MODEL, sharedv.getBRFilter(), new BackupDriver.DeviceCopyClientProgressCallBack() {
                                @Override
                                public void OnDeviceCopyClientShakeHandEnd(boolean bSuccess) {

                                    class NotifyImpl extends ActCmn.Notify {
                                        @Override
                                        public void onNotify() {
                                            pflight.enableDraw(true);
                                            pscanner.enableDraw(false);
                                        }
                                    };
                                    sendNotify(new NotifyImpl());
                                }
                                @Override
                                public void OnDeviceCopyClientEnd(CLMDeviceCopy.Core2ExClientEnd clm) {

                                    // The result screen opens only when the run reports a result.
                                    // The result is handed over through ShareDriver under
                                    // "OperationResult" rather than through the Intent.
                                    if ( clm.result != null )
                                    {
                                        Intent itt = new Intent(DeviceCopyDisplayAct.this, OperationResultAct.class);

                                        AppMain mainapp = AppMain.GetApplication();
                                        mainapp.getLCC().GetShareDv().putShareData("OperationResult", clm.result);
                                        startActivityForResult(itt, 0);
                                    }

                                }
                                @Override
                                public void OnDeviceCopyClientNotifyTaskInfo( final CLMDeviceCopy.Core2ExClientNotify clm ) {

                                }

                                // Registering or unregistering as the default SMS app involves UI,
                                // so both calls go through sendNotify.
                                @Override
                                public void onRegisterSMSApp()
                                {
                                    class NotifyImpl extends ActCmn.Notify {
                                        @Override
                                        public void onNotify() {
                                            Util.setDefaultSMSApp(DeviceCopyDisplayAct.this, true);
                                        }
                                    };
                                    sendNotify(new NotifyImpl());
                                }
                                @Override
                                public void onUnregisterSMSApp()
                                {
                                    class NotifyImpl extends ActCmn.Notify {
                                        @Override
                                        public void onNotify() {
                                            Util.setDefaultSMSApp(DeviceCopyDisplayAct.this, false);
                                        }
                                    };
                                    sendNotify(new NotifyImpl());
                                }
                                // The user's answer is written into the AtomicInteger that the
                                // callback supplied: 3 on OK and 4 on cancel. The atomic holder
                                // makes a value written on the UI side visible to other threads
                                // that read it.
                                @Override
                                public void onInstallApp(final AtomicInteger anDataSetResult)
                                {
                                    class NotifyImpl extends ActCmn.Notify {
                                        @Override
                                        public void onNotify() {
                                            Util.ShowOKCancelDialog(DeviceCopyDisplayAct.this, R.string.dlg_text_content_apk_install_result, new Util.OKCancelDialogOnClickListener() {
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
                                    };
                                    sendNotify(new NotifyImpl());
                                }

                                // Unlike the other callbacks, this one writes straight into gauge
                                // 0 and m_fpcb[0] without a Notify; the text setters are
                                // synchronized for a reader on another thread.
                                @Override
                                public void onNotifySpeed(long lSpeed) {

                                    // The gauge maximum is the next power of two above the speed.
                                    // For 3000 B/s, log2 gives 11.55, so n = 11, lMax = 2^12 =
                                    // 4096 and the gauge is about 73% full. A speed of 0 keeps n =
                                    // 0, so lMax = 2 and the gauge is empty.
                                    long    n   = 0;
                                    if ( lSpeed != 0 )
                                        n   = (long)(Math.log(lSpeed)/Math.log(2));
                                    long lMax   = (long)Math.pow(2, n + 1);
                                    float fPersent   = (float)lSpeed/(float)lMax;
                                    pflight.getProgressInfoList()[0].fProgress          = fPersent;
                                    pflight.getProgressInfoList()[0].fProgressMax       = 1.0f;
                                    m_fpcb[0].setProgressMaxText(Util.getSizeDisplayString(lMax)+"/s");
                                    m_fpcb[0].setProgressText(Util.getSizeDisplayString(lSpeed)+"/s");
                                    m_fpcb[0].setTitle(getResources().getString(R.string.item_title_speed));

                                }
                                @Override
                                public void onNotifyProgressInfo(final CLMDeviceCopy.Core2ExClientProgress clm)
                                {
                                    class NotifyImpl extends ActCmn.Notify {
                                        @Override
                                        public void onNotify() {

                                            if ( clm.pp.eStep != ProgressParam.PROGRESS_TIPS.INVALID)
                                                w.setTitle(getResources().getString(clm.pp.eStep.GetResID()));
                                            if ( clm.pp.GetTipsForUI(getResources()) != null )
                                                w.setSubTitle(clm.pp.GetTipsForUI(getResources()));
                                            float fPersent;
                                            if ( clm.pp.lTotalProgress != 0 )
                                                fPersent = (float)clm.pp.lCurrentProgress / (float)clm.pp.lTotalProgress;
                                            else
                                                fPersent = 0;
                                            String strProgress = AlgoString.precision(String.valueOf(fPersent * (float) 100), 0);
                                            m_fcb.setMainText(strProgress + "%");
                                        }
                                    };
                                    sendNotify(new NotifyImpl());
                                }
                            });
                        }
                    }
                }

                // Sets the stop flag and then joins. The storage loop checks the flag every 100
                // ms, so the join waits at most about one sleep slice.
                m_storagestatusthd.setStopCmd();
                m_storagestatusthd.Join();
                m_storagestatusthd = null;

                //--------------------------------------------------------------
                // Notify UI Ending
                class NotifyImpl extends ActCmn.Notify {
                    /**
                     * Runs after the copy call returns. It removes the control panel, drops the
                     * thread reference, blanks the subtitle and hides both presents before
                     * finishing with RESULT_OK.
                     */
                    @Override
                    public void onNotify() {
                        AppMain am = (AppMain) getApplication();
                        UIDriver uidv = am.getLCC().GetUIDv();
                        uidv.popAniPanel(DeviceCopyDisplayAct.class.getName());
                        // Cleared here, on the notify side, so that a later start path does not
                        // try to join a thread that has already ended.
                        m_copydevicethd = null;

                        w.setSubTitle("");
                        pflight.enableDraw(false);
                        pscanner.enableDraw(false);

                        setResult(RESULT_OK);
                        finish();
                    }
                };
                sendNotify(new NotifyImpl());


                //--------------------------------------------------------------
                //--------------------------------------------------------------

                if ( Build.VERSION.SDK_INT >= 18 )
                {
                    // quitSafely (API 18 and later) still delivers messages that are already due.
                    // Older versions use quit, which drops pending messages. Either way, loop()
                    // returns once m_r finishes, which ends run().
                    Looper.myLooper().quitSafely();
                }
                else
                {
                    Looper.myLooper().quit();
                }
                // This is set after the quit request but still inside m_r, so the state is INVALID
                // before this thread's run() ends.
                m_WorkingState = Common.CORE_LOGIC_WORK_STATE.INVALID;
            }
        };
    }

    /**
     * Refreshes gauge 3 (storage used against total) about once a second, from just before the
     * copy starts until the run thread stops it.
     */
    private class UIStorageStatusThread extends ThreadEx
    {
        public UIStorageStatusThread( String strThreadName )
        {
            super(strThreadName);
        }

        /**
         * Set by setStopCmd from the run thread, or from inside the loop when a sleep fails. The
         * loop clears it again when it returns.
         */
        private boolean m_bStop;
        public void setStopCmd() { m_bStop = true; }

        @Override
        public void run() {
            super.run();

            final UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing)findViewById(R.id.watchview);
            final UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument) w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(), 0);

            // Each pass posts one storage update and then sleeps ten 100 ms slices, checking the
            // stop flag between slices.
            for ( ;; )
            {
                //--------------------------------------------------------------
                //--------------------------------------------------------------

                if ( m_bStop )
                {
                    // The flag is reset before returning, so the flag is clear whenever this
                    // object is not running.
                    m_bStop = false;
                    return;
                }

                // Notify UI
                class NotifyImpl extends ActCmn.Notify {
                    @Override
                    public void onNotify() {
                        // Measured inside the notify, so the values are read at the moment the
                        // update is applied. For example, 64 GB total with 16 GB free gives 48 GB
                        // used and a gauge at 0.75.
                        long lFreeSize = Helper.GetSdFreeSpace();
                        long lAllSize = Helper.GetSDAllSize();
                        long lUsedSize = lAllSize - lFreeSize;

                        pflight.getProgressInfoList()[3].fProgress = (float)((double)lUsedSize / (double)lAllSize );
                        pflight.getProgressInfoList()[3].fProgressMax = 1.0f;
                        m_fpcb[3].setProgressText(Util.getSizeDisplayString(lUsedSize));
                        m_fpcb[3].setProgressMaxText(Util.getSizeDisplayString(lAllSize));
                        m_fpcb[3].setTitle(getResources().getString(R.string.item_title_sdcardcapacity));
                    }
                };
                sendNotify(new NotifyImpl());

                //--------------------------------------------------------------
                //--------------------------------------------------------------

                for ( int x=0; x<10 && !m_bStop; x++ )
                {
                    // A false result from Sleep is treated as a stop request, which ends both the
                    // inner loop and, on the next pass, the thread.
                    if ( !Sleep(100) )
                        setStopCmd();
                }
            }
        }
    }

    /**
     * Holds the instrument's centre text. The synchronized getter and setter let the worker-side
     * notifies and the instrument's drawing exchange the string safely.
     */
    private class FlightCallBack extends UIPBkgFlightInstrument.CallBack
    {
        @Override synchronized public String getMainText() { return m_strMainText; }
        synchronized public void setMainText( String strText ) { m_strMainText = strText; }
        /**
         * Called only in the start paths, before the run thread is started.
         */
        public void reset ( )
        {
            m_strMainText = "";
        }
        private String m_strMainText = "";
    }

    /**
     * Holds the title, value, max and unit texts for one gauge. The instrument asks for them
     * through the synchronized getters and ignores the ProgressInfo argument.
     */
    private class FlightProgressCallBack extends UIPBkgFlightInstrument.ProgressCallBack
    {
        @Override synchronized public String getTitle(UIPBkgFlightInstrument.ProgressInfo pi) { return strTitle; }
        @Override synchronized public String getProgressText(UIPBkgFlightInstrument.ProgressInfo pi) { return strProgressText; }
        @Override synchronized public String getProgressMaxText(UIPBkgFlightInstrument.ProgressInfo pi) { return strProgressMaxText; }
        @Override synchronized public String getUnitText(UIPBkgFlightInstrument.ProgressInfo pi) { return strUnitTest; }

        synchronized public void setTitle(String strText) { strTitle = strText; }
        synchronized public void setProgressText(String strText) { strProgressText = strText; }
        synchronized public void setProgressMaxText(String strText) { strProgressMaxText = strText; }
        synchronized public void setUnitText(String strText) { strUnitTest = strText; }

        /**
         * Clears all four texts; the start paths call it for each slot right after resetting the
         * matching ProgressInfo.
         */
        public void reset()
        {
            strTitle = "";
            strProgressText = "";
            strProgressMaxText = "";
            strUnitTest = "";
        }

        private String strTitle = "";
        private String strProgressText = "";
        private String strProgressMaxText = "";
        private String strUnitTest = "";
    }

}
