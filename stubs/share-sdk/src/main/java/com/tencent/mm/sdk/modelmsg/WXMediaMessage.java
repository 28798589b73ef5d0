/*
 * Stand-in for the WeChat (Tencent mm) SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: WeChat counts as not installed.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage
{
    public String   title;
    public String   description;
    public byte[]   thumbData;

    private WXWebpageObject m_mediaObject;

    public WXMediaMessage(WXWebpageObject mediaObject)
    {
        m_mediaObject = mediaObject;
    }
}
