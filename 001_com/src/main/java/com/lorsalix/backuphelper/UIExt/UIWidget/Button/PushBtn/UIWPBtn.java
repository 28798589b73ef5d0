/*
 * A push button drawn from four stacked layers (a gradual background color, a touch watermark, a
 * border and text), which onCreatePresent builds. A touch-down starts the shared m_ctn animation,
 * starts the watermark at the touch point and moves the background to the hold color. A release or
 * cancel goes back to the normal color and ends the watermark and the animation. setNormalColor
 * and the watermark color accessors use fields that only onCreatePresent assigns, so they need it
 * to have run first.
 */
package com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorsalix.backuphelper.UIExt.UIInherit.Button.UIPushBtn;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgColorGradual;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.WaterMark.UIPBkgWaterMark;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Border.UIPBorder;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextBase;

public class UIWPBtn extends UIPushBtn
{
    private UIPBkgColorGradual m_pColor;
    private UIPBkgWaterMark m_pWaterMark;

    /**
     * Used as both the current and the last background color at creation and on every release;
     * setNormalColor updates it together with the layer.
     */
    private int m_nNormalColor = 0xFFF0F0F0;
    /**
     * Read only on touch-down, so a new value takes effect from the next press.
     */
    private int m_nHoldColor = 0xFFB0B0B0;

    // <---------------------------------- 公有函数 ---------------------------------->
    public UIWPBtn(Context context)
    {
        super(context);
    }
    public UIWPBtn(Context context,AttributeSet attrs)
    {
        super(context, attrs);
    }
    public UIWPBtn(Context context,AttributeSet attrs,int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // <---------------------------------- 复合控件函数 ---------------------------------->
    @Override
    protected boolean onCreatePresent()
    {
        m_pColor = new UIPBkgColorGradual();
        m_pColor.setColor(m_nNormalColor);
        // Setting the last color equal to the current one makes both ends of the background layer
        // start at the normal color.
        m_pColor.setLastColor(m_nNormalColor);
        insertPresent(m_pColor);

        m_pWaterMark = new UIPBkgWaterMark();
        insertPresent(m_pWaterMark);

        insertPresent(new UIPBorder());
        insertPresent(new UIPTextBase());

        return true;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            float fX = event.getX();
            float fY = event.getY();

            // A watermark left running by an earlier press is ended first, so each press starts a
            // fresh one at its own point.
            if(m_pWaterMark.isBeginWaterMark())
                m_pWaterMark.endWaterMark(true);

            // An animation still ending from an earlier release is stopped at once; beginAnimation
            // is then called only if no animation is running, so rapid presses never begin it
            // twice.
            if(m_ctn.isEnding())
                m_ctn.endAnimation();

            if( !m_ctn.isBeginAnimation() )
                m_ctn.beginAnimation();

            m_pWaterMark.beginWaterMark(fX, fY);

            m_pColor.setColor(m_nHoldColor);
            // The layer holds both colors on a press: the hold color as current and the normal
            // color as last.
            m_pColor.setLastColor(m_nNormalColor);

        }
        else if(event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
        {
            // Only the current color is reset here; the last color keeps the normal value set on
            // touch-down.
            m_pColor.setColor(m_nNormalColor);

            m_pWaterMark.endWaterMark(true);
            // Unlike the immediate endAnimation() on touch-down, the end here is requested with
            // 2000.
            m_ctn.endAnimation(2000);
        }
        // Press and click handling stays with UIPushBtn, and its result is passed on.
        return super.onTouchEvent(event);
    }

    public void setNormalColor(int nColor)
    {
        m_nNormalColor = nColor;
        // Unlike setHoldColor, the new color is pushed into the layer at once, as both current and
        // last color.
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

    public void setWaterMarkColor(int nColor)
    {
        // No copy is kept here; the watermark layer holds the color and getWaterMarkColor reads it
        // back from there.
        m_pWaterMark.setColor(nColor);
    }
        public int getWaterMarkColor()
    {
        return m_pWaterMark.getColor();
    }

}
