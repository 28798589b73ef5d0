/*
 * Runs a one-tap cleanup on the IntentService worker thread. It stops every non-foreground process
 * except this app's own, adds up their reported memory, then logs and shows the result and records
 * a statistic. A static timestamp and busy flag, shared by every instance, gate each run through
 * isCleanReady, so a request within ten seconds of the last finish only shows a tip.
 */
package com.lorsalix.backuphelper.Service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AppUtils.ProcessManagerEx;
import com.lorsalix.backuphelper.Base.AppUtils.ShortcutUtils;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.R;

import java.util.List;

/**
 * 此类主要负责后台进程清理管理
 *
 */
public class CleanProcessService extends IntentService {

    //用于保证清理执行一次之后的10秒不能再清理
    private static final long DURATION = 10 * 1000;
    /**
     * Finish time of the last clean; starting at 0 lets the first request pass the ten-second
     * check.
     */
    private static long mStartTimestamp = 0;
    private static boolean mIsCleaning = false;

    public CleanProcessService() {
        super("CleanProcessService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String text;
        if (isCleanReady()) {
            mIsCleaning = true;

            List<ProcessManagerEx.ProcessInfo> plist = ProcessManagerEx.getInstance().getRunningProcess(0, null);
            int killCount = 0;
            int freeMemSize = 0;
            // The app's own package is skipped so it never kills itself, and foreground entries
            // are left running.
            for(ProcessManagerEx.ProcessInfo pinfo : plist) {
                if(pinfo.mPackageName.equals(getBaseContext().getPackageName())) {
                    continue;
                }
                if(!pinfo.mForground) {
                    ProcessManagerEx.getInstance().killProcess(pinfo.mPackageName);
                    killCount++;
                    freeMemSize += pinfo.mMemoryUsage;
                }
            }

            Lg.e("------------------------------------------------------------------------");
            // Sizes are summed as int and divided by 1024 twice, which truncates: 52428800 gives
            // 50 MB, while 1572864 gives 1.
            Lg.e("Kill process count: " + killCount + ", Free memory size: " + freeMemSize/1024/1024  + "MB");
            Lg.e("------------------------------------------------------------------------");

            text = String.format(getResources().getString(R.string.accr_text_toast), killCount, freeMemSize/1024/1024);

            //桌面小火箭取消动画开启
            ShortcutUtils.getInstance().stopShortcutAnimation();
            // The timestamp is set only after the loop, so the ten-second lockout counts from the
            // end of the clean, not its start.
            mStartTimestamp = System.currentTimeMillis();
            mIsCleaning = false;
            AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "cleanprocessonekey", "");
        } else {
            text = getResources().getString(R.string.accr_text_toast_tip1);
        }
        showToastByRunnable(text);
    }

    /**
     * 判断清理是否可以执行，每次清理完成后大约有10秒的禁止清理时间
     */
    public static boolean isCleanReady() {
        // The comparison is strict: if a clean finished at t=1000, a call at t=11000 (elapsed
        // 10000) is still refused, and one at t=11001 passes.
        return (System.currentTimeMillis() - mStartTimestamp > DURATION) && !mIsCleaning;
    }

    /**
     * 通过Handler+Runnable方式在主线程弹出提示
     *
     * @param text 提示内容
     */
    private void showToastByRunnable(final String text) {
        // The handler is bound to the main looper because onHandleIntent runs on a worker thread,
        // so the popup is shown from the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(CleanProcessService.this, text);
            }
        });
    }

}
