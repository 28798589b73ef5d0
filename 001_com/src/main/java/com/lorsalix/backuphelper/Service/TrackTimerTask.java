/*
 * Each timer run checks the application's crash dump collector field; the first run fetches the
 * collector and has it install its uncaught exception handler.
 */
package com.lorsalix.backuphelper.Service;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Extern.InfoCollector.CrashDumpCollector;

import java.util.TimerTask;

class TrackTimerTask extends TimerTask
{
    private CrashDumpCollector  mCrashDumpCollctor = null;

    //=====================================================================================
    // 功能    周期任务
    // 参数    无
    // 返回    无
    //=====================================================================================
    @Override
    public void run()
    {
        // The field stays set after the first run, so the handler is installed once and later runs
        // do nothing.
        if(mCrashDumpCollctor==null)
        {
            mCrashDumpCollctor = AppMain.GetApplication().m_DumpCollector;
            mCrashDumpCollctor.SetUncaughtExceptionHandler();
        }
    }
}
