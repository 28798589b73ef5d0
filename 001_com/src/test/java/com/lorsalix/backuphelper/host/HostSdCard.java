package com.lorsalix.backuphelper.host;

import com.lorsalix.backuphelper.HostDevice;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's SD card: an empty folder at the path a phone gives it, /storage/emulated/0, under
 * the device's folder (HostDevice.dir()), fresh at every start of the app. Robolectric's own
 * external storage is a temporary folder named "external-cache", and the cleaner's rules take
 * every path with "cache" in it for junk, so the whole card would be junk; its path also changes
 * from one test to the next while the app keeps the first (Common.SDCARD_PATH).
 */
public class HostSdCard {

    public static void boot() {
        File card = new File(HostDevice.dir(), "storage/emulated/0");
        delete(card);
        card.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                delete(c);
            }
        }
        f.delete();
    }
}
