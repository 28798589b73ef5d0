package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.os.Handler;
import android.os.Looper;

import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Service.BackupService;

/**
 * Worker thread that owns its own Looper, so the posted runnable and any later Handler work run
 * off the caller's thread.
 */
class PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashBRThread extends ThreadEx
{
    final PerfectFlashConnDriver$1InternalServiceConnection connection;
    final BackupService backupService;
    private PerfectFlashConnDriver$1InternalServiceConnection isc;



    public PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashBRThread(PerfectFlashConnDriver$1InternalServiceConnection outerConnection,
                                                                                   PerfectFlashConnDriver$1InternalServiceConnection serviceConnection,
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
            (new PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable(connection, this.isc,backupService)));
        // Blocks here processing messages until the looper is quit; run never returns before then.
        Looper.loop();
    }
}
