package com.lorsalix.backuphelper.Midware.AppBrowser;

import com.lorsalix.backuphelper.Midware.AppBrowser.Interface.AppInterface;

import java.io.Serializable;

public class AppBrowserDesc implements Serializable{
    /*
     * 此类由AppBrowser主类使用，经 Intent 传给 AppListAct。
     */

    // 参数相关
    public AppInterface         iinterface;
    public int                  nLoadingBitmap;

    // 参数相关
    public int                  nMultiThreadCount;

    public AppBrowserDesc () {
        reset();
    }

    public void reset() {
        iinterface                  = null;
        // -1 means no loading bitmap has been set.
        nLoadingBitmap              = -1;
        nMultiThreadCount           = 1;
    }
}
