/*
 * Pops a system notification whose text is the string resource held in nStrID, via the stored
 * UIDriver, passing outer.this$1.this$0 and the text.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;

class ContentFilterAct$UIEnumDetailThread$1$3NotifyImpl extends ActCmn.Notify
{
	final ContentFilterAct$UIEnumDetailThread$1		outer;
	final UIDriver		        	uidv;

	ContentFilterAct$UIEnumDetailThread$1$3NotifyImpl(ContentFilterAct$UIEnumDetailThread$1 outer, UIDriver uidv)
	{
		this.outer = outer;
		this.uidv = uidv;
	}

	/**
	 * The constructor leaves this unset, so the creator must assign a string resource id before
	 * onNotify; at 0, getString throws Resources.NotFoundException.
	 */
	int nStrID;

	public void onNotify()
	{
		this.uidv.popSysNotify(this.outer.this$1.this$0, this.outer.this$1.this$0.getResources().getString(this.nStrID));
	}
}
