package com.lorsalix.backuphelper.UIExt.UIWidget.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Row that opens with a swipe, for use inside a ScrollView. The last child is the top layer; the
 * first child, laid under it at the right end (layout_gravity "end"), holds the buttons. Swiping
 * the top layer to the left uncovers at most the width of the first child; letting go snaps it
 * open when more than half is uncovered, closed otherwise. A tap on an open row closes it. With a
 * single child, or swiping turned off, the row behaves as a plain layout.
 */
public class UIWSwipeviewLayoutInScroll extends FrameLayout
{
    private boolean     m_bSwipeEnabled = true;
    private int         m_nTouchSlop;
    private float       m_fDownX;
    private float       m_fDownY;
    private float       m_fStartTranslation;
    private boolean     m_bSwiping;

    public UIWSwipeviewLayoutInScroll(Context context)
    {
        super(context);
        init(context);
    }

    public UIWSwipeviewLayoutInScroll(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public UIWSwipeviewLayoutInScroll(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        m_nTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    //-----------------------------------------------------------
    // 公　有
    //-----------------------------------------------------------
    /**
     * Turning swiping off also closes the row.
     */
    public void enableSwipe(boolean bEnable)
    {
        m_bSwipeEnabled = bEnable;
        if (!bEnable)
            close(false);
    }

    public boolean isSwipeEnabled()
    {
        return m_bSwipeEnabled;
    }

    public boolean isOpened()
    {
        View top = getTopLayer();
        return top != null && top.getTranslationX() < 0;
    }

    public void open(boolean bAnimate)
    {
        moveTopLayer(-getRevealWidth(), bAnimate);
    }

    public void close(boolean bAnimate)
    {
        moveTopLayer(0, bAnimate);
    }

    //-----------------------------------------------------------
    // 触　摸
    //-----------------------------------------------------------
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (!canSwipe())
            return false;

        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                m_fDownX = ev.getX();
                m_fDownY = ev.getY();
                m_fStartTranslation = getTopLayer().getTranslationX();
                m_bSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float fDx = ev.getX() - m_fDownX;
                float fDy = ev.getY() - m_fDownY;
                if (Math.abs(fDx) > m_nTouchSlop && Math.abs(fDx) > Math.abs(fDy))
                {
                    m_bSwiping = true;
                    // Keeps the ScrollView from taking the gesture as a scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap on an open row closes it instead of clicking it.
                if (!m_bSwiping && isOpened() && ev.getX() < getWidth() - getRevealWidth())
                {
                    close(true);
                    return true;
                }
                break;
        }
        return m_bSwiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!canSwipe())
            return super.onTouchEvent(event);

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                m_fDownX = event.getX();
                m_fDownY = event.getY();
                m_fStartTranslation = getTopLayer().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
            {
                float fDx = event.getX() - m_fDownX;
                if (!m_bSwiping && Math.abs(fDx) > m_nTouchSlop && Math.abs(fDx) > Math.abs(event.getY() - m_fDownY))
                {
                    m_bSwiping = true;
                    // Keeps the ScrollView from taking the gesture as a scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                float fTranslation = m_fStartTranslation + fDx;
                fTranslation = Math.max(-getRevealWidth(), Math.min(0, fTranslation));
                getTopLayer().setTranslationX(fTranslation);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (m_bSwiping)
                {
                    if (-getTopLayer().getTranslationX() > getRevealWidth() * 0.5f)
                        open(true);
                    else
                        close(true);
                }
                m_bSwiping = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    //-----------------------------------------------------------
    // 私　有
    //-----------------------------------------------------------
    private boolean canSwipe()
    {
        return m_bSwipeEnabled && getChildCount() > 1 && getRevealWidth() > 0;
    }

    private View getTopLayer()
    {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getRevealWidth()
    {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    private void moveTopLayer(float fTranslation, boolean bAnimate)
    {
        View top = getTopLayer();
        if (top == null)
            return;
        if (bAnimate)
            top.animate().translationX(fTranslation).setDuration(150).start();
        else
        {
            top.animate().cancel();
            top.setTranslationX(fTranslation);
        }
    }
}
