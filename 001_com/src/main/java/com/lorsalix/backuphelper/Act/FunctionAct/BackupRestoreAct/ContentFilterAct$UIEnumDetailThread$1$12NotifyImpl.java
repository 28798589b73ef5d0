/*
 * Refreshes the grid on outer.this$1.this$0: it finds the gridview, tells its adapter the data
 * changed, then calls notifyCheckBox, in that order.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.widget.GridView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.R;

class ContentFilterAct$UIEnumDetailThread$1$12NotifyImpl extends ActCmn.Notify
{
	final ContentFilterAct$UIEnumDetailThread$1		outer;

	ContentFilterAct$UIEnumDetailThread$1$12NotifyImpl(ContentFilterAct$UIEnumDetailThread$1 outer)
	{
		this.outer = outer;
	}

	public void onNotify()
	{
		GridView gv = (GridView) this.outer.this$1.this$0.findViewById(R.id.gridview);
		// The cast holds only while the gridview's adapter is a ContentFilterAct.GridViewAdapter;
		// any other adapter throws ClassCastException here.
		ContentFilterAct.GridViewAdapter gva = (ContentFilterAct.GridViewAdapter) gv.getAdapter();
		gva.notifyDataSetChanged();

		this.outer.this$1.this$0.notifyCheckBox();
	}
}
