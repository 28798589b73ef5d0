/*
 * Builds a circular push button with a gradual colour disc, a watermark, a circular border and a
 * text label, and no custom layout. onCreatePresent keeps only the disc and the watermark in
 * fields. onTouchEvent changes their state: a press starts the watermark at the touch point and
 * sets the hold colour, and a release or cancel restores the normal colour and ends the animation.
 * The border and text presents are inserted without a reference, so this class exposes no setters
 * for them.
 */
package com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorsalix.backuphelper.UIExt.UIInherit.Button.UIPushBtn;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgCircleColorGradual;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.WaterMark.UIPBkgCircleWaterMark;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Border.UIPBorderCircle;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextBase;

public class UIWCirclePBtn extends UIPushBtn {

    /**
     * Idle disc colour; on a press it becomes the last colour, and on a release it becomes the
     * current colour again.
     */
    private int                         m_nNormalColor = 0xFFF0F0F0;
    private int                         m_nHoldColor   = 0xFFE0E0E0;

    private UIPBkgCircleColorGradual    m_pColor;
    private UIPBkgCircleWaterMark       m_pWaterMark;

    public UIWCirclePBtn(Context context)
    {
        super(context);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public UIWCirclePBtn(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public UIWCirclePBtn(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected boolean onCreatePresent() {

        // Current and last colour are both the normal colour, so the disc starts with no blend.
        m_pColor = new UIPBkgCircleColorGradual();
        m_pColor.setColor(m_nNormalColor);
        m_pColor.setLastColor(m_nNormalColor);
        insertPresent(m_pColor);

        m_pWaterMark = new UIPBkgCircleWaterMark();
        insertPresent(m_pWaterMark);

        // Created inline and kept in no field, so nothing here can change the border or text
        // presents later.
        insertPresent(new UIPBorderCircle());

        insertPresent(new UIPTextBase());

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if( event.getActionMasked() == MotionEvent.ACTION_DOWN )
        {
            float   fX = event.getX();
            float   fY = event.getY();

            // Clears a running watermark and an ending animation first, so a new press starts
            // cleanly at the new point.
            if(m_pWaterMark.isBeginWaterMark())
                m_pWaterMark.endWaterMark(true);
            if(m_ctn.isEnding())
                m_ctn.endAnimation();
            if(!m_ctn.isBeginAnimation())
                m_ctn.beginAnimation();

            m_pWaterMark.beginWaterMark(fX, fY);

            m_pColor.setColor(m_nHoldColor);
            m_pColor.setLastColor(m_nNormalColor);
        }
        else if( event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL )
        {
            // Release and cancel share this path, and the result of super.onTouchEvent is returned
            // unchanged.
            m_pColor.setColor(m_nNormalColor);
            m_pWaterMark.endWaterMark(true);
            m_ctn.endAnimation(2000);
        }

        return super.onTouchEvent(event);
    }

    /* 设置/获取配置 */

    public void setNormalColor(int nColor)						{ m_nNormalColor = nColor; m_pColor.setColor(m_nNormalColor); m_pColor.setLastColor(m_nNormalColor); }
    /**
     * setNormalColor above writes into m_pColor, so it needs onCreatePresent to have run.
     */
    public int getNormalColor()									{ return m_nNormalColor; }

    /**
     * Only stored; it is applied on the next press.
     */
    public void setHoldColor(int nColor)						{ m_nHoldColor = nColor; }
    public int getHoldColor()									{ return m_nHoldColor; }

    public void setWaterMarkColor(int nColor)					{ m_pWaterMark.setColor(nColor); }
    public int getWaterMarkColor()								{ return m_pWaterMark.getColor(); }
}
