/*
 * Strokes a circle outline centred on the canvas, sized like the filled circle drawer: half the
 * shorter side times m_fScale, then MathEx.clamp with m_fMinR and m_fMaxR as bounds. The stroke
 * width comes from m_fWidth in dp, converted through the owning container's display metrics. The
 * constructor sets a default base color.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBkgRingColor extends UIPresentBase {

    // setting
    private float   m_fScale                    = 0.9f;     // 屏幕短边乘以该系数作为圆形直径
    private float   m_fMinR                     = 0.f;      // 圆形最小半径
    private float   m_fMaxR                     = 10000.f;  // 圆形最大半径
    private float   m_fWidth                    = 2.f;      // 边框宽度

    public UIPBkgRingColor()
    {
        super();
        setColor(0xFF10A020);
    }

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

    public void setWidth(float fWidth)
    {
        m_fWidth    = fWidth;
    }

    public float getWidth()
    {
        return m_fWidth;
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
        // For a 1080x1920 canvas this gives 540 * 0.9 = 486 before the bounds.
        float fRadius  = Math.min(fHalfX, fHalfY) * m_fScale;
              fRadius  = MathEx.clamp(fRadius, m_fMinR, m_fMaxR);

        // prepare color and brush
        p.setColor(getColor());
        p.setStyle(Paint.Style.STROKE);
        // The (int) cast drops fractions, so a 2.5 dp width converts as 2 dp. With STROKE the line
        // straddles the circle, half inside the radius and half outside.
        p.setStrokeWidth(Util.dp2px((int)m_fWidth, getCtn().getView().getResources().getDisplayMetrics()));

        // draw
        c.drawCircle(fHalfX, fHalfY, fRadius, p);

        return true;
    }

}
