/*
 * Wraps Android's PackageManager in a lazily created singleton that reads app and APK metadata and
 * installs, uninstalls and moves apps, using a root shell when PermissonManagerEx reports root
 * access and system intents otherwise. Install and uninstall calls register an observer in a
 * static map keyed by "INSTALL" or "UNINSTALL" plus the package name. PackageChangedReceiver later
 * finds that key when the package broadcast arrives, calls the observer once and removes it. Lists
 * of installed apps and of APK files on external storage are built on background threads by
 * preload, with bits in mPreloadingMask marking each load in progress so the Async getters return
 * null until it ends. Moving an app copies a helper jar out of assets and runs a class from it
 * through app_process under su, parsing its printed output as a result code.
 */
package com.lorsalix.backuphelper.Base.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PackageManagerEx
{
    public static final int ERR_MOVE_SUCCEEDED = 1;
    /**
     * Upper bound on how long uninstallSystemApp waits for its root shell before it broadcasts an
     * error.
     */
    private static final long OPTR_TIMEOUT = 1*10*1000;//10s

    /**
     * Negative codes are failures; moveApp starts from ERR_MOVE_FAILED_UNKNOWN and keeps it
     * whenever the helper can't be run or its output can't be parsed, otherwise it passes on
     * whatever integer the helper printed.
     */
    public static final int ERR_MOVE_FAILED_INSUFFICIENT_STORAGE = -1;
    public static final int ERR_MOVE_FAILED_DOESNT_EXIST = -2;
    public static final int ERR_MOVE_FAILED_SYSTEM_PACKAGE = -3;
    public static final int ERR_MOVE_FAILED_FORWARD_LOCKED = -4;
    public static final int ERR_MOVE_FAILED_INVALID_LOCATION = -5;
    public static final int ERR_MOVE_FAILED_INTERNAL_ERROR = -6;
    public static final int ERR_MOVE_FAILED_OPERATION_PENDING = -7;
    public static final int ERR_MOVE_FAILED_CUSTOM_ERROR = -8;
    public static final int ERR_MOVE_FAILED_TIMEOUT = -9;
    public static final int ERR_MOVE_FAILED_UNKNOWN = -10;

    /**
     * First argument given to the helper class in moveApp, followed by the quoted package name and
     * the location code.
     */
    private static final String COMMAND_MOVE_PACKAGE = "movePackage";
    /**
     * Custom action that uninstallSystemApp broadcasts on timeout, on stderr output or on an
     * exception; PackageChangedReceiver turns it into onInstallError.
     */
    private static final String ACTION_INSTALL_PACKAGE_ERROR = "com.lorsalix.backuphelper.ACTION_INSTALL_PACKAGE_ERROR";

    private static PackageManagerEx mInstance = null;
    private static Context mContext = null;
    /**
     * Class that moveApp runs through app_process, loaded from the jar copied out of assets.
     */
    public static final String DEX_PACKAGE_MANAGER_CLASSNAME = "com.velmelio.utils.AppMgr";
    public static final String DEX_PROCESS_MANAGER_CLASSNAME = "com.procmgr.utils.ProcMgr";

    /**
     * Key prefixes keep an install and an uninstall observer for the same package apart in
     * mPackagesBeingChanged, e.g. "INSTALLcom.example.app" versus "UNINSTALLcom.example.app".
     */
    private static final String PREFIX_INSTALL  = "INSTALL";
    private static final String PREFIX_UNINSTALL = "UNINSTALL";

    /**
     * Pending observers keyed by prefix plus package name; static so the receiver, which the
     * system creates, can reach it, and null until getInstance runs. A second registration under
     * the same key replaces the first.
     */
    private static HashMap<String, PackageInstallObserver> mPackagesBeingChanged = null;

    /**
     * Cached results of the background loads in preload; null until the first load finishes, then
     * replaced, not merged, by each later load.
     */
    private List<AppInfo>                               mPreloadUserAppInfo         = null;
    private List<AppInfo>                               mPreloadSysAppInfo          = null;
    private List<AppInfo>                               mPreloadAllAppInfo          = null;
    /**
     * Start as empty lists, so getApkInfoAsync returns an empty list rather than null before any
     * scan has run.
     */
    private List<ApkInfo>                               mPreloadInstalledApkInfo    = new ArrayList<ApkInfo>();
    private List<ApkInfo>                               mPreloadNotInstalledApkInfo = new ArrayList<ApkInfo>();
    /**
     * Holds the PRELOADING_ bits of loads currently running; each load thread sets its bit when it
     * begins and clears it when done.
     */
    private int                                         mPreloadingMask             = 0;

    /**
     * Filters for getInstalledAppInfo; APP_SYSTEM and APP_USER are also the values stored in
     * AppInfo.mFlag.
     */
    public static final int APP_ALL = 100;
    public static final int APP_SYSTEM = 101;
    public static final int APP_USER = 102;

    public static final int APP_LOCATION_INTERNAL = 103;
    public static final int APP_LOCATION_EXTERNAL = 104;

    /**
     * Targets for movePackage: APP_MOVE_INTERNAL maps to INSTALL_LOCATION_INTERNAL_ONLY, any other
     * value to INSTALL_LOCATION_PREFER_EXTERNAL.
     */
    public static final int APP_MOVE_INTERNAL = 300;
    public static final int APP_MOVE_EXTERNAL_MEDIA = 301;

    /**
     * ApkInfo.mFlag values; scanApks assigns APK_UNINSTALLED or one of the three version
     * comparisons, and getApkInfoAsync picks the not-installed list only for APK_UNINSTALLED.
     */
    public static final int APK_UNINSTALLED = 200;
    public static final int APK_INSTALLED = 201;
    public static final int APK_SAME_VERSION = 202;
    public static final int APK_NEWER_VERSION = 203;
    public static final int APK_OLDER_VERSION = 204;

    /**
     * Bit flags that can be OR-ed into one preload mask, e.g. 0x01 | 0x08 = 0x09 loads user apps
     * and scans APKs at the same time.
     */
    public static final int PRELOADING_USER_APPINFO = 0x01;
    public static final int PRELOADING_SYSTEM_APPINFO = 0x02;
    public static final int PRELOADING_ALL_APPINFO = 0x04;
    public static final int PRELOADING_APKINFO = 0x08;

    /**
     * Snapshot of one installed package as read by getAppInfo or getInstalledAppInfo.
     */
    public static class AppInfo
    {
        public String   mPackageName;
        public Drawable mIcon;
        public String   mLabel;
        public String   mVersionName;
        public int      mVersionCode;
        public String   mSourceDir;
        /**
         * True only for non-system apps whose installLocation is anything other than
         * INSTALL_LOCATION_INTERNAL_ONLY.
         */
        public boolean  mCanMove;
        /**
         * APP_SYSTEM or APP_USER.
         */
        public int      mFlag;
        /**
         * APP_LOCATION_EXTERNAL when FLAG_EXTERNAL_STORAGE is set, else APP_LOCATION_INTERNAL.
         */
        public int      mInstallLocation;
    }

    /**
     * One APK file found by scanApks, with its metadata read from the archive rather than from the
     * installed package.
     */
    public static class ApkInfo
    {
        public String   mPackageName;
        public Drawable mIcon;
        public String   mLabel;
        public String   mVersionName;
        public int      mVersionCode;
        /**
         * Result of comparing with the installed copy: APK_UNINSTALLED, APK_NEWER_VERSION,
         * APK_OLDER_VERSION or APK_SAME_VERSION.
         */
        public int      mFlag;
        public String   mFileName;
        public String   mFilePath;
    }

    /**
     * Delivers package broadcasts to observers registered by the install and uninstall methods;
     * each observer fires at most once because its entry is removed right after the call.
     */
    public static class PackageChangedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Lg.e(">>>>>>>>>>>>>>>>>>>onReceive:" + intent.getAction());
            // Broadcasts that arrive before getInstance has created the map are ignored.
            if( mPackagesBeingChanged == null )
                return;

            // For a data URI such as "package:com.example.app" the scheme-specific part is
            // "com.example.app", the bare package name used in the keys.
            String packageName = intent.getData().getSchemeSpecificPart();
            // An install over an existing package can arrive as REPLACED rather than ADDED, so
            // both complete an install wait.
            if( intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) )
            {
                PackageInstallObserver observer = mPackagesBeingChanged.get(PREFIX_INSTALL + packageName);
                if( observer!=null )
                {
                    observer.onPackageAdded(packageName);
                    mPackagesBeingChanged.remove(PREFIX_INSTALL + packageName);
                }
            }
            else if( intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) )
            {
                PackageInstallObserver observer = mPackagesBeingChanged.get(PREFIX_UNINSTALL + packageName);
                if( observer!=null )
                {
                    observer.onPackageRemoved(packageName);
                    mPackagesBeingChanged.remove(PREFIX_UNINSTALL + packageName);
                }
            }
            else if(intent.getAction().equals(ACTION_INSTALL_PACKAGE_ERROR)) {
                Lg.e("Broadcast:com.lorsalix.backuphelper.ACTION_INSTALL_PACKAGE_ERROR--->"+packageName);
                // Looked up under the uninstall key because uninstallSystemApp, which sends this
                // action, registers its observer there.
                PackageInstallObserver observer = mPackagesBeingChanged.get(PREFIX_UNINSTALL + packageName);
                if( observer!=null )
                {
                    observer.onInstallError(packageName);
                    mPackagesBeingChanged.remove(PREFIX_UNINSTALL + packageName);
                }
            }
            else
                Lg.e(">>>>>>>>>>>>>>>>>>>>>>onReceive() unhandled intent:" + intent.getAction().toString());
        }
    };

    /**
     * Synchronized so concurrent first calls create one instance, together with the context and
     * observer map that the receiver and every instance method rely on.
     */
    public synchronized static PackageManagerEx getInstance()
    {
        if( mInstance == null )
        {
            mContext = AppMain.GetApplication().getBaseContext();
            mPackagesBeingChanged = new HashMap<String, PackageInstallObserver>();
            mInstance = new PackageManagerEx();
        }

        return mInstance;
    }

    /**
     * Whether an install or uninstall started here still waits for its package broadcast.
     */
    public static boolean isChangingPackages()
    {
        // False before getInstance, and false again once every registered observer has been called
        // and removed; an operation whose broadcast never comes keeps this true.
        return mPackagesBeingChanged != null && !mPackagesBeingChanged.isEmpty();
    }

    // Wraps a value in single quotes so the shell treats it as one literal argument
    private static String shellQuote( String value )
    {
        // Closes the quote, adds an escaped quote and reopens it, so a'b becomes 'a'\''b'; a null
        // value becomes the literal 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     *
     * 获取指定apk文件包名
     *
     * @param apkFilePath  指定apk文件路径
     */
    public String getPackageNameByApk( String apkFilePath )
    {
        PackageInfo pi;

        PackageManager pm = mContext.getPackageManager();
        // Reads the archive without installing it; null means the file couldn't be parsed as a
        // package, and the method then returns null.
        pi = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
        if( pi != null )
            return pi.applicationInfo.packageName;
        else
            return null;
    }

    /**
     *
     * 获取本软件包名
     *
     */
    public String getCurrentPackageName()
    {
        return mContext.getPackageName();
    }

    /**
     *
     * 获取指定应用的信息
     *
     */
    public AppInfo getAppInfo(String packageName)
    {
        AppInfo appInfo;
        PackageManager pm = mContext.getPackageManager();

        try
        {
            appInfo = new AppInfo();
        }
        catch( Exception e )
        {
            return null;
        }

        try
        {
            // Throws NameNotFoundException for a package that isn't installed; that and any other
            // exception fall through to the null return below.
            PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
            appInfo.mCanMove = false;
            appInfo.mPackageName = pinfo.packageName;
            appInfo.mVersionName = pinfo.versionName;
            appInfo.mVersionCode = pinfo.versionCode;
            appInfo.mSourceDir = pinfo.applicationInfo.sourceDir;
            appInfo.mIcon = pinfo.applicationInfo.loadIcon(pm);
            appInfo.mLabel = pinfo.applicationInfo.loadLabel(pm).toString();

            // Only FLAG_SYSTEM counts here, while getInstalledAppInfo and isSystemApp also count
            // FLAG_UPDATED_SYSTEM_APP, so an updated system app gets APP_USER here but APP_SYSTEM
            // there.
            if( (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 )
                appInfo.mFlag = APP_SYSTEM;
            else
            {
                appInfo.mFlag = APP_USER;
                if( pinfo.installLocation != PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY )
                    appInfo.mCanMove = true; //用户安装的app，才可以转移app到外部存储
            }

            if( (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0 )
                appInfo.mInstallLocation = APP_LOCATION_EXTERNAL;
            else
                appInfo.mInstallLocation = APP_LOCATION_INTERNAL;
            return appInfo;
        }
        catch( Exception e )
        {
        }
        return null;
    }

    /**
     *
     * 获取已安装app信息
     *
     * @param flag 指定app类型:APP_ALL, APP_SYSTEM, APP_USER
     */
    public List<AppInfo> getInstalledAppInfo( int flag )
    {
        // Loads label and icon for every listed package, which can take a while; preload runs this
        // on background threads.
        PackageManager pm = mContext.getPackageManager();
        ArrayList<AppInfo> info = new ArrayList<AppInfo>();

        List<PackageInfo> packageInfo = pm.getInstalledPackages(0);
        for( int i = 0; i < packageInfo.size(); i++ )
        {
            PackageInfo pinfo = packageInfo.get(i);
            boolean isSystemApp = false;
            // An updated system app counts as system here, so APP_USER leaves it out.
            if( ((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) )
                isSystemApp = true;

            // APP_ALL, or any value other than APP_SYSTEM and APP_USER, keeps every package.
            if( flag == APP_SYSTEM && !isSystemApp )
                continue;
            if( flag == APP_USER && isSystemApp )
                continue;

            AppInfo ainfo = new AppInfo();
            ainfo.mCanMove = false;
            ainfo.mPackageName = pinfo.packageName;

            ainfo.mVersionName = pinfo.versionName;
            ainfo.mVersionCode = pinfo.versionCode;
            ainfo.mSourceDir = pinfo.applicationInfo.sourceDir;
            ainfo.mLabel = pinfo.applicationInfo.loadLabel(pm).toString();
            ainfo.mIcon = pinfo.applicationInfo.loadIcon(pm);

            if( isSystemApp )
                ainfo.mFlag = APP_SYSTEM;
            else
            {
                ainfo.mFlag = APP_USER;
                if( pinfo.installLocation != PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY )
                    ainfo.mCanMove = true; //用户安装的app，才可以转移app到外部存储
            }

            if( (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0 )
                ainfo.mInstallLocation = APP_LOCATION_EXTERNAL;
            else
                ainfo.mInstallLocation = APP_LOCATION_INTERNAL;
            info.add(ainfo);
        }
        return info;
    }

    /**
     *
     * 判断app是否安装
     *
     * @param packageName 指定app包名
     */
    public boolean isAppInstalled( String packageName ){
        boolean installed = false;
        PackageManager pm = mContext.getPackageManager();

        try{
            // getPackageInfo throws rather than returning null for a missing package, so the catch
            // is what yields false.
            if( pm.getPackageInfo(packageName, 0) != null )
                installed = true;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            installed = false;
        }
        return installed;
    }

    /**
     *
     * 判断app是否为系统软件
     *
     * @param packageName 指定app包名
     */
    boolean isSystemApp( String packageName )
    {
        boolean isSystem = false;
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pinfo = null;

        try
        {
            pinfo = pm.getPackageInfo(packageName, 0);
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return false;
        }

        // Either flag makes the package a system app, so a system app that has been updated still
        // counts.
        if( pinfo != null && ((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) )
            isSystem = true;
        return isSystem;
    }

    /**
     *
     * 安装app
     *
     * @param apkFilePath 安装包路径
     * @param callback 安装成功后的回调接口
     */
    public void installPackage(String apkFilePath, PackageInstallObserver callback )
    {
        // A missing file does nothing: no observer is registered, no installer runs and the caller
        // gets no signal.
        File file = new File(apkFilePath);
        if( file.exists() )
        {
            if( callback != null )
            {
                // Registered before the install starts so the package broadcast can't arrive
                // first; if the APK can't be parsed the name is null and the key becomes
                // "INSTALLnull".
                String packageName = this.getPackageNameByApk(apkFilePath);
                mPackagesBeingChanged.put(PREFIX_INSTALL + packageName, callback);
            }

            // Without root the system installer screen is shown and the user decides; the observer
            // fires only if the package broadcast later arrives.
            if( false == PermissonManagerEx.getInstance().isRootAccessEnabled() )
            {// 非root方式
                Intent intent = new Intent();
                // Needed because the context is the application's base context, not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
                mContext.startActivity(intent);
            }
            else
            {// root方式
                Process process = null;
                PrintWriter pw = null;
                try
                {
                    // Commands are written to the standard input of the su process and run in
                    // order by its shell.
                    process = Runtime.getRuntime().exec("su");
                    pw = new PrintWriter(process.getOutputStream());
                    // Makes the file readable, not writable, by others so pm install can read it.
                    pw.println("chmod 644 " + shellQuote(apkFilePath));
                    pw.println("export LD_LIBRARY_PATH=/vendor/lib:/system/lib");
                    // -r replaces a package that is already installed instead of failing.
                    pw.println("pm install -r " + shellQuote(apkFilePath));
                    // exit ends the shell so waitFor below returns.
                    pw.println("exit");
                    pw.flush();
                    pw.close();

                    // Blocks the calling thread until the shell exits; the observer is still
                    // called only from the receiver, not here.
                    process.waitFor();

                    Log.e("APP_TAG", "Root installation complete.");
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Ends the process even when an exception cut the wait short.
                    if( process != null )
                        process.destroy();
                }
            }
        }
    }

    /**
     *
     * 卸载app
     *
     * @param packageName 需要卸载的app包名
     * @param callback 卸载成功后的回调接口
     */
    public void uninstallPackage(String packageName, PackageInstallObserver callback )
    {
        // Unlike installPackage, this registers without checking that the package exists, so the
        // entry stays until a matching removal broadcast arrives.
        if( callback != null )
            mPackagesBeingChanged.put(PREFIX_UNINSTALL + packageName, callback);

        if( PermissonManagerEx.getInstance().isRootAccessEnabled() == false )
        {// 非root方式
            // The package: URI tells the system uninstall screen which app to offer for removal.
            Uri uri = Uri.parse("package:" + packageName);
            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        else
        {// root方式
            Process process = null;
            PrintWriter pw = null;
            try
            {
                // Same su pattern as installPackage without the chmod step, and with the same
                // blocking wait.
                process = Runtime.getRuntime().exec("su");
                pw = new PrintWriter(process.getOutputStream());
                pw.println("LD_LIBRARY_PATH=/vendor/lib:/system/lib");
                pw.println("pm uninstall " + shellQuote(packageName));
                pw.println("exit");
                pw.flush();
                pw.close();
                process.waitFor();
            }
            catch( Exception e )
            {
                Lg.e("uninstallPackage Exception:" + e.getMessage());
            }
            finally
            {
                if( process != null )
                    process.destroy();
            }
        }
    }

    /**
     *
     * 批量安装apk, 每装好一个回调一次 onPackageAdded
     *
     * @param apkFilePathList 需要安装的apk文件路径
     * @param callback 安装成功后的回调接口
     */
    public void installMassPackage(List<String> apkFilePathList, PackageObserver callback )
    {
        // Each path gets its own wrapper and map entry; with root each install blocks in turn,
        // without root one installer screen starts per file. Two APKs of one package share a key,
        // so the later registration replaces the earlier.
        for( String apkFilePath : apkFilePathList )
            installPackage(apkFilePath, toInstallObserver(callback));
    }

    /**
     *
     * 批量卸载app, 每卸载一个回调一次 onPackageRemoved
     *
     * @param packageNameList 需要卸载的app包名
     * @param callback 卸载成功后的回调接口
     */
    public void uninstallMassPackage(List<String> packageNameList, PackageObserver callback )
    {
        // Same per-item pattern as installMassPackage: one uninstall and one key per package name.
        for( String packageName : packageNameList )
            uninstallPackage(packageName, toInstallObserver(callback));
    }

    // Errors are not reported to a PackageObserver, which has no callback for them.
    private static PackageInstallObserver toInstallObserver( final PackageObserver callback )
    {
        // A null callback yields a null observer, so installPackage and uninstallPackage register
        // nothing.
        if( callback == null )
            return null;

        return new PackageInstallObserver()
        {
            @Override
            public void onPackageAdded(String packageName) { callback.onPackageAdded(packageName); }
            @Override
            public void onPackageRemoved(String packageName) { callback.onPackageRemoved(packageName); }
            @Override
            public void onInstallError(String packageName) { }
        };
    }

    /**
     *
     * 卸载系统App
     *
     * @param apkPath 需要卸载app的安装包路径
     * @param callback 卸载成功后的回调接口
     */
    public void uninstallSystemApp(String apkPath, PackageInstallObserver callback )
    {
        // Needs root; without it the call returns with no observer registered and no broadcast
        // sent.
        if( PermissonManagerEx.getInstance().isRootAccessEnabled() == false )
            return;

        // Keyed by the package name read from the APK so both the removal broadcast and the error
        // broadcasts below find it.
        if( callback != null )
            mPackagesBeingChanged.put(PREFIX_UNINSTALL + this.getPackageNameByApk(apkPath), callback);

        Process process = null;
        PrintWriter pw = null;

        String apkName = this.getPackageNameByApk(apkPath);
        try
        {
            process = Runtime.getRuntime().exec("su");
            pw = new PrintWriter(process.getOutputStream());
            // /system is made writable only for the rm and remounted read-only right after it.
            pw.println("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system");
            pw.println("rm " + shellQuote(apkPath));
            pw.println("mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system");
            pw.println("exit");
            pw.flush();
            pw.close();

            // waitFor runs on a separate thread so this thread can stop waiting after
            // OPTR_TIMEOUT; join returns on exit or on timeout, whichever comes first.
            TickThread tick = new TickThread(process);
            tick.start();
            tick.join(OPTR_TIMEOUT);

            // exit still null means the shell didn't finish in time, or its wait was interrupted,
            // and either counts as an error.
            if( tick.exit == null )
            {
                Intent intent = new Intent(ACTION_INSTALL_PACKAGE_ERROR);
                intent.setData(Uri.parse("package:" + apkName));
                mContext.sendBroadcast(intent);
            }
            else
            {
                // After a normal exit any line on stderr is treated as failure; only the first
                // line is read and logged.
                BufferedReader eis = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String msg = eis.readLine();
                if( msg != null )
                {
                    Lg.e(">>>>>>>>>>>>>>>>>>>>>>>> ERROR STREAM MSG >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + msg);
                    Intent intent = new Intent(ACTION_INSTALL_PACKAGE_ERROR);
                    intent.setData(Uri.parse("package:" + apkName));
                    mContext.sendBroadcast(intent);
                }
            }
        }
        catch( Exception e )
        {
            // An exception anywhere above also sends the error broadcast, so a registered observer
            // still hears back.
            Lg.e(">>>>>>>>>>>>>>>>>>>>>>>> Exception >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + e.getMessage());
            Intent intent = new Intent(ACTION_INSTALL_PACKAGE_ERROR);
            intent.setData(Uri.parse("package:" + apkName));
            mContext.sendBroadcast(intent);
        }
        finally
        {
            // Kills the shell if it is still running after a timeout.
            if( process != null )
                process.destroy();
        }
    }

    /**
     * Walks dir depth-first and sorts each parsable APK into listInstalled or listNotInstalled by
     * looking up the same package among installed apps.
     */
    private void scanApks( List<ApkInfo> listInstalled, List<ApkInfo> listNotInstalled, File dir )
    {
        int i;
        File[] files = dir.listFiles();
        // listFiles returns null for an unreadable path or one that isn't a directory; such a path
        // is skipped silently.
        if( files == null )
            return;

        for( File file : files )
        {
            if( file.isDirectory() )
            {
                this.scanApks(listInstalled, listNotInstalled, file);
            }
            else
            {
                String name = file.getName();
                i = name.lastIndexOf(".");
                // The extension match ignores case, so "Game.APK" counts; a name without a dot
                // gives -1 and is skipped.
                if( i != -1 && name.substring(i).equalsIgnoreCase(".apk") )
                {
                    String absPath = file.getAbsolutePath();
                    PackageInfo info;
                    PackageManager pm = mContext.getPackageManager();
                    info = pm.getPackageArchiveInfo(absPath, PackageManager.GET_ACTIVITIES);

                    // Files that don't parse as packages go into neither list.
                    if( info != null )
                    {
                        ApkInfo apk = new ApkInfo();
                        apk.mFilePath = absPath;
                        apk.mFileName = file.getName();
                        apk.mPackageName = info.packageName;
                        apk.mVersionName = info.versionName;
                        apk.mVersionCode = info.versionCode;
                        // Pointing both source paths at the file lets loadLabel and loadIcon read
                        // the label and icon from this APK.
                        info.applicationInfo.sourceDir = absPath;
                        info.applicationInfo.publicSourceDir = absPath;
                        apk.mLabel = info.applicationInfo.loadLabel(pm).toString();
                        apk.mIcon = info.applicationInfo.loadIcon(pm);

                        // getAppInfo returns null both for a package that isn't installed and for
                        // any lookup error, so either case is listed as not installed.
                        AppInfo pkgInfo = this.getAppInfo(apk.mPackageName);
                        if( pkgInfo == null )
                        {
                            apk.mFlag = APK_UNINSTALLED;
                            listNotInstalled.add(apk);
                        }
                        else
                        {
                            // Only versionCode decides, e.g. an APK at 5 against an installed 3 is
                            // APK_NEWER_VERSION; versionName isn't compared.
                            if( apk.mVersionCode > pkgInfo.mVersionCode )
                                apk.mFlag = APK_NEWER_VERSION;
                            else if( apk.mVersionCode < pkgInfo.mVersionCode )
                                apk.mFlag = APK_OLDER_VERSION;
                            else
                                apk.mFlag = APK_SAME_VERSION;
                            listInstalled.add(apk);
                        }
                    }
                }
            }
        }
    }

    private void getApkInfo(){
        // Scans from the external storage root through every subdirectory, so it can take long;
        // preload runs it on its own thread.
        File dir = Environment.getExternalStorageDirectory();
        // Each scan fills new lists and then hands them out, so lists handed out earlier stay
        // as they were.
        List<ApkInfo> listInstalled = new ArrayList<ApkInfo>();
        List<ApkInfo> listNotInstalled = new ArrayList<ApkInfo>();
        this.scanApks(listInstalled, listNotInstalled, dir);
        mPreloadInstalledApkInfo = listInstalled;
        mPreloadNotInstalledApkInfo = listNotInstalled;
    }

    public int getPreloadingMask(){
        return mPreloadingMask;
    }

    /**
     * Starts one background thread per requested bit whose load isn't already marked as running,
     * e.g. mask 0x09 starts the user-app load and the APK scan. Returns at once; results land in
     * the cached fields later.
     */
    public synchronized void preload( int mask )
    {
        if( (mask & PRELOADING_SYSTEM_APPINFO) != 0 && (mPreloadingMask & PRELOADING_SYSTEM_APPINFO) == 0 )
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Setting the bit before loading and clearing it after the list is stored is
                    // what makes the Async getters return null during the load.
                    synchronized( PackageManagerEx.this ) { mPreloadingMask |= PRELOADING_SYSTEM_APPINFO; }
                    mPreloadSysAppInfo = getInstalledAppInfo(APP_SYSTEM);
                    synchronized( PackageManagerEx.this ) { mPreloadingMask &= ~PRELOADING_SYSTEM_APPINFO; }
                }
            }).start();
        }
        if( (mask & PRELOADING_USER_APPINFO) != 0 && (mPreloadingMask & PRELOADING_USER_APPINFO) == 0 )
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized( PackageManagerEx.this ) { mPreloadingMask |= PRELOADING_USER_APPINFO; }
                    mPreloadUserAppInfo = getInstalledAppInfo(APP_USER);
                    synchronized( PackageManagerEx.this ) { mPreloadingMask &= ~PRELOADING_USER_APPINFO; }
                }
            }).start();
        }
        if( (mask & PRELOADING_ALL_APPINFO) != 0 && (mPreloadingMask & PRELOADING_ALL_APPINFO) == 0 )
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized( PackageManagerEx.this ) { mPreloadingMask |= PRELOADING_ALL_APPINFO; }
                    mPreloadAllAppInfo = getInstalledAppInfo(APP_ALL);
                    synchronized( PackageManagerEx.this ) { mPreloadingMask &= ~PRELOADING_ALL_APPINFO; }
                }
            }).start();
        }
        if( (mask & PRELOADING_APKINFO) != 0 && (mPreloadingMask & PRELOADING_APKINFO) == 0 )
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized( PackageManagerEx.this ) { mPreloadingMask |= PRELOADING_APKINFO; }
                    getApkInfo();
                    synchronized( PackageManagerEx.this ) { mPreloadingMask &= ~PRELOADING_APKINFO; }
                }
            }).start();
        }
    }

    /**
     * Non-blocking read of the cache: returns null while a load runs, and on the first call with
     * no cached list it starts a load and also returns null, so callers poll until a list comes
     * back. Once cached, the list is returned without reloading; only another preload call
     * refreshes it.
     */
    public List<AppInfo> getInstalledAppInfoAsync( int flag )
    {
        List<AppInfo> list = null;
        if( flag == APP_SYSTEM )
        {
            if( (mPreloadingMask & PRELOADING_SYSTEM_APPINFO) != 0 )
                return null;

            if( mPreloadSysAppInfo != null )
                list = mPreloadSysAppInfo;
            else
                preload(PRELOADING_SYSTEM_APPINFO);
        }
        else if( flag == APP_USER )
        {
            if( (mPreloadingMask & PRELOADING_USER_APPINFO) != 0 )
                return null;

            if( mPreloadUserAppInfo != null )
                list = mPreloadUserAppInfo;
            else
                preload(PRELOADING_USER_APPINFO);
        }
        else
        {
            // Any flag other than APP_SYSTEM and APP_USER reads and loads the all-apps list.
            if( (mPreloadingMask & PRELOADING_ALL_APPINFO) != 0 )
                return null;
            if( mPreloadAllAppInfo != null )
                list = mPreloadAllAppInfo;
            else
                preload(PRELOADING_ALL_APPINFO);
        }
        return list;
    }

    public List<ApkInfo> getApkInfoAsync( int flag )
    {
        // Never starts a scan; before preload(PRELOADING_APKINFO) has run it returns the initial
        // empty lists, and during a scan it returns null.
        return (mPreloadingMask & PRELOADING_APKINFO) != 0 ? null : (flag == APK_UNINSTALLED ? mPreloadNotInstalledApkInfo : mPreloadInstalledApkInfo);
    }

    public void movePackage( String packageName, int location, PackageMoveObserver observer ){
        int result;
        // E.g. APP_MOVE_EXTERNAL_MEDIA, or any value but APP_MOVE_INTERNAL, gives
        // INSTALL_LOCATION_PREFER_EXTERNAL.
        int nLoc = (location == APP_MOVE_INTERNAL) ? PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY : PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL;
        // Runs synchronously through a root shell, so the observer is called on the caller's
        // thread after the helper exits, and it receives the converted PackageInfo location, not
        // the APP_MOVE_ constant.
        result = moveApp(mContext, packageName, "appmgr_dex.jar", nLoc);
        if( observer != null )
            observer.onPackageMoved(packageName, nLoc, result);
    }

    private int moveApp( Context cx, String pkgName, String jar_name, int location )
    {
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        String params;
        int result = ERR_MOVE_FAILED_UNKNOWN;

        try
        {
            // The parent of the files directory is the app's private data directory, where the jar
            // is kept.
            String data_path = cx.getFilesDir().getParent();
            String jar_path = data_path + "/" + jar_name;

            File out_file = new File(jar_path);
            // The jar is copied from assets only once; an existing file is reused as it is.
            if( out_file.exists() == false )
            {
                inBuff = new BufferedInputStream(cx.getAssets().open(jar_name));
                outBuff = new BufferedOutputStream(new FileOutputStream(out_file));

                byte[] b = new byte[4096];
                int len = 0;
                while( (len = inBuff.read(b)) != -1 )
                    outBuff.write(b, 0, len);
                outBuff.flush();
            }

            // Internal-only gives " movePackage 'com.example.app' 1" plus a newline; the leading
            // space separates it from the class name appended in appProcessCmd, and the newline
            // ends the shell command.
            params = " " + COMMAND_MOVE_PACKAGE + " " + shellQuote(pkgName) + " " + location + "\n";
            String string_result = appProcessCmd(cx, jar_path, DEX_PACKAGE_MANAGER_CLASSNAME, params);
            Log.e(">>>>>>>>>>>>>>>>>AppMgr", "print_result:" + string_result);
            // The helper's whole stdout must be a bare integer; empty output or text throws
            // NumberFormatException, caught below, which leaves ERR_MOVE_FAILED_UNKNOWN.
            result = Integer.valueOf(string_result);
        }
        catch( Exception e )
        {
            Lg.e("exception:" + e.getMessage());
        }
        finally
        {
            // Close errors are ignored so they can't replace the result.
            try
            {
                if( inBuff != null )
                    inBuff.close();
                if( outBuff != null )
                    outBuff.close();
            }
            catch( Exception e )
            {
            }
        }

        return result;
    }

    /**
     * Runs class_path from jar_path inside app_process under su and returns its stdout joined into
     * one string, or an empty string if nothing was available.
     */
    private String appProcessCmd( Context cx, String jar_path, String class_path, String params ) throws Exception
    {
        DataOutputStream os = null;
        InputStream is = null;
        String result = new String();

        try
        {
            Process p = Runtime.getRuntime().exec("su\n");
            os = new DataOutputStream(p.getOutputStream());
            // CLASSPATH must point at the jar so app_process can find the class.
            os.writeBytes("export LD_LIBRARY_PATH=/vendor/lib:/system/lib\n");
            os.writeBytes("export CLASSPATH=" + jar_path + "\n");
            // exec replaces the shell with app_process, so the process ends when the helper exits
            // and no exit command is needed; params supplies the final newline.
            os.writeBytes("exec app_process /system/bin " + class_path + params);
            os.flush();

            Lg.e(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>begin p.waitFor()");
            // Output is read only after the process has exited.
            p.waitFor();
            Lg.e(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>p.waitFor() return!");
            is = p.getInputStream();

            // If no bytes are available at that point the result stays empty, which moveApp then
            // fails to parse.
            if( is.available() > 0 )
                result = getStringFromIO(is);
        }
        catch( Exception e )
        {
            // Errors starting or waiting on the process are logged and swallowed; only the closes
            // in finally can throw out of this method.
            Lg.e("Exception: "+e.getMessage());
        }
        finally
        {
            if( os != null )
                os.close();
            if( is != null )
                is.close();
        }

        return result;
    }

    /**
     * Reads to end of stream and joins lines with no separators, so "1" followed by a newline
     * becomes "1"; returns null if reading fails.
     */
    private String getStringFromIO( InputStream is )
    {
        BufferedReader br = null;
        String result = null;
        try
        {
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(is));

            String temp;
            while( (temp = br.readLine()) != null )
                sb.append(temp);
            result = sb.toString();
        }
        catch( Exception e )
        {
            Lg.e(e.getMessage());
        }
        finally
        {
            if( br != null )
            {
                try
                {
                    br.close();
                }
                catch( IOException e )
                {
                    Lg.e(e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Callback for installPackage, uninstallPackage and uninstallSystemApp, called from
     * PackageChangedReceiver.onReceive when the matching broadcast arrives.
     */
    public interface PackageInstallObserver
    {
        void onPackageAdded(String packageName);
        void onPackageRemoved(String packageName);
        void onInstallError(String packageName);
    }

    /**
     * location is a PackageInfo install-location value; result is an ERR_MOVE_ code or whatever
     * integer the helper printed.
     */
    public interface PackageMoveObserver
    {
        void onPackageMoved( String packageName, int location, int result );
    }

    /**
     * Callback for the batch methods, called once for each package whose broadcast arrives.
     */
    public interface PackageObserver
    {
        void onPackageAdded(String packageName);
        void onPackageRemoved(String packageName);
    }

    public interface PackageStopObserver
    {
        void onPackageStopped( String packageName, int result );
    }

    /**
     * Waits on the process in its own thread so uninstallSystemApp can bound the wait with join.
     */
    private static class TickThread extends Thread{

        private Process process=null;
        /**
         * Exit code once waitFor returns; stays null while the process runs or if the wait was
         * interrupted.
         */
        private Integer exit=null;

        private TickThread(Process process){
            this.process=process;
        }

        @Override
        public void run() {
            try {
                exit=process.waitFor();
            } catch (InterruptedException e) {

            }
        }
    }
}
