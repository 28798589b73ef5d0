/*
 * Connects the app's UI to the background update service. initUpdateService creates an
 * UpdateController, starts and binds the service, and installs a Handler that receives service
 * events. The service reference is set only when the connected message arrives, and that message
 * may immediately start an automatic check if the user setting allows it. startCheckUpdate hands
 * the handler to the service; check results, download progress and download results then come back
 * as messages that drive notifications and the update dialog. State lives in static fields shared
 * by the instance and the static handler, so releaseUpdateService clears them and drops pending
 * messages.
 */
package com.lorsalix.backuphelper.SelfUpdate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.SelfUpdate.CheckUpdateThread.CHECK_UPDATE_RESULT;
import com.lorsalix.backuphelper.SelfUpdate.CheckUpdateThread.CheckUpdateMsg;
import com.lorsalix.backuphelper.SelfUpdate.DownloadUpdateThread.DownloadUpdateMsg;
import com.lorsalix.backuphelper.SelfUpdate.UpdateService.UPDATE_SERVICE_STATE;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

import java.lang.ref.WeakReference;

//todo 测试升级要不要加一个标志，是不是是测试发布
public class SelfUpdate {
    /**
     * The only per-instance field; the others are static so that the static handler class and the
     * static startCheckUpdate can reach them.
     */
    private boolean m_bInitialized = false;
    private static LogicControlCenter m_LCC;
    private static SelfUpdateHandler m_SelfUpdateHandler;
    private static UpdateService m_UpdateService;
    private static UpdateController m_SelfUpdateController;
    /**
     * True while the current check was started from the UI; result notifications are shown only
     * then, and the flag is cleared after one is shown.
     */
    private static boolean bCallBackToUI = false;

    public SelfUpdate(LogicControlCenter lcc) {
        m_LCC = lcc;
    }

    /**
     * Returns false if already initialized. Starts the update service and binds it;
     * m_UpdateService is filled in later, when AUTO_UPDATE_SERVICE_CONNECTED arrives.
     */
    public boolean initUpdateService()
    {
        boolean bOK = true;

        if (isInitialized()) {
            bOK = false;
        } else {
            ActivityEx act = m_LCC.GetUIDv().getCurrentAct();
            Context context = act.getApplicationContext();
            m_SelfUpdateController = new UpdateController(context);
            m_SelfUpdateHandler = new SelfUpdateHandler(this);
            m_SelfUpdateController.setExternalHandler(m_SelfUpdateHandler);

            m_SelfUpdateController.startUpdateServiceIfStoped();        // 启动更新服务
            m_SelfUpdateController.bindUpdateService();                 // 服务存活期间，可以使用更新服务提供的接口

            m_bInitialized = true;
        }

        return bOK;
    }

    /**
     * Returns false when not initialized. Detaches both handlers and unbinds, but leaves the
     * service running while it is DOWNLOADING so the download can continue after release.
     */
    public boolean releaseUpdateService()
    {
        boolean bOK = false;

        if (isInitialized()) {
            if (m_SelfUpdateController != null) {
                m_SelfUpdateController.setExternalHandler(null);
                m_SelfUpdateController.unbindUpdateService();

                if (m_UpdateService != null)
                {
                    m_UpdateService.setExternalHandler(null);
                    UPDATE_SERVICE_STATE eState = m_UpdateService.getServiceState();

                    /*
                     * 下载状态更新服务不要停止，以便继续下载更新
                      */
                    if (eState != UPDATE_SERVICE_STATE.DOWNLOADING)
                    {
                        m_SelfUpdateController.stopUpdateServiceIfStarted();
                    }
                }
            }

            // 除了下载服务不需要释放外，其他服务都需要释放
            m_UpdateService = null;
            m_SelfUpdateController = null;
            // Pending messages are dropped here because the handler cases use
            // m_SelfUpdateController and m_UpdateService, which are now null.
            m_SelfUpdateHandler.removeCallbacksAndMessages(null);

            m_bInitialized = false;
            bOK = true;
        }

        return bOK;
    }

