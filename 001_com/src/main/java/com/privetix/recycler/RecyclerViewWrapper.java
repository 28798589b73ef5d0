package com.privetix.recycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * 实现方式会很复杂
 */
public class RecyclerViewWrapper extends RecyclerView {
    private final static String TAG = RecyclerViewWrapper.class.getSimpleName();

    private StickyHeaderActionListener stickyHeaderActionListener;
    private ScrollListener scrollListener;

    public RecyclerViewWrapper(Context context) {
        super(context);
    }

    public RecyclerViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    //=============================================================
    // 设置滚动事件监听器。
    //=============================================================
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        // Null detaches the forwarding wrapper and clears its target, so no later scroll events
        // reach the old listener.
        if (null == onScrollListener) {
            removeOnScrollListener(scrollListener);
            if (null != scrollListener) {
                scrollListener.setOnScrollListener(null);
                scrollListener = null;
            }
            return;
        }

        // Only one wrapper is ever registered; later calls just swap its target, so repeated calls
        // do not stack listeners.
        if (null == scrollListener) {
            scrollListener = new ScrollListener(onScrollListener);
            addOnScrollListener(scrollListener);
        } else {
            scrollListener.setOnScrollListener(onScrollListener);
        }
    }

    void setStickyHeaderActionListener(StickyHeaderActionListener listener) {
        this.stickyHeaderActionListener = listener;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Null is allowed so the adapter can be cleared; any other adapter must be the sticky
        // subclass, because onScrolled casts to it.
        if (null != adapter && !(adapter instanceof StickyHeadersRecyclerViewAdapter)) {
            throw new IllegalArgumentException("The adapter must be a subclass of " + StickyHeadersRecyclerViewAdapter.class.getName());
        }
        super.setAdapter(adapter);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        if (null != stickyHeaderActionListener) {
            // Assumes a LinearLayoutManager; any other layout manager makes this cast throw.
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            final int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            StickyHeadersRecyclerViewAdapter adapter = (StickyHeadersRecyclerViewAdapter) getAdapter();

            // Stays -1 when no visible position is a header; then nothing below runs.
            int headerPosition = -1;
            // Only the first header within the visible range is used; later headers in the same
            // frame are ignored.
            for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                if (adapter.isHeader(i)) {
                    headerPosition = i;
                    break;
                }
            }
            if (-1 != headerPosition) {
                final View headerView = layoutManager.findViewByPosition(headerPosition);
                final int headerViewTop = headerView.getTop();
                final int headerViewHeight = headerView.getHeight();
                final int stickyTop = getTop();
                // The header stored before this one; null for the first, or for one not stored at its
                // current position (items were inserted or removed since it was bound).
                final StickyHeadersRecyclerViewAdapter.HeaderViewInfo previousHeaderViewInfo = adapter.getPreviousHeaderViewInfo(headerPosition);

                if (dy < 0) {
                    //
                    // 手指向下滚动
                    //
                    if (null == previousHeaderViewInfo) {
                        // The result is computed but never read, so scrolling toward earlier items
                        // triggers no listener callback in either branch.
                        final boolean availableIn = headerViewTop >= stickyTop && headerViewTop <= stickyTop + headerViewHeight * 1.5f;
                    } else {
                        // The header stored before this one exists, and the sticky height is taken
                        // from that previous header.
                        final int stickyHeaderHeight = previousHeaderViewInfo.headerViewHeight;
                        final boolean availableIn = headerViewTop >= stickyTop && headerViewTop <= stickyTop + stickyHeaderHeight * 1.5f;
                    }
                } else {
                    //
                    // 手指向上滚动
                    //
                    int stickyHeaderPosition = -1;
                    // Stays 0 without a previous header, so the push and add checks measure
                    // against the view's top edge.
                    int stickyHeaderTop = 0;
                    int stickyHeaderHeight = headerViewHeight;

                    boolean availableIn;
                    if (null == previousHeaderViewInfo) {
                        // For the first header, or one with no stored previous header, the window
                        // is one header height on either side of this view's top. Example:
                        // stickyTop 0 and height 40 accept tops from -40 to 40.
                        availableIn = headerViewTop >= (stickyTop - headerViewHeight) && headerViewTop <= (stickyTop + headerViewHeight);
                    } else {
                        stickyHeaderPosition = previousHeaderViewInfo.position;
                        stickyHeaderTop = previousHeaderViewInfo.stickyTop;
                        stickyHeaderHeight = previousHeaderViewInfo.headerViewHeight;

                        // Uses the previous header's height rather than this one's, so headers of
                        // different heights switch over at the size of the one already stuck.
                        availableIn = headerViewTop >= (stickyTop - stickyHeaderHeight) && headerViewTop <= (stickyTop + stickyHeaderHeight);
                    }

                    if (availableIn) {
                        // The incoming header is below the sticky slot by at most its height, so
                        // it is pushing the previous sticky header.
                        if (headerViewTop >= stickyHeaderTop && headerViewTop - stickyHeaderTop <= stickyHeaderHeight) {
                            stickyHeaderActionListener.onPushStickHeader(stickyHeaderPosition, headerViewTop);
                        }
                        // The incoming header has reached or passed the sticky slot but is still
                        // within its own height of it, so it becomes the sticky header.
                        if (headerViewTop <= stickyHeaderTop && stickyHeaderTop - headerViewTop < headerViewHeight) {
                            stickyHeaderActionListener.onAddStickyHeader(headerPosition, headerView.getHeight());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the listener on detach so the wrapper no longer holds the caller's listener after
        // the view leaves the window.
        if (null != scrollListener) {
            scrollListener.setOnScrollListener(null);
            removeOnScrollListener(scrollListener);
            scrollListener = null;
        }
    }

    interface StickyHeaderActionListener {
        /**
         * 将前一个已经滚动到头的 前一个隐藏状态的header view添加
         *
         * @param headerViewInfo
         * @param stickyTop
         */
        boolean onPullPreviousStickyHeader(StickyHeadersRecyclerViewAdapter.HeaderViewInfo headerViewInfo, int stickyTop);

        boolean onPushPreviousStickyHeader(StickyHeadersRecyclerViewAdapter.HeaderViewInfo headerViewInfo, StickyHeadersRecyclerViewAdapter.HeaderViewInfo previousHeaderViewInfo, View previousHeaderView);

        void onRemoveStickHeader(int headerViewPosition, int stickyHeaderTop, int stickyTop);

        void onAddStickyHeader(int headerViewPosition, int stickyTop);

        void onPullStickHeader(int headerViewPosition, int stickyHeaderTop, int stickyTop);

        void onPushStickHeader(int headerViewPosition, int stickyTop);
    }

    public interface OnScrollListener {
        /**
         * Callback method to be invoked when RecyclerView's scroll state changes.
         *
         * @param recyclerView The RecyclerView whose scroll state has changed.
         * @param newState     The updated scroll state. One of {@link #SCROLL_STATE_IDLE},
         *                     {@link #SCROLL_STATE_DRAGGING} or {@link #SCROLL_STATE_SETTLING}.
         */
        public void onScrollStateChanged(RecyclerView recyclerView, int newState);

        /**
         * Callback method to be invoked when the RecyclerView has been scrolled. This will be
         * called after the scroll has completed.
         * <p>
         * This callback will also be called if visible item range changes after a layout
         * calculation. In that case, dx and dy will be 0.
         *
         * @param recyclerView The RecyclerView which scrolled.
         * @param dx           The amount of horizontal scroll.
         * @param dy           The amount of vertical scroll.
         */
        public void onScrolled(RecyclerView recyclerView, int dx, int dy);
    }

    /**
     * Forwards RecyclerView scroll events to the caller's listener and drops them while that
     * target is null.
     */
    public static class ScrollListener extends RecyclerView.OnScrollListener {
        private OnScrollListener onScrollListener;

        public ScrollListener(OnScrollListener onScrollListener) {
            this.onScrollListener = onScrollListener;
        }

        public void setOnScrollListener(OnScrollListener onScrollListener) {
            this.onScrollListener = onScrollListener;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (null != onScrollListener) {
                onScrollListener.onScrollStateChanged(recyclerView, newState);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (null != onScrollListener) {
                onScrollListener.onScrolled(recyclerView, dx, dy);
            }
        }
    }

}
