package com.lorsalix.backuphelper.UIExt.UIWidget.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorsalix.backuphelper.UIExt.UIInherit.Layout.UIRelativeLayout;

/**
 * Relative layout that answers a press like UIWPBtn (UIClickEffect). Removing the presents
 * (getCtn().removeAll()) leaves a plain layout.
 */
public class UIWRLayoutClick extends UIRelativeLayout
{
    private final UIClickEffect m_effect = new UIClickEffect(m_ctn);

    //-----------------------------------------------------------
    // 构　造
    //-----------------------------------------------------------
    public UIWRLayoutClick(Context context)
    {
        super(context);
    }

    public UIWRLayoutClick(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UIWRLayoutClick(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    //-----------------------------------------------------------
    // 公　有
    //-----------------------------------------------------------
    public void setNormalColor(int nColor)
    {
        m_effect.setNormalColor(nColor);
    }

    public int getNormalColor()
    {
        return m_effect.getNormalColor();
    }

    public void setHoldColor(int nColor)
    {
        m_effect.setHoldColor(nColor);
    }

    public int getHoldColor()
    {
        return m_effect.getHoldColor();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        m_effect.onTouchEvent(isClickable(), event);
        return super.onTouchEvent(event);
    }

    //-----------------------------------------------------------
    // 保　护
    //-----------------------------------------------------------
    @Override
    protected boolean onCreatePresent()
    {
        setWillNotDraw(false);
        m_effect.createPresents();
        return true;
    }
}
