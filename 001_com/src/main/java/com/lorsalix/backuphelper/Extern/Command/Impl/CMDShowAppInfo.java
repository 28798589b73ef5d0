/*
 * Lists installed packages, or describes one package, from the Android PackageManager and sends
 * the text back to the caller. OnCommand reads the argument count, chooses the list or
 * single-package form of getAppInfo, and decides whether system apps are included. Both forms
 * append into one shared StringBuilder and return false when any exception is caught. OnCommand
 * then prefixes either an OK or an exception header and sends the whole buffer in one Result call.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.util.List;

public class CMDShowAppInfo extends Command {

    //-----------------------------------------------------------------------------------------
    // 函数：OnCommand()
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        // Becomes true when either getAppInfo form returns false. Any text already appended is
        // still sent, under an exception header.
        boolean bExistException = false;
        StringBuilder sb = new StringBuilder();

        switch(listParam == null ? 0 : listParam.size()) {
            //-----------------------------------------------------------------------------
            case 0:
                // With no arguments, system apps are left out.
                if (!getAppInfo(lcc.GetContext(), sb, false)) {
                    bExistException = true;
                }
                break;
                //-----------------------------------------------------------------------------
            case 1:
                boolean bContainSystemApp = false;
                // Only the exact, case-sensitive string "true" includes system apps. Anything
                // else, such as "TRUE", leaves them out.
                if (listParam.get(0).equals("true")) {
                    bContainSystemApp = true;
                }

                if (!getAppInfo(lcc.GetContext(), sb, bContainSystemApp)) {
                    bExistException = true;
                }
                break;
                //-----------------------------------------------------------------------------
            case 2:
                // Here the default is the reverse: system apps are included unless index 0 is
                // exactly "false". Index 1 is the package name, with surrounding whitespace
                // trimmed.
                bContainSystemApp = true;
                if (listParam.get(0).equals("false")) {
                    bContainSystemApp = false;
                }
                if (!getAppInfo(lcc.GetContext(), sb, listParam.get(1).trim(), bContainSystemApp)) {
                    bExistException = true;
                }
                break;
                //-----------------------------------------------------------------------------
            default:
                sender.Result("CMDShowAppInfo::OnCommand(): UNCATCH PARAM");
                // Returns before the header step, so a bad argument count sends only this message.
                return false;
        }

        if (bExistException) {
            // Inserted at index 0 after getAppInfo has filled the buffer, so the header always
            // comes first. For example, "System\t" inserted by the single-package form ends up
            // after it.
            sb.insert(0,"GetInfo exception \n");
        } else {
            sb.insert(0,"GetInfo OK \n");
        }

        sender.Result(sb.toString());

        return true;
    }

    /**
     * Walks every installed package and appends one line per package, "pkname:
     * <package>\tappName:<label>\n".
     */
    public boolean getAppInfo(Context context, StringBuilder sb, boolean bContainSystemApp) {
        try {
            PackageManager pm = context.getPackageManager();
            // GET_UNINSTALLED_PACKAGES also returns packages that were uninstalled but whose data
            // was kept. For such entries, applicationInfo is read just like for any other package.
            List<PackageInfo> appInfo = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (PackageInfo app : appInfo) {
                if (!bContainSystemApp) {
                    // FLAG_SYSTEM marks packages installed in the system image. These are skipped
                    // unless the caller asked for them.
                    if ((app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ) {
                        continue;
                    }
                }

                sb.append("pkname: ");
                sb.append(app.packageName);
                sb.append("\t");
                sb.append("appName:");
                sb.append(app.applicationInfo.loadLabel(pm).toString());
                sb.append("\n");
            }
        } catch (Exception e) {
            Lg.e(e);
            return false;
        }
        return true;
    }

    /**
     * Describes a single package by name. An unknown name makes getApplicationInfo throw, and the
     * catch turns that into false.
     */
    public boolean getAppInfo(Context context, StringBuilder sb, String strPkName, boolean bContainSystemApp) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo infoApp = pm.getApplicationInfo(strPkName, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (!bContainSystemApp){
                if ((infoApp.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ) {
                    // A system package that was filtered out still counts as success, with this
                    // text in place of a description.
                    sb.append("have not appinfo");
                    return true;
                }
            }
            sb.append("pkname: ");
            sb.append(infoApp.packageName);
            sb.append("\t");
            sb.append("appName:");
            sb.append(infoApp.loadLabel(pm).toString());
            sb.append("\n");

            if ((infoApp.flags & ApplicationInfo.FLAG_SYSTEM) != 0){
                // Inserted at position 0 of the whole buffer, not at the start of the line just
                // added. When the buffer started empty, as from OnCommand, the result is
                // "System\tpkname: ...".
                sb.insert(0, "System\t");
            }
        } catch (Exception e) {
            Lg.e(e);
            return false;
        }
        return true;
    }
}
