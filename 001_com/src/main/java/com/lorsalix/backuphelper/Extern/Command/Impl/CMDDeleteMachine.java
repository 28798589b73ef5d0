/*
 * Deletes a backup machine. Given exactly two parameters, the backup method name and the machine
 * name, it fills a delete-machine request and queues it on the data-operation logic under the CMD
 * source. Any other count, including a null list, is answered with an error result.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMDeleteMachine;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

/**
 * Queues a delete-machine request (message ID 8) with the method and machine name.
 */
public class CMDDeleteMachine extends Command
{

	@Override
	public boolean OnCommand( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		switch( listParam == null ? 0 : listParam.size() )
		{
		case 2:
		{
			CLMDeleteMachine.Ex2Core clm = new CLMDeleteMachine.Ex2Core();
			clm.eMethod = Common.BAK_METHOD.fromString( listParam.get( 0 ) );
			clm.strMachineName = listParam.get( 1 );

			DataOperationLogic dpl = lcc.GetDataOperationLogic();
			CoreLogicMessage msg = dpl.GetIdleMessage( Common.BAK_EXTERD.CMD );
			msg.nMessageID		= MessageID.EX2CORE_DELETE_MACHINE;
			msg.objMsg			= clm;

			dpl.PushMessage( msg );
			break;
		}

		default:
			sender.Result( "CMDDeleteMachine::OnCommand(): UNCATCH PARAM" );
			break;
		}
		
		// Returns false whether or not a request was queued, and no result is sent to the sender
		// on success.
		return false;
	}
}
