package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.R;

/**
 * Shows the begin-backup text in the operation detail view once the backup starts.
 */
class PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$1$1NotifyImpl extends ActCmn.Notify
{
    final PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$1 callback;
    PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$1$1NotifyImpl(PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$1 callback)
    {
        super();
        this.callback = callback;
    }

    /**
     * Assumes the activity still holds text_operation_detail; a missing view would fail on the
     * cast's target.
     */
    public void onNotify()
    {
        ((TextView)callback.runnable.connection.act.findViewById(R.id.text_operation_detail)).setText(R.string.widget_text_beginbackup);
    }

}
