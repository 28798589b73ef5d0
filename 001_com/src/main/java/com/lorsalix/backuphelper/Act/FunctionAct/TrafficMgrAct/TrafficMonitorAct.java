/*
 * Shows mobile-data usage on one screen: daily and monthly totals and the count of network apps,
 * refreshed by a background loop; three swipeable wave gauges for plan and idle-plan balance; and
 * a weekly line chart. A ThreadEx started in onCreate polls TrafficUtils and TrafficDriver, packs
 * display text into Bundles and posts them to HandlerEx, which writes them into the views on the
 * UI thread through a weak reference to the activity. onResume re-reads plan settings from
 * TrafficFlowQuery to switch the gauges on or off and rebuilds the chart. A receiver registered in
 * onCreate refreshes the first gauge on service broadcasts; onDestroy stops the loop and
 * unregisters it.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.TrafficMgrAct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficDriver;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficFlowQuery;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficUtils;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWCircleImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWRRPSemicircleBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.ChartView.LineChart;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.UIWaveView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrafficMonitorAct extends ActivityEx
{

    /**
     * Message.what codes shared by the polling thread and HandlerEx; each code selects which
     * summary row the handler fills and which Bundle keys it reads.
     */
    private static final int UPDATE_UI_TRAFFIC_DAY    = 0;
    private static final int UPDATE_UI_TRAFFIC_MONTH  = 1;
    private static final int UPDATE_UI_TRAFFIC_APPS   = 2;


    /**
     * Built in onCreate on the main thread, so it is bound to the main looper and its
     * dispatchMessage runs where touching views is allowed.
     */
    private Handler                     mHandler = null;

    private LineChart                   mChart = null;

    private TrafficUtils                mTrafficUtils = null;
    private TrafficDriver               mTrafficDriver = null;
    private LayoutInflater              mInflater = null;

    private UIWaveView                  mWaveViewI = null;
    private TextView                    mWaveTitleI = null;
    private TextView                    mWaveValueI = null;

    private UIWaveView                  mWaveViewII = null;
    private TextView                    mWaveTitleII = null;
    private TextView                    mWaveValueII = null;

    private UIWaveView                  mWaveViewIII = null;
    private TextView                    mWaveTitleIII = null;
    private TextView                    mWaveValueIII = null;

    /**
     * An inner (non-static) class so it can call the gauge methods of this activity directly;
     * registered in onCreate and unregistered in onDestroy.
     */
    private TrafficNotificationReceiver mNotifyReceiver = new TrafficNotificationReceiver();

    /**
     * Loop flag for mUpdateUIThread; cleared in onDestroy so the loop ends after its current round
     * and pause.
     */
    private boolean                     mStartUpdateUI = true;

    /**
     * Polling loop: each round sends up to three messages, for the day, the month and the app
     * count, then waits with ThreadEx.Sleep(5000). It never touches views itself; all display work
     * goes through mHandler.
     */
    private ThreadEx                    mUpdateUIThread = new ThreadEx("UpdateUI")
    {
        @Override
        public void run()
        {
            super.run();

            while(mStartUpdateUI) {

                // Month and day are fetched fresh every round so the daily figure follows the
                // calendar while the screen stays open; a null model just skips that message for
                // this round.
                TrafficUtils.TotalTrafficModel model = mTrafficUtils.getDayTrafficFlow(TrafficUtils.getMonth(), TrafficUtils.getDay());
                if(model != null) {
                    Message msg = Message.obtain();
                    msg.what = UPDATE_UI_TRAFFIC_DAY;
                    Bundle b = new Bundle();

                    // Only mobile traffic counts, received plus sent; getBytesDesc splits the
                    // total into a number string in [0] and a unit string in [1].
                    long    usage = model.MOBILE_RX + model.MOBILE_TX;
                    String  result[] = TrafficUtils.getBytesDesc(usage);
                    // These key names must match the ones HandlerEx reads for
                    // UPDATE_UI_TRAFFIC_DAY, or the row is set to null text.
                    b.putString("traffic_day_value", result[0]);
                    b.putString("traffic_day_unit", result[1]);

                    msg.setData(b);
                    mHandler.sendMessage(msg);
                }

                model = mTrafficUtils.getMonthTrafficFlow(TrafficUtils.getMonth());
                if(model != null) {
                    Message msg = Message.obtain();
                    msg.what = UPDATE_UI_TRAFFIC_MONTH;
                    Bundle b = new Bundle();

                    long usage = model.MOBILE_RX + model.MOBILE_TX;
                    String[] result = TrafficUtils.getBytesDesc(usage);
                    b.putString("traffic_month_value", result[0]);
                    b.putString("traffic_month_unit", result[1]);

                    msg.setData(b);
                    mHandler.sendMessage(msg);
                }

                Message msg = Message.obtain();
                msg.what = UPDATE_UI_TRAFFIC_APPS;
                Bundle b = new Bundle();
                // The app count is sent every round, unlike the two totals, because it does not
                // depend on a model that may be null.
                b.putString("traffic_app_count", String.valueOf(mTrafficDriver.getPackageNeedNetwork().size()));
                b.putString("traffic_app_unit", "个");

                msg.setData(b);
                mHandler.sendMessage(msg);

                ThreadEx.Sleep(5000);
            }
        }
    };

    /**
     * Called only from HandlerEx on the UI thread; looks the included row up again each time
     * rather than caching it, and sets its value and unit labels.
     */
    private void setUITrafficUsageDay(String value, String unit) {
        View    dailyUsageV = findViewById(R.id.daily_usage);
        TextView dailyUsageValue = (TextView)dailyUsageV.findViewById(R.id.value);
        TextView dailyUsageUnit = (TextView)dailyUsageV.findViewById(R.id.unit);

        dailyUsageValue.setText(value);
        dailyUsageUnit.setText(unit);

        return;
    }

    private void setUITrafficUsageMonth(String value, String unit) {
        View    menstrualUsageV = findViewById(R.id.menstrual_usage);
        TextView menstrualUsageValue = (TextView)menstrualUsageV.findViewById(R.id.value);
        TextView menstrualUsageUnit = (TextView)menstrualUsageV.findViewById(R.id.unit);

        menstrualUsageValue.setText(value);
        menstrualUsageUnit.setText(unit);

        return;
    }

    private void setUITrafficAppsCount(String value, String unit) {
        View    internetAppsV = findViewById(R.id.internet_apps);
        TextView  internetAppsValue = (TextView)internetAppsV.findViewById(R.id.value);
        TextView  internetAppsUnit = (TextView)internetAppsV.findViewById(R.id.unit);

        internetAppsValue.setText(value);
        internetAppsUnit.setText(unit);

        return;
    }

    /**
     * Order matters here: mHandler, mTrafficUtils and mTrafficDriver must be assigned before
     * mUpdateUIThread.start(), since the loop dereferences all three on its first round.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_traffic_monitor);

        mHandler = new HandlerEx(this);
        mTrafficUtils = TrafficUtils.getInstance();
        mTrafficDriver = AppMain.GetApplication().getLCC().getTrafficDriver();
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // init() creates the wave-page views and assigns the mWave* fields that onResume and the
        // receiver use, so it must run before either can fire.
        init();

        // Listens for the traffic service's total, per-app and calibration broadcasts; only the
        // total-mobile and calibration actions cause any work in TrafficNotificationReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorsalix.backuphelper.Service.TrafficService.APP_TRAFFIC_RUN_MOBILE_ACTION");
        filter.addAction("com.lorsalix.backuphelper.Service.TrafficService.APP_TRAFFIC_RUN_WIFI_ACTION");
        filter.addAction("com.lorsalix.backuphelper.Service.TrafficService.TOTAL_TRAFFIC_RUN_MOBILE_ACTION");
        filter.addAction("com.lorsalix.backuphelper.Service.TrafficService.TOTAL_TRAFFIC_RUN_WIFI_ACTION");
        filter.addAction("com.lorsalix.backuphelper.Service.TrafficService.CALIBRATION_SUCCESS_ACTION");
        registerReceiver(mNotifyReceiver, filter);

        mUpdateUIThread.start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        long dataPlanSize = TrafficFlowQuery.getDataPlanSize(this);
        String smsCode  = TrafficFlowQuery.getSmsQueryCode(this);
        enableFlowWaveI(dataPlanSize != 0 && !smsCode.isEmpty());

        boolean idlePlaneStatEnabled = TrafficFlowQuery.getIdlePlanStatEnabled(this);
        enableFlowWaveII(idlePlaneStatEnabled);

        // Runs on every resume, so the whole chart style and data are reapplied each time the
        // screen returns to the front.
        initChart(); //绘制每周流量折线图
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the polling loop; any message already posted is still handled, and HandlerEx's
        // weak reference lets the activity be collected meanwhile.
        mStartUpdateUI = false;
        unregisterReceiver(mNotifyReceiver);
    }

    /**
     * Wires the title bar buttons, zeroes the three summary rows, and builds the three wave pages
     * in the ViewPager; the wave fields it assigns are used by every later gauge update.
     */
    public void init()
    {
        setTitle(getResources().getString(R.string.traffic_monitor));
        //按钮定义
        UIWCircleImagePBtn btn;

        btn = (UIWCircleImagePBtn)findViewById(R.id.setting);
        btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_setting), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        btn.setBorderColor(0xFFFFFF);
        btn.setBitmapColor(0x80FFFFFF);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(TrafficMonitorAct.this,TrafficMonitorSettingAct.class));
            }
        });

        btn = (UIWCircleImagePBtn)findViewById(R.id.back);
        btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_back), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
        btn.setBitmapColor(0x80FFFFFF);
        btn.setBorderColor(0xFFFFFF);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // tryToExit comes from ActivityEx; the screen closes only when it returns true.
                if(tryToExit()){
                    finish();
                }
            }
        });

        UIWRRPSemicircleBtn adjustBtn = (UIWRRPSemicircleBtn)findViewById(R.id.adjust);
        adjustBtn.setNormalColor(0x30FFFFFF);

        View    dailyUsageV = findViewById(R.id.daily_usage);
        View    menstrualUsageV = findViewById(R.id.menstrual_usage);
        View    internetAppsV = findViewById(R.id.internet_apps);

        TextView    dailyUsageValue = (TextView)dailyUsageV.findViewById(R.id.value);
        TextView    dailyUsageUnit = (TextView)dailyUsageV.findViewById(R.id.unit);

        TextView    menstrualUsageValue = (TextView)menstrualUsageV.findViewById(R.id.value);
        TextView    menstrualUsageUnit = (TextView)menstrualUsageV.findViewById(R.id.unit);

        TextView    internetAppsValue = (TextView)internetAppsV.findViewById(R.id.value);
        TextView    internetAppsUnit = (TextView)internetAppsV.findViewById(R.id.unit);

        // Rows start at "0" with an empty unit until the first messages from the polling loop
        // arrive.
        dailyUsageValue.setText("0");
        dailyUsageUnit.setText("");

        menstrualUsageValue.setText("0");
        menstrualUsageUnit.setText("");

        internetAppsValue.setText("0");
        internetAppsUnit.setText("");

        ViewPager pager = (ViewPager)findViewById(R.id.viewpager);

        // All three pages inflate the same layout, so each wave view gets its own id below to tell
        // the copies apart once they share the ViewPager.
        View rootI = mInflater.inflate(R.layout.acc_traffic_wave_content, null);
        mWaveViewI = (UIWaveView)rootI.findViewById(R.id.wave);
        mWaveViewI.setId(R.id.wave_i);
        mWaveViewI.setWaveAmplitudeRate(0.03f);
        mWaveTitleI = (TextView)rootI.findViewById(R.id.title);
        mWaveValueI = (TextView)rootI.findViewById(R.id.value);

        View rootII = mInflater.inflate(R.layout.acc_traffic_wave_content, null);
        mWaveViewII = (UIWaveView)rootII.findViewById(R.id.wave);
        mWaveViewII.setId(R.id.wave_ii);
        mWaveViewII.setWaveLevelRate(0.5f);
        mWaveTitleII = (TextView)rootII.findViewById(R.id.title);
        mWaveValueII = (TextView)rootII.findViewById(R.id.value);
        // Gauge II is set up here as well as in onResume, so its enabled or disabled text is
        // already shown before the first resume.
        enableFlowWaveII(TrafficFlowQuery.getIdlePlanStatEnabled(this));

        View rootIII = mInflater.inflate(R.layout.acc_traffic_wave_content, null);
        mWaveViewIII = (UIWaveView)rootIII.findViewById(R.id.wave);
        mWaveViewIII.setId(R.id.wave_iii);
        mWaveViewIII.setWaveLevelRate(0.5f);
        mWaveTitleIII = (TextView)rootIII.findViewById(R.id.title);
        mWaveValueIII = (TextView)rootIII.findViewById(R.id.value);

        View[] waveVs = new View[3];
        waveVs[0] = rootI;
        waveVs[1] = rootII;
        waveVs[2] = rootIII;
        WavePagerAdapter wavePagerAdapter = new WavePagerAdapter();
        wavePagerAdapter.setViewList(waveVs);
        pager.setAdapter(wavePagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position){ }

            @Override
            public void onPageScrollStateChanged(int state){ }
        });

        // A single listener is shared by the adjust button and the three wave views; only the
        // adjust button's id is handled, and it starts calibration.
        View.OnClickListener clickListener = new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                switch (v.getId()){
                    case R.id.adjust:
                        calibrateDataFlowSize();
                        break;
                }
            }
        };
        findViewById(R.id.adjust).setOnClickListener(clickListener);
        mWaveViewI.setOnClickListener(clickListener);
        mWaveViewII.setOnClickListener(clickListener);
        mWaveViewIII.setOnClickListener(clickListener);
    }

    /**
     * Rebuilds the weekly chart: one pass finds the largest daily mobile total to pick a display
     * unit, a second pass scales every day into that unit as a point, then the Y range and labels
     * are derived from the scaled maximum.
     */
    private void initChart()
    {
        mChart = (LineChart)findViewById(R.id.main_chart);

        //绘图参数
        mChart.setAxisMargin(15, 15);
        mChart.setAxisStrokeWidth(1);
        mChart.setAxisStrokeColor(Color.argb(200, 0x70, 0xFF, 0x8F));
        mChart.setAxisTextColor(Color.argb(180, 215, 255, 217));
        mChart.setAxisUnitText("","M");

        mChart.setPointStrokeWidth(1);
        mChart.setPointStrokeColor(Color.argb(120, 0xFF, 0xFF, 0xFF));
        mChart.setPointDotColor(Color.argb(255, 192, 255, 0));
        mChart.setUnitTextColor(Color.argb(255, 192, 255, 0));
        mChart.setDrawUnitTextEnabled(true);
        mChart.setPointDotRadius(3);

        mChart.setDrawHorizontalGridEnabled(true);
        mChart.setGridStrokeWidth(1);
        mChart.setGridStrokeColor(Color.argb(120, 0xFF, 0xFF, 0xFF));

        mChart.setDrawBackgroundEnabled(false);

        mChart.setFillPathEanbled(true);
        mChart.setFillPathColorStart(Color.argb(80, 0xFF, 0xFF, 0xFF));
        mChart.setFillPathColorEnd(Color.argb(80, 0xFF, 0xFF, 0xFF));

        //获取每周流量信息
        Map<String, TrafficUtils.TotalTrafficModel> map = mTrafficUtils.getWeekTrafficFlow();
        List<LineChart.Point>                       points = new ArrayList<>();
        long                                        maxUsage = 0;

        // The first pass only finds the peak; the unit for the whole chart is chosen from it so
        // every point shares one scale.
        Iterator<String> iterator = map.keySet().iterator();
        while(iterator.hasNext()){
            String                              key = iterator.next();
            TrafficUtils.TotalTrafficModel      model = map.get(key);
            if(model != null){
                long usage = model.MOBILE_TX + model.MOBILE_RX;
                if(usage > maxUsage){
                    maxUsage = usage;
                }
            }
        }

        String[] result = TrafficUtils.getBytesDesc(maxUsage);
        double factor = 1;
        // The factor turns bytes into the chosen unit, e.g. "MB" gives 1/1048576, so a day of
        // 5,242,880 bytes plots as 5.0; any other unit string leaves the factor at 1.
        if(result[1].equals("GB")){
            factor = 1.0/1024/1024/1024;
        } else if(result[1].equals("MB")){
            factor = 1.0/1024/1024;
        } else if(result[1].equals("KB")){
            factor = 1.0/1024;
        }

        // The unit string is passed to both the axis label and the per-point unit text so they
        // agree with the chosen factor.
        mChart.setAxisUnitText("", result[1]);
        mChart.setUnitString(result[1]);

        //绘制折线图
        iterator = map.keySet().iterator();
        while(iterator.hasNext()){
            String key = iterator.next();
            TrafficUtils.TotalTrafficModel model = map.get(key);
            if(model != null){
                long usage = model.MOBILE_TX + model.MOBILE_RX;
                float formatUsage = (float)(usage * factor);
                // The X position comes from the map key through getIndexOfWeek; points are added
                // in the map's key order.
                LineChart.Point p = new LineChart.Point(TrafficUtils.getIndexOfWeek(key), formatUsage);
                points.add(p);
            }
        }

        //绘制Y轴
        double  max = Math.ceil(maxUsage * factor) / 0.9;
        String[] yAxisUnits = new String[5];
        // Five evenly spaced labels from max/5 up to max; with max ≈ 5.56 they read 1.1, 2.2, 3.3,
        // 4.4 and 5.6.
        for(int i = 0; i < yAxisUnits.length; i++) {
            yAxisUnits[i] = String.format("%.1f",(i+1) * max / (float)yAxisUnits.length);
        }

        //绘制X轴
        String[] xAxisUnits = new String[7];
        xAxisUnits[0] = getResources().getString(R.string.traffic_week_monday);
        xAxisUnits[1] = getResources().getString(R.string.traffic_week_tuesday);
        xAxisUnits[2] = getResources().getString(R.string.traffic_week_wednesday);
        xAxisUnits[3] = getResources().getString(R.string.traffic_week_thursday);
        xAxisUnits[4] = getResources().getString(R.string.traffic_week_friday);
        xAxisUnits[5] = getResources().getString(R.string.traffic_week_saturday);
        xAxisUnits[6] = getResources().getString(R.string.traffic_week_sunday);

        // The left margin is the measured width of the top Y label, the largest value, plus 5
        // pixels, so the labels fit left of the axis.
        Rect rect = new Rect();
        Paint p = new Paint();
        String maxYUnit = yAxisUnits[yAxisUnits.length - 1];
        p.getTextBounds(maxYUnit,0,maxYUnit.length(),rect);
        int left = rect.width() + 5;
        mChart.setAxisMargin(left, 18);
        mChart.setAxisText(xAxisUnits, yAxisUnits);
        // The X range of 7 matches the seven weekday labels; the Y range is the same max the
        // labels were derived from.
        mChart.setRange(7.0f, (float)max);
        mChart.setData(points);
    }

    /**
     * Callers pass true only after checking the plan size is non-zero, which keeps the fill ratio
     * finite; when false the title is hidden, a not-ready text shown and the wave disabled.
     */
    private void enableFlowWaveI(boolean enabled)
    {
        mWaveTitleI.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if(!enabled){
            mWaveValueI.setText(getResources().getString(R.string.traffic_not_ready));
            mWaveViewI.setBIsAble(false);
        } else {
            long curDataFlowSize = TrafficFlowQuery.getCurrentFlowSize(this);
            long dataPlanSize = TrafficFlowQuery.getDataPlanSize(this);
            // The stored flow size is multiplied by 1024 before formatting, e.g. 2048 is passed on
            // as 2,097,152.
            mWaveValueI.setText(TrafficUtils.getBytesDescString(curDataFlowSize * 1024));
            // Fill level is used over plan, e.g. 300 of 1000 gives 0.3.
            mWaveViewI.setWaveLevelRate((float)curDataFlowSize / (float)dataPlanSize);
            Lg.e("setWaveLevelRate()---> " + ((float)curDataFlowSize / (float)dataPlanSize));
            mWaveTitleI.setText(getResources().getString(R.string.traffic_current_flowsize));
            mWaveViewI.setBIsAble(true);
        }
    }

    private void setWaveViewIText(String title, String value)
    {
        mWaveTitleI.setText(title);
        mWaveValueI.setText(value);
    }

    /**
     * Shows the idle plan's remaining balance rather than the used amount, both as text and as the
     * wave level.
     */
    private void enableFlowWaveII(boolean enabled)
    {
        mWaveTitleII.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if(!enabled){
            mWaveValueII.setText(getResources().getString(R.string.traffic_not_ready));
            mWaveViewII.setBIsAble(false);
        } else {
            long usedIdleSize = TrafficFlowQuery.getUsedIdleFlowSize(this);
            long idlePlanSize = TrafficFlowQuery.getIdleDataPlanSize(this);
            // Remaining is plan minus used, scaled by 1024 like gauge I, e.g. plan 1000 and used
            // 250 leave 750, formatted from 768,000.
            mWaveValueII.setText(TrafficUtils.getBytesDescString((idlePlanSize-usedIdleSize) * 1024L));
            // The level is the remaining share, so with 750 of 1000 left the wave sits at 0.75 and
            // falls as the idle plan is used.
            mWaveViewII.setWaveLevelRate((float)(idlePlanSize-usedIdleSize) / (float)idlePlanSize);
            mWaveTitleII.setText(getResources().getString(R.string.traffic_current_idle_flowsize));
            mWaveViewII.setBIsAble(true);
        }
    }

    private void setWaveViewIIText(String title, String value)
    {
        mWaveTitleII.setText(title);
        mWaveValueII.setText(value);
    }

    private void enableFlowWaveIII(boolean enabled)
    {
        mWaveViewIII.setBIsAble(enabled);
        int visibility = enabled ? View.VISIBLE : View.GONE;
        mWaveTitleIII.setVisibility(visibility);
        mWaveValueIII.setVisibility(visibility);
    }

    private void setWaveViewIIIText(String title, String value)
    {
        mWaveTitleIII.setText(title);
        mWaveValueIII.setText(value);
    }

    /**
     * Checks settings in a fixed order: without a plan size it opens TrafficSetAct, without an SMS
     * query code it opens TrafficCarriersAct, and only with both does it send the query SMS. The
     * result arrives later as the calibration broadcast handled in TrafficNotificationReceiver.
     */
    private void calibrateDataFlowSize()
    {
        if(TrafficFlowQuery.getDataPlanSize(this) == 0) {
            Toast.makeText(this, getString(R.string.traffic_set_plansize_first), Toast.LENGTH_SHORT).show();
            Intent it = new Intent(this, TrafficSetAct.class);
            startActivity(it);
        } else if (TrafficFlowQuery.getSmsQueryCode(this).isEmpty()) {
            Toast.makeText(this, getString(R.string.traffic_set_vender_first), Toast.LENGTH_SHORT).show();
            Intent it = new Intent(this, TrafficCarriersAct.class);
            startActivity(it);
        } else {
            TrafficFlowQuery.sendQueryMessage(this); //发送流量校准指令,等返回自动调用发送流量校准成功Toast
            TrafficFlowQuery.showSendingMsgToast(this);
        }
    }

    /**
     * Pager over a fixed set of pre-built page views; each page object is the view itself, so the
     * same instances are removed and added again as the user swipes.
     */
    class WavePagerAdapter extends PagerAdapter
    {
        private View[] viewList = new View[3];

        /**
         * Replaces the whole array and tells the ViewPager to re-read the count.
         */
        public void setViewList(View[] viewList)
        {
            this.viewList = viewList;
            notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Identity check works because instantiateItem returns the page view itself as the key
            // object.
            return view == object;
        }

        @Override
        public int getCount()
        {
            return viewList.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Only detaches the view from the pager; the array keeps it so instantiateItem can add
            // the same instance again later.
            container.removeView(viewList[position]);
        }

        @Override
        public int getItemPosition(Object object)
        {
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // A null slot is not added to the container but is still returned as the page object.
            if(viewList[position] != null){
                container.addView(viewList[position]);
            }
            return viewList[position];
        }
    }

    /**
     * Static so it holds no hidden reference to the activity; the weak reference lets a closed
     * activity be collected while messages from the polling thread are still queued.
     */
    private static class HandlerEx extends Handler
    {
        private WeakReference<TrafficMonitorAct> m_ActReference;

        public HandlerEx(TrafficMonitorAct activity)
        {
            m_ActReference = new WeakReference<TrafficMonitorAct>(activity);
        }

        @Override
        public void dispatchMessage(Message msg)
        {
            // Runs the normal Handler dispatch first, then applies the update; messages arriving
            // after the activity is collected are ignored.
            super.dispatchMessage(msg);

            TrafficMonitorAct trafficMonitorAct = m_ActReference.get();
            if (trafficMonitorAct != null) {

                Bundle  b = msg.getData();

                switch (msg.what) {

                case UPDATE_UI_TRAFFIC_DAY:
                    // Bundle keys here mirror the ones written in mUpdateUIThread for each what
                    // code.
                    trafficMonitorAct.setUITrafficUsageDay(b.getString("traffic_day_value"), b.getString("traffic_day_unit"));
                    break;

                case UPDATE_UI_TRAFFIC_MONTH:
                    trafficMonitorAct.setUITrafficUsageMonth(b.getString("traffic_month_value"), b.getString("traffic_month_unit"));
                    break;

                case UPDATE_UI_TRAFFIC_APPS:
                    trafficMonitorAct.setUITrafficAppsCount(b.getString("traffic_app_count"), b.getString("traffic_app_unit"));
                    break;
                }
            }
        }
    }

    private class TrafficNotificationReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action.equals("com.lorsalix.backuphelper.Service.TrafficService.CALIBRATION_SUCCESS_ACTION")) {
                TrafficFlowQuery.showCalibrationSuccessToast(TrafficMonitorAct.this);
            }
            if(action.equals("com.lorsalix.backuphelper.Service.TrafficService.TOTAL_TRAFFIC_RUN_MOBILE_ACTION") ||
                    action.equals("com.lorsalix.backuphelper.Service.TrafficService.CALIBRATION_SUCCESS_ACTION")) {
                if(TrafficFlowQuery.getDataPlanSize(TrafficMonitorAct.this) != 0 &&
                        !TrafficFlowQuery.getSmsQueryCode(TrafficMonitorAct.this).isEmpty()) {
                    enableFlowWaveI(true);
                }
            } else if(action.equals("com.lorsalix.backuphelper.Service.TrafficService.IDLE_TRAFFIC_RUN_MOBILE_ACTION")) {
                if(TrafficFlowQuery.getIdlePlanStatEnabled(TrafficMonitorAct.this)) {
                    enableFlowWaveII(true);
                }
            }
        }
    }
}
