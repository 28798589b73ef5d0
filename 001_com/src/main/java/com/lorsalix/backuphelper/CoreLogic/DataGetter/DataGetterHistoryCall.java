/*
 * Exports the call history for a backup task. After the base space check it sets the task's local
 * export path and its remote counterpart, then writes the call records through HistoryCallCommon.
 * It stores the returned record count, and registers the file with the backup machine only when
 * that export succeeded.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;

/**
 * <p/>
 * 通话记录获取备份数据类
 *
 */
public class DataGetterHistoryCall extends DataGetter
{
    public DataGetterHistoryCall(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.HISTORY_CALL;
    }

    /**
     * 获取通话记录备份数据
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

        Assert.AST(info instanceof BakMachine.BackupTaskInfoHistoryCall);
        BakMachine.BackupTaskInfoHistoryCall histCallTask = (BakMachine.BackupTaskInfoHistoryCall)info;

        // 导出通话记录信息
        Assert.AST(histCallTask.dataFile != null);
        histCallTask.dataFile.strLocalPathFileName  = GetExportPathFileName(null);
        histCallTask.dataFile.strRemotePathFileName = LocalPathToRemote(histCallTask.dataFile.strLocalPathFileName,null);
        // Unlike the contact export, the step getter is passed on here along with the progress
        // callback. A return of -1 marks failure and is kept in nItemCount.
        histCallTask.nItemCount = HistoryCallCommon.ExportFile(m_Context, histCallTask.dataFile.strLocalPathFileName, stepGetter, pgr);
        if(histCallTask.nItemCount != -1)
        {
            eRet = Common.DATA_GET_RESULT.SUCCESS;
        }
        else
        {
            eRet = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;
        }

        if(eRet == Common.DATA_GET_RESULT.SUCCESS)
        {
            // File info is filled only after a successful export. On failure the computed paths
            // remain on the task, but the file is not registered.
            m_BakMachine.FillFileInfo(histCallTask.dataFile, pgr, Common.BAK_TYPE_BLOCK_CRYPTE[2]);
        }

        return eRet;
    }

}
