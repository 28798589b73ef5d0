/*
 * One cache entry: an image name, its bitmap and the timestamp that orders it for eviction in
 * ImageCache.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Cache;

import android.graphics.Bitmap;

public class ImageCacheNode
{
    public String                           strImageName;       // 图片名称(文件名)
    public Bitmap                           bmp;                // 图片
    public long                             lTime;              // 时间戳

    public ImageCacheNode()
    {
        reset();
    }

    public void reset()
    {
        strImageName    = null;
        bmp             = null;
        lTime           = 0;
    }

    /**
     * Requires a non-empty name and a bitmap; lTime may be zero, since ImageCache overwrites it
     * with newestTime on storage.
     */
    public boolean check()
    {
        if (      strImageName == null
                    ||strImageName.isEmpty()
                    ||bmp == null
                    ||lTime < 0 )
            return false;

        return true;
    }

    /**
     * Copies references only, so both nodes share the same Bitmap object.
     */
    public void assign(ImageCacheNode src)
    {
        strImageName    = src.strImageName;
        bmp             = src.bmp;
        lTime           = src.lTime;
    }
}
