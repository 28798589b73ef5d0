/*
 * Builds a circular push button that stacks a gradual colour disc, a watermark, a bitmap, a
 * circular border and a text label, and keeps the label beside or below the disc. onCreatePresent
 * creates the five presents and installs a container callback. That callback's updateLayout moves
 * the disc group and the label apart with translation matrices, using the dir type, bitmap size,
 * text bounds and text margin. onTouchEvent switches the disc to the hold colour and starts the
 * watermark at the touch point on press, and restores the normal colour on release or cancel. Most
 * setters forward to the presents, so they need onCreatePresent to have run first.
 */
package com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIInherit.Button.UIPushBtn;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgCircleColorGradual;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.WaterMark.UIPBkgCircleWaterMark;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Border.UIPBorderCircle;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextBase;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentContainer;

public class UIWCircleImagePBtn extends UIPushBtn {

    /**
     * Layout direction read by updateLayout: 1 puts the label to the right of the disc group, 2
     * puts it below, and any other value leaves every matrix as it was.
     */
    private byte                        m_dirtype         = 2;

    /**
     * Idle disc colour, fully transparent by default. A press sets it as the last colour and a
     * release sets it back as the current colour.
     */
    private int                         m_nNormalColor    = 0x00FFFFFF;
    private int                         m_nHoldColor      = 0xFF006000;

    /**
     * Gap between the disc group and the label, in dp. updateLayout casts it to int before dp2px,
     * so 6.7 acts as 6.
     */
    private float                       m_fTextMargin     = 6.f;

    private UIPBkgCircleColorGradual    m_pColor;
    private UIPBkgCircleWaterMark       m_pWaterMark;
    private UIPBkgImage                 m_pImage;
    private UIPBorderCircle             m_pBorder;
    private UIPTextBase                 m_pText;

