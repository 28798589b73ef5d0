/*
 * Shows the apps supplied by an AppLoader in a grid and lets the user select them, then either
 * hands the selection back to the caller or, in browse state, queues downloads and opens the
 * transfer settings screen. The intent's serializable "AppBrowserDesc" supplies the loader, the
 * worker thread count and the loading placeholder, and is re-read wherever these are needed. Icons
 * not already cached are decoded by a pool of LoadThumbThread workers, started in onStart and
 * stopped in onStop. Decoded bitmaps return to the UI thread through MyHandler, which uses each
 * cell's Tag to drop results for recycled cells. The selected positions live in listSelectInfos,
 * shared by the row checkboxes, the select-all box and the OK button, and are carried between
 * visits through ShareDriver under the key of this class name plus "select".
 */
package com.lorsalix.backuphelper.Midware.AppBrowser.Act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.SettingAct.SettingTransferAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppIconDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.AppBrowserDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.Common.AppBrowserUtil;
import com.lorsalix.backuphelper.Midware.AppBrowser.Impl.AppUiCallBackImpl;
import com.lorsalix.backuphelper.Midware.AppBrowser.Loader.AppLoader;
import com.lorsalix.backuphelper.Midware.AppBrowser.Stream.AppIconStream;
import com.lorsalix.backuphelper.Midware.AppBrowser.UICallBack.AppUiCallBack;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppListAct extends ActivityEx
{
    /**
     * Receives decoded icons from the worker threads. A no-argument Handler binds to the looper of
     * the thread that constructs the activity.
     */
    private MyHandler           m_h             = new MyHandler(this);
    /**
     * initDisplayMode sets this to true during onCreate, and changeSelectMode flips it. The
     * adapter keeps its own copy, pushed to it through setIsSelectMode.
     */
    boolean                     m_bIsSelectMode = false;
    /**
     * Holds one worker per nMultiThreadCount while the activity is started, and is null otherwise.
     * getView checks it for null and queues no icon work when it is null.
     */
    private LoadThumbThread[]   m_thdLoadThumb  = null;
    /**
     * Holds the adapter positions of the selected apps as Integer values. Removal casts to Integer
     * so the list removes by value, not by index.
     */
    private  ArrayListEx<Integer> listSelectInfos =new ArrayListEx<Integer>();
    private AppUiCallBack appuiCallBackImpl = new AppUiCallBackImpl();

    /**
     * Stored on the root view of each grid cell. nIndex is the position the cell currently shows,
     * and MyHandler compares the stored time against a task's time.
     */
    class Tag
    {
        public int  nIndex;
        public long lLastUpdateTime;
    }

    /**
     * Walks from v up through its parents and returns the first tag found, or null if it reaches
     * the top without one. For a cell root, the cell's own Tag is returned at once.
     */
    public Tag getViewTag(View v)
    {
        Object      tagobj  = null;
        View        vtemp   = v;

        while( vtemp != null )
        {
            tagobj = vtemp.getTag();
            if( tagobj != null ) break;
            vtemp = (View)vtemp.getParent();
        }

        return tagobj == null ? null : (Tag)tagobj;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_avlist);
        LayoutInflater m_inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // parent and customLayRight resolve the same view. The inflated title bar part is attached
        // explicitly because inflate was told not to attach it.
        ViewGroup  parent = (ViewGroup)findViewById(R.id.customLayRight);
        View lay_titlebar_right = m_inflater.inflate(R.layout.lay_titlebar_select_right_default,parent,false);
        ViewGroup  customLayRight = (android.view.ViewGroup) findViewById(R.id.customLayRight);
        customLayRight.addView(lay_titlebar_right);//动态添加按钮

        // Get parameters.
        Intent              itt         = getIntent();
        AppBrowserDesc     appdesc     = (AppBrowserDesc)itt.getSerializableExtra("AppBrowserDesc");
        final AppLoader       loader      = appdesc.iinterface.getAppLoader();
        ShareDriver         sd          = AppMain.GetApplication().getLCC().GetShareDv();
        // Popping consumes the selection stored by a previous OK press under the same key, so a
        // returning user sees the earlier choices checked.
        Object              obj         = sd.popShareData(AppListAct.class.getName()+"select");
        if( obj!=null )
        {
            listSelectInfos.clear();
            listSelectInfos.addAll((ArrayListEx)obj);
        }
        final GridView          gv         = (GridView)findViewById(R.id.gridview);
        // The adapter must be set here, before initDisplayMode and the later listeners cast
        // gv.getAdapter() to GridViewAdapter.
        gv.setAdapter(new GridViewAdapter());
        UIWRLayout riv = (UIWRLayout)gv.getParent();
        riv.setNormalColor(0x0ff0f0f0);

        Button btn_select = (Button)findViewById(R.id.btn_select);
        btn_select.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // This button can only enter select mode. Leaving select mode is not reachable
                // from here.
                if (!m_bIsSelectMode)
                {
                    changeSelectMode();
                }
            }
        });

        Button btn_ok = (Button)findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                final ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
                // Outside browse state the selection is returned to the caller. Workers are
                // stopped and the grid emptied, then the list is stored under the key onCreate
                // pops, and RESULT_OK is set before finishing.
                if(sd.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.BROWSE)
                {
                    endThread();
                    dealBeforeFinish();
                    sd.putShareData(AppListAct.class.getName() + "select", listSelectInfos);
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    StatDriver statDriver = AppMain.GetApplication().getLCC().GetStatDriver();
                    // Records a statistic for the active method. PC is the last case, so it needs
                    // no break.
                    switch (sd.getBRMethod())
                    {
                        case LOCAL:
                            statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\local_browse\\download", 1));
                            break;
                        case CLOUD:
                            statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\cloud_browse\\download", 1));
                            break;
                        case PC:
                          statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\pc_browse\\download", 1));
                    }
                    // The working dialog stays up until NotifyImpl hides it on the UI thread after
                    // the downloads are queued.
                    showWorkingDlg(getResources().getString(R.string.dlg_item_transfer_add_ing));
                    new ThreadEx("AppListDownLoad")
                    {
                        @Override
                        public void run()
                        {
                            super.run();
                            AppUiCallBack.ResultAddDownLoad resultAddDownLoad = new AppUiCallBack.ResultAddDownLoad();
                            // addDownload fills the succeed, fail and exist counts that pick the
                            // tip text below.
                            appuiCallBackImpl.addDownload(listSelectInfos,loader,resultAddDownLoad);
                            int         nSelectCount = listSelectInfos.size();
                            final String     strTips;
                            final boolean    bNeedTransfer;
                            // The checks run in order: nothing selected, all failed, all
                            // succeeded, then a mixed result. For example, with 5 selected, 3
                            // succeeded and 2 existing, the last branch formats the tip with 3 and
                            // 2. With 5 of 5 failed, the tip reports failure but bNeedTransfer is
                            // still true.
                            if(nSelectCount == 0){
                                strTips =  getResources().getString(R.string.sysnotify_setting_transfer_havenot_select);
                                bNeedTransfer =false;
                            }
                            else if(resultAddDownLoad.nFailedCount==nSelectCount){
                                strTips =  getResources().getString(R.string.sysnotify_setting_transfer_addfailed);
                                bNeedTransfer =true;
                            }
                            else if(resultAddDownLoad.nSucceedCount == nSelectCount){
                                strTips =  String.format(getResources().getString(R.string.sysnotify_setting_transfer_addscuess),resultAddDownLoad.nSucceedCount);
                                bNeedTransfer =true;
                            }
                            else {
                                strTips =  String.format(getResources().getString(R.string.sysnotify_setting_transfer_addtips),resultAddDownLoad.nSucceedCount,resultAddDownLoad.nExistCount);
                                bNeedTransfer =true;
                            }
                            // Captures the final tip and flag so onNotify can run on the UI thread
                            // after sendNotify posts it through mHandler.
                            class NotifyImpl extends ActCmn.Notify
                            {
                                @Override
                                public void onNotify()
                                {
                                    hideWorkingDlg();
                                    ((AppMain)getApplication()).getLCC().GetUIDv().popSysNotify(AppListAct.this,strTips);

                                    // The workers are stopped before the transfer screen opens.
                                    // This activity itself is not finished here.
                                    if(bNeedTransfer==true){
                                        endThread();
                                        Intent intent = new Intent(AppListAct.this, SettingTransferAct.class);
                                        startActivity(intent);
                                    }
                                }
                            }
                            sendNotify(new NotifyImpl());
                        }
                    }.start();

                }
            }
        });

        // The layout may lack the custom back button. When it is present, it does the same
        // teardown as onBackPressed.
        View v = findViewById(R.id.custombtnback);
        if( v != null )
        {
            v.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            endThread();
                            dealBeforeFinish();
                            finish();
                        }
                    }
            );
        }

        // Checking the box selects every position from 0 to count-1; for example, 4 apps gives
        // [0,1,2,3]. Unchecking clears the list. The adapter is refreshed so each row's checkbox
        // matches.
        final CheckBox checkBox = (CheckBox)findViewById(R.id.checkbox_all);
        checkBox.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(checkBox.isChecked())
                {
                    listSelectInfos.clear();
                    int nCount = 0;
                    if(loader!=null){
                        nCount = loader.getAppCount();
                    }

                    for(int i=0;i<nCount;i++){
                        listSelectInfos.add(i);
                    }
                }
                else
                {
                    listSelectInfos.clear();
                }
                ((GridViewAdapter)gv.getAdapter()).notifyDataSetChanged();
            }
        }
        );

        // initDisplayMode runs first so select mode is already on when notifyCheckBox syncs the
        // select-all box with the restored selection.
        initDisplayMode();
        notifyCheckBox();

        UIWRLayout rl = (UIWRLayout)getRootView();
        // With no loader or no apps, a background message replaces the grid. Either the selection
        // controls or the select button is hidden, depending on the mode.
        if( loader == null || loader.getAppCount() == 0 )
        {
            rl.setBackgroundText(getResources().getString(R.string.bkg_nobackupapp));
            if(m_bIsSelectMode) {
                checkBox.setVisibility(View.GONE);
                ViewGroup lay_bottom = (ViewGroup)findViewById(R.id.lay_bottom);
                lay_bottom.setVisibility(View.GONE);
            }
            else{
                btn_select.setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Each call creates fresh workers, so endThread in onStop must run before the next
        // onStart.
        startThread();
    }
    /**
     * Forces select mode on and applies the matching visibility. In browse state it relabels the
     * OK button as download before redrawing the grid.
     */
    public void initDisplayMode()
    {
        final ShareDriver       sd              = AppMain.GetApplication().getLCC().GetShareDv();
        CheckBox    checkbox_all    = (CheckBox)findViewById(R.id.checkbox_all);
        ViewGroup   lay_bottom      = (ViewGroup)findViewById(R.id.lay_bottom);
        Button      btn_edit = (Button) findViewById(R.id.btn_select);
        m_bIsSelectMode = true;

        if(m_bIsSelectMode)
        {
            checkbox_all.setVisibility(View.VISIBLE);
            lay_bottom.setVisibility(View.VISIBLE);
            btn_edit.setVisibility(View.GONE);
        }
        else
        {
            checkbox_all.setVisibility(View.GONE);
            lay_bottom.setVisibility(View.GONE);
            btn_edit.setVisibility(View.VISIBLE);
        }
        if(sd.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BROWSE) {
            Button btn_ok = (Button) findViewById(R.id.btn_ok);
            btn_ok.setText(R.string.widget_text_download);
        }
        GridView gv = (GridView) findViewById(R.id.gridview);
        ((GridViewAdapter) gv.getAdapter()).setIsSelectMode(m_bIsSelectMode);
        ((GridViewAdapter) gv.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Toggles select mode. Both branches clear the selection, and entering the mode also unchecks
     * the select-all box through notifyCheckBox.
     */
    public void changeSelectMode()
    {
        CheckBox    checkbox_all    = (CheckBox)findViewById(R.id.checkbox_all);
        ViewGroup   lay_bottom      = (ViewGroup)findViewById(R.id.lay_bottom);
        Button      btn_edit = (Button) findViewById(R.id.btn_select);
        m_bIsSelectMode = !m_bIsSelectMode;
        if(m_bIsSelectMode)
        {
            checkbox_all.setVisibility(View.VISIBLE);
            lay_bottom.setVisibility(View.VISIBLE);
            btn_edit.setVisibility(View.GONE);
            listSelectInfos.clear();
            notifyCheckBox();
        }
        else
        {
            checkbox_all.setVisibility(View.GONE);
            lay_bottom.setVisibility(View.GONE);
            btn_edit.setVisibility(View.VISIBLE);
            listSelectInfos.clear();
        }
        GridView gv = (GridView) findViewById(R.id.gridview);
        GridViewAdapter adapter = (GridViewAdapter)gv.getAdapter();
        adapter.setIsSelectMode(m_bIsSelectMode);
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the select-all box checked only when every app is selected. Size equality is enough
     * because the click handlers never add duplicates. For example, 3 apps with [0,2] unchecks the
     * box, and [0,1,2] checks it. Zero apps always unchecks it. Nothing happens outside select
     * mode or without a loader.
     */
    public void notifyCheckBox(){
        if(m_bIsSelectMode) {
            AppBrowserDesc appdesc = (AppBrowserDesc) getIntent().getSerializableExtra("AppBrowserDesc");
            AppLoader loader = appdesc.iinterface.getAppLoader();
            if (loader != null) {
                CheckBox checkbox_all = (CheckBox) findViewById(R.id.checkbox_all);
                if (loader.getAppCount() == listSelectInfos.size()&&loader.getAppCount()>0) {
                    if (checkbox_all.isChecked() == false) {
                        checkbox_all.setChecked(true);
                    }
                } else {
                    if (checkbox_all.isChecked() == true) {
                        checkbox_all.setChecked(false);
                    }
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        endThread();
        super.onStop();
    }


    private void startThread()
    {
        AppBrowserDesc           appdesc = (AppBrowserDesc)getIntent().getSerializableExtra("AppBrowserDesc");

        // Workers start before the grid is redrawn, so the getView calls triggered below find
        // m_thdLoadThumb set and queue icon tasks.
        m_thdLoadThumb = new LoadThumbThread[appdesc.nMultiThreadCount];
        for( int x = 0; x < appdesc.nMultiThreadCount; x++ )
        {
            m_thdLoadThumb[x] = new LoadThumbThread("APPLoadThumbThread");
            m_thdLoadThumb[x].start();
        }

        GridView          gv         = (GridView)findViewById(R.id.gridview);
        ((GridViewAdapter)gv.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Synchronized because it is reached from onStop, onBackPressed, the back button and both OK
     * paths. The null checks let repeated calls do nothing.
     */
    private synchronized void endThread()
    {
        AppBrowserDesc           appdesc = (AppBrowserDesc)getIntent().getSerializableExtra("AppBrowserDesc");

        if( m_thdLoadThumb != null )
        {
            for( int x = 0; x < appdesc.nMultiThreadCount; x++ )
            {
                if( m_thdLoadThumb[x] != null )
                {
                    // Each worker is told to stop and then joined before its slot is cleared, so
                    // no worker is still decoding when the array is dropped.
                    m_thdLoadThumb[x].setStopCmd();
                    m_thdLoadThumb[x].Join();
                    m_thdLoadThumb[x] = null;
                }
            }
            m_thdLoadThumb = null;
        }

        GridView          gv         = (GridView)findViewById(R.id.gridview);

        // Clears the bitmaps of the visible cells so they no longer hold decoded icons once
        // loading stops.
        for( int x=0;  x<gv.getChildCount(); x++ )
        {
            View v = gv.getChildAt(x);
            if( v == null ) continue;

            ImageView   iv = (ImageView)v.findViewById(R.id.imageview);
            if( iv != null )
            {
                iv.setImageBitmap(null);
            }
        }

    }

    /**
     * Swaps in an adapter with no items so the grid discards its cells before the activity
     * finishes.
     */
    public void dealBeforeFinish()
    {
        GridView          gv         = (GridView)findViewById(R.id.gridview);
        gv.setAdapter(new EmptyAdapter());
    }

    @Override
    public void onBackPressed()
    {
        endThread();
        dealBeforeFinish();
        super.onBackPressed();
    }

    /**
     * Pairs a decoded bitmap with the task that requested it, so MyHandler can find the target
     * cell and check freshness.
     */
    private class LoadThumbResult
    {
        Bitmap bmp;
        LoadThumbTask t;
    }

    /**
     * nIndex is the adapter position, lUpdateTime is the time in milliseconds when the task was
     * queued, and v is the cell root that requested the icon.
     */
    private class LoadThumbTask
    {
        public int      nIndex;
        public long lUpdateTime;
        public View     v;
    }

    /**
     * The task list is shared between the UI thread, which pushes tasks, and the worker, which
     * pops them, so every access in pushTask and the loop goes through lr.
     */
    private class LoadThumbContext
    {
        ArrayList<LoadThumbTask>    tasks   = new ArrayList<LoadThumbTask>();
        Lock                        lr      = new ReentrantLock();
    }

    private class LoadThumbThread extends ThreadEx
    {
        private LoadThumbContext m_ctx  = new LoadThumbContext();
        /**
         * Set by endThread from the UI thread or by the worker itself when Sleep fails. It is
         * reset when run exits.
         */
        private boolean     m_bStopCmd;

        public LoadThumbThread( String strName )
        {
            super(strName);
        }

        public void setStopCmd()
        {
            m_bStopCmd = true;
        }

        /**
         * Before appending, removes any queued task for the same cell view or the same position,
         * so a recycled cell keeps only its newest request. For example, a queue holding (3,
         * viewA) plus a push of (7, viewA) leaves only (7, viewA). A null task is rejected with
         * false.
         */
        public boolean pushTask( LoadThumbTask t )
        {
            if( t == null ) return false;

            m_ctx.lr.lock();

            Iterator<LoadThumbTask> it = m_ctx.tasks.iterator();
            while( it.hasNext() )
            {
                LoadThumbTask told = it.next();
                if( told.v == t.v || told.nIndex == t.nIndex )
                {
                    it.remove();
                }
            }

            m_ctx.tasks.add(t);
            m_ctx.lr.unlock();

            return true;
        }

        @Override
        public void run()
        {
            super.run();

            AppBrowserDesc   appdesc =  (AppBrowserDesc)getIntent().getSerializableExtra("AppBrowserDesc");
            AppLoader        loader  = appdesc.iinterface.getAppLoader();

            while( !m_bStopCmd )
            {
                m_ctx.lr.lock();

                LoadThumbTask           t       = null;

                if( !m_ctx.tasks.isEmpty() )
                {
                    // Takes the newest task first, so cells just scrolled into view load before
                    // older requests.
                    t = m_ctx.tasks.get(m_ctx.tasks.size()-1);
                    m_ctx.tasks.remove(m_ctx.tasks.size()-1);
                }

                m_ctx.lr.unlock();

                if( t == null )
                {
                    // When idle, the worker polls with Sleep(10). If Sleep returns false, the
                    // thread sets its own stop flag and leaves the loop.
                    if( Sleep(10) == false )
                    {
                        setStopCmd();
                    }
                    continue;
                }

                // A missing stream skips the task, and the cell keeps its placeholder.
                AppIconStream   stm     = loader.createAppIconStream(t.nIndex);
                if( stm == null ){
                    continue;
                }
                // A bitmap already cached in the icon descriptor is used as is. Otherwise the icon
                // is decoded from the stream with an argument of 1.
                AppIconDesc descImage = loader.getAppIconDesc(t.nIndex);
                Bitmap      bmp         = descImage.bitmap;
                if(bmp==null) {
                    bmp = AppBrowserUtil.createBitmapFromAppStream(stm, 1);
                }
                if( bmp != null )
                {
                    LoadThumbResult    res = new LoadThumbResult();

                    res.t   = t;
                    res.bmp = bmp;

                    // Only non-null bitmaps are posted, and the handler applies them on its looper
                    // thread.
                    Message msg = new Message();
                    msg.obj = res;
                    m_h.sendMessage(msg);
                }

                // The stream is released after each task that created one, whether or not decoding
                // produced a bitmap.
                loader.releaseAppIconStream(stm);
            }

            // Drops pending tasks and clears the stop flag on exit.
            m_ctx.tasks.clear();
            m_bStopCmd = false;
        }

    }

    class MyHandler extends Handler
    {
        public WeakReference<AppListAct> m_act;

        public MyHandler(AppListAct act)
        {
            m_act = new WeakReference<AppListAct>(act);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Messages without a result object are ignored.
            if( msg.obj == null ) return;

            LoadThumbResult    res = (LoadThumbResult)msg.obj;
            // Stale-result check: the bitmap is applied only when the task was queued after the
            // row's last recorded update and the row still shows the task's index.
            Tag tag = getViewTag(res.t.v);
            if( res.t.lUpdateTime > tag.lLastUpdateTime && tag.nIndex == res.t.nIndex )
            {
                ImageView   iv = (ImageView)res.t.v.findViewById(R.id.imageview);
                iv.setImageBitmap(res.bmp);
            }
        }
    }

    /**
     * Reports zero items, so the grid never asks it for a view. Its only job is to make the grid
     * release its cells.
     */
    class EmptyAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    /**
     * Binds each position to a cell showing the app's icon, name, size and, in select mode, a
     * checkbox tied to listSelectInfos.
     */
    class GridViewAdapter extends BaseAdapter
    {
        private boolean m_bIsAdapterSelectMode;
        public void setIsSelectMode(boolean bIsSelectMode)
        {
            m_bIsAdapterSelectMode = bIsSelectMode;
        }
        @Override
        public int getCount() {
            // Returns 0 when the intent has no descriptor or the descriptor has no loader.
            // Otherwise it asks the loader on every call, so the count always follows the loader.
            int         nCount  = 0;
            AppBrowserDesc     appdesc = (AppBrowserDesc)getIntent().getSerializableExtra("AppBrowserDesc");
            if( appdesc != null )
            {
                AppLoader   loader  = appdesc.iinterface.getAppLoader();
                if( loader != null )
                {
                    nCount      = loader.getAppCount();
                }
            }
            return nCount;
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are the positions themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            AppBrowserDesc  abdesc  = (AppBrowserDesc)getIntent().getSerializableExtra("AppBrowserDesc");
            AppLoader loader  = abdesc.iinterface.getAppLoader();
            AppDesc   appDesc = loader.getAppDesc(position);

            // New cells get a fresh Tag. Recycled cells keep theirs, and nIndex is overwritten so
            // results still pending for the cell's old position fail the check in MyHandler.
            if( convertView == null )
            {
                LayoutInflater  inflater = (LayoutInflater)AppListAct.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_appthumbnail, parent, false);
                convertView.setTag(new Tag());
            }

            Tag         tag = (Tag)convertView.getTag();
            tag.nIndex          = position;

            ImageView iv = (ImageView) convertView.findViewById(R.id.imageview);
            // A cached icon is shown directly. Otherwise the placeholder is shown, unless
            // nLoadingBitmap is -1, and a task is queued to decode the icon.
            if( appDesc.iconDesc.bitmap != null )
            {
                iv.setImageBitmap(appDesc.iconDesc.bitmap);
            }
            else
            {
                if( abdesc.nLoadingBitmap != -1 )
                {
                    iv.setImageBitmap( BitmapFactoryEx.decodeResource(getResources(),abdesc.nLoadingBitmap) );
                }

                if( m_thdLoadThumb != null )
                {
                    LoadThumbTask t = new LoadThumbTask();

                    t.nIndex    = position;
                    t.v         = convertView;
                    t.lUpdateTime  = System.currentTimeMillis();

                    // Picks a worker at random. For example, Math.random() giving 0.37521 yields
                    // 3752, and 3752 % 4 = 0 with four threads. The bounds and null checks skip
                    // queuing when the slot is not usable.
                    int nSelectThreadIndex = (int)(Math.random()*10000)%abdesc.nMultiThreadCount;
                    if( nSelectThreadIndex < m_thdLoadThumb.length && m_thdLoadThumb[nSelectThreadIndex] != null )
                    {
                        m_thdLoadThumb[nSelectThreadIndex].pushTask(t);
                    }
                }
            }

            AppDesc descApp = loader.getAppDesc(position);

            TextView tv = (TextView)convertView.findViewById(R.id.name);
            String strAppName = descApp.strAppName;
            // The name falls back in order: the stored name, then a name looked up from the
            // package, then the package name itself.
            if (AlgoString.isEmpty(strAppName)) {
                strAppName = AppCommon.getAppNameByPackageName(AppListAct.this,descApp.strPackageName);
            }
            if (AlgoString.isEmpty(strAppName)) {
                strAppName = descApp.strPackageName;
            }
            tv.setText(strAppName);

            TextView tvSize = (TextView)convertView.findViewById(R.id.size);
            tvSize.setText( Util.getSizeDisplayString(descApp.lSize));

            final CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkbox_select);
            final int    nPosition  = position;
            // Outside select mode the row checkbox is hidden and no listeners are attached in this
            // call.
            if(m_bIsAdapterSelectMode==false)
            {
                checkBox.setVisibility(View.GONE);
            }
            else
            {
                checkBox.setVisibility(View.VISIBLE);
                boolean bIsSelect = listSelectInfos.contains(nPosition);
                checkBox.setChecked(bIsSelect);
                // CompoundButton toggles before calling onClick, so isChecked is already the new
                // state. The contains checks keep the list free of duplicates, which
                // notifyCheckBox's size comparison relies on.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(checkBox.isChecked())
                        {
                            if(!listSelectInfos.contains(nPosition)){
                                listSelectInfos.add(nPosition);
                            }
                        }else{
                            if(listSelectInfos.contains(nPosition)){
                                listSelectInfos.remove((Integer)nPosition);
                            }
                        }
                        notifyCheckBox();
                    }
                });
                // A click on the cell itself reads the old checkbox state, updates the list in the
                // opposite direction, and then sets the checkbox to match.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(checkBox.isChecked())
                        {
                            if(listSelectInfos.contains(nPosition)){
                                listSelectInfos.remove((Integer)nPosition);
                            }
                            checkBox.setChecked(false);
                        }else{
                            if(!listSelectInfos.contains(nPosition)){
                                listSelectInfos.add(nPosition);
                            }
                            checkBox.setChecked(true);
                        }
                        notifyCheckBox();
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Static and holding only a weak reference, so queued notifications do not keep the activity
     * alive. Overriding dispatchMessage runs onNotify directly and skips the message when the
     * activity is gone or the payload is not a Notify.
     */
    static class HandlerEx extends Handler {
        private WeakReference<AppListAct> reference = null;

        public HandlerEx(AppListAct act) {
            reference = new WeakReference<AppListAct>(act);
        }

        @Override
        public void dispatchMessage(Message msg) {
            if( reference.get() == null || msg.obj == null || !ActCmn.Notify.class.isInstance(msg.obj) ) return;

            ActCmn.Notify n = (ActCmn.Notify)msg.obj;
            n.onNotify();
        }
    }
    /**
     * Created with the activity, so it runs notifications on the looper of the constructing
     * thread.
     */
    Handler mHandler = new HandlerEx(this);
    /**
     * Lets background threads, such as the download thread, run a Notify on that looper.
     * Message.obtain reuses pooled messages.
     */
    private void sendNotify(ActCmn.Notify n) {
        Message msg = Message.obtain();
        msg.obj = n;
        mHandler.sendMessage(msg);
    }
}
