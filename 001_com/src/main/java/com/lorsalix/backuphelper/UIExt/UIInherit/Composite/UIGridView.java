/*
 * Abstract GridView base that combines presentation drawing with an optional drag block.
 * onFinishInflate asks onCreatePresent to fill a UIPresentContainer, and once that succeeds onDraw
 * gives the container a capped time step and the canvas instead of running GridView's drawing. The
 * two-argument constructor, which XML inflation uses, reads a boolean from the UIGridView
 * styleable into m_bIsNoPull. dispatchTouchEvent then uses that flag to swallow move events.
 */
package com.lorsalix.backuphelper.UIExt.UIInherit.Composite;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentContainer;

public abstract class UIGridView extends GridView
{
    /**
     * Built only after the GridView constructor returns, since it is a field initializer.
     */
    protected UIPresentContainer    m_ctn = new UIPresentContainer(this);
    protected boolean               m_bPresentCreated   = false;

    private long                    m_lLastDrawTime;
    private boolean                 m_bIsNoPull = false;                // 是否禁止拖动

    //-----------------------------------------------------------
    // 构　造
    //-----------------------------------------------------------
    public UIGridView(Context context)
    {
        super(context);
    }

    public UIGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UIGridView);
        // Index 0 is the first attribute of the UIGridView styleable; when it is absent the
        // default false keeps dragging enabled.
        m_bIsNoPull = ta.getBoolean(0,false);
    }

    public UIGridView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // Like the one-argument form, this constructor leaves m_bIsNoPull false, so the attribute
        // takes effect only through the two-argument path.
        super(context, attrs, defStyleAttr);
    }

    //-----------------------------------------------------------
    // 公　有
    //-----------------------------------------------------------
    public boolean insertPresent(UIPresentBase p)
    {
        return m_ctn.insert(p);
    }

    public boolean removePresent(UIPresentBase p)
    {
        return m_ctn.remove(p);
    }

    public UIPresentContainer getCtn()
    {
        return m_ctn;
    }

    //-----------------------------------------------------------
    // 保　护
    //-----------------------------------------------------------
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        if (!m_bPresentCreated)
            m_bPresentCreated = onCreatePresent();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (m_bPresentCreated)
        {
            Paint p = new Paint();
            p.setAntiAlias(true);


            // 计算或最后刷新距离现在的时间
            long lDeltaTime = Util.GetSystemRunTime() - m_lLastDrawTime;
            // Moving the mark to now before capping keeps later gaps true; e.g. the first frame,
            // with mark 0 at time 8000, passes 0.04f rather than 8.
            m_lLastDrawTime += lDeltaTime;
            // 避免出现动画突然跳变的情况
            if (lDeltaTime > 40)
                lDeltaTime = 40;

            m_ctn.setDeltaTime(lDeltaTime * 0.001f);
            m_ctn.draw(canvas, p);
        }
        else
            super.onDraw(canvas);
    }

    /**
     * Activity 传递给 view 的 touch 事件，可以禁用方向滑动等事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Only ACTION_MOVE is consumed. DOWN and UP still reach the grid, so items can still be
        // tapped, but drag scrolling never receives move events.
        return (m_bIsNoPull && ev.getAction() == MotionEvent.ACTION_MOVE ) ? true : super.dispatchTouchEvent(ev);
    }


    protected abstract boolean onCreatePresent();
}
