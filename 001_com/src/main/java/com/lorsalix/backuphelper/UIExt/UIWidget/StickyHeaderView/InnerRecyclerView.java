package com.lorsalix.backuphelper.UIExt.UIWidget.StickyHeaderView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * RecyclerView shown inside another scrolling list (or over it, in a dialog). A touch first stops
 * the outer list's fling, and while this list can still scroll its parents are asked not to take
 * the gesture away.
 */
public class InnerRecyclerView extends RecyclerView
{
    private RecyclerView    m_ParentScrollableView;
    private float           m_fLastY;

    public InnerRecyclerView(Context context)
    {
        super(context);
    }

    public InnerRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public InnerRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setParentScrollableView(RecyclerView parent)
    {
        m_ParentScrollableView = parent;
    }

    public RecyclerView getParentScrollableView()
    {
        return m_ParentScrollableView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                m_fLastY = ev.getY();
                if (m_ParentScrollableView != null)
                    m_ParentScrollableView.stopScroll();
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
            {
                // Finger down scrolls toward the top (direction -1), finger up toward the end.
                int nDirection = ev.getY() > m_fLastY ? -1 : 1;
                m_fLastY = ev.getY();
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(canScrollVertically(nDirection));
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
