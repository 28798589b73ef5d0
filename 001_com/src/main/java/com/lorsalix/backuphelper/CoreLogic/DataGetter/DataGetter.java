/*
 * Base for the per-type backup data getters. It binds a context and the backup machine, and names
 * the path transformer after the machine. Its GetData only checks storage space. Each subclass
 * sets m_eType in its constructor, calls this GetData first, and stops on any result other than
 * SUCCESS.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PathTransfromer;
import com.lorsalix.backuphelper.CoreLogic.Helper;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;

/**
 * <p/>
 * 该类是从某种类型中获取备份数据的基础类
 *
 */
public abstract class DataGetter extends PathTransfromer
{
    protected Context   m_Context;
    protected BakMachine    m_BakMachine;

    /**
     * @param context       上下文
     * @param bakMachine    备份状态机，此类执行时会根据任务的执行进行实时更新其内容
     */
    public DataGetter(Context context, BakMachine bakMachine)
    {
        // The machine description's name is handed to the path transformer, so the local and
        // remote path helpers used by subclasses are tied to this machine.
        super(bakMachine.GetDesc().strMachineName);
        m_Context = context;
        m_BakMachine = bakMachine;
    }

    /**
     * 获取从某种类型中获取备份数据
     *
     * @param info          获取备份数据的任务
     * @param stepGetter    备份步骤获取对象
     * @param pgr           导出进度回调函数
     *
     * @return 获取结果；存储空间不足时返回 FAIL_LUCK_EXTERN_STORAGE_SPACE
     */
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr)
    {
        // The check reads m_eType, so it relies on the subclass constructor having set the type
        // before GetData runs.
        if(!Helper.CheckIsSpaceEnough(m_eType))
            return Common.DATA_GET_RESULT.FAIL_LUCK_EXTERN_STORAGE_SPACE;
        return Common.DATA_GET_RESULT.SUCCESS;
    }
}
