/*
 * Shows images the user can swipe between, pinch to zoom and twist to rotate. A background render
 * thread draws up to three bitmap slots onto this surface's canvas, placed one canvas width apart.
 * Touch handlers on the UI thread write the drag, zoom and rotation fields. On release, autoOffset
 * snaps to a page and posts a next or previous message to the handler, and autoAnimate eases zoom
 * and rotation back into range. The render thread reads these fields each frame, sleeping 10 ms
 * between frames, and eases the page offset toward its target. The slots and offsets are shared
 * under a reentrant main lock.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsalix.backuphelper.Base.Math.Cr;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Act.ImageBrowseAct;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Common.ImageUtil;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImageRenderSurfaceView extends GLSurfaceView {

    /**
     * Draws frames in a loop until its stop flag is set or ThreadEx.Sleep reports failure; the
     * flag is cleared again when run returns.
     */
    class RenderThread extends ThreadEx
    {
        public RenderThread(String strThreadName) {
            super(strThreadName);
        }

        public void setStopCmd()
        {
            // stopRenderThread sets this and then interrupts the thread, so the loop also ends
            // through this flag when the interrupted Sleep returns false.
            m_bStopCmd = true;
        }

        @Override
        public void run() {

            super.run();

            // Taken once before the loop and passed unchanged to every frame, so the delta
            // drawBitmapAndTxt computes is measured from this moment.
            long lLastTime     =   Util.GetSystemRunTime();

            // Allocated once and reused: getBmps refills the bitmap references each frame and
            // every matrix is reset before use.
            Bitmap[] bmps = new Bitmap[3];
            Matrix[] mtxs = new Matrix[3];
            for (int x = 0; x < mtxs.length; x++)
            {
                mtxs[x] = new Matrix();
            }
            while ( !m_bStopCmd )
            {
                drawBitmapAndTxt(lLastTime, bmps, mtxs);
                if (!ThreadEx.Sleep(10))
                {
                    setStopCmd();
                }
            }

            m_bStopCmd  =   false;
        }

        private boolean   m_bStopCmd;
    }

    /**
     * Renders one frame: it eases the page offset, builds a fit-and-centre matrix for each slot,
     * adds the shared offset and, for the shown image only, zoom and rotation, then draws every
     * non-null slot.
     */
    private void drawBitmapAndTxt(long lLastTime, Bitmap[] bmps, Matrix[] mtxs)
    {
        Canvas c = getHolder().lockCanvas();
        // lockCanvas gives null while the surface is unavailable; that frame is then skipped and
        // nothing is posted.
        if (c != null)
        {
            Paint p = new Paint();
            p.setAntiAlias(true);
            float fCanvasWidth  = c.getWidth();
            float fCanvasHeight = c.getHeight();
            // Cached for getFitHeightScale, which runs on the UI thread and has no canvas of its
            // own.
            canvasH = c.getHeight();
            long lCurrentTime   =   Util.GetSystemRunTime();
            long lDeltaTime     =   (lCurrentTime - lLastTime);
            // The run time is divided by 1000, so the easing below works in seconds.
            double dDeltaTime   =   (double)lDeltaTime / 1000.0f;

            //region   ==== 计算动画 ====
            this.getMainLock().lock();
            // Easing runs only while no finger is down, so it never fights a live drag. The factor
            // is sqrt(dt) passed through ImageUtil.saturate; for example dt = 0.04 s gives 0.2,
            // closing 20% of the remaining gap.
            if ( m_FirstMotion == null )
            {
                float   fDir         =   this.m_fTargetOffsetX - this.m_fOffsetX;
                if (!ImageUtil.almost(fDir))
                {
                    m_fOffsetX      =   ImageUtil.lerp(m_fOffsetX, m_fTargetOffsetX, ImageUtil.saturate((float)Math.pow(dDeltaTime, 0.5f)));
                }

            }
            this.getMainLock().unlock();
            //endregion


            //region     ==== 渲染 ====
            c.drawColor(0xFF101010);

            // Held through matrix building and drawing so that setBmps and resetCoordinate cannot
            // swap slots or shift offsets mid-frame. getBmps locks it again, which a ReentrantLock
            // allows.
            this.getMainLock().lock();     // ++++ 锁定互斥值 ++++

            this.getBmps(bmps);
            for ( int x = 0; x < bmps.length; x++ )
            {
                //region  ==== 渲染图片 ====
                Matrix  mtx = mtxs[x];
                Bitmap bmp  = bmps[x];
                mtx.reset();
                float   fBitmapWidth;         // 图片的宽度
                float   fBitmapHeight;        // 图片的高度
                float   fScaleX;              // 宽度的放缩比率
                float   fScaleY;              // 高度的放缩比率
                float   fScale;               // 总体放缩比率
                float   fTranslateX;          // 宽度上的平移，作用是将图片移至中心
                float   fTranslateY;          // 高度上的平移，作用是将图片移至中心
                if ( bmp != null )
                {
                    fBitmapWidth  =   bmp.getWidth();
                    fBitmapHeight =   bmp.getHeight();
                    fScaleX       =   fCanvasWidth / fBitmapWidth;
                    fScaleY       =   fCanvasHeight / fBitmapHeight;
                    // The smaller ratio fits the whole image. For example, a 2000x1000 bitmap on a
                    // 1080x1920 canvas gets min(0.54, 1.92) = 0.54; it is drawn 1080x540 and moved
                    // down by (1920 - 540) / 2 = 690.
                    fScale        =   Math.min(fScaleX, fScaleY);
                    mtx.postScale ( fScale, fScale );

                    fTranslateX   =   ( fCanvasWidth - fScale * fBitmapWidth ) * 0.5f;
                    fTranslateY   =   ( fCanvasHeight - fScale * fBitmapHeight ) * 0.5f;
                    mtx.postTranslate(fTranslateX, fTranslateY);

                    // Slot x sits at (x - 1) canvas widths: slot 0 to the left, slot 1 on screen
                    // and slot 2 to the right. The eased offset plus the live drag then slides all
                    // three together.
                    mtx.postTranslate((x - 1) * fCanvasWidth, 0);
                    mtx.postTranslate(m_fOffsetX + m_fTouchOffsetX, 0);

                    // While zoomed, the neighbours are pushed one more width away so they stay
                    // clear of the enlarged image.
                    if (scaleValue > 1.0f) {

                        if(m_nCurrentIndex != 0 && m_nCurrentIndex != m_nImageCount - 1) {
                            if (x == 0) {
                                mtx.postTranslate(-fCanvasWidth, 0);
                            }

                            if (x == 2) {
                                mtx.postTranslate(fCanvasWidth, 0);
                            }
                        }else {

                            // At the first index, slot 0 holds the shown image when it is
                            // non-null, so slots 1 and 2 move right. When slot 0 is empty, slot 1
                            // is shown and only slot 2 moves.
                            if ((m_nCurrentIndex == 0 && x != 0 && bmps[0] != null)||
                                (m_nCurrentIndex == 0 && x == 2 && bmps[0] == null)) {
                                mtx.postTranslate(fCanvasWidth, 0);
                            }

                            // Mirrors the first-index case: at the last index, slot 2 is the shown
                            // image when it is non-null.
                            if ((m_nCurrentIndex == m_nImageCount - 1 && x != 2 && bmps[2] != null )||
                                (m_nCurrentIndex == m_nImageCount - 1 && x == 0 && bmps[2] == null) ) {
                                mtx.postTranslate(-fCanvasWidth, 0);
                            }

                        }


                        // A vertical drag beyond 8 px pans the zoomed image by half the drag; for
                        // example, a 100 px drag moves it 50 px.
                        if (Math.abs(m_fTouchOffsetY) > 8.0f) {
                            mtx.postTranslate(0, m_fTouchOffsetY / 2);
                        }
                    }

                    // 只对当前显示的图片应用缩放和旋转
                    if (!((m_nCurrentIndex != 0 && m_nCurrentIndex != m_nImageCount - 1) && (x == 1))) {

                        if ((m_nCurrentIndex == 0 && x == 0 && bmps[0] != null ) ||
                            (m_nCurrentIndex == 0 && x == 1 && bmps[0] == null ) ||
                            (m_nCurrentIndex == m_nImageCount - 1 && x == 2 && bmps[2] != null ) ||
                            (m_nCurrentIndex == m_nImageCount - 1 && x == 1 && bmps[2] == null ) ) {

                        } else {
                            continue;
                        }
                    }

                    // This scales about the canvas centre. postScale works about the origin, and
                    // the shift of (1 - s) * W / 2 moves the centre back. With W = 1080 and s = 2,
                    // x = 540 maps to 1080 and then back to 540.
                    mtx.postScale(scaleValue, scaleValue);
                    mtx.postTranslate( ( 1 - scaleValue ) * fCanvasWidth / 2, ( 1 - scaleValue ) * fCanvasHeight / 2 );
                    // Rotation pivots on the view centre, after zoom.
                    mtx.postRotate(rotateValue,this.getWidth()/2f,this.getHeight()/2f);

                }
                //endregion
            }

            // Drawing is kept apart from matrix building so that slots skipped by continue above
            // are still drawn.
            for ( int x = 0; x < bmps.length;  x++ )
            {
                if (bmps[x] != null)
                {
                    c.drawBitmap(bmps[x], mtxs[x], p);
                }
            }

            // Released before posting so UI-thread setters wait only for the drawing itself.
            this.getMainLock().unlock();   // ---- 解锁互斥值 ----
            this.getHolder().unlockCanvasAndPost(c);  // 解锁屏幕
            //endregion

        }
    }

    /**
     * Stops the render thread before dropping the slot references, so no frame is drawing while
     * they are cleared.
     */
    private void onViewUnable()
    {
        stopRenderThread();

        for (int x = 0; x < m_bmps.length; x++)
        {
            m_bmps[x] = null;
        }
    }

    private void stopRenderThread()
    {
        // Does nothing when no thread runs. Join waits for run to return before the reference is
        // dropped, so the next surfaceCreated starts a fresh thread.
        if ( m_thd != null )
        {
            m_thd.setStopCmd();
            m_thd.interrupt();
            m_thd.Join();
            m_thd  =   null;
        }
    }

    public ImageRenderSurfaceView(Context context) {
        super(context);
        init();
    }

    public ImageRenderSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event for double-tap; its result is ignored, so the
        // event still goes through the pan and zoom handling below.
        gd.onTouchEvent(event);

        // A private copy, recycled at the end of this method.
        MotionEvent   e = MotionEvent.obtain(event);
        if ( event.getActionMasked() ==  MotionEvent.ACTION_DOWN )
        {
            // Records the raw Y for vertical drag and clears the rotation baseline, so the next
            // two-finger move sets a new one.
            dirY=event.getRawY();
            baseRotateValue = 0f;

            // The locals here shadow the scale and rotation fields, so only the baselines can
            // change in this branch.
            if ( event.getPointerCount() == 2 )
            {
                float   scaleValue      =   0.0f;
                float   rotateValue     =   0.0f;
                float   x               =   event.getX(0) - event.getX(1);
                float   y               =   event.getY(0) - event.getY(1);
                scaleValue              =   (float) Math.sqrt( x * x + y * y );
                if ( baseScaleValue == 0.0f )
                {
                    baseScaleValue = scaleValue;
                }


                float angledHypotenuse = (float)Math.toDegrees((float)Math.atan(y / x));
                rotateValue = angledHypotenuse;
                if (baseRotateValue == 0.0f)
                {
                    baseRotateValue = rotateValue;
                }
            }

            m_lBeginMotionTime         =   Util.GetSystemRunTime();
            // A non-null m_FirstMotion marks a finger as down: the render thread pauses easing,
            // and touchTranslate measures from its X. autoOffset uses m_lBeginMotionTime for flick
            // speed.
            m_FirstMotion              =   MotionEvent.obtain(e);
        }
        else if ( event.getActionMasked() ==  MotionEvent.ACTION_UP )
        {
            baseScaleValue         =    0.0f;
            dirY=0.0f;
            // Paging is considered when not zoomed, or when zoomed and dragged more than half the
            // width; at width 1080 that is over 540 px.
            if (( scaleValue <= 1.0f || ( scaleValue > 1.0f && Math.abs(m_fTouchOffsetX) > getWidth() / 2f)) )
            {
                autoOffset();
            }
            // Runs on every release so zoom and rotation are always pulled back into range.
            autoAnimate();
            m_FirstMotion           =   null;
            m_LastMotion            =   null;
            m_LastMotionMove        =   null;
            m_LastLastMotionMove    =   null;
            m_FirstMotionTwoPoint   =   null;
        }
        else if ( event.getActionMasked() ==  MotionEvent.ACTION_MOVE )
        {
            // Shifts the two-step move history before storing the new move.
            m_LastLastMotionMove = m_LastMotionMove;
            m_LastMotionMove     =   MotionEvent.obtain(event);
            if ( event.getPointerCount() == 1 )
            {
                // ---- 处理移位 ----
                this.touchTranslate ( event );
            }
            else if ( event.getPointerCount() == 2 )
            {
                // The first two-finger move only records its event; scale and rotation start on
                // the next move.
                if ( m_FirstMotionTwoPoint == null )
                {
                    m_FirstMotionTwoPoint = MotionEvent.obtain(event);
                }
                else
                {
                    // ---- 处理放大缩小 ----
                    this.touchScale  ( event );
                    this.touchRotate ( event );

                }
            }
        }

        m_LastMotion            =   MotionEvent.obtain(event);

        e.recycle();

        return true;
    }

    // +++++++ SurfaceHolder.Callback Begin +++++++
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Expects the parent to be a RelativeLayout holding a UIWImagePBtn with this id, and the
        // context to be an ImageBrowseAct. A click stops rendering and clears the slots before
        // finishing the activity.
        UIWImagePBtn btn=(UIWImagePBtn) ((RelativeLayout)this.getParent()).findViewById(R.id.custombtnback);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewUnable();
                ((ImageBrowseAct) getContext()).finish();
            }
        });
        showIndex();
        // A new thread is made on each surface creation, because stopRenderThread drops the old
        // one.
        m_thd    =   new RenderThread("RenderThread");
        m_thd.start();

        synchronized (m_crText)
        {
            m_crText.assign(0x80FFFFFF);
        }

        gd=new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {

                // With F the fit-height scale, a double tap at scale 1 animates to 1.2F and then
                // settles to F. For the 2000x1000 example, F = 1920 / 540 ≈ 3.56, so it peaks at
                // about 4.27.
                if(scaleValue==1.0f)
                {
                    Animation scaleTo120p=new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            scaleValue=1f+(1.2f*getFitHeightScale()-1f)*interpolatedTime;
                        }
                    };
                    scaleTo120p.setDuration(300);
                    scaleTo120p.setInterpolator(new LinearInterpolator());

                    startAnimation(scaleTo120p);

                    Animation scaleTo100p=new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            scaleValue=1.2f*getFitHeightScale()-0.2f*getFitHeightScale()*interpolatedTime;
                        }
                    };
                    scaleTo100p.setDuration(300);
                    scaleTo100p.setInterpolator(new LinearInterpolator());

                    scaleTo120p.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Chains the second stage, which runs from 1.2F down to F over another
                            // 300 ms.
                            startAnimation(scaleTo100p);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                else if(scaleValue>1.0f)
                {
                    // Captured so the animation runs from the current zoom to 1; for example, from
                    // 3, the halfway point gives 2.
                    float scaleStart=scaleValue;
                    Animation scaleTo100p=new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            scaleValue=1.0f+(scaleStart-1f)*(1-interpolatedTime);

                        }

                    };
                    scaleTo100p.setDuration(300);
                    scaleTo100p.setInterpolator(new LinearInterpolator());
                    startAnimation(scaleTo100p);
                }
                return true;
            }
        });

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopRenderThread();
    }
    // ------- SurfaceHolder.Callback End -------

    final static    public      int MSG_TYPE_NEXT   =   1;
    final static    public      int MSG_TYPE_PREV   =   2;

    //region --- ##### Class Data #####
    private Lock                    m_lrMain            = new ReentrantLock();  // 主要锁
    /**
     * Zero-based; showIndex displays it plus one.
     */
    private int                     m_nCurrentIndex     = 0;                    // 当前图片序号
    private int                     m_nImageCount       = 0;
    /**
     * Three slot references, written by setBmps and cleared by onViewUnable; frames read them
     * through getBmps under m_lrMain.
     */
    private Bitmap[]                m_bmps              = new Bitmap[3];
    private RenderThread            m_thd;                                      // 渲染线程
    /**
     * Set by autoOffset to the page position the render thread eases m_fOffsetX toward.
     */
    private float                   m_fTargetOffsetX;                           // 目标X偏移
    private float                   m_fOffsetX;                                 // 当前X偏移
    private MotionEvent             m_FirstMotion;                              // 手指按下时的点
    private MotionEvent             m_FirstMotionTwoPoint;                      // 双指移动时的第一个点
    private MotionEvent             m_LastMotion;                               // 上一个点
    private MotionEvent             m_LastMotionMove;                           // 上一个Move点
    private MotionEvent             m_LastLastMotionMove;                       // 上上一个Move点
    /**
     * 1 means fit to the canvas; doScale bounds it between 0.2 and 1.2 times the fit-height scale.
     */
    private float                   scaleValue=1.0f;                            //渲染比例
    private float                   rotateValue=0f;                           //旋转角
    /**
     * Stays -1 until the first frame with a canvas has run.
     */
    private float                   canvasH=-1;                                 //Canvas高度
    /**
     * A value of 0 means no pinch baseline yet; it is cleared on every finger up.
     */
    private float                   baseScaleValue=0.0f;
    private float                   pinchStartScale=1.0f;
    private float                   baseRotateValue=0f;
    private float                   targetAutoRotateValue=0f;
    private GestureDetector         gd;
    private Cr                      m_crText            = new Cr();

    private long                    m_lBeginMotionTime;
    /**
     * The live horizontal drag; autoOffset folds it into m_fOffsetX on release.
     */
    private float                   m_fTouchOffsetX;
    private float                   m_fTouchOffsetY;
    private float                   dirY;

    private Handler                 m_h;
    //endregion         // #### Class Data ####

    private void showIndex(){
        // For example, index 0 of 5 images shows "1/5"; the text view is looked up in the parent
        // RelativeLayout.
        String   strText    =   String.valueOf(m_nCurrentIndex + 1) + '/' + String.valueOf(m_nImageCount);
        TextView txView=(TextView)((RelativeLayout) this.getParent()).findViewById(R.id.customcaptiontext);
        txView.setText(strText);
    }

    /**
     * Chooses the page to settle on after a drag and updates the index, handler and zoom state
     * when it changes.
     */
    private void autoOffset() {
        long lEndMotionTime = Util.GetSystemRunTime();

        float   fCanvasWidth    =   this.getWidth();
        float   fDeltaTime      =   ( lEndMotionTime - m_lBeginMotionTime ) * 0.001f;
        float   fOldTargetOffsetX      =   m_fTargetOffsetX;
        // Rounds the released position to a whole page. With width 1080, offset 0 and a drag of
        // -600, round(-0.556) = -1, so the target becomes -1080.
        m_fTargetOffsetX        =   (float)Math.round( ( m_fOffsetX + m_fTouchOffsetX ) / fCanvasWidth ) * fCanvasWidth;
        // A flick faster than one width per second goes one page further. A -300 px drag in 0.2 s
        // is 1500 px/s; it rounds to 0, and -300 < 0 moves the target to -1080.
        if ( fDeltaTime > 0 && Math.abs (m_fTouchOffsetX / fDeltaTime) > fCanvasWidth   )
        {
            if ( m_fTouchOffsetX < 0 && m_fOffsetX + m_fTouchOffsetX  < m_fTargetOffsetX )
            {
                m_fTargetOffsetX    -=  fCanvasWidth;
            }
            else if ( m_fTouchOffsetX > 0 && m_fOffsetX + m_fTouchOffsetX  > m_fTargetOffsetX )
            {
                m_fTargetOffsetX    +=  fCanvasWidth;
            }
        }

        // A target that grew by more than 1 px means the strip moved right, which shows the
        // previous image; a target that shrank means the next image.
        if (m_fTargetOffsetX - fOldTargetOffsetX > 1)
        {
            m_nCurrentIndex--;
            Message msg = new Message();
            msg.arg1 = MSG_TYPE_PREV;
            m_h.sendMessage(msg);
            synchronized (m_crText)
            {
                m_crText.assign(0x80FFFFFF);
            }
            // The new image starts unzoomed and unrotated.
            scaleValue=1.0f;
            rotateValue=0f;
            baseRotateValue=0f;

        }
        else if (m_fTargetOffsetX - fOldTargetOffsetX < -1)
        {
            m_nCurrentIndex++;
            Message msg = new Message();
            msg.arg1 = MSG_TYPE_NEXT;
            m_h.sendMessage(msg);
            synchronized (m_crText)
            {
                m_crText.assign(0x80FFFFFF);
            }
            scaleValue=1.0f;
            rotateValue=0f;
            baseRotateValue=0f;
        }

        // Commits the drag so the image does not jump on release; the render thread then eases
        // from here to the target.
        m_fOffsetX              +=  m_fTouchOffsetX;
        m_fTouchOffsetX         =   0;
        showIndex();
    }

    private void autoAnimate() {

        // Groups the rotation and zoom snap-backs, and starts the group only if at least one of
        // them is needed.
        AnimationSet animationSet=new AnimationSet(true);
        Animation rotateValueAuto=null;
        if(rotateValue!=0f) {
            float rotateStart=rotateValue;


            // This rounds to the nearest multiple of 90, for negative angles too. For example, 130
            // gives 1 * 90 + 45 = 135, and since 130 < 135 the target is 90.
            int integerRotate=(int)Math.floor(rotateValue/90f);
            if (rotateStart < integerRotate * 90+45) {
                targetAutoRotateValue=integerRotate * 90;
            } else{
                targetAutoRotateValue=(integerRotate+1) * 90;
            }

            rotateValueAuto = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // rotateStart is captured, so each step moves from the release angle toward
                    // the rounded multiple of 90.
                    rotateValue=rotateStart+(targetAutoRotateValue-rotateStart)*interpolatedTime;
                }
            };
            rotateValueAuto.setDuration(400);
            rotateValueAuto.setInterpolator(new LinearInterpolator());

        }

        if(rotateValueAuto!=null)
            animationSet.addAnimation(rotateValueAuto);

        Animation scaleValueAuto=null;
        // Zoom above the fit-height scale F eases back to F, and zoom below 1 returns to 1; values
        // between 1 and F are kept. With F = 3.56, 4 goes to 3.56, 2 stays, and 0.5 goes to 1.
        if (scaleValue >= getFitHeightScale() && scaleValue > 1.0f) {
            float scaleStart=scaleValue;
            scaleValueAuto = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    scaleValue=scaleStart-(scaleStart-getFitHeightScale())*interpolatedTime;

                }
            };
            scaleValueAuto.setDuration(400);
            scaleValueAuto.setInterpolator(new LinearInterpolator());

        } else if(scaleValue < 1.0f){
            float scaleStart = scaleValue;
            scaleValueAuto = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    scaleValue = scaleStart + (1.0f - scaleStart) * interpolatedTime;
                }
            };

            scaleValueAuto.setDuration(300);
            scaleValueAuto.setInterpolator(new LinearInterpolator());
        }

        if(scaleValueAuto!=null)
            animationSet.addAnimation(scaleValueAuto);
        if(animationSet.getAnimations().size()>0) {
            startAnimation(animationSet);
        }

    }

    /**
     * Returns the zoom at which the current image, once fitted, fills the canvas height, picking
     * the slot the same way the draw loop does. It is 1 when no image is available and the canvas
     * size stands in.
     */
    private float getFitHeightScale(){
        float curBitmapH=canvasH;
        float curBitmapW=getWidth();

        if(((m_nCurrentIndex == 0 && m_bmps[0] == null) || (m_nCurrentIndex == m_nImageCount - 1 && m_bmps[2] == null)||
                (m_nCurrentIndex > 0 && m_nCurrentIndex < m_nImageCount - 1 && m_bmps[0] != null && m_bmps[2] != null))
                && m_bmps[1] != null) {
            curBitmapH=m_bmps[1].getHeight();
            curBitmapW=m_bmps[1].getWidth();
        }
        if(m_nCurrentIndex == 0 && m_bmps[0] !=null){
            curBitmapH=m_bmps[0].getHeight();
            curBitmapW=m_bmps[0].getWidth();
        }
        if(m_nCurrentIndex == m_nImageCount - 1 && m_bmps[2]!=null){
            curBitmapH=m_bmps[2].getHeight();
            curBitmapW=m_bmps[2].getWidth();
        }

        // Uses the same fit as the draw loop, so the result is canvasH divided by the fitted
        // height; the 2000x1000 image on 1080x1920 gives 1920 / 540 ≈ 3.56.
        float fitScale=Math.min(getWidth()/curBitmapW, canvasH/curBitmapH);
        return canvasH/(curBitmapH*fitScale);
    }


    public boolean touchTranslate(MotionEvent event) {


        // Horizontal drag measured from the down point. It is clamped to 0 when dragging right at
        // the first image or left at the last.
        m_fTouchOffsetX     =   event.getX() - m_FirstMotion.getX();

        if(m_fTouchOffsetX>0){
            if(m_nCurrentIndex==0) {
                m_fTouchOffsetX = 0;
            }
        }else{
            if(m_nCurrentIndex>=m_nImageCount-1) {
                m_fTouchOffsetX = 0;
            }
        }
        // The vertical drag is taken from the raw Y recorded at down, so it stays independent of
        // view position.
        m_fTouchOffsetY = event.getRawY() - dirY;
        return true;
    }

    /**
     * Pinch scale is the zoom at the first two-finger move times the ratio of the current finger
     * distance to the distance at that move. Changes under 10 px are ignored to avoid jitter.
     */
    public boolean touchScale  ( MotionEvent event ) {

        float   x               =   event.getX(0) - event.getX(1);
        float   y               =   event.getY(0) - event.getY(1);
        float   value           =   (float) Math.sqrt( x * x + y * y );

        if ( baseScaleValue == 0.0f )
        {
            baseScaleValue = value;
            pinchStartScale = scaleValue;
        }
        else
        {
            if (value - baseScaleValue >= 10 || value - baseScaleValue <= -10 ) {

                // For example, with a baseline distance of 200, a start zoom of 1.5 and a current
                // distance of 300, the requested zoom is 1.5 * 300 / 200 = 2.25.
                doScale(pinchStartScale * value / baseScaleValue);
            }
        }
        return true;
    }

    public boolean touchRotate  ( MotionEvent event ) {

        float   x               =   event.getX(0) - event.getX(1);
        float   y               =   event.getY(0) - event.getY(1);
        // atan2 keeps the full angle range across all quadrants, in degrees.
        float   angledHypotenuse=   (float)Math.toDegrees((float)Math.atan2(y,x));
        // A baseline of exactly 0 is treated as unset, so the first reading, less the current
        // rotation, becomes the reference.
        if (baseRotateValue == 0.0f)
        {
            baseRotateValue=angledHypotenuse-rotateValue;
        }
        else
        {
            // If the baseline was set at 30 degrees with rotation 0, fingers at 75 degrees give a
            // rotation of 45.
            rotateValue=angledHypotenuse-baseRotateValue;
        }
        return true;
    }

    private void doScale(float scale){
        // Caps zoom at 1.2 times the fit-height scale; with F = 3.56, any request above about 4.27
        // is cut to 4.27.
        if(scale>=getFitHeightScale()*1.2f) {
            scale=1.2f*getFitHeightScale();
        }

        // Floor for pinching in; autoAnimate later restores anything below 1 back to 1.
        if(scale<=0.2f) {
            this.scaleValue=0.2f;
        }else{
            this.scaleValue=scale;
        }
    }

    public Lock     getMainLock ()
    {
        return m_lrMain;
    }

    public  void    setHandler  ( Handler h )
    {
        m_h     = h;
    }

    @Override
    public  Handler getHandler  ()
    {
        return m_h;
    }

    public  void    setBmps (Bitmap[] bmps)
    {
        // Arrays of a length other than the slot count are ignored without any change.
        if ( bmps == null || bmps.length != m_bmps.length )
        {
            return;
        }

        // Copies only the references, under the main lock, so a frame never sees a half-updated
        // set.
        m_lrMain.lock();
        for ( int x = 0; x < bmps.length; x++ )
            m_bmps[x]   =   bmps[x];
        m_lrMain.unlock();
    }

    /**
     * Called by the render thread while it already holds the main lock.
     */
    public  void    getBmps (Bitmap[] bmps)    // 请务必保证传入的bmps参数有效
    {
        if ( bmps == null || bmps.length != m_bmps.length )
        {
            return;
        }

        m_lrMain.lock();
        for ( int x = 0; x < bmps.length; x++ )
            bmps[x] = m_bmps[x];
        m_lrMain.unlock();
    }

    public  void    setCurrentIndex(int nIndex)
    {
        m_nCurrentIndex     =   nIndex;
    }

    public  int     getCurrentIndex ()
    {
        return m_nCurrentIndex;
    }

    public  void    setImageCount   (int nCount)
    {
        m_nImageCount       =   nCount;
    }

    public  int     getImageCount   ()
    {
        return m_nImageCount;
    }

    /**
     * Moves both the current and target offsets by nOffset widths, which leaves the remaining
     * easing distance unchanged. For example, nOffset = -1 at width 1080 turns 1080 and 1080 into
     * 0 and 0.
     */
    public  void    resetCoordinate ( int nOffset )
    {
        m_lrMain.lock();

        float   fCanvasWidth    =   this.getWidth();
        float   fOffset         =   nOffset * fCanvasWidth;
        m_fOffsetX           +=   fOffset;
        m_fTargetOffsetX     +=   fOffset;

        m_lrMain.unlock();
    }

    private void    init()
    {
        SurfaceHolder  hd   =   getHolder();
        // Registers this view as its own holder callback, so the surface methods above start and
        // stop rendering.
        hd.addCallback ( this );
    }
}
