/*
 * Bluetooth getter whose GetData runs only the base storage-space check for the bluetooth type and
 * then reports SUCCESS. The task, step getter and progress callback are left untouched, so no file
 * is produced for this type here.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;

/**
 * <p/>
 * 蓝牙获取备份数据类
 *
 */
public class DataGetterBlueTooth extends DataGetter
{
    public DataGetterBlueTooth(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.BLUE_TOOTH;
    }

    /**
     * 获取蓝牙备份数据
     *
     * @param info          获取备份数据的任务
     * @param stepGetter    备份步骤获取对象
     * @param pgr           导出进度回调函数
     *
     * @return 获取结果
     */
    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
    {
        // A space failure from the base check is passed back unchanged.
        Common.DATA_GET_RESULT eRet = super.GetData(info, stepGetter, pgr);
        if(eRet != Common.DATA_GET_RESULT.SUCCESS)
            return eRet;
        return Common.DATA_GET_RESULT.SUCCESS;
    }


}
