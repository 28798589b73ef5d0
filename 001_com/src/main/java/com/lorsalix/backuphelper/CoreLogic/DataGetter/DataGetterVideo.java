/*
 * Backs up a video and one mini thumbnail of it. After the base GetData succeeds, the video's
 * remote path and state are filled. If the video is not yet backed up, the platform creates a
 * thumbnail bitmap, which is saved as a .jpg under the MINI export path. The thumbnail is recorded
 * in thumbFile only when creation and saving both succeed. Otherwise the result becomes a
 * thumbnail failure and thumbFile is not set.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupCellBaseInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PictureCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.VideoCommon;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.Extern.Utils.Util;

/**
 *-------------------------------------------------
 *
 *  功能： 备份视频，并生成mini缩略图
 *
 *-------------------------------------------------
 */

public class DataGetterVideo extends DataGetter
{
	public DataGetterVideo(Context context, BakMachine bakMachine)
	{
		super(context, bakMachine);
		// Tags this getter with the video backup type.
		m_eType = Common.BAK_TYPE.VIDEO;
	}

	@Override
	public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
	{
		Common.DATA_GET_RESULT eResult = super.GetData(info, stepGetter, pgr);
		if(eResult == Common.DATA_GET_RESULT.SUCCESS)
		{
			Assert.AST(info instanceof BakMachine.BackupTaskInfoVideo);
			BakMachine.BackupTaskInfoVideo taskInfo = (BakMachine.BackupTaskInfoVideo)info;

			Assert.AST(taskInfo.videoFile != null);
			taskInfo.videoFile.strRemotePathFileName = LocalPathToRemote(taskInfo.videoFile.strLocalPathFileName, null);
			m_BakMachine.FillFileInfo(taskInfo.videoFile, pgr, Common.BAK_TYPE_BLOCK_CRYPTE[12]);

			// An already backed-up video gets no thumbnail, and thumbFile is left as it was.
			if(taskInfo.videoFile.eState != Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY)
			{
				// Step 1 生成缩略图
				// Step 1.1 生成缩略图文件名
				// Step 1.2 生成缩略图并存储文件
				// Step 1.3 填充备份信息

				// ============ Step 1.1 ============
				if (pgr != null) pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_GEN_THUMB);

				String strTempLocalPath = taskInfo.videoFile.strLocalPathFileName.substring(Common.SDCARD_PATH_LENGTH);
				// The export path mirrors the video's SD-relative path with ".jpg" appended.
				String strThumbnailExportPath = GetExportPath(VideoCommon.THUMBNAIL_LEVEL.MINI) + strTempLocalPath + ".jpg";

				// ============ Step 1.2 ============

				Bitmap bmp = ThumbnailUtils.createVideoThumbnail(taskInfo.videoFile.strLocalPathFileName, MediaStore.Images.Thumbnails.MINI_KIND);
				if(bmp == null)
				{
					eResult = Common.DATA_GET_RESULT.FAIL_CREATE_THUMBNAIL_EXCEPTION;
				}
				else
				{
					// Creates the directory and removes any earlier file at this path before
					// writing.
					Util.MakeSureExistPathAndNoExistFile(strThumbnailExportPath);
					if(!PictureCommon.SaveBitmapToFile(bmp, strThumbnailExportPath))
					{
						eResult = Common.DATA_GET_RESULT.FAIL_CREATE_THUMBNAIL_EXCEPTION;
					}
				}

				// ============ Step 1.3 ============

				if(eResult == Common.DATA_GET_RESULT.SUCCESS)
				{
					taskInfo.thumbFile = new BackupCellBaseInfo();
					taskInfo.thumbFile.bIsExportFile = true;
					taskInfo.thumbFile.strLocalPathFileName = strThumbnailExportPath;
					// The remote name gets the same ".jpg" suffix as the local export, so both
					// ends match.
					taskInfo.thumbFile.strRemotePathFileName = LocalPathToRemote(taskInfo.videoFile.strLocalPathFileName, VideoCommon.THUMBNAIL_LEVEL.MINI) + ".jpg";
					m_BakMachine.FillFileInfo(taskInfo.thumbFile, pgr, false);
				}

				// The tip is reset on both success and failure once thumbnail work is over.
				if (pgr != null) pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.INVALID);
			}
		}
		return eResult;
	}

}
