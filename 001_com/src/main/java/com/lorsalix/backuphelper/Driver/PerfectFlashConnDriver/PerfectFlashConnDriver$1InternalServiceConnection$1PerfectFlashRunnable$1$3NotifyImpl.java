package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Common.Message.CLMBackup;
import com.lorsalix.backuphelper.R;

/**
 * Shows backup progress as a whole percentage after the notifying text.
 */
class PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$1$3NotifyImpl extends ActCmn.Notify
{
    final PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$1 callback;
    final CLMBackup.Core2ExProgress clm;

    PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$1$3NotifyImpl(PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$1 callback, CLMBackup.Core2ExProgress progress)
    {
        super();
        this.callback = callback;
        clm = progress;
    }

    public void onNotify()
    {
        float fPersent;
        TextView tv;
        // A zero total would divide by zero, so progress is shown as 0% until a total is known.
        if(clm.pp.lTotalProgress != 0L)
        {
            fPersent = (float)clm.pp.lCurrentProgress / (float)clm.pp.lTotalProgress;
        } else
        {
            fPersent = 0.0F;
        }
        fPersent *= 100F;
        tv = (TextView)callback.runnable.connection.act.findViewById(R.id.text_operation_detail);
        // Example: 37 of 200 gives 0.185, then 18.5, and precision with 0 digits formats it for
        // display as the percent.
        tv.setText((new StringBuilder()).append(callback.runnable.connection.act.getResources().getString(R.string.notify_backuping)).append("[").append(AlgoString.precision(String.valueOf(fPersent), 0)).append("%]").toString());
    }
}
