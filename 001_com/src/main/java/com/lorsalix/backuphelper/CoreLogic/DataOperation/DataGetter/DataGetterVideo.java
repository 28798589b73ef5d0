/*
 * Prepares one video for backup: after the base getter succeeds, it names the remote copy of the
 * video and lets BakMachine fill its backup info. Unless the video is already backed up, it then
 * creates a single MINI-level JPEG thumbnail, saved under the MINI export path so that it mirrors
 * the video's location. Only after a successful save is thumbFile created and filled. On failure
 * thumbFile stays as it was, and the result reports a thumbnail failure.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupCellBaseInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PictureCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.VideoCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.Extern.Utils.Util;

public class DataGetterVideo extends DataGetter
{
    public DataGetterVideo(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.VIDEO;
    }

    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo info, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::DATA::DataGetterVideo::GetData()");

        Common.DATA_GET_RESULT eResult = super.GetData(info, kwcb, pgr);

        if(eResult == Common.DATA_GET_RESULT.SUCCESS)
        {
            Assert.AST(info instanceof BakMachine.BackupTaskInfoVideo);
            BakMachine.BackupTaskInfoVideo taskInfo =  (BakMachine.BackupTaskInfoVideo)info;

            // 获取原始视频信息
            Assert.AST(taskInfo.videoFile != null);
            taskInfo.videoFile.strRemotePathFileName = LocalPathToRemote(taskInfo.videoFile.strLocalPathFileName, null);
            m_BakMachine.FillFileInfo(Common.BAK_TYPE.VIDEO, true, null, taskInfo.videoFile, pgr,  Common.BAK_TYPE.BLOCK_CRYPTE[12]);


            // When FillFileInfo marks the video BAK_ALREADY, no thumbnail is generated.
            if(taskInfo.videoFile.eState != Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY)
            {
                if(pgr != null)
                    pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_GEN_THUMB);

                // The path below the SD card prefix, which the thumbnail reuses to mirror the
                // video's location. The local path must be at least SDCARD_PATH_LENGTH characters
                // long.
                String strTempLocalPath = taskInfo.videoFile.strLocalPathFileName.substring(Common.SDCARD_PATH_LENGTH);
                // .jpg is appended to the full video name, so the video's own extension stays in
                // front of it.
                String strThumbnailExportPath = GetExportPath(VideoCommon.THUMBNAIL_LEVEL.MINI) + strTempLocalPath + ".jpg";

                // The MINI kind is passed directly to createVideoThumbnail; a null result, such as for an
                // unreadable video, ends as a thumbnail failure.
                Bitmap bmp = ThumbnailUtils.createVideoThumbnail(taskInfo.videoFile.strLocalPathFileName, MediaStore.Video.Thumbnails.MINI_KIND);
                if (bmp == null)
                    eResult = Common.DATA_GET_RESULT.FAIL_CREATE_THUMBNAIL_EXCEPTION;
                else
                {
                    Util.MakeSureExistPathAndNoExistFile(strThumbnailExportPath);
                    if (!PictureCommon.SaveBitmapToFile(bmp, Bitmap.CompressFormat.JPEG, strThumbnailExportPath))
                        eResult = Common.DATA_GET_RESULT.FAIL_CREATE_THUMBNAIL_EXCEPTION;
                }

                if(eResult == Common.DATA_GET_RESULT.SUCCESS)
                {
                    // Built only when the save succeeded, so a failed thumbnail leaves thumbFile
                    // untouched.
                    taskInfo.thumbFile = new BackupCellBaseInfo();

                    taskInfo.thumbFile.bIsExportFile = true;
                    taskInfo.thumbFile.strLocalPathFileName = strThumbnailExportPath;
                    // The remote name uses the MINI level and the same .jpg suffix as the local
                    // export.
                    taskInfo.thumbFile.strRemotePathFileName = LocalPathToRemote(taskInfo.videoFile.strLocalPathFileName, VideoCommon.THUMBNAIL_LEVEL.MINI) + ".jpg";
                    m_BakMachine.FillFileInfo(Common.BAK_TYPE.VIDEO, false, null, taskInfo.thumbFile, pgr, false);
                }

                // The tip is reset whether or not the thumbnail was made.
                if(pgr != null)
                    pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.INVALID);
            }
        }

        if(bTPRet) tp.end(1, "LOGIC::DATA::DataGetterVideo::GetData()");

        return eResult;
    }
}
