/*
 * Exports one app for backup. After the base space check, it builds the APK's remote name and
 * hands the APK to BakMachine for shared storage. It then saves the app icon as a PNG and measures
 * the app's data with an external helper before exporting that data to a local file. Each stage
 * fills the local and remote path fields of one entry in the BackupTaskInfoApp and passes the
 * entry to BakMachine.FillFileInfo. A failed icon or data step sets that entry to null and turns
 * the result into FAIL_EXPORT_FILE, so callers must check both the result and which entries
 * remain.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PictureCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.SpecialList;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;

import java.io.File;
import java.util.Objects;

public class DataGetterApp extends DataGetter
{
    /**
     * Taken from the BakMachine once at construction and passed to AppCommon.ExportFile when the
     * data is exported.
     */
    private SpecialList     m_sl;

    public DataGetterApp(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.APP;
        m_sl    = bakMachine.GetSpecialList();
    }

    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo taskInfo, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::DATA::DataGetterApp::GetData()");

        // Only a SUCCESS from the base space check lets any export run; any other result is
        // returned unchanged.
        Common.DATA_GET_RESULT eResult = super.GetData(taskInfo, kwcb, pgr);
        if(eResult == Common.DATA_GET_RESULT.SUCCESS)
        {
            Assert.AST(taskInfo instanceof BakMachine.BackupTaskInfoApp);
            BakMachine.BackupTaskInfoApp taskInfoApp = (BakMachine.BackupTaskInfoApp)taskInfo;
            {
                // APK存入分享目录
                Assert.AST(taskInfoApp.apkFile != null);
                // The APK keeps the local path set by the caller; only its remote name is built
                // here, from that path combined with the package name.
                taskInfoApp.apkFile.strRemotePathFileName = AppCommon.MixPathAndPackageName(LocalPathToRemote(taskInfoApp.apkFile.strLocalPathFileName, null), taskInfoApp.strPackageName);
                // The callback captures taskInfoApp by reference, so apkFile.md5 and nVersionCode
                // are read when BakMachine calls it, not now. The shared name is keyed by type,
                // package name, md5 text and version code; entry 14 of BLOCK_CRYPTE is the last
                // argument.
                m_BakMachine.FillFileInfo(Common.BAK_TYPE.APP, true, Objects.requireNonNull(m_BakMachine).new ShareFileInfoCallBack(){
                    @Override
                    public String GetRemotePathFileName()
                    {
                        return PathTransformer.GetShareStoragePathFileName(Common.BAK_TYPE.APP, taskInfoApp.strPackageName, taskInfoApp.apkFile.md5.toString(), taskInfoApp.nVersionCode);
                    }
                }, taskInfoApp.apkFile, pgr, Common.BAK_TYPE.BLOCK_CRYPTE[14]);
            }

            // A null iconFile skips the icon stage entirely; the result stays SUCCESS and the data
            // stage still runs.
            if(taskInfoApp.iconFile != null)
            {
                // 导出ICON
                taskInfoApp.iconFile.strLocalPathFileName = GetAppIconExportFileName(taskInfoApp.strPackageName);
                taskInfoApp.iconFile.strRemotePathFileName = LocalPathToRemote(taskInfoApp.iconFile.strLocalPathFileName, AppCommon.THUMBNAIL_LEVEL.ICON);
                PackageManager pm = m_Context.getPackageManager();
                boolean bExportSuccess = false;
                try
                {
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(taskInfoApp.strPackageName, 0);
                    // A missing package or a save error falls into the catch and leaves
                    // bExportSuccess false.
                    bExportSuccess = PictureCommon.SaveBitmapToFile(AppCommon.GetIconBitmap(applicationInfo.loadIcon(pm)), Bitmap.CompressFormat.PNG, taskInfoApp.iconFile.strLocalPathFileName);
                }
                catch(Exception e)
                {

                }
                if(bExportSuccess == false)
                {
                    // The entry is cleared so the task no longer carries an icon whose file was
                    // not written.
                    taskInfoApp.iconFile = null;
                    eResult = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;
                }
                else
                {
                    // Unlike the APK, the icon is filled with false and no share callback.
                    m_BakMachine.FillFileInfo(Common.BAK_TYPE.APP, false, null, taskInfoApp.iconFile, pgr, false);
                }
            }

            // ICON导出失败时不再处理APP数据
            if(eResult == Common.DATA_GET_RESULT.SUCCESS)
            {
                // 计算APP数据大小
                StringBuilder sb = new StringBuilder();
                // The helper call is the quoted path of calculate_appdata_size in the app's files
                // directory, then a space, then the package name, e.g.
                // "<filesDir>/calculate_appdata_size" com.example.app.
                sb.append("\"").append(m_Context.getFilesDir().getAbsolutePath()).append("/calculate_appdata_size").append("\" ").append(taskInfoApp.strPackageName);
                // A value of -1 means the size could not be read; any other value is compared with
                // the SD card's free space.
                long lSize = Helper.ExeGetAppDataSizeCmd(sb.toString());
                if(lSize == -1)
                {
                    taskInfoApp.dataFile = null;
                    eResult = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;
                }
                else if(lSize > Helper.GetSdFreeSpace())
                {
                    // Here dataFile is kept. With a size of 500 against 300 free, the task fails
                    // for space and nothing is exported.
                    eResult = Common.DATA_GET_RESULT.FAIL_LUCK_EXTERN_STORAGE_SPACE;
                }
                else
                {
                    eResult = Common.DATA_GET_RESULT.SUCCESS;
                    // With no dataFile, only the size checks decide the result, and the task
                    // succeeds without a data export.
                    if(taskInfoApp.dataFile != null)
                    {
                        if(lSize == 0)
                        {
                            // APP无数据,因此跳过导出
                            taskInfoApp.dataFile.lSize = 0;
                            eResult = Common.DATA_GET_RESULT.SUCCESS_SKIP_EXPORT;
                        }
                        else
                        {
                            // 存在数据，导出数据
                            taskInfoApp.dataFile.strLocalPathFileName = GetAppDataExportFileName(taskInfoApp.strPackageName, null);
                            taskInfoApp.dataFile.strRemotePathFileName = LocalPathToRemote(taskInfoApp.dataFile.strLocalPathFileName, null);

                            // The export counts only if ExportFile reports success and the file
                            // actually exists at the local path; if either check fails, dataFile
                            // is cleared.
                            if(AppCommon.ExportFile(m_Context, taskInfoApp.strPackageName, taskInfoApp.dataFile.strLocalPathFileName, pgr, m_sl) &&
                                    new File(taskInfoApp.dataFile.strLocalPathFileName).exists())
                            {
                                m_BakMachine.FillFileInfo(Common.BAK_TYPE.APP, false, null, taskInfoApp.dataFile, pgr, false);
                            }
                            else
                            {
                                taskInfoApp.dataFile = null;
                                eResult = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;
                            }
                        }
                    }
                }
            }
        }
        // end runs only when begin returned true, which keeps the timing calls paired.
        if(bTPRet == true)
            tp.end(1, "LOGIC::DATA::DataGetterApp::GetData()");
        return eResult;
    }
}
