package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.os.Message;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMsg;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMRestore;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Restore callbacks that forward status codes through infoForwarder when it is set and update the
 * activity text through SendNotify.
 */
class PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2 extends BackupDriver.RestoreProgressCallBack {
    final Util.ContactSMSCallLogCount val$contactSMSCallLogCount;
    final PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable this$2;

    PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2(PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable perfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable, Util.ContactSMSCallLogCount contactSMSCallLogCount) {
        this.this$2 = perfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable;
        this.val$contactSMSCallLogCount = contactSMSCallLogCount;
    }

    /**
     * Forwarding is skipped when no infoForwarder is attached, but the on-screen notify is still
     * sent.
     */
    public void onRestoreStart() {
        if (infoForwarder != null) {
            ANMsg anMsg = new ANMsg();
            anMsg.push((short) 12);
            anMsg.push32_utf8("");
            infoForwarder.forwarder(anMsg);
        }
        this.this$2.SendNotify(new PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$1NotifyImpl(this));
    }

    public void onRestoreNotifyTaskInfo(CLMRestore.Core2ExNotify clm) {
    }

    public void onRestoreEnd(CLMRestore.Core2ExEnd clm, Common.BACKUP_RESTORE_RESULT eResult) {
        if (infoForwarder != null) {
            boolean bSucceed = false;
            // SUCCESS, SUCCESS_PART and SUCCESS_SKIP_UPLOAD all count as success; any other result
            // is reported with code 17.
            if (eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_PART || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_SKIP_UPLOAD) {
                bSucceed = true;
            }
            ANMsg anMsg = new ANMsg();
            if (bSucceed) {
                anMsg.push((short) 16);
            } else {
                anMsg.push((short) 17);
            }
            // The detail text is built from the data set result and the contact, SMS and call log
            // counts captured with this callback.
            String strDetail = Util.getStringByDataSetResult(this.this$2.this$1.val$act, clm.result, eResult, this.val$contactSMSCallLogCount);
            Lg.i("perfectflashConnDriver::onrestoreend " + strDetail);
            anMsg.push32_utf8(strDetail);
            infoForwarder.forwarder(anMsg);
            // A second message with code 5 always follows the result message, so a listener sees
            // the result before it.
            ANMsg anMsg1 = new ANMsg();
            anMsg1.push((short) 5);
            anMsg1.push32_utf8("");
            infoForwarder.forwarder(anMsg1);
        }
        // The UI notify is sent whether or not a forwarder is attached.
        this.this$2.SendNotify(new PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$2NotifyImpl(this, eResult));
    }

    public void onRestoreSuspendResumeWhenWifiChange(boolean bEnable) {
    }

    /**
     * Suspend sends code 4 and resume sends code 3, each with an empty text.
     */
    public void onRestoreSuspendResume(boolean bSuspend) {
        if (infoForwarder != null) {
            ANMsg anMsg = new ANMsg();
            if (bSuspend) {
                anMsg.push((short) 4);
            } else {
                anMsg.push((short) 3);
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
    public void onInstallApp(AtomicInteger anDataSetResult) {
        Message msg = Message.obtain();
        msg.obj = new PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$3NotifyImpl(this, anDataSetResult);
        this.this$2.this$1.val$handler.sendMessage(msg);
    }

    public void onNotifySpeed(long lSpeed) {
    }

    /**
     * Current and total progress are forwarded as raw values; the percentage is computed only for
     * the on-screen text.
     */
    public void onNotifyProgressInfo(CLMRestore.Core2ExProgress clm) {
        if (infoForwarder != null) {
            ANMsg anMsg = new ANMsg();
            anMsg.push((short) 7);
            anMsg.push(clm.pp.lCurrentProgress);
            anMsg.push(clm.pp.lTotalProgress);
            infoForwarder.forwarder(anMsg);
        }
        // A new notify per callback keeps each update tied to its own progress snapshot.
        this.this$2.SendNotify(new PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$4NotifyImpl(this, clm));
    }
}
