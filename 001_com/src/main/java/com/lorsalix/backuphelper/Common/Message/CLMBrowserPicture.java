/*
 * Plain message holders for creating and releasing a PictureLoader: a create request carrying
 * machine name, backup method and snapshot index, a reply carrying the created loader, and a
 * release request.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Backup.Browser.Picture.PictureLoader;

public abstract class CLMBrowserPicture {

    //------------------------------------------------------------------------------------
    // 创建Loader
    //------------------------------------------------------------------------------------
    public static class Ex2CoreCreateLoader
    {
        public String           strMachineName;
        public Common.BAK_METHOD  eMethod;
        public int              nSnapshotIndex;
    }

    public static class Core2ExCreateLoader
    {
        public PictureLoader    loader;
    }

    //------------------------------------------------------------------------------------
    // 释放Loader
    //------------------------------------------------------------------------------------
    public static class Ex2CoreReleaseLoader
    {
        /**
         * Unlike the create request, the release request carries only the backup method, with no
         * machine name or snapshot index.
         */
        public Common.BAK_METHOD  eMethod;
    }
}
