/*
 * Queues a pack-file-system download request built from three parameters: backup method name,
 * remote path and file name, then local path. The request object rides on an idle message from the
 * data-operation logic under the debug download ID, and nothing here waits for the result. Any
 * other count prints an error.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMPFSDownload;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDPFSDownload extends Command
{

	@Override
	public boolean OnCommand( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		switch( listParam == null ? 0 : listParam.size() )
		{
		case 3:
			CLMPFSDownload.Ex2Core clm = new CLMPFSDownload.Ex2Core();
			// fromString turns the first parameter into the method; the two path strings are
			// copied in without checks.
			clm.eMethod						= Common.BAK_METHOD.fromString( listParam.get( 0 ) );
			clm.strRemotePathFileName		= listParam.get( 1 );
			clm.strLocalPath				= listParam.get( 2 );

			DataOperationLogic dpl = lcc.GetDataOperationLogic();
			CoreLogicMessage msg = dpl.GetIdleMessage( Common.BAK_EXTERD.CMD );
			// PFS download request
			msg.nMessageID = MessageID.EX2CORE_DEBUG_PFS_DOWNLOAD;
			msg.objMsg = clm;
			dpl.PushMessage( msg );

			break;
		default:
			sender.Result( "CMDPFSDownload::OnCommand(): UNCATCH PARAM" );
			break;
		}
		return false;
	}

}
