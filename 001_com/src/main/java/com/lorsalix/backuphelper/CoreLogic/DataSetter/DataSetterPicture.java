/*
 * Restores one image file by moving it from its temporary extraction path to its local path, then
 * asking the media scanner to index it. If a file already exists at the local path, REPLACE and
 * MERGE_LOCALDISCARD delete it first. MERGE_LOCALRESERVE ends in FAIL and leaves both files in
 * place. A missing source file gives FAIL_SRC_FILE_NOT_EXIST.
 */
package com.lorsalix.backuphelper.CoreLogic.DataSetter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import static com.lorsalix.backuphelper.Base.Common.Assert.AST;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Common.Common.BAK_TYPE;
import com.lorsalix.backuphelper.Common.Common.DATA_SET_RESULT;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper.RestoreTaskInfo;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper.RestoreTaskInfoPicture;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;

public class DataSetterPicture extends DataSetter
{
	public DataSetterPicture(Context context)
	{
		super(context);
		m_eType	= BAK_TYPE.PICTURE;
	}

	@Override public DATA_SET_RESULT SetData(RestoreTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
	{
		super.SetData(info, stepGetter, pgr);

		AST(info instanceof RestoreTaskInfoPicture);
		RestoreTaskInfoPicture taskInfo	= (RestoreTaskInfoPicture)info;

		AST(taskInfo.imageFile != null);

		DATA_SET_RESULT eResult = DATA_SET_RESULT.SUCCESS;

		File	fileSrc	= new File(taskInfo.imageFile.strTempPathFileName);
		if(fileSrc.exists())
		{
			File	fileDst	= new File(taskInfo.imageFile.strLocalPathFileName);
			// With no file at the local path, every mode goes straight to the move.
			if(fileDst.exists())
			{
				switch (info.eMode)
				{
					case MERGE_LOCALDISCARD:
					case REPLACE:
						// If the old image cannot be deleted, the move is skipped and FAIL is
						// returned.
						if(!fileDst.delete())
						{
							eResult = DATA_SET_RESULT.FAIL;
						}
						break;
					case MERGE_LOCALRESERVE:/*图片文件本地文件及媒体库数据不做操作*/
						//始终不跳过
						AST(false);
						eResult = DATA_SET_RESULT.SUCCESS_SKIP_LOCAL_FILE;
						// This assignment overrides the one above it, so this case returns FAIL.
						eResult = DATA_SET_RESULT.FAIL;
						break;
					default:
						AST(false);
						eResult	= DATA_SET_RESULT.FAIL;
						break;
				}
			}
			// 导入
			if (eResult == DATA_SET_RESULT.SUCCESS)
			{
				// Parent directories of the local path are created first. If that fails, the
				// result is FAIL_IMPORT_FILE.
				if (!Util.BuildPath(AlgoPath.getPath(taskInfo.imageFile.strLocalPathFileName)))
				{
					eResult = DATA_SET_RESULT.FAIL_IMPORT_FILE;
				}
				else
				{
					// renameTo moves the temporary file rather than copying it. A failed move, for
					// example across file systems, gives FAIL_IMPORT_FILE.
					if (!fileSrc.renameTo(fileDst))
					{
						eResult = DATA_SET_RESULT.FAIL_IMPORT_FILE;
					}
					else
					{
						Uri localUri = Uri.fromFile(fileDst);
						// The scan broadcast goes out only after a successful move, so the scanner
						// sees the image at its final path.
						Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
						m_Context.sendBroadcast(localIntent);
					}
				}
			}
		}
		else
		{
			eResult	= DATA_SET_RESULT.FAIL_SRC_FILE_NOT_EXIST;
		}

		return eResult;
	}
}
