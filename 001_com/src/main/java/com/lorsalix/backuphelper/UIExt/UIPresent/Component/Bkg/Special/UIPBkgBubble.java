/*
 * Animates large translucent circles that wander over the canvas while a virtual camera moves
 * along Z, so that as the camera advances they shrink toward the centre and fade. draw seeds five
 * bubbles whenever the list is empty and removes any that are behind the camera or farther than
 * m_fFar from it. It scales the rest around the canvas centre by depth, then steps each bubble's
 * motion and moves the camera by m_fMoveSpeed times the frame time. Bubble is an inner class that
 * reads the outer m_fOffsetZ, m_bCollision and container view. Bubbles never move in Z, so only
 * camera movement ages them out, and a new batch of five appears only after the whole previous
 * batch is gone.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.lorsalix.backuphelper.Base.Math.Cr;
import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Base.Math.Vec3;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 气泡背景动画
 */

public class UIPBkgBubble extends UIPresentBase
{
    /**
     * Camera Z; bubbles behind it, and bubbles farther than m_fFar from it, are removed.
     */
    private float   m_fOffsetZ;
    private float   m_fFOV;
    /**
     * Camera speed along Z per second. The constructor leaves it at 0, so without setSpeed no
     * bubble is ever removed and no new batch is made.
     */
    private float   m_fMoveSpeed;
    /**
     * Depth range in front of the camera; the scale falls linearly from 1 at depth 0 to 0 at
     * m_fFar.
     */
    private float   m_fFar;
    private float   m_fTime;
    /**
     * When set, each bubble's acceleration is reflected at the canvas edges.
     */
    private boolean m_bCollision;


    /**
     * Live bubbles; the list is refilled with five only when it becomes empty.
     */
    private ArrayList<Bubble> m_bubbles = new ArrayList<Bubble>();

    // ========================================================================
    // 函数：public UIPBkgBubble()
    // 功能：构造函数
    //------------------------------------------------------------------------
    public UIPBkgBubble()
    {
        // With the +100 added in Bubble.generate, the first bubbles start at Z 0, which is depth
        // 100 and scale 0.9 with the default far plane.
        m_fOffsetZ          = -100;
        m_fFOV              = 16.488453f;
        m_fFar              = 1000.0f;
        m_fTime             = 0.0f;
        m_bCollision        = true;
        setColor( 0x2010FF20 );
    }


    //========================================================================
    // 函数：public void                setOffsetZ( float fOffsetZ )
    // 函数：pubilc  float              getOffsetZ()
    // 功能：Z轴偏移和获取
    //------------------------------------------------------------------------
    public void                         setOffsetZ( float fOffsetZ )
    {
        m_fOffsetZ = fOffsetZ;
    }
    public float                        getOffsetZ()
    {
        return  m_fOffsetZ;
    }

    //========================================================================
    // 函数：public void                setSpeed( float fSpeed )
    // 函数：pubilc  float              getSpeed()
    // 功能：气泡移动速度
    //------------------------------------------------------------------------
    public void                         setSpeed( float fSpeed )
    {
        m_fMoveSpeed = fSpeed;
    }
    public float                        getSpeed()
    {
        return  m_fMoveSpeed;
    }


    //========================================================================
    // 函数：public void                setFOV( float fFOV )
    // 函数：public float               getFOV()
    // 功能：FOV设置和获取
    //------------------------------------------------------------------------
    public void                         setFOV( float fFOV )
    {
        m_fFOV = fFOV;
    }
    public float                        getFOV()
    {
        return  m_fFOV;
    }

    //========================================================================
    // 函数：public void                setFar( float fFar )
    // 函数：public float               getFar()
    // 功能：设置远平面距离
    //------------------------------------------------------------------------
    public void                         setFar( float fFar )
    {
        m_fFar = fFar;
    }
    public float                        getFar()
    {
        return  m_fFar;
    }

    //========================================================================
    // 函数：@Override public boolean   draw( Canvas c, Paint p )
    // 功能：场景的绘制函数
    //------------------------------------------------------------------------
    @Override public boolean            draw( Canvas c, Paint p )
    {
        // 如果没有任何气泡，那么生成几个
        if( m_bubbles.size() == 0 )
        {
            // Minimum and maximum lifetime are equal, so every bubble gets an fMaxLife of 9999999.
            for( int x = 0; x < 5; x++ )
                generateBubble( 9999999, 9999999 );
        }

        float fCanvasWidth  = c.getWidth();
        float fCanvasHeight = c.getHeight();
        float fHalfWidth    = fCanvasWidth  * 0.5f;
        float fHalfHeight   = fCanvasHeight * 0.5f;

        // 遍历所有气泡
        Iterator<Bubble> it = m_bubbles.iterator();
        while( it.hasNext() )
        {
            Bubble b = it.next();
            // 气泡到了镜头之后，去除
            if( b.pos.z < m_fOffsetZ )
            {
                it.remove();
                continue;
            }

            // 气泡到远平面了，去除
            if( Math.abs( b.pos.z - m_fOffsetZ ) > m_fFar )
            {
                it.remove();
                continue;
            }

            // 计算缩放值
            float fScale = Math.abs( m_fFar - ( b.pos.z - m_fOffsetZ ) ) / m_fFar;

            // 颜色计算和渐隐（初期和远平面无限接近）
            Cr cr = new Cr( getColor() );
            cr.a = Math.min( cr.a, MathEx.weight( 0, b.fMaxLife, b.fLife, 1.0f ) );
            // The depth weight over 0..100 is multiplied by the already capped alpha, and min
            // ensures the alpha only goes down.
            cr.a = Math.min( cr.a, MathEx.weight( 0, 100, Math.abs( b.pos.z - m_fOffsetZ ) ) * cr.a );
            p.setColor( cr.toInt() );

            // 计算位置和绘制
            float fX        = ( b.pos.x - fHalfWidth  ) * fScale + fHalfWidth;
            float fY        = ( b.pos.y - fHalfHeight ) * fScale + fHalfHeight;
            float fRadius   = b.fRadius * fScale;
            c.drawCircle( fX, fY, fRadius, p );
        }

        // 动画驱动
        for( int x = 0; x < m_bubbles.size(); x++ )
        {
            Bubble b = m_bubbles.get( x );
            b.drive( getDeltaTime(), fCanvasWidth, fCanvasHeight );
        }

        // The offset grows by speed times the frame time, so the camera moves at the set speed.
        m_fOffsetZ      += m_fMoveSpeed * getDeltaTime();
        m_fTime         += getDeltaTime();

        return true;
    }

