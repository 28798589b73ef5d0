/*
 * Shallow copy contract: copy fields from another instance and report success.
 */
package com.lorsalix.backuphelper.Base.Common;

public interface Copyable
{
    // 浅拷贝
    boolean copyFrom(Copyable src);
}
