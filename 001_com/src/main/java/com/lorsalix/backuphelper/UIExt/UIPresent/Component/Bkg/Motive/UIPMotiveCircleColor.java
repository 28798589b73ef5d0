/*
 * Draws one filled circle that slides between the left and right ends of the canvas and blends
 * from the disable colour to the enable colour as the host CheckBox becomes checked, and back when
 * it is unchecked. Each draw reads the checked state as a target of 0 or 1, eases m_fWeight toward
 * it using the frame time, and uses that single eased weight for both the circle's horizontal
 * position and its colour. Height and border width are held in dp and converted to pixels on every
 * draw.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Motive;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;

import com.lorsalix.backuphelper.Base.Math.Cr;
import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

/**
 * 动画中使用的圆形，随CheckBox选中状态移动并变色
 */

public class UIPMotiveCircleColor extends UIPresentBase
{
    /**
     * Colour drawn at weight 1, when the box is checked.
     */
    private int         m_nEnableColor;
    /**
     * Colour drawn at weight 0, when the box is unchecked or the view is not a CheckBox.
     */
    private int         m_nDisableColor;
    /**
     * Border width in dp; draw truncates it to a whole dp before converting, so 1.5 acts as 1.
     */
    private float       m_fBorderWidth;
    /**
     * Circle height in dp, also truncated to a whole dp in draw.
     */
    private float       m_fHeight;
    /**
     * Eased weight carried between frames; each draw moves it toward the current target.
     */
    private float       m_fWeight;

    //========================================================================
    // 函数：public UIPMotiveCircleColor()
    // 功能：构造函数
    //------------------------------------------------------------------------
    public UIPMotiveCircleColor()
    {
        m_fBorderWidth      = 1.0f;
        m_fHeight           = 24.0f;
        // Starting at 0 means the first frames show the circle at the left in the disable colour,
        // sliding right if the box is already checked.
        m_fWeight           = 0.0f;

        m_nEnableColor      = 0xFF10A020;
        m_nDisableColor     = 0xFFE0E0E0;

        setColor( 0xFFFFFFFF );
    }

    //========================================================================
    // 函数：public void setBorderWidth( float fWidth )
    // 功能：设置边框宽度
    //------------------------------------------------------------------------
    public void setBorderWidth( float fWidth )
    {
        m_fBorderWidth = fWidth;
    }

    //========================================================================
    // 函数：public float getBorderWidth()
    // 功能：获取边框宽度
    //------------------------------------------------------------------------
    public float getBorderWidth()
    {
        return  m_fBorderWidth;
    }

    //========================================================================
    // 函数：public void setHeight( float fHeight )
    // 功能：设置高度值
    //------------------------------------------------------------------------
    public void setHeight( float fHeight )
    {
        m_fHeight = fHeight;
    }

    //========================================================================
    // 函数：public float getHeight()
    // 功能：获取高度值
    //------------------------------------------------------------------------
    public float getHeight()
    {
        return  m_fHeight;
    }

    //========================================================================
    // 函数：public void setEnableColor( int nColor )
    // 功能：设置认为Enable时候的颜色
    //------------------------------------------------------------------------
    public void setEnableColor( int nColor )
    {
        m_nEnableColor = nColor;
    }

    //========================================================================
    // 函数：public int getEnableColor()
    // 功能：获取认为Enable时候的颜色
    //------------------------------------------------------------------------
    public int getEnableColor()
    {
        return  m_nEnableColor;
    }

    //========================================================================
    // 函数：public boolean draw( Canvas c, Paint p )
    // 功能：绘制UI
    //------------------------------------------------------------------------
    @Override
    public boolean draw( Canvas c, Paint p )
    {
        View v = getCtn().getView();
        // The target stays 0 for any view that is not a CheckBox.
        float fWeight = 0.0f;

        if( CheckBox.class.isInstance( v ) )
        {
            CheckBox cbox = ( CheckBox ) v;
            if( cbox.isChecked() )
                fWeight = 1.0f;
        }

        float fCanvasWidth      = c.getWidth();
        float fCanvasHeight     = c.getHeight();
        float fHeightPX         = Util.dp2px( ( int ) m_fHeight,
                getCtn().getView().getResources().getDisplayMetrics() );
        float fBorderWidthPX    = Util.dp2px( ( int ) m_fBorderWidth,
                getCtn().getView().getResources().getDisplayMetrics() );

        // The radius leaves room for the border inside the height; for example, 24 dp and 1 dp at
        // density 1 give 12 - 1 = 11 px.
        float fHalfHeight       = fHeightPX * 0.5f - fBorderWidthPX;
        float fY                = fCanvasHeight * 0.5f;
        // The end positions are inset by radius plus border, so the circle never touches the
        // canvas sides.
        float fLeft             = fHalfHeight + fBorderWidthPX;
        float fRight            = fCanvasWidth - fBorderWidthPX - fHalfHeight;

        // Eases toward the target with the factor saturate(dt) * 10. A 0.02 s frame gives 0.2,
        // closing about a fifth of the remaining gap each frame, so the gap shrinks geometrically.
        m_fWeight               = MathEx.lerp( m_fWeight, fWeight, MathEx.saturate( getDeltaTime() ) * 10.0f );
        float fX                = MathEx.lerp( fLeft, fRight, m_fWeight );

        // Fresh Cr objects are made each frame so the stored colour ints stay unchanged; lerp_e
        // writes the blend into crDisable, which is the colour drawn.
        Cr crDisable = new Cr( m_nDisableColor );
        Cr crEnable  = new Cr( m_nEnableColor );
        crDisable.lerp_e( crEnable, m_fWeight );

        p.setColor( crDisable.toInt() );
        p.setStyle( Paint.Style.FILL );
        c.drawCircle( fX, fY, fHalfHeight, p );

        return true;
    }
}
