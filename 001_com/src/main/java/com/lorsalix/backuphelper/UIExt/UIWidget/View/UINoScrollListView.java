package com.lorsalix.backuphelper.UIExt.UIWidget.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that is as tall as all its rows, for lists inside a dialog or a scrolling page: it
 * never scrolls by itself.
 */
public class UINoScrollListView extends ListView
{
    public UINoScrollListView(Context context)
    {
        super(context);
    }

    public UINoScrollListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UINoScrollListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The largest size a measure spec can carry, as a limit: the list measures every row.
        int nExpandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, nExpandSpec);
    }
}
