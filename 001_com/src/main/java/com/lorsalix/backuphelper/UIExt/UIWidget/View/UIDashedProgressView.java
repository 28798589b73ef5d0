package com.lorsalix.backuphelper.UIExt.UIWidget.View;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring of dashes showing a percentage (0..100), e.g. the memory in use: the lit dashes cover that
 * share of the ring and the number is written in the middle. The colour turns yellow from 60 and
 * red from 80.
 */
public class UIDashedProgressView extends View
{
    private static final int    DASH_COUNT      = 60;
    private static final int    COLOR_DIM       = 0x40FFFFFF;
    private static final int    COLOR_NORMAL    = 0xFFC0FF00;
    private static final int    COLOR_WARN      = 0xFFFFC000;
    private static final int    COLOR_DANGER    = 0xFFFF5030;

    private int             m_nProgress     = 0;        // 目标值
    private float           m_fShown        = 0;        // 当前显示值
    private ValueAnimator   m_Animator;
    private Paint           m_Paint         = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect            m_TextRect      = new Rect();

    public UIDashedProgressView(Context context)
    {
        super(context);
    }

    public UIDashedProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UIDashedProgressView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clamped to 0..100; shown at once unless an animation is running, which then ends there.
     */
    public void setProgress(int nProgress)
    {
        m_nProgress = Math.max(0, Math.min(100, nProgress));
        if (m_Animator == null || !m_Animator.isRunning())
        {
            m_fShown = m_nProgress;
            invalidate();
        }
    }

    public int getProgress()
    {
        return m_nProgress;
    }

    /**
     * Sweeps the ring up from 0 to the current value; with bDropFirst it first falls from the
     * shown value to 0 (as after memory was freed).
     */
    public void updateMemoryInfoAnimation(boolean bDropFirst)
    {
        if (m_Animator != null)
            m_Animator.cancel();

        if (bDropFirst)
            m_Animator = ValueAnimator.ofFloat(m_fShown, 0, m_nProgress);
        else
            m_Animator = ValueAnimator.ofFloat(0, m_nProgress);
        m_Animator.setDuration(bDropFirst ? 1200 : 800);
        m_Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                m_fShown = animation.getAnimatedFraction() >= 1f ? m_nProgress : (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        m_Animator.start();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (m_Animator != null)
            m_Animator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float fCX = getWidth() * 0.5f;
        float fCY = getHeight() * 0.5f;
        float fRadius = Math.min(fCX, fCY) * 0.9f;
        if (fRadius <= 0)
            return;

        int nColor = m_nProgress >= 80 ? COLOR_DANGER : m_nProgress >= 60 ? COLOR_WARN : COLOR_NORMAL;
        int nLit = Math.round(m_fShown * DASH_COUNT / 100f);
        float fDashLength = fRadius * 0.15f;

        m_Paint.setStyle(Paint.Style.STROKE);
        m_Paint.setStrokeCap(Paint.Cap.ROUND);
        m_Paint.setStrokeWidth(fRadius * 0.04f);
        for (int i = 0; i < DASH_COUNT; i++)
        {
            // Dashes start at 12 o'clock and run clockwise.
            double dAngle = Math.PI * 2 * i / DASH_COUNT;
            float fSin = (float) Math.sin(dAngle);
            float fCos = (float) Math.cos(dAngle);
            m_Paint.setColor(i < nLit ? nColor : COLOR_DIM);
            canvas.drawLine(fCX + fSin * (fRadius - fDashLength), fCY - fCos * (fRadius - fDashLength),
                    fCX + fSin * fRadius, fCY - fCos * fRadius, m_Paint);
        }

        String strText = Math.round(m_fShown) + "%";
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(0xFFFFFFFF);
        m_Paint.setTextSize(fRadius * 0.4f);
        m_Paint.getTextBounds(strText, 0, strText.length(), m_TextRect);
        canvas.drawText(strText, fCX - m_TextRect.width() * 0.5f, fCY + m_TextRect.height() * 0.5f, m_Paint);
    }
}
