package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.R;

/**
 * Shows the status text notify_deletebackupmgr in the operation detail view of the activity.
 */
class PerfectFlashNotifyDeleteBackupMgr extends ActCmn.Notify
{
    final PerfectFlashRunnable runnable;
    PerfectFlashNotifyDeleteBackupMgr(PerfectFlashRunnable runnable)
    {
        super();
        this.runnable = runnable;
    }

    public void onNotify()
    {
        ((TextView)runnable.connection.act.findViewById(R.id.text_operation_detail)).setText(R.string.notify_deletebackupmgr);
    }
}
