/*
 * Fills a rounded rectangle that spans the canvas width and is centred vertically. Its height
 * comes from m_fHeight and its inset from m_fBorderWidth, both in dp and converted to pixels with
 * the display metrics of the owning container's view. The corner radius is half the pixel height,
 * passed through MathEx.clamp with m_fMinRR and m_fMaxRR as bounds.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBkgRRColor extends UIPresentBase {

    // setting
    private float   m_fBorderWidth              = 1.f;          // 边框宽度
    private float   m_fHeight                   = 24.f;         // 圆角矩形高度
    private float   m_fMinRR                    = 0.f;          // 圆角最小半径
    private float   m_fMaxRR                    = 10000.f;      // 圆角最大半径

    public void setBorderWidth(float fWidth)
    {
        m_fBorderWidth  = fWidth;
    }

    public float getBorderWidth()
    {
        return m_fBorderWidth;
    }

    public void setHeight(float fHeight)
    {
        m_fHeight   = fHeight;
    }

    public float getHeight()
    {
        return m_fHeight;
    }

    public void setMinRR(float fMinRR)
    {
        m_fMinRR    = fMinRR;
    }

    public float getMinRR()
    {
        return m_fMinRR;
    }

    public void setMaxRR(float fMaxRR)
    {
        m_fMaxRR    = fMaxRR;
    }

    public float getMaxRR()
    {
        return m_fMaxRR;
    }

    @Override
    public boolean draw(Canvas c, Paint p)
    {
        // get canvas width and height
        float fCanvasWidth  = c.getWidth();
        float fCanvasHeight = c.getHeight();

        // prepare color and brush
        p.setColor(getColor());
        p.setStyle(Paint.Style.FILL);

        // compute rect
        float fHeightPX         = Util.dp2px((int)m_fHeight, getCtn().getView().getResources().getDisplayMetrics());
        float fBorderWidthPX    = Util.dp2px((int)m_fBorderWidth, getCtn().getView().getResources().getDisplayMetrics());
        float fOffsetY          = (fCanvasHeight - fHeightPX) * 0.5f;
        float fHalfHeight       = fHeightPX * 0.5f;

        RectF rc = new RectF();

        rc.left    = fBorderWidthPX;
        rc.top     = fBorderWidthPX   + fOffsetY;
        rc.right   = fCanvasWidth  - fBorderWidthPX;
        // Example: a 300x100 px canvas with a 48 px height and a 2 px border gives an offset of
        // 26, a top of 28 and a bottom of 72, so the filled height is 44: the pixel height less
        // two borders.
        rc.bottom  = fCanvasHeight - fBorderWidthPX - fOffsetY;

        float fRR  = MathEx.clamp(fHalfHeight, m_fMinRR, m_fMaxRR);

        // draw
        c.drawRoundRect(rc, fRR, fRR, p);

        return true;
    }

}
