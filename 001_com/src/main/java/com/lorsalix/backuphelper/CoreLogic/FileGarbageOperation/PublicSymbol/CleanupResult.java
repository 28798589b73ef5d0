/*
 * Plain holder for a cleanup outcome: the failed file count, their total size and the list of
 * failed entries, which stays null until assigned.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;

public class CleanupResult
{
    public int                      nCleanupFailedFileCount;    // 清理失败文件数量
    public long                     lNotCleanupTotalSize;       // 清理失败文件总大小
    public ArrayListEx<GarbageFileInfo> listFailedCleanupFile;     // 清理失败文件列表
}
