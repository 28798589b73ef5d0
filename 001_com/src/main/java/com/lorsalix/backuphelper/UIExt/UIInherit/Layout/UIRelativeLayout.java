/*
 * Abstract RelativeLayout base that, once onCreatePresent has succeeded, draws its own surface
 * through a UIPresentContainer. onCreatePresent is called from onFinishInflate after XML
 * inflation. Its true result makes each later onDraw give the container a capped, scaled time step
 * and the canvas rather than calling RelativeLayout's onDraw. Child views are drawn after onDraw
 * and so appear over the presents. insertPresent, removePresent and getCtn expose the container to
 * other code.
 */
package com.lorsalix.backuphelper.UIExt.UIInherit.Layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentContainer;

public abstract class UIRelativeLayout extends RelativeLayout
{
    /**
     * A field initializer, so the container is built only after the RelativeLayout constructor
     * returns.
     */
    protected UIPresentContainer    m_ctn           = new UIPresentContainer(this);
    protected boolean               m_bPresentCreated   = false;

    private long m_lLastDrawTime;

    //-----------------------------------------------------------
    // 构　造
    //-----------------------------------------------------------
    public UIRelativeLayout(Context context)
    {
        super(context);
    }

    public UIRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UIRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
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
        // Only XML inflation calls this; a false result keeps RelativeLayout drawing as usual.
        if (!m_bPresentCreated)
            m_bPresentCreated = onCreatePresent();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // A ViewGroup is created flagged as will-not-draw, so this runs only after that flag is
        // cleared, for example through a background.
        if (m_bPresentCreated)
        {
            Paint p = new Paint();
            p.setAntiAlias(true);


            // 计算或最后刷新距离现在的时间
            long lDeltaTime = Util.GetSystemRunTime() - m_lLastDrawTime;
            // The mark becomes the current time even when the gap is capped, e.g. mark 1000, now
            // 1200 passes 0.04f and leaves the mark at 1200.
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

    protected abstract boolean onCreatePresent();
}
