/*
 * Restores a backed-up wallpaper image as one restore task. The base SetData runs first and the
 * progress callback is tagged with the wallpaper type. Unless the mode keeps local data, the image
 * file is decoded to a bitmap and handed to WallpaperManager. The result is SUCCESS,
 * SUCCESS_SKIP_LOCAL_FILE, or FAIL when decoding gives null or setting the wallpaper throws, and
 * TestPerf timing wraps the whole call.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.io.IOException;

public class DataSetterWallPaper extends DataSetter
{
    public DataSetterWallPaper(Context context, InstallHelper ih)
    {
        super(context, ih);
        m_eType = Common.BAK_TYPE.WALL_PAPER;
    }
    @Override
    public Common.DATA_SET_RESULT SetData(InstallHelper.RestoreTaskInfo info, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        TestPerf tp = TestPerf.getInstance();
        // The matching tp.end below is called only when begin returned true, so a refused timing
        // slot is never closed.
        boolean bTPRet = tp.begin(1, "LOGIC::DATA::DataSetterWallPaper::SetData()");
        super.SetData(info, kwcb, pgr); // 调用父类的SetData函数

        if (pgr != null)
        {
            pgr.SetBakType(Common.BAK_TYPE.WALL_PAPER);
        }


        Assert.AST(info instanceof InstallHelper.RestoreTaskInfoWallPaper);
        InstallHelper.RestoreTaskInfoWallPaper ri = (InstallHelper.RestoreTaskInfoWallPaper)info;
        Assert.AST(ri.imageFile != null);

        Common.DATA_SET_RESULT eResule = Common.DATA_SET_RESULT.SUCCESS;

        // MERGE_LOCALRESERVE keeps the device's current wallpaper, so the backed-up file is not
        // read at all and a skip result is reported instead of SUCCESS.
        if (info.eMode == Common.RESTORE_MODE.MERGE_LOCALRESERVE)
        {
            eResule = Common.DATA_SET_RESULT.SUCCESS_SKIP_LOCAL_FILE;
        }
        else
        {
            WallpaperManager wpm = WallpaperManager.getInstance(m_Context);
            try
            {
                Bitmap bitMap = BitmapFactory.decodeFile(ri.imageFile.strTempPathFileName);
                // BitmapFactory.decodeFile reports a missing or undecodable file by returning null
                // rather than throwing, so that case must be mapped to FAIL here.
                if (bitMap == null)
                {
                    eResule = Common.DATA_SET_RESULT.FAIL;
                }
                else
                {
                    wpm.setBitmap(bitMap);
                }
            } catch (IOException e)
            {
                // An IOException from setBitmap is logged and turned into FAIL so the method still
                // reaches the TestPerf end and returns normally.
                Lg.e(e);
                eResule = Common.DATA_SET_RESULT.FAIL;
            }
        }

        if (bTPRet)
        {
            tp.end(1, "LOGIC::DATA::DataSetterWallPaper::SetData()");
        }

        return eResule;
    }
}
