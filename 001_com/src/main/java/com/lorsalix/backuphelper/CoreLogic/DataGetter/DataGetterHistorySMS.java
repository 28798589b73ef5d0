/*
 * Exports text messages for a backup task. After the base space check it sets the task's local
 * export path and its remote counterpart, then writes the messages there through HistorySMSCommon
 * with the step getter and progress callback. It stores the returned count, and registers the file
 * with the backup machine only on success.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;

/**
 * <p/>
 * 短信获取备份数据类
 *
 */
public class DataGetterHistorySMS extends DataGetter
{
    public DataGetterHistorySMS(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.HISTORY_SMS;
    }

    /**
     * 获取短信备份数据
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
        Common.DATA_GET_RESULT eRet = super.GetData(info, stepGetter, pgr);
        if(eRet != Common.DATA_GET_RESULT.SUCCESS)
            return eRet;

        Assert.AST(info instanceof BakMachine.BackupTaskInfoHistorySMS);
        BakMachine.BackupTaskInfoHistorySMS histSmsTask = (BakMachine.BackupTaskInfoHistorySMS)info;

        // 导出短信信息
        Assert.AST(histSmsTask.dataFile != null);
        histSmsTask.dataFile.strLocalPathFileName = GetExportPathFileName(null);
        histSmsTask.dataFile.strRemotePathFileName = LocalPathToRemote(histSmsTask.dataFile.strLocalPathFileName,null);
        // The returned count doubles as the status: -1 means the export failed, and any other
        // value is taken as the number of messages written.
        histSmsTask.nItemCount = HistorySMSCommon.ExportFile(m_Context, histSmsTask.dataFile.strLocalPathFileName, stepGetter,pgr);
        if(histSmsTask.nItemCount != -1)
        {
            eRet = Common.DATA_GET_RESULT.SUCCESS;
        }
        else
        {
            eRet = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;
        }

        if(eRet == Common.DATA_GET_RESULT.SUCCESS)
        {
            // Registration is skipped on failure, leaving the paths set on the task and nItemCount
            // at -1.
            m_BakMachine.FillFileInfo(histSmsTask.dataFile, pgr, Common.BAK_TYPE_BLOCK_CRYPTE[3]);
        }
        return eRet;
    }
}
