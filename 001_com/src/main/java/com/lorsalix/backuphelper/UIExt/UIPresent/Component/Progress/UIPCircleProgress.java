/*
 * Draws a full outer ring, plus a thicker inner ring that shows only over the fraction m_fProgress
 * of a turn, clockwise from 12 o'clock. The shown part is cut out by clipping the canvas to a path
 * of triangular wedges from the center: one per completed quarter turn, plus one for the
 * remainder. The whole inner circle is then stroked through that clip. All widths are dp values
 * converted to pixels at each draw.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Progress;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

/**
 *  圆形进度条<br>
 */
public class UIPCircleProgress extends UIPresentBase {

    private float           m_fReserveBorderWidth;      // 保留空白边框宽度
    private int             m_nOutterCircleColor;       // 外侧圈颜色
    private int             m_nInnerCircleColor;        // 内侧圈颜色
    private float           m_fOutterCircleWidth;       // 外侧圈厚度
    private float           m_fInnerCircleWidth;        // 内侧圈厚度
    private float           m_fProgress;                // 进度

    public UIPCircleProgress() {
        m_fReserveBorderWidth = 4.0f;
        m_nOutterCircleColor = 0xff0080ff;
        m_nInnerCircleColor = 0xff0080ff;
        m_fOutterCircleWidth = 4.0f;
        m_fInnerCircleWidth = 8.0f;
        // Until setProgress is called, 0.237 of a turn of the inner ring is shown.
        m_fProgress = 0.237f;
    }

    public void setReserveBorderWidth(float fWidth) {
        m_fReserveBorderWidth = fWidth;
    }

    public float getReserveBorderWidth() {
        return  m_fReserveBorderWidth;
    }

    public void setOutterCircleColor(int nColor) {
        m_nOutterCircleColor = nColor;
    }

    public int getOutterCircleColor() {
        return m_nOutterCircleColor;
    }

    public void setInnerCircleColor(int nColor) {
        m_nInnerCircleColor = nColor;
    }

    public int getInnerCircleColor() {
        return m_nInnerCircleColor;
    }

    public void setOutterCircleWidth(float fWidth) {
        m_fOutterCircleWidth = fWidth;
    }

    public float getOutterCircleWidth() {
        return m_fOutterCircleWidth;
    }

    public void setInnerCircleWidth(float fWidth) {
        m_fInnerCircleWidth = fWidth;
    }

    public float getInnerCircleWidth() {
        return m_fInnerCircleWidth;
    }

    public void setProgress(float fProgress) {
        m_fProgress = fProgress;
    }

    public float getProgress() {
        return m_fProgress;
    }

    @Override
    public boolean draw(Canvas c, Paint p) {

        float fCanvasWidth = c.getWidth();
        float fCanvasHeight = c.getHeight();
        float fCenterX = fCanvasWidth*0.5f;
        float fCenterY = fCanvasHeight*0.5f;

        float fReserveBorderWidthPX = (float)Util.dp2px((int)m_fReserveBorderWidth, getCtn().getView().getResources().getDisplayMetrics());
        float fOutterCircleWidthPX = (float)Util.dp2px((int)m_fOutterCircleWidth, getCtn().getView().getResources().getDisplayMetrics());
        float fInnerCircleWidthPX = (float)Util.dp2px((int)m_fInnerCircleWidth, getCtn().getView().getResources().getDisplayMetrics());

        float fRadius = Math.min(fCenterX, fCenterY) - fReserveBorderWidthPX;

        // Draw outter
        p.setColor(m_nOutterCircleColor);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(fOutterCircleWidthPX);

        c.drawCircle(fCenterX, fCenterY, fRadius, p);

        // Draw inner
        p.setColor(m_nInnerCircleColor);

        // Progress 0.237 gives about 1.489 radians, a little under a quarter turn; 1.0 gives a
        // full turn.
        float fRadian = (float)Math.PI*2 * m_fProgress;
        Path path = new Path();
        {
            float fStartRadianGlobal = 0;
            // Wedge points use x = sin and y = -cos, so angle 0 points straight up and angles grow
            // clockwise on screen. A quarter wedge reaches out to R / cos 45°, so its far edge
            // just touches the circle of radius R and that whole quarter of the ring lies inside
            // it.
            float f41BigLength = Math.abs(fRadius / (float)Math.cos(Math.PI/4));
            for( int x=0; x<4; ++x ) {
                if( fStartRadianGlobal + Math.PI/2 <= fRadian ) {
                    float fStartRadian = (float)x/4 * (float)Math.PI*2;
                    float fEndRadian = fStartRadian + (float)Math.PI/2;
                    path.moveTo(fCenterX,fCenterY);
                    path.lineTo(fCenterX + (float)Math.sin(fStartRadian)*f41BigLength,fCenterY - (float)Math.cos(fStartRadian)*f41BigLength);
                    path.lineTo(fCenterX + (float)Math.sin(fEndRadian)*f41BigLength,fCenterY - (float)Math.cos(fEndRadian)*f41BigLength);
                    path.lineTo(fCenterX,fCenterY);

                    fStartRadianGlobal = (float)(fStartRadianGlobal + Math.PI/2);
                }else{
                    float fStartRadian = fStartRadianGlobal;
                    float fEndRadian = fRadian;
                    // The last wedge covers what is left below a quarter turn, and dividing by the
                    // cosine of half its span again makes its far edge touch radius R. For 1.489
                    // radians the half span is 0.745 and its cosine about 0.735, so the points lie
                    // about 1.36 R out. Progress 0 gives an empty wedge and hides the inner ring.
                    float fBigLength = fRadius / (float)Math.cos(((fEndRadian - fStartRadian)*0.5f));
                    path.moveTo(fCenterX,fCenterY);
                    path.lineTo(fCenterX + (float)Math.sin(fStartRadian)*fBigLength,fCenterY - (float)Math.cos(fStartRadian)*fBigLength);
                    path.lineTo(fCenterX + (float)Math.sin(fEndRadian)*fBigLength,fCenterY - (float)Math.cos(fEndRadian)*fBigLength);
                    path.lineTo(fCenterX,fCenterY);
                    break;
                }
            }
        }

        c.clipPath(path);

        p.setStrokeWidth(fInnerCircleWidthPX);

        // The inner ring's outer edge sits half a pixel past the outer ring's inner edge, so no
        // gap shows. With R = 92, an 8-pixel outer ring and a 16-pixel inner ring, the radius is
        // 92 - 12 + 0.5 = 80.5, covering 72.5 to 88.5 against the outer ring's 88 to 96.
        c.drawCircle(fCenterX, fCenterY, fRadius - ((fInnerCircleWidthPX + fOutterCircleWidthPX) * 0.5f) + 0.5f, p);

        return true;
    }
}
