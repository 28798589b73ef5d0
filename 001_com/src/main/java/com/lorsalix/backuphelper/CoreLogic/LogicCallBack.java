package com.lorsalix.backuphelper.CoreLogic;

import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupSnapshotInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMGetBackupDetailInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.CoreLogic.Backup.Browser.Picture.PictureLoader;
import com.lorsalix.backuphelper.CoreLogic.Backup.Browser.Video.MusicLoader;
import com.lorsalix.backuphelper.CoreLogic.Backup.Browser.Video.VideoLoader;

/**
 *
 * 这个类的作用是收集CoreLogic等转发的信息。
 */

public interface LogicCallBack
{

    /**
     * 创建用户备份管理器
     *
     * @param nTaskId
     * @param nCallbackId
     * @param eResult 创建结果
     */
    void OnCreateUserBakMgr(int nTaskId, int nCallbackId, Common.CREATE_USER_BAK_MGR_RESULT eResult);

    /**
     * 删除用户备份管理器
     *
     * @param nTaskId
     * @param nCallbackId
     * @param bResult 删除结果
     */
    void OnDeleteUserBakMgr(int nTaskId, int nCallbackId, boolean bResult);

    /**
     * 枚举用户备份管理器
     *
     * @param nTaskId
     * @param nCallbackId
     * @param pbResult 所使用的的标志的数组
     */
    void OnEnumUserBakMgr(int nTaskId, int nCallbackId, boolean pbResult[]);

    /**
     * 注册短信应用程序
     *
     * @param nTaskId
     * @param nCallbackId
     */
    void OnRegisterSMSApp(int nTaskId, int nCallbackId);

    /**
     * 反注册短信应用程序
     *
     * @param nTaskId
     * @param nCallbackId
     */
    void OnUnregisterSMSApp(int nTaskId, int nCallbackId);

    /**
     * 选中机器
     *
     * @param nTaskId
     * @param nCallbackId
     * @param bResult 选中结果
     */
    void OnSelectMachine(int nTaskId, int nCallbackId, boolean bResult);

    /**
     * 当创建机器信息结束后通知外部
     *
     * @param nTaskId
     * @param nCallbackId
     * @param bResult 机器创建结果
     */
    void OnCreateMachine(int nTaskId, int nCallbackId, boolean bResult);

    /**
     * 删除机器
     *
     * @param nTaskId
     * @param nCallbackId
     * @param bResult 机器删除结果
     */
    void OnDeleteMachine(int nTaskId, int nCallbackId, boolean bResult);

    /**
     * 获取图片加载器
     *
     * @param nTaskId
     * @param nCallbackId
     * @param loader 加载器对象
     */
    void OnCreatePictureLoader(int nTaskId, int nCallbackId, PictureLoader loader);

    /**
     * 释放图片加载器
     *
     * @param nTaskId
     * @param nCallbackId
     * @param bResult 图片加载器释放结果
     */
    void OnReleasePictureLoader(int nTaskId, int nCallbackId, boolean bResult);

    /**
     * 获取视频加载器
     *
     * @param nTaskId
     * @param nCallbackId
     * @param loader 加载器对象
     */
    void OnCreateVideoLoader(int nTaskId, int nCallbackId, VideoLoader loader);

    /**
     * 释放视频加载器
     *
     * @param nTaskId
     * @param nCallbackId
     * @param bResult
     */
    void OnReleaseVideoLoader(int nTaskId, int nCallbackId, boolean bResult);

    /**
     * 获取音乐加载器
     *
     * @param nTaskId
     * @param nCallbackId
     * @param loader
     */
    void OnCreateMusicLoader(int nTaskId, int nCallbackId, MusicLoader loader);

    /**
     * 释放音乐加载器
     * @param nTaskId
     * @param nCallbackId
     * @param bResult
     */
    void OnReleaseMusicLoader(int nTaskId, int nCallbackId, boolean bResult);

    /**
     * 备份过程中容量不足警告
     *
     * @param nTaskId
     * @param nCallbackId
     */
    void OnLackSpaceWarning(int nTaskId, int nCallbackId);

    /**
     * 备份数据完成结果
     *
     * @param nTaskId 任务id
     * @param u32CallbackId 回调id
     * @param eMethod 备份方式
     * @param strMachineName 机器名
     * @param eResult 备份恢复结果
     */
    void OnBackupEnd(int nTaskId, int u32CallbackId, Common.BAK_METHOD eMethod, String strMachineName, Common.BACKUP_RESTORE_RESULT eResult);

