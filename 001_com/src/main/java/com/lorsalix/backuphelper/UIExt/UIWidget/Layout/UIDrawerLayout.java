package com.lorsalix.backuphelper.UIExt.UIWidget.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Vertical layout whose first child is a fixed header view and whose other children are the
 * content below it. While touch handling is open, dragging up shrinks the header down to its
 * minimum height and dragging down grows it back to its full height; growing only starts when the
 * GestureDirector says the content cannot scroll any further that way.
 */
public class UIDrawerLayout extends LinearLayout
{
    /**
     * Asked before the drawer takes a vertical drag. nDirection follows View.canScrollVertically:
     * negative for a drag that pulls the content down. Return true to let the drawer take it.
     */
    public interface GestureDirector
    {
        boolean canScrollVertically(int nDirection);
    }

    private GestureDirector m_Director;
    private boolean         m_bTouchEnabled = true;
    private int             m_nFixedMaxHeight = 0;          // 展开时高度
    private int             m_nTouchSlop;
    private float           m_fDownX;
    private float           m_fDownY;
    private float           m_fLastY;
    private boolean         m_bDragging;

    //-----------------------------------------------------------
    // 构　造
    //-----------------------------------------------------------
    public UIDrawerLayout(Context context)
    {
        super(context);
        init(context);
    }

    public UIDrawerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public UIDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        setOrientation(VERTICAL);
        m_nTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    //-----------------------------------------------------------
    // 公　有
    //-----------------------------------------------------------
    public void setGestureDirector(GestureDirector director)
    {
        m_Director = director;
    }

    public View getFixedView()
    {
        return getChildAt(0);
    }

    /**
     * Sets the header to nHeight pixels and takes that as its full (expanded) height.
     */
    public void setFixedViewHeight(int nHeight)
    {
        m_nFixedMaxHeight = nHeight;
        applyFixedHeight(nHeight);
    }

    public void openTouchEvent()
    {
        m_bTouchEnabled = true;
    }

    public void closeTouchEvent()
    {
        m_bTouchEnabled = false;
        m_bDragging = false;
    }

    //-----------------------------------------------------------
    // 触　摸
    //-----------------------------------------------------------
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (!m_bTouchEnabled || getFixedView() == null)
            return false;

        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                m_fDownX = ev.getX();
                m_fDownY = ev.getY();
                m_fLastY = m_fDownY;
                m_bDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
            {
                float fDy = ev.getY() - m_fDownY;
                float fDx = ev.getX() - m_fDownX;
                if (Math.abs(fDy) > m_nTouchSlop && Math.abs(fDy) > Math.abs(fDx))
                {
                    int nHeight = getFixedHeight();
                    if (fDy < 0)
                        m_bDragging = nHeight > getFixedMinHeight();
                    else
                        m_bDragging = nHeight < m_nFixedMaxHeight
                                && (m_Director == null || m_Director.canScrollVertically(-1));
                    if (m_bDragging)
                        m_fLastY = ev.getY();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                m_bDragging = false;
                break;
        }
        return m_bDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!m_bTouchEnabled || getFixedView() == null)
            return super.onTouchEvent(event);

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                m_fLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
            {
                int nDelta = (int) (event.getY() - m_fLastY);
                m_fLastY = event.getY();
                int nHeight = getFixedHeight() + nDelta;
                nHeight = Math.max(getFixedMinHeight(), Math.min(m_nFixedMaxHeight, nHeight));
                applyFixedHeight(nHeight);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                m_bDragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    //-----------------------------------------------------------
    // 保　护
    //-----------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // The first laid-out height of the header is its full height until set otherwise.
        View fixed = getFixedView();
        if (m_nFixedMaxHeight == 0 && fixed != null)
            m_nFixedMaxHeight = fixed.getHeight();
    }

    /**
     * The height last asked for, which the header takes at the next layout.
     */
    private int getFixedHeight()
    {
        View fixed = getFixedView();
        ViewGroup.LayoutParams lp = fixed.getLayoutParams();
        return (lp != null && lp.height >= 0) ? lp.height : fixed.getHeight();
    }

    private int getFixedMinHeight()
    {
        return getFixedView().getMinimumHeight();
    }

    private void applyFixedHeight(int nHeight)
    {
        View fixed = getFixedView();
        if (fixed == null)
            return;
        ViewGroup.LayoutParams lp = fixed.getLayoutParams();
        if (lp == null)
            return;
        lp.height = nHeight;
        fixed.setLayoutParams(lp);
    }
}
