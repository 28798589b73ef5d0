/*
 * Restores one audio file by moving it from its temporary path to its local path and then asking
 * the media scanner to index it. The local path in the task info is rewritten in place when it
 * falls in a system folder, so the caller's object holds the final location afterwards. An
 * existing local file is resolved by the restore mode before any move. TestPerf timing brackets
 * the work and is closed only when begin returned true.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Common.DATA_SET_RESULT;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;

public class DataSetterMusic extends DataSetter {

    public DataSetterMusic(Context context, InstallHelper ih) {
        super(context, ih);
        m_eType = Common.BAK_TYPE.MUSIC;
    }

    @Override
    public DATA_SET_RESULT SetData(InstallHelper.RestoreTaskInfo info, KeepWorkCallBack kwcb, TaskProgressCallBack pgr) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::DATA::DataSetterMusic::SetData()");

        super.SetData(info,kwcb,pgr);
        Assert.AST(info instanceof InstallHelper.RestoreTaskInfoMusic);
        // If the assert above does not stop a different info type, this cast throws
        // ClassCastException.
        InstallHelper.RestoreTaskInfoMusic taskInfo = (InstallHelper.RestoreTaskInfoMusic)info;

        Assert.AST(taskInfo.audioFile!=null);

        DATA_SET_RESULT eResult = DATA_SET_RESULT.SUCCESS;

        // 检查本地路径有没有系统界面上看不见的子文件夹，如果有则替换根目录为Common.TRANSFER_PATH下
        String strRoot = Util.GetSystemFolder(taskInfo.audioFile.strLocalPathFileName);
        // A non-null result means the local path lies in a system folder. The file is then
        // redirected under Common.TRANSFER_PATH, keeping what AlgoPath.getRight returns from the
        // old path.
        if( strRoot != null )
        {
            taskInfo.audioFile.strLocalPathFileName = Common.TRANSFER_PATH + AlgoPath.getRight(taskInfo.audioFile.strLocalPathFileName);
        }

        // Identical paths mean the file is already in place. Only the scan is requested and the
        // result stays SUCCESS, with no existence check.
        if(AlgoString.isEqual(taskInfo.audioFile.strLocalPathFileName,taskInfo.audioFile.strTempPathFileName))
        {
            Uri uri = Uri.fromFile(new File(taskInfo.audioFile.strLocalPathFileName));
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
            m_Context.sendBroadcast(intent);
        }
        else
        {
            File fileSrc = new File(taskInfo.audioFile.strTempPathFileName);
            if(fileSrc.exists())
            {
                File fileDst = new File(taskInfo.audioFile.strLocalPathFileName);
                if(fileDst.exists())
                {
                    // REPLACE and MERGE_LOCALDISCARD delete the local file, failing if the delete
                    // fails. MERGE_LOCALRESERVE keeps it and reports SUCCESS_SKIP_LOCAL_FILE. Any
                    // other mode asserts and fails.
                    switch(info.eMode)
                    {
                        case REPLACE:
                        case MERGE_LOCALDISCARD:
                            boolean bRet = fileDst.delete();
                            if(!bRet)
                                eResult = DATA_SET_RESULT.FAIL;
                            break;

                        case MERGE_LOCALRESERVE:
                            eResult = DATA_SET_RESULT.SUCCESS_SKIP_LOCAL_FILE;
                            break;

                        default:
                            Assert.AST(false);
                            eResult = DATA_SET_RESULT.FAIL;
                            break;
                    }
                }

                // Only an untouched SUCCESS leads to the move, so a kept or undeletable local file
                // is never overwritten.
                if( eResult == DATA_SET_RESULT.SUCCESS )
                {
                    // Short-circuit: MoveFile, which receives kwcb, runs only if the parent folder
                    // could be built.
                    boolean bRet = Util.BuildPath(AlgoPath.getPath(taskInfo.audioFile.strLocalPathFileName))
                            && Util.MoveFile(fileSrc,fileDst,kwcb);
                    if(bRet)
                    {
                        Uri uri = Uri.fromFile(fileDst);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
                        m_Context.sendBroadcast(intent);
                    }
                    else
                    {
                        // Reached by either a failed folder build or a failed move.
                        eResult = DATA_SET_RESULT.FAIL_IMPORT_FILE;
                    }
                }
            }
            else
            {
                // Without a temporary file nothing is moved or scanned.
                eResult = DATA_SET_RESULT.FAIL_SRC_FILE_NOT_EXIST;
            }
        }

        if(bTPRet)
            tp.end(1, "LOGIC::DATA::DataSetterMusic::SetData()");

        return eResult;
    }
}
