package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.R;

/**
 * Shows the select-machine failure text in the operation detail view.
 */
class PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$12NotifyImpl extends ActCmn.Notify
{
    final PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable runnable;
    PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$12NotifyImpl(PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable runnable)
    {
        super();
        this.runnable = runnable;
    }

    public void onNotify()
    {
        ((TextView)runnable.connection.act.findViewById(R.id.text_operation_detail)).setText(R.string.notify_selectmachine_failed);
    }
}
