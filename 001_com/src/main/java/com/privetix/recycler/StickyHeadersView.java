/*
 * Keeps a RecyclerViewWrapper as child 0 of a FrameLayout and draws a separately bound copy of a
 * section header as child 1, so that a header stays pinned at the top while the list scrolls. The
 * list's scroll callback (onScrolled) and the adapter's sticky-header callbacks decide when that
 * copy is built from a fresh header view holder, moved by calling layout directly, or removed.
 * Each copy carries a tag holding the adapter position it shows. Headers pinned during forward
 * scrolls are recorded in a SparseArray keyed by position. setAdapter must run before any
 * scrolling, because every callback casts and uses the list's adapter.
 */
package com.privetix.recycler;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Acts as the scroll listener of its own list and as the sticky-header callback of the adapter set
 * through setAdapter. Every method assumes child 0 is the list and child 1, if any, is the pinned
 * header copy.
 */
public class StickyHeadersView extends FrameLayout implements RecyclerViewWrapper.OnScrollListener,
        StickyHeadersRecyclerViewAdapter.StickyHeaderCallback, RecyclerViewWrapper.StickyHeaderActionListener {

    private static final String TAG = StickyHeadersView.class.getSimpleName();

    /**
     * Created in the constructor. It is set to null on detach and read back from child 0 on the
     * next attach.
     */
    private RecyclerViewWrapper recyclerView;
    private StickyHeadersRecyclerViewAdapter adapter;

    // map: sticky position -> header view info
    private SparseArray<StuckHeaderInfo> stuckHeaderMap = new SparseArray<>(5);

    /**
     * Smallest header position reported so far, or -1 before any report. onScrolled uses it so
     * that scrolling back to the first header removes the pinned copy instead of pulling it.
     */
    private int firstHeaderPosition = -1;

    public StickyHeadersView(Context context) {
        this(context, null, 0);
    }

    public StickyHeadersView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Adds the list first, filling the whole frame, so that it occupies index 0; later header
     * copies are added above it in drawing order.
     */
    public StickyHeadersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        RecyclerViewWrapper recyclerView = new RecyclerViewWrapper(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(recyclerView, layoutParams);

        recyclerView.setOnScrollListener(this);
        this.recyclerView = recyclerView;
    }

    @Override
    public void setHeaderPosition(int headerPosition) {
        // Keeps the minimum of all reports; for example, reports of 7, then 3, then 12 leave 3.
        if (-1 == this.firstHeaderPosition || headerPosition < this.firstHeaderPosition) {
            this.firstHeaderPosition = headerPosition;
        }
    }

    @Override
    public void onPullStickHeader(int previousPosition, int bottom, int stackableTop) {
    }

    @Override
    public void onRemoveStickHeader(int position, int bottom, int stackableTop) {
    }

    /**
     * Returns true only when there is no previous header, no copy yet, and the current header's
     * top has reached the list's top. In that case it stores the header's height and pinned bounds
     * on currentHeaderViewInfo and pins a copy; for example, list top 0, height 48 and header top
     * -2 give stickyTop 0, stickyBottom 48 and true.
     */
    @Override
    public boolean onPushPreviousStickyHeader(StickyHeadersRecyclerViewAdapter.HeaderViewInfo currentHeaderViewInfo,
                                              StickyHeadersRecyclerViewAdapter.HeaderViewInfo previousHeaderViewInfo,
                                              View headerView) {
        boolean availableIn = false;

        final int childCount = getChildCount();
        final int currentPosition = currentHeaderViewInfo.position;
        final int currentHeaderTop = headerView.getTop();

        if (null == previousHeaderViewInfo) {
            // A copy already exists; it is replaced only if it shows a different position, and the
            // method returns false.
            if (1 < childCount) {
                // 已经顶起越界header
                View overflowHeader = getChildAt(1);
                OverflowHeaderViewInfo overflowViewInfo = (OverflowHeaderViewInfo) overflowHeader.getTag();
                if (currentPosition != overflowViewInfo.position) {
                    removeStickyHeaderView();
                }
            } else {
                int stackableTop = getChildAt(0).getTop();
                int viewHeight = headerView.getHeight();
                currentHeaderViewInfo.headerViewHeight = viewHeight;
                currentHeaderViewInfo.stickyTop = stackableTop;
                currentHeaderViewInfo.stickyBottom = stackableTop + viewHeight;
                availableIn = currentHeaderTop <= stackableTop;
                if (availableIn) {
                    onAddStickyHeader(currentPosition, viewHeight);
                }
            }
        } else {
            int headerTop = headerView.getTop();
            int stackableTop = getChildAt(0).getTop();
            int previousHeight = previousHeaderViewInfo.headerViewHeight;
            // The window spans one previous-header height on each side of the list top; for
            // example, list top 0 and height 40 accept tops from -40 to 40.
            boolean pushable = headerTop >= (stackableTop - previousHeight) && headerTop <= (stackableTop + previousHeight);
            if (pushable && 1 < childCount) {
                View overflowHeader = getChildAt(1);
                OverflowHeaderViewInfo tag = (OverflowHeaderViewInfo) overflowHeader.getTag();
            }
        }

        return availableIn;
    }

    /**
     * Moves the pinned copy so that its bottom follows the current header's top while the current
     * header slides down under it, and returns whether the copy is still shown.
     */
    @Override
    public boolean onPullPreviousStickyHeader(StickyHeadersRecyclerViewAdapter.HeaderViewInfo previousHeaderViewInfo, int currentHeaderTop) {
        boolean availableIn = false;

        final int childCount = this.getChildCount();

        // With no previous header, the existing copy follows currentHeaderTop until that top drops
        // below the copy's resting bottom. For example, list top 0 and copy height 48: a top of 30
        // keeps it (top -18, bottom 30), while a top of 60 removes it and returns false.
        if (null == previousHeaderViewInfo) {
            if (1 >= childCount) {
                availableIn = false;
            } else {
                View overflowHeader = getChildAt(1);
                int overflowHeaderHeight = overflowHeader.getHeight();
                int stackableTop = getChildAt(0).getTop();
                int overflowBottom = stackableTop + overflowHeaderHeight;
                availableIn = overflowBottom >= currentHeaderTop;
                if (!availableIn) {
                    removeStickyHeaderView();
                } else {
                    int left = overflowHeader.getLeft();
                    int right = overflowHeader.getRight();
                    int bottom = currentHeaderTop;
                    int top = bottom - overflowHeaderHeight;

                    // Clamps the copy so that it never sits lower than the list top; it may only
                    // slide upward out of view.
                    if (top > stackableTop) {
                        top = stackableTop;
                        bottom = top + overflowHeaderHeight;
                    }

                    overflowHeader.layout(left, top, right, bottom);
                }
            }
        } else {
            // A previous header can only be pulled while a copy exists; with the list as the only
            // child, the method returns false.
            availableIn = !(1 == childCount);
            if (availableIn) {
                View previousOverflowHeader = getChildAt(1);
                OverflowHeaderViewInfo overflowViewInfo = (OverflowHeaderViewInfo) previousOverflowHeader.getTag();

                int previousPosition = previousHeaderViewInfo.position;
                int headerPosition = overflowViewInfo.position;
                // If the copy shows another position, it is rebuilt for the previous header. Child
                // 1 is fetched again because onAddStickyHeader removed the old view.
                if (headerPosition != previousPosition) {
                    this.onAddStickyHeader(previousPosition, previousHeaderViewInfo.headerViewHeight);
                    previousOverflowHeader = getChildAt(1);
                }

                int stackableTop = getChildAt(0).getTop();
                int previousHeight = previousHeaderViewInfo.headerViewHeight;
                int previousBottom = previousHeaderViewInfo.stickyBottom;
                // The copy stays shown while the current header's top is at or above the previous
                // header's stickyBottom.
                availableIn = currentHeaderTop <= previousBottom;
                if (availableIn) {
                    int left = previousOverflowHeader.getLeft();
                    int right = previousOverflowHeader.getRight();
                    int top = currentHeaderTop - previousHeight;
                    int bottom = currentHeaderTop;

                    if (top > stackableTop) {
                        top = stackableTop;
                        bottom = top + previousHeight;
                    }

                    previousOverflowHeader.layout(left, top, right, bottom);
                }
            }
        }

        return availableIn;
    }

    /**
     * Places the copy's bottom at the given bottom so that an incoming header appears to push it
     * up. A position of -1 removes the copy, and nothing happens while only the list is present.
     */
    @Override
    public void onPushStickHeader(int pushPosition, int bottom) {
        int childCount = this.getChildCount();

        if (1 != childCount) {
            View headerView = getChildAt(1);

            if (-1 == pushPosition) {
                this.removeStickyHeaderView();
            } else {
                OverflowHeaderViewInfo viewInfo = (OverflowHeaderViewInfo) headerView.getTag();
                if (viewInfo.position != pushPosition) {
                    // Rebuilds the copy for the pushed header first and fetches it again, since
                    // the old child was removed.
                    onAddStickyHeader(pushPosition, 0);
                    headerView = getChildAt(1);
                }

                int left = headerView.getLeft();
                int right = headerView.getRight();
                // The height is taken from the laid-out copy; for example, bottom 20 and height 48
                // put the top at -28, so 28 pixels are hidden above the frame.
                int top = bottom - headerView.getHeight();

                headerView.layout(left, top, right, bottom);
            }
        }
    }

    /**
     * Replaces any existing copy with a newly bound header for the position, added at the top with
     * full width and wrapped height. A position of -1 is ignored. The adapter is read from child
     * 0, not from the field.
     */
    @Override
    public void onAddStickyHeader(int position, int currentHeaderViewHeight) {
        if (-1 != position) {
            removeStickyHeaderView();
            RecyclerViewWrapper recyclerViewWrapper = (RecyclerViewWrapper) getChildAt(0);
            StickyHeadersRecyclerViewAdapter adapter = (StickyHeadersRecyclerViewAdapter) recyclerViewWrapper.getAdapter();
            int viewType = adapter.getItemViewType(position);
            RecyclerView.ViewHolder viewHolder = adapter.onCreateHeaderViewHolder(recyclerViewWrapper, viewType);
            adapter.onBindHeaderViewHolder(viewHolder, position);
            View overflowHeader = viewHolder.itemView;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            addView(overflowHeader, layoutParams);

            OverflowHeaderViewInfo viewInfo = new OverflowHeaderViewInfo(position);
            View recyclerView = getChildAt(0);
            // The tag records the list's top together with the given height; bottom is set to the
            // same height, so it is measured from 0 and not from the list top.
            viewInfo.top = recyclerView.getTop();
            viewInfo.height = currentHeaderViewHeight;
            viewInfo.bottom = currentHeaderViewHeight;
            overflowHeader.setTag(viewInfo);
        }
    }

    /**
     * Builds and adds a copy in the same way as onAddStickyHeader, then records it in
     * stuckHeaderMap. The recorded top is 0, and the height is the in-list header view's current
     * height. put replaces any earlier entry stored under the same position.
     */
    private void addStickyHeader(int position, View recyclerHeaderView) {
        if (-1 != position) {
            this.removeStickyHeaderView();

            RecyclerViewWrapper recyclerViewWrapper = (RecyclerViewWrapper) this.getChildAt(0);
            StickyHeadersRecyclerViewAdapter adapter = (StickyHeadersRecyclerViewAdapter) recyclerViewWrapper.getAdapter();
            int viewType = adapter.getItemViewType(position);
            RecyclerView.ViewHolder viewHolder = adapter.onCreateHeaderViewHolder(
                    recyclerViewWrapper, viewType);
            adapter.onBindHeaderViewHolder(viewHolder, position);
            View overflowHeader = viewHolder.itemView;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            this.addView(overflowHeader, layoutParams);
            overflowHeader.setTag(new OverflowHeaderViewInfo(position));

            StuckHeaderInfo stuckHeaderInfo = new StuckHeaderInfo();
            stuckHeaderInfo.view = viewHolder.itemView;
            stuckHeaderInfo.position = position;
            stuckHeaderInfo.initialBottom = recyclerHeaderView.getHeight();
            stuckHeaderInfo.initialTop = 0;
            stuckHeaderInfo.initialHeight = recyclerHeaderView.getHeight();

            this.stuckHeaderMap.put(position, stuckHeaderInfo);
        }
    }

    /**
     * Does nothing unless the position was recorded. Otherwise it removes the copy, resets that
     * entry and removes map entries from its index onward.
     */
    private void removeStickyHeader(int position, int bottom, int stackableTop) {
        int index = this.stuckHeaderMap.indexOfKey(position);
        if (0 <= index) {
            removeStickyHeaderView();

            StuckHeaderInfo stuckHeaderInfo = this.stuckHeaderMap.valueAt(index);
            if (null != stuckHeaderInfo) {
                stuckHeaderInfo.reset();
            }

            int size = stuckHeaderMap.size();
            for (int i = index; i < size; i++) {
                stuckHeaderMap.removeAt(i);
            }

            // The size is read again because entries were removed. If any remain, the last one is
            // pulled back into view; SparseArray orders keys ascending, so this is the highest
            // remaining position.
            size = stuckHeaderMap.size();
            if (0 < size) {
                pullStickyHeader(stuckHeaderMap.valueAt(size - 1), bottom, stackableTop);
            }
        }
    }

    /**
     * Removes every child above index 0, working from the end so that the remaining indices stay
     * valid; the list itself is never removed.
     */
    private void removeStickyHeaderView() {
        int childCount = this.getChildCount();
        if (1 < childCount) {
            for (int i = childCount - 1; i > 0; --i) {
                this.removeViewAt(i);
            }
        }
    }

    /**
     * Reuses child 1, or builds and adds a copy for the entry's position when only the list is
     * present. It then lays the copy out with its bottom at the given value.
     */
    private void pullStickyHeader(StuckHeaderInfo stuckHeaderInfo, int bottom, int stackableTop) {
        View headerView = null;

        int childCount = this.getChildCount();
        if (1 == childCount) {
            RecyclerViewWrapper recyclerViewWrapper = (RecyclerViewWrapper) getChildAt(0);
            StickyHeadersRecyclerViewAdapter adapter = (StickyHeadersRecyclerViewAdapter) recyclerViewWrapper.getAdapter();
            int position = stuckHeaderInfo.position;
            int viewType = adapter.getItemViewType(position);
            RecyclerView.ViewHolder viewHolder = adapter.onCreateHeaderViewHolder(recyclerViewWrapper, viewType);
            adapter.onBindHeaderViewHolder(viewHolder, position);
            headerView = viewHolder.itemView;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            this.addView(headerView, layoutParams);
        } else {
            headerView = getChildAt(1);
        }

        // 根据bottom，在stackableTop之上pull。
        int left = headerView.getLeft();
        int right = headerView.getRight();
        // Uses the recorded initialHeight, not the copy's measured height; for example, bottom 30
        // and height 48 give top -18, while bottom 70 is clamped to top 0 and bottom 48 when the
        // list top is 0.
        int top = bottom - stuckHeaderInfo.initialHeight;
        int height = stuckHeaderInfo.initialHeight;

        if (top > stackableTop) {
            top = stackableTop;
            bottom = top + height;
        }

        headerView.layout(left, top, right, bottom);
    }

    /**
     * Moves the existing copy so that its bottom sits at the given bottom, keeping its measured
     * height and its left and right edges. Nothing happens while only the list is present.
     */
    private void pushStickHeader(int bottom) {
        int childCount = this.getChildCount();
        if (1 != childCount) {
            View headerView = getChildAt(1);
            int left = headerView.getLeft();
            int right = headerView.getRight();
            int top = bottom - headerView.getHeight();

            headerView.layout(left, top, right, bottom);
        }
    }

    /**
     * Every scroll state is accepted without any action; all positioning work happens in
     * onScrolled.
     */
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                break;
        }
    }

    /**
     * Scans the visible range for the first item the adapter reports as a header and steers the
     * copy from that header's top. The layout manager must be a LinearLayoutManager, and a pass
     * without a visible header changes nothing.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

        StickyHeadersRecyclerViewAdapter adapter = (StickyHeadersRecyclerViewAdapter) recyclerView.getAdapter();
        int headerPosition = -1;
        View headerView = null;

        for (int pos = firstVisiblePosition; pos <= lastVisiblePosition; ++pos) {
            boolean header = adapter.isHeader(pos);
            if (header) {
                headerPosition = pos;
                headerView = layoutManager.findViewByPosition(pos);
                break;
            }
        }

        /* 1、Recycler刚下拉具量，列表悬停在顶部，此时首个StickyHeader可见viewHolder未创建； -1
        *  2、顶起StickyHeader，此时Header接触屏幕顶部，StickyHeader占位已知（本地初始化时）； -1
        *  3、根据NextHeader位置前移，即NextHeader接触StickyHeader底部时前移； 1️⃣
        *  4、NextHeader到达StickyHeader顶部，NextHeader当前位置及StickyHeader位置已知/上拉；
        *
        *  向下1️⃣：
        *  1、根据StickyHeader底部StickyBottom，NextHeader接触StickyBottom时前移；1️⃣
        *  2、移除StickyHeader，显示StickyBottom已是StickyHeader顶部时；
        *  3、NextHeader到达StickyHeader顶部(StickyBottom)；
        *  4、继续往下，StickyHeader上拉偏移；*/

        if (-1 == headerPosition) {
            // TO NOTHING!
        } else {
            final int headerTop = headerView.getTop();
            final int headerHeight = headerView.getHeight();
            final int stackableTop = recyclerView.getTop();

            int size = stuckHeaderMap.size();

            // A negative dy means the content moves down, toward earlier items.
            if (0 > dy) {
                // 向下移动内容，header消失各自顶部。
                StuckHeaderInfo stuckHeaderInfo = null;

                boolean availableIn = false;
                if (0 == size) {
                    stuckHeaderInfo = new StuckHeaderInfo();
                    // The header must lie within 1.5 header heights below the list top; for
                    // example, list top 0 and height 40 accept tops from 0 to 60. With an empty
                    // map, a blank info object with position -1 stands in.
                    availableIn = headerTop >= stackableTop && headerTop <= (stackableTop + headerHeight * 1.5f);
                } else {
                    stuckHeaderInfo = stuckHeaderMap.valueAt(size - 1);
                    int stickyHeaderHeight = stuckHeaderInfo.initialHeight;
                    availableIn = headerTop >= stackableTop && headerTop <= (stackableTop + stickyHeaderHeight * 1.5f);
                }

                // The copy is removed when the visible header is the first header, or sits inside
                // the window while not being past the stuck position. Otherwise the last stuck
                // header is pulled, but only if it is inside the window and an entry exists.
                if ((firstHeaderPosition != headerPosition && !availableIn) || headerPosition > stuckHeaderInfo.position) {
                    // 2.Still Out of StickyHeader at stickTop, Pulling StickyHeader with bottom follow;
                    if (availableIn && -1 != stuckHeaderInfo.position) {
                        pullStickyHeader(stuckHeaderInfo, headerTop, stackableTop);
                    }
                } else {
                    // 1.Pulled over StickyHeader at stickTop, removeStickyHeader at StickyHeader as it visible;
                    removeStickyHeader(headerPosition, headerTop, stackableTop);
                }

            } else if (0 < dy) {
                StuckHeaderInfo stuckHeaderInfo = null;

                // A positive dy means the content moves up, toward later items. The window here is
                // one header height on each side of the list top.
                boolean availableIn = false;
                if (0 == size) {
                    stuckHeaderInfo = new StuckHeaderInfo();
                    availableIn = headerTop >= (stackableTop - headerHeight) && headerTop <= (stackableTop + headerHeight);
                } else {
                    stuckHeaderInfo = stuckHeaderMap.valueAt(size - 1);
                    int stickyHeaderHeight = stuckHeaderInfo.initialHeight;
                    availableIn = headerTop >= (stackableTop - stickyHeaderHeight) && headerTop <= (stackableTop + stickyHeaderHeight);
                }

                if (availableIn) {
                    int initialTop = stuckHeaderInfo.initialTop;
                    int initialHeight = stuckHeaderInfo.initialHeight;

                    // Pushes the copy while the next header's top is between initialTop and
                    // initialTop plus initialHeight.
                    if (headerTop >= initialTop && (headerTop - initialTop) <= initialHeight && headerPosition != stuckHeaderInfo.position) {
                        // 1.StickyHeader sticking at StickTop, NextHeader pushed start as it top equal StickTop;
                        pushStickHeader(headerTop);
                    }
                    // Pins the next header once its top is at or just above initialTop. When
                    // headerTop equals initialTop, both branches run: the old copy is pushed, then
                    // replaced by addStickyHeader.
                    if (headerTop <= initialTop && (initialTop - headerTop) < headerHeight && headerPosition != stuckHeaderInfo.position) {
                        // 2.NextHeader equal StickTop, Adding StickyHeader with top reset at StickTop;
                        addStickyHeader(headerPosition, headerView);
                    }
                }
            }
        }
    }

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    /**
     * Passing the same instance again does nothing. The callback is registered before the adapter
     * reaches the list, so the first binds can already report header positions.
     */
    public void setAdapter(StickyHeadersRecyclerViewAdapter adapter) {
        if (this.adapter != adapter) {
            this.adapter = adapter;
            adapter.setStickyHeaderCallback(this);

            this.recyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a detach cleared the field, the list is recovered from child 0, which is never
        // removed.
        if (null == recyclerView) {
            recyclerView = (RecyclerViewWrapper) getChildAt(0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // After detach the wrapper and adapter are released; the wrapper comes back on attach, and
        // methods that use the adapter must not run again until a new one is set.
        super.onDetachedFromWindow();

        if (null != adapter) {
            adapter.setStickyHeaderCallback(null);
            adapter = null;
        }
        if (null != recyclerView) {
            recyclerView.setStickyHeaderActionListener(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    /**
     * Stored as the tag of the pinned copy. position identifies which adapter item it shows, and
     * the callbacks compare it to decide whether to rebuild the copy.
     */
    private static class OverflowHeaderViewInfo implements Parcelable {
        public static final Creator<OverflowHeaderViewInfo> CREATOR = new Creator<OverflowHeaderViewInfo>() {
            @Override
            public OverflowHeaderViewInfo createFromParcel(Parcel source) {
                return new OverflowHeaderViewInfo(source);
            }

            @Override
            public OverflowHeaderViewInfo[] newArray(int size) {
                return new OverflowHeaderViewInfo[size];
            }
        };
        public int position = -1;
        public int top;
        public int bottom;
        public int height;

        public OverflowHeaderViewInfo() {
        }

        public OverflowHeaderViewInfo(int position) {
            this.position = position;
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them; changing either order
         * alone would mix up the values.
         */
        protected OverflowHeaderViewInfo(Parcel in) {
            this.position = in.readInt();
            this.top = in.readInt();
            this.bottom = in.readInt();
            this.height = in.readInt();
        }

        public void reset() {
            this.position = -1;
            this.top = 0;
            this.bottom = 0;
            this.height = 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.position);
            dest.writeInt(this.top);
            dest.writeInt(this.bottom);
            dest.writeInt(this.height);
        }
    }

    /**
     * Record for a header pinned during forward scrolling. Its initial values describe where the
     * copy rests, with its top at 0 and its height taken from the in-list header.
     */
    public static class StuckHeaderInfo {

        public View view;

        public int position = -1;
        public int initialTop;
        public int initialBottom;
        public int initialHeight;

        /**
         * Clears the view, position, initialTop and initialBottom, and leaves initialHeight as it
         * was.
         */
        public void reset() {
            this.view = null;
            this.position = -1;
            this.initialTop = 0;
            this.initialBottom = 0;
        }
    }
}
