/*
 * Carries everything a PC-started backup or restore needs and, once Android binds the backup
 * service, starts a worker thread with it. The constructor only copies its eleven arguments into
 * final fields, which the worker later reads. onServiceConnected gets the BackupService from the
 * binder and starts a PerfectFlashBRThread only when that service is non-null. Nothing in this
 * class unbinds the service, and a disconnect does nothing.
 */
package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkCreator;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Service.BackupService;

/**
 * Every field is final and set once in the constructor, so the worker thread can read them without
 * further locking.
 */
class InternalServiceConnection implements ServiceConnection
{
    final PerfectFlashConnDriver                    driver;

    final ANLinkCreator                             anLinkCreator;
    /**
     * The link over which the final work result is sent to addrCnn once the job ends.
     */
    final ANLink                                    link;
    final ANAddress                                 addrService;
    final ANAddress                                 addrWatcher;
    final Activity                                  act;
    final String                                    strMachineName;
    /**
     * Picks the branch of the worker's switch: BACKUP or RESTORE; any other value does no data
     * work.
     */
    final Common.CORE_LOGIC_WORK_STATE              eWorkOperation;
    /**
     * Bit mask of backup types, tested with AND against Common.BAK_TYPE.MASK entries.
     */
    final int                                       nBakTypeMask;
    /**
     * Receives each progress or failure notification as the obj of a Message.
     */
    final Handler                                   handler;
    final ANAddress                                 addrCnn;

    InternalServiceConnection(  PerfectFlashConnDriver                  driver,
                                ANLinkCreator                           anLinkCreator,
                                ANLink                                  link,
                                ANAddress                               addrService,
                                ANAddress                               addrWatcher,
                                Activity                                act,
                                String                                  strMachineName,
                                Common.CORE_LOGIC_WORK_STATE            eWorkOperation,
                                int                                     nBakTypeMask,
                                Handler                                 handler,
                                ANAddress                               addrCnn)
    {
        this.driver             = driver;
        this.anLinkCreator      = anLinkCreator;
        this.link               = link;
        this.addrService        = addrService;
        this.addrWatcher        = addrWatcher;
        this.act                = act;
        this.strMachineName     = strMachineName;
        this.eWorkOperation     = eWorkOperation;
        this.nBakTypeMask       = nBakTypeMask;
        this.handler            = handler;
        this.addrCnn            = addrCnn;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // The cast throws ClassCastException if the binder is not a
        // BackupService.BackupServiceBinder.
        BackupService backupService = ( ( BackupService.BackupServiceBinder )service ).getService();
        if ( backupService != null )
        {
            // This object is passed twice: as the source of the job's settings and as the
            // connection to unbind afterwards.
            PerfectFlashBRThread    th = new PerfectFlashBRThread( this, this, backupService );
            th.start();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) { }
};
