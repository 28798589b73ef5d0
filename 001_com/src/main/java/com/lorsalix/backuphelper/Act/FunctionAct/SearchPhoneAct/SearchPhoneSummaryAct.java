/*
 * Shows this account's phones on a web map and in a list, and lets the user sound an alarm on,
 * lock or erase a chosen phone. A background polling thread gathers this device's own location and
 * the cloud-reported machines on each round, merges every entry into mListData by posting to
 * mHandler, then posts UPDATE_MAP_VIEW so the adapters and map markers redraw on the main thread.
 * Which of four views is visible is held in PageFSM and changed only through the show* methods,
 * driven by the back key, the title-bar back button, the toggle panel, list rows and map
 * callbacks. A mask blocks the map until a located phone is marked or a 30-second timer ends, and
 * a second mask covers it while the network is down. The locating service is started on create and
 * stopped on destroy unless tracking was enabled meanwhile.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.SearchPhoneAct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.Driver.TrackDriver.TrackDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.UIMapView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class SearchPhoneSummaryAct extends ActivityEx {
    /**
     * Message codes handled by HandlerEx: the polling thread posts UPDATE_MAP_VIEW after each
     * round, the geocoding thread posts UPDATE_GEOLOCATION_VIEW, and the map callbacks post the
     * SHOW_* codes so that page changes run through the handler.
     */
    private final static int UPDATE_MAP_VIEW                = 1;
    private final static int UPDATE_GEOLOCATION_VIEW        = 2;
    private final static int SHOW_PHONE_LIST_PAGE           = 3;
    private final static int SHOW_PHONE_ONLINE_PAGE         = 4;
    private final static int SHOW_PHONE_ACTION_PAGE         = 5;
    private final static int SHOW_PHONE_OPERATION_PAGE      = 6;

    /**
     * Created in onCreate before mPullingThread starts, because both pull methods and the loop
     * post to it on every round.
     */
    private Handler mHandler;
    /**
     * Pause between polling rounds, passed to ThreadEx.sleep; read from user prefs in onCreate
     * before the thread starts, and never changed afterwards.
     */
    private long mRetrivingMachineInfoInterval = 0;
    /**
     * List size at the last map fitSize; markPhones refits only when the size differs, and the
     * network receiver resets it to 0 so the map refits after a reload.
     */
    private int mMarkerCount = 0;
    /**
     * Phone the user picked from a row or a map marker; null means nothing is picked. It is
     * cleared by showPhoneListPage and onClickBlank, and read by the grid adapter and the action
     * and operation pages.
     */
    private UIMapView.Marker mSelectedMarker = null;
    /**
     * Starts as PAGE_STATE_UNKNOWN and is set to PAGE_STATE_PHONE_LIST in onCreate; the back key,
     * back button and map callbacks branch on it.
     */
    private PageFSM mFSM = new PageFSM();
    /**
     * Two 140-pixel vertical translations joined into mAnimSet for the locate icon on the mask;
     * the set is started when the mask is shown and cancelled when it is hidden.
     */
    private TranslateAnimation mAnimUp = new TranslateAnimation(0, 0, 0, 140);
    private TranslateAnimation mAnimDown = new TranslateAnimation(0, 0, 0, -140);
    private AnimationSet mAnimSet = new AnimationSet(false);

    private View mMaskView = null;
    private View mWifiMaskView = null;
    private View mMaskLocateIcon = null;
    private UIMapView mMapView = null;

    private ListView mListView = null;
    private GridView mGridView = null;
    private TextView mActTitleView = null;
    private UIWImagePBtn mBackButton = null;
    private UIWImagePBtn mNextButton = null;
    private TextView mTogglePanel = null;
    private View mOperationPanel = null;
    private View mOperationPanelTop = null;
    private TextView mTargetName = null;
    private TextView mTargetDetail = null;
    private TextView mTargetLocation = null;

    /**
     * mListData is the same list the ListAdapter holds as mData; it changes only in addPhone,
     * which runs inside runnables posted to mHandler, so the adapter and markPhones never see it
     * mid-change.
     */
    private ListAdapter mListAdapter = null;
    private ArrayList<ListItemDesc> mListData = new ArrayList();
    private GridAdapter mGridAdapter = null;
    /**
     * Filled with three entries in onCreate; their order fixes the grid click positions 0, 1 and 2
     * that GridAdapter maps to alarm, lock and erase.
     */
    private ArrayList<HashMap<String, Object>> mGridData = new ArrayList();

    private AppMain mApp = null;
    private LogicControlCenter mLcc = null;
    private UserSharedPrefs mUsp = null;
    private NetworkDriver mNetwork = null;
    private TrackDriver mTrackDriver = null;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private NetworkBroadcastReceiver mNetworkStatusReceiver = new NetworkBroadcastReceiver();
    // 倒计时30秒，一次1秒
    private CountDownTimer mCountTimer = new CountDownTimer(30000, 1000){
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            showMaskView(false);
        }
    };

    /**
     * Set when the next button is tapped; the following onStart reads it to pick which statistic
     * to record, then clears it.
     */
    private boolean m_bClickOpenBtn;

    /**
     * Selects which title-bar button setNaviButtonText and setNaviButtonEnabled act on.
     */
    private enum NaviButton {
        NAVI_BACK,
        NAVI_NEXT,
    }

    /**
     * Holds only the current page; it has no transition rules, so each show* method checks and
     * sets the state itself.
     */
    private static final class PageFSM {
        private State mState = State.PAGE_STATE_UNKNOWN;

        public State getState() {
            return mState;
        }

        public void setState(State state) {
            mState = state;
        }

        public enum State {
            PAGE_STATE_PHONE_LIST, PAGE_STATE_PHONE_ONLINE, PAGE_STATE_PHONE_ACTION, PAGE_STATE_PHONE_OPERATION, PAGE_STATE_UNKNOWN
        }
    }

    /**
     * Order matters here: views are looked up before showMaskView touches them, the handler exists
     * before the polling thread starts, and the interval is read before the first sleep.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.act_searchphone_summary);

        mHandler = new HandlerEx(this);

        mMapView  = (UIMapView) findViewById(R.id.summary_mapview);
        mListView = (ListView) findViewById(R.id.summary_listview);

        mTogglePanel = (TextView) findViewById(R.id.summary_toggle_panel);
        mOperationPanel = findViewById(R.id.summary_operation_panel);
        mOperationPanelTop = findViewById(R.id.summary_operation_panel_top);
        mTargetName = (TextView) mOperationPanelTop.findViewById(R.id.target_name);
        mTargetDetail = (TextView) mOperationPanelTop.findViewById(R.id.target_detail);
        mTargetLocation = (TextView) mOperationPanelTop.findViewById(R.id.target_location);

        // 初始化标题栏的控件
        mActTitleView = (TextView) findViewById(R.id.search_caption_text);
        mActTitleView.setText(R.string.search_phone_text_locating);

        // 地图屏蔽遮罩
        mMaskView = findViewById(R.id.mask_layer);
        // Returning true consumes every touch, so while the mask is visible nothing under it (map,
        // list, grid) receives gestures.
        mMaskView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return true;
            }
        });
        mMaskLocateIcon = findViewById(R.id.mask_locate_icon1);
        mWifiMaskView = findViewById(R.id.wifi_mask_layer);
        // Same touch-swallowing as the locating mask, for the network-lost overlay.
        mWifiMaskView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return true;
            }
        });
        // 动画合集 effect:位置上下移动
        mAnimUp.setDuration(1000);
        mAnimUp.setInterpolator(new AccelerateInterpolator());
        mAnimUp.setRepeatCount(Animation.INFINITE);
        mAnimUp.setRepeatMode(Animation.RESTART);
        mAnimSet.addAnimation(mAnimUp);

        mAnimDown.setDuration(1000);
        mAnimDown.setInterpolator(new DecelerateInterpolator());
        mAnimDown.setRepeatCount(Animation.INFINITE);
        mAnimDown.setRepeatMode(Animation.RESTART);
        mAnimSet.addAnimation(mAnimDown);
        mMaskLocateIcon.setAnimation(mAnimSet);

        // 初始化标题栏的控件
        mBackButton = (UIWImagePBtn) findViewById(R.id.search_btn_back);
        mNextButton = (UIWImagePBtn) findViewById(R.id.search_btn_next);

        // 初始化地图控件
        mMapView.loadUrl("file:///android_asset/www/track_map_summary.html");

        mListAdapter = new ListAdapter(this, mListData);
        mListView.setAdapter(mListAdapter);

        mGridView = (GridView) findViewById(R.id.target_operation);

        // Each grid entry stores a drawable id under "optImage" and a label under "optName";
        // GridAdapter reads exactly these keys.
        HashMap<String, Object> item1 = new HashMap<>();
        item1.put("optImage", R.mipmap.ico_voice_on);
        item1.put("optName", getResources().getString(R.string.search_phone_text_alarm));
        mGridData.add(item1);
        HashMap<String, Object> item2 = new HashMap<>();
        item2.put("optImage", R.mipmap.ico_lock_on);
        item2.put("optName", getResources().getString(R.string.search_phone_text_lock));
        mGridData.add(item2);
        HashMap<String, Object> item3 = new HashMap<>();
        item3.put("optImage", R.mipmap.ico_basket_on);
        item3.put("optName", getResources().getString(R.string.search_phone_text_wipe));
        mGridData.add(item3);

        mGridAdapter = new GridAdapter(this, mGridData);
        mGridView.setAdapter(mGridAdapter);

        mApp = (AppMain)getApplication();
        mLcc = mApp.getLCC();
        mUsp = mLcc.getUserSharedPerfs();
        mNetwork = mLcc.GetNetworkDv();
        mTrackDriver = mLcc.getTrackDriver();
        mUsp = mLcc.getUserSharedPerfs();

        // The mask stays until markPhones hides it or mCountTimer finishes.
        showMaskView(true);

        // 设置页面标题
        setActTitle(getResources().getString(R.string.title_activity_search_phone));
        // 注册回调
        mMapView.setClickedCallback(mMarkerCallback);
        // The map callback is registered before the state is set; a callback arriving in the
        // UNKNOWN state matches no branch and does nothing.
        mFSM.setState(PageFSM.State.PAGE_STATE_PHONE_LIST);

        mRetrivingMachineInfoInterval = mUsp.getRetrievingMachineInfoInterval();
        mPullingThread.start();

        mCountTimer.start();

        // 确保这个服务是运行着的
        if (!mTrackDriver.isLocatingServiceRunning()) {
            mTrackDriver.startLocatingService();
        }

        // 返回按钮不显示任何文字，只有一个返回图标
        setNaviButtonText(NaviButton.NAVI_BACK, null);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back mapping shared with onKeyUp: list closes the activity, online and action
                // return to the list, operation returns to the online page.
                if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_LIST)
                    finish();
                else if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_ONLINE)
                    showPhoneListPage();
                else if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_ACTION)
                    showPhoneListPage();
                else if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_OPERATION)
                    showPhoneOnlinePage();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records one of two statistics depending on whether this is the first visit,
                // marks the tap for the next onStart, and turns tracking on.
                StatDriver statDriver = AppMain.GetApplication().getLCC().GetStatDriver();
                boolean bFirstAccess = mUsp.isFirstAccessSearchPhone();
                m_bClickOpenBtn = true;
                if (bFirstAccess) {
                    // 记录暂时激活的次数
                    statDriver.record("msg", "ui",
                            String.format("result=\"%s\" count=\"%d\"", "\\open_software\\phonetrackmain\\temporarily_activate\\open_security", 1));
                } else {
                    // 记录点击正式的开启安全保护按钮
                    statDriver.record("msg", "ui",
                            String.format("result=\"%s\" count=\"%d\"", "\\open_software\\phonetrackmain\\open_security", 1));
                }
                mTrackDriver.setTrackEnabled(true);
            }
        });

        // 初始化切换
        mTogglePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel only reacts on the action page, the one state reached after a marker
                // was selected.
                if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_ACTION) {
                    showOperationPage();
                }
            }
        });

        // 注册广播用来监听网络情况
        IntentFilter filter = new IntentFilter();
        // Connectivity broadcasts drive the network mask and map reload in
        // NetworkBroadcastReceiver.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStatusReceiver, filter);
        checkForceSignin();
    }

    @Override
    protected void onDestroy() {
        // The polling loop leaves only through InterruptedException from its sleep, so
        // interrupting it here ends the thread.
        mPullingThread.interrupt();

        mMapView.stopLoading();
        mMapView.destroy();

        // Mirrors onCreate: the locating service started there is left running only when tracking
        // has been enabled.
        if (!mTrackDriver.isTrackEnabled())
            mTrackDriver.stopLocatingService();

        unregisterReceiver(mNetworkStatusReceiver);

        super.onDestroy();
    }

    /**
     * Decides how the next button looks from the current tracking state and records which outcome
     * followed a tap on it.
     */
    @Override
    public void onStart() {
        super.onStart();
        AppMain app = AppMain.GetApplication();
        app.getLCC().GetStatDriver().record("msg", "phonetrackmain", "");

        // 是否是第一次访问寻回手机
        boolean bFirstAccess = mUsp.isFirstAccessSearchPhone();
        // The first-visit flag is cleared only for a signed-in user, who also gets the tip screen;
        // the local bFirstAccess still holds the old value for the statistics below.
        if (bFirstAccess && mUsp.getSignin()) {
            mUsp.setNotFirstAccessSearchPhone();
            // 已经登录过了，弹一个提示框
            Intent itt = new Intent(this, SearchPhoneActivateTipAct.class);
            startActivityForResult(itt, 0);
        }

        // With tracking on, the next button is given a caption and then hidden, so nothing is left
        // to tap.
        if (mTrackDriver.isTrackEnabled()) {
            setNaviButtonText(NaviButton.NAVI_NEXT, "");
            setNaviButtonEnabled(NaviButton.NAVI_NEXT, false);
            if (bFirstAccess) {
                app.getLCC().GetStatDriver().record("msg", "ui",
                        String.format("result=\"%s\" count=\"%d\"", "\\open_software\\phonetrackmain\\activate_now\\start_up", 1));
            } else if (m_bClickOpenBtn) {
                app.getLCC().GetStatDriver().record("msg", "ui",
                        String.format("result=\"%s\" count=\"%d\"", "\\open_software\\phonetrackmain\\open_security\\start_up", 1));
            }
        } else {
            setNaviButtonText(NaviButton.NAVI_NEXT, getResources().getString(R.string.search_phone_text_start_service));
            setNaviButtonEnabled(NaviButton.NAVI_NEXT, true);
            // A tap on the button that left tracking off on return is recorded as a cancel, but
            // only after the first visit.
            if (!bFirstAccess && m_bClickOpenBtn) {
                app.getLCC().GetStatDriver().record("msg", "ui",
                        String.format("result=\"%s\" count=\"%d\"", "\\open_software\\phonetrackmain\\open_security\\cancel", 1));
            }
        }
        // Cleared so the tap flag covers only the first onStart after it.
        m_bClickOpenBtn = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each round queues the local merge, then one merge per remote phone, then UPDATE_MAP_VIEW,
     * all on the same handler; since messages run in order, the map refresh sees that round's
     * merges.
     */
    ThreadEx mPullingThread = new ThreadEx("PullingThread") {
        @Override
        public void run() {
            super.run();
            try  {
                while (true) {
                    pullLocalPhoneData();
                    pullRemotePhoneData();
                    Message msg = new Message();
                    msg.what = UPDATE_MAP_VIEW;
                    mHandler.sendMessage(msg);
                    // The only way out of the loop is an interrupt during this sleep, which
                    // onDestroy sends.
                    ThreadEx.sleep(mRetrivingMachineInfoInterval);
                }
            }
            catch(InterruptedException e) {
                Lg.e("PullingThread is interrupted.");
            }
        }
    };

    MediaPlayer mMediaPlayer = new MediaPlayer();

    /**
     * Only a visible view becomes GONE; a null or an INVISIBLE view is left alone.
     */
    public void hide(View view) {
        if (view != null && view.getVisibility() ==  View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is consumed here with the same state mapping as the back button; any other
        // key goes to the superclass.
        boolean consumed = true;

        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_LIST)
                    finish();
                else if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_ONLINE)
                    showPhoneListPage();
                else if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_ACTION)
                    showPhoneListPage();
                else if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_OPERATION)
                    showPhoneOnlinePage();
                break;
            default:
                consumed = super.onKeyUp(keyCode, event);
        }

        return consumed;
    }

    /**
     * Makes a non-visible view VISIBLE; a null view is ignored.
     */
    public void show(View view) {
        if (view != null && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignored until the title view has been found in onCreate.
     */
    void setActTitle(String title) {
        if (mActTitleView != null) {
            mActTitleView.setText(title);
        }
    }

    /**
     * A null text selects the back-arrow bitmap style; any other value, even an empty string,
     * takes the caption branch with white 16-point text.
     */
    void setNaviButtonText(NaviButton type, String text) {
        UIWImagePBtn view = null;
        if (type == NaviButton.NAVI_BACK)
            view = mBackButton;
        else if (type == NaviButton.NAVI_NEXT)
            view = mNextButton;

        if (text == null) {
            view.setBorderColor(0x00ffffff);
            view.setHoldColor(0xff10c020);
            view.setWaterMarkColor(0x4010ff20);
            view.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_back), UIPBkgImage.ImageMode.CAPTION_BACK);
        } else {
            view.setBorderColor(0x00ffffff);
            view.setHoldColor(0xff10c020);
            view.setWaterMarkColor(0x4010ff20);
            view.setTextColor(0xffffffff);
            view.setTextSize(16.0f);
            view.setText(text);
        }
    }

    /**
     * Enabling means showing and disabling means hiding, through show and hide, rather than
     * setEnabled.
     */
    void setNaviButtonEnabled(NaviButton type, boolean bEnable) {
        UIWImagePBtn view = null;
        if (type == NaviButton.NAVI_BACK)
            view = mBackButton;
        else if (type == NaviButton.NAVI_NEXT)
            view = mNextButton;
        if (bEnable)
            show(view);
        else
            hide(view);
    }

    /**
     * Besides the overlay, the flag disables or enables both title buttons, the map, the list and
     * the grid; calling it twice with false, from markPhones and then the timer, leaves the same
     * result.
     */
    private void showMaskView(boolean show) {
        if(show) {
            mBackButton.setEnabled(false);
            mNextButton.setEnabled(false);
            mMapView.setEnabled(false);
            mListView.setEnabled(false);
            mGridView.setEnabled(false);
            mMaskView.setVisibility(View.VISIBLE);
            mAnimSet.startNow();
        } else {
            mBackButton.setEnabled(true);
            mNextButton.setEnabled(true);
            mMapView.setEnabled(true);
            mListView.setEnabled(true);
            mGridView.setEnabled(true);
            mAnimSet.cancel();
            mMaskView.setVisibility(View.GONE);
        }
    }

    /**
     * Independent of the locating mask; the network receiver shows it on disconnect and hides it
     * on reconnect.
     */
    private void showWifiMask(boolean show) {
        if(show) {
            mWifiMaskView.setVisibility(View.VISIBLE);
        } else {
            mWifiMaskView.setVisibility(View.GONE);
        }
    }

    /**
     * On an available Wi-Fi, Ethernet or mobile network it hides the network mask, reloads the map
     * and resets mMarkerCount so the next markPhones refits. When there is no active network or it
     * is unavailable, it returns to the list page and shows the mask. Other network types change
     * nothing.
     */
    private class NetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    int type = info.getType();
                    if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET ||
                            type == ConnectivityManager.TYPE_MOBILE) {
                        Lg.e("Reloading web page cause network reconnects.");
                        showWifiMask(false);
                        mMapView.reload();
                        mMarkerCount = 0;
                    }
                } else {
                    Lg.e("Network disconnected!!!!!!!!!!!!!!!!!!!!");
                    showPhoneListPage();
                    showWifiMask(true);
                }
            }
        }
    }

    /**
     * Plays the slide_in_from_bottom animation on the view; a null view is skipped.
     */
    public void doSlideUpAnimation(View target) {
        if (target != null) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
            target.startAnimation(anim);
        }
    }

    /**
     * Plays the slide_in_from_top animation on the view; a null view is skipped.
     */
    public void doSlideDownAnimation(View target) {
        if (target != null) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
            target.startAnimation(anim);
        }
    }

    /**
     * One row of the phone list. Coordinates stay as decimal strings, and "0.0" in either one
     * means the phone has no position. mDistanceFromYou holds metres from this device, or is empty
     * for the local entry, and mColor is an ARGB value used for the marker.
     */
    private final class ListItemDesc {
        public String mPhoneId;
        public String mPhoneName;
        public String mDistanceFromYou;
        public String mLocationUpdateTime;
        public String mLatitude;
        public String mLongitude;
        public int mColor;
        public boolean mIsOnline;
        public boolean mIsLocked;
    }

    /**
     * Runs on the polling thread and builds the entry for this device: palette color 1, empty
     * distance and the "local" label as its update text. getLocation returns longitude first, then
     * latitude. The entry counts as online only when both parts differ from "0.0"; for example
     * {"0.0", "0.0"} gives an offline entry that markPhones will skip.
     */
    public boolean pullLocalPhoneData() {
        ListItemDesc desc = new ListItemDesc();
        desc.mPhoneId = mTrackDriver.getMachineId();
        desc.mPhoneName = mTrackDriver.getMachineName();
        desc.mDistanceFromYou = "";
        desc.mLocationUpdateTime = getResources().getString(R.string.search_phone_text_local);
        String [] local = mTrackDriver.getLocation();
        desc.mLongitude = local[0];
        desc.mLatitude = local[1];
        desc.mColor = getResources().getColor(R.color.palette_color1);
        desc.mIsOnline = !local[0].equals("0.0") && !local[1].equals("0.0");
        desc.mIsLocked = false;
        // The list view reads mListData on the main thread, so the entry is merged there and the
        // adapter is told in the same step.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                addPhone(desc);
                mListAdapter.notifyDataSetChanged();
            }
        });

        return true;

    }

    /**
     * Runs on the polling thread. A null machine list merges nothing, and the true result is not
     * read by the caller. Online and locked state are looked up by the MD5 form of each machine
     * id. Distance is measured from this device's current location through the map view. An entry
     * whose id equals this device's id is built but then dropped, because pullLocalPhoneData
     * already supplies it.
     */
    private boolean pullRemotePhoneData() {
        NetworkDriver networkDriver = AppMain.GetApplication().getLCC().GetNetworkDv();
        ArrayList<TrackDriver.MachineDesc> machines = networkDriver.enumCloudMachineDesc();

        if (machines == null) {
            return true;
        }

        Iterator<TrackDriver.MachineDesc> iterator = machines.iterator();
        while(iterator.hasNext()) {
            TrackDriver.MachineDesc desc = iterator.next();

            ListItemDesc item = new ListItemDesc();
            item.mPhoneId = desc.mMachineId;
            item.mPhoneName = desc.mMachineName;
            item.mLongitude = desc.mLongitude;
            item.mLatitude = desc.mLatitude;
            item.mColor = getResources().getColor(R.color.palette_color2);

            // The network queries use the hashed id, while the list entry keeps the plain machine
            // id, which is what addPhone and getListItemData match on.
            String deviceId = mTrackDriver.getMachineIdMD5(desc.mMachineId);
            boolean online = mNetwork.isMachineOnline(deviceId);
            item.mIsOnline = online;
            item.mIsLocked = mNetwork.isMachineLocked(deviceId);

            String [] local = AppMain.GetApplication().getLCC().getTrackDriver().getLocation();
            double locLon = Double.parseDouble(local[0]);
            double locLat = Double.parseDouble(local[1]);
            double destLon = Double.parseDouble(desc.mLongitude);
            double destLat = Double.parseDouble(desc.mLatitude);
            item.mDistanceFromYou = String.valueOf(mMapView.getDistance(locLon, locLat, destLon, destLat));
            item.mLocationUpdateTime = mTrackDriver.getUpdateTimeElapse(desc.mLocationLastUpdateTime);

            // 自己用的Phone直接排除
            if (item.mPhoneId.equals(mTrackDriver.getMachineId()))
                continue;

            // The list view reads mListData on the main thread, so the entry is merged there and the
            // adapter is told in the same step.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    addPhone(item);
                    mListAdapter.notifyDataSetChanged();
                }
            });

        }
        return true;
    }

    /**
     * Matches on mPhoneId. A known phone gets its position, distance, update time, online and
     * locked state refreshed but keeps its name and color; an unknown one is appended. The list is
     * then re-sorted with ListComparator; Collections.sort is stable, so order within each group
     * is kept. For example [A off, B on] plus a new C on gives [B, C, A].
     */
    private void addPhone(ListItemDesc desc) {
        boolean found = false;
        Iterator<ListItemDesc> iterator = mListData.iterator();
        while(iterator.hasNext()) {
            ListItemDesc info = iterator.next();
            if (info.mPhoneId.equals(desc.mPhoneId)) {
                info.mLongitude = desc.mLongitude;
                info.mLatitude = desc.mLatitude;
                info.mDistanceFromYou = desc.mDistanceFromYou;
                info.mLocationUpdateTime = desc.mLocationUpdateTime;
                info.mIsOnline = desc.mIsOnline;
                info.mIsLocked = desc.mIsLocked;
                found = true;
                break;
            }
        }
        if (!found)
            mListData.add(desc);
        //请注意，需要对仪器排序，让在线的排在离线的前面。
        Collections.sort(mListData, new ListComparator());
    }

    /**
     * Puts online entries before offline ones and treats two entries with the same state as equal:
     * -1 when only l1 is online, 1 when only l2 is, otherwise 0.
     */
    public class ListComparator implements Comparator<ListItemDesc>
    {
        @Override
        public int compare(ListItemDesc l1, ListItemDesc l2) {
            return (l1.mIsOnline == l2.mIsOnline)?0:((l1.mIsOnline && !l2.mIsOnline)?-1:1);
        }
    }

    /**
     * View holder stored in each row's tag, so a reused row does not repeat findViewById.
     */
    private final class ListItemSubView {
        public ImageView mIcon;
        public TextView mName;
        public TextView mUpdateTime;
        public TextView mDistance;
    }

    /**
     * mData is the activity's mListData itself, so getCount and getView reflect the merges done by
     * addPhone.
     */
    private final class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private Context mContext;
        private ArrayList<ListItemDesc> mData;

        public ListAdapter(Context context, ArrayList<ListItemDesc> data) {
            mContext = context;
            mData = data;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a row and attaches the holder and click listener only when no reused view is
         * given; every call then refills the row from mData at this position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListItemSubView subView;
            if( convertView == null) {
                subView = new ListItemSubView();

                convertView = this.mInflater.inflate(R.layout.adapter_searchphone_summary_listitem, parent, false);

                subView.mIcon       = (ImageView) convertView.findViewById(R.id.search_phone_listitem_icon);
                subView.mName       = (TextView) convertView.findViewById(R.id.search_phone_listitem_name);
                subView.mUpdateTime = (TextView) convertView.findViewById(R.id.search_phone_listitem_updateTime);
                subView.mDistance   = (TextView) convertView.findViewById(R.id.search_phone_listitem_distance);

                convertView.setTag(subView);

                convertView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                        lcc.GetUIDv();

                        // The position is the one the row shows now, as this view is reused for others.
                        ListItemDesc desc = mListData.get(mListView.getPositionForView(view));

                        // Tapping a row selects that phone and goes straight to the operation
                        // page, skipping the online and action pages.
                        mSelectedMarker = new UIMapView.Marker(desc.mPhoneId, desc.mPhoneName,desc.mLongitude,desc.mLatitude);
                        showOperationPage();
                        return ;
                    }
                });

            } else {
                subView = (ListItemSubView)convertView.getTag();
            }
            ListItemDesc desc = mData.get(position);
            subView.mIcon.setBackgroundResource(R.mipmap.ic_phone_item_on);
            subView.mName.setText(desc.mPhoneName);
            subView.mUpdateTime.setText(desc.mLocationUpdateTime);

            //根据在线还是离线两种状态，获取到的距离也需要分开显示
            if (desc.mIsOnline && !desc.mPhoneId.equals(mTrackDriver.getMachineId())) {
                if (!desc.mDistanceFromYou.isEmpty()) {
                    double distance = Double.parseDouble(desc.mDistanceFromYou) / 1000;
                    if (distance > 1) {
                        String km = String.format("%.1f %s", distance, getResources().getString(R.string.search_phone_text_distance_unit_km));
                        subView.mDistance.setText(km);
                    } else {
                        int m = (int)Double.parseDouble(desc.mDistanceFromYou);
                        subView.mDistance.setText(m + " " + getResources().getString(R.string.search_phone_text_distance_unit_m));
                    }
                    subView.mDistance.setVisibility(View.VISIBLE);
                }
            } else {
                subView.mDistance.setVisibility(View.INVISIBLE);
            }

            //目标物中设备的状态显示，在线显示更新时间，离线显示离线状态。
            if (!desc.mIsOnline) {
                subView.mUpdateTime.setText(R.string.search_phone_text_offline);
                subView.mIcon.setBackgroundResource(R.mipmap.ic_phone_item_off);
                convertView.setEnabled(false);
            } else {
                subView.mUpdateTime.setText(desc.mLocationUpdateTime);
                subView.mIcon.setBackgroundResource(R.mipmap.ic_phone_item_on);
                convertView.setEnabled(true);
            }
            return convertView;
        }
    }

    private final class GridItemSubView
    {
        public ImageView    mIcon;
        public TextView     mButtonText;
    };

    /**
     * Shows the three operation tiles from mGridData and acts on mSelectedMarker when one is
     * tapped.
     */
    private final class GridAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private ArrayList< HashMap< String, Object > >   mGridData;
        private Context mContext;

        public GridAdapter( Context context, ArrayList< HashMap< String, Object > > data)
        {
            mContext = context;
            mGridData = data;
            mInflater = ( LayoutInflater )context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return mGridData.size();
        }

        @Override
        public Object getItem( int pos )
        {
            return null;
        }

        @Override
        public long getItemId( int pos )
        {
            return 0;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup viewGroup)
        {
            // Captured by the click listener made for a newly inflated tile; a reused tile keeps
            // the listener and position it was created with.
            final int position = pos;
            GridItemSubView subView;

            // 处理View
            if( view == null )
            {
                subView = new GridItemSubView();

                view = mInflater.inflate( R.layout.adapter_searchphone_operation_listitem, viewGroup, false );
                subView.mIcon = (ImageView )view.findViewById( R.id.operation_image );
                subView.mButtonText = (TextView)view.findViewById( R.id.operation_name );

                view.setTag(subView);

                view.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        GridItemSubView subViewPush = (GridItemSubView)v.getTag();
                        String optname = null;
                        // Position 0 sends the "Alarm" command on a fresh SendCommandThread; 1 and
                        // 2 open the lock and erase screens with the marker id and the "Lock" or
                        // "Destroy" command. Each tap then records its statistic with optname.
                        if(position == 0) {
                            optname = "\\play_sound";
                            SearchPhoneSummaryAct.SendCommandThread thread = new SearchPhoneSummaryAct.SendCommandThread("SendAlarmCommand");
                            thread.send(mSelectedMarker.mId, "Alarm", null);
                            AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "phonetrackalarm", "");

                        } else if (position == 1) {
                            optname = "\\lock_the_phone";
                            Intent itt = new Intent(SearchPhoneSummaryAct.this, SearchPhoneLockMainAct.class);
                            itt.putExtra("markerId", mSelectedMarker.mId);
                            itt.putExtra("command", "Lock");
                            SearchPhoneSummaryAct.this.startActivity(itt);
                        } else if (position == 2) {
                            optname = "\\clear_data";
                            Intent itt = new Intent(SearchPhoneSummaryAct.this, SearchPhoneEraseMainAct.class);
                            itt.putExtra("markerId", mSelectedMarker.mId);
                            itt.putExtra("command", "Destroy");
                            SearchPhoneSummaryAct.this.startActivity(itt);
                        }
                        AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "ui",
                                String.format("result=\"%s\" count=\"%d\"", optname, 1));
                    }
                });
            }
            else
            {
                subView = ( GridItemSubView )view.getTag();
            }

            //进行标签栏内容的设置
            int imageId = (int)mGridData.get(position).get("optImage");
            String name = (String)mGridData.get(position).get("optName");
            subView.mIcon.setBackgroundResource(imageId);
            subView.mButtonText.setText(name);
            // The selection is cleared (a tap on blank map) before the panel hides; a refresh in
            // between draws the tiles without a phone.
            ListItemDesc desc = mSelectedMarker == null ? null : getListItemData(mSelectedMarker.mId);
            //对锁定图片按钮进行特殊的才做显示，是否灰色还是蓝色
            if((position == 1) && (desc != null)) {
                if (desc.mIsLocked) {
                    setActTitle(getResources().getString(R.string.search_phone_text_locked));
                    view.setEnabled(false);
                    subView.mIcon.setBackgroundResource(R.mipmap.ico_lock_off);
                    int color = getResources().getColor(R.color.primary_text_base);
                    subView.mButtonText.setTextColor(color);
                } else {
                    setActTitle(getResources().getString(R.string.search_phone_text_operation));
                    view.setEnabled(true);
                    subView.mIcon.setBackgroundResource(R.mipmap.ico_lock_on);
                    int color = getResources().getColor(R.color.app_base);
                    subView.mButtonText.setTextColor(color);
                }
            }

            // show phone name and update on the top panel
            if (desc != null) {
                mTargetName.setText(desc.mPhoneName);
                mTargetDetail.setText(desc.mLocationUpdateTime);
                doReverseGeocoding(mSelectedMarker.mLongitude, mSelectedMarker.mLatitude);

            }
            return view;
        }
    }

    /**
     * Looks up the address on a worker thread and posts it as UPDATE_GEOLOCATION_VIEW under the
     * key "geocoding"; an empty result posts nothing, so the previous address text stays.
     */
    void doReverseGeocoding(final String longitude, final String latitude) {
        ThreadEx geoThread = new ThreadEx("ReverseGeoCoding") {
            @Override
            public void run() {
                super.run();
                String geocoding = mTrackDriver.reverseGeoCoding(longitude, latitude);
                if (!geocoding.isEmpty()) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("geocoding", geocoding);
                    msg.what = UPDATE_GEOLOCATION_VIEW;
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            }
        };

        geoThread.start();
    }

    /**
     * Counts the online entries in mListData, for the toggle panel caption on the online page.
     */
    private int getOnlinePhoneCount() {
        int count = 0;
        Iterator<ListItemDesc> iterator = mListData.iterator();
        while(iterator.hasNext()) {
            ListItemDesc desc = iterator.next();
            if (desc.mIsOnline)
                count++;
        }
        return count;
    }

    /**
     * Runs on the main thread from UPDATE_MAP_VIEW. Entries without coordinates are skipped. The
     * mask is lifted only when the first entry, an online one if any exist given the sort, has
     * coordinates. Online entries get a marker, offline ones lose theirs.
     */
    private void markPhones() {
        if (mListData.size() == 0)
            return;
        for (int i = 0; i < mListData.size(); i++) {
            ListItemDesc desc = mListData.get(i);
            if (desc.mLongitude.equals("0.0") || desc.mLatitude.equals("0.0"))
                continue;

            if (i == 0) {
                // 第一次显示UI
                showMaskView(false);
            }
            if (desc.mIsOnline) {
                // Drops the alpha byte to form a CSS color: 0xff123456 becomes "ff123456", then
                // "123456", giving "#123456".
                String color = "#" + Integer.toHexString(desc.mColor).substring(2);
                mMapView.updateMarker(desc.mPhoneId, desc.mPhoneName, Double.parseDouble(desc.mLongitude), Double.parseDouble(desc.mLatitude), color);
            } else {
                mMapView.removeMarker(desc.mPhoneId);
            }
        }
        // 设备数量变化且页面加载完成时，重新适配地图大小
        if (mMarkerCount != mListData.size() && mMapView.isPageFinished()) {
            mMapView.fitSize();
            mMarkerCount = mListData.size();
        }
    }

    /**
     * Does nothing when the list is already shown. Otherwise it shows the list, hides both panels,
     * refits the map, closes the info window and clears the selection.
     */
    void showPhoneListPage() {
        if (mFSM.getState() != PageFSM.State.PAGE_STATE_PHONE_LIST) {
            mFSM.setState(PageFSM.State.PAGE_STATE_PHONE_LIST);
            hide(mTogglePanel);
            hide(mOperationPanel);
            hide(mOperationPanelTop);
            show(mListView);
            doSlideUpAnimation(mListView);
            mMapView.fitSize();
            mMapView.closeInfoWindow();
            mSelectedMarker = null;
            setActTitle(getResources().getString(R.string.title_activity_search_phone));
        }
    }

    /**
     * Coming from the action page only the panel styling changes, since the map and panels are
     * already set up. From any other state the list and operation panels are hidden, the toggle
     * panel slides in and the map refits at zoom 15. Either way the state becomes ONLINE and the
     * caption shows the current online count.
     */
    private void showPhoneOnlinePage() {
        if (mFSM.getState() != PageFSM.State.PAGE_STATE_PHONE_ACTION) {
            hide(mListView);
            hide(mOperationPanel);
            hide(mOperationPanelTop);
            show(mTogglePanel);
            doSlideUpAnimation(mTogglePanel);
            mMapView.fitSize();
            mMapView.setZoom(15);
        } else {
            mTogglePanel.setTextColor(getResources().getColor(R.color.primary_text_base));
        }
        mFSM.setState(PageFSM.State.PAGE_STATE_PHONE_ONLINE);
        mTogglePanel.setTextColor(0xff000000);
        String text = String.format(getResources().getString(R.string.search_phone_text_online_count), getOnlinePhoneCount());
        mTogglePanel.setText(text);
        setActTitle(getResources().getString(R.string.title_activity_search_phone));
        mMapView.closeInfoWindow();
    }

    /**
     * The state becomes ACTION even with no marker, and the toggle panel then reads as the
     * operation label, so tapping it opens showOperationPage.
     */
    private void showPhoneActionPage() {
        mFSM.setState(PageFSM.State.PAGE_STATE_PHONE_ACTION);
        mTogglePanel.setText(getResources().getString(R.string.search_phone_text_operation));
        mTogglePanel.setTextColor(getResources().getColor(R.color.app_base));
        // The info window opens and the title shows the phone only with a selected marker.
        if (mSelectedMarker != null) {
            Double lng = Double.parseDouble(mSelectedMarker.mLongitude);
            Double lat = Double.parseDouble(mSelectedMarker.mLatitude);
            mMapView.showInfoWindow(lng, lat, mSelectedMarker.mName, "");
            setActTitle(mSelectedMarker.mName);
        }
    }

    /**
     * Needs a selected marker and a state other than OPERATION. It swaps the list and toggle panel
     * for the operation panels, refreshes the grid so the lock tile matches the selected phone,
     * and centers the map on it at zoom 18.
     */
    private void showOperationPage() {
        if (mFSM.getState() != PageFSM.State.PAGE_STATE_PHONE_OPERATION && mSelectedMarker != null) {
            mFSM.setState(PageFSM.State.PAGE_STATE_PHONE_OPERATION);
            hide(mTogglePanel);
            hide(mListView);
            show(mOperationPanel);
            show(mOperationPanelTop);
            doSlideUpAnimation(mOperationPanel);
            doSlideDownAnimation(mOperationPanelTop);
            mGridAdapter.notifyDataSetChanged(); // 刷新Grid View
            setActTitle(getResources().getString(R.string.search_phone_text_operation));
            double longitude = Double.parseDouble(mSelectedMarker.mLongitude);
            double latitude = Double.parseDouble(mSelectedMarker.mLatitude);
            mMapView.setZoomAndCenter(18, longitude, latitude);
            mMapView.showInfoWindow(longitude, latitude, mSelectedMarker.mName, "");
        }
    }

    /**
     * Linear search by phone id; returns null when no entry has that id.
     */
    ListItemDesc getListItemData(String phoneId) {
        Iterator<ListItemDesc> iterator = mListData.iterator();
        while(iterator.hasNext()) {
            ListItemDesc desc = iterator.next();
            if (desc.mPhoneId.equals(phoneId)) {
                return desc;
            }
        }
        return null;
    }

    /**
     * Map events pick the next page from the current state and request it with a handler message
     * instead of calling the show methods directly.
     */
    private UIMapView.MapClickedCallBack mMarkerCallback = new UIMapView.MapClickedCallBack() {
        // The marker is stored at once. From the list it opens the operation page, from online or
        // action it opens the action page, and in OPERATION only the selection changes.
        public void onClickMarker(UIMapView.Marker marker) {
            mSelectedMarker =  marker;
            Message msg = new Message();
            if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_LIST) {
                msg.what = SHOW_PHONE_OPERATION_PAGE;
                mHandler.sendMessage(msg);
            }
            else if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_ONLINE) {
                msg.what = SHOW_PHONE_ACTION_PAGE;
                mHandler.sendMessage(msg);
            }
            else if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_ACTION) {
                msg.what = SHOW_PHONE_ACTION_PAGE;
                mHandler.sendMessage(msg);
            }
        }
        // Leaves the list for the online page only once the locating mask is gone.
        public void onTouchBlank() {
            if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_LIST) {
                if (mMaskView.getVisibility() != View.VISIBLE) {
                    Message msg = new Message();
                    msg.what = SHOW_PHONE_ONLINE_PAGE;
                    mHandler.sendMessage(msg);
                }
            }
        }
        // Clearing the selection before the message lets the grid adapter find no phone if it
        // redraws before the page changes.
        public void onClickBlank() {
            if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_ACTION) {
                // 去掉选择的marker
                mSelectedMarker = null;
                Message msg = new Message();
                msg.what = SHOW_PHONE_ONLINE_PAGE;
                mHandler.sendMessage(msg);
            }
            else if (mFSM.getState() == PageFSM.State.PAGE_STATE_PHONE_OPERATION) {
                // 去掉选择的marker
                mSelectedMarker = null;
                Message msg = new Message();
                msg.what = SHOW_PHONE_ONLINE_PAGE;
                mHandler.sendMessage(msg);
            }
        }
    };


    /**
     * Sends one control command to a machine on its own thread. send starts the thread only for a
     * non-null, non-empty command, and run sends the MD5 form of the machine id, matching the
     * hashed ids used for the online and locked queries.
     */
    public static class SendCommandThread extends ThreadEx {
        private String mTargetMachineId;
        private String mCommand;
        private String mAddition;

        public SendCommandThread(String strThreadName, Runnable runnable) {
            super(strThreadName, runnable);
        }

        public SendCommandThread(String strThreadName) {
            super(strThreadName);
        }

        public void send(String targetMachineId, String command, String addition) {
            if (command != null && !command.isEmpty()) {
                mTargetMachineId = targetMachineId;
                mCommand = command;
                mAddition = addition;
                start();
            }
        }

        @Override
        public void run() {
            super.run();
            AlgoMD5 md5 = new AlgoMD5();
            byte[] tmp = mTargetMachineId.getBytes();
            md5.update(tmp,0,tmp.length);
            LogicControlCenter lcc = AppMain.GetApplication().getLCC();
            NetworkDriver netDv = lcc.GetNetworkDv();
            netDv.sendControlCommand(md5.toString(), mCommand, mAddition);
        }
    }


    /**
     * Holds the activity weakly, so queued messages do not keep it alive; a message arriving after
     * the activity was collected is dropped without calling super.
     */
    private static class HandlerEx extends Handler {
        private WeakReference<SearchPhoneSummaryAct> m_ActReference;

        public HandlerEx(SearchPhoneSummaryAct activity) {
            m_ActReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SearchPhoneSummaryAct searchPhoneSummaryAct = m_ActReference.get();
            if (null != searchPhoneSummaryAct) {
                switch (msg.what) {
                    case UPDATE_MAP_VIEW:
                        // Both adapters redraw from the merged data before markPhones updates
                        // markers and possibly lifts the mask.
                        searchPhoneSummaryAct.mListAdapter.notifyDataSetChanged();
                        searchPhoneSummaryAct.mGridAdapter.notifyDataSetChanged();
                        searchPhoneSummaryAct.markPhones();
                        break;
                    case UPDATE_GEOLOCATION_VIEW:
                        if (searchPhoneSummaryAct.mTargetLocation != null) {
                            String address = msg.getData().getString("geocoding");
                            searchPhoneSummaryAct.mTargetLocation.setText(address);
                        }
                        break;
                    case SHOW_PHONE_LIST_PAGE:
                        searchPhoneSummaryAct.showPhoneListPage();
                        break;
                    case SHOW_PHONE_ONLINE_PAGE:
                        searchPhoneSummaryAct.showPhoneOnlinePage();
                        break;
                    case SHOW_PHONE_ACTION_PAGE:
                        searchPhoneSummaryAct.showPhoneActionPage();
                        break;
                    case SHOW_PHONE_OPERATION_PAGE:
                        searchPhoneSummaryAct.showOperationPage();
                        break;

                }
                super.handleMessage(msg);
            }
        }
    }
}
