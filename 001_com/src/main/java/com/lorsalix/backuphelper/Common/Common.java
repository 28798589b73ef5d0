package com.lorsalix.backuphelper.Common;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;

/**
 * Constants, paths and the shared enums of the backup engine. Every enum carries a fixed integer
 * value; INVALID is 0 and the STRING / MASK tables are indexed by that value, so the order of a
 * table must follow the values.
 */
public class Common
{
    //---------------------------------------------------------------------------------------------
    // 路径
    //---------------------------------------------------------------------------------------------
    public static final String  FOLDER_FLAG                 = "/";                                  // 目录分隔符
    public static final int     FOLDER_FLAG_LENGTH          = FOLDER_FLAG.length();

    public static final String  SDCARD_PATH                 = Environment.getExternalStorageDirectory().getAbsolutePath();  // 不以分隔符结尾
    public static final int     SDCARD_PATH_LENGTH          = SDCARD_PATH.length();
    public static final String  SDCARD_DCIM_PATH            = SDCARD_PATH + FOLDER_FLAG + Environment.DIRECTORY_DCIM;
    public static final int     SDCARD_DCIM_PATH_LENGTH     = SDCARD_DCIM_PATH.length();

    public static final String  FILE_ROOT                   = SDCARD_PATH + FOLDER_FLAG + "BackupHelper" + FOLDER_FLAG;   // 程序根目录, 以分隔符结尾
    public static final int     FILE_ROOT_LENGTH            = FILE_ROOT.length();

    public static final String  LAUNCHER_DB                 = FILE_ROOT + "Launcher/";              // 桌面数据库副本, 下有 databases/ files/
    public static final String  RESTORE_DOWNLOAD_TEMP_FILE  = FILE_ROOT + "RestoreDownload.tmp";     // 恢复时下载的临时文件
    public static final String  RESTORE_EXPORT_TEMP_FILE    = FILE_ROOT + "RestoreExport.tmp";       // 恢复时导出的临时文件

    // 以下目录在 ClearExterdFile() 时保留
    public static final String  PFS_LOCAL_METHOD_PATH       = FILE_ROOT + "PFS/";                   // 本地备份的 PFS 根目录
    public static final String  PFS_CACHE_PATH              = FILE_ROOT + "Private/PFSCache/";      // PFS 缓冲目录
    public static final String  TRANSFER_PATH               = FILE_ROOT + "Transfer/";              // 传输下载的文件
    public static final String  TRANSFER_TD_PATH            = FILE_ROOT + "TransferTD/";            // 传输断点文件 (.td)
    public static final String  TRANSFER_TASK_PATH          = FILE_ROOT + "TransferTask/";          // 传输任务文件
    public static final String  TRANSFER_CACHE_PATH         = FILE_ROOT + "TransferCache/";         // 传输缩略图缓存

    public static final long    CLOUD_MAX_CAPACITY          = 5L * 1024 * 1024 * 1024;              // 云备份空间上限

    //---------------------------------------------------------------------------------------------
    // 备份类型, 下标即 BAK_TYPE 的值
    //---------------------------------------------------------------------------------------------
    public static final int[]       BAK_TYPE_MASK =
    {
        0,          // INVALID
        0x0001,     // CONTACT
        0x0002,     // HISTORY_CALL
        0x0004,     // HISTORY_SMS
        0x0008,     // BLUE_TOOTH
        0x0010,     // WIFI
        0x0020,     // HOT_POT
        0x0040,     // RINGTONE
        0x0080,     // MEMO
        0x0100,     // VOICE_MEMO
        0x0200,     // MUSIC
        0x0400,     // PICTURE
        0x0800,     // VIDEO
        0x1000,     // WALL_PAPER
        0x2000,     // APP
        0x4000      // DESKTOP
    };

    // 同时用作 XML 节点名, 不能含分隔符
    public static final String[]    BAK_TYPE_STRING =
    {
        "INVALID",
        "CONTACT",
        "HISTORY_CALL",
        "HISTORY_SMS",
        "BLUE_TOOTH",
        "WIFI",
        "HOT_POT",
        "RINGTONE",
        "MEMO",
        "VOICE_MEMO",
        "MUSIC",
        "PICTURE",
        "VIDEO",
        "WALL_PAPER",
        "APP",
        "DESKTOP"
    };

