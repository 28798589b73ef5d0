/*
 * Hotspot getter whose GetData runs only the base storage-space check for the hotspot type and
 * then reports SUCCESS. It writes nothing to the task and produces no file here.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;

/**
 * <p/>
 * 热点获取备份数据类
 *
 */
public class DataGetterHotPot extends DataGetter
{
    public DataGetterHotPot(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.HOT_POT;
    }

    /**
     * 获取热点备份数据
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
        // Any non-SUCCESS result from the space check is returned unchanged before the final
        // SUCCESS.
        Common.DATA_GET_RESULT eRet = super.GetData(info, stepGetter, pgr);
        if(eRet != Common.DATA_GET_RESULT.SUCCESS)
            return eRet;

        return Common.DATA_GET_RESULT.SUCCESS;
    }
}
