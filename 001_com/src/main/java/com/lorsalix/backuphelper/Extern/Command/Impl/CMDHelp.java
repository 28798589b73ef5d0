/*
 * Prints help to the command sender. With no parameters it walks the command manager's map and
 * prints each command's display name followed by its parameter names, then the number of entries.
 * With one parameter naming an enum table (BAK_METHOD, BAK_TYPE or WORK_STATE) it prints that
 * table's names on one line. Any other count prints an error.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandManager;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.util.Map;
import java.util.Set;

public class CMDHelp extends Command
{

	@Override
	public boolean OnCommand( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		switch( listParam == null ? 0 : listParam.size() )
		{
		case 0:
			// Lines come out in the map's iteration order, and the count printed is the entry-set
			// size, so it matches the number of lines above it.
			TreeMapEx<String, CommandManager.CMDInfo> map = lcc.GetCommandManager().GetCMDMap();
			Set<Map.Entry<String, CommandManager.CMDInfo>> set = map.entrySet();

			for ( Map.Entry<String, CommandManager.CMDInfo> entry : set )
			{
				CommandManager.CMDInfo info = entry.getValue();

				String strLog = "\t" + info.strCMDShowName;
				if ( !info.listParam.isEmpty() )
				{
					for ( int i = 0; i < info.listParam.size(); i++ )
						strLog += ( " " + info.listParam.get( i ) );
				}
				sender.Result( strLog );
			}
			sender.Result( String.format( "Enum command success! total count %d.", set.size() ) );
			break;
		case 1:
	        // -1 marks that no table matched; the three names are compared exactly, so case
	        // matters.
	        int nStartIndex = -1;
	        int nEndCount = -1;

	        String[] arrString = null;

	        if( listParam.get( 0 ).equals( "BAK_METHOD" ) )
	        {
	            nStartIndex = 1;
	            nEndCount = 7;
	            arrString = Common.BAK_METHOD.STRING;
	        }
	        else if( listParam.get( 0 ).equals( "BAK_TYPE" ) )
	        {
	            nStartIndex = 1;
	            nEndCount = 16;
	            arrString = Common.BAK_TYPE.STRING;
	        }
	        else if( listParam.get( 0 ).equals( "WORK_STATE" ) )
	        {
	            nStartIndex = 1;
	            nEndCount = 4;
	            arrString = Common.WORK_STATE.STRING;
	        }


	        if( nStartIndex != -1 )
	        {
	            String strLog = String.format( "\t[%s] Contain follow:", listParam.get( 0 ) );
	            // Printing starts at index 1, so entry 0 of each table is left out; for WORK_STATE
	            // this prints indices 1 to 3.
	            for ( int i = nStartIndex; i < nEndCount; i++ )
	                strLog += ( " " + arrString[i] );
	            sender.Result( strLog );
	            sender.Result( String.format( "Enum command param success! total count %d.", nEndCount ) );
	            // Both branches return, so case 1 never falls through to the default error text.
	            return true;
	        }
	        else
	        {
	            sender.Result( String.format( "Enum command param fail!." ) );
	            return false;
	        }
		default:
			sender.Result( "CMDHelp::OnCommand(): UNCATCH PARAM" );
			break;
		}
		return false;
	}

}
