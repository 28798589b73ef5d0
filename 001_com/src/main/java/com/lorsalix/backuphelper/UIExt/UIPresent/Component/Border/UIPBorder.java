/*
 * Draws straight lines along chosen edges of the container's view, picked by the low four bits of
 * a mask: 1 left, 2 right, 4 top, 8 bottom. The view's size is read at every draw, so the lines
 * follow layout changes.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Border;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBorder extends UIPresentBase {

    private byte    m_typemask;

    public UIPBorder() {
        // -1 has every bit set, so by default all four edges are drawn.
        m_typemask = -1;
        setColor(0xffe0e0e0);
    }

    public void setTypeMask(byte typeMask) {
        m_typemask = typeMask;
    }

    public byte getTypeMask() {
        return  m_typemask;
    }

    @Override
    public boolean draw(Canvas c, Paint p) {
        View v = getCtn().getView();

        if( v != null ) {
            // Subtracting one keeps the right and bottom lines on the last pixel inside the view:
            // a view 100 pixels wide gets its right line at x = 99.
            float fWidth = v.getWidth()-1;
            float fHeight = v.getHeight()-1;

            p.setColor(getColor());

            // left
            if( (m_typemask & 1) != 0 ) {
                c.drawLine(0,0,0,fHeight,p);
            }

            // right
            if( (m_typemask & 2) != 0 ) {
                c.drawLine(fWidth,0,fWidth,fHeight,p);
            }

            // top
            if( (m_typemask & 4) != 0 ) {
                c.drawLine(0,0,fWidth,0,p);
            }

            // bottom
            if( (m_typemask & 8) != 0 ) {
                c.drawLine(0,fHeight,fWidth,fHeight,p);
            }
        }
        return true;
    }
}
