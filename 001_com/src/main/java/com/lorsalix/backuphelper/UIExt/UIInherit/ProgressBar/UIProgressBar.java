/*
 * Abstract progress bar that, once a subclass has set up its presents, hands its drawing to a
 * UIPresentContainer created in each constructor. onFinishInflate asks the subclass, once, to
 * create presents. onDraw then feeds the container a capped frame delta and lets it draw every
 * present. It uses ProgressBar's own drawing instead if creation failed or never ran.
 */
package com.lorsalix.backuphelper.UIExt.UIInherit.ProgressBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentContainer;

public abstract class UIProgressBar extends ProgressBar
{
    protected boolean m_bPresentCreated;
    protected UIPresentContainer m_ctn;

    private long m_lLastDrawTime;

    public UIProgressBar(Context context)
    {
        super(context);
        m_bPresentCreated   = false;
        m_ctn               = new UIPresentContainer(this);
    }

    public UIProgressBar(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        m_bPresentCreated   = false;
        m_ctn               = new UIPresentContainer(this);
    }

    public UIProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context,attrs,defStyleAttr);
        m_bPresentCreated   = false;
        m_ctn               = new UIPresentContainer(this);
    }

    protected abstract boolean onCreatePresent();

    public boolean insertPresent(UIPresentBase p)
    {
        return m_ctn.insert(p);
    }

    public boolean removePresent(UIPresentBase p)
    {
        return m_ctn.remove(p);
    }

    public UIPresentContainer getCtn() { return m_ctn; }

    protected void onFinishInflate()
    {
        super.onFinishInflate();
        if(!m_bPresentCreated)
            m_bPresentCreated = onCreatePresent();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(m_bPresentCreated)
        {
            Paint p = new Paint();
            p.setAntiAlias(true);
            long lDeltaTime = Util.GetSystemRunTime() - m_lLastDrawTime;
            // Advancing by the full, unclamped delta keeps the stored time equal to the current
            // run time, so only the value passed on is capped.
            m_lLastDrawTime += lDeltaTime;
            // Clamp the frame delta so long pauses don't make animations jump
            if(lDeltaTime > 40)
                lDeltaTime = 40;
            // A gap of 16 becomes 0.016; a gap of 250 is capped to 40 and becomes 0.04.
            m_ctn.setDeltaTime((float)lDeltaTime * 0.001f);
            m_ctn.draw(canvas, p);
        }
        else
        {
            super.onDraw(canvas);
        }
    }
}
