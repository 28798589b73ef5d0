package com.lorsalix.backuphelper.UIExt.UIWidget.Layout;

import android.view.MotionEvent;

import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgColorGradual;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.WaterMark.UIPBkgWaterMark;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentContainer;

/**
 * The press effect of UIWLLayoutClick and UIWRLayoutClick, like UIWPBtn's: the background fades
 * to the hold colour and a watermark spreads from the touch point.
 */
class UIClickEffect
{
    private final UIPresentContainer    m_ctn;
    private UIPBkgColorGradual          m_pColor;
    private UIPBkgWaterMark             m_pWaterMark;

    private int                         m_nNormalColor  = 0xFFFFFFFF;
    private int                         m_nHoldColor    = 0xFFE0E0E0;

    UIClickEffect(UIPresentContainer ctn)
    {
        m_ctn = ctn;
    }

    void setNormalColor(int nColor)
    {
        m_nNormalColor = nColor;
        m_pColor.setColor(m_nNormalColor);
        m_pColor.setLastColor(m_nNormalColor);
    }

    int getNormalColor()
    {
        return m_nNormalColor;
    }

    void setHoldColor(int nColor)
    {
        m_nHoldColor = nColor;
    }

    int getHoldColor()
    {
        return m_nHoldColor;
    }

    void onTouchEvent(boolean bClickable, MotionEvent event)
    {
        // Only a clickable layout reacts; with the presents removed the effect is not drawn.
        if (bClickable && m_ctn.getPresentCount() > 0)
        {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                if (m_pWaterMark.isBeginWaterMark())
                    m_pWaterMark.endWaterMark(true);

                if (m_ctn.isEnding())
                    m_ctn.endAnimation();

                if (!m_ctn.isBeginAnimation())
                    m_ctn.beginAnimation();

                m_pWaterMark.beginWaterMark(event.getX(), event.getY());

                m_pColor.setColor(m_nHoldColor);
                m_pColor.setLastColor(m_nNormalColor);
            }
            else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            {
                m_pColor.setColor(m_nNormalColor);
                m_pWaterMark.endWaterMark(true);
                // Keeps redrawing a little longer so the fade back can finish.
                m_ctn.endAnimation(2000);
            }
        }
    }

    void createPresents()
    {
        m_pColor = new UIPBkgColorGradual();
        m_pColor.setColor(m_nNormalColor);
        m_pColor.setLastColor(m_nNormalColor);
        m_ctn.insert(m_pColor);

        m_pWaterMark = new UIPBkgWaterMark();
        m_ctn.insert(m_pWaterMark);
    }
}
