/*
 * Builds an animated view of a color background, a cloth layer and two gradual-text layers for a
 * title and subtitle. Constructors start m_ctn through init. onCreatePresent inserts the layers in
 * that order, and setTitle and setSubTitle fill the text layers afterwards.
 */
package com.lorsalix.backuphelper.UIExt.UIWidget.WatchView;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIInherit.UIView;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgColor;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgCloth;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text.UIPTextGradual;

public class UIWWatchViewMain extends UIView{

    private UIPTextGradual        m_pTextTitle;
    private UIPTextGradual        m_pTextSubTitle;

    public UIWWatchViewMain(Context context) {
        super(context);
        init();
    }

    public UIWWatchViewMain(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UIWWatchViewMain(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected boolean onCreatePresent() {
        insertPresent( new UIPBkgColor() );

        // 前景层
        UIPBkgCloth pCloth = new UIPBkgCloth();
        insertPresent( pCloth );

        //文字部分
        m_pTextTitle = new UIPTextGradual();
        insertPresent( m_pTextTitle );

        m_pTextSubTitle = new UIPTextGradual();
        // The size is at least 12, even when dp2px gives less for 4.
        float fSubTitleTextSize = Math.max( 12.f, Util.dp2px(4,getResources().getDisplayMetrics()));
        m_pTextSubTitle.setTextSize(fSubTitleTextSize);
        {
            Matrix mtxTranslate = new Matrix();
            // Only a vertical shift of 24 dp is applied, and this matrix is created fresh and used
            // by the subtitle alone.
            mtxTranslate.postTranslate(0,Util.dp2px(24,getResources().getDisplayMetrics()));
            m_pTextSubTitle.setMatrix(mtxTranslate);
        }
        insertPresent(m_pTextSubTitle);

        return true;
    }

    /**
     * m_pTextTitle is set only in onCreatePresent, so this call needs that method to have run.
     */
    public void setTitle(String strText)
    {
        m_pTextTitle.setText(strText);
    }

    public void setSubTitle(String strText)
    {
        m_pTextSubTitle.setText(strText);
    }

    private void init()
    {
         // The frame time here is 100, where the other two watch views use 50.
         m_ctn.setFrameTime(100);
         m_ctn.beginAnimation();
    }
}