    // 各类型在机器目录下的子目录
    public static final String[]    BAK_TYPE_PATH_STRING =
    {
        BAK_TYPE_STRING[0]  + FOLDER_FLAG,
        BAK_TYPE_STRING[1]  + FOLDER_FLAG,
        BAK_TYPE_STRING[2]  + FOLDER_FLAG,
        BAK_TYPE_STRING[3]  + FOLDER_FLAG,
        BAK_TYPE_STRING[4]  + FOLDER_FLAG,
        BAK_TYPE_STRING[5]  + FOLDER_FLAG,
        BAK_TYPE_STRING[6]  + FOLDER_FLAG,
        BAK_TYPE_STRING[7]  + FOLDER_FLAG,
        BAK_TYPE_STRING[8]  + FOLDER_FLAG,
        BAK_TYPE_STRING[9]  + FOLDER_FLAG,
        BAK_TYPE_STRING[10] + FOLDER_FLAG,
        BAK_TYPE_STRING[11] + FOLDER_FLAG,
        BAK_TYPE_STRING[12] + FOLDER_FLAG,
        BAK_TYPE_STRING[13] + FOLDER_FLAG,
        BAK_TYPE_STRING[14] + FOLDER_FLAG,
        BAK_TYPE_STRING[15] + FOLDER_FLAG
    };

    // 是否按块加密 (每块独立加密, 可随机读取): 只有在线播放的音乐和视频
    public static final boolean[]   BAK_TYPE_BLOCK_CRYPTE =
    {
        false,      // INVALID
        false,      // CONTACT
        false,      // HISTORY_CALL
        false,      // HISTORY_SMS
        false,      // BLUE_TOOTH
        false,      // WIFI
        false,      // HOT_POT
        false,      // RINGTONE
        false,      // MEMO
        false,      // VOICE_MEMO
        true,       // MUSIC
        false,      // PICTURE
        true,       // VIDEO
        false,      // WALL_PAPER
        false,      // APP
        false       // DESKTOP
    };

    public static final String[]    BAK_METHOD_STRING =
    {
        "INVALID",
        "LOCAL",
        "SERVER",
        "PC",
        "CLOUD",
        "PHONE",
        "COUNT"
    };

    // 外部监听者的掩码, 下标即 BAK_EXTERD 的值
    public static final int[]       BAK_EXTERD_MASK =
    {
        0,          // INVALID
        0x0001,     // UI
        0x0002,     // UI_THREAD_2
        0x0004,     // UI_THREAD_3
        0x0008,     // CMD
        0x0010,     // AUTO_BACKUP
        0x0020,     // CMD_BACKUP
        0x0040,     // CMD_RESTORE
        0x0080,     // SERVICE
        0x0100      // CMD_DEVICE_COPY
    };

    public static final String[]    BAK_EXTERD_STRING =
    {
        "INVALID",
        "UI",
        "UI_THREAD_2",
        "UI_THREAD_3",
        "CMD",
        "AUTO_BACKUP",
        "CMD_BACKUP",
        "CMD_RESTORE",
        "SERVICE",
        "CMD_DEVICE_COPY"
    };

    //---------------------------------------------------------------------------------------------
    // 工具函数
    //---------------------------------------------------------------------------------------------
    public static boolean IsTrue(int nValue)
    {
        return nValue != 0;
    }

    // 把 Collections.binarySearch() 未找到时的返回值 (-(插入点)-1) 换算成插入点
    public static int GetInsertIndex(int nSearchResult)
    {
        return -(nSearchResult + 1);
    }

    // 备份空间上限: 云为账户空间, 本机为 SD 卡总空间, PC 和服务器不限
    public static long GetMaxCapacity(BAK_METHOD eMethod)
    {
        switch(eMethod)
        {
            case CLOUD:
                return CLOUD_MAX_CAPACITY;

            case LOCAL:
            case PHONE:
            {
                StatFs sf = new StatFs(SDCARD_PATH);
                if(Build.VERSION.SDK_INT >= 18)
                    return sf.getBlockCountLong()*sf.getBlockSizeLong();
                return (long)sf.getBlockCount()*(long)sf.getBlockSize();
            }

            case PC:
            case SERVER:
                return Long.MAX_VALUE;

            default:
                return 0;
        }
    }

