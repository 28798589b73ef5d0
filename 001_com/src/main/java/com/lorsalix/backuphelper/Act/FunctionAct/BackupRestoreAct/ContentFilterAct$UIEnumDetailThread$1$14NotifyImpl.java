/*
 * Hides the working dialog on outer.this$1.this$0 and does nothing else, so the screen stays open.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import com.lorsalix.backuphelper.Act.ActCmn;

class ContentFilterAct$UIEnumDetailThread$1$14NotifyImpl extends ActCmn.Notify
{
	final ContentFilterAct$UIEnumDetailThread$1		outer;

	ContentFilterAct$UIEnumDetailThread$1$14NotifyImpl(ContentFilterAct$UIEnumDetailThread$1 outer)
	{
		this.outer = outer;
	}

	public void onNotify()
	{
		this.outer.this$1.this$0.hideWorkingDlg();
	}
}
