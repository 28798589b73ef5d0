package com.lorsalix.backuphelper.UIExt.UIWidget.Layout;

import android.content.Context;
import android.util.AttributeSet;

import com.lorsalix.backuphelper.UIExt.UIInherit.Layout.UIRelativeLayout;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgColor;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextBase;

/**
 * Relative layout filled with a colour (none by default, so a background set in XML shows), with
 * an optional line of text centred behind its children, e.g. the "nothing here" note of an empty
 * list.
 */
public class UIWRLayout extends UIRelativeLayout
{
    private UIPBkgColor     m_pColor;
    private UIPTextBase     m_pText;

    private int             m_nNormalColor  = 0x00000000;
    private int             m_nTextColor    = 0xFF909090;
    private float           m_fTextSize     = 16.0f;        // dp
    private String          m_strText       = "";

    //-----------------------------------------------------------
    // 构　造
    //-----------------------------------------------------------
    public UIWRLayout(Context context)
    {
        super(context);
    }

    public UIWRLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UIWRLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    //-----------------------------------------------------------
    // 公　有
    //-----------------------------------------------------------
    public void setNormalColor(int nColor)
    {
        m_nNormalColor = nColor;
        if (m_pColor != null)
            m_pColor.setColor(m_nNormalColor);
        invalidate();
    }

    public int getNormalColor()
    {
        return m_nNormalColor;
    }

    /**
     * An empty string hides the text.
     */
    public void setBackgroundText(String strText)
    {
        m_strText = strText;
        if (m_pText != null)
            m_pText.setText(m_strText);
        invalidate();
    }

    public String getBackgroundText()
    {
        return m_strText;
    }

    //-----------------------------------------------------------
    // 保　护
    //-----------------------------------------------------------
    @Override
    protected boolean onCreatePresent()
    {
        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);

        m_pColor = new UIPBkgColor();
        m_pColor.setColor(m_nNormalColor);
        insertPresent(m_pColor);

        // The text goes last: it reports false when empty, which ends the drawing of the list.
        m_pText = new UIPTextBase();
        m_pText.setColor(m_nTextColor);
        m_pText.setTextSize(m_fTextSize);
        m_pText.setText(m_strText);
        insertPresent(m_pText);

        return true;
    }
}
