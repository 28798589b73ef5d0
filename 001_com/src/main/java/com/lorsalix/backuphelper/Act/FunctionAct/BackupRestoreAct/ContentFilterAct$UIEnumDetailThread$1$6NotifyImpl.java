/*
 * Pops a system notification with the notify_enumbackupmgr_failed text, the same text 1NotifyImpl
 * shows, via the stored UIDriver and outer.this$1.this$0.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.R;

class ContentFilterAct$UIEnumDetailThread$1$6NotifyImpl extends ActCmn.Notify
{
	final ContentFilterAct$UIEnumDetailThread$1		outer;
	final UIDriver		        	uidv;

	ContentFilterAct$UIEnumDetailThread$1$6NotifyImpl(ContentFilterAct$UIEnumDetailThread$1 outer, UIDriver uidv)
	{
		this.outer = outer;
		this.uidv = uidv;
	}

	/**
	 * The string is looked up from resources when onNotify runs, not when built.
	 */
	public void onNotify()
	{
		this.uidv.popSysNotify(this.outer.this$1.this$0, this.outer.this$1.this$0.getResources().getString(R.string.notify_enumbackupmgr_failed));
	}
}
