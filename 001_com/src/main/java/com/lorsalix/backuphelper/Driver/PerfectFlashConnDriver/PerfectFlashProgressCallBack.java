package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMsg;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMBackup;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.NetworkDriver.MsgID;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;

/**
 * Backup callback that forwards state changes as short-coded messages when a forwarder exists, and
 * always updates the on-screen text.
 */
class PerfectFlashProgressCallBack extends
            BackupDriver.BackupProgressCallBack {
    private int nProgressLast;

    final PerfectFlashRunnable runnable;

    PerfectFlashProgressCallBack(PerfectFlashRunnable runnable)
    {
        super();
        this.runnable = runnable;
    }

    /**
     * Sends the result message, then a separate work-end message with an empty string after it.
     */
    public void onBackupEnd(CLMBackup.Core2ExEnd clm, final Common.BACKUP_RESTORE_RESULT eResult) {
        if (infoForwarder != null) {
            ANMsg msg;
            String strDetail;
            byte bSucceed = 0;
            // Same success set as the screen text: full, partial and skipped upload.
            if (eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS ||
                    eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_PART ||
                    eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_SKIP_UPLOAD) {
                bSucceed = 1;
            }

            msg = new ANMsg();
            // The type marks success or failure; the detail string follows either type.
            if (bSucceed == 1)
                msg.push(MsgID.MSG_TYPE_PCCOM_WORK_RESULT_SUCCEED);
            else
                msg.push(MsgID.MSG_TYPE_PCCOM_WORK_RESULT_FAILED);

            strDetail = Util.getStringByDataGetResult(runnable.connection.act, clm.result, eResult);

            msg.push32_utf8(strDetail);

            Lg.i("perfectflashConnDriver::onbackupend "+strDetail);

            infoForwarder.forwarder(msg);

            // A fresh message is needed because the first one has already been handed to the
            // forwarder.
            msg = new ANMsg();
            msg.push(MsgID.MSG_TYPE_PCCOM_WORK_END);
            msg.push32_utf8("");
            infoForwarder.forwarder(msg);

        }

        /**
         * Shows the final backup outcome in the operation detail view.
         */
        class NotifyImpl extends ActCmn.Notify
        {
            public void onNotify()
            {
                TextView tv;
                tv = (TextView)runnable.connection.act.findViewById(R.id.text_operation_detail);
                // Full, partial and skipped-upload results all count as success; every other result shows
                // the failure text.
                if(eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS
                        || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_PART
                           || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_SKIP_UPLOAD)
                {
                    tv.setText(R.string.notify_data_get_result_success);
                } else
                {
                    tv.setText(R.string.notify_data_get_result_fail);
                }
            }
        }
        // The screen update runs even when no forwarder is set.
        runnable.SendNotify(new NotifyImpl());
    }

    public void onBackupStart() {
        if (infoForwarder != null) {
            ANMsg msg = new ANMsg();
            // The backup-begin type with an empty string marks the start of the backup.
            msg.push(MsgID.MSG_TYPE_PCCOM_WORK_BACKUP_BEGIN);
            msg.push32_utf8("");

            infoForwarder.forwarder(msg);
        }

        /**
         * Shows the begin-backup text in the operation detail view once the backup starts.
         */
        class NotifyImpl extends ActCmn.Notify
        {
            /**
             * Assumes the activity still holds text_operation_detail; a missing view would fail on the
             * cast's target.
             */
            public void onNotify()
            {
                ((TextView)runnable.connection.act.findViewById(R.id.text_operation_detail)).setText(R.string.widget_text_beginbackup);
            }
        }
        runnable.SendNotify(new NotifyImpl());
    }

    public void onBackupSuspendResume(boolean bSuspend) {
        if (infoForwarder != null) {
            ANMsg msg = new ANMsg();
            // Code 4 is sent for suspend and the resume type for resume.
            if (bSuspend) {
                msg.push((short)4);
            }
            else {
                msg.push(MsgID.MSG_TYPE_PCCOM_WORK_RESUME);
            }
            msg.push32_utf8("");

            infoForwarder.forwarder(msg);
        }
    }


    /**
     * Left empty, so suspends caused by wifi changes send no message.
     */
    public void onBackupSuspendResumeWhenWifiChange(boolean bEnable) {

    }


    /**
     * Integer percent, e.g. 37 of 200 gives 3700/200 = 18; a zero total counts as 0.
     */
    public void onNotifyProgressInfo(final CLMBackup.Core2ExProgress core2ExProgress) {
        // Forward progress only when the whole percentage has advanced
        int nProgreessCurrent = core2ExProgress.pp.lTotalProgress != 0L
                ? (int) (core2ExProgress.pp.lCurrentProgress * 100 / core2ExProgress.pp.lTotalProgress)
                : 0;
        // Only a strictly higher percent is forwarded, so at most about 100 progress messages go
        // out; equal or lower values are dropped.
        if (nProgreessCurrent > nProgressLast) {
            ANMsg msg;


            if (infoForwarder != null) {
                msg = new ANMsg();
                msg.push(MsgID.MSG_TYPE_PCCOM_WORK_PROGRESS);
                msg.push(core2ExProgress.pp.lCurrentProgress);
                msg.push(core2ExProgress.pp.lTotalProgress);

                infoForwarder.forwarder(msg);
            }

            // Updated even without a forwarder, so progress is not replayed if one appears later.
            nProgressLast = nProgreessCurrent;
        }

        /**
         * Shows backup progress as a whole percentage after the notifying text.
         */
        class NotifyImpl extends ActCmn.Notify
        {
            public void onNotify()
            {
                float fPersent;
                TextView tv;
                // A zero total would divide by zero, so progress is shown as 0% until a total is known.
                if(core2ExProgress.pp.lTotalProgress != 0L)
                {
                    fPersent = (float)core2ExProgress.pp.lCurrentProgress / (float)core2ExProgress.pp.lTotalProgress;
                } else
                {
                    fPersent = 0.0F;
                }
                fPersent *= 100F;
                tv = (TextView)runnable.connection.act.findViewById(R.id.text_operation_detail);
                // Example: 37 of 200 gives 0.185, then 18.5, and precision with 0 digits formats it for
                // display as the percent.
                tv.setText((new StringBuilder()).append(runnable.connection.act.getResources().getString(R.string.notify_backuping)).append("[").append(AlgoString.precision(String.valueOf(fPersent), 0)).append("%]").toString());
            }
        }
        // The screen text is refreshed on every progress call, not only when the percent rises.
        runnable.SendNotify(new NotifyImpl());
    }


    public void onNotifySpeed(long lSpeed) {
    }

}
