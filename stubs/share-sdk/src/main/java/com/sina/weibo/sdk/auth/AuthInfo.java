/*
 * Stand-in for the Sina Weibo share SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: the Weibo client counts as not installed.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo
{
    private String m_strAppKey;
    private String m_strRedirectUrl;
    private String m_strScope;

    public AuthInfo(Context context, String strAppKey, String strRedirectUrl, String strScope)
    {
        m_strAppKey = strAppKey;
        m_strRedirectUrl = strRedirectUrl;
        m_strScope = strScope;
    }
}
