package com.lorsalix.backuphelper.UIExt.UIWidget.ProgressBar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.lorsalix.backuphelper.UIExt.UIInherit.ProgressBar.UICricleProgressBarControl;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Progress.UIPCircleProgress;

/**
 * Circular progress bar drawn by UIPCircleProgress: a ring plus a filled sector for progress/max.
 */
public class UIWCircleProgressBar extends UICricleProgressBarControl
{
    private UIPCircleProgress m_pProgress;

    // <---------------------------------- 公有函数 ---------------------------------->
    public UIWCircleProgressBar(Context context)
    {
        super(context, null, 0);
    }

    // The stock ProgressBar style is indeterminate only, which pins progress at 0, so no default
    // style is applied.
    public UIWCircleProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
    }

    public UIWCircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    // <---------------------------------- 复合控件函数 ---------------------------------->
    @Override
    protected boolean onCreatePresent()
    {
        m_pProgress = new UIPCircleProgress();
        m_pProgress.setProgress(0);
        insertPresent(m_pProgress);
        return true;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        if (m_pProgress != null)
            m_pProgress.setProgress(getMax() > 0 ? (float) getProgress() / getMax() : 0);
        super.onDraw(canvas);
    }
}
