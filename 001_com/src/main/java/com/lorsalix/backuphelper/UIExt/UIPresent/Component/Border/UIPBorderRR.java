/*
 * Strokes a pill-shaped rounded rectangle that spans the canvas width and is centered vertically.
 * It has a fixed dp height, and its corner radius is half that height, so the ends are round.
 * Border width and height are truncated to int, then converted from dp to pixels on each draw.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Border;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBorderRR extends UIPresentBase {

    private float       m_fBorderWidth;    // 边框宽度
    private float       m_fHeight;          // 高度

    public UIPBorderRR() {
        m_fBorderWidth = 1.0f;
        m_fHeight = 24.0f;
        setColor(0xffe0e0e0);
    }

    public void setBorderWidth(float fWidth) {
        m_fBorderWidth = fWidth;
    }

    public float getBorderWidth() {
        return m_fBorderWidth;
    }

    public void setHeight(float fHeight) {
        m_fHeight = fHeight;
    }

    public float getHeight() {
        return m_fHeight;
    }

    public boolean draw(Canvas c, Paint p) {
        float fCanvasWidth = c.getWidth();
        float fCanvasHeight = c.getHeight();
        float fBorderWidthPX = (float)Util.dp2px((int)m_fBorderWidth, getCtn().getView().getResources().getDisplayMetrics());
        float fHeightPX = (float)Util.dp2px((int)m_fHeight, getCtn().getView().getResources().getDisplayMetrics());

        p.setColor(getColor());
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(fBorderWidthPX);

        // The offset splits the leftover height evenly: a 100-pixel canvas with a 48-pixel shape
        // leaves 26 above and 26 below. The rectangle is then inset by the border width on every
        // side.
        float fOffsetY = (fCanvasHeight-fHeightPX)*0.5f;
        float fRadius = fHeightPX*0.5f;

        RectF rc = new RectF();
        rc.left     = fBorderWidthPX;
        rc.top      = fBorderWidthPX + fOffsetY;
        rc.right    = fCanvasWidth - fBorderWidthPX;
        rc.bottom   = fCanvasHeight - fBorderWidthPX - fOffsetY;

        c.drawRoundRect(rc,fRadius,fRadius,p);

        return true;
    }
}
