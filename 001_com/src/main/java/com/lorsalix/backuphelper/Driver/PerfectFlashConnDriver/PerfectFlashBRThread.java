package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.os.Handler;
import android.os.Looper;

import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Service.BackupService;

/**
 * Worker thread that owns its own Looper, so the posted runnable and any later Handler work run
 * off the caller's thread.
 */
class PerfectFlashBRThread extends ThreadEx
{
    final InternalServiceConnection connection;
    final BackupService backupService;
    private InternalServiceConnection isc;



    public PerfectFlashBRThread(InternalServiceConnection outerConnection,
                                InternalServiceConnection serviceConnection,
                                BackupService backupservice)
    {

        super("PerfectFlashBRThread");
        connection = outerConnection;
        backupService = backupservice;
        this.isc = null;
        isc = serviceConnection;
    }

    public void run()
    {
        super.run();
        // Looper.prepare must come before the Handler is built on this thread, or the Handler has
        // no looper to bind to.
        Looper.prepare();
        Handler h = new Handler(Looper.myLooper());
        h.post(
            (new PerfectFlashRunnable(connection, this.isc,backupService)));
        // Blocks here processing messages until the looper is quit; run never returns before then.
        Looper.loop();
    }
}
