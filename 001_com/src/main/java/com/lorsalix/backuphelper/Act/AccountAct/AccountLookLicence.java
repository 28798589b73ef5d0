/*
 * Shows the licence string resource in a TextView that scrolls by itself.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.R;

public class AccountLookLicence extends ActivityEx
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_account_looklicence);

		TextView tv = (TextView)findViewById(R.id.textview);
		// ScrollingMovementMethod lets the TextView scroll long text without an enclosing
		// ScrollView.
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());

		tv.setText(R.string.licence);
	}
}
