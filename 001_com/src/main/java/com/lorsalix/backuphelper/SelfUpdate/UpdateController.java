/*
 * Drives the self-update screens for the app and connects them to UpdateService. bindUpdateService
 * connects to the service, and the ServiceConnection reports connect and disconnect to an external
 * Handler as MessageID codes. showUpdateDialog fills the OK/Cancel prompt from a check result, and
 * onClick either starts the download through the bound service or declines or exits. In force mode
 * a modal progress dialog then shows progress, which the caller updates through changeProgress and
 * setUpdateDialogState. The caller should call setExternalHandler before binding and
 * initDialogView before showUpdateDialog, because those methods read the fields these calls set.
 */
package com.lorsalix.backuphelper.SelfUpdate;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

/**
 * One listener serves both prompt buttons: showUpdateDialog registers this object on each button,
 * and onClick tells them apart by view id.
 */
public class UpdateController implements View.OnClickListener {

    private Context                     m_Context;
    private Handler                     m_Handler;
    /**
     * Holds the last check result passed to showUpdateDialog; onClick reads its download URL,
     * version code, MD5 and mode after the user presses a button.
     */
    private CheckUpdateThread.CheckUpdateMsg m_msg = new CheckUpdateThread.CheckUpdateMsg();
    /**
     * Built by initDialogView; once its dismiss listener runs, this is null again, so
     * initDialogView must run before the prompt is shown another time.
     */
    private DialogEx                    m_Dialog;
    private Button m_btnOK;
    private Button m_btnCancel;
    private TextView m_textTitle;
    private TextView m_textContent;
    /**
     * Created on demand by showForceUpdateDialog and kept after hideDialog dismisses it, so a
     * later show reuses the same views and whatever progress and button state they last held.
     */
    private DialogEx                    m_DialogForce;
    /**
     * Non-null only between onServiceConnected and a disconnect or unbind; the click handlers skip
     * every service call while it is null.
     */
    private UpdateService               m_UpdateService;

    public enum VERSION_STATE {

        ERROR("error"),
        NORMAL("normal");

        private String m_strValue;

        VERSION_STATE(String strValue)
        {
            m_strValue = strValue;
        }

        public String getValue()
        {
            return m_strValue;
        }

        /**
         * Only the exact string for ERROR gives ERROR; every other string falls through to NORMAL.
         */
        public static VERSION_STATE getType(String strValue)
        {
            return AlgoString.isEqual(strValue, ERROR.getValue())?ERROR:
                    AlgoString.isEqual(strValue, NORMAL.getValue())?NORMAL:NORMAL;
        }
    }

    public enum UPDATE_WAY {

        SELF("update_from_server"),
        THIRD("update_from_third");

        private String m_strValue;

        UPDATE_WAY(String strValue)
        {
            m_strValue = strValue;
        }

        public String getValue()
        {
            return m_strValue;
        }

        /**
         * A string matching neither value gives SELF, the same as the explicit server value.
         */
        public static UPDATE_WAY getType(String strValue)
        {
            return AlgoString.isEqual(strValue, SELF.getValue())?SELF:
                    AlgoString.isEqual(strValue, THIRD.getValue())?THIRD:SELF;
        }
    }

    public enum UPDATE_MODE {

        FORCE("force_update"),
        NEED_UPDATE("need_update"),
        NO_UPDATE("no_update");

        private String m_strValue;

        UPDATE_MODE(String strValue)
        {
            m_strValue = strValue;
        }

        public String getValue()
        {
            return m_strValue;
        }

        /**
         * Unmatched strings map to FORCE, not NO_UPDATE. For example "no-update" or "force" both
         * yield FORCE, so an unrecognised mode makes the update mandatory.
         */
        public static UPDATE_MODE getType(String strValue)
        {
            return AlgoString.isEqual(strValue, FORCE.getValue())?FORCE:
                    AlgoString.isEqual(strValue, NEED_UPDATE.getValue())?NEED_UPDATE:
                            AlgoString.isEqual(strValue, NO_UPDATE.getValue())?NO_UPDATE:FORCE;
        }
    }

