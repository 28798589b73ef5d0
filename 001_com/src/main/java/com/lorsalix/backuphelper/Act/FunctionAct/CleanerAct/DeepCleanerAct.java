/*
 * Runs a deep junk scan, shows its live progress, groups the files found into categories the user
 * can select, and deletes the chosen ones. startScanJunk starts or joins a collection in
 * CleanDriver. triggerNext and UIHandler then repaint the header every 32 ms until the collect
 * context reports completion. JunkScanTask groups the garbage files off the main thread into
 * per-category row lists, which JunkAdapter shows under headers with a default selection plus
 * per-row exceptions. The clean button stops a running scan, stops a running cleanup, or starts
 * JunkCleanupTask, whose progress callbacks post back to UIHandler before CleanerFinishedAct is
 * opened.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct.CleanerMainAct.AdapterItemInfo;
import com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct.CleanerMainAct.JunkTypeClassInfo;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageMgr;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CleanupResult;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CollectParam;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CollectResult;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.GarbageFileInfo;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.SpecialList;
import com.lorsalix.backuphelper.Driver.CleanDriver.CleanDriver;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgRRColorGradual;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWCircleImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWRRPBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIDrawerLayout;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayoutClick;
import com.lorsalix.backuphelper.UIExt.UIWidget.ProgressBar.UIGradientProgressView;
import com.lorsalix.backuphelper.UIExt.UIWidget.StickyHeaderView.InnerRecyclerView;
import com.lorsalix.backuphelper.UIExt.UIWidget.StickyHeaderView.LinearDividerItemDecoration;
import com.lorsalix.backuphelper.UIExt.UIWidget.StickyHeaderView.StickyHeaderRecyclerAdapter;
import com.lorsalix.backuphelper.UIExt.UIWidget.StickyHeaderView.StickyHeaderRecyclerView;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.UIStatusBox;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.UIWAsyncLoadImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Implements GestureDirector so that contentLayout can be given canScrollVertically. A single
 * onClick serves the back, setting and clean buttons.
 */
public class DeepCleanerAct extends ActivityEx implements View.OnClickListener, UIDrawerLayout.GestureDirector
{
    private static final String TAG = DeepCleanerAct.class.getSimpleName();
    /**
     * Byte thresholds used by convert. 1024 cubed is 1,073,741,824, which still fits in an int, so
     * the chosen unit can be returned boxed and switched on as a case label.
     */
    public static final int UNIT_GB = 1_024 * 1024 * 1024;
    public static final int UNIT_MB = 1_024 * 1024;
    public static final int UNIT_KB = 1_024;

    // 描述垃圾数据的列表
    private static final int[] CLASS_TITLE_RES_IDS = new int[]
            {
                    R.string.widget_cleanup_title_cache,
                    R.string.widget_cleanup_title_ad,
                    R.string.widget_cleanup_title_residual,
                    R.string.widget_cleanup_title_apk,
                    R.string.widget_cleanup_title_memory,
                    R.string.widget_cleanup_title_system_cache,
                    R.string.widget_cleanup_title_other_item,
                    R.string.widget_cleanup_title_large_file
            };

    // 与 CLASS_TITLE_RES_IDS 一一对应的垃圾节点类型, -1 表示其它垃圾
    private final int[] CLASS_NODE_TYPE_IDS = new int[]
            {
                    3,
                    2,
                    1,
                    7,
                    21,
                    20,
                    -1,
                    12
            };

    /**
     * @see #CLASS_TITLE_RES_IDS
     */
    private static final int ADAPTER_INDEX_JUNK_CACHE        = 0;
    /**
     * Each index names a slot in CLASS_TITLE_RES_IDS, in CLASS_NODE_TYPE_IDS and in the
     * per-category array built by JunkScanTask. Header items keep it as subItemIndex, so the link
     * survives re-sorting of the adapter list.
     */
    private static final int ADAPTER_INDEX_JUNK_AD           = 1;
    private static final int ADAPTER_INDEX_JUNK_EXT_DATA     = 2;
    private static final int ADAPTER_INDEX_JUNK_APK          = 3;
    private static final int ADAPTER_INDEX_JUNK_MEMORY       = 4;
    private static final int ADAPTER_INDEX_JUNK_SYSTEM_CACHE = 5;
    private static final int ADAPTER_INDEX_JUNK_OTHER        = 6;
    private static final int ADAPTER_INDEX_LARGE_FILE        = 7;

    /**
     * Message codes for UIHandler. WHAT_PROGRESS_UPDATED is also reused as the success code of the
     * messages the two tasks return, but those are only read in onPostExecute and never reach the
     * handler directly.
     */
    private static final int WHAT_PROGRESS_UPDATED = 1;
    private static final int WHAT_SCAN_FINISHED = 2;
    private static final int WHAT_START_CLEAN_JUNK = 3;
    private static final int WHAT_OVER_CLEAN_JUNK = 4;
    private static final int WHAT_STOP_SCAN = 5;
    private static final int WHAT_PROGRESS_UPDATED_CLENAUP = 6;
    private static final int WHAT_STOP_CLEANUP = 7;

    /**
     * Delay in milliseconds between scan-progress repaints. Each WHAT_PROGRESS_UPDATED schedules
     * the next one, so while collecting the header refreshes roughly thirty times a second.
     */
    public static final long TRIGGER_DELTA = 32;

    private UIDrawerLayout                 contentLayout;
    private StickyHeaderRecyclerView       stickyHeaderRecyclerView;
    private JunkAdapter                    adapter;
    private UIHandler                      uiHandler;
    /**
     * Keep-work callback taken from CleanDriver when the scan starts. It is handed to
     * FileGarbageMgr.Cleanup, and the clean button calls its end() to stop a running cleanup.
     */
    private CleanDriver.SimKeepWorkCallBack kwcb;

    /**
     * Raised in onDestroy and checked by both tasks' onPostExecute, so results that arrive after
     * the screen is gone update no views.
     */
    private boolean isDestroyed;

    /**
     * Smoothed values shown while scanning. triggerNext moves the count and size a quarter of the
     * way toward the live collect counters each tick, and steps the shown path index forward by
     * one.
     */
    private long oldProgressCount;
    private long oldProgressSize;
    private int oldPathItemNameIndex;
    /**
     * Shared state of the running collection, fetched from CleanDriver. Its ctrCollect counters
     * feed the progress display, and its res is what JunkScanTask groups.
     */
    private CleanDriver.CollectContext collectContext;

    /**
     * 清理按钮
     */
    private UIWRRPBtn cleanBtn;
    /**
     * Scan progress bar on a 0 to 1000 scale, driven by refreshProgress.
     */
    private UIGradientProgressView m_UIGradientProgressView;  // 进度条
    /**
     * Cleanup progress bar in the finished header, assigned in refreshUIScanFinished.
     */
    private UIGradientProgressView m_UIGradientProgressViewCleanUp;  // 进度条
    private TextView m_TxCleanUpTips;
    private ViewGroup      m_ViewToolBar;

    /**
     * Remaining selected size and file count. refreshUIScanFinished seeds them,
     * refreshJunkCapacity replaces the size on every selection change, and InternalProgressCB
     * lowers both from the cleanup thread, hence the atomic holders.
     */
    private AtomicLong   m_SizeAll = new AtomicLong();
    private AtomicLong   m_CountAll = new AtomicLong();

    /**
     * Running total of bytes reported deleted by InternalProgressCB. It is used as the freed size
     * when a cleanup is stopped by the user.
     */
    private AtomicLong   m_cleanUpSizeAll =  new AtomicLong();

    /**
     * Set by the stop-cleanup waiter thread. It makes JunkCleanupTask.onPostExecute report
     * m_cleanUpSizeAll instead of the planned size minus the size left uncleaned.
     */
    private boolean      bIsInterrupted;
    private static final DecimalFormat UNIT_FORMAT;

    static
    {
        // Two fixed decimals for every scaled size, so 1.5 MB prints as 1.50.
        UNIT_FORMAT = new DecimalFormat("0.00");
    }

    /**
     * Picks the largest of GB, MB and KB that is not above the size, and formats the quotient with
     * two decimals. Below 1024 the raw byte count is returned with unit 0. For 1,572,864 bytes the
     * MB branch gives 1572864 / 1048576 = 1.5, so the result is {"1.50", UNIT_MB}; for 500 it is
     * {"500", 0}. The returned unit is the divisor itself.
     */
    public static strictfp Object[] convert(long sizeInByte)
    {
        String  val;
        double f_val;
        int     unit;

        if (UNIT_GB <= sizeInByte)
        {
            unit    = UNIT_GB;
            f_val   = unit;
            val     = UNIT_FORMAT.format(sizeInByte / f_val);
        }
        else if (UNIT_MB <= sizeInByte)
        {
            unit    = UNIT_MB;
            f_val   = unit;
            val     = UNIT_FORMAT.format(sizeInByte / f_val);
        }
        else if (UNIT_KB <= sizeInByte)
        {
            unit    = UNIT_KB;
            f_val   = unit;
            val     = UNIT_FORMAT.format(sizeInByte / f_val);
        }
        else
        {
            unit = 0;
            val = Long.toString(sizeInByte);
        }

        return new Object[] {val, unit};
    }

    /**
     * Turns a byte count into the formatted number and a localized unit label. Any unit other than
     * GB, MB or KB, which means the 0 returned for sizes below 1024, maps to the byte label.
     */
    public static String[] getCapacityValueAndUnit(Resources res, long sizeInByte)
    {
        Object[] value = convert(sizeInByte);
        int unitResId;
        // The unit comes back boxed in an Object[], and this cast unboxes it so it can match the
        // int constants used as case labels.
        switch ((int) value[1])
        {
            case UNIT_GB:
                unitResId = R.string.widget_text_cleanup_size_units_gb;
                break;
            case UNIT_MB:
                unitResId = R.string.widget_text_cleanup_size_units_mb;
                break;
            case UNIT_KB:
                unitResId = R.string.widget_text_cleanup_size_units_kb;
                break;
            default:
                unitResId = R.string.widget_text_cleanup_size_units_byte;
        }
        return new String[] {(String) value[0], res.getString(unitResId)};
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);
        // The layout is shared with the other cleaner screens; on this one the
        // deep_cleanup_button_container is hidden.
        setContentView(R.layout.act_cleaner_main);

        // Created before anything can post to it, because startScanJunk at the end of onCreate
        // schedules the first progress message at once.
        uiHandler = new UIHandler(this);

        m_ViewToolBar = (ViewGroup) findViewById(R.id.toolbar);
        contentLayout = (UIDrawerLayout)findViewById(R.id.content);
        contentLayout.setGestureDirector(this);
        cleanBtn = (UIWRRPBtn)findViewById(R.id.clean_btn);
        cleanBtn.setOnClickListener(this);

        View view = findViewById(R.id.deep_cleanup_button_container);
        view.setVisibility(View.GONE);

        m_UIGradientProgressView = (UIGradientProgressView) findViewById(R.id.gradientProgressV);
        // refreshProgress advances this bar 10 steps per tick and only sets 1000 when the scan
        // completes.
        m_UIGradientProgressView.setMax(1000);
        m_UIGradientProgressView.setProgress(0);

        // Looks up the rounded-rect gradient background present of the clean button and flattens
        // it, with zero corner radius and no border.
        UIPBkgRRColorGradual rt =
                (UIPBkgRRColorGradual) cleanBtn.getCtn().getPresentByName(UIPBkgRRColorGradual.class.getName(), 0);
        rt.setDefRR(0.0f);
        rt.setBorderWidth(0.0f);

