/*
 * Draws a ring of ten dots around the canvas centre that light up one after another, each
 * brightening and then fading as its life runs down. draw builds the nodes on its first call and
 * paints every node with an alpha and radius taken from its remaining life. It then calls drive,
 * which ages all nodes by the frame time and relights the next node in turn once more than
 * m_fSwitchTime has passed since the last one. m_fTime, m_fLastUpdateTime and m_nLastFireIndex
 * carry this schedule from one frame to the next.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.lorsalix.backuphelper.Base.Math.Cr;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

import java.util.ArrayList;

/**
 * 背景动画，一圈节点依次点亮
 */

public class UIPBkgWorking extends UIPresentBase
{
    /**
     * One dot: fRadian is its angle on the ring, and fLife is its remaining glow, set to
     * m_fMaxLife when lit and counted down to 0.
     */
    public class Node
    {
        public float fRadian;
        public float fLife;
    }

    private ArrayList<Node>     m_nodes = new ArrayList<Node>();
    private float               m_fElementSize;         // 元素尺寸（DP）
    private float               m_fTime;
    private float               m_fSwitchTime;          // 节点点亮的时间间隔
    private float               m_fLastUpdateTime;
    private int                 m_nLastFireIndex;
    /**
     * Life given to a node when it lights; the alpha formula in draw divides by it.
     */
    private float               m_fMaxLife;

    //========================================================================
    // 函数：public UIPBkgWorking()
    // 功能：构造函数
    //------------------------------------------------------------------------
    public UIPBkgWorking()
    {
        m_fElementSize  = 6;
        m_fSwitchTime   = 0.05f;
        m_fMaxLife      = 1.0f;

        int nEnableColor = 0xFF10C020;
        setColor( nEnableColor );
    }

    //========================================================================
    // 函数：public boolean draw( Canvas c, Paint p )
    // 功能：场景的绘制函数
    //------------------------------------------------------------------------
    @Override
    public boolean draw( Canvas c, Paint p )
    {
        if( m_nodes.isEmpty() )
            generate();

        float fCanvasWidth      = c.getWidth();
        float fCanvasHeight     = c.getHeight();
        float fHalfX            = fCanvasWidth  * 0.5f;
        float fHalfY            = fCanvasHeight * 0.5f;

        p.setStyle( Paint.Style.FILL );

        float fElementSizePX    =
                Util.dp2px( ( int ) m_fElementSize,
                        getCtn().getView().getResources().getDisplayMetrics() );
        // The largest dot radius drawn below is fElementSizePX / 0.618034, so subtracting it keeps
        // every dot inside the smaller half of the canvas.
        float fInnerRadius      = Math.min( fHalfX, fHalfY ) - fElementSizePX / 0.618034f;

        Cr cr = new Cr();
        for( int x = 0; x < m_nodes.size(); x++ )
        {
            Node n = m_nodes.get( x );

            cr.assign( getColor() );
            // Alpha peaks at 1 when life / max life is 0.618034, which is 0.382 s after lighting
            // with the defaults. A freshly lit node starts near 0.618^8 ≈ 0.021, and a dead one
            // sits near 0.382^8 ≈ 0.0005.
            cr.a = ( float ) Math.pow( 1.0f - Math.abs( n.fLife / m_fMaxLife - 0.618034f ), 8 );

            p.setColor( cr.toInt() );

            // Node 0 sits straight below the centre, since canvas y grows downward, and larger
            // angles move it through the right side, the top and the left.
            float posx = ( float ) Math.sin( n.fRadian ) * fInnerRadius;
            float posy = ( float ) Math.cos( n.fRadian ) * fInnerRadius;
            // The radius never drops below fElementSizePX, because alpha is floored at 0.618034
            // before the division, and it reaches fElementSizePX / 0.618034 at full alpha.
            c.drawCircle(
                    fHalfX + posx,
                    fHalfY + posy,
                    Math.max( cr.a, 0.618034f ) * fElementSizePX / 0.618034f,
                    p );
        }

        drive();

        return true;
    }

    //========================================================================
    // 函数：private void generate()
    // 功能：生成节点数据
    //------------------------------------------------------------------------
    private void generate()
    {
        // Ten nodes, spaced 2π / 10 = 36 degrees apart.
        for( int x = 0; x < 10; x++ )
        {
            Node n = new Node();
            n.fRadian = ( float ) ( x ) * ( float ) ( Math.PI * 2 ) / 10.0f;
            m_nodes.add( n );
        }
    }

    //========================================================================
    // 函数：private void drive()
    // 功能：推动时间
    //------------------------------------------------------------------------
    private void drive()
    {
        float fDeltaTime = getDeltaTime();
        for( int x = 0; x < m_nodes.size(); x++ )
        {
            Node n = m_nodes.get( x );
            n.fLife -= fDeltaTime;                          // fDeltaTime控制节点消亡的过程
            // Clamped at 0 so fLife stays within 0..m_fMaxLife.
            n.fLife = Math.max( n.fLife, 0 );
        }

        m_fTime += fDeltaTime;
        // At most one node lights per frame, and m_fLastUpdateTime jumps to the current time, so
        // frames longer than 0.05 s slow the cycle instead of catching up.
        if( m_fTime - m_fLastUpdateTime > m_fSwitchTime )
        {
            if( m_nodes.size() != 0 )
                m_nLastFireIndex %= m_nodes.size();
            m_nodes.get( m_nLastFireIndex ).fLife = m_fMaxLife;
            // Advance and wrap; for example, after node 9 is lit the index goes to 10 and then
            // back to 0.
            m_nLastFireIndex++;
            if( m_nodes.size() != 0 )
                m_nLastFireIndex %= m_nodes.size();
            m_fLastUpdateTime = m_fTime;                    // 当前时间减去上次时间，与switchTime比较，大就点亮下一个
        }
    }
}
