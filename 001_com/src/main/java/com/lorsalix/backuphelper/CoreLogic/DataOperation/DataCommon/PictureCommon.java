/*
 * Static helpers for images: reading a picture's pixel size without decoding its pixels, writing a
 * Bitmap to a file, trimming a thumbnail-level suffix from a name, and listing images from the
 * MediaStore external table. The thumbnail levels form an enum whose integer values index the
 * parallel arrays THUMBNAIL_SUFFIX, THUMBNAIL_BORDER_LENGTH and THUMBNAIL_NEED_CLIP_BORDER. These
 * arrays therefore hold four entries in enum order. FillBitmapSize fills a ThumbnailParam and
 * leaves its options ready for a full decode. GetLocalInfos builds an SQL selection from the size
 * bounds and excluded path fragments, runs one query, and keeps only rows whose file exists and
 * passes a validity check.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureCommon
{
    /**
     * Mutable holder for one source image; nWidth and nHeight are only meaningful after
     * FillBitmapSize has run on it.
     */
    public static class ThumbnailParam
    {
        public String            strPathFileName;     ///< 生成缩略图源文件(包含原始路径)
        public long              lOrginalSize;        ///< 原始文件大小
        public int               nWidth;              ///< 图片的宽
        public int               nHeight;             ///< 图片的高
        public THUMBNAIL_LEVEL   eLevel;              ///< 缩略图生成级别

        /**
         * Each param gets its own options object, so decode settings and the bounds read into it
         * are not shared between images.
         */
        public BitmapFactory.Options    options      = new BitmapFactory.Options();

    }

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
             * The numeric values double as indexes into the per-level arrays below, which also
             * carry a slot for COUNT.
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
         * Maps a stored integer back to a level. Only 1 and 2 are recognised, so 0, 3 (COUNT) or
         * any other value gives INVALID.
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
     * Indexed by THUMBNAIL_LEVEL.GetValue(). RemoveSuffix trims exactly this many characters, so
     * INVALID and COUNT strip nothing.
     */
    public final static String[]    THUMBNAIL_SUFFIX =
    {
        "",     // INVALID
        "_MIN", // MINI
        "_NOR", // NORMAL
        ""      // COUNT
    };

    /// 缩略图的长边宽度
    public final static float[]     THUMBNAIL_BORDER_LENGTH =
    {
        128.0f,      ///< INVALID
        128.0f,      ///< MINI
        512.0f,      ///< NORMAL
        128.0f       ///< COUNT
    };

    ///
    /// 缩略图是否需要裁剪边框
    ///
    public final static boolean[]    THUMBNAIL_NEED_CLIP_BORDER =
    {
        true,      ///< INVALID
        true,      ///< MINI
        false,      ///< NORMAL
        true       ///< COUNT
    };

    ///
    /// 缩略图最大边长相差的容许范围
    ///
    public final static float       THUMBNAIL_LEVEL_DIFF_RANGE    = 0.2f;

    /// 缩略图级别总数
    public final static int         THUMBNAIL_LEVEL_COUNT          = THUMBNAIL_LEVEL.COUNT.GetValue();
    /**
     * Plain int copies of the enum values, e.g. THUMBNAIL_LEVEL_NORMAL is 2, for code that indexes
     * the arrays with an int.
     */
    public final static int         THUMBNAIL_LEVEL_INVALID        = THUMBNAIL_LEVEL.INVALID.GetValue();
    public final static int         THUMBNAIL_LEVEL_MINI           = THUMBNAIL_LEVEL.MINI.GetValue();
    public final static int         THUMBNAIL_LEVEL_NORMAL         = THUMBNAIL_LEVEL.NORMAL.GetValue();

    ///
    /// 得到缩略图的原始图片的宽度和高度
    ///
    /// \param param               文件及缩略图参数
    ///
    public static void FillBitmapSize(ThumbnailParam param)
    {
        // BitmapFactory treats an inSampleSize of 0 like 1. inJustDecodeBounds makes decodeFile
        // read only the header, so outWidth and outHeight are filled without allocating pixels.
        param.options.inSampleSize       = 0;
        param.options.inJustDecodeBounds = true;

        // In bounds-only mode the returned Bitmap is null and the result lands in param.options;
        // if the file cannot be decoded, outWidth and outHeight are -1.
        BitmapFactory.decodeFile(param.strPathFileName, param.options);

        // Reset here so that a later decodeFile with these same options returns a real Bitmap.
        param.options.inJustDecodeBounds = false;

        param.nHeight                    = param.options.outHeight;
        param.nWidth                     = param.options.outWidth;
    }

    ///
    /// 文件保存至磁盘
    ///
    /// \param bm                  要保存的内容
    /// \param format              保存的压缩格式
    /// \param strPathFileName     要保存的文件路径及名称
    /// \return                    是否保存成功
    ///
    public static boolean SaveBitmapToFile(Bitmap bm, Bitmap.CompressFormat format, String strPathFileName)
    {
        // Stays false when bm is null or when any step in the try block throws; the catch discards
        // the exception without logging it.
        boolean bResult = false;

        if (null != bm)
        {
            Util.MakeSureExistPathAndNoExistFile(strPathFileName);              ///< 确保文件路径存在 + 不存在该文件
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            File file = new File(strPathFileName);
            try
            {
                file.createNewFile();
                // The whole image is compressed into memory first and then written with a single
                // call; lossless formats such as PNG ignore the quality value of 100.
                bm.compress(format, 100, baos);
                FileOutputStream outStream = new FileOutputStream(file);
                outStream.write(baos.toByteArray());
                outStream.flush();
                outStream.close(); ///< 函数需要被 Close 否则无法读取内容
                bResult = true;
            }
            catch (Exception e)
            {
            }
            finally
            {
                try
                {
                    // Runs whether or not the write succeeded; closing a ByteArrayOutputStream
                    // releases nothing, and only this close is logged on failure.
                    baos.close();
                }
                catch (IOException e)
                {
                    Lg.e(e);
                }
            }
        }
        return bResult;
    }

    /**
     * 去除特定后缀字符串
     * @param strPathFileName       原始字符串
     * @param eLevel                缩略图等级
     * @return                      去除后缀后的字符串
     */
    public static String RemoveSuffix(String strPathFileName, THUMBNAIL_LEVEL eLevel)
    {
        // Trims by length alone, without checking that the name really ends with that suffix. For
        // example, "a.jpg_NOR" with NORMAL loses 4 characters and gives "a.jpg". A name shorter
        // than the suffix makes substring throw.
        return strPathFileName.substring(0, strPathFileName.length() - THUMBNAIL_SUFFIX[eLevel.GetValue()].length());
    }

    /**
     * 得到本地图片的基本信息
     * @param context               上下文
     * @param nMinSize              需要过滤的文件大小下限
     * @param nMaxSize              需要过滤的文件大小上限
     * @param exceptPaths           需要过滤的目录
     * @return                      返回图片的基本信息
     */
    public static ArrayListEx<ImageDesc> GetLocalInfos(Context context, int nMinSize, int nMaxSize, String... exceptPaths)
    {
        ArrayListEx<ImageDesc>  listImageDesc = new ArrayListEx<>();
        // The column order here fixes the cursor indexes read below: 0 path, 1 size, 2 date added,
        // 3 width, 4 height.
        String[]                projs         = new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_ADDED,
                                                              MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT};

        String                  sqlWhere;
        // An nMaxSize of -1 means no upper bound, and both bounds are exclusive. For example,
        // nMinSize 1024 with nMaxSize -1 gives "_size > '1024' ".
        if(nMaxSize == -1)
        {
            sqlWhere = String.format(MediaStore.Images.Media.SIZE + " > '%d' ", nMinSize);
        }
        else
        {
            sqlWhere = String.format(MediaStore.Images.Media.SIZE + " > '%d' and " + MediaStore.Images.Media.SIZE + " < '%d' ", nMinSize, nMaxSize);
        }

        String[]                selectionArgs = null;
        // Each excluded fragment adds one "not like ?" clause bound to "%fragment%", which drops
        // any path containing it. For example, {"/cache/"} gives selectionArgs {"%/cache/%"}. Each
        // clause starts with "and " right after the trailing space of the previous text.
        if(exceptPaths != null && exceptPaths.length > 0)
        {
            StringBuilder sb = new StringBuilder();

            sb.append(sqlWhere);
            selectionArgs = new String[exceptPaths.length];
            for(int i = 0; i < exceptPaths.length; i++)
            {
                sb.append("and " + MediaStore.Images.Media.DATA + " not like ? ");
                selectionArgs[i] = "%" + exceptPaths[i] + "%";
            }

            sqlWhere = sb.toString();
        }

        // The sort order is null, so rows arrive in the provider's default order; a null cursor
        // leaves the list empty.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projs, sqlWhere, selectionArgs, null);
        if (null != cursor)
        {
            while (cursor.moveToNext())
            {
                String strPath = cursor.getString(0);

                // A row is skipped without being added when its path is empty, its file no longer
                // exists, or it fails Util.isValidFile.
                if (AlgoString.isEmpty(strPath))
                {
                    continue;
                }

                File file = new File(cursor.getString(0));
                if (!file.exists())
                {
                    continue;
                }

                /// 判断文件的有效性
                if (!Util.isValidFile(file, 11))
                {
                    continue;
                }

                // Fields are read by cursor position, so they depend on the projs order above.
                ImageDesc descImg = new ImageDesc();
                descImg.strName   = cursor.getString(0);
                descImg.nSize     = (int)cursor.getLong(1);
                descImg.lTime     = cursor.getLong(2);
                descImg.nWidth    = cursor.getInt(3);
                descImg.nHeight   = cursor.getInt(4);

                listImageDesc.add(descImg);
            }

            // Closed only after every row has been visited.
            cursor.close();
        }

        return listImageDesc;
    }
}
