package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.R;

/**
 * Shows notify_enummachine, the same text as PerfectFlashNotifyEnumMachine, in the operation
 * detail view of the activity.
 */
class PerfectFlashNotifyEnumMachineBeforeCreate extends ActCmn.Notify
{
    final PerfectFlashRunnable runnable;
    PerfectFlashNotifyEnumMachineBeforeCreate(PerfectFlashRunnable runnable)
    {
        super();
        this.runnable = runnable;
    }

    public void onNotify()
    {
        ((TextView)runnable.connection.act.findViewById(R.id.text_operation_detail)).setText(R.string.notify_enummachine);
    }
}
