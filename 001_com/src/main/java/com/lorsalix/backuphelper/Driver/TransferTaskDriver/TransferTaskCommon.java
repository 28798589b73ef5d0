/*
 * Defines the shared vocabulary of the transfer-task driver: int-backed enums for transfer
 * direction, work state, file kind and add result, plus plain data holders for one transfer, its
 * progress and a task that groups transfers. Each enum pairs a constant with an int through
 * getValue and maps ints back through a static getType switch, and each switch has its own
 * fallback for unknown ints. A TransferTask owns a list of TransferInfo entries. When it succeeds,
 * onSucceed hands the first entry's destination file to an InstallHelper so media kinds are
 * restored locally, while app kinds are left untouched.
 */
package com.lorsalix.backuphelper.Driver.TransferTaskDriver;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;
import com.lorsalix.backuphelper.LogicControlCenter;

public class TransferTaskCommon {
    /**
     * Indexed by TYPE_FILE.getValue(), so its length is COUNT's value, 6. The static block sets
     * indices 0 to 4, and APPDATA at index 5 keeps Java's default false.
     */
    public static boolean[] BLOCK = new boolean[TYPE_FILE.COUNT.getValue()];
    static {
        BLOCK[TYPE_FILE.IMAGE.getValue()] = false;
        BLOCK[TYPE_FILE.VIDEO.getValue()] = true;
        BLOCK[TYPE_FILE.MUSIC.getValue()] = true;
        BLOCK[TYPE_FILE.RINGTONG.getValue()] = true;
        BLOCK[TYPE_FILE.APP.getValue()] = false;
    }
    /**
     * 动作状态枚举：上传 Upload 下载 Download
     *
     */
    public enum TYPE_LOAD {
        DOWNLOAD(0),
        UPLOAD(1);
        private int m_nValue;
        private TYPE_LOAD(int nValue) {

            m_nValue =nValue;
        }
        /**
         * 获取枚举类的int值
         */
        public int getValue() {
            return m_nValue;
        }
        /**
         * 根据枚举类的int值获取枚举类型
         * @param nValue
         */
        static public TYPE_LOAD getType(int nValue) {
            // Any int other than 0 or 1, such as -1 or 7, falls back to DOWNLOAD, so this lookup
            // never returns null.
            TYPE_LOAD type = DOWNLOAD;
            switch (nValue) {
                case 0:
                    type = DOWNLOAD;
                    break;
                case 1:
                    type = UPLOAD;
                    break;
                default:
                    type = DOWNLOAD;
                    break;
            }
            return type;
        }
    }
    /**
     * 工作状态枚举
     *
     */
    public enum TYPE_STATE {
        PREPARE(0),
        WAIT(1),
        SCUESS(2),
        FAILED(3),
        ING(4),
        STOP(5),
        RESET(6);
        private int m_nValue;
        private TYPE_STATE(int nValue) {
            m_nValue =nValue;
        }
        /**
         * 获取枚举类的int值
         */
        public int getValue() {
            return m_nValue;
        }
        /**
         * 根据枚举类的int值获取枚举类型
         * @param nValue
         */
        public static TYPE_STATE getType(int nValue) {

            // Starts at WAIT and only cases 0 to 5 reassign it, so 6 (RESET's own value) and any
            // other unlisted int return WAIT.
            TYPE_STATE type =  WAIT;
            switch (nValue) {
                case 0:
                    type = PREPARE;
                    break;
                case 1:
                    type = WAIT;
                    break;
                case 2:
                    type = SCUESS;
                    break;
                case 3:
                    type = FAILED;
                    break;
                case 4:
                    type = ING;
                    break;
                case 5:
                    type = STOP;
                    break;
            }
            return type;
        }
    }

    /**
     * 文件类型枚举
     **/
    public enum TYPE_FILE {
        IMAGE(0),
        VIDEO(1),
        MUSIC(2),
        RINGTONG(3),
        APP(4),
        APPDATA(5),
        COUNT(6);
        private int m_nValue;
        private TYPE_FILE(int nValue) {

            m_nValue =nValue;
        }

