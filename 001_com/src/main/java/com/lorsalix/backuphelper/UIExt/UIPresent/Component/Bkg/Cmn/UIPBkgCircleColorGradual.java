/*
 * Fills a centred circle sized like the plain circle drawer, but its color fades over successive
 * draws. Each draw blends the stored m_nLastColor toward getColor() by a factor taken from
 * getDeltaTime() over m_fTime. It then paints with the blend and stores it for the next draw. The
 * fade therefore only advances while draw keeps being called, and setLastColor chooses the color
 * it starts from.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lorsalix.backuphelper.Base.Math.Cr;
import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBkgCircleColorGradual extends UIPresentBase {

    // setting
    private int     m_nLastColor                = 0xFFF0F0F0;   // last shown solid color
    private float   m_fTime                     = 0.5f;         // gradual process time
    private float   m_fScale                    = 0.9f;         // 屏幕短边乘以该系数作为圆形直径
    private float   m_fMinR                     = 0.f;          // 圆形最小半径
    private float   m_fMaxR                     = 10000.f;      // 圆形最大半径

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
        float fRadius  = Math.min(fHalfX, fHalfY) * m_fScale;
        fRadius        = MathEx.clamp(fRadius, m_fMinR, m_fMaxR);

        // compute new color
        Cr crNew = new Cr(getColor());
        Cr crOld = new Cr(m_nLastColor);

        // Dividing by m_fTime makes a delta equal to the fade time give a ratio of 1 before
        // MathEx.saturate; a zero m_fTime makes the float division give infinity or NaN.
        float fFactor   = MathEx.saturate(getDeltaTime() / m_fTime);
              // The square root makes each step larger than the raw ratio: 0.25 becomes 0.5.
              fFactor   = (float)Math.pow(fFactor, 0.5);

        crOld.lerp_e(crNew, fFactor);
        // Storing the blend lets the next draw continue from here instead of starting again from
        // the old color.
        m_nLastColor    = crOld.toInt();

        // prepare color and brush
        p.setColor(m_nLastColor);
        p.setStyle(Paint.Style.FILL);

        // draw
        c.drawCircle(fHalfX, fHalfY, fRadius, p);

        return true;
    }

}
