/*
 * Grows the same touch ripple as the circle variant, but clips it to a rounded bar: full canvas
 * width, m_fHeight dp tall, centred vertically and inset on every side by the border width. In
 * DEFAULT mode the corners use m_fDefRR pixels. In SEMICIRCLE mode they use half the bar height,
 * which gives round ends. beginWaterMark starts growth from zero at a point, draw paints the
 * circle and then grows it, and endWaterMark stops growth and optionally clears the circle.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.WaterMark;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Base.Math.Vec2;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

/**
 * 具有圆角矩形的水印风格
 */

public class UIPBkgRRWaterMark extends UIPresentBase
{
    private float           m_fWaterMarkRadius  ;
    private float           m_fWaterMarkSpeed   = 200;          //  dp
    private Vec2            m_WaterMarkCenter   = new Vec2()    ;
    private boolean         m_bBeginWaterMark               ;
    private float           m_fScale            = 0.9f      ;
    private float           m_fBorderWidth      = 1.f        ;      //  dp
    /**
     * Bar height in dp, before the border inset.
     */
    private float           m_fHeight           = 24.f          ;
    private float           m_fMinRR            = 0.f;
    /**
     * Corner radius for DEFAULT mode, used in pixels without dp conversion.
     */
    private float           m_fDefRR            = 10.f;
    private float           m_fMaxRR            = 10000.f;
    private Mode            m_Mode              = Mode.DEFAULT;

    public void setWaterMarkSpeed(float fSpeed) { m_fWaterMarkSpeed = fSpeed; }
    public float getWaterMarkSpeed() { return m_fWaterMarkSpeed; }

    public void     setScale(float fScale) { m_fScale = fScale; }
    public float    getScale() { return m_fScale;   }

    public void     setBorderWidth(float fWidth) { m_fBorderWidth = fWidth; }
    public float    getBorderWidth() { return m_fBorderWidth; }

    public void     setHeight(float fHeight) { m_fHeight = fHeight; }
    public void     setMode(Mode mode) { m_Mode = mode; }
    public float    getHeight() { return m_fHeight; }

    public void     setMinRR(float fMinRR) { m_fMinRR = fMinRR; }
    public float    getMinRR() { return m_fMinRR; }

    public void     setMaxRR(float fMaxRR) { m_fMaxRR = fMaxRR; }
    public float    getMaxRR() { return m_fMaxRR; }

    /**
     * Returns false and leaves an active ripple untouched; otherwise restarts from radius 0 at
     * (fX, fY).
     */
    public boolean beginWaterMark(float fX, float fY)
    {
        boolean bResult = true;

        if(isBeginWaterMark())
            bResult = false;
        else
        {
            m_WaterMarkCenter.x = fX;
            m_WaterMarkCenter.y = fY;
            m_fWaterMarkRadius = 0.f;
            m_bBeginWaterMark = true;
        }

        return bResult;
    }

    /**
     * The reset runs even when already stopped, so it can erase a finished ripple; true only when
     * growth was actually stopped.
     */
    public boolean endWaterMark(boolean bReset)
    {
        boolean bResult = false;

        if(bReset)
            m_fWaterMarkRadius = 0.f;

        if(isBeginWaterMark())
        {
            m_bBeginWaterMark = false;
            bResult = true;
        }

        return bResult;
    }

    public boolean isBeginWaterMark() { return m_bBeginWaterMark; }

    @Override
    public boolean draw(Canvas canvas, Paint paint)
    {
        if(!MathEx.almost(m_fWaterMarkRadius))
        {
            // Both sizes go through an int cast before conversion, so fractional dp is dropped.
            final float fBorderWidthPX = Util.dp2px((int) m_fBorderWidth, getCtn().getView().getResources().getDisplayMetrics());
            final float fHeightPX = Util.dp2px((int) m_fHeight, getCtn().getView().getResources().getDisplayMetrics());

            float fCanvasWidth = canvas.getWidth();
            float fCanvasHeight = canvas.getHeight();

            canvas.save();

            Path  path = new Path();

            // Worked case: a 1920-px canvas, a 48-px bar and a 2-px border give an offset of 936,
            // a clip rect with y from 938 to 982 and x from 2 to 1078 on a 1080-wide canvas.
            final float fOffsetY = (fCanvasHeight - fHeightPX) * 0.5f;
            final float fHalfHeight = fHeightPX * 0.5f;

            final  RectF rc = new RectF();
            rc.left     = fBorderWidthPX;
            rc.top      = fBorderWidthPX + fOffsetY;
            rc.right    = fCanvasWidth - fBorderWidthPX;
            rc.bottom   = fCanvasHeight - fBorderWidthPX - fOffsetY;

            // The SEMICIRCLE radius is half the bar height before the inset, 24 px in that
            // example.
            if(m_Mode == Mode.SEMICIRCLE)
                path.addRoundRect(rc, fHalfHeight, fHalfHeight, Path.Direction.CW);
            else
            {
                path.addRoundRect(rc, m_fDefRR, m_fDefRR, Path.Direction.CW);
            }
            canvas.clipPath(path);

            paint.setColor(getColor());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(m_WaterMarkCenter.x, m_WaterMarkCenter.y, m_fWaterMarkRadius, paint);
            canvas.restore();
        }


        if(isBeginWaterMark())
        {
            final float fWaterMarkSpeedPX = Util.dp2px((int) m_fWaterMarkSpeed, getCtn().getView().getResources().getDisplayMetrics());
            // Growth comes after drawing, so the first frame after beginWaterMark draws nothing;
            // the radius is unbounded, and the clip limits what shows.
            m_fWaterMarkRadius += getDeltaTime() * fWaterMarkSpeedPX;
        }

        return true;
    }

    public enum Mode
    {
        DEFAULT, SEMICIRCLE
    }
}
