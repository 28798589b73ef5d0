/*
 * Draws a filled circle that grows from a touch point, clipped to a circle centred on the canvas
 * with a radius of the shorter half-size times m_fScale. beginWaterMark records the point and
 * starts growth from zero. Each draw paints the current circle and then enlarges it while active.
 * endWaterMark stops growth and, if asked, clears the radius so nothing is drawn.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.WaterMark;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Base.Math.Vec2;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBkgCircleWaterMark extends UIPresentBase
{
    private float           m_fWaterMarkRadius  ;
    private float           m_fWaterMarkSpeed   = 200;          //  dp
    private Vec2            m_WaterMarkCenter   = new Vec2()    ;
    private boolean         m_bBeginWaterMark               ;
    private float           m_fScale            = 0.9f      ;

    public UIPBkgCircleWaterMark()
    {
        setColor(0xFFD0D0D0);
    }

    public void setWaterMarkSpeed(float fSpeed) { m_fWaterMarkSpeed = fSpeed; }
    public float getWaterMarkSpeed() { return m_fWaterMarkSpeed; }

    public void     setScale(float fScale) { m_fScale = fScale; }
    public float    getScale() { return m_fScale;   }

    /**
     * Returns false and keeps the running ripple if one is active; otherwise restarts from radius
     * 0 at (fX, fY).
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
     * The reset applies even when not active, so endWaterMark(true) also erases a finished ripple;
     * the return value reports only whether growth was stopped.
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
            float fCanvasWidth = canvas.getWidth();
            float fCanvasHeight = canvas.getHeight();

            float fHalfX = fCanvasWidth * 0.5f;
            float fHalfY = fCanvasHeight * 0.5f;

            // Clip radius example: a 1080×1920 canvas gives 540 × 0.9 = 486 px.
            float fRadius = Math.min(fHalfX, fHalfY) * m_fScale;

            // Save and restore keep the clip from limiting later drawing on this canvas.
            canvas.save();

            Path path = new Path();
            path.addCircle(fHalfX, fHalfY, fRadius, Path.Direction.CW);
            canvas.clipPath(path);

            paint.setColor(getColor());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(m_WaterMarkCenter.x, m_WaterMarkCenter.y, m_fWaterMarkRadius, paint);
            canvas.restore();
        }


        if(isBeginWaterMark())
        {
            final float fWaterMarkSpeedPX = Util.dp2px((int) m_fWaterMarkSpeed, getCtn().getView().getResources().getDisplayMetrics());
            // Growth happens after drawing, so the first frame after beginWaterMark draws nothing;
            // at a converted 400 px/s, a 16 ms frame adds 6.4 px. The radius has no cap, and the
            // clip bounds what shows.
            m_fWaterMarkRadius += getDeltaTime() * fWaterMarkSpeedPX;
        }

        return true;
    }
}
