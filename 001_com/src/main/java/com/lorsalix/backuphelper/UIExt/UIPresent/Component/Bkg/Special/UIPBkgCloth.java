/*
 * Fills the canvas with a jittered grid of triangles whose colours depend on how each triangle
 * faces a fixed light, while every vertex oscillates around its rest position. When m_vb is empty,
 * draw builds the mesh from the canvas size. For every index triple it then computes a face
 * normal, blends between m_LightColor and getColor() by how closely that normal lines up with the
 * light, and fills the triangle. Finally it calls driveMesh to move the vertices for the next
 * frame. The grid size setters only affect a mesh built after they are called, since the mesh is
 * built only when m_vb is empty.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.lorsalix.backuphelper.Base.Math.Cr;
import com.lorsalix.backuphelper.Base.Math.Vec3;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

import java.util.ArrayList;

/**
 * 可以作为背景的多边形动画
 */

public class UIPBkgCloth extends UIPresentBase
{
    /**
     * posOrigin is the jittered rest position fixed when the mesh is built; pos is recomputed from
     * it every frame.
     */
    private class Vertex
    {
        public Vec3 pos;
        public Vec3 posOrigin;
        Vertex()
        {
            pos = new Vec3();
            posOrigin = new Vec3();
        }
    }

    /**
     * Animation phase, advanced at twice the frame time.
     */
    private float               m_fTime;

    /**
     * Vertices stored row by row, nCountX + 1 per row; m_ib holds three indices into this list per
     * triangle.
     */
    private ArrayList<Vertex>   m_vb = new ArrayList<Vertex>();
    private ArrayList<Integer>  m_ib = new ArrayList<Integer>();

    /**
     * Grid cell size in dp, converted to pixels when the mesh is built.
     */
    private int     m_nGridSizeX;
    private int     m_nGridSizeY;
    private Vec3    m_LightDir = new Vec3( 1.0f );
    /**
     * Colour given to triangles seen edge-on to the light.
     */
    private Cr      m_LightColor = new Cr( 1.0f, 0.1f, 0.3f, 0.2f );

    //========================================================================
    // 函数：public UIPBkgCloth()
    // 功能：构造函数
    //------------------------------------------------------------------------
    public UIPBkgCloth()
    {
        m_nGridSizeX = 200;
        m_nGridSizeY = 200;
        setColor( 0xFF10A020 );
        m_LightDir.normalize_e();
    }

    //========================================================================
    // 函数：public void    setGridSizeX( int nGridSize )
    // 函数：public int     getGridSizeX()
    // 函数：public void    setGridSizeY( int nGridSize )
    // 函数：public int     getGridSizeY()
    // 功能：网格尺寸设置和获取
    //------------------------------------------------------------------------
    public void setGridSizeX( int nGridSize )
    {
        m_nGridSizeX = nGridSize;
    }
    public int getGridSizeX()
    {
        return  m_nGridSizeX;
    }
    public void setGridSizeY( int nGridSize )
    {
        m_nGridSizeY = nGridSize;
    }
    public int getGridSizeY()
    {
        return  m_nGridSizeY;
    }



    //========================================================================
    // 函数：public boolean draw( Canvas c, Paint p )
    // 功能：场景的绘制函数
    //------------------------------------------------------------------------
    @Override public boolean draw( Canvas c, Paint p )
    {
        if( m_vb.isEmpty() )
            generateMesh( c );

        m_LightDir.normalize_e();

        // 直接绘制

        p.setStyle( Paint.Style.FILL );

        for( int x = 0; x < m_ib.size(); x += 3 )
        {
            int index0 = m_ib.get( x + 0 );
            int index1 = m_ib.get( x + 1 );
            int index2 = m_ib.get( x + 2 );

            Vertex v0 = m_vb.get( index0 );
            Vertex v1 = m_vb.get( index1 );
            Vertex v2 = m_vb.get( index2 );

            // Both edges start at v0, so the normal is (v0 - v1) x (v0 - v2); its sign depends on
            // the winding, which the abs below ignores.
            Vec3 edge1 = new Vec3( v0.pos );
            Vec3 edge2 = new Vec3( v0.pos );
            edge1.sub_e( v1.pos );
            edge2.sub_e( v2.pos );
            edge1.normalize_e();
            edge2.normalize_e();

            Vec3 nor = edge1.cross( edge2 );
            nor.normalize_e();
            float fDot = nor.dot( m_LightDir );

            // Triangles facing toward or away from the light shade the same.
            float fInten = Math.abs( fDot );

            Cr crDiffuse = new Cr( m_LightColor );
            Cr crAmb = new Cr( getColor() );

            // Intensity 1 gives the plain getColor(), and 0 gives m_LightColor.
            crDiffuse.lerp_e( crAmb, fInten );

            // The path is left open; Android fills an open contour as if it were closed.
            Path path = new Path();
            path.moveTo(    v0.pos.x, v0.pos.y );
            path.lineTo(    v1.pos.x, v1.pos.y );
            path.lineTo(    v2.pos.x, v2.pos.y );

            p.setColor( crDiffuse.toInt() );

            c.drawPath( path, p );
        }

        driveMesh();

        return  true;
    }

