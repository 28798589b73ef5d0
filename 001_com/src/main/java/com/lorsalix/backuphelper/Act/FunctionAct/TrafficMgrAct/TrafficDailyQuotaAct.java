/*
 * Edits the daily data quota setting. A switch stores whether the quota is on, and a numeric field
 * holds the limit in megabytes. Both values are read and written through TrafficFlowQuery, and the
 * field and Confirm button are shown only while the switch is on. One click listener serves both
 * the switch and Confirm, telling them apart by view id; Confirm saves the parsed value and closes
 * the screen.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.TrafficMgrAct;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficFlowQuery;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWRRPBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.SwitchBtn.UIWSwitchBtn;

public class TrafficDailyQuotaAct extends ActivityEx
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_traffic_setting_switch);

        init();
    }

    public void init()
    {
        setTitle(R.string.traffic_daily_quota);

        final UIWRRPBtn conBtn = (UIWRRPBtn)findViewById(R.id.btn_confirm);
        TextView settingName = (TextView)findViewById(R.id.name);
        final UIWSwitchBtn switchBtn = (UIWSwitchBtn)findViewById(R.id.button);
        TextView nameTxt = (TextView)findViewById(R.id.row_name);
        TextView unitTxt = (TextView)findViewById(R.id.row_unit);
        settingName.setText(getResources().getString(R.string.traffic_daily_quota));
        nameTxt.setText(getResources().getString(R.string.traffic_quota_limit));
        unitTxt.setText("M");
        EditText ratedFlow = (EditText)findViewById(R.id.row_edittxt);
        // Prefills the field with the saved limit as a decimal number.
        ratedFlow.setText(String.valueOf(TrafficFlowQuery.getDailyRatedFlowValue(this)));

        final ViewGroup tableEditTxt = (ViewGroup)findViewById(R.id.table);
        // This checks the table's visibility as the layout leaves it, before the saved flag below
        // sets it, so focus is requested only from the layout default.
        if (tableEditTxt.getVisibility() == View.VISIBLE)
        {
            tableEditTxt.requestFocus();
        }
        boolean enabled = TrafficFlowQuery.getDailyRatedFlowEnabled(this);
        switchBtn.setChecked(enabled);
        // The rows follow the saved flag; when the flag is off, GONE removes them from the layout
        // instead of leaving blank space.
        if (enabled)
        {
            conBtn.setVisibility(View.VISIBLE);
            tableEditTxt.setVisibility(View.VISIBLE);
        }
        else
        {
            conBtn.setVisibility(View.GONE);
            tableEditTxt.setVisibility(View.GONE);
        }

        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.button:
                        // The switch state is stored first and then read back, so the rows follow
                        // the stored value rather than the widget.
                        TrafficFlowQuery.setDailyRatedFlowEnabled(TrafficDailyQuotaAct.this, switchBtn.isChecked());
                        boolean enabled = TrafficFlowQuery.getDailyRatedFlowEnabled(TrafficDailyQuotaAct.this);
                        if (enabled)
                        {
                            conBtn.setVisibility(View.VISIBLE);
                            tableEditTxt.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            conBtn.setVisibility(View.GONE);
                            tableEditTxt.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.btn_confirm:
                        EditText row_edittxt = (EditText)findViewById(R.id.row_edittxt);
                        String quotaNum = row_edittxt.getText().toString();
                        // An empty or non-numeric entry, or one beyond the long range, saves
                        // nothing and leaves the screen open.
                        long quota;
                        try
                        {
                            // Parses the text as a whole number of megabytes: "500" stores 500,
                            // while "5.5" lands in the catch below.
                            quota = Long.parseLong(quotaNum);
                        }
                        catch (NumberFormatException e)
                        {
                            break;
                        }
                        // Only a successfully parsed value reaches this point, and the screen
                        // closes after saving.
                        TrafficFlowQuery.setDailyRatedFlowValue(TrafficDailyQuotaAct.this, quota);
                        finish();
                        break;
                }
            }
        };

        switchBtn.setOnClickListener(onClickListener);
        conBtn.setOnClickListener(onClickListener);
    }
}
