/*
 * Restores one backed-up video by moving its temp file to the recorded local path, handling an
 * existing target according to the restore mode, and then asks the media scanner to index the new
 * file. The file is moved rather than copied, so the temp file no longer exists after a successful
 * restore.
 */
package com.lorsalix.backuphelper.CoreLogic.DataSetter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;

public class DataSetterVideo extends DataSetter {

    public DataSetterVideo(Context ctx )
    {
        super( ctx );
        m_eType = Common.BAK_TYPE.VIDEO;
    }

    @Override
    public Common.DATA_SET_RESULT SetData( InstallHelper.RestoreTaskInfo info, WorkingStepGetter stpGetter, TaskProgressCallBack pgr )
    {
        super.SetData( info, stpGetter, pgr );
        Assert.AST( info instanceof InstallHelper.RestoreTaskInfoVideo );
        InstallHelper.RestoreTaskInfoVideo taskinfo = (InstallHelper.RestoreTaskInfoVideo)info;

        // The file entry must be present, because both paths below are read from it.
        Assert.AST( null != taskinfo.videoFile );

        Common.DATA_SET_RESULT eResult = Common.DATA_SET_RESULT.SUCCESS;

        File src = new File( taskinfo.videoFile.strTempPathFileName );
        // A missing temp file fails at once, before the target is checked or changed.
        if( !src.exists() )
            return Common.DATA_SET_RESULT.FAIL_SRC_FILE_NOT_EXIST;

        File dst = new File( taskinfo.videoFile.strLocalPathFileName );
        if( dst.exists() )
        {
            // An existing target is deleted for REPLACE and MERGE_LOCALDISCARD; every other mode
            // ends in FAIL.
            switch( info.eMode )
            {

            case REPLACE            :
            case MERGE_LOCALDISCARD :
                if( !dst.delete() )
                    eResult = Common.DATA_SET_RESULT.FAIL;
                break;

            case MERGE_LOCALRESERVE :
                eResult = Common.DATA_SET_RESULT.SUCCESS_SKIP_LOCAL_FILE;
                Assert.AST( false );
                eResult = Common.DATA_SET_RESULT.FAIL;
                break;

            default:
                Assert.AST( false );
                eResult = Common.DATA_SET_RESULT.FAIL;
                break;
            }
        }

        if( Common.DATA_SET_RESULT.FAIL == eResult )
            return eResult;

        // This runs only when no step above failed. A failed rename reports FAIL_IMPORT_FILE.
        if( !Util.BuildPath( AlgoPath.getPath( taskinfo.videoFile.strLocalPathFileName ) ) ||
            !src.renameTo( dst ) )
        {
            eResult = Common.DATA_SET_RESULT.FAIL_IMPORT_FILE;
        }
        else
        {
            //mark: 通知媒体库扫描新导入的文件
            Uri uri = Uri.fromFile(dst);
            // The scan broadcast makes the moved file visible to media apps without waiting for a
            // full media rescan.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            m_Context.sendBroadcast(intent);
        }

        return eResult;
    }

}
