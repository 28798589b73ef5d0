/*
 * Animates a radar-style background: four concentric rings around the canvas centre, each carrying
 * one dot, plus a sweep line that turns while a scan is on and lights up the dots it passes. The
 * first draw builds the rings and the sweep shader from the view size. Each draw then paints
 * rings, dots, the centre disc, the sweep and folder badges, and advances every angle by
 * getDeltaTime. setTrackInfo attaches an id, name and bitmap to the next free ring, or queues them
 * if no ring exists yet. onTouchListener maps a tap back to a badge's id using the canvas size
 * saved by the last draw.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.lorsalix.backuphelper.Base.Math.Cr;
import com.lorsalix.backuphelper.Base.Math.MathEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

import java.util.ArrayList;

public class UIPBkgScannerContral extends UIPresentBase
{
    /**
     * Canvas size and centre from the latest draw; onTouchListener reads these, so they only match
     * the screen once draw has run.
     */
    float               m_fCanvasWidth      ;
    float               m_fCanvasHeight     ;
    float               m_fHalfX            = m_fCanvasWidth  * 0.5f;
    float               m_fHalfY            = m_fCanvasHeight * 0.5f;
    private boolean     m_bBeginScan        ;
    private float       m_fRadian           ;
    /**
     * Sweep angle change per unit of getDeltaTime; negative, so m_fRadian decreases, and one full
     * turn takes two units.
     */
    private float       m_fRadianSpeed      = -3.1415927f;
    private Shader      m_shader            ;
    private float       m_fPlantRadius      = 4.f;              //  dp
    private int         m_nPlantColor       = 0x80ffffff;
    /**
     * Radius in dp of the disc drawn at the centre; the sweep line starts just inside it.
     */
    private float       m_fScannerCenterRadius       = 6.f;
    private int         m_nScannerColorBegin = 0xe0ffffff;
    private int         m_nScannerColorEnd   = 0x00ffffff;
    private Cr          m_crHighLight       = new Cr(0xff00ff00);
    private int         m_crHighLightEdge   = 0x40FFFFFF;
    /**
     * The rings, built once by generateTrack; empty until the first draw, which is why
     * setTrackInfo queues marks and onTouchListener finds nothing before then.
     */
    private ArrayList<Track>    m_tracks    = new ArrayList<>();
    private ArrayList<Track>    m_waiting   = new ArrayList<>();    //  marks set before the first draw
    boolean bLog = false;

    public UIPBkgScannerContral()
    {
        setColor(0x40FFFFFF);
    }

    /**
     * Starts the sweep; if a scan is already running nothing changes and false is returned, so
     * only the call that switches state gets true.
     */
    public boolean beginScan()
    {
        boolean bResult = true;

        if(isBeginScan())
            bResult = false;
        else
        {
            m_bBeginScan = true;
        }

        return bResult;
    }

    /**
     * Stops the sweep and returns true only if a scan was running; the sweep angle is kept, so a
     * later beginScan resumes from the same direction.
     */
    public boolean endScan()
    {
        boolean bResult = false;

        if(isBeginScan())
        {
            m_bBeginScan = false;
            bResult = true;
        }

        return bResult;
    }

    public boolean isBeginScan() { return m_bBeginScan; }

    @Override
    public boolean draw(Canvas canvas, Paint paint)
    {

        // First draw: build the rings now that the view has a size, then replay queued marks in
        // arrival order so they fill rings one to four; marks beyond the fourth find no free ring.
        if(m_tracks.isEmpty())
        {
            generateTrack();
            for(Track w : m_waiting) setTrackInfo(w.strId, w.strName, w.bitmap);
            m_waiting.clear();
        }
        // Built once from the view size at the first draw; later size changes do not rebuild it.
        if(m_shader == null  ) generateShader();

        final float fCanvasWidth = canvas.getWidth();
        final float fCanvasHeight = canvas.getHeight();

        final float fHalfX = fCanvasWidth * 0.5f;
        final float fHalfY = fCanvasHeight * 0.5f;

        m_fCanvasWidth = canvas.getWidth();
        m_fCanvasHeight = canvas.getHeight();

        m_fHalfX = m_fCanvasWidth  * 0.5f;
        m_fHalfY = m_fCanvasHeight * 0.5f;

        //  前置变换
        final float fPlantRadiusPX = Util.dp2px((int) m_fPlantRadius, getCtn().getView().getResources().getDisplayMetrics());
        final float fScannerCenterRadiusPX = Util.dp2px((int)m_fScannerCenterRadius, getCtn().getView().getResources().getDisplayMetrics());

        paint.setColor(getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        // Ring radii come from the view size at the first draw, while the centre comes from the
        // current canvas.
        for(Track t : m_tracks)
        {
            canvas.drawCircle(fHalfX, fHalfY, t.fRadius, paint);
        }


        //  Draw plant
        paint.setStyle(Paint.Style.FILL);
        Cr cr = new Cr();
        // Where the sweep will be after this frame's step, computed before m_fRadian advances so
        // the hit window matches this frame's move; with speed -π and a delta of 0.02 the window
        // is about 0.063 rad below m_fRadian.
        float fNextScannerRadian = m_fRadian + m_fRadianSpeed * getDeltaTime();
        for(Track t : m_tracks)
        {
            // Dot colour is blended from the plain colour toward the highlight colour by
            // Cr.lerp_e, weighted by the track's highlight factor.
            cr.assign(m_nPlantColor);
            cr.lerp_e(m_crHighLight , t.fHighLightLeapFactor);
            paint.setColor(cr.toInt());

            // Angle 0 points straight down from the centre, since sin feeds x and cos feeds y on a
            // y-down canvas.
            float fX = fHalfX + (float)Math.sin(t.fRadian) * t.fRadius;
            float fY = fHalfY + (float)Math.cos(t.fRadian) * t.fRadius;

            canvas.drawCircle(fX, fY, fPlantRadiusPX, paint);

            paint.setColor(m_crHighLightEdge);
            // The halo grows with the highlight factor, reaching 20 px beyond the dot at factor 1.
            canvas.drawCircle(fX, fY, fPlantRadiusPX + t.fHighLightLeapFactor*20, paint);

            t.fRadian += t.fRadianSpeed * getDeltaTime();
            t.fRadian =  MathEx.round(t.fRadian, 6.2831855f);

            // The highlight first eases toward 0 by a fraction set by the clamped frame time; a
            // dot inside the sweep window is then bumped back up and capped by MathEx.saturate.
            t.fHighLightLeapFactor = MathEx.lerp(t.fHighLightLeapFactor, 0 , MathEx.saturate(getDeltaTime()));
            // Hit test: the dot lies between the current sweep angle and where the sweep will be
            // after this frame, so the sweep crossed it during this frame.
            if(m_bBeginScan && t.fRadian <= m_fRadian && t.fRadian >= fNextScannerRadian)
            {
                t.fHighLightLeapFactor += 1.f;
                t.fHighLightLeapFactor =MathEx.saturate(t.fHighLightLeapFactor);
            }

        }

        //  Draw scanner center
        paint.setColor(m_nScannerColorBegin);
        canvas.drawCircle(fHalfX, fHalfY, fScannerCenterRadiusPX, paint);


        //  Draw scanner
        if(m_bBeginScan)
        {
            paint.setShader(m_shader);
            // The sweep runs from just inside the centre disc out to 85% of the shorter half-size,
            // the same radius the gradient fades over; on a 1080-wide portrait canvas that is 459
            // px.
            final float fMinHalf = Math.min(fHalfX, fHalfY) * 0.85f;
            float fSin = (float)Math.sin(m_fRadian);
            float fCos = (float)Math.cos(m_fRadian);

            float l_fStartX = fHalfX + fSin * (fScannerCenterRadiusPX - 0.5f);
            float l_fStartY = fHalfY + fCos * (fScannerCenterRadiusPX - 0.5f);

            float l_fEndX = fHalfX + fSin * fMinHalf;
            float l_fEndY = fHalfY + fCos * fMinHalf;

            canvas.drawLine(l_fStartX, l_fStartY, l_fEndX, l_fEndY, paint);

            // The angle advances only after drawing, so this frame shows the angle used for the
            // hit window above; the shader is cleared afterwards so later fills are plain.
            m_fRadian += m_fRadianSpeed * getDeltaTime();
            m_fRadian = MathEx.round(m_fRadian, 6.2831855f);
            paint.setShader(null);
        }


        //  Show folder mark
        for(Track t : m_tracks)
        {
            // Only tracks with a non-empty name get a badge, and then only if they have a bitmap.
            if(t.strName == null ) continue;
            if(t.strName.isEmpty()) continue;

            float fX = fHalfX + (float)Math.sin(t.fRadian) * t.fRadius;
            float fY = fHalfY + (float)Math.cos(t.fRadian) * t.fRadius;
            if(t.bitmap!=null){
                int nBitMapWidth = t.bitmap.getWidth();
                int nBitMapHeight = t.bitmap.getHeight();

                // The bitmap is scaled to fit within 1/18 of the canvas each way, keeping its
                // aspect: a 48×48 icon on 1080×1920 gives scales of 1.25 and 2.22, so 1.25 wins
                // and the image is 60×60.
                float fScaleX = fCanvasWidth / 18.f / nBitMapWidth;
                float fScaleY = fCanvasHeight / 18.f / nBitMapHeight;

                float fScale = Math.min(fScaleX, fScaleY);

                float fPracWidth = nBitMapWidth * fScale;
                float fPracHeight = nBitMapHeight * fScale;

                // The badge circle encloses the scaled bitmap's corners (hypot(30,30) ≈ 42.4 in
                // that example), with a 5 px outline radius and a 3 px margin for the filled disc.
                float l_fBitmapRadius = (float)Math.hypot(fPracWidth / 2.f, fPracHeight / 2.f);
                float l_fOutCircleRadius = l_fBitmapRadius + 5.f;
                float l_fInnerCircleRadius = l_fBitmapRadius + 3.f;

                float fOutCircleDistance = l_fOutCircleRadius;

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                // The badge centre sits two outline radii above the dot, so its lower edge touches
                // the dot.
                canvas.drawCircle(fX, fY - fOutCircleDistance - l_fOutCircleRadius, l_fOutCircleRadius, paint);

                //  Inner
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(2);
                paint.setColor(0x99444444);
                canvas.drawCircle(fX, fY - fOutCircleDistance - l_fOutCircleRadius, l_fInnerCircleRadius, paint);

                paint.setColor(0xFF000000);

                Matrix mtx = new Matrix();
                mtx.postScale(fScale, fScale);
                // Scale first, then translate so the scaled bitmap's centre lands on the badge
                // centre.
                mtx.postTranslate(fX - fPracWidth / 2.f, fY - fOutCircleDistance - l_fOutCircleRadius - fPracHeight / 2.f);

                canvas.drawBitmap(t.bitmap, mtx, paint);

                //  Draw text
                paint.setColor(0xFFF0F8F1);
                // Text height equals the badge radius; x starts 10 px right of the badge, and the
                // baseline is half a text size below the badge centre.
                float fTextSize = l_fOutCircleRadius;
                paint.setTextSize(fTextSize);
                canvas.drawText(t.strName, fX + l_fOutCircleRadius + 10.f, fY - fOutCircleDistance - l_fOutCircleRadius + fTextSize/2.f, paint);
            }
        }
        return true;
    }

    private void generateTrack()
    {
        View view = getCtn().getView();
        float fCanvasWidth = view.getWidth();
        float fCanvasHeight = view.getHeight();

        // Rings sit at 1/5 to 4/5 of 45% of the shorter side: if the view's shorter side is 800
        // px, that gives 72, 144, 216 and 288 px.
        float fRadiusMin = Math.min(fCanvasWidth, fCanvasHeight) * 0.45f;
        for(int x = 0; x < 4; ++x)
        {
            Track t = new Track();
            float fRadius = (x + 1) / 5.f * fRadiusMin;
            t.generate(fRadius);
            m_tracks.add(t);
        }
    }

    private void generateShader()
    {
        View view = getCtn().getView();
        float fCanvasWidth  = view.getWidth();
        float fCanvasHeight = view.getHeight();

        final float fHalfX = fCanvasWidth  * 0.5f;
        final float fHalfY = fCanvasHeight * 0.5f;

        final float fMinHalf = Math.min(fHalfX, fHalfY) * 0.85f;
        // The gradient is centred on the canvas and runs from the begin colour at the centre to
        // the end colour at 85% of the shorter half-size, clamped beyond that.
        m_shader = new RadialGradient(fHalfX, fHalfY, fMinHalf, m_nScannerColorBegin, m_nScannerColorEnd,Shader.TileMode.CLAMP);
    }

    /**
     * 通过此方法设置需要显示的圆上点（即文件夹）信息
     * @param strId     文件夹id
     * @param strName   文件夹名
     * @param bitmap    文件夹的位图
     * */
    public void setTrackInfo(String strId,String strName,Bitmap bitmap)
    {
        if(m_tracks.isEmpty())
        {
            // No tracks before the first draw: the mark waits for them.
            Track w = new Track();
            w.strId = strId; w.strName = strName; w.bitmap = bitmap;
            m_waiting.add(w);
        }
        for(Track t : m_tracks){
            // Fills the first track with no id; once all four are taken, further calls are
            // ignored.
            if(t.strId==null){
                t.strName = strName ;
                t.bitmap = bitmap;
                t.strId = strId ;
                break;
            }

        }
    }
    /**
     * One ring with its dot's angle, highlight state and optional folder mark; entries in
     * m_waiting use it only to carry id, name and bitmap.
     */
    private class Track
    {
        public  String strName            ;     //  名字
        public  String strId              ;
        public float    fRadius             ;       //  半径
        public float    fRadian             ;       //  弧度（有方向）
        public float    fRadianSpeed;       //  弧度速度
        public float    fHighLightLeapFactor    ;       //  高亮跳变参数
        public  Bitmap bitmap                   ;

        public void generate(float fRadius)
        {
            this.fRadius = fRadius;
            // The start angle is random in (-2π, 0], so each ring's dot starts at an independent
            // position.
            this.fRadian = -6.2831855f * (float)Math.random();
        }
    }
    /**
     * Returns the id of the first badge whose box holds the tap, or null; before the first draw
     * there are no tracks, so the result is null.
     */
    public String onTouchListener(MotionEvent eve){
        float nClickX = eve.getX(), nClickY = eve.getY();
        for(Track t : m_tracks)
        {
            if(t.strName == null ) continue;
            //  没有位图的点不显示标记，不可点击
            if(t.bitmap == null ) continue;

            float fX = m_fHalfX + (float)Math.sin(t.fRadian) * t.fRadius;
            float fY = m_fHalfY + (float)Math.cos(t.fRadian) * t.fRadius;

            int nBitMapWidth = t.bitmap.getWidth();
            int nBitMapHeight = t.bitmap.getHeight();
            // Same scale as the badge drawing, but computed from the canvas size saved by the last
            // draw.
            float fScaleX = m_fCanvasWidth / 18.f / nBitMapWidth;
            float fScaleY = m_fCanvasHeight / 18.f / nBitMapHeight;
            float fScale = Math.min(fScaleX, fScaleY);

            float fPracWidth = nBitMapWidth * fScale;
            float fPracHeight = nBitMapHeight * fScale;

            //需要获取的圆半径
            float l_fOutCircleRadius = (float) Math.hypot(fPracWidth / 2.f, fPracHeight / 2.f) + 5.f;
            //点击位置在标记范围内时，返回Id
            if((nClickX > fX - l_fOutCircleRadius -10.f) && (nClickX < fX + l_fOutCircleRadius+ 10.f)
                    && (nClickY > fY - 3 * l_fOutCircleRadius - 10.f) && (nClickY < fY - l_fOutCircleRadius + 10.f )){
                return t.strId;
            }
        }
        return null;
    }
}
