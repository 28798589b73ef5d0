/*
 * Draws an instrument-style background of two thin arcs, one at each side of the canvas, with up
 * to four progress gauges, two per arc, and an optional large text in the centre. Each frame, draw
 * places a filled dot and a short stick on the arc for each enabled gauge's current and maximum
 * value, adds the value text and a title, and only then lets the gauge ease its drawn values
 * toward its targets. Gauge state lives in the ProgressInfo array, which callers edit in place.
 * Label strings and the centre text come from the two callback classes.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Base.Math.Vec2;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBkgFlightInstrument extends UIPresentBase
{
    /**
     * Four gauge slots: 0 and 1 sit on the left arc, 2 and 3 on the right. getProgressInfoList
     * hands out this same array, so callers change the gauges by writing to its entries.
     */
    private ProgressInfo[]              m_pi;
    private CallBack                    m_cb;

    private float   m_fArcWidth         = 2;        // DP
    /**
     * Fraction of the half canvas width between the centre and each arc's outer edge. At a width
     * of 1000 px that distance is 309, so the left arc's leftmost point is at x = 191.
     */
    private float   m_fDistanceScale    = 0.618034f;  // 黄金分割比
    private float   m_fCircleRadius     = 128;      // DP
    /**
     * Width in dp of the strip of each circle left visible by the clip. The (int) casts used
     * before dp2px cut 12.5 down to 12.
     */
    private float   m_fClipOffset       = 12.5f;    // DP

    private float   m_fProcessCircleSize= 2;        // DP
    private float   m_fProcessStickSize = 8;        // DP

    private float   m_fCenterTextSize   = 64;       // DP
    private float   m_fProgressTextSize = 8;        // DP

    private float   m_fTitleOffsetX     = 8;        // DP
    private float   m_fTitleOffsetY     = 16;       // DP

    public UIPBkgFlightInstrument()
    {
        m_pi = new ProgressInfo[4];
        for( int x = 0; x < m_pi.length; ++x )
            m_pi[x] = new ProgressInfo();
        setColor(0x80ffffff);
    }

    public void setCallBack( CallBack cb )
    {
        m_cb = cb;
    }
    public CallBack getCallBack()
    {
        return m_cb;
    }
    public ProgressInfo[] getProgressInfoList()
    {
        return m_pi;
    }

    /**
     * Returns true after every pass. Paint style, stroke and text settings change as the helpers
     * run, which is why each block sets the ones it needs again.
     */
    @Override
    public boolean draw( Canvas c, Paint p )
    {
        float fDeltaTime = getDeltaTime();
        float fWidth     = c.getWidth();
        float fHeight    = c.getHeight();
        float fHalfX     = fWidth * 0.5f;
        float fHalfY     = fHeight * 0.5f;
        float fDistanceHalf = m_fDistanceScale * fWidth * 0.5f;

        float fArcWidthPX           = Util.dp2px( (int)m_fArcWidth,         getCtn().getView().getResources().getDisplayMetrics() );
        float fCircleRadiusPX       = Util.dp2px( (int)m_fCircleRadius,     getCtn().getView().getResources().getDisplayMetrics() );
        float fClipOffsetPX         = Util.dp2px( (int)m_fClipOffset,       getCtn().getView().getResources().getDisplayMetrics() );
        float fCenterTextSizePX     = Util.dp2px( (int)m_fCenterTextSize,   getCtn().getView().getResources().getDisplayMetrics() );

        // 圆弧
        p.setColor( getColor() );
        // The left circle's centre is one radius to the right of its leftmost point. The clip
        // keeps only a strip fClipOffsetPX wide at that edge, so a thin arc bulging left remains.
        // save and restore keep the clip to the circle alone, so cursors and text drawn afterwards
        // are not clipped.
        if( m_pi[0].bEnable || m_pi[1].bEnable )
        {
            c.save();

            // Set here inside the block because drawCursor and the text helpers leave the paint in
            // FILL style.
            p.setStyle( Paint.Style.STROKE );
            p.setStrokeWidth( fArcWidthPX );

            float fCX = fHalfX - fDistanceHalf + fCircleRadiusPX;
            float fCY = fHalfY;

            // 裁剪
            c.clipRect( 0, 0, fHalfX - fDistanceHalf + fClipOffsetPX, fHeight );

            c.drawCircle( fCX, fCY, fCircleRadiusPX, p );

            c.restore();

            if( m_pi[0].bEnable )
            {
                // Uses the eased fDraw values from before drive runs below, so each frame shows
                // the previous step's value.
                Vec2 pos = getCursorPos( fCX, fCY, m_pi[0].fDrawProgress, true );
                Vec2 posMax = getCursorPos( fCX, fCY, m_pi[0].fDrawProgressMax, true );
                Vec2 posTitle = getCursorPos( fCX, fCY, 0, true );

                // The first gauge on an arc draws its sticks and labels toward the left and the
                // second toward the right, so two gauges on the same arc do not overlap.
                drawCursor( c, p, pos.x, pos.y, true );
                drawCursor( c, p, posMax.x, posMax.y, true );

                drawCursorText( c, p, m_pi[0], pos.x, pos.y, posMax.x, posMax.y, true );
                drawCursorTitle( c, p, m_pi[0], posTitle.x, posTitle.y, true );

                m_pi[0].drive( fDeltaTime );
            }

            if( m_pi[1].bEnable )
            {
                Vec2 pos = getCursorPos( fCX, fCY, m_pi[1].fDrawProgress, true );
                Vec2 posMax = getCursorPos( fCX, fCY, m_pi[1].fDrawProgressMax, true );
                Vec2 posTitle = getCursorPos( fCX, fCY, 0, true );

                drawCursor( c, p, pos.x, pos.y, false );
                drawCursor( c, p, posMax.x, posMax.y, false );

                drawCursorText( c, p, m_pi[1], pos.x, pos.y, posMax.x, posMax.y, false );
                drawCursorTitle( c, p, m_pi[1], posTitle.x, posTitle.y, false );

                m_pi[1].drive( fDeltaTime );
            }
        }

        if( m_pi[2].bEnable || m_pi[3].bEnable )
        {
            c.save();

            p.setStyle( Paint.Style.STROKE );
            p.setStrokeWidth( fArcWidthPX );

            // Mirror of the left arc: the centre is one radius inside the rightmost point, and the
            // clip keeps the strip at the right edge.
            float fCX = fHalfX + fDistanceHalf - fCircleRadiusPX;
            float fCY = fHalfY;

            // 裁剪
            c.clipRect( fHalfX + fDistanceHalf - fClipOffsetPX, 0, fWidth, fHeight );

            c.drawCircle( fCX, fCY, fCircleRadiusPX, p );

            c.restore();

            if( m_pi[2].bEnable )
            {
                // false here places points on the right half of the circle, the side that stays
                // visible after the clip.
                Vec2 pos = getCursorPos( fCX, fCY, m_pi[2].fDrawProgress, false );
                Vec2 posMax = getCursorPos( fCX, fCY, m_pi[2].fDrawProgressMax, false );
                Vec2 posTitle = getCursorPos( fCX, fCY, 0, false );

                drawCursor( c, p, pos.x, pos.y, true );
                drawCursor( c, p, posMax.x, posMax.y, true );

                drawCursorText( c, p, m_pi[2], pos.x, pos.y, posMax.x, posMax.y, true );
                drawCursorTitle( c, p, m_pi[2], posTitle.x, posTitle.y, true );

                m_pi[2].drive( fDeltaTime );
            }

            if( m_pi[3].bEnable )
            {
                Vec2 pos = getCursorPos( fCX, fCY, m_pi[3].fDrawProgress, false );
                Vec2 posMax = getCursorPos( fCX, fCY, m_pi[3].fDrawProgressMax, false );
                Vec2 posTitle = getCursorPos( fCX, fCY, 0, false );

                drawCursor( c, p, pos.x, pos.y, false );
                drawCursor( c, p, posMax.x, posMax.y, false );

                drawCursorText( c, p, m_pi[3], pos.x, pos.y, posMax.x, posMax.y, false );
                drawCursorTitle( c, p, m_pi[3], posTitle.x, posTitle.y, false );

                m_pi[3].drive( fDeltaTime );
            }
        }

        // 中央文字
        if( m_cb != null )
        {
            String strMain = m_cb.getMainText();
            if( strMain != null && !strMain.isEmpty() )
            {
                p.setStyle( Paint.Style.FILL );
                p.setTextAlign( Paint.Align.CENTER );
                p.setTextSize( fCenterTextSizePX );

                Rect rc = new Rect();
                p.getTextBounds( strMain, 0, strMain.length(), rc );

                // The baseline is lowered by half the text's bounds height, so the string looks
                // vertically centred on the canvas middle.
                c.drawText( strMain, fHalfX, rc.height() * 0.5f + fHalfY, p );
            }
        }

        return true;
    }

    /**
     * Maps a weight to a point on the visible arc. The clip edge is the chord at distance a = R -
     * clip from the centre, and its half height is sqrt(R² - a²). With R = 128 px and clip = 12
     * px, a = 116 and the half height is about 54.1. Weight 0 gives the lower end, 1 the upper end
     * and 0.5 the centre height, where x lies a full radius from the centre.
     */
    private Vec2 getCursorPos( float fCenterX, float fCenterY, float fWeight, boolean bLeftCircle )
    {
        Vec2 ret = new Vec2();

        float fCircleRadiusPX   = Util.dp2px( (int)m_fCircleRadius, getCtn().getView().getResources().getDisplayMetrics() );
        float fClipOffsetPX     = Util.dp2px( (int)m_fClipOffset,   getCtn().getView().getResources().getDisplayMetrics() );
        float a = fCircleRadiusPX - fClipOffsetPX;
        float fHalfHeight = (float)Math.sqrt( fCircleRadiusPX * fCircleRadiusPX - a * a );

        // y runs linearly from cy + h at weight 0 to cy - h at weight 1. Weights outside 0..1 fall
        // past the chord ends, and once |y - cy| exceeds R the square root below yields NaN.
        ret.y = fCenterY + fHalfHeight - 2 * fWeight * fHalfHeight;
        ret.x = (float)Math.sqrt( fCircleRadiusPX * fCircleRadiusPX - (ret.y - fCenterY) * (ret.y - fCenterY) );

        // The offset is subtracted for the left circle, so the point is on its left side inside
        // the visible strip.
        if( bLeftCircle )
            ret.x = fCenterX - ret.x;
        else
            ret.x += fCenterX;

        return ret;
    }

    /**
     * A dot at the point plus a horizontal stick of fProcessStickSize dp. The stick starts half an
     * arc width away from the point, so it begins at the outside of the stroked arc.
     */
    private void drawCursor( Canvas c, Paint p, float x, float y, boolean bLeftCursor )
    {
        float fProcessCircleSizePX  = Util.dp2px( (int)m_fProcessCircleSize,    getCtn().getView().getResources().getDisplayMetrics() );
        float fArcWidthPX           = Util.dp2px( (int)m_fArcWidth,             getCtn().getView().getResources().getDisplayMetrics() );
        float fProcessStickSizePX   = Util.dp2px( (int)m_fProcessStickSize,     getCtn().getView().getResources().getDisplayMetrics() );

        p.setStyle( Paint.Style.FILL );
        c.drawCircle( x, y, fProcessCircleSizePX, p );

        if( bLeftCursor )
            c.drawLine( x - fArcWidthPX * 0.5f, y, x - fProcessStickSizePX - 0.5f * fArcWidthPX, y, p );
        else
            c.drawLine( x + fArcWidthPX * 0.5f, y, x + fProcessStickSizePX + 0.5f * fArcWidthPX, y, p );
    }

    /**
     * Draws the current value text next to the current cursor and the maximum value text next to
     * the maximum cursor. Each string is the progress text joined with the unit text from the
     * gauge's callback, and nothing is drawn when no callback is set.
     */
    private void drawCursorText( Canvas c, Paint p, ProgressInfo pi, float x, float y, float xmax, float ymax, boolean bLeftCursor )
    {
        if( pi.cb == null )
            return;

        float fArcWidthPX           = Util.dp2px( (int)m_fArcWidth,             getCtn().getView().getResources().getDisplayMetrics() );
        float fProcessStickSizePX   = Util.dp2px( (int)m_fProcessStickSize,     getCtn().getView().getResources().getDisplayMetrics() );
        float fProgressTextSizePX   = Util.dp2px( (int)m_fProgressTextSize,     getCtn().getView().getResources().getDisplayMetrics() );

        p.setTextSize( fProgressTextSizePX );
        p.setStyle( Paint.Style.FILL );
        p.setTextAlign( Paint.Align.LEFT );
        Rect rc = new Rect();

        // 当前进度文字
        String strText = pi.cb.getProgressText( pi ) + pi.cb.getUnitText( pi );
        if( strText != null && !strText.isEmpty() )
        {
            p.getTextBounds( strText, 0, strText.length(), rc );
            float fOffsetX;

            if( bLeftCursor )
                fOffsetX = x - fProcessStickSizePX - fArcWidthPX - rc.width();
            else
                fOffsetX = x + fProcessStickSizePX + fArcWidthPX;

            // Adding half the bounds height to y roughly centres the text on the cursor line.
            c.drawText( strText, fOffsetX, rc.height() * 0.5f + y, p );
        }

        // 最大进度文字
        String strTextMax = pi.cb.getProgressMaxText( pi ) + pi.cb.getUnitText( pi );
        if( strTextMax != null && !strTextMax.isEmpty() )
        {
            p.getTextBounds( strTextMax, 0, strTextMax.length(), rc );
            float fOffsetX;

            if( bLeftCursor )
                fOffsetX = xmax - fProcessStickSizePX - fArcWidthPX - rc.width();
            else
                fOffsetX = xmax + fProcessStickSizePX + fArcWidthPX;

            c.drawText( strTextMax, fOffsetX, rc.height() * 0.5f + ymax, p );
        }
    }
    /**
     * Places the title beside the arc's weight-0 end, which is its lower end, pushed down by
     * fTitleOffsetY. It is right-aligned when the gauge points left and left-aligned otherwise. A
     * null or empty title draws nothing.
     */
    private void drawCursorTitle( Canvas c, Paint p, ProgressInfo pi, float x, float y, boolean bLeftCursor )
    {
        if( pi.cb == null )
            return;

        String strTitle = pi.cb.getTitle( pi );
        if( AlgoString.isEmpty( strTitle ) )
            return;

        float fProgressTextSizePX   = Util.dp2px( (int)m_fProgressTextSize, getCtn().getView().getResources().getDisplayMetrics() );
        float fTitleOffsetPX        = Util.dp2px( (int)m_fTitleOffsetX,     getCtn().getView().getResources().getDisplayMetrics() );
        float fTitleOffsetPY        = Util.dp2px( (int)m_fTitleOffsetY,     getCtn().getView().getResources().getDisplayMetrics() );

        p.setTextSize( fProgressTextSizePX );
        p.setStyle( Paint.Style.FILL );
        float f;
        if( bLeftCursor )
        {
            p.setTextAlign( Paint.Align.RIGHT );
            f = x - fTitleOffsetPX;
        }
        else
        {
            p.setTextAlign( Paint.Align.LEFT );
            f = x + fTitleOffsetPX;
        }

        c.drawText( strTitle, f, y + fTitleOffsetPY, p );
    }

    /**
     * A non-static inner class, so every instance belongs to a UIPBkgFlightInstrument. fProgress
     * and fProgressMax are weights along the arc in getCursorPos terms, where 0 is the lower end
     * and 1 the upper end.
     */
    public class ProgressInfo
    {
        public boolean                      bEnable;

        public float                        fProgressMax;
        public float                        fProgress;

        public float                        fDrawProgressMax;
        public float                        fDrawProgress;

        public ProgressCallBack             cb;

        public ProgressInfo()
        {
            reset();
        }

        /**
         * The gauge is enabled, with maximum 1 and progress 0. Both drawn values start at 0, so
         * after a reset the max cursor glides up from the lower end to the upper end.
         */
        public void reset()
        {
            bEnable = true;

            fProgressMax        = 1;
            fProgress           = 0;
            fDrawProgressMax    = 0;
            fDrawProgress       = 0;
        }
        /**
         * Moves the drawn values part of the way to their targets each frame, using the frame
         * delta passed through MathEx.saturate as the blend factor. A longer frame therefore
         * covers more of the remaining gap.
         */
        public void drive( float fDeltaTime )
        {
            fDrawProgress       = MathEx.lerp( fDrawProgress,       fProgress,      MathEx.saturate( fDeltaTime ) );
            fDrawProgressMax    = MathEx.lerp( fDrawProgressMax,    fProgressMax,   MathEx.saturate( fDeltaTime ) );
        }
    }

    /**
     * Supplies the centre text. A null or empty result skips the centre text.
     */
    public static abstract class CallBack
    {
        public abstract String getMainText();
    }
    /**
     * Per-gauge label source. Each method receives the ProgressInfo being drawn, so one callback
     * can serve several gauges.
     */
    public static abstract class ProgressCallBack
    {
        public abstract String getTitle( ProgressInfo t );
        public abstract String getUnitText( ProgressInfo t );
        public abstract String getProgressText( ProgressInfo t );
        public abstract String getProgressMaxText( ProgressInfo t );
    }
}