    /**
     * 备份开始
     *
     * @param nTaskId 任务id
     * @param u32CallbackId 回调id
     * @param eMethod 备份方式
     * @param strMachineName 机器名
     */
    void OnBackupStart(int nTaskId, int u32CallbackId, Common.BAK_METHOD eMethod, String strMachineName);

    /**
     * 因为Wi-Fi连接变化而暂停备份或恢复备份
     *
     * @param nTaskId
     * @param u32CallbackId
     * @param bSuspend 备份的暂停状态，true代表备份暂停，false代表备份恢复
     */
    void OnBackupSuspendResumeWhenWifiChange(int nTaskId, int u32CallbackId, boolean bSuspend);

    /**
     * 获取到单个的备份的任务结果和信息
     *
     * @param nTaskId 任务ID
     * @param id 文件ID
     * @param eResult 备份结果和信息
     */
    void OnBackupSingleTaskResult(int nTaskId, AlgoUUID id, Common.DATA_GET_RESULT eResult);

    /**
     * 备份过程中的进度信息通知
     *
     * @param nTaskId 任务ID
     * @param u32CallbackId 回调ID
     * @param param 进度信息类
     */
    void OnBackupProgress(int nTaskId, int u32CallbackId, ProgressParam param);

    /**
     * 上传速度
     *
     * @param nTaskId
     * @param u32CallbackId
     * @param lSpeed 上传速度
     */
    void OnBackupUploadSpeed(int nTaskId, int u32CallbackId, long lSpeed);

    /**
     * 枚举快照简要信息结束后的通知
     *
     * @param nTaskId
     * @param nCallbackId
     * @param listBackupSimpleInfo 枚举到的快照列表
     * @param bResult 枚举结果
     */
    void OnEnumSnapshot(int nTaskId, int nCallbackId, ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo, boolean bResult);

    /**
     * 枚举快照详细信息的结果通过此回调返回
     *
     * @param nTaskId
     * @param nCallbackId
     * @param nIdxSnapshot
     * @param info 快照详细信息
     * @param bResult 枚举结果
     */
    void OnEnumSnapshotDetail(int nTaskId, int nCallbackId, int nIdxSnapshot, BackupSnapshotInfo info, boolean bResult);

    /**
     * 获取枚举到的备份的机器
     *
     * @param nTaskId 任务ID
     * @param u32CallbackId 回调Id
     * @param eType 备份方式
     * @param strMachineName 机器名称
     * @param listMachine 机器数组
     * @param bResult 枚举结果
     */
    void OnEnumMachine(int nTaskId, int u32CallbackId, Common.BAK_METHOD eType, String strMachineName, ArrayListEx<MachineInfo> listMachine, boolean bResult);

    /**
     * 通知复制客户端详细信息
     *
     * @param nTaskId 任务ID
     * @param u32CallbackId 回调ID
     * @param listRestoreTaskInfo 详细信息列表
     */
    void OnDeviceCopyClientNotifyTaskInfo(int nTaskId, int u32CallbackId, ArrayListEx<RestoreFileInfo> listRestoreTaskInfo);

    //-----------------------------------------恢复-------------------------------------------------
    /**
     * 恢复开始通知
     */
    void OnRestoreStart(int nTaskId, int u32CallbackId);

    /**
     * 恢复自动暂停继续通知
     */
    void OnRestoreSuspendResumeWhenWifiChange(int nTaskId, int u32CallbackId, boolean bSuspend);

    /**
     * 恢复过程中恢复信息通知函数
     */
    void OnRestoreProgress(int nTaskId, int u32CallbackId, ProgressParam param);

    /**
     * 单个的恢复的任务结果通知
     */
    void OnRestoreSingleTaskResult(int nTaskId, AlgoUUID id, Common.DATA_SET_RESULT eResult);

    /**
     * 恢复速度通知
     */
    void OnRestoreDownloadSpeed(int nTaskId, int u32CallbackId, long lSpeed);

    /**
     * 恢复结束通知函数
     */
    void OnRestoreEnd(int nTaskId, int u32CallbackId, Common.BACKUP_RESTORE_RESULT eResult);

