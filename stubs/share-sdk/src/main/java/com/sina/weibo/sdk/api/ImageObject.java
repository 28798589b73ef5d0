/*
 * Stand-in for the Sina Weibo share SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: the Weibo client counts as not installed.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject
{
    private Bitmap m_bitmap;

    public void setImageObject(Bitmap bitmap)
    {
        m_bitmap = bitmap;
    }
}
