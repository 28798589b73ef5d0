/*
 * Builds a new ClnMgr.XmlConfiguration with scanRootPaths set to the single root "/mnt/sdcard" and
 * no other field set here; the Context argument is not read.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Common;

import android.content.Context;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgr;

public class XmlConfigurations {
    public static ClnMgr.XmlConfiguration load(Context ctx)
    {
        ClnMgr.XmlConfiguration xmlConfiguration = new ClnMgr.XmlConfiguration();

        xmlConfiguration.scanRootPaths = new String[]{ "/mnt/sdcard" };

        return xmlConfiguration;
    }
}
