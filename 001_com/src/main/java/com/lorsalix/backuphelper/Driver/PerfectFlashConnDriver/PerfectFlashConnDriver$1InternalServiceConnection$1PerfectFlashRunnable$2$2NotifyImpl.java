package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.R;

/**
 * Shows the final restore outcome in the operation detail view.
 */
class PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$2NotifyImpl extends ActCmn.Notify
{
    final PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2 callback;
    final Common.BACKUP_RESTORE_RESULT eResult;
    PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$2NotifyImpl(PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2 callback, Common.BACKUP_RESTORE_RESULT result)
    {
        super();
        this.callback = callback;
        eResult = result;
    }

    public void onNotify()
    {
        TextView tv;
        tv = (TextView)callback.runnable.connection.act.findViewById(R.id.text_operation_detail);
        // Full, partial and skipped-upload results count as success, as for backup; any other
        // result shows the failure text.
        if(eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS
                || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_PART
                || eResult == Common.BACKUP_RESTORE_RESULT.SUCCESS_SKIP_UPLOAD)
        {
            tv.setText(R.string.notify_data_set_result_success);
        } else
        {
            tv.setText(R.string.notify_data_set_result_fail);
        }
    }

}
