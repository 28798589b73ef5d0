package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.R;

/**
 * Shows the prepare-to-restore text in the operation detail view.
 */
class PerfectFlashNotifyPrepareToRestore extends ActCmn.Notify
{
    final PerfectFlashRunnable runnable;
    PerfectFlashNotifyPrepareToRestore(PerfectFlashRunnable runnable)
    {
        super();
        this.runnable = runnable;
    }

    public void onNotify()
    {
        ((TextView)runnable.connection.act.findViewById(R.id.text_operation_detail)).setText(R.string.notify_preparetorestore);
    }
}
