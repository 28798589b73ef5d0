/*
 * Shows backed-up call log entries as a list grouped by phone number, and can switch into a mode
 * where the user selects groups. onCreate shows a progress dialog and starts a worker thread that
 * asks the backup driver for call history, using the method, machine and snapshot held by the
 * share driver. The result goes back through sendNotify to m_handler, which runs the Notify
 * callback; that callback fills the per-number map and the row list, then builds the adapter.
 * Selection is kept as a list of number keys shared by the "all" checkbox, the row checkboxes and
 * row clicks. notifyCheckBox keeps the "all" box in step with that list, and the edit, cancel and
 * back actions toggle select mode.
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
import com.lorsalix.backuphelper.Common.Message.CLMBrowserHistoryCall;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CalllogBroswerAct extends ActivityEx
{
    TextView                                                                m_textTitle;
    Button                                                                  m_btnEdit;
    Button                                                                  m_btnOk;
    Button                                                                  m_btnCancle;
    ViewGroup                                                               m_vgBottomLay;
    ListView                                                                m_listSummary;

    CallLogSummaryAdapter                                                   m_adapter;

    /**
     * Holds, for each number string key, the list of calls for that number; getView finds a row's
     * group by the strNumber of its display entry.
     */
    HashMap<String, ArrayListEx<HistoryCallCommon.HistoryCallInfo>>         mapInfoAll = new HashMap<>();
    /**
     * Holds one entry per list row; its size is the adapter's row count.
     */
    ArrayListEx<HistoryCallCommon.HistoryCallInfo>                          listInfoDisplay = new ArrayListEx<HistoryCallCommon.HistoryCallInfo>();  //true display data

    /**
     * Replaced as a whole in the load callback with the keys of mapInfoAll; the "all" checkbox
     * copies it and notifyCheckBox compares sizes against it.
     */
    ArrayListEx<String>                                                     listAllInfoNum = new ArrayListEx<>();   //all number
    /**
     * Holds the keys currently selected; it is cleared on every select mode change, and add paths
     * check contains first so no key appears twice.
     */
    ArrayListEx<String>                                                     listSelectInfoNum = new ArrayListEx<>();//select number

    /**
     * Caches decoded contact photos by number, so each number's photo bytes are decoded at most
     * once when decoding succeeds.
     */
    HashMap<String,Bitmap>  mapHeader = new HashMap<String, Bitmap>();

    boolean                                                                 m_bIsSelectMode;
    CheckBox                                                                m_checkbox;

    /**
     * Runs Notify objects posted by sendNotify on the handler's looper thread; messages whose obj
     * is null or not a Notify are ignored.
     */
    private Handler m_handler = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            if( msg.obj != null && ActCmn.Notify.class.isInstance(msg.obj) )
            {
                ActCmn.Notify n = (ActCmn.Notify) msg.obj;
                n.onNotify();
            }
        }
    };
    /**
     * Reported by workingStepGetter to the history fetch, which receives it as its working-step
     * check; it starts as true.
     */
    boolean bKeepWorking = true;
    WorkingStepGetter workingStepGetter = new WorkingStepGetter()
    {
        public boolean CheckNeedKeepWorking()
        {
            return bKeepWorking;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_calllog_broswer);
        LayoutInflater m_inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup root = (ViewGroup) findViewById(R.id.root);

        //titleBar/////////////////////////////////////////////////////////////////////////////////////
        View lay_titlebar_right = m_inflater.inflate(R.layout.lay_titlebar_contact_right_default,root,false);
        ViewGroup customLayRight = (ViewGroup)findViewById(R.id.customLayRight);
        customLayRight.addView(lay_titlebar_right);

        m_textTitle = (TextView)findViewById(R.id.customcaptiontext);
        m_btnEdit       = (Button)      findViewById(R.id.btn_edit);
        m_checkbox      = (CheckBox)    findViewById(R.id.checkbox_all);
        m_btnOk         = (Button)      findViewById(R.id.btn_ok);
        m_btnCancle     = (Button)      findViewById(R.id.btn_cancel);

        m_vgBottomLay   = (ViewGroup)   findViewById(R.id.lay_bottom);
        m_listSummary   = (ListView)    findViewById(R.id.list_summary);
        m_textTitle.setText(R.string.title_activity_calllog);
        // Edit only enters select mode; leaving it is done by cancel or the back key.
        m_btnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                if( !m_bIsSelectMode ) changeSelectMode();
            }
        });
        // Checking copies every key into the selection and unchecking empties it; the adapter
        // refresh then redraws each row's checkbox from listSelectInfoNum.
        m_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if( m_checkbox.isChecked() )
                {
                    listSelectInfoNum.clear();
                    listSelectInfoNum.addAll(listAllInfoNum);
                }
                else
                {
                    listSelectInfoNum.clear();
                }
                m_adapter.notifyDataSetChanged();
            }
        });
        // Gathers every call belonging to the selected numbers; the result is only logged here, by
        // its count.
        m_btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayListEx<HistoryCallCommon.HistoryCallInfo> listSelectInfos = getAllSelectInfo(listSelectInfoNum);
                Log.e("202",""+listSelectInfos.size());
            }
        });
        // Cancel leaves select mode when it is on and does nothing otherwise.
        m_btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( m_bIsSelectMode ) changeSelectMode();
            }
        });

        // The dialog is hidden in the load callback once the list has its adapter.
        showWorkingDlg(getResources().getString(R.string.pgr_tips_getdata));

        // The fetch runs off the UI thread; its result is captured as final and applied in
        // NotifyImpl, which runs through m_handler, so the views and the shared lists are touched
        // only there.
        Thread thGetData = new Thread()
        {
            public void run()
            {
                final ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
                final CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo broswerInfo = AppMain.GetApplication().getLCC().GetBackupDv().getHistoryInfoInfoList(Common.BAK_EXTERD.UI,sd.getBRMethod(),sd.getBRSelectMachine(),sd.getBRSelectSnapshot(),workingStepGetter);
                class NotifyImpl extends ActCmn.Notify
                {
                    @Override
                    public void onNotify()
                    {
                        // getInfoFromBKDV fills mapInfoAll and listInfoDisplay; listAllInfoNum is
                        // rebuilt only when it returns true, so on false it stays empty and the
                        // "all" box selects nothing. The adapter is created either way, and an
                        // empty display list puts a notice text on the root layout.
                        if( HistoryCallCommon.getInfoFromBKDV(broswerInfo,mapInfoAll,listInfoDisplay) )
                        {
                            listAllInfoNum = getAllNumList(mapInfoAll);
                        }
                        m_adapter = new CallLogSummaryAdapter(CalllogBroswerAct.this, mapInfoAll,listInfoDisplay);
                        m_listSummary.setAdapter(m_adapter);
                        hideWorkingDlg();
                        if( listInfoDisplay.isEmpty() )
                        {
                            UIWRLayout rl = (UIWRLayout)getRootView();
                            rl.setBackgroundText(getResources().getString(R.string.bkg_nobackupcalllog));
                        }
                    }
                }
                sendNotify(new NotifyImpl());
            }
        };
        thGetData.start();

        // This runs right after the thread starts, before any data arrives; it only sets
        // visibility, so it does not need the loaded lists.
        initDisplayMode();
    }

    /**
     * In the BROWSE state the edit button, "all" checkbox and bottom bar are all hidden, so select
     * mode cannot be entered. In any other state visibility follows m_bIsSelectMode, which is
     * false at creation, so only the edit button shows.
     */
    public void initDisplayMode()
    {
        ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
        switch(sd.getBRWorkState())
        {
            case BROWSE:
                m_checkbox.setVisibility(View.GONE);
                m_vgBottomLay.setVisibility(View.GONE);
                m_btnEdit.setVisibility(View.GONE);
                break;
            default:
                if( !m_bIsSelectMode )
                {
                    m_checkbox.setVisibility(View.GONE);
                    m_vgBottomLay.setVisibility(View.GONE);
                    m_btnEdit.setVisibility(View.VISIBLE);
                }
                else
                {
                    m_checkbox.setVisibility(View.VISIBLE);
                    m_vgBottomLay.setVisibility(View.VISIBLE);
                    m_btnEdit.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Flips select mode, swaps which controls are visible and empties the selection in both
     * directions. On entering, notifyCheckBox unchecks the "all" box, because the empty selection
     * can never match a non-empty key list. The new mode is then pushed to the adapter and the
     * rows are redrawn so they show or hide their checkboxes; this expects the adapter already set
     * by the load callback.
     */
    public void changeSelectMode()
    {
        m_bIsSelectMode = !m_bIsSelectMode;
        if( m_bIsSelectMode )
        {
            m_checkbox.setVisibility(View.VISIBLE);
            m_vgBottomLay.setVisibility(View.VISIBLE);
            m_btnEdit.setVisibility(View.GONE);
            listSelectInfoNum.clear();
            notifyCheckBox();
        }
        else
        {
            m_checkbox.setVisibility(View.GONE);
            m_vgBottomLay.setVisibility(View.GONE);
            m_btnEdit.setVisibility(View.VISIBLE);
            listSelectInfoNum.clear();
        }
        ((CallLogSummaryAdapter)( m_listSummary.getAdapter() )).setIsSelectMode(m_bIsSelectMode);
        ((CallLogSummaryAdapter)( m_listSummary.getAdapter() )).notifyDataSetChanged();
    }

    /**
     * Compares sizes only, which works because the selection never holds duplicates. Example: 5
     * numbers with 5 selected checks the box, and 4 selected unchecks it; with both lists empty
     * the size greater than zero test keeps it unchecked. setChecked does not fire the box's click
     * listener, so this cannot loop back into the select-all handler.
     */
    public void notifyCheckBox()
    {
        if( m_bIsSelectMode ) //select mode
        {
            if( listAllInfoNum.size() == listSelectInfoNum.size() && listAllInfoNum.size() > 0 ) //every item selected, so check the [All box]
            {
                if( !m_checkbox.isChecked() ) m_checkbox.setChecked(true);
            }
            else
            {
                if( m_checkbox.isChecked() ) m_checkbox.setChecked(false);
            }
        }
    }

    /**
     * Message.obtain takes a message from the shared pool; posting it to m_handler makes onNotify
     * run on the handler's thread rather than on the calling worker thread.
     */
    private void sendNotify(ActCmn.Notify n)
    {
        Message msg = Message.obtain();
        msg.obj = n;
        m_handler.sendMessage(msg);
    }

    /**
     * Copies the map's keys in HashMap iteration order, which is unspecified; a null map gives an
     * empty list.
     */
    public ArrayListEx<String> getAllNumList(HashMap<String, ArrayListEx<HistoryCallCommon.HistoryCallInfo>> mapInfos )
    {
        ArrayListEx<String> list = new ArrayListEx<>();
        if( mapInfos != null )
        {
            Set<String> ketSet = mapInfos.keySet();
            Iterator iterator = ketSet.iterator();
            while( iterator.hasNext() )
            {
                list.add((String)iterator.next());
            }
        }
        return list;
    }

    /**
     * Joins the call lists of the selected keys in selection order and skips keys missing from
     * mapInfoAll. Example: keys A and B, with 2 and 3 calls, give 5 entries.
     */
    private ArrayListEx<HistoryCallCommon.HistoryCallInfo> getAllSelectInfo(ArrayListEx<String> listSelect)
    {
        ArrayListEx<HistoryCallCommon.HistoryCallInfo> listInfos = new ArrayListEx<>();
        for( int i = 0; i < listSelect.size(); i++ )
        {
            String strKey = listSelect.get(i);
            if( mapInfoAll.containsKey(strKey) )
            {
                ArrayListEx<HistoryCallCommon.HistoryCallInfo> listSms = mapInfoAll.get(strKey);
                listInfos.addAll(listSms);
            }
        }
        return listInfos;
    }

    /**
     * In select mode, back only leaves select mode and returns true to consume the key; otherwise
     * the default handling runs, which can close the activity.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean bRet = true;

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if( m_bIsSelectMode )
                {
                    changeSelectMode();
                }
                else
                {
                    bRet = super.onKeyUp(keyCode, event);
                }
                break;
            default:
                bRet = super.onKeyUp(keyCode, event);
                break;
        }
        return bRet;
    }

    /**
     * Binds one row per display entry and shows the call group for that entry's number; getItem
     * and getItemId return fixed values, so rows are resolved only by position inside getView.
     */
    private class CallLogSummaryAdapter extends BaseAdapter
    {
        private LayoutInflater                                                  m_inflater;
        private Context                                                         m_context;
        private HashMap<String, ArrayListEx<HistoryCallCommon.HistoryCallInfo>> m_mapInfos;
        /**
         * Set through setIsSelectMode; each row captures it when bound, so rows must be rebound
         * after a change for their clicks to follow the new mode.
         */
        private boolean                                                         m_bAdapterSelectMode=false;

        private ArrayListEx<HistoryCallCommon.HistoryCallInfo> listInfoDispaly;

        /**
         * Stores the activity's map and list references without copying them, so changes made to
         * those collections show on the next refresh.
         */
        public CallLogSummaryAdapter(Context context,HashMap<String, ArrayListEx<HistoryCallCommon.HistoryCallInfo>> mapInfo,ArrayListEx<HistoryCallCommon.HistoryCallInfo> listInfoDisplay)
        {
            m_mapInfos = mapInfo;
            m_context = context;
            m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listInfoDispaly = listInfoDisplay;
        }

        public void setIsSelectMode(boolean bIsSelectMode)
        {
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

        /**
         * Uses a holder stored in the view tag: a fresh view has its child lookups done once, and
         * a recycled view reuses them. The display entry's number must be a key in m_mapInfos with
         * a non-empty list, because the first call of that list supplies the key and the content.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Item item;
            if( convertView == null )
            {
                convertView = m_inflater.inflate(R.layout.adapter_calllog_summary, parent, false);
                item = new Item();
                item.image_header = (ImageView) convertView.findViewById(R.id.image_header);
                item.text_cuDate = (TextView) convertView.findViewById(R.id.text_cutime);
                item.text_num = (TextView) convertView.findViewById(R.id.text_num);
                item.text_times = (TextView) convertView.findViewById(R.id.text_times);
                item.text_name = (TextView) convertView.findViewById(R.id.text_name);
                item.image_state = (ImageView) convertView.findViewById(R.id.image_state);
                item.checkbox_select = (CheckBox) convertView.findViewById(R.id.checkbox_select);
                item.lay_root = (ViewGroup) convertView.findViewById(R.id.lay_root);
                convertView.setTag(item);
            }
            else
            {
                item = (Item) convertView.getTag();
            }
            ArrayListEx<HistoryCallCommon.HistoryCallInfo> listItemInfos = m_mapInfos.get(((HistoryCallCommon.HistoryCallInfo)listInfoDispaly.get(position)).strNumber);
            setItemContent(item,listItemInfos.get(0).strNumber,listItemInfos,m_bAdapterSelectMode);
            return convertView;
        }

        /**
         * Fills one row from the first call of the group (photo, name, number, type and date) and
         * shows the group size. It returns false only when the holder or the first call is null,
         * and in that case nothing is bound.
         */
        public boolean setItemContent(final Item item,final String strKey,final ArrayListEx<HistoryCallCommon.HistoryCallInfo> infos,final boolean bIsSelectMode)
        {
            boolean bRet = false;
            final HistoryCallCommon.HistoryCallInfo info = infos.get(0);

            if( item != null && info != null )
            {
                Bitmap bitmap = getBitMapByHistoryCall(info);
                if( bitmap != null )
                {
                    item.image_header.setImageBitmap(bitmap);
                }
                else
                {
                    item.image_header.setImageResource(R.mipmap.ic_filter_contact);
                }
                // With no name, the name field shows the number and the number field shows a
                // placeholder string.
                if( info.strName == null )
                {
                    item.text_num.setText(R.string.calllog_name_none);
                    item.text_name.setText(info.strNumber);
                }
                else
                {
                    item.text_name.setText(info.strName);
                    item.text_num.setText(info.strNumber);
                }
                // strType is parsed as an integer, so a value that is not numeric throws
                // NumberFormatException; types 1, 2 and 3 get their own icons and any other value
                // shows the incoming icon.
                int nState = Integer.valueOf(info.strType);
                switch(nState)
                {
                    case 1: // incoming
                        item.image_state.setImageResource(R.mipmap.ic_call_incoming);
                        break;
                    case 2: // outgoing
                        item.image_state.setImageResource(R.mipmap.ic_call_outgoing);
                        break;
                    case 3: // missed
                        item.image_state.setImageResource(R.mipmap.ic_call_missed);
                        break;
                    default:
                        item.image_state.setImageResource(R.mipmap.ic_call_incoming);
                        break;
                }
                // Example: a group of 3 calls shows "(3)".
                String str = "(%d)";
                str = String.format(str,infos.size());
                item.text_times.setText(str);
                // getDate returns an array; element 1 is shown when isToday is true for the date,
                // otherwise element 0.
                String[] arrDate = ContactCommon.getDate(info.strDate);
                if( ContactCommon.isToday(info.strDate) )
                {
                    item.text_cuDate.setText(arrDate[1]);
                }
                else
                {
                    item.text_cuDate.setText(arrDate[0]);
                }
                // A new listener is set on every bind, replacing the one a recycled row had. In
                // select mode a row click flips both the key in the selection and the row
                // checkbox, with contains checks keeping keys unique, then updates the "all" box.
                item.lay_root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( bIsSelectMode )   //select mode ,not open detail / activity
                        {
                            if( item.checkbox_select.isChecked() )
                            {
                                if( listSelectInfoNum.contains(strKey) )
                                {
                                    listSelectInfoNum.remove(strKey);
                                }
                                item.checkbox_select.setChecked(false);
                            }
                            else
                            {
                                if( !listSelectInfoNum.contains(strKey) )
                                {
                                    listSelectInfoNum.add(strKey);
                                }
                                item.checkbox_select.setChecked(true);
                            }
                            notifyCheckBox();
                        }
                        else    //not select mode,open detail
                        {
                            // Outside select mode the group is written to a temp file for the
                            // detail screen; if that write fails, the list is passed in the intent
                            // under "data" instead.
                            boolean bWrite = HistoryCallCommon.WriteInfo2TempFile(infos);
                            if( bWrite )
                            {
                                Intent intent = new Intent(m_context, CalllogDetailAct.class);
                                m_context.startActivity(intent);
                            }
                            else
                            {
                                Intent intent = new Intent(m_context, CalllogDetailAct.class);
                                intent.putExtra("data", infos);
                                m_context.startActivity(intent);
                            }
                        }
                    }
                });
                // Because row views are recycled, the checkbox state is restored from
                // listSelectInfoNum on every bind rather than kept in the view.
                if( !bIsSelectMode )
                {
                    item.checkbox_select.setVisibility(View.GONE);
                }
                else
                {
                    item.checkbox_select.setVisibility(View.VISIBLE);
                    boolean bIsSelect = listSelectInfoNum.contains(strKey);
                    item.checkbox_select.setChecked(bIsSelect);
                    // By the time this click listener runs, the widget has already toggled itself,
                    // so the listener only brings the selection list in line with the new checked
                    // state.
                    item.checkbox_select.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if( item.checkbox_select.isChecked() )
                            {
                                if( !listSelectInfoNum.contains(strKey) )
                                {
                                    listSelectInfoNum.add(strKey);
                                }
                            }
                            else
                            {
                                if( listSelectInfoNum.contains(strKey) )
                                {
                                    listSelectInfoNum.remove(strKey);
                                }
                            }
                            notifyCheckBox();
                        }
                    });
                }
                bRet = true;
            }
            return bRet;
        }

        /**
         * Holds one row's child views so they are looked up only when the row view is first
         * inflated.
         */
        private class Item
        {
            ImageView image_header;
            TextView text_num;
            TextView text_name;
            TextView text_times;
            ImageView image_state;
            TextView text_cuDate;
            CheckBox checkbox_select;
            ViewGroup lay_root;
        }

    }


    /**
     * Returns null when the call has no photo bytes. Otherwise it returns the bitmap cached for
     * the number, or decodes the bytes and caches the result only when decoding succeeds, so a
     * failed decode is tried again on the next bind. Because the cache is keyed by number, a later
     * call with the same number reuses the first decoded photo whatever its own bytes are.
     */
    public Bitmap getBitMapByHistoryCall(HistoryCallCommon.HistoryCallInfo info)
    {
        Bitmap bitmap = null;
        if( info.btPhoto == null )
        {
            bitmap = null;
        }
        else
        {
            bitmap = mapHeader.get(info.strNumber);
            if( bitmap == null )
            {
                bitmap = BitmapFactory.decodeByteArray(info.btPhoto, 0, info.btPhoto.length);
                if( bitmap != null )
                {
                    mapHeader.put(info.strNumber,bitmap);
                }
            }
        }
        return bitmap;
    }

}
