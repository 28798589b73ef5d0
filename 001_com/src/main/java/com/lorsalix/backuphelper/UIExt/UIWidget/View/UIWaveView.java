/*
 * Draws an animated water wave inside a ring, filling a circle, rectangle or oval. createShader
 * paints two offset sine waves once into a bitmap the size of the view and wraps it in a
 * horizontally repeating BitmapShader. Each onDraw then builds a matrix from the current level,
 * amplitude, length and shift rates and sets it on that shader, so those settings change the
 * picture without repainting the bitmap. A repeating ObjectAnimator drives the shift rate from 0
 * to 1 and invalidates on each update, which moves the wave sideways. The shader needs a nonzero
 * size, so it is made in onSizeChanged, which also restarts the animator.
 */
package com.lorsalix.backuphelper.UIExt.UIWidget.View;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.lorsalix.backuphelper.Midware.ImageBrowser.Common.ImageUtil;

public class UIWaveView extends View {
    //================================================================================
    // public variables
    //================================================================================
    public enum ShapeMode{
        CIRCLE,
        RECT,
        OVAL_RECT,
    }

    /**
     * The baseline the shader bitmap is painted with; setShaderMtx scales relative to these, so
     * the live rates only take effect through the matrix.
     */
    public final float DEFAULT_LEVEL_RATE = 0.5f;
    public final float DEFAULT_AMPLITUDE_RATE = 0.018f;
    public final float DEFAULT_LEN_RATE = 1f;
    public final float DEFAULT_SHIFT_RATE = 0f;
    public final float DEFAULT_SPEED_RATE = 2.5f;

    //===============================================================================
    // private variables
    //===============================================================================
    private Paint mWavePaint;//波浪画笔
    private ShapeDrawable mShapeDrawable;
    private TextPaint mTextPaint;
    private Paint mCirclePaint;//圆形边框画笔
    private Matrix mShaderMtx;//波浪板的平移

    private ObjectAnimator mWaveShiftAnim;//移动动画，X方向移动


    private ShapeMode mShapeMode = ShapeMode.CIRCLE;//形状模式
    private int mWaveFrontColor = 0xF042BA5A;//波浪颜色（前）
    private int mWaveBehindColor = 0xFF59DA73;//波浪颜色（后）
    private int mStrokeCircleColor = 0xFD85FF9D;//圆形边框的颜色
    /**
     * Field initialisers run after the View constructor, so getContext() is already set here.
     */
    private int mStrokeCircleWidth = ImageUtil.dp2px(3,this.getContext());

    private float mWaveLevelRate = 0.5f;//水的高度百分比（0 to 1）
    private float mWaveAmplitudeRate = 0.018f;//和画布高度相比，曲线的幅度
    private float mWaveLenRate = 1f;//延伸系数，大点水平拉伸
    private float mWaveShiftRate = 0f;//波浪的x坐标偏移，0 to 1
    /**
     * Multiplies the base duration in updateShiftAnim: the default 2.5 with 1000 gives a 2500 ms
     * cycle. The setter only stores it, so the new speed applies the next time updateShiftAnim
     * runs.
     */
    private float mWaveSpeedRate = 2.5f;//周期乘子，>1变长，<1变短

    /**
     * When false, onDraw draws only the ring; setWaveLevelRate sets it back to true.
     */
    private boolean mBIsAble = true;

    public void setBIsAble(boolean mBIsAble) {
        this.mBIsAble = mBIsAble;
    }

    /************************************************************************************************************************
     For Constructor
     ***********************************************************************************************************************/

    public UIWaveView(Context context) {
        super(context);
        init();
    }

    public UIWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UIWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /************************************************************
     When Created
     *************************************************************/

