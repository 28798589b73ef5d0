/*
 * Drives a sectioned, collapsible list for the standard clean screen: a header row followed by
 * class rows, and each expanded class is followed by one row per file in its extras. getItemCount
 * lays out every item's half-open row range. getData, getItemViewType and the bind methods then
 * find the owning item by scanning those ranges, so the counts must be recomputed before positions
 * are resolved. Scan progress comes in through startLoadData and refreshViewScanCompleted, which
 * toggle the loading flag, fill each class with its files and redraw. Check and expand changes
 * arrive from the row widgets' listeners and from observed Message updates.
 */
package com.lorsalix.backuphelper.Cleaner.Widget;

import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.backuphelper.Cleaner.Entity.ClnClassInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.JunkGlobalMetaInfo;
import com.lorsalix.backuphelper.Cleaner.UI.Model.ClnStandardModel;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.R;
import com.privetix.recycler.StickyHeadersRecyclerViewAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ClnStandardAdapter extends StickyHeadersRecyclerViewAdapter<ClnStandardAdapter.Holder> implements
        CompoundButton.OnCheckedChangeListener,View.OnClickListener,Observer {

    private static final String TAG = ClnStandardAdapter.class.getSimpleName();
    /**
     * Top-level items in display order; datas[0] is read as the header by
     * refreshSummaryScanCompleted and is skipped by refreshJunkScanCompleted.
     */
    private ItemViewData[] datas;
    private final DecimalFormat sizeFormat = new DecimalFormat("0.00");
    private static final int NO_INDEX = -1;
    private String progressText;
    /**
     * Size text for the header, kept here so onBindBodyViewHolder shows it again after the header
     * is rebound.
     */
    private String progressSizeText;
    /**
     * True between startLoadData and the scan-complete refresh; while it is set, class rows show a
     * progress bar instead of their checkbox.
     */
    private boolean loading;

    /**
     * Registers this adapter as an observer of each item so their status messages can reach
     * update; a null array throws here.
     */
    public ClnStandardAdapter(ItemViewData[] datas) {
        for (ItemViewData data : datas) {
            data.addObserver(this);
        }
        this.datas = datas;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Payloads that are not a Message are ignored.
        if (data instanceof Message) {
            Message msg = (Message) data;
            try {
                // A group's check status changed; arg2 carries the item position to redraw.
                if (ClnClassInfo.CLASS_CHECK_STATUS_CHANGED == msg.what) {
                    int position = msg.arg2;
                    notifyItemChanged(position);
                }
            } finally {
                // The Message is returned to the pool even if notifyItemChanged throws, so it must
                // not be used after this call.
                if (null != msg) {
                    msg.recycle();
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int viewId = buttonView.getId();
        // File row: the owning class is found by position range and is told which absolute adapter
        // position changed and its new state.
        if (R.id.clean_data_checkbox == viewId) {
            int position = (int) buttonView.getTag();
            ItemViewData classData = getData(position);
            ClnClassInfo classInfo = (ClnClassInfo) classData;
            classInfo.addExtraDirty(position,isChecked);
        } else if (R.id.clean_class_checkbox == viewId) {
            // Class row: the new state applies to the whole class, then its file rows are redrawn,
            // e.g. begin 4 with 3 extras refreshes rows 5 to 7.
            int position = (int) buttonView.getTag();
            ItemViewData classData = getData(position);
            int checkStatus;
            if (isChecked) {
                checkStatus = ItemViewData.STATUS_CHECKED;
            } else {
                checkStatus = ItemViewData.STATUS_UNCHECKED;
            }
            classData.setCheckStatus(checkStatus);
            // A collapsed class has no file rows on screen, so nothing else needs notifying.
            if (classData.isExpand) {
                int count = classData.getExtraCount();
                if (count > 0) {
                    int beginPosition = classData.getBeginPosition();
                    notifyItemRangeChanged(beginPosition+1, count);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (R.id.cleaner_class_action == viewId) {
            // The tag holds the item itself, set in bindClassData, so no position lookup is
            // needed.
            ItemViewData classData = (ItemViewData) view.getTag();
            // The old state is read before toggling because it decides whether the file rows
            // vanish or appear; with begin 4 and 3 extras, collapsing removes rows 5 to 7 and
            // expanding inserts them.
            boolean oldExpand = classData.isExpand;
            int count = classData.getExtraCount();
            classData.setExpand(!oldExpand);
            setClassActionView(view,classData);
            if (count > 0) {
                int beginPosition = classData.getBeginPosition();
                if (oldExpand) {
                    notifyItemRangeRemoved(beginPosition+1,count);
                } else {
                    notifyItemRangeInserted(beginPosition+1,count);
                }
            }
        }
    }

    /**
     * Call this when a scan starts; visible class rows switch to the progress bar at once, and
     * rows bound later follow the loading flag.
     */
    public void startLoadData(RecyclerView.LayoutManager layoutManager) {
        loading = true;
        refreshClassStatus(layoutManager);
    }

    public void refreshScanProgress(RecyclerView.LayoutManager layoutManager,ClnFileInfo fileInfo) {
        layoutManager.findViewByPosition(0);
    }

    /**
     * Updates the summary first, then the per-class lists; the second step ends with a full
     * redraw.
     */
    public void refreshViewScanCompleted(RecyclerView.LayoutManager layoutManager,ClnStandardModel.ScanInfo scanInfo) {
        refreshSummaryScanCompleted(layoutManager,scanInfo.globalMetaInfo);
        refreshJunkScanCompleted(layoutManager,scanInfo.junkListContainer);
    }

    private void refreshSummaryScanCompleted(RecyclerView.LayoutManager layoutManager,JunkGlobalMetaInfo summary) {
        // The header is found through the position recorded when it was last bound; if it is off
        // screen, nothing is updated, not even the stored text.
        View head = layoutManager.findViewByPosition(datas[0].getPosition());
        if (null != head) {

            TextView txtTitle = (TextView) head.findViewById(R.id.clean_head_progress);
            txtTitle.setText("");

            TextView txtContent = (TextView) head.findViewById(R.id.clean_head_content);
            // Stored so a later rebind of the header shows the same total, e.g. 3.456 shows as
            // "3.46 MB".
            progressSizeText = String.format("%s MB", sizeFormat.format(summary.totalSizeInMB));
            txtContent.setText(progressSizeText);
        }
    }

    private void refreshJunkScanCompleted(RecyclerView.LayoutManager layoutManager,SparseArray<ArrayList<ClnFileInfo>> junkListContainer) {
        int count = null == datas ? 0 :datas.length;
        // Runs only when there is at least one item besides the header.
        if (1 < count) {
            // Cleared before refreshClassStatus so visible class rows swap the progress bar for
            // the checkbox.
            loading = false;
            refreshClassStatus(layoutManager);
            for (int i = 1; i < count; i += 1) {
                ItemViewData data = datas[i];
                int junkType = data.getType();
                // Each item's getType is its key into the container; items with no entry keep
                // their extras and their expand state.
                int index = junkListContainer.indexOfKey(junkType);
                if (index >= 0) {
                    ArrayList<ClnFileInfo> junkList = junkListContainer.valueAt(index);
                    data.updateExtras(junkList);
                    data.setExpand(true);
                }
            }
            // Empties the caller's SparseArray; the lists themselves were handed to the items and
            // are not cleared.
            junkListContainer.clear();
            // A full redraw is needed because expanding shifts every later item's row range, which
            // getItemCount recomputes.
            notifyDataSetChanged();

            String msg = TAG + String.format("#refreshJunkScanCompleted Item Count:%d",getItemCount());
            Lg.d(msg);
        }
    }

    private void refreshClassStatus(RecyclerView.LayoutManager layoutManager) {
        for (ItemViewData itemData : datas) {
            // Only rows that are currently laid out are touched; off-screen rows pick up the
            // loading state when they are bound.
            int position = itemData.getPosition();
            if (ItemViewData.VIEW_TYPE_CLASS == itemData.getItemViewType(position)) {
                View view = layoutManager.findViewByPosition(position);
                if (null != view) {
                    ThreeStatusCheckBox checkBox = (ThreeStatusCheckBox) view.findViewById(R.id.clean_class_checkbox);
                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.clean_class_progressBar);
                    if (loading) {
                        progressBar.setVisibility(View.VISIBLE);
                        checkBox.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        checkBox.setVisibility(View.VISIBLE);
                    }
                    View actionView = view.findViewById(R.id.cleaner_class_action);
                    setClassActionView(actionView,itemData);
                }
            }
        }
    }

    private void setClassActionView(View actionView,ItemViewData itemData) {
        // The action view is selected while the class is collapsed.
        actionView.setSelected(!itemData.isExpand);
    }

    @Override
    public int getItemViewType(int position) {
        ItemViewData data = getData(position);
        // Delegates with the absolute position, so an item that spans several rows can give
        // different rows different types.
        return data.getItemViewType(position);
    }

    @Override
    public Holder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        // Sticky headers reuse the class row layout and are bound like class rows.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_cln_classitem,parent,false);
        return new Holder(view);
    }

    @Override
    public void onBindHeaderViewHolder(Holder holder, int position) {
        ItemViewData data = getData(position);
        bindClassData(holder,position,data);
    }

    @Override
    protected Holder onCreateBodyViewHolder(ViewGroup parent, int viewType) {
        Holder holder;
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case ItemViewData.VIEW_TYPE_CLASS:
                view = inflater.inflate(R.layout.widget_cln_classitem,parent,false);
            break;
            case ItemViewData.VIEW_TYPE_DATA:
                view = inflater.inflate(R.layout.widget_cleanup_dataitem,parent,false);
            break;
            case ItemViewData.VIEW_TYPE_HEADER:
                view = inflater.inflate(R.layout.widget_cleanup_head,parent,false);
            break;
            default:
                view = null;
            break;
        }
        // Unknown view types give a null holder.
        holder = (null == view ? null : new Holder(view));
        return holder;
    }

    @Override
    protected void onBindBodyViewHolder(Holder holder, int position) {
        View view = holder.itemView;
        ItemViewData data = getData(position);
        switch (holder.getItemViewType()) {
            case ItemViewData.VIEW_TYPE_DATA:{
                ClnClassInfo classInfo = (ClnClassInfo) data;
                // File rows pass the absolute adapter position to the owning class, which picks
                // the file and its checked state.
                ClnFileInfo fileInfo = classInfo.getExtra(position);
                TextView dataTitle = (TextView) view.findViewById(R.id.clean_data_title);
                dataTitle.setText(fileInfo.getPath());
                CheckBox checkView = (CheckBox) view.findViewById(R.id.clean_data_checkbox);
                checkView.setTag(position);
                // The listener is detached while the restored state is set, so binding does not
                // record a dirty change.
                checkView.setOnCheckedChangeListener(null);
                checkView.setChecked(classInfo.getExtraChecked(position));
                checkView.setOnCheckedChangeListener(this);
            } break;
            case ItemViewData.VIEW_TYPE_CLASS:{
                bindClassData(holder,position,data);
            } break;
            case ItemViewData.VIEW_TYPE_HEADER:{
                // The header records its position so refreshSummaryScanCompleted can find its
                // view.
                data.setPosition(position);
                TextView txtSize = (TextView) view.findViewById(R.id.clean_head_content);
                TextView txtProgress = (TextView) view.findViewById(R.id.clean_head_progress);
                txtSize.setText(progressSizeText);
                txtProgress.setText(progressText);
            } break;
            default:break;
        }
    }

    private void bindClassData(Holder holder,int position,ItemViewData data) {
        View view = holder.itemView;
        // Recorded so refreshClassStatus can find this row's view later.
        data.setPosition(position);
        TextView classTitle = (TextView) view.findViewById(R.id.clean_class_title);
        classTitle.setText(data.getTitle());
        ThreeStatusCheckBox checkBox = (ThreeStatusCheckBox) view.findViewById(R.id.clean_class_checkbox);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.clean_class_progressBar);
        // While loading, the checkbox is hidden and keeps its old tag and listener.
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setTag(position);
            checkBox.setOnCheckedChangeListener(null);
            // Statuses other than the three listed, such as the initial 0, leave the checkbox as
            // it was.
            int checkStatus = data.getCheckStatus();
            // map item status to the checkbox's status values: checked 1, unchecked 2, halftone 4
            if (ItemViewData.STATUS_CHECKED == checkStatus) {
                checkBox.setCheckStatus(1);
            } else if (ItemViewData.STATUS_UNCHECKED == checkStatus) {
                checkBox.setCheckStatus(2);
            } else if (ItemViewData.STATUS_HALFTONE == checkStatus) {
                checkBox.setCheckStatus(4);
            }
            checkBox.setOnCheckedChangeListener(this);
        }
        View actionView = view.findViewById(R.id.cleaner_class_action);
        // The item set as the tag is read back in onClick; the action view is wired even while
        // loading, so classes can be expanded during a scan.
        actionView.setTag(data);
        actionView.setOnClickListener(this);
        setClassActionView(actionView,data);
    }

    @Override
    public int getItemCount() {
        // Each item takes one row, plus its extras when expanded, stored as a half-open range;
        // e.g. a collapsed header, class A expanded with 3 extras and class B collapsed with 2
        // give [0,1), [1,5), [5,6) and a count of 6.
        int itemCount = null == datas ? 0 :datas.length;
        if (itemCount > 0) {
            int index = 0;
            for (ItemViewData data : datas) {
                int end = 1;
                if (data.isExpand()) {
                    end += data.getExtraCount();
                }
                data.setPositionRegion(index,index+end);
                index += end;
            }
            itemCount = index;
        }
        return itemCount;
    }

    /**
     * Linear scan over the ranges from the last getItemCount; returns null when no range holds the
     * position, e.g. position 6 in that example.
     */
    protected ItemViewData getData(int position) {
        ItemViewData dataView = null;
        for (ItemViewData data : datas) {
            if (data.isContain(position)) {
                dataView = data;
                break;
            }
        }
        return dataView;
    }

    @Override
    public void onViewRecycled(Holder holder) {
        super.onViewRecycled(holder);
        View view = holder.itemView;
        // Listeners are removed so a pooled view cannot report changes through a stale tag.
        switch (holder.getItemViewType()) {
            case ItemViewData.VIEW_TYPE_DATA:
                CheckBox checkView = (CheckBox) view.findViewById(R.id.clean_data_checkbox);
                checkView.setOnCheckedChangeListener(null);
            break;
            case ItemViewData.VIEW_TYPE_CLASS:
                ThreeStatusCheckBox checkBox = (ThreeStatusCheckBox) view.findViewById(R.id.clean_class_checkbox);
                checkBox.setOnCheckedChangeListener(null);
                view.findViewById(R.id.cleaner_class_action).setOnClickListener(null);
            break;
            default:break;
        }
    }

    /**
     * Unregisters from every item and drops the array; afterwards getItemCount reports 0.
     */
    public void destroy() {
        for (ItemViewData data : datas) {
            data.deleteObserver(this);
        }
        datas = null;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    public static abstract class ItemViewData<EXTRA> {
        /**
         * Adapter position recorded at the last bind, used to find the item's visible view.
         */
        private int position;
        /**
         * begin and end form the half-open row range set by getItemCount.
         */
        private int begin;
        private int end;
        /**
         * One of the STATUS_ values, 0 until it is set.
         */
        private int status;
        private boolean isExpand;

        public static final int VIEW_TYPE_DATA = 1;
        public static final int VIEW_TYPE_CLASS = 2;
        public static final int VIEW_TYPE_HEADER = 3;

        public static final int STATUS_CHECKED = 1;
        public static final int STATUS_UNCHECKED = 2;
        public static final int STATUS_HALFTONE = 3;

        /**
         * Empty in this base class; only an override can link the adapter to an item's
         * notifications.
         */
        public void addObserver(Observer observer) {
        }

        public void deleteObserver(Observer observer) {
        }

        public abstract String getTitle();

        public abstract int getExtraCount();

        public abstract EXTRA getExtra(int position);

        public abstract  void updateExtras(ArrayList<EXTRA> extras);

        public abstract int getItemViewType(int position);

        /**
         * Key into the junk container in refreshJunkScanCompleted; 0 unless a subclass overrides
         * it.
         */
        public int getType() {
            return 0;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setPositionRegion(int begin,int end) {
            this.begin = begin;
            this.end = end;
        }

        public int getBeginPosition() {
            return begin;
        }

        public int getEndPosition() {
            return end;
        }

        /**
         * Half-open: with begin 1 and end 5, positions 1 to 4 match, and 5 belongs to the next
         * item.
         */
        public boolean isContain(int position) {
            return begin <= position && position < end;
        }

        public int getCheckStatus() {
            return status;
        }

        public void setCheckStatus(int status) {
            this.status = status;
        }

        public boolean isExpand() {
            return isExpand;
        }

        public void setExpand(boolean isExpand) {
            this.isExpand =  isExpand;
        }
    }
}
