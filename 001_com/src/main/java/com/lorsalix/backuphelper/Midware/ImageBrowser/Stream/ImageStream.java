/*
 * Abstract image data stream read into a caller's byte buffer, also reporting width, height, total
 * size and remaining size.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Stream;

public abstract class ImageStream
{
    abstract public int             read            (byte[] bBuf    , int nRead      , int nSize);
    abstract public int             getWidth        ();
    abstract public int             getHeight       ();
    abstract public long            getTotalSize    ();
    abstract public long            getRemainSize   ();
}
