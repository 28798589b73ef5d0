/*
 * Shows the files of one deep-clean junk type as rows with a file name, a size in MB and a
 * checkbox. Toggling a checkbox writes the choice straight back into that row's ClnFileInfo
 * through setCleanable. The row's position travels in the checkbox tag.
 */
package com.lorsalix.backuphelper.Cleaner.Widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class ClnDeepDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CompoundButton.OnCheckedChangeListener {

    private List<ClnFileInfo> mDatas;
    private final DecimalFormat sizeFormat = new DecimalFormat("0.00");

    public ClnDeepDetailAdapter(List<ClnFileInfo> datas) {
        mDatas = datas;
    }

    /**
     * Replaces the list reference and redraws every row; a null list shows as empty because
     * getItemCount returns 0.
     */
    public void update(List<ClnFileInfo> datas) {
        mDatas = datas;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.widget_cleanup_deep_detail_item, parent, false);
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        ClnFileInfo data = mDatas.get(position);
        String path = data.getPath();
        // The name is the text after the last separator, e.g. "/sdcard/a/b.mp4" gives "b.mp4"; a
        // path with no separator is shown whole.
        int index = path.lastIndexOf(File.separator);
        String name;
        if (-1 != index ) {
            name = path.substring(index+1, path.length());
        } else {
            name = path;
        }
        TextView titleView = (TextView) itemView.findViewById(R.id.cln_deep_detail_title);
        titleView.setText(name);
        // Converts bytes to MB, shown with two decimals, e.g. 5,242,880 bytes becomes "5.00 MB".
        float fileSizeInMb = data.getSizeInByte()/(1024f*1024);
        String fileSizeStr = String.format("%s MB", sizeFormat.format(fileSizeInMb));
        TextView subtitleView = (TextView) itemView.findViewById(R.id.cln_deep_detail_subtitle);
        subtitleView.setText(fileSizeStr);
        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.cln_deep_detail_checkBox);
        // The listener is detached before setChecked so that restoring a reused view's state does
        // not fire onCheckedChanged and overwrite another file's cleanable flag.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(data.isCleanable());
        checkBox.setTag(position);
        checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the position tag set in onBindViewHolder; onViewRecycled clears the listener
        // together with the tag, so a cleared tag is not read here.
        int position = (int) buttonView.getTag();
        ClnFileInfo data = mDatas.get(position);
        data.setCleanable(isChecked);
    }

    @Override
    public int getItemCount() {
        return null == mDatas ? 0 : mDatas.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        CheckBox checkBox = (CheckBox) holder.itemView.findViewById(R.id.cln_deep_detail_checkBox);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setTag(null);
    }

}