        stickyHeaderRecyclerView = (StickyHeaderRecyclerView)findViewById(R.id.stickyHeaderRecyclerView);
        LinearDividerItemDecoration dividerItemDecoration = new LinearDividerItemDecoration(getResources(),
                R.drawable.divider_list, false);
        stickyHeaderRecyclerView.addItemDecoration(dividerItemDecoration);
        // The adapter starts with one empty header per category from makeInitializationData. Rows
        // only arrive through updateJunkData after the scan.
        adapter = new JunkAdapter(makeInitializationData(), this);
        stickyHeaderRecyclerView.setAdapter(adapter);

        // 按钮
        initButton();

        
        // Touch handling on the drawer layout stays off for the whole scan. It is switched back on
        // when the header animation in refreshUIScanFinished ends.
        contentLayout.closeTouchEvent();
        startScanJunk();
    }

    /**
     * 开始扫描垃圾数据
     */
    private void startScanJunk() {
        // Starts a DEEP collection only when CleanDriver is not already collecting. Otherwise this
        // screen attaches to the running collection and just follows its context.
        AppMain ui = (AppMain)getApplicationContext();
        LogicControlCenter lcc = ui.getLCC();
        CleanDriver cd = lcc.getCleanDriver();
        kwcb = cd.GetKeepWorkCallBack();

        if(!cd.IsCollecting()) {
            CollectResult res = new CollectResult();
            // The result gets a fresh, empty garbage list, and both collect limits are passed as
            // -1, before BeginCollect is called.
            res.listGarbageFile = new ArrayListEx<GarbageFileInfo>();
            CollectParam param = new CollectParam();
            param.nCollectMaxFileCount = -1;
            param.lCollectMaxFileSize = -1;

            cd.BeginCollect(param, null, FileGarbageCommon.SCAN_TYPE.DEEP, res);


            AppMain appMain = AppMain.GetApplication();
            LogicControlCenter lccTemp = appMain.getLCC();
            UserSharedPrefs usp = lccTemp.getUserSharedPerfs();

            // Statistics: the first deep scan only stores a start time. Each later scan records
            // the time between the stored start and now under garbageex_interval_time, then stores
            // now as the new start.
            String sStartTime = usp.getStartCollectTime(true);
            if(sStartTime == null)
            {
                usp.setStartCollectTime(Util.getCurrentTime(), true);
            }
            else
            {
                String sCurrentTime = Util.getCurrentTime();

                lccTemp.GetStatDriver().record("msg", "garbageex_interval_time",
                        String.format("type=\"%s\" interval_usetime=\"%d\"", "deep", Util.diffTime(sCurrentTime, sStartTime)));

                usp.setStartCollectTime(sCurrentTime, true);
            }
        }

        // Without a collect context no progress loop is started.
        collectContext = cd.GetCollectContext();
        if(collectContext != null) {
            triggerNext();
        }
     }

    // =============================================================================================
    // 视图刷新函数
    private void triggerNext() {
        // One tick of the progress loop. It reads the live counters, eases the shown values toward
        // them, and posts a pooled ProgressInfo to UIHandler after TRIGGER_DELTA ms. The handler
        // calls back here until the collection reports bComplete.
        CleanDriver.CollectStepResult res = collectContext.ctrCollect;

        // Advances the shown path by one entry per tick, never past the last collected name. With
        // an empty name list the index stays at 0.
        oldPathItemNameIndex = Math.min(oldPathItemNameIndex+1, res.listItemName.isEmpty() ? 0 : res.listItemName.size() - 1);

        // Exponential smoothing toward the live counter. With a shown count of 0 and a real count
        // of 400, successive ticks show 100, then 175, then 231, because += on a long truncates
        // the double product each time.
        oldProgressCount += (res.alGarbageCount.get() - oldProgressCount) * 0.25;
        oldProgressSize += (res.alGarbageSize.get() - oldProgressSize) * 0.25;

        // An empty name list yields an empty path string instead of indexing into the list.
        CleanerMainAct.ProgressInfo info = CleanerMainAct.ProgressInfo
                .get(res.listItemName.isEmpty() ? "" : res.listItemName.get(oldPathItemNameIndex),
                        oldProgressCount, oldProgressSize);
        Message msg = uiHandler.obtainMessage(WHAT_PROGRESS_UPDATED);
        msg.obj = info;

         uiHandler.sendMessageDelayed(msg,TRIGGER_DELTA);
    }

    private void loadScanData() {
        // Marks the scan finished on the handler and starts grouping the collected files. The
        // grouped result comes back through WHAT_SCAN_FINISHED.
        uiHandler.isScanFinished = true;
        JunkScanTask junkScanTask = new JunkScanTask();
        junkScanTask.start(collectContext.res);
    }

    public boolean canScrollVertically(int direction) {
        // Reports true only when the list can no longer scroll in the given direction. This
        // activity is installed as contentLayout's GestureDirector in onCreate.
        return !stickyHeaderRecyclerView.canScrollVertically(direction);
    }

    /**
     * @param count 扫描到的垃圾文件数
     * @param size 扫描到的垃圾文件大小
     * @param bScanComplete 垃圾文件扫描是否完成
     */
    private void refreshProgress(long count, long size, String path, boolean bScanComplete) {

        // The path and the totals are always redrawn. With a size of 0 or less the method returns
        // before touching the bar, even when bScanComplete is true.
        refreshPathWithProgress(path);

        refreshHeadCapacityOnly(count, size);

        if(size <= 0) {
            return;
        }

         refreshProgress(bScanComplete);
    }


    // 刷新垃圾扫描路径的显示
    private void refreshPathWithProgress(String path)
    {
        // The scan header lives in the drawer layout's fixed view, so every lookup goes through
        // getFixedView().
        TextView pathTxtv = (TextView) contentLayout.getFixedView().findViewById(R.id.clean_head_scan_path);
        pathTxtv.setText(path);
    }

    // 刷新进度条 (扫描完成时将进度条置为最大)
    private void refreshProgress(boolean bScanComplete)
    {
        // Progress here is stepped, not measured: each call adds 10 of 1000. Once a step would
        // reach the max, the bar is held at 990, so 985 becomes 995 and the next call sets 990.
        // Only bScanComplete sets 1000.
        m_UIGradientProgressView.setMax(1000);
        if(bScanComplete)
        {
            m_UIGradientProgressView.setProgress(1000);
            return;
        }

        int currentProgress = m_UIGradientProgressView.getProgress() + 10;
        int maxProgrss = m_UIGradientProgressView.getMax();
        if(currentProgress >= maxProgrss)
        {
            m_UIGradientProgressView.setProgress(990);
            return;
        }
        m_UIGradientProgressView.setProgress(currentProgress);
    }

    /**
     * Cleanup counterpart of refreshProgress. UIHandler passes m_CountAll and m_SizeAll, so the
     * header shows what remains, and then the cleanup bar is updated.
     */
    private void refreshProgressCleanUp(long lCount, long lSize, boolean bIsComplete)
    {

        // 总容量 大小显示
        refreshHeadCapacityOnly(lCount, lSize, bIsComplete);

        //清理进度显示
        refreshProgressBarCleanup(bIsComplete);
    }

    /**
     * Cleanup-time header overload. It has no empty-list reset and no colour logic, and
     * bIsComplete does not affect the text.
     */
    private void refreshHeadCapacityOnly(long count, long size, boolean bIsComplete)
    {
        View headerView = contentLayout.getFixedView();

        TextView countTextView = (TextView) headerView.findViewById(R.id.clean_scan_file_amount);
        TextView sizeTextView = (TextView) headerView.findViewById(R.id.clean_head_content_value);
        TextView unitTextView = (TextView) headerView.findViewById(R.id.clean_head_content_unit);

        String[] result = getCapacityValueAndUnit(sizeTextView.getResources(), size);

        if (size >= 0 || count >= 0) {
            countTextView.setText(Long.toString(count));
            sizeTextView.setText(result[0]);
            unitTextView.setText(result[1]);
        }
    }

    private void refreshProgressBarCleanup(boolean bIsComplete)
    {
        // On completion the bar is filled to its max. Otherwise the division by m_CountAll only
        // happens while the remaining count is positive.
        long maxProgress = m_UIGradientProgressViewCleanUp.getMax();
        if(bIsComplete)
        {
            m_UIGradientProgressViewCleanUp.setProgress((int)maxProgress);
        }
        else if(m_CountAll.get() > 0)
        {
            long unitIncremental =  maxProgress / m_CountAll.get();
            m_UIGradientProgressViewCleanUp.setProgress((int) unitIncremental);
        }
    }



    /**
     * Scan-time header refresh. Besides the count and size it redraws the list and picks the theme
     * colour from the size, so the toolbar, header and clean button change colour while scanning.
     */
    private void refreshHeadCapacityOnly(long count, long size) {
        View headerView = contentLayout.getFixedView();

        TextView countTextView = (TextView) headerView.findViewById(R.id.clean_scan_file_amount);
        TextView sizeTextView = (TextView) headerView.findViewById(R.id.clean_head_content_value);
        TextView unitTextView = (TextView) headerView.findViewById(R.id.clean_head_content_unit);

        // Until the collect result holds at least one file, the header shows zero even if the
        // smoothed counters are already above zero.
        if (collectContext.res.listGarbageFile.size() == 0) {
            count = 0;
            size = 0;
        }

        String[] result = getCapacityValueAndUnit(sizeTextView.getResources(), size);
        if (size >= 0 || count >= 0) {
            countTextView.setText(Long.toString(count));
            sizeTextView.setText(result[0]);
            unitTextView.setText(result[1]);
        }
        // adapter is null after onDestroy. While scanning, the headers show live per-category
        // sizes, so every tick redraws them.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }


        int color = R.color.deep_cleanup_button_background_green;
        int resId = R.drawable.shape_bkg_gradient_0;

        // Above 1 GB the MB test is skipped and the colour goes straight to red. For example, 300
        // MB gives res_temp 300, which selects the yellow gradient. Sizes of 1 MB or less keep the
        // green defaults.
        if(size > 1024 * 1024 * 1024L)
        {
            color =  R.color.deep_cleanup_button_text_red;
            resId = R.drawable.shape_bkg_gradient_red;
        }
        else if(size > 1024 * 1024L)
        {
            // This computes the MB value from the byte size, independent of the display locale.
            float res_temp = size / (float) (1024 * 1024L);
            if(res_temp > 800)
            {
                color =  R.color.deep_cleanup_button_text_red;
                resId = R.drawable.shape_bkg_gradient_red;
            }
            else if(res_temp > 200)
            {
                color =  R.color.deep_cleanup_button_text_yellow;
                resId = R.drawable.shape_bkg_gradient_yellow;
            }
        }

        // 红色：超过 800M  黄色：200M~800M  绿色：其余
        m_ViewToolBar.setBackgroundResource(resId);
        contentLayout.getFixedView().setBackgroundResource(resId);
        // cleanBtn is cleared in onDestroy.
        if(cleanBtn != null) {
            cleanBtn.setNormalColor(getResources().getColor(color));
            cleanBtn.invalidate();
        }
    }

    private void showError(int errorResId) {
        // Replaces the header size with an error text and hides the scan, file and unit rows
        // around it.
        View headerView = contentLayout.getFixedView();

        TextView contentView = (TextView) headerView.findViewById(R.id.clean_head_content_value);
        contentView.setText(errorResId);

        headerView.findViewById(R.id.clean_head_scan).setVisibility(View.GONE);
        headerView.findViewById(R.id.clean_head_content_file).setVisibility(View.GONE);
        headerView.findViewById(R.id.clean_head_file).setVisibility(View.GONE);
        headerView.findViewById(R.id.clean_head_content_unit).setVisibility(View.GONE);
    }

    private List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> makeInitializationData()
    {
        // Builds one header item per category in CLASS_TITLE_RES_IDS order, each of view type 2
        // with both statuses at 1 (selected) and no rows. subItemIndex i lets updateJunkData find
        // the matching class result after the list is re-sorted.
        int size = CLASS_TITLE_RES_IDS.length;
        List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> resultList = new ArrayList<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>>(size);

        int checkBoxDisplayStatus = 1;
        for(int i = 0; i < size; i++)
        {
            AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> junkItemInfo = new AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>(2);
            JunkTypeClassInfo junkTypeClassInfo = new JunkTypeClassInfo();
            junkTypeClassInfo.subItemIndex = i;
            junkTypeClassInfo.junkTypeTitleResId = CLASS_TITLE_RES_IDS[i];
            junkTypeClassInfo.displayStatus = checkBoxDisplayStatus;
            junkTypeClassInfo.realStatus = checkBoxDisplayStatus;
            junkItemInfo.setHeader(junkTypeClassInfo);
            resultList.add(junkItemInfo);
        }
        return resultList;
    }

    // 按钮
    private void initButton() 
    {
        // Both are circle image buttons. Their icons are tinted half-transparent white (alpha
        // 0x80), and the back button also gets a fully transparent border. The setting button is
        // wired to this listener but hidden.
        UIWCircleImagePBtn back = (UIWCircleImagePBtn)findViewById(R.id.back);
        back.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_back), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        back.setBitmapColor(0x80ffffff);
        back.setBorderColor(0x00ffffff);
        back.setOnClickListener(this);

        UIWCircleImagePBtn setting = (UIWCircleImagePBtn)findViewById(R.id.setting);
        setting.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_setting), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        setting.setBitmapColor(0x80ffffff);
        setting.setOnClickListener(this);
        setting.setVisibility(View.GONE);
    }
    
    @Override
    public void onClick(View v) 
    {
        switch ( v.getId() )
        {
            case R.id.back:
            {
                finish(); 
                break;
            }

            case R.id.setting:
            {
                settingOptions();
                break;
            }

            case R.id.clean_btn:
            {
                // Scan still running: the driver is asked to stop. A helper thread polls
                // IsCollecting every 10 ms and then posts WHAT_STOP_SCAN, so the partial result
                // gets grouped. A working dialog covers the wait.
                if (collectContext.ctrCollect.bComplete == false) {
                    final AppMain ui = (AppMain) getApplicationContext();
                    final LogicControlCenter lcc = ui.getLCC();
                    final CleanDriver cd = lcc.getCleanDriver();
                    cd.InterruptWorking();

                    class WaitStopScanThreadEx extends ThreadEx
                    {
                        CleanDriver cd;
                        public  WaitStopScanThreadEx(String strThreadName, CleanDriver cleanDriver)
                        {
                            super(strThreadName);
                            cd = cleanDriver;
                        }
                        @Override
                        public void run()
                        {
                            super.run();

                            // Waits off the main thread, so the UI keeps running while the driver
                            // winds down.
                            while(cd.IsCollecting())
                            {
                                Sleep(10);
                            }

                            Message msg = uiHandler.obtainMessage();
                            msg.what = WHAT_STOP_SCAN;
                            uiHandler.sendMessage(msg);
                        }
                    }

                    WaitStopScanThreadEx thread = new WaitStopScanThreadEx("WaitStopScanThreadEx", cd);
                    thread.start();

                    showWorkingDlg(getString(R.string.widget_text_quickcleanup_to_deepcleanup));

                } else if (uiHandler.isCleanUp) {
                    // Cleanup running: end() on the keep-work callback is passed through Cleanup.
                    // The waiter thread then polls isCleanUp, which JunkCleanupTask clears when
                    // Cleanup returns or throws. After that the waiter marks the run as
                    // interrupted and posts WHAT_STOP_CLEANUP.
                    kwcb.end();

                    class WaitStopScanThreadEx extends ThreadEx {
                        CleanDriver.SimKeepWorkCallBack kwcb;

                        public WaitStopScanThreadEx(String strThreadName, CleanDriver.SimKeepWorkCallBack cb) {
                            super(strThreadName);
                            kwcb = cb;
                        }

                        @Override
                        public void run() {
                            super.run();

                            while (true) {
                                if (!uiHandler.isCleanUp) break;
                                Sleep(10);
                            }

                            // Makes onPostExecute report m_cleanUpSizeAll, the bytes the callbacks
                            // reported as deleted, rather than the planned size.
                            bIsInterrupted = true;
                            Message msg = uiHandler.obtainMessage();
                            msg.what = WHAT_STOP_CLEANUP;
                            uiHandler.sendMessage(msg);
                        }
                    }

                    WaitStopScanThreadEx thread = new WaitStopScanThreadEx("WaitStopScanThreadEx", kwcb);
                    thread.start();

                    showWorkingDlg(getString(R.string.widget_text_quickcleanup_to_deepcleanup));

                } else {
                    // Idle after scanning: cleanup starts if the selected size is positive, or if
                    // any category shows the mixed state 3. Otherwise only a toast is shown.
                    boolean bIsAnyChecked = false;
                    if (m_SizeAll.get() <= 0) {
                        int size = adapter.getData().size();
                        for (int i = 0; i < size; ++i) {
                            // Display status 3 is the mixed state. It is set when some, but not
                            // all, rows of a category differ from the category's default.
                            if (adapter.getData().get(i).getHeader().displayStatus == 3) {
                                bIsAnyChecked = true;
                                break;
                            }
                        }
                    } else {
                        bIsAnyChecked = true;
                    }

                    if (bIsAnyChecked) {
                        JunkCleanupTask junkCleanupTask = new JunkCleanupTask();
                        junkCleanupTask.start(getApplicationContext(), adapter.getData());
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.widget_text_cleanup_no_data, Toast.LENGTH_SHORT).show();
                    }

                }

                break;
            }
        }
    }

    private void settingOptions()
    {

    }

    private void refreshUIScanFinished(JunkResultInfo junkResultInfo) {
        // Switches the header from the scan view to the finished view. It sums the selected size
        // (classJunkTempSize) of every category into m_SizeAll, copies the collected count into
        // m_CountAll, labels the clean button with that size, and prepares the cleanup bar and
        // texts.
        long junkSizeNum = 0L;
        for (int i = 0; i < junkResultInfo.datas.length; i++) {
            junkSizeNum += junkResultInfo.datas[i].classJunkTempSize;
        }
        m_SizeAll.set(junkSizeNum);
        m_CountAll.set(collectContext.ctrCollect.alGarbageCount.get());

        String text = "";
        String[] result = getCapacityValueAndUnit(getResources(), junkSizeNum);
        // Zero selected bytes leave the size out of the button label.
        if (junkSizeNum <= 0L) {
            text = "";
        } else {
            text = String.format("%1$s%2$s", result[0], result[1]);
        }

        cleanBtn.setText(getString(R.string.widget_text_clean_clear, text));
        View headView = contentLayout.getFixedView();
        headView.findViewById(R.id.clean_head_scan).setVisibility(View.GONE);
        headView.findViewById(R.id.clean_head_scan_finish).setVisibility(View.VISIBLE);

        m_UIGradientProgressViewCleanUp = (UIGradientProgressView) headView.findViewById(R.id.gradientProgressV_finish);
        // The cleanup bar max is ten steps per collected file here. WHAT_START_CLEAN_JUNK later
        // resets it to one step per file.
        m_UIGradientProgressViewCleanUp.setMax((int)collectContext.ctrCollect.alGarbageCount.get() * 10);
        m_UIGradientProgressViewCleanUp.setProgress(0);
        m_TxCleanUpTips = (TextView) headView.findViewById(R.id.clean_head_cleanup_tips);
        m_TxCleanUpTips.setText(getString(R.string.widget_text_cleanup_deep_tips));

        TextView tv = (TextView) findViewById(R.id.clean_head_content_file);
        tv.setText(getString(R.string.widget_text_cleanup_cleanup_all));
        tv = (TextView) findViewById(R.id.clean_head_file);
        tv.setText(R.string.widget_text_cleanup_cleanup_desc);


        // Colours the deep-cleanup strip from the total found, not from the selected size. Below 1
        // KB the strip keeps its layout colours.
        long value = junkResultInfo.junkTotalSize;
        if(value >= 1024)
        {
            View view = findViewById(R.id.deep_cleanup_button_container_linear);
            TextView text1 = (TextView) findViewById(R.id.deep_cleanup_text);

            if(value > 1024 * 1024 * 1024L)
            {
                view.setBackgroundColor(getResources().getColor(R.color.deep_cleanup_button_text_yellow));
                text1.setTextColor(getResources().getColor(R.color.white_act_item_base));
            }
            else if(value > 1024 * 1024L)
            {
                float res_temp = value / (1024 * 1024L);
                if(res_temp > 800)
                {
                    view.setBackgroundColor(getResources().getColor(R.color.deep_cleanup_button_text_yellow));
                    text1.setTextColor(getResources().getColor(R.color.white_act_item_base));
                }
                else if(res_temp > 200)
                {
                    view.setBackgroundColor(getResources().getColor(R.color.white_act_item_base));
                    text1.setTextColor(getResources().getColor(R.color.deep_cleanup_button_background_green));
                }
            }
        }


        // Animates the fixed header from its current height to the same height over 400 ms. The
        // animation end re-enables the touch events closed in onCreate, so the list only becomes
        // usable after this has run.
        int startValue = headView.getHeight();
        int endValue = startValue;
        ValueAnimator animator = ValueAnimator.ofInt(startValue, endValue);
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentNumber = (Integer) animation.getAnimatedValue();
                contentLayout.setFixedViewHeight(currentNumber);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                contentLayout.openTouchEvent();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    // 刷新界面总容量显示
    private void refreshJunkCapacity(long junkSize) {
        // Called by the adapter after every selection change with the summed junkTempSize of all
        // categories. It stores that sum as the size to clean and relabels the button.
        m_SizeAll.set(junkSize);
        String text = "";
        String[] result = getCapacityValueAndUnit(getResources(), junkSize);
        if (junkSize <= 0L) {
            text = "";
        } else {
            text = String.format("%1$s%2$s", result[0], result[1]);
        }

        cleanBtn.setText(getString(R.string.widget_text_clean_clear, text));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The flag is raised so pending task results are dropped. The adapter is then reset and
        // released, and ProgressInfo.destroy is called for the shared progress-info type.
        isDestroyed = true;
        if (null != adapter) {
            adapter.destroy();
            adapter = null;
        }

        if(cleanBtn != null)
        {
            cleanBtn.setOnClickListener(null);
            cleanBtn = null;
        }

        CleanerMainAct.ProgressInfo.destroy();
    }

    /**
     * One row in a category. It holds either all files of one package and node type, or a single
     * file with no owning package. junkSize is the sum of its files. isSelected starts true and is
     * cleared for critical data and for two kinds of APK.
     */
    private static class JunkUnitInfo {
        /**
         * 描述此类型垃圾的标题
         */
        public String title;
        /**
         * 此项垃圾信息的大小
         */
        public long junkSize;

        /**
         * 此项垃圾的选中状态
         */
        public boolean isSelected = true;

        /**
         * Every file that is passed to Cleanup when this row is selected.
         */
        public List<GarbageFileInfo> junkList;

        /**
         * Set once any of the row's files is critical. The row is then deselected during grouping
         * and shows the warning text.
         */
        public boolean bCriticalData;

        // 已有文件加入后才变为关键数据时的标识
        public boolean bChange = false;

        /**
         * Node type of the last file added. Package rows group by package and node type, so the
         * value is the same for all their files.
         */
        public int nType = -1;

        /**
         * 这项 JunkUnitInfo 对应在列表中的位置
         */
        public int indexPosition = -1;


        /**
         * Set only for package rows and used to load the app icon while binding.
         */
        public String appPackageName;

        /**
         * Filled for APK rows when the file parses. Its app name replaces the title and its icon
         * replaces the default thumbnail.
         */
        public AppCommon.ApkFileSummary apkInfo;

        /**
         * Largest junkSize first. Equal sizes compare as 0, so Collections.sort, being stable,
         * keeps their current order.
         */
        public final static Comparator<JunkUnitInfo> SIZE_DESC_COMPARATOR = new Comparator<JunkUnitInfo>() {
            @Override
            public int compare(JunkUnitInfo lhs, JunkUnitInfo rhs) {
                int result;

                if (lhs.junkSize > rhs.junkSize) {
                    result = -1;
                } else if (lhs.junkSize < rhs.junkSize) {
                    result = 1;
                } else {
                    result = 0;
                }

                return result;
            }
        };

        /**
         * Orders large-file rows by extension group, then by size descending within a group.
         * Titles without a dot come first, then unrecognised extensions, then video, then audio,
         * then pictures last: "log", "a.txt", "b.mkv", "c.mp3", "d.png". Matching is on the whole
         * extension and is case-sensitive, so "a.PNG" counts as unrecognised.
         */
        public final static Comparator<JunkUnitInfo> CLASS_COMPARATOR = new Comparator<JunkUnitInfo>() {

            private boolean bMatch1, bMatch2;
            String matchPicture = "gif|jpeg|png|svg|jpg";
            String matchMusicVideo = "mp3|wma|wav|midi";
            String matchVideo = "avi|rmvb|rm|asf|divx|mpg|mpeg|mpe|wmv|mp4|mkv|vob";

            @Override
            public int compare(JunkUnitInfo lhs, JunkUnitInfo rhs) {
                int nResult;

                // 4个分组（后缀名 和 没有后缀名）、（图片和没有后缀名）、（音频视频和没有后缀名）、（视频和没有后缀名）
                int s1 = lhs.title.lastIndexOf(".");
                int s2 = rhs.title.lastIndexOf(".");
                // A result of 1 sorts lhs after rhs, so at every level the row in the recognised
                // group goes later.
                if (s1 >= 0 && s2 < 0) {
                    nResult = 1;
                } else if(s1 < 0 && s2 >= 0){
                    nResult = -1;
                } else if(s1 < 0 && s2 < 0) {
                    nResult = SIZE_DESC_COMPARATOR.compare(lhs, rhs);
                } else {
                    String t1 = lhs.title.substring(s1 + 1);
                    String t2 = rhs.title.substring(s2 + 1);

                    bMatch1 = Pattern.matches(matchPicture, t1);
                    bMatch2 = Pattern.matches(matchPicture, t2);
                    if (bMatch1 && bMatch2) {
                        nResult = SIZE_DESC_COMPARATOR.compare(lhs, rhs);
                    } else if (bMatch1 && !bMatch2) {
                        nResult = 1;
                    } else if(!bMatch1 && bMatch2){
                        nResult = -1;
                    } else {
                        bMatch1 = Pattern.matches(matchMusicVideo, t1);
                        bMatch2 = Pattern.matches(matchMusicVideo, t2);
                        if (bMatch1 && bMatch2) {
                            nResult = SIZE_DESC_COMPARATOR.compare(lhs, rhs);
                        } else if (bMatch1 && !bMatch2) {
                            nResult = 1;
                        } else if(!bMatch1 && bMatch2){
                            nResult = -1;
                        } else {
                            bMatch1 = Pattern.matches(matchVideo, t1);
                            bMatch2 = Pattern.matches(matchVideo, t2);
                            if (bMatch1 && bMatch2) {
                                nResult = SIZE_DESC_COMPARATOR.compare(lhs, rhs);
                            } else if (bMatch1 && !bMatch2) {
                                nResult = 1;
                            } else if(!bMatch1 && bMatch2){
                                nResult = -1;
                            } else {
                                nResult = SIZE_DESC_COMPARATOR.compare(lhs, rhs);
                            }
                        }
                    }
                }

                return nResult;
            }
        };
    }

    /**
     * 类属性分类垃圾信息的结构
     */
    private static class JunkClassResultInfo {
        /**
         * 垃圾类型, 对应 List 中的类型项目
         */
        public final int junkType;
        /**
         * 类属性的大小
         */
        public long classJunkSize;

        /**
         * 类属性的个数
         */
        public long classJunkCountSize;

        /**
         * 类属性应该显示的真实复选框的状态,
         */
        public int checkBoxDisplayStatus;

        /**
         * Default selection applied to rows not in dirtyBucket: 1 means selected, 2 means
         * unselected. checkBoxDisplayStatus can instead be 3 for a mixed category.
         */
        public int checkBoxRealStatus;

        /**
         * 类属性实际上即将清理的垃圾总大小
         */
        public long classJunkTempSize;

        /**
         * {@link #dataList} 中选中状态与类属性真实状态不一致的项的集合
         */
        public SparseArray<Boolean> dirtyBucket = new SparseArray<Boolean>(5);

        /**
         * 此类属性对应的选项信息列表
         */
        public final List<JunkUnitInfo> dataList;

        /**
         * junkType is the category index, not a node type. It indexes CLASS_NODE_TYPE_IDS when
         * statistics are recorded.
         */
        public JunkClassResultInfo(int junkType, int initialCapacity) {
            this.dataList = new ArrayList<JunkUnitInfo>(initialCapacity);
            this.junkType = junkType;
        }
    }

    /**
     * Whole grouping result: junkTotalSize over all grouped files, and one JunkClassResultInfo per
     * category, indexed like CLASS_TITLE_RES_IDS.
     */
    private static class JunkResultInfo {
        public long junkTotalSize;
        public JunkClassResultInfo[] datas;
    }

    /**
     * Groups the collected garbage files into categories and rows on a background thread and
     * records per-category statistics. The result is handed to UIHandler as WHAT_SCAN_FINISHED.
     */
    private class JunkScanTask extends AsyncTask<Object, Object, Message> {
        @Override
        protected Message doInBackground(Object... params) {
            Message msg = Message.obtain();
            CollectResult collectResult = (CollectResult) params[0];
            // Reused buffer for the package map key. It is emptied after each use, so the next key
            // starts fresh.
            StringBuilder appMapKeyBuffer = new StringBuilder(64);
            ArrayListEx<GarbageFileInfo> fileList = collectResult.listGarbageFile;
            ArrayMap<String, JunkUnitInfo> packageMap = new ArrayMap<String, JunkUnitInfo>();
            JunkResultInfo junkResultInfo = new JunkResultInfo();
            JunkClassResultInfo[] classResultInfoArray = new JunkClassResultInfo[CLASS_TITLE_RES_IDS.length];
            for (int i = 0; i < CLASS_TITLE_RES_IDS.length; i++) {
                classResultInfoArray[i] = new JunkClassResultInfo(i, 10);
            }
            junkResultInfo.datas = classResultInfoArray;

            for (int i = 0; i < fileList.size(); i++) {
                JunkUnitInfo junkUnitInfo;
                boolean isNewJunkUnitInfo = false;

                GarbageFileInfo fileInfo = fileList.get(i);
                SpecialList.AppSimpleInfo appInfo = fileInfo.belongApp;

                if (null != appInfo && null != appInfo.strPackageName && appInfo.strPackageName.length() > 0) {
                    // The key is package plus node type, so a package with both cache and residue
                    // files gets two rows, one in each category.
                    String appMapKey = appMapKeyBuffer.append(appInfo.strPackageName)
                            .append('|')
                            .append(fileInfo.nNodeType)
                            .toString();
                    appMapKeyBuffer.delete(0, appMapKeyBuffer.length());
                    junkUnitInfo = packageMap.get(appMapKey);
                    if (null == junkUnitInfo) {
                        isNewJunkUnitInfo = true;
                        junkUnitInfo = new JunkUnitInfo();
                        junkUnitInfo.title = appInfo.strAppName;
                        junkUnitInfo.appPackageName = appInfo.strPackageName;
                        junkUnitInfo.junkList = new ArrayList<GarbageFileInfo>(3);
                        packageMap.put(appMapKey, junkUnitInfo);
                    }
                } else {
                    // Files without an owning package are never merged; each one becomes its own
                    // single-file row.
                    isNewJunkUnitInfo = true;
                    junkUnitInfo = new JunkUnitInfo();
                    String title;
                    if (null != fileInfo.strBigName && fileInfo.strBigName.length() > 0) {
                        title = fileInfo.strBigName;
                    } else {
                        // Falls back to the last path segment after trimming one trailing
                        // separator, so a path ending in foo/bar/ gives bar. A path without any
                        // separator is used whole.
                        String path = fileInfo.strPath;
                        if (path.endsWith(File.separator)) {
                            path = path.substring(0, path.length() - 1);
                        }
                        int index = path.lastIndexOf(File.separator);
                        if (-1 != index) {
                            title = path.substring(index + 1, path.length());
                        } else {
                            title = fileInfo.strPath;
                        }
                    }
                    junkUnitInfo.title = title;
                    junkUnitInfo.junkList = new ArrayList<GarbageFileInfo>(1);
                }
                JunkClassResultInfo classResultInfo = null;

                boolean isCommonJunkObject = false;
                // Maps the node type to its category. Node types not listed here fall into the
                // other category.
                switch (fileInfo.nNodeType) {
                    case FileGarbageCommon.NODE_TYPE_OFFICIAL_CACHE:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_CACHE];
                        break;
                    case FileGarbageCommon.NODE_TYPE_OFFICIAL_AD:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_AD];
                        break;
                    case FileGarbageCommon.NODE_TYPE_OFFICIAL_RESIDUE:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_EXT_DATA];
                        break;
                    case FileGarbageCommon.NODE_TYPE_INSTALLED_APK:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_APK];
                        // The APK cases rebuild the file path from the folder, the base name and
                        // .apk. On a successful parse the row takes the app name as its title.
                        apkinfo:
                        {
                            AppCommon.ApkFileSummary apkFileSummary = new AppCommon.ApkFileSummary();
                            File file = new File(fileInfo.strPath + Common.FOLDER_FLAG + fileInfo.strBigName + ".apk");
                            if (AppCommon.AnalysePackageName(file, apkFileSummary, true)) {
                                junkUnitInfo.apkInfo = apkFileSummary;
                                junkUnitInfo.title = junkUnitInfo.apkInfo.strAppName;
                            }
                        }
                        break;
                    case FileGarbageCommon.NODE_TYPE_UNINSTALL_APK:
                        // APKs of this node type and of NODE_TYPE_UPGRADE_APK start unselected, so
                        // they enter dirtyBucket below.
                        junkUnitInfo.isSelected = false;
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_APK];
                        apkinfo:
                        {
                            AppCommon.ApkFileSummary apkFileSummary = new AppCommon.ApkFileSummary();
                            File file = new File(fileInfo.strPath + Common.FOLDER_FLAG + fileInfo.strBigName + ".apk");
                            if (AppCommon.AnalysePackageName(file, apkFileSummary, true)) {
                                junkUnitInfo.apkInfo = apkFileSummary;
                                junkUnitInfo.title = junkUnitInfo.apkInfo.strAppName;
                            }
                        }
                        break;
                    case FileGarbageCommon.NODE_TYPE_UPGRADE_APK:
                        junkUnitInfo.isSelected = false;
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_APK];
                        junkResultInfo.junkTotalSize += fileInfo.lSize;
                        apkinfo:
                        {
                            AppCommon.ApkFileSummary apkFileSummary = new AppCommon.ApkFileSummary();
                            File file = new File(fileInfo.strPath + Common.FOLDER_FLAG + fileInfo.strBigName + ".apk");
                            if (AppCommon.AnalysePackageName(file, apkFileSummary, true)) {
                                junkUnitInfo.apkInfo = apkFileSummary;
                                junkUnitInfo.title = junkUnitInfo.apkInfo.strAppName;
                            }
                        }
                        break;
                    case FileGarbageCommon.NODE_TYPE_PROCESS_MEMORY:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_MEMORY];
                        break;
                    case FileGarbageCommon.NODE_TYPE_SYSTEM_CACHE:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_SYSTEM_CACHE];
                        break;
                    case FileGarbageCommon.NODE_TYPE_POLICY_MAX_COLLECT_FILE_SIZE:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_LARGE_FILE];
                        break;
                    default:
                        if (! isCommonJunkObject) {
                            classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_OTHER];
                        }
                }
                // The first critical file of a row deselects it. If the row already had files,
                // their sizes were added to classJunkTempSize while it was still selected; bChange
                // marks that for the correction below.
                if (fileInfo.bCriticalData && !junkUnitInfo.bCriticalData) {
                    junkUnitInfo.bCriticalData = fileInfo.bCriticalData;
                    junkUnitInfo.isSelected = !junkUnitInfo.bCriticalData;
                    // 其它地方会判断这个标志来决定是否加入以便删除的列表, 所以这这里也改一下
                    if (! junkUnitInfo.junkList.isEmpty()) {
                        junkUnitInfo.bChange = true;
                    }
                }
                // indexPosition is the row's insertion index within its category, counting 0 to
                // n-1. It stays the key in dirtyBucket after the list is sorted.
                if (isNewJunkUnitInfo) {
                    junkUnitInfo.indexPosition = classResultInfo.dataList.size();
                    classResultInfo.dataList.add(junkUnitInfo);
                }
                junkUnitInfo.junkList.add(fileInfo);
                junkResultInfo.junkTotalSize += fileInfo.lSize;
                junkUnitInfo.junkSize += fileInfo.lSize;
                classResultInfo.classJunkSize += fileInfo.lSize;
                classResultInfo.classJunkCountSize += 1;
                junkUnitInfo.nType = fileInfo.nNodeType;
                // Unselected rows are recorded once in dirtyBucket as exceptions to the default
                // selected state. Selected rows add their bytes to the category's to-clean size.
                if (! junkUnitInfo.isSelected) {
                    if (null == classResultInfo.dirtyBucket.get(junkUnitInfo.indexPosition)) {
                        classResultInfo.dirtyBucket.put(junkUnitInfo.indexPosition, false);
                    }

                    // 已有项变为不选中时, 从临时大小中减去之前已计入的部分
                    if (! isNewJunkUnitInfo && junkUnitInfo.bChange) {
                        if (classResultInfo.classJunkTempSize > 0) {
                            classResultInfo.classJunkTempSize -= (junkUnitInfo.junkSize - fileInfo.lSize);
                            junkUnitInfo.bChange = false;
                        }
                    }
                } else {
                    classResultInfo.classJunkTempSize += fileInfo.lSize;
                }
            }
            // One garbageex_collect record per category. The other category has no node type (-1)
            // and is logged as OTHER_GARBAGE.
            StatDriver sd = AppMain.GetApplication().getLCC().GetStatDriver();
            for (int i = 0; i < CLASS_TITLE_RES_IDS.length; i++) {
                JunkClassResultInfo classResultInfo = classResultInfoArray[i];
                if(CLASS_NODE_TYPE_IDS[classResultInfo.junkType] != -1)
                {
                    sd.record("msg", "garbageex_collect",
                            String.format("type=\"%s\" garbage=\"%s\" filecount=\"%d\" size=\"%d\"", "deep",
                                    FileGarbageCommon.NODE_TYPE.STRING[CLASS_NODE_TYPE_IDS[classResultInfo.junkType]], classResultInfo.classJunkCountSize, classResultInfo.classJunkSize));
                }
                else
                {
                    sd.record("msg", "garbageex_collect",
                            String.format("type=\"%s\" garbage=\"%s\" filecount=\"%d\" size=\"%d\"", "deep",
                                    "OTHER_GARBAGE", classResultInfo.classJunkCountSize, classResultInfo.classJunkSize));
                }

                // Rows are sorted largest first, except large files, which use CLASS_COMPARATOR.
                // The default is then taken from dirtyBucket: all rows unselected gives status 2
                // with an empty bucket, some unselected gives display 3 over default 1, and none
                // gives 1. Empty categories get 2.
                if (classResultInfo.dataList.size() > 0) {
                    if (i != ADAPTER_INDEX_LARGE_FILE) {
                        Collections.sort(classResultInfo.dataList, JunkUnitInfo.SIZE_DESC_COMPARATOR);
                    } else {
                        Collections.sort(classResultInfo.dataList, JunkUnitInfo.CLASS_COMPARATOR);
                    }
                    int size1 = classResultInfo.dataList.size();
                    int size2 = classResultInfo.dirtyBucket.size();
                    if (size1 == size2) {
                        classResultInfo.checkBoxDisplayStatus = 2;
                        classResultInfo.checkBoxRealStatus = 2;
                        classResultInfo.dirtyBucket.clear();
                    } else if (size2 > 0) {
                        classResultInfo.checkBoxDisplayStatus = 3;
                        classResultInfo.checkBoxRealStatus = 1;

                    } else {
                        classResultInfo.checkBoxDisplayStatus = 1;
                        classResultInfo.checkBoxRealStatus = 1;
                    }
                } else {
                    classResultInfo.checkBoxDisplayStatus = 2;
                    classResultInfo.checkBoxRealStatus = 2;
                }
            }
            // Reuses WHAT_PROGRESS_UPDATED as the success code; onPostExecute turns it into
            // WHAT_SCAN_FINISHED.
            msg.obj = junkResultInfo;
            msg.what = WHAT_PROGRESS_UPDATED;
            return msg;
        }

        @Override
        protected void onPostExecute(Message message) {
            try {
                // The message from doInBackground is never posted, so it is recycled in the
                // finally block. Its obj is first moved into a new message for the handler.
                if (isDestroyed) {
                    return;
                }
                // 扫描完成啦
                if (WHAT_PROGRESS_UPDATED == message.what) {
                    Message nextMsg = Message.obtain();
                    nextMsg.what = WHAT_SCAN_FINISHED;
                    nextMsg.obj = message.obj;
                    uiHandler.sendMessage(nextMsg);
                } else if (-2 == message.what) { // 扫描出错啦
                    showError(R.string.widget_text_cleanup_scan_error);
                }
            } finally {
                if (null != message) {
                    message.recycle();
                }
            }
        }

        /**
         * Runs on a freshly started ThreadEx instead of AsyncTask's shared executor. collectResult
         * arrives in doInBackground as params[0].
         */
        public void start(CollectResult collectResult) {
            Executor executor = new Executor() {
                @Override
                public void execute(Runnable r) {
                    new ThreadEx("Cleanup-Scan", r).start();
                }
            };
            executeOnExecutor(executor, collectResult);
        }
    }

    private void updateCleanUpProgress()
    {
        // Called from the cleanup thread, so it only posts a message; the redraw happens on the
        // main thread in UIHandler.
        uiHandler.sendEmptyMessage(WHAT_PROGRESS_UPDATED_CLENAUP);
    }

    /**
     * 清理垃圾的任务
     */
    private class JunkCleanupTask extends AsyncTask<Object, Object, Message> {
        @Override
        protected void onPreExecute() {
            uiHandler.isCleanUp = true;
            uiHandler.sendEmptyMessage(WHAT_START_CLEAN_JUNK);
        }

        @Override
        protected Message doInBackground(Object... params) {
            // params are the application context and the adapter's header list, as passed by
            // start().
            Context context = (Context) params[0];
            List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> classDataList =
                    (List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>>) params[1];
            Message msg = Message.obtain();
            try {

                // 清理垃圾不参考分类机制, 按照清理项目轮询清理

                int length = classDataList.size();
                ArrayListEx<GarbageFileInfo> cleanList = new ArrayListEx<GarbageFileInfo>();
                long cleanSize = 0;
                // Walks every category header in adapter order. Empty categories only log a zero
                // garbageex_clean record.
                for (int i = 0; i < length; i++) {
                    AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> classData = classDataList.get(i);
                    List<JunkUnitInfo> junkUnitInfoList = classData.getSubItemList();
                    int junkUnitInfoListLength = (null == junkUnitInfoList) ? 0 : junkUnitInfoList.size();

                    JunkTypeClassInfo classInfo = classData.getHeader();
                    if (junkUnitInfoListLength == 0) {
                        // 没有垃圾的类型按 0 记录统计
                        StatDriver sd = AppMain.GetApplication().getLCC().GetStatDriver();
                        // The adapter list has been sorted, so the category is found by comparing
                        // title resource ids, which gives its node type for the statistic.
                        for(int ii = 0; ii < CLASS_TITLE_RES_IDS.length; ii++)
                        {
                           if( CLASS_TITLE_RES_IDS[ii] == classInfo.junkTypeTitleResId )
                           {
                               if(CLASS_NODE_TYPE_IDS[ii] == -1) {
                                   sd.record("msg", "garbageex_clean",
                                           String.format("type=\"%s\" garbage=\"%s\" filecount=\"%d\" size=\"%d\"",
                                                   "deep", "OTHER_GARBAGE", 0, 0));
                               } else {
                                   sd.record("msg", "garbageex_clean",
                                           String.format("type=\"%s\" garbage=\"%s\" filecount=\"%d\" size=\"%d\"",
                                                   "deep", FileGarbageCommon.NODE_TYPE.STRING[CLASS_NODE_TYPE_IDS[ii]], 0, 0));
                               }
                           }
                        }
                         continue;
                    }
                    // Selection rule: with default 1, every row not in dirtyBucket is cleaned;
                    // with default 2, only rows in dirtyBucket are. Rows are looked up by
                    // indexPosition because sorting has made list position and indexPosition
                    // differ.
                    int buttonStatus = classInfo.realStatus;
                    int dirtyBucketSize = classInfo.dirtyBucket.size();
                    if (1 == buttonStatus) {
                        if (0 == dirtyBucketSize) {
                            cleanSize += appendGarbageFileList(cleanList, junkUnitInfoList);
                        } else {
                            for (int j = 0; j < junkUnitInfoListLength; j++) {
                                // j runs over the indexPosition values 0 to n-1. A key present in
                                // dirtyBucket is an unselected exception and is skipped.
                                int index = classInfo.dirtyBucket.indexOfKey(j);
                                if (index >= 0) {
                                    continue;
                                }

                                // 按 indexPosition 找到对应的垃圾项
                                for (JunkUnitInfo junkUnitInfo : junkUnitInfoList) {
                                    if (junkUnitInfo.indexPosition == j) {
                                        cleanSize += appendGarbageFile(cleanList, junkUnitInfo);
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        if (dirtyBucketSize <= 0) {
                            continue;
                        }
                        for (int j = 0; j < dirtyBucketSize; j++) {
                            int index = classInfo.dirtyBucket.keyAt(j);
                            for (JunkUnitInfo junkUnitInfo:junkUnitInfoList) {
                                if (junkUnitInfo.indexPosition == index){
                                    cleanSize += appendGarbageFile(cleanList, junkUnitInfo);
                                    break;
                                }
                            }
                        }
                    }
                }
                // With nothing selected the message code is 0, which onPostExecute turns into a
                // toast.
                if (cleanList.size() > 0) {
                    CollectResult collectResult = new CollectResult();
                    collectResult.listGarbageFile = cleanList;

                    CleanupResult cleanupResult = new CleanupResult();
                    cleanupResult.listFailedCleanupFile = new ArrayListEx<GarbageFileInfo>();

                    AppMain ui = (AppMain)context.getApplicationContext();
                    LogicControlCenter lcc = ui.getLCC();
                    FileGarbageMgr fgm = lcc.GetFileGarbageMgr();
                    // Blocking delete on this thread. kwcb is the object the stop button ends, and
                    // InternalProgressCB reports freed sizes and counts as Cleanup works.
                    fgm.Cleanup(
                            collectResult,cleanupResult, FileGarbageCommon.SCAN_TYPE.DEEP, kwcb, new InternalProgressCB());

                    // These flags are set after Cleanup returns. Clearing isCleanUp is what
                    // releases the stop-cleanup waiter thread.
                    uiHandler.isCleanUpFinished = true;
                    uiHandler.isCleanUp = false;

                    updateCleanUpProgress();

                    // 处理没有清理的东西
                    ArrayListEx<GarbageFileInfo> cleanListTemp = cleanupResult.listFailedCleanupFile;
                    cleanList.removeAll(cleanListTemp);
                    msg.what = WHAT_PROGRESS_UPDATED;
                    // obj carries the CleanupResult and the planned size; onPostExecute uses both
                    // to compute the size actually freed.
                    msg.obj = new Object[] {cleanupResult, cleanSize};
                } else {
                    msg.what = 0;
                }
            } catch (Throwable th) {
                // Any throwable also clears isCleanUp, so a pending stop request can finish. The
                // error itself is logged in onPostExecute.
                uiHandler.isCleanUp = false;
                msg.what = -1;
                msg.obj = th;
            }
            return msg;
        }

        /**
         * Adds every file of every row and returns their summed bytes. A null list counts as
         * empty.
         */
        private long appendGarbageFileList(ArrayListEx<GarbageFileInfo> cleanList, List<JunkUnitInfo> junkUnitInfoList) {
            long cleanSize = 0;
            int length = (null == junkUnitInfoList) ? 0 : junkUnitInfoList.size();
            for (int i = 0; i < length; i++) {
                JunkUnitInfo junkUnitInfo = junkUnitInfoList.get(i);
                List<GarbageFileInfo> junkList = junkUnitInfo.junkList;
                int length2 = junkList.size();
                for (int j = 0; j < length2; j++) {
                    GarbageFileInfo fileInfo = junkList.get(j);
                    cleanSize += fileInfo.lSize;
                    cleanList.add(fileInfo);
                }
            }
            return cleanSize;
        }

        /**
         * Single-row version of appendGarbageFileList, returning that row's summed bytes.
         */
        private long appendGarbageFile(ArrayListEx<GarbageFileInfo> cleanList, JunkUnitInfo junkUnitInfo) {
            long cleanSize = 0;
            List<GarbageFileInfo> junkList = junkUnitInfo.junkList;
            int length2 = junkList.size();
            for (int j = 0; j < length2; j++) {
                GarbageFileInfo fileInfo = junkList.get(j);
                cleanSize += fileInfo.lSize;
                cleanList.add(fileInfo);
            }
            return cleanSize;
        }


        @Override
        protected void onPostExecute(Message message) {
            try {
                if (isDestroyed) {
                    return;
                }

                // 清理成功啦
                if (WHAT_PROGRESS_UPDATED == message.what) {
                    // Freed size after a stop is the bytes reported by the callbacks. Otherwise it
                    // is the planned size minus lNotCleanupTotalSize, so 500 MB planned with 20 MB
                    // not cleaned gives 480 MB.
                    long sizeJunkReal = 0;
                    if (bIsInterrupted) {
                        sizeJunkReal = m_cleanUpSizeAll.get();
                    } else {
                        Object[] objectArray = (Object[]) message.obj;
                        CleanupResult result = (CleanupResult) objectArray[0];
                        long tempSize = (Long) objectArray[1];

                        long unCleanupSize = result.lNotCleanupTotalSize;
                        sizeJunkReal = tempSize - unCleanupSize;
                    }

                    // 将完全完成的清理类型保存下来
                    saveIsCompleteCleanupType(collectContext.ctrCollect.alGarbageSize.get(), sizeJunkReal);

                    // Opens the finished screen with the freed bytes and closes this one.
                    Intent intent = new Intent(DeepCleanerAct.this, CleanerFinishedAct.class);
                    intent.putExtra("_size", sizeJunkReal);
                    intent.putExtra("_from", true);
                    startActivityForResult(intent, 0);
                    finish();
                } else if (-1 == message.what) { // 清理出错啦啦
                    Log.e(TAG, "", (Throwable) message.obj);
                } else if (message.what == 0) {
                    Toast.makeText(getApplicationContext(), R.string.widget_text_cleanup_no_data, Toast.LENGTH_SHORT).show();
                }
            } finally {
                if (null != message) {
                    message.recycle();
                }
            }
        }

        /**
         * Starts the cleanup on a new ThreadEx. The data list is the adapter's own list, which is
         * read on that thread.
         */
        public void start(Context context, List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> dataList) {
            Executor executor = new Executor() {
                @Override
                public void execute(Runnable r) {
                    new ThreadEx("Cleanup-Clean", r).start();
                }
            };
            executeOnExecutor(executor, context, dataList);
        }
    }

    private void saveIsCompleteCleanupType(long lScanSize, long lCleanUpSize)
    {
        // Stores the completion time only when the freed size equals the whole scanned size.
        if(lScanSize == lCleanUpSize)
        {
            AppMain appMain = AppMain.GetApplication();
            LogicControlCenter lccTemp = appMain.getLCC();
            UserSharedPrefs usp = lccTemp.getUserSharedPerfs();
            usp.setCompleteCleanupTime(Util.getCurrentTime());
        }
    }

    /**
     * Sticky-header list in which each category is a header and its rows are sub-items. A
     * category's selection is a default (realStatus: 1 selected, 2 unselected) plus dirtyBucket,
     * the indexPositions of rows that differ from it. junkTempSize tracks the selected bytes, and
     * every change reports the sum over all categories back to the activity.
     */
    private class JunkAdapter extends StickyHeaderRecyclerAdapter<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>, RecyclerView.ViewHolder>
                                    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener, UIStatusBox.OnUIBoxCheckedChangeListener {
        /**
         * Used to push the new selected total back through refreshJunkCapacity.
         */
        private DeepCleanerAct act;
        public JunkAdapter(List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> dataList, DeepCleanerAct act) {
            super(dataList);
            this.act = act;
        }

        /**
         * Copies each category's result into its header, found through subItemIndex. It attaches
         * and expands non-empty row lists, turns on the checkboxes and re-sorts the headers with
         * SIZE_DESC_ADAPTER_ITEM.
         */
        public void updateJunkData(JunkResultInfo junkResultInfo) {
            JunkClassResultInfo[] classInfoArray = junkResultInfo.datas;
            List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> data = getData();
            for (AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> itemInfo : data) {
                // Only items of view type 2 are category items; every entry built by
                // makeInitializationData is one.
                if (2 == itemInfo.getItemViewType()) {
                    JunkTypeClassInfo classInfo = itemInfo.getHeader();
                    JunkClassResultInfo junkClassResultInfo = classInfoArray[classInfo.subItemIndex];
                    List<JunkUnitInfo> junkUnitInfoList = junkClassResultInfo.dataList;
                    classInfo.junkSize = junkClassResultInfo.classJunkSize;
                    classInfo.junkTempSize = junkClassResultInfo.classJunkTempSize;
                    classInfo.dirtyBucket = junkClassResultInfo.dirtyBucket;
                    classInfo.displayStatus = junkClassResultInfo.checkBoxDisplayStatus;
                    classInfo.realStatus = junkClassResultInfo.checkBoxRealStatus;
                    classInfo.isShowCheckBox = true;

                    if (null != junkUnitInfoList && junkUnitInfoList.size() > 0) {
                        itemInfo.setSubItemList(junkUnitInfoList);
                        itemInfo.setExpand(true);
                    }
                }
            }
            Collections.sort(data, AdapterItemInfo.SIZE_DESC_ADAPTER_ITEM);
            notifyDataSetChanged();
        }

        @Override
        protected RecyclerView.ViewHolder onCreateBodyViewHolder(ViewGroup parent, int viewType) {
            // Only type 2 rows are created here. Each row view gets the long-click handler that
            // opens the file-list dialog.
            switch (viewType) {
                case 2:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_cleanup_dataitem, parent, false);
                    view.setOnLongClickListener(this);
                    return new RecyclerView.ViewHolder(view) {};
                default:
                    return null;
            }
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                // A header click toggles expansion. releaseStickyHeaderView receives the row after
                // the header and the sub-item count before the new state is stored.
                case R.id.clean_class_layout:
                    int which = (int) v.getTag();
                    AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> itemData = getItemViewData(which);
                    boolean bIsExpand = ! itemData.isExpand(); /*toogrle*/
                    v.setSelected(bIsExpand);
                    int position = itemData.getStickyHeaderPosition();
                    releaseStickyHeaderView(itemData, bIsExpand, position + 1, itemData.getSubItemCount());
                    itemData.setExpand(bIsExpand);
                    break;
                case R.id.clean_data_item_layout:
                    // A click anywhere on a row toggles its checkbox, which then goes through
                    // onCheckedChanged.
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.clean_data_checkbox);
                    if (null != checkBox) {
                        checkBox.performClick();
                    }
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The tag is the adapter position set during binding.
            showAllFile(v.getContext(), (int) v.getTag());
            return true;
        }


        private void showAllFile(Context context, int which) {
            // Dialog listing every file of the pressed row, with its category title, row title,
            // total size, and the critical note when that flag is set.
            AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> itemData = getItemViewData(which);
            View view = LayoutInflater.from(context).inflate(R.layout.widget_cleaner_all_file, null, false);
            InnerRecyclerView recyclerView = (InnerRecyclerView) view.findViewById(R.id.content_recyclerView);
            recyclerView.setParentScrollableView(stickyHeaderRecyclerView.getRecyclerView());
            LinearDividerItemDecoration decoration = new LinearDividerItemDecoration(context.getResources(), R.drawable.divider_list);
            LinearLayoutManager manager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(manager);
            recyclerView.addItemDecoration(decoration);

            JunkUnitInfo junkUnitInfo = itemData.getSubItemData(which);
            // A position without row data opens nothing.
            if (null == junkUnitInfo) {
                return;
            }
            final DialogEx dialog = new DialogEx(context);
            JunkItemsAdapter adapter = new JunkItemsAdapter(junkUnitInfo.junkList);
            recyclerView.setAdapter(adapter);

            TextView firstTitleTxtv = (TextView) view.findViewById(R.id.first_title);
            firstTitleTxtv.setText(itemData.getHeader().junkTypeTitleResId);
            TextView secondTitleTxtv = (TextView) view.findViewById(R.id.second_title);
            secondTitleTxtv.setText(junkUnitInfo.title);
            TextView sizeTextView = (TextView) view.findViewById(R.id.cleanup_all_file_size);
            String[] result = getCapacityValueAndUnit(sizeTextView.getResources(), junkUnitInfo.junkSize);
            sizeTextView.setText(String.format(getResources().getString(R.string.widget_text_debugpfsbrowser_data_size), result[0] + result[1]));

            View careTextView = view.findViewById(R.id.cleanup_all_file_care);
            if (junkUnitInfo.bCriticalData) {
                careTextView.setVisibility(View.VISIBLE);
            } else {
                careTextView.setVisibility(View.GONE);
            }

            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.setContentView(view);
            dialog.show();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int which = (int) buttonView.getTag();
            AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> classItem = getItemViewData(which);
            JunkUnitInfo junkInfo = classItem.getSubItemData(which);
            if (null != junkInfo) {
                junkInfo.isSelected = isChecked;
                JunkTypeClassInfo classInfo = classItem.getHeader();
                int tempDisplayStatus = classInfo.displayStatus;
                int index = junkInfo.indexPosition;
                // Under default 1, a checked row is no exception and an unchecked row is one; the
                // selected size moves with it.
                if (1 == classInfo.realStatus) {
                    if (isChecked) {
                        classInfo.dirtyBucket.remove(index);
                        classInfo.junkTempSize += junkInfo.junkSize;
                    } else {
                        classInfo.dirtyBucket.put(index, isChecked);
                        classInfo.junkTempSize -= junkInfo.junkSize;
                    }
                }

                // Under default 2 the roles swap, and checked rows are the exceptions.
                if (2 == classInfo.realStatus) {
                    if (isChecked) {
                        classInfo.dirtyBucket.put(index, isChecked);
                        classInfo.junkTempSize += junkInfo.junkSize;
                    } else {
                        classInfo.dirtyBucket.remove(index);
                        classInfo.junkTempSize -= junkInfo.junkSize;
                    }
                }

                int size = classInfo.dirtyBucket.size();
                if (size == classItem.getSubItemCount()) {
                     //2 -> 1, 1->2, clear
                    int displayStatus;
                    long tempJunkSize;
                    if (1 == classInfo.realStatus) {
                        displayStatus = 2;
                        tempJunkSize = 0L;
                    } else {
                        displayStatus = 1;
                        tempJunkSize = classInfo.junkSize;
                    }
                    classInfo.displayStatus = displayStatus;
                    classInfo.realStatus = displayStatus;
                    classInfo.dirtyBucket.clear();
                    classInfo.junkTempSize = tempJunkSize;
                } else if(size == 0) {
                    // realStatus, clear
                    int realStatus = classInfo.realStatus;
                    classInfo.displayStatus = realStatus;
                } else if(1 == tempDisplayStatus ||
                        2 == tempDisplayStatus){
                    classInfo.displayStatus = 3;
                }

                // 刷新底部
                size = getData().size();
                // Sums the selected bytes of every category for the clean button label.
                long junkSize = 0L;
                for (int i = 0; i < size; i++) {
                    AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> itemInfo = getData().get(i);
                    junkSize += itemInfo.getHeader().junkTempSize;
                }
                act.refreshJunkCapacity(junkSize);
                notifyHeaderChanged(false, classItem.getStickyHeaderPosition(), 0, classItem.isExpand());
            }
        }

        @Override
        public void onCheckedChanged(UIStatusBox view, int status) {
            int which = (int) view.getTag();
            AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> classItem = getItemViewData(which);

            JunkTypeClassInfo classInfo = classItem.getHeader();
            classInfo.displayStatus = status;
            classInfo.realStatus = status;
            classInfo.dirtyBucket.clear();

            long tempJunkSize;
            if (1 == status) {
                tempJunkSize = classInfo.junkSize;
            } else {
                tempJunkSize = 0L;
            }
            classInfo.junkTempSize = tempJunkSize;

            // 刷新底部
            int size = getData().size();
            long junkSize = 0L;
            for (int i = 0; i < size; i++) {
                AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> itemInfo = getData().get(i);
                junkSize += itemInfo.getHeader().junkTempSize;
            }
            act.refreshJunkCapacity(junkSize);
            notifyHeaderChanged(true, classItem.getStickyHeaderPosition(),
                    classItem.getSubItemCount(), classItem.isExpand());
        }

        @Override
        protected void onBindBodyViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binds one row: title, checkbox state derived from the category default and
            // dirtyBucket, warning texts, size and icon.
            if (2 != holder.getItemViewType()) {
                return;
            }
            AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> itemInfo = getItemViewData(position);
            View view = holder.itemView;
            view.setTag(position);
            TextView textView = (TextView) view.findViewById(R.id.clean_data_title);
            TextView careTextView = (TextView) view.findViewById(R.id.clean_data_title_care);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.clean_data_checkbox);
            // The listener is removed before setChecked and restored afterwards, so binding never
            // runs onCheckedChanged and never changes the selection.
            checkBox.setOnCheckedChangeListener(null);
            JunkUnitInfo junkInfo = itemInfo.getSubItemData(position);
            if (null != junkInfo) {
                textView.setText(junkInfo.title);
                JunkTypeClassInfo classInfo = itemInfo.getHeader();
                int buttonStatus = classInfo.realStatus;
                int index = junkInfo.indexPosition;

                boolean isChecked;

                // A row outside dirtyBucket follows the default and is checked only when
                // realStatus is 1; a row inside it shows the opposite.
                if (null == classInfo.dirtyBucket.get(index)) {
                    if (1 == buttonStatus) {
                        isChecked = true;
                    } else {
                        isChecked = false;
                    }
                } else {
                    isChecked = 1 != buttonStatus;
                }

                // Critical rows get their own checkbox drawable and a warning text. In the APK
                // category the text is the not-installed note instead of the careful note.
                if (junkInfo.bCriticalData) {
                    int id = R.drawable.selector_deep_cleanup_check_box;
                    checkBox.setBackgroundResource(id);
                    careTextView.setVisibility(View.VISIBLE);
                    if (classInfo.subItemIndex == ADAPTER_INDEX_JUNK_APK) {
                        careTextView.setText(R.string.widget_text_clean_apk_not_installed);
                        careTextView.setTextColor(getResources().getColor(R.color.deep_cleanup_install_apk_black));
                    } else {
                        careTextView.setText(R.string.widget_text_cleanup_carefaul);
                        careTextView.setTextColor(getResources().getColor(R.color.deep_cleanup_careful_red));
                    }
                } else {
                    int id = R.drawable.selector_cleanup_green_check_box;
                    checkBox.setBackgroundResource(id);

                    // 安装包类显示安装状态
                    {
                        // Non-critical APK rows always show an install note: the upgrade text for
                        // that node type, otherwise the installed text.
                        if (classInfo.subItemIndex == ADAPTER_INDEX_JUNK_APK) {
                            careTextView.setVisibility(View.VISIBLE);
                            careTextView.setTextColor(getResources().getColor(R.color.deep_cleanup_install_apk_black));

                            if (junkInfo.nType == FileGarbageCommon.NODE_TYPE_UPGRADE_APK) {
                                careTextView.setText(R.string.widget_text_clean_apk_upgrade);
                            } else {
                                careTextView.setText(R.string.widget_text_clean_apk_already_installed);
                            }

                        }	else {
                            careTextView.setVisibility(View.GONE);
                        }
                    }

                }
                checkBox.setChecked(isChecked);
                checkBox.setOnCheckedChangeListener(this);
                checkBox.setTag(position);

                view.setOnClickListener(this);

                TextView amountTxtv = (TextView) view.findViewById(R.id.clean_data_amount);
                String[] value = getCapacityValueAndUnit(textView.getResources(), junkInfo.junkSize);
                CleanerMainAct.modifyValueDisplay(value);

                // When the unit label is Byte, a non-zero amount shows the less-than-1-KB text
                // with "<" and zero shows the empty-junk text.
                if(value[1].equals("Byte"))
                {
                    if (!value[0].equals("0")) {
                        amountTxtv.setText(getResources().getString(R.string.widget_text_cleanup_less_one_kb, "<"));
                    } else {
                        amountTxtv.setText(getResources().getString(R.string.widget_text_cleanup_empty_junk));
                    }
                }
                else
                {
                    amountTxtv.setText(String.format("%1$s%2$s", value[0], value[1]));
                }

                UIWAsyncLoadImageView imageView = (UIWAsyncLoadImageView) view.findViewById(R.id.clean_data_thumb);
                // The default icon is set first, so a recycled view never keeps an earlier row's
                // image. Package rows then load the app icon asynchronously, and APK rows use the
                // icon parsed from the file.
                imageView.setImageResource(R.mipmap.icon_junk_default);

                if(!AlgoString.isEmpty(junkInfo.appPackageName)) {
                    final PackageManager packageManager = imageView.getContext().getPackageManager();
                    imageView.setAsyncLoadTask(junkInfo.appPackageName, new UIWAsyncLoadImageView.AsyncLoadTask() {
                        @Override
                        public Drawable onBackgroundLoad(String data) {
                            Drawable drawable = null;
                            try {
                                // An unknown package gives a null drawable.
                                drawable = packageManager.getApplicationIcon(data);
                            } catch (PackageManager.NameNotFoundException e) {}
                            return drawable;
                        }
                    });
                }
                if (null != junkInfo.apkInfo) {
                    imageView.setImageDrawable(junkInfo.apkInfo.icon);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            // Header views use this adapter as their click listener; the tag set while binding
            // tells which category was clicked.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_cleanup_classitem, parent, false);
            view.setOnClickListener(this);
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Works in two modes. Once updateJunkData has set isShowCheckBox, the header shows the
            // status box and the selected size, or the no-selection or no-junk text. Before that,
            // during the scan, it shows the live size of the category from the collect counters.
            AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> itemInfo = getItemViewData(position);
            JunkTypeClassInfo classInfo = itemInfo.getHeader();
            List<JunkUnitInfo> subItemList = itemInfo.getSubItemList();
            // 主要列表
            UIWRLayoutClick view = (UIWRLayoutClick) holder.itemView;
            view.setTag(position);
            TextView titleTxtv = (TextView) view.findViewById(R.id.clean_class_title);
            titleTxtv.setText(classInfo.junkTypeTitleResId);
            ImageView actionImgv = (ImageView) view.findViewById(R.id.cleaner_class_action);
            UIStatusBox statusBox = (UIStatusBox) view.findViewById(R.id.clean_class_checkbox);
            TextView amountTxtv = (TextView) view.findViewById(R.id.clean_class_all_amount);
            TextView amountTxtvScan = (TextView) view.findViewById(R.id.clean_scan_class_all_amount);

            if (classInfo.isShowCheckBox) {
                statusBox.setVisibility(View.VISIBLE);
                amountTxtv.setVisibility(View.VISIBLE);
                amountTxtvScan.setVisibility(View.GONE);
                if (null != subItemList && !subItemList.isEmpty()) {
                    actionImgv.setVisibility(View.VISIBLE);

                    // Status 2 means nothing is selected. Statuses 1 and 3 show junkTempSize, with
                    // sizes under 1 KB shown as "<" plus the KB text.
                    if (classInfo.displayStatus == 2) {
                        amountTxtv.setText(getResources().getString(R.string.widget_text_cleanup_no_select));
                    } else {
                        String[] value = getCapacityValueAndUnit(amountTxtv.getResources(), classInfo.junkTempSize);
                        CleanerMainAct.modifyValueDisplay(value);
                        if (value[1].equals("Byte")) {
                            value[0] = getResources().getString(R.string.widget_text_cleanup_less_one_kb, "<");
                            value[1] = "";
                        }
                        amountTxtv.setText(String.format("%s",  value[0] + value[1]));
                    }
                } else { // 没有垃圾的情况

                    amountTxtv.setText(getResources().getString(R.string.widget_text_cleanup_no_junk));
                    actionImgv.setVisibility(View.GONE);
                    view.getCtn().removeAll();
                }


               statusBox.setOnUIBoxCheckedChangeListener(null);
               statusBox.setStatus(classInfo.displayStatus);
               statusBox.setOnUIBoxCheckedChangeListener(this);
               statusBox.setTag(position);
               actionImgv.setSelected(itemInfo.isExpand());
            } else {
                statusBox.setVisibility(View.GONE);
                actionImgv.setVisibility(View.GONE);
                amountTxtv.setVisibility(View.GONE);
                amountTxtvScan.setVisibility(View.VISIBLE);

                // 获取Size
                int nodeType = CLASS_NODE_TYPE_IDS[position];
                long lSize = -1;

                if(nodeType != -1)
                {
                    lSize = collectContext.ctrCollect.arrGarbageSizeDetail[nodeType].get();
                }

                // The APK category adds the sizes of the two node types that follow its own.
                if(position == ADAPTER_INDEX_JUNK_APK)
                {
                    lSize += collectContext.ctrCollect.arrGarbageSizeDetail[nodeType+1].get() + collectContext.ctrCollect.arrGarbageSizeDetail[nodeType+2].get();
                }
                else if(position == ADAPTER_INDEX_JUNK_OTHER)
                {
                    // Other is the collected total minus each listed node type's size, so 900 MB
                    // in total with 700 MB in listed types leaves 200 MB.
                    long lOtherSize = 0;

                    for(int i = 0; i < CLASS_NODE_TYPE_IDS.length; i++)
                    {
                        nodeType = CLASS_NODE_TYPE_IDS[i];

                        if(nodeType == -1)
                        {
                            continue;
                        }
                        lOtherSize += collectContext.ctrCollect.arrGarbageSizeDetail[nodeType].get();
                    }

                    lSize = collectContext.ctrCollect.alGarbageSize.get() - lOtherSize;
                }

                String[] value = getCapacityValueAndUnit(amountTxtvScan.getResources(), lSize);
                CleanerMainAct.modifyValueDisplay(value);
                // A size of zero shows nothing, and sizes under 1 KB show "<" plus the KB text.
                if(value[1].equals("Byte"))
                {
                    if (!value[0].equals("0")) {
                        amountTxtvScan.setText(getResources().getString(R.string.widget_text_cleanup_less_one_kb, "<"));
                    } else {
                        amountTxtvScan.setText("");
                    }
                } else {
                    amountTxtvScan.setText(String.format("%1$s%2$s", value[0], value[1]));
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A category's header row reports the header type built from 2, which sets it apart
            // from its rows; the rows report plain 2.
            AdapterItemInfo itemInfo = getItemViewData(position);
            int viewType;
            if (2 == itemInfo.getItemViewType() && itemInfo.isHeader(position)) {
                viewType = makeHeaderViewType(2);
            } else {
                viewType = itemInfo.getItemViewType();
            }
            return viewType;
        }

        public void destroy() {
            reset();
        }
    }

    /**
     * Main-thread dispatcher for progress and state changes. It holds the activity weakly and
     * drops messages once the activity is gone. isCleanUp and isCleanUpFinished are static, so
     * every handler instance shares their values.
     */
    private static class UIHandler extends Handler {
        private WeakReference<DeepCleanerAct> m_scanReference;

        private volatile boolean isScanFinished;
        private static volatile boolean isCleanUp;
        private static volatile boolean isCleanUpFinished;

        public  UIHandler(DeepCleanerAct m_scanReference)
        {
            this.m_scanReference = new WeakReference<DeepCleanerAct>(m_scanReference);
        }
        /**
         * Overrides dispatchMessage itself, so these codes are handled here and only unknown codes
         * reach the default handling.
         */
        @Override
        public void dispatchMessage(Message msg) {
            DeepCleanerAct scan = m_scanReference.get();
            if(scan != null) {
                switch (msg.what) {
                    case WHAT_PROGRESS_UPDATED:
                        // Scan tick from triggerNext: redraw, then hand the ProgressInfo back with
                        // recycle, so it must not be read afterwards. Next comes either the
                        // following tick or, on completion, the final state with the last
                        // collected path followed by grouping.
                        CleanerMainAct.ProgressInfo info = (CleanerMainAct.ProgressInfo)msg.obj;

                        scan.refreshProgress(info.progressCount, info.progressSize, info.path, false);

                        CleanerMainAct.ProgressInfo.recycle(info);
                        if(!scan.collectContext.ctrCollect.bComplete) {
                            scan.triggerNext();
                        } else {
                            // With no collected names there is no path to show, so grouping starts
                            // without the final redraw.
                            if(scan.collectContext.ctrCollect.listItemName.size() == 0)
                            {
                                scan.loadScanData();
                                break;
                            }

                            scan.refreshProgress(scan.collectContext.ctrCollect.alGarbageCount.get(),
                                    scan.collectContext.ctrCollect.alGarbageSize.get(), scan.collectContext.ctrCollect.listItemName
                                            .get(scan.collectContext.ctrCollect.listItemName.size() > 0 ? scan.collectContext.ctrCollect.listItemName.size() - 1
                                                    : 0), true);
                            scan.loadScanData();
                        }
                        break;

                    case WHAT_SCAN_FINISHED:
                        isScanFinished = true;
                        JunkResultInfo junkResultInfo = (JunkResultInfo) msg.obj;
                        scan.adapter.updateJunkData(junkResultInfo);

                        scan.refreshUIScanFinished(junkResultInfo);

                        break;

                    case WHAT_START_CLEAN_JUNK:
                        // Cleanup start: the bar is rescaled to one step per collected file, the
                        // button is relabelled to stop, and the tips text is switched.
                        scan.m_UIGradientProgressViewCleanUp.setMax((int) scan.collectContext.ctrCollect.alGarbageCount.get());
                        scan.m_UIGradientProgressViewCleanUp.setProgress(0);
                        scan.cleanBtn.setText(scan.getString(R.string.widget_text_clean_stop_clear));
                        scan.m_TxCleanUpTips.setText(scan.getString(R.string.widget_txt_cleanup_clean_tips));

                        break;

                    case WHAT_PROGRESS_UPDATED_CLENAUP:
                        // Posted by every progress callback and once after Cleanup returns.
                        // isCleanUpFinished decides whether the bar is filled.
                        scan.refreshProgressCleanUp(scan.m_CountAll.get(), scan.m_SizeAll.get(), isCleanUpFinished);
                        break;

                    case WHAT_STOP_SCAN:
                        // Scan stopped by the user: this takes the same finishing path as a
                        // completed scan, so the partial results are grouped and can be cleaned.
                        scan.hideWorkingDlg();

                        if(scan.collectContext.ctrCollect.listItemName.size() == 0)
                        {
                            scan.loadScanData();
                            break;
                        }
                        scan.refreshProgress(scan.collectContext.ctrCollect.alGarbageCount.get(),
                                scan.collectContext.ctrCollect.alGarbageSize.get(), scan.collectContext.ctrCollect.listItemName
                                        .get(scan.collectContext.ctrCollect.listItemName.size() > 0 ? scan.collectContext.ctrCollect.listItemName.size() - 1
                                                : 0), true);
                        scan.loadScanData();
                        break;

                    case WHAT_STOP_CLEANUP:
                        // Cleanup stopped: hides the dialog and redraws the remaining totals.
                        scan.hideWorkingDlg();

                        scan.refreshProgressCleanUp(scan.m_CountAll.get(), scan.m_SizeAll.get(), isCleanUpFinished);
                        scan.cleanBtn.setText(scan.getString(R.string.widget_text_clean_stop_clear));
                        break;

                    case WHAT_OVER_CLEAN_JUNK:
                        if(scan.isShowWorkingBox())
                        {
                            scan.hideWorkingDlg();
                        }

                        break;
                    default:
                        super.dispatchMessage(msg);
                        break;
                }
            }
        }
    }

    // 清理过程当中的回调
    class InternalProgressCB implements FileGarbageCommon.ProgressCallBack{
        /**
         * Runs on the cleanup thread. Each batch of freed bytes lowers the remaining size shown in
         * the header and adds to m_cleanUpSizeAll, the total reported if the cleanup is stopped.
         */
        @Override
        public void ForwardGarbageSize(int nGarbageType, long lGarbageSize) {
            Log.d("FileGarbageCleanUp", String.format("NodeType %s  GarbageSize: %s", FileGarbageCommon.NODE_TYPE.STRING[nGarbageType], lGarbageSize));

            m_SizeAll.set(m_SizeAll.get() - lGarbageSize);
            updateCleanUpProgress();
            m_cleanUpSizeAll.addAndGet(lGarbageSize);
        }

        /**
         * Lowers the remaining file count; the header is redrawn through the posted message.
         */
        @Override
        public void ForwardGarbageCount(int nGarbageCount) {
            m_CountAll.set(m_CountAll.get() - nGarbageCount);
            updateCleanUpProgress();
        }

        @Override
        public void CurrentWorkItemName(String strFileName) {

        }
    }

    /**
     * Read-only list of one row's files, shown in the detail dialog.
     */
    private static class JunkItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<GarbageFileInfo> fileList;
        JunkItemsAdapter(List<GarbageFileInfo> fileList) {
            this.fileList = fileList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_cleaner_all_file_data, parent, false);
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            GarbageFileInfo fileInfo = fileList.get(position);
            TextView textView = (TextView) holder.itemView.findViewById(R.id.cleaner_all_file_text);

            // Builds the shown path from the folder, the base name, and "." plus the extension.
            // Process-memory entries show only strPath before the extension, and without a base
            // name the plain path is shown. So "/sdcard/x/" with base "a" and extension "tmp"
            // shows "/sdcard/x/a.tmp".
            String filePath = fileInfo.strPath;
            if (!AlgoString.isEmpty(fileInfo.strBigName)) {
                StringBuilder builder = new StringBuilder(filePath.length() + 16);
                if (fileInfo.nNodeType != FileGarbageCommon.NODE_TYPE_PROCESS_MEMORY) {
                    builder.append(filePath).append(fileInfo.strBigName);
                } else {
                    builder.append(filePath);
                }
                if (!AlgoString.isEmpty(fileInfo.strExtName)) {
                    builder.append(".").append(fileInfo.strExtName);
                }
                filePath = builder.toString();
            }
            textView.setText(filePath);

        }

        @Override
        public int getItemCount() {
            return null == fileList ? 0 : fileList.size();
        }


    }
}
