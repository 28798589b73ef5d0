/*
 * Plain holder for a collection outcome: total file count, total size and the list of collected
 * entries, with no copy support.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;

public class CollectResult
{
    public int                      nTotalFileCount;
    public long                     lTotalSize;
    public ArrayListEx <GarbageFileInfo> listGarbageFile;
};
