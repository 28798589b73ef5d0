/*
 * Static helpers for launcher home-screen data. They parse launcher intent strings into package
 * and activity names, find a screen's index, remove folder rows with no items from a launcher
 * "favorites" SQLite table, delete files and directory trees, look up app labels and uids through
 * PackageManager, and read system properties through a shell getprop call. The string constants
 * are markers, property names and version values used to tell launchers and system builds apart.
 * The methods share no state, and none needs to be called before another.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;

public class LauncherCommon
{
    /**
     * Substrings or package names matched against device or launcher identifiers to pick the
     * launcher variant.
     */
    public static final String HuaweiFlag         = "huawei";           // 华为
    public static final String lenovoFlag         = "lenovo";           // 联想
    public static final String miuiFlag           = "miui";             // 小米
    public static final String oppoFlag           = "oppo";             // oppo
    public static final String aospFlag           = "com.android.launcher";     //google默认桌面和联想
    public static final String aospFlag2          = "com.android.launcher2";    //第二代google 以及 酷派华为
    public static final String coolpadFlag        = "yulong";           // 酷派
    public static final String sonyFlag           = "sony";             // 索尼
    public static final String aospFlag3          = "cyanogenmod";      // 原生系统
    public static final String funtouchFlag       = "com.bbk.launcher2";    //vivo（步步高）
    public static final String nubiaFlag1         = "com.ztemt.launcher";
    public static final String nubiaFlag2         = "cn.nubia.launcher";
    public static final String htcSenseFlag       = "htc";

    /**
     * System property names, meant to be passed to GetSystemProperty.
     */
    public static final String samsungPropName    = "ro.product.brand";          //系统属性名
    public static final String samsungPropName2   = "ro.product.manufacturer";   //系统属性名2

    public static final String miuiPropName       = "ro.miui.ui.version.name";   //系统属性名（小米）
    public static final String lenovoPropName     = "ro.build.description";      //系统属性名（联想）
    public static final String propName           = "ro.build.fingerprint";    //系统属性名
    public static final String propNameSense      = "ro.build.sense.version";    //系统属性名
    /**
     * Version values compared against the results of those property reads.
     */
    public static final String miuiVersion        = "V5";                    //小米版本
    public static final String lenovoVersion      = "VIBEROM_V1.0";          //联想版本
    public static final String coollifeVersion    = ".5950A";
    public static final String nubiaType          = "nubia/NX40X";
    public static final String sonyVersion1       = "6.1.A.0.452";
    public static final String sonyVersion2       = "4.0.2.A.0.42";
    public static final String senseVersion       = "6.0";

    public static final String emotimUiName       = "ro.build.version.emui";       //系统属性名（华为）
    public static final String emtionUiVersion    = "EmotionUI_1.6";               //华为系统版本

    /**
     * With "component=", takes the text after the 10-character key up to the last
     * Common.FOLDER_FLAG. With "package=", takes the text after the 8-character key up to the last
     * ";". In the second pattern that ";" is the one just before "end", so only the package value
     * is left. Returns null when neither key is present.
     */
    public static String SplitPackageName(String strIntent) {
        // PATTERN1:	#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;component=com.android.soundrecorder/.SoundRecorder;end
        // PATTERN2:	#Intent;action=com.htc.launcher.action.SCREEN_AREA;package=com.htc.sharerecorder;end
        String strPackageName = null;
        if (strIntent.contains("component="))
            strPackageName = strIntent.substring(strIntent.indexOf("component=") + 10, strIntent.lastIndexOf(Common.FOLDER_FLAG));
        else if (strIntent.contains("package="))
            strPackageName = strIntent.substring(strIntent.indexOf("package=") + 8, strIntent.lastIndexOf(";"));


        return strPackageName;
    }

    public static String SplitActivity(String strIntent) {

        // PATTERN1:	#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;component=com.android.soundrecorder/.SoundRecorder;end
        // PATTERN2:	#Intent;action=com.htc.launcher.action.SCREEN_AREA;package=com.htc.sharerecorder;end
        String strActivity = null;
        if (strIntent.contains("component=")) {
            // The part after the first FOLDER_FLAG, cut at the next ";", is the class name, either
            // relative or full.
            String strActivityTemp = strIntent.substring(strIntent.indexOf(Common.FOLDER_FLAG) + 1);
            strActivityTemp = strActivityTemp.substring(0, strActivityTemp.indexOf(";"));
            // A relative name such as ".SoundRecorder" gets the package part from the component
            // value put in front of it.
            if (strActivityTemp.startsWith("."))
                strActivity = strIntent.substring(strIntent.indexOf("component=") + 10, strIntent.lastIndexOf(Common.FOLDER_FLAG)) +
                        strActivityTemp;
            else
                strActivity = strActivityTemp;
        } else if (strIntent.contains("package=")) {
            // With no component, the action value is returned instead: the text after the
            // 7-character "action=" key up to just before "package=", which leaves out the ";"
            // separator.
            String strActivityTemp = strIntent.substring(strIntent.indexOf("action=") + 7, strIntent.indexOf("package=") - 1);

            strActivity = strActivityTemp;
        }

        return strActivity;
    }

    public static String SplitFuntouchOSPackageName(String strComponent) {
        // The input is a bare component with no key, so the package part is everything before the
        // last FOLDER_FLAG.
        return strComponent.substring(0, strComponent.lastIndexOf(Common.FOLDER_FLAG));
    }

    public static String SplitFuntouchOSActivity(String strComponent) {
        String strActivity = "";
        String strActivityTemp = strComponent.substring(strComponent.indexOf(Common.FOLDER_FLAG) + 1);
        // A relative class name gets the package part put in front of it. The input has no
        // "component=" key, so the package part starts at index 0.
        if (strActivityTemp.startsWith("."))
            strActivity = strComponent.substring(0, strComponent.lastIndexOf(Common.FOLDER_FLAG)) + strActivityTemp;
        else
            strActivity = strActivityTemp;

        return strActivity;
    }

    /**
     * Linear search that returns the index of the first match, or -1 when the value is absent or
     * the array is empty. If a value appears twice, the earlier index wins.
     */
    public static int SwapScreenData(int nScreen, int[] arrScreenValue) {
        int nIndex = -1;
        for (int i = 0; i < arrScreenValue.length; i++) {
            if (nScreen == arrScreenValue[i]) {
                nIndex = i;
                break;
            }
        }
        return nIndex;
    }

    // 表数据操作， 删除空文件夹
    public static boolean DeleteEmptyFolder( SQLiteDatabase sqliteDatabase) {

        Lg.d("deleteNullFolder");
        int conID;
        // A folder row is taken to be a row with a title and no intent. For each one, a second
        // query finds the rows whose container is that folder's _id, and the folder row is deleted
        // when there are none. Always returns true.
        String strSql = "select _id from favorites where title not null and intent is null";
        String strSql2;
        Cursor cursor = sqliteDatabase.rawQuery(strSql, null);
        Cursor cursor2;

        while (cursor.moveToNext()) {
            conID = cursor.getInt(0);
            // conID is read from an int column, so the text added to the SQL is always a number.
            strSql2 = "select * from favorites where container=" + conID;
            cursor2 = sqliteDatabase.rawQuery(strSql2, null);
            if (cursor2.getCount() == 0) {
                Lg.i("有空文件夹：" + conID);
                sqliteDatabase.delete("favorites", "_id = ?", new String[]{String.valueOf(conID)});
            }
            if (cursor2 != null) {
                cursor2.close();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return true;

    }

    //删除文件
    public static boolean DeleteFile(String strFile) {
        // The result reports whether the path was an existing regular file; a directory or a
        // missing path gives false.
        boolean flag = false;
        File file = new File(strFile);
        if (file.isFile() && file.exists()) {
            file.delete();
            flag = true;
        }
        return flag;
    }

    //删除文件夹
    public static boolean DeleteDirectory(String strDirectory) {
        // Deletes depth-first: each child file, then each subdirectory through recursion. It stops
        // at the first failure and returns false, and deletes the directory itself only after all
        // children are gone. A path that does not exist counts as already deleted.
        boolean flag = false;
        //如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!strDirectory.endsWith(File.separator)) {
            strDirectory = strDirectory + File.separator;
        }
        File fileDir = new File(strDirectory);
        //如果dir对应的文件不存在，则视为已删除
        if (!fileDir.exists()) {
            return true;
        }
        // Starting as true means an empty directory goes straight to deleting itself.
        flag = true;
        File[] arrFile = fileDir.listFiles();
        //删除文件夹下的所有文件(包括子目录)
        for (int i = 0; i < arrFile.length; i++) {
            //删除子文件
            if (arrFile[i].isFile()) {
                flag = DeleteFile(arrFile[i].getAbsolutePath());
                if (!flag)
                    break;
            }
            //删除子目录
            else {
                flag = DeleteDirectory(arrFile[i].getAbsolutePath());
                if (!flag)
                    break;
            }
        }
        if (!flag)
            return false;
        //删除当前目录
        if (fileDir.delete()) {
            return true;
        } else
            return false;
    }

    //通过包名获取应用程序的名称
    public static String GetAppNameByPackageName(Context context, String strPackageName) {
        // Returns the application label, or null when no installed package has that name.
        PackageManager pm = context.getPackageManager();
        String strAppName = null;
        try {
            strAppName = pm
                    .getApplicationLabel(
                            pm.getApplicationInfo(strPackageName,
                                    PackageManager.GET_META_DATA)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return strAppName;
    }

    //通过包名和activity获取应用程序的名称
    public static String GetAppNameByPackageNameandactivity(Context context, String strPackageName, String activity) {
        // Gives the label of one activity; loadLabel falls back to the application's label when
        // the activity has none. Returns null when the component is not found.
        PackageManager pm = context.getPackageManager();
        String strAppName = null;
        try {
            ComponentName componentname = new ComponentName(strPackageName, activity);
            strAppName = pm.getActivityInfo(componentname, PackageManager.GET_META_DATA).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return strAppName;
    }

    /**
     * Returns a boxed uid so that null can mean the package is not installed.
     */
    public static Integer GetAppUid(Context context, String strPackageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        Integer appUid = null;
        try {
            appInfo = pm.getApplicationInfo(strPackageName, PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appInfo != null) {
            appUid = appInfo.uid;
        }
        return appUid;
    }

    public static String GetSystemProperty(String propName) {
        // Runs getprop with the property name, without root. A null result is turned into "" so
        // callers can compare strings without a null check.
        String strLine = Util.ExeShellCmdByNoRootForResult("getprop", propName);
        if (strLine == null)
            strLine = "";

        return strLine;
    }
}