        /**
         * 获取枚举类的int值
         */
        public int getValue() {
            return m_nValue;
        }
        /**
         * 根据枚举类的int值获取枚举类型
         * @param nValue
         */
        public static TYPE_FILE getType(int nValue) {
            // Unlisted ints, including 6 (COUNT's value), leave type null, so callers must check
            // the result before using it.
            TYPE_FILE type = null;
            switch (nValue) {
                case 0:
                    type = IMAGE;
                    break;
                case 1:
                    type = VIDEO;
                    break;
                case 2:
                    type = MUSIC;
                    break;
                case 3:
                    type = RINGTONG;
                    break;
                case 4:
                    type = APP ;
                    break;
                case 5:
                    type = APPDATA;
                    break;
            }
            return type;
        }
    }
    public enum RESULT_ADD {
        EXIST(0),
        SUCCESS(1),
        FAILED(2),
        EXIST_SUCCESS(3),
        INVALID(4);
        private int m_nValue;

        private RESULT_ADD(int nValue) {
            m_nValue = nValue;
        }
        /**
         * 获取枚举类的int值
         */
        public  int getValue() {
            return m_nValue;
        }
        /**
         * 根据枚举类的int值获取枚举类型
         * @param nValue
         */
        public  static  RESULT_ADD getType(int nValue) {
            // Ints outside 0 to 4 return null.
            RESULT_ADD type = null;
            switch (nValue) {
                case 0:
                    type = EXIST;
                    break;
                case 1:
                    type = SUCCESS;
                    break;
                case 2:
                    type = FAILED;
                    break;
                case 3:
                    type = EXIST_SUCCESS;
                    break;
                case 4:
                    type = INVALID;
                    break;
            }
            return type;
        }
    }
    public static class TransferTaskVersion{
        /**
         * Defaults to 3 for every instance, and each TransferTask creates its own in a private
         * field, so every task starts with this value.
         */
        int nVersion = 3;
    }
    public  static class  TransferVersion
    {
        int nVersion;

    }
    /**
     * lTransferedSize starts at 0, and lTotallSize also stays at Java's default 0 until assigned.
     */
    public static class TransferState
    {
        public long lTotallSize;
        public long lTransferedSize = 0;
    }
    /**
     * Adds a work state to the same two counters, so a new task starts in WAIT with nothing
     * transferred.
     */
    public static class TransferTaskSate
    {
        public long lTotallSize;
        public long lTransferedSize = 0;
        public TYPE_STATE workState = TYPE_STATE.WAIT;
    }
    /**
     * Describes one source-to-destination transfer: its names and paths, an offset on each side, a
     * size, an optional key, a checksum holder, the file kind, the backup method, the direction
     * and its own progress counters. The constructor is protected, so instances come only from
     * this package or from subclasses.
     */
    public static class TransferInfo implements Copyable
    {
        public String strAddr;
        public String strTransferId;
        public String strSrcName;
        public String strSrcRootPath;
        public long lOffsetSrc;
        public String strDstName;
        public String strDstPath;
        public long lOffsetDst;
        public long lSizeTrusfer;
        public byte[] btKey;
        public AlgoMD5 pfsmd5 = new AlgoMD5();
        public TYPE_FILE type_file;
        public Common.BAK_METHOD method;
        public TYPE_LOAD type_load;
        public TransferState state = new TransferState();
        protected TransferInfo()
        {

        }

        /**
         * Returns false when any of the five name or path fields is empty by AlgoString.isEmpty,
         * when the size is exactly 0, or when the checksum, method or file type is null. strAddr,
         * type_load, btKey and a negative size are not checked.
         */
        public boolean check()
        {
            if(    AlgoString.isEmpty(strTransferId)
                    || AlgoString.isEmpty(strSrcName)
                    || AlgoString.isEmpty(strSrcRootPath)
                    || AlgoString.isEmpty(strDstName)
                    || AlgoString.isEmpty(strDstPath)
                    || lSizeTrusfer == 0
                    || pfsmd5 == null
                    || method == null
                    || type_file == null
                    || method == null)
            {
                return false;
            }

            return  true;
        }
        /**
         * Stores the array reference as given, so later changes to the caller's array show through
         * btKey.
         */
        public void setKey(byte[] bt)
        {
            btKey = bt;
        }

