/*
 * Plain holder for one backup request; with no constructor, fields start at Java defaults.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

public class BackupParam
{
    public static final int VERSION_CODE = 1;

    public BackupDescSet desc;
    public String strUserDescription;
    public int nSerialNumber;
    public int nExterdMask;
    public BackupInfoListener listener;
    public boolean bSkipUpload;
    public boolean bAuto;
}