    //---------------------------------------------------------------------------------------------
    // BAK_TYPE - 备份类型
    //---------------------------------------------------------------------------------------------
    public enum BAK_TYPE
    {
        INVALID         (0),
        CONTACT         (1),
        HISTORY_CALL    (2),
        HISTORY_SMS     (3),
        BLUE_TOOTH      (4),
        WIFI            (5),
        HOT_POT         (6),
        RINGTONE        (7),
        MEMO            (8),
        VOICE_MEMO      (9),
        MUSIC           (10),
        PICTURE         (11),
        VIDEO           (12),
        WALL_PAPER      (13),
        APP             (14),
        DESKTOP         (15);

        public static final int[]       MASK            = BAK_TYPE_MASK;
        public static final String[]    STRING          = BAK_TYPE_STRING;
        public static final String[]    PATH_STRING     = BAK_TYPE_PATH_STRING;
        public static final boolean[]   BLOCK_CRYPTE    = BAK_TYPE_BLOCK_CRYPTE;
        public static final int         MASK_ALL        = 0x7FFF;

        private int m_nValue;

        BAK_TYPE(int nValue)
        {
            m_nValue = nValue;
        }

        public int GetValue()
        {
            return m_nValue;
        }

        public int toInteger()
        {
            return m_nValue;
        }

        // 超出范围返回 INVALID
        public static BAK_TYPE GetType(int nValue)
        {
            for(BAK_TYPE t : values())
            {
                if(t.m_nValue == nValue)
                    return t;
            }
            return INVALID;
        }

        public static BAK_TYPE fromInteger(int nValue)
        {
            return GetType(nValue);
        }

        @Override
        public String toString()
        {
            return STRING[m_nValue];
        }

        public static BAK_TYPE fromString(String str)
        {
            for(int n = 1; n < STRING.length; n++)
            {
                if(STRING[n].equals(str))
                    return GetType(n);
            }
            return INVALID;
        }

        // 类型集合, 以 "|" 分隔, 例如 "CONTACT|HISTORY_SMS|APP"; 不认识的名字被忽略
        public static int GetMask(String strTypeSet)
        {
            int nMask = 0;
            if(strTypeSet == null)
                return nMask;

            for(String strType : strTypeSet.split("\\|"))
                nMask |= MASK[fromString(strType.trim()).GetValue()];

            return nMask;
        }
    }

    //---------------------------------------------------------------------------------------------
    // BAK_METHOD - 备份方式
    //---------------------------------------------------------------------------------------------
    public enum BAK_METHOD
    {
        INVALID (0),
        LOCAL   (1),
        SERVER  (2),
        PC      (3),
        CLOUD   (4),
        PHONE   (5),
        COUNT   (6);

        public static final String[]    STRING  = BAK_METHOD_STRING;

        private int m_nValue;

        BAK_METHOD(int nValue)
        {
            m_nValue = nValue;
        }

        public int GetValue()
        {
            return m_nValue;
        }

        public int toInteger()
        {
            return m_nValue;
        }

        public static BAK_METHOD fromInteger(int nValue)
        {
            for(BAK_METHOD m : values())
            {
                if(m.m_nValue == nValue)
                    return m;
            }
            return INVALID;
        }

        @Override
        public String toString()
        {
            return STRING[m_nValue];
        }

        // 未知字符串返回 INVALID
        public static BAK_METHOD fromString(String str)
        {
            for(int n = 0; n < STRING.length; n++)
            {
                if(STRING[n].equals(str))
                    return fromInteger(n);
            }
            return INVALID;
        }
    }

    //---------------------------------------------------------------------------------------------
    // BAK_EXTERD - 向核心逻辑发请求的外部模块
    //---------------------------------------------------------------------------------------------
    public enum BAK_EXTERD
    {
        INVALID         (0),
        UI              (1),
        UI_THREAD_2     (2),
        UI_THREAD_3     (3),
        CMD             (4),
        AUTO_BACKUP     (5),
        CMD_BACKUP      (6),
        CMD_RESTORE     (7),
        SERVICE         (8),
        CMD_DEVICE_COPY (9);

