/*
 * Stand-in for the Sina Weibo share SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: the Weibo client counts as not installed.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage
{
    public TextObject       textObject;
    public ImageObject      imageObject;
    public WebpageObject    mediaObject;
}
