package com.lorsalix.backuphelper.UIExt.UIWidget.Composite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWSwipeviewLayoutInScroll;

/**
 * List for a scrolling page whose rows can be swiped open: every row that is a
 * UIWSwipeviewLayoutInScroll follows the list's swipe switch (enableSwipte).
 */
public class UIWSwipeListViewInScorll extends UIWNoScrollListView
{
    private boolean m_bSwipeEnabled = true;

    public UIWSwipeListViewInScorll(Context context)
    {
        super(context);
    }

    public UIWSwipeListViewInScorll(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UIWSwipeListViewInScorll(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Turning swiping off also closes every open row.
     */
    public void enableSwipte(boolean bEnable)
    {
        m_bSwipeEnabled = bEnable;
        applySwipe();
    }

    public boolean isSwipeEnabled()
    {
        return m_bSwipeEnabled;
    }

    @Override
    protected void layoutChildren()
    {
        super.layoutChildren();
        // Rows made or recycled by this layout pass take the current switch.
        applySwipe();
    }

    private void applySwipe()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child instanceof UIWSwipeviewLayoutInScroll)
                ((UIWSwipeviewLayoutInScroll) child).enableSwipe(m_bSwipeEnabled);
        }
    }
}
