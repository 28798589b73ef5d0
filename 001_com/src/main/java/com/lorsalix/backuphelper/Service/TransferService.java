/*
 * Keeps a status-bar notification in step with the overall progress of the transfer tasks.
 * onCreate takes the transfer task driver from the application and starts a background thread.
 * That thread polls once a second until the driver reports it is initialized, then registers a
 * global listener under the service's class name; onDestroy removes the listener under that same
 * key. Progress callbacks are not handled directly: each is wrapped in a Notify object and posted
 * to mHandler, whose dispatchMessage runs the update. Notification id 1 is shared between the
 * progress view, the finished notification and the cancel call, so each replaces or clears the
 * other.
 */
package com.lorsalix.backuphelper.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.FunctionAct.ImmediateFinishAct;
import com.lorsalix.backuphelper.Act.SettingAct.SettingTransferAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskDriver;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.R;

public class TransferService extends Service {
    /**
     * Set once in onCreate and read by the listener thread and by onDestroy.
     */
    TransferTaskDriver ttd;

    /**
     * A new Notification object is built for every update instead of changing this one.
     */
    Notification notification;
    NotificationManager notificationManager;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This initial object is never posted: every notify call below first builds a fresh
        // notification.
        notification = new Notification(R.mipmap.ic_launcher, getResources().getText(R.string.app_name), System.currentTimeMillis());

        Intent notificationIntent = new Intent(this, SettingTransferAct.class);
        PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // The cast requires the application object to be an AppMain.
        ttd = ((AppMain)getApplication()).getLCC().GetTransferTaskDv();

        // The wait for the driver runs on its own thread so that onCreate returns immediately.
        new ThreadEx("TransferService")
        {
            @Override
            public void run() {
                super.run();
                while(!ttd.isInitialized())
                    Sleep(1000);

                // The name string is the key that onDestroy passes to removeGolbalListener, so the
                // two must stay identical.
                ttd.addGolbalListener(new TransferTaskDriver.GlobalTransferTaskListener(TransferService.class.getName()) {
                    @Override
                    public void taskCountChange(boolean bIncrease, TransferTaskCommon.TransferTask task, TransferTaskDriver.GlobalTaskState state)
                    {
                        // Clears the notification once transferred equals total, for example when
                        // the last task goes and both sizes are equal.
                        if(state.lTotalSize == state.lTransferedSize)
                            notificationManager.cancel(1);
                    }
                    @Override
                    public void taskStateChange(TransferTaskCommon.TransferTask task, TransferTaskDriver.GlobalTaskState stateGlobal){}
                    @Override
                    public void taskProcessChange(TransferTaskCommon.TransferTask task, final TransferTaskDriver.GlobalTaskState stateGlobal)
                    {
                        // The local class captures the final stateGlobal and reads its fields only
                        // when the handler runs onNotify, not when the callback fired.
                        class NotifyImpl extends ActCmn.Notify{
                            @Override
                            public void onNotify() {
                                if(stateGlobal.lTotalSize == stateGlobal.lTransferedSize)
                                {
                                    notification = new Notification(R.mipmap.ic_launcher, getResources().getText(R.string.app_name), System.currentTimeMillis());

                                    Intent notificationIntent = new Intent(TransferService.this, ImmediateFinishAct.class);
                                    // CLEAR_TOP removes any activities above an existing
                                    // ImmediateFinishAct instead of stacking a new copy.
                                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    PendingIntent pendingIntent = PendingIntent.getActivity(TransferService.this, 0, notificationIntent, 0);

                                    notification.setLatestEventInfo(TransferService.this, getResources().getText(R.string.app_name), null,pendingIntent);

                                    notificationManager.notify(1, notification);
                                }
                                else
                                {
                                    // The multiply is done in long before dividing, and integer
                                    // division truncates: 250 of 1000 bytes gives 25000/1000 = 25,
                                    // and 999 of 1000 gives 99.
                                    int nPro = (int)(stateGlobal.lTransferedSize*100/stateGlobal.lTotalSize);
                                    // A new notification is posted only when the whole percentage
                                    // changes, so many small callbacks inside one percent cost one
                                    // update.
                                    if(nProgress != nPro)
                                    {
                                        notification = new Notification(R.mipmap.ic_launcher, getResources().getText(R.string.app_name), System.currentTimeMillis());

                                        Intent notificationIntent = new Intent(TransferService.this, SettingTransferAct.class);
                                        // SINGLE_TOP reuses a SettingTransferAct that is already
                                        // on top instead of starting another one.
                                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        PendingIntent pendingIntent = PendingIntent.getActivity(TransferService.this, 0, notificationIntent, 0);

                                        // The custom layout shows the percentage in text_pro and
                                        // in a progress bar whose maximum is 100.
                                        notification.contentView = new RemoteViews(getPackageName(), R.layout.lay_trasfer_remoteviews);
                                        notification.contentIntent = pendingIntent;
                                        nProgress = nPro;
                                        notification.contentView.setTextViewText(R.id.text_pro, nPro + "%");
                                        notification.contentView.setProgressBar(R.id.progressbar, 100, nPro, false);

                                        notificationManager.notify(1, notification);
                                    }
                                }
                            }
                        }
                        // The update is not run here; it runs later in mHandler.dispatchMessage.
                        sendNotify(new NotifyImpl());

                    }
                });
            }
        }.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the default start mode of the Service superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A field initializer, so the no-argument Handler binds to the looper of the thread that
     * constructs the service, which for a Service is the main thread.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg) {
            // Messages whose obj is not a Notify are ignored.
            if(msg.obj != null && ActCmn.Notify.class.isInstance(msg.obj))
            {
                ActCmn.Notify n = (ActCmn.Notify)(msg.obj);
                n.onNotify();
            }
        }
    };

    private void sendNotify(ActCmn.Notify n)
    {
        // Message.obtain takes a message from the framework pool instead of allocating one.
        Message msg = Message.obtain();
        msg.obj = n;
        mHandler.sendMessage(msg);
    }
    /**
     * Starts at -1 so the first computed percentage (0 to 99) always differs and gets posted.
     */
    public int nProgress= -1;
    @Override
    public void onDestroy() {
        ttd.removeGolbalListener(TransferService.class.getName());
        super.onDestroy();
    }
}
