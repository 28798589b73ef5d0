package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Common.Message.CLMRestore;
import com.lorsalix.backuphelper.R;

/**
 * Shows restore progress as a percentage in the operation detail text, using the progress snapshot
 * captured when the notify was created.
 */
class PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$4NotifyImpl extends ActCmn.Notify {
    final PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2 this$3;
    final CLMRestore.Core2ExProgress val$clm;

    PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$4NotifyImpl(PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2 perfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2, CLMRestore.Core2ExProgress core2ExProgress) {
        this.this$3 = perfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2;
        this.val$clm = core2ExProgress;
    }

    /**
     * Reads the captured clm, so the text reflects the progress at the time of the callback, not
     * the latest value.
     */
    public void onNotify() {
        float fPersent;
        // A zero total would divide to NaN, so progress shows 0% until a total is known.
        if (this.val$clm.pp.lTotalProgress != 0) {
            // Example: 250 of 1000 gives 0.25, shown as 25% after scaling by 100 and rounding to
            // zero decimals.
            fPersent = ((float) this.val$clm.pp.lCurrentProgress) / ((float) this.val$clm.pp.lTotalProgress);
        } else {
            fPersent = 0.0f;
        }
        ((TextView) this.this$3.this$2.this$1.val$act.findViewById(R.id.text_operation_detail)).setText(this.this$3.this$2.this$1.val$act.getResources().getString(R.string.notify_restoring) + "[" + AlgoString.precision(String.valueOf(fPersent * 100.0f), 0) + "%]");
    }
}
