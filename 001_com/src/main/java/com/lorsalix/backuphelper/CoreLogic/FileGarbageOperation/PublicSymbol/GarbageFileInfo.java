/*
 * Describes one file entry by path, size, node type, owning app and critical-data flag, plus the
 * strings strBigName, strExtName and strDesc; it has no constructor, so every field starts at the
 * Java default.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol;

import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.SpecialList;

public class GarbageFileInfo
{
    public String                                   strBigName;
    public String                                   strExtName;
    public String                                   strDesc;

    public String                                   strPath;                            // 文件路径
    /**
     * Starts null here, unlike FileSnapshotTreeNode, whose constructor always assigns a fresh
     * AppSimpleInfo.
     */
    public SpecialList.AppSimpleInfo                belongApp;                          // 文件所属应用
    public int                                      nNodeType;                          // 节点类型
    public long                                     lSize;                              // 文件大小
    public boolean                                  bCriticalData;                      // 是否是关键数据
};
