/*
 * Base for a progress bar view that, once a subclass has built its presents, draws through a
 * UIPresentContainer instead of the stock ProgressBar drawing. The subclass adds presents in
 * onCreatePresent, which runs once after inflation. Each onDraw then measures the time since the
 * previous frame, caps it, and hands it to the container before the container draws every present.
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

public abstract class UICricleProgressBarControl extends ProgressBar
{
    protected UIPresentContainer m_ctn = new UIPresentContainer(this);
    /**
     * Stays false until onCreatePresent returns true; while it is false, onDraw falls back to
     * ProgressBar's own drawing.
     */
    protected boolean m_bPresentCreated = false;

    /**
     * Starts at zero, so the first frame's delta is huge and is caught by the 40 cap.
     */
    private long m_lLastDrawTime;

    public UICricleProgressBarControl(Context context)
    {
        super(context);
    }

    public UICricleProgressBarControl(Context context, AttributeSet attrs)
    {
        super(context,attrs);
    }

    public UICricleProgressBarControl(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context,attrs,defStyleAttr);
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
        // Only inflation from layout XML calls onFinishInflate, so a view built purely in code
        // never creates its presents here.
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
            m_lLastDrawTime += lDeltaTime;
            // Clamp the frame delta so long pauses don't make animations jump
            if(lDeltaTime > 40)
                lDeltaTime = 40;
            m_ctn.setDeltaTime((float)lDeltaTime * 0.001f);
            m_ctn.draw(canvas, p);
        }
        else
        {
            super.onDraw(canvas);
        }
    }
}
