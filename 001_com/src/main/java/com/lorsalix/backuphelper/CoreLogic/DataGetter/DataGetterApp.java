/*
 * Gathers an app's backup files for one task. First the APK entry gets its remote name and file
 * info. Then the size of the app's data is measured by running a helper command, checked against
 * free storage, and exported to a local file when it is not zero. Results are written into the
 * task's apkFile and dataFile records, which the backup machine then fills in.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.Helper;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;

/**
 * <p/>
 * 应用获取备份数据类
 *
 */
public class DataGetterApp extends DataGetter
{
    public DataGetterApp(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.APP;
    }

    /**
     * 获取应用备份数据
     *
     * @param info          获取备份数据的任务
     * @param stepGetter    备份步骤获取对象
     * @param pgr           导出进度回调函数
     *
     * @return 获取结果
     */
    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
    {
        Common.DATA_GET_RESULT eResult = super.GetData(info, stepGetter, pgr);
        if(eResult != Common.DATA_GET_RESULT.SUCCESS)
            return eResult;

        Assert.AST(info instanceof BakMachine.BackupTaskInfoApp);
        BakMachine.BackupTaskInfoApp appTask = (BakMachine.BackupTaskInfoApp)info;

        // 导出apk包文件
        Assert.AST(appTask.apkFile != null);
        // The remote name is the APK's local path turned remote, then combined with the package
        // name. This entry is filled before the data size is checked, so it stays set even when
        // the data step fails.
        appTask.apkFile.strRemotePathFileName = AppCommon.MixPathAndPackageName(LocalPathToRemote(appTask.apkFile.strLocalPathFileName, null), appTask.strPackageName);
        m_BakMachine.FillFileInfo(appTask.apkFile, pgr, Common.BAK_TYPE_BLOCK_CRYPTE[14]);//App包

        // 导出数据文件
        StringBuilder sb = new StringBuilder();
        // The command is the quoted path of calculate_appdata_size in the app's files directory, a
        // space, and the package name. For files dir /f and package p.q it reads
        // "/f/calculate_appdata_size" p.q.
        sb.append("\"").append(m_Context.getFilesDir().getAbsolutePath()).append("/calculate_appdata_size\" ").append(appTask.strPackageName);
        long lSize = Helper.ExeGetAppDataSizeCmd(sb.toString());
        // A result of -1 means the size could not be read. A size above the free SD space fails
        // with the storage result. Anything else passes.
        if (-1 == lSize)
        {
            eResult = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;//获取APP数据大小失败
        } else if (lSize > Helper.GetSdFreeSpace())
        {
            eResult = Common.DATA_GET_RESULT.FAIL_LUCK_EXTERN_STORAGE_SPACE;//存储空间不足
        } else
        {
            //文件大小校验通过
            eResult = Common.DATA_GET_RESULT.SUCCESS;
            // 导出备份文件
            if (null != appTask.dataFile)
            {
                // Empty data is not exported. The size is recorded as 0, the paths are left as
                // they were, and SUCCESS_SKIP_EXPORT tells the caller nothing was written.
                if (0 == lSize)
                {
                    appTask.dataFile.lSize = 0;
                    eResult = Common.DATA_GET_RESULT.SUCCESS_SKIP_EXPORT;
                }
                else
                {
                    appTask.dataFile.strLocalPathFileName = GetAppExportFileName(appTask.strPackageName,null);
                    appTask.dataFile.strRemotePathFileName = LocalPathToRemote(appTask.dataFile.strLocalPathFileName, null);

                    if (!AppCommon.ExportFile(m_Context, appTask.strPackageName, appTask.dataFile.strLocalPathFileName, pgr))
                    {
                        // Both paths are blanked on failure so the record does not point at an
                        // export that did not complete.
                        appTask.dataFile.strLocalPathFileName = "";
                        appTask.dataFile.strRemotePathFileName = "";
                        eResult = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;//导出APP数据失败
                    } else
                    {
                        // Unlike the APK entry, the data file is filled with false as the third
                        // argument rather than a table entry.
                        m_BakMachine.FillFileInfo(appTask.dataFile, pgr, false);//App数据
                    }
                }
            }
        }
        return eResult;
    }
}
