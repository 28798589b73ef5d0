/*
 * Tracks two kinds of notification permission: whether the system lets this app listen to
 * notifications, and a per-package flag that the app keeps itself. isNotifyAccessEnabled reads the
 * system's enabled-listener setting. openNotificationAccess shows an OK/Cancel dialog and, on OK,
 * opens the system listener settings. The per-package flags live in one private SharedPreferences
 * file keyed by package name, and a package with no entry reads as granted. Revoking a package
 * also sends a cancel broadcast naming that package to
 * NotificationManageService.MNotificationBroadcast.
 */
package com.lorsalix.backuphelper.Base.NotificationAccess;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.Service.NotificationManageService;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

import java.util.UUID;

public class NotificationAccessUtil {
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    /**
     * A fresh random int each time the class loads, so it can be negative and differs between
     * process starts; compare results against this field itself rather than a saved number.
     */
    public final static int NOTIFICATION_ACCESS_REQUEST_CODE = UUID.randomUUID().hashCode();

    // enabled_notification_listeners is a colon-separated list of flattened component names
    public static boolean isNotifyAccessEnabled(Context context) {
        //packageNames can't be null
        String pkgName = context.getPackageName();

        // Settings.Secure.getString returns null when the setting is absent; TextUtils.isEmpty
        // covers both null and empty, and the method then returns false.
        final String flat = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (String name : names) {
                // Malformed entries unflatten to null and are skipped. Only the package part is
                // matched, so any listener component of this app counts, e.g. "com.x/.A:com.y/.B"
                // gives two entries with packages com.x and com.y.
                final ComponentName cn = ComponentName.unflattenFromString(name);
                if (cn != null && TextUtils.equals(pkgName, cn.getPackageName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void openNotificationAccess(final Context context) {
        Util.ShowOKCancelDialog(
            context,
            R.string.notifications_access_grand_dialog,
            new Util.OKCancelDialogOnClickListener() {
                @Override
                public void OnOKClick(DialogEx dlg, View view) {
                    // An Activity opens the settings screen through startActivityForResult with
                    // request code 0; any other context uses a plain startActivity.
                    if (context instanceof Activity) {
                        ((Activity)context).startActivityForResult(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS), 0);
                    } else {
                        context.startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    }
                }

                // Cancel takes no action of its own here.
                @Override
                public void OnCancelClick(DialogEx dlg, View view) {

                }
            }
        );
    }

    private static final String PREFERENCE_NOTIFICATION_GRANT   = "notification_grant_pref";

    public static void setNotificationGrant(String packageName, boolean grant, Context context) {
        SharedPreferences           sp     = context.getSharedPreferences(PREFERENCE_NOTIFICATION_GRANT, Context.MODE_PRIVATE);
        SharedPreferences.Editor    editor = sp.edit();

        // Both branches put the boolean into the editor; only revoking also sends the cancel
        // broadcast below.
        if (grant) {
            editor.putBoolean(packageName, true);

        } else {
            editor.putBoolean(packageName, false);

            Intent intent = new Intent(context, NotificationManageService.MNotificationBroadcast.class);
            intent.setAction("com.lorsalix.MNotificationBroadcast.ACTION_CANCEL");
            intent.putExtra("packageName", packageName);
            context.sendBroadcast(intent);
        }

        // Writes the staged flag for either branch; apply updates memory at once and writes to
        // disk in the background.
        editor.apply();
    }

    public static boolean getNotificationGrant(String packageName, Context context) {
        SharedPreferences   sp     = context.getSharedPreferences(PREFERENCE_NOTIFICATION_GRANT, Context.MODE_PRIVATE);
        // Defaults to true: a package never passed to setNotificationGrant reads as granted.
        return sp.getBoolean(packageName, true);
    }

    public static void clearNotificationGrant(Context context) {
    }
}
