/*
 * Runs one background scan-and-clean session per ACTION_SCAN start command when the cleaner
 * manager reports no active task: it records the trigger, tells CleanerManager the session has
 * started, then starts a normal scan. Results come back as bundles through the ClnMsgReceiver
 * started in onCreate. A scan-completed message leads either to a clean or to an end notice,
 * depending on the trigger, and a clean-completed or unrecognised message ends the session. Start
 * and end notices reach CleanerManager through a private Observable whose only observer it is.
 * join and breakOff let the manager rebind or detach this client; after breakOff, scan results are
 * ignored until the next join.
 */
package com.lorsalix.backuphelper.Cleaner.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.lorsalix.backuphelper.Cleaner.Common.CleanerManager;
import com.lorsalix.backuphelper.Cleaner.Common.CleanerSettingManager;
import com.lorsalix.backuphelper.Cleaner.Framework.Cleaner;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgr;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgrAssistant;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMsgMgr;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMsgReceiver;
import com.lorsalix.backuphelper.Cleaner.Framework.JunkGlobalMetaInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Scanner;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.util.Observable;
import java.util.Observer;

public class CleanerBgService extends Service implements ClnMsgReceiver.OnClnMsgReceiverListener, CleanerManager.CleanerClient
{
    /**
     * Only this action does work in onStartCommand; any other action, an empty action or a null
     * intent just returns the superclass's start mode.
     */
    public static final String                  ACTION_SCAN                 = "cleaner.background_service.ACTION_SCAN";


    private static final String                 TAG                         = CleanerBgService.class.getSimpleName();

    private ClnMsgReceiver                      mClnMsgReceiver;
    private ServiceObservable                   obser;
    /**
     * Trigger of the current session, read from the start intent and checked when the scan
     * completes; it keeps its last value between sessions.
     */
    private int                                 trigger;
    /**
     * Set by breakOff and cleared by join; volatile, so a write from one thread is seen by a
     * thread reading it in doScanCompleted.
     */
    private volatile boolean                    isBreakOff;