        @Override
        public boolean copyFrom(Copyable src)
        {

            return false;
        }
    }

    /**
     * Base for a task made of one or more TransferInfo entries. getDisplayInfo returns
     * displayInfo, getMainTransferInfos returns the live listMain, and onSucceed reads the first
     * entry of that list.
     */
    public static abstract class TransferTask implements  Copyable{
        public String strAccount;
        public TYPE_FILE fileType;
        public String strTransferTaskId;
        public String strName;
        public TransferTaskSate state = new TransferTaskSate();
        /**
         * Read once from the wall clock in milliseconds at construction; copyFrom overwrites it
         * with the source's value.
         */
        public long lCreateTime = System.currentTimeMillis();
        /**
         * Starts at -1; copyFrom does not overwrite it.
         */
        public long lCommpleteTime = -1;
        protected TransferInfo displayInfo;
        protected ArrayListEx<TransferInfo> listMain = new ArrayListEx<>();
        Common.BAK_METHOD method;
        public String strMd5;
        private TransferTaskVersion version = new TransferTaskVersion();

        protected TransferTask()
        {
        }
        public TransferInfo getDisplayInfo()
        {
            return displayInfo;
        }
        public ArrayListEx<TransferInfo> getMainTransferInfos()
        {
            return listMain;
        }
        @Override
        public boolean equals(Object o)
        {
            if(o == null)
            {
                return  false;
            }
            if(o instanceof TransferTask)
            {
                TransferTask obj = (TransferTask)o;
                if(obj.strTransferTaskId.equals(strTransferTaskId))
                {
                    return true;
                }
                else
                {
                    return super.equals(o);
                }
            }
            return  false;
        }
        @Override
        public boolean copyFrom(Copyable src)
        {
            // Casts without checking, so a source that is not a TransferTask throws
            // ClassCastException. References are shared rather than cloned. After the copy, both
            // tasks point at the same state object, display entry and listMain list, so progress
            // written through one is seen by the other. method, lCommpleteTime and version keep
            // this task's own values.
            TransferTask taskSrc = (TransferTask)src;
            strAccount = taskSrc.strAccount;
            fileType = taskSrc.fileType;
            strTransferTaskId = taskSrc.strTransferTaskId;
            strName = taskSrc.strName;
            state = taskSrc.state;
            lCreateTime = taskSrc.lCreateTime;
            displayInfo = taskSrc.displayInfo;
            listMain = taskSrc.listMain;
            strMd5 = taskSrc.strMd5;
            return  true;
        }

