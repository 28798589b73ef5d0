package com.lorsalix.backuphelper.UIExt.UIWidget.StickyHeaderView;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider for a vertical list: the drawable is drawn under every row, across the list between its
 * left and right padding, at the drawable's own height. bDrawLast says whether the last row gets a
 * divider too.
 */
public class LinearDividerItemDecoration extends RecyclerView.ItemDecoration
{
    private final Drawable  m_Divider;
    private final boolean   m_bDrawLast;

    public LinearDividerItemDecoration(Resources res, int nDrawableId)
    {
        this(res, nDrawableId, true);
    }

    public LinearDividerItemDecoration(Resources res, int nDrawableId, boolean bDrawLast)
    {
        m_Divider = res.getDrawable(nDrawableId);
        m_bDrawLast = bDrawLast;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        if (hasDivider(view, parent))
            outRect.set(0, 0, 0, getDividerHeight());
        else
            outRect.set(0, 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        int nLeft = parent.getPaddingLeft();
        int nRight = parent.getWidth() - parent.getPaddingRight();
        int nHeight = getDividerHeight();

        int nCount = parent.getChildCount();
        for (int i = 0; i < nCount; i++)
        {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent))
                continue;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int nTop = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
            m_Divider.setBounds(nLeft, nTop, nRight, nTop + nHeight);
            m_Divider.draw(c);
        }
    }

    private int getDividerHeight()
    {
        // A colour drawable has no intrinsic height; it is drawn one pixel high.
        int nHeight = m_Divider.getIntrinsicHeight();
        return nHeight > 0 ? nHeight : 1;
    }

    private boolean hasDivider(View view, RecyclerView parent)
    {
        if (m_bDrawLast)
            return true;
        int nPosition = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        return adapter == null || nPosition == RecyclerView.NO_POSITION || nPosition < adapter.getItemCount() - 1;
    }
}