    // service connection
    private ServiceConnection onUpdateServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Lg.i("updateService bind ok");
            // The cast works only because UpdateService returns its own UpdateServiceBinder from
            // onBind and runs in the same process.
            m_UpdateService = ((UpdateService.UpdateServiceBinder) service).getService();
            // AUTO_UPDATE_SERVICE_CONNECTED tells the external handler that the service is bound; the handler must already
            // be set or the notice is dropped.
            sendMessage(MessageID.AUTO_UPDATE_SERVICE_CONNECTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Lg.e("updateService bind error");
            // Cleared so that later clicks do not call into a service that is no longer connected.
            m_UpdateService = null;
            sendMessage(MessageID.AUTO_UPDATE_SERVICE_DISCONNECTED);
        }
    };

    public UpdateController(Context context)
    {
        m_Context = context;
    }

    /**
     * Must run before showUpdateDialog, which writes to the four view fields found here. The
     * dialog is not cancelable, so the back key cannot close it and the user has to choose one of
     * the two buttons.
     */
    public void initDialogView(Context context)
    {
        m_Dialog = new DialogEx(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlgview = inflater.inflate(R.layout.dialog_okcancel, null, false);

        m_Dialog.setContentView(dlgview);
        m_Dialog.setCancelable(false);

        View dialogView = m_Dialog.getContentView();
        m_btnOK = (Button)dialogView.findViewById(R.id.btn_ok);
        m_btnCancel = (Button)dialogView.findViewById(R.id.btn_cancel);
        m_textTitle = (TextView) dialogView.findViewById(R.id.text_caption);
        m_textContent = (TextView) dialogView.findViewById(R.id.text_content);

        m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_Dialog = null;
            }
        });
    }

    /**
     * The exit button starts hidden and the bar at 0%; setCanNextForceDialog(true) is what makes
     * the button visible.
     */
    public void initForceDialogView(Context context)
    {
        m_DialogForce = DialogEx.createModalDialog(context, R.layout.lay_force_update,false);
        ((TextView) m_DialogForce.findViewById(R.id.text_caption)).setText(R.string.selfupdate_download_text);
        ((Button)m_DialogForce.findViewById(R.id.btn_ok)).setText(R.string.selfupdate_exit);
        ((ProgressBar)m_DialogForce.findViewById(R.id.progressbar)).setProgress(0);
        ((TextView)m_DialogForce.findViewById(R.id.text_pro)).setText("0%");
        setCanNextForceDialog(false);
    }

    /**
     * Updates only while the force dialog is on screen; the value is shown unscaled, e.g. 42 sets
     * the bar to 42 and the label to "42%".
     */
    public void changeProgress(int progress){

        if(m_DialogForce != null && m_DialogForce.isShowing())
        {
            ((ProgressBar)m_DialogForce.findViewById(R.id.progressbar)).setProgress(progress);
            ((TextView)m_DialogForce.findViewById(R.id.text_pro)).setText(progress+"%");
        }

    }

    /**
     * Besides showing or hiding the button, this always rebinds its click to exit the app,
     * replacing an install action set earlier by setUpdateDialogState.
     */
    public void setCanNextForceDialog(boolean bCan){

        if(m_DialogForce != null)
        {
            Button btn_ok = (Button) m_DialogForce.findViewById(R.id.btn_ok);
            btn_ok.setVisibility(bCan?View.VISIBLE:View.GONE);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppMain.GetApplication().exitCleanly(0);
                }
            });
        }

    }

    /**
     * SUCCESS turns the button into an install action and FAIL into an exit action. Neither case
     * changes the button's visibility, so it stays hidden unless setCanNextForceDialog(true) was
     * called.
     */
    public void setUpdateDialogState(DownloadUpdateThread.DownloadUpdateMsg msg){
        switch (msg.eResult)
        {
            case SUCCESS:
                if(m_DialogForce != null) {
                    ((TextView) m_DialogForce.findViewById(R.id.text_pro)).setText(R.string.selfupdate_success_msg);
                    Button btn_ok = (Button) m_DialogForce.findViewById(R.id.btn_ok);
                    btn_ok.setText(R.string.selfupdate_install);
                    btn_ok.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UpdateService.installPackage(m_Context);
                                }
                            });
                }
                break;
            case FAIL:
                if(m_DialogForce != null) {
                    ((TextView) m_DialogForce.findViewById(R.id.text_pro)).setText(R.string.selfupdate_failed_msg);
                    Button btn_ok = (Button) m_DialogForce.findViewById(R.id.btn_ok);
                    btn_ok.setText(R.string.selfupdate_exit);
                    btn_ok.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppMain.GetApplication().exitCleanly(0);
                                }
                            }
                    );
                }
                break;
            default:
                break;

        }

    }

    /**
     * Set this before bindUpdateService, because sendMessage drops connection notices while no
     * handler is set.
     */
    public void setExternalHandler(Handler handler){
        m_Handler = handler;
    }

    /**
     * Sends only the message code, with no payload.
     */
    public void sendMessage(int what){
        if(m_Handler != null){
            Message msg = Message.obtain();
            msg.what = what;
            m_Handler.sendMessage(msg);
        }
    }

    /**
     * Button texts depend on the mode: FORCE labels Cancel as exit, and every other mode labels it
     * as "next", meaning skip for now.
     */
    public void showUpdateDialog(CheckUpdateThread.CheckUpdateMsg msg)
    {
        m_msg.copyFrom(msg);

        m_textContent.setText(m_msg.strUpdateContent);
        m_btnOK.setText(R.string.selfupdate_btnupdate);

        if(m_msg.update_mode == UPDATE_MODE.FORCE){
            m_btnCancel.setText(R.string.selfupdate_exit);
        }else{
            m_btnCancel.setText(R.string.selfupdate_btnnext);
        }

        m_textTitle.setText(R.string.selfupdate_title);

        m_btnOK.setOnClickListener(this);
        m_btnCancel.setOnClickListener(this);
        m_Dialog.show();

    }

    /**
     * Creates the force dialog on first use; the isShowing check keeps repeated calls from showing
     * it twice.
     */
    public void showForceUpdateDialog(Context context)
    {
        if(m_DialogForce == null){
            initForceDialogView(context);
        }
        if(!m_DialogForce.isShowing()){
            m_DialogForce.show();
        }

    }

    /**
     * Each dialog is checked separately, since either may never have been created or may already
     * be closed.
     */
    public void hideDialog(){
        if(m_DialogForce != null && m_DialogForce.isShowing()){
            m_DialogForce.dismiss();
        }
        if(m_Dialog != null && m_Dialog.isShowing()){
            m_Dialog.dismiss();
        }
    }

    public UpdateService getUpdateServiceInstance(){
        return m_UpdateService;
    }

    /**
     * 启动服务
     */
    public void startUpdateServiceIfStoped() {
        // Skipping startService when the service is already running avoids another onStartCommand,
        // which in UpdateService resets the service state to INVALID.
        if (Util.IsServiceRunning(m_Context, UpdateService.class.getName())) {
            // 如果已经启动这不需要启动
            Lg.i("in startUpdateService:updateService is running");
        } else {
            Lg.i("updateService is not running");
            Intent intent = new Intent(m_Context, UpdateService.class);
            Lg.i("start updateService");
            m_Context.startService(intent);
        }
    }

    /**
     * 停止服务
     */
    public void stopUpdateServiceIfStarted() {
        if (!Util.IsServiceRunning(m_Context, UpdateService.class.getName())) {
            // 如果没启动这不需要停止
            Lg.e("in stopUpdateService:updateService is not running");
        } else {
            Lg.i("updateService is running");
            Intent intent = new Intent(m_Context, UpdateService.class);
            Lg.i("stop updateService");
            m_Context.stopService(intent);
        }
    }

    /**
     * 取消绑定服务
     */
    public void unbindUpdateService() {
        // Android does not call onServiceDisconnected for a normal unbind, so the reference is
        // cleared here, and no disconnect message is sent.
        m_Context.unbindService(onUpdateServiceConnection);
        m_UpdateService = null;
    }

    /**
     * 绑定服务
     */
    public void bindUpdateService() {
        Lg.i("bind updateService");
        Intent intentBackupService = new Intent(m_Context, UpdateService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later,
        // asynchronously, in onServiceConnected.
        m_Context.bindService(intentBackupService, onUpdateServiceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onClick(View view)
    {
        // Both button cases first check that the prompt is still showing, so a click that arrives
        // after dismissal does nothing.
        switch (view.getId())
        {
            case R.id.btn_ok:
                if(m_Dialog.isShowing()) {
                    m_Dialog.dismiss();
                    // 检查UpdateService是否已绑定
                    if(m_UpdateService!=null) {
                        // initNotification must come before downloadApp, because the download's
                        // progress callbacks post through the notification builder and manager
                        // that it sets up.
                        m_UpdateService.initNotification();
                        //准备下载;
                        m_UpdateService.downloadApp(m_msg.strDownloadUrl, m_msg.strVerCode,m_msg.strAppMd5);

                        // Only FORCE blocks the user with the modal progress dialog; other modes
                        // download with just the notification.
                        if(m_msg.update_mode == UPDATE_MODE.FORCE) {
                            showForceUpdateDialog(m_Dialog.getContext());
                        }
                    }

                }
                break;

            case R.id.btn_cancel:
                if(m_Dialog.isShowing()) {
                    m_Dialog.dismiss();
                    switch (m_msg.update_mode)
                    {
                        case FORCE:
                            // Declining a forced update ends the app.
                            AppMain.GetApplication().exitCleanly(0);
                            break;
                        default:
                            if(m_UpdateService!=null) {
                                // Declining an optional update marks the service idle.
                                m_UpdateService.setServiceState(UpdateService.UPDATE_SERVICE_STATE.INVALID);
                            }
                            break;
                    }
                }
                break;

            default:
                break;

        }
    }

}
