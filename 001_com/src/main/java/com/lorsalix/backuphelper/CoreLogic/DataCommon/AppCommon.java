/*
 * Helpers that act on installed Android apps by package name: archiving an app's data directory,
 * checking installation, uninstalling, clearing data, and packing a path and a package name into
 * one string. The shell operations build command text and hand it to Util or Helper to run, with
 * root for the export and the data clearing. Success is read from an exit value of 0 or from
 * "Success" in the output text. MixPathAndPackageName and the two GetXFromMixString methods are
 * inverses joined by PAKCAGE_NAME_ADDIN_FLAG.
 */
package com.lorsalix.backuphelper.CoreLogic.DataCommon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lorsalix.backuphelper.CoreLogic.Helper;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.Extern.Utils.Util;

public class AppCommon {
    public static final String PAKCAGE_NAME_ADDIN_FLAG = ":";
    public static final int PAKCAGE_NAME_ADDIN_FLAG_LENGTH = 1;

    // Packs the app's data directory (without lib) into a tar.gz at strExportPath via busybox as root
    // Returns true if the shell command succeeded
    public static boolean ExportFile(Context context, String strPackageName, String strExportPath, TaskProgressCallBack pgr) {

        if (pgr != null)
            pgr.SetItemNameString(strPackageName);
        // When the helper returns false, the existing file's content is cleared before tar writes
        // to it.
        if (!Util.MakeSureExistPathAndNoExistFile(strExportPath)) {
            Util.ClearFileContent(strExportPath);
        }

        // 获得关键组件路径
        String strBusyboxPath = "\"" + context.getFilesDir().getAbsolutePath() + "/busybox" + "\"";
        // Both paths are wrapped in double quotes so spaces survive the shell; the export path
        // first goes through Helper.CheckAndReplaceEmulatedPath.
        String strQuotedExportPath = "\"" + Helper.CheckAndReplaceEmulatedPath(strExportPath) + "\"";
        // tar runs from the root directory, so the archive holds the relative path
        // data/data/<package> with its lib subfolder left out.
        String cdcommand = "cd /";
        String command = strBusyboxPath + " tar zcf " + strQuotedExportPath +
                " --exclude=data/data/" + strPackageName + "/lib" +
                " data/data/" + strPackageName;

        StringBuilder sb = new StringBuilder(cdcommand);
        sb.append("\n");
        sb.append(command);

        return Util.ExeShellCmdByRootForValue(sb.toString()) == 0;
    }

    public static boolean IsAppInstalled(Context context, String pkgName) {
        if (context == null) {
            return false;
        }
        boolean isInstalled = false;
        PackageManager pm = context.getPackageManager();
        try {
            // Only existence matters: the returned info is discarded, and NameNotFoundException
            // means not installed.
            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    public static void UninstallApp(Context context, String strPackageName) {

        String install_cmd = "pm uninstall -r" + " \'" + strPackageName + "\'";
        // If the shell uninstall returns nonzero, the system uninstall screen is opened for the
        // package instead; FLAG_ACTIVITY_NEW_TASK lets it start from a context that is not an
        // Activity.
        if (Helper.ExeInstallCmd(install_cmd) != 0) {
            Uri uriPackage = Uri.parse(String.format("package:%s", strPackageName));

            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
            uninstallIntent.setData(uriPackage);
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(uninstallIntent);
        }
    }

    public static int ClearAppData(String strPackageName) {
        int nResult = -1;

        String clear_cmd = "pm clear " + strPackageName;
        String strInstallResult = Util.ExeShellCmdByRootForResult(clear_cmd);

        if (strInstallResult != null) {
            // Returns 0 only when the root command's output contains "Success"; null output or any
            // other text gives -1.
            if (strInstallResult.contains("Success")) {
                nResult = 0;
            }
        }

        return nResult;
    }

    public static String MixPathAndPackageName(String strPath, String strPackageName) {
        // Example: "/sdcard/a" and "com.x" give "/sdcard/a:com.x".
        return strPath + PAKCAGE_NAME_ADDIN_FLAG + strPackageName;
    }

    public static String GetPathFromMixString(String strMixString) {
        // Splits at the first colon, so "/sdcard/a:com.x" gives "/sdcard/a"; without a colon the
        // whole string is the path.
        int nAddInFlagIndex = strMixString.indexOf(PAKCAGE_NAME_ADDIN_FLAG);
        if (nAddInFlagIndex != -1) {
            return strMixString.substring(0, nAddInFlagIndex);
        } else {
            return strMixString;
        }
    }

    public static String GetPackageNameFromMixString(String strMixString) {
        int nAddInFlagIndex = strMixString.indexOf(PAKCAGE_NAME_ADDIN_FLAG);
        if (nAddInFlagIndex != -1) {
            // Returns the text after the first colon, e.g. "com.x", or an empty string when there
            // is no colon.
            return strMixString.substring(nAddInFlagIndex + PAKCAGE_NAME_ADDIN_FLAG_LENGTH, strMixString.length());
        } else {
            return "";
        }
    }
}