        public static final int[]       MASK    = BAK_EXTERD_MASK;
        public static final String[]    STRING  = BAK_EXTERD_STRING;

        private int m_nValue;

        BAK_EXTERD(int nValue)
        {
            m_nValue = nValue;
        }

        public int GetValue()
        {
            return m_nValue;
        }

        public int toInteger()
        {
            return m_nValue;
        }

        @Override
        public String toString()
        {
            return STRING[m_nValue];
        }
    }

    //---------------------------------------------------------------------------------------------
    // DATA_GET_RESULT - 单项备份结果
    //---------------------------------------------------------------------------------------------
    public enum DATA_GET_RESULT
    {
        INVALID                             (0),
        SUCCESS                             (1),
        SUCCESS_SKIP_EXPORT                 (2),
        SUCCESS_SKIP_UPLOAD                 (3),
        FAIL                                (4),
        FAIL_SRC_FILE_NOT_EXIST             (5),
        FAIL_UNABLE_ADAPTATION              (6),
        FAIL_EXPORT_FILE                    (7),
        FAIL_LUCK_EXTERN_STORAGE_SPACE      (8),
        FAIL_LUCK_BACKUP_CAPACITY           (9),
        FAIL_CREATE_PATH_EXCEPTION          (10),
        FAIL_CREATE_THUMBNAIL_EXCEPTION     (11),
        FAIL_UPLOAD_EXCEPTION               (12),
        FAIL_ATTACHMENTS_UPLOAD_EXCEPTION   (13),
        FAIL_CAN_NOT_OPEN_WIFI              (14),
        FAIL_INTERRUPT                      (15);

        private int m_nValue;

        DATA_GET_RESULT(int nValue)
        {
            m_nValue = nValue;
        }

        public int toInteger()
        {
            return m_nValue;
        }

        // 名字即 toString(); 未知字符串返回 INVALID, null 返回 null
        public static DATA_GET_RESULT fromString(String str)
        {
            if(str == null)
                return null;
            for(DATA_GET_RESULT r : values())
            {
                if(r.name().equals(str))
                    return r;
            }
            return INVALID;
        }

        public static boolean IsSuccess(DATA_GET_RESULT eResult)
        {
            return eResult == SUCCESS || eResult == SUCCESS_SKIP_EXPORT || eResult == SUCCESS_SKIP_UPLOAD;
        }
    }

    //---------------------------------------------------------------------------------------------
    // DATA_SET_RESULT - 单项恢复结果
    //---------------------------------------------------------------------------------------------
    public enum DATA_SET_RESULT
    {
        INVALID                         (0),
        SUCCESS_EXIST_EXCEPTION         (1),
        SUCCESS_SKIP_LOCAL_FILE         (2),
        SUCCESS                         (3),
        FAIL                            (4),
        FAIL_REMOTE_FILE_NOT_EXIST      (5),
        FAIL_DOWNLOAD_DATA_BROKEN       (6),
        FAIL_REMOTE_FILE_NO_MD5         (7),
        FAIL_CRYPTER_ERROR              (8),
        FAIL_DOWNLOAD_EXCEPTION         (9),
        FAIL_UNABLE_ADAPTATION          (10),
        FAIL_CAN_NOT_OPEN_WIFI          (11),
        FAIL_SRC_FILE_NOT_EXIST         (12),
        FAIL_IMPORT_FILE                (13),
        FAIL_DESKTOP_APP_NOT_EXIST      (14),
        FAIL_INTERRUPT                  (15);

        private int m_nValue;

        DATA_SET_RESULT(int nValue)
        {
            m_nValue = nValue;
        }

        public int toInteger()
        {
            return m_nValue;
        }

        public static DATA_SET_RESULT fromInteger(int nValue)
        {
            for(DATA_SET_RESULT r : values())
            {
                if(r.m_nValue == nValue)
                    return r;
            }
            return INVALID;
        }

        // 名字即 toString(); 未知字符串返回 INVALID, null 返回 null
        public static DATA_SET_RESULT fromString(String str)
        {
            if(str == null)
                return null;
            for(DATA_SET_RESULT r : values())
            {
                if(r.name().equals(str))
                    return r;
            }
            return INVALID;
        }

