/*
 * A circular check button with an image and a text label, laid out side by side or one above the
 * other. onCreatePresent stacks the background color, watermark, image, border and text presenters
 * and installs a container callback. On each updateLayout the callback measures the text, bitmap
 * and border and shifts the presenters with translation matrices. Touch handling matches the other
 * check buttons. setChecked swaps the normal color between the checked and unchecked colors, so
 * the background shows the checked state. Every setter that reaches a presenter needs
 * onCreatePresent to have run.
 */
package com.lorsalix.backuphelper.UIExt.UIWidget.Button.CheckButton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIInherit.Button.UICheckBtn;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgCircleColorGradual;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.WaterMark.UIPBkgCircleWaterMark;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Border.UIPBorderCircle;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextBase;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentContainer;

public class UIWCircleImageCBtn extends UICheckBtn
{


    private UIPBkgCircleColorGradual    m_pColor        ;                   ///< 颜色平滑过渡
    private UIPBkgCircleWaterMark       m_pWaterMark    ;                   ///< 水印效果
    private UIPBkgImage                 m_pImage        ;                   ///< 图片
    private UIPBorderCircle             m_pBorder       ;                   ///< 边框
    private UIPTextBase                 m_pText         ;                   ///< 文字

    /**
     * Only 1 (horizontal) and 2 (vertical) are handled in the layout callback; any other value
     * leaves all matrices unchanged.
     */
    private byte m_dirtype                              = 2             ;   ///< 图片和文字的布局方式, 1 表示横向布局, 2 表示纵向布局

    /**
     * Alpha 0x00 makes the unchecked background fully transparent; the checked color has alpha
     * 0xFF and is opaque.
     */
    private int m_nUncheckedColor                       = 0x00FFFFFF    ;   ///< 不选中时的颜色
    private int m_nCheckedColor                         = 0xFF80EFA0    ;   ///< 选中后的颜色
    /**
     * Fields initialize in declaration order, so this copies the unchecked color already set
     * above; setChecked and setNormalColor overwrite it later.
     */
    private int m_nNormalColor                          = m_nUncheckedColor ;   ///< 正常状态未按下的颜色
    private int m_nHoldColor                            = 0xFF00A000    ;   ///< 按下时的颜色

    /**
     * Kept in dp and converted to pixels on every layout pass; the conversion truncates it to an
     * int first, so 6.5 dp is treated as 6.
     */
    private float m_fTextMargin                         = 6.f           ;   ///< 文字和图片之间的间隔 单位 dp


