package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.R;

/**
 * Shows whichever string resource is held in nStrID in the operation detail view of the activity.
 */
class PerfectFlashNotifyCreateBackupMgrFailed extends ActCmn.Notify
{
    /**
     * Must hold a valid string resource id before onNotify runs, since it is passed straight to
     * setText.
     */
    int nStrID;
    final PerfectFlashRunnable runnable;
    PerfectFlashNotifyCreateBackupMgrFailed(PerfectFlashRunnable runnable)
    {
        super();
        this.runnable = runnable;
    }

    public void onNotify()
    {
        ((TextView)runnable.connection.act.findViewById(R.id.text_operation_detail)).setText(nStrID);
    }
}
