/*
 * Request names machine and method; the reply gives per-type file counts and a total size.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;

/**
 * 获取未打包文件信息
 *
 */
public abstract class CLMGetUnpackedFileInfo
{

    public static class Ex2Core
    {
        public Common.BAK_METHOD eMethod;
        public String strMachineName;
    }

    public static class Core2Ex
    {
        /**
         * Fixed at 16 slots, so any type index outside 0..15 throws
         * ArrayIndexOutOfBoundsException.
         */
        public int[] arrTypeFileCount = new int[16];
        public long  lFileTotalSize;
    }

}
