/*
 * Stand-in for the Sina Weibo share SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: the Weibo client counts as not installed.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject
{
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public String defaultText;

    private Bitmap m_thumbImage;

    public void setThumbImage(Bitmap bitmap)
    {
        m_thumbImage = bitmap;
    }
}
