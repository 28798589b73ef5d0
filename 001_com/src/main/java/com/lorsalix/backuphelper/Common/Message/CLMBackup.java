/*
 * Groups the payload types for a backup run. Ex2Core types carry the machine name and BAK_METHOD
 * in, and Core2Ex types report begin, progress and end back, with the end reply adding a
 * DataGetResult. All are plain public-field holders with no logic.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.Common.BackupInfo.BackupBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.DataGetResult;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;

public abstract class CLMBackup {

    /**
     * Inherits whatever BackupBaseParam holds and adds the target machine and method.
     */
    public static class Ex2CoreBegin extends BackupBaseParam {
        public String strMachineName;
        public Common.BAK_METHOD eMethod;

    }

    public static class Ex2CoreGetCMDInfo {
        public String strMachineName;
        public Common.BAK_METHOD eMethod;
    }


    public static class Core2ExGetCMDInfo {
        /**
         * Same names as the serial number and mask fields of CoreLogicMessage.
         */
        public int  nSerialNumber;
        public int  nExterdMask;
    }


    public static class Core2ExBegin {
        public String strMachineName;
        public Common.BAK_METHOD eMethod;
    }

    public static class Core2ExProgress {
        public ProgressParam pp;
    }

    public static class Core2ExEnd {
        public String strMachineName;
        public Common.BAK_METHOD eMethod;
        public DataGetResult result;
    }

}