    private void init(){
        mShaderMtx = new Matrix();/*每次刷新都调用平移波浪板，波浪板相对画布是运动的*/
        mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShapeDrawable = new ShapeDrawable(new OvalShape());
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Both the bitmap and the animator depend on the new size, so a resize repaints the wave
        // and restarts the shift cycle from 0.
        createShader();
        updateShiftAnim(1000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the animator cancelled on detach; before the first size change there is none to
        // start.
        if (mWaveShiftAnim != null && !mWaveShiftAnim.isStarted()) {
            mWaveShiftAnim.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mWaveShiftAnim != null) {
            mWaveShiftAnim.cancel();
        }
        super.onDetachedFromWindow();
    }

    //===============================================================================================================================================
    // public methods   视觉属性的修改，都要刷新视图
    //===============================================================================================================================================

    public void setStrokeCircleWidth(int mStrokeCircleWidth) {
        if(this.mStrokeCircleWidth!=mStrokeCircleWidth){
            this.mStrokeCircleWidth = mStrokeCircleWidth;
            this.invalidate();
        }
    }

    public void setWaveFrontColor(int mWaveFrontColor) {
        if(this.mWaveFrontColor!=mWaveFrontColor) {
            this.mWaveFrontColor = mWaveFrontColor;
            // createShader does nothing while the size is zero, so before layout the paint is left
            // with no shader.
            mWavePaint.setShader(null);/*重新生成之前，先清除旧的shader*/
            createShader();
            this.invalidate();
        }
    }

    public void setWaveBehindColor(int mWaveBehindColor) {
        if(this.mWaveBehindColor!=mWaveBehindColor) {
            this.mWaveBehindColor = mWaveBehindColor;
            mWavePaint.setShader(null);/*重新生成之前，先清除旧的shader*/
            createShader();
            this.invalidate();
        }
    }

    public void setWaveLevelRate(float mWaveLevelRate) {
        if(this.mWaveLevelRate!=mWaveLevelRate) {
            this.mWaveLevelRate = mWaveLevelRate;
            if(mWavePaint.getShader()!=null){
                mWavePaint.setShader(null);
                createShader();
            }
            this.invalidate();
        }
        // Re-enables wave drawing even when the level is unchanged.
        mBIsAble = true;
    }

    public void setWaveAmplitudeRate(float mWaveAmplitudeRate) {
        if(this.mWaveAmplitudeRate!=mWaveAmplitudeRate) {
            this.mWaveAmplitudeRate = mWaveAmplitudeRate;
            // These rates are read by setShaderMtx on every draw, so an invalidate is enough.
            this.invalidate();
        }
    }

    public void setWaveLenRate(float mWaveLenRate) {
        if(this.mWaveLenRate!=mWaveLenRate) {
            this.mWaveLenRate = mWaveLenRate;
            this.invalidate();
        }
    }

    public void setWaveSpeedRate(float mWaveSpeedRate) {
        if(this.mWaveSpeedRate!=mWaveSpeedRate) {
            this.mWaveSpeedRate = mWaveSpeedRate;
            this.invalidate();
        }
    }

    public void setmWaveShiftRate(float mWaveShiftRate) {
        if(this.mWaveShiftRate!=mWaveShiftRate) {
            this.mWaveShiftRate = mWaveShiftRate;
            this.invalidate();
        }
    }

    public void setShapeMode(ShapeMode mShapeMode) {
        if(this.mShapeMode!=mShapeMode) {
            this.mShapeMode = mShapeMode;
            this.invalidate();
        }
    }
    public void setStrokeCircleColor(int mStrokeCircleColor) {
        if(this.mStrokeCircleColor!=mStrokeCircleColor) {
            this.mStrokeCircleColor = mStrokeCircleColor;
            this.invalidate();
        }
    }

    //============================================================================================================================================================
    // shader
    //createShader（）——只调用一次；除非你改变了波浪颜色或者size
    //setShaderMtx（）——只要平移坐标系，就调用一次
    //===========================================================================================================================================================
    private void createShader(){
        if (getWidth() > 0 && getHeight() > 0)
        {
            // One full sine period spans the view width: for 400 px each pixel advances 2π/400
            // radians.
            float mDefaultAngularFrequency = (float) (2.0f * Math.PI / getWidth());
            // With height 400 the painted amplitude is 7.2 px around a water line at 200 px.
            float mDefaultAmplitude = getHeight() * DEFAULT_AMPLITUDE_RATE;
            float mDefaultWaterLevel = getHeight() * DEFAULT_LEVEL_RATE;
            float mDefaultWaveLength = getWidth();

            Bitmap bm;
            bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas bmCanvas = new Canvas(bm);
            Paint bmp = new Paint();
            bmp.setStrokeWidth(2);
            bmp.setAntiAlias(true);

            // One more column than the width so the column at x = width is also filled.
            final int endX = getWidth() + 1;
            final int endY = getHeight() + 1;

            float[] waveY = new float[endX];
            bmp.setColor(mWaveFrontColor);/*波浪（前）颜色*/

            for (int beginX = 0; beginX < endX; beginX++)
            {
                double wx = beginX * mDefaultAngularFrequency;
                float beginY = (float) (mDefaultWaterLevel + mDefaultAmplitude * Math.sin(wx));
                // Each column is filled from the curve down to the bottom, so everything below the
                // wave is solid front colour.
                bmCanvas.drawLine(beginX, beginY, beginX, endY, bmp);
                waveY[beginX] = beginY;
            }

            bmp.setColor(mWaveBehindColor);/*波浪（后）颜色*/
            // The behind wave is the same curve read a quarter width further on: for width 400
            // column x uses waveY[(x + 100) % 401]. Being painted second it covers the front
            // colour, which shows only where the front curve is higher.
            final int wave2Shift = (int) (mDefaultWaveLength / 4);/*整个波浪偏移*/

            for (int beginX = 0; beginX < endX; beginX++)
            {
                bmCanvas.drawLine(beginX, waveY[(beginX + wave2Shift) % endX], beginX, endY, bmp);
            }

            // REPEAT tiles horizontally so any x shift wraps seamlessly; CLAMP repeats the edge
            // rows vertically, extending the empty top row above the bitmap and the filled bottom
            // row below it.
            mWavePaint.setShader(new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
        }
    }

    //=====================================================================================================================================================
    //updateShiftAnim(根据周期乘子来，设置x偏转动画的播放时间)
    //self::动画监听函数（改X偏转率的值，来改setShaderMtx的值）
    //======================================================================================================================================================
    public void updateShiftAnim(int time){
        // Cancels the previous animator so only one updates the shift rate.
        if(mWaveShiftAnim!=null){
            mWaveShiftAnim.cancel();
            mWaveShiftAnim = null;
        }
        mWaveShiftAnim = ObjectAnimator.ofFloat(this,"",0f,1f);/*动画用的是y=ax+b坐标系*/
        // -1 is ValueAnimator.INFINITE; with linear timing the shift climbs steadily from 0 to 1
        // and restarts each cycle.
        mWaveShiftAnim.setRepeatCount(-1);
        mWaveShiftAnim.setDuration((long) (mWaveSpeedRate * time));
        mWaveShiftAnim.setInterpolator(new LinearInterpolator());
        mWaveShiftAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mWaveShiftRate = (float) animation.getAnimatedValue();
                // The redraw reapplies the shader matrix with the new shift.
                UIWaveView.this.postInvalidate();
            }
        });
        mWaveShiftAnim.start();
    }

    /**
     * Raises the level from 0 to 0.5 over 10 s with deceleration and loops the amplitude from
     * 0.0001 to 0.035 every 5 s. Neither listener invalidates, so the new values show on the next
     * draw that something else triggers, such as the shift animator.
     */
    public void testAnimateWave(){
        ObjectAnimator mWaterLevelAnim = ObjectAnimator.ofFloat(this, "", 0f,0.5f);
        mWaterLevelAnim.setDuration(10000);
        mWaterLevelAnim.setInterpolator(new DecelerateInterpolator());
        mWaterLevelAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mWaveLevelRate = (float) animation.getAnimatedValue();
            }
        });
        mWaterLevelAnim.start();

        ObjectAnimator mWaveAmAnim = ObjectAnimator.ofFloat(this, "", 0.0001f,0.035f);
        mWaveAmAnim.setRepeatCount(-1);
        mWaveAmAnim.setDuration(5000);
        mWaveAmAnim.setInterpolator(new LinearInterpolator());
        mWaveAmAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mWaveAmplitudeRate = (float) animation.getAnimatedValue();
            }
        });
        mWaveAmAnim.start();
    }

    public void drawStrokeCircle(Canvas canvas){


        mCirclePaint.setColor(mStrokeCircleColor);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(mStrokeCircleWidth);
        // The ring is drawn into an offscreen layer that restore() composites back.
        canvas.saveLayer(new RectF(0,0,getWidth(),getHeight()),mTextPaint, 4);
        // The ring is centred on the view with its radius set from the smaller half-side.
        int radius = (int) (Math.min(getWidth() / 2, getHeight() / 2)-mCirclePaint.getTextSize()/2);
        canvas.drawCircle(getWidth()/2f, getHeight()/2f, radius, mCirclePaint);
        canvas.restore();

    }

    private void setShaderMtx(){

        mShaderMtx.reset();

        // Scales are relative to the defaults around mid-height: the default amplitude and len 1
        // give an identity scale.
        mShaderMtx.setScale(mWaveLenRate/ DEFAULT_LEN_RATE, mWaveAmplitudeRate / DEFAULT_AMPLITUDE_RATE, 0, getHeight() * 0.5f);/*四个参数，x方向伸张，y方向伸张，伸张中心，center x，center y*/
        // A shift of 0..1 moves the wave by up to one full period, so wrapping
        // is invisible; a level above 0.5 moves the water up.
        mShaderMtx.postTranslate(mWaveShiftRate * getWidth() * mWaveLenRate / DEFAULT_LEN_RATE, (0.5f - mWaveLevelRate) * getHeight());/*两个参数，x偏转，y偏转*/

        if (mWavePaint.getShader() != null)
        {
            // Before the first nonzero size there is no shader, and the matrix is computed but not
            // applied.
            mWavePaint.getShader().setLocalMatrix(mShaderMtx);
        }

    }

    @Override
    protected void onDraw(Canvas canvas){/*整个动画中的每一个动画帧，都会调用这个函数*/
        super.onDraw(canvas);

        // The ring is drawn first, so the wave is painted on top of it.
        drawStrokeCircle(canvas);

        if (mBIsAble)
        {
            setShaderMtx();

            switch (mShapeMode)
            {
                case CIRCLE:
                    // Inset by the full getTextSize value, twice the ring's inset, so the disc
                    // sits inside the ring's radius.
                    int radius = (int) (Math.min(getWidth() / 2, getHeight() / 2)-mCirclePaint.getTextSize());
                    mShapeDrawable.setBounds(getWidth()/2 - radius, getHeight()/2 - radius, getWidth()/2 + radius, getHeight()/2 + radius);
                    // The drawable's own paint takes the wave shader, so the oval shape clips the
                    // wave to a disc.
                    mShapeDrawable.getPaint().setShader(mWavePaint.getShader());
                    mShapeDrawable.draw(canvas);
                    break;
                case RECT:
                    canvas.drawRect(0, 0, getWidth(), getBottom(), mWavePaint);
                    break;
                case OVAL_RECT:
                    // The oval fills the whole view, becoming an ellipse when width and height
                    // differ.
                    mShapeDrawable.setBounds(0,0,getWidth(),getHeight());
                    mShapeDrawable.getPaint().setShader(mWavePaint.getShader());
                    mShapeDrawable.draw(canvas);
                    break;
                default:
                    break;
            }
        }
    }
}