    /*
     * 开始检查更新
     * 1) 手工触发检查更新
     * 2) 系统启动时自动检查更新
     */
    public static void startCheckUpdate(boolean bFromUI) {
        // Does nothing while m_UpdateService is null, that is, before the connected message or
        // after a disconnect. In DOWNLOADING state, only UI calls get a notice. In CHECKING state,
        // UI calls get a notice, while an automatic call falls through to the last branch and
        // starts a check.
        bCallBackToUI = bFromUI;
        boolean bCheckAct = false;
        ActivityEx act = m_LCC.GetUIDv().getCurrentAct();
        Context context = act.getBaseContext();

        if (m_UpdateService != null) {
            UPDATE_SERVICE_STATE eState = m_UpdateService.getServiceState();
            if (eState == UPDATE_SERVICE_STATE.DOWNLOADING) {
                if (bFromUI)
                {
                    String strShow = context.getResources().getString(R.string.selfupdate_downloading);
                    m_LCC.GetUIDv().popSysNotify(context, strShow);
                }
            } else if (bFromUI && (eState == UPDATE_SERVICE_STATE.CHECKING)) {
                String strShow = context.getResources().getString(R.string.selfupdate_checking);
                m_LCC.GetUIDv().popSysNotify(context, strShow);
            } else {
                if (bFromUI)
                {
                    String strShow = context.getResources().getString(R.string.selfupdate_check_tips);
                    // The working dialog opened here is hidden when the CHECKING_COMPLETE message
                    // comes back.
                    act.showWorkingDlg(strShow);
                }

                m_UpdateService.setExternalHandler(m_SelfUpdateHandler);
                // An automatic check passes true and a UI check passes false, to both setMainAct
                // and checkUpdate.
                bCheckAct = !bFromUI;
                m_UpdateService.setMainAct(bCheckAct);
                m_UpdateService.checkUpdate(bCheckAct);
            }
        }
    }

    private boolean isInitialized() {
        return m_bInitialized;
    }
    
    private static class SelfUpdateHandler extends Handler
    {
        /**
         * Held weakly so the handler does not keep the SelfUpdate alive; once it is collected,
         * messages are ignored, although every case works only on the static fields.
         */
        private WeakReference<SelfUpdate> m_SelfUpdateReference;
        
        public SelfUpdateHandler(SelfUpdate selfUpdate)
        {
            m_SelfUpdateReference = new WeakReference<SelfUpdate>(selfUpdate);
        }
        
