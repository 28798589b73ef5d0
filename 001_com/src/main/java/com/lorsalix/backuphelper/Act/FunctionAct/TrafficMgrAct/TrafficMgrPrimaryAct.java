/*
 * Shows a three-cell grid of traffic-management settings, each cell with a detail line read from
 * TrafficFlowQuery. Tapping a cell opens the daily quota screen, the hyperbaric alert screen, or a
 * radio-list dialog for the exhausted-alert mode. The dialog is built on first use and then
 * reused. Its OK button saves the chosen row position as the alarm type and redraws the grid.
 * onResume also redraws the grid, so changes made in the child screens appear on return.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.TrafficMgrAct;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficFlowQuery;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.UINoScrollListView;

public class TrafficMgrPrimaryAct extends ActivityEx {

    /**
     * This order fixes the grid cell order; the string ids serve both as labels and as switch keys
     * in getView and in the click handler.
     */
    private final int[]         MGR_CONTENTS = { R.string.traffic_daily_quota, R.string.traffic_hyperbaric_alert,
                                                R.string.traffic_exhausted_alert };
    /**
     * Built on the first tap of the exhausted-alert cell and reused after that.
     */
    private DialogEx mExhAlertModeDialog;
    private GridViewAdapter mGridViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.traffic_manager));

        setContentView(R.layout.act_traffic_mgr_primary);

        GridView    gv = (GridView) findViewById(R.id.gridview);
        mGridViewAdapter = new GridViewAdapter();
        gv.setAdapter(mGridViewAdapter);

    }

    @Override
    protected void onResume() {
        // Redraws the grid on returning from the quota or alert screens, so the detail lines show
        // the current stored values.
        super.onResume();
        if (mGridViewAdapter != null)
            mGridViewAdapter.notifyDataSetChanged();
    }

    class GridViewAdapter extends BaseAdapter {


        private class Holder {
            TextView    tvName;
            TextView    tvDetail;
        }
        @Override
        public int getCount() {
            return MGR_CONTENTS.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater      inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_setting_next, parent, false);
                Holder holder = new Holder();
                holder.tvName = (TextView)convertView.findViewById(R.id.name);
                holder.tvDetail = (TextView)convertView.findViewById(R.id.detail);
                convertView.setTag(holder);
            }

            Holder              holder = (Holder)convertView.getTag();

            holder.tvName.setText(MGR_CONTENTS[position]);

            switch (MGR_CONTENTS[position]) {
                case R.string.traffic_daily_quota:
                    // When daily quota is enabled the detail line is left empty; a colour is set
                    // only in the disabled case.
                    if (!TrafficFlowQuery.getDailyRatedFlowEnabled(TrafficMgrPrimaryAct.this)) {
                        holder.tvDetail.setText(getResources().getString(R.string.disable));
                        holder.tvDetail.setTextColor(getResources().getColor(R.color.green_btn_txt_base));
                    }
                    else
                        holder.tvDetail.setText("");
                    break;
                case R.string.traffic_exhausted_alert:
                    // Stored types 0, 1 and 2 match the AlertMode values; any other value leaves
                    // the detail text as it was.
                    switch (TrafficFlowQuery.getOverflowAlarmType(TrafficMgrPrimaryAct.this)) {
                        case 0:
                            holder.tvDetail.setText(getResources().getString(R.string.traffic_exhausted_alert_mode_notify));
                            break;
                        case 1:
                            holder.tvDetail.setText(getResources().getString(R.string.traffic_exhausted_alert_mode_disconnect));
                            break;
                        case 2:
                            holder.tvDetail.setText(getResources().getString(R.string.traffic_exhausted_alert_mode_do_nothing));
                            break;
                    }
                    holder.tvDetail.setTextColor(getResources().getColor(R.color.green_btn_txt_base));
                    break;
                case R.string.traffic_hyperbaric_alert:
                    // This cell shows the disable text whatever is stored.
                    holder.tvDetail.setText(getResources().getString(R.string.disable));
                    holder.tvDetail.setTextColor(getResources().getColor(R.color.green_btn_txt_base));
                    break;
            }

            // A new listener is attached on every getView call, so it captures the current
            // position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (MGR_CONTENTS[position]) {
                        case R.string.traffic_daily_quota:
                            startActivity(new Intent(TrafficMgrPrimaryAct.this, TrafficDailyQuotaAct.class));
                            break;
                        case R.string.traffic_exhausted_alert:
                            // The dialog is created only once, so its selection state carries over
                            // between shows.
                            if (mExhAlertModeDialog == null)
                                initExhaustedAlertModeSet();
                            mExhAlertModeDialog.show();
                            break;
                        case R.string.traffic_hyperbaric_alert:
                            startActivity(new Intent(TrafficMgrPrimaryAct.this, TrafficHyperbaricAlertAct.class));
                            break;
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Builds the modal radio-list dialog for the exhausted-alert mode. The stored type is read
     * only here, so the list starts checked at it. Later selections live in the captured arrays
     * for as long as the dialog is reused.
     */
    private void    initExhaustedAlertModeSet() {
        mExhAlertModeDialog = DialogEx.createModalDialog(this, R.layout.pop_confirm_list, true);
        View                    alertModeV = mExhAlertModeDialog.getContentView();
        TextView                title = (TextView)alertModeV.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.traffic_exhausted_alert_mode));
        UINoScrollListView      popListView = (UINoScrollListView)alertModeV.findViewById(R.id.listview);
        View                    okV = alertModeV.findViewById(R.id.btn_ok);

        int                     checkedIndex = TrafficFlowQuery.getOverflowAlarmType(this);
        /* Set default data */
        class AlertInfo {
            String name;
            boolean checked;
            AlertInfo(String name, boolean checked) {
                this.name = name;
                this.checked = checked;
            }
        }
        // Entries are indexed by AlertMode value (0 notify, 1 disconnect, 2 do nothing), because
        // the clicked list position is saved directly as the alarm type.
        final AlertInfo[] alertModeInfos = new AlertInfo[3];
        alertModeInfos[0] = new AlertInfo(getString(R.string.traffic_exhausted_alert_mode_notify),
                AlertMode.NOTIFY.getValue() == checkedIndex);
        alertModeInfos[1] = new AlertInfo(getString(R.string.traffic_exhausted_alert_mode_disconnect),
                AlertMode.DISCONNECT.getValue() == checkedIndex);
        alertModeInfos[2] = new AlertInfo(getString(R.string.traffic_exhausted_alert_mode_do_nothing),
                AlertMode.DO_NOTHING.getValue() == checkedIndex);

        /* Create ListView Adapter */
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return alertModeInfos.length;
            }

            @Override
            public Object getItem(int position) {
                return alertModeInfos[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(TrafficMgrPrimaryAct.this).inflate(R.layout.pop_list_radio_check_item, null);
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.cTxt = (TextView) convertView.findViewById(R.id.check_txt);
                    viewHolder.cIcon = (ImageView) convertView.findViewById(R.id.check_ic);
                    convertView.setTag(viewHolder);
                }
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                // The icon is drawn from the entry's checked flag, which is set from the stored
                // type and updated on OK.
                if (alertModeInfos[position].checked == true) {
                    viewHolder.cIcon.setBackgroundResource(R.mipmap.ic_cc_checked);
                } else {
                    viewHolder.cIcon.setBackgroundResource(R.mipmap.ic_cc_unchecked);
                }

                viewHolder.cTxt.setText(alertModeInfos[position].name);
                return convertView;
            }

            class ViewHolder {
                ImageView cIcon;
                TextView cTxt;
            }
        };

        popListView.setAdapter(adapter);

        // A one-element array lets the anonymous listeners change it. If the stored type is
        // outside 0..2 and nothing is clicked, it stays 0, which is notify.
        final int[]              clickedIndex = new int[1];
        // Start from the stored mode so confirming without a click keeps it
        if (checkedIndex >= 0 && checkedIndex < alertModeInfos.length)
            clickedIndex[0] = checkedIndex;
        /* Set listener */
        popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Updates the icons of the current row views directly rather than the adapter
                // data; it compares child index with position, and the two match while the first
                // row shown is position 0.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    ImageView icon = (ImageView) parent.getChildAt(i).findViewById(R.id.check_ic);
                    if (icon != null) {
                        if (i == position) {
                            icon.setBackgroundResource(R.mipmap.ic_cc_checked);
                        } else {
                            icon.setBackgroundResource(R.mipmap.ic_cc_unchecked);
                        }
                    }

                }
                clickedIndex[0] = position;
            }
        });

        okV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //设置新的报警信息
                for (AlertInfo info : alertModeInfos) {
                    // Marks only the confirmed entry as checked, so rows drawn later match the
                    // saved choice.
                    info.checked = alertModeInfos[clickedIndex[0]] == info;
                }
                // The position is stored as the alarm type, so tapping the second row saves 1
                // (disconnect); the grid is then redrawn to show the new mode.
                TrafficFlowQuery.setOverflowAlarmType(TrafficMgrPrimaryAct.this, clickedIndex[0]);
                mExhAlertModeDialog.cancel();
                mGridViewAdapter.notifyDataSetChanged();
            }
        });

        mExhAlertModeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Any key event cancels the dialog without saving and is consumed, so no key
                // reaches the activity while the dialog is shown.
                dialog.cancel();
                return true;
            }
        });
    }

    /**
     * The values are the stored alarm types and must equal the row positions in the dialog list.
     */
    public enum AlertMode {
        NOTIFY(0),                   //提示
        DISCONNECT(1),               //断网
        DO_NOTHING(2);               //无动作

        private int                     value;

        AlertMode(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }
}
