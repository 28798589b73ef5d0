/*
 * Lets a worker poll KeepWorkCallBack and get the live m_bKeepWorking flag held on
 * outer.this$1.this$0.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;

class ContentFilterAct$UIEnumDetailThread$1$1 implements KeepWorkCallBack
{
	final ContentFilterAct$UIEnumDetailThread$1		outer;

	ContentFilterAct$UIEnumDetailThread$1$1(ContentFilterAct$UIEnumDetailThread$1 outer)
	{
		this.outer = outer;
	}

	/**
	 * Reads the flag fresh on each call, so a change made elsewhere shows at the next check.
	 */
	public boolean CheckNeedKeepWorking()
	{
		return this.outer.this$1.this$0.m_bKeepWorking;
	}
}
