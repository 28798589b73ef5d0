/*
 * Payloads for managing machine display names. The set, get, delete and add requests each carry a
 * bCommit flag, next to a separate commit request, and the enumerate request is answered with the
 * names as a list of MachineShowName.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineShowName;

/**
 * 当前机器别名的管理信息
 */
public class CLMMachineShowName
{
    public static class Ex2CoreSet
    {
        public Common.BAK_METHOD    eMethod;
        public MachineShowName info;
        /**
         * Kept per request, so each edit says on its own whether it should be committed.
         */
        public boolean       bCommit;

    }

    public static class Ex2CoreGet
    {
        public Common.BAK_METHOD    eMethod;
        public String        strMachineName;
        /**
         * Get sends a machine name and a show name, while its reply returns a whole
         * MachineShowName.
         */
        public String        strShowName;
        public boolean       bCommit;

    }


    public static class Ex2CoreDel
    {
        public Common.BAK_METHOD    eMethod;
        /**
         * Delete is keyed by machine name alone, not by a MachineShowName.
         */
        public String        strMachineName;
        public boolean       bCommit;

    }

    public static class Ex2CoreAdd
    {
        public Common.BAK_METHOD    eMethod;
        public MachineShowName info;
        public boolean       bCommit;

    }

    public static class Ex2CoreCommit
    {
        public Common.BAK_METHOD eMethod;

    }

    public static class Ex2CoreEnum
    {
        public Common.BAK_METHOD eMethod;

    }

    public static class Core2ExGet
    {
        public MachineShowName info;

    }

    public static class Core2ExEnum
    {
        public ArrayListEx<MachineShowName> listResult;
    }
}
