/*
 * Holds one app entry for browsing: name, version string, APK size, package name and version code,
 * plus icon and data descriptors that stay null until assigned.
 */
package com.lorsalix.backuphelper.Midware.AppBrowser.App;

public class AppDesc {
    public String       strAppName      = new String();             ///< APP名称
    public String       strVersion      = new String();             ///< APP版本（X.X.X）
    public long         lSize           = 0;                        ///< APK大小

    public String       strPackageName  = new String();             ///< APK包名
    public int          nVersionCode    = 0;                        ///< APK版本号
    public AppIconDesc  iconDesc;                                   ///< APK图标信息
    public AppDataDesc  appDataDesc;
};
