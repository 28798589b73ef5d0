/*
 * Stand-in for the WeChat (Tencent mm) SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: WeChat counts as not installed.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory
{
    public static IWXAPI createWXAPI(Context context, String strAppId)
    {
        return new IWXAPI()
        {
            @Override
            public boolean registerApp(String strAppId)
            {
                return false;
            }

            @Override
            public boolean isWXAppInstalled()
            {
                return false;
            }

            @Override
            public boolean isWXAppSupportAPI()
            {
                return false;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req)
            {
                return false;
            }
        };
    }
}
