/*
 * Defines an activity with no behaviour of its own beyond the base onCreate, plus a nested
 * broadcast receiver that chooses an action by the intent's action string: the app-lock action
 * shows the unlock screen, and the accessibility action shows a progress layer.
 */
package com.lorsalix.backuphelper.Act;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorsalix.backuphelper.Base.AppLock.AppLockUtil;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Service.AutoCompleteService;

public class PopupObsAct extends ActivityEx {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public static class PopSignalReceiver extends BroadcastReceiver {

		public static final String POP_ACTION_APP_LOCK = "com.lorsalix.action.PopSignalReceiver.POP_ACTION_APP_LOCK";
		public static final String POP_ACTION_ACCESSBILITY = "com.lorsalix.action.PopSignalReceiver.POPUP_ACCESSIBILITY";

		@Override
		public void onReceive(Context context, Intent intent) {

			if (POP_ACTION_APP_LOCK.equals(intent.getAction())) {
				try {
					// Any exception is swallowed, and it is logged only when debug is enabled, so
					// a failure here shows nothing to the user.
					AppLockUtil.showUnlockUI(context);
				} catch (Exception e) {
					if (Debug.bEnableDebug) {
						Lg.e("PopSignalReceiver onReceive() Exception :: "
								+ e.getMessage());
					}
				}
			} else if(POP_ACTION_ACCESSBILITY.equals(intent.getAction())) {
				AutoCompleteService.showProgressLayer(context);
			}
		}
	}

}
