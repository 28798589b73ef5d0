/*
 * Configuration for the browser: the data interface, video or audio mode, thumbnail size, margin
 * and column count, buffer size, a loading bitmap value and a thread count. reset supplies the
 * defaults, check validates their ranges and assign copies every field.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser;

import com.lorsalix.backuphelper.Midware.AVBrowser.Interface.AVInterface;

import java.io.Serializable;

public class AVBrowserDesc implements Serializable{
    /*
     * 此类由AVBrowser主类使用。
     */

    // 参数相关
    public AVInterface          iinterface;
    public boolean              bIsVideo;
    public int                  nThumbWidth;
    public int                  nThumbHeight;
    public int                  nThumbMargin;
    public int                  nThumbColumns;
    public int                  nBufferSize;
    public int                  nLoadingBitmap;

    // 参数相关
    public int                  nMultiThreadCount;

    public AVBrowserDesc () {
        reset();
    }

    public void reset() {
        iinterface                  = null;
        bIsVideo                    = true;
        // Defaults give 128 by 128 thumbnails in 4 columns with a margin of 1. The buffer is
        // 2097152 bytes, that is 2 × 1024 × 1024, and one thread is used.
        nThumbWidth                 = 128;
        nThumbHeight                = 128;
        nThumbMargin                = 1;
        nThumbColumns               = 4;
        nBufferSize                 = 2097152;
        nLoadingBitmap              = -1;
        nMultiThreadCount           = 1;
    }

    /**
     * A reset instance fails because iinterface is null. Thumbnail width may be 0, but height and
     * columns must be at least 1. The buffer must be above 65536 and at most 104857600, which is
     * 100 × 1024 × 1024, so the 2097152 default passes.
     */
    public boolean check()
    {
        if(iinterface == null
                || nThumbWidth < 0
                || nThumbHeight <= 0
                || nThumbMargin < 0
                || nThumbColumns <= 0
                || nBufferSize <= 65536
                || nBufferSize > 104857600
                || nMultiThreadCount <= 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Copies all nine fields, sharing the same interface reference; desc must not be null.
     */
    public void assign(AVBrowserDesc desc) {
        this.bIsVideo           = desc.bIsVideo;
        this.iinterface         = desc.iinterface;
        this.nThumbColumns      = desc.nThumbColumns;
        this.nThumbHeight       = desc.nThumbHeight;
        this.nThumbWidth        = desc.nThumbWidth;
        this.nThumbMargin       = desc.nThumbMargin;
        this.nBufferSize        = desc.nBufferSize;
        this.nLoadingBitmap     = desc.nLoadingBitmap;
        this.nMultiThreadCount  = desc.nMultiThreadCount;
    }
}
