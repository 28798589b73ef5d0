/*
 * Exports contacts for a backup task. After the base space check it sets the task's local export
 * path and the matching remote path, then writes the contacts there through ContactCommon. It
 * records how many contacts were written, and on success registers the file with the backup
 * machine.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;

/**
 * <p/>
 * 联系人获取备份数据类
 *
 */
public class DataGetterContact extends DataGetter
{
    public DataGetterContact(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.CONTACT;
    }

    /**
     * 获取联系人备份数据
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

        Assert.AST(info instanceof BakMachine.BackupTaskInfoContact);
        BakMachine.BackupTaskInfoContact cntTask = (BakMachine.BackupTaskInfoContact)info;

        // 导出联系人信息
        Assert.AST(cntTask.dataFile != null);
        cntTask.dataFile.strLocalPathFileName   = GetExportPathFileName(null);
        cntTask.dataFile.strRemotePathFileName  = LocalPathToRemote(cntTask.dataFile.strLocalPathFileName,null);
        // ExportFile returns the item count, with -1 meaning failure. That -1 is stored in
        // nItemCount as is.
        cntTask.nItemCount = ContactCommon.ExportFile(m_Context, cntTask.dataFile.strLocalPathFileName, pgr);
        if(cntTask.nItemCount != -1)
        {
            eRet = Common.DATA_GET_RESULT.SUCCESS;
        }
        else
        {
            eRet = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;
        }

        // FillFileInfo runs only on success. On failure the local and remote paths stay set on the
        // task.
        if(eRet == Common.DATA_GET_RESULT.SUCCESS)
        {
            m_BakMachine.FillFileInfo(cntTask.dataFile, pgr, Common.BAK_TYPE_BLOCK_CRYPTE[1]);
        }
        return eRet;
    }
}
