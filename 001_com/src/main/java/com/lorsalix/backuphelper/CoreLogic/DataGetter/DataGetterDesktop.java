/*
 * Desktop getter that builds a launcher data reader from the context when it is constructed, while
 * its GetData returns FAIL at once.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop.GetLauncherData;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;

/**
 * <p/>
 * 桌面获取备份数据类
 *
 */
public class DataGetterDesktop extends DataGetter
{
    private GetLauncherData m_LaunCherData;

    public DataGetterDesktop(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.DESKTOP;
        m_LaunCherData = new GetLauncherData(context);
    }

    /**
     * 获取桌面备份数据（尚未支持，总是返回 FAIL）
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
        // Unlike the other getters, no base space check runs here. FAIL is returned even when
        // storage is sufficient, and the task is left unchanged.
        return Common.DATA_GET_RESULT.FAIL;
    }
}
