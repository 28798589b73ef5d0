/*
 * Strokes a centred circle outline sized like the plain ring drawer, with a color that fades
 * toward getColor() across draws. Each draw computes the radius from the shorter half-side. It
 * then blends the stored m_nLastColor toward the base color by the square root of getDeltaTime()
 * over m_fTime, strokes with the blend and keeps it for the next draw. Calling setLastColor
 * chooses where the next fade starts.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lorsalix.backuphelper.Base.Math.Cr;
import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBkgRingColorGradual extends UIPresentBase {

    // setting
    private float   m_fScale                    = 0.9f;     // 屏幕短边乘以该系数作为圆形直径
    private float   m_fMinR                     = 0.f;      // 圆形最小半径
    private float   m_fMaxR                     = 10000.f;  // 圆形最大半径
    private float   m_fWidth                    = 2.f;      // 边框宽度
    /**
     * Holds the color painted by the previous draw, and every draw replaces it.
     */
    private int     m_nLastColor                = 0xFFF0F0F0;   // last shown solid color
    private float   m_fTime                     = 0.5f;         // gradual process time

    public UIPBkgRingColorGradual()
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

    public void setLastColor(int nColor)
    {
        m_nLastColor    = nColor;
    }

    public int getLastColor()
    {
        return m_nLastColor;
    }

    public void setGradualTime(float fTime)
    {
        m_fTime         = fTime;
    }

    public float getGradualTime()
    {
        return m_fTime;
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
        float fRadius  = Math.min(fHalfX, fHalfY) * m_fScale;
              fRadius  = MathEx.clamp(fRadius, m_fMinR, m_fMaxR);

        // compute new color
        Cr crNew = new Cr(getColor());
        Cr crOld = new Cr(m_nLastColor);

        // A delta equal to m_fTime gives a ratio of 1 before MathEx.saturate; a zero m_fTime makes
        // the float division give infinity or NaN.
        float fFactor   = MathEx.saturate(getDeltaTime() / m_fTime);
              fFactor   = (float)Math.pow(fFactor, 0.5);

        crOld.lerp_e(crNew, fFactor);
        m_nLastColor    = crOld.toInt();

        // prepare color and brush
        p.setColor(m_nLastColor);
        p.setStyle(Paint.Style.STROKE);
        // Style and width are set on every draw because the Paint comes from the caller, and other
        // drawers set FILL on the Paint they get.
        p.setStrokeWidth(Util.dp2px((int)m_fWidth, getCtn().getView().getResources().getDisplayMetrics()));

        // draw
        c.drawCircle(fHalfX, fHalfY, fRadius, p);

        return true;
    }

}
