package com.privetix.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * 头部适配器实现接口
 *
 * @param <VH> 头部的 ViewHolder，需要继承 {@link RecyclerView.ViewHolder}
 */
public interface StickyHeadersAdapter<VH extends RecyclerView.ViewHolder> {

    /**
     * 根据传递进来的Type，创建新的类型。
     *
     * @param viewType 原有的Type。{@link RecyclerView.Adapter#getItemViewType(int)}
     * @return int viewType
     * @see #isHeader(int)
     */
    public int makeHeaderViewType(int viewType);

    /**
     * 根据position判断该位置是否是header。
     *
     * @param position 需要判断类型的位置
     * @return boolean true 表示是header, 否则是 body
     * @see #makeHeaderViewType(int)
     */
    public boolean isHeader(int position);

    /**
     * 用于绘制头部View。与{@link RecyclerView.Adapter#onCreateViewHolder(android.view.ViewGroup, int)}作用相同
     *
     * @param parent
     * @param viewType
     * @return
     */
    public VH onCreateHeaderViewHolder(ViewGroup parent, int viewType);

    /**
     * 用于绑定头部View。与{@link RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)}作用相同
     *
     * @param holder
     * @param position
     */
    public void onBindHeaderViewHolder(VH holder, int position);
}
