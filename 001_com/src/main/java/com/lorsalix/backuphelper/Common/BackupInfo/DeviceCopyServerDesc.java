/*
 * Describes the data offered in a device copy: a type mask, record lists for contacts, calls and
 * SMS, file path lists for ringtones, music, pictures, videos and app packages, package names and
 * an app-data flag. FillInfo sets the nine lists in one call; nTypeMask and bIncludeAppData are
 * set separately.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;

public class DeviceCopyServerDesc {
    /**
     * Ringtone path paired with its type code.
     */
    public static class RingtoneInfo
    {
        public String strPathFileName;
        public int nType;
    };

    public int nTypeMask;
    public ArrayListEx<ContactCommon.ContactInfo> listContactInfo;
    public ArrayListEx<HistoryCallCommon.HistoryCallInfo> listCallInfo;
    public ArrayListEx<HistorySMSCommon.SmsInfo> listSMSInfo;
    public ArrayListEx<RingtoneInfo> listRingtonePathFileName;
    public ArrayListEx<String> listMusicPathFileName;
    public ArrayListEx<String> listPicturePathFileName;
    public ArrayListEx<String> listVideoPathFileName;
    public ArrayListEx<String> listAppApkPathFileName;
    public ArrayListEx<String> listAppPackageName;
    public boolean bIncludeAppData;

    /**
     * Stores the given references, not copies, so later changes to a caller's list show up here,
     * and a null argument leaves its field null. Parameter names shadow the fields, hence the
     * this. prefixes.
     */
    public void FillInfo(
            ArrayListEx<ContactCommon.ContactInfo> listContactInfo,
            ArrayListEx<HistoryCallCommon.HistoryCallInfo> listCallInfo,
            ArrayListEx<HistorySMSCommon.SmsInfo> listSMSInfo,
            ArrayListEx<RingtoneInfo> listRingtonePathFileName,
            ArrayListEx<String> listMusicPathFileName,
            ArrayListEx<String> listPicturePathFileName,
            ArrayListEx<String> listVideoPathFileName,
            ArrayListEx<String> listAppApkPathFileName,
            ArrayListEx<String> listAppPackageName)
    {
        this.listContactInfo = listContactInfo;
        this.listCallInfo = listCallInfo;
        this.listSMSInfo = listSMSInfo;
        this.listRingtonePathFileName = listRingtonePathFileName;
        this.listMusicPathFileName = listMusicPathFileName;
        this.listPicturePathFileName = listPicturePathFileName;
        this.listVideoPathFileName = listVideoPathFileName;
        this.listAppApkPathFileName = listAppApkPathFileName;
        this.listAppPackageName = listAppPackageName;
    }
};
