/*
 * Runs the quick-clean screen. It starts a background garbage scan through CleanDriver, or
 * attaches to one already running, and polls the scan's shared CollectContext every 32 ms through
 * UIHandler messages to animate the header. When the scan ends, a worker thread groups the result
 * into ten junk classes, which are shown in a sticky-header list. Each class keeps its selection
 * as a realStatus of 1 (all selected) or 2 (none selected) plus a dirtyBucket of exceptions keyed
 * by each unit's original insertion index; displayStatus 3 marks a partial class. The clean button
 * gathers the selected files and runs FileGarbageMgr.Cleanup on another thread, whose callbacks
 * update atomic counters and post redraw messages. Background work reaches the UI only through
 * m_uiHandler, coordinated by isDestroyed and the static UIHandler flags.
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
import com.lorsalix.backuphelper.UIExt.UIWidget.StickyHeaderView.StickyHeaderAdapter;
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
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 该界面为一键清理的主界面，应该大致包含有下面几类类型数据
 * 各类型垃圾信息
 * 预览状态
 * 扫描状态
 * 清理状态
 */

public class CleanerMainAct extends ActivityEx implements View.OnClickListener, UIDrawerLayout.GestureDirector
{
    /**
     * Thresholds in megabytes used by refreshHeadCapacityOnly(long, long). A size above RED_RANGE
     * MB (up to 1 GB) turns toolbar, header and clean button red, and a size above YELLOW_RANGE MB
     * turns them yellow; anything smaller stays green.
     */
    public static final float RED_RANGE    = 800;
    public static final float YELLOW_RANGE = 200;

    /**
     * Binary byte multipliers. UNIT_GB is 1024^3 = 1073741824, which still fits in an int, so
     * these constants also work as case labels in getCapacityValueAndUnit and as the unit marker
     * that convert returns.
     */
    public static final int UNIT_KB = 1024;
    public static final int UNIT_MB = UNIT_KB * UNIT_KB;
    public static final int UNIT_GB = UNIT_MB * UNIT_KB;

    private static final String TAG = CleanerMainAct.class.getSimpleName();
    /**
     * Always two decimals, so 1536 bytes shown in KB becomes 1.50 before any trimming by
     * modifyValueDisplay.
     */
    private static final DecimalFormat UNIT_FORMAT = new DecimalFormat("0.00");

    /**
     * Picks the largest binary unit that does not exceed the size and returns {formatted value,
     * unit multiplier}, with 0 as the multiplier below 1 KB. Example: 1536 is at least UNIT_KB but
     * below UNIT_MB, so the result is {"1.50", 1024}; 500 returns {"500", 0} as a plain integer
     * string. Negative sizes also take the byte branch. The formatted string uses the default
     * locale's decimal separator.
     */
    public static strictfp Object[] convert(long sizeInByte)
    {
        int unit;
        String val;
        if (UNIT_GB <= sizeInByte)
        {
            unit = UNIT_GB;
            val = UNIT_FORMAT.format((double) sizeInByte / (double) unit);
        }
        else if (UNIT_MB <= sizeInByte)
        {
            unit = UNIT_MB;
            val = UNIT_FORMAT.format((double) sizeInByte / (double) unit);
        }
        else if (UNIT_KB <= sizeInByte)
        {
            unit = UNIT_KB;
            val = UNIT_FORMAT.format((double) sizeInByte / (double) unit);
        }
        else
        {
            unit = 0;
            val = Long.toString(sizeInByte);
        }
        return new Object[] { val, unit };
    }

    /**
     * Trims result[0] in place when it contains '.' and ends in '0'. That final '0' is always the
     * last character, so exactly one character is dropped: "1.50" becomes "1.5" and "2.00" becomes
     * "2.0". Only a string shaped like "3.0", where the zero directly follows the point, also
     * loses the point and becomes "3". Byte counts have no '.' and are left as they are.
     */
    public static void modifyValueDisplay(String result[])
    {
        if (result[0].contains(".") && result[0].endsWith("0"))
        {
            int spotPosition = result[0].indexOf(".");
            int zeroPosition = result[0].lastIndexOf("0");

            if (spotPosition + 1 == zeroPosition)
            {
                result[0] = result[0].substring(0, spotPosition);
            }
            else
            {
                result[0] = result[0].substring(0, zeroPosition);
            }
        }
    }

    /**
     * Writes value and localized unit into one view with no space between them, for example the
     * value 1.50 followed by the KB unit text.
     */
    public static void showJunkCapacity(TextView textView, long sizeInByte)
    {
        String[] result = getCapacityValueAndUnit(textView.getResources(), sizeInByte);
        textView.setText(String.format("%1$s%2$s", result[0], result[1]));
    }

    /**
     * Same conversion as the one-view overload, but the value and the unit go to separate views,
     * as in the scan header.
     */
    public static void showJunkCapacity(TextView valTxtv, TextView unitTxtv, long sizeInByte)
    {
        String[] result = getCapacityValueAndUnit(valTxtv.getResources(), sizeInByte);

        valTxtv.setText(result[0]);
        unitTxtv.setText(result[1]);
    }
    /**
     * Maps the multiplier from convert back to a unit string resource. The switch can use UNIT_KB,
     * UNIT_MB and UNIT_GB as case labels because they are compile-time int constants, and 0 (under
     * 1 KB) falls through to the byte unit. Returns {value, unit text}; callers may still trim the
     * value with modifyValueDisplay.
     */
    public static String[] getCapacityValueAndUnit(Resources resources, long sizeInByte)
    {
        Object[] vals = CleanerMainAct.convert(sizeInByte);
        int unitsResId;
        switch ((int)vals[1])
        {
            case UNIT_KB:
                unitsResId = R.string.widget_text_cleanup_size_units_kb;
                break;
            case UNIT_MB:
                unitsResId = R.string.widget_text_cleanup_size_units_mb;
                break;
            case UNIT_GB:
                unitsResId = R.string.widget_text_cleanup_size_units_gb;
                break;
            default:
                unitsResId = R.string.widget_text_cleanup_size_units_byte;
                break;
        }
        return new String[]{(String)vals[0], resources.getString(unitsResId)};
    }

    /**
     * 下面是各类型数据显示的类型id
     */
    private static final int ADAPTER_INDEX_JUNK_PHOTO_COMPRESSION               = 0;
    /**
     * Each index is at once a position in CLASS_TITLE_RES_IDS and CLASS_NODE_TYPE_IDS, a slot in
     * the scan's JunkClassResultInfo array, a header's subItemIndex and the class's initial
     * adapter position.
     */
    private static final int ADAPTER_INDEX_JUNK_OPTIMIZE_IMAGE_FILE_FORMAT      = 1;
    private static final int ADAPTER_INDEX_JUNK_OPTIMIZED_SCREENSHOT            = 2;
    /**
     * Boundary index: classes below it are the three image-optimisation classes. They get yellow
     * styling and keep their place when updateJunkData sorts the list; sorting starts here.
     */
    private static final int ADAPTER_INDEX_JUNK_CLEAN_SYSTEM_THUMBNAIL          = 3;
    private static final int ADAPTER_INDEX_JUNK_CACHE                           = 4;
    private static final int ADAPTER_INDEX_JUNK_AD                              = 5;
    private static final int ADAPTER_INDEX_JUNK_EXT_DATA                        = 6;
    private static final int ADAPTER_INDEX_JUNK_APK                             = 7;
    private static final int ADAPTER_INDEX_JUNK_MEMORY                          = 8;
    private static final int ADAPTER_INDEX_JUNK_SYSTEM_CACHE                    = 9;

    /**
     * 下面是消息类型的定义
     */
    private static final int WHAT_PROGRESS_UPDATED          = 1;
    /**
     * WHAT_PROGRESS_UPDATED also serves as the success code that both background tasks put in
     * their own result Message. Those result messages go straight to onPostExecute and are never
     * dispatched by UIHandler, which treats obj of this code as a ProgressInfo.
     */
    private static final int WHAT_SCAN_FINISHED             = 2;
    private static final int WHAT_START_DEEP_CLEAN          = 3;
    private static final int WHAT_START_CLEAN_JUNK          = 4;
    private static final int WHAT_OVER_CLEAN_JUNK           = 5;
    private static final int WHAT_STOP_SCAN                 = 6;
    /**
     * Posted for every cleanup progress callback; UIHandler then redraws the cleanup header from
     * m_CountAll and m_SizeAll.
     */
    private static final int WHAT_PROGRESS_UPDATED_CLENAUP  = 7;
    private static final int WHAT_STOP_CLEANUP              = 8;

    /**
     * Clean button colours for the three size bands chosen in refreshHeadCapacityOnly(long, long).
     */
    public static final int RES_YELLOW_ID = R.color.deep_cleanup_button_text_yellow;
    public static final int RES_RED_ID    = R.color.deep_cleanup_button_text_red;
    public static final int RES_GREEN_ID  = R.color.deep_cleanup_button_background_green;

    public static final int RES_WHITE_ID  = R.color.white_act_item_base;

    /**
     * Delay in milliseconds (0x20 = 32) between the scan progress frames that triggerNext
     * schedules.
     */
    public  final  long         TRIGGER_DELTA    = 0x20;

    /**
     * Class titles in adapter index order. Its length of 10 sets the number of classes for the
     * result arrays, the statistics loops and the sort range.
     */
    private final int[]  CLASS_TITLE_RES_IDS = {
            R.string.widget_cleanup_title_photo_compression,
            R.string.widget_cleanup_title_optimize_image_file_format,
            R.string.widget_cleanup_title_optimized_screenshot,
            R.string.widget_cleanup_title_clean_system_thumbnail,
            R.string.widget_cleanup_title_cache,
            R.string.widget_cleanup_title_ad,
            R.string.widget_cleanup_title_residual,
            R.string.widget_cleanup_title_apk,
            R.string.widget_cleanup_title_memory,
            R.string.widget_cleanup_title_system_cache
    };

    /**
     * 与CLASS_TITLE_RES_IDS一一对应的垃圾节点类型
     */
    private final int[]  CLASS_NODE_TYPE_IDS = {
            24,
            22,
            23,
            25,
            3,
            2,
            1,
            7,
            21,
            20
    };

    private ViewGroup               m_ViewToolBar;
    private UIDrawerLayout          contentLayout;
    private UIWRRPBtn               cleanBtn;
    /**
     * Scan header bar with range 0..1000, moved by refreshProgressBar.
     */
    private UIGradientProgressView  m_UIGradientProgressViewScan;
    /**
     * Cleanup header bar. It is looked up only in refreshUIScanFinished, so it stays null until
     * the scan result is shown; cleanup messages arrive only after that.
     */
    private UIGradientProgressView  m_UIGradientProgressViewCleanUp;
    private TextView                m_TxCleanUpTips;
    private StickyHeaderRecyclerView stickyHeaderRecyclerView;
    /**
     * Created first in onCreate because startScanJunk already posts to it; nested tasks and helper
     * threads post through this field.
     */
    public  UIHandler               m_uiHandler;
    private JunkAdapter             adapter;
    /**
     * Set by onDestroy and when leaving for deep clean. Both tasks' onPostExecute return early
     * when it is true, so late results no longer touch the UI.
     */
    private boolean                 isDestroyed;

    /**
     * Remaining selected size, shared between the UI thread and cleanup callbacks. It is set from
     * the selection after scanning and whenever the selection changes, and each ForwardGarbageSize
     * lowers it.
     */
    private AtomicLong m_SizeAll = new AtomicLong();
    /**
     * Remaining file count: set to the scanned garbage count when the result is shown and lowered
     * by ForwardGarbageCount during cleanup.
     */
    private AtomicLong m_CountAll = new AtomicLong();
    /**
     * Bytes reported as cleaned so far; used as the final size when the user stops cleanup early.
     */
    private AtomicLong m_cleanUpSizeAll = new AtomicLong();

    /**
     * Smoothed count, size and path index shown while scanning; triggerNext moves them toward the
     * live counters.
     */
    private long    oldProgressCount;
    private long    oldProgressSize;
    private int     oldPathItemNameIndex;

    /**
     * Scan state shared with CleanDriver: ctrCollect holds the live counters, the item names and
     * the completion flag, and res holds the collected file list.
     */
    private CleanDriver.CollectContext      collectContext;
    /**
     * Work-control callback taken from the driver. It is passed to Cleanup and ended when the user
     * stops cleaning.
     */
    private CleanDriver.SimKeepWorkCallBack kwcb;