    public UIWCircleImageCBtn(Context context)
    {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    public UIWCircleImageCBtn(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    public UIWCircleImageCBtn(Context context, AttributeSet attrs, int defStyleAttr)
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
        m_pColor.setColor(m_nNormalColor);
        m_pColor.setLastColor(m_nNormalColor);
        insertPresent(m_pColor);


        m_pWaterMark = new UIPBkgCircleWaterMark();
        // The watermark starts with a transparent color, so no ripple shows until
        // setWaterMarkColor gives it some alpha.
        m_pWaterMark.setColor(0x00FFFFFF);
        insertPresent(m_pWaterMark);

        m_pImage = new UIPBkgImage();
        insertPresent(m_pImage);

        m_pBorder = new UIPBorderCircle();
        insertPresent(m_pBorder);

        m_pText = new UIPTextBase();
        insertPresent(m_pText);

        // The callback reads m_pImage, m_pBorder and m_pText, so it must be set after those
        // presenters are created, as here.
        getCtn().setCallBack(new UIPresentContainer.CallBack()
        {
            @Override
            public boolean updateLayout(Canvas c, Paint p)
            {
                Bitmap      bmp         =   m_pImage.getBitmap();
                String      strText     =   getText().toString();

                // With no bitmap or no text there is nothing to place side by side, so the
                // callback returns without touching any matrix.
                if (bmp ==  null    ||  AlgoString.isEmpty(strText))
                    return true;

                float   fCanvasWidth    =   c.getWidth()            ;
                float   fCanvasHeight   =   c.getHeight()           ;
                float   fBitmapWidth    =   bmp.getWidth()          ;
                float   fBitmapHeight   =   bmp.getHeight()         ;

                Rect rc = new Rect();
                // Measures the text with the container's paint p, so the text size used here is
                // whatever that paint holds at this call.
                p.getTextBounds(strText, 0, strText.length(), rc);


                // The circle's size is the shorter canvas side scaled by the border's scale. With
                // a 200 by 100 canvas and a scale of 1.0 this gives 100.
                float   fBorderSize     =   Math.min(fCanvasWidth, fCanvasHeight)*m_pBorder.getScale()      ;
                float   fTextMarginPX   =   Util.dp2px((int)m_fTextMargin, getResources().getDisplayMetrics());


                // 1: 横向布局
                if (getDirType() == 1)
                {
                    // Worked example: border size 100, bitmap width 64, text width 40 and margin
                    // 12 px give 40 + max(64, 100) + 12 = 152.
                    float   fContentWidth   =   rc.width() + Math.max(fBitmapWidth, fBorderSize)  + fTextMarginPX;

                    // With the numbers above this is (100 - 152) / 2 = -26, moving the circle
                    // group 26 px left.
                    float   fOffsetXLeft    =   (fBorderSize-fContentWidth)*0.5f                            ;
                    // Continuing the example: 100 - 76 + 20 + 12 = 56, moving the text 56 px
                    // right.
                    float   fOffsetXRight   =   fBorderSize - 0.5f*fContentWidth + rc.width()*0.5f + fTextMarginPX;

                    Matrix  mtx             =   new Matrix()                        ;
                    // One translation is shared by the background, watermark, border and image so
                    // they move together as the circle group.
                    mtx.postTranslate(fOffsetXLeft, 0.f);
                    m_pColor.setMatrix(mtx);
                    m_pWaterMark.setMatrix(mtx);
                    m_pBorder.setMatrix(mtx);
                    m_pImage.setMatrix(mtx);

                    // The same Matrix object is reset and reused for the text offset.
                    mtx.reset();
                    mtx.postTranslate(fOffsetXRight, 0.f);
                    m_pText.setMatrix(mtx);
                }
                // 2: 纵向布局
                else if (getDirType() == 2)
                {

                    // Same sum as the horizontal case along the height: text height + max(bitmap
                    // height, border size) + margin.
                    float   fContentHeight  =   rc.height() + Math.max(fBitmapHeight, fBorderSize) + fTextMarginPX;

                    // A negative result moves the circle group up; for example, a border of 100
                    // with content of 130 gives -15.
                    float   fOffsetYUp      =   (fBorderSize-fContentHeight)*0.5f                           ;
                    // For border 100, content 130, text height 18 and margin 12 this is 100 - 65 +
                    // 9 + 12 = 56 px down.
                    float   fOffsetYDown    =   fBorderSize - 0.5f*fContentHeight + rc.height()*0.5f + fTextMarginPX;

                    Matrix  mtx             =   new Matrix();
                    mtx.postTranslate(0.f, fOffsetYUp);
                    m_pColor.setMatrix(mtx);
                    m_pWaterMark.setMatrix(mtx);
                    m_pBorder.setMatrix(mtx);
                    m_pImage.setMatrix(mtx);

                    mtx.reset();
                    mtx.postTranslate(0.f, fOffsetYDown);
                    m_pText.setMatrix(mtx);
                }

                return true;
            }

        });

        return true;

    }


    // ************************************************************************************************************************************************
    // 触摸相关
    // ************************************************************************************************************************************************

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The masked action is compared, so pointer index bits never hide a press, release or
        // cancel.
        if      (event.getActionMasked()    ==  MotionEvent.ACTION_DOWN)
        {
            float   fX  = event.getX()  ;
            float   fY  = event.getY()  ;

            // Ends an unfinished watermark from an earlier touch so the new one starts where this
            // press landed.
            if (m_pWaterMark.isBeginWaterMark())
                m_pWaterMark.endWaterMark(true);

            // An ending container animation is ended now and then begun again by the next check.
            if (m_ctn.isEnding())
                m_ctn.endAnimation();

            if (!m_ctn.isBeginAnimation())
                m_ctn.beginAnimation();

            m_pWaterMark.beginWaterMark(fX, fY);

            // Hold is the current color, and the normal color (checked or unchecked) is set as the
            // last color.
            m_pColor.setColor(m_nHoldColor);
            m_pColor.setLastColor(m_nNormalColor);
        }
        else if (event.getActionMasked()    ==  MotionEvent.ACTION_UP || event.getActionMasked()    ==  MotionEvent.ACTION_CANCEL)
        {
            // Returns to m_nNormalColor, which setChecked may have switched, so the checked state
            // stays visible after release.
            m_pColor.setColor(m_nNormalColor);

            m_pWaterMark.endWaterMark(true);
            // Ends the container with the argument 2000, unlike the immediate call on press.
            m_ctn.endAnimation(2000);
        }

        return super.onTouchEvent(event);
    }

