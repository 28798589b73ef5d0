/*
 * Stand-in for the WeChat (Tencent mm) SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: WeChat counts as not installed.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI
{
    boolean registerApp(String strAppId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    /**
     * Hands the request to WeChat; false when it was not sent.
     */
    boolean sendReq(SendMessageToWX.Req req);
}
