package com.lorsalix.backuphelper.Cleaner.Widget;

import android.content.res.Resources;

/**
 * The list divider of the cleaner screens: the shared sticky-header list divider, drawn under
 * every row.
 */
public class LinearDividerItemDecoration extends com.lorsalix.backuphelper.UIExt.UIWidget.StickyHeaderView.LinearDividerItemDecoration {

    public LinearDividerItemDecoration(Resources res, int drawableId) {
        super(res, drawableId);
    }
}
