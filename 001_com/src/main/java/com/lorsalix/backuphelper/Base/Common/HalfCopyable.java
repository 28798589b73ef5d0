/*
 * Contract for copyHalfFrom, which takes another HalfCopyable and returns a boolean result.
 */
package com.lorsalix.backuphelper.Base.Common;

public interface HalfCopyable
{
    boolean copyHalfFrom( HalfCopyable src );
}
