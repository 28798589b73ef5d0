/*
 * Callback contract for collecting backup file info: AddInfo reports one file with its type,
 * AddAppInfo pairs an app's package and data entries, plus argument-free Start and End hooks.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

import com.lorsalix.backuphelper.Common.Common;

/**
 * 收集备份任务相关信息的监听器，该监听器统计备份文件相关信息的时候会被调用
 */

public interface BackupInfoListener
{
    /**
     * 上层要备份的文件变化的时候将会回调此函数
     * @param bakType 触发回调的类型
     * @param info 此文件的备份状态
     */
    void AddInfo(Common.BAK_TYPE bakType, BackupCellBaseInfo info);

    void AddAppInfo(BackupCellBaseInfo apkInfo, BackupCellBaseInfo dataInfo);

    void Start();

    void End();
}
