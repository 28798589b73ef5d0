/*
 * Supplies the AV browser with the loader held by the application's UID driver, reached through
 * the application singleton, while the callback getter returns null.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser.Impl;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Midware.AVBrowser.Interface.AVInterface;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AVBrowser.UICallBack.AVUICallBack;

public class AVInterfaceImpl extends AVInterface {

    @Override
    public AVLoader getAVLoader() {
        AppMain am = AppMain.GetApplication();
        return am.getLCC().GetUIDv().getAVLoader();
    }

    @Override
    public AVUICallBack getAVCallBack() {
        return null;
    }
}
