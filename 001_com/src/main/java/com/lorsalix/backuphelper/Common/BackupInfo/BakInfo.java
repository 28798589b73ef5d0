/*
 * Pairs a backup type label, defaulting to "ALL", with optional detail, initially null.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

public class BakInfo {
    public String m_strBackType;    //备份类型
    public BakupInfoDetail m_DetailInfo;    //详细的备份信息
    public BakInfo()
    {
        m_strBackType = "ALL";
        m_DetailInfo = null;
    }
}
