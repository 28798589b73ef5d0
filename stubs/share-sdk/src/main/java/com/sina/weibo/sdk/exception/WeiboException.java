/*
 * Stand-in for the Sina Weibo share SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: the Weibo client counts as not installed.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException
{
    public WeiboException(String strMessage)
    {
        super(strMessage);
    }
}
