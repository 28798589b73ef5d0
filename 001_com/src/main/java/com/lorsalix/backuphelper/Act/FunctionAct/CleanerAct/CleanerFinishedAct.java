/*
 * Shows how much space a clean-up freed, using one of two layouts depending on whether it followed
 * a deep clean-up. The size and the deep flag come from the launching Intent on first creation and
 * from the saved state after re-creation. onSaveInstanceState writes both back under the same
 * keys.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.R;

public class CleanerFinishedAct extends ActivityEx
{
	public static final String EXTRA_CLEANUP_SIZE = "_size";
	public static final String FROM_DEEP_CLELANUP = "_from";
	
	private long cleanupSizeInByte;
	private boolean bFromDeepCleanup;

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle args;

		// A saved Bundle takes priority so the values survive re-creation. Missing keys fall back
		// to 0 bytes and a regular clean-up.
		if (savedInstanceState != null)
			args = savedInstanceState;
		else 
			args = getIntent().getExtras();
		cleanupSizeInByte = args.getLong(EXTRA_CLEANUP_SIZE, 0);
		bFromDeepCleanup = args.getBoolean(FROM_DEEP_CLELANUP, false);
		
		// Only the regular layout offers the deep button. It opens DeepCleanerAct and finishes
		// this screen, so going back does not return here.
		if (bFromDeepCleanup)
		{
			setContentView(R.layout.act_deep_cleanup_finished);	
		} 
		else 
		{
			setContentView(R.layout.act_cleanup_finished);
			findViewById(R.id.cleanup_finished_deep_button).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(CleanerFinishedAct.this, DeepCleanerAct.class);
					startActivity(intent);
					finish();
				}
			});
		}
		
		TextView cleanupSizeValueTxtv 	= (TextView)findViewById(R.id.cleanup_finish_size_value_txtv);
		TextView cleanupSizeUnitsTxtv 	= (TextView)findViewById(R.id.cleanup_finish_size_units_txtv);
		// The value and its units go to separate views; CleanerMainAct.showJunkCapacity formats
		// the byte count across both.
		CleanerMainAct.showJunkCapacity(cleanupSizeValueTxtv, cleanupSizeUnitsTxtv, cleanupSizeInByte);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putLong(EXTRA_CLEANUP_SIZE, cleanupSizeInByte);
		outState.putBoolean(FROM_DEEP_CLELANUP, bFromDeepCleanup);
	}
	
}
