/*
 * Shows the traffic alert switch in the same layout as the daily quota screen. It stores the
 * on/off state in UserSharedPrefs, which it obtains from the application's LogicControlCenter. The
 * limit row and Confirm button appear only while the stored flag is on, and a shared click
 * listener tells the switch from Confirm by view id.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.TrafficMgrAct;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWRRPBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.SwitchBtn.UIWSwitchBtn;

public class TrafficHyperbaricAlertAct extends ActivityEx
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
        setTitle(R.string.traffic_hyperbaric_alert);
        // The cast requires the application object to be AppMain, which supplies the
        // LogicControlCenter that holds the user preferences.
        AppMain am = (AppMain) getApplication();
        LogicControlCenter lcc=am.getLCC();
        final UserSharedPrefs usp = lcc.getUserSharedPerfs();

        final UIWRRPBtn conBtn = (UIWRRPBtn)findViewById(R.id.btn_confirm);
        TextView settingName = (TextView)findViewById(R.id.name);
        final UIWSwitchBtn switchBtn = (UIWSwitchBtn)findViewById(R.id.button);
        TextView nameTxt = (TextView)findViewById(R.id.row_name);
        TextView unitTxt = (TextView)findViewById(R.id.row_unit);
        settingName.setText(getResources().getString(R.string.traffic_hyperbaric_alert));
        nameTxt.setText(getResources().getString(R.string.traffic_quota_limit));
        // Unlike the daily quota screen, the limit field is not prefilled from any stored value
        // here.
        unitTxt.setText("M");

        final ViewGroup tableEditTxt = (ViewGroup)findViewById(R.id.table);
        // Visibility is checked before the stored flag sets it below, so focus follows the
        // layout's default visibility.
        if (tableEditTxt.getVisibility() == View.VISIBLE)
        {
            tableEditTxt.requestFocus();
        }
        // The switch state and the row visibility both come from the same stored flag at start.
        switchBtn.setChecked(usp.getTrafficbHyperAlert());
        if(usp.getTrafficbHyperAlert())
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
                        // Stores the switch state, then reads it back from the preferences so the
                        // rows match what was saved.
                        usp.setTrafficHyperAlert(switchBtn.isChecked());
                        if(usp.getTrafficbHyperAlert())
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
                        row_edittxt.getText().toString();
                        break;
                }
            }
        };

        switchBtn.setOnClickListener(onClickListener);
        conBtn.setOnClickListener(onClickListener);
    }
}
