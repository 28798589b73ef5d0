package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.R;

/**
 * Shows the status text notify_deleteuserbackupmgr_failed in the operation detail view of the
 * activity.
 */
class PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$4NotifyImpl extends ActCmn.Notify {
    final PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable this$2;

    PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$4NotifyImpl(PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable perfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable) {
        this.this$2 = perfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable;
    }

    public void onNotify() {
        ((TextView) this.this$2.this$1.val$act.findViewById(R.id.text_operation_detail)).setText(R.string.notify_deleteuserbackupmgr_failed);
    }
}
