/*
 * Cross-fades text. setText keeps the previous string as the last one and restarts a timer. Each
 * draw fades the last string from the start colour toward the end colour, while the current string
 * moves from the end colour toward the start colour. The timer grows by the delta time on every
 * draw, and once it passes the life time the last string is dropped. drawText places each string
 * according to the base alignment settings.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lorsalix.backuphelper.Base.Math.Cr;
import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPTextGradual extends UIPresentBase {

    /**
     * Fade span, in the units getDeltaTime adds each draw; 0 makes the weight a float division by
     * zero, giving infinity or NaN.
     */
    private float   m_fLastLifeTime = 0.5f;
    private float   m_fCurrentLastLifeTime = 0;
    private int     m_nStartColor   = 0x80ffffff;
    private int     m_nEndColor     = 0x00ffffff;

    private float   m_fTextSize = 28.0f;
    private String  m_strLast;
    private String  m_strCurrent;

    public void setLastLifeTime(float fTime) {
        m_fLastLifeTime = fTime;
    }

    public float getLastLifeTime() {
        return m_fLastLifeTime;
    }

    public void setStartColor(int nColor) {
        m_nStartColor = nColor;
    }

    public int getStartColor() {
        return m_nStartColor;
    }

    public void setEndColor(int nColor) {
        m_nEndColor = nColor;
    }

    public int getEndColor() {
        return m_nEndColor;
    }

    public void setText(String strText) {
        // Counts as a change when either string is null or they differ, so setting null twice
        // still restarts the fade.
        if(strText == null || m_strCurrent == null || strText.compareTo(m_strCurrent) != 0) {
            m_strLast = m_strCurrent;
            m_strCurrent = strText;
            m_fCurrentLastLifeTime = 0;
        }
    }

    public String getText() {
        return m_strCurrent;
    }

    public void setTextSize(float fTextSize) {
        m_fTextSize = fTextSize;
    }

    public float getTextSize() {
        return m_fTextSize;
    }

    @Override
    public boolean draw(Canvas canvas, Paint paint) {
        float fTextSizePX = Util.dp2px((int)m_fTextSize, getCtn().getView().getResources().getDisplayMetrics());
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(fTextSizePX);

        Cr crStart = new Cr();
        Cr crEnd = new Cr();

        if(m_strLast != null && !m_strLast.isEmpty()) {
            crStart.assign(m_nStartColor);
            crEnd.assign(m_nEndColor);
            // A life time of 0.5 and an elapsed 0.125 give a weight of 0.25: the last string is a
            // quarter of the way to the end colour, the current string three quarters.
            float fWeight = m_fCurrentLastLifeTime / m_fLastLifeTime;
            crStart.lerp_e(crEnd, MathEx.saturate(fWeight));
            drawText(canvas, paint, m_strLast, crStart.toInt());
        }

        if(m_strCurrent != null && !m_strCurrent.isEmpty()) {
            crStart.assign(m_nStartColor);
            crEnd.assign(m_nEndColor);
            float fWeight = m_fCurrentLastLifeTime / m_fLastLifeTime;
            crStart.lerp_e(crEnd, MathEx.saturate(1.0f - fWeight));
            drawText(canvas, paint, m_strCurrent, crStart.toInt());
        }

        m_fCurrentLastLifeTime += getDeltaTime();
        // Clamping keeps the weight at 1 until the next setText, so the current string stays at
        // the start colour.
        if(m_fCurrentLastLifeTime > m_fLastLifeTime) {
            m_fCurrentLastLifeTime = m_fLastLifeTime;
            m_strLast = null;
        }

        return true;
    }

    private void drawText(Canvas canvas, Paint paint, String strText, int nColor) {

        float fCanvasWidth = canvas.getWidth();
        float fCanvasHeight = canvas.getHeight();
        float fHalfX = fCanvasWidth * 0.5f;
        float fHalfY = fCanvasHeight * 0.5f;

        Rect rc = new Rect();
        paint.getTextBounds(strText, 0, strText.length(), rc);

        // X轴对齐
        float fCX;
        if(getAlignX() < 0) {
            fCX = 0.0f;
            paint.setTextAlign(Paint.Align.LEFT);
        }
        else if(getAlignX() > 0) {
            fCX = fCanvasWidth;
            paint.setTextAlign(Paint.Align.RIGHT);
        }
        else {
            fCX = fHalfX;
            paint.setTextAlign(Paint.Align.CENTER);
        }

        // Y轴对齐
        float fCY;
        // Top alignment sets the baseline one bounds height below the top; bottom puts it on the
        // bottom edge; centre puts it on the middle line with no height offset.
        if(getAlignY() < 0) {
            fCY = 0.0f;
            fCY += rc.height();
        }
        else if(getAlignY() > 0) {
            fCY = fCanvasHeight;
        }
        else {
            fCY = fHalfY;
        }

        paint.setColor(nColor);
        canvas.drawText(strText, fCX, fCY, paint);
    }
}
