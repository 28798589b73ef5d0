/*
 * Declares the callbacks through which the backup and restore logic reports to its caller. They
 * cover backup and restore lifecycle and progress, machine and snapshot enumeration, per-user
 * backup managers, machine display names, SMS app registration, loaders for browsing apps, music,
 * images and video, and device-to-device copy in client and server roles. Almost every method
 * takes nRequestId and nSequence first, so an implementer can match each event to the request it
 * answers. Enumerations deliver lists with a bEnd flag, so one request can produce several calls,
 * and loader creation and release are reported as separate events.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupSnapshotInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.DataGetResult;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.DataSetResult;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMGetBackupDetailInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineShowName;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.App.AppLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.App.AppLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Image.ImageLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Image.ImageLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.MusicLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.MusicLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.VideoLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.VideoLoaderForUnpackedFile;

import java.util.concurrent.atomic.AtomicInteger;

/*************************************************************************************************************
* 备份还原逻辑层回调
*************************************************************************************************************/
public interface DataOperationLogicCallBack
{
//[GENERAL MY DEVICE] 功能接口
//
    void     OnBackupStart( int nRequestId, int nSequence, Common.BAK_METHOD eBakMethod, String strMachineCode );
    /**
     * Reports the current upload rate as a long; the restore and device-copy speed callbacks
     * follow the same shape.
     */
    void     OnBackupUploadSpeed( int nRequestId, int nSequence, long lUploadSpeed );
    /**
     * bSuspend tells pausing from resuming, so one method covers both transitions; the variant
     * below carries the same flag for changes tied to Wi-Fi.
     */
    void     OnBackupSuspendResume( int nRequestId, int nSequence, boolean bSuspend );
    void     OnBackupSuspendResumeWhenWifiChange( int nRequestId, int nSequence, boolean bSuspend );
    void     OnBackupProgress( int nRequestId, int nSequence, ProgressParam progress );
    /**
     * The end event repeats the method and machine code given at start, and adds the result enum
     * and a DataGetResult.
     */
    void     OnBackupEnd( int nRequestId, int nSequence, Common.BAK_METHOD eBakMethod, String strMachineCode, Common.BACKUP_RESTORE_RESULT eResult, DataGetResult resultData );
    /**
     * Detail info arrives in one of two shapes, a single form and a combined form, each delivered
     * through its own method.
     */
    void     OnBackupDetailInfoSingle( int nRequestId, int nSequence, CLMGetBackupDetailInfo.Core2ExSingle info );
    void     OnBackupDetailInfoCombine( int nRequestId, int nSequence, CLMGetBackupDetailInfo.Core2ExCombin info );
    /**
     * Delivers the restore's files as a list of RestoreFileInfo entries.
     */
    void     OnRestoreNotifyTaskInfo( int nRequestId, int nSequence, ArrayListEx<RestoreFileInfo> listRestoreFileInfo );
    void     OnRestoreDownloadSpeed( int nRequestId, int nSequence, long lDownloadSpeed );
    void     OnRestoreStart( int nRequestId, int nSequence );
    void     OnRestoreSuspendResume( int nRequestId, int nSequence, boolean bSuspend );
    void     OnRestoreSuspendResumeWhenWifiChange( int nRequestId, int nSequence, boolean bSuspend );
    void     OnRestoreProgress( int nRequestId, int nSequence, ProgressParam progress );
    /**
     * Unlike OnBackupEnd, the restore end carries no method or machine code, only the result and a
     * DataSetResult.
     */
    void     OnRestoreEnd( int nRequestId, int nSequence, Common.BACKUP_RESTORE_RESULT eResult, DataSetResult resultData );
    /**
     * One of only two methods here without request identifiers, so its notices are not tied to any
     * request.
     */
    void     OnNotify(Common.NOTIFY_TYPE eNotifyType, String strMessage);

    /**
     * Machines for a given backup method and machine code come as a list, and bEnd marks the last
     * batch for the request.
     */
    void     OnEnumMachine( int nRequestId, int nSequence, Common.BAK_METHOD eBakMethod, String strMachineCode, ArrayListEx<MachineInfo> listMachineInfo, boolean bEnd );

//[GENERAL MY ENTERPRISE] 功能接口

    void     OnCreateUserBakMgr( int nRequestId, int nSequence, Common.CREATE_USER_BAK_MGR_RESULT eResult );
    /**
     * Creation reports a CREATE_USER_BAK_MGR_RESULT enum, while deletion reports only success or
     * failure.
     */
    void     OnDeleteUserBakMgr( int nRequestId, int nSequence, boolean bSuccess );

    /**
     * Reports existence as a bare boolean array, one flag per entry, with no bEnd flag.
     */
    void     OnEnumUserBakMgr( int nRequestId, int nSequence, boolean[] arrExist );

    void     OnCreateMachine( int nRequestId, int nSequence, boolean bSuccess );
    void     OnDeleteMachine( int nRequestId, int nSequence, boolean bSuccess );
    void     OnSelectMachine( int nRequestId, int nSequence, boolean bSuccess );

