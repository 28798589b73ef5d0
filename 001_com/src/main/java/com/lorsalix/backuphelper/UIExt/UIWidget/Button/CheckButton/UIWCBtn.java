/*
 * A rectangular check button that draws itself from stacked presenters (a gradual background
 * color, a touch watermark, a border and text), all inserted in onCreatePresent. onTouchEvent
 * drives them. On press it switches the background to the hold color and starts a watermark at the
 * touch point. On release or cancel it restores the normal color and ends the watermark and the
 * container animation. The color setters write into the presenters, so they need onCreatePresent
 * to have run first.
 */
package com.lorsalix.backuphelper.UIExt.UIWidget.Button.CheckButton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorsalix.backuphelper.UIExt.UIInherit.Button.UICheckBtn;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgColorGradual;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.WaterMark.UIPBkgWaterMark;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Border.UIPBorder;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextBase;

public class UIWCBtn extends UICheckBtn
{


    /**
     * Kept as fields because touch handling and the setters change them after creation; both stay
     * null until onCreatePresent assigns them.
     */
    private UIPBkgColorGradual  m_pColor        ;                   ///< 颜色平滑过渡
    private UIPBkgWaterMark     m_pWaterMark    ;                   ///< 水印效果

    /**
     * ARGB color ints; the FF alpha byte makes both defaults opaque.
     */
    private int m_nNormalColor                  = 0xFFF0F0F0    ;   ///< 正常颜色
    private int m_nHoldColor                    = 0xFFB0B0B0    ;   ///< 按下颜色


    public UIWCBtn(Context context)
    {
        super(context);
        // Each constructor sets a software layer, so the view gets the same layer type whichever
        // inflation path created it.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    public UIWCBtn(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    public UIWCBtn(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }


    // ************************************************************************************************************************************************
    // 继承自 - UIPresent
    // ************************************************************************************************************************************************

    @Override
    protected boolean onCreatePresent()
    {
        m_pColor = new UIPBkgColorGradual();
        // Current and last color both start at the normal color, the same pair that setNormalColor
        // writes later.
        m_pColor.setColor(m_nNormalColor);
        m_pColor.setLastColor(m_nNormalColor);
        insertPresent(m_pColor);

        m_pWaterMark = new UIPBkgWaterMark();
        insertPresent(m_pWaterMark);

        // Border and text are never touched again, so they are inserted without keeping a field.
        insertPresent(new UIPBorder());
        insertPresent(new UIPTextBase());

        return true;
    }


    // ************************************************************************************************************************************************
    // 触摸相关
    // ************************************************************************************************************************************************

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // getActionMasked drops the pointer index bits before comparing; ACTION_MOVE and other
        // actions skip both branches and go straight to the base class.
        if      (event.getActionMasked()    ==  MotionEvent.ACTION_DOWN)
        {
            float   fX  = event.getX()  ;
            float   fY  = event.getY()  ;

            // A watermark still running from an earlier touch is ended first, so the new one
            // starts at this press point.
            if (m_pWaterMark.isBeginWaterMark())
                m_pWaterMark.endWaterMark(true);

            // An ending container animation is ended outright, and the next check begins it again,
            // so a quick re-press does not wait for it.
            if (m_ctn.isEnding())
                m_ctn.endAnimation();

            if (!m_ctn.isBeginAnimation())
                m_ctn.beginAnimation();

            m_pWaterMark.beginWaterMark(fX, fY);

            // Current becomes the hold color while last stays the normal color, giving the gradual
            // background both ends of the change.
            m_pColor.setColor(m_nHoldColor);
            m_pColor.setLastColor(m_nNormalColor);
        }
        else if (event.getActionMasked()    ==  MotionEvent.ACTION_UP || event.getActionMasked()    ==  MotionEvent.ACTION_CANCEL)
        {
            // Release and cancel are handled alike, so a cancelled gesture also restores the
            // normal color.
            m_pColor.setColor(m_nNormalColor);

            m_pWaterMark.endWaterMark(true);
            // Here the container is ended with the argument 2000, unlike the argument-free
            // endAnimation used on press.
            m_ctn.endAnimation(2000);
        }

        // The base class always sees the event, so its handling and its return value still apply.
        return super.onTouchEvent(event);
    }


    // ************************************************************************************************************************************************
    // 属性
    // ************************************************************************************************************************************************

    /**
     * 设置正常颜色
     * @param nColor 颜色
     */
    public void setNormalColor(int nColor)
    {
        m_nNormalColor = nColor;
        // Writes straight into the presenter; called before onCreatePresent, m_pColor is still
        // null.
        m_pColor.setColor(m_nNormalColor);
        m_pColor.setLastColor(m_nNormalColor);
    }

    /**
     * @return  获得正常颜色
     */
    public int getNormalColor() { return m_nNormalColor; }

    /**
     * 设置按下颜色
     * @param nColor 颜色
     */
    public void setHoldColor(int nColor)
    {
        // Only stored here; the new value is used at the next ACTION_DOWN.
        m_nHoldColor = nColor;
    }

    /**
     * @return  获得按下颜色
     */
    public int getHoldColor() { return m_nHoldColor; }

    /**
     * 设置水印颜色
     * @param nColor 颜色
     */
    public void setWaterMarkColor(int nColor)
    {
        // The color lives in the watermark presenter, not in this class, so this also needs
        // onCreatePresent to have run.
        m_pWaterMark.setColor(nColor);
    }

    /**
     * @return  获取水印颜色
     */
    public int getWaterMarkColor()
    {
        return m_pWaterMark.getColor();
    }


}
