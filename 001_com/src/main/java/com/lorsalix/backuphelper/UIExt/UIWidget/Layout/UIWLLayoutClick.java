package com.lorsalix.backuphelper.UIExt.UIWidget.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorsalix.backuphelper.UIExt.UIInherit.Layout.UILinearLayout;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgColorGradual;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.WaterMark.UIPBkgWaterMark;

/**
 * Linear layout that answers a press like UIWPBtn: the background fades to the hold colour and
 * a watermark spreads from the touch point. Removing the presents (getCtn().removeAll()) leaves a
 * plain layout.
 */
public class UIWLLayoutClick extends UILinearLayout
{
    private UIPBkgColorGradual  m_pColor;
    private UIPBkgWaterMark     m_pWaterMark;

    private int                 m_nNormalColor  = 0xFFFFFFFF;
    private int                 m_nHoldColor    = 0xFFE0E0E0;

    //-----------------------------------------------------------
    // 构　造
    //-----------------------------------------------------------
    public UIWLLayoutClick(Context context)
    {
        super(context);
    }

    public UIWLLayoutClick(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UIWLLayoutClick(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    //-----------------------------------------------------------
    // 公　有
    //-----------------------------------------------------------
    public void setNormalColor(int nColor)
    {
        m_nNormalColor = nColor;
        m_pColor.setColor(m_nNormalColor);
        m_pColor.setLastColor(m_nNormalColor);
    }

    public int getNormalColor()
    {
        return m_nNormalColor;
    }

    public void setHoldColor(int nColor)
    {
        m_nHoldColor = nColor;
    }

    public int getHoldColor()
    {
        return m_nHoldColor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only a clickable layout reacts; with the presents removed the effect is not drawn.
        if (isClickable() && m_ctn.getPresentCount() > 0)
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
        return super.onTouchEvent(event);
    }

    //-----------------------------------------------------------
    // 保　护
    //-----------------------------------------------------------
    @Override
    protected boolean onCreatePresent()
    {
        setWillNotDraw(false);

        m_pColor = new UIPBkgColorGradual();
        m_pColor.setColor(m_nNormalColor);
        m_pColor.setLastColor(m_nNormalColor);
        insertPresent(m_pColor);

        m_pWaterMark = new UIPBkgWaterMark();
        insertPresent(m_pWaterMark);

        return true;
    }
}
