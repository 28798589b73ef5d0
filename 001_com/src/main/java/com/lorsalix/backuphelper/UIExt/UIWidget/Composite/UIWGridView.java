package com.lorsalix.backuphelper.UIExt.UIWidget.Composite;

import android.content.Context;
import android.util.AttributeSet;

import com.lorsalix.backuphelper.UIExt.UIInherit.Composite.UIGridView;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgColor;

/**
 * Grid view drawn over a solid background colour.
 */
public class UIWGridView extends UIGridView
{
    private UIPBkgColor m_pColor;
    private int         m_nBkgColor = 0xFFF0F0F0;

    public UIWGridView(Context context)
    {
        super(context);
    }

    public UIWGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UIWGridView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setBkgColor(int nColor)
    {
        m_nBkgColor = nColor;
        if (m_pColor != null)
            m_pColor.setColor(nColor);
        invalidate();
    }

    public int getBkgColor()
    {
        return m_nBkgColor;
    }

    @Override
    protected boolean onCreatePresent()
    {
        m_pColor = new UIPBkgColor();
        m_pColor.setColor(m_nBkgColor);
        insertPresent(m_pColor);
        return true;
    }
}
