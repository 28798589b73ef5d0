/*
 * Fills a circle in the base color, centred on the canvas, whose radius is half the canvas's
 * shorter side times m_fScale, then passed through MathEx.clamp with m_fMinR and m_fMaxR as
 * bounds. Nothing is kept between draws, so the setters only change the sizing used by the next
 * draw.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBkgCircleColor extends UIPresentBase {

    // setting
    private float   m_fScale                    = 0.9f;     // 屏幕短边乘以该系数作为圆形直径
    private float   m_fMinR                     = 0.f;      // 圆形最小半径
    private float   m_fMaxR                     = 10000.f;  // 圆形最大半径

    public void setScale(float fScale)
    {
        m_fScale    = fScale;
    }

    public float getScale()
    {
        return m_fScale;
    }

    public void setMinR(float fRadius)
    {
        m_fMinR = fRadius;
    }

    public float getMinR()
    {
        return m_fMinR;
    }

    public void setMaxR(float fRadius)
    {
        m_fMaxR = fRadius;
    }

    public float getMaxR()
    {
        return m_fMaxR;
    }

    @Override
    public boolean draw(Canvas c, Paint p)
    {
        // get canvas width and height
        float fCanvasWidth  = c.getWidth();
        float fCanvasHeight = c.getHeight();

        // compute position of background and radius of circle
        float fHalfX   = fCanvasWidth * 0.5f;
        float fHalfY   = fCanvasHeight * 0.5f;
        // Example: a 1080x1920 canvas gives halves 540 and 960, so the radius before the bounds is
        // 540 * 0.9 = 486.
        float fRadius  = Math.min(fHalfX, fHalfY) * m_fScale;
              fRadius  = MathEx.clamp(fRadius, m_fMinR, m_fMaxR);

        // prepare color and brush
        p.setColor(getColor());
        // The Paint comes from the caller, and the ring drawers set STROKE on the Paint they get,
        // so FILL is set again on every draw.
        p.setStyle(Paint.Style.FILL);

        // draw
        c.drawCircle(fHalfX, fHalfY, fRadius, p);

        return true;
    }

}
