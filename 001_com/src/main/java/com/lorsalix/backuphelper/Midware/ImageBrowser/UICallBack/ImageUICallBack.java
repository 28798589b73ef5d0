/*
 * Abstract serializable hook through which the UI queues downloads for a list of image indexes
 * from a loader, tallying outcomes in a caller-supplied result.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.UICallBack;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;

import java.io.Serializable;

public abstract class ImageUICallBack implements Serializable
{
    /**
     * Counters start at zero and split the outcome into succeeded, already existing and failed
     * entries.
     */
    public static class ResultAddDownLoad
    {
        public int                      nSucceedCount;
        public int                      nExistCount;
        public int                      nFailedCount;

        public ResultAddDownLoad()
        {
            nSucceedCount   = 0;
            nExistCount     = 0;
            nFailedCount    = 0;
        }
    }

    abstract public boolean         addDownload         ( ArrayListEx<Integer> idxList  , ImageLoader imgLoader, ResultAddDownLoad result );
}
