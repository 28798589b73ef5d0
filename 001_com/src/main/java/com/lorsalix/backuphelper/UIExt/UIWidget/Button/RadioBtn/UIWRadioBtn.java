/*
 * A radio button that adds no presentation layers of its own and passes all touch events unchanged
 * to UIRadioBtn; its look and behaviour come entirely from that base class.
 */
package com.lorsalix.backuphelper.UIExt.UIWidget.Button.RadioBtn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorsalix.backuphelper.UIExt.UIInherit.Button.UIRadioBtn;

public class UIWRadioBtn extends UIRadioBtn
{
    // <---------------------------------- 公有函数 ---------------------------------->
    public UIWRadioBtn(Context context)
    {
        super(context);
    }
    public UIWRadioBtn(Context context,AttributeSet attrs)
    {
        super(context, attrs);
    }
    public UIWRadioBtn(Context context,AttributeSet attrs,int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // <---------------------------------- 复合控件函数 ---------------------------------->
    @Override
    protected boolean onCreatePresent()
    {
        // Reports success with no layers inserted.
        return true;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // No extra handling; the base class decides the result.
        return super.onTouchEvent(event);
    }
}
