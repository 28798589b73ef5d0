/*
 * Refreshes every server address from the list server on a background thread whenever a network
 * broadcast arrives while a connection is up. onReceive starts no worker while thdUpdate is set.
 * The worker unregisters this receiver once updateAllSvrAddrFromListSvr returns true, then clears
 * thdUpdate.
 */
package com.lorsalix.backuphelper.Driver.NetworkDriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

// 网络状态广播接收者。
class NetWorkBroadcastReceiver extends BroadcastReceiver
{
	final NetworkDriver						networkDriver;

	private ThreadEx						thdUpdate		= null;					// 该对象为空时代表当前没有更新线程

	NetWorkBroadcastReceiver( NetworkDriver driver )
	{
		networkDriver = driver;
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		if( thdUpdate == null )
		{
			Context ctx = AppMain.GetApplication().getLCC().GetContext();
			// If there is no connection, no worker starts, and a later broadcast gets another
			// chance.
			if( !Util.checkNetworkConnection(ctx, Common.THREE_STATE_BOOL.INVALID) ) return;
			thdUpdate = new UpdateAllSvrAddrWhenNetworkChangeThread();
			thdUpdate.start();
		}
	}

	class UpdateAllSvrAddrWhenNetworkChangeThread extends ThreadEx
	{
		public UpdateAllSvrAddrWhenNetworkChangeThread()
		{
			super( "UpadteAllSvrAddrWhenNetworkChangeThread" );
		}

		@Override
		public void run()
		{
			// 更新成功后不再监听网络变化
			if( networkDriver.updateAllSvrAddrFromListSvr() )
			{
				Context ctx = AppMain.GetApplication().getLCC().GetContext();
				// After a successful update no further broadcasts are needed. Android throws
				// IllegalArgumentException if this receiver is not registered on this context.
				ctx.unregisterReceiver( NetWorkBroadcastReceiver.this );
			}
			// Cleared after success and failure alike, so after a failed update the next broadcast
			// starts a fresh attempt.
			thdUpdate = null;
		}
	}
}
