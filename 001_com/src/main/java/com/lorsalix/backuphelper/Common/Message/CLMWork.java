/*
 * Sets and gets a machine's WORK_STATE under a given method; the get reply returns only the state,
 * not the machine it refers to.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.Common;

public abstract class CLMWork
{
    public static class Ex2CoreSetState
    {
        public String     strMachineName;
        public Common.WORK_STATE eState;
        public Common.BAK_METHOD eMethod;
    }

    public static class Ex2CoreGetState
    {
        public String     strMachineName;
        public Common.BAK_METHOD eMethod;
    }

    public static class Core2ExGetState
    {
        public Common.WORK_STATE eState;
    }
}
