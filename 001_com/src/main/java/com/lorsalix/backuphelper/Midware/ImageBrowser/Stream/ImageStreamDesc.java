/*
 * Serializable request for the width and height an image stream should have; every new instance
 * defaults to 128 by 128.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Stream;

import java.io.Serializable;

public class ImageStreamDesc implements Serializable
{
    public int                      nExpectWidth;
    public int                      nExpectHeight;
    public ImageStreamDesc()
    {
        reset();
    }

    public void reset()
    {
        nExpectWidth    = 128;
        nExpectHeight   = 128;
    }

    public boolean check()
    {
        // Valid only when both sizes are positive, so zero or negative fails.
        return nExpectWidth > 0 && nExpectHeight > 0;
    }

    public void assign( ImageStreamDesc src )
    {
        nExpectWidth    = src.nExpectWidth;
        nExpectHeight   = src.nExpectHeight;
    }
}
