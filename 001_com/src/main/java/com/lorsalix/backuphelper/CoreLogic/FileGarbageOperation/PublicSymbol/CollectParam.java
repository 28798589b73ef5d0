/*
 * Holds two limits, a file count and a total size, copied field by field in copyFrom; clone
 * returns a new instance filled through copyFrom.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol;

import com.lorsalix.backuphelper.Base.Common.Copyable;

public class CollectParam implements Cloneable, Copyable
{
    public int              nCollectMaxFileCount;               // 需要收集的最大文件数量
    public long             lCollectMaxFileSize;                // 需要收集的最大文件容量

    @Override
    public boolean copyFrom(Copyable src)
    {
        // Unchecked cast; the method always reports success by returning true.
        CollectParam srcInfo = (CollectParam) src;

        nCollectMaxFileCount    = srcInfo.nCollectMaxFileCount;
        lCollectMaxFileSize     = srcInfo.lCollectMaxFileSize;
        return true;
    }

    @Override
    public CollectParam clone()
    {
        CollectParam temp = new CollectParam();
        temp.copyFrom(this);
        return temp;
    }
}
