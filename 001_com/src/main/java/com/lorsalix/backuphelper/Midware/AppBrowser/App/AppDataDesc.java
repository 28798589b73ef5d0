/*
 * Describes an app's stored data: its remote path, file size and MD5 checksum. reset() returns it
 * to an empty path, zero size and no checksum.
 */
package com.lorsalix.backuphelper.Midware.AppBrowser.App;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;

import java.io.Serializable;

public class AppDataDesc implements Serializable {
    public String       strRemotePathFileName;      ///< 该文件的远端存储路径

    public long         lFileSize;                  ///< 该文件的大小
    public AlgoMD5      md5;                        ///< 该文件的MD5校验码

    public void reset()
    {
        strRemotePathFileName   = "";
        lFileSize               = 0;
        md5                     = null;
    }
}
