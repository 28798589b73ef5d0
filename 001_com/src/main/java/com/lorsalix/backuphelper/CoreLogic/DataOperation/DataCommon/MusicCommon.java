package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;

import java.io.File;

/**
 * Music counterpart of VideoCommon: listing local audio files from MediaStore.
 */
public class MusicCommon
{
    /**
     * 得到本地音乐的基本信息
     * @param context               上下文
     * @param nMinSize              需要过滤的文件大小下限
     * @param nMaxSize              需要过滤的文件大小上限, -1 为不限
     * @return                      返回音乐的基本信息
     */
    public static ArrayListEx<AVDesc> GetLocalInfos(Context context, int nMinSize, int nMaxSize)
    {
        ArrayListEx<AVDesc>     listAVDesc = new ArrayListEx<>();
        String[]                projs      = new String[] {MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.SIZE,
                                                           MediaStore.Audio.AudioColumns.DATE_ADDED};

        String                  sqlWhere;
        String[]                selectionArgs;
        // nMaxSize of -1 means no upper bound; both bounds are exclusive.
        if(nMaxSize == -1)
        {
            sqlWhere      = MediaStore.Audio.AudioColumns.SIZE + " > ? ";
            selectionArgs = new String[] {String.valueOf(nMinSize)};
        }
        else
        {
            sqlWhere      = MediaStore.Audio.AudioColumns.SIZE + " > ? and " + MediaStore.Audio.AudioColumns.SIZE + " < ? ";
            selectionArgs = new String[] {String.valueOf(nMinSize), String.valueOf(nMaxSize)};
        }

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projs, sqlWhere, selectionArgs, null);
        if (null != cursor)
        {
            while (cursor.moveToNext())
            {
                String strPath = cursor.getString(0);

                if (AlgoString.isEmpty(strPath))
                {
                    continue;
                }

                File file = new File(strPath);
                if (!file.exists())
                {
                    continue;
                }

                AVDesc descAV = new AVDesc();

                // Audio rows carry no location and no picture size.
                descAV.strLocation = null;
                descAV.strName     = strPath;
                descAV.nSize       = (int)cursor.getLong(1);
                descAV.lCreateTime = cursor.getLong(2);

                listAVDesc.add(descAV);
            }

            cursor.close();
        }

        return listAVDesc;
    }
}
