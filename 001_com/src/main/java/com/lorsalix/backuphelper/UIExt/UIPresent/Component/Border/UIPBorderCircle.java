/*
 * Strokes a circle centered on the canvas with a border sized in dp. The radius is the smaller
 * half-extent times m_fScale, so the ring keeps a margin inside the shorter side of a canvas that
 * is not square.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Border;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

// 圆形边框
public class UIPBorderCircle extends UIPresentBase {

    private float       m_fBolderWidth;    // 边框宽度
    private float       m_fScale;          // 组件最大尺寸比例（窗口留得大一点，不至于太满）

    public UIPBorderCircle() {
        m_fBolderWidth = 1.0f;
        m_fScale = 0.9f;
        setColor(0xff10a020);
    }

    public boolean draw(Canvas c, Paint p) {

        float fCanvasWidth = c.getWidth();
        float fCanvasHeight = c.getHeight();
        float fCenterX = (fCanvasWidth-1)*0.5f;
        float fCenterY = (fCanvasHeight-1)*0.5f;
        // For a 200 by 100 canvas the center is (99.5, 49.5) and, at scale 0.9, the radius is 49.5
        // × 0.9 = 44.55.
        float fRadius = Math.min(fCenterX, fCenterY)*m_fScale;
        // The dp width is truncated to an int before conversion, so 1.5 dp counts as 1 dp; the
        // container must have a view at this point.
        float fBolderWidthPX = (float)Util.dp2px((int)m_fBolderWidth, getCtn().getView().getResources().getDisplayMetrics());

        p.setColor(getColor());
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(fBolderWidthPX);

        c.drawCircle(fCenterX, fCenterY, fRadius, p);

        return true;
    }

    public void setBorderWidth(float fWidth) {
        m_fBolderWidth = fWidth;
    }

    public float getBorderWidth() {
        return m_fBolderWidth;
    }

    public void setScale(float fScale) {
        m_fScale = fScale;
    }

    public float getScale() {
        return  m_fScale;
    }
}
