package com.lorsalix.backuphelper.UIExt.UIWidget.StickyHeaderView;

import android.support.v7.widget.RecyclerView;

import com.privetix.recycler.StickyHeadersRecyclerViewAdapter;

import java.util.List;

/**
 * Sticky-header adapter over a list of groups. Each group (ItemViewData) takes one position for
 * its header, followed by its sub items while it is expanded; positions are worked out again
 * whenever the item count is asked for.
 */
public abstract class StickyHeaderAdapter<T extends StickyHeaderAdapter.ItemViewData, VH extends RecyclerView.ViewHolder>
        extends StickyHeadersRecyclerViewAdapter<VH>
{
    private List<T> m_listData;

    public StickyHeaderAdapter(List<T> listData)
    {
        m_listData = listData;
    }

    public List<T> getData()
    {
        return m_listData;
    }

    /**
     * The group that holds the position, its header or one of its sub items; null if none.
     */
    public T getItemViewData(int nPosition)
    {
        updatePositions();
        for (T data : m_listData)
        {
            if (data.isContain(nPosition))
                return data;
        }
        return null;
    }

    @Override
    public int getItemCount()
    {
        return updatePositions();
    }

    /**
     * Drops the groups; the adapter shows nothing afterwards.
     */
    public void reset()
    {
        m_listData.clear();
        notifyDataSetChanged();
    }

    private int updatePositions()
    {
        int nIndex = 0;
        for (T data : m_listData)
        {
            data.setStickyHeaderPosition(nIndex);
            nIndex += data.getItemCount();
        }
        return nIndex;
    }

    /**
     * One group: a header (Item) and its sub items (SubItem), shown under the header while
     * expanded.
     */
    public static class ItemViewData<Item, SubItem>
    {
        private Item            m_Header;
        private List<SubItem>   m_listSubItem;
        private boolean         m_bExpand;
        private int             m_nStickyHeaderPosition;

        public Item getHeader()
        {
            return m_Header;
        }

        public void setHeader(Item header)
        {
            m_Header = header;
        }

        public List<SubItem> getSubItemList()
        {
            return m_listSubItem;
        }

        public void setSubItemList(List<SubItem> listSubItem)
        {
            m_listSubItem = listSubItem;
        }

        /**
         * All sub items, whether shown or not.
         */
        public int getSubItemCount()
        {
            return m_listSubItem == null ? 0 : m_listSubItem.size();
        }

        public boolean isExpand()
        {
            return m_bExpand;
        }

        public void setExpand(boolean bExpand)
        {
            m_bExpand = bExpand;
        }

        /**
         * Adapter position of the header, valid after the adapter last counted its items.
         */
        public int getStickyHeaderPosition()
        {
            return m_nStickyHeaderPosition;
        }

        void setStickyHeaderPosition(int nPosition)
        {
            m_nStickyHeaderPosition = nPosition;
        }

        /**
         * Positions taken in the list: the header, plus the sub items while expanded.
         */
        public int getItemCount()
        {
            return 1 + (m_bExpand ? getSubItemCount() : 0);
        }

        public boolean isContain(int nPosition)
        {
            return nPosition >= m_nStickyHeaderPosition && nPosition < m_nStickyHeaderPosition + getItemCount();
        }

        public boolean isHeader(int nPosition)
        {
            return nPosition == m_nStickyHeaderPosition;
        }

        /**
         * The sub item shown at the adapter position; null for the header or a position outside
         * the group.
         */
        public SubItem getSubItemData(int nPosition)
        {
            int nIndex = nPosition - m_nStickyHeaderPosition - 1;
            if (!m_bExpand || nIndex < 0 || nIndex >= getSubItemCount())
                return null;
            return m_listSubItem.get(nIndex);
        }
    }
}
