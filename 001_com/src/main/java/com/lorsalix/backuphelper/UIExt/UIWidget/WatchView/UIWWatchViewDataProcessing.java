/*
 * Builds an animated view from stacked presents: a color background, a bubble layer, a
 * flight-instrument layer, a scanner layer, and two gradual-text layers for a title and subtitle.
 * Each constructor calls init to set a frame time and start m_ctn. The overridden onCreatePresent
 * creates the layers and inserts them in that order. Once it has run, setTitle and setSubTitle
 * pass text to the two text layers.
 */
package com.lorsalix.backuphelper.UIExt.UIWidget.WatchView;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIInherit.UIView;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgColor;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgBubble;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgFlightInstrument;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgScanner;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextGradual;

public class UIWWatchViewDataProcessing extends UIView {

    private UIPBkgFlightInstrument  m_pFlight;
    private UIPBkgScanner           m_pScanner;
    private UIPTextGradual          m_pTextTitle;
    private UIPTextGradual          m_pTextSubTitle;

    public UIWWatchViewDataProcessing(Context context) {
        super(context);
        init();
    }

    public UIWWatchViewDataProcessing(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UIWWatchViewDataProcessing(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * This depends on onCreatePresent having run first, because m_pTextTitle is null until then.
     */
    public void setTitle(String strText)
    {
        m_pTextTitle.setText(strText);
    }

    public void setSubTitle(String strText)
    {
        m_pTextSubTitle.setText(strText);
    }

    @Override
    protected boolean onCreatePresent() {
        insertPresent( new UIPBkgColor() );
        insertPresent( new UIPBkgBubble() );

        // 扫描背景层
        m_pFlight = new UIPBkgFlightInstrument();
        insertPresent( m_pFlight );
        m_pScanner = new UIPBkgScanner();
        // The scanner begins scanning before insertPresent, unlike the flight layer, which is
        // inserted without any start call.
        m_pScanner.beginScan();
        insertPresent(m_pScanner);

        // 标题层
        m_pTextTitle = new UIPTextGradual();
        m_pTextTitle.setAlign((byte) 18);
        Matrix mtxTranslate = new Matrix();
        mtxTranslate.postTranslate(Util.dp2px(0, getResources().getDisplayMetrics()), Util.dp2px(80, getResources().getDisplayMetrics()));
        m_pTextTitle.setMatrix(mtxTranslate);
        insertPresent(m_pTextTitle);

        m_pTextSubTitle = new UIPTextGradual();
        // The size is the larger of 12 and the result of dp2px for 4, so 12 is the minimum.
        float fSubTitleTextSize = Math.max( 12.f, Util.dp2px(4,getResources().getDisplayMetrics()));
        m_pTextSubTitle.setTextSize(fSubTitleTextSize);
        m_pTextSubTitle.setAlign((byte) 18);
        // 在标题的平移基础上继续下移
        mtxTranslate.postTranslate(Util.dp2px(0, getResources().getDisplayMetrics()), Util.dp2px(32, getResources().getDisplayMetrics()));
        m_pTextSubTitle.setMatrix(mtxTranslate);
        insertPresent(m_pTextSubTitle);

        return true;
    }

    private void init() {
        // A frame time of 50 is set before beginAnimation starts the container.
        m_ctn.setFrameTime(50);
        m_ctn.beginAnimation();
    }

}
