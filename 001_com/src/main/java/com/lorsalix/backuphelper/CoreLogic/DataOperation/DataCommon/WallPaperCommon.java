/*
 * Reads the current system wallpaper through WallpaperManager and either returns it as a Bitmap or
 * writes it to a PNG file. Both methods cast the wallpaper Drawable to BitmapDrawable and return
 * early when there is no drawable. ExportFile first reports the backup type to the optional
 * progress callback and prepares the target path before it reads the wallpaper.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WallPaperCommon
{
    /**
     * Returns true only when a bitmap was obtained and compress reported success. The output file
     * is opened even when the bitmap is null, so in that case an empty file is left behind.
     */
    public static boolean ExportFile(Context context, String strExportPath, TaskProgressCallBack progress)
    {
        if(null != progress)
        {
            progress.SetBakType(Common.BAK_TYPE.WALL_PAPER);
        }

        // This runs before the wallpaper is read, so the target path is prepared even when the
        // method later returns false for a missing wallpaper.
        if(!Util.MakeSureExistPathAndNoExistFile(strExportPath))
        {
            Util.ClearFileContent(strExportPath);
        }

        WallpaperManager    wallpaperManager = WallpaperManager.getInstance(context);
        Drawable            wallpaperDrawable = wallpaperManager.getDrawable();

        if(wallpaperDrawable == null)
        {
            return false;
        }

        BitmapDrawable bitmapDrawable   = (BitmapDrawable)wallpaperDrawable;
        Bitmap bitmap                   = bitmapDrawable.getBitmap();
        File file                       = new File(strExportPath);

        boolean     bResult = false;
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(file);

            if(bitmap != null)
            {
                /// compress to file
                if(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos))
                {
                    // Flushed only after a successful compress; the finally block closes the
                    // stream on every path where it was opened.
                    fos.flush();
                    bResult = true;
                }
            }

        }
        catch (FileNotFoundException e)
        {
            Lg.e(e);
        }
        catch (IOException e)
        {
            Lg.e(e);
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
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
     * 得到壁纸
     * @param context               上下文
     * @return                      返回的壁纸
     */
    public static Bitmap GetWallpaperBitmap(Context context)
    {
        // Returns null when no wallpaper drawable is available; otherwise returns the
        // BitmapDrawable's bitmap, which can itself be null.
        WallpaperManager    wallpaperManager = WallpaperManager.getInstance(context);
        Drawable            wallpaperDrawable = wallpaperManager.getDrawable();

        if(wallpaperDrawable == null)
        {
            return null;
        }

        BitmapDrawable bitmapDrawable   = (BitmapDrawable)wallpaperDrawable;
        return bitmapDrawable.getBitmap();
    }

}
