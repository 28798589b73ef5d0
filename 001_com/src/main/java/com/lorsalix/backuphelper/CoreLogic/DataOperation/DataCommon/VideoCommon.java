/*
 * Lists videos from the MediaStore external video table and works out each one's width and height.
 * The selection is built as for images: an exclusive size range, where -1 as the maximum drops the
 * upper bound, plus one "not like" clause per excluded path fragment. Each row whose file exists
 * becomes an AVDesc. Its size comes from the RESOLUTION column when that is present, and otherwise
 * from MediaMetadataRetriever. A row whose dimensions cannot be read there is skipped. The
 * THUMBNAIL_LEVEL enum and suffix table have the same values as the picture ones, and the enum
 * values serve as array indexes.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;

import java.io.File;

public class VideoCommon
{
    /**
     * 缩略图的等级
     * INVALID,        ///< 默认值，无效的缩略图等级
     * MINI,           ///< 最小的缩略图
     * NORMAL,         ///< 中等缩略图
     * COUNT           ///< 缩略图级别数量
     */
    public enum THUMBNAIL_LEVEL
    {
        /**
         * The values index THUMBNAIL_SUFFIX, which also has a slot for COUNT.
         */
        INVALID(0),
        MINI   (1),
        NORMAL (2),
        COUNT  (3);

        private THUMBNAIL_LEVEL(int nValue)
        {
            m_nValue = nValue;
        }
        public int GetValue()
        {
            return m_nValue;
        }
        private int m_nValue = 0;
        /**
         * Only 1 and 2 map to real levels; any other value, including 3, gives INVALID.
         */
        public static THUMBNAIL_LEVEL GetType(int nValue)
        {
            THUMBNAIL_LEVEL t;

            switch(nValue)
            {
                case 1: {
                    t = MINI;
                    break;
                }
                case 2: {
                    t = NORMAL;
                    break;
                }
                default: {
                    t = INVALID;
                    break;
                }
            }
            return t;
        }
    }

    /**
     * Indexed by THUMBNAIL_LEVEL.GetValue(); INVALID and COUNT add no suffix.
     */
    public final static String[]    THUMBNAIL_SUFFIX =
    {
        "",     // INVALID
        "_MIN", // MINI
        "_NOR", // NORMAL
        ""      // COUNT
    };

    /// 缩略图级别总数
    public final static int         THUMBNAIL_LEVEL_COUNT          = THUMBNAIL_LEVEL.COUNT.GetValue();
    /**
     * Plain int copies of the enum values, e.g. THUMBNAIL_LEVEL_MINI is 1.
     */
    public final static int         THUMBNAIL_LEVEL_INVALID        = THUMBNAIL_LEVEL.INVALID.GetValue();
    public final static int         THUMBNAIL_LEVEL_MINI           = THUMBNAIL_LEVEL.MINI.GetValue();
    public final static int         THUMBNAIL_LEVEL_NORMAL         = THUMBNAIL_LEVEL.NORMAL.GetValue();

    /**
     * 得到本地视频的基本信息
     * @param context               上下文
     * @param nMinSize              需要过滤的文件大小下限
     * @param nMaxSize              需要过滤的文件大小上限
     * @param exceptPaths           需要过滤的目录
     * @return                      返回视频的基本信息
     */
    public static ArrayListEx<AVDesc> GetLocalInfos(Context context, int nMinSize, int nMaxSize, String... exceptPaths)
    {
        ArrayListEx<AVDesc>     listAVDesc = new ArrayListEx<>();
        // Cursor reads below use these positions: 0 path, 1 size, 2 date added, 3 resolution text.
        String[]                projs      = new String[] {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.SIZE,
                                                           MediaStore.Video.VideoColumns.DATE_ADDED, MediaStore.Video.VideoColumns.RESOLUTION};

        String                  sqlWhere;
        // An nMaxSize of -1 means no upper bound; both bounds are exclusive, e.g. 0 and 5000 give
        // "_size > '0' and _size < '5000' ".
        if(nMaxSize == -1)
        {
            sqlWhere = String.format(MediaStore.Video.VideoColumns.SIZE + " > '%d' ", nMinSize);
        }
        else
        {
            sqlWhere = String.format(MediaStore.Video.VideoColumns.SIZE + " > '%d' and " + MediaStore.Video.VideoColumns.SIZE + " < '%d' ", nMinSize, nMaxSize);
        }

        String[]                selectionArgs = null;
        // Each fragment becomes a "%fragment%" argument for its own "not like ?" clause, which
        // removes any path containing it.
        if(exceptPaths != null && exceptPaths.length > 0)
        {
            StringBuilder sb = new StringBuilder();

            sb.append(sqlWhere);
            selectionArgs = new String[exceptPaths.length];
            for(int i = 0; i < exceptPaths.length; i++)
            {
                sb.append("and " + MediaStore.Video.VideoColumns.DATA + " not like ? ");
                selectionArgs[i] = "%" + exceptPaths[i] + "%";
            }

            sqlWhere = sb.toString();
        }

        // With a null cursor the method returns an empty list.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projs, sqlWhere, selectionArgs, null);
        if (null != cursor)
        {
            while (cursor.moveToNext())
            {
                String strPath = cursor.getString(0);

                // Rows with an empty path or a missing file are skipped; no further file validity
                // check is made here.
                if (AlgoString.isEmpty(strPath))
                {
                    continue;
                }

                File file = new File(cursor.getString(0));
                if (!file.exists())
                {
                    continue;
                }

                AVDesc descAV = new AVDesc();

                descAV.strLocation = null;       ///< 位置信息为空
                descAV.strName     = cursor.getString(0);
                // Size is kept as a long here.
                descAV.nSize       = cursor.getLong(1);
                descAV.lCreateTime = cursor.getLong(2);

                /// 有些设备中，无法得到字符串描述
                String strResolution = cursor.getString(3);
                // When the column is null, the file itself is opened to read its height and width.
                // A missing key, a non-numeric value or any exception skips the row with continue.
                // The finally block still releases the retriever on those paths.
                if(strResolution == null)
                {
                    MediaMetadataRetriever retr = new MediaMetadataRetriever();

                    try
                    {
                        retr.setDataSource(descAV.strName);
                        String strHeight   = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        String strWidth    = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

                        if(strHeight == null || strWidth == null)
                        {
                            continue;
                        }

                        descAV.nHeight   = Integer.valueOf(strHeight);      ///< 视频的高度
                        descAV.nWidth    = Integer.valueOf(strWidth);       ///< 视频的宽度
                    }
                    catch(Exception e)
                    {
                        Lg.e(e.getMessage());
                        continue;
                    }
                    finally
                    {
                        try
                        {
                            retr.release();
                        }
                        catch(Exception e)
                        {}
                    }
                }
                else
                {
                    ///  得到具体的分辨率
                    descAV.nWidth    = Integer.valueOf(strResolution.substring(0, strResolution.indexOf("x")));
                    // The text is split at the first "x": width is the part before it and height
                    // the part after, e.g. "1920x1080" gives 1920 by 1080.
                    descAV.nHeight   = Integer.valueOf(strResolution.substring(strResolution.indexOf("x") + 1));
                }

                listAVDesc.add(descAV);
            }

            // Closed only after the loop has visited every row.
            cursor.close();
        }

        return listAVDesc;
    }
}