    // ************************************************************************************************************************************************
    // 重载
    // ************************************************************************************************************************************************

    /**
     * 用于选中或者取消选中按钮
     * */
    @Override
    public void setChecked(boolean checked)
    {
        // Colors change only on a real state change, so repeated calls with the same value leave
        // the background alone.
        if (checked!=isChecked())
        {
            if(checked)
            {
                m_nNormalColor = m_nCheckedColor;
            }
            else
            {
                m_nNormalColor = m_nUncheckedColor;
            }
            // Only the current color is set here; the last color keeps its earlier value.
            m_pColor.setColor(m_nNormalColor);
        }

        // The base class is always called, even when nothing changed, so it keeps its own handling
        // of the check state.
        super.setChecked(checked);
    }

    // ************************************************************************************************************************************************
    // 属性
    // ************************************************************************************************************************************************

    /**
     * 设置图片和文字的布局方式
     * @param dirtype 方式
     */
    public void setDirType(byte dirtype)
    {
        // Only stored; the layout callback reads it through getDirType on its next run.
        m_dirtype = dirtype;
    }

    /**
     * @return 获得图片和文字的布局方式
     */
    public byte getDirType()
    {
        return m_dirtype;
    }


    /**
     * 设置正常颜色
     * @param nColor 颜色
     */
    public void setNormalColor(int nColor)
    {
        m_nNormalColor = nColor;
        // Writes into m_pColor, so onCreatePresent must have run; the next setChecked that changes
        // state replaces this color.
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
        // Only stored; the next ACTION_DOWN uses it.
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
        // Replaces the transparent default set in onCreatePresent; a color with zero alpha keeps
        // the watermark invisible.
        m_pWaterMark.setColor(nColor);
    }

    /**
     * @return  获取水印颜色
     */
    public int getWaterMarkColor()
    {
        return m_pWaterMark.getColor();
    }

    /**
     * 设置图片
     * @param   bmp 图片
     */
    public void setBitmap(Bitmap bmp)
    {
        // Until a bitmap is set, the layout callback returns early and leaves every presenter's
        // matrix unchanged.
        m_pImage.setBitmap(bmp);
    }

    /**
     * 设置图片
     * @param   bmp 图片
     * @param   imageMode   模式
     */
    public void setBitmap(Bitmap bmp, UIPBkgImage.ImageMode imageMode)
    {
        m_pImage.setBitmap(bmp, imageMode);
    }

    /**
     * @return  图片
     */
    public Bitmap getBitmap() { return m_pImage.getBitmap(); }

    /**
     * 设置图片的颜色
     * @param   nColor    颜色
     */
    public void setBitmapColor(int nColor)
    {
        m_pImage.setColor(nColor);
    }

    /**
     * @return  获取图片的颜色
     */
    public int getBitmapColor()
    {
        return m_pImage.getColor();
    }


    /**
     * 设置图片和文字之间的间距
     * @param fTextMargin 间距 单位是dp
     */
    public void setTextMargin(float fTextMargin)
    {
        // Not converted here; the dp value is turned into pixels inside the layout callback.
        m_fTextMargin = fTextMargin;
    }

    /**
     * @return 获得图片和文字之间的间距 单位是dp
     */
    public float getTextMargin()
    {
        return m_fTextMargin;
    }

}
