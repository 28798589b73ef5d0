/*
 * Restores the wallpaper from a backed-up image. In MERGE_LOCALRESERVE mode the current wallpaper
 * is kept and skipping is reported. In every other mode the temp image is decoded and passed to
 * WallpaperManager, and a failed decode or a failed set both yield FAIL.
 */
package com.lorsalix.backuphelper.CoreLogic.DataSetter;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper;

import java.io.IOException;

public class DataSetterWallPaper extends DataSetter {

    public DataSetterWallPaper( Context ctx )
    {
        super( ctx );
        m_eType = Common.BAK_TYPE.WALL_PAPER;
    }

    @Override
    public Common.DATA_SET_RESULT SetData( InstallHelper.RestoreTaskInfo info, WorkingStepGetter stpGetter, TaskProgressCallBack pgr )
    {
        super.SetData( info, stpGetter, pgr );

        // The progress callback is optional; when one is given, it is told that wallpaper is being
        // restored.
        if( null != pgr )
            pgr.SetBakType( Common.BAK_TYPE.WALL_PAPER );

        Assert.AST( info instanceof InstallHelper.RestoreTaskInfoWallPaper );
        InstallHelper.RestoreTaskInfoWallPaper taskInfo = (InstallHelper.RestoreTaskInfoWallPaper)info;

        Assert.AST( null != taskInfo.imageFile );

        Common.DATA_SET_RESULT eRet = Common.DATA_SET_RESULT.SUCCESS;
        // The reserve mode leaves the device wallpaper as it is and reports a skip rather than a
        // failure.
        if( info.eMode == Common.RESTORE_MODE.MERGE_LOCALRESERVE )
        {
            eRet = Common.DATA_SET_RESULT.SUCCESS_SKIP_LOCAL_FILE;
        }
        else
        {

            WallpaperManager wpm = WallpaperManager.getInstance( m_Context );

            Bitmap b = null;
            try
            {
                // decodeFile returns null for a missing or unreadable image instead of throwing,
                // so null is checked separately from the IOException below.
                b = BitmapFactory.decodeFile( taskInfo.imageFile.strTempPathFileName );
                if( null == b )
                    eRet = Common.DATA_SET_RESULT.FAIL;
                else
                    wpm.setBitmap(b);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                eRet = Common.DATA_SET_RESULT.FAIL;
            }
        }

        return eRet;
    }
}
