/*
 * Writes the device's current wallpaper to a PNG file at a given path and reports whether that
 * worked, keeping no state between calls. ExportFile tags the progress callback with the wallpaper
 * type and prepares the target path. It then takes the bitmap behind the wallpaper drawable,
 * compresses it straight into a file stream and closes that stream in a finally block before
 * returning.
 */
package com.lorsalix.backuphelper.CoreLogic.DataCommon;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p/>
 * 此类为无状态类，导出当前设备的壁纸
 *
 */
public class WallPaperCommon
{
    /**
     * 导出当前设备的壁纸
     *
     * @param strExportPath 备份路径
     */
    public static boolean ExportFile(Context context, String strExportPath, TaskProgressCallBack pgr)
    {
        if (pgr != null)
            pgr.SetBakType(Common.BAK_TYPE.WALL_PAPER);

        if (!Util.MakeSureExistPathAndNoExistFile(strExportPath))
        {
            Util.ClearFileContent(strExportPath);
        }

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        // 获取当前壁纸
        Drawable wallpaperDrawable = wallpaperManager.getDrawable();
        // The drawable is cast directly to BitmapDrawable. A null bitmap from it is tolerated
        // below and only leaves the result false.
        BitmapDrawable bd = (BitmapDrawable) wallpaperDrawable;
        Bitmap bit = bd.getBitmap(); // 得到所安装的壁纸的图片

        boolean bRet = false;

        File saveFile = new File(strExportPath);
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(saveFile);
            // Quality 100 is passed, but PNG is lossless, so the value has no effect. bRet turns
            // true only when a bitmap exists and compress reports success.
            if (bit != null && bit.compress(Bitmap.CompressFormat.PNG, 100, fos))
            {
                // 按照PNG图片格式保存图片，“fos”为输出流
                fos.flush();
                bRet = true;
            }
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            // fos stays null if opening the stream threw, so close is tried only on a stream that
            // was opened. A failure while closing is printed and does not change bRet.
            if (fos != null)
                try
                {
                    fos.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
        return bRet;
    }
}
