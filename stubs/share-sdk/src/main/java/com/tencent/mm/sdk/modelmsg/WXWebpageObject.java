/*
 * Stand-in for the WeChat (Tencent mm) SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: WeChat counts as not installed.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject
{
    public String webpageUrl;
}
