/*
 * Creates a user backup manager for a backup method. OnCommand accepts two or three parameters:
 * method, server address and an optional root path. It builds a user backup descriptor from them
 * and queues a create request on the data-operation logic. OnCommandEx takes exactly two strings
 * and calls createUserBkMgr on the GetBackupDv object directly. It then reports the outcome that
 * the call writes into an AtomicBoolean.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.UserBakDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMCreateUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.util.concurrent.atomic.AtomicBoolean;

public class CMDCreateUserBakMgr extends Command
{
	@Override
	public boolean OnCommand( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		boolean bRes = false;

		switch( listParam == null ? 0 : listParam.size() )
		{
		case 3:
		case 2:
		{
			CLMCreateUserBakMgr.Ex2Core clm = new CLMCreateUserBakMgr.Ex2Core();

			clm.desc = new UserBakDesc();
			clm.desc.eMethod = Common.BAK_METHOD.fromString( listParam.get( 0 ) );
			clm.desc.serverAddr = new ANAddress();
			// If the server address fails to parse, the command ends with an error result and
			// returns false, and nothing is queued.
			if( !clm.desc.serverAddr.fromString( listParam.get( 1 ) ) )
			{
				sender.Result( String.format( "Illega IP address: %s.", listParam.get( 1 ) ) );
				break;
			}
			// The third parameter survives only for methods other than LOCAL and CLOUD, because
			// the switch below replaces the root path for those two.
			if( listParam.size() >= 3 )
			{
				clm.desc.strRootPath = listParam.get( 2 );
			}
			switch( clm.desc.eMethod )
			{
				case LOCAL:
					clm.desc.strRootPath = Common.PFS_LOCAL_METHOD_PATH;
					Util.BuildPath( clm.desc.strRootPath );
					break;
				case CLOUD:
					// A CLOUD root is derived from the account stored in the user shared
					// preferences, not from the parameters.
					clm.desc.strRootPath = Util.getUserCloudRoot( lcc.getUserSharedPerfs().getAccount() );
					break;
				default:
					break;
			}
			
			DataOperationLogic dpl = lcc.GetDataOperationLogic();
			CoreLogicMessage msg = dpl.GetIdleMessage( Common.BAK_EXTERD.CMD );
			msg.nMessageID		= MessageID.EX2CORE_CREATE_USER_BAK_MGR;
			msg.objMsg			= clm;

			dpl.PushMessage( msg );

			bRes = true;
			break;
		}
		
		default:
			sender.Result( "CMDCreateUserBakMgr::OnCommand(): UNCATCH PARAM" );
			break;
		}
		
		return bRes;
	}
	
	@Override
	public boolean OnCommandEx( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		boolean bRes = false;
		switch( listParam == null ? 0 : listParam.size() )
		{
		case 2:
		{
		    AtomicBoolean abSuccess = new AtomicBoolean();
			// If createUserBkMgr has not set abSuccess by the time it returns, the AtomicBoolean's
			// initial false is reported.
			lcc.GetBackupDv().createUserBkMgr( Common.BAK_EXTERD.UI, Common.BAK_METHOD.fromString( listParam.get( 0 ) ), listParam.get( 1 ), null, abSuccess );
			boolean bSuccess = abSuccess.get();
			sender.Result( String.format( "Create %s user bak mgr %s", Common.BAK_METHOD.fromString( listParam.get( 0 ) ).toString(), String.valueOf( bSuccess ) ) );
			bRes = true;
			break;
		}

		default:
			sender.Result( "CMDCreateUserBakMgr::OnCommandEx(): UNCATCH PARAM" );
			break;
		}

		return bRes;
	}

}
