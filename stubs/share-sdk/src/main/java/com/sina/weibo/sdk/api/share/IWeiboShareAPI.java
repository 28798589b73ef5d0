/*
 * Stand-in for the Sina Weibo share SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: the Weibo client counts as not installed.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface IWeiboShareAPI
{
    boolean registerApp();

    /**
     * Passes a reply of the Weibo client found in the intent to the handler; false when the
     * intent carries none.
     */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response);

    /**
     * Sends the request to the Weibo client, authorising first with authInfo when there is no
     * token; false when it was not sent.
     */
    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo, String strToken, WeiboAuthListener authListener);
}
