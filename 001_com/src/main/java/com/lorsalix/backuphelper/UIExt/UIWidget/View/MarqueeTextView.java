package com.lorsalix.backuphelper.UIExt.UIWidget.View;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line text that, when too long for the view, scrolls to the left without end: a copy of
 * the text follows the first one after a gap. Text that fits is drawn as usual.
 */
public class MarqueeTextView extends TextView
{
    private static final long   FRAME_TIME  = 20;   // ms

    private int         m_nGap      = 100;          // px between the end of the text and its copy
    private int         m_nSpeed    = 10;           // px per 100 ms
    private float       m_fOffset   = 0;
    private boolean     m_bRunning  = true;

    private Runnable    m_Tick      = new Runnable()
    {
        @Override
        public void run()
        {
            m_fOffset += m_nSpeed * FRAME_TIME / 100.0f;
            invalidate();
        }
    };

    public MarqueeTextView(Context context)
    {
        super(context);
        setSingleLine(true);
    }

    public MarqueeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setSingleLine(true);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setSingleLine(true);
    }

    public void setMarqueeGap(int nGap)
    {
        m_nGap = nGap;
        invalidate();
    }

    public void setMarSpeed(int nSpeed)
    {
        m_nSpeed = nSpeed;
    }

    public void startMarquee()
    {
        m_bRunning = true;
        invalidate();
    }

    public void stopMarquee()
    {
        m_bRunning = false;
        removeCallbacks(m_Tick);
        m_fOffset = 0;
        invalidate();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        m_fOffset = 0;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        removeCallbacks(m_Tick);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        String strText = getText().toString();
        TextPaint paint = getPaint();
        float fTextWidth = paint.measureText(strText);
        float fAvail = getWidth() - getPaddingLeft() - getPaddingRight();

        if (!m_bRunning || fTextWidth <= fAvail)
        {
            super.onDraw(canvas);
            return;
        }

        float fLoop = fTextWidth + m_nGap;
        if (m_fOffset >= fLoop)
            m_fOffset -= fLoop;

        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        float fBaseline = getBaseline();
        float fX = getPaddingLeft() - m_fOffset;

        canvas.save();
        canvas.clipRect(getPaddingLeft(), 0, getWidth() - getPaddingRight(), getHeight());
        canvas.drawText(strText, fX, fBaseline, paint);
        canvas.drawText(strText, fX + fLoop, fBaseline, paint);
        canvas.restore();

        removeCallbacks(m_Tick);
        postDelayed(m_Tick, FRAME_TIME);
    }
}
