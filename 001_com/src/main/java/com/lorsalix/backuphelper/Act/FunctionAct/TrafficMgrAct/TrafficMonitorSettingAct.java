/*
 * Shows the traffic-monitor settings screen: a grid built from the fixed m_settings table, plus
 * clear and calibrate buttons. GridViewAdapter turns each table entry into a row whose layout
 * depends on its SETTING_TYPE, and tags the row with an ItemTag so click handlers can act on the
 * string resource id rather than the position. Navigation rows open sub-screens for a result, and
 * any result that is not cancelled is passed back up and closes this screen. Switch rows read and
 * write their state through TrafficFlowQuery. onResume rebinds the grid so the switches show
 * values changed on other screens.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.TrafficMgrAct;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficFlowQuery;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.Service.TrafficService;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWRRPBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

public class TrafficMonitorSettingAct extends ActivityEx {
    /*************************************************************************************************/
    private DialogEx    mOkCancelDlg = null;
    /*************************************************************************************************/
    enum                SETTING_TYPE
    {
        INVALID,
        LABEL,
        BUTTON,
        SWITCH,
        NEXT
    }
    /**
     * One row of the settings table: its kind, and the string resource that labels it and also
     * identifies it in the click handlers.
     */
    class               SettingInfo
    {
        public SETTING_TYPE type = SETTING_TYPE.INVALID;
        /*********************************************************************************************/
        public int stringid;
        /*********************************************************************************************/
        public SettingInfo(SETTING_TYPE type, int stringid) {
            this.type       = type;
            this.stringid   = stringid;
        }
    }
    /**
     * Tag attached to each inflated row. nIndex holds the row's string resource id, not its
     * position, so getView can tell whether a recycled view fits a row and the handlers know which
     * setting was hit.
     */
    class               ItemTag
    {
        SETTING_TYPE type;
        int nIndex;
        ItemTag(SETTING_TYPE _type, int _nIndex) {
            this.type   = _type;
            this.nIndex = _nIndex;
        }
    }
    /**
     * Order here is the display order. Rows are matched to their behaviour by string id, so
     * reordering entries needs no other change, but a new entry needs a matching case in the click
     * switches below.
     */
    private SettingInfo[] m_settings = new SettingInfo[]
            {
                    new SettingInfo(SETTING_TYPE.NEXT,      R.string.traffic_manager),                  // intent
                    new SettingInfo(SETTING_TYPE.SWITCH,    R.string.traffic_show_usage_info_on_statusbar),                 // check
                    new SettingInfo(SETTING_TYPE.NEXT,      R.string.traffic_set_setting),              // intent
                    new SettingInfo(SETTING_TYPE.NEXT,      R.string.traffic_leisure_set_setting),      // intent
                    new SettingInfo(SETTING_TYPE.NEXT,      R.string.traffic_carrier_setting),          // intent
                    new SettingInfo(SETTING_TYPE.SWITCH,    R.string.traffic_daily_auto_send_adjustment_sms),   // check
                    new SettingInfo(SETTING_TYPE.SWITCH,    R.string.traffic_auto_delete_adjustment_sms),   // check
            };
    /*************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.title_activity_setting));

        setContentView(R.layout.act_traffic_monitor_setting);

        // 显示网格项目
        GridView gv = (GridView) findViewById(R.id.gridview);
        // onResume reads the adapter back from the grid and casts it, so the adapter must stay a
        // GridViewAdapter.
        gv.setAdapter(new GridViewAdapter());

        // 设置清除按钮颜色
        UIWRRPBtn clearBtn = (UIWRRPBtn) findViewById(R.id.btn_clear);
        clearBtn.setNormalColor(0xFAFE6059);
        clearBtn.setWaterMarkColor(0xFAFE6059);
        clearBtn.setHoldColor(0xFA5F0501);

        // 设置点击两个按钮之后的处理
        View.OnClickListener clickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switch (v.getId())
                {
                    case R.id.btn_clear:
                        clearStatInfo();
                        break;

                    case R.id.btn_adj:
                        calibrateDataFlowSize();
                        break;

                    default:
                        break;
                }
            }
        };
        findViewById(R.id.btn_adj).setOnClickListener(clickListener);
        findViewById(R.id.btn_clear).setOnClickListener(clickListener);

    }// end onCreate

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Sub-screens are all started with request code 0. Any result other than cancelled is
        // passed to this screen's caller before this screen finishes, so a chain of settings
        // screens closes together; a cancelled result leaves this screen open.
        if(resultCode != Activity.RESULT_CANCELED){
            setResult(resultCode);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Rebinding re-reads each switch from TrafficFlowQuery, so changes made on the screens
        // opened from here show up on return.
        GridView gv = (GridView) findViewById(R.id.gridview);
        GridViewAdapter adapter = (GridViewAdapter)gv.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the carrier query SMS only when both prerequisites exist. Each missing one sends the
     * user to the screen that sets it and stops. Plan size is checked first, so with neither set
     * only the plan screen opens.
     */
    private void calibrateDataFlowSize() {
        // 首先检查数据是否有效
        if( TrafficFlowQuery.getDataPlanSize(this) == 0 ) {
            Toast.makeText(this,getString(R.string.traffic_set_plansize_first),Toast.LENGTH_SHORT).show();
            Intent it = new Intent(this, TrafficSetAct.class);
            startActivity(it);
            return;
        } else if( TrafficFlowQuery.getSmsQueryCode(this).isEmpty() ) {
            Toast.makeText(this,getString(R.string.traffic_set_vender_first),Toast.LENGTH_SHORT).show();
            Intent it = new Intent(this, TrafficCarriersAct.class);
            startActivity(it);
            return;
        }

        TrafficFlowQuery.showSendingMsgToast(this);// 显示发信提示

        // 然后发信校正流量
        TrafficFlowQuery.sendQueryMessage(this);
    }
    /**
     * Asks for confirmation first; the statistics are reset only from the OK callback, and cancel
     * does nothing.
     */
    private void clearStatInfo(){
        String text = getResources().getString(R.string.traffic_clear_stat_info);

        showOKCancelDialog(text, new DialogClickCallback() {
            public void onOk() {
                Toast.makeText(TrafficMonitorSettingAct.this, getString(R.string.traffic_clear_success), Toast.LENGTH_SHORT).show();

                TrafficService.resetFlowStat();
            }

            public void onCancel() {

            }
        });
    }
    /**
     * Returns at once while a dialog is already showing, so repeated taps cannot stack dialogs.
     * Each button dismisses the dialog and clears mOkCancelDlg before it runs the callback, so a
     * callback may open a new dialog.
     */
    public void showOKCancelDialog( String text, final DialogClickCallback callback ){
        if( mOkCancelDlg != null )
            return;

        mOkCancelDlg    = DialogEx.createModalDialog( this, R.layout.dialog_okcancel, false );
        View dlgview    = mOkCancelDlg.getContentView();

        TextView contentView = (TextView)dlgview.findViewById(R.id.text_content);
        contentView.setText(text);

        Button btn = (Button)dlgview.findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mOkCancelDlg.dismiss();
                mOkCancelDlg = null;
                callback.onOk();
            }
        });

        Button btn1 = (Button)dlgview.findViewById(R.id.btn_cancel);
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mOkCancelDlg.dismiss();
                mOkCancelDlg = null;
                callback.onCancel();
            }
        });

        mOkCancelDlg.show();
    }
    /**
     * Lets callers of showOKCancelDialog supply the action for each button.
     */
    private interface DialogClickCallback
    {
        void onOk();
        void onCancel();
    }


    /*************************************************************************************************/
    class GridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount(){
            // One grid cell per table entry. getItem and getItemId just return the position,
            // because rows are looked up in m_settings directly.
            return m_settings.length;
        }
        @Override
        public Object getItem(int position){
            return position;
        }
        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view is reused only when its tag has the same type and string id as this
            // row; otherwise a fresh row is inflated, so a switch layout is never rebound as a
            // navigation row. The tag cast assumes every view passed in came from this adapter.
            if(convertView == null ||
                    (convertView != null && ((ItemTag)convertView.getTag()).type != m_settings[position].type) ||
                    (convertView != null && ((ItemTag)convertView.getTag()).nIndex != m_settings[position].stringid)
                    )
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Each case tags the new view with its type and string id, which the reuse check
                // above and the click handlers below depend on.
                switch (m_settings[position].type)
                {
                    case LABEL:
                        convertView = inflater.inflate(R.layout.widget_setting_label, parent, false);

                        convertView.setTag(new ItemTag(SETTING_TYPE.LABEL, m_settings[position].stringid));
                        break;

                    case BUTTON:
                        convertView = inflater.inflate(R.layout.widget_setting_button, parent, false);

                        convertView.setTag(new ItemTag(SETTING_TYPE.BUTTON, m_settings[position].stringid));
                        break;

                    case SWITCH:
                        convertView = inflater.inflate(R.layout.widget_setting_switch, parent, false);

                        convertView.setTag(new ItemTag(SETTING_TYPE.SWITCH, m_settings[position].stringid));
                        break;

                    case NEXT:
                        convertView = inflater.inflate(R.layout.widget_setting_next, parent, false);

                        convertView.setTag(new ItemTag(SETTING_TYPE.NEXT, m_settings[position].stringid));
                        break;

                    default:
                        return null;
                }

            }

            // 为了保存性能，在 class ItemTag 标签内已经记录了 OnClick 所需要的参数信息
            if(m_settings[position].type != SETTING_TYPE.SWITCH )
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ItemTag item_tag = (ItemTag)v.getTag();

                        switch (item_tag.nIndex) {
                            case R.string.traffic_manager:
                                startActivityForResult(new Intent(TrafficMonitorSettingAct.this, TrafficMgrPrimaryAct.class), 0);
                                break;

                            case R.string.traffic_set_setting:
                                startActivityForResult(new Intent(TrafficMonitorSettingAct.this, TrafficSetAct.class), 0);
                                break;

                            case R.string.traffic_leisure_set_setting:
                                startActivityForResult(new Intent(TrafficMonitorSettingAct.this, TrafficLeisureSetAct.class), 0);
                                break;

                            case R.string.traffic_carrier_setting:
                                startActivityForResult(new Intent(TrafficMonitorSettingAct.this, TrafficCarriersAct.class), 0);
                                break;
                            default:
                                break;
                        }
                    }
                });
            else
            {
                // Switch rows handle clicks on the checkbox itself. The checkbox's grandparent is
                // the tagged row view, so this depends on the checkbox sitting two levels below
                // the row root in the switch layout.
                CheckBox cbox = (CheckBox)convertView.findViewById(R.id.button);
                View vParentParent = (View)cbox.getParent().getParent();
                ItemTag tag = (ItemTag)vParentParent.getTag();

                // The checkbox is set from stored state on every bind, because a reused view could
                // otherwise show the state of an earlier bind.
                switch( tag.nIndex ) {
                    case R.string.traffic_auto_delete_adjustment_sms:
                        cbox.setChecked( TrafficFlowQuery.getAutoDeleteMessageEnabled(TrafficMonitorSettingAct.this) );
                        break;

                    case R.string.traffic_daily_auto_send_adjustment_sms:
                        cbox.setChecked(TrafficFlowQuery.getAutoSendMessageEnabled(TrafficMonitorSettingAct.this));
                        break;
                }

                // Each click writes the new checked state straight to storage; the tagged row is
                // found the same way as above.
                cbox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cboxtemp = (CheckBox)v;

                        View vParentParent = (View)v.getParent().getParent();
                        ItemTag tag = (ItemTag)vParentParent.getTag();

                        switch( tag.nIndex ) {
                            case R.string.traffic_auto_delete_adjustment_sms:
                                TrafficFlowQuery.setAutoDeleteMessageEnabled(
                                        TrafficMonitorSettingAct.this, cboxtemp.isChecked() );

                                break;

                            case R.string.traffic_daily_auto_send_adjustment_sms:
                                TrafficFlowQuery.setAutoSendMessageEnabled(
                                        TrafficMonitorSettingAct.this, cboxtemp.isChecked() );
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            // If a row layout has no icon view, the icon is skipped.
            ImageView ivIcon = (ImageView)convertView.findViewById(R.id.icon);
            if (ivIcon != null)
                ivIcon.setImageResource(R.mipmap.ic_option);

            TextView tv = (TextView)convertView.findViewById(R.id.name);
            tv.setText(getResources().getString(m_settings[position].stringid));

            // Only NEXT rows set the detail text; other row types keep the detail as inflated.
            TextView tv1 = (TextView)convertView.findViewById(R.id.detail);
            if (m_settings[position].type == SETTING_TYPE.NEXT)
            {
                if (m_settings[position].stringid == R.string.setting_button_accountmanage)
                {
                    AppMain             am  = (AppMain)getApplication();
                    LogicControlCenter  lcc = am.getLCC();
                    UserSharedPrefs     usp = lcc.getUserSharedPerfs();
                    if (usp.getSignin())
                    {
                        StringBuilder sb = new StringBuilder(usp.getAccount());
                        int nIndex = sb.indexOf("@");

                        if (nIndex > 0)
                        {
                            sb.replace(nIndex > 1 ? 2 : 1, nIndex - (nIndex > 2 ? (nIndex > 3 ? 2 : 1) : 0), "****");
                        }

                        tv1.setText(sb.toString());
                    }
                    else
                    {
                        tv1.setText(null);
                    }
                }
                else if (m_settings[position].stringid == R.string.item_appmgr_notifications_access)
                {
                    tv1.setText(getResources().getString(R.string.notifications_access_os_require));
                }
                else
                {
                    // Other NEXT rows get their detail cleared, so a reused view does not keep old
                    // text.
                    tv1.setText(null);
                }
            }

            return convertView;
        }
    }// end classGridViewAdapter
    /*************************************************************************************************/


}// end class TrafficMonitorSettingAct
