/*
 * Starts the app's update check when the command has no parameters, and rejects any parameters
 * with an error result.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.SelfUpdate.SelfUpdate;

public class CMDAutoUpdate extends Command {

    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        // A null list counts as zero parameters, so both null and empty start the check.
        switch(listParam==null?0:listParam.size()) {
        case 0:
            // The app's automatic check: its update dialog follows when a newer version is found.
            SelfUpdate.startCheckUpdate(false);
            sender.Result("Start check update!");
            // Only the no-parameter path returns true. Any other count reports the error and falls
            // through to false.
            return true;
        default:
            sender.Result("CMDAutoUpdate::OnCommand(): UNCATCH PARAM");
            break;
        }
        return false;
    }
}
