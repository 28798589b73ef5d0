/*
 * Request by BAK_METHOD; the reply gives two long values, the total user data size and the maximum
 * capacity.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;

public abstract class CLMGetAllUserDataSize
{
    public static class Ex2Core
    {
        public Common.BAK_METHOD eMethod;
    }

    public static class Core2Ex
    {
        public long lAllUserDataSize;
        public long lCapacityMax;

    }

}