    //========================================================================
    // 函数：private void               generateBubble( float fMinLife, float fMaxLife )
    // 功能：生成气泡
    //------------------------------------------------------------------------
    private void                        generateBubble( float fMinLife, float fMaxLife )
    {
        // Bubble.generate sizes and places the bubble from the container view's current width and
        // height.
        Bubble b = new Bubble();
        b.generate( fMinLife, fMaxLife );
        m_bubbles.add( b );
    }

    //========================================================================
    // 结构：UIPBkgBubble.Bubble
    // 功能：气泡数据结构
    //------------------------------------------------------------------------
    private class Bubble
    {
        /**
         * x and y of pos are unscaled canvas pixels and z is world depth; acce and speed are
         * per-second rates.
         */
        public Vec3 pos;
        public Vec3 acce;
        public Vec3 speed;
        /**
         * fLife counts up from 0 in drive, and fMaxLife is read only by the fade in draw.
         */
        public float fLife;
        public float fMaxLife;
        public float fRadius;

        public Bubble()
        {
            pos     = new Vec3();
            acce    = new Vec3();
            speed   = new Vec3();
        }

        // --------------------------------------------------------------------
        // 函数：public void            generate( float fMinLife, float fMaxLife )
        // 功能：气泡生成：并设定生命值范围。屏幕比例，生成比较大的气泡
        // --------------------------------------------------------------------
        public void generate( float fMinLife, float fMaxLife )
        {
            View v = getCtn().getView();

            float fCanvasWidth  = v.getWidth();
            float fCanvasHeight = v.getHeight();

            // Uniform in [fMinLife, fMaxLife).
            this.fMaxLife   = ( float ) Math.random() * ( fMaxLife - fMinLife ) + fMinLife;
            // For example, a 1080 x 1920 view gives a radius from 216 px up to just under 416 px.
            fRadius         = Math.min( fCanvasWidth, fCanvasHeight ) * 0.2f + ( float ) Math.random() * 200.0f;

            pos.x = ( float ) Math.random() * fCanvasWidth;
            pos.y = ( float ) Math.random() * fCanvasHeight;
            // Bubbles start 100 in front of the camera (depth 0 for the first ones) with no Z speed
            // or acceleration, so only the camera offset changes their depth.
            pos.z = m_fOffsetZ + 100;

            // Initial acceleration and speed components are uniform in [-50, 50), and Z stays 0.
            acce.x = ( float ) Math.random() * 100.0f - 50.0f;
            acce.y = ( float ) Math.random() * 100.0f - 50.0f;
            acce.z = 0;

            speed.x = ( float ) Math.random() * 100.0f - 50.0f;
            speed.y = ( float ) Math.random() * 100.0f - 50.0f;
            speed.z = 0;
        }

        // --------------------------------------------------------------------
        // 函数：public void            drive( float fDeltaTime, float fWidth, float fHeight )
        // 功能：气泡运动
        // --------------------------------------------------------------------
        public void drive( float fDeltaTime, float fWidth, float fHeight )
        {
            fLife += fDeltaTime;

            // Speed is updated before position, so the position step uses this frame's new speed.
            speed.x += acce.x * fDeltaTime;
            speed.y += acce.y * fDeltaTime;
            speed.z += acce.z * fDeltaTime;
            pos.x += speed.x * fDeltaTime;
            pos.y += speed.y * fDeltaTime;
            pos.z += speed.z * fDeltaTime;

            if( m_bCollision )
            {
                // 边界加速度
                if( pos.x < 0       && acce.x < 0 ) acce.x = -acce.x;
                if( pos.y < 0       && acce.y < 0 ) acce.y = -acce.y;
                if( pos.x > fWidth  && acce.x > 0 ) acce.x = -acce.x;
                if( pos.y > fHeight && acce.y > 0 ) acce.y = -acce.y;
            }

            // 偶尔变化加速度，模拟布朗运动
            if( ( int ) ( Math.random() * 100.0 ) == 0 )
            {
                acce.x = ( float ) Math.random() * 100.0f - 50.0f;
                acce.y = ( float ) Math.random() * 100.0f - 50.0f;
                acce.z = 0;
            }

            // 饱和减速的原因：没有摩擦的化，速度会无穷大
            speed.x -= speed.x * MathEx.saturate( fDeltaTime * 0.95f );
            speed.y -= speed.y * MathEx.saturate( fDeltaTime * 0.95f );
            speed.z -= speed.z * MathEx.saturate( fDeltaTime * 0.95f );
        }
    }
}
