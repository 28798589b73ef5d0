/*
 * Builds a ClnAppInfo record for every package the PackageManager reports as installed, copying
 * its label, package name, version and whether it is a system app.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnAppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * 获取 {@link ClnAppInfo} 列表
     */
    public static List<ClnAppInfo> loadAllApps(Context context){

        PackageManager packageManager = context.getPackageManager();
        // Flags 0 requests no extra package data. The list is sized to this count, so trimToSize
        // has nothing to trim.
        List<PackageInfo> pkgInfos = packageManager.getInstalledPackages(0);
        ArrayList<ClnAppInfo> appList= new ArrayList<>(pkgInfos.size());

        for(PackageInfo pkgInfo : pkgInfos) {
            ClnAppInfo appInfo = new ClnAppInfo();
            // The label may be any CharSequence type, so it is converted to a String.
            appInfo.appName = pkgInfo.applicationInfo.loadLabel(packageManager).toString();
            appInfo.packageName = pkgInfo.packageName;
            appInfo.versionCode = pkgInfo.versionCode;
            appInfo.versionName = pkgInfo.versionName;
            appInfo.isSystemApp = isSystemApp(pkgInfo.applicationInfo);
            appList.add(appInfo);
        }

        appList.trimToSize();
        return appList;

    }


    /**
     * 判断是不是系统App
     */
    public static boolean isSystemApp(ApplicationInfo info) {
        // Returns true when either flag bit is set, so preinstalled apps and updated preinstalled
        // apps are both treated as system apps.
        return ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? true : (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

}
