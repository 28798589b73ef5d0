/*
 * Handles the clear command for exterd files. With no parameters it takes an idle core message
 * tagged with the CMD source, sets EX2CORE_CLERA_EXTERD_FILE and queues it on the data-operation
 * logic. It then reports "Clear success!" at once, without waiting for the core to handle the
 * message. Any other parameter count gets an error result and false.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDClearExterdFile extends Command
{
	@Override
	public boolean OnCommand( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		boolean bRes = false;

		// A null parameter list counts as zero parameters, so it also takes the clear path.
		switch( listParam == null ? 0 : listParam.size() )
		{
		case 0:
		{
			DataOperationLogic dpl = lcc.GetDataOperationLogic();
			CoreLogicMessage msg = dpl.GetIdleMessage( Common.BAK_EXTERD.CMD );
			msg.nMessageID		= MessageID.EX2CORE_CLERA_EXTERD_FILE;
			dpl.PushMessage( msg );

			sender.Result( "Clear success!" );

			bRes = true;

			break;
		}

		default:
			sender.Result( "CMDClearExterdFile::OnCommand(): UNCATCH PARAM" );
			break;
		}

		return bRes;
	}
}
