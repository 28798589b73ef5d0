/*
 * Holds counters accumulated across background runs beside the figures of the latest run, all as
 * primitives. copyFrom copies each of the six fields one by one, and clone creates a new instance
 * and fills it through copyFrom, giving a fully independent copy.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol;

import com.lorsalix.backuphelper.Base.Common.Copyable;

public class BackstageWorkResult implements Cloneable, Copyable
{
    public int          nHistoryWorkTime;                   // 历史累计后台工作次数
    public int          nHistoryCleanupFileCount;           // 历史累计清理的文件数量
    public long         lHistoryCleanupFileSize;            // 历史累计清理的文件大小

    public long         nWorkTime;
    public int          nCleanupFileCount;                  // 最近1次后台工作清理了的文件数量
    public long         lCleanupFileSize;                   // 最近1次后台工作清理了的文件大小

    @Override
    public boolean copyFrom(Copyable src)
    {
        // The cast is unchecked: a source of another Copyable type throws ClassCastException and a
        // null source throws NullPointerException.
        BackstageWorkResult srcInfo = (BackstageWorkResult) src;

        nHistoryWorkTime            = srcInfo.nHistoryWorkTime;
        nHistoryCleanupFileCount    = srcInfo.nHistoryCleanupFileCount;
        lHistoryCleanupFileSize     = srcInfo.lHistoryCleanupFileSize;

        nWorkTime                   = srcInfo.nWorkTime;
        nCleanupFileCount           = srcInfo.nCleanupFileCount;
        lCleanupFileSize            = srcInfo.lCleanupFileSize;

        return true;
    }

    @Override
    public BackstageWorkResult clone()
    {
        BackstageWorkResult temp = new BackstageWorkResult();
        temp.copyFrom(this);
        return temp;
    }
}
