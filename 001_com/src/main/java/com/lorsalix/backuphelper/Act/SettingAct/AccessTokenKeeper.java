package com.lorsalix.backuphelper.Act.SettingAct;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in the app's preferences between shares.
 */
public class AccessTokenKeeper
{
    private static final String PREFERENCES_NAME   = "weibo_access_token";
    private static final String KEY_ACCESS_TOKEN   = "access_token";

    public static void writeAccessToken(Context context, Oauth2AccessToken token)
    {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_ACCESS_TOKEN, token.getToken()).commit();
    }

    /**
     * Returns null when no token was written yet.
     */
    public static Oauth2AccessToken readAccessToken(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String strToken = sp.getString(KEY_ACCESS_TOKEN, null);
        if (strToken == null)
            return null;

        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setToken(strToken);
        return token;
    }
}
