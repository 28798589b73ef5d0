package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

/**
 * Draws m_bmp scaled and positioned on the canvas. The mode decides the target size and the
 * horizontal placement.
 */
public class UIPBkgImage extends UIPresentBase {

    public enum ImageMode
    {
        MAIN_ITEM,
        CAPTION_BACK,
        NO_CAPTION_ICON,
        NORMAL,
    }

    // setting
    private Bitmap  m_bmp;
    /**
     * setBitmap(bmp) without a mode resets this to NORMAL.
     */
    private ImageMode m_IMode = ImageMode.NORMAL;
    /**
     * Caps the scale only in NORMAL mode.
     */
    private float   m_fScale                    = 1.f;          // 图像缩放系数上限
    /**
     * The scale draw used last, which getScale returns; setScale sets it too.
     */
    private float   m_fPracScale                = 1.f;

    public void setScale(float fScale)
    {
        m_fScale    = fScale;
        m_fPracScale = fScale;
    }

    public float getScale()
    {
        return m_fPracScale;
    }

    public void setBitmap(Bitmap bmp, ImageMode imageMode)
    {
        m_bmp   = bmp;
        m_IMode = imageMode;
    }

    public void setBitmap(Bitmap bmp)
    {
        m_bmp   = bmp;
        m_IMode = ImageMode.NORMAL;
    }

    public Bitmap getBitmap()
    {
        return m_bmp;
    }

    @Override
    public boolean draw(Canvas c, Paint p)
    {
        // get canvas width and height
        float fCanvasWidth  = c.getWidth();
        float fCanvasHeight = c.getHeight();

        //get resources
        Resources resources = AppMain.GetApplication().getResources();
        float mainItemIcHeight = resources.getDimensionPixelSize(R.dimen.size_main_item_ic);
        float captionIcHeight = resources.getDimensionPixelSize(R.dimen.size_caption_ic);

        // A null bitmap draws nothing, but draw still returns true.
        if( m_bmp != null )
        {
            // prepare paint
            p.setColor(getColor());

            // prepare parameter
            float fBmpWidth     = m_bmp.getWidth();
            float fBmpHeight    = m_bmp.getHeight();
            float fScale;
            float [] offset     = new float[2];

            // compute scale of bitmap
            Matrix mtx = new Matrix();

            // Icon modes fit the bitmap inside a square of the resource dimension, keeping the
            // aspect ratio, and they may enlarge it.
            if (m_IMode == ImageMode.MAIN_ITEM) {
                float fScaleX = mainItemIcHeight / fBmpWidth;
                float fScaleY = mainItemIcHeight / fBmpHeight;
                fScale = Math.min(fScaleX, fScaleY);
            } else if (m_IMode == ImageMode.CAPTION_BACK || m_IMode == ImageMode.NO_CAPTION_ICON) {
                float fScaleX = captionIcHeight / fBmpWidth;
                float fScaleY = captionIcHeight / fBmpHeight;
                fScale = Math.min(fScaleX, fScaleY);
            }else {
                float fScaleX   = fCanvasWidth / fBmpWidth;
                float fScaleY   = fCanvasHeight / fBmpHeight;
                fScale          = Math.min(fScaleX, fScaleY);
                fScale          = Math.min(fScale, m_fScale);
                // Example: a 200x100 bitmap on a 1000x1000 canvas gives min(5,10) = 5, which is
                // clamped to 1.
                if (fScale >= 1.f)
                    fScale = 1.f;
            }
            // compute actually width and height after scale
            float fPracWidth  = fBmpWidth * fScale;
            float fPracHeight = fBmpHeight * fScale;

            // compute translate of bitmap
            offset[1] = (fCanvasHeight - fPracHeight) * 0.5f;

            // CAPTION_BACK is pinned to the left margin. Every other mode is centred horizontally.
            // All modes are centred vertically.
            if (m_IMode == ImageMode.CAPTION_BACK)
            {
                float captionLeftMargin = resources.getDimensionPixelSize(R.dimen.caption_left_right_margin);
                offset[0] = captionLeftMargin;
            } else {
                offset[0] = (fCanvasWidth - fPracWidth) * 0.5f;
            }

            // draw
            mtx.postScale(fScale, fScale);
            mtx.postTranslate(offset[0], offset[1]);
            c.drawBitmap(m_bmp, mtx, p);

            // The used scale is kept apart from the cap, so a later NORMAL draw on a larger canvas
            // grows back up to the scale that was set.
            m_fPracScale = fScale;
        }

        return true;
    }

}
