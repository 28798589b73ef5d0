/*
 * Runs a junk-file scan in the background when the automatic-cleaner broadcast arrives, then
 * offers a full-screen overlay from which the found junk can be cleaned. onReceive stores the
 * context in a static field, creates the shared PopupWindowUtil and starts or joins a CleanDriver
 * collection. UIHandler then polls the collect context through its own message queue until it
 * reports complete, after which JunkScanTask groups the collected files into ten junk classes on a
 * worker thread. If the total reaches 1 GiB, or debug is on, the handler waits for the launcher to
 * be in front and shows the prompt overlay; its button turns the grouped result into adapter
 * items, JunkCleanupTask deletes the selected files, and a result overlay shows the cleaned size
 * for two seconds. The static fields m_Context, m_junkResultInfo, s_GarageInfoTips and
 * m_PopupWindowUtil carry state between these steps, so each must be set before the step that
 * reads it.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageMgr;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CleanupResult;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CollectParam;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CollectResult;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.GarbageFileInfo;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.SpecialList;
import com.lorsalix.backuphelper.Driver.CleanDriver.CleanDriver;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.StickyHeaderView.StickyHeaderAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class AutomaticCleanerReceiver extends BroadcastReceiver
{
	/**
	 * Log tag read only by JunkCleanupTask.onPostExecute when the cleanup ended with a Throwable;
	 * it takes CleanerMainAct's simple name rather than this class's.
	 */
	private static final String TAG                = CleanerMainAct.class. getSimpleName();
	/**
	 * The only intent action onReceive acts on; a broadcast with any other action does nothing.
	 */
	public static final String ACTION              = "com.lorsalix.backuphelper.automaticCleaner";
    /**
     * Formats scaled sizes to exactly two decimal places, so 1.5 becomes "1.50"; one instance is
     * shared by every convert call.
     */
    private static final DecimalFormat UNIT_FORMAT  = new DecimalFormat("0.00");
    /**
     * Binary size units: 1024, 1024 squared and 1024 cubed bytes. convert returns one of them as
     * the unit marker, and getCapacityValueAndUnit matches on them.
     */
    public static final int UNIT_KB 				= 1024;
    public static final int UNIT_MB 				= 1048576;
    public static final int UNIT_GB 				= 1073741824;
    /*空间大小数字，和单位！比如：3.22,GB*/
	public strictfp static Object[] convert(long sizeInByte){
        final int unit;
        final String val;

        // The checks run from largest to smallest unit, so exactly 1,048,576 bytes stops at MB and
        // gives "1.00" rather than "1024.00" KB.
        if (UNIT_GB <= sizeInByte) {
            unit = UNIT_GB;
            val = UNIT_FORMAT.format(((double) sizeInByte) / unit);
        } else if (UNIT_MB <= sizeInByte) {
            unit = UNIT_MB;
            val = UNIT_FORMAT.format(((double) sizeInByte) / unit);
        } else if (UNIT_KB <= sizeInByte) {
            unit = UNIT_KB;
            val = UNIT_FORMAT.format(((double) sizeInByte) / unit);
        } else {
            // Below 1024 bytes the unit marker is 0 and the value is the raw integer text, so 512
            // gives "512". Zero and negative sizes also land here.
            unit = 0;
            val = Long.toString(sizeInByte);
        }

        // The int unit is autoboxed into an Integer here; getCapacityValueAndUnit casts it back to
        // int before it switches on it.
        return new Object[]{
            val, unit
        };
    }
	/**
	 * Turns a byte count into a localized {value, unit label} pair. For example, 1536 bytes gives
	 * {"1.50", the KB string}. The handler joins the two parts into the text the overlays show.
	 */
	public static String[] getCapacityValueAndUnit(Resources res, long bytes) {
        final Object[] vu = convert(bytes);
        final String value = (String)vu[0];
        final String unit;

        // The case labels are the same constants convert returns. The 0 marker used for sizes
        // under 1 KB matches no case and falls to the byte label.
        switch ((int) vu[1]) {
            case UNIT_KB:
                unit = res.getString(R.string.widget_text_cleanup_size_units_kb);
                break;
            case UNIT_MB:
                unit = res.getString(R.string.widget_text_cleanup_size_units_mb);
                break;
            case UNIT_GB:
                unit = res.getString(R.string.widget_text_cleanup_size_units_gb);
                break;
            default: /* Byte or Unknown */
                unit = res.getString(R.string.widget_text_cleanup_size_units_byte);
                break;
        }

        return new String[]{ value, unit };
    }
	//适配器Item显示项
	private final int[] CLASS_TITLE_RES_IDS = new int[]{
        R.string.widget_cleanup_title_photo_compression,					//"照片压缩"
        R.string.widget_cleanup_title_optimize_image_file_format,    		//"优化图片文件格式"
        R.string.widget_cleanup_title_optimized_screenshot,					//"已优化的截屏"
        R.string.widget_cleanup_title_clean_system_thumbnail,				//"清理系统缩略图"
        R.string.widget_cleanup_title_cache,								//"缓存垃圾"
        R.string.widget_cleanup_title_ad,									//"广告垃圾"
        R.string.widget_cleanup_title_residual,								//"残留垃圾"
        R.string.widget_cleanup_title_apk,									//"安装包垃圾"
        R.string.widget_cleanup_title_memory,								//"内存垃圾"
        R.string.widget_cleanup_title_system_cache							//"系统级缓存垃圾"
    };
    //适配器Item显示对应类型ID
    private final int[] CLASS_NODE_TYPE_IDS = new int[]{
        24,
        22,
        23,
        25,
        3,
        2,
        1,
        7,
        21,
        20,
    };
    /**
     * Positions of each junk class in CLASS_TITLE_RES_IDS, CLASS_NODE_TYPE_IDS and JunkScanTask's
     * class array. All three are indexed by these values, so their orders must agree.
     */
    private static final int ADAPTER_INDEX_JUNK_PHOTO_COMPRESSION = 0;					//照片压缩
    private static final int ADAPTER_INDEX_JUNK_OPTIMIZE_IMAGE_FILE_FORMAT = 1;			//优化图片文件格式
    private static final int ADAPTER_INDEX_JUNK_OPTIMIZED_SCREENSHOT = 2;				//已优化的截屏
    private static final int ADAPTER_INDEX_JUNK_CLEAN_SYSTEM_THUMBNAIL = 3;				//清理系统缩略图
    private static final int ADAPTER_INDEX_JUNK_CACHE = 4;								//缓存
    private static final int ADAPTER_INDEX_JUNK_AD = 5;									//广告
    private static final int ADAPTER_INDEX_JUNK_EXT_DATA = 6;							//残留垃圾
    private static final int ADAPTER_INDEX_JUNK_APK = 7;								//安装包
    private static final int ADAPTER_INDEX_JUNK_MEMORY = 8;								//内存
    private static final int ADAPTER_INDEX_JUNK_SYSTEM_CACHE = 9;						//系统级缓存
    /**
     * Layout selectors for showPopupWindows: the first inflates the prompt with the cleanup
     * button, the second inflates the cleanup-result panel.
     */
    private static final int AUTOCLEANERPOP = 1;
    private static final int AUTOCLEANERFINISHPOP = 2;
    
    /**
     * Message codes UIHandler.dispatchMessage switches on. The progress code drives polling,
     * scan-finished carries a JunkResultInfo, is-home retries showing the prompt, and finish
     * carries the cleaned byte count as a Long. All are nonzero, so what 0 (posted Runnables)
     * reaches the default branch.
     */
    private static final int WHAT_PROGRESS_UPDATED = 0x01;
    private static final int WHAT_SCAN_FINISHED = 0x02;
    private static final int WHAT_AUTOMATICCLEANUP_ISHOME = 0x03;
    private static final int WHAT_AUTOMATICCLEANUP_FINISH = 0x04;
    
    /**
     * Context of the running collection. The handler reads ctrCollect.bComplete from it on each
     * poll, and loadScanData hands its res to JunkScanTask.
     */
    private CleanDriver.CollectContext m_collectContext;
    private long oldProgressSize;
    private long oldProgressCount;
    private int oldPathItemNameIndex;
    private UIHandler m_UIHandler;
    /**
     * Static, so the overlay, both tasks and the static handler code can reach it. Every accepted
     * broadcast overwrites it with the newest receiver context.
     */
    private static Context m_Context;
    /**
     * Result of the most recent finished scan, set by the handler. The prompt's cleanup button
     * reads it, so a later scan replaces what that button will clean.
     */
    public static JunkResultInfo m_junkResultInfo;
    /**
     * Text for the next overlay to be inflated. setUpView copies it into a TextView when the view
     * is built, so it must be assigned before showPopupWindows is called.
     */
    public static String s_GarageInfoTips;
    /**
     * One overlay helper shared by all receiver instances, created on first use by getPopWindow.
     */
    private static PopupWindowUtil m_PopupWindowUtil;
    public AutomaticCleanerReceiver()
    {
    	// Without an explicit looper, the handler binds to the looper of the thread that
    	// constructs the receiver. It holds the receiver only weakly, so queued work stops once
    	// the receiver is collected.
    	m_UIHandler = new UIHandler(this);
    }
    /**
     * Returns true only when the package of the app currently on top appears in the list of
     * launcher packages, meaning the home screen is in front.
     */
    private boolean isDesktop(){
    	 List<String> launcherPackageNameList = Util.getLauncherNameList(m_Context);
         String topPackageName = Util.getTopAppInfoPackageName(m_Context);
         if(launcherPackageNameList.contains(topPackageName)){
        	 return true;
         }else{
        	 return false;
         }
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	// intent.getAction() is called on the incoming intent directly, and the string is compared
    	// with equals.
    	if(intent.getAction().equals(ACTION)){
    		initializeAutoCleaner(context);
    	}
    }
    /**
     * The context has to be stored first, because startAutomicScanJunk, the handler and the
     * overlay all read the static m_Context.
     */
    private void initializeAutoCleaner(Context context){
    	m_Context = context;
    	getPopWindow();
        //开始扫描
        startAutomicScanJunk();
    }
    /**
     * Lazily creates the single shared helper under a lock on its class. Because PopupWindowUtil
     * is an inner class, the instance keeps a reference to the receiver that first created it, and
     * its click handler uses that receiver's updateJunkData and handler.
     */
    private PopupWindowUtil getPopWindow() {
        synchronized (PopupWindowUtil.class) {
            if (m_PopupWindowUtil == null) {
            	m_PopupWindowUtil = new PopupWindowUtil();
            }
            return m_PopupWindowUtil;
        }
    }
    
    /**
     * Shows at most one overlay view at a time through WindowManager. b_isShow records whether
     * m_View is currently attached, so hiding twice is harmless.
     */
    public class PopupWindowUtil{    	
        private View m_View = null;
        private Animation m_Animation;
        private WindowManager m_windowsManger;
        private boolean b_isShow = false;
        /**
         * Any overlay already shown is removed first, so showing the result panel replaces the
         * prompt instead of stacking on top of it. m_View is rebuilt on every call.
         */
        public void showPopupWindows(int type) {
            hidepopupWindow();
            if (!b_isShow) {
                b_isShow =true;
                m_windowsManger = (WindowManager) m_Context.getSystemService(Context.WINDOW_SERVICE);
                m_View = setUpView(m_Context,type);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                // On API 19 and above the overlay is added as a toast window, and on older
                // releases as a system alert window.
                if (Build.VERSION.SDK_INT >= 19){
                    params.type = WindowManager.LayoutParams.TYPE_TOAST;
                }else {
                    params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                // On API 18 and above the window is also full screen and laid out in screen
                // coordinates. Older releases only set the input-method flag.
                if (Build.VERSION.SDK_INT >= 18){
                    params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                }else {
                    params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                }
                // Translucent and matching the parent in both directions, so the root view covers
                // the screen and its touch listener sees every touch.
                params.format = PixelFormat.TRANSLUCENT;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                params.gravity = Gravity.CENTER;
                m_windowsManger.addView(m_View,params);
            }
        }
        /**
         * Removes the view synchronously, and only while one is attached; without an attached view
         * it does nothing.
         */
        public void hidepopupWindow(){
            if (b_isShow && null != m_View) {
                m_windowsManger.removeViewImmediate(m_View);
                b_isShow = false;
            }
        }
        /**
         * Inflates the layout for the given type and wires its listeners. Both layouts show
         * s_GarageInfoTips as it is at the time of this call.
         */
        private View setUpView(final Context context, int type){
        	View view = null;
        	if(type == AUTOCLEANERPOP){
        		view = LayoutInflater.from(context).inflate(R.layout.act_automatic_cleaner,null);
        		TextView m_viewTips = (TextView)view.findViewById(R.id.collect_garbage_size_tips);
        		m_viewTips.setText(s_GarageInfoTips);
        		final ImageView imgBorder = (ImageView)view.findViewById(R.id.clean_border);
        		final ImageView imgBkg = (ImageView)view.findViewById(R.id.clean_bkg);
        		ImageView img = (ImageView)view.findViewById(R.id.clearup_bt);
        		// Tapping cleanup starts a linear rotation on the border image and rebuilds the
        		// adapter items from the static m_junkResultInfo. It then runs JunkCleanupTask on
        		// a new thread, and the prompt stays up until the finish message replaces it.
        		img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_Animation = AnimationUtils.loadAnimation(context,R.anim.cleanup_rotation);
		 	        	LinearInterpolator lin = new LinearInterpolator();		//动画均速
		 	        	m_Animation.setInterpolator(lin);
		 	        	imgBkg.setVisibility(View.VISIBLE);
		 	        	imgBorder.setVisibility(View.VISIBLE);
		 	        	imgBorder.startAnimation(m_Animation);
		 	        	List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> dataList = updateJunkData(m_junkResultInfo);
		 	        	new JunkCleanupTask().start(m_Context.getApplicationContext(),dataList);
					}
				});
        		final LinearLayout popupWindowView = (LinearLayout) view.findViewById(R.id.automatic_cleaner_popupwindow);
        		// Compares the touch position with the on-screen rectangle of the content panel
        		// and hides the overlay when the touch falls outside it. Returning false leaves
        		// the event unconsumed.
        		view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int x=(int) event.getX();  
						int y=(int) event.getY();  
						Rect rect = new Rect(); 
						popupWindowView.getGlobalVisibleRect(rect);
						if(!rect.contains(x, y)){
							hidepopupWindow();
						}
						return false;
					}
				});
        	}else if(type == AUTOCLEANERFINISHPOP){
        		view = LayoutInflater.from(context).inflate(R.layout.act_automatic_cleaner_finish,null);
        		// The result panel gets the same tap-outside-to-hide behaviour as the prompt.
        		final LinearLayout lfinshPop = (LinearLayout) view.findViewById(R.id.automatic_cleaner_finish_pop);
        		view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int x=(int) event.getX();  
						int y=(int) event.getY();  
						Rect rect = new Rect(); 
						lfinshPop.getGlobalVisibleRect(rect);
						if(!rect.contains(x, y)){
							hidepopupWindow();
						}
						return false;
					}
				});
        		TextView m_TxGarbageInfo = (TextView)view.findViewById(R.id.automatic_cleaner_finish_garbageinfo);
        		m_TxGarbageInfo.setText(s_GarageInfoTips);
        	}
        	// Only a focusable view is given key events, so without this the HOME and BACK
        	// handling below would never run.
        	view.setFocusable(true); // 这个很重要
            // HOME and BACK both hide the overlay and report the key as consumed; every other key
            // passes through with false.
            view.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean bRet = false; 
					switch(keyCode){
						case KeyEvent.KEYCODE_HOME:
							hidepopupWindow();
							bRet = true;
							break;
						case KeyEvent.KEYCODE_BACK:
							hidepopupWindow();
							bRet = true;
							break;
					}
					return bRet;
				}
			});
            return view;
        }
    }
    
    /**
     * Starts a new collection only when the driver is not already collecting; otherwise it joins
     * the running one. The scan uses the AUTO scan type, -1 for both collect limits and a
     * CollectResult with an empty file list.
     */
    private void startAutomicScanJunk(){
		 CleanDriver driver = ((AppMain)(m_Context.getApplicationContext())).getLCC().getCleanDriver();
            if (false == driver.IsCollecting())
            {
                //参数
                CollectResult collectResult = new CollectResult();
                collectResult.listGarbageFile = new ArrayListEx<>();
                CollectParam param = new CollectParam();
                {
                    param.nCollectMaxFileCount = -1;
                    param.lCollectMaxFileSize = -1;
                }
                driver.BeginCollect(param,null,FileGarbageCommon.SCAN_TYPE.AUTO, collectResult);
                Lg.e( "#Debug AutoCleanerReceiver  Start" );
            }

            // The context is read in both cases, so a collection that was already running is
            // polled as well. When the driver returns null, no polling starts and nothing further
            // happens for this broadcast.
            m_collectContext = driver.GetCollectContext();
            if(null != m_collectContext ){
            	triggerNext();
            }
	 }
	 /**
	  * Queues one progress message with no delay. The handler calls this again while the
	  * collection is incomplete, so polling repeats as fast as the queue drains.
	  */
	 private void triggerNext()
	 {
		 
		 	m_UIHandler.obtainMessage(WHAT_PROGRESS_UPDATED);
	        m_UIHandler.sendEmptyMessage(WHAT_PROGRESS_UPDATED);

	   }
	 /**
	  * Called once polling sees the collection complete; it hands the collected files to
	  * JunkScanTask on its own thread.
	  */
	 private void loadScanData(){  
			UIHandler.isScanFinished = true;
	        new JunkScanTask().start(m_collectContext.res);
	 }
	 /**
	  * Collects the files of the selected units and deletes them through FileGarbageMgr on a
	  * dedicated thread. It then reports the cleaned byte count to UIHandler as a finish message.
	  */
	 private class JunkCleanupTask extends AsyncTask<Object, Object, Message> {
	        @Override
	        protected void onPreExecute() {
	        }
			@SuppressWarnings("unchecked")
			@Override
	        protected Message doInBackground(Object... params) {
				CleanDriver driver = ((AppMain)(m_Context.getApplicationContext())).getLCC().getCleanDriver();
	            Context context = (Context)params[0];
	            List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> dataList
	                = (List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>>)params[1];

	            // The result message uses what 1 with {CleanupResult, Long total selected bytes},
	            // what 0 when nothing was selected, and what -1 with the Throwable on failure.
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
	                    
	                    int subItemListSize;

	                    if (null == subItemList) {
	                        subItemListSize = 0;
	                    }
	                    else {
	                        subItemListSize = subItemList.size();
	                    }
	                    
	                    JunkTypeClassInfo junkTypeClassInfo = item.getHeader();
	                    
	                    // A class with no units is still recorded in the statistics, with zero
	                    // file count and zero size, and is then skipped.
	                    if( 0 == subItemListSize )
	                    {
	                    	StatDriver sdv = AppMain.GetApplication().getLCC().GetStatDriver();
	                    	
	                        // Finds the position of this header's title resource so its entry in
	                        // CLASS_NODE_TYPE_IDS can label the statistic.
	                        for( int j = 0 ;j< CLASS_TITLE_RES_IDS.length ; j++ ){
	                        	if(CLASS_TITLE_RES_IDS[j] == junkTypeClassInfo.junkTypeTitleResId ){
	                        		 sdv.record(
	                                         "msg",
	                                         "garbageex_clean",
	                                         String.format("type=\"%s\" garbage=\"%s\" filecount=\"%d\" size=\"%d\"",
	                                                       "auto",
	                                                       FileGarbageCommon.NODE_TYPE.STRING[CLASS_NODE_TYPE_IDS[j]],
	                                                       0,0 ));
	                        	}
	                        }

	                        continue;
	                    }
	                    
	                    // The dirty bucket holds units whose state differs from the class state.
	                    // With realStatus 1 it lists excluded units; otherwise it lists included
	                    // ones. For example, with units at original indexes 0, 1 and 2 and bucket
	                    // {1}, status 1 cleans units 0 and 2.
	                    int classSelectedStatus = junkTypeClassInfo.realStatus;
	                    int dirtyCount = junkTypeClassInfo.dirtyBucket.size();
	                    
	                    if ( 1 == classSelectedStatus ) {
	                        if (0 == dirtyCount) {
	                            totalSize += appendGarbageFileList(fileList, subItemList);
	                        }
	                        else {
	                            for (int index = 0; index < subItemListSize; index++) {
	                                // The lookup uses indexPositionOri, not the loop index,
	                                // because JunkScanTask sorted the list by size after the
	                                // bucket keys were assigned.
	                                int dirtyIndex = junkTypeClassInfo.dirtyBucket.indexOfKey(subItemList.get(index).indexPositionOri);
	                                
	                                if (dirtyIndex < 0) {
	                                    totalSize += appendGarbageFile(fileList, subItemList.get(index));
	                                }
	                            }
	                        }
	                    }
	                    else {
	                        // The class is not selected here, so only units named in the bucket
	                        // are cleaned. A class whose units were all unselected had its bucket
	                        // cleared during the scan, so it contributes nothing.
	                        if (dirtyCount > 0) {
	                            for (int dirtyIndex = 0; dirtyIndex < dirtyCount; dirtyIndex++) {
	                                int index = junkTypeClassInfo.dirtyBucket.keyAt(dirtyIndex);
	                                
	                                // Linear search for the unit whose original index matches the
	                                // bucket key; the first match is added and the search stops.
	                                for (JunkUnitInfo temp : subItemList) {
	                                    if (temp.indexPositionOri == index) {
	                                        totalSize += appendGarbageFile(fileList, temp);
	                                        break;
	                                    }
	                                }
	                            }
	                        }
	                    }
	                }

	                // Cleanup runs only when at least one file was selected; otherwise the message
	                // reports 0.
	                if (fileList.size() > 0)
	                {
	                    CollectResult collectResult = new CollectResult();
	                    collectResult.listGarbageFile = fileList;
	                    
	                    CleanupResult cleanupResult = new CleanupResult();
	                    cleanupResult.listFailedCleanupFile = new ArrayListEx<>();
	                    FileGarbageMgr mgr = ((AppMain)(context.getApplicationContext())).getLCC().GetFileGarbageMgr();
	                    
	                    // Runs the deletion synchronously on this worker thread, using the
	                    // driver's keep-work callback and the AUTO scan type. Files that could not
	                    // be deleted come back in listFailedCleanupFile.
	                    mgr.Cleanup(collectResult, cleanupResult, FileGarbageCommon.SCAN_TYPE.AUTO,
	                                driver.GetKeepWorkCallBack(), null);

	                    ArrayListEx<GarbageFileInfo> failedList = cleanupResult.listFailedCleanupFile;
	                    // Drops the failed files from the local list. The reported total is still
	                    // the pre-cleanup sum, and onPostExecute subtracts lNotCleanupTotalSize
	                    // from it instead.
	                    fileList.removeAll(failedList);

	                    msg.what = 1;
	                    msg.obj = new Object[] {
	                        cleanupResult, totalSize
	                    };
	                }
	                else {
	                    msg.what = 0;
	                }
	            } catch (Throwable e) {
	                msg.what = -1;
	                msg.obj = e;
	            }
	            
	            return msg;
	        }
			
			/**
			 * Appends every file of every unit and returns the sum of their lSize values. A null
			 * unit list contributes nothing and returns 0.
			 */
			private long appendGarbageFileList(ArrayListEx<GarbageFileInfo> fileList, List<JunkUnitInfo> subItemList) {
	            int subItemListSize;

	            long totalSize = 0;
	            
	            if (null == subItemList) {
	                subItemListSize = 0;
	            }
	            else {
	                subItemListSize = subItemList.size();
	            }

	            for (int p = 0; p < subItemListSize; p++) {
	                JunkUnitInfo junkUnitInfo = subItemList.get(p);
	                List<GarbageFileInfo> unitFileList = junkUnitInfo.junkList;
	                
	                // Each unit's junkList is dereferenced without a null check; JunkScanTask
	                // always gives a unit a list before adding it to a class.
	                int unitFileListSize = unitFileList.size();

	                for (int m = 0; m < unitFileListSize; m++) {
	                    GarbageFileInfo fileInfo = unitFileList.get(m);
	                    totalSize += fileInfo.lSize;
	                    fileList.add(fileInfo);
	                }
	            }

	            return totalSize;
	        }
			
			/**
			 * Same as appendGarbageFileList but for a single unit. For example, files of 100 and
			 * 250 bytes add two entries and return 350.
			 */
			private long appendGarbageFile(ArrayListEx<GarbageFileInfo> fileList, JunkUnitInfo junkUnitInfo) {
	            long totalSize = 0;
	            List<GarbageFileInfo> unitFileList = junkUnitInfo.junkList;
	            int unitFileListSize = unitFileList.size();
	            
	            for (int m = 0; m < unitFileListSize; m++) {
	                GarbageFileInfo fileInfo = unitFileList.get(m);
	                totalSize += fileInfo.lSize;
	                fileList.add(fileInfo);
	            }
	            
	            return totalSize;
	        }
			/**
			 * Logs failures. On success it sends the cleaned size, which is the total minus what
			 * could not be removed: for example 3,000,000 − 500,000 = 2,500,000 bytes. A what-0
			 * result does nothing, and the message is recycled in every case.
			 */
			@Override
            protected void onPostExecute(Message message) {
                try{	//错误处理
                    if (-1 == message.what) {
                        Log.e(TAG, "", (Throwable) message.obj);
                    }

                    if(1 == message.what){
                        Object objects[] = (Object[]) message.obj; 
                        CleanupResult cleanupResult = (CleanupResult) objects[0];
                        long totalSizeInByte = (long) objects[1];
                        long cleanupSizeInByte = totalSizeInByte - cleanupResult.lNotCleanupTotalSize;
                        Message msg = Message.obtain();
                        msg.what = WHAT_AUTOMATICCLEANUP_FINISH;
                        msg.obj = cleanupSizeInByte;
                        m_UIHandler.sendMessage(msg);
                    }
                } finally {
                    if (null != message) {
                        message.recycle();
                    }
                }
            }
			/**
			 * Each call starts a fresh named ThreadEx instead of using AsyncTask's shared
			 * executors, so a cleanup never queues behind other AsyncTasks.
			 */
			public void start(Context context, List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> dataList) {
	            Executor executor = new Executor() {
	                @Override
	                public void execute(Runnable command) {
	                    new ThreadEx("Cleanup-Clean", command).start();
	                }
	            };

	            executeOnExecutor(executor, context, dataList);
	        }
	 }
	 /**
	  * Turns the flat list of collected files into ten junk classes of grouped units, with sizes,
	  * counts, dirty buckets and checkbox states. The result goes to UIHandler as a scan-finished
	  * message.
	  */
	 private class JunkScanTask extends AsyncTask<Object, Object, Message> {
	        @Override
	        protected Message doInBackground(Object... params) {

	            Message msg = Message.obtain();

	            CollectResult result = (CollectResult) params[0];
	            // A single builder produces every map key and is emptied after each use, which
	            // avoids a new builder per file.
	            StringBuilder appMapKeyBuffer = new StringBuilder(64);
	            ArrayListEx<GarbageFileInfo> fileList = result.listGarbageFile;
	            // The key is package name plus "|" plus node type, so an app's files of the same
	            // node type merge into one unit. For example, two cache files of one package give
	            // one unit whose junkList holds both.
	            ArrayMap<String, JunkUnitInfo> packageMap = new ArrayMap<>();

	            // 初始化返回值
	            JunkResultInfo junkResultInfo = new JunkResultInfo();

	            // One bucket per class, with junkType set to its index so the statistics pass can
	            // find the node-type label.
	            JunkClassResultInfo classResultInfoArray[] = new JunkClassResultInfo[CLASS_TITLE_RES_IDS.length];

	            // 先按照分类初始化各自的数据对象
	            for (int i = 0; i < CLASS_TITLE_RES_IDS.length; i++) {
	                classResultInfoArray[i] = new JunkClassResultInfo(i, 10);
	            }

	            junkResultInfo.datas = classResultInfoArray;

	            boolean isNewJunkUnitInfo;
	            // 把扫描结果填充到数据对象
	            for (int i = 0; i < fileList.size(); i++) {
	                isNewJunkUnitInfo = false;
	                GarbageFileInfo fileInfo = fileList.get(i);
	                SpecialList.AppSimpleInfo appInfo = fileInfo.belongApp;
	                JunkUnitInfo junkUnitInfo;

	                // 从所属应用判断该归于哪个分组中
	                if (null != appInfo && null != appInfo.strPackageName && appInfo.strPackageName.length() > 0) {
	                    // 所属应用的packageName不为空时则一定会把数据塞到对应的父可选项下
	                    String appMapKey = appMapKeyBuffer.append(appInfo.strPackageName)
	                                       .append("|").append(fileInfo.nNodeType).toString();
	                    // Emptying the builder right after toString keeps the next key from
	                    // starting with this one.
	                    appMapKeyBuffer.delete(0, appMapKeyBuffer.length());

	                    // 优先在已有根目录下找
	                    junkUnitInfo = packageMap.get(appMapKey);

	                    // The first file seen for a key creates the unit, titled with the app
	                    // name; later files with the same key reuse it.
	                    if (null == junkUnitInfo) {
	                        isNewJunkUnitInfo = true;
	                        junkUnitInfo = new JunkUnitInfo();
	                        junkUnitInfo.isSelected = true;
	                        junkUnitInfo.title = appInfo.strAppName;
	                        junkUnitInfo.appPackageName = appInfo.strPackageName;
	                        junkUnitInfo.junkList = new ArrayList<>(3);
	                        packageMap.put(appMapKey, junkUnitInfo);
	                    }
	                }
	                else {
	                    // 如果所属应用的packageName为空时则都为单独的一个父可选项
	                    isNewJunkUnitInfo = true;
	                    // Files without a package name never share a unit: each becomes its own
	                    // unit.
	                    junkUnitInfo = new JunkUnitInfo();
	                    junkUnitInfo.isSelected = true;

	                    String title;

	                    // Without a display name, the title is the last path segment after any
	                    // trailing separator is stripped. For example, "/sdcard/foo/bar/" gives
	                    // "bar", and a path with no separator is used whole.
	                    if (null == fileInfo.strBigName || fileInfo.strBigName.length() <= 0) {
	                        String path = fileInfo.strPath;

	                        if (path.endsWith(File.separator)) {
	                            path = path.substring(0, path.length() - 1);
	                        }

	                        int index = path.lastIndexOf(File.separator);

	                        if (-1 != index) {
	                            title = path.substring(index + 1, path.length());
	                        }
	                        else {
	                            title = fileInfo.strPath;
	                        }
	                    }
	                    else {
	                        title = fileInfo.strBigName;
	                    }

	                    junkUnitInfo.title = title;
	                    junkUnitInfo.junkList = new ArrayList<>(1);
	                }

	                // The file joins its unit before classification, so a node type matched by no
	                // case below still ends up in the unit's list, but the unit is never placed in
	                // a class.
	                junkUnitInfo.junkList.add(fileInfo);

	                // The switch below picks the class from the file's node type. Ordinary types
	                // also add the size to the class's temp size and the grand total through
	                // calcSize; types with no case leave this null.
	                JunkClassResultInfo classResultInfo = null;

	                //按照垃圾类别或总和; 根据nNodeType来归类
	                switch (fileInfo.nNodeType)
	                {
	                    //照片压缩
	                    case FileGarbageCommon.NODE_TYPE_IMAGE_SMART_COMPRESS:
	                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_PHOTO_COMPRESSION];
	                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);

	                        break;
	                    //优化图片文件格式
	                    case FileGarbageCommon.NODE_TYPE_IMAGE_OPTIMIZE_FORMAT:
	                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_OPTIMIZE_IMAGE_FILE_FORMAT];
	                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);

	                        break;
	                    //已优化的截屏
	                    case FileGarbageCommon.NODE_TYPE_IMAGE_OPTIMIZE_SCREENSHOT:
	                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_OPTIMIZED_SCREENSHOT];
	                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);

	                        break;
	                    //清理系统缩略图
	                    case FileGarbageCommon.NODE_TYPE_IMAGE_THUMBNAIL:
	                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_CLEAN_SYSTEM_THUMBNAIL];
	                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);

	                        break;
	                    //缓存
	                    case FileGarbageCommon.NODE_TYPE_OFFICIAL_CACHE:
	                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_CACHE];
	                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);

	                        break;
	                    //广告
	                    case FileGarbageCommon.NODE_TYPE_OFFICIAL_AD:
	                        classResultInfo =classResultInfoArray[ADAPTER_INDEX_JUNK_AD];
	                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);

	                        break;
	                    //残留垃圾
	                    case FileGarbageCommon.NODE_TYPE_OFFICIAL_RESIDUE:
	                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_EXT_DATA];
	                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);

	                        break;
	                    //安装包
	                    case FileGarbageCommon.NODE_TYPE_INSTALLED_APK:
	                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_APK];
	                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);

	                        break;
	                    //内存垃圾
	                    case FileGarbageCommon.NODE_TYPE_PROCESS_MEMORY:
	                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_MEMORY];
	                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);

	                        break;
	                    //系统级缓存
	                    case FileGarbageCommon.NODE_TYPE_SYSTEM_CACHE:
	                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_SYSTEM_CACHE];
	                        calcSize(classResultInfo, junkResultInfo, fileInfo.lSize);

	                        break;

	                    //关键数据进行优先
	                    case FileGarbageCommon.NODE_TYPE_UNINSTALL_APK:
	                        // Uninstall and upgrade APK files go into the installer-package class
	                        // unselected and marked critical. They count toward the grand total
	                        // but not toward the class temp size.
	                        junkUnitInfo.isSelected = false;
	                        junkUnitInfo.bCriticalData = true;
	                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_APK];
	                        junkResultInfo.junkTotalSize+= fileInfo.lSize;
	                        break;
	                    //关键数据清理
	                    case FileGarbageCommon.NODE_TYPE_UPGRADE_APK:
	                        junkUnitInfo.isSelected = false;
	                        junkUnitInfo.bCriticalData = true;//关键数据进行优先清理
	                        classResultInfo = classResultInfoArray[ADAPTER_INDEX_JUNK_APK];
	                        junkResultInfo.junkTotalSize += fileInfo.lSize;
	                        break;
	                }

	                // Only classified files update unit size, class size, file count and the
	                // unit's node type; nType ends up holding the node type of the last file
	                // added.
	                if (classResultInfo != null ) {
	                    junkUnitInfo.junkSize += fileInfo.lSize;
	                    classResultInfo.classJunkSize += fileInfo.lSize;
	                    classResultInfo.classJunkCountSize++;	                    
	                    junkUnitInfo.nType = fileInfo.nNodeType;

	                    if (isNewJunkUnitInfo) {
	                        // The original index is the unit's position at insertion, before
	                        // sorting. The dirty bucket and JunkCleanupTask both key on it.
	                        junkUnitInfo.indexPositionOri = classResultInfo.dataList.size();
	                        classResultInfo.dataList.add(junkUnitInfo);

	                        // unselected items are recorded in the dirty bucket
	                        if (!junkUnitInfo.isSelected) {
	                            // Units that start unselected are recorded in the bucket, and each
	                            // index is written once.
	                            if (null == classResultInfo.dirtyBucket.get(junkUnitInfo.indexPositionOri)) {
	                                classResultInfo.dirtyBucket.put(junkUnitInfo.indexPositionOri, false);
	                            }
	                        }
	                    }
	                }
	            }
	            
	            // Each class is recorded in the statistics whether or not it found any files.
	            StatDriver sdv = AppMain.GetApplication().getLCC().GetStatDriver();

	            // 记录大小和计算很多属性
	            for (int i = 0; i < CLASS_TITLE_RES_IDS.length; i++) {
	                JunkClassResultInfo classResultInfo = classResultInfoArray[i];
	                
	                sdv.record(
	                        "msg",
	                        "garbageex_collect",
	                        String.format("type=\"%s\" garbage=\"%s\" filecount=\"%d\" size=\"%d\"",
	                                      "auto",
	                                      FileGarbageCommon.NODE_TYPE.STRING[CLASS_NODE_TYPE_IDS[classResultInfo.junkType]],
	                                      classResultInfo.classJunkCountSize,
	                                      classResultInfo.classJunkSize ));
	                
	                int dataListCount = classResultInfo.dataList.size();

	                if (dataListCount > 0) {
	                    // 按大小降序
	                    Collections.sort(classResultInfo.dataList, JunkUnitInfo.SIZE_DESC_COMPARATOR);
	                    int dirtyDataCount = classResultInfo.dirtyBucket.size();

	                    // Status rules: if every unit is unselected, the class becomes unselected
	                    // (2/2) and the bucket is cleared. If only some are, the display is
	                    // partial (3) while the real state stays selected (1). If none are, it is
	                    // 1/1, and an empty class is 2/2.
	                    if (dataListCount == dirtyDataCount) {
	                        classResultInfo.checkBoxDisplayStatus = 2;
	                        classResultInfo.checkBoxRealStatus = 2;
	                        classResultInfo.dirtyBucket.clear();
	                    }
	                    else if (dirtyDataCount > 0) {
	                        classResultInfo.checkBoxDisplayStatus = 3;
	                        classResultInfo.checkBoxRealStatus  = 1;
	                    }
	                    else {
	                        classResultInfo.checkBoxDisplayStatus = 1;
	                        classResultInfo.checkBoxRealStatus = 1;
	                    }
	                }
	                else {
	                    classResultInfo.checkBoxDisplayStatus = 2;
	                    classResultInfo.checkBoxRealStatus = 2;
	                }
	            }

	            msg.obj = junkResultInfo;
	            msg.what = 1;
	            return msg;
	        }

	        /**
	         * Adds the file size to the class's temp size and to the scan's grand total; only
	         * non-critical types call this.
	         */
	        private void calcSize(JunkClassResultInfo classResultInfo, JunkResultInfo junkResultInfo, long fileSize) {
	            classResultInfo.classJunkTempSize += fileSize;
	            junkResultInfo.junkTotalSize += fileSize;
	        }

	        /**
	         * A what-1 result is forwarded as WHAT_SCAN_FINISHED carrying the JunkResultInfo, and
	         * the task's own message is recycled afterwards.
	         */
	        @Override
	        protected void onPostExecute(Message message) {
	            try {
	                if (1 == message.what) {
	                    Message msg = Message.obtain();
	                    msg.what = WHAT_SCAN_FINISHED;
	                    msg.obj = message.obj;
	                    m_UIHandler.sendMessage(msg);
	                }
	            } finally {
	                if (null != message) {
	                    message.recycle();
	                }
	            }
	        }

	        /**
	         * As with the cleanup task, each scan runs on its own named thread rather than
	         * AsyncTask's pools.
	         */
	        public void start(CollectResult result) {
	            Executor executor = new Executor() {
	                @Override
	                public void execute(Runnable command) {
	                    new ThreadEx("Cleanup-Scan", command).start();
	                }
	            };
	            executeOnExecutor(executor, result);
	        }
	 }
	    /**
	     * One selectable row: either all files of one package and node type, or a single file with
	     * no package. It carries the files, their summed size and the selection flags used by the
	     * cleanup task.
	     */
	    private static class JunkUnitInfo {
	        /**非checked状态的title*/
	        public String title;
	        public long junkSize;
	        public boolean isSelected = true;//default value is selected
	        public boolean bCriticalData = false;//需要优先处理的关键数据
	        public List<GarbageFileInfo> junkList;
	        /**
	         * Position in the class list at insertion time; it stays -1 until the unit joins a
	         * class and survives later sorting.
	         */
	        public int indexPositionOri = -1;
	        /**
	         * Node type of the most recent file added to the unit; -1 until one is classified.
	         */
	        public int nType = -1;

	        public String appPackageName;//子列表应用的packageName

	        /**
	         * Orders larger junkSize first and treats equal sizes as equal; for example, sizes 5,
	         * 20 and 10 sort to 20, 10, 5.
	         */
	        public static final Comparator<JunkUnitInfo> SIZE_DESC_COMPARATOR = new Comparator<JunkUnitInfo>() {
	            @Override
	            public int compare(JunkUnitInfo lhs, JunkUnitInfo rhs) {
	                if (lhs.junkSize > rhs.junkSize) {
	                    return -1;
	                }
	                else if (lhs.junkSize < rhs.junkSize) {
	                    return 1;
	                }
	                else {
	                    return 0;
	                }
	            }
	        };
	    }
	    /**
	     * Whole scan result: the grand total in bytes, including critical APK files, and the class
	     * buckets indexed by the ADAPTER_INDEX constants.
	     */
	    private static class JunkResultInfo {
	        public long junkTotalSize;
	        public JunkClassResultInfo[] datas;
	    }
	    /**
	     * Accumulator for one junk class during the scan. updateJunkData later copies it into a
	     * JunkTypeClassInfo header.
	     */
	    public static class JunkClassResultInfo {
	        public long classJunkSize;
	        /**
	         * Like classJunkSize but without the critical uninstall and upgrade APK files, since
	         * only non-critical types pass through calcSize.
	         */
	        public long classJunkTempSize;
	        /**
	         * Keys are original unit indexes of units whose selection differs from the class
	         * state; the Boolean value is not read in this code.
	         */
	        public SparseArray<Boolean> dirtyBucket = new SparseArray<Boolean>(5);
	        public final List<JunkUnitInfo> dataList;
	        public final int junkType;
	        /**
	         * Values 1, 2 and 3 as assigned at the end of the scan: selected, unselected and, for
	         * the display state only, partial.
	         */
	        public int checkBoxDisplayStatus;
	        public int checkBoxRealStatus;
	        public long classJunkCountSize;

	        public JunkClassResultInfo(int junkType, int capacity) {
	            dataList = new ArrayList<>(capacity);
	            this.junkType = junkType;
	        }
	    }
	    /**
	     * Header data for one adapter section, filled from the matching JunkClassResultInfo.
	     * JunkCleanupTask reads its realStatus and dirty bucket to decide what to delete.
	     */
	    public static class JunkTypeClassInfo {
	        public int junkTypeTitleResId;
	        public long junkSize;
	        public long junkTempSize;
	        /**
	         * updateJunkData replaces this with the class result's bucket object, so both refer to
	         * the same map afterwards.
	         */
	        public SparseArray<Boolean> dirtyBucket = new SparseArray<Boolean>(5);
	        public int subItemIndex;
	        public int displayStatus;
	        public int realStatus;
	        /**handle no any data, needn't showing checkbox*/
	        public boolean isShowCheckBox;

	        @Override
	        public String toString() {
	            StringBuilder builder = new StringBuilder(32);
	            builder.append("{");
	            builder.append("\"index\":").append(subItemIndex);
	            builder.append("}");
	            return builder.toString();
	        }
	    }
	    /**
	     * An adapter item whose header is a JunkTypeClassInfo and whose sub items are JunkUnitInfo
	     * rows; every item built here uses VIEW_TYPE_JUNK.
	     */
	    public static class AdapterItemInfo<Item, SubItem> extends StickyHeaderAdapter.ItemViewData<Item,SubItem> {
	        public static final int VIEW_TYPE_JUNK = 2;
	        private final int viewType;

	        private int classNodeType = -1;

	        public AdapterItemInfo(int viewType){
	            this.viewType = viewType;
	        }

	        public int getItemViewType() {
	            return this.viewType;
	        }
	    }
	    /**
	     * Builds the ten header items and copies each class's sizes, statuses and bucket into its
	     * header by subItemIndex. Classes with units also get those units as expanded sub items,
	     * while empty ones keep no sub-item list, which the cleanup task counts as zero units.
	     */
	    public List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> updateJunkData(JunkResultInfo junkResultInfo) {
	        final JunkClassResultInfo classes[] = junkResultInfo.datas;
	        final List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> data = makeInitializationData();
	        List<JunkUnitInfo> junkList;

	        for (AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> item : data) {
	            if (AdapterItemInfo.VIEW_TYPE_JUNK == item.getItemViewType()) {
	                JunkTypeClassInfo junkTypeClassInfo = item.getHeader();
	                // subItemIndex equals the header's position from makeInitializationData, so it
	                // selects the class result built for the same title.
	                JunkClassResultInfo classResultInfo = classes[junkTypeClassInfo.subItemIndex];
	                junkList = classResultInfo.dataList;
	                junkTypeClassInfo.junkSize = classResultInfo.classJunkSize;
	                junkTypeClassInfo.junkTempSize = classResultInfo.classJunkTempSize;
	                junkTypeClassInfo.dirtyBucket = classResultInfo.dirtyBucket;
	                junkTypeClassInfo.displayStatus = classResultInfo.checkBoxDisplayStatus;
	                junkTypeClassInfo.realStatus = classResultInfo.checkBoxRealStatus;
	                junkTypeClassInfo.isShowCheckBox = true;

	                if (null != junkList && junkList.size() > 0) {
	                    item.setSubItemList(junkList);
	                    item.setExpand(true);
	                }
	            }
	        }

	        return data;
	    }
	    /**
	     * One item per title, in CLASS_TITLE_RES_IDS order, with every header starting selected
	     * (1/1) until updateJunkData overwrites the statuses.
	     */
	    private List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> makeInitializationData() {
	        final int length = CLASS_TITLE_RES_IDS.length;
	        final List<AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>> resultList = new ArrayList<>(length);

	        for (int i = 0; i < length; i++) {
	            AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo> junkItemInfo =
	                new AdapterItemInfo<JunkTypeClassInfo, JunkUnitInfo>(AdapterItemInfo.VIEW_TYPE_JUNK);
	            junkItemInfo.classNodeType = CLASS_NODE_TYPE_IDS[i];
	            // junkTypeInfo numbers must same as header numbers and group item numbers
	            JunkTypeClassInfo junkTypeClassInfo = new JunkTypeClassInfo();
	            junkTypeClassInfo.subItemIndex = i;
	            junkTypeClassInfo.junkTypeTitleResId = CLASS_TITLE_RES_IDS[i];
	            junkTypeClassInfo.displayStatus = 1; // selected
	            junkTypeClassInfo.realStatus = 1;
	            junkItemInfo.setHeader(junkTypeClassInfo);
	            resultList.add(junkItemInfo);
	        }

	        return resultList;
	    }
	    /**
	     * Runs the receiver's state machine on its looper: polling, scan finished, waiting for the
	     * home screen, and cleanup finished. It reads and writes the receiver's static fields
	     * directly.
	     */
	    private static class UIHandler extends Handler {
	        /**
	         * Counts attempts to show the prompt; it is never reset, so each handler instance gets
	         * at most WAITCOUNT attempts.
	         */
	        private AtomicInteger aICountWait = new AtomicInteger();
	        private WeakReference<AutomaticCleanerReceiver> m_actRef;
	        private static volatile boolean isScanFinished = false;
	        private  String junkSize;
            private  String[] totalSizeAndUnit;
            /**
             * With the 5000 ms retry delay below, the prompt is tried for about 50 seconds at
             * most.
             */
            private static final int WAITCOUNT = 10;
	        public UIHandler(AutomaticCleanerReceiver act) {
	            m_actRef = new WeakReference<AutomaticCleanerReceiver>(act);
	        }

	        @Override
	        public void dispatchMessage(Message msg) {
	        	final AutomaticCleanerReceiver act = m_actRef.get();
	            if (act != null) {
	                switch (msg.what) {
	                    case WHAT_PROGRESS_UPDATED:
	                        // Still collecting, so queue another poll; once complete, the scan
	                        // task starts.
	                        if (!act.m_collectContext.ctrCollect.bComplete) {
	                           act.triggerNext();
	                        }
	                        else {
	                        	act.loadScanData();
	                        }

	                        break;
	                    case WHAT_SCAN_FINISHED:
	                    	UIHandler.isScanFinished = true;
	                        m_junkResultInfo = (JunkResultInfo) msg.obj;
	                        // 1073741824 equals UNIT_GB, so the prompt appears only for at least 1
	                        // GiB of junk unless debug is enabled. Below that threshold the result
	                        // is stored but nothing is shown.
	                        if (Debug.bEnableDebug ||  m_junkResultInfo.junkTotalSize >= 1073741824 ) {
	                            // 显示总的空间
	                        	totalSizeAndUnit = AutomaticCleanerReceiver.getCapacityValueAndUnit(m_Context.getResources(),m_junkResultInfo.junkTotalSize);
	                        	junkSize = String.format("%1$s%2$s", totalSizeAndUnit[0], totalSizeAndUnit[1]);
	                        	s_GarageInfoTips = String.format(m_Context.getResources().getString(R.string.autocleaner_scan_garbageinfo), junkSize);
	                        	// The tip text is built before the is-home message is sent,
	                        	// because the overlay reads it when it is inflated.
	                        	act.m_UIHandler.sendEmptyMessage(WHAT_AUTOMATICCLEANUP_ISHOME);
	                        }
	                        break;
	                    case WHAT_AUTOMATICCLEANUP_ISHOME:
	                    	// The first ten is-home messages increment the counter and continue;
	                    	// the eleventh and later ones stop here.
	                    	if(act.m_UIHandler.aICountWait.get() < WAITCOUNT){
	                    		act.m_UIHandler.aICountWait.incrementAndGet();
	                    	}else{
	                    		break;
	                    	}
	                        // The prompt is shown only over the home screen. Otherwise it retries
	                        // in five seconds, and each retry uses up one of the counted attempts.
	                        if(act.isDesktop()){
	                        	m_PopupWindowUtil.showPopupWindows(AUTOCLEANERPOP);
	                        }else{
	                        	//若未处于首页情况，有限的重发
	                            act.m_UIHandler.sendEmptyMessageDelayed(WHAT_AUTOMATICCLEANUP_ISHOME,5000);
	                        }
	                        break;
	                    // The Long sent by JunkCleanupTask is formatted, for example 2,500,000
	                    // bytes gives "2.38" plus the MB label, and shown in the result overlay.
	                    case WHAT_AUTOMATICCLEANUP_FINISH:
	                        long cleanupSizeInByte = (long)msg.obj;
	                        totalSizeAndUnit = AutomaticCleanerReceiver.getCapacityValueAndUnit(m_Context.getResources(), cleanupSizeInByte);
	                        junkSize = String.format("%1$s%2$s", totalSizeAndUnit[0], totalSizeAndUnit[1]);
	                        s_GarageInfoTips = String.format(m_Context.getResources().getString(R.string.autocleaner_cleanup_result), junkSize);
	                        m_PopupWindowUtil.showPopupWindows(AUTOCLEANERFINISHPOP);
	                        // The result overlay hides itself after two seconds. The Runnable
	                        // comes back through dispatchMessage and reaches super via the default
	                        // branch.
	                        act.m_UIHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									m_PopupWindowUtil.hidepopupWindow();
								}
							}, 2000);
	                        break;
	                	// Posted Runnables arrive with what 0, which matches no case, so
	                	// super.dispatchMessage is what runs them.
	                	default:
	                        super.dispatchMessage(msg);
	                }
	            }
	       }
	     }
}
