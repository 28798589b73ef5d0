package com.lorsalix.backuphelper.UIExt.UIWidget.ProgressBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar with rounded ends: a faint track and a filled part whose colour runs
 * from the start colour on the left to the end colour at the right edge of the track.
 */
public class UIGradientProgressView extends View
{
    private int         m_nMax          = 100;
    private int         m_nProgress     = 0;
    private int         m_nTrackColor   = 0x40FFFFFF;
    private int         m_nStartColor   = 0xFFC0FF00;
    private int         m_nEndColor     = 0xFF43C248;
    private Paint       m_Paint         = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF       m_Rect          = new RectF();

    //-----------------------------------------------------------
    // 构　造
    //-----------------------------------------------------------
    public UIGradientProgressView(Context context)
    {
        super(context);
    }

    public UIGradientProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UIGradientProgressView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    //-----------------------------------------------------------
    // 公　有
    //-----------------------------------------------------------
    public int getMax()
    {
        return m_nMax;
    }

    /**
     * The progress is cut down to the new maximum if it lies above it.
     */
    public void setMax(int nMax)
    {
        m_nMax = Math.max(0, nMax);
        if (m_nProgress > m_nMax)
            m_nProgress = m_nMax;
        invalidate();
    }

    public int getProgress()
    {
        return m_nProgress;
    }

    /**
     * Clamped to 0..max.
     */
    public void setProgress(int nProgress)
    {
        m_nProgress = Math.max(0, Math.min(m_nMax, nProgress));
        invalidate();
    }

    public void setGradientColor(int nStartColor, int nEndColor)
    {
        m_nStartColor = nStartColor;
        m_nEndColor = nEndColor;
        invalidate();
    }

    //-----------------------------------------------------------
    // 保　护
    //-----------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas)
    {
        float fLeft = getPaddingLeft();
        float fTop = getPaddingTop();
        float fRight = getWidth() - getPaddingRight();
        float fBottom = getHeight() - getPaddingBottom();
        if (fRight <= fLeft || fBottom <= fTop)
            return;

        float fRadius = (fBottom - fTop) * 0.5f;

        m_Paint.setShader(null);
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(m_nTrackColor);
        m_Rect.set(fLeft, fTop, fRight, fBottom);
        canvas.drawRoundRect(m_Rect, fRadius, fRadius, m_Paint);

        if (m_nMax > 0 && m_nProgress > 0)
        {
            float fEnd = fLeft + (fRight - fLeft) * m_nProgress / (float) m_nMax;
            m_Paint.setShader(new LinearGradient(fLeft, 0, fRight, 0, m_nStartColor, m_nEndColor, Shader.TileMode.CLAMP));
            m_Rect.set(fLeft, fTop, fEnd, fBottom);
            canvas.drawRoundRect(m_Rect, fRadius, fRadius, m_Paint);
            m_Paint.setShader(null);
        }
    }
}
