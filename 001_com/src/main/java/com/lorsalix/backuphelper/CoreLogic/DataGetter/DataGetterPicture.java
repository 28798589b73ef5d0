/*
 * Backs up one picture and builds its two thumbnail levels. After the base GetData succeeds, it
 * sets the image's remote path and backup state through the shared BakMachine. If the image is not
 * already backed up, each of levels 1 and 2 either reuses the system thumbnail or the original
 * file, or decodes, scales, optionally crops and saves a new bitmap under that level's export
 * path. m_param is reused for every size lookup, so its contents depend on call order. Paths of
 * generated files are collected so they can be deleted when a later step fails.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupCellBaseInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PictureCommon;
import com.lorsalix.backuphelper.CoreLogic.Helper;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Common.ImageUtil;

import java.io.File;

/**
 *-------------------------------------------------
 *
 *  功能： 备份图片
 *
 *-------------------------------------------------
 */

public class DataGetterPicture extends DataGetter
{
	public DataGetterPicture(Context context, BakMachine bakMachine)
	{
		super(context, bakMachine);
		// Tags this getter with the picture backup type.
		m_eType = Common.BAK_TYPE.PICTURE;
	}

	/**
	 * Scratch holder: FillBitmapSize reads strPathFileName and writes nWidth/nHeight. It is filled
	 * first for the system thumbnail, then for the original, so the system sizes must be copied
	 * out before the second fill.
	 */
	private PictureCommon.ThumbnailParam m_param = new PictureCommon.ThumbnailParam();
	/**
	 * Export paths written during the current GetData call, cleared per image and used only for
	 * cleanup after a failure.
	 */
	private ArrayListEx<String> m_listExportThumbnailPath = new ArrayListEx<String>();

