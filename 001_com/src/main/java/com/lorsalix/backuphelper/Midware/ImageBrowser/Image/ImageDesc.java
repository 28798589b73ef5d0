/*
 * Describes one image: a name that ImageStreamImpl opens as a file path, a location, a time, a
 * byte size and pixel dimensions. It is serializable so it can be passed as a whole.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Image;

import java.io.Serializable;

public class ImageDesc implements Serializable
{
    public String                           strName;

    public String                           strLocation;
    public long                             lTime;

    public int                              nSize;

    public int                              nWidth;
    public int                              nHeight;

    public ImageDesc()
    {
        reset();
    }

    public void reset()
    {
        strName             = null;

        strLocation         = null;
        lTime               = 0;

        nSize               = 0;

        nWidth              = 0;
        nHeight             = 0;
    }

    /**
     * Valid only with a non-empty name and positive size, width and height; strLocation and lTime
     * are not checked.
     */
    public boolean check()
    {
        if (      strName     == null
                ||strName.isEmpty()
                ||nSize         <= 0
                ||nWidth        <= 0
                ||nHeight       <= 0 )
            return false;

        return true;
    }

    /**
     * Copies every field, so the target fully mirrors src.
     */
    public void assign(ImageDesc src)
    {
        strName                 = src.strName;

        strLocation            = src.strLocation;
        lTime                   = src.lTime;

        nSize                   = src.nSize;

        nWidth                  = src.nWidth;
        nHeight                 = src.nHeight;
    }
}
