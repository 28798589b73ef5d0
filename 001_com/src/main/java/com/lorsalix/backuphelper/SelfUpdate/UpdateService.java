/*
 * Runs the update check and the APK download as background threads and turns their callbacks into
 * state changes, a progress notification and Messages for an external Handler. m_UpdateListener
 * receives every thread callback. It sets m_eServiceState (CHECKING, DOWNLOADING, INVALID) and
 * forwards results as MessageID codes with a CheckUpdateMsg or DownloadUpdateMsg in obj. After a
 * successful download it opens the system installer. Callers should call setMainAct before
 * checkUpdate so the check timeout is set, and initNotification before downloadApp so progress can
 * be posted.
 */
package com.lorsalix.backuphelper.SelfUpdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.WelcomeAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.R;

import java.io.File;

/**
 * 检查更新的Service
 */
public class UpdateService extends Service {

    public static final int LOOP_TIME = 1000 * 3;

    private UPDATE_SERVICE_STATE m_eServiceState = UPDATE_SERVICE_STATE.INVALID; // 服务状态
    private CheckUpdateThread m_CheckThread; // 检查更新线程
    private DownloadUpdateThread m_DownloadThread; // 更新下载线程
    private UpdateServiceBinder m_UpdateServiceBinder = new UpdateServiceBinder();

    private NotificationManager m_NotificationManager;
    private Notification m_Notification;
    private Notification.Builder m_NBuilder;
    private Handler m_Handler; // 外部handler
    private boolean m_bMainAct; // WelcomeActivity完成 / MainActivity
    private Context m_Context;
    /**
     * Passed to CheckUpdateThread as its timeout count; it stays 0 until setMainAct runs.
     */
    private int m_nCheckUpdateTimeoutCount; // 定时器超时次数
    private Resources m_Resources;

