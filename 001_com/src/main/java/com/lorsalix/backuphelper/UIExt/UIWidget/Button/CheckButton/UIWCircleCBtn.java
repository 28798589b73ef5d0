/*
 * A circular check button that works like the rectangular one, but with circle variants of the
 * background, watermark and border presenters plus a text presenter. onCreatePresent builds the
 * presenters and keeps the color and watermark ones in fields. onTouchEvent switches them between
 * the normal and hold colors and starts or ends the watermark and container animation. The setters
 * forward to those presenters, so onCreatePresent must have run before they are called.
 */
package com.lorsalix.backuphelper.UIExt.UIWidget.Button.CheckButton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorsalix.backuphelper.UIExt.UIInherit.Button.UICheckBtn;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgCircleColorGradual;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.WaterMark.UIPBkgCircleWaterMark;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Border.UIPBorderCircle;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextBase;

public class UIWCircleCBtn extends UICheckBtn
{


    /**
     * Null until onCreatePresent; the touch handler and setters dereference them without checks.
     */
    private UIPBkgCircleColorGradual    m_pColor        ;                   ///< 颜色平滑过渡
    private UIPBkgCircleWaterMark       m_pWaterMark    ;                   ///< 水印效果

    private int m_nNormalColor                  = 0xFFF0F0F0    ;   ///< 正常颜色
    /**
     * Defaults differ from the rectangular button: the hold color here is a lighter grey,
     * 0xFFE0E0E0 against 0xFFB0B0B0.
     */
    private int m_nHoldColor                    = 0xFFE0E0E0    ;   ///< 按下颜色


    public UIWCircleCBtn(Context context)
    {
        super(context);
        // A software layer is set in all three constructors, so no construction path skips it.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    public UIWCircleCBtn(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    public UIWCircleCBtn(Context context, AttributeSet attrs, int defStyleAttr)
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
        m_pColor = new UIPBkgCircleColorGradual();
        // Setting both the current and the last color to normal means there is no pending color
        // change when the button first shows.
        m_pColor.setColor(m_nNormalColor);
        m_pColor.setLastColor(m_nNormalColor);
        insertPresent(m_pColor);

        m_pWaterMark = new UIPBkgCircleWaterMark();
        insertPresent(m_pWaterMark);

        // The circle border and text presenters need no later access, so no fields hold them.
        insertPresent(new UIPBorderCircle());
        insertPresent(new UIPTextBase());

        return true;
    }


    // ************************************************************************************************************************************************
    // 触摸相关
    // ************************************************************************************************************************************************

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL are handled here; any other action goes
        // straight to the base class.
        if      (event.getActionMasked()    ==  MotionEvent.ACTION_DOWN)
        {
            float   fX  = event.getX()  ;
            float   fY  = event.getY()  ;

            // Ends a watermark left over from an earlier press before starting a new one at the
            // current coordinates.
            if (m_pWaterMark.isBeginWaterMark())
                m_pWaterMark.endWaterMark(true);

            // An animation that is in the middle of ending is stopped now; the following check
            // then begins a fresh one.
            if (m_ctn.isEnding())
                m_ctn.endAnimation();

            if (!m_ctn.isBeginAnimation())
                m_ctn.beginAnimation();

            m_pWaterMark.beginWaterMark(fX, fY);

            // Hold becomes the current color, and normal is set as the last color to change from.
            m_pColor.setColor(m_nHoldColor);
            m_pColor.setLastColor(m_nNormalColor);
        }
        else if (event.getActionMasked()    ==  MotionEvent.ACTION_UP || event.getActionMasked()    ==  MotionEvent.ACTION_CANCEL)
        {
            // Cancel is grouped with release so the button never keeps the hold color after an
            // interrupted touch.
            m_pColor.setColor(m_nNormalColor);

            m_pWaterMark.endWaterMark(true);
            // The container is ended with the argument 2000, while the press path calls
            // endAnimation with none.
            m_ctn.endAnimation(2000);
        }

        // Always delegates, so the base class keeps its own touch handling and decides the return
        // value.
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
        // Updates the presenter at once, which needs m_pColor to be assigned by onCreatePresent.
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
        // Stored only; the next ACTION_DOWN reads it.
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
        // Forwards to the watermark presenter, which keeps the color itself.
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
