/*
 * Resets the pack file system at once, without the message queue, for the local method rooted at
 * the common local path, then reports success. It takes no parameters.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDPFSReset extends Command
{

	@Override
	public boolean OnCommand( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		switch( listParam == null ? 0 : listParam.size() )
		{
		case 0:
			PFSDesc desc = new PFSDesc();
			// reset() runs before the method and root are set, so these two fields keep the values
			// assigned here whatever reset() puts in them.
			desc.reset();
			desc.method = PFSDesc.METHOD.LOCAL;
			desc.strRootPath = Common.PFS_LOCAL_METHOD_PATH;
			PFS.resetPFS( desc );
			sender.Result( "Clear success!" );
			break;
		default:
			sender.Result( "CMDPFSReset::OnCommand(): UNCATCH PARAM" );
			break;
		}

		return false;
	}

}
