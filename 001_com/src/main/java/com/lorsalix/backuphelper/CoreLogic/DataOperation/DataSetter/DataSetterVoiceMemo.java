/*
 * Restore handler for the voice memo backup type. SetData runs the base-class step, asserts that
 * the info is a voice memo task, and always returns FAIL, so nothing is restored.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Common.DATA_SET_RESULT;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;

public class DataSetterVoiceMemo extends DataSetter {

    public DataSetterVoiceMemo(Context context, InstallHelper ih) {
        super(context, ih);
        // Records the voice memo backup type in the base field m_eType for this setter.
        m_eType = Common.BAK_TYPE.VOICE_MEMO;
    }

    @Override
    public DATA_SET_RESULT SetData(InstallHelper.RestoreTaskInfo info, KeepWorkCallBack kwcb, TaskProgressCallBack pgr) {
        super.SetData(info,kwcb,pgr);
        Assert.AST(info instanceof InstallHelper.RestoreTaskInfoVoiceMemo);

        // FAIL is returned on every call, whatever the task info contains.
        return DATA_SET_RESULT.FAIL;
    }

}