    /**
     * Set by JunkScanTask when any file falls into one of the three image-optimisation classes;
     * refreshUIScanFinished uses it to pick the tip text.
     */
    private boolean bHaveImage = false;

    /**
     * Builds the screen and starts scanning at once. The drawer's touch handling is closed here
     * and reopened only when the post-scan header animation ends, so the list cannot be dragged
     * while a scan runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_uiHandler = new UIHandler(this);

        setContentView(R.layout.act_cleaner_main);

        //获得一些对象具柄，以便后续操作
        m_ViewToolBar = (ViewGroup) this.findViewById(R.id.toolbar);
        contentLayout = (UIDrawerLayout) this.findViewById(R.id.content);
        contentLayout.setGestureDirector(this);
        cleanBtn = (UIWRRPBtn) this.findViewById(R.id.clean_btn);
        cleanBtn.setOnClickListener(this);
        // Sets the clean button's gradient background to radius 0 and border width 0, so the
        // button draws as a plain rectangle.
        UIPBkgRRColorGradual uipBkgRRColorGradual = (UIPBkgRRColorGradual)cleanBtn.getCtn().getPresentByName(UIPBkgRRColorGradual.class.getName(), 0);
        uipBkgRRColorGradual.setDefRR(0);
        uipBkgRRColorGradual.setBorderWidth(0);
        m_UIGradientProgressViewScan = (UIGradientProgressView) this.findViewById(R.id.gradientProgressV);
        m_UIGradientProgressViewScan.setMax(1000);
        m_UIGradientProgressViewScan.setProgress(0);
        stickyHeaderRecyclerView = (StickyHeaderRecyclerView) this.findViewById(R.id.stickyHeaderRecyclerView);
        LinearDividerItemDecoration itemDecoration = new LinearDividerItemDecoration(getResources(), R.drawable.divider_list, false);
        stickyHeaderRecyclerView.addItemDecoration(itemDecoration);
        // The adapter starts with one header-only row per class. isShowCheckBox is still false, so
        // the headers show live scan sizes until updateJunkData fills in the results.
        adapter = new JunkAdapter(makeInitializationData(), this);
        stickyHeaderRecyclerView.setAdapter(adapter);
        initButton();
        contentLayout.closeTouchEvent();
        startScanJunk();
    }

    /**
     * Begins a quick scan only if the driver is not already collecting; otherwise it reuses the
     * running scan. In both cases it takes the driver's CollectContext and, if there is one,
     * starts the polling loop. Without a context nothing polls, and the screen stays in its
     * scanning state.
     */
    private void startScanJunk()
    {
        CleanDriver cleanDriver = ((AppMain)getApplicationContext()).getLCC().getCleanDriver();
        kwcb = cleanDriver.GetKeepWorkCallBack();
        if (!cleanDriver.IsCollecting())
        {
            CollectResult result = new CollectResult();
            result.listGarbageFile = new ArrayListEx<>();
            CollectParam param = new CollectParam();
            param.nCollectMaxFileCount = -1;
            param.lCollectMaxFileSize  = -1;

            cleanDriver.BeginCollect(param, null, FileGarbageCommon.SCAN_TYPE.QUICK, result);

            LogicControlCenter lcc = AppMain.GetApplication().getLCC();
            UserSharedPrefs usp = lcc.getUserSharedPerfs();

            // Interval statistic between quick scans. On the first run the current time is only
            // stored. On later runs the difference between now and the stored start is recorded,
            // and then the stored value is overwritten with now.
            String sStartTime = usp.getStartCollectTime(false);
            if (sStartTime == null)
            {
                usp.setStartCollectTime(Util.getCurrentTime(), false);
            }
            else
            {
                String sCurrentTime = Util.getCurrentTime();
                lcc.GetStatDriver().record("msg", "garbageex_interval_time", String.format("type=\"%s\" interval_usetime=\"%d\"", "quick", Util.diffTime(sCurrentTime, sStartTime)));
                usp.setStartCollectTime(sCurrentTime, false);
            }
        }
        collectContext = cleanDriver.GetCollectContext();
        if (collectContext != null)
        {
            triggerNext();
        }
    }
    /**
     * Builds one progress frame and schedules it TRIGGER_DELTA ms later. UIHandler draws it and
     * calls back here until ctrCollect.bComplete is set, which forms the polling loop. Count and
     * size move a quarter of the remaining gap per frame, truncated: with a live count of 100
     * starting from 0, the shown values go 25, 43, 57. The shown path advances one name per frame,
     * clamped to the last name, so it can lag behind the scanner.
     */
    private void triggerNext()
    {
        CleanDriver.CollectStepResult stepResult = collectContext.ctrCollect;

        oldPathItemNameIndex = Math.min(oldPathItemNameIndex + 1, stepResult.listItemName.isEmpty() ? 0 : stepResult.listItemName.size() - 1);
        oldProgressCount += (long) ((stepResult.alGarbageCount.get() - oldProgressCount) * 0.25);
        oldProgressSize += (long) ((stepResult.alGarbageSize.get() - oldProgressSize) * 0.25);

        ProgressInfo progressInfo = ProgressInfo.get(
                stepResult.listItemName.isEmpty() ?
                "" :
                stepResult.listItemName.get(oldPathItemNameIndex),
                oldProgressCount,
                oldProgressSize);
        Message msg = m_uiHandler.obtainMessage(WHAT_PROGRESS_UPDATED);
        msg.obj = progressInfo;
        m_uiHandler.sendMessageDelayed(msg, TRIGGER_DELTA);
    }
    /**
     * Hands the collected CollectResult to a new JunkScanTask. It is called after the scan
     * completes or is stopped.
     */
    private void loadScanData()
    {
        new JunkScanTask().start(collectContext.res);
    }

    /**
     * 列表无法继续滚动时，才由抽屉布局处理垂直手势
     */
    @Override
    public boolean canScrollVertically(int orientation)
    {
        return !stickyHeaderRecyclerView.canScrollVertically(orientation);
    }

    /**
     * Called for every scan frame: path text and header totals always update, but the bar moves
     * only once some junk size has been found.
     */
    private void refreshProgress(long count, long size, String path,boolean bIsComplete)
    {
        refreshPathWithProgress(path);

        refreshHeadCapacityOnly(count, size);

        if (size > 0)
        {
            refreshProgressBar(bIsComplete);
        }
    }

    private void refreshPathWithProgress(String path)
    {
        TextView pathTxtv = (TextView)contentLayout.getFixedView().findViewById(R.id.clean_head_scan_path);

        /**
         * 显示扫描进度路径信息
         */
        pathTxtv.setText(path);

    }

    /**
     * Each unfinished frame adds 10 out of 1000, so the bar reaches 990 after 99 frames and holds
     * there; only a completing call sets it to 1000.
     */
    private void refreshProgressBar(boolean bIsComplete)
    {
        /**
         * 拿到进度条控件，进行显示
         */
        m_UIGradientProgressViewScan.setMax(1000);

        if (bIsComplete)
        {
            m_UIGradientProgressViewScan.setProgress(1000);
        }
        else
        {
            int currentProgress = m_UIGradientProgressViewScan.getProgress();

            currentProgress += 10;

            int maxProgrss = m_UIGradientProgressViewScan.getMax();

            if (currentProgress >= maxProgrss)
            {
                m_UIGradientProgressViewScan.setProgress(990);
            }
            else
            {
                m_UIGradientProgressViewScan.setProgress(currentProgress);
            }
        }
    }

    /**
     * Redraws the cleanup header from the remaining count and size, then updates the cleanup bar.
     */
    private void refreshProgressCleanUp(long lCount, long lSize, boolean bIsComplete)
    {
        refreshHeadCapacityOnly(lCount, lSize, bIsComplete);
        refreshProgressBarCleanup(bIsComplete);

    }

    /**
     * On completion the bar is filled. Otherwise its progress is set to max divided by the
     * remaining count in integer division: with max 8 it shows 1 for 8 files left, 2 for 4 and 8
     * for 1. When no files remain the division is skipped.
     */
    private void refreshProgressBarCleanup(boolean bIsComplete)
    {
        long maxProgress = m_UIGradientProgressViewCleanUp.getMax();

        if (bIsComplete)
        {
            m_UIGradientProgressViewCleanUp.setProgress((int) maxProgress);
        }
        else
        {
            if (m_CountAll.get() > 0)
            {
                long unitIncremental = maxProgress / m_CountAll.get();

                m_UIGradientProgressViewCleanUp.setProgress((int) (unitIncremental));
            }
        }
    }

    /**
     * Header update used during cleanup. Unlike the two-argument overload, it does not zero the
     * values for an empty result, notify the adapter or recolour the screen.
     */
    private void refreshHeadCapacityOnly(long count, long size, boolean bIsComplete)
    {
        View headerView = contentLayout.getFixedView();

        TextView countTextView = (TextView)headerView.findViewById(R.id.clean_scan_file_amount);
        TextView sizeTextView = (TextView)headerView.findViewById(R.id.clean_head_content_value);
        TextView unitTextView = (TextView)headerView.findViewById(R.id.clean_head_content_unit);

        String result[] = getCapacityValueAndUnit(sizeTextView.getResources(), size);

        if (size >= 0 || count >= 0)
        {
            countTextView.setText(Long.toString(count));
            sizeTextView.setText(result[0]);
            unitTextView.setText(result[1]);
        }
    }

    /**
     * Header update used while scanning. Besides the texts, it notifies the adapter so header rows
     * refresh their live per-class sizes, and it recolours toolbar, header and clean button by
     * size band.
     */
    private void refreshHeadCapacityOnly(long count, long size)
    {
        View headerView = contentLayout.getFixedView();

        TextView countTextView = (TextView)headerView.findViewById(R.id.clean_scan_file_amount);
        TextView sizeTextView = (TextView)headerView.findViewById(R.id.clean_head_content_value);
        TextView unitTextView = (TextView)headerView.findViewById(R.id.clean_head_content_unit);
        // While collectContext.res holds no files, the header shows 0 files and 0 bytes, whatever
        // the smoothed values are.
        if (collectContext.res.listGarbageFile.size() == 0)
        {
            count = 0;
            size = 0;
        }
        String result[] = getCapacityValueAndUnit(sizeTextView.getResources(), size);

        if (size >= 0 || count >= 0)
        {
            countTextView.setText(Long.toString(count));
            sizeTextView.setText(result[0]);
            unitTextView.setText(result[1]);
        }
        /**
         * 动态刷新UI信息
         */
        if (null != adapter)
        {
            adapter.notifyDataSetChanged();
        }

        //按钮及界面颜色根据垃圾大小切换
        int cleanButtonColorResID = RES_GREEN_ID;
        int backgroundResource = R.drawable.shape_bkg_gradient_0;
        // Above 1 GB the UI is always red. Between 1 MB and 1 GB, the color depends on the MB
        // figure computed from the size. Below 1 MB the UI stays green.
        if (size > UNIT_GB)
        {
            cleanButtonColorResID = RES_RED_ID;
            backgroundResource = R.drawable.shape_bkg_gradient_red;
        }
        else if (size > UNIT_MB)
        {
            // The MB figure is computed from the byte size, so it does not depend on the decimal
            // separator used by the display string.
            float result1 = (float) ((double) size / (double) UNIT_MB);

            // Example: 300 MB gives 300 > YELLOW_RANGE, so yellow; 900 MB exceeds RED_RANGE, so
            // red; 150 MB stays green.
            if (result1 > RED_RANGE)
            {
                cleanButtonColorResID = RES_RED_ID;
                backgroundResource = R.drawable.shape_bkg_gradient_red;
            }
            else if (result1 > YELLOW_RANGE)
            {
                cleanButtonColorResID = RES_YELLOW_ID;
                backgroundResource = R.drawable.shape_bkg_gradient_yellow;
            }
        }
        m_ViewToolBar.setBackgroundResource(backgroundResource);
        contentLayout.getFixedView().setBackgroundResource(backgroundResource);

        if (null != cleanBtn)
        {
            cleanBtn.setNormalColor(getResources().getColor(cleanButtonColorResID));
            cleanBtn.invalidate();
        }
    }

    /**
     * Replaces the header value with an error message and hides the scan, file and unit views
     * around it.
     */
    private void showError(int errorResId)
    {
        View headerView = contentLayout.getFixedView();
        TextView contentView = (TextView)headerView.findViewById(R.id.clean_head_content_value);
        contentView.setText(errorResId);

        headerView.findViewById(R.id.clean_head_scan).setVisibility(View.GONE);
        headerView.findViewById(R.id.clean_head_content_file).setVisibility(View.GONE);
        headerView.findViewById(R.id.clean_head_file).setVisibility(View.GONE);
        headerView.findViewById(R.id.clean_head_content_unit).setVisibility(View.GONE);
    }

