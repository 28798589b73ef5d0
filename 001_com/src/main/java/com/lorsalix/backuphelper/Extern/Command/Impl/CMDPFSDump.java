/*
 * Queues a pack-file-system dump request built from two parameters, a backup method name and a
 * path with file name. They are packed into a request object, attached to an idle message and
 * pushed to the data-operation logic. Nothing waits for the outcome, and any other parameter count
 * prints an error.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMPFSDump;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDPFSDump extends Command
{

	@Override
	public boolean OnCommand( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		switch( listParam == null ? 0 : listParam.size() )
		{
		case 2:
			// Parameter order matters: the method comes first, then the path.
			CLMPFSDump.Ex2Core clm = new CLMPFSDump.Ex2Core();
			clm.eMethod			= Common.BAK_METHOD.fromString( listParam.get( 0 ) );
			clm.strPathFileName	= listParam.get( 1 );

			DataOperationLogic dpl = lcc.GetDataOperationLogic();
			CoreLogicMessage msg = dpl.GetIdleMessage( Common.BAK_EXTERD.CMD );
			// PFS dump request
			msg.nMessageID = MessageID.EX2CORE_DEBUG_PFS_DUMP;
			msg.objMsg = clm;
			dpl.PushMessage( msg );

			break;
		default:
			sender.Result( "CMDPFSDump::OnCommand(): UNCATCH PARAM" );
			break;
		}

		return false;
	}

}