    /**
     * 获取机器详细信息
     */
    void OnBackupDetailInfoSingle(int nTaskId, int u32CallbackId, CLMGetBackupDetailInfo.Core2ExSingle param);

    /**
     * 机器合并详细信息
     */
    void OnBackupDetailInfoCombin(int nTaskId, int u32CallbackId, CLMGetBackupDetailInfo.Core2ExCombin param);

    /**
     * 恢复任务信息
     */
    void OnRestoreNotifyTaskInfo(int nTaskId, int u32CallbackId, ArrayListEx<RestoreFileInfo> listTaskInfo);

    /**
     * 显示debug输出消息
     */
    void Println(String strOutput);

    //---------------------------------copy本地--------------------------------------
    /**
     * 新的连接信息或修改过的连接信息
     */
    void OnDeviceCopyServerFindClient(int nTaskId, int u32CallbackId, String strClientName, String strClientMac);

    /**
     * 新的连接信息或修改过的连接信息
     */
    void OnDeviceCopyServerChangeIP(int nTaskId, int u32CallbackId, String strIP);

    /**
     * Device Copy Server 的开始
     */
    void OnDeviceCopyServerStart(int nTaskId, int u32CallbackId);

    /**
     * Device Copy Server 的结束
     */
    void OnDeviceCopyServerEnd(int nTaskId, int u32CallbackId, Common.DEVICE_COPY_END_REASON eEndReason);

    /**
     * Device Copy Server 客户端接受连接的答复
     */
    void OnDeviceCopyServerClientAccept(int nTaskId, int u32CallbackId, boolean bAccept);

    /**
     * Device Copy Server 握手开始
     */
    void OnDeviceCopyServerShakeHandStart(int nTaskId, int u32CallbackId);

    /**
     * Device Copy Server 握手结束
     */
    void OnDeviceCopyServerShakeHandEnd(int nTaskId, int u32CallbackId, boolean bSuccess);

    /**
     * Device Copy Server 准备开始
     */
    void OnDeviceCopyServerPrepareStart(int nTaskId, int u32CallbackId);

    /**
     * Device Copy Server 准备进度
     */
    void OnDeviceCopyServerPrepareProgerss(int nTaskId, int u32CallbackId, ProgressParam param);

    /**
     * Device Copy Server 准备结束
     */
    void OnDeviceCopyServerPrepareEnd(int nTaskId, int u32CallbackId, boolean bSuccess);

    /**
     * 新的连接信息或修改过的连接信息
     */
    void OnDeviceCopyClientChangeIP(int nTaskId, int u32CallbackId, String strIP);

    /**
     * Device Copy Client 的开始
     */
    void OnDeviceCopyClientStart(int nTaskId, int u32CallbackId);

    /**
     * Device Copy Client 的结束
     */
    void OnDeviceCopyClientEnd(int nTaskId, int u32CallbackId, Common.DEVICE_COPY_END_REASON eEndReason);

    /**
     * Device Copy Client 找到服务器信息，发现的服务器信息通过此方法通知
     */
    void OnDeviceCopyClientFindServer(int nTaskId, int u32CallbackId, String strServerName, String strServerMac);

    /**
     * Device Copy Client 握手开始
     */
    void OnDeviceCopyClientShakeHandStart(int nTaskId, int u32CallbackId);

    /**
     * Device Copy Client 握手结束
     */
    void OnDeviceCopyClientShakeHandEnd(int nTaskId, int u32CallbackId, boolean bSuccess);

    /**
     * Device Copy Client 准备开始
     */
    void OnDeviceCopyClientPrepareStart(int nTaskId, int u32CallbackId);

    /**
     * Device Copy Client 进度
     */
    void OnDeviceCopyClientProgress(int nTaskId, int u32CallbackId, ProgressParam param);

    /**
     * Device Copy Client 准备结束
     */
    void OnDeviceCopyClientPrepareEnd(int nTaskId, int u32CallbackId, boolean bSuccess);

    /**
     * 单个的 Device copy client端 恢复任务结果通知
     */
    void OnDeviceCopyClientSingleTaskResult(int nTaskId, AlgoUUID id, Common.DATA_SET_RESULT eResult);

    /**
     * 接收数据的速度
     */
    void OnDeviceCopyClientDownloadSpeed(int nTaskId, int u32CallbackId, long lSpeed);

    /**
     * 通知
     */
    void OnNotify(Common.NOTIFY_TYPE eType, String strMessage);
}
