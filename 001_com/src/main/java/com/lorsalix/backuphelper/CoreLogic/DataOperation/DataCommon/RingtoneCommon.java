/*
 * Helpers for the default ringtone, notification and alarm sounds: resolving each system default
 * to a file path, and adding or removing a per-type suffix on a path string. GetLocalInfos asks
 * GetRingtoneRealPath for the three types in a fixed order and turns each non-null path into a
 * RingtoneInfo tagged with its RingtoneManager type. When a default's Uri path has no file
 * extension, it is resolved through a DATA column query, first with a CursorLoader and then
 * directly through the ContentResolver. AddSuffix and RemoveSuffix reverse each other for the
 * three known suffixes.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.Common;

public class RingtoneCommon
{
    public final static String SUFFIX_RINGTONE     = "_RINGTONE";
    public final static String SUFFIX_NOTIFICATION = "_NOTIFICATION";
    public final static String SUFFIX_ALARM        = "_ALARM";

    /**
     * Builds the audio folder path under Common.FILE_ROOT with a trailing slash, i.e. FILE_ROOT +
     * "Audio/".
     */
    public static String GetCustomRingtone()
    {
        return Common.FILE_ROOT +  "Audio" + "/";
    }

    /**
     * 得到某种铃声的物理路径
     * @param context                   上下文
     * @param projection                参数
     * @return                          返回得到的物理路径
     */
    public static String[] GetRingtoneRealPath(Context context, int[] projection)
    {
        // Result slots line up with projection; a type with no default Uri keeps null at its
        // index.
        String[] arrResult = new String[projection.length];

        for(int j = 0; j < projection.length; j++)
        {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, projection[j]);
            if (null != uri)
            {
                String strPathFileName = uri.getPath();
                // A path that already has an extension is used as the file path; one without an
                // extension is looked up in the media database instead.
                if(AlgoString.isEmpty(AlgoPath.getExt(strPathFileName)))
                {
                    strPathFileName = GetRingtoneRealPathFromUri(context, uri);
                }

                arrResult[j] = strPathFileName;
            }
        }

        return arrResult;
    }

    /**
     * 通过文件路径（文件+后缀），确定铃声类型
     * @param strPathFileName       文件路径
     * @return                      返回的文件类型
     */
    public static int GetRingtoneTypeByString(String strPathFileName)
    {
        // The three suffixes cannot end one another, so the order of the checks does not change
        // the result; -1 means no known suffix.
        return strPathFileName.endsWith(SUFFIX_NOTIFICATION) ? RingtoneManager.TYPE_NOTIFICATION :
               strPathFileName.endsWith(SUFFIX_RINGTONE)     ? RingtoneManager.TYPE_RINGTONE :
               strPathFileName.endsWith(SUFFIX_ALARM)        ? RingtoneManager.TYPE_ALARM : -1;
    }

    /**
     * 去除铃声信息中的后缀
     * @param strPathFileName           原始字符串
     * @return                          返回结果字符串
     */
    public static String RemoveSuffix(String strPathFileName)
    {
        // Strips the length of the suffix that GetRingtoneTypeByString found, e.g.
        // "tone.mp3_ALARM" becomes "tone.mp3"; a string without a known suffix comes back
        // unchanged.
        switch (GetRingtoneTypeByString(strPathFileName))
        {
            case RingtoneManager.TYPE_RINGTONE: {
                strPathFileName = strPathFileName.substring(0, strPathFileName.length() - SUFFIX_RINGTONE.length());
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                strPathFileName = strPathFileName.substring(0, strPathFileName.length() - SUFFIX_ALARM.length());
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                strPathFileName = strPathFileName.substring(0, strPathFileName.length() - SUFFIX_NOTIFICATION.length());
                break;
            }
            default: break;
        }

        return strPathFileName;
    }

    /**
     * 为铃声信息添加后缀
     * @param strPathFileName           原始字符串
     * @param nRingtoneType             铃声类型
     * @return                          返回结果字符串
     */
    public static String AddSuffix(String strPathFileName, int nRingtoneType)
    {
        // An unknown type goes to Assert.AST(false) and, if that returns, the string comes back
        // without a suffix.
        switch (nRingtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: {
                strPathFileName += RingtoneCommon.SUFFIX_RINGTONE;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                strPathFileName += RingtoneCommon.SUFFIX_NOTIFICATION;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                strPathFileName += RingtoneCommon.SUFFIX_ALARM;
                break;
            }
            default: {
                Assert.AST(false);
                break;
            }
        }

        return strPathFileName;
    }

    /**
     * 通过Uri得到铃声的物理通路径
     * @param context                   上下文
     * @param uri                       要得到的Uri
     * @return                          返回的物理路径
     */
    private static String GetRingtoneRealPathFromUri(Context context, Uri uri)
    {
        String      strPathFileName = null;
        String[]    proj            = {MediaStore.Audio.Media.DATA};
        // loadInBackground runs the query on the calling thread, so this method blocks until the
        // provider answers.
        CursorLoader loader         = new CursorLoader(context, uri, proj, null, null, null);
        Cursor cursor               = loader.loadInBackground();
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                // The Images DATA constant names the same "_data" column as the Audio DATA
                // requested in proj, so the lookup matches.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                strPathFileName = cursor.getString(column_index);
            }
            cursor.close();
        }

        /// 上面未取得路径时，直接通过 ContentResolver 再查询一次
        if(null == strPathFileName)
        {
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if(cursor != null)
            {
                if(cursor.moveToFirst())
                {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    strPathFileName = cursor.getString(column_index);
                }
                cursor.close();
            }
        }

        return strPathFileName;
    }

    /**
     * 得到本地铃声的基本信息
     * @param context               上下文
     * @return                      返回生成结果
     */
    public static ArrayListEx<DeviceCopyServerDesc.RingtoneInfo> GetLocalInfos(Context context)
    {
        ArrayListEx<DeviceCopyServerDesc.RingtoneInfo> listInfo      = new ArrayListEx<>();
        int[]                                          projection    = new int[] { RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM };
        // Types with no resolved path are left out, so the list has zero to three entries, in the
        // order notification, ringtone, alarm.
        String[]                                       arrResult     = GetRingtoneRealPath(context, projection);

        for(int j = 0; j < arrResult.length; j++)
        {
            if(arrResult[j] != null)
            {
                DeviceCopyServerDesc.RingtoneInfo info = new DeviceCopyServerDesc.RingtoneInfo();
                info.nType            = projection[j];
                info.strPathFileName  = arrResult[j];

                listInfo.add(info);
            }
        }

        return listInfo;
    }
}
