package com.lorsalix.backuphelper.UIExt.UIWidget.StickyHeaderView;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * StickyHeaderAdapter for a StickyHeaderRecyclerView: expanding, collapsing and changing a group
 * also keep the floating header copy of that view up to date.
 */
public abstract class StickyHeaderRecyclerAdapter<T extends StickyHeaderAdapter.ItemViewData, VH extends RecyclerView.ViewHolder>
        extends StickyHeaderAdapter<T, VH>
{
    private StickyHeaderRecyclerView m_StickyView;

    public StickyHeaderRecyclerAdapter(List<T> listData)
    {
        super(listData);
    }

    void setStickyHeaderRecyclerView(StickyHeaderRecyclerView view)
    {
        m_StickyView = view;
    }

    /**
     * Expands or collapses a group: its nCount sub items starting at position nStart are shown
     * (bExpand) or taken out of the list. The floating header copy is dropped, since the rows
     * under it move.
     */
    public void releaseStickyHeaderView(T item, boolean bExpand, int nStart, int nCount)
    {
        if (m_StickyView != null)
            m_StickyView.releaseStickyHeader();

        if (item.isExpand() == bExpand)
            return;

        item.setExpand(bExpand);
        if (nCount > 0)
        {
            if (bExpand)
                notifyItemRangeInserted(nStart, nCount);
            else
                notifyItemRangeRemoved(nStart, nCount);
        }
    }

    /**
     * Redraws the header at nHeaderPosition and, with bWithSubItems, its nSubCount sub items when
     * they are shown (bExpand). A floating copy of the header is bound again as well.
     */
    public void notifyHeaderChanged(boolean bWithSubItems, int nHeaderPosition, int nSubCount, boolean bExpand)
    {
        notifyItemChanged(nHeaderPosition);
        if (bWithSubItems && bExpand && nSubCount > 0)
            notifyItemRangeChanged(nHeaderPosition + 1, nSubCount);

        if (m_StickyView != null)
            m_StickyView.refreshStickyHeader();
    }

    @Override
    public void reset()
    {
        if (m_StickyView != null)
            m_StickyView.releaseStickyHeader();
        m_StickyView = null;
        super.reset();
    }
}