	@Override
	public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
	{
		// Any base result other than SUCCESS is returned unchanged, and no picture work is done.
		Common.DATA_GET_RESULT eResult = super.GetData(info, stepGetter, pgr);
		if(eResult == Common.DATA_GET_RESULT.SUCCESS)
		{
			Assert.AST(info instanceof BakMachine.BackupTaskInfoPicture);
			BakMachine.BackupTaskInfoPicture taskInfo = (BakMachine.BackupTaskInfoPicture)info;

			Assert.AST(taskInfo.imageFile != null);
			// A null level gives the remote path of the full image rather than of a thumbnail.
			taskInfo.imageFile.strRemotePathFileName = LocalPathToRemote(taskInfo.imageFile.strLocalPathFileName, null);
			m_BakMachine.FillFileInfo(taskInfo.imageFile, pgr, Common.BAK_TYPE_BLOCK_CRYPTE[11]);

			// When the original is already backed up, no thumbnails are built and
			// arrThumbnailFiles is left untouched.
			if(taskInfo.imageFile.eState != Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY)
			{
				// Step 1 生成缩略图
				if(pgr!=null) pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_GEN_THUMB);
				// These stay 0 when there is no system thumbnail, and are only read when one
				// exists.
				int nSysThumbWidth  = 0;
				int nSysThumbHeight	= 0;

				// ============ 利用系统缩略图 ============

				if(taskInfo.strSysThumbPathFileName != null)
				{
					m_param.strPathFileName = taskInfo.strSysThumbPathFileName;
					PictureCommon.FillBitmapSize(m_param);

					// Copied now because m_param is overwritten with the original image's size
					// below.
					nSysThumbWidth  = m_param.nWidth;
					nSysThumbHeight	= m_param.nHeight;
				}

				// ============ 生成各级缩略图片 ============

				m_param.lOrginalSize    = taskInfo.imageFile.lSize;
				m_param.strPathFileName	= taskInfo.imageFile.strLocalPathFileName;
				// From here on, m_param.nWidth/nHeight describe the original image, for the whole
				// level loop.
				PictureCommon.FillBitmapSize(m_param);

				// Path relative to the SD card root, appended to each level's export directory.
				String strTempLocalPath = taskInfo.imageFile.strLocalPathFileName.substring(Common.SDCARD_PATH_LENGTH);
				m_listExportThumbnailPath.clear();

				// Only levels 1 and 2 are handled. Entry 0 of arrThumbnailFiles is never set here.
				for(int i = 1; i < 3; ++i)
				{
					// 判断是否可用系统/原图的缩略图，简称可用图

					boolean bUseOrignalImage = false;
					String	strReusePicturePathFileName = null;

					// -1- 判断是否可以用系统图

					if (taskInfo.strSysThumbPathFileName != null)
					{
						int nShortBorderLength;

						// 1. 取系统图最短边和规定边长比
						// 2. 判断小于20%

						if (nSysThumbHeight > nSysThumbWidth) {
							nShortBorderLength = nSysThumbWidth;
						} else {
							nShortBorderLength = nSysThumbHeight;
						}
						// Relative gap between the short side and the level's border. For example,
						// 220 against a 200 border gives 0.1 and the image is reused, while 100
						// gives -0.5 and it is not.
						float fDiffRange = nShortBorderLength / PictureCommon.THUMBNAIL_BORDER_LENGTH[i] - 1;
						if( fDiffRange < 0.2f && fDiffRange > -0.2f )
						{
							strReusePicturePathFileName = taskInfo.strSysThumbPathFileName;
						}
					}

					// -2- 判断原图是否可用

					int nShortBorderLength;

					// 1. 判断原图可用
					// 2. 取原图最短边和规定边长比
					// 3. 判断小于20%

					if( m_param.nHeight > m_param.nWidth )
						nShortBorderLength = m_param.nWidth;
					else
						nShortBorderLength = m_param.nHeight;
					// Only the upper bound is checked, so an original smaller than the border is
					// also reused rather than enlarged. This test runs after the system one and
					// overrides its choice.
					if( nShortBorderLength / PictureCommon.THUMBNAIL_BORDER_LENGTH[i] - 1 < 0.2f )
					{
						bUseOrignalImage = true;
						strReusePicturePathFileName = taskInfo.imageFile.strLocalPathFileName;
					}

					// -3- 判断生成图将使用的原始图片

					String strGenThumbSrcPicturePathFileName = null;

					// A generation source is chosen only when neither the system thumbnail nor the
					// original can be reused.
					if(strReusePicturePathFileName==null)
					{
						// 不复用系统图，满足条件的可生成，否则使用原图

						if (taskInfo.strSysThumbPathFileName != null &&
								(nSysThumbHeight != m_param.nHeight || nSysThumbWidth != m_param.nWidth))
						{
							// 1. 取系统图最短边
							// 2. 判断大于对应的分辨率（才会进行保存，否则会放大）

							if( nSysThumbHeight > nSysThumbWidth )
								nShortBorderLength = nSysThumbWidth;
							else
								nShortBorderLength = nSysThumbHeight;
							// The system thumbnail is a source only if it differs in size from the
							// original and its short side exceeds the border, so it is scaled
							// down, never up.
							if( nShortBorderLength > (int)PictureCommon.THUMBNAIL_BORDER_LENGTH[i] )
							{
								strGenThumbSrcPicturePathFileName = taskInfo.strSysThumbPathFileName;
							}
						}

						// Fallback: generate from the original image.
						if( strGenThumbSrcPicturePathFileName==null )
						{
							// 系统图不使用，最终使用原图

							strGenThumbSrcPicturePathFileName = taskInfo.imageFile.strLocalPathFileName;
						}
					}

					// A fresh entry per level replaces whatever the task held before.
					taskInfo.arrThumbnailFiles[i] = new BackupCellBaseInfo();

					PictureCommon.THUMBNAIL_LEVEL eLevel = PictureCommon.THUMBNAIL_LEVEL.GetType(i);

					if( strReusePicturePathFileName != null )
					{
						// 可用图，直接复用，不导出文件
						// 若为原图，会在填充信息后更改状态。

						taskInfo.arrThumbnailFiles[i].bIsExportFile 	= false;
						taskInfo.arrThumbnailFiles[i].strLocalPathFileName = strReusePicturePathFileName;
						// The remote name comes from the original's local path plus the level, the
						// same as for a generated file.
						taskInfo.arrThumbnailFiles[i].strRemotePathFileName = LocalPathToRemote(taskInfo.imageFile.strLocalPathFileName, eLevel);
					}
					else
					{
						// 生成保存
						// 1. 生成前检查空间是否足够
						// 2. 空间不足的情况直接走失败返回流程

						float fMulti = (PictureCommon.THUMBNAIL_BORDER_LENGTH[i] * PictureCommon.THUMBNAIL_BORDER_LENGTH[i]) / (m_param.nWidth * m_param.nHeight);
						// Estimates the output size by scaling the original's byte size by the
						// ratio of the border squared to the original's pixel count.
						long lThumbSize = (long)(taskInfo.imageFile.lSize * fMulti);

						if( Helper.GetSdFreeSpace() < lThumbSize )
						{
							eResult = Common.DATA_GET_RESULT.FAIL_LUCK_EXTERN_STORAGE_SPACE;
							// The break leaves the level loop; the cleanup below removes files
							// already written.
							break;
						}

						// 1. 生成缩分比例scale
						// 2. decode生成bmp
						// 3. 根据情况是否剪切
						// 4. 保存文件

						int 	nThumbBorderLength 	= (int)(PictureCommon.THUMBNAIL_BORDER_LENGTH[i]);
						float 	fScale;

						// The scale is computed from the dimensions of whichever file will be
						// decoded.
						if(AlgoString.isEqual(strGenThumbSrcPicturePathFileName, taskInfo.imageFile.strLocalPathFileName))
							fScale = ImageUtil.getImageFitToSizeScale(m_param.nWidth, m_param.nHeight, nThumbBorderLength, nThumbBorderLength);
						else
							fScale = ImageUtil.getImageFitToSizeScale(nSysThumbWidth, nSysThumbHeight, nThumbBorderLength, nThumbBorderLength);

						BitmapFactory.Options opt = new BitmapFactory.Options();
						// The fit scale is truncated to an integer sample size; the decoder treats
						// values below 1 as 1.
						opt.inSampleSize=(int)fScale;
						// decodeFile returns null when the file cannot be decoded, which is
						// reported as a thumbnail failure.
						Bitmap bmp = BitmapFactory.decodeFile(strGenThumbSrcPicturePathFileName, opt);

						if(bmp == null)
						{
							eResult = Common.DATA_GET_RESULT.FAIL_CREATE_THUMBNAIL_EXCEPTION;
							break;
						}

						if( PictureCommon.THUMBNAIL_NEED_CLIP_BORDER[i] )
						{
							// Centre-crops to at most border×border. For example, a 400×300 bitmap
							// with a 200 border is cut at (100,50) to 200×200.
							bmp = ImageUtil.clipBitmap(bmp,
									Math.max((bmp.getWidth()-nThumbBorderLength)/2, 0),
									Math.max((bmp.getHeight()-nThumbBorderLength)/2, 0),
									Math.min(nThumbBorderLength, bmp.getWidth()),
									Math.min(nThumbBorderLength, bmp.getHeight()));

							if(bmp == null)
							{
								eResult = Common.DATA_GET_RESULT.FAIL_CREATE_THUMBNAIL_EXCEPTION;
								break;
							}
						}

						String strThumbnailExportPath = GetExportPath(eLevel) + strTempLocalPath;
						// Recorded before saving, so a partly written file is also deleted on
						// failure.
						m_listExportThumbnailPath.add(strThumbnailExportPath);
                        // Creates the directory and removes any earlier file at this path before
                        // writing.
                        Util.MakeSureExistPathAndNoExistFile(strThumbnailExportPath);

						if(!PictureCommon.SaveBitmapToFile(bmp, strThumbnailExportPath))
						{
							eResult = Common.DATA_GET_RESULT.FAIL_CREATE_THUMBNAIL_EXCEPTION;
							break;
						}

						taskInfo.arrThumbnailFiles[i].bIsExportFile = true;
						taskInfo.arrThumbnailFiles[i].strLocalPathFileName = strThumbnailExportPath;
						taskInfo.arrThumbnailFiles[i].strRemotePathFileName = LocalPathToRemote(taskInfo.imageFile.strLocalPathFileName,  eLevel);
					}

					// Thumbnails pass false where the original passed its crypt-table entry.
					m_BakMachine.FillFileInfo(taskInfo.arrThumbnailFiles[i], pgr, false);

					// A level that points at the original image file is not reported as never
					// backed up.
					if(bUseOrignalImage && taskInfo.arrThumbnailFiles[i].eState == Common.FILE_REMOTE_BAK_STATE.NEVER_BAK_YET)
					{
						taskInfo.arrThumbnailFiles[i].eState = Common.FILE_REMOTE_BAK_STATE.EXIST_IN_HISTORY;
					}

				}	// Loop Level

				// 再设置一下状态，表明已经越过了生成缩略图的状态。

				if(pgr!=null) pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.INVALID);

			}	// END of (状态不为备份已存)

			// Generated thumbnails are deleted on failure only when the Debug flag allows it.
			if(eResult!=Common.DATA_GET_RESULT.SUCCESS)
			{
				if (Debug.bRemoveExportFile)
				{
					for(String temp : m_listExportThumbnailPath)
						(new File(temp)).delete();
				}
			}
		}

		return eResult;
	}
}
