/*
 * Voice memo restorer: after the shared base setup it only checks that the task info is a voice
 * memo task, then reports FAIL, so no voice memo data is written.
 */
package com.lorsalix.backuphelper.CoreLogic.DataSetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper;

public class DataSetterVoiceMemo extends DataSetter {

    public DataSetterVoiceMemo( Context ctx )
    {
        super( ctx );
        // The type tag is set even though SetData restores nothing.
        m_eType = Common.BAK_TYPE.VOICE_MEMO;
    }

    @Override
    public Common.DATA_SET_RESULT SetData( InstallHelper.RestoreTaskInfo info, WorkingStepGetter stpGetter, TaskProgressCallBack pgr )
    {
        super.SetData( info, stpGetter, pgr );
        Assert.AST( info instanceof InstallHelper.RestoreTaskInfoVoiceMemo );
        return Common.DATA_SET_RESULT.FAIL;
    }
}
