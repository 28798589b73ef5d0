/*
 * Carries the choices for one restore request: which snapshot, which backup types by mask, how to
 * restore database-style records, whether to restore app data, and lists of selected items per
 * type. FillInfo sets all eight lists in one call, and callers set the other public fields
 * directly. There is no constructor, so every field stays null or 0 until a caller assigns it.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;

public class RestoreBaseParam
{
    public int            nSnapshotIndex;        ///< 需要恢复的快照索引
    public int            nBackupTypeMask;       ///< 需要恢复的备份文件的类型掩码

    /**
     * Null until a caller assigns an array, since nothing here creates one.
     */
    public Common.RESTORE_MODE[] arrRestoreMode; ///< 针对联系人、历史通话记录、短信之类的数据库恢复选择的方式

    /**
     * A Boolean object rather than a boolean, so it starts as null as well as allowing true or
     * false. Unboxing a null value throws NullPointerException.
     */
    public Boolean        bNeedRestoreAppData;   ///< 是否需要恢复应用数据


    public ArrayListEx<ContactCommon.ContactInfo>         listContactInfo;   ///< 联系人恢复列表
    public ArrayListEx<HistoryCallCommon.HistoryCallInfo> listCallInfo;      ///< 通话记录恢复列表
    public ArrayListEx<HistorySMSCommon.SmsInfo>          listSMSInfo;       ///< 短信恢复列表

    public ArrayListEx<String>                listRingtone;     ///< 铃声恢复列表
    public ArrayListEx<String>                listMusic;        ///< 音乐恢复列表
    public ArrayListEx<String>                listPicture;      ///< 图片恢复列表
    public ArrayListEx<String>                listVideo;        ///< 视频恢复列表
    public ArrayListEx<String>                listApp;          ///< 应用恢复列表


    /**
     * Stores the caller's list references without copying them, so later changes to those lists
     * show here. A null argument leaves that type's list null.
     */
    public void FillInfo(  ArrayListEx<ContactCommon.ContactInfo>         listContactInfo,
                    ArrayListEx<HistoryCallCommon.HistoryCallInfo> listCallInfo,
                    ArrayListEx<HistorySMSCommon.SmsInfo>          listSMSInfo,
                    ArrayListEx<String>                            listRingtone,
                    ArrayListEx<String>                            listMusic,
                    ArrayListEx<String>                            listPicture,
                    ArrayListEx<String>                            listVideo,
                    ArrayListEx<String>                            listApp
                )
    {
        this.listContactInfo     = listContactInfo;
        this.listCallInfo        = listCallInfo;
        this.listSMSInfo         = listSMSInfo;
        this.listRingtone        = listRingtone;
        this.listMusic           = listMusic;
        this.listPicture         = listPicture;
        this.listVideo           = listVideo;
        this.listApp             = listApp;
    }
}
