/*
 * Holds the thumbnail levels and their per-level tables, reads an image's pixel size without
 * decoding its pixels, writes a bitmap to disk as JPEG, and strips a level suffix from a path. The
 * arrays are indexed by THUMBNAIL_LEVEL.GetValue(), so each has one entry for every value from 0
 * to 3, including INVALID and COUNT. FillBitmapSize fills in the size and options on a
 * ThumbnailParam, and the options can then be reused for a full decode.
 */
package com.lorsalix.backuphelper.CoreLogic.DataCommon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureCommon {

    public enum THUMBNAIL_LEVEL {
        INVALID				(0),
        MINI				(1),
        NORMAL				(2),
        COUNT               (3);

        private int m_nValue = 0;
        THUMBNAIL_LEVEL(int nValue)
        {
            m_nValue = nValue;
        }

        public int GetValue()
        {
            return m_nValue;
        }

        /**
         * Maps a stored int back to a level. Only 1 and 2 give a real level; every other value,
         * including COUNT's own value 3, gives INVALID.
         */
        public static THUMBNAIL_LEVEL GetType(int nValue)
        {
            THUMBNAIL_LEVEL eType = INVALID;
            switch (nValue)
            {
                case 1:
                    eType = MINI;
                    break;

                case 2:
                    eType = NORMAL;
                    break;
            }
            return eType;
        }
    }

    public static final int        THUMBNAIL_LEVEL_COUNT                    = 3;										// 缩略图级别数量
    public static final int        THUMBNAIL_LEVEL_INVALID                  = 0;
    public static final int        THUMBNAIL_LEVEL_MINI                     = THUMBNAIL_LEVEL_INVALID+1;				// 缩略图最小尺寸
    public static final int        THUMBNAIL_LEVEL_NORMAL                   = THUMBNAIL_LEVEL_MINI+1;					// 缩略图一般尺寸
    /**
     * Example: NORMAL has value 2, so its suffix is "_NOR". INVALID and COUNT have empty suffixes,
     * so RemoveSuffix leaves their paths unchanged.
     */
    public static final String[]   THUMBNAIL_SUFFIX                         = new String[]{"","_MIN","_NOR",""};		// 缩略图名缀
    /**
     * Border length per level, in the same index order: MINI is 128 and NORMAL is 512.
     */
    public static final float[]    THUMBNAIL_BORDER_LENGTH                  = new float[]{128.f,128.f,512.f,128.f};		// 缩略图各级别的边界
    /**
     * Only NORMAL is false, so NORMAL is the one real level whose image is not cut to the border.
     */
    public static final boolean[]  THUMBNAIL_NEED_CLIP_BORDER               = new boolean[]{true,true,false,true};		// 该级别缩略图是否需要剪切出边界
    public static final float      THUMBNAIL_LEVEL_DIFF_RANGE               = 0.2f;									// 两个照片宽或高只有这个范围之内才会两张照片用同一个缩略图

    public static class ThumbnailParam {
        public String								strPathFileName;			// 缩略图对于的文件路径
        public long									lOrginalSize;				// 文件大小
        public THUMBNAIL_LEVEL						eLevel;						// 缩略图的级别
        public int									nWidth, nHeight;			// 缩略图生成大小
        /**
         * FillBitmapSize writes into this object and sets inJustDecodeBounds back to false, so the
         * same options can be passed to a full decode afterwards.
         */
        public BitmapFactory.Options				options = new BitmapFactory.Options();	// 生成用的参数
    }

    public static void FillBitmapSize(ThumbnailParam param) {
        // 获取图片信息
        param.options.inSampleSize = 0;
        // With bounds-only decoding, decodeFile returns no bitmap but writes the image's width and
        // height into the options.
        param.options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(param.strPathFileName, param.options);
        // Must be reset here, or a later decode with these options would again return no bitmap.
        param.options.inJustDecodeBounds = false;
        param.nHeight = param.options.outHeight;
        param.nWidth = param.options.outWidth;
    }

    /**
     * Compresses the whole image into memory first and then writes the bytes out. A null bitmap,
     * or any exception while creating, compressing or writing, gives false.
     */
    public static boolean SaveBitmapToFile(Bitmap bitmap, String strPathFileName)
    {
        if(bitmap == null)
            return false;

        Util.MakeSureExistPathAndNoExistFile(strPathFileName);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        File file = new File(strPathFileName);

        FileOutputStream outStream;

        try {
            file.createNewFile();
            // Quality 100 is the highest JPEG setting. The output is JPEG whatever extension the
            // file name has.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            outStream = new FileOutputStream(file);
            outStream.write(baos.toByteArray());
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            try {
                baos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            return false;
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Cuts as many trailing characters as the level's suffix has, without checking that the path
     * really ends with it. Example: "a/b.jpg_MIN" with MINI loses 4 characters and gives
     * "a/b.jpg".
     */
    public static String RemoveSuffix(String strPathFileName, THUMBNAIL_LEVEL eLevel)
    {
        return strPathFileName.substring(0,strPathFileName.length() - THUMBNAIL_SUFFIX[eLevel.GetValue()].length());
    }
}