    /**
     * Add, delete, set and commit of show names each answer with only a success flag.
     */
    void     OnAddMachineShowName( int nRequestId, int nSequence, boolean bSuccess );
    void     OnDelMachineShowName( int nRequestId, int nSequence, boolean bSuccess );
    void     OnSetMachineShowName( int nRequestId, int nSequence, boolean bSuccess );
    void     OnCommitMachineShowName( int nRequestId, int nSequence, boolean bSuccess );
    /**
     * Returns one MachineShowName per call together with bEnd, while OnEnumMachineShowName below
     * returns lists.
     */
    void     OnGetMachineShowName( int nRequestId, int nSequence, MachineShowName info, boolean bEnd );
    void     OnEnumMachineShowName( int nRequestId, int nSequence, ArrayListEx<MachineShowName> listInfo, boolean bEnd );

    /**
     * Snapshots are summarized as BackupSimpleInfo entries, delivered in batches ended by bEnd.
     */
    void     OnEnumSnapshot( int nRequestId, int nSequence, ArrayListEx<BackupSimpleInfo> listInfo, boolean bEnd );

    /**
     * nSnapshot identifies which snapshot the BackupSnapshotInfo describes.
     */
    void     OnEnumSnapshotDetail( int nRequestId, int nSequence, int nSnapshot, BackupSnapshotInfo info, boolean bEnd );

//[GENERAL MY SMS] 功能接口

    void     OnRegisterSMSApp( int nRequestId, int nSequence );
    void     OnUnregisterSMSApp( int nRequestId, int nSequence );


//[GENERAL MY APP] 功能接口

    void     OnCreateAppLoaderForSnapshot( int nRequestId, int nSequence, AppLoaderForSnapshot loader );
    /**
     * Each loader type, for apps, music, images and video, has a create event that hands over the
     * loader object and a release event that reports only success. Snapshot loaders and
     * unpacked-file loaders are separate types.
     */
    void     OnReleaseAppLoaderForSnapshot( int nRequestId, int nSequence, boolean bSuccess );
    void     OnCreateAppLoaderForUnpackedFile( int nRequestId, int nSequence, AppLoaderForUnpackedFile loader );
    void     OnReleaseAppLoaderForUnpackedFile( int nRequestId, int nSequence, boolean bSuccess );

    /**
     * Progress is passed as an AtomicInteger rather than a plain int, so the same object can be
     * read and updated from different threads without extra locking.
     */
    void     OnInstallApp( int nRequestId, int nSequence, AtomicInteger nProgress );

//[GENERAL MY MUSIC] 功能接口

    void     OnCreateMusicLoaderForSnapshot( int nRequestId, int nSequence, MusicLoaderForSnapshot loader );
    void     OnReleaseMusicLoaderForSnapshot( int nRequestId, int nSequence, boolean bSuccess );
    void     OnCreateMusicLoaderForUnpackedFile( int nRequestId, int nSequence, MusicLoaderForUnpackedFile loader );
    void     OnReleaseMusicLoaderForUnpackedFile( int nRequestId, int nSequence, boolean bSuccess );

//[GENERAL MY PICTURE] 功能接口

    void     OnCreateImageLoaderForSnapshot( int nRequestId, int nSequence, ImageLoaderForSnapshot loader );
    void     OnReleaseImageLoaderForSnapshot( int nRequestId, int nSequence, boolean bSuccess );
    void     OnCreateImageLoaderForUnpackedFile( int nRequestId, int nSequence, ImageLoaderForUnpackedFile loader );
    void     OnReleaseImageLoaderForUnpackedFile( int nRequestId, int nSequence, boolean bSuccess );

//[GENERAL MY VIDEO] 功能接口

    void     OnCreateVideoLoaderForSnapshot( int nRequestId, int nSequence, VideoLoaderForSnapshot loader );
    void     OnReleaseVideoLoaderForSnapshot( int nRequestId, int nSequence, boolean bSuccess );
    void     OnCreateVideoLoaderForUnpackedFile( int nRequestId, int nSequence, VideoLoaderForUnpackedFile loader );
    void     OnReleaseVideoLoaderForUnpackedFile( int nRequestId, int nSequence, boolean bSuccess );

//[GENERAL MY DEVICE] 功能接口(Device copy作为客户端时)
    void     OnDeviceCopyClientNotifyTaskInfo( int nRequestId, int nSequence, ArrayListEx<RestoreFileInfo> listRestoreFileInfo );
    void     OnDeviceCopyClientDownloadSpeed( int nRequestId, int nSequence, long lDownloadSpeed );
    void     OnDeviceCopyClientProgress( int nRequestId, int nSequence, ProgressParam progress );
    /**
     * The client end carries a DEVICE_COPY_END_REASON instead of a restore result, plus a
     * DataSetResult; the server end below carries only the reason.
     */
    void     OnDeviceCopyClientEnd( int nRequestId, int nSequence, Common.DEVICE_COPY_END_REASON eReason, DataSetResult resultData );
    /**
     * Handshake completion is reported separately for the client and server roles, each with a
     * success flag.
     */
    void     OnDeviceCopyClientShakeHandEnd( int nRequestId, int nSequence, boolean bSuccess );

//[GENERAL MY DEVICE] 功能接口(Device copy作为服务器时)
    void     OnDeviceCopyServerShakeHandEnd( int nRequestId, int nSequence, boolean bSuccess );

    void     OnDeviceCopyServerProgress( int nRequestId, int nSequence, ProgressParam progress );
    void     OnDeviceCopyServerEnd( int nRequestId, int nSequence, Common.DEVICE_COPY_END_REASON eReason );
    /**
     * Server errors arrive as a bare int code.
     */
    void     OnDeviceCopyServerError( int nRequestId, int nSequence, int nError );

// 文本输出接口
    void     Println(String strText);
}
