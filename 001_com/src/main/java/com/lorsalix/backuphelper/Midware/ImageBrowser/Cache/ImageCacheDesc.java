/*
 * Holds the cache settings: a root path and the byte limit that ImageCache evicts down to.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Cache;

public class ImageCacheDesc
{
    public  String                          strRootPath;
    public  long                            lMaxCacheSize;      // 最大允许的内存使用量，单位：字节，默认4MB

    public  ImageCacheDesc()
    {
        reset();
    }

    public  void    reset()
    {
        strRootPath     = null;
        // 4*1024*1024 = 4194304 bytes.
        lMaxCacheSize   = 4*1024*1024;
    }

    public  boolean check()
    {
        return true;
    }

    public  void assign(ImageCacheDesc src)
    {
        strRootPath     = src.strRootPath;
        lMaxCacheSize   = src.lMaxCacheSize;
    }
}
