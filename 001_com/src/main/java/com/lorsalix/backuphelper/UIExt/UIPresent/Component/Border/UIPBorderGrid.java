/*
 * Draws interior grid lines over a GridView held by the container: vertical lines between columns
 * when mask bit 0x10 is set, and horizontal lines between rows when bit 0x20 is set. Column width
 * is the view width split evenly by the column count. Row height is the view height split evenly
 * by the number of rows that the adapter's items fill. Nothing is drawn when the view is not a
 * GridView.
 */
package com.lorsalix.backuphelper.UIExt.UIPresent.Component.Border;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.lorsalix.backuphelper.UIExt.UIPresent.UIPresentBase;

public class UIPBorderGrid extends UIPresentBase {

    private byte    m_typemask;

    public UIPBorderGrid() {
        m_typemask = -1;
        setColor(0xffe0e0e0);
    }

    public void setTypeMask(byte typeMask) {
        m_typemask = typeMask;
    }

    public byte getTypeMask() {
        return m_typemask;
    }

    @Override
    public boolean draw(Canvas c, Paint p) {

        p.setColor(getColor());

        View v = getCtn().getView();

        if( v != null && GridView.class.isInstance(v) ) {

            GridView gv = (GridView)v;

            int    nColumnCount = gv.getNumColumns();
            int    nWidth = gv.getWidth();
            int    nHeight = gv.getHeight();

            // With 3 columns on a 300-pixel view each column is 100 wide, so the loop below draws
            // lines at x = 100 and x = 200, and no line on the outer edges.
            float fItemWidth = (float)nWidth / nColumnCount;

            // vertical lines between columns
            if( (m_typemask & 0x10) != 0 ) {
                for( int x=1; x<nColumnCount; ++x ) {
                    float fOffsetX = x*fItemWidth;
                    c.drawLine(fOffsetX,0,fOffsetX,nHeight,p);
                }
            }

            // horizontal lines between rows
            if( (m_typemask & 0x20) != 0 ) {
                ListAdapter adapter = gv.getAdapter();
                if( adapter != null ) {
                    int nItemCount = adapter.getCount();
                    // Rounds the row count up: 7 items in 3 columns give 2 + 1 = 3 rows.
                    int nRowCount = nItemCount / nColumnCount + ((nItemCount % nColumnCount)!=0?1:0);
                    // An empty adapter gives 0 rows; this check keeps the row height below from
                    // dividing by zero.
                    if( nRowCount > 0 ) {
                        float fItemHeight = (float)nHeight / nRowCount;
                        for( int x=1; x<nRowCount; ++x ) {
                            float fOffsetY = x*fItemHeight;
                            c.drawLine(0,fOffsetY,nWidth,fOffsetY,p);
                        }
                    }
                }
            }

            if( (m_typemask & 1) != 0 ) {
            }

            if( (m_typemask & 2) != 0 ) {
            }

            if( (m_typemask & 4) != 0 ) {
            }

            if( (m_typemask & 8) != 0 ) {
            }
        }
        return true;
    }
}
