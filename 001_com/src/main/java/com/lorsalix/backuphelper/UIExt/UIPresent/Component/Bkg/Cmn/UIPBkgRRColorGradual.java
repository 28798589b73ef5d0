/*
 * Draws a vertically centred rounded rectangle like the plain rounded-rectangle drawer, but with a
 * fading color and a corner rule chosen by the Mode given to the constructor. Each draw first
 * blends m_nLastColor toward getColor() by the square root of getDeltaTime() over m_fTime and
 * stores the blend. It then sizes the rectangle from m_fHeight and m_fBorderWidth in dp. Button
 * mode uses the fixed m_fDefRR radius, while checkbox and corner modes use half the height bounded
 * by m_fMinRR and m_fMaxRR.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lorsalix.backuphelper.Base.Math.Cr;
import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBkgRRColorGradual extends UIPresentBase {

    // setting
    public enum Mode {
        MODE_BUTTON,
        MODE_CHECKBOX,
        MODE_CORNER
    }

    private int     m_nLastColor                = 0xFFF0F0F0;   // last shown solid color
    private float   m_fTime                     = 0.5f;         // gradual process time
    private float   m_fBorderWidth              = 1.f;          // 边框宽度
    private float   m_fHeight                   = 24.f;         // 圆角矩形高度
    private float   m_fMinRR                    = 0.f;          // 圆角最小半径
    /**
     * In button mode this is used as is for both corner radii, without the dp conversion that
     * height and border get.
     */
    private float   m_fDefRR                    = 10.f;         // 按钮模式的圆角半径
    private float   m_fMaxRR                    = 10000.f;      // 圆角最大半径
    /**
     * Only the constructor sets this, since the class has no setter for it.
     */
    private Mode    m_fMode;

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

    public void setDefRR(float fDefRR)
    {
        m_fDefRR    = fDefRR;
    }

    public float getDefRR()
    {
        return m_fDefRR;
    }

    /**
     * This is the only constructor, so every instance must be given a mode.
     */
    public UIPBkgRRColorGradual(Mode mode) {
            m_fMode = mode;
    }

    @Override
    public boolean draw(Canvas c, Paint p)
    {
        // compute new color
        Cr crNew = new Cr(getColor());
        Cr crOld = new Cr(m_nLastColor);

        float fFactor   = MathEx.saturate(getDeltaTime() / m_fTime);
        fFactor   = (float)Math.pow(fFactor, 0.5);

        crOld.lerp_e(crNew, fFactor);
        // The blend is stored before any geometry is computed, so the color advances even when
        // neither branch below draws.
        m_nLastColor    = crOld.toInt();

        // get canvas width and height
        float fCanvasWidth  = c.getWidth();
        float fCanvasHeight = c.getHeight();

        // prepare color and brush
        p.setColor(m_nLastColor);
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
        rc.bottom  = fCanvasHeight - fBorderWidthPX - fOffsetY;

        // Only checkbox and corner modes use this value.
        float fRR  = MathEx.clamp(fHalfHeight, m_fMinRR, m_fMaxRR);

        // draw
        if (m_fMode == Mode.MODE_CHECKBOX || m_fMode == Mode.MODE_CORNER) {
            c.drawRoundRect(rc, fRR, fRR, p);
        } else if (m_fMode == Mode.MODE_BUTTON) {
            c.drawRoundRect(rc, m_fDefRR, m_fDefRR, p);
        }

        return true;
    }

}