        public static boolean IsSuccess(DATA_SET_RESULT eResult)
        {
            return eResult == SUCCESS || eResult == SUCCESS_SKIP_LOCAL_FILE || eResult == SUCCESS_EXIST_EXCEPTION;
        }
    }

    //---------------------------------------------------------------------------------------------
    // BACKUP_RESTORE_RESULT - 整个备份/恢复的结果, 值随消息 arg2 传出
    //---------------------------------------------------------------------------------------------
    public enum BACKUP_RESTORE_RESULT
    {
        INVALID                         (0),
        FAIL                            (1),
        FAIL_INTERRUPT                  (2),
        FAIL_WORKING_BUSY               (3),
        FAIL_NO_WIFI                    (4),
        FAIL_NO_NETWORK                 (5),
        FAIL_PREPARE_WORK_EXCEPTION     (6),
        FAIL_LUCK_CAPACITY              (7),
        FAIL_SDCARD_SPACE_NOT_ENOUGH    (8),
        SUCCESS_PART                    (9),
        SUCCESS                         (10),
        SUCCESS_SKIP_UPLOAD             (11);

        private int m_nValue;

        BACKUP_RESTORE_RESULT(int nValue)
        {
            m_nValue = nValue;
        }

        public int GetValue()
        {
            return m_nValue;
        }

        public int toInteger()
        {
            return m_nValue;
        }

        public static BACKUP_RESTORE_RESULT fromInteger(int nValue)
        {
            for(BACKUP_RESTORE_RESULT r : values())
            {
                if(r.m_nValue == nValue)
                    return r;
            }
            return INVALID;
        }

        // 名字即 toString(); 未知字符串返回 INVALID, null 返回 null
        public static BACKUP_RESTORE_RESULT fromString(String str)
        {
            if(str == null)
                return null;
            for(BACKUP_RESTORE_RESULT r : values())
            {
                if(r.name().equals(str))
                    return r;
            }
            return INVALID;
        }
    }

    //---------------------------------------------------------------------------------------------
    // WORK_STATE - 备份/恢复的工作状态
    //---------------------------------------------------------------------------------------------
    public enum WORK_STATE
    {
        INVALID     (0),
        WORK        (1),
        SUSPEND     (2),
        INTERRUPT   (3);

        public static final String[]    STRING  = { "INVALID", "WORK", "SUSPEND", "INTERRUPT" };

        private int m_nValue;

        WORK_STATE(int nValue)
        {
            m_nValue = nValue;
        }

        public int toInteger()
        {
            return m_nValue;
        }

        public static WORK_STATE fromInteger(int nValue)
        {
            for(WORK_STATE s : values())
            {
                if(s.m_nValue == nValue)
                    return s;
            }
            return INVALID;
        }

        @Override
        public String toString()
        {
            return STRING[m_nValue];
        }

        public static WORK_STATE fromString(String str)
        {
            for(int n = 0; n < STRING.length; n++)
            {
                if(STRING[n].equals(str))
                    return fromInteger(n);
            }
            return INVALID;
        }
    }

    //---------------------------------------------------------------------------------------------
    // CORE_LOGIC_WORK_STATE - 核心逻辑当前在做的事
    //---------------------------------------------------------------------------------------------
    public enum CORE_LOGIC_WORK_STATE
    {
        INVALID,
        BACKUP,
        RESTORE,
        BROWSE,
        DEVICE_COPY,
        SYNC_WITH_BACKUP_SERVICE;

        public static CORE_LOGIC_WORK_STATE fromString(String str)
        {
            for(CORE_LOGIC_WORK_STATE s : values())
            {
                if(s.name().equals(str))
                    return s;
            }
            return INVALID;
        }
    }

    //---------------------------------------------------------------------------------------------
    // RESTORE_MODE - 恢复方式
    //---------------------------------------------------------------------------------------------
    public enum RESTORE_MODE
    {
        INVALID,
        REPLACE,                // 清空本地后恢复
        MERGE_LOCALDISCARD,     // 合并, 冲突时丢弃本地
        MERGE_LOCALRESERVE;     // 合并, 冲突时保留本地

        public static RESTORE_MODE fromString(String str)
        {
            for(RESTORE_MODE m : values())
            {
                if(m.name().equals(str))
                    return m;
            }
            return INVALID;
        }
    }

