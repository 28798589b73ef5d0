package com.lorsalix.backuphelper.UIExt.UIWidget.Composite;

import android.content.Context;
import android.util.AttributeSet;

import com.lorsalix.backuphelper.UIExt.UIWidget.View.UINoScrollListView;

/**
 * List for a scrolling page (inside a ScrollView): as tall as all its rows, never scrolling by
 * itself.
 */
public class UIWNoScrollListView extends UINoScrollListView
{
    public UIWNoScrollListView(Context context)
    {
        super(context);
    }

    public UIWNoScrollListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UIWNoScrollListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
