/*
 * Handles the command that lists user backup managers, by two routes. OnCommand takes no
 * parameters: it takes an idle message from the data-operation logic, tags it with the enum
 * request ID and queues it, so any answer arrives elsewhere. OnCommandEx asks the backup driver
 * directly, prints each backup method whose flag is set, then the total. Any parameter makes
 * either route print an error instead.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMEnumUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDEnumUserBakMgr extends Command
{

	@Override
	public boolean OnCommand( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		// A null list counts as zero parameters, so null and empty lists both take the request
		// path.
		switch( listParam == null ? 0 : listParam.size() )
		{
		case 0:
			DataOperationLogic dpl = lcc.GetDataOperationLogic();
			CoreLogicMessage msg = dpl.GetIdleMessage( Common.BAK_EXTERD.CMD );
			// enum user backup manager request
			msg.nMessageID = MessageID.EX2CORE_ENUM_USER_BAK_MGR;
			dpl.PushMessage( msg );
			break;
		default:
			sender.Result( "CMDEnumUserBakMgr::OnCommand(): UNCATCH PARAM" );
			break;
		}

		return false;
	}

	@Override
	public boolean OnCommandEx( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		switch( listParam == null ? 0 : listParam.size() )
		{
		case 0:
			CLMEnumUserBakMgr.Core2Ex clm = lcc.GetBackupDv().enumUserBkMgr( Common.BAK_EXTERD.UI );

			int nCount = 0;
			sender.Result( "Follow is user bak mgr info:" );
			// Only the first seven flags are read, and each index is paired with the same index in
			// the method name table; for example, flags set at 2 and 5 print two lines and a count
			// of 2.
			for ( int i = 0; i < 7; i++ )
			{
				if ( clm.arrExist[i] )
				{
					sender.Result( String.format( "\tExist user bak mgr [%s]!", Common.BAK_METHOD.STRING[i] ) );
					nCount++;
				}
			}
			sender.Result( String.format( "Recive enum user bak mgr result success! total count %d.", nCount ) );

			break;
		default:
			sender.Result( "CMDEnumUserBakMgr::OnCommandEx(): UNCATCH PARAM" );
			break;
		}
		return false;
	}

}
