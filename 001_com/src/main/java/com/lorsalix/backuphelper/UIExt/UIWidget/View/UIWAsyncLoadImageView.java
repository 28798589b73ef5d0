package com.lorsalix.backuphelper.UIExt.UIWidget.View;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that loads its picture off the UI thread. setAsyncLoadTask runs the task's
 * onBackgroundLoad(key) on a background thread and shows the result, unless another key has been
 * asked for in the meantime (a recycled row) or the task returned null.
 */
public class UIWAsyncLoadImageView extends ImageView
{
    public static abstract class AsyncLoadTask
    {
        /**
         * Runs on a background thread; returns the picture for key, or null to keep the current one.
         */
        public abstract Drawable onBackgroundLoad(String key);
    }

    private String      m_strKey;
    private LoadTask    m_Task;

    public UIWAsyncLoadImageView(Context context)
    {
        super(context);
    }

    public UIWAsyncLoadImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UIWAsyncLoadImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setAsyncLoadTask(String strKey, AsyncLoadTask task)
    {
        if (m_Task != null)
            m_Task.cancel(false);

        m_strKey = strKey;
        m_Task = new LoadTask(strKey, task);
        m_Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (m_Task != null)
        {
            m_Task.cancel(false);
            m_Task = null;
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Drawable>
    {
        private final String        m_strTaskKey;
        private final AsyncLoadTask m_LoadTask;

        LoadTask(String strKey, AsyncLoadTask task)
        {
            m_strTaskKey = strKey;
            m_LoadTask = task;
        }

        @Override
        protected Drawable doInBackground(Void... params)
        {
            return m_LoadTask.onBackgroundLoad(m_strTaskKey);
        }

        @Override
        protected void onPostExecute(Drawable drawable)
        {
            if (m_Task == this)
                m_Task = null;
            if (drawable != null && m_strTaskKey != null && m_strTaskKey.equals(m_strKey))
                setImageDrawable(drawable);
        }
    }
}
