/*
 * Draws text inside a filled circle at the canvas centre. The circle is sized to the text and
 * clamped between a minimum and a maximum radius. setText calls updateAnimation(2000) on the
 * container and resets the drawn radius to zero. Each draw then eases the radius toward its target
 * by a step driven by the delta time, so the circle grows in.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPTextCorner extends UIPresentBase {

    private String  m_strText;
    /**
     * Radii and text size pass through Util.dp2px after an (int) cast, so fractional values are
     * truncated.
     */
    private float   m_fMinRadius        = 12.0f;
    private float   m_fMaxRadius        = 64.0f;    // m_fMaxRadius * 2 <= min(width, height)；所以控件大小限制针对圆形的时候最好 width = height
    private float   m_fCurrentRadius;

    private float   m_fTextSize         = 12.0f;
    private int     m_nTextColor        = 0xffffffff;

    public UIPTextCorner() {
        setColor(0xff008000);
    }

    public void setText(String strText) {
        getCtn().updateAnimation(2000);
        // Starting from zero makes the circle grow out again for every new text, even a repeat of
        // the same one.
        m_fCurrentRadius = 0.0f;
        m_strText = strText;
    }

    public String getText() {
        return m_strText;
    }

    public void setMinRadius(float fMinRadius) {
        m_fMinRadius = fMinRadius;
    }

    public float getMinRadius() {
        return m_fMinRadius;
    }

    public void setMaxRadius(float fMaxRadius) {
        m_fMaxRadius = fMaxRadius;
    }

    public float getMaxRadius() {
        return m_fMaxRadius;
    }

    public void setTextSize(float fTextSize) {
        m_fTextSize = fTextSize;
    }

    public float getTextSize() {
        return m_fTextSize;
    }

    public void setTextColor(int nTextColor) {
        m_nTextColor = nTextColor;
    }

    public int getTextColor() {
        return m_nTextColor;
    }

    @Override
    public boolean draw(Canvas canvas, Paint paint) {
        // With no text nothing is drawn, yet true is still returned.
        if(AlgoString.isEmpty(m_strText))
            return true;

        float fCanvasWidth = canvas.getWidth();
        float fCanvasHeight = canvas.getHeight();
        float fHalfX = fCanvasWidth * 0.5f;
        float fHalfY = fCanvasHeight * 0.5f;

        DisplayMetrics dm = getCtn().getView().getResources().getDisplayMetrics();

        float fMinRadiusPX = Util.dp2px((int)m_fMinRadius, dm);
        float fMaxRadiusPX = Util.dp2px((int)m_fMaxRadius, dm);
        float fTextSizePX = Util.dp2px((int)m_fTextSize, dm);

        paint.setTextSize(fTextSizePX);
        paint.setStyle(Paint.Style.FILL);

        Rect rc = new Rect();
        paint.getTextBounds(m_strText, 0, m_strText.length(), rc);

        // The radius is half the larger bound plus 20%: bounds of 50×20 give 30 px, which is kept
        // if the converted min and max are, say, 24 and 128.
        float fRadius = Math.max(rc.width(), rc.height()) * 0.5f * 1.2f;
        fRadius = Math.max(fMinRadiusPX, fRadius);
        fRadius = Math.min(fMaxRadiusPX, fRadius);

        // Moves the drawn radius part of the way each frame: from 0 toward 30 with a factor of
        // 0.2, it becomes 6.
        m_fCurrentRadius = MathEx.lerp(m_fCurrentRadius, fRadius, MathEx.saturate(getDeltaTime()*10));

        paint.setColor(getColor());
        canvas.drawCircle(fHalfX, fHalfY, m_fCurrentRadius, paint);

        Path path = new Path();
        path.addCircle(fHalfX, fHalfY, m_fCurrentRadius, Path.Direction.CW);
        // Clipping to the circle after filling it cuts off any text that reaches past the current
        // radius.
        canvas.clipPath(path);

        paint.setColor(m_nTextColor);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(m_strText, fHalfX, fHalfY + rc.height() * 0.5f, paint);

        return true;
    }
}
