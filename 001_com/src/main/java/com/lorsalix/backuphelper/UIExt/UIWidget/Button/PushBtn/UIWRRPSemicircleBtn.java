/*
 * A push button like the rounded push button, but its background layer uses corner mode and its
 * watermark uses semicircle mode. Each constructor switches the view to a software layer.
 * onCreatePresent inserts three layers in order: background, watermark, and text with a fixed
 * color. onSizeChanged gives both shaped layers the view height in dp. A touch-down starts m_ctn
 * and the watermark at the touch point and shows the hold color; release or cancel restores the
 * normal color and ends both. The color setters depend on fields that are assigned only in
 * onCreatePresent.
 */
package com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIInherit.Button.UIPushBtn;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgRRColorGradual;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.WaterMark.UIPBkgRRWaterMark;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextBase;

public class UIWRRPSemicircleBtn extends UIPushBtn
{
    private UIPBkgRRColorGradual m_pColor;
    private UIPBkgRRWaterMark m_pWaterMark;

    /**
     * Current and last background color at creation and after each release; setNormalColor keeps
     * the layer in step with it.
     */
    private int m_nNormalColor = 0xFF43C248;
    /**
     * Read only on touch-down.
     */
    private int m_nHoldColor = 0xFF006000;

    // <---------------------------------- 公有函数 ---------------------------------->
    public UIWRRPSemicircleBtn(Context context)
    {
        super(context);

        // 关闭硬件加速
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    public UIWRRPSemicircleBtn(Context context,AttributeSet attrs)
    {
        super(context, attrs);

        // 关闭硬件加速
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    public UIWRRPSemicircleBtn(Context context,AttributeSet attrs,int defStyle)
    {
        super(context, attrs, defStyle);

        // 关闭硬件加速
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    // <---------------------------------- 复合控件函数 ---------------------------------->
    @Override
    protected boolean onCreatePresent()
    {
        // Corner mode, where the plain rounded button uses button mode.
        m_pColor = new UIPBkgRRColorGradual(UIPBkgRRColorGradual.Mode.MODE_CORNER);
        m_pColor.setColor(m_nNormalColor);
        m_pColor.setLastColor(m_nNormalColor);
        insertPresent(m_pColor);

        m_pWaterMark = new UIPBkgRRWaterMark();
        // The mode is set before speed and color, right after the layer is created and before it
        // is inserted.
        m_pWaterMark.setMode(UIPBkgRRWaterMark.Mode.SEMICIRCLE);
        // Doubles the speed the new layer reports for itself.
        m_pWaterMark.setWaterMarkSpeed(m_pWaterMark.getWaterMarkSpeed()*2);
        // Needs m_pWaterMark assigned above, since the setter goes through that field.
        setWaterMarkColor(0xFF10B020);
        insertPresent(m_pWaterMark);

        UIPTextBase pText = new UIPTextBase();
        pText.setColor(0xFFffffff);
        insertPresent(pText);
        return true;
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Height in pixels is converted to dp with the current display metrics, and the same value
        // goes to both layers on every resize.
        m_pColor.setHeight(Util.px2dp(h, getResources().getDisplayMetrics()));
        m_pWaterMark.setHeight(Util.px2dp(h, getResources().getDisplayMetrics()));
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            float fX = event.getX();
            float fY = event.getY();

            // Any watermark from an earlier press ends before the new one starts at this touch
            // point.
            if(m_pWaterMark.isBeginWaterMark())
                m_pWaterMark.endWaterMark(true);

            // An animation still ending is cut short, and a new one begins only if none is
            // running.
            if(m_ctn.isEnding())
                m_ctn.endAnimation();

            if( !m_ctn.isBeginAnimation() )
                m_ctn.beginAnimation();

            m_pWaterMark.beginWaterMark(fX, fY);

            m_pColor.setColor(m_nHoldColor);
            // Hold color as current and normal color as last while pressed.
            m_pColor.setLastColor(m_nNormalColor);
        }
        else if(event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
        {
            // The last color is left at the normal value set on touch-down.
            m_pColor.setColor(m_nNormalColor);

            m_pWaterMark.endWaterMark(true);
            // The end is requested with 2000 rather than at once.
            m_ctn.endAnimation(2000);
        }
        // UIPushBtn still handles the press and click; its result is returned.
        return super.onTouchEvent(event);
    }

    /**
     * 设置Button在normal状态显示的颜色
     * @param nColor 要设置的颜色
     */
    public void setNormalColor(int nColor)
    {
        m_nNormalColor = nColor;
        // Updates the layer at once; setHoldColor, by contrast, only stores its value.
        m_pColor.setColor(m_nNormalColor);
        m_pColor.setLastColor(m_nNormalColor);
    }
    /**
     * 取得Button在normal状态显示的颜色
     * @return 普通状态显示的颜色
     */
    public int getNormalColor()
    {
        return m_nNormalColor;
    }

    /**
     * 设置Button在被触摸按下状态显示的颜色
     * @param nColor 要设置的颜色
     */
    public void setHoldColor(int nColor)
    {
        m_nHoldColor = nColor;
    }
    /**
     * 取得Button在被触摸按下的颜色
     * @return 触摸按下颜色
     */
    public int getHoldColor()
    {
        return m_nHoldColor;
    }

    /**
     * 设置触摸按下时画出的水印的颜色
     * @param nColor 水印的颜色
     */
    public void setWaterMarkColor(int nColor)
    {
        // Stored in the watermark layer, not in this class.
        m_pWaterMark.setColor(nColor);
    }

    /**
     * 取得触摸按下时画出的水印的颜色
     */
    public int getWaterMarkColor()
    {
        return m_pWaterMark.getColor();
    }
}
