/*
 * Payloads for opening a video loader over one snapshot or over unpacked files and for releasing
 * it; the create reply returns an AVLoader, the same type the music messages use.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;

public abstract class CLMBrowserVideo
{
    public static class Ex2CoreCreateLoaderForSnapshot
    {
        public Common.BAK_METHOD eMethod;
        public String strMachineName;
        /**
         * Picks which snapshot of the named machine is read.
         */
        public int nSnapshotIndex;
        public boolean bInheritBrowse;
    }

    public static class Ex2CoreCreateLoaderForUnpackedFile
    {
        public Common.BAK_METHOD eMethod;
        public String strMachineName;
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
