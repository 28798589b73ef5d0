package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMsg;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMRestore;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.NetworkDriver.MsgID;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Restore callbacks that forward status codes through infoForwarder when it is set and update the
 * activity text through SendNotify.
 */
class PerfectFlashRestoreCallBack extends BackupDriver.RestoreProgressCallBack {
    final Util.ContactSMSCallLogCount contactSMSCallLogCount;
    final PerfectFlashRunnable runnable;

    PerfectFlashRestoreCallBack(PerfectFlashRunnable runnable, Util.ContactSMSCallLogCount contactSMSCallLogCount) {
        this.runnable = runnable;
        this.contactSMSCallLogCount = contactSMSCallLogCount;
    }

    /**
     * Forwarding is skipped when no infoForwarder is attached, but the on-screen notify is still
     * sent.
     */
    public void onRestoreStart() {
        if (infoForwarder != null) {
            ANMsg anMsg = new ANMsg();
            anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_RESOTRE_BEGIN);
            anMsg.push32_utf8("");
            infoForwarder.forwarder(anMsg);
        }

        /**
         * Shows the begin-restore text in the operation detail view when a restore starts.
         */
        class NotifyImpl extends ActCmn.Notify
        {
            public void onNotify()
            {
                ((TextView)runnable.connection.act.findViewById(R.id.text_operation_detail)).setText(R.string.widget_text_beginrestore);
            }
        }
        runnable.SendNotify(new NotifyImpl());
    }

    public void onRestoreNotifyTaskInfo(CLMRestore.Core2ExNotify clm) {
    }

    public void onRestoreEnd(CLMRestore.Core2ExEnd clm, final Common.BACKUP_RESTORE_RESULT eResult) {
        if (infoForwarder != null) {
            boolean bSucceed = false;
            // SUCCESS, SUCCESS_PART and SUCCESS_SKIP_UPLOAD all count as success; any other result
            // is reported as failed.
            if (eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_PART || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_SKIP_UPLOAD) {
                bSucceed = true;
            }
            ANMsg anMsg = new ANMsg();
            if (bSucceed) {
                anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_RESULT_SUCCEED);
            } else {
                anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_RESULT_FAILED);
            }
            // The detail text is built from the data set result and the contact, SMS and call log
            // counts captured with this callback.
            String strDetail = Util.getStringByDataSetResult(runnable.connection.act, clm.result, eResult, this.contactSMSCallLogCount);
            Lg.i("perfectflashConnDriver::onrestoreend " + strDetail);
            anMsg.push32_utf8(strDetail);
            infoForwarder.forwarder(anMsg);
            // A second, work-end message always follows the result message, so a listener sees
            // the result before it.
            ANMsg anMsg1 = new ANMsg();
            anMsg1.push(MsgID.MSG_TYPE_PCCOM_WORK_END);
            anMsg1.push32_utf8("");
            infoForwarder.forwarder(anMsg1);
        }

        /**
         * Shows the final restore outcome in the operation detail view.
         */
        class NotifyImpl extends ActCmn.Notify
        {
            public void onNotify()
            {
                TextView tv;
                tv = (TextView)runnable.connection.act.findViewById(R.id.text_operation_detail);
                // Full, partial and skipped-upload results count as success, as for backup; any other
                // result shows the failure text.
                if(eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS
                        || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_PART
                        || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_SKIP_UPLOAD)
                {
                    tv.setText(R.string.notify_data_set_result_success);
                } else
                {
                    tv.setText(R.string.notify_data_set_result_fail);
                }
            }
        }
        // The UI notify is sent whether or not a forwarder is attached.
        runnable.SendNotify(new NotifyImpl());
    }

    public void onRestoreSuspendResumeWhenWifiChange(boolean bEnable) {
    }

    /**
     * Suspend sends code 4 and resume sends the resume type, each with an empty text.
     */
    public void onRestoreSuspendResume(boolean bSuspend) {
        if (infoForwarder != null) {
            ANMsg anMsg = new ANMsg();
            if (bSuspend) {
                anMsg.push((short) 4);
            } else {
                anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_RESUME);
            }
            anMsg.push32_utf8("");
            infoForwarder.forwarder(anMsg);
        }
    }

    public void onRegisterSMSApp() {
    }

    public void onUnregisterSMSApp() {
    }

    /**
     * Posted straight to the activity handler as a Message rather than through SendNotify,
     * carrying the shared result counter.
     */
    public void onInstallApp(final AtomicInteger anDataSetResult) {
        /**
         * Asks the user with an OK/Cancel dialog; the answer arrives later through anDataSetResult, not
         * through onNotify's return.
         */
        class NotifyImpl extends ActCmn.Notify
        {
            public void onNotify()
            {
                // The dialog does not block, so the caller must wait on anDataSetResult until the answer
                // is set to 3 or 4.
                Util.ShowOKCancelDialog(runnable.connection.act, R.string.dlg_text_content_apk_install_result, new Util.OKCancelDialogOnClickListener()
                {
                    public void OnOKClick(DialogEx dlgex, View view)
                    {
                        // 3 records OK; the reader must test for this exact value.
                        anDataSetResult.set(3);
                    }

                    public void OnCancelClick(DialogEx dlgex, View view)
                    {
                        // 4 records Cancel, kept apart from OK's 3.
                        anDataSetResult.set(4);
                    }
                });
            }
        }
        Message msg = Message.obtain();
        msg.obj = new NotifyImpl();
        runnable.connection.handler.sendMessage(msg);
    }

    public void onNotifySpeed(long lSpeed) {
    }

    /**
     * Current and total progress are forwarded as raw values; the percentage is computed only for
     * the on-screen text.
     */
    public void onNotifyProgressInfo(final CLMRestore.Core2ExProgress clm) {
        if (infoForwarder != null) {
            ANMsg anMsg = new ANMsg();
            anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_PROGRESS);
            anMsg.push(clm.pp.lCurrentProgress);
            anMsg.push(clm.pp.lTotalProgress);
            infoForwarder.forwarder(anMsg);
        }

        /**
         * Shows restore progress as a percentage in the operation detail text, using the progress snapshot
         * captured when the notify was created.
         */
        class NotifyImpl extends ActCmn.Notify {
            /**
             * Reads the captured clm, so the text reflects the progress at the time of the callback, not
             * the latest value.
             */
            public void onNotify() {
                float fPersent;
                // A zero total would divide to NaN, so progress shows 0% until a total is known.
                if (clm.pp.lTotalProgress != 0) {
                    // Example: 250 of 1000 gives 0.25, shown as 25% after scaling by 100 and rounding to
                    // zero decimals.
                    fPersent = ((float) clm.pp.lCurrentProgress) / ((float) clm.pp.lTotalProgress);
                } else {
                    fPersent = 0.0f;
                }
                ((TextView) runnable.connection.act.findViewById(R.id.text_operation_detail)).setText(runnable.connection.act.getResources().getString(R.string.notify_restoring) + "[" + AlgoString.precision(String.valueOf(fPersent * 100.0f), 0) + "%]");
            }
        }
        // A new notify per callback keeps each update tied to its own progress snapshot.
        runnable.SendNotify(new NotifyImpl());
    }
}
