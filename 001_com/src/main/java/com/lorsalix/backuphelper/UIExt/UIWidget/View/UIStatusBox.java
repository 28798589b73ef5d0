package com.lorsalix.backuphelper.UIExt.UIWidget.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Check box with three states: STATUS_CHECKED (1), STATUS_UNCHECKED (2) and STATUS_PART (3, some
 * of the group checked). A tap checks a box that is unchecked or partly checked and unchecks a
 * checked one, then tells the listener. Boxes of a group with special items are drawn yellow,
 * the others green.
 */
public class UIStatusBox extends View
{
    public interface OnUIBoxCheckedChangeListener
    {
        void onCheckedChanged(UIStatusBox view, int status);
    }

    public static final int STATUS_CHECKED     = 1;
    public static final int STATUS_UNCHECKED   = 2;
    public static final int STATUS_PART        = 3;

    private static final int COLOR_NORMAL      = 0xFF43C248;
    private static final int COLOR_SPECIAL     = 0xFFF5A623;
    private static final int COLOR_BORDER      = 0xFFB0B0B0;

    private int                             m_nStatus = STATUS_UNCHECKED;
    private boolean                         m_bExistSpecialItem = false;
    private OnUIBoxCheckedChangeListener    m_Listener;
    private Paint                           m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF                           m_Rect = new RectF();
    private Path                            m_Path = new Path();

    //-----------------------------------------------------------
    // 构　造
    //-----------------------------------------------------------
    public UIStatusBox(Context context)
    {
        super(context);
        init();
    }

    public UIStatusBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public UIStatusBox(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        setClickable(true);
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setStatus(m_nStatus == STATUS_CHECKED ? STATUS_UNCHECKED : STATUS_CHECKED);
                if (m_Listener != null)
                    m_Listener.onCheckedChanged(UIStatusBox.this, m_nStatus);
            }
        });
    }

    //-----------------------------------------------------------
    // 公　有
    //-----------------------------------------------------------
    public int getStatus()
    {
        return m_nStatus;
    }

    /**
     * Values other than the three states are ignored. The listener is not called.
     */
    public void setStatus(int nStatus)
    {
        if (nStatus != STATUS_CHECKED && nStatus != STATUS_UNCHECKED && nStatus != STATUS_PART)
            return;
        m_nStatus = nStatus;
        invalidate();
    }

    public void setExistSpecialItem(boolean bExistSpecialItem)
    {
        m_bExistSpecialItem = bExistSpecialItem;
        invalidate();
    }

    public boolean isExistSpecialItem()
    {
        return m_bExistSpecialItem;
    }

    public void setOnUIBoxCheckedChangeListener(OnUIBoxCheckedChangeListener listener)
    {
        m_Listener = listener;
    }

    //-----------------------------------------------------------
    // 保　护
    //-----------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int nSize = (int) (22 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(nSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(nSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float fW = getWidth() - getPaddingLeft() - getPaddingRight();
        float fH = getHeight() - getPaddingTop() - getPaddingBottom();
        float fSize = Math.min(fW, fH);
        if (fSize <= 0)
            return;

        float fLeft = getPaddingLeft() + (fW - fSize) * 0.5f;
        float fTop = getPaddingTop() + (fH - fSize) * 0.5f;
        float fStroke = fSize * 0.08f;
        float fRadius = fSize * 0.15f;
        m_Rect.set(fLeft + fStroke, fTop + fStroke, fLeft + fSize - fStroke, fTop + fSize - fStroke);

        if (m_nStatus == STATUS_UNCHECKED)
        {
            m_Paint.setStyle(Paint.Style.STROKE);
            m_Paint.setStrokeWidth(fStroke);
            m_Paint.setColor(COLOR_BORDER);
            canvas.drawRoundRect(m_Rect, fRadius, fRadius, m_Paint);
            return;
        }

        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(m_bExistSpecialItem ? COLOR_SPECIAL : COLOR_NORMAL);
        canvas.drawRoundRect(m_Rect, fRadius, fRadius, m_Paint);

        m_Paint.setStyle(Paint.Style.STROKE);
        m_Paint.setStrokeWidth(fStroke * 1.5f);
        m_Paint.setStrokeCap(Paint.Cap.ROUND);
        m_Paint.setColor(0xFFFFFFFF);
        if (m_nStatus == STATUS_CHECKED)
        {
            // 对勾
            m_Path.reset();
            m_Path.moveTo(fLeft + fSize * 0.25f, fTop + fSize * 0.52f);
            m_Path.lineTo(fLeft + fSize * 0.43f, fTop + fSize * 0.70f);
            m_Path.lineTo(fLeft + fSize * 0.76f, fTop + fSize * 0.34f);
            canvas.drawPath(m_Path, m_Paint);
        }
        else
        {
            // 横线：部分选中
            canvas.drawLine(fLeft + fSize * 0.28f, fTop + fSize * 0.5f, fLeft + fSize * 0.72f, fTop + fSize * 0.5f, m_Paint);
        }
    }
}
