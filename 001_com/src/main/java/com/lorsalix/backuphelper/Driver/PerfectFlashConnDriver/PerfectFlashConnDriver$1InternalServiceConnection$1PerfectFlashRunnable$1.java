package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMsg;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMBackup;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

/**
 * Backup callback that forwards state changes as short-coded messages when a forwarder exists, and
 * always updates the on-screen text.
 */
class PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$1 extends
            BackupDriver.BackupProgressCallBack {
    private int nProgressLast;

    final PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable runnable;

    PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$1(PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable runnable)
    {
        super();
        this.runnable = runnable;
    }

    /**
     * Sends the result message, then a separate code 5 message with an empty string after it.
     */
    public void onBackupEnd(CLMBackup.Core2ExEnd clm, Common.BACKUP_RESTORE_RESULT eResult) {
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
            // Code 16 marks success and 17 failure; the detail string follows either code.
            if (bSucceed == 1)
                msg.push((short) 16);
            else
                msg.push((short) 17);

            strDetail = Util.getStringByDataGetResult(runnable.connection.act, clm.result, eResult);

            msg.push32_utf8(strDetail);

            Lg.i("perfectflashConnDriver::onbackupend "+strDetail);

            infoForwarder.forwarder(msg);

            // A fresh message is needed because the first one has already been handed to the
            // forwarder.
            msg = new ANMsg();
            msg.push((short) 5);
            msg.push32_utf8("");
            infoForwarder.forwarder(msg);

        }
        // The screen update runs even when no forwarder is set.
        runnable.SendNotify(new PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$1$2NotifyImpl(this, eResult));
    }

    public void onBackupStart() {
        if (infoForwarder != null) {
            ANMsg msg = new ANMsg();
            // Code 1 with an empty string marks the start of the backup.
            msg.push((short)1);
            msg.push32_utf8("");

            infoForwarder.forwarder(msg);
        }
        runnable.SendNotify(new PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$1$1NotifyImpl(this));
    }

    public void onBackupSuspendResume(boolean bSuspend) {
        if (infoForwarder != null) {
            ANMsg msg = new ANMsg();
            // Code 4 is sent for suspend and 3 for resume.
            if (bSuspend) {
                msg.push((short)4);
            }
            else {
                msg.push((short)3);
            }
            msg.push32_utf8("");

            infoForwarder.forwarder(msg);
        }
    }


    /**
     * Left empty, so suspends caused by wifi changes send no message.
     */
    public void onBackupSuspendResumeWhenWifiChange(boolean paramBoolean) {

    }


    /**
     * Integer percent, e.g. 37 of 200 gives 3700/200 = 18; a zero total counts as 0.
     */
    public void onNotifyProgressInfo(CLMBackup.Core2ExProgress core2ExProgress) {
        // Forward progress only when the whole percentage has advanced
        int nProgreessCurrent = core2ExProgress.pp.lTotalProgress != 0L
                ? (int) (core2ExProgress.pp.lCurrentProgress * 100 / core2ExProgress.pp.lTotalProgress)
                : 0;
        // Only a strictly higher percent is forwarded, so at most about 100 code 7 messages go
        // out; equal or lower values are dropped.
        if (nProgreessCurrent > nProgressLast) {
            ANMsg msg;


            if (infoForwarder != null) {
                msg = new ANMsg();
                msg.push((short) 7);
                msg.push(core2ExProgress.pp.lCurrentProgress);
                msg.push(core2ExProgress.pp.lTotalProgress);

                infoForwarder.forwarder(msg);
            }

            // Updated even without a forwarder, so progress is not replayed if one appears later.
            nProgressLast = nProgreessCurrent;
        }
        // The screen text is refreshed on every progress call, not only when the percent rises.
        runnable.SendNotify(new PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$1$3NotifyImpl(this, core2ExProgress));
    }


    public void onNotifySpeed(long paramLong) {
    }

}
