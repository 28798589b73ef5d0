/*
 * Single payload wrapping a BackupParamRecordInfo from BackupParamRecorder; no reply type is
 * declared.
 */
package com.lorsalix.backuphelper.Common.Message;

import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BackupParamRecorder;

public abstract class EXMSetServiceWork
{
    // 表现层 --> 服务：开始工作
    public static class Ex2Service
    {
        public BackupParamRecorder.BackupParamRecordInfo info;
    }
}
