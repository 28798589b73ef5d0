/*
 * View contract for the deep scan: start a scan, react to its start and its completed result, and
 * open the detail of one junk type.
 */
package com.lorsalix.backuphelper.Cleaner.UI.View;

import com.lorsalix.backuphelper.Cleaner.Framework.JunkTypeMetaInfo;
import com.lorsalix.backuphelper.Cleaner.UI.Model.ClnDeepModel;

public interface ICleanDeepView {

    void scan();

    void onDeepScanBegin();

    void onDeepScanCompleted(ClnDeepModel.DeepScanResultInfo result);

    void showDetail(JunkTypeMetaInfo metaInfo);
}
