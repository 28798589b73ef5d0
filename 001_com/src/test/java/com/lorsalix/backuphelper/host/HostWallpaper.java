package com.lorsalix.backuphelper.host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * The device's wallpaper under Robolectric (a shadow, in robolectric.properties). Robolectric's
 * own shadow keeps what is set (setBitmap), but getDrawable asks the system's wallpaper service,
 * which the host lacks, and finds none; a device always shows one. Here it is the home-screen
 * bitmap set last, or else a plain default picture.
 */
@Implements(WallpaperManager.class)
public class HostWallpaper extends ShadowWallpaperManager {

    @Implementation
    protected Drawable getDrawable() {
        Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(30, 90, 160));
        }
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }
}
