/*
 * Runs a started background service that repeatedly samples per-app and device-wide traffic
 * counters from a TrafficDriver and turns them into running totals. A refresh thread, built in the
 * constructor and started in onCreate, subtracts stored baseline snapshots from each new reading.
 * It adds the differences to a monthly per-app map and a daily total model, persists both through
 * TrafficUtils, and announces activity with broadcasts. A connectivity receiver sets the
 * network-type string that decides whether a pass is counted as Wi-Fi, mobile or skipped. An SMS
 * receiver calibrates the remaining data balance from replies sent by three fixed sender
 * addresses. Day, month and year rollovers, removal of uninstalled apps and a static reset flag
 * are all handled inside the same loop.
 */
package com.lorsalix.backuphelper.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsMessage;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AppUtils.PackageManagerEx;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficDriver;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficFlowQuery;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficUtils;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TrafficService extends Service
{
    public static final String APP_TRAFFIC_RUN_WIFI_ACTION          = "com.lorsalix.backuphelper.Service.TrafficService.APP_TRAFFIC_RUN_WIFI_ACTION";
    public static final String APP_TRAFFIC_RUN_MOBILE_ACTION        = "com.lorsalix.backuphelper.Service.TrafficService.APP_TRAFFIC_RUN_MOBILE_ACTION";
    public static final String TOTAL_TRAFFIC_RUN_WIFI_ACTION        = "com.lorsalix.backuphelper.Service.TrafficService.TOTAL_TRAFFIC_RUN_WIFI_ACTION";
    public static final String TOTAL_TRAFFIC_RUN_MOBILE_ACTION      = "com.lorsalix.backuphelper.Service.TrafficService.TOTAL_TRAFFIC_RUN_MOBILE_ACTION";
    public static final String IDLE_TRAFFIC_RUN_MOBILE_ACTION       = "com.lorsalix.backuphelper.Service.TrafficService.IDLE_TRAFFIC_RUN_MOBILE_ACTION";

    public static final String CALIBRATION_SUCCESS_ACTION           = "com.lorsalix.backuphelper.Service.TrafficService.CALIBRATION_SUCCESS_ACTION";

    /**
     * Per-package counters for the current month, keyed by package name; loaded lazily on the
     * refresh thread's first pass, then written back after every pass.
     */
    private Map<String, TrafficUtils.AppTrafficModel>               mAppTrafficModel;
    /**
     * Counters for the current day only; checkDate zeroes it when the day or month no longer
     * matches.
     */
    private TrafficUtils.TotalTrafficModel                          mTotalTrafficModel;

    /**
     * Keeps the refresh loop running; onDestroy sets it to false so the loop ends after its
     * current pass.
     */
    private boolean                                                 mRefresh;

    private TrafficDriver                                           mTrafficDriver;
    private TrafficUtils                                            mTrafficUtils;

    /**
     * Last raw per-package readings from the driver; each pass subtracts these to get the bytes
     * moved since the previous pass, then overwrites them.
     */
    private Map<String, TrafficDriver.AppTrafficFlow>               mInitTrafficInfo;
    /**
     * Last raw device-wide reading, replaced by the new reading on every mobile or Wi-Fi pass so
     * the next difference starts from it.
     */
    private TrafficDriver.TotalTrafficFlow                          mInitTotalInfo;

    /**
     * Static so resetFlowStat can request a reset without a service instance; the refresh loop
     * consumes and clears it.
     */
    private static boolean                                          mResetFlowStat = false;
    private int                                                     mLastStatYear;

    /**
     * One of "wifi", "mobile", "known" (set for ethernet) or "disconnected"; only "wifi" and
     * "mobile" lead to counting.
     */
    private String                                                  mNetworkType;
    private NetworkBroadcastReceiver                                mNetworkStatusReceiver;
    private MessageBroadcastReceiver                                mMsgReceiver;

    private ThreadEx                                                mRefreshThread;

    private class NetworkBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                // Network types other than Wi-Fi, ethernet and mobile match no branch and leave
                // mNetworkType unchanged.
                ConnectivityManager _cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo _info = _cm.getActiveNetworkInfo();
                if (_info != null && _info.isAvailable())
                {
                    int _type = _info.getType();
                    if (_type == ConnectivityManager.TYPE_WIFI)
                    {
                        Lg.e("------------->Switch to wifi network.");
                        mNetworkType = "wifi";

                    }
                    else if (_type == ConnectivityManager.TYPE_ETHERNET)
                    {
                        Lg.e("------------->Switch to ethernet network.");
                        mNetworkType = "known";
                    }
                    else if (_type == ConnectivityManager.TYPE_MOBILE)
                    {
                        Lg.e("------------->Switch to mobile network.");
                        mNetworkType = "mobile";
                    }
                }
                else
                {
                    Lg.e("------------->Disconnect network.");
                    mNetworkType = "disconnected";
                }
            }
        }
    }

    private class MessageBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Without extras nothing is parsed, so no calibration happens for that broadcast.
            Bundle _bundle = intent.getExtras();
            Object _myPdu;
            StringBuffer _sb = new StringBuffer();
            String _address = "";
            if(_bundle!=null)
            {
                _myPdu=_bundle.get("pdus");
                // A long reply can arrive as several PDUs; the bodies from matching senders are
                // concatenated so the parser sees one full text.
                for(Object _object:(Object[])_myPdu)
                {
                    SmsMessage _sms = SmsMessage.createFromPdu((byte[])_object);
                    _address = _sms.getOriginatingAddress();
                    if (_address.equals("10086") || _address.equals("10010") || _address.equals("10001"))
                    {
                        String _content = _sms.getDisplayMessageBody();
                        _sb.append(_content);
                    }
                }

                // Only when at least one matching sender contributed text is the balance parsed,
                // stored and the calibration broadcast sent.
                if (_sb.length() > 0)
                {
                    TrafficFlowQuery.AvailDataFlowModel _AvailFlowModel = TrafficFlowQuery.parseFlowMessage(TrafficService.this, 0, _sb.toString());
                    // The parsed remaining amount is cast to int before being stored as the
                    // current flow size.
                    TrafficFlowQuery.setCurrentFlowSize(TrafficService.this, (int)_AvailFlowModel.mDataFlowLeft);
                    sendBroadcast(new Intent(CALIBRATION_SUCCESS_ACTION));
                    // _address holds the sender of the last PDU in the loop, so that sender's
                    // messages are the ones deleted.
                    if (TrafficFlowQuery.getAutoDeleteMessageEnabled(TrafficService.this))
                        TrafficFlowQuery.deleteSMS(TrafficService.this, _address);
                }
            }
        }
    }

    /**
     * Runs before onCreate; the thread is only constructed here, because its loop needs
     * mTrafficUtils, mTrafficDriver and the baselines, which are set in onCreate.
     */
    public TrafficService()
    {
        mAppTrafficModel = null;
        mTotalTrafficModel = null;

        mRefresh = true;
        mTrafficDriver = null;
        mTrafficUtils = null;

        mInitTrafficInfo = null;
        mInitTotalInfo = null;

        mLastStatYear = 0;

        mNetworkType = "disconnected";
        mNetworkStatusReceiver = new NetworkBroadcastReceiver();
        mMsgReceiver = new MessageBroadcastReceiver();
        mRefreshThread = new ThreadEx("TrafficService:RefreshThread")
        {
            @Override
            public void run()
            {
                super.run();

                // One pass: load models if needed, honour a reset request, drop uninstalled apps,
                // skip if offline, then add per-app deltas, add total deltas, adjust plan counters
                // and persist.
                while (mRefresh)
                {
                    // First pass only: fall back to an empty map when storage has nothing for this
                    // month.
                    if (mAppTrafficModel == null)
                    {
                        mAppTrafficModel = mTrafficUtils.getAppMonthTrafficFlow(TrafficUtils.getMonth());
                        if (mAppTrafficModel == null)
                            mAppTrafficModel = new HashMap<String, TrafficUtils.AppTrafficModel>();
                    }
                    if (mTotalTrafficModel == null)
                    {
                        mTotalTrafficModel = mTrafficUtils.getDayTrafficFlow(TrafficUtils.getMonth(), TrafficUtils.getDay());
                        if (mTotalTrafficModel == null)
                        {
                            mTotalTrafficModel = new TrafficUtils.TotalTrafficModel();
                            mTotalTrafficModel.MONTH = TrafficUtils.getMonth();
                            mTotalTrafficModel.DAY = TrafficUtils.getDay();
                        }
                    }
                    // The reset request skips the rest of the pass and the sleep; the next pass
                    // starts at once with cleared models.
                    if (mResetFlowStat == true)
                    {
                        reset();
                        mResetFlowStat = false;
                        continue;
                    }
                    checkApp();
                    // With no counted network there are no deltas to attribute, so the pass pauses
                    // for 1000 instead of 5000 and retries; the per-app and total baselines are
                    // not refreshed here.
                    if (mNetworkType.equals("disconnected") || mNetworkType.equals("known"))
                    {
                        ThreadEx.Sleep(1000);
                        continue;
                    }
                    Map<String, TrafficDriver.AppTrafficFlow> _infoMap = mTrafficDriver.getAppTrafficFlow();
                    Iterator _it = _infoMap.entrySet().iterator();
                    while (_it.hasNext())
                    {
                        Map.Entry<String, TrafficDriver.AppTrafficFlow> _entry = (Map.Entry) _it.next();
                        String _packageName = _entry.getKey();
                        TrafficDriver.AppTrafficFlow _currinfo = _entry.getValue();
                        // A package not seen at startup gets a zero baseline, so its whole current
                        // counter counts as this pass's delta.
                        TrafficDriver.AppTrafficFlow _initInfo = mInitTrafficInfo.get(_packageName);
                        if (_initInfo == null)
                        {
                            _initInfo = new TrafficDriver.AppTrafficFlow();
                            _initInfo.PACKAGE = _packageName;
                            mInitTrafficInfo.put(_packageName, _initInfo);
                        }
                        // Example: baseline TX 3000, current TX 5000 gives _tx 2000, and the
                        // baseline becomes 5000 so the next pass counts only new traffic.
                        long _tx = _currinfo.TX - _initInfo.TX;
                        long _rx = _currinfo.RX - _initInfo.RX;
                        _initInfo.TX = _currinfo.TX;
                        _initInfo.RX = _currinfo.RX;

                        // Called before the lookup so that a month change clears the map first and
                        // the model created below carries the new month.
                        checkDate();
                        TrafficUtils.AppTrafficModel _model = mAppTrafficModel.get(_packageName);
                        if (_model == null)
                        {
                            _model = new TrafficUtils.AppTrafficModel();
                            _model.PACKAGE = _packageName;
                            _model.MONTH = mTrafficUtils.getMonth();
                            mAppTrafficModel.put(_packageName, _model);
                        }
                        // The same delta is assigned to Wi-Fi or mobile purely by the current
                        // mNetworkType, not by the interface that carried it.
                        if (mNetworkType.equals("wifi"))
                        {
                            _model.WIFI_TX += _tx;
                            _model.WIFI_RX += _rx;
                            // Zero deltas are still added (no effect), but the broadcast is only
                            // sent when something moved; its extras carry the app's monthly
                            // running totals, not this pass's delta.
                            if (_tx <= 0 && _rx <= 0)
                                continue;

                            Intent _intent = new Intent(APP_TRAFFIC_RUN_WIFI_ACTION);
                            _intent.putExtra("packageName", _model.PACKAGE);
                            _intent.putExtra("wifi_tx", _model.WIFI_TX);
                            _intent.putExtra("wifi_rx", _model.WIFI_RX);
                            sendBroadcast(_intent);
                        }
                        else if (mNetworkType.equals("mobile"))
                        {
                            _model.MOBILE_TX += _tx;
                            _model.MOBILE_RX += _rx;
                            if (_tx <= 0 && _rx <= 0)
                                continue;

                            Intent _intent = new Intent(APP_TRAFFIC_RUN_MOBILE_ACTION);
                            _intent.putExtra("packageName", _model.PACKAGE);
                            _intent.putExtra("mobile_tx", _model.MOBILE_TX);
                            _intent.putExtra("mobile_rx", _model.MOBILE_RX);
                            sendBroadcast(_intent);
                        }
                    }

                    // Unlike the per-app broadcasts, the total broadcasts below carry only this
                    // pass's differences.
                    TrafficDriver.TotalTrafficFlow _currinfo = mTrafficDriver.getTotalTrafficFlow();
                    long _wifi_tx = _currinfo.WIFI_TX - mInitTotalInfo.WIFI_TX;
                    long _wifi_rx = _currinfo.WIFI_RX - mInitTotalInfo.WIFI_RX;
                    long _mobile_tx = _currinfo.MOBILE_TX - mInitTotalInfo.MOBILE_TX;
                    long _mobile_rx = _currinfo.MOBILE_RX - mInitTotalInfo.MOBILE_RX;

                    mTotalTrafficModel.WIFI_TX += _wifi_tx;
                    mTotalTrafficModel.WIFI_RX += _wifi_rx;
                    mTotalTrafficModel.MOBILE_TX += _mobile_tx;
                    mTotalTrafficModel.MOBILE_RX += _mobile_rx;
                    mInitTotalInfo = _currinfo;
                    // The branches are exclusive: if any Wi-Fi delta appears, mobile deltas from
                    // the same pass are still added to the model but neither broadcast nor charged
                    // against plan counters.
                    if (_wifi_tx > 0 || _wifi_rx > 0)
                    {
                        Intent _intent = new Intent(TOTAL_TRAFFIC_RUN_WIFI_ACTION);
                        _intent.putExtra("wifi_tx", _wifi_tx);
                        _intent.putExtra("wifi_rx", _wifi_rx);
                        sendBroadcast(_intent);
                    }
                    else if (_mobile_tx > 0 || _mobile_rx > 0)
                    {
                        // Idle mode adds usage to the idle counter; normal mode subtracts it from
                        // the remaining balance.
                        if (TrafficFlowQuery.isCurrentIdleFlowMode(TrafficService.this))    //闲时流量模块
                        {
                            Lg.e(">>>>>>>>>>>>>>>>>>>>>>>>Currently idle mode.");
                            Intent _intent = new Intent(IDLE_TRAFFIC_RUN_MOBILE_ACTION);
                            _intent.putExtra("mobile_tx", _mobile_tx);
                            _intent.putExtra("mobile_rx", _mobile_rx);

                            long _IdleFlowPlanSize = TrafficFlowQuery.getIdleDataPlanSize(TrafficService.this);
                            long _UsedIdleFlowPlanSize = TrafficFlowQuery.getUsedIdleFlowSize(TrafficService.this);
                            // Bytes are divided by 1024 and rounded: 1000 + 536 = 1536 gives 1.5,
                            // which rounds to 2.
                            _UsedIdleFlowPlanSize += Math.round((_mobile_tx + _mobile_rx) / 1024d);
                            // Capped at the idle plan size: plan 100, used 99 plus 3 gives 102,
                            // stored as 100.
                            _UsedIdleFlowPlanSize = _UsedIdleFlowPlanSize > _IdleFlowPlanSize ? _IdleFlowPlanSize : _UsedIdleFlowPlanSize;
                            TrafficFlowQuery.setUsedIdleFlowSize(TrafficService.this, _UsedIdleFlowPlanSize);
                            sendBroadcast(_intent);
                        }
                        else
                        {
                            Lg.e(">>>>>>>>>>>>>>>>>>>>>>>>Currently normal mode.");
                            Intent _intent = new Intent(TOTAL_TRAFFIC_RUN_MOBILE_ACTION);
                            _intent.putExtra("mobile_tx", _mobile_tx);
                            _intent.putExtra("mobile_rx", _mobile_rx);

                            long _currentFlowSize = TrafficFlowQuery.getCurrentFlowSize(TrafficService.this);
                            // Example: balance 10, usage 2048 + 2048 gives 4, leaving 6; a larger
                            // deduction is clamped to 0 below.
                            _currentFlowSize -= Math.round((_mobile_tx + _mobile_rx) / 1024d);
                            _currentFlowSize = _currentFlowSize < 0 ? 0 : _currentFlowSize;
                            TrafficFlowQuery.setCurrentFlowSize(TrafficService.this, _currentFlowSize);
                            sendBroadcast(_intent);
                        }
                    }

                    Iterator _itModel = mAppTrafficModel.entrySet().iterator();
                    while (_itModel.hasNext())
                    {
                        Map.Entry<String, TrafficUtils.AppTrafficModel> _entry = (Map.Entry) _itModel.next();
                        TrafficUtils.AppTrafficModel _model = _entry.getValue();
                        // Apps with all four counters at zero are not written to storage.
                        if (_model.WIFI_TX == 0 && _model.WIFI_RX == 0 && _model.MOBILE_TX == 0 && _model.MOBILE_RX == 0)
                            continue;
                        mTrafficUtils.writeAppTraffic(_model);
                    }
                    mTrafficUtils.writeTotalTraffic(mTotalTrafficModel);
                    ThreadEx.Sleep(5000);
                }
            }
        };
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The driver comes from the application object, so the application must be initialised
        // before this service is created.
        mTrafficDriver = AppMain.GetApplication().getLCC().getTrafficDriver();
        mTrafficUtils = TrafficUtils.getInstance();
        // A stored year of 0 means none was saved yet, so the current year is stored to avoid a
        // false year rollover on the first pass.
        mLastStatYear = TrafficUtils.getLastStatYear(this);
        if (mLastStatYear == 0)
        {
            mLastStatYear = TrafficUtils.getYear();
            TrafficUtils.setLastStatYear(this, mLastStatYear);
        }
        // Baselines are taken before the thread starts, so traffic from before the service started
        // is never counted.
        mInitTrafficInfo = mTrafficDriver.getAppTrafficFlow();
        mInitTotalInfo = mTrafficDriver.getTotalTrafficFlow();
        mNetworkType = mTrafficDriver.getNetworkType();

        mRefreshThread.start();
        IntentFilter _ntf = new IntentFilter();
        _ntf.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStatusReceiver, _ntf);

        IntentFilter _smsFilter = new IntentFilter();
        _smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // A high priority lets this receiver see incoming SMS early among ordered-broadcast
        // receivers.
        _smsFilter.setPriority(1000);
        registerReceiver(mMsgReceiver, _smsFilter);
        Lg.e(">>>>>>>>>>>>>>>>>>>>TrafficService is started.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Lg.e(">>>>>>>>>>>>>>>>>>>>TrafficService is stopped.");
        // Both receivers were registered in onCreate, so they are unregistered here to match; the
        // loop stops only after its current pass.
        unregisterReceiver(mNetworkStatusReceiver);
        unregisterReceiver(mMsgReceiver);
        mRefresh = false;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding always throws, so the service is only usable through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Runs only on the refresh thread, once per package per pass, so it must stay cheap and must
     * not touch the UI directly.
     */
    private void checkDate()
    {
        // Only the first entry's month is checked; every model is created with the current month,
        // so one stale entry stands for all of them.
        if (mAppTrafficModel.size() > 0)
        {
            Iterator _it = mAppTrafficModel.entrySet().iterator();
            if (_it.hasNext())
            {
                Map.Entry<String, TrafficUtils.AppTrafficModel> _entry = (Map.Entry) _it.next();
                if (mTrafficUtils.getMonth() != _entry.getValue().MONTH)
                {
                    Lg.e("-------------------------APP MODEL TRIGGER ON MONTH CHANGED------------------------------------");
                    mAppTrafficModel.clear();
                }
            }
        }
        // Any day change, including one that crosses a month, zeroes the daily totals and starts a
        // new day record.
        if (mTotalTrafficModel.DAY != mTrafficUtils.getDay() || mTotalTrafficModel.MONTH != mTrafficUtils.getMonth())
        {
            Lg.e("-------------------------TOTAL MODEL TRIGGER ON DAY CHANGED------------------------------------");
            mTotalTrafficModel.WIFI_TX =  0;
            mTotalTrafficModel.WIFI_RX =  0;
            mTotalTrafficModel.MOBILE_TX =  0;
            mTotalTrafficModel.MOBILE_RX =  0;
            mTotalTrafficModel.MONTH =  mTrafficUtils.getMonth();
            mTotalTrafficModel.DAY =  mTrafficUtils.getDay();
            // Auto-query needs the feature on, a non-zero plan size and a non-empty query code;
            // otherwise the billing-day reset below is tried instead.
            if (TrafficFlowQuery.getAutoSendMessageEnabled(this) && TrafficFlowQuery.getDataPlanSize(this) != 0 && !TrafficFlowQuery.getSmsQueryCode(this).isEmpty())
            {
                TrafficFlowQuery.sendQueryMessage(this);
                // The notice is posted to the main looper because this code runs on the refresh
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TrafficFlowQuery.showSendingMsgToast(TrafficService.this);
                    }
                });
            }
            else
            {
                long _planSize = TrafficFlowQuery.getDataPlanSize(this);        // Get the data plan size.
                int _accountDay = TrafficFlowQuery.getAccountDay(this);       // Get the billing day.
                // Example: billing day 5 and today 5 with a plan of 1024 sets the current flow
                // back to 1024.
                if (_accountDay == mTrafficUtils.getDay() && _planSize != 0)              // Check if billing day is equal to today.
                    TrafficFlowQuery.setCurrentFlowSize(this, _planSize);       // On billing day, reset the current flow value.
            }
        }

        // On a new year the stored year is updated first, then reset clears all in-memory and
        // stored statistics.
        if (mLastStatYear != TrafficUtils.getYear())
        {
            Lg.e("-------------------------CLEAR DATABASE TRIGGER ON YEAR CHANGED------------------------------------");
            mLastStatYear = TrafficUtils.getYear();
            TrafficUtils.setLastStatYear(this, mLastStatYear);
            reset();
        }
    }

    /**
     * Removes uninstalled packages from both storage and the monthly map, so their totals stop
     * being written.
     */
    private void checkApp()
    {
        if (mAppTrafficModel.size() > 0)
        {
            ArrayList<String> _list = new ArrayList<String>();              // the app(s) to be delete.
            Iterator _it = mAppTrafficModel.entrySet().iterator();
            while (_it.hasNext())
            {
                Map.Entry<String, TrafficUtils.AppTrafficModel> _entry = (Map.Entry) _it.next();
                String _packageName = _entry.getKey();
                if (!PackageManagerEx.getInstance().isAppInstalled(_packageName))
                {
                    _list.add(_packageName);                                // add the app to be delete.
                    mTrafficUtils.deleteAppTraffic(_packageName);
                }
            }
            // Removal happens after iteration, because removing from the map while iterating its
            // entry set would throw ConcurrentModificationException.
            for (String _pkgName: _list)                                    // process the delete list.
                mAppTrafficModel.remove(_pkgName);
        }
    }

    /**
     * Only sets the flag; the reset itself runs on the refresh thread at the start of its next
     * pass.
     */
    public static synchronized void resetFlowStat()
    {
        mResetFlowStat = true;
    }

    /**
     * Clears both models, stored statistics and, when idle-plan tracking is on, the used idle
     * amount; month and day are set to today so checkDate does not trigger again at once.
     */
    private synchronized void reset()
    {
        mAppTrafficModel.clear();
        mTotalTrafficModel.WIFI_TX =  0;
        mTotalTrafficModel.WIFI_RX =  0;
        mTotalTrafficModel.MOBILE_TX =  0;
        mTotalTrafficModel.MOBILE_RX =  0;
        mTotalTrafficModel.MONTH =  mTrafficUtils.getMonth();
        mTotalTrafficModel.DAY =  mTrafficUtils.getDay();
        mTrafficUtils.clearTrafficFlowStat();
        if (TrafficFlowQuery.getIdlePlanStatEnabled(this))
            TrafficFlowQuery.setUsedIdleFlowSize(this, 0);
        // Rewrites the current flow size with its own stored value when a plan and query code
        // exist.
        if (TrafficFlowQuery.getDataPlanSize(this) != 0 && !TrafficFlowQuery.getSmsQueryCode(this).isEmpty())
        {
            long _planSize = TrafficFlowQuery.getCurrentFlowSize(this);
            TrafficFlowQuery.setCurrentFlowSize(this, _planSize);
        }
    }
}
