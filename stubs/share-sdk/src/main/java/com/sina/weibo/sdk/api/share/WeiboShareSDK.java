/*
 * Stand-in for the Sina Weibo share SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: the Weibo client counts as not installed.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboShareSDK
{
    public static IWeiboShareAPI createWeiboAPI(Context context, String strAppKey)
    {
        return new IWeiboShareAPI()
        {
            @Override
            public boolean registerApp()
            {
                return false;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response)
            {
                // Nothing was ever sent, so no intent carries a reply.
                return false;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo, String strToken, WeiboAuthListener authListener)
            {
                authListener.onWeiboException(new WeiboException("Weibo is not installed."));
                return false;
            }
        };
    }
}
