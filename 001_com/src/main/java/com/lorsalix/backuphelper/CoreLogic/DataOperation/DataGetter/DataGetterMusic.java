/*
 * Registers one music file for backup. After the base space check, it derives the remote name from
 * the file's existing local path. It then passes the entry to BakMachine with a callback that
 * names the file's shared-storage copy. No file is written here, so the result is the base check's
 * result.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;

import java.util.Objects;

public class DataGetterMusic extends DataGetter
{
    public DataGetterMusic(Context context, BakMachine bakMachine)
    {
        super(context, bakMachine);
        m_eType = Common.BAK_TYPE.MUSIC;
    }

    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo taskInfo, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::DATA::DataGetterMusic::GetData()");

        Common.DATA_GET_RESULT eResult = super.GetData(taskInfo, kwcb, pgr);
        if(eResult == Common.DATA_GET_RESULT.SUCCESS)
        {
            Assert.AST(taskInfo instanceof BakMachine.BackupTaskInfoMusic);
            BakMachine.BackupTaskInfoMusic taskInfoMusic = (BakMachine.BackupTaskInfoMusic)taskInfo;
            {
                // audioFile must arrive with strLocalPathFileName already set, because only the
                // remote name is built from it.
                Assert.AST(taskInfoMusic.audioFile!= null);
                taskInfoMusic.audioFile.strRemotePathFileName = LocalPathToRemote(taskInfoMusic.audioFile.strLocalPathFileName, null);
                // The callback reads audioFile.md5 when BakMachine calls it. Unlike the APK case,
                // it passes no package name and version 0, so the shared name depends only on type
                // and md5. Entry 10 of BLOCK_CRYPTE is the last argument.
                m_BakMachine.FillFileInfo(Common.BAK_TYPE.MUSIC, true, Objects.requireNonNull(m_BakMachine).new ShareFileInfoCallBack(){
                    @Override
                    public String GetRemotePathFileName()
                    {
                        return PathTransformer.GetShareStoragePathFileName(Common.BAK_TYPE.MUSIC, null, taskInfoMusic.audioFile.md5.toString(), 0);
                    }
                }, taskInfoMusic.audioFile, pgr, Common.BAK_TYPE.BLOCK_CRYPTE[10]);
            }
        }
        if(bTPRet == true)
            tp.end(1, "LOGIC::DATA::DataGetterMusic::GetData()");
        return eResult;
    }
}
