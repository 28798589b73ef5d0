/*
 * Routes RecyclerView view creation and binding to header or body hooks, picking headers by the
 * two top bits of HEADER_MASK in the view type. Subclasses mark header types with
 * makeHeaderViewType and implement the create and bind hooks for both kinds. Binding a header
 * notifies an optional callback and records a HeaderViewInfo keyed by adapter position in a
 * SparseArray kept sorted by key. The neighbour and first/last lookups rely on that key order.
 */
package com.privetix.recycler;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * 带有滞留头部的适配器抽象类，此抽象类是RecyclerViewAdapter的代理类，
 * 仅作为一个中间层，方便管理header
 * <p/>
 * 重写
 * {@link #onCreateBodyViewHolder(android.view.ViewGroup, int)}
 * {@link #onBindBodyViewHolder(VH, int)}
 * 与普通的适配器相同
 * 需要实现
 * {@link #onCreateHeaderViewHolder(android.view.ViewGroup, int)}
 * {@link #onBindHeaderViewHolder(VH, int)}
 * <p/>
 * 需要实现并修改
 * {@link #makeHeaderViewType(int)}
 * 由 ViewType(int) 转换成 isHeaderView(int) 判断的类型
 * <p/>
 * {@link #HEADER_MASK} | viewType <= {@link #VIEW_TYPE_MAX_VALUE}
 */
public abstract class StickyHeadersRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements StickyHeadersAdapter<VH> {

    private final static String TAG = StickyHeadersRecyclerViewAdapter.class.getSimpleName();

    // 掩码, viewType 为 header
    public final static int HEADER_MASK = 0xC0000000;
    /**
     * viewType的最大值
     * {@link #HEADER_MASK} | viewType <= {@link #VIEW_TYPE_MAX_VALUE}
     */
    public final static int VIEW_TYPE_MAX_VALUE = ~HEADER_MASK;

    // 头部监听，主要用于 协助绘制，在 滑动 RecyclerView 的时候。
    private StickyHeaderCallback callback;
    // 存储头部 View 的信息：position,top,bottom,height
    private SparseArray<HeaderViewInfo> headerMap = new SparseArray<HeaderViewInfo>(5);
    //================================================
    void setStickyHeaderCallback(StickyHeaderCallback callback) {
        // May be null; onBindViewHolder then skips the notification.
        this.callback = callback;
    }

    // 根据给出的position找到HeaderViewInfo，如果position不在数组中，那么返回null
    final HeaderViewInfo getHeaderViewInfo(int position) {
        final int key = headerMap.indexOfKey(position);
        // indexOfKey is negative for a position not stored, which gives null.
        return key < 0 ? null : headerMap.valueAt(key);
    }

    // 获取position前一个HeaderViewInfo
    final HeaderViewInfo getPreviousHeaderViewInfo(int position) {
        final int key = headerMap.indexOfKey(position);
        // Index 0 has no predecessor and a negative index means not stored, so both give null.
        // Example: keys 0, 5, 12 and position 12 give the entry for 5.
        return key <= 0 ? null : headerMap.valueAt(key - 1);
    }

    // 获取position后一个HeaderViewInfo
    final HeaderViewInfo getNextHeaderViewInfo(int position) {
        HeaderViewInfo headerViewInfo = null;
        final int key = headerMap.indexOfKey(position);
        if (key >= 0) {
            final int size = headerMap.size();
            // A neighbour is returned only for a stored position that is not the last key.
            // Example: keys 0, 5, 12 and position 12 give null.
            if ((size - 1) != key) {
                headerViewInfo = headerMap.valueAt(key + 1);
            }
        }

        return headerViewInfo;
    }

    // 存储的值是否是第一个
    final boolean isFirstHeader(int position) {
        // An absent position gives a negative index, so it is never reported as first.
        return 0 == headerMap.indexOfKey(position);
    }

    // 存储的值是否是最后一个
    final boolean isLastHeader(int position) {
        final int size = headerMap.size();
        // With entries present, an absent position's negative index never equals size - 1.
        if (0 == size)
            return false;
        else
            return (size - 1) == headerMap.indexOfKey(position);
    }

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both high bits must be set. Example: 0xC0000003 is a header, while 0x40000003 is a body
        // type.
        boolean bHeader = HEADER_MASK == (viewType & HEADER_MASK);
        final int previewType = viewType ^ HEADER_MASK;
        // Only a type with bit 31 set and bit 30 clear throws. Example: 0x80000003 becomes
        // 0x40000003, which is above the maximum. A header 0xC0000003 becomes 3, and a plain 3
        // becomes negative.
        if (VIEW_TYPE_MAX_VALUE < previewType) {
            throw new IllegalArgumentException("The viewType[" + viewType + "] must be less than " + VIEW_TYPE_MAX_VALUE);
        }

        final VH viewHolder;

        if (bHeader) {
            // The full masked type is passed, so the header hook sees 0xC0000003 rather than 3.
            viewHolder = onCreateHeaderViewHolder(parent, viewType);
        } else {
            viewHolder = onCreateBodyViewHolder(parent, viewType);
        }

        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        // Reads the holder's own type, which matches the type it was created with.
        final int viewType = holder.getItemViewType();
        final boolean bHeader = HEADER_MASK == (viewType & HEADER_MASK);
        // bind view holder to view
        if (bHeader) {
            onBindHeaderViewHolder(holder, position);
            if (null != callback) {
                // 正在绘制 HeaderView
                callback.setHeaderPosition(position);
            }
            final int key = headerMap.indexOfKey(position);
            // Only the first bind of a position adds an entry; later binds keep the same object.
            // Entries are not removed or shifted here when items move.
            if (key < 0) {
                // 存在新元素，需要一个对象存储
                headerMap.put(position, new HeaderViewInfo(position));
            }
        } else {
            onBindBodyViewHolder(holder, position);
        }
    }

    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);
    }

    public boolean isHeader(int position) {
        // Holds only if the subclass returns makeHeaderViewType values for header positions.
        final int viewType = this.getItemViewType(position);
        return HEADER_MASK == (viewType & HEADER_MASK);
    }

    @Override
    public int makeHeaderViewType(int viewType) {
        // Example: 5 becomes 0xC0000005.
        return HEADER_MASK | viewType;
    }

    /**
     * 创建身体的 ViewHolder，与 {@link RecyclerView.Adapter#onCreateViewHolder(android.view.ViewGroup, int)} 作用相同;
     * 重写此方法创建 body view holder
     *
     * @param parent
     * @param viewType
     * @return
     */
    protected abstract VH onCreateBodyViewHolder(ViewGroup parent, int viewType);

    /**
     * 绑定一个ViewHolder，与 {@link RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)} 作用相同;
     * 重写此方法，绑定 body view holder
     *
     * @param holder
     * @param position
     */
    protected abstract void onBindBodyViewHolder(VH holder, int position);

    //================================
    // HeaderViewInfo
    //================================
    static class HeaderViewInfo {
        // 头部viewHolder的position
        public int position = -1;
        // 头部在操作视图上y轴顶部
        public int stickyTop;
        // 头部在操作视图上y轴底部
        public int stickyBottom;
        // 头部视图高度
        public int headerViewHeight;

        HeaderViewInfo() {
        }

        /**
         * The three measurement fields stay 0 until assigned. The wrapper view reads position,
         * stickyTop and headerViewHeight from the preceding stored entry.
         */
        HeaderViewInfo(int position) {
            this.position = position;
        }

        /**
         * Returns to the no-argument state, with position -1 marking no header.
         */
        public void reset() {
            position = -1;
            stickyTop = 0;
            stickyBottom = 0;
            headerViewHeight = 0;
        }
    }

    //================================
    // 绑定头部 ViewHolder 时通知头部的 position
    //================================
    interface StickyHeaderCallback {
        /**
         * Called with the adapter position on every header bind, rebinds included.
         */
        void setHeaderPosition(int position);
    }

}
