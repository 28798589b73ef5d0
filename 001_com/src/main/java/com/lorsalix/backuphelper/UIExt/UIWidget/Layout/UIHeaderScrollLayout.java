package com.lorsalix.backuphelper.UIExt.UIWidget.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Vertical layout whose first child is a header: a vertical drag scrolls the whole layout by up
 * to the header's height, so the content below can take the header's place. With interception
 * turned off (setBIsInterceptAble(false)) every touch goes to the children and nothing scrolls.
 */
public class UIHeaderScrollLayout extends LinearLayout
{
    private boolean     m_bIsInterceptAble = true;
    private int         m_nTouchSlop;
    private float       m_fDownX;
    private float       m_fDownY;
    private float       m_fLastY;

    //-----------------------------------------------------------
    // 构　造
    //-----------------------------------------------------------
    public UIHeaderScrollLayout(Context context)
    {
        super(context);
        init(context);
    }

    public UIHeaderScrollLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public UIHeaderScrollLayout(Context context, AttributeSet attrs, int defStyleAttr)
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
    public void setBIsInterceptAble(boolean bIsInterceptAble)
    {
        m_bIsInterceptAble = bIsInterceptAble;
        // Turning interception off also brings the header back.
        if (!bIsInterceptAble)
            scrollTo(0, 0);
    }

    public boolean getBIsInterceptAble()
    {
        return m_bIsInterceptAble;
    }

    //-----------------------------------------------------------
    // 触　摸
    //-----------------------------------------------------------
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (!m_bIsInterceptAble)
            return false;

        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                m_fDownX = ev.getX();
                m_fDownY = m_fLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float fDy = ev.getY() - m_fDownY;
                float fDx = ev.getX() - m_fDownX;
                if (Math.abs(fDy) > m_nTouchSlop && Math.abs(fDy) > Math.abs(fDx))
                {
                    // Up while the header still shows, or down while it is scrolled away.
                    if ((fDy < 0 && getScrollY() < getHeaderHeight()) || (fDy > 0 && getScrollY() > 0))
                    {
                        m_fLastY = ev.getY();
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!m_bIsInterceptAble)
            return super.onTouchEvent(event);

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                m_fLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int nScroll = getScrollY() - (int) (event.getY() - m_fLastY);
                m_fLastY = event.getY();
                scrollTo(0, Math.max(0, Math.min(getHeaderHeight(), nScroll)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return super.onTouchEvent(event);
    }

    private int getHeaderHeight()
    {
        View header = getChildAt(0);
        return header == null ? 0 : header.getHeight();
    }
}
