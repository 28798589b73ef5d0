/*
 * Creates a backup machine from two parameters, the backup method name and the machine name, by
 * one of two routes. OnCommand builds a create-machine request whose new machine descriptor holds
 * only the name, queues it on the data-operation logic and reports nothing on success. OnCommandEx
 * calls createMachine on the object returned by GetBackupDv, tagged with the UI source, and
 * reports the boolean it returns.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.BakMachineDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMCreateMachine;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDCreateMachine extends Command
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
			msg.nMessageID		= MessageID.EX2CORE_CREATE_MACHINE;
			msg.objMsg			= clm;

			dpl.PushMessage( msg );
			
			break;
		}
			
		default:
			sender.Result( "CMDCreateMachine::OnCommand(): UNCATCH PARAM" );
			break;
		}
		// Returns false even after the request is queued, so the return value cannot tell a queued
		// request from a bad parameter count.
		return false;
	}
	
	@Override
	public boolean OnCommandEx( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		boolean bRes = false;
		switch( listParam == null ? 0 : listParam.size() )
		{
		case 2:
		{
		    boolean bSuccess = lcc.GetBackupDv().createMachine( Common.BAK_EXTERD.UI, Common.BAK_METHOD.fromString( listParam.get( 0 ) ), listParam.get( 1 ) );
			// For example, machine name pc1 and a true result give "Create pc1 machine true".
			sender.Result( String.format( "Create %s machine %s", listParam.get( 1 ), String.valueOf( bSuccess ) ) );
			bRes = true;
			break;
		}

		default:
			sender.Result( "CMDCreateMachine::OnCommandEx(): UNCATCH PARAM" );
			break;
		}

		return bRes;
	}
}
