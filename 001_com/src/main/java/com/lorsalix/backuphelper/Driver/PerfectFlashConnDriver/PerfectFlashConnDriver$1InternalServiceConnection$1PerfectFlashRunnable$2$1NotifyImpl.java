package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.R;

/**
 * Shows the begin-restore text in the operation detail view when a restore starts.
 */
class PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$1NotifyImpl extends ActCmn.Notify
{
    final PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2 callback;
    PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$1NotifyImpl(PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2 callback)
    {
        super();
        this.callback = callback;
    }

    public void onNotify()
    {
        ((TextView)callback.runnable.connection.act.findViewById(R.id.text_operation_detail)).setText(R.string.widget_text_beginrestore);
    }

}
