/*
 * Connects the image browser to the rest of the app: the loader comes from the application's
 * driver chain, and no UI callback is supplied.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Impl;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Interface.ImageInterface;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;
import com.lorsalix.backuphelper.Midware.ImageBrowser.UICallBack.ImageUICallBack;

public class ImageInterfaceImpl extends ImageInterface
{
    @Override
    public ImageLoader getImageLoader()
    {
        // Looks the loader up again on every call instead of keeping it.
        return AppMain.GetApplication().getLCC().GetUIDv().getImageLoader();
    }

    @Override
    public ImageUICallBack getImageCallBack()
    {
        return null;
    }
}
