/*
 * Loads the contacts stored in a backup snapshot and shows them in a searchable list, with an
 * optional multi-select mode. onCreate builds the UI, then starts a worker thread that fetches the
 * contact data through the backup driver. The fetch uses the method, machine and snapshot chosen
 * in the share driver. The result is wrapped in a Notify and posted to m_handler, so the list and
 * adapter are filled on the UI thread. Three lists are kept in step: all loaded contacts, the ones
 * the current search shows, and the ones the user has ticked. The select-all checkbox, the search
 * box and the row checkboxes all update the ticked list.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserContact;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayout;

import java.util.HashMap;

public class ContactBroswerAct extends ActivityEx {

    /**
     * Every contact decoded from the backup; filled once by the load callback and only read after
     * that, as the source for searches.
     */
    ArrayListEx<ContactCommon.ContactInfo> listAllInfos = new ArrayListEx<>();

    /**
     * Contacts ticked in select mode. Every search and every switch of mode empties it, so it only
     * holds entries from the current listDispaly.
     */
    ArrayListEx<ContactCommon.ContactInfo> listInfosSelect = new ArrayListEx<>();

    /**
     * Contacts the list currently shows. A search replaces this reference with a new list, so the
     * adapter must be handed the new list through setData.
     */
    ArrayListEx<ContactCommon.ContactInfo> listDispaly = new ArrayListEx<>();

    /**
     * Decoded head bitmaps keyed by the MD5 string of their photo bytes, so contacts with
     * identical photos share one bitmap and each photo is decoded once.
     */
    HashMap<String, Bitmap> mapHeader = new HashMap<>();

    CheckBox m_checkbox;

    Button btn_edit;

    Button  btn_ok;

    Button  btn_cancel;

    EditText m_editSerch;

    ViewGroup lay_bottom;

    ListView m_listSummary;

    TextView text_title;

    ContactSummaryAdapter m_adapter;

    /**
     * True while the row checkboxes, select-all box and bottom buttons are shown; changeSelectMode
     * is the only place that flips it.
     */
    boolean m_bIsSelectMode = false;

    boolean bKeepWorking = true;

    /**
     * Handed to the backup driver's fetch so it can ask whether to keep going; it reports
     * bKeepWorking.
     */
    WorkingStepGetter workingStepGetter = new WorkingStepGetter() {
        @Override
        public boolean CheckNeedKeepWorking() {
            return bKeepWorking;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_contact_broswer);

        // The right part of the title bar is inflated separately and added to customLayRight, so
        // the edit button and select-all box are looked up in that view rather than in the
        // activity layout.
        LayoutInflater m_inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup root = (ViewGroup) findViewById(R.id.root);
        View lay_titlebar_right = m_inflater.inflate(R.layout.lay_titlebar_contact_right_default, root, false);
        ViewGroup customLayRight = (ViewGroup) findViewById(R.id.customLayRight);
        customLayRight.addView(lay_titlebar_right);
        text_title = (TextView) findViewById(R.id.customcaptiontext);
        btn_edit = (Button) lay_titlebar_right.findViewById(R.id.btn_edit);
        m_checkbox = (CheckBox) lay_titlebar_right.findViewById(R.id.checkbox_all);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        lay_bottom = (ViewGroup) findViewById(R.id.lay_bottom);
        m_editSerch = (EditText) findViewById(R.id.edit_search);;
        m_listSummary= (ListView) findViewById(R.id.list_summary);
        //初始化ui
        text_title.setText(R.string.title_activity_contact);
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!m_bIsSelectMode)
                {
                    changeSelectMode();
                }
            }
        });
        m_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled itself when onClick runs, so isChecked gives
                // the new state: checked selects every displayed contact, unchecked selects none.
                if (m_checkbox.isChecked())
                {
                    listInfosSelect.clear();
                    listInfosSelect.addAll(listDispaly);
                }
                else
                {
                    listInfosSelect.clear();
                }
                m_adapter.notifyDataSetChanged();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("202","" + listInfosSelect.size());
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_bIsSelectMode)
                {
                    changeSelectMode();
                }
            }
        });

        m_editSerch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String strQuery = s.toString();
                // Any selection is dropped on each keystroke because the displayed set is about to
                // change; notifyCheckBox then clears the select-all box to match.
                listInfosSelect.clear();
                notifyCheckBox();
                // queryByName filters listAllInfos by the query and returns the list to show,
                // which replaces listDispaly and is passed on to the adapter below.
                listDispaly = ContactCommon.queryByName(strQuery,listAllInfos);
                ((ContactSummaryAdapter)m_listSummary.getAdapter()).setData(listDispaly);
                ((ContactSummaryAdapter)m_listSummary.getAdapter()).notifyDataSetChanged();
                UIWRLayout rl = (UIWRLayout) getRootView();
                // An empty result shows a "no matching contact" hint as the root layout's
                // background text; any hit clears it.
                if (listDispaly.isEmpty())
                {
                    rl.setBackgroundText(getResources().getString(R.string.bkg_nosearchedcontact));
                }
                else
                {
                    rl.setBackgroundText("");
                }
            }
        });

        // The working dialog stays up until the load callback calls hideWorkingDlg on the UI
        // thread.
        showWorkingDlg(getResources().getString(R.string.pgr_tips_getdata));
        Thread thGetData = new Thread(){
            @Override
            public void run() {
                super.run();
                //拿到备份数据
                ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
                // Runs off the UI thread. It passes the backup method, machine and snapshot chosen
                // in the share driver, plus the keep-working getter.
                final CLMBrowserContact.Core2ExGetContactInfo broswerInfo = AppMain.GetApplication().getLCC().GetBackupDv().getContactInfoList(Common.BAK_EXTERD.UI, sd.getBRMethod(), sd.getBRSelectMachine(), sd.getBRSelectSnapshot(), workingStepGetter);
                // Captures broswerInfo so that decoding it into listAllInfos and touching views
                // happen in onNotify, which m_handler runs on the UI thread.
                class NotifyImpl extends ActCmn.Notify {
                    @Override
                    public void onNotify() {
                        if (ContactCommon.getInfoFromBKDV(broswerInfo, listAllInfos, getResources().getConfiguration().locale))
                        {
                            // listDispaly only gets contacts when getInfoFromBKDV reports success;
                            // otherwise the list stays empty and the "no backed-up contact" hint
                            // is shown.
                            listDispaly.addAll(listAllInfos);
                        }
                        //拿到数据后，初始化adapter
                        m_adapter = new ContactSummaryAdapter(ContactBroswerAct.this,listDispaly);
                        m_listSummary.setAdapter(m_adapter);
                        hideWorkingDlg();
                        if (listDispaly.isEmpty())
                        {
                            UIWRLayout rl = (UIWRLayout) getRootView();
                            rl.setBackgroundText(getResources().getString(R.string.bkg_nobackupcontact));
                        }
                    }
                }
                sendNotify(new NotifyImpl());
            }
        };
        thGetData.start();
        // Runs right away while the data is still loading, so the buttons start in the right
        // state; m_bIsSelectMode is still false here.
        initDisplayMode();
    }

    //在显示之前调用，只会在初始化时调用一次
    public void initDisplayMode()
    {
        ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
        // In BROWSE state the selection controls and the edit button are all hidden, so select
        // mode can't be entered. In any other state the controls follow m_bIsSelectMode.
        switch (sd.getBRWorkState())
        {
            case BROWSE:
                m_checkbox.setVisibility(View.GONE);
                lay_bottom.setVisibility(View.GONE);
                btn_edit.setVisibility(View.GONE);
                break;
            default:
                if (m_bIsSelectMode)
                {
                    m_checkbox.setVisibility(View.VISIBLE);
                    lay_bottom.setVisibility(View.VISIBLE);
                    btn_edit.setVisibility(View.GONE);
                }
                else
                {
                    m_checkbox.setVisibility(View.GONE);
                    lay_bottom.setVisibility(View.GONE);
                    btn_edit.setVisibility(View.VISIBLE);
                }
                break;
        }

    }

    /**
     * Flips the mode, shows or hides the selection controls, and empties the selection either way.
     * It then pushes the new mode to the adapter so the rows redraw with or without their
     * checkboxes.
     */
    public void changeSelectMode()
    {
        m_bIsSelectMode = !m_bIsSelectMode;
        if (m_bIsSelectMode)
        {
            m_checkbox.setVisibility(View.VISIBLE);
            lay_bottom.setVisibility(View.VISIBLE);
            btn_edit.setVisibility(View.GONE);
            listInfosSelect.clear();
            notifyCheckBox();
        }
        else
        {
            m_checkbox.setVisibility(View.GONE);
            lay_bottom.setVisibility(View.GONE);
            btn_edit.setVisibility(View.VISIBLE);
            listInfosSelect.clear();
        }

        ((ContactSummaryAdapter)m_listSummary.getAdapter()).setIsSelectMode(m_bIsSelectMode);
        ((ContactSummaryAdapter)m_listSummary.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Keeps the select-all box in step with the row selection, and only in select mode. Example: 3
     * shown and 3 ticked gives checked; 3 shown and 2 ticked, or 0 shown and 0 ticked, gives
     * unchecked.
     */
    public void notifyCheckBox()
    {
        if (m_bIsSelectMode)
        {
            // The size > 0 test keeps an empty list, where 0 == 0, from showing as all selected.
            if (listDispaly.size() == listInfosSelect.size() && listDispaly.size() > 0)
            {
                if (!m_checkbox.isChecked())
                {
                    m_checkbox.setChecked(true);
                }
            }
            else
            {
                if (m_checkbox.isChecked())
                {
                    m_checkbox.setChecked(false);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 接口：UI线程消息通知
    ///////////////////////////////////////////////////////////////////////////
    private void sendNotify(ActCmn.Notify n)
    {
        // Message.obtain reuses a pooled message; the Notify rides in obj and is run by m_handler.
        Message msg = Message.obtain();
        msg.obj = n;
        m_handler.sendMessage(msg);
    }

    /**
     * Created as a field while the activity is built, so it is bound to the UI thread's looper and
     * onNotify runs there. Messages whose obj is not a Notify are ignored.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void dispatchMessage(android.os.Message msg) {
            if (msg.obj != null && ActCmn.Notify.class.isInstance(msg.obj)) {
                ActCmn.Notify n = (ActCmn.Notify) msg.obj;
                n.onNotify();
            }
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean handled = true;
        // Back while in select mode only leaves select mode; any other key, or Back outside select
        // mode, goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && m_bIsSelectMode)
        {
            changeSelectMode();
        }
        else
        {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    /**
     * Binds each ContactInfo to a row of avatar, name and checkbox. It reads and changes the
     * activity's listInfosSelect directly.
     */
    private class ContactSummaryAdapter extends BaseAdapter{

        private Context m_context;

        private LayoutInflater m_inflater;

        private ArrayListEx<ContactCommon.ContactInfo> m_listInfo;

        private boolean m_bAdapterIsSelectMode;

        public ContactSummaryAdapter(Context context, ArrayListEx<ContactCommon.ContactInfo> listInfos)
        {
            m_context = context;
            m_listInfo = listInfos;
            m_inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Swaps the backing list without redrawing; callers follow up with notifyDataSetChanged.
         */
        public void setData(ArrayListEx<ContactCommon.ContactInfo> infos)
        {
            this.m_listInfo = infos;
        }

        public void setIsSelectMode(boolean bIsSelectMode)
        {
            this.m_bAdapterIsSelectMode = bIsSelectMode;
        }

        @Override
        public int getCount() {
            return m_listInfo.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            Item item;
            // Rows are recycled: a new view gets its child views cached in an Item tag, and a
            // reused view reads them back from the tag.
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.adapter_contact_summary, parent, false);
                item = new Item();
                item.lay_root = (ViewGroup)convertView.findViewById(R.id.lay_root);
                item.image_header = (ImageView) convertView.findViewById(R.id.image_header);
                item.text_name = (TextView) convertView.findViewById(R.id.text_name);
                item.checkbox_select = (CheckBox)convertView.findViewById(R.id.checkbox_select);
                convertView.setTag(item);
            } else {
                item = (Item)convertView.getTag();
            }

            final ContactCommon.ContactInfo info = m_listInfo.get(position);
            final boolean bIsSelectMode = m_bAdapterIsSelectMode;
            final ContactSummaryAdapter.Item m_pItem = item;

            setItemContent(m_pItem,info,bIsSelectMode);

            return convertView;
        }

        /**
         * Every listener is set again on each bind, because a recycled row may have shown a
         * different contact before and its old listeners would capture that contact.
         */
        public void setItemContent(final Item item,final ContactCommon.ContactInfo info, final boolean bIsSelectMode)
        {
            //联系人头像
            Bitmap bitmap = getBitMapByHistoryCall(info);
            // A null bitmap, from no photo bytes or a failed decode, falls back to the default
            // contact icon.
            if (bitmap != null)
            {
                item.image_header.setImageBitmap(bitmap);
            }
            else
            {
                item.image_header.setImageResource(R.mipmap.ic_filter_contact);
            }
            //联系人姓名
            if (!AlgoString.isEmpty(info.strDisplayName))
            {
                item.text_name.setText(info.strDisplayName);
            }
            else
            {
                item.text_name.setText(R.string.calllog_name_none);
            }
            //点击
            item.lay_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the row reads the old checkbox state and toggles it by hand, unlike
                    // the checkbox's own listener. The contains checks keep the selection free of
                    // duplicates.
                    if (bIsSelectMode)
                    {
                        if (item.checkbox_select.isChecked())
                        {
                            if (listInfosSelect.contains(info))
                            {
                                listInfosSelect.remove(info);
                            }
                            item.checkbox_select.setChecked(false);
                        }
                        else
                        {
                            if (!listInfosSelect.contains(info))
                            {
                                listInfosSelect.add(info);
                            }
                            item.checkbox_select.setChecked(true);
                        }
                        notifyCheckBox();
                    }
                    else
                    {
                        // Outside select mode a tap opens the detail screen with the ContactInfo
                        // as the "data" extra.
                        Intent intent = new Intent(ContactBroswerAct.this, ContactDetailAct.class);
                        intent.putExtra("data", info);
                        startActivity(intent);
                    }
                }
            });

            if (!bIsSelectMode)
            {
                item.checkbox_select.setVisibility(View.GONE);
            }
            else
            {
                item.checkbox_select.setVisibility(View.VISIBLE);
                // The ticked state is rebuilt from listInfosSelect and not from the recycled view,
                // so a reused row never shows another contact's tick.
                boolean bIsSelect = listInfosSelect.contains(info);
                item.checkbox_select.setChecked(bIsSelect);


                item.checkbox_select.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Here the checkbox has already toggled, so isChecked is the state after
                        // the click.
                        if (item.checkbox_select.isChecked())
                        {
                            if (!listInfosSelect.contains(info))
                            {
                                listInfosSelect.add(info);
                            }
                        }
                        else
                        {
                            if (listInfosSelect.contains(info))
                            {
                                listInfosSelect.remove(info);
                            }
                        }
                        notifyCheckBox();
                    }
                });
            }

        }

        private class Item
        {
            ViewGroup lay_root;
            ImageView image_header;
            TextView text_name;
            CheckBox checkbox_select;
        };


    }

    /**
     * Returns null when there are no photo bytes or they can't be decoded, else a bitmap taken
     * from mapHeader or decoded and then cached.
     */
    public Bitmap getBitMapByHistoryCall(ContactCommon.ContactInfo info)
    {
        Bitmap m_BmpLargeHead = null;
        byte[] btBmp = info.btPhoto;
        if(btBmp == null){
            m_BmpLargeHead = null;
        }
        else {
            // The cache key is a hash of the whole photo, so the same bytes hit the cache even for
            // different ContactInfo objects.
            AlgoMD5 md5 = new AlgoMD5();
            md5.update(btBmp, 0, btBmp.length);
            String strKey = md5.toString();
            m_BmpLargeHead = mapHeader.get(strKey);
            if(m_BmpLargeHead==null) {
                m_BmpLargeHead = BitmapFactory.decodeByteArray(btBmp, 0, btBmp.length);
                // Failed decodes are not cached, so they are tried again on each bind.
                if(m_BmpLargeHead !=null) {
                    mapHeader.put(strKey, m_BmpLargeHead);
                }
            }
        }
        return m_BmpLargeHead;
    }
}
