/*
 * Replies with a memory report from Util.GetMemoryState for one package. The package is given as
 * the single argument, or is the current launcher package when no argument is given. The report is
 * sent with sender.Result, and the method returns false on every path.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDShowMemInfo extends Command{
    //-----------------------------------------------------------------------------------------
    // 函数：OnCommand()
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        switch(listParam == null ? 0 : listParam.size()) {
            //-----------------------------------------------------------------------------
            case 0:
            // Zero and one argument share one body. The only difference is where the package name
            // comes from.
            case 1:
            {
                Context context = lcc.GetContext();
                // The launcher package name is looked up even when an argument will replace it.
                String strPackageName = Helper.GetCurLauncherPackageName(context);
                // The null check is needed because a null list also lands in case 0 through the
                // size mapping above.
                if (listParam != null && !listParam.isEmpty()) {
                    strPackageName = listParam.get(0);
                }
                sender.Result(Util.GetMemoryState(context, strPackageName));
                break;
            }
            //-----------------------------------------------------------------------------
            default:
                // This reply covers any argument count above 1.
                sender.Result("CMDSignIn::OnCommand(): UNCATCH PARAM");
        }
        //-------------------------------------------------------------------------------------
        return false;
    }
}