        @Override
        public void dispatchMessage(Message msg)
        {
            // The base dispatch runs first, and then the message is handled here according to its
            // what value.
            super.dispatchMessage(msg);
            SelfUpdate updater = m_SelfUpdateReference.get();
            if(updater != null)
            {
                switch(msg.what)
                {
                    case MessageID.AUTO_UPDATE_SERVICE_CONNECTED:	// 服务初始化完毕
                    {
                        // The service reference becomes available only here; an automatic check
                        // follows when the user's auto-update preference is on.
                        m_UpdateService = m_SelfUpdateController.getUpdateServiceInstance();
                        UserSharedPrefs up = m_LCC.getUserSharedPerfs();
                        boolean bEnable = up.getAutoSelfUpdate();
                        if (bEnable)
                            startCheckUpdate(false);
                    }
                        break;

                    case MessageID.AUTO_UPDATE_CHECKING_COMPLETE: 			// 检查结束并显示结果，包括检查超时推送
                    {
                        ActivityEx act = m_LCC.GetUIDv().getCurrentAct();
                        Context context = act.getApplicationContext();
                        CheckUpdateMsg checkUpdateMsg = (CheckUpdateMsg)msg.obj;
                        // Only UI-started checks opened the working dialog, so only they close it
                        // here; DialogEx.s_dlg is cleared at the same time.
                        if (!act.getMainAct() && bCallBackToUI)
                        {
                            act.hideWorkingDlg();
                            DialogEx.s_dlg=null;
                        }

                        // When Util.checkUpdateTestIsNotify() returns false, the result is not
                        // examined at all, and a UI-started check only shows the
                        // selfupdate_test_pop text.
                        if (!Util.checkUpdateTestIsNotify())
                        {
                            if (bCallBackToUI)
                            {
                                String strShow = context.getResources().getString(R.string.selfupdate_test_pop);
                                m_LCC.GetUIDv().popSysNotify(context, strShow);
                                bCallBackToUI = false;
                            }
                        }
                        else
                        {
                            // An available update shows the dialog whether or not the check came
                            // from the UI; the other results only notify UI-started checks made
                            // outside the main activity.
                            if (checkUpdateMsg.eResult == CHECK_UPDATE_RESULT.HAVE_UPDATE) {
                                m_SelfUpdateController.initDialogView(act);
                                m_SelfUpdateController.showUpdateDialog(checkUpdateMsg);

                            } else if (checkUpdateMsg.eResult == CHECK_UPDATE_RESULT.NO_UPDATE) {
                                if (!act.getMainAct() && bCallBackToUI)
                                {
                                    String strShow = context.getResources().getString(R.string.selfupdate_already_new);
                                    m_LCC.GetUIDv().popSysNotify(context, strShow);
                                    bCallBackToUI = false;
                                }
                            } else if (checkUpdateMsg.eResult == CHECK_UPDATE_RESULT.TIMEOUT
                                    || checkUpdateMsg.eResult == CHECK_UPDATE_RESULT.EXCEPTION ) {
                                // Timeout and exception results share one message.
                                if (!act.getMainAct() && bCallBackToUI)
                                {
                                    String strShow = context.getResources().getString(R.string.selfupdate_check_timeout);
                                    m_LCC.GetUIDv().popSysNotify(context, strShow);
                                    bCallBackToUI = false;
                                }
                            }
                            else if (checkUpdateMsg.eResult == CHECK_UPDATE_RESULT.NO_NEETWORK)
                            {
                                if (!act.getMainAct() && bCallBackToUI)
                                {
                                    String strShow = context.getResources().getString(R.string.selfupdate_no_network_connect);
                                    m_LCC.GetUIDv().popSysNotify(context, strShow);
                                    bCallBackToUI = false;
                                }
                            }
                        }

                    }
                        break;
                    case MessageID.AUTO_UPDATE_SERVICE_DISCONNECTED:			// 服务停止
                        // After a disconnect, startCheckUpdate does nothing until the next
                        // connected message.
                        m_UpdateService = null;
                        break;

                    case MessageID.AUTO_UPDATE_DOWNLOADING_COMPLETE:			// 下载结果
                    {
                        ActivityEx act = m_LCC.GetUIDv().getCurrentAct();
                        Context context = act.getBaseContext();
                        // The download result text is shown unchanged; the controller is then told
                        // the forced dialog may appear again and is given the result to update its
                        // dialog.
                        DownloadUpdateMsg downResult = (DownloadUpdateMsg)msg.obj;
                        m_LCC.GetUIDv().popSysNotify(context, downResult.strDownloadResult);
                        m_SelfUpdateController.setCanNextForceDialog(true);
                        m_SelfUpdateController.setUpdateDialogState(downResult);
                    }
                        break;

                    case MessageID.AUTO_UPDATE_PROGRESS_CHANGE:			// 下载进度
                    {
                        DownloadUpdateMsg downProgress = (DownloadUpdateMsg)msg.obj;
                        int nProgress = downProgress.nPro;
                        m_SelfUpdateController.changeProgress(nProgress);
                    }
                        break;

                    default:
                        break;
                }
            }
        }
    }
    

}
