/*
 * Stand-in for the Sina Weibo share SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: the Weibo client counts as not installed.
 */
package com.sina.weibo.sdk.api.share;

/**
 * Reply of the Weibo client to a share: errCode 0 done, 1 cancelled, 2 failed.
 */
public class BaseResponse
{
    public int errCode;
}