    //---------------------------------------------------------------------------------------------
    // THREE_STATE_BOOL - 三态布尔
    //---------------------------------------------------------------------------------------------
    public enum THREE_STATE_BOOL
    {
        INVALID,
        TRUE,
        FALSE;

        public static THREE_STATE_BOOL fromString(String str)
        {
            for(THREE_STATE_BOOL b : values())
            {
                if(b.name().equals(str))
                    return b;
            }
            return INVALID;
        }
    }

    // 同 THREE_STATE_BOOL
    public enum TREE_STATE_BOOL
    {
        INVALID,
        TRUE,
        FALSE
    }

    //---------------------------------------------------------------------------------------------
    // LOGIC_FUNCTION - 需要互相协调的逻辑功能, LogicControlCenter 为每个值留一个回调位置
    //---------------------------------------------------------------------------------------------
    public enum LOGIC_FUNCTION
    {
        INVALID                         (0),
        SIGN_IN                         (1),
        AUTO_SIGN_IN                    (2),
        SIGN_OUT                        (3),
        BACKUP                          (4),
        RESTORE                         (5),
        BACKUP_SERVICE                  (6),
        BACKUP_DETAIL_HISTORY           (7),
        BACKUP_SIMPLE_HISTORY           (8),
        ENUM_SNAPSHOT_DETAIL            (9),
        CREATE_MACHINE                  (10),
        UPDATE_MACHINE_SHOW_NAME        (11),
        COMMIT_MACHINE_SHOW_NAME        (12),
        PFS_DELETE                      (13),
        BROWSER_LOADER                  (14),
        BROWSER_DOWNLOAD                (15),
        BROWSER_EXPORT_FILE_DOWNLOAD    (16),
        MESSAGE_PUSH                    (17),
        COUNT                           (18);

        private int m_nValue;

        LOGIC_FUNCTION(int nValue)
        {
            m_nValue = nValue;
        }

        public int toInteger()
        {
            return m_nValue;
        }
    }

    //---------------------------------------------------------------------------------------------
    // DEVICE_COPY_END_REASON - 设备间复制结束的原因
    //---------------------------------------------------------------------------------------------
    public enum DEVICE_COPY_END_REASON
    {
        INVALID,
        WORK_COMPLETE,
        ALREADY_IN_WORK,
        CLIENT_INTERRUPT,
        SERVER_INTERRUPT,
        CLIENT_LOST,
        SERVER_LOST,
        CLIENT_EXCEPTION,
        SERVER_EXCEPTION
    }

    //---------------------------------------------------------------------------------------------
    // FILE_DOWNLOAD / FILE_UPLOAD / PFS_FILE_DOWNLOAD - 单个文件传输结果
    //---------------------------------------------------------------------------------------------
    public enum FILE_DOWNLOAD
    {
        INVALID,
        SUCCESS,
        FAIL,
        FAIL_REMOTE_FILE_NOT_EXIST,
        FAIL_CRYPTER_ERROR,
        FAIL_DATA_BROKEN,
        FAIL_EXCEPTION,
        FAIL_INTERRUPT;

        public static DATA_SET_RESULT toDataSetResult(FILE_DOWNLOAD eResult)
        {
            switch(eResult)
            {
                case SUCCESS:                       return DATA_SET_RESULT.SUCCESS;
                case FAIL_REMOTE_FILE_NOT_EXIST:    return DATA_SET_RESULT.FAIL_REMOTE_FILE_NOT_EXIST;
                case FAIL_CRYPTER_ERROR:            return DATA_SET_RESULT.FAIL_CRYPTER_ERROR;
                case FAIL_DATA_BROKEN:              return DATA_SET_RESULT.FAIL_DOWNLOAD_DATA_BROKEN;
                case FAIL_EXCEPTION:                return DATA_SET_RESULT.FAIL_DOWNLOAD_EXCEPTION;
                case FAIL_INTERRUPT:                return DATA_SET_RESULT.FAIL_INTERRUPT;
                default:                            return DATA_SET_RESULT.FAIL;
            }
        }
    }

