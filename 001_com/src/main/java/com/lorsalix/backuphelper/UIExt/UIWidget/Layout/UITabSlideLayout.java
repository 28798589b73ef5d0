package com.lorsalix.backuphelper.UIExt.UIWidget.Layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Tab strip: draws a slide bar under the current tab and lets a horizontal swipe move to the next
 * or previous tab. checkIndex moves the bar from code without calling back; a swipe first calls
 * every CheckIndexChangeCallBack with the new index (getCurIndex still returns the old one) and
 * then moves the bar.
 */
public class UITabSlideLayout extends LinearLayout
{
    public interface CheckIndexChangeCallBack
    {
        void onIndexChecked(int nCheckedIndex);
    }

    private ArrayList<CheckIndexChangeCallBack> m_listCallBack  = new ArrayList<>();
    private Paint                               m_Paint         = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int         m_nTabWidth     = 0;
    private int         m_nTabCount     = 0;
    private int         m_nCurIndex     = 0;
    private float       m_fSlidePos     = 0;            // 滑块左边位置（以 tab 为单位）
    private int         m_nDividerColor = 0xFF43C248;
    private float       m_fDividerHeight;
    private ValueAnimator m_Animator;

    private int         m_nTouchSlop;
    private float       m_fDownX;
    private float       m_fDownY;
    private boolean     m_bSliding;

    //-----------------------------------------------------------
    // 构　造
    //-----------------------------------------------------------
    public UITabSlideLayout(Context context)
    {
        super(context);
        init(context);
    }

    public UITabSlideLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public UITabSlideLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        setWillNotDraw(false);
        m_nTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        m_fDividerHeight = 3 * context.getResources().getDisplayMetrics().density;
    }

    //-----------------------------------------------------------
    // 公　有
    //-----------------------------------------------------------
    /**
     * nWidth is the width the tabs share, nTabCount the number of tabs; returns this so the bar
     * colour can be set in the same statement.
     */
    public UITabSlideLayout setTabDesc(int nWidth, int nTabCount)
    {
        m_nTabCount = nTabCount;
        m_nTabWidth = nTabCount > 0 ? nWidth / nTabCount : 0;
        invalidate();
        return this;
    }

    public UITabSlideLayout setDividerColorId(int nColorId)
    {
        m_nDividerColor = getResources().getColor(nColorId);
        invalidate();
        return this;
    }

    public void addIndexChangeCallBack(CheckIndexChangeCallBack cb)
    {
        if (cb != null && !m_listCallBack.contains(cb))
            m_listCallBack.add(cb);
    }

    public void removeIndexChangeCallBack(CheckIndexChangeCallBack cb)
    {
        m_listCallBack.remove(cb);
    }

    public int getCurIndex()
    {
        return m_nCurIndex;
    }

    /**
     * Moves the bar to nIndex; out-of-range values are ignored once the tab count is known.
     */
    public void checkIndex(int nIndex)
    {
        if (nIndex < 0 || (m_nTabCount > 0 && nIndex >= m_nTabCount))
            return;

        m_nCurIndex = nIndex;

        if (m_Animator != null)
            m_Animator.cancel();

        m_Animator = ValueAnimator.ofFloat(m_fSlidePos, nIndex);
        m_Animator.setDuration(200);
        m_Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                m_fSlidePos = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        m_Animator.start();
    }

    //-----------------------------------------------------------
    // 触　摸
    //-----------------------------------------------------------
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                m_fDownX = ev.getX();
                m_fDownY = ev.getY();
                m_bSliding = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float fDx = Math.abs(ev.getX() - m_fDownX);
                float fDy = Math.abs(ev.getY() - m_fDownY);
                // A clearly horizontal move becomes a swipe; taps still reach the tabs.
                if (fDx > m_nTouchSlop && fDx > fDy)
                    m_bSliding = true;
                break;
        }
        return m_bSliding;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                m_fDownX = event.getX();
                m_fDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            {
                float fDx = event.getX() - m_fDownX;
                m_bSliding = false;
                if (Math.abs(fDx) > m_nTouchSlop * 4)
                {
                    // Finger to the left shows the next tab, to the right the previous one.
                    int nNew = m_nCurIndex + (fDx < 0 ? 1 : -1);
                    if (nNew >= 0 && nNew < m_nTabCount)
                    {
                        for (CheckIndexChangeCallBack cb : new ArrayList<>(m_listCallBack))
                            cb.onIndexChecked(nNew);
                        checkIndex(nNew);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                m_bSliding = false;
                return true;
        }
        return true;
    }

    //-----------------------------------------------------------
    // 绘　制
    //-----------------------------------------------------------
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        if (m_nTabWidth > 0)
        {
            float fLeft = m_fSlidePos * m_nTabWidth;
            float fBottom = getHeight();
            m_Paint.setStyle(Paint.Style.FILL);
            m_Paint.setColor(m_nDividerColor);
            canvas.drawRect(fLeft, fBottom - m_fDividerHeight, fLeft + m_nTabWidth, fBottom, m_Paint);
        }
    }
}
