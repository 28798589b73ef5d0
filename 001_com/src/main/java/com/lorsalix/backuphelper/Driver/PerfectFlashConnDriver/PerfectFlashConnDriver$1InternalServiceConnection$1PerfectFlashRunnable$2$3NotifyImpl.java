package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks the user with an OK/Cancel dialog; the answer arrives later through anDataSetResult, not
 * through onNotify's return.
 */
class PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$3NotifyImpl extends ActCmn.Notify
{
    final PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2 callback;
    final AtomicInteger anDataSetResult;
    PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$3NotifyImpl(PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2 callback, AtomicInteger integer)
    {
        super();
        this.callback = callback;
        anDataSetResult = integer;
    }

    public void onNotify()
    {
        // The dialog does not block, so the caller must wait on anDataSetResult until the answer
        // is set to 3 or 4.
        Util.ShowOKCancelDialog(callback.runnable.connection.act, R.string.dlg_text_content_apk_install_result, new PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$3NotifyImpl$1(this));
    }
}
