package com.lorsalix.backuphelper.Act.SettingAct;

import android.os.Handler;
import android.os.Looper;

/**
 * Gives the handler of the main thread, so work from any thread (the QQ shares) can be posted to
 * it.
 */
public class InternalThreadManager
{
    private static Handler s_hMain = null;

    public static synchronized Handler getMainHandler()
    {
        if (s_hMain == null)
            s_hMain = new Handler(Looper.getMainLooper());
        return s_hMain;
    }
}
