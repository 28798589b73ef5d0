/*
 * Header row for the cleaner list with no title and no children, known only by its view type.
 */
package com.lorsalix.backuphelper.Cleaner.Entity;

import com.lorsalix.backuphelper.Cleaner.Widget.ClnStandardAdapter;

import java.util.ArrayList;

/**
 * 分组单元信息，不保存任何数据
 */
public class ClnHeadInfo extends ClnStandardAdapter.ItemViewData<Object> {

    @Override
    public void updateExtras(ArrayList<Object> objects) {

    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 3 keeps header rows apart from the class row (2) and file rows (1) of ClnClassInfo.
        return 3;
    }

    @Override
    public int getExtraCount() {
        return 0;
    }

    @Override
    public Object getExtra(int position) {
        return null;
    }

}
