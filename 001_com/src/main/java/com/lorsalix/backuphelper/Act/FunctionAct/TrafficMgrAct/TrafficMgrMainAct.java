/*
 * Lists each app's traffic for the current month, with Wi-Fi and mobile upload and download on
 * every row. A background thread polls TrafficUtils every five seconds and posts each non-null
 * result as a message. HandlerEx receives it on the main thread, replaces the contents of
 * mTrafficData and tells TrafficAdapter, which reads that same list, to redraw. mRun links the
 * activity lifecycle to the polling loop: onDestroy clears it and the thread stops at its next
 * check. onCreate also parses a fixed sample text and logs the remaining amount.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.TrafficMgrAct;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AppUtils.PackageManagerEx;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficDriver;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficFlowQuery;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficUtils;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficUtils.AppTrafficModel;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 显示各应用流量详情
 */
public class TrafficMgrMainAct extends Activity {

    /**
     * Created with a weak reference to this activity, so queued messages do not hold the activity
     * in memory by themselves.
     */
    private Handler             mHandler;
    private List<AppTrafficModel>   mTrafficData        = null;
    private TrafficUtils            mTrafficUtils       = null;
    private TrafficDriver           mTrafficDriver      = null;
    private TrafficAdapter          mTrafficAdapter     = null;
    private ListView                mListView           = null;
    /**
     * Volatile so the polling thread sees the value that onDestroy writes on the main thread.
     */
    private volatile boolean        mRun                = true;     //当前Activity是否启动
    private LayoutInflater          mInflater           = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_main);

        mHandler = new HandlerEx(this);

        // Parses a fixed text written into the code, not one that was received; the result is only
        // logged below.
        final TrafficFlowQuery.AvailDataFlowModel   model  = TrafficFlowQuery.parseFlowMessage(this, 0,
                "截止今日17时11分43秒，个人流量剩余：【国内通用】0KB。您的流量套餐具体如下：\n\n" +
                        "1、国内通用：\n\n" +
                        "【4G商旅套餐58元档（畅聊系列）】合计150.00M，剩余0KB；\n\n" +
                        "★如有订购安心服务或省心包，可回复TWCX查询具体使用情况。");

        Lg.e("本月流量剩余: " + model.mDataFlowLeft + "KB");

        mTrafficData    = new ArrayList<>();
        mTrafficUtils   = TrafficUtils.getInstance();
        mListView       = (ListView)findViewById(R.id.traffic_list);
        mTrafficDriver  = AppMain.GetApplication().getLCC().getTrafficDriver();
        mInflater       = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The adapter holds this same list instance, so the handler's in-place updates are what it
        // shows; assigning a new list to the field would leave the adapter on the old one.
        mTrafficAdapter = new TrafficAdapter(mTrafficData);

        mListView.setAdapter(mTrafficAdapter);

        ThreadEx t = new ThreadEx("Fetching") {
            @Override
            public void run() {
                super.run();
                // Loops until onDestroy clears mRun. Because the check comes before the 5000 ms
                // sleep, the thread can outlive the activity by up to about five seconds, and a
                // null map just skips that round.
                while (mRun) {
                    Map<String, AppTrafficModel> map = mTrafficUtils.getAppMonthTrafficFlow(mTrafficUtils.getMonth());
                    if (map != null) {
                        Message msg = new Message();
                        msg.what    = 1;
                        // Only the map's values are sent; the handler copies them into the
                        // adapter's list on the main thread, so this thread never touches that
                        // list.
                        msg.obj     = map.values();
                        mHandler.sendMessage(msg);
                    }

                    Sleep(5000);
                }
            }
        };

        t.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only stops the polling loop; messages already queued are still delivered to HandlerEx.
        mRun = false;
    }


    //TrafficAdapter用来显示所有应用流量的适配器
    public class TrafficAdapter extends BaseAdapter {
        List<AppTrafficModel> mData = null;

        public TrafficAdapter(List<AppTrafficModel> data) {
            mData = data;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions double as ids, since rows carry no other key here.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewSet vs = null;
            // A new row is inflated and its child views are cached in a ViewSet tag; a recycled
            // row reuses that tag instead of searching its views again.
            if(view == null) {
                vs = new ViewSet();
                view = mInflater.inflate(R.layout.adpter_test_traffic, viewGroup, false);
                vs.icon = (ImageView)view.findViewById(R.id.icon);
                vs.name = (TextView)view.findViewById(R.id.name);
                vs.wifi_tx = (TextView)view.findViewById(R.id.wifi_tx);
                vs.wifi_rx = (TextView)view.findViewById(R.id.wifi_rx);
                vs.mobile_tx = (TextView)view.findViewById(R.id.mobile_tx);
                vs.mobile_rx = (TextView)view.findViewById(R.id.mobile_rx);
                view.setTag(vs);
            }
            else {
                vs = (ViewSet)view.getTag();
            }

            AppTrafficModel traffic = mData.get(i);

            PackageManagerEx.AppInfo info = PackageManagerEx.getInstance().getAppInfo(traffic.PACKAGE);
            // When the package has no AppInfo the row shows no icon and the package name instead.
            if (info != null) {
                vs.icon.setImageDrawable(info.mIcon);
                vs.name.setText(info.mLabel);
            } else {
                vs.icon.setImageDrawable(null);
                vs.name.setText(String.valueOf(traffic.PACKAGE));
            }
            // Byte counts are formatted by getBytesDescString; ↑ marks sent (TX) and ↓ marks
            // received (RX).
            vs.wifi_tx.setText("↑" + mTrafficUtils.getBytesDescString(traffic.WIFI_TX));
            vs.wifi_rx.setText("↓" + mTrafficUtils.getBytesDescString(traffic.WIFI_RX));
            vs.mobile_tx.setText("↑" + mTrafficUtils.getBytesDescString(traffic.MOBILE_TX));
            vs.mobile_rx.setText("↓" + mTrafficUtils.getBytesDescString(traffic.MOBILE_RX));

            return view;
        }
    }

    private class ViewSet {
        public ImageView    icon;
        public TextView     name;
        public TextView     wifi_tx;
        public TextView     wifi_rx;
        public TextView     mobile_tx;
        public TextView     mobile_rx;
    }


    private static class HandlerEx extends Handler {
        private WeakReference<TrafficMgrMainAct> m_ActReference;
        public HandlerEx(TrafficMgrMainAct act) {
            m_ActReference = new WeakReference<TrafficMgrMainAct>(act);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A cleared reference means the activity has been collected, so the message is
            // dropped.
            TrafficMgrMainAct act = m_ActReference.get();
            if (act == null)
                return;

            if (msg.what == 1) {
                Collection<AppTrafficModel> trafficModels = (Collection<AppTrafficModel>)msg.obj;
                // Clearing and refilling in place keeps the adapter's list reference valid, and
                // the list then holds exactly the entries of the latest poll.
                act.mTrafficData.clear();
                for (AppTrafficModel traffic : trafficModels) {
                    act.mTrafficData.add(traffic);
                }
                act.mTrafficAdapter.notifyDataSetChanged();
            }
        }
    }

}
