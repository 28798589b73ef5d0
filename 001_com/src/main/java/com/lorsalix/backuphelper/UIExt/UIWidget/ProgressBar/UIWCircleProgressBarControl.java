package com.lorsalix.backuphelper.UIExt.UIWidget.ProgressBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.lorsalix.backuphelper.UIExt.UIInherit.ProgressBar.UICricleProgressBarControl;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Progress.UIPCircleProgressControl;

/**
 * Round progress button drawn by UIPCircleProgressControl: discs, a progress arc for
 * progress/max and an icon (pause, resume, ...) in the middle.
 */
public class UIWCircleProgressBarControl extends UICricleProgressBarControl
{
    private UIPCircleProgressControl    m_pProgress;
    private Bitmap                      m_Bitmap;

    // <---------------------------------- 公有函数 ---------------------------------->
    public UIWCircleProgressBarControl(Context context)
    {
        super(context, null, 0);
    }

    // No default style: the stock ProgressBar style is indeterminate only.
    public UIWCircleProgressBarControl(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
    }

    public UIWCircleProgressBarControl(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setBitmap(Bitmap bitmap)
    {
        m_Bitmap = bitmap;
        if (m_pProgress != null)
            m_pProgress.setBitmapInner(bitmap);
        invalidate();
    }

    public Bitmap getBitmap()
    {
        return m_Bitmap;
    }

    // <---------------------------------- 复合控件函数 ---------------------------------->
    @Override
    protected boolean onCreatePresent()
    {
        m_pProgress = new UIPCircleProgressControl();
        m_pProgress.setBitmapInner(m_Bitmap);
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
