/*
 * Draws a filled outer disc, a filled smaller inner disc and a stroked progress arc in the band
 * between them. When a bitmap is set, it is also drawn centered and shrunk to fit the inner disc.
 * Radii and arc width are recomputed from the canvas size on every draw, so values passed to their
 * setters last only until the next draw. Anti-aliasing is switched on for the shared paint.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Progress;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPCircleProgressControl extends UIPresentBase {

    private int             m_nBroderColor;
    private int             m_nOutCricelColor;
    private int             m_nInnerCricleColor;
    private float           m_fInnerCricelRadius;
    private float           m_fOutterCricelRadius;
    private float           m_fBroderWidth;
    private Bitmap          m_bitmapInner;
    private float           m_fProgress;

    public UIPCircleProgressControl() {
        m_nBroderColor = 0xff0000ff;
        m_nOutCricelColor = 0xff888888;
        m_nInnerCricleColor = 0xff000000;
        m_fInnerCricelRadius = 0.0f;
        m_fOutterCricelRadius = 0.0f;
        m_fBroderWidth = 0.0f;
        m_bitmapInner = null;
        m_fProgress = 0.0f;
    }

    @Override
    public boolean draw(Canvas c, Paint p) {
        float fCWidth = c.getWidth();
        float fCHeith = c.getHeight();
        float fCenterX = fCWidth * 0.5f;
        float fCenterY = fCHeith * 0.5f;
        // For a 200 by 200 canvas the outer radius is 100, the inner radius 70 and the arc width
        // 10. These overwrite the fields, so the getters return the values from the last draw.
        m_fOutterCricelRadius = Math.min(fCWidth,fCHeith)*0.5f;
        m_fInnerCricelRadius = m_fOutterCricelRadius*0.7f;
        m_fBroderWidth = m_fOutterCricelRadius*0.1f;

        p.setAntiAlias(true);

        // 绘制外圈
        p.setColor(m_nOutCricelColor);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(fCenterX,fCenterY,m_fOutterCricelRadius,p);

        // 绘制内圈
        p.setColor(m_nInnerCricleColor);
        c.drawCircle(fCenterX,fCenterY,m_fInnerCricelRadius,p);

        // 绘制进度圈
        p.setColor(m_nBroderColor);
        p.setStrokeWidth(m_fBroderWidth);
        p.setStyle(Paint.Style.STROKE);
        // The arc's bounds are inset by one and a half arc widths, so the stroke is centered that
        // far inside the outer edge. With radius 100 and width 10 it covers radii 80 to 90,
        // between the inner disc at 70 and the outer edge at 100.
        float fArcRectLeft = fCenterX - m_fOutterCricelRadius + m_fBroderWidth * 0.5f + m_fBroderWidth;
        float fArcRectTop = fCenterY - m_fOutterCricelRadius + m_fBroderWidth * 0.5f + m_fBroderWidth;
        float fArcRectRight = m_fOutterCricelRadius + fCenterX - m_fBroderWidth * 0.5f - m_fBroderWidth;
        float fArcRectBottom = m_fOutterCricelRadius + fCenterY - m_fBroderWidth * 0.5f - m_fBroderWidth;
        RectF rect = new RectF(fArcRectLeft,fArcRectTop,fArcRectRight,fArcRectBottom);
        // Angle 0 in drawArc is 3 o'clock and the sweep runs clockwise, so progress 0.5 sweeps 180
        // degrees over the lower half.
        float fend = m_fProgress * 360;
        c.drawArc(rect,0,fend,false,p);

        // 绘制内部图标
        p.setStrokeWidth(3);
        if(m_bitmapInner!=null){
            float fBitmapWidth = m_bitmapInner.getWidth();
            float fBitmapHeigth = m_bitmapInner.getHeight();
            // The scale fits the bitmap into a square whose side is twice the inner radius and
            // never enlarges it. With an inner radius of 70, a 280 by 140 bitmap gets min(0.5, 1)
            // = 0.5 and is drawn 140 by 70, while a 64 by 64 bitmap stays at scale 1.
            float fScaleX = m_fInnerCricelRadius*2 / fBitmapWidth;
            float fScaleY = m_fInnerCricelRadius*2 / fBitmapHeigth;
            //首先stretch到内圈最大
            float fScale = Math.min(fScaleX,fScaleY);
            //如果内圈内容小，则保持比例并居中
            fScale = Math.min(fScale,1);
            if( fScale >= 1 ){
                fScale = 1;
            }
            float fPracWidth = fBitmapWidth * fScale;
            float fPracHeight = fBitmapHeigth * fScale;
            // These offsets center the scaled bitmap on the whole canvas, which is also the center
            // of the discs.
            float x = (fCWidth - fPracWidth) * 0.5f;
            float y = (fCHeith - fPracHeight) * 0.5f;
            // The matrix scales about the origin first and translates after, so x and y apply in
            // canvas pixels, unscaled.
            Matrix mtx = new Matrix();
            mtx.postScale(fScale,fScale);
            mtx.postTranslate(x,y);
            if(m_bitmapInner!=null){
                c.drawBitmap(m_bitmapInner,mtx,p);
            }
        }
        return true;
    }

    public int getBroderColor() {
        return m_nBroderColor;
    }

    public void setBroderColor(int nBroderColor) {
        m_nBroderColor = nBroderColor;
    }

    public int getOutCricelColor() {
        return m_nOutCricelColor;
    }

    public void setOutCricelColor(int nOutCricelColor) {
        m_nOutCricelColor = nOutCricelColor;
    }

    public int getInnerCricleColor() {
        return m_nInnerCricleColor;
    }

    public void setInnerCricleColor(int nInnerCricleColor) {
        m_nInnerCricleColor = nInnerCricleColor;
    }

    public float getInnerCricelRadius() {
        return m_fInnerCricelRadius;
    }

    /**
     * draw recomputes this value, as it does the outer radius and border width, so a value set
     * here has effect only until the next draw.
     */
    public void setInnerCricelRadius(float fInnerCricelRadius) {
        m_fInnerCricelRadius = fInnerCricelRadius;
    }

    public float getOutterCricelRadius() {
        return m_fOutterCricelRadius;
    }

    public void setOutterCricelRadius(float fOutterCricelRadius) {
        m_fOutterCricelRadius = fOutterCricelRadius;
    }

    public float getBroderWidth() {
        return m_fBroderWidth;
    }

    public void setBroderWidth(float fBroderWidth) {
        m_fBroderWidth = fBroderWidth;
    }

    public Bitmap getBitmapInner() {
        return m_bitmapInner;
    }

    public void setBitmapInner(Bitmap bitmapInner) {
        m_bitmapInner = bitmapInner;
    }

    public float getProgress() {
        return m_fProgress;
    }

    public void setProgress(float fProgress) {
        m_fProgress = fProgress;
    }
}
