/*
 * Payloads for opening an audio loader over one snapshot or over unpacked files and for releasing
 * it; the create reply returns an AVLoader, the same loader type the video messages use.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;

public abstract class CLMBrowserMusic
{
    public static class Ex2CoreCreateLoaderForSnapshot
    {
        public Common.BAK_METHOD eMethod;
        public String strMachineName;
        public int nSnapshotIndex;
        public boolean bInheritBrowse;
        /**
         * Present on both create requests here, unlike the app, image and video loader requests.
         */
        public boolean bRingtone;
    }

    public static class Ex2CoreCreateLoaderForUnpackedFile
    {
        public Common.BAK_METHOD eMethod;
        public String strMachineName;
        public boolean bRingtone;
    }

    public static class Ex2CoreReleaseLoaderForSnapshot
    {
        public Common.BAK_METHOD eMethod;
    }

    public static class Ex2CoreReleaseLoaderForUnpackedFile
    {
        public Common.BAK_METHOD eMethod;
    }

    public static class Core2ExCreateLoader
    {
        public AVLoader loader;
    }

}
