/*
 * Closes the screen: clears m_bIsInterrupt, hides the working dialog, then calls finish on
 * outer.this$1.this$0.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import com.lorsalix.backuphelper.Act.ActCmn;

class ContentFilterAct$UIEnumDetailThread$1$13NotifyImpl extends ActCmn.Notify
{
	final ContentFilterAct$UIEnumDetailThread$1		outer;

	ContentFilterAct$UIEnumDetailThread$1$13NotifyImpl(ContentFilterAct$UIEnumDetailThread$1 outer)
	{
		this.outer = outer;
	}

	public void onNotify()
	{
		// Cleared before finish, so code running while the screen closes reads it as false.
		this.outer.this$1.this$0.m_bIsInterrupt = false;
		this.outer.this$1.this$0.hideWorkingDlg();
		this.outer.this$1.this$0.finish();
	}
}
