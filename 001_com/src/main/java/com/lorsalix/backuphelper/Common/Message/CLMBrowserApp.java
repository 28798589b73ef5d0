/*
 * Payloads for opening an app-browsing loader, over one snapshot or over unpacked files, and for
 * releasing it; the create reply hands back the AppLoader itself.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Midware.AppBrowser.Loader.AppLoader;

public abstract class CLMBrowserApp
{    
    public static class Ex2CoreCreateLoaderForSnapshot
    {
        public Common.BAK_METHOD eMethod;
        public String strMachineName;
        /**
         * Picks which snapshot of the named machine the loader reads.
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
        /**
         * Release names only the method, not a machine or a loader.
         */
        public Common.BAK_METHOD eMethod;
    }

    public static class Ex2CoreReleaseLoaderForUnpackedFile
    {
        public Common.BAK_METHOD eMethod;
    }

    public static class Core2ExCreateLoader
    {
        public AppLoader loader;
    }

}