        public void onSucceed()
        {
            // Gets the logic control center from the running application to give the installer its
            // data-operation logic. The result callback passed in does nothing with the results it
            // receives.
            LogicControlCenter lcc = AppMain.GetApplication().getLCC();
            InstallHelper installer = new InstallHelper();
            installer.Initialize( lcc.GetDataOperationLogic(), null, new InstallHelper.InstallResultCallBack()
            {

                @Override
                public void OnResult(int nExterdMask, Common.BAK_TYPE eType, String strItemName, Common.DATA_SET_RESULT eResult)
                {

                }
            }
            );
            // TaskCallImpl ignores every progress report, so the install runs with no progress
            // tracking.
            TaskProgressCallBack pgr = new TaskCallImpl();

            // Fills all 16 slots with MERGE_LOCALRESERVE, so every slot the installer reads holds
            // the same restore mode.
            Common.RESTORE_MODE [] rms = new Common.RESTORE_MODE[16];
            for(int i=0;i<16;++i)
            {
                rms[i] = Common.RESTORE_MODE.MERGE_LOCALRESERVE;
            }
            installer.SetRestoreMode(rms);
            RestoreFileInfo info = new RestoreFileInfo();
            // fileType must be non-null, since switching on a null enum throws
            // NullPointerException. Only the four media kinds map to a BAK_TYPE. APP, APPDATA and
            // COUNT set info to null, so nothing is installed for them.
            switch(fileType)
            {
                case IMAGE:
                {
                    info.eType = Common.BAK_TYPE.PICTURE;
                    info.bIsExportFile = false;
                }
                break;
                case VIDEO:
                {
                    info.eType =  Common.BAK_TYPE.VIDEO;
                    info.bIsExportFile = false;
                }
                break;
                case MUSIC:
                {
                    info.eType = Common.BAK_TYPE.MUSIC;
                    info.bIsExportFile = false;
                }
                break;
                case RINGTONG:
                {
                    info.eType = Common.BAK_TYPE.RINGTONE;
                    info.bIsExportFile = false;
                }
                break;
                default:
                {
                    info = null;
                }
                break;
            }
            if(info !=null)
            {
                // Uses only the first main entry. Path and name are joined without a separator, so
                // "/data/out/" plus "a.jpg" gives "/data/out/a.jpg", which means strDstPath must
                // already end with one. The same file serves as both the local and the temporary
                // file.
                TransferInfo infoMain = listMain.get(0);
                info.strLocalPathFileName = infoMain.strDstPath+infoMain.strDstName;
                info.strTempPathFileName = infoMain.strDstPath+infoMain.strDstName;
                installer.InstallFileAndData( info,null,pgr );
            }


        }
    }
    /**
     * onSucceed only delegates, so an image task installs as PICTURE through the base switch.
     */
    public static class TransferImageTask extends TransferTask
    {
        @Override
        public void onSucceed()
        {
            super.onSucceed();
        }
    }
    /**
     * Delegates to the base, which installs as VIDEO, MUSIC or RINGTONE according to fileType.
     */
    public static class TransferAVTask extends TransferTask
    {
        @Override
        public void onSucceed()
        {
            super.onSucceed();
        }
    }
    /**
     * Delegates to the base, whose switch has no case for APP or APPDATA, so a successful app task
     * installs nothing.
     */
    public static class TransferAppTask extends TransferTask
    {
        @Override
        public void onSucceed()
        {
            super.onSucceed();
        }
    }
    /**
     * Plain holder for a single file: root path, name, kind, size, checksum, offset and a byte
     * array. It has no behaviour of its own.
     */
    public  static  class TransferFileInfo
    {
        public String strRootPath;
        public String strFileName;
        public TYPE_FILE type_file;
        public long lSize;
        public AlgoMD5 md5;
        public long lOffset;
        public byte [] btCrypt;
    }

    /**
     * No-op TaskProgressCallBack: every setter and step notification is ignored and both getters
     * report 0, so InstallFileAndData can run with nothing listening.
     */
    public  static  class TaskCallImpl implements TaskProgressCallBack
    {
        @Override
        public void SetStepTips( ProgressParam.PROGRESS_TIPS eTips )
        {

        }

        @Override
        public void SetBakType( Common.BAK_TYPE eType )
        {

        }

        @Override
        public void SetItemNameString( String strFileName )
        {

        }

        @Override
        public void SetStateTips( ProgressParam.PROGRESS_TIPS eTips )
        {

        }

        @Override
        public void SetTotalProgress( long lTotalPgr )
        {

        }

        @Override
        public long GetTotalProgress()
        {
            return 0;
        }

        @Override
        public void ForwardTotalProgress( long lForwardPgr )
        {

        }

        @Override
        public void SetCurrentProgress( long lCurPgr )
        {

        }

        @Override
        public long GetCurrentProgress()
        {
            return 0;
        }

        @Override
        public void ForwardCurProgress( long lForwardPgr )
        {

        }

        @Override
        public void BeginTrans()
        {

        }

        @Override
        public void EndTrans()
        {

        }
    }
}
