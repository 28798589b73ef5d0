/*
 * Pops a system notification with the notify_selectmachine_failed text, through the UIDriver
 * handed in, passing outer.this$1.this$0 and the text to popSysNotify.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.R;

class ContentFilterAct$UIEnumDetailThread$1$10NotifyImpl extends ActCmn.Notify
{
	final ContentFilterAct$UIEnumDetailThread$1		outer;
	final UIDriver		        	uidv;

	ContentFilterAct$UIEnumDetailThread$1$10NotifyImpl(ContentFilterAct$UIEnumDetailThread$1 outer, UIDriver uidv)
	{
		this.outer = outer;
		this.uidv = uidv;
	}

	/**
	 * The string is looked up through getResources each time onNotify runs, not when the object is
	 * built.
	 */
	public void onNotify()
	{
		this.uidv.popSysNotify(this.outer.this$1.this$0, this.outer.this$1.this$0.getResources().getString(R.string.notify_selectmachine_failed));
	}
}
