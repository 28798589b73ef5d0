/*
 * Holds the image browser's settings and is carried to ImageBrowseAct as a Serializable intent
 * extra. The settings cover the image source, thumbnail and full-image sizes, grid layout, loader
 * thread count and cache limits. The constructor applies the defaults from reset, check validates
 * the ranges, and assign copies every field from another descriptor.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser;

import android.graphics.Bitmap;

import com.lorsalix.backuphelper.Midware.ImageBrowser.Interface.ImageInterface;

import java.io.Serializable;

/**
 * 图库执行描述类
 */
public class ImageBrowserDesc implements Serializable {

    public ImageInterface       iinterface;                 ///< 图片接口
    public int                  nThumbImageWidth;           ///< 缩略图宽度
    public int                  nThumbImageHeight;          ///< 缩略图高度
    public int                  nImageWidth;                ///< 图像宽度
    public int                  nImageHeight;               ///< 图像高度
    public int                  nThumbImageMargin;          ///< 缩略图边距
    public int                  nThumbColumns;              ///< 列数
    public int                  nMultiThreadCount;          ///< 多线程加载线程数目
    public String               strCacheRootPath;           ///< 缓存目录根目录
    public long                 lMaxThumbCacheSize;         ///< 缓存缩略图最大大小（单位字节）
    public long                 lMaxHighDpiImageCacheSize;  ///< 缓存高分辨率图像最大大小（单位字节）
    public int                  nMaxHighDpiImageCacheCount; ///< 缓存高分辨率图像最大个数
    public Bitmap               loadingbmp;                 ///< 加载中图片

    public ImageBrowserDesc()
    {
        reset();
    }

    /**
     * 描述重置
     */
    public void reset()
    {
        // strCacheRootPath is not set here, so it is null after construction and keeps any earlier
        // value on a later reset.
        iinterface                  = null;
        nThumbImageWidth            = 128;
        nThumbImageHeight           = 128;
        nImageWidth                 = 512;
        nImageHeight                = 512;
        nThumbImageMargin           = 1;
        nThumbColumns               = 4;
        nMultiThreadCount           = 1;
        // The limits are 16 MiB = 16777216 bytes for thumbnails and 10 MiB = 10485760 bytes for
        // full images. Both products fit in an int before widening to long.
        lMaxThumbCacheSize          = 1024 * 1024 * 16;
        lMaxHighDpiImageCacheSize   = 1024 * 1024 * 10;
        // A count of three matches ImageBrowseAct's window of the current image plus one neighbour
        // on each side.
        nMaxHighDpiImageCacheCount  = 3;
        loadingbmp                  = null;
    }

    /**
     * 检查数值是否合法
     * @return 合法则返回true，否则返回false
     */
    public boolean check()
    {
        // Zero is accepted for the margin and both byte limits, but a cache count below 1 fails.
        // With a count of 1, ImageBrowseAct keeps only the current bitmap. strCacheRootPath and
        // loadingbmp are not checked.
        return  iinterface != null                      &&
                nThumbImageWidth > 0                    &&
                nThumbImageHeight > 0                   &&
                nImageWidth > 0                         &&
                nImageHeight > 0                        &&
                nThumbImageMargin >= 0                  &&
                nThumbColumns > 0                       &&
                nMultiThreadCount > 0                   &&
                lMaxThumbCacheSize >= 0                 &&
                lMaxHighDpiImageCacheSize >= 0          &&
                nMaxHighDpiImageCacheCount >= 1;
    }

    /**
     * 赋值
     * @param src 源描述
     */
    public void assign(ImageBrowserDesc src)
    {
        // Object fields are copied by reference, so both descriptors then share the same
        // ImageInterface and loading bitmap.
        iinterface                  = src.iinterface;
        nThumbImageWidth            = src.nThumbImageWidth;
        nThumbImageHeight           = src.nThumbImageHeight;
        nImageWidth                 = src.nImageWidth;
        nImageHeight                = src.nImageHeight;
        nThumbImageMargin           = src.nThumbImageMargin;
        nThumbColumns               = src.nThumbColumns;
        nMultiThreadCount           = src.nMultiThreadCount;
        strCacheRootPath            = src.strCacheRootPath;
        lMaxThumbCacheSize          = src.lMaxThumbCacheSize;
        lMaxHighDpiImageCacheSize   = src.lMaxHighDpiImageCacheSize;
        nMaxHighDpiImageCacheCount  = src.nMaxHighDpiImageCacheCount;
        loadingbmp                  = src.loadingbmp;
    }
}
