/*
 * Deep copy contract: return a new instance that duplicates all nested objects.
 */
package com.lorsalix.backuphelper.Base.Common;

public interface DeepCloneable
{
    // 深度复制，需要实现被深度复制的所有对象
    DeepCloneable cloneDeep();
}
