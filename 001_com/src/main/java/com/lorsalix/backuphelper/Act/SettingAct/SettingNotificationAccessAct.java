/*
 * Lists installed non-system apps, each with a switch that turns notification access for that
 * package on or off through NotificationAccessUtil. On every resume the old loader thread is
 * stopped and joined, its queued messages are dropped and the list is cleared. A new AppInfoThread
 * then walks the installed packages and posts each user app to AppInfoHandler. The handler appends
 * the app on the main thread to the same list the AppAdapter displays. Switch clicks read the
 * current grant and write its inverse while holding mLock, which the loader also takes once per
 * package.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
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

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Base.NotificationAccess.NotificationAccessUtil;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.SwitchBtn.UIWSwitchBtn;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Notification Access权限设置
 *
 */
public class SettingNotificationAccessAct extends ActivityEx {

    /**
     * Same list instance as AppAdapter's (bound in init); it is changed only on the main thread,
     * in onResume and AppInfoHandler, never by the loader thread.
     */
    private ArrayList<AppInfo> mUserAppList;
    private AppAdapter mAppAdapter;
    private AppInfoThread mAppInfoThread;
    private AppInfoHandler mInfoHandler;
    /**
     * Held by the loader thread while it loads each package and by each switch click, so toggling
     * a grant waits at most for the current package.
     */
    private ReentrantLock mLock = new ReentrantLock(true);
    /**
     * The `what` code the loader puts on each user-app message; handleMessage acts on no other
     * code.
     */
    public static final int GET_USER_LIST = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.item_appmgr_notifications_access);
        setContentView(R.layout.act_setting_notification_access);
        // init must run here because onResume, which follows, uses mInfoHandler, mUserAppList and
        // mAppAdapter.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stopping and joining the previous loader first keeps two threads from feeding one list;
        // join blocks the main thread until the loop checks stopCmd, at most one package later.
        if (mAppInfoThread != null) {
            mAppInfoThread.setStopCmd();
            try {
                mAppInfoThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mAppInfoThread = null;
        }
        // Drops AppInfo messages the old thread already queued. Without this, if three apps were
        // queued before it stopped, they would be added to the freshly cleared list and then added
        // again by the new load.
        mInfoHandler.removeMessages(GET_USER_LIST);
        mUserAppList.clear();
        mAppAdapter.notifyDataSetChanged();
        mAppInfoThread = new AppInfoThread("SettingNotificationAccessAct.AppInfoThread");
        mAppInfoThread.start();
    }

    /**
     * The adapter is given mUserAppList itself, so the handler's add followed by
     * notifyDataSetChanged is enough to show a new row.
     */
    private void init() {
        mUserAppList = new ArrayList<AppInfo>();
        ListView appListView = (ListView)findViewById(R.id.app_list);
        mAppAdapter = new AppAdapter();
        assert appListView != null;
        appListView.setAdapter(mAppAdapter);
        mAppAdapter.setAppList(mUserAppList);
        mInfoHandler = new AppInfoHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same stop-and-join as onResume, so no loader keeps posting once the activity is
        // destroyed.
        if (mAppInfoThread != null) {
            mAppInfoThread.setStopCmd();
            try {
                mAppInfoThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mAppInfoThread = null;
        }
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a finished
     * activity reachable.
     */
    private static class AppInfoHandler extends Handler{
        private WeakReference<SettingNotificationAccessAct> reference;

        public AppInfoHandler(SettingNotificationAccessAct act){
            reference = new WeakReference<SettingNotificationAccessAct>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingNotificationAccessAct act = reference.get();

            if (act.mAppAdapter == null)
                return;

            // obj is the AppInfo the loader built for one user app.
            AppInfo appInfo = (AppInfo)msg.obj;
            switch (msg.what) {
                case GET_USER_LIST:
                    act.mUserAppList.add(appInfo);
                    act.mAppAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Fetches the package list once, then for each package under mLock builds an AppInfo and sends
     * it to mInfoHandler only when the app is not a system app.
     */
    private class AppInfoThread extends Thread{

        public AppInfoThread(String threadName) {
            super(threadName);
        }

        /**
         * Written from the main thread and read in the loop condition once per package, so a stop
         * takes effect after the package in progress.
         */
        private boolean stopCmd;

        @Override
        public void run() {
            super.run();
            List<PackageInfo> mPackages = getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < mPackages.size() && !stopCmd; i++) {
                mLock.lock();
                PackageInfo packageInfo = mPackages.get(i);
                // Icon and label are loaded for every package, including system ones that the flag
                // test below then skips.
                AppInfo appInfo = new AppInfo(
                        packageInfo.applicationInfo.loadIcon(getPackageManager()),
                        packageInfo.applicationInfo.loadLabel(getPackageManager()).toString(),
                        packageInfo.packageName);
                Message msg = Message.obtain();
                // A package counts as a user app when its FLAG_SYSTEM bit is 0; if that bit is
                // set, nothing is sent.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
                    msg.what = GET_USER_LIST;
                    msg.obj = appInfo;
                    mInfoHandler.sendMessage(msg);
                }
                // Releasing after each package lets a waiting switch click take the fair lock
                // before the next package.
                mLock.unlock();
            }
        }

        public void setStopCmd() {
            stopCmd = true;
        }

    }

    private class AppInfo {
        public Drawable icon;
        public String appName;
        public String packageName;

        public AppInfo(Drawable icon, String appName, String packageName) {
            this.icon = icon;
            this.appName = appName;
            this.packageName = packageName;
        }
    }

    private class AppAdapter extends BaseAdapter {
        /**
         * Placeholder so getCount works before init replaces it with the activity's list.
         */
        private List<AppInfo> appList = new ArrayList<AppInfo>();

        public void setAppList(List<AppInfo> appList) {
            this.appList = appList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return appList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates adapter_app_switch only when no view is recycled and keeps its child views
            // in a ViewHolder stored as the tag.
            if (convertView == null){
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.adapter_app_switch, null);
                viewHolder = new ViewHolder();
                viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                viewHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
                viewHolder.grantSwitch = (UIWSwitchBtn) convertView.findViewById(R.id.app_switch);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.appIcon.setImageDrawable(appList.get(position).icon);
            viewHolder.appName.setText(appList.get(position).appName);

            // The switch state is read again from NotificationAccessUtil on every bind, so a
            // recycled row never shows the previous app's state.
            if (NotificationAccessUtil.getNotificationGrant(appList.get(position).packageName, SettingNotificationAccessAct.this))
                viewHolder.grantSwitch.setChecked(true);
            else
                viewHolder.grantSwitch.setChecked(false);

            // A fresh listener is attached on each bind; its field captures the AppInfo at the
            // position being bound, so a recycled switch acts on its current app.
            viewHolder.grantSwitch.setOnClickListener(new View.OnClickListener() {
                AppInfo info = (AppInfo)getItem(position);

                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    // Toggles by reading the grant and writing its inverse rather than using the
                    // switch's checked state; the lock makes the click wait for the loader's
                    // current package.
                    mLock.lock();
                    NotificationAccessUtil.setNotificationGrant(info.packageName,
                            !NotificationAccessUtil.getNotificationGrant(info.packageName, SettingNotificationAccessAct.this),
                            SettingNotificationAccessAct.this);
                    mLock.unlock();
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView appIcon;
            TextView appName;
            UIWSwitchBtn grantSwitch;
        }
    }
}
