/*
 * Supplies data for the standard clean screen: the scanned junk files grouped into five
 * categories, and the rows listing those categories. obtainScanResultData queries the shared
 * cleaner manager once per category, sorting each list by path. It keeps only the non-empty lists,
 * in a SparseArray keyed by category code, next to the global summary. getCleanItemData separately
 * builds a header row followed by one checked row per category, labelled from string resources,
 * using the same five codes in the same order.
 */
package com.lorsalix.backuphelper.Cleaner.UI.Model;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.lorsalix.backuphelper.Cleaner.Entity.ClnClassInfo;
import com.lorsalix.backuphelper.Cleaner.Entity.ClnHeadInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgr;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgrAssistant;
import com.lorsalix.backuphelper.Cleaner.Framework.JunkGlobalMetaInfo;
import com.lorsalix.backuphelper.Cleaner.Widget.ClnStandardAdapter;
import com.lorsalix.backuphelper.R;

import java.util.ArrayList;

public class ClnStandardModel
{
    private static final String TAG = ClnStandardModel.class.getSimpleName();
    /**
     * All five queries use the same path comparator, so the files in each list are ordered by
     * String.compareTo on their paths.
     */
    public ScanInfo obtainScanResultData()
    {
        ClnMgr clnMgr = ClnMgrAssistant.getClnMgr();
        ClnMgr.Querier querier = clnMgr.getQuerier();

        JunkGlobalMetaInfo globalMetaInfo = querier.queryGlobalMeta();
        ClnFileInfo.OrderBy orderBy = new ClnFileInfo.OrderBy() {
            @Override public int orderBy(ClnFileInfo lhs, ClnFileInfo rhs) {
                return lhs.getPath().compareTo(rhs.getPath());
            }
        };
        ArrayList<ClnFileInfo> cacheList    = querier.query(65536,   orderBy);
        ArrayList<ClnFileInfo> residualList = querier.query(131072,  orderBy);
        ArrayList<ClnFileInfo> adList       = querier.query(262144,  orderBy);
        ArrayList<ClnFileInfo> apkList      = querier.query(524288,  orderBy);
        ArrayList<ClnFileInfo> otherList    = querier.query(1048576, orderBy);

        ScanInfo scanInfo = new ScanInfo();
        SparseArray<ArrayList<ClnFileInfo>> junkListContainer = scanInfo.junkListContainer;
        int size;
        // Null and empty lists are both skipped, so a missing key in junkListContainer means that
        // category found nothing, and SparseArray.get returns null for it.
        size = (cacheList    == null ? 0 : cacheList.size());       if(size > 0) junkListContainer.put(65536,   cacheList);
        size = (residualList == null ? 0 : residualList.size());    if(size > 0) junkListContainer.put(131072,  residualList);
        size = (adList       == null ? 0 : adList.size());          if(size > 0) junkListContainer.put(262144,  adList);
        size = (apkList      == null ? 0 : apkList.size());         if(size > 0) junkListContainer.put(524288,  apkList);
        size = (otherList    == null ? 0 : otherList.size());       if(size > 0) junkListContainer.put(1048576, otherList);

        scanInfo.globalMetaInfo = globalMetaInfo;
        return scanInfo;
    }

    public static class ScanInfo
    {
        public                      JunkGlobalMetaInfo                      globalMetaInfo;
        /**
         * The initial capacity of 5 matches the five categories. The container is final and
         * created with each ScanInfo, so callers fill it rather than replace it.
         */
        public final                SparseArray<ArrayList<ClnFileInfo>>     junkListContainer   = new SparseArray<>(5);
    }

    /**
     * <i>获取清理条目原始数据</i>
     */
    public ClnStandardAdapter.ItemViewData[] getCleanItemData(Context context)
    {
        // These codes are the same keys used by obtainScanResultData, and their order must line up
        // index by index with junk_class_names below.
        final int[] junk_class_type = new int[]
                {
                        65536,
                        131072,
                        262144,
                        524288,
                        1048576,
                };
        // One extra slot holds the ClnHeadInfo header, giving six rows for five categories.
        ClnStandardAdapter.ItemViewData[] itemViewDatas = new ClnStandardAdapter.ItemViewData[junk_class_type.length + 1];
        itemViewDatas[0] = new ClnHeadInfo();
        Resources resources = context.getResources();
        String[] junk_class_names = new String[]
                {
                        resources.getString(R.string.widget_text_clean_cache   ),
                        resources.getString(R.string.widget_text_clean_residual),
                        resources.getString(R.string.widget_text_clean_ad      ),
                        resources.getString(R.string.widget_text_clean_apk     ),
                        resources.getString(R.string.widget_text_clean_other   ),
                };
        // Row i takes its code and label from index i - 1; for example, row 1 gets 65536 with the
        // cache label and row 5 gets 1048576 with the other label.
        for (int i = 1, len1 = itemViewDatas.length; i < len1; i++)
        {
            ClnClassInfo classInfo = new ClnClassInfo(junk_class_type[i - 1], junk_class_names[i - 1]);
            // Every category row starts with check status 1.
            classInfo.setCheckStatus(1);
            itemViewDatas[i] = classInfo;
        }
        return itemViewDatas;
    }
}
