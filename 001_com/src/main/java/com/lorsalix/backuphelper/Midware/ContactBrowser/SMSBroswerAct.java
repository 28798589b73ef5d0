/*
 * Shows backed-up SMS conversations from the chosen machine and snapshot as a list, and lets the
 * user pick conversations unless the work state is BROWSE. onCreate wires the title-bar and bottom
 * buttons, then loads data on a worker thread through the backup driver. The result comes back to
 * the UI thread as a Notify posted to m_handler, where it fills mapInfoAll and listInfoDispaly and
 * builds the adapter. The selection lives in listSelectInfoAddress as address keys, shared by the
 * select-all checkbox, row taps and row checkboxes, with notifyCheckBox keeping the select-all box
 * in step. Tapping a row outside select mode opens SMSDetailAct for that conversation.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserSMS;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SMSBroswerAct extends ActivityEx {

    // 基础组件
    TextView            text_title;
    Button              btn_edit;
    CheckBox            m_checkbox;
    Button              btn_ok;
    Button              btn_cancel;
    ViewGroup           lay_bottom;
    ListView            m_listSummary;
    SMSSummaryAdapter   m_adapter;
    /**
     * True while checkboxes and the bottom bar are shown; it starts false, so the screen opens in
     * plain list mode.
     */
    boolean             m_bIsSelectMode;

    // 信息
    HashMap<String,ArrayListEx<HistorySMSCommon.SmsInfo>> mapInfoAll                    = new HashMap<>();
    /**
     * The adapter takes each entry's strAddress and looks up that address's message group in
     * mapInfoAll, which getInfoFromBKDV fills at the same time.
     */
    ArrayListEx<HistorySMSCommon.SmsInfo>                 listInfoDispaly               = new ArrayListEx<>();      // 列表显示信息
    ArrayListEx<String>                                   listAllInfoAddress            = new ArrayListEx<>();      // 所有的信息地址
    /**
     * Holds address keys only; each add path checks contains first and select-all copies unique
     * map keys, so a key appears at most once, which the size comparison in notifyCheckBox relies
     * on.
     */
    ArrayListEx<String>                                   listSelectInfoAddress         = new ArrayListEx<>();      // 选中的List
    /**
     * Decoded avatar cache keyed by address, filled lazily by getBitMapByHistoryCall so a row
     * rebound while scrolling does not decode its photo bytes again.
     */
    HashMap<String,android.graphics.Bitmap>               mapHeader                     = new HashMap<>();          // 所有头像信息

    // 消息处理
    private Handler m_handler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            if(msg.obj != null && ActCmn.Notify.class.isInstance(msg.obj))
            {
                ActCmn.Notify n = (ActCmn.Notify)(msg.obj);
                n.onNotify();
            }
        }
    };

    // 向主线程发送Notify数据
    private void sendNotify(ActCmn.Notify n)
    {
        // A pooled message carries the callback, which is how the worker thread gets UI work done
        // on the main thread.
        Message msg = Message.obtain();
        msg.obj = n;
        m_handler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sms_broswer);
        LayoutInflater m_inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Title的属性部分
        ViewGroup root      = (ViewGroup)findViewById(R.id.root);

        // Inflated with attachToRoot false so it can be added to customLayRight below rather than
        // to root.
        View        lay_titlebar_right  = m_inflater.inflate(R.layout.lay_titlebar_contact_right_default, root, false);
        ViewGroup   customLayRight      = (ViewGroup)findViewById(R.id.customLayRight);
        customLayRight.addView(lay_titlebar_right);

        text_title      = (TextView)findViewById(R.id.customcaptiontext);
        btn_edit        = (Button)findViewById(R.id.btn_edit);
        m_checkbox      = (CheckBox)findViewById(R.id.checkbox_all);
        btn_ok          = (Button)findViewById(R.id.btn_ok);
        btn_cancel      = (Button)findViewById(R.id.btn_cancel);
        lay_bottom      = (ViewGroup)findViewById(R.id.lay_bottom);
        m_listSummary   = (ListView)findViewById(R.id.list_summary);

        text_title.setText(R.string.title_activity_sms);
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button only enters select mode; leaving it goes through cancel or the
                // back key.
                if(m_bIsSelectMode)
                    return;
                changeSelectMode();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (m_bIsSelectMode) {
                    changeSelectMode();
                }
            }
        });

        // 全选与全取消
        m_checkbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checking copies every key from listAllInfoAddress rather than sharing that list,
                // so later row toggles never alter the full key list; unchecking empties the
                // selection.
                if (m_checkbox.isChecked()) {
                    listSelectInfoAddress.clear();
                    listSelectInfoAddress.addAll(listAllInfoAddress);
                } else {
                    listSelectInfoAddress.clear();
                }
                // 必须控制更新Adapter中的状态和数据
                m_adapter.notifyDataSetChanged();
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayListEx<HistorySMSCommon.SmsInfo> listSelectInfos;
                // Gathers every message of the selected conversations; only the count of the
                // result is logged here.
                listSelectInfos = getAllSelectInfo(listSelectInfoAddress);
                Log.e("202", ""+listSelectInfos.size());
            }
        });

        // setOnClickListener keeps one listener per view, so this assignment is the one cancel
        // clicks reach; it behaves like the earlier one.
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (m_bIsSelectMode) {
                    changeSelectMode();
                }
            }
        });

        // 开始获取短信数据
        showWorkingDlg(getResources().getString(R.string.pgr_tips_getdata));

        // Loading runs off the UI thread while the working dialog is shown; the dialog is hidden
        // only in the Notify posted back below.
        Thread thGetData = new Thread(){
            @Override
            public void run() {
                super.run();
                final ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
                // Queries the backup driver with the method, machine and snapshot chosen in the
                // share driver; workingStepGetter lets the driver ask whether to keep going.
                final CLMBrowserSMS.Core2ExGetSMSInfo broswerInfo = AppMain.GetApplication().getLCC().GetBackupDv()
                        .getSMSInfoList(Common.BAK_EXTERD.UI, sd.getBRMethod(), sd.getBRSelectMachine(), sd.getBRSelectSnapshot(), workingStepGetter);

                ActCmn.Notify notify = new ActCmn.Notify() {
                    @Override
                    public void onNotify() {
                        // Runs on the UI thread, so filling the shared map and list here cannot
                        // race with the adapter reading them; listAllInfoAddress is rebuilt only
                        // when the parse reports success.
                        if(HistorySMSCommon.getInfoFromBKDV(broswerInfo, mapInfoAll, listInfoDispaly))
                        {
                            listAllInfoAddress = getAllNumList(mapInfoAll);
                        }
                        // The adapter stores references to mapInfoAll and listInfoDispaly, so it
                        // reads the same objects filled just above.
                        m_adapter   = new SMSSummaryAdapter(SMSBroswerAct.this, mapInfoAll, listInfoDispaly);
                        m_listSummary.setAdapter(m_adapter);
                        hideWorkingDlg();
                        // An empty result shows a background message on the root layout instead of
                        // a blank list.
                        if(listInfoDispaly.isEmpty()){
                            UIWRLayout rl = (UIWRLayout) getRootView();
                            rl.setBackgroundText(getResources().getString(R.string.bkg_nobackupsms));
                        }
                    }
                };

                sendNotify(notify);
            }
        };
        thGetData.start();

        // Runs before loading finishes; it only changes visibility, so it does not need the
        // adapter yet.
        initDisplayMode();
    }

    // 初始化模式
    public void initDisplayMode()
    {
        ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
        // In BROWSE state nothing can be selected, so the edit button and the select controls are
        // all hidden; other states show either the edit button or the select controls according to
        // m_bIsSelectMode.
        switch(sd.getBRWorkState())
        {
            case BROWSE:
                m_checkbox.setVisibility(View.GONE);
                lay_bottom.setVisibility(View.GONE);
                btn_edit.setVisibility(View.GONE);
                break;
            default:
                if(m_bIsSelectMode)
                {
                    m_checkbox.setVisibility(View.VISIBLE);
                    lay_bottom.setVisibility(View.VISIBLE);
                    btn_edit.setVisibility(View.GONE);
                    break;
                }
                else
                {
                    m_checkbox.setVisibility(View.GONE);
                    lay_bottom.setVisibility(View.GONE);
                    btn_edit.setVisibility(View.VISIBLE);
                    break;
                }
        }
    }

    /**
     * Relies on the list's adapter being the SMSSummaryAdapter installed by the load callback; the
     * adapter gets the new mode and redraws so the row checkboxes appear or disappear.
     */
    public void changeSelectMode() {
        // Both directions clear the selection, so each entry into select mode starts with nothing
        // picked.
        m_bIsSelectMode = !m_bIsSelectMode;
        if(m_bIsSelectMode)
        {
            m_checkbox.setVisibility(View.VISIBLE);
            lay_bottom.setVisibility(View.VISIBLE);
            btn_edit.setVisibility(View.GONE);
            listSelectInfoAddress.clear();
            // With the selection just emptied, this unchecks a select-all box left checked from an
            // earlier round.
            notifyCheckBox();
        }
        else
        {
            m_checkbox.setVisibility(View.GONE);
            lay_bottom.setVisibility(View.GONE);
            btn_edit.setVisibility(View.VISIBLE);
            listSelectInfoAddress.clear();
        }
        ((SMSSummaryAdapter)m_listSummary.getAdapter()).setIsSelectMode(m_bIsSelectMode);
        ((SMSSummaryAdapter)m_listSummary.getAdapter()).notifyDataSetChanged();
    }

    public void notifyCheckBox() {
        if (m_bIsSelectMode) {
            // Checked only when every key is selected and there is at least one; for example 3
            // conversations with 3 selected checks it, while 2 of 3, or 0 of 0, unchecks it.
            if(listAllInfoAddress.size() != listSelectInfoAddress.size() || listAllInfoAddress.size() <= 0) {
                // setChecked is called only on a change and does not fire the click listener, so
                // the selection list is left as it is.
                if(m_checkbox.isChecked()) m_checkbox.setChecked(false);
                return;
            }else{
                if(!m_checkbox.isChecked()){
                    m_checkbox.setChecked(true);
                }
            }
        }
    }

    /**
     * Binds one row per listInfoDispaly entry, showing the first message of that address's group
     * plus its unread and total counts.
     */
    private class SMSSummaryAdapter extends BaseAdapter {
        /**
         * Set from the activity by changeSelectMode and read at bind time, so a mode change needs
         * notifyDataSetChanged to reach rows already on screen.
         */
        private boolean							m_bAdapterSelectMode		= false;
        private HashMap<String,ArrayListEx<HistorySMSCommon.SmsInfo>>	m_mapInfos;		// 所有Adapter中的信息
        private ArrayListEx<HistorySMSCommon.SmsInfo>                   listInfoDispaly;// 显示模块
        private LayoutInflater					m_inflater;
        private Context							m_context;

        /*
         * 初始化构造函数
         */
        public SMSSummaryAdapter(Context context, HashMap<String,ArrayListEx<HistorySMSCommon.SmsInfo>> mapInfo, ArrayListEx<HistorySMSCommon.SmsInfo> listDisplay) {
            m_mapInfos = mapInfo;
            m_context = context;
            m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listInfoDispaly = listDisplay;
        }

        public void setIsSelectMode(boolean bIsSelectMode) {
            m_bAdapterSelectMode = bIsSelectMode;
        }

        @Override
        public int getCount() {
            return listInfoDispaly.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item;
            // Recycled row views come back with their Item holder in the tag, so findViewById runs
            // only for newly inflated rows.
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.adapter_sms_summary,
                        parent, false);
                item = new Item();
                item.image_header = (ImageView) convertView.findViewById(R.id.image_header);
                item.text_name = (TextView) convertView.findViewById(R.id.text_name);
                item.text_body = (TextView) convertView.findViewById(R.id.text_body);
                item.text_prop = (TextView) convertView.findViewById(R.id.text_prop);
                item.checkbox_select = (CheckBox) convertView.findViewById(R.id.checkbox_select);
                item.lay_root = (ViewGroup) convertView.findViewById(R.id.lay_root);
                convertView.setTag(item);
            } else {
                item = (Item) convertView.getTag();
            }

            // Each row is found by its display entry's address, and the group's first message
            // supplies the key used for selection.
            ArrayListEx<HistorySMSCommon.SmsInfo> listItemInfos = m_mapInfos.get(listInfoDispaly.get(position).strAddress);
            setItemContent(item, listItemInfos.get(0).strAddress, listItemInfos, m_bAdapterSelectMode);

            return convertView;
        }

        /*
         * 负责单条短信摘要的设置
         */
        private boolean setItemContent(final Item item, final String strKey, final ArrayListEx<HistorySMSCommon.SmsInfo> infos,
                                       final boolean bIsSelectMode) {

            final HistorySMSCommon.SmsInfo info = infos.get(0);
            if (item == null || info == null) {
                return false;
            }
            // 设置头像
            android.graphics.Bitmap bitmap = getBitMapByHistoryCall(info);
            // The default contact icon is used when there is no photo or it fails to decode;
            // setting it explicitly also replaces an avatar left over in a recycled view.
            if(bitmap != null){
                item.image_header.setImageBitmap(bitmap);
            }else{
                item.image_header.setImageResource(R.mipmap.ic_filter_contact);
            }

            // 设置Item的主要内容
            if (info.strName == null) {
                item.text_name.setText(info.strAddress);
            } else {
                item.text_name.setText(info.strName);
            }
            item.text_body.setText(info.strBody);

            // 设置Item右部的属性
            int nNotReadCount = 0;
            // Counts messages whose strRead is "0" as unread; for example 5 messages with 2 unread
            // give the label "2 / 5".
            for (HistorySMSCommon.SmsInfo infoTmp : infos) {
                if (infoTmp.strRead.equals("0")) {
                    nNotReadCount++;
                }
            }
            String strPer = "%d / %d";
            strPer = String.format(strPer, nNotReadCount, infos.size());
            item.text_prop.setText(strPer);

            // Listeners are replaced on every bind, so a recycled row acts on the conversation it
            // now shows rather than the one it was first built for.
            item.lay_root.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // In select mode a row tap toggles the checkbox and the selection list
                    // together, then refreshes the select-all box.
                    if (bIsSelectMode) {
                        if (item.checkbox_select.isChecked()) {
                            if (listSelectInfoAddress.contains(strKey)) {
                                listSelectInfoAddress.remove(strKey);
                            }
                            item.checkbox_select.setChecked(false);
                        } else {
                            if (!listSelectInfoAddress.contains(strKey)) {
                                listSelectInfoAddress.add(strKey);
                            }
                            item.checkbox_select.setChecked(true);
                        }
                        notifyCheckBox();
                    } else {
                        // Outside select mode the conversation is written to a temp file for
                        // SMSDetailAct; if writing fails, the messages travel in the intent under
                        // "data" instead.
                        if (HistorySMSCommon.WriteInfo2TempFile(infos)) {
                            Intent intent = new Intent(m_context, SMSDetailAct.class);
                            m_context.startActivity(intent);
                        }else {
                            Intent intent = new Intent(m_context, SMSDetailAct.class);
                            intent.putExtra("data",infos);
                            m_context.startActivity(intent);
                        }
                    }
                }
            });

            /*
             * 设置选择框是否显示与状态
             */
            if (!bIsSelectMode) {
                item.checkbox_select.setVisibility(View.GONE);
            }else{
                item.checkbox_select.setVisibility(View.VISIBLE);
            }

            // 判断选中状态是否应该发生改变,由于做全选操作
            if (bIsSelectMode) {
                // The checked state is read back from the selection list on each bind, which is
                // how select-all and recycled rows show the right state.
                boolean bIsSelect = listSelectInfoAddress.contains(strKey);
                item.checkbox_select.setChecked(bIsSelect);
                item.checkbox_select.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // isChecked already reflects the user's tap here, so the selection list
                        // follows the checkbox's new state.
                        if (item.checkbox_select.isChecked()) {
                            if (!listSelectInfoAddress.contains(strKey)) {
                                listSelectInfoAddress.add(strKey);
                            }
                        } else {
                            if (listSelectInfoAddress.contains(strKey)) {
                                listSelectInfoAddress.remove(strKey);
                            }
                        }
                        notifyCheckBox();
                    }
                });
            }
            return true;
        }

        private class Item {
            ImageView image_header;
            TextView text_name;
            TextView text_body;
            TextView text_prop;
            CheckBox checkbox_select;
            ViewGroup lay_root;
        }
    }

    public ArrayListEx<String> getAllNumList(HashMap<String,ArrayListEx<HistorySMSCommon.SmsInfo>> mapInfos) {

        // Returns the map's keys in HashMap iteration order, or an empty list for a null map.
        ArrayListEx<String> list = new ArrayListEx<>();
        if (mapInfos != null) {
            Set<String> ketSet = mapInfos.keySet();
            Iterator<String> iterator = ketSet.iterator();
            while (iterator.hasNext()) {
                list.add(iterator.next());
            }
        }
        return list;
    }

    private ArrayListEx<HistorySMSCommon.SmsInfo> getAllSelectInfo(ArrayListEx<String> listSelect) {
        ArrayListEx<HistorySMSCommon.SmsInfo> listInfos = new ArrayListEx<>();
        // Appends whole message groups in selection order; keys missing from mapInfoAll are
        // skipped.
        for (int i = 0; i < listSelect.size(); i++) {
            String strKey = listSelect.get(i);
            if (mapInfoAll.containsKey(strKey)) {
                ArrayListEx<HistorySMSCommon.SmsInfo> listSms = mapInfoAll
                        .get(strKey);
                listInfos.addAll(listSms);
            }
        }
        return listInfos;
    }

    /**
     * 选择模式下返回键退出选择模式
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // In select mode, back leaves select mode and consumes the key; otherwise default handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && m_bIsSelectMode) {
            changeSelectMode();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public Bitmap getBitMapByHistoryCall(HistorySMSCommon.SmsInfo info) {
        Bitmap  bitmap;
        // Returns null when there are no photo bytes; a decoded bitmap is cached per address, and
        // a failed decode is not cached, so it is tried again on the next bind.
        if (info.btPhoto == null)
        {
            bitmap = null;
        }
        else
        {
            bitmap = mapHeader.get(info.strAddress);
            if (null == bitmap)
            {
                bitmap = BitmapFactory.decodeByteArray(info.btPhoto, 0, info.btPhoto.length);
                if(bitmap != null) mapHeader.put(info.strAddress, bitmap);
            }
        }
        return bitmap;
    }

    // Circuit Break
    boolean                 bKeepWorking = true;

    // Working Step
    WorkingStepGetter       workingStepGetter = new WorkingStepGetter() {
        // Reports bKeepWorking, which starts true, to the backup driver while it loads.
        @Override
        public boolean CheckNeedKeepWorking() {
            return bKeepWorking;
        }
    };
}
