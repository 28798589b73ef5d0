/*
 * View contract for the deep-clean detail list: refresh it with file entries, or load it from one
 * junk-type summary.
 */
package com.lorsalix.backuphelper.Cleaner.UI.View;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.JunkTypeMetaInfo;

import java.util.List;

public interface ICleanDeepDetailView {

    void onRefreshListData(List<ClnFileInfo> datas);

    void loadListData(JunkTypeMetaInfo details);

}
