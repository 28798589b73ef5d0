/*
 * Turns a four-parameter command into one of two core messages about combined backup detail info,
 * each queued on the data-operation logic under the CMD source. The first parameter picks the
 * message: true sends an interrupt that carries only the backup method. Anything else sends a
 * request carrying the method, the machine name and the end snapshot index. The interrupt still
 * needs all four parameters, though it reads only the first two. On success nothing is reported to
 * the sender; only a wrong count produces a result message.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMGetBackupDetailInfo;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDCombinBackupDetailInfo extends Command
{

	@Override
	public boolean OnCommand( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		boolean bRes = false;

		switch( listParam == null ? 0 : listParam.size() )
		{
		case 4:
		{
			DataOperationLogic dpl = lcc.GetDataOperationLogic();
			// Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" falls
			// through to the request branch.
			if( Boolean.valueOf( listParam.get( 0 ) ).booleanValue() )
			{
				CLMGetBackupDetailInfo.Ex2CoreInterruptCombin clm = new CLMGetBackupDetailInfo.Ex2CoreInterruptCombin();
				clm.eMethod = Common.BAK_METHOD.fromString( listParam.get( 1 ) );

				CoreLogicMessage msg = dpl.GetIdleMessage( Common.BAK_EXTERD.CMD );
				msg.nMessageID = MessageID.EX2CORE_INTERRUPT_COMBINE_BACKUP_DETAIL_INFO;
				msg.objMsg = clm;

				dpl.PushMessage( msg );
			}
			else
			{
				CLMGetBackupDetailInfo.Ex2CoreCombin clm = new CLMGetBackupDetailInfo.Ex2CoreCombin();
				clm.eMethod = Common.BAK_METHOD.fromString( listParam.get( 1 ) );
				clm.strMachineName = listParam.get( 2 );
				// Integer.valueOf throws NumberFormatException for a non-numeric index, before any
				// idle message has been taken.
				clm.nEndSnapshotIndex = Integer.valueOf( listParam.get( 3 ) );

				CoreLogicMessage msg = dpl.GetIdleMessage( Common.BAK_EXTERD.CMD );
				msg.nMessageID = MessageID.EX2CORE_GET_COMBINE_BACKUP_DETAIL_INFO;
				msg.objMsg = clm;

				dpl.PushMessage( msg );
			}

			bRes = true;
			break;
		}

		default:
			sender.Result( "CMDCombinBackupDetailInfo::OnCommand(): UNCATCH PARAM" );
			break;
		}

		return bRes;
	}

}
