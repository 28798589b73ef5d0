package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.R;

/**
 * Shows notify_enummachine, the same text as the 7 notify, in the operation detail view of the
 * activity.
 */
class PerfectFlashNotify9 extends ActCmn.Notify
{
    final PerfectFlashRunnable runnable;
    PerfectFlashNotify9(PerfectFlashRunnable runnable)
    {
        super();
        this.runnable = runnable;
    }

    public void onNotify()
    {
        ((TextView)runnable.connection.act.findViewById(R.id.text_operation_detail)).setText(R.string.notify_enummachine);
    }
}
