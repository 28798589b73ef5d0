/*
 * Fills the whole canvas with a color that moves toward getColor() over successive draws. Each
 * draw blends the stored m_nLastColor toward it by the square root of getDeltaTime() over m_fTime.
 * It then paints the blend and keeps it as the start of the next draw.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lorsalix.backuphelper.Base.Math.Cr;
import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBkgColorGradual extends UIPresentBase {

    // setting
    private int     m_nLastColor                = 0xFFF0F0F0;   // last shown solid color
    private float   m_fTime                     = 0.5f;         // gradual process time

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
        Cr crNew = new Cr(getColor());
        Cr crOld = new Cr(m_nLastColor);

        float fFactor   = MathEx.saturate(getDeltaTime() / m_fTime);
              // The square root lifts partial factors, so 0.25 becomes 0.5.
              fFactor   = (float)Math.pow(fFactor, 0.5);

        crOld.lerp_e(crNew, fFactor);
        m_nLastColor    = crOld.toInt();

        c.drawColor(m_nLastColor);
        return true;
    }

}