    //========================================================================
    // 函数：private void generateMesh( Canvas c )
    // 功能：生成Mesh数据
    //------------------------------------------------------------------------
    private void generateMesh( Canvas c )
    {
        // Clearing keeps a rebuild from appending to an old mesh.
        m_vb.clear();
        m_ib.clear();

        int nGridSizeXPX = Util.dp2px( m_nGridSizeX,
                getCtn().getView().getResources().getDisplayMetrics() );
        int nGridSizeYPX = Util.dp2px( m_nGridSizeY,
                getCtn().getView().getResources().getDisplayMetrics() );

        int nWidth  = c.getWidth();
        int nHeight = c.getHeight();

        // Cell counts; for example, width 1080 px and 200 dp at density 3 (600 px) give 1080 / 600
        // + 1 = 2 cells, so 3 vertices per row.
        int nCountX = nWidth  / nGridSizeXPX + 1;
        int nCountY = nHeight / nGridSizeYPX + 1;

        // Spacing is stretched by 1.2 and the grid is centred. For example, 2 cells of 720 px span
        // 1440, so fOffsetX = -(1440 - 1080) / 2 = -180, and the grid overhangs both sides.
        float fGridSizeX = ( float ) nGridSizeXPX * 1.2f;
        float fGridSizeY = ( float ) nGridSizeYPX * 1.2f;
        float fOffsetX = -( ( float ) nCountX * fGridSizeX - ( float ) nWidth  ) * 0.5f;
        float fOffsetY = -( ( float ) nCountY * fGridSizeY - ( float ) nHeight ) * 0.5f;
        // Jitter of up to ±20 % of the spacing in x and y, and of the smaller spacing in z.
        float fRandomOffsetX = fGridSizeX * 0.2f;
        float fRandomOffsetY = fGridSizeY * 0.2f;
        float fRandomOffsetZ = Math.min( fGridSizeX, fGridSizeY ) * 0.2f;

        // The <= creates (nCountX + 1) * (nCountY + 1) vertices, one more than the cell count in
        // each direction.
        for( int y = 0; y <= nCountY; y++ )
        {
            float fY = y * fGridSizeY;
            for( int x = 0; x <= nCountX; x++ )
            {
                Vertex v = new Vertex();
                v.posOrigin.x =
                v.pos.x = x     * fGridSizeX +
                        ( ( ( float ) Math.random() * 2.0f ) - 1.0f ) * fRandomOffsetX + fOffsetX;
                v.posOrigin.y =
                v.pos.y = ( ( ( float ) Math.random() * 2.0f ) - 1.0f ) * fRandomOffsetY +
                        fY + fOffsetY;
                v.posOrigin.z =
                v.pos.z = ( ( ( float ) Math.random() * 2.0f ) - 1.0f ) * fRandomOffsetZ;
                m_vb.add( v );
            }
        }

        for( int y = 0; y < nCountY; y++ )
        {
            for( int x = 0; x < nCountX; x++ )
            {
                // Each cell is split along its top-left to bottom-right diagonal into two
                // triangles.
                int nRowTop = y * ( nCountX + 1 );
                int nRowBottom = ( y + 1 ) * ( nCountX + 1 );
                int nNextX = x+1;

                m_ib.add( nRowTop + x );
                m_ib.add( nRowTop + nNextX );
                m_ib.add( nRowBottom + nNextX );

                m_ib.add( nRowTop + x );
                m_ib.add( nRowBottom + nNextX );
                m_ib.add( nRowBottom + x );
            }
        }
    }

    //========================================================================
    // 函数：private void driveMesh()
    // 功能：驱动Mesh
    //------------------------------------------------------------------------
    private void driveMesh()
    {
        float fDeltaTime = getDeltaTime();

        m_fTime += fDeltaTime * 2;

        for( int x = 0; x < m_vb.size(); x++ )
        {
            Vertex v = m_vb.get( x );
            // The phase comes from the vertex's own rest coordinate, so neighbours move out of
            // step. x and y swing ±10 px, while z swings ±200; z is not drawn, but it tilts the
            // normals and so changes the shading over time.
            v.pos.x = v.posOrigin.x + ( float ) Math.sin( v.posOrigin.x + 3 + m_fTime ) * 10.0f;
            v.pos.y = v.posOrigin.y + ( float ) Math.sin( v.posOrigin.y + 11 + m_fTime ) * 10.0f;
            v.pos.z = v.posOrigin.z + ( float ) Math.sin( v.posOrigin.z + 14 + m_fTime ) * 200.0f;
        }
    }
}
