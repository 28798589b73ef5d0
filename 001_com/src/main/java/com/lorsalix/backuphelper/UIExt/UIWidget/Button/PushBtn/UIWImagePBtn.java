/*
 * Builds a push button that pairs a bitmap with a main label and an optional smaller sub-label
 * over a gradual colour background, a watermark and a border. onCreatePresent creates six
 * presents, sizes the sub-label at 60% of the main text size, and installs a container callback.
 * That callback's updateLayout offsets the image and labels with translation matrices. The
 * lay-at-left flag wins over the dir type; otherwise dir type 1 lays the content out in a row and
 * 2 in a column. onTouchEvent runs the press effects like the circular buttons, but holds back a
 * release that ends outside the view. The bitmap, sub-text and lay-at-left setters also call
 * updateAnimation on the container.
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

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIInherit.Button.UIPushBtn;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgColorGradual;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.WaterMark.UIPBkgWaterMark;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Border.UIPBorder;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextBase;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextGradual;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentContainer;

public class UIWImagePBtn extends UIPushBtn {

    /**
     * Layout direction used when lay-at-left is off: 1 puts the text to the right of the image, 2
     * below it, and any other value leaves the matrices unchanged.
     */
    private byte            m_dirtype         = 1;

    /**
     * Idle background colour with a zero alpha byte by default; it is used as the last colour on a
     * press and restored on a release.
     */
    private int             m_nNormalColor    = 0x00F0F0F0;
    private int             m_nHoldColor      = 0xFFB0B0B0;

    /**
     * Gap in dp between image and text for dir types 1 and 2. It is cast to int before dp2px, so
     * fractional values are dropped.
     */
    private float           m_fTextMargin     = 6.f;

    private UIPBkgColorGradual    m_pColor;
    private UIPBkgWaterMark       m_pWaterMark;
    private UIPBkgImage           m_pImage;
    private UIPBorder             m_pBorder;
    private UIPTextBase           m_pText;
    /**
     * Second label whose text comes from setSubText; it is laid out only when that text is
     * non-empty.
     */
    private UIPTextGradual        m_pTextSub;


    public UIWImagePBtn(Context context)
    {
        super(context);
    }

    public UIWImagePBtn(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UIWImagePBtn(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean onCreatePresent() {

        m_pColor = new UIPBkgColorGradual();
        m_pColor.setColor(m_nNormalColor);
        m_pColor.setLastColor(m_nNormalColor);
        insertPresent(m_pColor);

        m_pWaterMark = new UIPBkgWaterMark();
        insertPresent(m_pWaterMark);

        m_pImage = new UIPBkgImage();
        insertPresent(m_pImage);

        m_pBorder = new UIPBorder();
        insertPresent(m_pBorder);

        m_pText = new UIPTextBase();
        insertPresent(m_pText);

        m_pTextSub = new UIPTextGradual();
        // Converts the main text size from px to dp and takes 60%, so an 18 dp main size gives a
        // 10.8 dp sub size. updateLayout later casts it to int before converting back to px.
        m_pTextSub.setTextSize((Util.px2dp((int)getTextSize(), getResources().getDisplayMetrics()))*0.6f);
        m_pTextSub.setStartColor(0xFFA0A0A0);
        insertPresent(m_pTextSub);

        // 复写Update的Facade接口用以在绘制前对布局进行微调
        getCtn().setCallBack(new UIPresentContainer.CallBack() {

            @Override
            public boolean updateLayout(Canvas c, Paint p)
            {
                // 获取文字和图像
                Bitmap  bmp     = m_pImage.getBitmap();
                String  strText = getText().toString();
                String  strSubText = getSubText();

                // With no bitmap or with empty main text, the matrices keep their previous
                // offsets, even if a sub-text is set.
                if(bmp==null || AlgoString.isEmpty(strText))
                    return true;

                // Widths and heights include the image present's scale, so a 64 px bitmap at scale
                // 0.5 counts as 32.
                float fBitmapWidth	= bmp.getWidth()*m_pImage.getScale();
                float fBitmapHeight	= bmp.getHeight()*m_pImage.getScale();

                Rect  rcText = new Rect();
                if(!AlgoString.isEmpty(strText))
                {
                    // The paint size is set before each measurement because the two labels use
                    // different sizes and share one paint.
                    p.setTextSize(m_pText.getPracticeTextSize());
                    p.getTextBounds(strText, 0, strText.length(), rcText);
                }

                Rect  rcSubText = new Rect();
                if(!AlgoString.isEmpty(strSubText))
                {
                    p.setTextSize(Util.dp2px((int)m_pTextSub.getTextSize(), getResources().getDisplayMetrics()));
                    p.getTextBounds(strSubText, 0, strSubText.length(), rcSubText);
                }

                float fTextMarginPX = Util.dp2px((int)m_fTextMargin, getResources().getDisplayMetrics());
                // The left layout ignores the dir type and the text margin and uses the two
                // dimension resources instead.
                if(m_LayAtLeft)
                {
                    float cWidth = c.getWidth();
                    float cHeight = c.getHeight();

                    int fMargin = getResources().getDimensionPixelSize(R.dimen.size_normal_1st_margin);
                    int sMargin = getResources().getDimensionPixelSize(R.dimen.size_normal_2cd_margin);
                    // Worked example: canvas width 300, image width 48, fMargin 16 and sMargin 8
                    // give an image offset of -126+16 = -110. For 100 px of text, the text offset
                    // is -100+48+16+8 = -28.
                    float fOffsetXLeft = -(cWidth-fBitmapWidth)/2 + fMargin;
                    float fOffsetXRight= -(cWidth-rcText.width())/2 + fBitmapWidth + fMargin + sMargin;
                    float fSizeH = 0;
                    if(!AlgoString.isEmpty(strSubText))
                    {
                        // Height of the two-label stack: both text heights plus one and a half
                        // second margins.
                        fSizeH = rcText.height() +
                                rcSubText.height() +
                                sMargin*1.5f;
                    }

                    {
                        Matrix mtx = new Matrix();

                        mtx.postTranslate(fOffsetXLeft, 0);
                        m_pImage.setMatrix(mtx);

                        mtx.reset();
                        float baseOffsetY = 0;
                        if(!AlgoString.isEmpty(strSubText)) {
                            // Canvas height cancels out, leaving (textHeight - fSizeH)/2. With
                            // text 20, sub-text 12 and sMargin 8, fSizeH is 44 and the main text
                            // moves up 12.
                            baseOffsetY = (cHeight-fSizeH)/2-(cHeight-rcText.height())/2;
                        }
                        mtx.postTranslate(fOffsetXRight, baseOffsetY);
                        m_pText.setMatrix(mtx);

                        if(!AlgoString.isEmpty(strSubText))
                        {
                            mtx.reset();
                            float subOffset = -(cWidth-rcSubText.width())/2+fBitmapWidth + fMargin + sMargin;
                            // This also reduces to (fSizeH - subHeight)/2, which is 16 in the same
                            // example, so the sub-text sits below the main text.
                            float subOffsetY = (cHeight+fSizeH)/2-(rcSubText.height()+cHeight)/2;
                            mtx.postTranslate(subOffset, subOffsetY);
                            m_pTextSub.setMatrix(mtx);
                        }
                    }
                }
                else if( getDirType() == 1 )
                {
                    // 计算平移参数，变换后整个内容居中
                    float fContentWidth	= rcText.width() + fBitmapWidth + fTextMarginPX;

                    // Worked example: image 48, text 60 and a 6 px margin give a content width of
                    // 114. The image moves to 24-57-3 = -36 and the text to 57-30+3 = 30.
                    float fOffsetXLeft	= 0.5f*fBitmapWidth - fContentWidth/2 - 0.5f*fTextMarginPX;
                    float fOffsetXRight	= 0.5f*fContentWidth - rcText.width()/2 + 0.5f*fTextMarginPX;

                    float fSizeH = 0;
                    if(!AlgoString.isEmpty(strSubText))
                    {
                        // The 16 is a fixed pixel gap that is not scaled by the display metrics.
                        fSizeH = rcText.height() +
                                rcSubText.height() +
                                16;
                    }

                    Matrix mtx = new Matrix();

                    mtx.postTranslate(fOffsetXLeft, 0);
                    m_pImage.setMatrix(mtx);

                    mtx.reset();
                    // The main text is lifted by a quarter of the stack height; with text 20 and
                    // sub-text 12, fSizeH is 48, so the lift is 12.
                    mtx.postTranslate(fOffsetXRight, -fSizeH*0.25f);
                    m_pText.setMatrix(mtx);

                    if(!AlgoString.isEmpty(strSubText))
                    {
                        // No reset here, so this adds to the text's translation: the sub-text ends
                        // at fSizeH*0.75 below centre, 36 in the example, and shares the text's x
                        // offset.
                        mtx.postTranslate(0, fSizeH);
                        m_pTextSub.setMatrix(mtx);
                    }
                }
                else if( getDirType() == 2 )
                {
                    float fContentHeight	= rcText.height() + fBitmapHeight + fTextMarginPX;

                    // Worked example: image 48, text 20 and a 6 px margin give a content height of
                    // 74. The image moves to -37+24 = -13 and the text to -37+48+6+10 = 27.
                    float fOffsetYUp		= -fContentHeight*0.5f + fBitmapHeight*0.5f;
                    // The text is placed below the image and the margin; the sub-text gets
                    // the same matrix, so it overlays the main text.
                    float fOffsetYDown		= -fContentHeight*0.5f + fBitmapHeight + fTextMarginPX + rcText.height()*0.5f;

                    Matrix mtx = new Matrix();

                    mtx.postTranslate(0, fOffsetYUp);
                    m_pImage.setMatrix(mtx);

                    mtx.reset();
                    mtx.postTranslate(0, fOffsetYDown);
                    m_pText.setMatrix(mtx);
                    m_pTextSub.setMatrix(mtx);
                }

                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Stays true unless a release lands outside the view; when it is false, super.onTouchEvent
        // is skipped for that event.
        boolean bDispatchEvent = true;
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

            m_pColor.setColor(m_nHoldColor);
            m_pColor.setLastColor(m_nNormalColor);
        }
        else if( event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL )
        {
            m_pColor.setColor(m_nNormalColor);
            m_pWaterMark.endWaterMark(true);
            m_ctn.endAnimation(2000);

            // 抬起点在控件外时不分发事件
            float cX = event.getX();
            float cY = event.getY();
            // The bounds are inclusive, so a release exactly at x = getWidth() still counts as
            // inside.
            if (cX < 0 ||
                    cX > getWidth() ||
                    cY > getHeight() ||
                    cY < 0){
                bDispatchEvent = false;
            }
        }

        // Returns false both for a held-back release and when the superclass declines the event.
        if(!bDispatchEvent || !super.onTouchEvent(event))
            return false;
        return true;
    }

    /* 设置/获取配置 */

    public void setDirType(byte dirtype)						{ m_dirtype = dirtype; }
    public byte getDirType()									{ return m_dirtype; }

    /**
     * Sets the normal colour as both current and last colour at once; this needs onCreatePresent
     * to have created m_pColor.
     */
    public void setNormalColor(int nColor)						{ m_nNormalColor = nColor; m_pColor.setColor(m_nNormalColor); m_pColor.setLastColor(m_nNormalColor); }
    public int getNormalColor()									{ return m_nNormalColor; }

    public void setHoldColor(int nColor)						{ m_nHoldColor = nColor; }
    public int getHoldColor()									{ return m_nHoldColor; }

    public void setWaterMarkColor(int nColor)					{ m_pWaterMark.setColor(nColor); }
    public int getWaterMarkColor()								{ return m_pWaterMark.getColor(); }

    /**
     * Unlike setBitmapColor, both bitmap setters also call updateAnimation on the container.
     */
    public void setBitmap(Bitmap bmp, UIPBkgImage.ImageMode imageMode)			{ m_pImage.setBitmap(bmp, imageMode); getCtn().updateAnimation(2000); }
    public void setBitmap(Bitmap bmp)											{ m_pImage.setBitmap(bmp); getCtn().updateAnimation(2000); }
    public Bitmap getBitmap()													{ return m_pImage.getBitmap(); }

    public void setBitmapColor(int nColor)										{ m_pImage.setColor(nColor); }
    public int getBitmapColor()													{ return m_pImage.getColor(); }

    public void setBorderColor(int nColor)										{ m_pBorder.setColor(nColor); }
    public int getBorderColor()													{ return m_pBorder.getColor(); }

    public void setTextMargin(float fTextMargin)								{ m_fTextMargin = fTextMargin; }
    public float getTextMargin()												{ return m_fTextMargin; }

    /**
     * An empty sub-text turns off the sub-label offsets in the left layout and in dir type 1.
     */
    public void setSubText(String strSubText)                                   { m_pTextSub.setText(strSubText); getCtn().updateAnimation(2000); }
    public String getSubText()                                                  { return m_pTextSub.getText(); }

    /**
     * Checked before the dir type in updateLayout, so while it is true setDirType has no effect on
     * the layout.
     */
    private boolean m_LayAtLeft = false;
    public void setLayAtLeft(boolean layAtLeft){ m_LayAtLeft = layAtLeft; getCtn().updateAnimation(2000);}
}
