package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.view.View;

import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

/**
 * Stores the user's dialog choice in the shared counter so the waiting side can read it.
 */
class PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$3NotifyImpl$1 implements Util.OKCancelDialogOnClickListener
{
    final PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$3NotifyImpl impl;
    PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$3NotifyImpl$1(PerfectFlashConnDriver$1InternalServiceConnection$1PerfectFlashRunnable$2$3NotifyImpl impl)
    {
        super();
        this.impl = impl;
    }

    public void OnOKClick(DialogEx dlgex, View view)
    {
        // 3 records OK; the reader must test for this exact value.
        impl.anDataSetResult.set(3);
    }

    public void OnCancelClick(DialogEx dlgex, View view)
    {
        // 4 records Cancel, kept apart from OK's 3.
        impl.anDataSetResult.set(4);
    }
}
