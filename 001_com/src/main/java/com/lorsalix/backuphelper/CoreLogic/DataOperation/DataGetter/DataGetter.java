/*
 * Base for the per-type getters. It holds the Android context and the BakMachine. Its GetData only
 * checks free space for the type kept in the inherited m_eType: it returns
 * FAIL_LUCK_EXTERN_STORAGE_SPACE when space is short and SUCCESS otherwise.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PathTransformer;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;

public abstract class DataGetter extends PathTransformer
{
    protected Context    m_Context;
    protected BakMachine m_BakMachine;

    public DataGetter(Context context, BakMachine bakMachine)
    {
        // bakMachine is dereferenced here, so it must not be null; its machine name is handed to
        // PathTransformer.
        super(bakMachine.GetDesc().strMachineName);

        m_Context     = context;
        m_BakMachine  = bakMachine;
    }

    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo taskInfo, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        // Each subclass constructor sets m_eType after this constructor returns, so the check sees
        // the subclass type.
        if(Helper.CheckIsSpaceEnough(m_eType) == false)
            return Common.DATA_GET_RESULT.FAIL_LUCK_EXTERN_STORAGE_SPACE;
        return Common.DATA_GET_RESULT.SUCCESS;
    }
}