    public enum FILE_UPLOAD
    {
        INVALID,
        SUCCESS,
        FAIL,
        FAIL_INTERRUPT,
        FAIL_OPEN_REMOTE_FILE_ERROR,
        FAIL_WRITE_ERROR,
        FAIL_REMOTE_FILE_CLOSE_ERROR,
        FAIL_LOCAL_FILE_READ_EXCEPTION,
        FAIL_CRYPET_ERROR,
        FAIL_NET_WORK_EXCEPTION
    }

    public enum PFS_FILE_DOWNLOAD
    {
        INVALID,
        SUCCESS,
        FAIL_REMOTE_FILE_NOT_EXIST,
        FAIL_CRYPTER_ERROR,
        FAIL_DATA_BROKEN,
        FAIL_INTERRUPT
    }

    //---------------------------------------------------------------------------------------------
    // FILE_REMOTE_BAK_STATE - 文件在远程备份中的状态
    //---------------------------------------------------------------------------------------------
    public enum FILE_REMOTE_BAK_STATE
    {
        INVALID                         (0),
        NEVER_BAK_YET                   (1),    // 从未备份
        BAK_ALREADY                     (2),    // 已备份, 内容相同
        EXIST_IN_HISTORY                (3),    // 历史中存在相同内容
        EXCEPTION_NO_IN_BACKUP_STATE    (4),
        EXCEPTION_MISS_SRC_MD5          (5),
        EXCEPTION_MISS_PFS              (6),
        EXCEPTION_MISS_PFS_SESSION      (7);

        public static final String[]    STRING  =
        {
            "INVALID",
            "NEVER_BAK_YET",
            "BAK_ALREADY",
            "EXIST_IN_HISTORY",
            "EXCEPTION_NO_IN_BACKUP_STATE",
            "EXCEPTION_MISS_SRC_MD5",
            "EXCEPTION_MISS_PFS",
            "EXCEPTION_MISS_PFS_SESSION"
        };

        private int m_nValue;

        FILE_REMOTE_BAK_STATE(int nValue)
        {
            m_nValue = nValue;
        }

        public int toInteger()
        {
            return m_nValue;
        }

        @Override
        public String toString()
        {
            return STRING[m_nValue];
        }

        public static FILE_REMOTE_BAK_STATE fromString(String str)
        {
            for(FILE_REMOTE_BAK_STATE s : values())
            {
                if(STRING[s.m_nValue].equals(str))
                    return s;
            }
            return INVALID;
        }
    }

    //---------------------------------------------------------------------------------------------
    // NOTIFY_TYPE - 核心逻辑发给外部的通知类型
    //---------------------------------------------------------------------------------------------
    public enum NOTIFY_TYPE
    {
        INVALID (0),
        ERROR   (1);

        public static final String[]    STRING  = { "INVALID", "ERROR" };

        private int m_nValue;

        NOTIFY_TYPE(int nValue)
        {
            m_nValue = nValue;
        }

        public int GetValue()
        {
            return m_nValue;
        }

        public int toInteger()
        {
            return m_nValue;
        }
    }

    //---------------------------------------------------------------------------------------------
    // CREATE_USER_BAK_MGR_RESULT - 创建用户备份管理器的结果
    //---------------------------------------------------------------------------------------------
    public enum CREATE_USER_BAK_MGR_RESULT
    {
        SUCCESS,
        SUCCESS_EXIST_ALREADY,
        FAIL_INIT_ALREADY,
        FAIL_GET_TIME_ERROR,
        FAIL_PRE_CHECK_PFS_ERROR,
        FAIL_PFS_DESTROY_ROLLBACK,
        FAIL_CRYPT_KEY_ERROR,
        FAIL_PFS_EXIST_ALREADY,
        FAIL_PFS_INIT_ERROR
    }

    //---------------------------------------------------------------------------------------------
    // SingleInfo - 某一类数据的选择信息
    //---------------------------------------------------------------------------------------------
    public static class SingleInfo<T>
    {
        public ArrayListEx<T>   listInfo    = new ArrayListEx<>();     // 选中的项
        public int              nCount      = 0;                        // 项数
        public boolean          bHasDetail  = false;                    // 是否可以列出单项
        public Object           object      = null;

        public void clear()
        {
            listInfo.clear();
            nCount  = 0;
            object  = null;
        }

        public boolean isEmpty()
        {
            return nCount == 0;
        }
    }
}
