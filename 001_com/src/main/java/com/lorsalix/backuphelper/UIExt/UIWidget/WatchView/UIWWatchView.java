/*
 * Builds an animated view out of stacked presents: a color background, a scanner layer, and two
 * gradual-text layers for a title and subtitle. Each constructor runs init to start the animation
 * container m_ctn. The overridden onCreatePresent creates and inserts the layers, and setTitle and
 * setSubTitle then write into the two text layers.
 */
package com.lorsalix.backuphelper.UIExt.UIWidget.WatchView;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIInherit.UIView;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgColor;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgScannerContral;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextGradual;

public class UIWWatchView extends UIView{

    private UIPBkgScannerContral    m_pScanner;
    private UIPTextGradual          m_pTextTitle;
    private UIPTextGradual          m_pTextSubTitle;

    public UIWWatchView(Context context) {
        super(context);
        init();
    }

    public UIWWatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UIWWatchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Only valid after onCreatePresent has assigned m_pTextTitle, since the field is null before
     * that.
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

        // 扫描背景层
        m_pScanner = new UIPBkgScannerContral();
        // The scan is started before the layer is inserted.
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
        // The 12 floor keeps the subtitle size from falling below 12 where the 4 dp conversion
        // comes out smaller.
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
        // Called from every constructor after super, so m_ctn is already available here.
        m_ctn.setFrameTime(50);
        m_ctn.beginAnimation();
    }

}
