/*
 * Abstract source of images addressed by index: callers read the count, fetch a description or
 * transfer info, and open a stream sized by an ImageStreamDesc, which releaseImageStream later
 * takes back.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Loader;

import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStream;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStreamDesc;

public abstract class ImageLoader
{
    abstract public int                                 getImageCount                   ();
    abstract public ImageDesc                           getImageDesc                    (int nImageIdx);
    /**
     * Takes a stream index rather than an image index, unlike getImageDesc and createImageStream,
     * so both index kinds must be kept apart.
     */
    abstract public ImageDesc                           getDescByImageStream            (int nStreamIdx  , ImageStreamDesc imgStreamDesc);
    abstract public TransferTaskCommon.TransferFileInfo getTransferFileInfo             (int nStreamIdx  , ImageStreamDesc imgStreamDesc);
    abstract public ImageStream                         createImageStream               (int nImageIdx   , ImageStreamDesc imgStreamDesc);
    abstract public boolean                             releaseImageStream              (ImageStream stream);
}
