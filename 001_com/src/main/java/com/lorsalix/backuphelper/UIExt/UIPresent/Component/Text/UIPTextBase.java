/*
 * Draws one line of text centred on the canvas. Size and colour come from the container's view
 * when that view is a Button, and otherwise from this object's own fields. When no text is set,
 * the Button's label is used. draw resolves size and colour first, then picks the text, then
 * measures it to place it.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPTextBase extends UIPresentBase {

    private String  m_strText;
    /**
     * Used only when the view is not a Button; the (int) cast before Util.dp2px drops fractions,
     * so 8.5 is converted as 8.
     */
    private float   m_fTextSize = 8.0f;

    public void setTextSize(float fTextSize) {
        m_fTextSize = fTextSize;
    }

    public float getTextSize() {
        return m_fTextSize;
    }

    public void setText(String strText) { m_strText = strText; }

    public String getText() { return m_strText; }

    public float getPracticeTextSize() {
        float fTextSize;

        // A Button's getTextSize is already in pixels, so it is used as is and the stored size is
        // ignored.
        if(Button.class.isInstance(getCtn().getView())) {
            Button btn = (Button)getCtn().getView();
            fTextSize = btn.getTextSize();
        }
        else {
            fTextSize = Util.dp2px((int)m_fTextSize, getCtn().getView().getResources().getDisplayMetrics());
        }
        return fTextSize;
    }

    public int getPracticeColor() {
        int nColor;

        if(Button.class.isInstance(getCtn().getView())) {
            Button btn = (Button)getCtn().getView();
            nColor = btn.getTextColors().getDefaultColor();
        }
        else {
            nColor = getColor();
        }

        return nColor;
    }

    @Override
    public boolean draw(Canvas canvas, Paint paint) {
        float fTextSize = getPracticeTextSize();
        int nColor = getPracticeColor();

        View view = getCtn().getView();

        String strText = null;
        // The text set here wins; if it is empty, the Button's label is used, and with neither,
        // nothing is drawn and false is returned.
        if(!AlgoString.isEmpty(m_strText)) {
            strText = m_strText;
        }
        else if(Button.class.isInstance(view)) {
            strText = ((Button)view).getText().toString();
        }

        if(strText == null || strText.isEmpty())
            return false;

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(fTextSize);
        paint.setColor(nColor);

        Rect rc = new Rect();
        paint.getTextBounds(strText, 0, strText.length(), rc);

        float fCanvasWidth = canvas.getWidth();
        float fCanvasHeight = canvas.getHeight();

        float fWidth = rc.width();
        float fHeight = rc.height();

        // A 200×100 canvas with 80×20 bounds gives x 60 and baseline y 60, half the glyph height
        // below the centre.
        float fX = (fCanvasWidth - fWidth) * 0.5f;
        float fY = fCanvasHeight * 0.5f + fHeight * 0.5f;

        canvas.drawText(strText, fX, fY, paint);
        return true;
    }

}
