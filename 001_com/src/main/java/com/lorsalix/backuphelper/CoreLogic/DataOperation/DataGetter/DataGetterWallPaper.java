/*
 * Backs up the current wallpaper only when it has changed. It hashes the live wallpaper's pixels
 * with MD5 and compares the result with the hash kept in the backup data info file. A changed
 * wallpaper is exported to a file, its hash is stored and BakMachine fills the file's info. An
 * unchanged one is reported as SUCCESS_SKIP_UPLOAD and marked BAK_ALREADY.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile.BackupDataInfoFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.WallPaperCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;

import java.nio.ByteBuffer;

public class DataGetterWallPaper extends DataGetter
{
    public DataGetterWallPaper(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.WALL_PAPER;
    }

    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo info, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::DATA::DataGetterWallPaper::GetData()");

        Common.DATA_GET_RESULT eResult = super.GetData(info, kwcb, pgr);

        if(eResult == Common.DATA_GET_RESULT.SUCCESS)
        {
            Assert.AST(info instanceof BakMachine.BackupTaskInfoWallPaper);
            BakMachine.BackupTaskInfoWallPaper taskInfo =  (BakMachine.BackupTaskInfoWallPaper)info;

            Assert.AST(taskInfo.dataFile != null);
            // The local file is an export path, because the wallpaper is read from
            // WallpaperManager rather than from a file of its own.
            taskInfo.dataFile.strLocalPathFileName = GetExportPathFileName(null);
            taskInfo.dataFile.strRemotePathFileName = LocalPathToRemote(taskInfo.dataFile.strLocalPathFileName, null);

            //比较两个用户壁纸
            if(pgr != null)
                pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_CALC_MD5);

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(m_Context);
            // The cast requires the wallpaper drawable to be a BitmapDrawable.
            BitmapDrawable bitmapDrawable = (BitmapDrawable)wallpaperManager.getDrawable();
            Bitmap bitmap = bitmapDrawable.getBitmap();
            // A buffer of rowBytes times height holds every pixel row, padding included, so the
            // hash covers the whole bitmap.
            ByteBuffer buf = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
            bitmap.copyPixelsToBuffer(buf);
            byte[] arrBuffer = buf.array();

            AlgoMD5 md5Temp = new AlgoMD5();
            md5Temp.update(arrBuffer, 0, arrBuffer.length);

            BackupDataInfoFile infoFile = m_BakMachine.GetBackupDataInfoFile();
            AlgoMD5 md5WallPaper = infoFile.GetWallPaperBitmapMD5();

            if(pgr != null)
            {
                // Clears the MD5 tip and shows the export file name instead.
                pgr.SetStateTips(null);
                pgr.SetItemNameString(taskInfo.dataFile.strLocalPathFileName);

            }

            if(md5Temp.compareTo(md5WallPaper) != 0)
            {
                // 保存本地新壁纸
                if(WallPaperCommon.ExportFile(m_Context, taskInfo.dataFile.strLocalPathFileName, pgr))
                {
                    // The new hash is stored only after the export succeeds. A failed export
                    // therefore keeps the old hash, and the wallpaper still counts as changed next
                    // time.
                    infoFile.SetWallPaperBitmap(md5Temp);
                    eResult = Common.DATA_GET_RESULT.SUCCESS;
                    m_BakMachine.FillFileInfo(Common.BAK_TYPE.WALL_PAPER, true, null, taskInfo.dataFile, pgr, Common.BAK_TYPE.BLOCK_CRYPTE[13]);
                }
                else
                {
                    eResult = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;
                    // On export failure FillFileInfo is not called, so the file state is set
                    // directly here.
                    taskInfo.dataFile.eState = Common.FILE_REMOTE_BAK_STATE.EXCEPTION_MISS_SRC_MD5;
                }
            }
            else
            {
                eResult = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                taskInfo.dataFile.eState = Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY;
            }
        }

        if(bTPRet) tp.end(1, "LOGIC::DATA::DataGetterWallPaper::GetData()");
        return eResult;
    }
}
