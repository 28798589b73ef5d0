/*
 * Holds the in-memory permission record that ASPermission parses from and writes to its file, plus
 * two static millisecond intervals.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

public class ASPermissionData
{
    public static int   nUpdateInterval       = 15 * 1000;
    /**
     * ASSession.waitPermissionState derives its poll count from this: (15000 - 5000) / 1000 + 30 =
     * 40 one-second waits.
     */
    public static int   nDelayTime            = 15 * 1000;                // 延迟时间，负责更新时间到直接取的时间差
    // 文件大小：nSign(2) + nCode(2) + btUuid(16) + lAuthorizationTime(8) + btExpirTime(1)
    public static final int    FILE_SIZE              = 29;
    public byte[]  btUuid                           = new byte[16];
    public short   nSign                            = 1;
    public short   nCode                            = 1;
    public long    lAuthorizationTime               = -1;   //标记上次更新的时间戳（毫秒为单位）
    public byte    btExpirTime                      = 30;   //默认的超时时间为30秒
}
