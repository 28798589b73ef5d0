/*
 * Prepares a music task for backup. After the base space check it derives the remote path of the
 * audio file, whose local path the task already carries, and registers that file with the backup
 * machine. No file is written here, since the audio file is used where it already lies.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;

/**
 * <p/>
 * 音频获取备份数据类
 *
 */
public class DataGetterMusic extends DataGetter
{
    public DataGetterMusic(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.MUSIC;
    }

    /**
     * 获取音频备份数据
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
        // 导出音频
        Assert.AST(info instanceof BakMachine.BackupTaskInfoMusic);
        BakMachine.BackupTaskInfoMusic mscTask = (BakMachine.BackupTaskInfoMusic)info;
        Assert.AST(mscTask.audioFile != null);
        // Only the remote name is set. strLocalPathFileName must already be filled in by whoever
        // built the task.
        mscTask.audioFile.strRemotePathFileName = LocalPathToRemote(mscTask.audioFile.strLocalPathFileName, null);

        m_BakMachine.FillFileInfo(mscTask.audioFile, pgr, Common.BAK_TYPE_BLOCK_CRYPTE[10]);
        // Once the space check passes, SUCCESS is returned in every case, because this method has
        // no export step whose result it checks.
        return Common.DATA_GET_RESULT.SUCCESS;
    }
}
