/*
 * Shows installed apps in two tabs, user and system, each row with a switch that adds or removes
 * the app from the AppLockUtil lock store. A background AppInfoThread builds one AppLockInfo per
 * installed package and posts it to AppInfoHandler, which on the main thread adds it to the user
 * or system list, locked entries first, and refreshes AppAdapter. The adapter shows the list the
 * radio group selects; a switch click writes the store, flips the entry and posts an update that
 * moves it within its list. mLock is shared by the loader thread and switch clicks, and onPause
 * starts or stops AppLockService to match the store.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Base.AppLock.AppLockUtil;
import com.lorsalix.backuphelper.Base.AppLock.RunningTaskManager;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.Service.AppLockService;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.SwitchBtn.UIWSwitchBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UITabSlideLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SettingAppLockAct extends ActivityEx
{

    /**
     * Message codes for AppInfoHandler: the GET codes carry a newly loaded entry from
     * AppInfoThread, the UPDATE codes carry an entry whose switch was just toggled, and user or
     * system picks which list changes.
     */
    public static final int GET_USER_LIST = 0x00;
    public static final int GET_SYS_LIST = 0x01;
    public static final int UPDATE_USER_LIST = 0x02;
    public static final int UPDATE_SYS_LIST = 0x03;

    /**
     * The adapter holds a reference to one of these two lists, not a copy, so entries the handler
     * adds show up as soon as it calls notifyDataSetChanged.
     */
    private AppAdapter mAppAdapter;
    private ArrayList<AppLockInfo> mUserAppList;
    private ArrayList<AppLockInfo> mSystemAppList;

    private RadioGroup mRadioGroup;

    private AppInfoHandler mInfoHandler;
    private AppInfoThread mAppInfoThread;

    private AppLockUtil mAppLockTool;
    /**
     * Fair lock, so a waiting switch click and the loader thread take it in arrival order; it
     * serializes a click's store write and message with the loader's handling of one package.
     */
    private ReentrantLock mLock = new ReentrantLock(true);

    /**
     * False until the first onStart; on later starts the activity finishes when RunningTaskManager
     * reports the permission unset.
     */
    private boolean mIsCheckedAtStart;
    /**
     * Time in milliseconds of the last press that isFastClick accepted.
     */
    private long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.widget_text_gesturepwd_app_lock));
        setContentView(R.layout.act_setting_applock_list);

        init();
    }

    private void init()
    {
        ((TextView) findViewById(R.id.customcaptiontext)).setText(R.string.widget_text_gesturepwd_app_lock);
        mAppLockTool = AppLockUtil.getInstance(this);
        mRadioGroup = (RadioGroup) findViewById(R.id.group_radio);
        // A press landing within 200 ms of the last accepted one is consumed here so the group
        // does not react; every other event passes through.
        mRadioGroup.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (isFastClick())
                    {
                        return true;
                    }
                }
                return false;
            }
        });
        final UITabSlideLayout tabSlideLayout = (UITabSlideLayout) findViewById(R.id.slide_tab_layout);
        ViewTreeObserver vto = tabSlideLayout.getViewTreeObserver();
        // Runs once, before the first draw, because only then is the measured width known; the
        // listener removes itself so later frames do not reset the tab layout, and the tab count
        // comes from the radio group's children.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                ViewTreeObserver observer = tabSlideLayout.getViewTreeObserver();
                observer.removeOnPreDrawListener(this);
                int viewWidth = tabSlideLayout.getMeasuredWidth();
                tabSlideLayout.setTabDesc(viewWidth, mRadioGroup.getChildCount())
                    .setDividerColorId(R.color.green_btn_txt_base);
                return true;
            }
        });
        // Keeps the radio selection in step with the slide layout: index 0 selects the user tab,
        // index 1 the system tab, and any other index is ignored.
        tabSlideLayout.addIndexChangeCallBack(new UITabSlideLayout.CheckIndexChangeCallBack()
        {
            @Override
            public void onIndexChecked(int index)
            {
                if (index == 0)
                {
                    mRadioGroup.check(R.id.radio_user);
                }
                else if (index == 1)
                {
                    mRadioGroup.check(R.id.radio_system);
                }
            }
        });

        // Moves the slide indicator to the user tab on each touch event that is not a rejected
        // fast press, and returns false so the radio button still handles the touch and becomes
        // checked.
        findViewById(R.id.radio_user).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN && isFastClick())
                {
                    return true;
                }
                tabSlideLayout.checkIndex(0);
                return false;
            }
        });
        // Same as the user button, for slide index 1.
        findViewById(R.id.radio_system).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN && isFastClick())
                {
                    return true;
                }
                tabSlideLayout.checkIndex(1);
                return false;
            }
        });
        // Swaps the list the adapter shows, so both lists keep filling in the background while
        // only the selected one is on screen.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                switch (checkedId)
                {
                    case R.id.radio_user:
                        mAppAdapter.setAppList(mUserAppList);
                        tabSlideLayout.checkIndex(0);
                        break;
                    case R.id.radio_system:
                        mAppAdapter.setAppList(mSystemAppList);
                        tabSlideLayout.checkIndex(1);
                        break;
                    default:
                        break;
                }
            }
        });

        // The lists and adapter are created before check() below, because the checked-change
        // listener dereferences mAppAdapter and these lists.
        mUserAppList = new ArrayList<AppLockInfo>();
        mSystemAppList = new ArrayList<AppLockInfo>();
        ListView appListView = (ListView) findViewById(R.id.app_list);
        mAppAdapter = new AppAdapter();
        appListView.setAdapter(mAppAdapter);
        mRadioGroup.check(R.id.radio_user);

        // The handler is created here on the main thread, so it delivers there, and before the
        // loader starts, since the loader posts to it from its first package.
        mInfoHandler = new AppInfoHandler(this);
        mAppInfoThread = new AppInfoThread("AppInfoThread");
        mAppInfoThread.start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // setStopCmd ends the loader loop before its next package, and Join is called before the
        // reference is dropped.
        if (mAppInfoThread != null)
        {
            mAppInfoThread.setStopCmd();
            mAppInfoThread.Join();
            mAppInfoThread = null;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The first start only records that it happened; on any later start the activity closes if
        // the permission check fails.
        if (!mIsCheckedAtStart)
        {
            mIsCheckedAtStart = true;
        }
        else
        {
            if (!RunningTaskManager.isStatAccessPermissionSet(this))
            {
                finish();
            }
        }
    }

    /**
     * 是否为连续快速点击
     */
    public boolean isFastClick()
    {
        // Returns true when under 200 ms have passed since the last accepted press, without moving
        // lastClickTime, so the window counts from the accepted press: presses at 1000, 1150 and
        // 1250 ms give false, true, false.
        boolean flag = false;
        long curClickTime = System.currentTimeMillis();
        if ((curClickTime - lastClickTime) < 200)
        {
            flag = true;
        }
        else
        {
            lastClickTime = curClickTime;
        }
        return flag;
    }


    /**
     * One row of the list. isLocked is flipped in place by the switch, and since equals is not
     * overridden, the handler's remove finds the entry by identity, which works because the same
     * object is posted back.
     */
    private class AppLockInfo
    {
        public Drawable icon;
        public String appName;
        public String packageName;
        public boolean isLocked;

        public AppLockInfo(Drawable icon, String appName, String packageName, boolean isLocked)
        {
            this.icon = icon;
            this.appName = appName;
            this.packageName = packageName;
            this.isLocked = isLocked;
        }
    }

    private class AppInfoThread extends ThreadEx
    {
        private boolean stopCmd;

        public AppInfoThread(String threadName)
        {
            super(threadName);
        }

        @Override
        public void run()
        {
            super.run();
            PackageManager packageManager = getPackageManager();
            // 获取系统中安装的所有软件信息
            List<PackageInfo> mPackages = packageManager.getInstalledPackages(0);
            // Read once before the loop, so each entry's isLocked reflects the store as it was
            // when loading started.
            List<String> appLockInfos = mAppLockTool.getLockableList();
            // Held while each package is loaded, so a lock-switch click waits at most for the
            // current package.
            for (int i = 0; i < mPackages.size() && !stopCmd; i++)
            {
                mLock.lock();
                PackageInfo packageInfo = mPackages.get(i);
                // 跳过本应用
                if (!packageInfo.packageName.startsWith(getPackageName()))
                {
                    // Icon and label are loaded here on the background thread; each entry starts
                    // unlocked and is marked below.
                    AppLockInfo appLockInfo = new AppLockInfo(packageInfo.applicationInfo.loadIcon(packageManager),
                        packageInfo.applicationInfo.loadLabel(packageManager).toString(),
                        packageInfo.packageName, false);
                    // The message code is chosen from FLAG_SYSTEM: clear sends the entry to the
                    // user list, set sends it to the system list, and the two tests cover every
                    // case.
                    Message msg = Message.obtain();
                    // 1、用户app
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                    {
                        msg.what = GET_USER_LIST;
                    }
                    // 2、系统app
                    else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0)
                    {
                        msg.what = GET_SYS_LIST;
                    }
                    // Membership in the lockable list marks the entry locked, so the handler
                    // places it at the top.
                    if (appLockInfos.contains(appLockInfo.packageName))
                    {
                        appLockInfo.isLocked = true;
                    }
                    msg.obj = appLockInfo;
                    mInfoHandler.sendMessage(msg);
                }
                // Released after each package, skipped ones included, so clicks can interleave
                // between packages.
                mLock.unlock();
            }
        }

        /**
         * Checked by the loop condition before each package; a package already in progress still
         * completes and posts.
         */
        public void setStopCmd()
        {
            stopCmd = true;
        }
    }

    private static class AppInfoHandler extends Handler
    {
        /**
         * Weak reference so a pending message does not keep a finished activity alive.
         */
        private WeakReference<SettingAppLockAct> reference;

        public AppInfoHandler(SettingAppLockAct act)
        {
            reference = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg)
        {
            SettingAppLockAct act = reference.get();
            // Messages arriving after the activity is collected, or before its adapter exists, are
            // dropped.
            if (act != null && act.mAppAdapter != null)
            {
                AppLockInfo appLockInfo = (AppLockInfo) msg.obj;
                switch (msg.what)
                {
                    case GET_USER_LIST:
                        // Locked entries are prepended and unlocked ones appended, so locked apps
                        // sit at the top in reverse load order while the rest keep package order:
                        // loading A (locked), B, C (locked) gives [C, A, B].
                        if (appLockInfo.isLocked)
                        {
                            act.mUserAppList.add(0, appLockInfo);
                        }
                        else
                        {
                            act.mUserAppList.add(appLockInfo);
                        }
                        act.mAppAdapter.notifyDataSetChanged();
                        break;
                    case GET_SYS_LIST:
                        if (appLockInfo.isLocked)
                        {
                            act.mSystemAppList.add(0, appLockInfo);
                        }
                        else
                        {
                            act.mSystemAppList.add(appLockInfo);
                        }
                        act.mAppAdapter.notifyDataSetChanged();
                        break;
                    case UPDATE_USER_LIST:
                        // Removes the exact object the click posted, then reinserts it at the top
                        // if now locked or at the end if unlocked: unlocking A in [A, B, C] gives
                        // [B, C, A].
                        act.mUserAppList.remove(appLockInfo);
                        act.mAppAdapter.notifyDataSetChanged();
                        if (appLockInfo.isLocked)
                        {
                            // 添加到顶部
                            act.mUserAppList.add(0, appLockInfo);
                        }
                        else
                        {
                            act.mUserAppList.add(appLockInfo);
                        }
                        act.mAppAdapter.notifyDataSetChanged();
                        break;
                    case UPDATE_SYS_LIST:
                        // Same move as above, within the system list.
                        act.mSystemAppList.remove(appLockInfo);
                        act.mAppAdapter.notifyDataSetChanged();
                        if (appLockInfo.isLocked)
                        {
                            // 添加到顶部
                            act.mSystemAppList.add(0, appLockInfo);
                        }
                        else
                        {
                            act.mSystemAppList.add(appLockInfo);
                        }
                        act.mAppAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private class AppAdapter extends BaseAdapter
    {

        /**
         * Empty until setAppList supplies one of the activity's lists from the radio listener.
         */
        private List<AppLockInfo> appList = new ArrayList<AppLockInfo>();

        public void setAppList(List<AppLockInfo> appList)
        {
            this.appList = appList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return appList.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the AppLockInfo itself; the click listener below relies on that cast.
            return appList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            // Inflated rows keep their child views in a ViewHolder tag so recycled rows skip the
            // lookups.
            if (convertView == null)
            {
                convertView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.adapter_app_switch, null);
                viewHolder = new ViewHolder();
                viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                viewHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
                viewHolder.appLock = (UIWSwitchBtn) convertView.findViewById(R.id.app_switch);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.appIcon.setImageDrawable(appList.get(position).icon);
            viewHolder.appName.setText(appList.get(position).appName);
            // The switch state is set on every bind because a recycled row still shows its
            // previous app's state.
            if (appList.get(position).isLocked)
            {
                viewHolder.appLock.setChecked(true);
            }
            else
            {
                viewHolder.appLock.setChecked(false);
            }
            // A new listener is attached on each bind; its info field is set when the listener is
            // created, so it captures the app at this position at bind time rather than at click
            // time.
            viewHolder.appLock.setOnClickListener(new View.OnClickListener()
            {
                AppLockInfo info = (AppLockInfo) getItem(position);

                @Override
                public void onClick(View v)
                {
                    // Under mLock the store write, the flag flip and the change callback happen as
                    // one step relative to the loader; the UPDATE code follows the tab checked at
                    // click time, whose list holds this row.
                    mLock.lock();
                    Message msg = Message.obtain();
                    if (!info.isLocked)
                    {
                        mAppLockTool.insertLockInfo(info.packageName, true);
                        info.isLocked = true;
                    }
                    else
                    {
                        mAppLockTool.deleteLockInfo(info.packageName);
                        info.isLocked = false;
                    }
                    // The callback from AppLockUtil is notified after every change, lock or unlock
                    // alike.
                    mAppLockTool.getInfoChangedCallBack().lockedAppInfoChanged();
                    if (mRadioGroup.getCheckedRadioButtonId() == R.id.radio_user)
                    {
                        msg.what = UPDATE_USER_LIST;
                    }
                    else if (mRadioGroup.getCheckedRadioButtonId() == R.id.radio_system)
                    {
                        msg.what = UPDATE_SYS_LIST;
                    }
                    msg.obj = info;
                    mInfoHandler.sendMessage(msg);
                    mLock.unlock();
                }
            });
            return convertView;
        }

        class ViewHolder
        {
            ImageView appIcon;
            TextView appName;
            UIWSwitchBtn appLock;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // On leaving the screen the service is started if it is not running and the lockable list
        // has entries, or stopped if it is running and the locked list is empty; otherwise nothing
        // changes. The service is found by its class name string.
        if (!AppLockUtil.isWorking(this, "com.lorsalix.backuphelper.Service.AppLockService")
            && AppLockUtil.getInstance(this).getLockableList().size() > 0)
        {
            Intent intent = new Intent(this, AppLockService.class);
            startService(intent);
        }
        else if (AppLockUtil.isWorking(this, "com.lorsalix.backuphelper.Service.AppLockService")
            && AppLockUtil.getInstance(this).getLockedList().size() <= 0)
        {
            Intent intent = new Intent(this, AppLockService.class);
            stopService(intent);
        }
    }
}
