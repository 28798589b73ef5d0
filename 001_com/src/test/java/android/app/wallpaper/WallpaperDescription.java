package android.app.wallpaper;

/**
 * Stands for Android 16's WallpaperDescription, which android-all 15 does not hold: Robolectric
 * 4.18's ShadowWallpaperManager names it in its method signatures, so without it WallpaperManager
 * cannot load under the host at all. Nothing of it is used on Android 15.
 */
public final class WallpaperDescription {
}
