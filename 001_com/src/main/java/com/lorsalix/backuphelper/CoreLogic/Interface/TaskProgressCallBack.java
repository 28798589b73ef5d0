/*
 * Declares the progress sink a transfer reports into. BeginTrans and EndTrans bracket a transfer,
 * and setters label the step, backup type, item and state. The total and current counters are
 * either set outright or advanced by deltas.
 */
package com.lorsalix.backuphelper.CoreLogic.Interface;

import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;

public interface TaskProgressCallBack
{
    public void BeginTrans();
    public void EndTrans();
    public void SetStepTips(ProgressParam.PROGRESS_TIPS eTips);
    public void SetBakType(Common.BAK_TYPE eType);
    public void SetItemNameString(String strItemName);
    public void SetStateTips(ProgressParam.PROGRESS_TIPS eTips);
    public void SetTotalProgress(long lTotalPgr);
    public long GetTotalProgress();
    public void ForwardTotalProgress(long lForwardPgr);
    public void SetCurrentProgress(long lCurPgr);
    public long GetCurrentProgress();
    public void ForwardCurProgress(long lForwardPgr);
}
