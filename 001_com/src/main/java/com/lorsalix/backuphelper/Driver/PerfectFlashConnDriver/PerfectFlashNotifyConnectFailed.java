package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.R;

/**
 * Shows the remote-control connection failure text in the operation detail view.
 */
class PerfectFlashNotifyConnectFailed extends ActCmn.Notify
{
    final PerfectFlashRunnable runnable;
    PerfectFlashNotifyConnectFailed(PerfectFlashRunnable runnable)
    {
        super();
        this.runnable = runnable;
    }

    public void onNotify()
    {
        ((TextView)runnable.connection.act.findViewById(R.id.text_operation_detail)).setText(R.string.widget_text_remotecontrol_connectfailed);
    }
}
