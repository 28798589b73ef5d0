package com.lorsalix.backuphelper.UIExt.UIWidget.StickyHeaderView;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.privetix.recycler.StickyHeadersView;

/**
 * StickyHeadersView with a vertical list already set up, for StickyHeaderRecyclerAdapter groups.
 * Child 0 is the list; a child at index 1 is the floating copy of the header at the top.
 */
public class StickyHeaderRecyclerView extends StickyHeadersView
{
    private StickyHeaderRecyclerAdapter m_Adapter;

    public StickyHeaderRecyclerView(Context context)
    {
        this(context, null, 0);
    }

    public StickyHeaderRecyclerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public StickyHeaderRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        getRecyclerView().setLayoutManager(new LinearLayoutManager(context));
    }

    public void setAdapter(StickyHeaderRecyclerAdapter adapter)
    {
        if (m_Adapter != null && m_Adapter != adapter)
            m_Adapter.setStickyHeaderRecyclerView(null);
        m_Adapter = adapter;
        adapter.setStickyHeaderRecyclerView(this);
        super.setAdapter(adapter);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decoration)
    {
        getRecyclerView().addItemDecoration(decoration);
    }

    /**
     * Whether the list itself can still scroll that way (negative: toward the top).
     */
    @Override
    public boolean canScrollVertically(int nDirection)
    {
        RecyclerView recyclerView = getRecyclerView();
        return recyclerView != null && recyclerView.canScrollVertically(nDirection);
    }

    /**
     * Removes the floating header copy; scrolling brings it back where needed.
     */
    void releaseStickyHeader()
    {
        for (int i = getChildCount() - 1; i > 0; --i)
            removeViewAt(i);
    }

    /**
     * Binds the floating header copy again to the header of the group at the top of the list.
     */
    void refreshStickyHeader()
    {
        RecyclerView recyclerView = getRecyclerView();
        if (getChildCount() < 2 || m_Adapter == null || recyclerView == null)
            return;

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int nFirst = layoutManager.findFirstVisibleItemPosition();
        if (nFirst == RecyclerView.NO_POSITION)
            return;
        StickyHeaderAdapter.ItemViewData data = m_Adapter.getItemViewData(nFirst);
        if (data == null)
            return;

        View header = getChildAt(1);
        m_Adapter.onBindHeaderViewHolder(new RecyclerView.ViewHolder(header) {}, data.getStickyHeaderPosition());
    }
}