    @Override
    public void onCreate() {
        super.onCreate();
        m_Context = this;
        m_Resources = m_Context.getResources();
        Lg.i("updateService onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Lg.i("updateService onBind");
        return m_UpdateServiceBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Lg.i("updateService onStart");
        // Every start request resets the state, even if a check or download is still in progress.
        m_eServiceState = UPDATE_SERVICE_STATE.INVALID;
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Hands the service object itself to in-process clients such as UpdateController.
     */
    public class UpdateServiceBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    /**
     * Separate from UpdateController's handler; check and download results are dropped while this
     * is null.
     */
    public void setExternalHandler(Handler handler){
        m_Handler = handler;
    }

    /**
     * Starts a new download thread on each call with a fixed timeout count of 30; its callbacks
     * arrive in m_UpdateListener.
     */
    public void downloadApp(String strUrl,String strVerCode,String strAppMd5){
        AppMain am = (AppMain)getApplication();
        m_DownloadThread = new DownloadUpdateThread(m_UpdateListener, am , strUrl , strVerCode , strAppMd5, "DownloadUpdateThread");
        m_DownloadThread.setTimeoutCount(30);
        m_DownloadThread.start();
    }

    /**
     * bIsloop is handed to the thread. It is also read back in onCheckUpdateComplete to decide
     * whether the state returns to INVALID.
     */
    public void checkUpdate(boolean bIsloop) {
        AppMain am = (AppMain)getApplication();
        m_CheckThread = new CheckUpdateThread(m_Context, am, m_UpdateListener, "CheckUpdate",bIsloop);
        m_CheckThread.setTimeoutCount(m_nCheckUpdateTimeoutCount);
        m_CheckThread.start();
    }

    /**
     * Chooses the check timeout count: 12 while the welcome screen is current or not yet done, and
     * 1 once the main activity is reached.
     */
    public void setMainAct(boolean bMainAct) {
        m_bMainAct = bMainAct;
        if(!m_bMainAct) {
            // WelcomeActivity创建/前
            m_nCheckUpdateTimeoutCount = 12;
        } else {
            // WelcomeActivity完成
            // MainActivity创建
            m_nCheckUpdateTimeoutCount = 1;
        }

    }

    public UPDATE_SERVICE_STATE getServiceState(){
        return m_eServiceState;
    }

    public void setServiceState(UPDATE_SERVICE_STATE eState) {
        m_eServiceState = eState;
    }

    /**
     * Stops the download thread by flag and the check thread by interrupt plus loop flag, then
     * joins each one. The main thread therefore waits here until both threads end.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Lg.i("updateService onDestroy");
        if(m_NotificationManager != null){
            m_NotificationManager.cancel(0);
        }

        if(m_DownloadThread != null && m_DownloadThread.isAlive()){
            m_DownloadThread.m_bStop = true;
            m_DownloadThread.Join();
            m_DownloadThread = null;
        }

        if(m_CheckThread != null && m_CheckThread.isAlive()){
            m_CheckThread.interrupt();
            m_CheckThread.bIsLoop = false;
            m_CheckThread.Join();
            m_CheckThread = null;
        }

    }


    public enum UPDATE_SERVICE_STATE {

        INVALID, // 没有正在检查或下载
        CHECKING, // 检查过程
        DOWNLOADING, // 下载过程

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because this is also called with the service as context,
     * which has no activity task. The APK is opened as a file Uri with the package-archive MIME
     * type from a fixed name under Common.SDCARD_PATH.
     */
    public static void installPackage(Context context){
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            File file = new File(Common.SDCARD_PATH, "202CloudBackup.apk");
            String type = "application/vnd.android.package-archive";

            intent.setDataAndType(Uri.fromFile(file), type);
            context.startActivity(intent);
    }

    /**
     * Receives callbacks from the check and download threads; the pause, resume and cancel
     * callbacks do nothing.
     */
    private UpdateCallback m_UpdateListener = new UpdateCallback() {

        @Override
        public void onDownloadUpdateSuccess() {
            Lg.i("onDownloadUpdateSuccess");
            // This relies on initNotification having run, because it sets m_NotificationManager.
            m_NotificationManager.cancel(0);
            m_eServiceState = UPDATE_SERVICE_STATE.INVALID;

            DownloadUpdateThread.DownloadUpdateMsg downloadMsg = new DownloadUpdateThread.DownloadUpdateMsg();
            downloadMsg.strDownloadResult = m_Resources.getString(R.string.selfupdate_success_msg);
            downloadMsg.eResult = DownloadUpdateThread.DOWNLOAD_UPDATE_RESULT.SUCCESS;
            // AUTO_UPDATE_DOWNLOADING_COMPLETE carries the final download result;
            // AUTO_UPDATE_PROGRESS_CHANGE carries progress updates.
            sendDownloadResultMessage(MessageID.AUTO_UPDATE_DOWNLOADING_COMPLETE, downloadMsg);

            //启动安装界面;
            installPackage(UpdateService.this);

        }

        @Override
        public void onDownloadUpdateStart() {
            m_eServiceState = UPDATE_SERVICE_STATE.DOWNLOADING;
        }

        @Override
        public void onDownloadUpdatePause() {

        }

        @Override
        public void onDownloadUpdateProgress(int nProgress) {
            Lg.i("progress="+nProgress);
            notifyDownloadProgress(nProgress);

            DownloadUpdateThread.DownloadUpdateMsg downloadMsg = new DownloadUpdateThread.DownloadUpdateMsg();
            downloadMsg.nPro = nProgress;
            // Only nPro is filled here; eResult and strDownloadResult stay at their defaults for
            // progress messages.
            sendDownloadResultMessage(MessageID.AUTO_UPDATE_PROGRESS_CHANGE, downloadMsg);
        }

        @Override
        public void onDownloadUpdateFail() {
            Lg.e("onDownloadUpdateFail");
            m_NotificationManager.cancel(0);
            m_eServiceState = UPDATE_SERVICE_STATE.INVALID;

            DownloadUpdateThread.DownloadUpdateMsg downloadMsg = new DownloadUpdateThread.DownloadUpdateMsg();
            downloadMsg.strDownloadResult = m_Resources.getString(R.string.selfupdate_failed_msg);
            downloadMsg.eResult = DownloadUpdateThread.DOWNLOAD_UPDATE_RESULT.FAIL;
            sendDownloadResultMessage(MessageID.AUTO_UPDATE_DOWNLOADING_COMPLETE, downloadMsg);

        }

        @Override
        public void onDownloadUpdateResume() {

        }

        @Override
        public void onDownloadUpdateCancel() {

        }

        @Override
        public void onCheckUpdateStart() {
            m_eServiceState = UPDATE_SERVICE_STATE.CHECKING;
        }

        @Override
        public void onCheckUpdateComplete(CheckUpdateThread.CheckUpdateMsg UpdateMsg) {
            // A looping check stays in CHECKING after each result; only a single check returns the
            // state to INVALID.
            if(!m_CheckThread.bIsLoop) {
                m_eServiceState = UPDATE_SERVICE_STATE.INVALID;
            }

            // Holds the result in 10 ms steps while the welcome screen is current. If
            // ThreadEx.Sleep returns false, the method returns and the result is never sent.
            while (!canShowUpdateMsgAct()){
                if(!ThreadEx.Sleep(10L)){
                    return;
                }
            }
            // AUTO_UPDATE_CHECKING_COMPLETE delivers the check result in msg.obj to the activity's handler.
            sendCheckResultMessage(MessageID.AUTO_UPDATE_CHECKING_COMPLETE, UpdateMsg);

        }

    };

    /**
     * 将checkupdate的结果发送至的activity
     * @param what 消息
     */
    private void sendCheckResultMessage(int what, CheckUpdateThread.CheckUpdateMsg checkMsg) {
        if(m_Handler != null){
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = checkMsg;
            m_Handler.sendMessage(msg);
        }
    }

    /**
     * 将download的结果发送至的activity
     * @param what 消息
     */
    private void sendDownloadResultMessage(int what, DownloadUpdateThread.DownloadUpdateMsg downloadMsg) {
        if(m_Handler != null){
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = downloadMsg;
            m_Handler.sendMessage(msg);
        }

    }

    /**
     * 初始化通知栏
     */
    public void initNotification() {
        Intent intent = new Intent();

        // FLAG_IMMUTABLE is added from API 23 on. The Intent is empty, so tapping the notification
        // does not open a specific screen.
        PendingIntent intentContent = PendingIntent.getActivity(m_Context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        m_NotificationManager = (NotificationManager) m_Context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 11 the notification is built with Notification.Builder; older releases fill the
        // fields of a bare Notification and later use a custom RemoteViews layout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            m_NBuilder = new Notification.Builder(m_Context);
            m_NBuilder.setOngoing(true);
            m_NBuilder.setAutoCancel(false);
            m_NBuilder.setContentIntent(intentContent);
            m_NBuilder.setSmallIcon(R.mipmap.ic_launcher);
            m_NBuilder.setTicker(m_Resources.getString(R.string.selfupdate_notification_title));
            m_NBuilder.setContentTitle(m_Resources.getString(R.string.selfupdate_notification_title));
        } else {
            m_Notification = new Notification();
            m_Notification.icon = R.mipmap.ic_launcher;
            m_Notification.tickerText = m_Resources.getString(R.string.selfupdate_notification_title);
            m_Notification.contentIntent = intentContent;
        }
        // Posts the notification straight away at 0%, before the download thread reports any
        // progress.
        notifyDownloadProgress(0);

    }

    /**
     * 通知更新进度
     * @param progress 进度
     */
    private void notifyDownloadProgress(int progress) {
        // Each call rebuilds the whole notification; build() is used from API 16 and
        // getNotification() on API 11 to 15.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            m_NBuilder.setContentText(progress+"%");
            m_NBuilder.setProgress(100, progress, false);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                m_Notification = m_NBuilder.build();
            } else {
                m_Notification = m_NBuilder.getNotification();
            }
        } else {
            RemoteViews remoteViews = new RemoteViews(m_Context.getPackageName(), R.layout.notification_selfupdate);
            remoteViews.setProgressBar(R.id.notificationProgress, 100, progress, false);
            remoteViews.setTextViewText(R.id.notificationPercent, progress + "%");
            m_Notification.contentView = remoteViews;
        }

        // Always uses id 0, the same id that the cancel calls use, so each update replaces the one
        // progress notification.
        m_NotificationManager.notify(0, m_Notification);

    }

    /**
     * Returns false only while the current activity is a WelcomeAct; a null current activity also
     * gives true, because null instanceof is false.
     */
    public boolean canShowUpdateMsgAct()
    {
        ActivityEx act = AppMain.GetApplication().getLCC().GetUIDv().getCurrentAct();
        return !(act instanceof WelcomeAct);
    }

}
