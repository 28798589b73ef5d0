/*
 * Abstract serializable bundle that hands out a paired image loader and UI callback, so one object
 * carries both halves of image browsing.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Interface;

import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;
import com.lorsalix.backuphelper.Midware.ImageBrowser.UICallBack.ImageUICallBack;

import java.io.Serializable;

public abstract class ImageInterface implements Serializable
{
    abstract public ImageLoader         getImageLoader();
    abstract public ImageUICallBack     getImageCallBack();
}
