package com.lorsalix.backuphelper.UIExt.UIWidget.Button.SwitchBtn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch: a rounded track with a round knob, green and knob right when on. A tap flips the
 * state before the click listener runs, so isChecked() in onClick gives the new state.
 */
public class UIWSwitchBtn extends CompoundButton
{
    private static final int    COLOR_ON    = 0xFF43C248;
    private static final int    COLOR_OFF   = 0xFFC8C8C8;
    private static final int    COLOR_KNOB  = 0xFFFFFFFF;

    private Paint   m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF   m_Rect  = new RectF();

    public UIWSwitchBtn(Context context)
    {
        this(context, null);
    }

    public UIWSwitchBtn(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public UIWSwitchBtn(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
        setButtonDrawable(null);
        setBackground(null);
    }

    @Override
    public void setChecked(boolean checked)
    {
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        float fDensity = getResources().getDisplayMetrics().density;
        int nWidth = (int) (48 * fDensity) + getPaddingLeft() + getPaddingRight();
        int nHeight = (int) (28 * fDensity) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(nWidth, widthMeasureSpec), resolveSize(nHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float fLeft = getPaddingLeft();
        float fTop = getPaddingTop();
        float fRight = getWidth() - getPaddingRight();
        float fBottom = getHeight() - getPaddingBottom();
        float fHeight = fBottom - fTop;
        if (fHeight <= 0 || fRight <= fLeft)
            return;

        float fRadius = fHeight * 0.5f;
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
        m_Rect.set(fLeft, fTop, fRight, fBottom);
        canvas.drawRoundRect(m_Rect, fRadius, fRadius, m_Paint);

        float fKnobRadius = fRadius * 0.8f;
        float fKnobX = isChecked() ? fRight - fRadius : fLeft + fRadius;
        m_Paint.setColor(COLOR_KNOB);
        canvas.drawCircle(fKnobX, fTop + fRadius, fKnobRadius, m_Paint);
    }
}
