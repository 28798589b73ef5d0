package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.R;

/**
 * Shows the select-machine text in the operation detail view.
 */
class PerfectFlashNotifySelectMachine extends ActCmn.Notify
{
    final PerfectFlashRunnable runnable;
    PerfectFlashNotifySelectMachine(PerfectFlashRunnable runnable)
    {
        super();
        this.runnable = runnable;
    }

    public void onNotify()
    {
        ((TextView)runnable.connection.act.findViewById(R.id.text_operation_detail)).setText(R.string.notify_selectmachine);
    }
}