    /**
     * Builds one header-only item per class in CLASS_TITLE_RES_IDS order, with display and real
     * status 1. subItemIndex stores the class index, so the link to the scan result survives the
     * reordering in updateJunkData.
     */
    private List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> makeInitializationData()
    {
        int length = CLASS_TITLE_RES_IDS.length;
        List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> resultList = new ArrayList<>(length);
        int classStatus = 1;

        /**
         * 默认是全选
         */
        for (int i = 0; i < length; i++)
        {
            AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> junkItemInfo = new AdapterItemInfo<>(AdapterItemInfo.VIEW_TYPE_JUNK);
            junkItemInfo.classNodeType = CLASS_NODE_TYPE_IDS[i];
            JunkTypeClassInfo junkTypeClassInfo = new JunkTypeClassInfo();

            junkTypeClassInfo.subItemIndex = i;
            junkTypeClassInfo.junkTypeTitleResId = CLASS_TITLE_RES_IDS[i];

            junkTypeClassInfo.displayStatus = classStatus;
            junkTypeClassInfo.realStatus = classStatus;

            junkItemInfo.setHeader(junkTypeClassInfo);
            resultList.add(junkItemInfo);

        }
        return resultList;
    }

    /**
     * Gives the back and settings buttons translucent white icons, keeps settings hidden, and
     * routes clicks on the deep-cleanup container to onClick.
     */
    private void initButton()
    {
        UIWCircleImagePBtn backBtn = (UIWCircleImagePBtn) this.findViewById(R.id.back);
        backBtn.setBitmap(BitmapFactoryEx.decodeResource(this.getResources(), R.mipmap.ic_btn_back), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        backBtn.setBitmapColor(0x80FFFFFF);
        backBtn.setBorderColor(0x00FFFFFF);
        backBtn.setOnClickListener(this);

        /**
         * setting按钮暂不显示
         */
        UIWCircleImagePBtn settingBtn = (UIWCircleImagePBtn) this.findViewById(R.id.setting);
        settingBtn.setBitmap(BitmapFactoryEx.decodeResource(this.getResources(), R.mipmap.ic_setting), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        settingBtn.setBitmapColor(0x80FFFFFF);
        settingBtn.setOnClickListener(this);
        settingBtn.setVisibility(View.GONE);

        findViewById(R.id.deep_cleanup_button_container).setOnClickListener(this);
    }

    /**
     * Dispatches toolbar, deep-clean and clean-button clicks. The clean button has three roles
     * depending on state: it stops the scan while scanning, stops cleanup while cleaning, and
     * otherwise starts cleanup of the current selection.
     */
    @Override
    public void onClick(View view)
    {
        CleanDriver cleanDriver = ((AppMain) getApplicationContext()).getLCC().getCleanDriver();

        switch (view.getId())
        {
            case R.id.back:
                cleanDriver.InterruptWorking();
                this.finish();
                break;
            case R.id.setting:
                settingOptions();
                break;
            // Leaving for deep clean. isDestroyed is set first, so a scan task that finishes
            // meanwhile does not update this screen. A running scan must stop before
            // DeepCleanerAct starts: a helper thread polls the driver every 10 ms and posts
            // WHAT_START_DEEP_CLEAN, while a working dialog covers the wait.
            case R.id.deep_cleanup_button_container:

                /**
                 * 跳转到深度清理界面
                 */
                isDestroyed = true;
                AppMain.GetApplication().getLCC().GetStatDriver().record(
                        "msg",
                        "ui",
                        String.format("result=\"%s\" count=\"%d\"", "\\open_software\\garbage_clean_up\\depth_cleanup", 1));

                if (cleanDriver.IsCollecting())
                {
                    //先中断扫描并等待结束
                    cleanDriver.InterruptWorking();

                    class WaitStopScanThreadEx extends ThreadEx
                    {
                        CleanDriver driver;

                        public WaitStopScanThreadEx(String strThreadName, CleanDriver driver)
                        {
                            super(strThreadName);
                            this.driver = driver;
                        }

                        public void run()
                        {
                            super.run();
                            /**
                             * 等待停止中
                             */
                            while (driver.IsCollecting())
                            {
                                this.Sleep(10);
                            }

                            Message message = m_uiHandler.obtainMessage();
                            message.what = WHAT_START_DEEP_CLEAN;
                            m_uiHandler.sendMessage(message);
                        }

                        ;
                    }

                    new WaitStopScanThreadEx("WaitStopScanThreadEx", cleanDriver).start();

                    showWorkingDlg(getString(R.string.widget_text_quickcleanup_to_deepcleanup));
                }
                else
                {
                    // With no scan running, the switch to deep clean happens immediately.
                    Intent intent = new Intent(this, DeepCleanerAct.class);
                    startActivity(intent);

                    this.finish();
                }
                break;
            case R.id.clean_btn:

                // While the scan is still running, the button stops it. A helper thread waits for
                // the driver to go idle and posts WHAT_STOP_SCAN, which groups whatever has been
                // found so far.
                if (!collectContext.ctrCollect.bComplete)
                {
                    //停止扫描
                    cleanDriver.InterruptWorking();

                    class WaitStopScanThreadEx extends ThreadEx
                    {
                        CleanDriver driver;

                        public WaitStopScanThreadEx(String strThreadName, CleanDriver driver)
                        {
                            super(strThreadName);
                            this.driver = driver;
                        }

                        public void run()
                        {
                            super.run();
                            /**
                             * 等待停止中
                             */
                            while (driver.IsCollecting())
                            {
                                this.Sleep(10);
                            }

                            Message message = m_uiHandler.obtainMessage();
                            message.what = WHAT_STOP_SCAN;
                            m_uiHandler.sendMessage(message);
                        }

                        ;
                    }

                    new WaitStopScanThreadEx("WaitStopScanThreadEx", cleanDriver).start();

                    //下面添加文字提示遮罩

                    showWorkingDlg(getString(R.string.widget_text_quickcleanup_to_deepcleanup));
                }
                else
                {
                    // isCleanUp is true from JunkCleanupTask.onPreExecute until Cleanup returns or
                    // throws, so a click now means stop. The work callback is ended, and a helper
                    // thread waits for the flag to drop, sets bIsInterrupted and posts
                    // WHAT_STOP_CLEANUP.
                    if (m_uiHandler.isCleanUp)
                    {
                        /**
                         * 这里是点击了停止清理按钮
                         */
                        kwcb.end();

                        class WaitStopScanThreadEx extends ThreadEx
                        {
                            CleanDriver.SimKeepWorkCallBack kwcb;

                            public WaitStopScanThreadEx(String strThreadName, CleanDriver.SimKeepWorkCallBack kwcb)
                            {
                                super(strThreadName);
                                this.kwcb = kwcb;
                            }

                            public void run()
                            {
                                super.run();
                                /**
                                 * 等待停止中
                                 */
                                while (true)
                                {
                                    if (!m_uiHandler.isCleanUp)
                                    {
                                        // Tells JunkCleanupTask.onPostExecute to report the bytes
                                        // counted by callbacks instead of the computed total.
                                        bIsInterrupted = true;
                                        break;
                                    }

                                    this.Sleep(10);
                                }

                                Message message = m_uiHandler.obtainMessage();
                                message.what = WHAT_STOP_CLEANUP;
                                m_uiHandler.sendMessage(message);
                            }

                            ;
                        }

                        new WaitStopScanThreadEx("WaitStopScanThreadEx", kwcb).start();

                        //下面添加文字提示遮罩

                        showWorkingDlg(getString(R.string.widget_text_quickcleanup_to_deepcleanup));
                        break;
                    }

                    // Cleanup starts only when something is selected: either m_SizeAll is
                    // positive, or, when it is 0 or less, some class is displayed as partial
                    // (status 3). Otherwise a toast says there is nothing to clean.
                    boolean bExistRecoverableData = false;

                    AppMain.GetApplication().getLCC().GetStatDriver().record(
                            "msg",
                            "ui",
                            String.format("result=\"%s\" count=\"%d\"", "\\open_software\\garbage_clean_up\\immediately_clean_up", 1));

                    if (m_SizeAll.get() <= 0)
                    {
                        int size = adapter.getData().size();

                        for (int x = 0; x < size; x++)
                        {
                            AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> data = adapter.getData().get(x);

                            JunkTypeClassInfo junkTypeClassInfo = data.getHeader();

                            if (junkTypeClassInfo.displayStatus == 3)
                            {
                                //说明是部分选中状态
                                bExistRecoverableData = true;
                                break;
                            }
                        }
                    }
                    else
                    {
                        bExistRecoverableData = true;
                    }


                    /**
                     * 没有可以回收的数据
                     */
                    if (!bExistRecoverableData)
                    {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.widget_text_cleanup_no_data, Toast.LENGTH_SHORT);

                        toast.show();
                        break;
                    }

                    // Passes the adapter's live list; its headers and sub-items carry the current
                    // selection state.
                    new JunkCleanupTask().start(getApplicationContext(), adapter.getData());
                }
                break;
        }
    }

    private void settingOptions()
    {
    }

    /**
     * Switches the header from scanning to results. The total is the sum of each class's
     * default-selected size (classJunkTempSize), which leaves out the unselected uninstalled and
     * upgrade APKs. It becomes m_SizeAll and the button caption; for 0 the caption gets an empty
     * size argument. The remaining count comes from the scan counters.
     */
    private void refreshUIScanFinished(JunkResultInfo junkResultInfo)
    {
        long junkSizeNum = 0;
        for (int i = 0; i < junkResultInfo.datas.length; i++)
        {
            junkSizeNum += junkResultInfo.datas[i].classJunkTempSize;
        }
        m_SizeAll.set(junkSizeNum);
        m_CountAll.set(collectContext.ctrCollect.alGarbageCount.get());

        String[] totalSizeAndUnit = getCapacityValueAndUnit(getResources(), junkSizeNum);
        String s = String.format("%1$s%2$s", totalSizeAndUnit[0], totalSizeAndUnit[1]);
        cleanBtn.setText(getString(R.string.widget_text_clean_clear, junkSizeNum <= 0 ? "" : s));

        View headView = contentLayout.getFixedView();
        headView.findViewById(R.id.clean_head_scan).setVisibility(View.GONE);
        headView.findViewById(R.id.clean_head_scan_finish).setVisibility(View.VISIBLE);

        m_UIGradientProgressViewCleanUp = (UIGradientProgressView) headView.findViewById(R.id.gradientProgressV_finish);
        // Provisional maximum of ten steps per file; WHAT_START_CLEAN_JUNK resets it to the plain
        // file count when cleanup starts.
        m_UIGradientProgressViewCleanUp.setMax((int) collectContext.ctrCollect.alGarbageCount.get() * 10);
        m_UIGradientProgressViewCleanUp.setProgress(0);

        m_TxCleanUpTips = (TextView) headView.findViewById(R.id.clean_head_cleanup_tips);
        if (bHaveImage)
        {
            m_TxCleanUpTips.setText(getString(R.string.widget_txt_cleanup_imageclean_tips));
        }
        else
        {
            m_TxCleanUpTips.setText(getString(R.string.widget_txt_cleanup_no_imageclean_tips));
        }

        TextView tv = (TextView) findViewById(R.id.clean_head_content_file);
        tv.setText(getString(R.string.widget_text_cleanup_cleanup_all));
        ((TextView) findViewById(R.id.clean_head_file)).setText(R.string.widget_text_cleanup_cleanup_desc);

        // Animates the fixed header height from its current value to the same value over 400 ms.
        // The end listener is what reopens the drawer's touch handling.
        int startAt = headView.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(startAt, startAt);
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int currentNumber = (Integer) animation.getAnimatedValue();
                contentLayout.setFixedViewHeight(currentNumber);
            }
        });
        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                //动画结束后再允许拖动
                contentLayout.openTouchEvent();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        animator.start();
    }

    /**
     * Called by the adapter after every selection change with the new selected total. It resets
     * m_SizeAll and the caption, so cleanup and its progress start from the user's current
     * selection.
     */
    private void refreshJunkCapacity(long junkSize)
    {
        m_SizeAll.set(junkSize);
        String[] totalSizeAndUnit = getCapacityValueAndUnit(getResources(), junkSize);
        String s = String.format("%1$s%2$s", totalSizeAndUnit[0], totalSizeAndUnit[1]);
        cleanBtn.setText(getString(R.string.widget_text_clean_clear, junkSize <= 0 ? "" : s));
    }

    /**
     * Marks the screen destroyed for pending tasks, releases the adapter and the button listener,
     * and empties the static ProgressInfo pool.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        isDestroyed = true;
        if (null != adapter)
        {
            adapter.destroy();
            adapter = null;
        }
        if (null != cleanBtn)
        {
            cleanBtn.setOnClickListener(null);
            cleanBtn = null;
        }
        ProgressInfo.destroy();
    }

    @Override
    public void onBackPressed()
    {
        CleanDriver cleanDriver = ((AppMain) getApplicationContext()).getLCC().getCleanDriver();
        // Asks the driver to interrupt its work before the screen closes, as the back button in
        // the toolbar does.
        cleanDriver.InterruptWorking();
        super.onBackPressed();
    }

    /**
     * Groups the raw CollectResult into per-class unit lists off the UI thread and delivers a
     * JunkResultInfo back through onPostExecute and UIHandler.
     */
    private class JunkScanTask extends AsyncTask<Object, Object, Message>
    {
        @Override
        protected Message doInBackground(Object... parameters)
        {
            //整理扫描结果，按类别归类后返回

            Message msg = Message.obtain();

            // parameters[0] is collectContext.res, as passed by start.
            CollectResult res = (CollectResult) parameters[0];

            // One reused builder for the "package|nodeType" keys; it is emptied right after each
            // key is built.
            StringBuilder appMapKeyBuffer = new StringBuilder(64);

            ArrayListEx<GarbageFileInfo> fileList = res.listGarbageFile;

            // Files from the same app with the same node type merge into one JunkUnitInfo: two
            // files of one package under node type N share the key "pkg|N" and therefore one row.
            ArrayMap<String, JunkUnitInfo> packageMap = new ArrayMap<>();

            JunkResultInfo junkResultInfo = new JunkResultInfo();
            // One result slot per class, indexed like the ADAPTER_INDEX constants, each with
            // initial room for 10 units.
            JunkClassResultInfo[] classResultInfoArray = new JunkClassResultInfo[CLASS_TITLE_RES_IDS.length];

            int i;

            for (i = 0; i < CLASS_TITLE_RES_IDS.length; i++)
            {
                classResultInfoArray[i] = new JunkClassResultInfo(i, 10);
            }
            junkResultInfo.datas = classResultInfoArray;

            for (i = 0; i < fileList.size(); i++)
            {
                GarbageFileInfo fileInfo = fileList.get(i);
                JunkClassResultInfo classResultInfo = null;
                JunkUnitInfo junkUnitInfo = null;
                boolean isNewJunkUnitInfo = false;

                SpecialList.AppSimpleInfo appInfo = fileInfo.belongApp;

                // Files that belong to an app with a non-empty package name are grouped; every
                // other file gets a unit of its own.
                if (null != appInfo && null != appInfo.strPackageName && appInfo.strPackageName.length() > 0)
                {
                    String packageName = appInfo.strPackageName;
                    int nodeType = fileInfo.nNodeType;
                    String appMapKey = appMapKeyBuffer.append(packageName).append("|").append(nodeType).toString();
                    appMapKeyBuffer.delete(0, appMapKeyBuffer.length());
                    junkUnitInfo = packageMap.get(appMapKey);
                    if (junkUnitInfo == null)
                    {
                        isNewJunkUnitInfo = true;
                        junkUnitInfo = new JunkUnitInfo();
                        junkUnitInfo.isSelected = true;
                        junkUnitInfo.title = appInfo.strAppName;
                        junkUnitInfo.appPackageName = appInfo.strPackageName;
                        junkUnitInfo.junkList = new ArrayList<>(3);
                        packageMap.put(appMapKey, junkUnitInfo);
                    }
                }
                else
                {
                    isNewJunkUnitInfo = true;
                    junkUnitInfo = new JunkUnitInfo();
                    junkUnitInfo.isSelected = true;

                    String title;
                    // Title for an ungrouped file: strBigName if set, else the last path segment
                    // after dropping one trailing separator. For example "/sdcard/a/b/" gives "b",
                    // and a path with no separator is used whole.
                    if (null != fileInfo.strBigName && fileInfo.strBigName.length() > 0)
                    {
                        title = fileInfo.strBigName;
                    }
                    else
                    {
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
                    junkUnitInfo.junkList = new ArrayList<>(1);
                }

                // The file joins its unit before the switch checks whether its node type belongs
                // to any class.
                junkUnitInfo.junkList.add(fileInfo);
                // Maps the node type to a class slot. calcSize adds the file to the class's
                // default-selected size and to the overall total. The not-installed and upgrade
                // APK cases skip calcSize, so they count toward junkTotalSize but not toward the
                // class's selected size, matching their unselected start.
                switch (fileInfo.nNodeType)
                {
                    /**
                     * 图片压缩
                     */
                    case FileGarbageCommon.NODE_TYPE_IMAGE_SMART_COMPRESS:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_PHOTO_COMPRESSION];
                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);
                        /**
                         * 有图片
                         */
                        bHaveImage = true;
                        break;
                    /**
                     * 优化图片格式
                     */
                    case FileGarbageCommon.NODE_TYPE_IMAGE_OPTIMIZE_FORMAT:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_OPTIMIZE_IMAGE_FILE_FORMAT];
                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);
                        bHaveImage = true;
                        break;
                    /**
                     * 优化截图
                     */
                    case FileGarbageCommon.NODE_TYPE_IMAGE_OPTIMIZE_SCREENSHOT:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_OPTIMIZED_SCREENSHOT];
                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);
                        bHaveImage = true;
                        break;
                    /**
                     * 系统照片缩略图
                     */
                    case FileGarbageCommon.NODE_TYPE_IMAGE_THUMBNAIL:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_CLEAN_SYSTEM_THUMBNAIL];
                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);
                        break;
                    /**
                     * 缓存
                     */
                    case FileGarbageCommon.NODE_TYPE_OFFICIAL_CACHE:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_CACHE];
                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);
                        break;

                    case FileGarbageCommon.NODE_TYPE_OFFICIAL_AD:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_AD];
                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);
                        break;
                    /**
                     * 残留数据
                     */
                    case FileGarbageCommon.NODE_TYPE_OFFICIAL_RESIDUE:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_EXT_DATA];
                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);
                        break;
                    case FileGarbageCommon.NODE_TYPE_INSTALLED_APK:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_APK];
                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);

                        // The APK path is built as strPath + Common.FOLDER_FLAG + strBigName +
                        // ".apk". If the package parses, the unit keeps the summary, whose icon
                        // the row shows, and takes its app name as the title.
                        AppCommon.ApkFileSummary apkInfo = new AppCommon.ApkFileSummary();

                        File apkFile = new File(fileInfo.strPath + Common.FOLDER_FLAG + fileInfo.strBigName + ".apk");
                        if(AppCommon.AnalysePackageName(apkFile, apkInfo, true))
                        {
                            junkUnitInfo.apkInfo = apkInfo;
                            junkUnitInfo.title=junkUnitInfo.apkInfo.strAppName;
                        }
                        break;
                    // APKs of apps that are not installed start unselected and flagged critical;
                    // their row later shows the not-installed note.
                    case FileGarbageCommon.NODE_TYPE_UNINSTALL_APK:
                        junkUnitInfo.isSelected = false;
                        junkUnitInfo.bCriticalData = true;
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_APK];
                        junkResultInfo.junkTotalSize += fileInfo.lSize;

                        AppCommon.ApkFileSummary apkInfo2 = new AppCommon.ApkFileSummary();

                        File apkFile2 = new File(fileInfo.strPath + Common.FOLDER_FLAG + fileInfo.strBigName + ".apk");
                        if(AppCommon.AnalysePackageName(apkFile2, apkInfo2, true))
                        {
                            junkUnitInfo.apkInfo = apkInfo2;
                            junkUnitInfo.title=junkUnitInfo.apkInfo.strAppName;
                        }
                        break;
                    // Upgrade APKs are treated like the not-installed ones; their row shows the
                    // upgrade note because nType equals NODE_TYPE_UPGRADE_APK.
                    case FileGarbageCommon.NODE_TYPE_UPGRADE_APK:
                        junkUnitInfo.isSelected = false;
                        junkUnitInfo.bCriticalData = true;
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_APK];
                        junkResultInfo.junkTotalSize += fileInfo.lSize;
                        AppCommon.ApkFileSummary apkInfo3 = new AppCommon.ApkFileSummary();

                        File apkFile3 = new File(fileInfo.strPath + Common.FOLDER_FLAG + fileInfo.strBigName + ".apk");
                        if(AppCommon.AnalysePackageName(apkFile3, apkInfo3, true))
                        {
                            junkUnitInfo.apkInfo = apkInfo3;
                            junkUnitInfo.title=junkUnitInfo.apkInfo.strAppName;
                        }
                        break;
                    case FileGarbageCommon.NODE_TYPE_PROCESS_MEMORY:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_MEMORY];
                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);
                        break;
                    case FileGarbageCommon.NODE_TYPE_SYSTEM_CACHE:
                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_SYSTEM_CACHE];
                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);
                        break;
                }
                // Files whose node type matches no case are left out of every class list and every
                // per-class total.
                if (classResultInfo == null)
                {
                    continue;
                }
                junkUnitInfo.junkSize += fileInfo.lSize;
                classResultInfo.classJunkSize += fileInfo.lSize;
                classResultInfo.classJunkCountSize += 1;
                junkUnitInfo.nType = fileInfo.nNodeType;
                // indexPositionOri records the unit's insertion position before the list is
                // sorted, and dirtyBucket keys and the cleanup selection use it rather than the
                // later list position. Units that start unselected are put in dirtyBucket as
                // exceptions to the class's default all-selected state.
                if (isNewJunkUnitInfo)
                {
                    junkUnitInfo.indexPositionOri = classResultInfo.dataList.size();
                    classResultInfo.dataList.add(junkUnitInfo);
                    if (!junkUnitInfo.isSelected)
                    {
                        if (classResultInfo.dirtyBucket.get(junkUnitInfo.indexPositionOri) == null)
                        {
                            classResultInfo.dirtyBucket.put(junkUnitInfo.indexPositionOri, false);
                        }
                    }
                }
            }
            // For each class: record a statistics line, sort its units by size descending, and
            // derive its starting check state from how many units are exceptions.
            StatDriver sdv = AppMain.GetApplication().getLCC().GetStatDriver();
            for (i = 0; i < CLASS_TITLE_RES_IDS.length; i++)
            {
                JunkClassResultInfo classResultInfo = classResultInfoArray[i];

                sdv.record("msg",
                        "garbageex_collect",
                        String.format("type=\"%s\" garbage=\"%s\" filecount=\"%d\" size=\"%d\"",
                                "quick", FileGarbageCommon.NODE_TYPE.STRING[CLASS_NODE_TYPE_IDS[classResultInfo.junkType]],
                                classResultInfo.classJunkCountSize, classResultInfo.classJunkSize));

                int dataListCount = classResultInfo.dataList.size();
                if (dataListCount > 0)
                {
                    Collections.sort(classResultInfo.dataList, JunkUnitInfo.SIZE_DESC_COMPARATOR);
                    int dirtyDataCount = classResultInfo.dirtyBucket.size();
                    // Example: a 3-unit class with all 3 units unselected becomes status 2 with an
                    // empty bucket, where exceptions now mean selected. With 1 of 3 unselected it
                    // shows 3 (partial) with real status 1, and with none it is 1. An empty class
                    // is shown as 2.
                    if (dataListCount == dirtyDataCount)
                    {
                        classResultInfo.checkBoxDisplayStatus = 2;
                        classResultInfo.checkBoxRealStatus = 2;
                        classResultInfo.dirtyBucket.clear();
                    }
                    else if (dirtyDataCount > 0)
                    {
                        classResultInfo.checkBoxDisplayStatus = 3;
                        classResultInfo.checkBoxRealStatus = 1;
                    }
                    else
                    {
                        classResultInfo.checkBoxDisplayStatus = 1;
                        classResultInfo.checkBoxRealStatus = 1;
                    }
                }
                else
                {
                    classResultInfo.checkBoxDisplayStatus = 2;
                    classResultInfo.checkBoxRealStatus = 2;
                }
            }

            // WHAT_PROGRESS_UPDATED marks success for onPostExecute; this Message is not sent to
            // UIHandler.
            msg.obj = junkResultInfo;
            msg.what = WHAT_PROGRESS_UPDATED;


            return msg;
        }

        /**
         * Adds a file's size to its class's default-selected total and to the overall total.
         */
        private void calcSize(JunkClassResultInfo classResultInfo, JunkResultInfo junkResultInfo, long fileSize)
        {
            classResultInfo.classJunkTempSize += fileSize;
            junkResultInfo.junkTotalSize += fileSize;
        }

        /**
         * Forwards the result to UIHandler as WHAT_SCAN_FINISHED in a fresh Message, so the task's
         * own Message can be recycled in finally. Nothing is posted once the screen is destroyed.
         */
        @Override
        protected void onPostExecute(Message message)
        {
            try
            {
                if (isDestroyed)
                {
                    return;
                }
                //扫描结束以后，更新界面状态
                if (WHAT_PROGRESS_UPDATED == message.what)
                {
                    //扫描操作结束
                    Message msg = Message.obtain();
                    msg.what = WHAT_SCAN_FINISHED;
                    msg.obj = message.obj;
                    m_uiHandler.sendMessage(msg);
                }
                else if (-2 == message.what)
                {
                    //显示扫描出错信息
                    showError(R.string.widget_text_cleanup_scan_error);
                }
            }
            finally
            {
                if (message != null)
                {
                    message.recycle();
                }
            }
        }

        /**
         * Runs the task through an Executor that creates a new ThreadEx for each command, instead
         * of AsyncTask's default executor.
         */
        public void start(CollectResult res)
        {
            Executor executor = new Executor()
            {
                @Override
                public void execute(Runnable command)
                {
                    new ThreadEx("Cleanup-Scan", command).start();
                }
            };
            executeOnExecutor(executor, res);
        }
    }
    /**
     * Scan result: junkTotalSize counts every file that matched a class, and datas holds one
     * JunkClassResultInfo per class.
     */
    private static class JunkResultInfo
    {
        public long  junkTotalSize;
        public JunkClassResultInfo[] datas;
    }

    /**
     * Per-class scan output; updateJunkData copies it into the adapter header with the same class
     * index.
     */
    public static class JunkClassResultInfo
    {
        public final List<JunkUnitInfo> dataList;
        public final int junkType;
        /**
         * classJunkSize covers all matched files, classJunkTempSize only those selected by
         * default, and classJunkCountSize counts the files.
         */
        public long    classJunkSize;
        public long    classJunkTempSize;
        public long    classJunkCountSize;
        /**
         * The display status may be 3 (partial) while the real status is only ever 1 or 2.
         */
        public int     checkBoxDisplayStatus;
        public int     checkBoxRealStatus;
        /**
         * Exceptions to the real status, keyed by indexPositionOri. The code only checks whether a
         * key is present and never reads the Boolean value.
         */
        public SparseArray<Boolean> dirtyBucket = new SparseArray<>(5);

        public JunkClassResultInfo(int junkType, int capacity)
        {
            dataList = new ArrayList<>(capacity);
            this.junkType = junkType;
        }
    }

    /**
     * Collects the selected files into one list, runs FileGarbageMgr.Cleanup on its own thread,
     * and opens the finished screen with the cleaned size.
     */
    private class JunkCleanupTask extends AsyncTask<Object, Object, Message>
    {
        @Override
        protected void onPreExecute()
        {
            // Set before the worker starts, so a click during cleanup is treated as stop;
            // WHAT_START_CLEAN_JUNK switches the button text and tips.
            m_uiHandler.isCleanUp = true;
            m_uiHandler.sendEmptyMessage(WHAT_START_CLEAN_JUNK);
        }

        @Override
        protected Message doInBackground(Object... parameters)
        {
            Context context = (Context) parameters[0];
            List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> dataList = (List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>>) parameters[1];
            Message msg = Message.obtain();
            try
            {
                int size = dataList.size();

                ArrayListEx<GarbageFileInfo> fileList = new ArrayListEx<>();
                long totalSize = 0;
                for (int i = 0; i < size; i++)
                {
                    AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> item = dataList.get(i);
                    List<JunkUnitInfo> subItemList = item.getSubItemList();
                    int subItemListSize = subItemList == null ? 0 : subItemList.size();
                    JunkTypeClassInfo junkTypeClassInfo = item.getHeader();
                    // Classes without units are only reported as zero-size statistics. They are
                    // matched back to their node type through the title resource, because the list
                    // order may differ from the class index.
                    if (subItemListSize == 0)
                    {
                        /**
                         * garbageex_clean type=”” garbage=”” filecount=”” size=””
                         type：扫描类型，分quick和deep
                         garbage：垃圾类型
                         filecount：当前子项清理的文件数量
                         size：当前子项的清理大小，取值为byte
                         */
                        StatDriver sdv = AppMain.GetApplication().getLCC().GetStatDriver();
                        for (int j = 0; j < CLASS_TITLE_RES_IDS.length; j++)
                        {
                            if (CLASS_TITLE_RES_IDS[j] == junkTypeClassInfo.junkTypeTitleResId)
                            {
                                sdv.record("msg", "garbageex_clean",
                                        String.format("type=\"%s\" garbage=\"%s\" filecount=\"%d\" size=\"%d\"", "quick",
                                                FileGarbageCommon.NODE_TYPE.STRING[CLASS_NODE_TYPE_IDS[j]], 0, 0));
                            }
                        }

                        continue;
                    }
                    // Selection rule: with real status 1, every unit is cleaned except those in
                    // dirtyBucket; with status 2, only the units in dirtyBucket are. Example:
                    // status 1 with key {2} in a 4-unit class cleans the units whose
                    // indexPositionOri is 0, 1 and 3.
                    int classSelectedStatus = junkTypeClassInfo.realStatus;

                    int dirtyCount = junkTypeClassInfo.dirtyBucket.size();
                    if (1 == classSelectedStatus)
                    {
                        if (dirtyCount == 0)
                        {
                            totalSize += appendGarbageFileList(fileList, subItemList);
                        }
                        else
                        {
                            for (int index = 0; index < subItemListSize; index++)
                            {
                                // The lookup goes by indexPositionOri because the units were
                                // sorted after their keys were assigned.
                                int dirtyIndex = junkTypeClassInfo.dirtyBucket.indexOfKey(subItemList.get(index).indexPositionOri);

                                if (dirtyIndex < 0)
                                {
                                    totalSize += appendGarbageFile(fileList, subItemList.get(index));
                                }
                            }
                        }
                    }
                    else if (dirtyCount > 0)
                    {
                        // Status 2: each exception key is matched to its unit by a linear search;
                        // a status-2 class with no exceptions contributes nothing.
                        for (int dirtyIndex = 0; dirtyIndex < dirtyCount; dirtyIndex++)
                        {
                            int index = junkTypeClassInfo.dirtyBucket.keyAt(dirtyIndex);
                            for (JunkUnitInfo temp : subItemList)
                            {
                                if (temp.indexPositionOri == index)
                                {
                                    totalSize += appendGarbageFile(fileList, temp);
                                    break;
                                }
                            }
                        }
                    }
                }

                // Cleanup is called only with a non-empty list. An empty selection returns code 0,
                // which onPostExecute ignores.
                if (fileList.size() > 0)
                {
                    CollectResult cr = new CollectResult();
                    cr.listGarbageFile = fileList;
                    CleanupResult clr = new CleanupResult();
                    clr.listFailedCleanupFile = new ArrayListEx<GarbageFileInfo>();

                    FileGarbageMgr fgm = ((AppMain) context.getApplicationContext()).getLCC().GetFileGarbageMgr();

                    // The call is made on this worker thread. InternalProgressCB posts progress to
                    // UIHandler meanwhile, and kwcb is what the stop button ends.
                    fgm.Cleanup(
                            cr,                                 //清理的垃圾项
                            clr,                                //清理的数据结果
                            FileGarbageCommon.SCAN_TYPE.QUICK, 	// 快速清理
                            kwcb,
                            new InternalProgressCB()			//进度回调
                    );
                    // Clearing isCleanUp ends the wait loop of the stop-cleanup helper thread, and
                    // isCleanUpFinished makes the next progress redraw fill the bar.
                    m_uiHandler.isCleanUpFinished = true;
                    m_uiHandler.isCleanUp = false;

                    //通知完成
                    updateCleanUpProgress();

                    /**
                     * 计算出没有清理的垃圾项
                     */
                    ArrayListEx<GarbageFileInfo> failedList = clr.listFailedCleanupFile;

                    fileList.removeAll(failedList);

                    msg.what = WHAT_PROGRESS_UPDATED;

                    // Carries the CleanupResult and the total selected size, from which
                    // onPostExecute computes the cleaned amount.
                    msg.obj = new Object[]{clr, totalSize};    //清理结果及选中的总大小
                }
                else
                {
                    msg.what = 0;
                }
            }
            catch (Throwable e)
            {
                // A failure also clears isCleanUp, so a waiting stop thread can finish;
                // onPostExecute logs the Throwable.
                m_uiHandler.isCleanUp = false;
                msg.what = -1;
                msg.obj = e;
            }
            return msg;
        }

        /**
         * Appends every file of every unit to the list and returns their combined size in bytes.
         */
        private long appendGarbageFileList(ArrayListEx<GarbageFileInfo> fileList, List<JunkUnitInfo> subItemList)
        {
            int subItemListSize = subItemList == null ? 0 : subItemList.size();
            long totalSize = 0;
            for (int p = 0; p < subItemListSize; p++)
            {
                JunkUnitInfo junkUnitInfo = subItemList.get(p);
                List<GarbageFileInfo> unitFileList = junkUnitInfo.junkList;
                int unitFileListSize = unitFileList.size();
                for (int m = 0; m < unitFileListSize; m++)
                {
                    GarbageFileInfo fileInfo = unitFileList.get(m);
                    totalSize += fileInfo.lSize;
                    fileList.add(fileInfo);
                }
            }
            return totalSize;
        }

        /**
         * Appends all files of one unit and returns their combined size in bytes.
         */
        private long appendGarbageFile(ArrayListEx<GarbageFileInfo> fileList, JunkUnitInfo junkUnitInfo)
        {
            long totalSize = 0;
            List<GarbageFileInfo> unitFileList = junkUnitInfo.junkList;
            int unitFileListSize = unitFileList.size();
            for (int m = 0; m < unitFileListSize; m++)
            {
                GarbageFileInfo fileInfo = unitFileList.get(m);
                totalSize += fileInfo.lSize;
                fileList.add(fileInfo);
            }
            return totalSize;
        }

        /**
         * On success, opens CleanerFinishedAct with the cleaned byte count under "_size" and
         * finishes this screen; a failure is only logged.
         */
        @Override
        protected void onPostExecute(Message message)
        {
            try
            {
                if (isDestroyed)
                {
                    return;
                }
                if (WHAT_PROGRESS_UPDATED == message.what)
                {
                    long cleanupSizeInByte;
                    // After a user stop, the reported size is what the callbacks counted.
                    // Otherwise it is the selected total minus what Cleanup could not remove: 50
                    // MB selected with 5 MB left behind reports 45 MB.
                    if (bIsInterrupted)
                    {
                        cleanupSizeInByte = m_cleanUpSizeAll.get();
                    }
                    else
                    {
                        Object[] objects = (Object[]) message.obj;
                        CleanupResult cr = (CleanupResult) objects[0];

                        long totalSizeInByte = (Long) objects[1];
                        cleanupSizeInByte = totalSizeInByte - cr.lNotCleanupTotalSize;
                    }
                    Intent intent = new Intent(CleanerMainAct.this, CleanerFinishedAct.class);
                    intent.putExtra("_size", cleanupSizeInByte);

                    CleanerMainAct.this.startActivityForResult(intent, 0);
                    CleanerMainAct.this.finish();
                }
                else if (-1 == message.what)
                {
                    Log.e(TAG, "", (Throwable) message.obj);
                }
            }
            finally
            {
                if (message != null)
                {
                    message.recycle();
                }
            }
        }

        /**
         * Like JunkScanTask.start, runs on a dedicated new thread; the context and the list become
         * parameters[0] and parameters[1].
         */
        public void start(Context context, List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> dataList)
        {
            Executor executor = new Executor()
            {
                @Override
                public void execute(Runnable command)
                {
                    new ThreadEx("Cleanup-Clean", command).start();
                }
            };
            executeOnExecutor(executor, context, dataList);
        }
    }

    /**
     * One list row: either all files of one app and node type, or a single ungrouped file.
     */
    private static class JunkUnitInfo
    {
        public boolean  isSelected = true;
        public boolean  bCriticalData = false;      //默认不选中的数据
        public String   title;
        public long     junkSize;
        public AppCommon.ApkFileSummary apkInfo;
        public String   appPackageName;
        public List<GarbageFileInfo> junkList;
        /**
         * Insertion position in its class before sorting, -1 until the unit is added; this is the
         * unit's key in dirtyBucket.
         */
        public int      indexPositionOri = -1;
        /**
         * Node type of the last file added; APK rows use it to tell upgrade packages from
         * not-installed ones.
         */
        public int      nType = -1;

        /**
         * Larger junkSize first, with equal sizes comparing as 0; Collections.sort is stable, so
         * equal units keep their insertion order.
         */
        public static final Comparator<JunkUnitInfo> SIZE_DESC_COMPARATOR = new Comparator<JunkUnitInfo>()
        {
            @Override
            public int compare(JunkUnitInfo lhs, JunkUnitInfo rhs)
            {
                return lhs.junkSize > rhs.junkSize ? -1 : lhs.junkSize < rhs.junkSize ? 1 : 0;
            }
        };
    }

    /**
     * Header state for one class row, changed by the adapter's check callbacks and read by the
     * cleanup task.
     */
    public static class JunkTypeClassInfo
    {
        public int  junkTypeTitleResId;
        /**
         * junkSize is the class's full size, and junkTempSize is the currently selected part; the
         * adapter sums junkTempSize over all headers for the button caption.
         */
        public long junkSize;
        public long junkTempSize;
        public long junkCount;
        /**
         * displayStatus is what the class box shows (1, 2 or 3 for partial); realStatus is 1 or 2
         * and decides whether a dirtyBucket entry means unchecked or checked.
         */
        public int  displayStatus;
        public int  realStatus;
        /**
         * Original class index. It stays with the header when updateJunkData reorders rows, so
         * image-class checks and the result lookup keep working.
         */
        public int  subItemIndex;
        /**
         * updateJunkData replaces it with the scan's bucket, so the header and the scan result
         * share one SparseArray.
         */
        public SparseArray<Boolean> dirtyBucket = new SparseArray<>(5);
        /**
         * False until scan results arrive; headers then switch from live scan sizes to the check
         * box and the selected size.
         */
        public boolean isShowCheckBox;

        /**
         * Debug text showing only the class index, for example {"index":4}.
         */
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder(32);
            builder.append("{");
            builder.append("\"index\":").append(subItemIndex);
            builder.append("}");

            return builder.toString();
        }
    }

    /**
     * Adapter item holding a class header and its unit sub-items; VIEW_TYPE_JUNK is the only item
     * type this file creates.
     */
    public static class AdapterItemInfo<Item, SubItem> extends StickyHeaderAdapter.ItemViewData<Item, SubItem>
    {
        public static final int VIEW_TYPE_JUNK = 2;
        private final int viewType;
        private int      classNodeType = -1;

        public AdapterItemInfo(int viewType)
        {
            this.viewType = viewType;
        }

        public int getItemViewType()
        {
            return viewType;
        }
        /**
         * Orders adapter items by their header's junkSize, largest first; used to rank the classes
         * from the thumbnail index onward.
         */
        public static final Comparator<StickyHeaderAdapter.ItemViewData> SIZE_DESC_ADAPTER_ITEM = new Comparator<StickyHeaderAdapter.ItemViewData>()
        {
            @Override
            public int compare(StickyHeaderAdapter.ItemViewData lhs, StickyHeaderAdapter.ItemViewData rhs)
            {
                JunkTypeClassInfo lhsHeader = (JunkTypeClassInfo) ((AdapterItemInfo) lhs).getHeader();
                JunkTypeClassInfo rhsHeader = (JunkTypeClassInfo) ((AdapterItemInfo) rhs).getHeader();

                return lhsHeader.junkSize > rhsHeader.junkSize ? -1 : lhsHeader.junkSize < rhsHeader.junkSize ? 1 : 0;
            }
        };
    }

    /**
     * Sticky-header list of classes and units. It also handles row clicks, long clicks, unit check
     * boxes and class status boxes, and keeps each header's statuses, dirtyBucket and selected
     * size consistent.
     */
    private class JunkAdapter extends StickyHeaderRecyclerAdapter<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>, RecyclerView.ViewHolder>
            implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener, UIStatusBox.OnUIBoxCheckedChangeListener
    {
        /**
         * Activity reference used to push the recomputed selected total to refreshJunkCapacity.
         */
        private CleanerMainAct act;

        public JunkAdapter(List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> datas, CleanerMainAct activity)
        {
            super(datas);
            act = activity;
        }

        /**
         * Copies scan results into each header by its subItemIndex, attaches non-empty unit lists
         * in expanded state, then sorts the classes from the thumbnail index onward by size.
         */
        public void updateJunkData(JunkResultInfo junkResultInfo)
        {
            JunkClassResultInfo[] classes = junkResultInfo.datas;
            List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> data = getData();
            for (AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> item : data)
            {
                if (AdapterItemInfo.VIEW_TYPE_JUNK == item.getItemViewType())
                {
                    JunkTypeClassInfo junkTypeClassInfo = item.getHeader();
                    // The class result is looked up by subItemIndex, not by list position.
                    JunkClassResultInfo classResultInfo = classes[junkTypeClassInfo.subItemIndex];

                    List<JunkUnitInfo> junkList = classResultInfo.dataList;

                    junkTypeClassInfo.junkSize = classResultInfo.classJunkSize;

                    junkTypeClassInfo.junkTempSize = classResultInfo.classJunkTempSize;
                    junkTypeClassInfo.dirtyBucket = classResultInfo.dirtyBucket;
                    junkTypeClassInfo.displayStatus = classResultInfo.checkBoxDisplayStatus;
                    junkTypeClassInfo.realStatus = classResultInfo.checkBoxRealStatus;
                    junkTypeClassInfo.isShowCheckBox = true;
                    // Empty classes get no sub-item list, so they render as a header only.
                    if (junkList == null || junkList.size() <= 0)
                    {
                        continue;
                    }
                    item.setSubItemList(junkList);
                    item.setExpand(true);
                }
            }
            /**
             * 图片类之后的类别按大小排序
             */
            int sortPosition = ADAPTER_INDEX_JUNK_CLEAN_SYSTEM_THUMBNAIL;

            // Positions 3 to 9 (seven rows) are copied, sorted by junkSize and written back, while
            // rows 0 to 2, the image classes, keep their places. The indices are list positions,
            // so this relies on the list holding exactly one item per class.
            List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> dataCarbon = new ArrayList<>(CLASS_TITLE_RES_IDS.length - sortPosition);

            for (int x = sortPosition; x < CLASS_TITLE_RES_IDS.length; x++)
            {
                dataCarbon.add(data.get(x));
            }

            Collections.sort(dataCarbon, AdapterItemInfo.SIZE_DESC_ADAPTER_ITEM);

            for (int x = sortPosition; x < CLASS_TITLE_RES_IDS.length; x++)
            {
                data.set(x, dataCarbon.get(x - sortPosition));
            }

            notifyDataSetChanged();
        }

        /**
         * Only VIEW_TYPE_JUNK is handled; any other type yields null. A long click on a unit row
         * opens its file list.
         */
        @Override
        protected RecyclerView.ViewHolder onCreateBodyViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType)
            {
                case AdapterItemInfo.VIEW_TYPE_JUNK:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_cleanup_dataitem, parent, false);
                    view.setOnLongClickListener(this);
                    viewHolder = new RecyclerView.ViewHolder(view)
                    {
                    };
                    break;
            }
            return viewHolder;
        }

        /**
         * A header click toggles expansion: the view's selected state flips, and
         * releaseStickyHeaderView receives the new state, the position just after the header where
         * sub-items begin, and their count, before the item's own flag is updated. A click on a
         * unit row forwards to its check box.
         */
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.clean_class_layout:
                    int position = (Integer) view.getTag();
                    AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> itemInfo = getItemViewData(position);
                    boolean actionImageSelected = !itemInfo.isExpand();
                    view.setSelected(actionImageSelected);
                    int stickyHeaderPosition = itemInfo.getStickyHeaderPosition();
                    /**
                     * 子项从header的下一个位置开始
                     */
                    stickyHeaderPosition += 1;
                    releaseStickyHeaderView(itemInfo, actionImageSelected, stickyHeaderPosition, itemInfo.getSubItemCount());
                    itemInfo.setExpand(actionImageSelected);
                    break;
                case R.id.clean_data_item_layout:
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.clean_data_checkbox);
                    if (null != checkBox)
                    {
                        checkBox.performClick();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * The position is the tag set when the row was bound.
         */
        @Override
        public boolean onLongClick(View view)
        {
            int position = (int) view.getTag();
            Context context = view.getContext();
            showAllFile(context, position);
            return true;
        }

        /**
         * Shows a dialog listing every file of the long-pressed unit with class title, unit title
         * and size; the inner list is linked to the outer RecyclerView for nested scrolling. If
         * the position has no unit, nothing is shown.
         */
        private void showAllFile(Context context, int position)
        {
            AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> itemInfo = getItemViewData(position);
            View view = LayoutInflater.from(context).inflate(R.layout.widget_cleaner_all_file, null, false);
            InnerRecyclerView contentView = (InnerRecyclerView) view.findViewById(R.id.content_recyclerView);
            contentView.setParentScrollableView(stickyHeaderRecyclerView.getRecyclerView());
            RecyclerView.ItemDecoration itemDecoration = new LinearDividerItemDecoration(context.getResources(), R.drawable.divider_list);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

            contentView.setLayoutManager(linearLayoutManager);

            contentView.addItemDecoration(itemDecoration);

            JunkUnitInfo junkUnitInfo = itemInfo.getSubItemData(position);

            if (junkUnitInfo != null)
            {
                final DialogEx dialog = new DialogEx(context);
                JunkItemsAdapter adapter = new JunkItemsAdapter(junkUnitInfo.junkList);
                contentView.setAdapter(adapter);
                TextView firstTitleTxtv = (TextView) view.findViewById(R.id.first_title);
                firstTitleTxtv.setText(itemInfo.getHeader().junkTypeTitleResId);
                TextView secondTitleTxtv = (TextView) view.findViewById(R.id.second_title);
                secondTitleTxtv.setText(junkUnitInfo.title);

                TextView sizeTextView = (TextView)view.findViewById(R.id.cleanup_all_file_size);
                String result[] = getCapacityValueAndUnit(sizeTextView.getResources(), junkUnitInfo.junkSize);
                // The size is placed into the data-size string resource without being trimmed by
                // modifyValueDisplay.
                sizeTextView.setText(String.format(getResources().getString(R.string.widget_text_debugpfsbrowser_data_size),result[0] + result[1]));


                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(view);
                dialog.show();
            }

        }

        /**
         * A unit check box changed. The unit flag, the class's exception bucket and its selected
         * size are updated, the class status may flip, and the total selected size is recomputed
         * for the button.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            int position = (Integer) buttonView.getTag();
            AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> classItem = getItemViewData(position);
            JunkUnitInfo junkInfo = classItem.getSubItemData(position);
            if (null != junkInfo)
            {
                junkInfo.isSelected = isChecked;
                JunkTypeClassInfo classInfo = classItem.getHeader();
                int oldDisplayStatus = classInfo.displayStatus;
                int index = junkInfo.indexPositionOri;

                // Under status 1 an exception means unchecked, and under status 2 it means
                // checked; either way the unit's size moves into or out of junkTempSize.
                if (1 == classInfo.realStatus)
                {
                    if (isChecked)
                    {
                        classInfo.dirtyBucket.remove(index);
                        classInfo.junkTempSize += junkInfo.junkSize;
                    }
                    else
                    {
                        classInfo.dirtyBucket.put(index, isChecked);
                        classInfo.junkTempSize -= junkInfo.junkSize;
                    }
                }

                if (2 == classInfo.realStatus)
                {
                    if (isChecked)
                    {
                        classInfo.dirtyBucket.put(index, isChecked);
                        classInfo.junkTempSize += junkInfo.junkSize;
                    }
                    else
                    {
                        classInfo.dirtyBucket.remove(index);
                        classInfo.junkTempSize -= junkInfo.junkSize;
                    }
                }
                int dirtyCount = classInfo.dirtyBucket.size();
                // When every unit is an exception, the class flips. Status 1 with all 3 units
                // unchecked becomes status 2 with an empty bucket and junkTempSize 0; status 2
                // with all units checked becomes 1 with the full junkSize.
                if (dirtyCount == classItem.getSubItemCount())
                {
                    int newStatus;
                    long junkTatolSize;
                    if (1 == classInfo.realStatus)
                    {
                        newStatus = 2;
                        junkTatolSize = 0;
                    }
                    else
                    {
                        newStatus = 1;
                        junkTatolSize = classInfo.junkSize;
                    }
                    classInfo.displayStatus = newStatus;
                    classInfo.realStatus = newStatus;
                    classInfo.dirtyBucket.clear();
                    classInfo.junkTempSize = junkTatolSize;
                }
                else if (dirtyCount == 0)
                {
                    // With no exceptions left, the box shows the real status again.
                    int newStatus = classInfo.realStatus;
                    classInfo.displayStatus = newStatus;
                }
                else if (1 == oldDisplayStatus || 2 == oldDisplayStatus)
                {
                    // Some units but not all are exceptions, so a class shown as 1 or 2 is now
                    // shown as partial.
                    classInfo.displayStatus = 3;
                }

                // Sums junkTempSize over all headers and hands it to the activity, which updates
                // m_SizeAll and the caption.
                int count = getData().size();
                long junkSize = 0;
                for (int i = 0; i < count; i++)
                {
                    AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> item = getData().get(i);
                    junkSize += item.getHeader().junkTempSize;
                }
                act.refreshJunkCapacity(junkSize);
                notifyHeaderChanged(false, classItem.getStickyHeaderPosition(), 0, classItem.isExpand());
            }

        }

        /**
         * The class check box changed. The whole class becomes status 1 or 2, its exceptions are
         * cleared, and the selected size becomes all or nothing; the total for the button is then
         * recomputed.
         */
        @Override
        public void onCheckedChanged(UIStatusBox view, int status)
        {
            int position = (int) view.getTag();
            AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> classItem = getItemViewData(position);
            JunkTypeClassInfo classInfo = classItem.getHeader();
            classInfo.displayStatus = status;
            classInfo.realStatus = status;
            classInfo.dirtyBucket.clear();

            long junkTatolSize;
            long junkTatolCount;

            if (1 == status)
            {
                junkTatolSize = classInfo.junkSize;
                junkTatolCount = classInfo.junkCount;
            }
            else
            {
                junkTatolSize = 0;
                junkTatolCount = 0;
            }
            classInfo.junkTempSize = junkTatolSize;
            classInfo.junkCount = junkTatolCount;

            int count = getData().size();
            long junkSize = 0;
            for (int i = 0; i < count; i++)
            {
                AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> item = getData().get(i);
                junkSize += item.getHeader().junkTempSize;
            }
            act.refreshJunkCapacity(junkSize);

            notifyHeaderChanged(true, classItem.getStickyHeaderPosition(), classItem.getSubItemCount(), classItem.isExpand());
        }

        /**
         * Binds a unit row: title, check state from class status and exceptions, APK note, size
         * text and icon.
         */
        @Override
        protected void onBindBodyViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            switch (viewHolder.getItemViewType())
            {
                case AdapterItemInfo.VIEW_TYPE_JUNK:
                    AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> itemInfo = getItemViewData(position);
                    View view = viewHolder.itemView;
                    view.setTag(position);

                    TextView textView = (TextView) view.findViewById(R.id.clean_data_title);
                    TextView careTextView = (TextView) view.findViewById(R.id.clean_data_title_care);
                    JunkUnitInfo junkInfo = itemInfo.getSubItemData(position);
                    if (null != junkInfo)
                    {
                        textView.setText(junkInfo.title);

                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.clean_data_checkbox);
                        // The listener is detached while the state is set, so binding does not
                        // fire onCheckedChanged and alter the selection.
                        checkBox.setOnCheckedChangeListener(null);
                        JunkTypeClassInfo classInfo = itemInfo.getHeader();
                        int classStatus = classInfo.realStatus;

                        boolean isSelected;
                        // A unit that is not an exception is checked when the class is status 1;
                        // an exception shows the opposite.
                        if (classInfo.dirtyBucket.get(junkInfo.indexPositionOri) == null)
                        {
                            isSelected = 1 == classStatus;
                        }
                        else
                        {
                            isSelected = 1 != classStatus;
                        }
                        checkBox.setChecked(isSelected);
                        checkBox.setOnCheckedChangeListener(this);
                        checkBox.setTag(position);
                        // Image classes (indices 0 to 2) use the yellow check box, all others the
                        // green one.
                        if (classInfo.subItemIndex < ADAPTER_INDEX_JUNK_CLEAN_SYSTEM_THUMBNAIL)
                        {
                            checkBox.setBackgroundResource(R.drawable.selector_cleanup_yellow_check_box);
                        }
                        else
                        {
                            checkBox.setBackgroundResource(R.drawable.selector_cleanup_green_check_box);
                        }
                        view.setOnClickListener(this);

                        // APK rows show a note. Non-critical units, the installed APKs, get the
                        // installed text; critical ones get the upgrade text if the unit's type is
                        // the upgrade APK, else the not-installed text.
                        if(classInfo.subItemIndex == ADAPTER_INDEX_JUNK_APK)
                        {
                            careTextView.setVisibility(View.VISIBLE);
                            careTextView.setTextColor(CleanerMainAct.this.getResources().getColor(R.color.deep_cleanup_install_apk_black));

                            if(junkInfo.bCriticalData)
                            {
                                if(junkInfo.nType != FileGarbageCommon.NODE_TYPE_UPGRADE_APK)
                                {
                                    careTextView.setText(R.string.widget_text_clean_apk_not_installed);
                                }
                                else
                                {
                                    careTextView.setText(R.string.widget_text_clean_apk_upgrade);
                                }
                            }
                            else
                            {
                                careTextView.setText(R.string.widget_text_clean_apk_already_installed);
                            }

                        }
                        else
                        {
                            careTextView.setVisibility(View.GONE);
                        }

                        TextView amountTxtv = (TextView) view.findViewById(R.id.clean_data_amount);

                        String result[] = getCapacityValueAndUnit(textView.getResources(), junkInfo.junkSize);

                        CleanerMainAct.modifyValueDisplay(result);

                        // The equals("Byte") test is true only when the byte-unit resource text is
                        // exactly "Byte". A nonzero byte count then shows the less-than-1-KB text
                        // with "<", and 0 shows the empty-junk text.
                        if (result[1].equals("Byte"))
                        {
                            if (!result[0].equals("0"))
                            {
                                amountTxtv.setText(getResources().getString(R.string.widget_text_cleanup_less_one_kb,"<"));
                            }
                            else
                            {
                                amountTxtv.setText(getResources().getString(R.string.widget_text_cleanup_empty_junk));
                            }
                        }
                        else
                        {
                            amountTxtv.setText(String.format("%1$s%2$s", result[0],result[1]));
                        }

                        // The default icon is set first, so a reused row starts from it. For app
                        // units the icon loads in the background by package name, and null is
                        // returned when the package is not found. An APK's parsed icon is set
                        // directly.
                        UIWAsyncLoadImageView imageView = (UIWAsyncLoadImageView) view.findViewById(R.id.clean_data_thumb);
                        imageView.setImageResource(R.mipmap.icon_junk_default);
                        if (!AlgoString.isEmpty(junkInfo.appPackageName))
                        {
                            final PackageManager packageManager = imageView.getContext().getPackageManager();
                            imageView.setAsyncLoadTask(junkInfo.appPackageName, new UIWAsyncLoadImageView.AsyncLoadTask()
                            {
                                @Override
                                public Drawable onBackgroundLoad(String key)
                                {
                                    Drawable drawable = null;
                                    try
                                    {
                                        drawable = packageManager.getApplicationIcon(key);
                                    }
                                    catch (PackageManager.NameNotFoundException e)
                                    {
                                    }
                                    return drawable;
                                }

                            });
                        }
                        if(junkInfo.apkInfo!=null){
                            imageView.setImageDrawable(junkInfo.apkInfo.icon);
                        }
                    }
                    break;
            }
        }

        /**
         * Header rows use the adapter as their click listener, which toggles expansion.
         */
        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_cleanup_classitem, parent, false);
            view.setOnClickListener(this);
            return new RecyclerView.ViewHolder(view)
            {
            };
        }

        /**
         * Two modes. Before results arrive (isShowCheckBox false), the header shows its class's
         * live scanned size; afterwards it shows the check box and the selected size.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> item = getItemViewData(position);

            JunkTypeClassInfo classInfo = item.getHeader();

            List<JunkUnitInfo> subList = item.getSubItemList();
            UIWRLayoutClick view = (UIWRLayoutClick) viewHolder.itemView;
            view.setTag(position);

            TextView titleTxtv = (TextView) view.findViewById(R.id.clean_class_title);
            titleTxtv.setText(classInfo.junkTypeTitleResId);
            if (classInfo.subItemIndex < ADAPTER_INDEX_JUNK_CLEAN_SYSTEM_THUMBNAIL)
            {
                titleTxtv.setTextColor(getResources().getColor(R.color.cleanup_title_picture_yellow));
            }
            else
            {
                titleTxtv.setTextColor(getResources().getColor(R.color.cleanup_title_normal_black));
            }

            ImageView actionImgv = (ImageView) view.findViewById(R.id.cleaner_class_action);
            UIStatusBox statusBox = (UIStatusBox) view.findViewById(R.id.clean_class_checkbox);
            TextView amountTxtv = (TextView) view.findViewById(R.id.clean_class_all_amount);
            TextView amountTxtvScan = (TextView) view.findViewById(R.id.clean_scan_class_all_amount);

            // Image classes format the size into a tip resource; the others use "%s", which yields
            // the plain size.
            String tag;
            if (classInfo.subItemIndex < ADAPTER_INDEX_JUNK_CLEAN_SYSTEM_THUMBNAIL)
            {
                statusBox.setExistSpecialItem(true);
                actionImgv.setImageResource(R.drawable.button_yellow_up_down);
                tag = getResources().getString(R.string.widget_text_cleanup_picture_tips);
            }
            else
            {
                statusBox.setExistSpecialItem(false);
                actionImgv.setImageResource(R.drawable.button_green_up_down);
                tag = "%s";

            }
            if (classInfo.isShowCheckBox)
            {
                statusBox.setVisibility(View.VISIBLE);
                amountTxtv.setVisibility(View.VISIBLE);
                amountTxtvScan.setVisibility(View.GONE);

                // Empty class: shows the no-junk text and removes the child widgets of the
                // header's container.
                if (subList == null || subList.isEmpty())
                {
                    amountTxtv.setText(getResources().getString(R.string.widget_text_cleanup_no_junk));
                    actionImgv.setVisibility(View.GONE);
                    /**
                     * 如无子项目，按钮也无需展示，移除全部子项控件
                     */
                    view.getCtn().removeAll();
                }
                else
                {
                    actionImgv.setVisibility(View.VISIBLE);
                    // Status 2 shows the no-selection text. Otherwise the selected size is shown,
                    // and a sub-KB value becomes the "<" tip with no unit.
                    if (classInfo.displayStatus == 2)
                    {
                        amountTxtv.setText(getResources().getString(R.string.widget_text_cleanup_no_select));
                    }
                    else
                    {
                        String[] result = getCapacityValueAndUnit(amountTxtv.getResources(), classInfo.junkTempSize);

                        modifyValueDisplay(result);
                        if(result[1].equals("Byte"))
                        {
                            result[0] = getResources().getString(R.string.widget_text_cleanup_less_one_kb,"<");
                            result[1] = "";
                        }
                        amountTxtv.setText(String.format(tag, result[0] + result[1]));
                    }
                }

                /**
                 * 设置状态时先移除监听，避免触发回调
                 */
                statusBox.setOnUIBoxCheckedChangeListener(null);
                statusBox.setStatus(classInfo.displayStatus);
                statusBox.setOnUIBoxCheckedChangeListener(this);

                statusBox.setTag(position);
                actionImgv.setSelected(item.isExpand());
            }
            else
            {
                statusBox.setVisibility(View.GONE);
                actionImgv.setVisibility(View.GONE);
                amountTxtv.setVisibility(View.GONE);
                amountTxtvScan.setVisibility(View.VISIBLE);

                // During scanning each class is still a single header row at its original index,
                // so the adapter position indexes CLASS_NODE_TYPE_IDS directly, and
                // arrGarbageSizeDetail gives that node type's live size.
                long value = collectContext.ctrCollect.arrGarbageSizeDetail[CLASS_NODE_TYPE_IDS[position]].get();

                /**
                 * 目前只有tag为apk的，里面包含了多种垃圾，要显示出来，其他都是直显示一种
                 */
                if(position == ADAPTER_INDEX_JUNK_APK)
                {
                    // The APK class also adds the two node types that follow its own in
                    // arrGarbageSizeDetail.
                    value += collectContext.ctrCollect.arrGarbageSizeDetail[CLASS_NODE_TYPE_IDS[position]+1].get();
                    value += collectContext.ctrCollect.arrGarbageSizeDetail[CLASS_NODE_TYPE_IDS[position]+2].get();
                }

                String[] result = getCapacityValueAndUnit(amountTxtvScan.getResources(), value);
                modifyValueDisplay(result);

                if(result[1].equals("Byte"))
                {
                    if(!result[0].equals("0"))
                    {
                        amountTxtvScan.setText(getResources().getString(R.string.widget_text_cleanup_less_one_kb,"<"));
                    }
                    else
                    {
                        amountTxtvScan.setText("");
                    }
                }
                else
                {
                    amountTxtvScan.setText(String.format("%1$s%2$s",result[0],result[1]));
                }
            }
        }

        /**
         * The first row of a class gets the header view type built by makeHeaderViewType; other
         * rows keep the item's own type.
         */
        @Override
        public int getItemViewType(int position)
        {
            AdapterItemInfo itemInfo = getItemViewData(position);
            int viewType;
            if (AdapterItemInfo.VIEW_TYPE_JUNK == itemInfo.getItemViewType() && itemInfo.isHeader(position))
            {
                /**
                 * 类别的首项作为header显示
                 */
                viewType = makeHeaderViewType(AdapterItemInfo.VIEW_TYPE_JUNK);
            }
            else
            {
                /**
                 * 普通类型数据
                 */
                viewType = itemInfo.getItemViewType();
            }
            return viewType;
        }

        /**
         * Delegates to the base adapter's reset.
         */
        public void destroy()
        {
            reset();
        }

    }

    /**
     * Plain list of one unit's files for the detail dialog.
     */
    private static class JunkItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private List<GarbageFileInfo> fileList;

        JunkItemsAdapter(List<GarbageFileInfo> list)
        {
            fileList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_cleaner_all_file_data, parent, false);
            return new RecyclerView.ViewHolder(view)
            {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            GarbageFileInfo fileInfo = fileList.get(position);
            TextView textView = (TextView) holder.itemView.findViewById(R.id.cleaner_all_file_text);
            String filePath = fileInfo.strPath;
            // With a base name the text is strPath + strBigName (process-memory entries keep
            // strPath alone), plus "." and strExtName when present. For example "/sdcard/tmp/",
            // "a" and "log" give "/sdcard/tmp/a.log". Without a base name the raw path is shown.
            if (!AlgoString.isEmpty(fileInfo.strBigName))
            {
                StringBuilder pathBuilder = new StringBuilder(filePath.length() + 16);
                if(fileInfo.nNodeType != FileGarbageCommon.NODE_TYPE_PROCESS_MEMORY)
                {
                    pathBuilder.append(filePath).append(fileInfo.strBigName);
                }
                else
                {
                    pathBuilder.append(filePath);
                }
                if (!AlgoString.isEmpty(fileInfo.strExtName))
                {
                    pathBuilder.append(".").append(fileInfo.strExtName);
                }
                filePath = pathBuilder.toString();
            }
            textView.setText(filePath);
        }

        @Override
        public int getItemCount()
        {
            // A null list shows no rows.
            return fileList == null ? 0 : fileList.size();
        }
    }


    /**
     * Pooled progress frame: triggerNext takes one with get, and UIHandler returns it with recycle
     * after drawing, so polling every 32 ms reuses objects instead of allocating a new one per
     * frame.
     */
    public static class ProgressInfo
    {
        /**
         * Static pool shared by every instance of this activity; onDestroy empties it.
         */
        private static final ConcurrentLinkedQueue<ProgressInfo>   queue = new ConcurrentLinkedQueue<>();

        public String path;
        public long   progressCount;
        public long   progressSize;

        private ProgressInfo()
        {
        }

        /**
         * Reuses a pooled instance if one is available, otherwise creates one, and overwrites all
         * three fields either way.
         */
        public static ProgressInfo get(String path, long progressCount, long progressSize)
        {
            ProgressInfo result = queue.poll();
            if (result == null)
            {
                result = new ProgressInfo();
            }
            result.path = path;
            result.progressCount = progressCount;
            result.progressSize = progressSize;
            return result;
        }

        /**
         * Clears the fields before pooling; the caller must not use the instance afterwards.
         */
        public static void recycle(ProgressInfo progressInfo)
        {
            progressInfo.path = null;
            progressInfo.progressCount = 0;
            progressInfo.progressSize = 0;
            queue.offer(progressInfo);
        }

        public static void destroy()
        {
            queue.clear();
        }

    }

    /**
     * Receives cleanup progress. Each callback only changes the atomic counters and posts
     * WHAT_PROGRESS_UPDATED_CLENAUP, so the drawing happens in UIHandler on the main thread.
     */
    class InternalProgressCB implements FileGarbageCommon.ProgressCallBack
    {
        @Override
        public void ForwardGarbageSize(int nGarbageType, long lGarbageSize) {
            Log.d("FileGarbageCleanUp", String.format("NodeType %s  GarbageSize: %s",FileGarbageCommon.NODE_TYPE.STRING[nGarbageType],lGarbageSize));

            /**
             * 已清理的大小从剩余总量中扣除
             */
            m_SizeAll.set(m_SizeAll.get() - lGarbageSize);

            // The remaining total has already dropped by the reported size before the redraw is
            // posted, and the cleaned total grows afterwards. Example: 10 MB remaining and a 2 MB
            // report leave 8 MB, and m_cleanUpSizeAll rises by 2 MB.
            updateCleanUpProgress();

            m_cleanUpSizeAll.addAndGet(lGarbageSize);
        }

        @Override
        public void ForwardGarbageCount(int nGarbageCount) {
            // Lowers the remaining file count shown in the header by the reported count.
            m_CountAll.set(m_CountAll.get()-nGarbageCount);

            updateCleanUpProgress();
        }

        @Override
        public void CurrentWorkItemName(String strFileName) {
        }
    }

    /**
     * Posts a cleanup redraw to the main thread; callable from any thread.
     */
    private void updateCleanUpProgress()
    {
        m_uiHandler.sendEmptyMessage(WHAT_PROGRESS_UPDATED_CLENAUP);
    }

    /**
     * Brings the work posted by triggerNext, the tasks, the helper threads and the cleanup
     * callbacks onto the main thread. It holds the activity weakly and drops messages once the
     * activity has been collected.
     */
    private static class UIHandler extends Handler
    {
        /**
         * Static, so these flags are shared by all instances and are not reset by the constructor;
         * volatile because helper threads poll isCleanUp.
         */
        volatile static private boolean isScanFinished = false;
        volatile static private boolean isCleanUp = false;
        volatile static private boolean isCleanUpFinished = false;

        private WeakReference<CleanerMainAct> m_ActReference;

        public UIHandler(CleanerMainAct activity)
        {
            m_ActReference = new WeakReference<>(activity);
        }

        /**
         * Overrides dispatchMessage, so every message is handled here; posted Runnables and
         * unknown codes fall through to the default dispatch.
         */
        @Override
        public void dispatchMessage(Message msg)
        {
            CleanerMainAct cleanerMainAct = m_ActReference.get();
            if (cleanerMainAct != null)
            {
                switch (msg.what)
                {
                    // Scan polling: draw the frame, recycle it, and poll again until the scan
                    // completes. On completion, a final frame with the real totals and the last
                    // path fills the bar before the result is grouped; with no path names,
                    // grouping starts without that frame.
                    case WHAT_PROGRESS_UPDATED:
                        ProgressInfo progressInfo = (ProgressInfo) msg.obj;
                        cleanerMainAct.refreshProgress(progressInfo.progressCount, progressInfo.progressSize, progressInfo.path, false);
                        ProgressInfo.recycle(progressInfo);
                        if (!cleanerMainAct.collectContext.ctrCollect.bComplete)
                        {
                            cleanerMainAct.triggerNext();
                        }
                        else
                        {
                            if (cleanerMainAct.collectContext.ctrCollect.listItemName.size() == 0)
                            {
                                cleanerMainAct.loadScanData();
                            }
                            else
                            {
                                cleanerMainAct.refreshProgress(
                                        cleanerMainAct.collectContext.ctrCollect.alGarbageCount.get(),
                                        cleanerMainAct.collectContext.ctrCollect.alGarbageSize.get(),
                                        cleanerMainAct.collectContext.ctrCollect.listItemName.get(cleanerMainAct.collectContext.ctrCollect.listItemName.size() > 0 ? cleanerMainAct.collectContext.ctrCollect.listItemName.size() - 1 : 0), true);
                                cleanerMainAct.loadScanData();
                            }
                        }
                        break;
                    // Scan grouped: fill the adapter first, then switch the header to results.
                    case WHAT_SCAN_FINISHED:

                        isScanFinished = true;
                        //扫描完成的返回数据，初始化界面

                        JunkResultInfo junkResultInfo = (JunkResultInfo) msg.obj;
                        cleanerMainAct.adapter.updateJunkData(junkResultInfo);
                        cleanerMainAct.refreshUIScanFinished(junkResultInfo);
                        break;
                    // Scan stopped for deep clean: close the dialog and switch screens.
                    case WHAT_START_DEEP_CLEAN:
                        cleanerMainAct.hideWorkingDlg();
                        Intent intent = new Intent(cleanerMainAct, DeepCleanerAct.class);
                        cleanerMainAct.startActivity(intent);
                        cleanerMainAct.finish();
                        break;
                    case WHAT_START_CLEAN_JUNK:

                        // Cleanup starting: the bar's maximum becomes the scanned file count, and
                        // the button shows the stop text.
                        cleanerMainAct.m_UIGradientProgressViewCleanUp.setMax((int) cleanerMainAct.collectContext.ctrCollect.alGarbageCount.get());
                        cleanerMainAct.m_UIGradientProgressViewCleanUp.setProgress(0);
                        cleanerMainAct.cleanBtn.setText(cleanerMainAct.getString(R.string.widget_text_clean_stop_clear));

                        cleanerMainAct.m_TxCleanUpTips.setText(cleanerMainAct.getString(R.string.widget_txt_cleanup_clean_tips));
                        break;
                    case WHAT_OVER_CLEAN_JUNK:
                        if (cleanerMainAct.isShowWorkingBox())
                        {
                            cleanerMainAct.hideWorkingDlg();
                        }

                        break;
                    // Scan stopped by the clean button: after the dialog closes, the same ending
                    // as a natural completion follows.
                    case WHAT_STOP_SCAN:

                        cleanerMainAct.hideWorkingDlg();

                        if (cleanerMainAct.collectContext.ctrCollect.listItemName.size() == 0)
                        {
                            cleanerMainAct.loadScanData();
                        }
                        else
                        {
                            cleanerMainAct.refreshProgress(
                                    cleanerMainAct.collectContext.ctrCollect.alGarbageCount.get(),
                                    cleanerMainAct.collectContext.ctrCollect.alGarbageSize.get(),
                                    cleanerMainAct.collectContext.ctrCollect.listItemName.get(cleanerMainAct.collectContext.ctrCollect.listItemName.size() > 0 ? cleanerMainAct.collectContext.ctrCollect.listItemName.size() - 1 : 0),true);
                            cleanerMainAct.loadScanData();
                        }

                        break;
                    // Cleanup progress; once isCleanUpFinished is set, the bar is filled.
                    case WHAT_PROGRESS_UPDATED_CLENAUP:
                        cleanerMainAct.refreshProgressCleanUp(cleanerMainAct.m_CountAll.get(), cleanerMainAct.m_SizeAll.get(), isCleanUpFinished);
                        break;
                    // Cleanup stopped: close the dialog and redraw the final counts.
                    case WHAT_STOP_CLEANUP:
                        cleanerMainAct.hideWorkingDlg();

                        cleanerMainAct.refreshProgressCleanUp(cleanerMainAct.m_CountAll.get(), cleanerMainAct.m_SizeAll.get(), isCleanUpFinished);

                        cleanerMainAct.cleanBtn.setText(cleanerMainAct.getString(R.string.widget_text_clean_stop_clear));
                        break;
                    default:
                        super.dispatchMessage(msg);
                }
            }
        }
    }

    /**
     * Set by the stop-cleanup helper thread; it makes JunkCleanupTask.onPostExecute report
     * m_cleanUpSizeAll.
     */
    private boolean bIsInterrupted = false;

}
