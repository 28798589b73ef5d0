/*
 * Renders the deep-scan result as a list of ItemViewData rows, choosing an info layout or a data
 * layout for each item. Data rows show the junk category title and the total size in MB. Each data
 * row's detail button carries its position in a tag, and a click looks the item up again and hands
 * its JunkTypeMetaInfo to the EventCallback. destroy drops the data and the callback and sets a
 * flag, so clicks that arrive afterwards are ignored.
 */
package com.lorsalix.backuphelper.Cleaner.Widget;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.backuphelper.Cleaner.Framework.JunkTypeMetaInfo;
import com.lorsalix.backuphelper.Cleaner.UI.Model.ClnDeepModel;
import com.lorsalix.backuphelper.R;

import java.text.DecimalFormat;

public class ClnDeepResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private ItemViewData[] mDatas;
    private EventCallback mCallback;
    private final DecimalFormat sizeFormat = new DecimalFormat("0.00");
    /**
     * Set by destroy and checked in onClick, so a click queued after teardown does nothing.
     */
    private boolean mDestroyed;

    public ClnDeepResultAdapter(ItemViewData[] datas, EventCallback callback) {
        mDatas = datas;
        mCallback = callback;
    }

    /**
     * Replaces the array and rebinds all rows, which also renews the positions stored in the
     * button tags.
     */
    public void updateData(ItemViewData[] datas) {
        mDatas = datas;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        switch (viewType) {
            case ItemViewData.ITEM_TYPE_INFO:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.widget_cleanup_deep_info, parent, false);
                holder = new RecyclerView.ViewHolder(view) {};
                break;
            case ItemViewData.ITEM_TYPE_DATA:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.widget_cleanup_deep_data, parent, false);
                holder = new RecyclerView.ViewHolder(view) {};
                break;
            default:
                // Any view type other than info or data yields a null holder, so items must report
                // one of those two types.
                holder = null;
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        ItemViewData itemData = mDatas[position];
        // Info rows are inflated but nothing is bound to them; only data rows get content.
        switch (holder.getItemViewType()) {
            case ItemViewData.ITEM_TYPE_DATA:{
                // The item behind a data row must be a ClnDeepModel.DeepTypeItemData, or this cast
                // throws.
                ClnDeepModel.DeepTypeItemData data = (ClnDeepModel.DeepTypeItemData) itemData;
                JunkTypeMetaInfo metaInfo = data.getData();
                String title,subtitle,desc;
                int types = metaInfo.types;
                Resources res = itemView.getResources();
                // 0x200: music junk, 0x100: video junk, otherwise big files
                if ((types&0x200) != 0) {
                    title = res.getString(R.string.widget_cleanup_title_music);
                    desc = "";
                } else if ((types&0x100) != 0) {
                    title = res.getString(R.string.widget_cleanup_title_video);
                    desc = "";
                } else {
                    title = res.getString(R.string.widget_cleanup_title_bigfile);
                    desc = "";
                }
                // junkSizeInMb is already in MB and is formatted to two decimals, e.g. 12.5 gives
                // "12.50 MB".
                subtitle = String.format("%s MB", sizeFormat.format(metaInfo.junkSizeInMb));
                TextView titleView = (TextView) itemView.findViewById(R.id.cln_deep_item_title);
                titleView.setText(title);
                TextView subtitleView = (TextView) itemView.findViewById(R.id.cln_deep_item_subtitle);
                subtitleView.setText(subtitle);
                TextView descView = (TextView) itemView.findViewById(R.id.cln_deep_item_desc);
                descView.setText(desc);
                View detailBtn = itemView.findViewById(R.id.cln_deep_item_detail_btn);
                detailBtn.setOnClickListener(this);
                // The position tag lets the single adapter-wide click listener tell which row's
                // button was pressed.
                detailBtn.setTag(position);
            } break;
            default:break;
        }
    }

    @Override
    public void onClick(View view) {
        if (!mDestroyed) {
            switch (view.getId()) {
                case R.id.cln_deep_item_detail_btn:
                    if (null != mCallback) {
                        // The tagged position indexes the current array, which updateData keeps in
                        // step by rebinding every row.
                        int position = (int) view.getTag();
                        ClnDeepModel.DeepTypeItemData itemData = (ClnDeepModel.DeepTypeItemData) mDatas[position];
                        mCallback.onItemDetailClicked(itemData.getData());
                    }
                break;
                default:break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return null == mDatas ? 0 : mDatas.length;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the item itself and decides which layout onCreateViewHolder
        // inflates.
        return mDatas[position].getItemViewType();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        switch (holder.getItemViewType()) {
            case ItemViewData.ITEM_TYPE_DATA:
                View detailBtn = holder.itemView.findViewById(R.id.cln_deep_item_detail_btn);
                // Clears the listener and the tag so a pooled view does not report a stale
                // position.
                if (null != detailBtn) {
                    detailBtn.setOnClickListener(null);
                    detailBtn.setTag(null);
                }break;
            default:break;
        }
    }

    /**
     * After this, getItemCount reports 0 and clicks are ignored; nothing here resets the flag.
     */
    public void destroy() {
        mDestroyed = true;
        mDatas = null;
        mCallback = null;
    }

    public interface EventCallback {
        void onItemDetailClicked(JunkTypeMetaInfo data);
    }

    /**
     * Row model: getItemViewType returns ITEM_TYPE_INFO or ITEM_TYPE_DATA, and getData yields the
     * payload, which is a JunkTypeMetaInfo for data rows.
     */
    public interface ItemViewData<DATA> {
        int ITEM_TYPE_INFO = 1;
        int ITEM_TYPE_DATA = 2;
        DATA getData();
        int getItemViewType();
    }
}
