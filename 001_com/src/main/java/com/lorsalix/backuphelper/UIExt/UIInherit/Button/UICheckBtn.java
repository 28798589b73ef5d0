/*
 * Abstract CheckBox base that hands its drawing to a UIPresentContainer once a subclass has filled
 * it with presents. After XML inflation, onFinishInflate calls the subclass's onCreatePresent, and
 * a true result switches onDraw from the stock CheckBox drawing to the container, which gets a
 * capped time step and then the canvas on each frame. Presents can be added or removed at any time
 * through insertPresent, removePresent or getCtn. Each setChecked call also informs the container
 * before the checked state changes.
 */
package com.lorsalix.backuphelper.UIExt.UIInherit.Button;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentContainer;

public abstract class UICheckBtn extends CheckBox
{
    /**
     * Set by a field initializer, so it is null while the CheckBox constructor runs and exists
     * only once super returns.
     */
    protected UIPresentContainer    m_ctn           = new UIPresentContainer(this);
    protected boolean               m_bPresentCreated   = false;

    /**
     * Run time of the previous drawn frame; it starts at 0, so the first frame measures its gap
     * from zero.
     */
    private long m_lLastDrawTime;

    //-----------------------------------------------------------
    // 构　造
    //-----------------------------------------------------------
    public UICheckBtn(Context context)
    {
        super(context);
    }

    public UICheckBtn(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UICheckBtn(Context context, AttributeSet attrs, int defStyleAttr)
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
        // Hands out the very container onDraw draws from, so changes made through it show on the
        // next frame.
        return m_ctn;
    }

    //-----------------------------------------------------------
    // 保　护
    //-----------------------------------------------------------
    @Override
    protected void onFinishInflate()
    {
        // Android calls this only for views inflated from XML, so a check box built in code keeps
        // the stock drawing unless m_bPresentCreated is set elsewhere.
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
            // The mark moves by the uncapped gap, landing on the current time, so the cap below
            // never makes it lag; e.g. mark 0 at time 5000 gives a gap of 5000, capped to 40 and
            // passed as 0.04f.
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

    @Override
    public void setChecked(boolean checked)
    {
        // 父类构造时可能在 m_ctn 初始化之前调用
        if (m_ctn != null)
        {
            m_ctn.updateAnimation(2000);
        }
        super.setChecked(checked);
    }

    protected abstract boolean onCreatePresent();
}
