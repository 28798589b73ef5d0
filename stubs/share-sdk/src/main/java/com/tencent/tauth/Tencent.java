/*
 * Stand-in for the QQ connect (Tencent tauth) SDK, which no registry serves. It holds only what
 * the app calls and does no sharing: QQ counts as not installed.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent
{
    private String m_strAppId;

    private Tencent(String strAppId)
    {
        m_strAppId = strAppId;
    }

    public static Tencent createInstance(String strAppId, Context context)
    {
        return new Tencent(strAppId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener)
    {
        listener.onError(new UiError(-1, "QQ is not installed.", null));
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener)
    {
        listener.onError(new UiError(-1, "QQ is not installed.", null));
    }

    /**
     * Passes the result of a QQ activity to the listener; false when the request code is not a
     * QQ one. No QQ activity is ever started, so there is never such a result.
     */
    public static boolean onActivityResultData(int nRequestCode, int nResultCode, Intent data, IUiListener listener)
    {
        return false;
    }

    public void releaseResource()
    {
    }
}
