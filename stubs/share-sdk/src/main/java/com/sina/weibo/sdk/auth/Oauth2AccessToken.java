/*
 * Stand-in for the Sina Weibo share SDK, which no registry serves. It holds only what the app
 * calls and does no sharing: the Weibo client counts as not installed.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken
{
    private String m_strToken;

    /**
     * The token of an authorisation result, under "access_token".
     */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle)
    {
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setToken(bundle.getString("access_token"));
        return token;
    }

    public String getToken()
    {
        return m_strToken;
    }

    public void setToken(String strToken)
    {
        m_strToken = strToken;
    }
}
