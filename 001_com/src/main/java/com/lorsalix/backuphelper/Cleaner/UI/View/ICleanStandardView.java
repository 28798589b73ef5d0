/*
 * View contract for the standard clean: start a scan or a clean, and refresh as each file is
 * scanned and again when the scan completes.
 */
package com.lorsalix.backuphelper.Cleaner.UI.View;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.UI.Model.ClnStandardModel;

public interface ICleanStandardView {

    void scan();

    void clean();

    void onRefreshViewScanning(ClnFileInfo info);

    void onRefreshViewScanCompleted(ClnStandardModel.ScanInfo scanInfo);
}