    public UIWCircleImagePBtn(Context context)
    {
        super(context);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public UIWCircleImagePBtn(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public UIWCircleImagePBtn(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected boolean onCreatePresent() {

        m_pColor = new UIPBkgCircleColorGradual();
        m_pColor.setColor(m_nNormalColor);
        m_pColor.setLastColor(m_nNormalColor);
        // Disc, watermark and border all get 0.8, but updateLayout reads only the border's scale
        // when it sizes the disc group.
        m_pColor.setScale(0.8f);
        insertPresent(m_pColor);

        m_pWaterMark = new UIPBkgCircleWaterMark();
        m_pWaterMark.setColor(0x00FFFFFF);
        m_pWaterMark.setScale(0.8f);
        insertPresent(m_pWaterMark);

        m_pImage = new UIPBkgImage();
        insertPresent(m_pImage);

        m_pBorder = new UIPBorderCircle();
        m_pBorder.setScale(0.8f);
        insertPresent(m_pBorder);

        m_pText = new UIPTextBase();
        insertPresent(m_pText);

        // 复写Update的Facade接口用以在绘制前对布局进行微调
        getCtn().setCallBack(new UIPresentContainer.CallBack() {

            @Override
            public boolean updateLayout(Canvas c, Paint p)
            {
                // 获取文字和图像
                Bitmap		bmp     = m_pImage.getBitmap();
                String		strText = getText().toString();

                // With no bitmap or with empty text, no matrix is written, so the presents keep
                // the offsets from the last full run.
                if(bmp==null || AlgoString.isEmpty(strText))
                    return true;

                float fCanvasWidth	= c.getWidth();
                float fCanvasHeight	= c.getHeight();

                float fBitmapWidth	= bmp.getWidth();
                float fBitmapHeight	= bmp.getHeight();

                Rect  rc = new Rect();
                // Measures with the paint exactly as the container passes it in; no text size is
                // set here.
                p.getTextBounds(strText, 0, strText.length(), rc);

                // Diameter of the disc group: the shorter canvas side times the border scale, so a
                // 100x200 canvas at 0.8 gives 80.
                float fBorderSize   = Math.min(fCanvasWidth, fCanvasHeight) * m_pBorder.getScale();
                float fTextMarginPX = Util.dp2px((int)m_fTextMargin, getResources().getDisplayMetrics());
                if( getDirType() == 1 )
                {
                    // Worked example: text width 60, border 80 (larger than the bitmap) and a 6 px
                    // margin give a content width of 146. The group then shifts by (80-146)/2 =
                    // -33 and the label by -33+40+30+6 = 43.
                    float fContentWidth	= rc.width() + Math.max(fBitmapWidth, fBorderSize) + fTextMarginPX;

                    float fOffsetXLeft	= (fBorderSize - fContentWidth) * 0.5f;
                    float fOffsetXRight	= fOffsetXLeft + 0.5f*fBorderSize + rc.width()*0.5f + fTextMarginPX;

                    Matrix mtx = new Matrix();

                    // The offset is applied on the X axis in this branch, so the split runs
                    // horizontally.
                    mtx.postTranslate(fOffsetXLeft, 0);
                    // The four disc-group presents share one matrix so they move together.
                    m_pColor.setMatrix(mtx);
                    m_pWaterMark.setMatrix(mtx);
                    m_pBorder.setMatrix(mtx);
                    m_pImage.setMatrix(mtx);

                    // The reset keeps the label's translation from adding onto the group's.
                    mtx.reset();
                    mtx.postTranslate(fOffsetXRight, 0);
                    m_pText.setMatrix(mtx);
                }
                else if( getDirType() == 2 )
                {
                    // Worked example: text height 20, border 80 and a 6 px margin give a content
                    // height of 106. The group moves up by 13 and the label down by -13+40+10+6 =
                    // 43.
                    float fContentHeight	= rc.height() + Math.max(fBitmapHeight, fBorderSize) + fTextMarginPX;

                    float fOffsetYUp		= (fBorderSize - fContentHeight) * 0.5f;
                    float fOffsetYDown		= fOffsetYUp + 0.5f*fBorderSize + rc.height()*0.5f + fTextMarginPX;

                    Matrix mtx = new Matrix();

                    mtx.postTranslate(0, fOffsetYUp);
                    m_pColor.setMatrix(mtx);
                    m_pWaterMark.setMatrix(mtx);
                    m_pBorder.setMatrix(mtx);
                    m_pImage.setMatrix(mtx);

                    mtx.reset();
                    mtx.postTranslate(0, fOffsetYDown);
                    m_pText.setMatrix(mtx);
                }

                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Ends any running watermark and any ending container animation before starting new ones,
        // so a second quick press restarts the effect at the new point.
        if( event.getActionMasked() == MotionEvent.ACTION_DOWN )
        {
            float   fX = event.getX();
            float   fY = event.getY();

            if(m_pWaterMark.isBeginWaterMark())
                m_pWaterMark.endWaterMark(true);
            if(m_ctn.isEnding())
                m_ctn.endAnimation();
            if(!m_ctn.isBeginAnimation())
                m_ctn.beginAnimation();

            m_pWaterMark.beginWaterMark(fX, fY);

            // The hold colour becomes current and the normal colour becomes the last colour of the
            // gradual disc.
            m_pColor.setColor(m_nHoldColor);
            m_pColor.setLastColor(m_nNormalColor);
        }
        else if( event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL )
        {
            // Release and cancel are treated the same: the disc goes back to the normal colour and
            // the container animation is ended with 2000.
            m_pColor.setColor(m_nNormalColor);
            m_pWaterMark.endWaterMark(true);
            m_ctn.endAnimation(2000);
        }

        return super.onTouchEvent(event);
    }

    /* 设置/获取配置 */

    public void setDirType(byte dirtype)						{ m_dirtype = dirtype; }
    public byte getDirType()									{ return m_dirtype; }

    /**
     * Rewrites both colours of the disc right away; this needs m_pColor, which is created in
     * onCreatePresent.
     */
    public void setNormalColor(int nColor)						{ m_nNormalColor = nColor; m_pColor.setColor(m_nNormalColor); m_pColor.setLastColor(m_nNormalColor); }
    public int getNormalColor()									{ return m_nNormalColor; }

    /**
     * Only stored; it takes effect on the next press.
     */
    public void setHoldColor(int nColor)						{ m_nHoldColor = nColor; }
    public int getHoldColor()									{ return m_nHoldColor; }

    public void setWaterMarkColor(int nColor)					{ m_pWaterMark.setColor(nColor); }
    public int getWaterMarkColor()								{ return m_pWaterMark.getColor(); }

    public void setBitmap(Bitmap bmp)											{ m_pImage.setBitmap(bmp); }
    public void setBitmap(Bitmap bmp, UIPBkgImage.ImageMode imageMode)			{ m_pImage.setBitmap(bmp, imageMode); }
    public Bitmap getBitmap()													{ return m_pImage.getBitmap(); }

    public void setBitmapColor(int nColor)										{ m_pImage.setColor(nColor); }
    public int getBitmapColor()													{ return m_pImage.getColor(); }

    /**
     * Only stored; it is read on the next updateLayout run.
     */
    public void setTextMargin(float fTextMargin)								{ m_fTextMargin = fTextMargin; }
    public float getTextMargin()												{ return m_fTextMargin; }

    public void setBorderColor(int nColor)										{ m_pBorder.setColor(nColor); }
    public int getBorderColor()													{ return m_pBorder.getColor(); }
}
