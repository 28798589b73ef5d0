/*
 * Listens to the system notification stream and keeps every posted notification in a static list.
 * It cancels at once any notification whose package NotificationAccessUtil does not grant. Removal
 * callbacks prune that list. The nested broadcast receiver cancels listed notifications by package
 * suffix, or all of them, through the static running instance, which is set only between onCreate
 * and onDestroy. Without a live instance the receiver's requests cancel nothing.
 */
package com.lorsalix.backuphelper.Service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.lorsalix.backuphelper.Base.NotificationAccess.NotificationAccessUtil;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationManageService extends NotificationListenerService {
    /**
     * Only the first created instance is stored, and onDestroy clears it whichever instance is
     * destroyed.
     */
    private static NotificationManageService manageService;
    /**
     * Shared by the service and the receiver. An entry is added before the grant check, so a
     * cancelled notification stays listed until onNotificationRemoved reports a match.
     */
    private static ArrayList<StatusBarNotification> notifications = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        if (manageService == null) {
            manageService = this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        manageService = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        notifications.add(sbn);
        if (!NotificationAccessUtil.getNotificationGrant(sbn.getPackageName(), this)) {
            //把避免回收成功之前没有回收的通知回收了。
            cancelNotificationCompat(sbn);
        }
    }

    private void cancelNotificationCompat(StatusBarNotification sbn) {
        // Lollipop and later cancel by the notification key, while older releases use the package,
        // tag and id overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(sbn.getKey());
        } else {
            cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Walks backwards so removing index i does not shift entries not yet visited. Every
        // duplicate with the same id, package and tag is dropped, and TextUtils.equals treats two
        // null tags as equal.
        for (int i = notifications.size() - 1; i >= 0; i--) {
            StatusBarNotification s = notifications.get(i);
            if (s.getId() == sbn.getId()
                    && TextUtils.equals(s.getPackageName(), sbn.getPackageName())
                    && TextUtils.equals(s.getTag(), sbn.getTag())) {
                notifications.remove(i);
            }
        }
    }

    /**
     * "com.lorsalix.MNotificationBroadcast.ACTION_CANCEL"
     */
    public static class MNotificationBroadcast extends BroadcastReceiver {
        public static final String ACTION_CANCEL = "com.lorsalix.MNotificationBroadcast.ACTION_CANCEL";
        public static final String ACTION_CANCEL_ALL = "com.lorsalix.MNotificationBroadcast.ACTION_CANCEL_ALL";


        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions other than the two constants match no case and do nothing.
            switch (intent.getAction()) {
                case ACTION_CANCEL:
                    String packageName = intent.getStringExtra("packageName");
                    for (StatusBarNotification s : notifications) {
                        // This is a suffix match, so an extra of "app" also cancels notifications
                        // from "my.app".
                        if (s.getPackageName().endsWith(packageName)) {
                            if (manageService != null) {
                                manageService.cancelNotificationCompat(s);
                            }
                        }
                    }
                    break;
                case ACTION_CANCEL_ALL:
                    for (StatusBarNotification s : notifications) {
                        if (manageService != null) {
                            manageService.cancelNotificationCompat(s);
                        }
                    }
                    break;
            }
        }
    }
}
