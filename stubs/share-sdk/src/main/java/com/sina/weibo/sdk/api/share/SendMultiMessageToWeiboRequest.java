/*
 * Stand-in for the Sina Weibo share SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: the Weibo client counts as not installed.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest
{
    public String               transaction;
    public WeiboMultiMessage    multiMessage;
}
