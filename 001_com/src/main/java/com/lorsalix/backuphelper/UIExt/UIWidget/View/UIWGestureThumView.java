/*
 * Draws a 3×3 grid of circle images to display a stored pattern: an unselected cell is a plain
 * ring, and a selected cell is a ring with a filled centre. The ring bitmaps and the nine cell
 * centres are built once, on the first onDraw, from the view's size at that moment. Every later
 * draw only blits the two cached bitmaps. fromString marks cells from a comma-separated list of
 * indices, holding the text in strPending until the grid exists. clearPassword unmarks them either
 * at once or after a delay through a posted Runnable.
 */
package com.lorsalix.backuphelper.UIExt.UIWidget.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UIWGestureThumView extends View {
    /**
     * Stays true once initCache has run and is never reset, so the bitmaps and centres keep the
     * first layout even if the view is later resized.
     */
    private boolean isCache = false;
    /**
     * Selected points in the order they were added; reset walks this list to put each one back to
     * normal, so a point whose state is set without being added here would stay marked.
     */
    private List<Point> sPoints; //存放的是选中的点
    private Point[][] mPoints = new Point[3][3];    // 点矩阵
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);    //画笔
    private float mRadius = 0; // 九宫格内部小圆的半径
    private Bitmap round_original;  // 正常图标
    private Bitmap round_click;     // 选中图标
    private String strPending = null;   // 首次绘制前设置的图案，首次绘制时标记

    /**
     * Delay in milliseconds used by the no-argument clearPassword.
     */
    private long CLEAR_TIME = 800;//显示时间
    /**
     * Both colours are read only while initCache paints the bitmaps, so changing them after the
     * first draw does not change what is shown.
     */
    public int COLOR_CLICK= 0xFFAFDF5E;//按下颜色
    public int COLOR_NORMAL = 0xFFAFFFBA;//正常颜色

    public UIWGestureThumView(Context context) {
        super(context);
        sPoints = new ArrayList<Point>();
    }

    public UIWGestureThumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sPoints = new ArrayList<Point>();
    }

    public UIWGestureThumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sPoints = new ArrayList<Point>();
    }

    /**
     * 画点
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The first draw needs a usable size: with a smaller side under 34 px the image width
        // truncates to 0 and Bitmap.createBitmap rejects it.
        if(!isCache){
            initCache();
            // A pattern set before the first draw is marked now that the points exist.
            if(strPending != null){
                for(String strIndex : strPending.split(",")){
                    int nIndex = Integer.parseInt(strIndex);
                    mPoints[nIndex / 3][nIndex % 3].state = Point.STATE_CHECK;
                    addPoint(mPoints[nIndex / 3][nIndex % 3]);
                }
                strPending = null;
            }
        }
        drawToCanvas(canvas);
    }

    /**
     * 画到画布上
     * @param canvas
     */
    private void drawToCanvas(Canvas canvas){
            for(int i=0 ; i<mPoints.length ; i++){
                for(int j=0 ; j<mPoints[i].length ; j++){
                    Point p = mPoints[i][j];
                    if(p.state == Point.STATE_CHECK){//选中的画为选中状态
                        canvas.drawBitmap(round_click, p.x - mRadius, p.y -mRadius, mPaint);
                    }else{//没选中就画普通的
                        canvas.drawBitmap(round_original, p.x - mRadius, p.y -mRadius, mPaint); // 因为存放的是圆心,所以需要减一下;
                    }
                }
            }
    }

    /**
     * 初始化成图片
     */
    private void initCache(){
        // A 15 px margin is taken off each edge here and added back to every centre by the Point
        // constructor.
        float w = this.getWidth() - 30;
        float h = this.getHeight() - 30;
        float x = 0f;
        float y = 0f;

        // Keeps the grid square, using the smaller side for both.
        if (w > h)
        {
            w = h;
        }
        else
        {
            h = w;
        }

        float canvasMinW = w;
        if (w > h)
        {
            canvasMinW = h;
        }

        // Each cell image is a quarter of the side: w = 200 gives nRoundWidth 50 and mRadius 25.
        float nRoundWidth = canvasMinW / 8 * 2;
        mRadius = nRoundWidth / 2;// 记录下圆的半径



		/*
		 * 画正常时的圆-begin
		 */
        round_original = Bitmap.createBitmap((int)nRoundWidth ,(int)nRoundWidth ,Bitmap.Config.ARGB_8888);//准备一个参数为Bitmap大小的画布
        Canvas canvasRound = new Canvas(round_original);//新建一个画布
        canvasRound.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
        long lWidthRound,lHeighRound,lCenterXRound,lCenterYRound;

        lWidthRound = canvasRound.getWidth();
        lHeighRound = canvasRound.getHeight();
        lCenterXRound = lWidthRound / 2;
        lCenterYRound = lHeighRound / 2;

        int nRandus = (int)nRoundWidth / 2;
        // Computed in long arithmetic, so it truncates: a 120 px image gives border 2 and ring
        // radius 60 - 4 = 56.
        float fOutSideBorder		= lWidthRound / 60;
        float fOutSideRadius		= nRandus - 2 * fOutSideBorder;
        float fCenterCricleRadius	= nRandus - 2 * fOutSideBorder;

        Paint paintRound = new Paint();


        /*
         * Draw outSideCircle
         */
        paintRound.setAntiAlias(true);
        paintRound.setColor(COLOR_NORMAL);
        paintRound.setStrokeWidth(fOutSideBorder);
        paintRound.setStyle(Paint.Style.STROKE);
        canvasRound.drawCircle(lCenterXRound, lCenterYRound, fOutSideRadius, paintRound);

		/*
		 * 画正常时的圆-end
		 */



		/*
		 * 画选中时的圆-begin
		 */
        round_click = Bitmap.createBitmap((int)nRoundWidth ,(int)nRoundWidth ,Bitmap.Config.ARGB_8888);//准备一个参数为Bitmap大小的画布
        Canvas canvasRoundClick = new Canvas(round_click);//新建一个画布
        canvasRoundClick.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));


        /*
         * Draw outSideCircle
         */

        paintRound.setColor(COLOR_NORMAL);
        paintRound.setStrokeWidth(fOutSideBorder);
        paintRound.setStyle(Paint.Style.STROKE);
        canvasRoundClick.drawCircle(lCenterXRound, lCenterYRound, fOutSideRadius, paintRound);




        /*
         * Fill centerCircle
         */

        paintRound.setStrokeWidth(fCenterCricleRadius);
        paintRound.setColor(COLOR_CLICK);
        paintRound.setStyle(Paint.Style.FILL);
        // The filled disc has the same radius as the ring, so the selected image is the normal
        // ring with its inside filled in COLOR_CLICK.
        canvasRoundClick.drawCircle(lCenterXRound, lCenterYRound, fCenterCricleRadius, paintRound);

		/*
		 * 画选中时的圆-end
		 */





		/*
		 * 生成点数组
		 */
        float nRoundRaidus = round_original.getWidth() / 2;
        // x and y are 0, so with a 200 px side and 25 px image radius the centres fall at 25, 100
        // and 175 on each axis, then 40, 115 and 190 after the constructor's 15 px offset.
        mPoints[0][0] = new Point(x +  nRoundRaidus + x, y +  nRoundRaidus);
        mPoints[0][1] = new Point(x + w / 2 + x, y + nRoundRaidus);
        mPoints[0][2] = new Point(x + w - nRoundRaidus, y + nRoundRaidus);
        mPoints[1][0] = new Point(x + nRoundRaidus+ x, y + h / 2);
        mPoints[1][1] = new Point(x + w/2  + x , y + h / 2);
        mPoints[1][2] = new Point(x + w -  nRoundRaidus  , y + h / 2);
        mPoints[2][0] = new Point(x + nRoundRaidus  + x, y + h  - nRoundRaidus);
        mPoints[2][1] = new Point(x + w / 2  + x, y + h  - nRoundRaidus);
        mPoints[2][2] = new Point(x + w - nRoundRaidus , y + h  - nRoundRaidus);

        // Numbers the cells row by row, 0 to 8, the same order fromString decodes with index / 3
        // for the row and index % 3 for the column.
        int k = 0;
        for(Point ps[] : mPoints){
            for(Point p : ps){
                p.index = k;
                k += 1;
            }
        }

        // mRadius is reset to half the truncated bitmap height so drawing offsets match the actual
        // bitmap size.
        mRadius = round_original.getHeight() /2;
        isCache = true;
    }

    /**
     * 重置
     */
    private void reset(){
        // 重置点的状态
        for (Point p : sPoints) {
            p.state = Point.STATE_NORMAL;
        }
        sPoints.clear();
        // Also drops a pattern that was waiting for the first draw, so it is never marked.
        strPending = null;
    }

    public void clearPassword(){
        clearPassword(CLEAR_TIME);
    }
    /**
     * Runs on the UI thread after the delay: unmarks every point, then redraws.
     */
    private Runnable task=new Runnable() {
        @Override
        public void run() {
            reset();
            postInvalidate();
        }
    };
    /**
     * 清除密码
     *
     **/

    public void clearPassword(long time){
        // Any delay of 1 ms or less clears synchronously instead of posting.
        if(time > 1){
            //先取消尚未执行的清除任务
            removeCallbacks(task);
            // Redraws the current marks now; they stay visible until the task fires, and a second
            // call restarts the wait.
            postInvalidate();
            //然后清盘重来
            postDelayed(task,time);
        }else{
            reset();
            // 立即清除并刷新
            postInvalidate();
        }
    }

    /**
     * 从字符串中读取本控件状态
     * @param strPwd
     */
    public void  fromString(String strPwd){
        // Input is comma-separated cell indices 0..8 such as "0,4,8"; null only clears. A
        // non-number throws NumberFormatException and an index above 8 throws
        // ArrayIndexOutOfBoundsException (before the first draw, at that draw). A pending delayed
        // clear is dropped so it cannot wipe the new pattern.
        removeCallbacks(task);
        reset();
        if(strPwd!=null && !isCache){
            // The points are made on the first draw, so the pattern is kept and marked there.
            strPending = strPwd;
        }else if(strPwd!=null){
            // Each item is parsed and marked in order; a repeated index marks the same point again
            // and adds it to sPoints twice.
            String[] arrStrIndex = strPwd.split(",");
            for(int i = 0 ; i< arrStrIndex.length ; i++){
                int nIndex = Integer.parseInt(arrStrIndex[i]);

                int nxIndex = nIndex / 3;
                int nyIndex = nIndex % 3;

                mPoints[nxIndex][nyIndex].state = Point.STATE_CHECK;
                addPoint(mPoints[nxIndex][nyIndex]);
            }
        }//if

        this.postInvalidate();
    }


    private void addPoint(Point point) {
        // Appends without checking for duplicates; order matches the input order.
        sPoints.add(point);
        // 存放当前选中的点
    }


    /**
     * 圆点类
     */
    static class Point {
        public static int STATE_NORMAL = 0; // 默认普通状态
        public static int STATE_CHECK = 1;  // 选中状态

        public float x, y;  // 圆点的坐标
        public int index = 0;   //该点在点矩阵中的序号
        public int state = 0;   // 是否被选中的状态
        public Point() {
        }
        public Point(float x, float y) {
            this.x = x + 15; // 加上边距偏移（宽高各减去了30）
            this.y = y + 15;
        }
    }
}
