/*
 * Declares four boolean getters that supply backup and restore settings; each implementation
 * decides where the values come from.
 */
package com.lorsalix.backuphelper.CoreLogic.Interface;

public interface BackupRestoreSetting {
    boolean IsWorkOnlyUnderWifi();                  // 是否仅在无线模式下进行工作
    boolean IsNeedDeepCheck();                      // 是否需要进行深度校验
    boolean IsPFSDataCheck();						// 是否校验数据
    boolean IsScreanOn();							// 屏幕亮灭
}
