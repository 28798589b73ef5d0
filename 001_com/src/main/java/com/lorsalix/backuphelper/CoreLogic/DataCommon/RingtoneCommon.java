/*
 * Resolves the default ringtone, notification and alarm sounds to file paths. It also adds or
 * removes a type suffix on a path, so a saved sound's type can be read back from its name.
 * AddSuffix, GetRingtoneTypeByString and RemoveSuffix all use the same three suffixes;
 * RemoveSuffix uses GetRingtoneTypeByString to decide how many characters to cut. To resolve a
 * path, it first takes the default URI's own path and runs a media content query only when that
 * path has no extension.
 */
package com.lorsalix.backuphelper.CoreLogic.DataCommon;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;

public class RingtoneCommon {

    public static final String SUFFIX_RINGTONE = "_RINGTONE";
    public static final String SUFFIX_NOTIFICATION = "_NOTIFICATION";
    public static final String SUFFIX_ALARM = "_ALARM";

    public static String GetCustomRingtone() {
        return Common.FILE_ROOT + "Audio/";
    }

    /**
     * The result has the same length and order as the requested types. A slot is null when the
     * system has no default for that type, or when the fallback query finds no path.
     */
    public static String[] GetRingtoneRealPath(Context context, int[] arrRingtoneType) {
        String[] arrRet = new String[arrRingtoneType.length];

        for (int i = 0; i < arrRingtoneType.length; i++) {
            Uri uriLocal = RingtoneManager.getActualDefaultRingtoneUri(context, arrRingtoneType[i]);
            if (uriLocal == null) {
                arrRet[i] = null;
                continue;
            }
            String strPathFileName = uriLocal.getPath();
            // Example: a path such as "/external/audio/media/42" has no extension and is sent to
            // the query, while a path ending in ".ogg" is kept as it is.
            if (AlgoString.isEmpty(AlgoPath.getExt(strPathFileName))) {
                // 没有扩展名说明取到的是uri而不是真实路径, 需要查询真实路径
                strPathFileName = GetRingtoneRealPathFromUri(context, uriLocal);
            }
            arrRet[i] = strPathFileName;
        }

        return arrRet;
    }

    /**
     * Example: "song.mp3_ALARM" becomes "song.mp3". A path with no known suffix gives -1, matches
     * no case and comes back unchanged.
     */
    static public String RemoveSuffix(String strPathFileName) {
        switch (GetRingtoneTypeByString(strPathFileName)) {
            case RingtoneManager.TYPE_RINGTONE:
                strPathFileName = strPathFileName.substring(0, strPathFileName.length() - SUFFIX_RINGTONE.length());
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strPathFileName = strPathFileName.substring(0, strPathFileName.length() - SUFFIX_NOTIFICATION.length());
                break;

            case RingtoneManager.TYPE_ALARM:
                strPathFileName = strPathFileName.substring(0, strPathFileName.length() - SUFFIX_ALARM.length());
                break;
        }

        return strPathFileName;
    }

    /**
     * Appends the suffix for one of the three single types. For TYPE_ALL or any other value the
     * assertion fires, and if execution carries on, the path is returned without a suffix.
     */
    static public String AddSuffix(String strPathFileName, int nRingtoneType) {
        switch (nRingtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strPathFileName = strPathFileName + SUFFIX_RINGTONE;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strPathFileName = strPathFileName + SUFFIX_NOTIFICATION;
                break;

            case RingtoneManager.TYPE_ALARM:
                strPathFileName = strPathFileName + SUFFIX_ALARM;
                break;

            case RingtoneManager.TYPE_ALL:
            default:
                Assert.AST(false);
        }

        return strPathFileName;
    }

    /**
     * None of the three suffixes ends with another, so the order of the checks does not change the
     * result. -1 marks an untagged name and matches none of the type cases used here.
     */
    static public int GetRingtoneTypeByString(String strPathFileName) {
        if (strPathFileName.endsWith(SUFFIX_NOTIFICATION))
            return RingtoneManager.TYPE_NOTIFICATION;
        else if (strPathFileName.endsWith(SUFFIX_RINGTONE))
            return RingtoneManager.TYPE_RINGTONE;
        else if (strPathFileName.endsWith(SUFFIX_ALARM))
            return RingtoneManager.TYPE_ALARM;

        return -1;
    }

    /**
     * Projects only the shared _data column, which holds a file path. Images.Media.DATA names the
     * same column in audio tables. Returns null when both queries fail.
     */
    private static String GetRingtoneRealPathFromUri(Context context, Uri contentUri) {
        final String[] proj = {MediaStore.Images.Media.DATA};
        String strRealPathFileName = null;
        // 首先通过CursorLoader查询
        CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
        // loadInBackground runs the query on the calling thread and blocks until it is done.
        Cursor cursor = loader.loadInBackground();
        if (cursor != null) {
            // Only the first row is read; an empty cursor leaves the result null and triggers the
            // second query.
            if (cursor.moveToFirst()) {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                strRealPathFileName = cursor.getString(column_index);
            }
            cursor.close();
        }

        // 如果查询失败, 再直接通过ContentResolver查询
        if (strRealPathFileName == null) {
            // Same projection through the ContentResolver directly, tried only when the first
            // query found no path.
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    strRealPathFileName = cursor.getString(column_index);
                }
                cursor.close();
            }
        }

        return strRealPathFileName;
    }
}
