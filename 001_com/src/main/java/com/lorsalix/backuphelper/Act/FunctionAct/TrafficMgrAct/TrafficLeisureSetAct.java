/*
 * Lets the user turn an idle-time data plan on or off and, when it is on, set its data amount and
 * its start and stop hours, all read from and written back through TrafficFlowQuery. init fills
 * the rows from stored values. One click listener then serves both the switch and the confirm
 * button, choosing the action by view id. The switch only shows or hides the rows and saves the
 * enabled flag at once through checkAvailability. Amount and hours are saved only on confirm,
 * which then closes the screen.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.TrafficMgrAct;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficFlowQuery;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWRRPBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.SwitchBtn.UIWSwitchBtn;

public class TrafficLeisureSetAct extends ActivityEx {

    /**
     * Row containers are kept as fields so checkAvailability can show or hide them as a group; all
     * of them must be set before its first call at the end of init.
     */
    private View        mStartTimeV;
    private View        mStopTimeV;
    private View        mSAmountV;
    private UIWRRPBtn   mConBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_traffic_leisure_set);
        init();
    }

    public void init() {
        setTitle(getResources().getString(R.string.traffic_leisure_set_setting));
        TextView    sEnableTxt      = (TextView)findViewById(R.id.name);
        final UIWSwitchBtn switchBtn  = (UIWSwitchBtn)findViewById(R.id.button);
        sEnableTxt.setText(getResources().getString(R.string.traffic_leisure_set_enable));
        switchBtn.setChecked(TrafficFlowQuery.getIdlePlanStatEnabled(this));

        mSAmountV = findViewById(R.id.table_set_amount);
        TextView sAmountTxt = (TextView)mSAmountV.findViewById(R.id.row_name);
        TextView sAmountUnitTxt = (TextView) mSAmountV.findViewById(R.id.row_unit);
        sAmountTxt.setText(getResources().getString(R.string.traffic_set_amount));
        sAmountUnitTxt.setText("M");
        EditText row_edittxt = (EditText) mSAmountV.findViewById(R.id.row_edittxt);
        // The stored size is 1024 times the number shown: a stored 51200 displays as 50, and
        // integer division drops any remainder below 1024.
        row_edittxt.setText(String.valueOf(TrafficFlowQuery.getIdleDataPlanSize(this) / 1024));

        TrafficFlowQuery.getIdleTimePeriod(this);
        int[] period = TrafficFlowQuery.getIdleTimePeriod(this);
        //起始时间
        mStartTimeV = findViewById(R.id.table_start_time);
        TextView                            startTxt = (TextView)mStartTimeV.findViewById(R.id.row_name);
        final Spinner                       startTSpinner = (Spinner)mStartTimeV.findViewById(R.id.row_spinner);
        ArrayAdapter<String>                startAdapter = new ArrayAdapter<>(this, R.layout.widget_simple_spinner_item_select,
                getResources().getStringArray(R.array.traffic_time_array));
        startTxt.setText(getResources().getString(R.string.traffic_start_time));
        startAdapter.setDropDownViewResource(R.layout.widget_simple_spinner_item_drop);
        startTSpinner.setAdapter(startAdapter);
        // The stored start value is used directly as a list position in the spinner, not matched
        // against a label.
        startTSpinner.setSelection(period[0], true);

        //结束时间
        mStopTimeV = findViewById(R.id.table_stop_time);
        TextView                            stopTxt = (TextView)mStopTimeV.findViewById(R.id.row_name);
        final Spinner                       stopTSpinner = (Spinner)mStopTimeV.findViewById(R.id.row_spinner);
        ArrayAdapter<String>                stopAdapter = new ArrayAdapter<>(this, R.layout.widget_simple_spinner_item_select,
                getResources().getStringArray(R.array.traffic_time_array));
        stopTxt.setText(getResources().getString(R.string.traffic_stop_time));
        stopAdapter.setDropDownViewResource(R.layout.widget_simple_spinner_item_drop);
        stopTSpinner.setAdapter(stopAdapter);
        stopTSpinner.setSelection(period[1], true);

        mConBtn = (UIWRRPBtn) findViewById(R.id.btn_confirm);

        // One listener serves the switch and the confirm button; switchBtn and both spinners are
        // final locals so this inner class can read them.
        View.OnClickListener            onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.button:
                        checkAvailability(switchBtn.isChecked());
                        break;
                    case R.id.btn_confirm:
                        //设置空闲流量
                        EditText row_edittxt = (EditText)mSAmountV.findViewById(R.id.row_edittxt);
                        String quotaNum = row_edittxt.getText().toString();
                        // An empty field or non-digit text saves nothing and leaves the screen open.
                        long quota;
                        try {
                            quota = Long.parseLong(quotaNum);
                        } catch (NumberFormatException e) {
                            break;
                        }
                        // Multiplying by 1024 undoes the display division, so entering 50 stores
                        // 51200.
                        TrafficFlowQuery.setIdleDataPlanSize(TrafficLeisureSetAct.this, quota*1024);

                        //设置起止时间
                        String startTime = (String) startTSpinner.getSelectedItem();
                        String stopTime = (String) stopTSpinner.getSelectedItem();
                        // The hour is taken from the first two characters of the chosen label, so
                        // a label starting with 08 gives 8; a label that is shorter than two
                        // characters or does not start with digits throws here.
                        int beginHour = Integer.parseInt(startTime.substring(0, 2));
                        int endHour = Integer.parseInt(stopTime.substring(0, 2));
                        TrafficFlowQuery.setIdleTimePeriod(TrafficLeisureSetAct.this, beginHour, endHour);

                        // The screen closes only after both writes, so an amount that is rejected
                        // above keeps it open and saves neither the amount nor the hours.
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };

        switchBtn.setOnClickListener(onClickListener);
        mConBtn.setOnClickListener(onClickListener);

        // Runs once at setup so the rows match the switch; this also writes the stored enabled
        // flag back unchanged.
        checkAvailability(switchBtn.isChecked());
    }

    /**
     * Shows or hides all four rows together and saves the flag on every call, so toggling the
     * switch takes effect without pressing confirm; INVISIBLE keeps the rows' layout space.
     */
    private void    checkAvailability(boolean available) {
        if (available) {
            mSAmountV.setVisibility(View.VISIBLE);
            mStartTimeV.setVisibility(View.VISIBLE);
            mStopTimeV.setVisibility(View.VISIBLE);
            mConBtn.setVisibility(View.VISIBLE);
        }
        else {
            mSAmountV.setVisibility(View.INVISIBLE);
            mStartTimeV.setVisibility(View.INVISIBLE);
            mStopTimeV.setVisibility(View.INVISIBLE);
            mConBtn.setVisibility(View.INVISIBLE);
        }

        TrafficFlowQuery.setIdlePlanStatEnabled(this, available);
    }
}
