/*
 * Draws a radar-style background: four concentric orbit rings, a dot circling on each ring at its
 * own speed, and, while scanning is on, a sweeping line that lights up any dot it passes. Rings
 * and the sweep gradient are built on the first draw from the view's size. Each frame advances
 * every dot, fades its highlight, and checks whether the sweep's movement this frame crossed the
 * dot. beginScan and endScan switch the sweep on and off, and each returns true only when the
 * state actually changes.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import com.lorsalix.backuphelper.Base.Math.Cr;
import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

import java.util.ArrayList;

public class UIPBkgScanner extends UIPresentBase
{
    private float       m_fRadian           = 0;
    /**
     * Negative, so the angle decreases over time. With x from sin and y from cos, angle 0 points
     * straight down, and the sweep moves on screen from bottom to left to top.
     */
    private float       m_fRadianSpeed      = -(float)Math.PI;

    private float       m_fPlantRadius      = 4;    // DP
    private int         m_nPlantColor       = 0x80ffffff;

    private float       m_fScannerCenterRadius  = 6;
    private int         m_nScannerColorBegin    = 0xe0ffffff;
    private int         m_nScannerColorEnd      = 0x00ffffff;
    private Shader      m_shader;

    private boolean     m_bBeginScan;

    private Cr          m_crHighLight       = new Cr( 0xff00ff00 ); // 高亮颜色
    private int         m_crHighLightEdge   = 0x40ffffff;

    private ArrayList<Track> m_tracks;

    public UIPBkgScanner()
    {
        m_tracks = new ArrayList<Track>();
        setColor( 0x40ffffff );
    }

    public boolean beginScan()
    {
        if( isBeginScan() )
            return false;

        m_bBeginScan = true;
        return true;
    }
    public boolean endScan()
    {
        if( isBeginScan() )
        {
            m_bBeginScan = false;
            return true;
        }

        return false;
    }
    public boolean isBeginScan()
    {
        return m_bBeginScan;
    }

    @Override
    public boolean draw( Canvas c, Paint p )
    {
        // Both are built once, from the view size at the first draw, and are not rebuilt later.
        if( m_tracks.isEmpty() )
            generateTrack();
        if( m_shader == null )
            generateShader();

        float fCanvasWidth  = c.getWidth();
        float fCanvasHeight = c.getHeight();
        float fHalfX        = fCanvasWidth * 0.5f;
        float fHalfY        = fCanvasHeight * 0.5f;

        float fPlantRadiusPX        = Util.dp2px( (int)m_fPlantRadius,          getCtn().getView().getResources().getDisplayMetrics() );
        float fScannerCenterRadiusPX= Util.dp2px( (int)m_fScannerCenterRadius,  getCtn().getView().getResources().getDisplayMetrics() );

        // 绘制轨道
        p.setColor( getColor() );
        p.setStyle( Paint.Style.STROKE );
        // A raw pixel width, not converted from dp, unlike the other sizes here.
        p.setStrokeWidth( 3 );

        for( Track t : m_tracks )
            c.drawCircle( fHalfX, fHalfY, t.fRadius, p );

        // 绘制扫描轨情况
        p.setStyle( Paint.Style.FILL );
        Cr cr = new Cr();
        // The angle the sweep will reach after this frame. The hit test below treats the range
        // from this value up to m_fRadian as the arc swept this frame.
        float fNextScannerRadian = m_fRadian + m_fRadianSpeed * getDeltaTime();
        for( Track t : m_tracks )
        {
            cr.assign( m_nPlantColor );
            // Blends the dot colour toward the highlight colour by the track's highlight factor,
            // so an untouched dot keeps m_nPlantColor.
            cr.lerp_e( m_crHighLight, t.fHighLightLeapFactor );
            p.setColor( cr.toInt() );

            float fX = fHalfX + (float)Math.sin( t.fRadian ) * t.fRadius;
            float fY = fHalfY + (float)Math.cos( t.fRadian ) * t.fRadius;

            c.drawCircle( fX, fY, fPlantRadiusPX, p );

            p.setColor( m_crHighLightEdge );
            // A translucent halo up to 20 px larger than the dot, shrinking as the highlight
            // fades.
            c.drawCircle( fX, fY, fPlantRadiusPX + 20 * t.fHighLightLeapFactor, p );

            t.fRadian += t.fRadianSpeed * getDeltaTime();
            // Dots and sweep both pass through MathEx.round with the same 2π period, so the angles
            // compared in the hit test are in the same terms.
            t.fRadian = MathEx.round(t.fRadian, 6.2831855f);
            t.fHighLightLeapFactor = MathEx.lerp( t.fHighLightLeapFactor, 0, MathEx.saturate( getDeltaTime() ) );

            // A dot whose angle lies between the sweep's old and next angle was crossed this
            // frame. Its highlight jumps by 1 and is then capped by saturate.
            if( m_bBeginScan && t.fRadian <= m_fRadian && t.fRadian >= fNextScannerRadian )
            {
                t.fHighLightLeapFactor += 1;
                t.fHighLightLeapFactor = MathEx.saturate( t.fHighLightLeapFactor );
            }
        }

        // 扫描线
        if( m_bBeginScan )
        {
            p.setColor( m_nScannerColorBegin );
            c.drawCircle( fHalfX, fHalfY, fScannerCenterRadiusPX, p );

            p.setShader(m_shader);
            // The sweep line reaches 85% of the shorter half-dimension, the same radius as the
            // gradient, so it fades to transparent at its outer end.
            float fMinHalf = Math.min(fHalfX, fHalfY) * 0.85f;
            float fSin = (float) Math.sin(m_fRadian);
            float fCos = (float) Math.cos(m_fRadian);
            // Starts 0.5 px inside the centre dot's edge, so the line joins the dot without a gap.
            float fStartX = fHalfX + (fScannerCenterRadiusPX - 0.5f) * fSin;
            float fStartY = fHalfY + (fScannerCenterRadiusPX - 0.5f) * fCos;
            float fEndX = fHalfX + fMinHalf * fSin;
            float fEndY = fHalfY + fMinHalf * fCos;
            c.drawLine(fStartX, fStartY, fEndX, fEndY, p);

            m_fRadian += m_fRadianSpeed * getDeltaTime();
            m_fRadian = MathEx.round(m_fRadian, 6.2831855f);
            p.setShader(null);
        }

        return true;
    }

    private void generateTrack()
    {
        View v = getCtn().getView();
        float fCanvasWidth  = v.getWidth();
        float fCanvasHeight = v.getHeight();
        float fRadiusMin    = Math.min( fCanvasWidth, fCanvasHeight ) * 0.45f;

        // Ring radii are 1/5 to 4/5 of 45% of the shorter view side. A 1000 px side gives 90, 180,
        // 270 and 360 px.
        for( int x = 0; x < 4; ++x )
        {
            Track t = new Track();
            float fRadius = (x + 1) / 5.0f * fRadiusMin;
            t.generate( fRadius );
            m_tracks.add( t );
        }
    }
    private void generateShader()
    {
        View v = getCtn().getView();
        float fCanvasWidth  = v.getWidth();
        float fCanvasHeight = v.getHeight();
        float fHalfX        = fCanvasWidth * 0.5f;
        float fHalfY        = fCanvasHeight * 0.5f;
        float fMinHalf      = Math.min( fHalfX, fHalfY ) * 0.85f;

        // Radial from the canvas centre, so colour depends only on distance from the centre. Along
        // the sweep line this goes from the begin colour to fully clear.
        m_shader =  new RadialGradient(fHalfX, fHalfY, fMinHalf, m_nScannerColorBegin, m_nScannerColorEnd, Shader.TileMode.CLAMP );
    }

    private class Track
    {
        public void generate( float fRadius )
        {
            this.fRadius    = fRadius;
            // Start angle is random between -2π and 0. Speed magnitude is random in [0, 1), and
            // values under 0.1 get 0.1 added, so every dot moves at least 0.1 per unit of delta
            // time, in the same direction as the sweep.
            this.fRadian    = -6.2831855f * (float)Math.random();
            this.fRadianSpeed = (float)Math.random();
            if( fRadianSpeed < 0.1 )
                fRadianSpeed += 0.1f;
            fRadianSpeed = -fRadianSpeed;
        }

        public float fRadius;
        public float fRadian;
        public float fRadianSpeed;

        public float fHighLightLeapFactor;
    }
}
