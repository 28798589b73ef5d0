/*
 * Pops a system notification with the notify_invalidsnapshot text via the stored UIDriver, passing
 * outer.this$1.this$0 and the text.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.R;

class ContentFilterAct$UIEnumDetailThread$1$5NotifyImpl extends ActCmn.Notify
{
	final ContentFilterAct$UIEnumDetailThread$1		outer;
	final UIDriver		        	uidv;

	ContentFilterAct$UIEnumDetailThread$1$5NotifyImpl(ContentFilterAct$UIEnumDetailThread$1 outer, UIDriver uidv)
	{
		this.outer = outer;
		this.uidv = uidv;
	}

	/**
	 * Resolves the text at notify time from outer.this$1.this$0's resources, then calls
	 * popSysNotify.
	 */
	public void onNotify()
	{
		this.uidv.popSysNotify(this.outer.this$1.this$0, this.outer.this$1.this$0.getResources().getString(R.string.notify_invalidsnapshot));
	}
}
