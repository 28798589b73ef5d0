package com.lorsalix.backuphelper.UIExt.UIWidget.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 gesture password pad. Dragging over the dots joins them; on release the pattern is handed
 * to the OnCompleteListener as the dot indices 0..8 (row by row) joined by commas, e.g. "0,4,8",
 * the same form UIWGestureThumView.fromString reads. A pattern shorter than the minimum goes to
 * onTooShort, is shown as an error and cleared.
 */
public class UIWGesturePwdView extends View
{
    public interface OnCompleteListener
    {
        void onComplete(String password);

        void onTooShort(String password);
    }

    private static final long   CLEAR_TIME      = 800;      // 显示时间
    public int                  COLOR_NORMAL    = 0xFFAFFFBA;   // 正常颜色
    public int                  COLOR_CLICK     = 0xFFAFDF5E;   // 按下颜色
    public int                  COLOR_ERROR     = 0xFFFF5050;   // 错误颜色

    private Point[]             mPoints         = new Point[9];
    private List<Point>         sPoints         = new ArrayList<>();     // 选中的点
    private Paint               mPaint          = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float               mRadius         = 0;        // 圆半径
    private int                 mMinPointLength = 1;
    private boolean             mIsError        = false;
    private boolean             mIsTouchAble    = true;
    private float               mMoveX, mMoveY;
    private boolean             mIsMoving       = false;
    private OnCompleteListener  mListener;

    private Runnable            mClearTask      = new Runnable()
    {
        @Override
        public void run()
        {
            reset();
            invalidate();
        }
    };

    public UIWGesturePwdView(Context context)
    {
        super(context);
    }

    public UIWGesturePwdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UIWGesturePwdView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setOnCompleteListener(OnCompleteListener listener)
    {
        mListener = listener;
    }

    public void setMinPointLength(int nLength)
    {
        mMinPointLength = nLength;
    }

    /**
     * Shows the current pattern in the error colour until it is cleared.
     */
    public void setError()
    {
        mIsError = true;
        invalidate();
    }

    /**
     * Keeps the pattern on screen for a moment, then clears it; no new pattern can be drawn
     * meanwhile.
     */
    public void clearPassword()
    {
        clearPassword(CLEAR_TIME);
    }

    public void clearPassword(long time)
    {
        removeCallbacks(mClearTask);
        if (time > 1)
        {
            mIsTouchAble = false;
            invalidate();
            postDelayed(mClearTask, time);
        }
        else
        {
            reset();
            invalidate();
        }
    }

    private void reset()
    {
        for (Point p : sPoints)
            p.state = Point.STATE_NORMAL;
        sPoints.clear();
        mIsError = false;
        mIsMoving = false;
        mIsTouchAble = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The grid is a square on the shorter side, centred; each dot takes a sixth of the side.
        float fSide = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float fLeft = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - fSide) * 0.5f;
        float fTop = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - fSide) * 0.5f;
        float fCell = fSide / 3;
        mRadius = fCell / 4;
        for (int i = 0; i < 9; i++)
        {
            int nRow = i / 3;
            int nCol = i % 3;
            Point p = mPoints[i] == null ? new Point() : mPoints[i];
            p.x = fLeft + fCell * (nCol + 0.5f);
            p.y = fTop + fCell * (nRow + 0.5f);
            p.index = i;
            mPoints[i] = p;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (mPoints[0] == null)
            return;

        int nLineColor = mIsError ? COLOR_ERROR : COLOR_CLICK;

        // 连线
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRadius / 4);
        mPaint.setColor(nLineColor);
        for (int i = 1; i < sPoints.size(); i++)
        {
            Point a = sPoints.get(i - 1);
            Point b = sPoints.get(i);
            canvas.drawLine(a.x, a.y, b.x, b.y, mPaint);
        }
        if (mIsMoving && !sPoints.isEmpty())
        {
            Point last = sPoints.get(sPoints.size() - 1);
            canvas.drawLine(last.x, last.y, mMoveX, mMoveY, mPaint);
        }

        // 圆点
        for (Point p : mPoints)
        {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mRadius / 8);
            mPaint.setColor(p.state == Point.STATE_CHECK ? nLineColor : COLOR_NORMAL);
            canvas.drawCircle(p.x, p.y, mRadius, mPaint);
            if (p.state == Point.STATE_CHECK)
            {
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(p.x, p.y, mRadius / 2.5f, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!mIsTouchAble || mPoints[0] == null)
            return true;

        mMoveX = event.getX();
        mMoveY = event.getY();
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(mClearTask);
                reset();
                mIsMoving = true;
                checkPoint(mMoveX, mMoveY);
                break;
            case MotionEvent.ACTION_MOVE:
                checkPoint(mMoveX, mMoveY);
                break;
            case MotionEvent.ACTION_UP:
                mIsMoving = false;
                finishPattern();
                break;
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
        }
        invalidate();
        return true;
    }

    private void checkPoint(float fX, float fY)
    {
        for (Point p : mPoints)
        {
            if (p.state != Point.STATE_CHECK && Math.hypot(fX - p.x, fY - p.y) <= mRadius * 1.5f)
            {
                p.state = Point.STATE_CHECK;
                sPoints.add(p);
                break;
            }
        }
    }

    private void finishPattern()
    {
        if (sPoints.isEmpty())
            return;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sPoints.size(); i++)
        {
            if (i > 0)
                sb.append(',');
            sb.append(sPoints.get(i).index);
        }
        String strPwd = sb.toString();

        if (sPoints.size() < mMinPointLength)
        {
            setError();
            clearPassword();
            if (mListener != null)
                mListener.onTooShort(strPwd);
        }
        else
        {
            // The pattern stays until the listener clears it (clearPassword) or a new one starts.
            if (mListener != null)
                mListener.onComplete(strPwd);
        }
    }

    /**
     * 圆点类
     */
    static class Point
    {
        public static int STATE_NORMAL = 0;
        public static int STATE_CHECK  = 1;

        public float x, y;
        public int index = 0;
        public int state = 0;
    }
}
