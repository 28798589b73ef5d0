/*
 * Builds a view whose presentation is a fully transparent colour background with a
 * working-indicator layer inserted after it, and starts the inherited container's animation from
 * every constructor.
 */
package com.lorsalix.backuphelper.UIExt.UIWidget.View;

import android.content.Context;
import android.util.AttributeSet;

import com.lorsalix.backuphelper.UIExt.UIInherit.UIView;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgColor;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgWorking;

public class UIWWorkingView extends UIView {

    public UIWWorkingView(Context context) {
        super(context);
        init();
    }

    public UIWWorkingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UIWWorkingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected boolean onCreatePresent(){
        UIPBkgColor pColor = new UIPBkgColor();
        // Alpha byte 0x00 makes this layer fully transparent.
        pColor.setColor(0x00FFFFFF);
        insertPresent(pColor);
        insertPresent(new UIPBkgWorking());
        return true;
    }

    private void init(){
        // Started during construction, before the view is attached or sized.
        m_ctn.beginAnimation();
    }
}
