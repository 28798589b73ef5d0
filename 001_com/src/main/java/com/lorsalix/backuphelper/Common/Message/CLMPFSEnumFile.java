/*
 * Request payload only: a BAK_METHOD and a remote path name, with no reply type declared.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;

/*!
 * @brief 列出云盘中远程文件夹中的文件
 *
 */
public abstract class CLMPFSEnumFile
{

    public static class Ex2Core
    {
        public Common.BAK_METHOD eMethod;
        public String strRemotePathFileName;
    }

}
