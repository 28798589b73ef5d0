/*
 * Request payload with a remote path-and-file name as source, a local path as destination, and the
 * method.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;

/**
 * @brief 从云盘下载远程文件到本地路径
 */
public abstract class CLMPFSDownload
{

    public static class Ex2Core
    {
        public Common.BAK_METHOD eMethod;
        public String     strRemotePathFileName;
        public String     strLocalPath;
    }

}
