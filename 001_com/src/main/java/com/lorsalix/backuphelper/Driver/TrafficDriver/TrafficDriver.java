/*
 * Reports device network state and traffic counters for a driver managed by LogicControlCenter.
 * initialize only sets a flag. release stops TrafficService through the center's context and
 * clears that flag. The query methods read ConnectivityManager, PackageManager and TrafficStats on
 * each call and keep nothing between calls. The two package scans keep only packages that request
 * the INTERNET permission.
 */
package com.lorsalix.backuphelper.Driver.TrafficDriver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.Service.TrafficService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrafficDriver extends DriverBase {

    /**
     * Tracks whether initialize has run; release acts only while this is true.
     */
    private boolean m_bInitialized = false;

    //网络类型
    public final static String NETWORK_WIFI="wifi";//wifi网络
    public final static String NETWORK_MOBILE="mobile";//移动网络
    public final static String NETWORK_DISCONNECTED="disconnected";//未连接
    public final static String NETWORK_UNKNOWN="known";//未知

    public TrafficDriver(LogicControlCenter lcc) {
        super(lcc);
    }

    @Override
    public boolean initialize() {
        m_bInitialized = true;
        return true;
    }

    @Override
    public boolean release() {
        // A second release, or one without initialize, does nothing and returns false.
        if(isInitialized()) {
            Context gContext = getLCC().GetContext();
            //停止流量服务
            gContext.stopService(new Intent(gContext,TrafficService.class));
            m_bInitialized = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isInitialized() {
        return m_bInitialized;
    }

    /**
     * 获取当前网络类型
     * @return NETWORK_WIFI、NETWORK_MOBILE、NETWORK_DISCONNECTED或NETWORK_UNKNOWN
     */
    public String getNetworkType(){
        // The value stays NETWORK_UNKNOWN when ConnectivityManager is unavailable, or when a
        // connected network is neither Wi-Fi nor mobile.
        String netType=NETWORK_UNKNOWN;
        ConnectivityManager cm=(ConnectivityManager) AppMain.GetApplication().getBaseContext().getSystemService
                (Context.CONNECTIVITY_SERVICE);
        if(cm!=null){
            NetworkInfo ni=cm.getActiveNetworkInfo();

            //当前设备的网络状态--关闭或开启飞行模式后
            if(ni!=null&&ni.isConnected()){
                if(ni.getType()==ConnectivityManager.TYPE_WIFI){
                    netType=NETWORK_WIFI;
                }else if(ni.getType()==ConnectivityManager.TYPE_MOBILE){
                    netType=NETWORK_MOBILE;
                }
            }else{
                netType=NETWORK_DISCONNECTED;
            }
        }
        return netType;
    }

    /** 
     * 能访问网络的包名-->流量Map
     */
    public Map<String, AppTrafficFlow> getAppTrafficFlow() {
        Map<String, AppTrafficFlow> data = new HashMap<String, AppTrafficFlow>();

        PackageManager pm = AppMain.GetApplication().getBaseContext().getPackageManager();
        // Including uninstalled packages means apps removed but still holding data are scanned
        // too.
        List<PackageInfo> pkginfos = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS|PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo pkginfo : pkginfos) {
            String[] strPermissions =pkginfo.requestedPermissions;
            if (strPermissions!= null && strPermissions.length > 0){
                for (String permission : strPermissions){
                    if ("android.permission.INTERNET".equals(permission)) {
                        int uid = pkginfo.applicationInfo.uid;
                        AppTrafficFlow tif = new AppTrafficFlow();
                        tif.PACKAGE = pkginfo.packageName;
                        // These are cumulative per-UID byte counts from TrafficStats, so packages
                        // sharing one UID report the same totals.
                        tif.RX = TrafficStats.getUidRxBytes(uid);
                        tif.TX = TrafficStats.getUidTxBytes(uid);
                        data.put(tif.PACKAGE, tif);
                        // The scan stops at the first INTERNET match, so each package is added
                        // once.
                        break;
                    }
                }
            }
        }
        return data;
    }

    /**
     * 获取需要网络的软件包名
     */
    public List<AppInfo> getPackageNeedNetwork()
    {
        List<AppInfo> InfoList = new ArrayList<AppInfo>();
        PackageManager pm = AppMain.GetApplication().getBaseContext().getPackageManager();
        List<PackageInfo> pkginfosTemp = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS|PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo pkginfo : pkginfosTemp)
        {
            AppInfo info = new AppInfo();
            String[] strPermissions =pkginfo.requestedPermissions;
            if (strPermissions!= null && strPermissions.length > 0){
                for (String permission : strPermissions){
                    if ("android.permission.INTERNET".equals(permission)) {
                        info.mPackageName = pkginfo.packageName;
                        // Loading labels and icons happens once per matching package on each call,
                        // which makes this slower than getAppTrafficFlow.
                        info.mLabel = pkginfo.applicationInfo.loadLabel(pm).toString();
                        info.mIcon = pkginfo.applicationInfo.loadIcon(pm);
                        InfoList.add(info);
                        break;
                    }
                }
            }
        }
        return InfoList;
    }
    
    /**
     * 获取总流量
     */
    public TotalTrafficFlow getTotalTrafficFlow() {
        TotalTrafficFlow tff = new TotalTrafficFlow();
        tff.MOBILE_TX = TrafficStats.getMobileTxBytes();
        tff.MOBILE_RX = TrafficStats.getMobileRxBytes();
        // Wi-Fi traffic is derived as total minus mobile. For example, total TX 1000 with mobile
        // TX 300 gives WIFI_TX 700.
        tff.WIFI_TX = TrafficStats.getTotalTxBytes() - tff.MOBILE_TX;
        tff.WIFI_RX = TrafficStats.getTotalRxBytes() - tff.MOBILE_RX;
        return tff;
    }

    public static class TotalTrafficFlow {
        public long WIFI_TX;
        public long WIFI_RX;
        public long MOBILE_TX;
        public long MOBILE_RX;
    }

    public static class AppTrafficFlow {
        public String PACKAGE;
        public long TX;
        public long RX;
    }

    /**
     * These fields are package-private and are filled only for packages that request INTERNET.
     */
    public static class AppInfo {
        String mPackageName;
        String mLabel;
        Drawable mIcon;
    }

}
