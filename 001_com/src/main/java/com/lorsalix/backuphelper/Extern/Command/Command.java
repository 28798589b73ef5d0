/*
 * Base for commands: subclasses must implement OnCommand, while OnCommandEx by default tells the
 * sender it is unimplemented and returns false.
 */
package com.lorsalix.backuphelper.Extern.Command;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.LogicControlCenter;

public abstract class Command
{
	public boolean OnCommandEx(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender)
	{
		sender.Result(String.format("%s No implement OnCommandEx!", getClass().getName()));
		return false;
	}

	public abstract boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender);

}
