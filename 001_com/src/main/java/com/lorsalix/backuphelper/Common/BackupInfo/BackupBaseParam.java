/*
 * Base backup settings: a description set, user text, a listener and three flags, plus version
 * constants. clone creates an empty instance and fills it through copyFrom, so both paths share
 * one copy routine.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

import com.lorsalix.backuphelper.Base.Common.Copyable;

public class BackupBaseParam implements Cloneable, Copyable
{
    public static final int VERSION_CODE = 4;   // 内部使用的版本号

    public static final int VERSION_CODE_BIN_FORMAT_CHANGE = 4;

    public static final int VERSION_CODE_BASE = 3;                       // 基础版本号


    public BackupDescSet desc;
    public String strUserDescription;
    public BackupInfoListener listener;
    public boolean bSkipUpload;
    public boolean bGenBackupParamFile;
    public boolean bOnlyUploadData;

    @Override
    public BackupBaseParam clone()
    {
        BackupBaseParam temp = new BackupBaseParam();
        temp.copyFrom(this);
        return temp;
    }

    /**
     * Returns false only for null; any other argument must be a BackupBaseParam or the cast throws
     * ClassCastException. The listener is shared by reference.
     */
    @Override
    public boolean copyFrom(Copyable cpy)
    {
        if (cpy == null)
            return false;

        BackupBaseParam info = (BackupBaseParam)cpy;

        strUserDescription      = info.strUserDescription;

        // When both sides hold a desc, the existing object is updated in place, so other holders
        // of that reference see the new values.
        if (info.desc == null)
            desc = null;
        else if (desc == null)
            desc = info.desc.clone();
        else
            desc.copyFrom(info.desc);

        listener                = info.listener;
        bSkipUpload             = info.bSkipUpload;
        bGenBackupParamFile     = info.bGenBackupParamFile;
        bOnlyUploadData         = info.bOnlyUploadData;

        return true;
    }
}
