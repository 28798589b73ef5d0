/*
 * Prepares one picture for backup: after the base getter succeeds, it names the remote copy of the
 * original and lets BakMachine fill that file's backup info. Unless the original is already backed
 * up, it then supplies a thumbnail for indexes 1 and 2 of arrThumbnailFiles. For each index it
 * reuses the system thumbnail when its short side is close to the target border, or uses the
 * original when the original is small enough; otherwise it decodes, crops and saves a JPEG under
 * that level's export path. m_param is shared scratch space for bitmap sizes, and
 * m_listExportThumbnailPath collects the files written in this call so they can be deleted if the
 * call fails.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupCellBaseInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PictureCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Common.ImageUtil;

import java.io.File;

public class DataGetterPicture extends DataGetter
{
    /**
     * Scratch input and output for PictureCommon.FillBitmapSize. It is filled first for the system
     * thumbnail and then for the original, so from then on its width and height describe the
     * original. It is shared across calls, so two GetData calls running at once on one instance
     * would overwrite each other's sizes.
     */
    private PictureCommon.ThumbnailParam    m_param                     = new PictureCommon.ThumbnailParam();
    /**
     * Export files written during the current GetData call. The list is cleared before each
     * thumbnail pass and walked to delete the files when the call ends in failure and
     * Debug.bRemoveExportFile is set.
     */
    private ArrayListEx<String>             m_listExportThumbnailPath   = new ArrayListEx<>();

    public DataGetterPicture(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.PICTURE;
    }

    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo info, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        TestPerf tp = TestPerf.getInstance();
        // tp.end is called at the end only when begin returned true, which keeps the performance
        // markers paired.
        boolean bTPRet = tp.begin(1, "LOGIC::DATA::DataGetterPicture::GetData()");

        // All picture-specific work depends on the base getter succeeding; any other result is
        // returned unchanged.
        Common.DATA_GET_RESULT eResult = super.GetData(info, kwcb, pgr);

        if(eResult == Common.DATA_GET_RESULT.SUCCESS)
        {
            Assert.AST(info instanceof BakMachine.BackupTaskInfoPicture);
            BakMachine.BackupTaskInfoPicture taskInfo =  (BakMachine.BackupTaskInfoPicture)info;

            // 获取原始图片信息
            Assert.AST(taskInfo.imageFile != null);
            // A null level is passed for the original, while each thumbnail below passes its own
            // THUMBNAIL_LEVEL.
            taskInfo.imageFile.strRemotePathFileName = LocalPathToRemote(taskInfo.imageFile.strLocalPathFileName, null);
            m_BakMachine.FillFileInfo(Common.BAK_TYPE.PICTURE, true, null, taskInfo.imageFile, pgr, Common.BAK_TYPE.BLOCK_CRYPTE[11]);

            // FillFileInfo has set the original's state. When that state is BAK_ALREADY, no
            // thumbnails are produced and arrThumbnailFiles is left as it was.
            if(taskInfo.imageFile.eState != Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY)
            {
                if(pgr != null)
                    pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_GEN_THUMB);

                int nSysThumbWidth  = 0;
                int nSysThumbHeight = 0;

                // The system thumbnail is measured once, before the loop. Without one, both sizes
                // stay 0 and the reuse check below is skipped.
                if(taskInfo.strSysThumbPathFileName != null)
                {
                    m_param.strPathFileName = taskInfo.strSysThumbPathFileName;
                    PictureCommon.FillBitmapSize(m_param);

                    nSysThumbWidth  = m_param.nWidth;
                    nSysThumbHeight = m_param.nHeight;
                }


                // This overwrites m_param, which is why the system thumbnail's size had to be
                // copied out first.
                m_param.lOrginalSize    = taskInfo.imageFile.lSize;
                m_param.strPathFileName = taskInfo.imageFile.strLocalPathFileName;
                PictureCommon.FillBitmapSize(m_param);

                // Drops the SD card prefix so the same relative path can be appended to each
                // level's export directory. The local path must be at least SDCARD_PATH_LENGTH
                // characters long.
                String strTempLocalPath = taskInfo.imageFile.strLocalPathFileName.substring(Common.SDCARD_PATH_LENGTH);
                m_listExportThumbnailPath.clear();

                // Runs for levels 1 and 2 only; index 0 of arrThumbnailFiles is not touched here.
                // A break on any failure skips the remaining levels.
                for(int i=1; i < 3; i++)
                {
                    boolean bUseOrignalImage = false;

                    // 使用原始大小时只需要本地备份 不需要在缓存中生成
                    String strReusePicturePathFileName = null;
                    if(taskInfo.strSysThumbPathFileName != null)
                    {
                        int nShortBorderLength = (nSysThumbHeight > nSysThumbWidth) ? nSysThumbWidth : nSysThumbHeight;
                        // Relative gap between the short side and the target border. For example,
                        // a short side of 230 against a border of 200 gives 0.15, which is inside
                        // the ±0.2 window, so the system thumbnail is reused.
                        float fDiffRange = ((float)nShortBorderLength / PictureCommon.THUMBNAIL_BORDER_LENGTH[i]) - 1;

                        if(fDiffRange < 0.2f  && fDiffRange > -0.2f)
                            strReusePicturePathFileName = taskInfo.strSysThumbPathFileName;
                    }

                    int nShortBorderLength = (m_param.nHeight > m_param.nWidth) ? m_param.nWidth : m_param.nHeight;
                    float fDiffRange = ((float)nShortBorderLength / PictureCommon.THUMBNAIL_BORDER_LENGTH[i]) - 1.0f;
                    // There is no lower bound here: any original whose short side is below 1.2
                    // times the target border is used as it is. Because this is assigned after the
                    // system thumbnail check, it overrides that choice.
                    if(fDiffRange < 0.2f)
                    {
                        bUseOrignalImage = true;
                        strReusePicturePathFileName = taskInfo.imageFile.strLocalPathFileName;
                    }

                    // A fresh entry is created for every level, replacing any earlier one, before
                    // either branch fills it.
                    taskInfo.arrThumbnailFiles[i] = new BackupCellBaseInfo();
                    PictureCommon.THUMBNAIL_LEVEL eLevel = PictureCommon.THUMBNAIL_LEVEL.GetType(i);

                    // 重用已有的缩略图或使用原始图
                    if(strReusePicturePathFileName != null)
                    {
                        // A reused file is not an exported copy, so bIsExportFile is false and the
                        // file never enters the cleanup list. Its remote name is still derived
                        // from the original's path and this level.
                        taskInfo.arrThumbnailFiles[i].bIsExportFile         = false;
                        taskInfo.arrThumbnailFiles[i].strLocalPathFileName  = strReusePicturePathFileName;
                        taskInfo.arrThumbnailFiles[i].strRemotePathFileName = LocalPathToRemote(taskInfo.imageFile.strLocalPathFileName, eLevel);
                    }
                    else
                    {
                        // 估算缩略图大小 并检查剩余空间是否足够
                        float fMulti = (PictureCommon.THUMBNAIL_BORDER_LENGTH[i] * PictureCommon.THUMBNAIL_BORDER_LENGTH[i]) / (m_param.nWidth * m_param.nHeight);
                        // Estimated thumbnail bytes: the original's size scaled by the ratio of
                        // the target square's area to the original's pixel area.
                        long  l = (long)(taskInfo.imageFile.lSize * fMulti);
                        // Failing this space check stops all remaining levels and reports a lack
                        // of external storage.
                        if(Helper.GetSdFreeSpace() < l)
                        {
                            eResult = Common.DATA_GET_RESULT.FAIL_LUCK_EXTERN_STORAGE_SPACE;
                            break;
                        }


                        int nThumbBorderLength = (int)PictureCommon.THUMBNAIL_BORDER_LENGTH[i];
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        // inSampleSize makes BitmapFactory decode a reduced bitmap instead of the
                        // full image. The factor comes from fitting the original's width and
                        // height into the target square.
                        opt.inSampleSize = (int)ImageUtil.getImageFitToSizeScale(m_param.nWidth, m_param.nHeight, nThumbBorderLength, nThumbBorderLength);
                        Bitmap bmp = BitmapFactory.decodeFile(taskInfo.imageFile.strLocalPathFileName, opt);
                        if (bmp == null)
                        {
                            eResult = Common.DATA_GET_RESULT.FAIL_CREATE_THUMBNAIL_EXCEPTION;
                            break;
                        }

                        // 比较图片形状是否需要裁剪
                        if(PictureCommon.THUMBNAIL_NEED_CLIP_BORDER[i])
                        {
                            // Centre crop to at most a border-by-border square. For example, a
                            // 300x200 bitmap with a border of 200 is cut from x=50, y=0 at a size
                            // of 200x200. Offsets are clamped to 0 and sizes to the bitmap's own.
                            bmp = ImageUtil.clipBitmap(bmp, Math.max((bmp.getWidth() - nThumbBorderLength) / 2, 0), Math.max((bmp.getHeight() - nThumbBorderLength) / 2, 0), Math.min(nThumbBorderLength, bmp.getWidth()), Math.min(nThumbBorderLength, bmp.getHeight()));

                            if (bmp == null)
                            {
                                eResult = Common.DATA_GET_RESULT.FAIL_CREATE_THUMBNAIL_EXCEPTION;
                                break;
                            }
                        }

                        // The export path mirrors the original's location below this level's
                        // export directory.
                        String strThumbnailExportPath = GetExportPath(eLevel) + strTempLocalPath;
                        // Recorded before the save, so a file left by a failed save is also
                        // removed during cleanup.
                        m_listExportThumbnailPath.add(strThumbnailExportPath);

                        // 生成缩略图文件
                        Util.MakeSureExistPathAndNoExistFile(strThumbnailExportPath);
                        if (!PictureCommon.SaveBitmapToFile(bmp, Bitmap.CompressFormat.JPEG, strThumbnailExportPath))
                        {
                            eResult = Common.DATA_GET_RESULT.FAIL_CREATE_THUMBNAIL_EXCEPTION;
                            break;
                        }

                        taskInfo.arrThumbnailFiles[i].bIsExportFile         = true;
                        taskInfo.arrThumbnailFiles[i].strLocalPathFileName  = strThumbnailExportPath;
                        taskInfo.arrThumbnailFiles[i].strRemotePathFileName = LocalPathToRemote(taskInfo.imageFile.strLocalPathFileName, eLevel);
                    }

                    // Runs for both reused and generated thumbnails, so every entry has its backup
                    // state before the check below.
                    m_BakMachine.FillFileInfo(Common.BAK_TYPE.PICTURE, false, null, taskInfo.arrThumbnailFiles[i], pgr, false);

                    // 原始图大小 且 未进行备份时 将状态改为已在历史中 避免重复备份
                    if(bUseOrignalImage && (taskInfo.arrThumbnailFiles[i].eState == Common.FILE_REMOTE_BAK_STATE.NEVER_BAK_YET))
                        taskInfo.arrThumbnailFiles[i].eState = Common.FILE_REMOTE_BAK_STATE.EXIST_IN_HISTORY;
                }

                // Clears the thumbnail tip once the loop ends, including after a break.
                if(pgr != null)
                    pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.INVALID);
            }

            // Only export files from this call are deleted; reused system thumbnails and originals
            // never enter the list.
            if(eResult != Common.DATA_GET_RESULT.SUCCESS && Debug.bRemoveExportFile)
            {
                for(String temp: m_listExportThumbnailPath)
                    new File(temp).delete();
            }
        }

        if(bTPRet) tp.end(1, "LOGIC::DATA::DataGetterPicture::GetData()");
        return eResult;
    }
}
