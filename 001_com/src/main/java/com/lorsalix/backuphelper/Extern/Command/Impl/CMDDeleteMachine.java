package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.BakMachineDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMCreateMachine;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

/**
 * Reuses the create-machine message body, so a delete request carries the same method and machine
 * name fields; only message ID 8 marks it as a delete.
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
			CLMCreateMachine.Ex2Core clm = new CLMCreateMachine.Ex2Core();
			clm.eMethod = Common.BAK_METHOD.fromString( listParam.get( 0 ) );
			clm.descMachine = new BakMachineDesc();
			clm.descMachine.strMachineName = listParam.get( 1 );

			DataOperationLogic dpl = lcc.GetDataOperationLogic();
			CoreLogicMessage msg = dpl.GetIdleMessage( Common.BAK_EXTERD.CMD );
			msg.nMessageID		= 8;
			msg.objMsg			= clm;

			dpl.PushMessage( msg );
			break;
		}

		default:
			sender.Result( "CMDDeleteMachine::OnCommand(): UNCATCH PARAM" );
			break;
		}
		
		// Always returns false, even when the delete request was queued.
		return false;
	}
}
