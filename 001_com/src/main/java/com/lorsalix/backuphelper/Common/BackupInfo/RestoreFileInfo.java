/*
 * Holds what one file restore needs: the task id, the remote path, the local target and temporary
 * paths, backup type and export flag, size, MD5 and share flag, plus app package data and a
 * ringtone type. The constructor gives every field an unset value, with eType set to INVALID.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Common.Common;

//
// 用于存放恢复文件的信息
//
public class RestoreFileInfo
{
    public AlgoUUID                 uuidTask;                   ///< 这个恢复请求的ID
    public String                   strRemotePathFileName;      ///< 需要恢复的文件名（包含路径）
    public String                   strLocalPathFileName;       ///< 需要下载到本地的文件的名字
    public String                   strTempPathFileName;        ///< 临时存放这个下载的文件的路径

    public Common.BAK_TYPE          eType;                      ///< 备份文件的类型
    public boolean                  bIsExportFile;              ///< 是否是导出文件

    public boolean                  bShareStorage;              ///< 是否是云盘共享上传
    public long                     lSize;                      ///< 文件大小
    public AlgoMD5                  md5;                        ///< 文件的MD5值


    public boolean                  bIsDownloadAlready;         ///< 这个文件是不是已经下载过了
    public String                   strPackageName;             ///< 应用包名
    public int                      nAppVersionCode;            ///< 应用版本号

    /**
     * Starts at -1 in the constructor, unlike the other numeric fields, which start at 0.
     */
    public int                      nRingtoneType;

    public RestoreFileInfo()
    {
        uuidTask                = null;
        strRemotePathFileName   = null;
        strLocalPathFileName    = null;
        strTempPathFileName     = null;

        // Set to INVALID rather than null, so eType is non-null after construction unless
        // reassigned.
        eType                   = Common.BAK_TYPE.INVALID;
        bIsExportFile           = false;

        bShareStorage           = false;
        lSize                   = 0;
        md5                     = null;

        bIsDownloadAlready      = false;
        strPackageName          = null;
        nAppVersionCode         = 0;
        nRingtoneType           = -1;
    }
}
