/*
 * Backs up the current wallpaper only when its pixels have changed. It hashes the wallpaper
 * bitmap's raw pixel bytes with MD5 and compares the hash with the one stored in the backup data
 * info file. On a difference it exports the wallpaper to a local file, stores the new hash, and
 * fills the file's backup state. On a match the result becomes SUCCESS_SKIP_UPLOAD and the file is
 * marked already backed up.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile.BackupDataInfoFile;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.WallPaperCommon;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;

import java.nio.ByteBuffer;

/**
 *-------------------------------------------------
 *
 *  功能： 备份壁纸
 *
 *-------------------------------------------------
 */

public class DataGetterWallPaper extends DataGetter
{
	public DataGetterWallPaper(Context context, BakMachine bakMachine)
	{
		super(context, bakMachine);
		// Tags this getter with the wallpaper backup type.
		m_eType = Common.BAK_TYPE.WALL_PAPER;
	}

	@Override
	public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
	{
		Common.DATA_GET_RESULT eResult = super.GetData(info, stepGetter, pgr);
		if(eResult == Common.DATA_GET_RESULT.SUCCESS)
		{
			Assert.AST(info instanceof BakMachine.BackupTaskInfoWallPaper);
			BakMachine.BackupTaskInfoWallPaper taskInfo = (BakMachine.BackupTaskInfoWallPaper)info;

			Assert.AST(taskInfo.dataFile!=null);

			// ============ Step 1.1 ============
			taskInfo.dataFile.strLocalPathFileName = GetExportPathFileName(null);
			taskInfo.dataFile.strRemotePathFileName = LocalPathToRemote(taskInfo.dataFile.strLocalPathFileName, null);

			// ============ Step 1.2 ============
			if(pgr!=null) pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_CALC_MD5);
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(m_Context);
			// The cast requires the wallpaper drawable to be a BitmapDrawable; any other type
			// throws ClassCastException.
			BitmapDrawable bitmapDrawable = (BitmapDrawable)wallpaperManager.getDrawable();
            Bitmap bitmap = bitmapDrawable.getBitmap();
            // Sized to hold every pixel row with its padding. For example, a 1080-wide ARGB_8888
            // bitmap has 4320 bytes per row.
            ByteBuffer buf = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
			bitmap.copyPixelsToBuffer(buf);
            byte[] arrBuffer = buf.array();
            AlgoMD5 md5Temp = new AlgoMD5();
            md5Temp.update(arrBuffer, 0, arrBuffer.length);
			BackupDataInfoFile infoFile = m_BakMachine.GetBackupDataInfoFile();
			// Hash of the wallpaper recorded in the backup data info file, compared below.
			AlgoMD5 md5WallPaper = infoFile.GetWallPaperBitmapMD5();

			if(pgr!=null) {	pgr.SetStateTips(null);
							pgr.SetItemNameString(taskInfo.dataFile.strLocalPathFileName); }

		    // Any difference from the stored hash counts as a new wallpaper.
		    if(md5Temp.compareTo(md5WallPaper) != 0)
            {
				if(WallPaperCommon.ExportFile(m_Context, taskInfo.dataFile.strLocalPathFileName, pgr))
					eResult = Common.DATA_GET_RESULT.SUCCESS;
				else
					eResult = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;

				if(eResult == Common.DATA_GET_RESULT.SUCCESS)
				{
					// The new hash is stored only after a successful export, so a failed export is
					// retried on the next run.
					infoFile.SetWallPaperBitmap(md5Temp);
					m_BakMachine.FillFileInfo(taskInfo.dataFile, pgr, Common.BAK_TYPE_BLOCK_CRYPTE[13]);
				}
                else
                    taskInfo.dataFile.eState = Common.FILE_REMOTE_BAK_STATE.EXCEPTION_MISS_SRC_MD5;
			}
			else
            {
                // An unchanged wallpaper is neither exported nor uploaded.
                eResult = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                taskInfo.dataFile.eState = Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY;
            }
		}
		
		return eResult;
	}
}