    @Override
    public void onCreate()
    {
        super.onCreate();
        mClnMsgReceiver = ClnMsgMgr.getReceiver();
        mClnMsgReceiver.start(getApplicationContext(), this);
        // CleanerManager.instance() must be an Observer, and it receives every ACTION_IN and
        // ACTION_OUT notice this service sends.
        obser = new ServiceObservable(CleanerManager.instance());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int cmd = super.onStartCommand(intent, flags, startId);
        if(intent != null)
        {
            String action = intent.getAction();
            if(action != null && action.length() != 0)
            {
                if(ACTION_SCAN.equals(action))
                {
                    ClnMgr mgr = ClnMgrAssistant.getClnMgr();
                    // While the manager reports an active task, the command is only logged, so a
                    // second ACTION_SCAN cannot start an overlapping scan.
                    if(false == mgr.hasActiveTask())
                    {
                        // Defaults to TRIGGER_ON_SIZE when the extra is missing, which selects the
                        // size-limited cleaning branch in doScanCompleted.
                        trigger = intent.getIntExtra("_trigger", CleanerManager.TRIGGER_ON_SIZE);
                        final Scanner scanner = mgr.getScanner();
                        // startForegroundService is an empty hook here that subclasses can
                        // override. The start notice goes out before the scan is started.
                        startForegroundService();
                        obser.notifyIn(CleanerBgService.this, trigger);
                        scanner.scan(Scanner.SCAN_NORMAL);
                    }
                    Lg.d(TAG + String.format("#onStartCommand trigger:%d, action:%s", trigger, action));
                }
            }
        }
        return cmd;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Set first in onDestroy, so messages arriving during or after teardown are dropped in
     * onClnMsgReceive instead of reaching the observable, which is nulled.
     */
    private volatile boolean destroyed = false;
    @Override
    public void onDestroy()
    {
        destroyed = true;
        if(mClnMsgReceiver != null)
        {
            mClnMsgReceiver.stop(CleanerBgService.this);
            mClnMsgReceiver = null;
        }
        if(obser != null)
        {
            obser.destroy();
            obser = null;
        }
        super.onDestroy();
    }






    protected void startForegroundService()
    {

    }







    @Override
    public int id()
    {
        return CleanerManager.CLIENT_SERVICE;
    }

    private long taskId;

    @Override
    public void join(long taskId)
    {
        // Stores the id that breakOff later hands back, clears the detach flag and restarts the
        // message receiver.
        this.taskId = taskId;
        isBreakOff = false;
        mClnMsgReceiver.start(getApplicationContext(), this);
    }

    @Override
    public long breakOff()
    {
        // After this, scan results are ignored and the receiver is stopped; the stored task id is
        // returned to the caller.
        isBreakOff = true;
        mClnMsgReceiver.stop(CleanerBgService.this);
        return taskId;
    }

    @Override
    public void onClnMsgReceive(final Bundle bundle)
    {
        if(destroyed)
        {
            return;
        }
        // A bundle without a type reads as 0, and any type not matched below falls to the default
        // case, which ends the session.
        int msgType = bundle.getInt("_message_type", 0);
        switch(msgType)
        {
            case ClnMsgMgr.MESSAGE_SCAN_COMPLETED:
            {
                // Bundle.getInt returns 0 when the task id is missing.
                int tid = bundle.getInt("_task_id");
                doScanCompleted(tid);
                break;
            }
            // MESSAGE_INITIALIZED is deliberately ignored and does not end the session.
            case ClnMsgMgr.MESSAGE_INITIALIZED:
            {
                break;
            }
            case ClnMsgMgr.MESSAGE_CLEAN_COMPLETED:
            {
                int tid = bundle.getInt("_task_id");
                doCleanCompleted(tid);
                break;
            }
            default:
            {
                obser.notifyOut(CleanerBgService.this);
                break;
            }
        }
    }

    private void doCleanCompleted(long tid)
    {
        obser.notifyOut(CleanerBgService.this);
    }

    private void doScanCompleted(int tid)
    {
        if(isBreakOff)
        {
            return;
        }
        Context context = getApplicationContext();
        ClnMgr mgr = ClnMgrAssistant.getClnMgr();
        Cleaner cleaner = mgr.getCleaner();
        // TRIGGER_ON_SIZE cleans only past the size limit, TRIGGER_ON_TIME always cleans, and any
        // other trigger finishes without cleaning.
        if(CleanerManager.TRIGGER_ON_SIZE == trigger)
        {
            // Clean only when the junk total has reached the configured limit.
            ClnMgr.Querier querier = mgr.getQuerier();
            JunkGlobalMetaInfo info = querier.queryGlobalMeta();
            long limitSize = CleanerSettingManager.instance().obtainLimitSizeSync(context);
            // Equal counts as reaching the limit: with a 100 MB limit, 100 MB of junk is cleaned,
            // while 99 MB sends the end notice instead.
            if(limitSize <= info.totalSizeInByte)
            {
               // The cleaning branches send no end notice; the session ends only when a
               // clean-completed or unrecognised message reaches onClnMsgReceive.
               cleaner.clean(tid, 0);
            }
            else
            {
            	obser.notifyOut(CleanerBgService.this);
            }
        }
        else if(CleanerManager.TRIGGER_ON_TIME == trigger)
        {
            cleaner.clean(tid, 0);
        }
        else
        {
            obser.notifyOut(CleanerBgService.this);
        }
    }

    /**
     * Lets the service publish ObservableMsg notices through java.util.Observable. setChanged must
     * come before each notifyObservers call, or Observable sends nothing.
     */
    private static class ServiceObservable extends Observable
    {
        public ServiceObservable(Observer observer)
        {
            this.addObserver(observer);
        }

        public void notifyIn(CleanerManager.CleanerClient client, int trigger)
        {
            super.setChanged();
            CleanerManager.ObservableMsg msg = new CleanerManager.ObservableMsg();
            msg.client = client;
            msg.trigger = trigger;
            // ACTION_IN marks a start notice and ACTION_OUT an end notice.
            msg.action = CleanerManager.ACTION_IN;
            super.notifyObservers(msg);
        }

        public void notifyOut(CleanerManager.CleanerClient client)
        {
            super.setChanged();
            CleanerManager.ObservableMsg msg = new CleanerManager.ObservableMsg();
            msg.client = client;
            msg.action = CleanerManager.ACTION_OUT;
            super.notifyObservers(msg);
        }

        public void destroy()
        {
            // Removes the observer, so no notice reaches CleanerManager after onDestroy.
            this.deleteObservers();
        }
    }


}
