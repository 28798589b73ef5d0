/*
 * Draws an unclipped filled circle that grows from a touch point at m_fWaterMarkSpeed dp per unit
 * of getDeltaTime. beginWaterMark fixes the centre and restarts from radius 0; draw paints the
 * circle and then enlarges it while active. endWaterMark stops growth and clears the radius when a
 * reset is requested.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.WaterMark;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Base.Math.Vec2;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBkgWaterMark extends UIPresentBase
{
    private float           m_fWaterMarkRadius  ;
    private float           m_fWaterMarkSpeed   = 300;          //  dp
    private Vec2            m_WaterMarkCenter   = new Vec2()    ;
    private boolean         m_bBeginWaterMark               ;

    public UIPBkgWaterMark()
    {
        setColor(0xFFD0D0D0);
    }

    public void setWaterMarkSpeed(float fSpeed) { m_fWaterMarkSpeed = fSpeed; }
    public float getWaterMarkSpeed() { return m_fWaterMarkSpeed; }

    public boolean beginWaterMark(float fX, float fY)
    {
        boolean bResult = true;

        // An active ripple is left alone and false is returned.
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

    public boolean endWaterMark(boolean bReset)
    {
        boolean bResult = false;

        // The reset runs even if growth already stopped, so it can erase a finished circle.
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
        // A near-zero radius, as right after begin or a reset, draws nothing.
        if(!MathEx.almost(m_fWaterMarkRadius))
        {
            paint.setColor(getColor());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(m_WaterMarkCenter.x, m_WaterMarkCenter.y, m_fWaterMarkRadius, paint);
        }


        if(isBeginWaterMark())
        {
            final float fWaterMarkSpeedPX = Util.dp2px((int) m_fWaterMarkSpeed, getCtn().getView().getResources().getDisplayMetrics());
            // Growth happens after drawing and has no upper bound, so the circle keeps spreading
            // past the canvas until endWaterMark.
            m_fWaterMarkRadius += getDeltaTime() * fWaterMarkSpeedPX;
        }

        return true;
    }
}
