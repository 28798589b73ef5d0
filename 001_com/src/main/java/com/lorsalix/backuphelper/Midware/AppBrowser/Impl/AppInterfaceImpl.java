/*
 * Returns the AppLoader held by GetUIDv() on the application's getLCC() object, looking it up
 * again on every call.
 */
package com.lorsalix.backuphelper.Midware.AppBrowser.Impl;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Midware.AppBrowser.Interface.AppInterface;
import com.lorsalix.backuphelper.Midware.AppBrowser.Loader.AppLoader;

public class AppInterfaceImpl extends AppInterface {

    @Override
    public AppLoader getAppLoader() {
        return AppMain.GetApplication().getLCC().GetUIDv().getAppLoader();
    }
}
